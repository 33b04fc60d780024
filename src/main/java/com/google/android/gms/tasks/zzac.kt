/*
 * Collects small helpers: dp-to-pixel conversion, drawable lookup, content-URI and thumbnail-size
 * checks, and two traversals of a zzae container that call a zzai callback with the cache. zzb
 * gathers callback results under each present element's index, and zzc folds the elements into one
 * value, either forward or backward. Both read the container through zzs and zze and pass the
 * container as the callback's last argument.
 */
@file:JvmName("zzac")

package com.google.android.gms.tasks

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.appcompat.widget.ResourceManagerInternal
import androidx.constraintlayout.core.Cache
import androidx.fragment.R

import com.google.android.gms.internal.measurement.zzae
import com.google.android.gms.internal.measurement.zzag
import com.google.android.gms.internal.measurement.zzah
import com.google.android.gms.internal.measurement.zzai
import com.google.android.gms.internal.measurement.zzap

/**
 * Uses the system density, not a context's, and truncates: 10 dp at density 2.75 gives 27.5,
 * returned as 27.
 */
fun dpToPx(dp: Float) = (dp * Resources.getSystem().displayMetrics.density).toInt()


fun getDrawable(context: Context, id: Int): Drawable? {
  return ResourceManagerInternal.get().getDrawable(context, id)
}

fun isMediaStoreUri(uri: Uri?) = uri?.scheme == "content" && uri?.authority == "media"

// Runs the callback on every present element. Stops at the first result equal to
// expectedTruthValue; otherwise keeps results that match nullValue (or all, if it is null).
fun zzb(
  source: zzae, cache: Cache, callback: zzai, expectedTruthValue: Boolean?, nullValue: Boolean?
): zzae {

  val array = zzae()

  for (index in source.zzk()) {
    if(!source.zzs(index)) continue
    // The callback gets the element, its index as a zzah double, and the whole source.
    val param = callback.zza(cache, listOf(source.zze(index), zzah(index.toDouble()), source))
    if(param.zzg() == expectedTruthValue) break
    if(nullValue != null && param.zzg() != nullValue) continue
    array.zzq(index, param)
  }
  return array
}


fun zzc(
  array: zzae, cache: Cache, argsList: List<zzap>, forward: Boolean
): zzap? {
  R.id.zzi("reduce", 1, argsList)
  R.id.zzj("reduce", 2, argsList)
  val callback = cache.zzb(argsList[0])
  if (callback !is zzai)
    throw IllegalArgumentException("Callback should be a method")

  var accumulator = if (argsList.size == 2) {
    val initialValue = cache.zzb(argsList[1])
    if (initialValue is zzag) throw IllegalArgumentException("Failed to parse initial value")
    initialValue
  }
  else {
    // An empty array has no element to seed the accumulator, so this throws instead of returning
    // null.
    if(array.zzc() == 0) throw IllegalStateException("Empty array with no initial value error")
    null
  }

  val directionBasedSteps = if(forward) 1 else -1
  val directionBasedEndIndex = if(forward) array.zzc() - 1 else 0
  var currentIndex = if (forward) 0 else array.zzc() - 1

  if (accumulator == null) { // No initial value was provided: start from the first element.
    // The seed is the element at the starting end (index 0 forward, last index backward), and the
    // loop begins one step past it.
    accumulator = array.zze(currentIndex)
    currentIndex += directionBasedSteps
  }
  // The loop runs while (end - current) * step >= 0. Forward over 3 elements, the values at
  // indices 0, 1 and 2 are 2, 1 and 0, and index 3 gives -1 and stops. Backward, index 2 gives 2,
  // and index -1 gives (0 + 1) * -1 = -1 and stops.
  while((directionBasedEndIndex - currentIndex) * directionBasedSteps >= 0) {
    if (!array.zzs(currentIndex)) {
      currentIndex += directionBasedSteps
      continue
    }
    val params = listOf(accumulator, array.zze(currentIndex), zzah(currentIndex.toDouble()), array)
    accumulator = callback.zza(cache, params)
    if (accumulator is zzag) throw IllegalStateException("Reduce operation failed")
    currentIndex += directionBasedSteps
  }
  return accumulator
}

/**
 * Both bounds are inclusive, and Int.MIN_VALUE is rejected in either dimension: 512 by 384 passes,
 * 513 by 100 does not.
 */
fun isThumbnailSize(width: Int, outputHeight: Int) =
  width != Int.MIN_VALUE && outputHeight != Int.MIN_VALUE && width <= 512 && outputHeight <= 384
