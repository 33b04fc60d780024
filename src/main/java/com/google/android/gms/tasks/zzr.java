/*
 * Three shared fields serve unrelated jobs, depending on the constructor. With no arguments they
 * hold a lock, a lazily created listener queue and a draining flag. With a Context they hold the
 * context, a cached Unity version string and a loaded flag. With a source they hold the source, a
 * name and an attach flag, which zza_6 or zza_5 use to build objects. Listeners are added by zza
 * and handed a task by zzb. Each method casts the fields, so it works only on an instance made by
 * its matching constructor.
 */
package com.google.android.gms.tasks;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.zzh;
import com.google.android.gms.internal.ads.zzag;
import com.google.android.gms.internal.ads.zzai;
import com.google.android.gms.internal.ads.zzaj;
import com.google.android.gms.internal.ads.zzaq;
import com.google.android.gms.internal.ads.zzaty;
import com.google.android.gms.internal.ads.zzatz;
import com.google.android.gms.internal.ads.zzaud;
import com.google.android.gms.internal.ads.zzcja;
import com.google.android.gms.internal.ads.zzcki;
import com.google.android.gms.internal.ads.zzcmb;
import com.google.firebase.crashlytics.internal.common.CommonUtils;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;

/** Queue of task listeners; the same fields also back the other helpers of this class. */
public class zzr<TResult> implements zzaty, zzai {
    /**
     * Lock object for the queue form; otherwise the Context or the source.
     */
    public final Object zza;
    /**
     * The listener queue, the cached version or the name, depending on the constructor.
     */
    public Object zzb;
    /**
     * The draining flag, the loaded flag or the attach flag, depending on the constructor.
     */
    public boolean zzc;

    /**
     * The queue is not made here; zza creates it on the first add.
     */
    public zzr() {
        this.zza = new Object();
    }

    public zzr(zzcki source, String name, boolean attach) {
        this.zza = source;
        this.zzb = name;
        this.zzc = attach;
    }

    public zzr(zzcmb source, String name, boolean attach) {
        this.zza = source;
        this.zzb = name;
        this.zzc = attach;
    }

    public zzr(Context context) {
        this.zzc = false;
        this.zza = context;
    }

    /**
     * The lookup runs at most once. A resource identifier of 0 means the resource is absent, so
     * null is cached and zzc still becomes true, and later calls return null without looking
     * again. Log level 2 is VERBOSE.
     */
    public String getUnityVersion() {
        if (!zzc) {
            Context context = (Context) this.zza;
            String prefix = "Unity Editor version is: ";
            int resourcesIdentifier = CommonUtils.getResourcesIdentifier(context, "com.google.firebase.crashlytics.unity_version", "string");
            String version = null;
            if (resourcesIdentifier != 0) {
                version = context.getResources().getString(resourcesIdentifier);
                String versionText = String.valueOf(version);
                String message = versionText.length() != 0 ? prefix.concat(versionText) : new String(prefix);
                if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                    Log.v("FirebaseCrashlytics", message, null);
                }
            }
            this.zzb = version;
            zzc = true;
        }
        String cached = (String) this.zzb;
        if (cached != null) {
            return cached;
        }
        return null;
    }

    @Override
    public zzaj zza_6() {
        zzcmb source = (zzcmb) this.zza;
        String name = (String) this.zzb;
        boolean attach = this.zzc;
        Objects.requireNonNull(source);
        zzh params = new zzh(4);
        // Only a true attach passes the source on. For example, with attach false the zzaq is
        // returned without zza being called on it.
        zzcmb attached = true != attach ? null : source;
        zzcja settings = source.zzg;
        zzag result = new zzaq(name, settings.zzd, settings.zzf, true, params);
        if (attached != null) {
            result.zza(attached);
        }
        return result;
    }

    /** Hands the task to each queued listener; only one caller drains the queue at a time. */
    public void zzb(Task<TResult> task) {
        zzq<TResult> listener;
        synchronized (zza) {
            // Returns at once if nothing was ever queued or if another caller is already draining.
            // Listeners queued during that drain are polled by the loop already running.
            if ((Queue)zzb != null && !zzc) {
                zzc = true;
            } else {
                return;
            }
        }

        while (true) {
            synchronized (zza) {
                // Each poll happens under the lock, but zzd runs outside it, so other threads can
                // enqueue while a listener runs.
                listener = (zzq<TResult>) ((Queue)zzb).poll();
                if (listener == null) {
                    // The flag is cleared under the same lock as the empty poll, so a later zzb
                    // starts a fresh drain.
                    zzc = false;
                    return;
                }
            }
            listener.zzd(task);
        }
    }

    @Override
    public zzatz zza_5() {
        zzcki source = (zzcki) this.zza;
        String name = (String) this.zzb;
        boolean attach = this.zzc;
        Objects.requireNonNull(source);
        // The source is passed on only when attach is true; the settings' zzd and zzf go in either
        // way.
        zzcki attached = true != attach ? null : source;
        com.google.android.gms.internal.ads.zzcja settings = source.zzi;
        return new zzaud(name, attached, settings.zzd, settings.zzf);
    }

    public void zza(zzq<TResult> listener) {
        synchronized (zza) {
            if ((Queue)zzb == null) {
                // The queue is created on the first add and kept afterwards, and a listener is
                // delivered once per drain that polls it.
                zzb = new ArrayDeque<>();
            }

            ((Queue)zzb).add(listener);
        }
    }
}
