/*
 * Executor that posts each runnable to a Handler. The Handler is either supplied (tag 1) or bound
 * to the main looper by the int constructor, and runnables run wherever that handler's looper
 * runs.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class zzu implements Executor {

    public final int $r8$classId;
    public final Handler zza;

    public zzu(Handler handler) {
        this.$r8$classId = 1;
        this.zza = handler;
    }

    public zzu(int classId) {
        this.$r8$classId = classId;
        // Tag 2 gets a plain Handler. Any other tag, including 0, gets the internal zza handler on
        // the main looper.
        if (classId != 2) {
            this.zza = new com.google.android.gms.internal.tasks.zza(Looper.getMainLooper());
            return;
        }
        this.zza = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void execute(Runnable runnable) {
        if (this.$r8$classId == 0) {
            this.zza.post(runnable);
        } else {
            this.zza.post(runnable);
        }

    }

}
