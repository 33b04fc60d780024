/*
 * A single Runnable class whose constructors each record an integer tag and store two operands in
 * zza and zzb, and whose run() switches on that tag to perform one of many small jobs. The jobs
 * include delivering a finished task's result to a success listener under a lock, passing a
 * future's outcome to a callback, reading or generating a stored app set ID to complete a
 * TaskCompletionSource, and draining a queue of extraction tasks. The fields are set once in the
 * constructor. Which operand lands in zza or zzb differs per constructor, so each case casts them
 * to match its constructor.
 */
package com.google.android.gms.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.android.billingclient.api.zzap;
import com.google.ads.AdRequest$ErrorCode;
import com.google.android.gms.ads.internal.util.zzag;
import com.google.android.gms.ads.internal.util.zzav;
import com.google.android.gms.ads.internal.zzh;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzalz;
import com.google.android.gms.internal.ads.zzamq;
import com.google.android.gms.internal.ads.zzasl;
import com.google.android.gms.internal.ads.zzavy;
import com.google.android.gms.internal.ads.zzaz;
import com.google.android.gms.internal.ads.zzbk;
import com.google.android.gms.internal.ads.zzbo;
import com.google.android.gms.internal.ads.zzbvm;
import com.google.android.gms.internal.ads.zzbz;
import com.google.android.gms.internal.ads.zzcc;
import com.google.android.gms.internal.ads.zzcgy;
import com.google.android.gms.internal.ads.zzcir;
import com.google.android.gms.internal.ads.zzcki;
import com.google.android.gms.internal.ads.zzcwp;
import com.google.android.gms.internal.ads.zzfrz;
import com.google.android.gms.internal.ads.zzfsn;
import com.google.android.gms.internal.ads.zzfte;
import com.google.android.gms.internal.ads.zzka;
import com.google.android.gms.internal.ads.zzmu;
import com.google.android.gms.internal.ads.zzqf;
import com.google.android.gms.internal.ads.zztu;
import com.google.android.gms.internal.ads.zzvi;
import com.google.android.gms.internal.appset.zzl;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.google.android.gms.measurement.internal.zzdw;
import com.google.android.gms.measurement.internal.zzdz;
import com.google.android.gms.measurement.internal.zzgk;
import com.google.android.gms.measurement.internal.zzhv;
import com.google.android.gms.measurement.internal.zzjj;
import com.google.android.gms.measurement.internal.zzp;
import com.google.android.play.core.assetpacks.zzbb;
import com.google.android.play.core.assetpacks.zzce;
import com.google.android.play.core.assetpacks.zzck;
import com.google.android.play.core.assetpacks.zzcl;
import com.google.android.play.core.assetpacks.zzde;
import com.google.android.play.core.assetpacks.zzdt;
import com.google.android.play.core.assetpacks.zzef;
import com.google.android.play.core.assetpacks.zzei;
import com.google.android.play.core.assetpacks.zzeq;
import com.google.android.play.core.internal.zzaj;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.jsoup.parser.ParseError;

public final class zzm implements Runnable {
    /**
     * Tag set by the constructor and read by run() and toString(). Tags 0 to 10 and 12 to 15 each
     * have their own case in run(). Tag 16 has none, so it reaches the default branch, which reads
     * the operands as an owner and a Bundle.
     */
    public final int $r8$classId;
    /**
     * Holds the first or the second constructor argument, depending on the constructor, so run()
     * must cast it the way the matching constructor stored it.
     */
    public final Object zza;
    public final Object zzb;

    /**
     * Tag 15 swaps the order: the service goes into zzb and the callback into zza.
     */
    public zzm(AppMeasurementDynamiteService service, zzaj callback) {
        this.$r8$classId = 15;
        this.zzb = service;
        this.zza = callback;
    }

    /**
     * Tag 10: run() reads or creates the app set ID through the client and completes the given
     * TaskCompletionSource with it or with the failure.
     */
    public zzm(zzl client, TaskCompletionSource taskCompletionSource) {
        this.$r8$classId = 10;
        this.zza = client;
        this.zzb = taskCompletionSource;
    }

    public zzm(zztu owner, zzaz event) {
        this.$r8$classId = 9;
        this.zza = owner;
        this.zzb = event;
    }

    public zzm(zzka holder, zzalz receiver) {
        this.$r8$classId = 2;
        this.zza = holder;
        this.zzb = receiver;
    }

    /**
     * Tag 8: run() reports the future's value or failure to the callback, and toString() describes
     * this callback.
     */
    public zzm(Future future, zzfrz callback) {
        this.$r8$classId = 8;
        this.zza = future;
        this.zzb = callback;
    }

    public zzm(zzcwp dispatcher, Runnable runnable) {
        this.$r8$classId = 7;
        this.zza = dispatcher;
        this.zzb = runnable;
    }

