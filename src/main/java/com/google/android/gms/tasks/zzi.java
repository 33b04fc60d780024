/*
 * Wraps one of sixteen unrelated deferred actions in a single Runnable, chosen by the integer tag
 * that each constructor writes into $r8$classId. Each constructor stores its two arguments in zza
 * and zzb. run() switches on the tag, casts those fields back to the types that constructor took,
 * and performs that action. The actions cover task-completion listeners, a billing consume
 * callback, a JavaScript engine loader, a media update and several measurement-service calls. The
 * field order differs between constructors, so a new case must read zza and zzb exactly as its own
 * constructor filled them.
 */
package com.google.android.gms.tasks;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClientKotlinKt$consumePurchase$2;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.zzak;
import com.google.android.gms.ads.internal.util.zzav;
import com.google.android.gms.ads.internal.util.zzj;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.zzbcz;
import com.google.android.gms.internal.ads.zzbk;
import com.google.android.gms.internal.ads.zzbsu;
import com.google.android.gms.internal.ads.zzbsv;
import com.google.android.gms.internal.ads.zzbtb;
import com.google.android.gms.internal.ads.zzbtd;
import com.google.android.gms.internal.ads.zzbtr;
import com.google.android.gms.internal.ads.zzbts;
import com.google.android.gms.internal.ads.zzcar;
import com.google.android.gms.internal.ads.zzcc;
import com.google.android.gms.internal.ads.zzcge;
import com.google.android.gms.internal.ads.zzcgz;
import com.google.android.gms.internal.ads.zzchl;
import com.google.android.gms.internal.ads.zzcms;
import com.google.android.gms.internal.ads.zzcnz;
import com.google.android.gms.internal.ads.zzdmh;
import com.google.android.gms.internal.ads.zzdog;
import com.google.android.gms.internal.ads.zzdvp;
import com.google.android.gms.internal.ads.zzdxk;
import com.google.android.gms.internal.ads.zzevf;
import com.google.android.gms.internal.ads.zzfoe;
import com.google.android.gms.internal.ads.zzfrd;
import com.google.android.gms.internal.ads.zzfsn;
import com.google.android.gms.internal.ads.zzig;
import com.google.android.gms.internal.ads.zzof;
import com.google.android.gms.internal.ads.zzot;
import com.google.android.gms.internal.ads.zzvb;
import com.google.android.gms.measurement.internal.zzag;
import com.google.android.gms.measurement.internal.zzdw;
import com.google.android.gms.measurement.internal.zzdz;
import com.google.android.gms.measurement.internal.zzgk;
import com.google.android.gms.measurement.internal.zzhv;
import com.google.android.gms.measurement.internal.zzjj;
import com.google.android.gms.measurement.internal.zzkn;
import com.google.android.gms.measurement.internal.zzp;

