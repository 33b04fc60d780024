/*
 * Packs many unrelated deferred actions into one Runnable. Each secondary constructor stores a
 * fixed classId plus two arguments in zza and zzb, and run() switches on classId to cast them back
 * and act. The slot order differs per constructor, so each branch's casts must match the
 * constructor that uses its id. The branches include task continuations, billing purchase updates,
 * web view loads and measurement service calls, and the else branch delivers a Play Core task
 * result to its success listener.
 */
package com.google.android.gms.tasks

import android.graphics.Bitmap
import android.os.Bundle
import android.os.RemoteException
import android.view.ViewGroup
import android.webkit.WebView

import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.zzg
import com.bumptech.glide.load.engine.Jobs
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import com.google.android.gms.ads.internal.zzt
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.ads.zzamq
import com.google.android.gms.internal.ads.zzapf
import com.google.android.gms.internal.ads.zzaz
import com.google.android.gms.internal.ads.zzbcz
import com.google.android.gms.internal.ads.zzbk
import com.google.android.gms.internal.ads.zzbsi
import com.google.android.gms.internal.ads.zzbsv
import com.google.android.gms.internal.ads.zzbye
import com.google.android.gms.internal.ads.zzcc
import com.google.android.gms.internal.ads.zzcds
import com.google.android.gms.internal.ads.zzchl
import com.google.android.gms.internal.ads.zzcih
import com.google.android.gms.internal.ads.zzcip
import com.google.android.gms.internal.ads.zzcjb
import com.google.android.gms.internal.ads.zzcjs
import com.google.android.gms.internal.ads.zzcua
import com.google.android.gms.internal.ads.zzdmh
import com.google.android.gms.internal.ads.zzdnl
import com.google.android.gms.internal.ads.zzdog
import com.google.android.gms.internal.ads.zzdq
import com.google.android.gms.internal.ads.zzdxk
import com.google.android.gms.internal.ads.zzezm
import com.google.android.gms.internal.ads.zzfhh
import com.google.android.gms.internal.ads.zzgev
import com.google.android.gms.internal.ads.zzgex
import com.google.android.gms.internal.ads.zzgjx
import com.google.android.gms.internal.ads.zzgkg
import com.google.android.gms.internal.ads.zzmu
import com.google.android.gms.internal.ads.zztu
import com.google.android.gms.internal.measurement.zzcf
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService
import com.google.android.gms.measurement.internal.zzab
import com.google.android.gms.measurement.internal.zzdw
import com.google.android.gms.measurement.internal.zzdz
import com.google.android.gms.measurement.internal.zzgk
import com.google.android.gms.measurement.internal.zzhv
import com.google.android.gms.measurement.internal.zzji
import com.google.android.gms.measurement.internal.zzjj
import com.google.android.gms.measurement.internal.zzkq
import com.google.android.gms.measurement.internal.zzp

import java.util.Objects

import kotlin.jvm.internal.Intrinsics

import org.json.JSONObject

/**
 * All three fields are vals set by the private constructor, so an instance always performs the
 * same action with the same arguments.
 */
class zze private constructor(classId: Int, zza: Any?, zzb: Any?) : Runnable{