    public zzm(zzcgy handler, String value) {
        this.$r8$classId = 6;
        this.zza = handler;
        this.zzb = value;
    }

    public zzm(zzbb owner, Bundle bundle) {
        this.$r8$classId = 16;
        this.zza = owner;
        this.zzb = bundle;
    }

    public zzm(zzbk owner, Surface surface) {
        this.$r8$classId = 4;
        this.zzb = owner;
        this.zza = surface;
    }

    public zzm(zzasl container, zzcc action) {
        this.$r8$classId = 3;
        this.zzb = container;
        this.zza = action;
    }

    public zzm(zzgk service, zzp appData) {
        this.$r8$classId = 12;
        this.zzb = service;
        this.zza = appData;
    }

    public zzm(zzh manager, AdRequest$ErrorCode errorCode) {
        this.$r8$classId = 5;
        this.zzb = manager;
        this.zza = errorCode;
    }

    public zzm(zzav source, zzfsn executor) {
        this.$r8$classId = 1;
        this.zza = source;
        this.zzb = executor;
    }

    public zzm(zzhv owner, AtomicReference atomicReference) {
        this.$r8$classId = 13;
        this.zzb = owner;
        this.zza = atomicReference;
    }

    public zzm(zzjj client, zzp appData) {
        this.$r8$classId = 14;
        this.zzb = client;
        this.zza = appData;
    }

    /**
     * Tag 0: run() passes the task's result to the success listener held by the zzd.
     */
    public zzm(zzd successListener, Task task) {
        this.$r8$classId = 0;
        this.zzb = successListener;
        this.zza = task;
    }

