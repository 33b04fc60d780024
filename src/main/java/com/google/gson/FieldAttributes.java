/*
 * Holds one untyped object set by whichever constructor ran and adapts it to several unrelated
 * callback interfaces. Stored Resources let Glide transcode a Bitmap resource into a lazily built
 * BitmapDrawable, a stored module backs a Provider that returns the GaugeManager singleton, and
 * stored zzchl and zzkn objects receive forwarded calls unchanged. A stored zzp serves a remote
 * call that writes an app-set request into a Parcel and sends it over Binder, a stored zzfj picks
 * a log channel, and stored SharedPreferences answer boolean flag lookups. Each method casts field
 * to the type it needs, so callers must pair a method with the matching constructor.
 */
package com.google.gson;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.appset.zza;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.internal.ads.zzblu;
import com.google.android.gms.internal.ads.zzchl;
import com.google.android.gms.internal.ads.zzwg;
import com.google.android.gms.internal.ads.zzwl;
import com.google.android.gms.internal.appset.zzd;
import com.google.android.gms.internal.appset.zzg;
import com.google.android.gms.internal.appset.zzo;
import com.google.android.gms.internal.appset.zzp;
import com.google.android.gms.measurement.internal.zzeg;
import com.google.android.gms.measurement.internal.zzek;
import com.google.android.gms.measurement.internal.zzfj;
import com.google.android.gms.measurement.internal.zzkn;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.perf.injection.modules.FirebasePerformanceModule;
import com.google.firebase.perf.session.gauges.GaugeManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Provider;

public class FieldAttributes implements ResourceTranscoder, zzwg, zzblu, RemoteCall, zzek, Provider {
    /**
     * Its runtime type decides which methods work; it can stay null after the int constructor or
     * the Context constructor in mode 4.
     */
    public Object field;

    public FieldAttributes(Field field) {
        this.field = field;
    }

    public FieldAttributes(int i) {
        // Only 9 sets field, to an empty HashMap; any other value leaves it null.
        if (i != 9) {
            return;
        }
        this.field = new HashMap<>();
    }

    public FieldAttributes(FirebasePerformanceModule firebasePerformanceModule) {
        this.field = firebasePerformanceModule;
    }

    public FieldAttributes(Resources resources) {
        this.field = resources;
    }

    @Override // javax.inject.Provider
    public Object get() {
        // Requires a module to have been stored, but the returned value comes from the
        // GaugeManager singleton, not from the module.
        Objects.requireNonNull((FirebasePerformanceModule) this.field);
        GaugeManager gaugeManager = GaugeManager.getInstance();
        Objects.requireNonNull(gaugeManager, "Cannot return null from a non-@Nullable @Provides method");
        return gaugeManager;
    }

    @Override // com.bumptech.glide.load.resource.transcode.ResourceTranscoder
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> resource, Options options) {
        return LazyBitmapDrawableResource.obtain((Resources) this.field, resource);
    }

    @Override // com.google.android.gms.internal.ads.zzwg
    public void zza(zzwl zzwl) {
        ((zzchl) this.field).zzd(zzwl);
    }

    @Override // com.google.android.gms.measurement.internal.zzek
    public void zza(String str, int i, Throwable th, byte[] bArr, Map<String, List<String>> map) {
        ((zzkn) this.field).zzH(str, i, th, bArr, map);
    }

    @Override // com.google.android.gms.common.api.internal.RemoteCall
    public void accept(Object obj, Object obj2) throws RemoteException {
        zzp owner = (zzp) this.field;
        BaseGmsClient client = (zzd) obj;
        TaskCompletionSource source = (TaskCompletionSource) obj2;
        // The bound service proxy supplies both the interface token written first (zzb) and the
        // binder the transaction goes to (zza).
        zzg service = (zzg) client.getService();
        zza request = new zza(null, null);
        // The callback wraps source and is written as a strong binder, so the service side has an
        // object to call back into.
        zzo callback = new zzo(source);
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(service.zzb);
        // non-null marker, then the parcelable request
        data.writeInt(1);
        request.writeToParcel(data, 0);
        data.writeStrongBinder(callback);
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes the call block until the reply arrives; readException rethrows any
            // exception the remote side wrote into the reply.
            service.zza.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact or readException throws.
            data.recycle();
            reply.recycle();
        }
    }

    public FieldAttributes(Context context, int i) {
        // Any mode other than 4 stores the Context itself; mode 4 stores the google_ads_flags
        // preferences of the Play services remote context, opened with mode 0.
        if (i != 4) {
            this.field = context;
            return;
        }
        try {
            Context remoteContext = GooglePlayServicesUtilLight.getRemoteContext(context);
            this.field = remoteContext == null ? null : remoteContext.getSharedPreferences("google_ads_flags", 0);
        } catch (Throwable th) {
            Log.w("GmscoreFlag", "Error while getting SharedPreferences ", th);
            this.field = null;
        }
    }

    public FieldAttributes(zzfj zzfj) {
        this.field = zzfj;
    }

    public FieldAttributes(zzkn zzkn) {
        this.field = zzkn;
    }

    public FieldAttributes(NativeAdView nativeAdView) {
        this.field = nativeAdView;
    }

    public FieldAttributes(zzp zzp) {
        this.field = zzp;
    }

    public FieldAttributes(zzchl zzchl) {
        this.field = zzchl;
    }

    public void zza(int i, String str, List<String> list, boolean z, boolean z2) {
        zzeg zzeg;
        // Shifting by one maps i to channels: 1 gives zzk, 2 gives zze/zzd/zzf, 4 gives zzl, 5
        // gives zzh/zzg/zzi, anything else zzj. Example: i=5, z=false, z2=true selects zzg.
        int i2 = i - 1;
        if (i2 == 0) {
            zzeg = ((zzfj) this.field).zzs.zzay().zzk;
        } else if (i2 == 1) {
            zzeg = z ? ((zzfj) this.field).zzs.zzay().zze : !z2 ? ((zzfj) this.field).zzs.zzay().zzf : ((zzfj) this.field).zzs.zzay().zzd;
        } else if (i2 != 3) {
            if (i2 != 4) {
                zzeg = ((zzfj) this.field).zzs.zzay().zzj;
            } else {
                zzeg = z ? ((zzfj) this.field).zzs.zzay().zzh : !z2 ? ((zzfj) this.field).zzs.zzay().zzi : ((zzfj) this.field).zzs.zzay().zzg;
            }
        } else {
            zzeg = ((zzfj) this.field).zzs.zzay().zzl;
        }
        // One, two or three items are passed as that many arguments; an empty list or more than
        // three passes only str, so none of the items are logged.
        int size = list.size();
        if (size == 1) {
            zzeg.zzb(str, list.get(0));
        } else if (size == 2) {
            zzeg.zzc(str, list.get(0), list.get(1));
        } else if (size != 3) {
            zzeg.zza(str);
        } else {
            zzeg.zzd(str, list.get(0), list.get(1), list.get(2));
        }
    }

    public boolean getBoolean(String str) {
        // Returns false when no preferences were loaded, the key is absent, or reading throws,
        // including when field holds something other than SharedPreferences.
        try {
            SharedPreferences sharedPreferences = (SharedPreferences) this.field;
            if (sharedPreferences == null) {
                return false;
            }
            return sharedPreferences.getBoolean(str, false);
        } catch (Throwable th) {
            Log.w("GmscoreFlag", "Error while reading from SharedPreferences ", th);
            return false;
        }
    }
}