import io.grpc.internal.InsightBuilder;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public final class zzi implements Runnable {
    /**
     * Picks the branch of run() and is fixed by the constructor, from 0 to 15; tag 15 has no
     * explicit case and falls to the default branch.
     */
    public final int $r8$classId;
    /**
     * Untyped slots for the two constructor arguments; which argument lands in which slot depends
     * on the constructor, e.g. the zzd constructor puts the task in zza and the owner in zzb.
     */
    public final Object zza;
    public final Object zzb;

    public zzi(zzd owner, Task task) {
        this.$r8$classId = 0;
        this.zzb = owner;
        this.zza = task;
    }

    public zzi(ConsumeResponseListener consumeResponseListener, ConsumeParams consumeParams) {
        this.$r8$classId = 1;
        this.zza = consumeResponseListener;
        this.zzb = consumeParams;
    }

    public zzi(zzav task, zzfsn executor) {
        this.$r8$classId = 2;
        this.zza = task;
        this.zzb = executor;
    }

    public zzi(zzbk registry, String str) {
        this.$r8$classId = 3;
        this.zzb = registry;
        this.zza = str;
    }

    public zzi(zzchl settable, Future future) {
        this.$r8$classId = 4;
        this.zza = settable;
        this.zzb = future;
    }

    public zzi(zzbts factory, zzbtr callback) {
        this.$r8$classId = 5;
        this.zza = factory;
        this.zzb = callback;
    }

    public zzi(zzdmh presenter, zzdog view) {
        this.$r8$classId = 6;
        this.zza = presenter;
        this.zzb = view;
    }

    public zzi(zzdvp owner, String str) {
        this.$r8$classId = 7;
        this.zza = owner;
        this.zzb = str;
    }

    public zzi(zzdxk source, zzchl settable) {
        this.$r8$classId = 8;
        this.zza = source;
        this.zzb = settable;
    }

    public zzi(zzcc owner, zzbcz event) {
        this.$r8$classId = 9;
        this.zza = owner;
        this.zzb = event;
    }

    /**
     * The owner goes to zzb and the value to zza, matching the argument order that case 10 passes
     * to the static zzfrd.zzy.
     */
    public zzi(zzfrd owner, zzfoe value) {
        this.$r8$classId = 10;
        this.zzb = owner;
        this.zza = value;
    }

    public zzi(zzig target, zzot update) {
        this.$r8$classId = 11;
        this.zza = target;
        this.zzb = update;
    }

    /**
     * Like the zzjj and zzhv constructors, this keeps the worker in zzb and the payload in zza.
     */
    public zzi(zzgk worker, zzp appInfo) {
        this.$r8$classId = 12;
        this.zzb = worker;
        this.zza = appInfo;
    }

    public zzi(zzhv client, AtomicReference atomicReference) {
        this.$r8$classId = 13;
        this.zzb = client;
        this.zza = atomicReference;
    }

    public zzi(zzjj serviceClient, zzp appInfo) {
        this.$r8$classId = 14;
        this.zzb = serviceClient;
        this.zza = appInfo;
    }

    public zzi(zzkn scheduler, Runnable runnable) {
        this.$r8$classId = 15;
        this.zza = scheduler;
        this.zzb = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only case 11 reads z; it starts true and is cleared unless both of that case's
        // conditions hold.
        boolean z = true;
        switch (this.$r8$classId) {
            case 0:
                // Reading zzc and calling onComplete under the owner's zzb lock keeps other code
                // that changes zzc under the same lock from swapping it mid-call; a null listener
                // means nothing is notified.
                synchronized (((zzd) this.zzb).zzb) {
                    Object listener = ((zzd) this.zzb).zzc;
                    if (listener != null) {
                        ((OnCompleteListener) listener).onComplete((Task) this.zza);
                    }
                }
                return;
            case 1:
                ConsumeResponseListener consumeListener = (ConsumeResponseListener) this.zza;
                ConsumeParams consumeParams = (ConsumeParams) this.zzb;
                // Always reports the fixed result zzak.zzr together with consumeParams.zza; the
                // listener must really be a BillingClientKotlinKt$consumePurchase$2, or the cast
                // below throws ClassCastException.
                BillingResult billingResult = zzak.zzr;
                String str = consumeParams.zza;
                ((BillingClientKotlinKt$consumePurchase$2) consumeListener).onConsumeResponse(billingResult, str);
                return;
            case 2:
                zzav task = (zzav) this.zza;
                ExecutorService executorService = (zzfsn) this.zzb;
                Objects.requireNonNull(task);
                com.google.android.gms.ads.internal.zzt runtime = com.google.android.gms.ads.internal.zzt.zza;
                Context context = task.zza;
                zzcgz info = task.zzd;
                String label = task.zze;
                // If runtime.zzn.zze accepts the context, info and label, zzaf(task, 1) is handed
                // to the executor; otherwise zzf runs at once on the calling thread.
                if (runtime.zzn.zze(context, info, label)) {
                    executorService.execute(new com.google.android.gms.ads.internal.util.zzaf(task, 1));
                    return;
                } else {
                    runtime.zzn.zzf(context, info, label);
                    return;
                }
            case 3:
                return;
            case 4:
                zzchl settable = (zzchl) this.zza;
                Future future = (Future) this.zzb;
                // Cancellation flows one way: a cancelled settable cancels the future with
                // interruption allowed, and an uncancelled one leaves the future alone.
                if (settable.isCancelled()) {
                    future.cancel(true);
                    return;
                }
                return;
            case 5:
                final zzbts factory = (zzbts) this.zza;
                final zzbtr callback = (zzbtr) this.zzb;
                Objects.requireNonNull(factory);
                zzbsv engine;
                // Creating the engine can throw; the error is then logged, reported under the
                // SdkJavascriptFactory.loadJavascriptEngine tag, and the callback's zzh is called
                // before returning with nothing else set up.
                try {
                    engine = new zzbsv(factory.zzb, factory.zzd);
                } catch (Throwable th) {
                    com.google.android.gms.ads.internal.util.zze.zzg("Error creating webview.", th);
                    zzcge state = com.google.android.gms.ads.internal.zzt.zza.zzh;
                    zzcar.zzb(state.zze, state.zzf).zzd(th, "SdkJavascriptFactory.loadJavascriptEngine");
                    callback.zzh();
                    return;
                }
                final zzcc loadedCallback = new zzcc(factory, callback, engine);
                // The zzvb installed on the engine's client wraps loadedCallback, which holds the
                // factory, callback and engine.
                zzcnz client = engine.zza.zzR();
                ((zzcms) client).zzj = new zzvb(loadedCallback);
                final zzbtd loadedHandler = new zzbtd(factory, callback, engine);
                // Handlers for /jsLoaded and /requestReload are registered before content loading
                // starts below.
                engine.zza.zzab("/jsLoaded", new zzbsu(engine, loadedHandler));
                InsightBuilder reloadHolder = new InsightBuilder(3);
                final zzbtd reloadHandler = new zzbtd(factory, engine, reloadHolder);
                // The reload handler and its holder refer to each other, so the holder's buffer
                // can only be filled after the handler exists.
                reloadHolder.buffer = reloadHandler;
                engine.zza.zzab("/requestReload", new zzbsu(engine, reloadHandler));
                // Chooses how factory.zzc is loaded: "sdk.js" ends with .js and becomes an HTML
                // page whose script tag has src="sdk.js"; a value starting with <html> is passed
                // as is; anything else goes to zze. The checks are case-sensitive, so "<HTML>"
                // takes the last branch.
                if (factory.zzc.endsWith(".js")) {
                    String format = String.format("<!DOCTYPE html><html><head><script src=\"%s\"></script></head><body></body></html>", factory.zzc);
                    zzbsv.zzs(new zzz(engine, format));
                } else if (factory.zzc.startsWith("<html>")) {
                    final String html = factory.zzc;
                    zzbsv.zzs(new zzc(engine, html));
                } else {
                    final String source = factory.zzc;
                    zzbsv.zzs(new zze(engine, source));
                }
                // zzbtb with mode 1 is scheduled 60000 ms (one minute) later no matter which
                // loading branch ran.
                com.google.android.gms.ads.internal.util.zzs.zza.postDelayed(new zzbtb(factory, callback, engine, 1), 60000L);
                return;
            case 6:
                ((zzdmh) this.zza).zzR((zzdog) this.zzb);
                return;
            case 7:
                ((zzdvp) this.zza).zzd.zza((String) this.zzb);
                return;
            case 8:
                zzchl result = (zzchl) this.zzb;
                // TextUtils.isEmpty treats both null and "" as empty; either fails the result with
                // a bare Exception, and only a non-empty value completes it.
                String value = ((zzj) com.google.android.gms.ads.internal.zzt.zza.zzh.zzp()).zzn().zze;
                if (TextUtils.isEmpty(value)) {
                    result.zzd(new Exception());
                    return;
                } else {
                    result.zzc(value);
                    return;
                }
            case 9:
                zzcc owner = (zzcc) this.zza;
                zzbcz event = (zzbcz) this.zzb;
                ((zzevf) owner.zzc).zzd.zzbD(event);
                return;
            case 10:
                zzfrd.zzy((zzfrd) this.zzb, (zzfoe) this.zza);
                return;
            case 11:
                zzig target = (zzig) this.zza;
                zzot update = (zzot) this.zzb;
                // With zzr null the update itself is kept in zzy; otherwise zzy gets a new zzof
                // built from -9223372036854775807L and 0.
                if (target.zzr == null) {
                    target.zzy = update;
                } else {
                    target.zzy = new zzof(-9223372036854775807L, 0L);
                }
                target.zzz = update.zzg();
                // z stays true only when zzF is -1 and update.zzg() returns -9223372036854775807L;
                // either difference clears it.
                if (target.zzF != -1 || update.zzg() != -9223372036854775807L) {
                    z = false;
                }
                target.zzA = z;
                // zzB becomes 7 when zzA is true and 1 otherwise; for example zzF = -1 with that
                // constant gives zzA = true and zzB = 7.
                target.zzB = true != z ? 1 : 7;
                target.zzi.zzb(target.zzz, update.zze(), target.zzA);
                // zzR is only called while zzv is false.
                if (!target.zzv) {
                    target.zzR();
                    return;
                }
                return;
            case 12:
                ((zzgk) this.zzb).zza.zzA();
                zzkn service = ((zzgk) this.zzb).zza;
                zzp appInfo = (zzp) this.zza;
                // zzA, then the zzaz().zzg() check, then zzB all run before any consent work.
                service.zzaz().zzg();
                service.zzB();
                // checkNotEmpty throws IllegalArgumentException when the package in appInfo.zza is
                // null or empty, so nothing is stored for it.
                Preconditions.checkNotEmpty(appInfo.zza);
                zzag newConsent = zzag.zzb(appInfo.zzv);
                // The previous consent is read before zzT stores the new one, so the comparison
                // below still sees the old state.
                zzag oldConsent = service.zzh(appInfo.zza);
                service.zzay().zzl.zzc("Setting consent, package, consent", appInfo.zza, newConsent);
                service.zzT(appInfo.zza, newConsent);
                // zzP runs with the app info only when newConsent.zzm(oldConsent) is true.
                if (newConsent.zzm(oldConsent)) {
                    service.zzP(appInfo);
                    return;
                }
                return;
            case 13:
                // notify needs the reference's monitor, hence the synchronized block; the finally
                // clause wakes a waiting thread even when computing the value throws, leaving the
                // earlier value in place.
                synchronized (((AtomicReference) this.zza)) {
                    try {
                        ((AtomicReference) this.zza).set(((zzhv) this.zzb).zzs.zzk.zzs(((zzhv) this.zzb).zzs.zzh().zzl(), zzdw.zzJ));
                    } finally {
                        ((AtomicReference) this.zza).notify();
                    }
                }
                return;
            case 14:
                zzjj serviceClient = (zzjj) this.zzb;
                zzdz remoteService = serviceClient.zzb;
                // Without a remote service the launch data is logged as discarded and the run ends
                // without retrying.
                if (remoteService == null) {
                    serviceClient.zzs.zzay().zzd.zza("Discarding data. Failed to send app launch");
                    return;
                }
                // A null appInfo throws NullPointerException with "null reference", which is not
                // caught; otherwise zzj sends it, then zzi().zzm(), zzD and zzQ follow in order,
                // and a RemoteException from these is logged and ends the run.
                try {
                    Objects.requireNonNull((zzp) this.zza, "null reference");
                    remoteService.zzj((zzp) this.zza);
                    ((zzjj) this.zzb).zzs.zzi().zzm();
                    ((zzjj) this.zzb).zzD(remoteService, null, (zzp) this.zza);
                    ((zzjj) this.zzb).zzQ();
                    return;
                } catch (RemoteException e) {
                    ((zzjj) this.zzb).zzs.zzay().zzd.zzb("Failed to send app launch to the service", e);
                    return;
                }
            default:
                ((zzkn) this.zza).zzA();
                zzkn scheduler = (zzkn) this.zza;
                Runnable runnable = (Runnable) this.zzb;
                scheduler.zzaz().zzg();
                // zzq is created on first use, then the runnable is appended and zzV is called;
                // queuing the same runnable twice leaves two entries.
                if (scheduler.zzq == null) {
                    scheduler.zzq = new ArrayList();
                }
                scheduler.zzq.add(runnable);
                ((zzkn) this.zza).zzV();
                return;
        }
    }
}
