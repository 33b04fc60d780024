/*
 * Lifecycle callback registered on a fragment under "TaskOnStopCallback". It keeps weak references
 * to task listeners, and on stop it calls zzc on each listener still reachable, then empties the
 * list.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class zzv extends LifecycleCallback {

    /**
     * Weak references let the listeners be garbage collected; a collected entry is skipped on
     * stop. Access is guarded by the list itself.
     */
    public final List<WeakReference<zzq<?>>> zza = new ArrayList<>();

    public zzv(LifecycleFragment lifecycleFragment) {
        super(lifecycleFragment);
        lifecycleFragment.addCallback("TaskOnStopCallback", this);
    }

    @Override
    public final void onStop() {
        synchronized (this.zza) {
            Iterator it = this.zza.iterator();
            while (it.hasNext()) {
                zzq listener = (zzq) ((WeakReference) it.next()).get();
                if (listener != null) {
                    listener.zzc();
                }
            }
            // Clearing after notifying means each entry is told of a stop at most once.
            this.zza.clear();

        }
    }
}
