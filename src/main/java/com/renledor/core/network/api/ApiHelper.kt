/*
 * Handles the user endpoints of the REMANGA source. Both login calls post a JSON body and store
 * the returned access token in default shared preferences under the source name followed by
 * "Token". getCurrentUser reads that token back to fetch the profile and the bookmark total, so a
 * login must succeed first; with no stored token it passes null to HttpHelper.httpGet.
 */
package com.renledor.core.network.api

import android.content.Context
import androidx.preference.PreferenceManager
import com.renledor.core.db.model.Source
import com.renledor.core.network.HttpHelper
import com.renledor.core.network.api.model.User
import com.renledor.core.parser.sites.RuSources
import com.google.common.primitives.Ints
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object ApiHelper {

    val source: Source = RuSources.REMANGA

    fun authUser(context: Context, client: OkHttpClient, user: String, password: String) {
        val json = JSONObject().apply {
            put("user", user)
            put("password", password)
        }.toString()

        val body = json.toRequestBody(HttpHelper.MEDIA_TYPE)

        val link = source.url + "/api/users/login/"

        val response = Ints.parseJson(HttpHelper.httpPost(link, client, body))

        // getJSONObject and getString throw JSONException when content or access_token is missing,
        // so a failed login stores nothing.
        val token = response.getJSONObject("content").getString("access_token")

        val prefKey = source.name + "Token"

        val preference = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = preference.edit()

        editor.putString(prefKey, token)

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getCurrentUser already sees the token.
        editor.apply()
    }

    fun authUserSocial(context: Context, client: OkHttpClient, code: String, provider: String?) {
        val json = JSONObject().apply {
            // Android's JSONObject.put removes the key when the value is null, so a null provider
            // is left out of the body.
            put("provider", provider)
            put("code", code)
        }.toString()

        val body = json.toRequestBody(HttpHelper.MEDIA_TYPE)

        val link = source.url + "/api/users/social/"

        val response = Ints.parseJson(HttpHelper.httpPost(link, client, body))

        val token = response.getJSONObject("content").getString("access_token")

        val prefKey = source.name + "Token"

        val preference = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = preference.edit()

        editor.putString(prefKey, token)

        editor.apply()
    }

    fun getCurrentUser(context: Context, client: OkHttpClient): User {
        val prefKey = source.name + "Token"

        val preference = PreferenceManager.getDefaultSharedPreferences(context)

        val token = preference.getString(prefKey, null)

        val link = source.url + "/api/users/current/"

        // The profile fields are read from the content object of the response.
        val user = Ints.parseJson(HttpHelper.httpGet(link, client, token)).getJSONObject("content")

        val id = user.getInt("id")

        // A second request: the bookmark total is read from props.total_items of the bookmarks
        // endpoint, not from the profile.
        val count =
            Ints.parseJson(HttpHelper.httpGet("${source.url}/api/users/$id/bookmarks", client, token))
                .getJSONObject("props")
                .getInt("total_items")

        // count holds the chapters read, while favorite holds the bookmark total.
        return User(
            id = id,
            name = user.getString("username"),
            balance = user.getInt("balance"),
            count = user.getInt("chapters_read"),
            favorite = count
        )
    }
}