  // Each constructor picks the task that run() performs through classId.
  @Suppress("UNCHECKED_CAST")
  override fun run() {
    when (classId){
      0 -> {
        // For id 0, zzb holds the continuation and zza the completed task.
        val continuation = zzb as zzf<Any?, Any?>
        val task: Task<Any?>?
        try {
          task = continuation.zzb.then(zza as Task<Any?>)
        } catch (t: RuntimeExecutionException) {
          if (t.cause is Exception) continuation.zzc.zza(t.cause as Exception) else continuation.zzc.zza(t)
          return
        } catch (t: Exception) {
          continuation.zzc.zza(t)
          return
        }
        // A null from then() is turned into a NullPointerException failure rather than having
        // listeners attached to null.
        if (task == null) {
          continuation.onFailure(NullPointerException("Continuation returned null"))
        } else {
          // The continuation listens for success, failure and cancellation on the returned task,
          // so any outcome is forwarded, with callbacks running on TaskExecutors.zza.
          val e = TaskExecutors.zza
          task.addOnSuccessListener(e, continuation)
          task.addOnFailureListener(e, continuation)
          task.addOnCanceledListener(e, continuation)
        }
      }

      1 -> {
        val billingClient = zza as BillingClientImpl
        val billingResult = zzb as BillingResult

        ((billingClient.zzd).zzb as zzg).zzb.onPurchasesUpdated(billingResult, null)
      }

      2 -> {
        synchronized (zza as zzapf){}
      }

      3 -> {}

      4 -> {
        val view = zza as zzbsv
        val url = zzb as String?

        view.zza.loadUrl(url)
      }
      5 -> {
        val listener = zzb as zzbye
        val overlayInfo = zza as AdOverlayInfoParcel

        zzt.zza.zzc
        Intrinsics.zza(listener.zza, overlayInfo, true)
      }
      6 -> {
        val delegate = zza as zzcds
        val bitmap = zzb as Bitmap

        zzgex.zzb
        // The bitmap is encoded as PNG, for which Android ignores the quality argument of 0.
        val stream = zzgev(128)
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream)

        // All changes to delegate.zzd happen under delegate.zzj. Every builder mutation is
        // preceded by the same zzb check that calls zzae and clears the flag, and any new mutation
        // needs that step too.
        synchronized(delegate.zzj) {
          val outerBuilder = delegate.zzd
          val imageBuilder = zzgjx.zza()
          val bytes = stream.zza()
          if (imageBuilder.zzb) {
            imageBuilder.zzae()
            imageBuilder.zzb = false
          }
          zzgjx.zze(imageBuilder.zza as zzgjx, bytes)
          if (imageBuilder.zzb) {
            imageBuilder.zzae()
            imageBuilder.zzb = false
          }
          zzgjx.zzd(imageBuilder.zza as zzgjx)
          if (imageBuilder.zzb) {
            imageBuilder.zzae()
            imageBuilder.zzb = false
          }
          zzgjx.zzf(imageBuilder.zza as zzgjx)
          val image = imageBuilder.zzah() as zzgjx
          if (outerBuilder.zzb) {
            outerBuilder.zzae()
            outerBuilder.zzb = false
          }
          zzgkg.zzm(outerBuilder.zza as zzgkg, image)
        }
      }

      7 -> {
        val adapter = zza as zzcjs
        val message = zzb as String?

        val listener: zzcih? = adapter.zzg
        if (listener != null) {
          (listener as zzcip).zzf("ExoPlayerAdapter error", message)
        }
      }

      8 -> {
        val view: zzbsi = zza as zzcjb
        // The constructor accepts Map<*, *>, and this cast is unchecked, so a wrong entry type
        // fails only where the value is later read.
        val params = zzb as Map<String, String>

        view.zze("onGcacheInfoEvent", params)
      }

      9 -> {
        val controller = zza as zzcua
        val json = zzb as JSONObject

        controller.zza.zzr("AFMA_updateActiveView", json)
      }

      10 -> {
        val jobs = zza as Jobs
        val request = zzb as zzaz

        synchronized(request) {}
        val onlyCacheJobs = jobs.onlyCacheJobs as zzdq
        zzamq.zza
        onlyCacheJobs.zzm(request)
      }

      11 -> {
        (zza as zzdmh).zzQ(zzb as zzdog)
      }

      12 -> {
        val controller = zza as zzdnl
        // True exactly when the constructor got a non-null container; the container itself is not
        // used further.
        val shouldShow = zzb != null

        // Nothing happens when zzH() is null. A zzv() of 1 or 2 is passed as that digit's string,
        // and 6 sends "2" then "1"; other values send nothing. For example, zzv() = 6 with a
        // container calls zzw(zzf, "2", true), then zzw(zzf, "1", true).
        if(controller.zzd.zzH() != null){
          when(controller.zzd.zzv()){
            2,1 -> controller.zza.zzw(controller.zzb.zzf, controller.zzd.zzv().toString(), shouldShow)
            6 -> {
              controller.zza.zzw(controller.zzb.zzf, "2", shouldShow)
              controller.zza.zzw(controller.zzb.zzf, "1", shouldShow)
            }
          }
        }
      }

      13 -> {
        val pool = zza as zzdxk
        val request = zzb as zzchl

        // The request is not handled on this thread; a new zzi is handed to pool.zzi and runs when
        // that executor schedules it.
        pool.zzi.execute(zzi(pool, request))
      }

      14 -> {
        val holder = zza as zzcc
        val event = zzb as zzbcz

        (holder.zzc as zzezm).zzd.zzbD(event)
      }

      15 -> {
        (zza as WebView).destroy()
      }

      16 -> {
        val loader = zza as zztu
        val error = zzb as Exception

        val player = loader.zzb as zzmu
        zzamq.zza
        player.zzA(error)
      }

      17 -> {
        val service = zzb as zzgk
        service.zza.zzA()
        val manager = service.zza
        val appInfo = zza as zzp

        manager.zzaz().zzg()
        manager.zzB()
        // checkNotEmpty throws IllegalArgumentException for a null or empty appInfo.zza, so zzd is
        // reached only with a non-empty value.
        Preconditions.checkNotEmpty(appInfo.zza)
        manager.zzd(appInfo)
      }

      18 -> {
        val helper = zzb as zzhv
        val bundle = zza as Bundle

        helper.zzg()
        helper.zza()
        // A null bundle or a missing or empty "name" throws before anything is logged or stored.
        Objects.requireNonNull(bundle, "null reference")
        Preconditions.checkNotEmpty(bundle.getString("name"))

        if (!helper.zzs.zzJ()) helper.zzs.zzay().zzl.zza("Conditional property not cleared since app measurement is disabled")
        else {
          // When zzs(null, zzap) is true, the origin becomes an empty string in both the expired
          // event and the zzab record, and zzkq gets "" instead of null as its last argument.
          val flag = zzdw.zzap
          val property = if (helper.zzs.zzk.zzs(null, flag))
            zzkq(bundle.getString("name"), 0L, null, "")
          else
            zzkq(bundle.getString("name"), 0L, null, null)
          // If zzz throws IllegalArgumentException, the whole action ends without a log line, and
          // zzE is never called.
          val expiredEvent = try {
            helper.zzs.zzv()
              .zzz(
                bundle.getString("app_id"),
                bundle.getString("expired_event_name"),
                bundle.getBundle("expired_event_params"),
                if (helper.zzs.zzk.zzs(
                    null,
                    flag
                  )
                ) "" else bundle.getString("origin"),
                bundle.getLong("creation_timestamp"), true, true
              )
          } catch (e: IllegalArgumentException) {
            return
          }
          // Bundle.getLong and getBoolean return 0 and false for absent keys, so missing
          // timestamps, timeouts or the active flag become zero values here.
          val conditionalProperty = zzab(
            bundle.getString("app_id"),
            if (helper.zzs.zzk.zzs(
                null,
                flag
              )
            ) "" else bundle.getString("origin"), property,
            bundle.getLong("creation_timestamp"),
            bundle.getBoolean("active"),
            bundle.getString("trigger_event_name"),
            null,
            bundle.getLong("trigger_timeout"), null,
            bundle.getLong("time_to_live"), expiredEvent
          )
          helper.zzs.zzt().zzE(conditionalProperty)
        }
      }

      19 -> {
        val client = zzb as zzjj
        val appInfo = zza as zzp?

        val service = client.zzb
        // Without a connected service, only an error is logged and zzQ is skipped.
        if (service == null) {
          client.zzs.zzay().zzd.zza("Failed to reset data on the service: not connected to service")
        } else {
          try {
            // A null appInfo throws NullPointerException, which the RemoteException handler does
            // not catch, so zzQ is then skipped as well.
            Objects.requireNonNull(appInfo, "null reference")
            service.zzm(appInfo)
          } catch (e: RemoteException) {
            client.zzs.zzay().zzd.zzb("Failed to reset data on the service: remote exception", e)
          }
          client.zzQ()
        }
      }

      20 -> {
        val connection = zzb as zzji

        // zzb is cleared under the connection's lock even when zzL() is true and the rest is
        // skipped.
        synchronized(connection) {
          connection.zzb = false
          if (!connection.zza.zzL()) {
            connection.zza.zzs.zzay().zzk.zza("Connected to remote service")
            val client = connection.zza
            val service = zza as zzdz?
            client.zzg()
            Objects.requireNonNull(service, "null reference")
            // The service is stored before zzQ and zzP run, so both see client.zzb set.
            client.zzb = service
            client.zzQ()
            client.zzP()
          }
        }
      }

      21 -> {
        val service = zzb as AppMeasurementDynamiteService
        val listener = zza as zzcf

        service.zza.zzv().zzO(listener, service.zza.zzI())
      }

      else -> notifySuccessListener()
    }
  }

  /**
   * Stores the task in zza and the continuation in zzb; several constructors below swap their
   * arguments the same way.
   */
  constructor(continuation: zzf<*, *>, task: Task<*>) : this(0, task, continuation)

  constructor(billingClient: BillingClientImpl, billingResult: BillingResult) : this(1, billingClient, billingResult)


  constructor(source: zzbk, request: zzapf) : this(3, request, source)
  constructor(view: zzbsv, url: String?) : this(4, view, url)
  constructor(listener: zzbye, overlayInfo: AdOverlayInfoParcel) : this(5, overlayInfo, listener)
  constructor(delegate: zzcds, bitmap: Bitmap) : this(6, delegate, bitmap)
  constructor(view: zzcjb, params: Map<*, *>) : this(8, view, params)
  constructor(adapter: zzcjs, message: String?) : this(7, adapter, message)
  constructor(controller: zzcua, json: JSONObject) : this(9, controller, json)
  constructor(manager: zzdmh, view: zzdog) : this(11, manager, view)
  constructor(controller: zzdnl, container: ViewGroup?) : this(12, controller, container)
  constructor(pool: zzdxk, request: zzchl) : this(13, pool, request)
  constructor(holder: zzcc, event: zzbcz) : this(14, holder, event)
  constructor(loader: zztu, error: Exception) : this(16, loader, error)
  constructor(helper: zzhv, bundle: Bundle) : this(18, bundle, helper)
  constructor(client: zzjj, appInfo: zzp) : this(19, appInfo, client)
  constructor(connection: zzji, service: zzdz) : this(20, service, connection)
  constructor(service: AppMeasurementDynamiteService, listener: zzcf) : this(21, listener, service)
  constructor(service: zzgk, appInfo: zzp) : this(17, appInfo, service)
  /**
   * Id 22 has no branch of its own, so run() falls to the else branch and calls
   * notifySuccessListener.
   */
  constructor(
    listenerHolder: com.google.android.play.core.tasks.zzb<*>,
    task: com.google.android.play.core.tasks.zzm<*>
  ) : this(22, task, listenerHolder)

  constructor(jobs: Jobs, request: zzaz) : this(10, jobs, request)
  /**
   * Stores holder.zza rather than the holder; run() casts it to WebView and destroys it.
   */
  constructor(holder: zzfhh) : this(15, holder.zza, holder)
  constructor(loader: zztu, request: zzapf) : this(2, request, loader)

  /**
   * Exposed as plain JVM fields; their runtime types depend on the classId chosen by the
   * constructor.
   */
  @JvmField val zza = zza
  @JvmField val zzb = zzb
  @JvmField val classId =  classId

  /**
   * Reads zzc and calls onSuccess while holding listenerHolder.zzb, so other code that locks the
   * same object waits until delivery ends. A null listener means nothing is delivered.
   */
  @Suppress("UNCHECKED_CAST")
  private fun notifySuccessListener() {
    val listenerHolder = zzb as com.google.android.play.core.tasks.zzb<*>
    synchronized(listenerHolder.zzb) {
      val onSuccessListener = listenerHolder.zzc as com.google.android.play.core.tasks.OnSuccessListener<Any?>?
      if (onSuccessListener != null) {
        onSuccessListener.onSuccess((zza as com.google.android.play.core.tasks.zzm<*>).getResult())
      }
    }
  }

}