    @Override
    public final void run() {
        int i = this.$r8$classId;
        int index = 0;
        int heldValue;
        Object result;
        switch (i) {
            case 0:
                // The zzd's zzb object is held as a lock around both the read of the listener and
                // the onSuccess call. If the listener is null, getResult is never called and
                // nothing is delivered.
                synchronized (((zzd) this.zzb).zzb) {
                    OnSuccessListener listener = (OnSuccessListener) ((zzd) this.zzb).zzc;
                    if (listener != null) {
                        listener.onSuccess(((Task) this.zza).getResult());
                    }
                }
                return;
            case 1:
                zzav source = (zzav) this.zza;
                zzfsn executor = (zzfsn) this.zzb;
                // Throws NullPointerException before the shared instance is touched if source is
                // null.
                Objects.requireNonNull(source);
                com.google.android.gms.ads.internal.zzt instance = com.google.android.gms.ads.internal.zzt.zza;
                // If zze on the shared instance's zzn returns false for the source's three values,
                // zzf is called with the same values and nothing is scheduled. Otherwise a zzag
                // built from the source in mode 1 runs on the executor.
                if (!instance.zzn.zze(source.zza, source.zzd, source.zze_2)) {
                    instance.zzn.zzf(source.zza, source.zzd, source.zze_2);
                    return;
                }
                executor.execute(new zzag(source, 1));
                return;
            case 2:
                zzka holder = (zzka) this.zza;
                zzalz receiver = (zzalz) this.zzb;
                // holder.zza is copied while holding holder.zzc. The receiver is called after the
                // lock is released, so the callback never runs inside that lock.
                synchronized (holder.zzc) {
                    heldValue = holder.zza;
                }
                receiver.zza(heldValue);
                return;
            case 3:
                ((zzcc) this.zza).zza();
                zzasl container = (zzasl) this.zzb;
                // The action's zza() runs first. Then zzg() is called on every value in
                // container.zzn, with the size read once and indices walked from 0 to size - 1.
                int size = container.zzn.size();
                while (index < size) {
                    container.zzn.valueAt(index).zzg();
                    index++;
                }
                return;
            case 4:
                zzavy target = (zzavy) ((zzbk) this.zzb).zzb;
                Surface surface = (Surface) this.zza;
                zzcir callback = ((zzcki) target).zzn;
                // The owner's target is reached through two casts, and its zzn callback gets zzC()
                // only when it is set.
                if (callback != null) {
                    callback.zzC();
                    return;
                }
                return;
            case 5:
                // A RemoteException from the remote zzg call is caught and logged, so a failed
                // delivery of the converted error code never escapes run().
                try {
                    ((zzbvm) ((zzh) this.zzb).zza).zzg(zzvi.zza((AdRequest$ErrorCode) this.zza));
                } catch (RemoteException e) {
                    com.google.android.gms.ads.internal.util.zze.zzl("#007 Could not call remote method.", e);
                }
                return;
            case 6:
                ((zzcgy) this.zza).zza((String) this.zzb);
                return;
            case 7:
                zzcwp dispatcher = (zzcwp) this.zza;
                Runnable runnable = (Runnable) this.zzb;
                Objects.requireNonNull(dispatcher);
                try {
                    // The runnable is wrapped and offered to the dispatcher's zzc. If zzb returns
                    // false, or the remote call throws RemoteException, the runnable runs directly
                    // on the current thread. Either way it runs once.
                    if (!dispatcher.zzc.zzb(ObjectWrapper.wrap(runnable))) {
                        runnable.run();
                        return;
                    }
                    return;
                } catch (RemoteException e) {
                    runnable.run();
                    return;
                }
            case 8:
                Future future = (Future) this.zza;
                // Fast path: a zzfte that already holds a failure from zzu() has it reported at
                // once, without fetching a value.
                if (future instanceof zzfte) {
                    Throwable failure = ((zzfte) future).zzu();
                    if (failure != null) {
                        ((zzfrz) this.zzb).zza(failure);
                        return;
                    }
                }
                try {
                    // zzqf.zzq fetches the value. An ExecutionException is unwrapped to its cause,
                    // so a future that failed with an IOException reports that IOException. A
                    // RuntimeException or Error is reported as is. Only a clean fetch reaches zzb
                    // with the result.
                    result = zzqf.zzq((Future) this.zza);
                } catch (ExecutionException e) {
                    ((zzfrz) this.zzb).zza(e.getCause());
                    return;
                } catch (RuntimeException | Error e) {
                    ((zzfrz) this.zzb).zza(e);
                    return;
                }
                ((zzfrz) this.zzb).zzb(result);
                return;
            case 9:
                int staticValue = zzamq.zza;
                ((zzmu) ((zztu) this.zza).zzb).zzr((zzaz) this.zzb);
                return;
            case 10:
                zzl appSetClient = (zzl) this.zza;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.zzb;
                // A stored ID is looked up with a null default, and the expiry instant comes from
                // the client's zza().
                String string = zzl.zzf(appSetClient.zzb).getString("app_set_id", null);
                long expirationTime = appSetClient.zza();
                // A missing or expired ID is replaced by a fresh one, stored together with its creation time.
                if (string == null || System.currentTimeMillis() > expirationTime) {
                    string = UUID.randomUUID().toString();
                    try {
                        Context idContext = appSetClient.zzb;
                        // commit() writes synchronously and returns false when the write fails. In
                        // that case the failure is logged with the package name and a zzk is
                        // thrown, which the catch below turns into a failed task.
                        if (!zzl.zzf(idContext).edit().putString("app_set_id", string).commit()) {
                            Log.e("AppSet", "Failed to store app set ID generated for App "
                                    .concat(String.valueOf(idContext.getPackageName())));
                            throw new com.google.android.gms.internal.appset.zzk("Failed to store the app set ID.");
                        }
                        // zzg runs after the new ID is stored and before its creation time is
                        // written.
                        zzl.zzg(idContext);
                        Context timeContext = appSetClient.zzb;
                        SharedPreferences preferences = zzl.zzf(timeContext);
                        long creationTime = System.currentTimeMillis();
                        // The creation time is the current time taken after the ID write. If only
                        // this write fails, the new ID stays stored but the task still fails.
                        if (!preferences.edit().putLong("app_set_id_creation_time", creationTime).commit()) {
                            Log.e("AppSet", "Failed to store app set ID creation time for App "
                                    .concat(String.valueOf(timeContext.getPackageName())));
                            throw new com.google.android.gms.internal.appset.zzk("Failed to store the app set ID creation time.");
                        }
                    } catch (com.google.android.gms.internal.appset.zzk e) {
                        // Any zzk from either write or from zzg fails the task through
                        // taskCompletionSource.zza and skips the success call.
                        taskCompletionSource.zza.zza(e);
                        return;
                    }
                } else {
                    try {
                        // When the stored ID is still valid it is kept, but zzg is still called,
                        // and a zzk from it fails the task the same way.
                        zzl.zzg(appSetClient.zzb);
                    } catch (com.google.android.gms.internal.appset.zzk e) {
                        taskCompletionSource.zza.zza(e);
                        return;
                    }
                }
                // Reached only when no zzk was thrown. It delivers the ID, stored or new, with the
                // integer 1.
                taskCompletionSource.zza.zzb(new AppSetIdInfo(string, 1));
                return;
            case 12:
                ((zzgk) this.zzb).zza.zzA();
                ((zzgk) this.zzb).zza.zzK((zzp) this.zza);
                return;
            case 13:
                // notify() requires holding the object's monitor, hence the synchronized block.
                // Calling it in finally wakes a thread waiting on the same AtomicReference even
                // when the lookup throws.
                synchronized ((AtomicReference) this.zza) {
                    try {
                        AtomicReference atomicReference = (AtomicReference) this.zza;
                        // The value comes from zzs.zzk.zzi, called with zzh().zzl() and the
                        // zzdw.zzL constant.
                        atomicReference.set(((zzhv) this.zzb).zzs.zzk.zzi(((zzhv) this.zzb).zzs.zzh().zzl(), zzdw.zzL));
                    } finally {
                        ((AtomicReference) this.zza).notify();
                    }
                }
                return;
            case 14:
                zzjj client = (zzjj) this.zzb;
                zzdz service = client.zzb;
                // If the client has no service in zzb, the failure is logged and nothing is sent.
                if (service == null) {
                    client.zzs.zzay().zzd.zza("Failed to send measurementEnabled to service");
                    return;
                }
                try {
                    // A null app data throws NullPointerException with "null reference" before the
                    // remote call, and the RemoteException handler below does not catch it.
                    Objects.requireNonNull((zzp) this.zza, "null reference");
                    service.zzs((zzp) this.zza);
                    ((zzjj) this.zzb).zzQ();
                    return;
                } catch (RemoteException e) {
                    ((zzjj) this.zzb).zzs.zzay().zzd.zzb("Failed to send measurementEnabled to the service", e);
                    return;
                }
            case 15:
                ((AppMeasurementDynamiteService) this.zzb).zza.zzq().zzS((zzaj) this.zza);
                return;
            default:
                zzbb owner = (zzbb) this.zza;
                Bundle bundle = (Bundle) this.zzb;
                zzde stateStore = owner.zzc;
                // The extraction loop is entered only when the state store's zzr, run with a zzbo
                // built from the bundle, yields TRUE.
                if (((Boolean) stateStore.zzr(new zzbo(stateStore, bundle))).booleanValue()) {
                    zzcl extractor = owner.zzd;
                    Objects.requireNonNull(extractor);
                    zzap logger = zzcl.zza;
                    logger.zza("Run extractor loop");
                    // The compareAndSet from false to true lets a single thread run the loop at a
                    // time. A second caller logs and returns. The flag goes back to false when no
                    // next task is returned.
                    if (extractor.zzk.compareAndSet(false, true)) {
                        while (true) {
                            ParseError task = null;
                            try {
                                // If fetching the next task throws zzck, the error is logged, and
                                // an id of zero or more is reported through zzi and zzb. The task
                                // stays null, so the loop then ends and clears the flag. For
                                // example, a zzck whose zza is -1 is only logged.
                                task = extractor.zzj.zza();
                            } catch (zzck e) {
                                zzcl.zza.zzb("Error while getting next extraction task: %s", e.getMessage());
                                if (e.zza >= 0) {
                                    extractor.zzi.zza_4().zzi(e.zza);
                                    extractor.zzb(e.zza, e);
                                }
                            }
                            if (task == null) {
                                extractor.zzk.set(false);
                                return;
                            }
                            try {
                                // Each task is dispatched by runtime type to one of six handlers,
                                // zzc through zzh. An unknown type is logged and the loop moves on
                                // to the next task.
                                if (task instanceof zzce) {
                                    extractor.zzc.zza((zzce) task);
                                } else if (task instanceof zzeq) {
                                    extractor.zzd.zza((zzeq) task);
                                } else if (task instanceof zzdt) {
                                    extractor.zze.zza((zzdt) task);
                                } else if (task instanceof com.google.android.play.core.assetpacks.zzdw) {
                                    extractor.zzf.zza((com.google.android.play.core.assetpacks.zzdw) task);
                                } else if (task instanceof zzef) {
                                    extractor.zzg.zza((zzef) task);
                                } else if (task instanceof zzei) {
                                    extractor.zzh.zza((zzei) task);
                                } else {
                                    zzcl.zza.zzb("Unknown task type: %s", task.getClass().getName());
                                }
                            } catch (Exception e) {
                                // A handler's exception is logged, and the task's pos is reported
                                // to both zzi's zza_4().zzi and zzb. The loop then continues with
                                // the next task.
                                zzcl.zza.zzb("Error during extraction task: %s", e.getMessage());
                                extractor.zzi.zza_4().zzi(task.pos);
                                extractor.zzb(task.pos, e);
                            }
                        }
                    } else {
                        logger.zze("runLoop already looping; return");
                    }
                }
                return;
        }
    }

    @Override
    public final String toString() {
        switch (this.$r8$classId) {
            case 8:
                // Tag 8 builds its description from a zzgk helper named "zzm". A zzbz(9) node
                // holding the callback is linked after the helper's current zzc and becomes its
                // new zzc. All other tags use Object.toString.
                com.google.android.gms.internal.ads.zzgk helper = new com.google.android.gms.internal.ads.zzgk("zzm");
                zzfrz callback = (zzfrz) this.zzb;
                zzbz holder = new zzbz(9);
                ((zzbz) helper.zzc).zzb = holder;
                helper.zzc = holder;
                holder.zza = callback;
                return helper.toString();
            default:
                return super.toString();
        }
    }
}
