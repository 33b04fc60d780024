package com.google.android.gms.tasks;

/**
* Callback to be attached when a task completes.
*
* @param <TResult> the return type from the completed task.
*/
public interface zzq<TResult> {

    /** Notifies the listener of a completed task. */
    void zzd(Task<TResult> task);

    /** Notifies the listener that its lifecycle has stopped. */
    void zzc();
}
