/*
 * Room type converters that turn chapter lists into Gson JSON text and back, join string lists
 * with "@", and parse a Source from JSON; Room picks the method whose parameter and return types
 * match a column.
 */
package com.renledor.core.db.converters

import androidx.room.TypeConverter
import com.renledor.core.db.model.Chapter
import com.renledor.core.db.model.Source
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converter {
   @TypeConverter
   fun fromChapterList(list: List<Chapter>): String {
      val gson = Gson()
      // The TypeToken keeps the List<Chapter> element type that erasure would otherwise lose.
      val type = object : TypeToken<List<Chapter>>() {}.type
      return gson.toJson(list, type)
   }

   @TypeConverter
   fun fromList(list: List<String>): String {
      // An empty list becomes an empty string.
      return list.joinToString(separator = "@")
   }

   @TypeConverter
   fun toChapterList(value: String): List<Chapter> {
      val gson = Gson()
      val type = object : TypeToken<List<Chapter>>() {}.type
      return gson.fromJson(value, type)
   }

   @TypeConverter
   fun toSource(value: String): Source {
      val gson = Gson()
      return gson.fromJson(value, Source::class.java)
   }
}
