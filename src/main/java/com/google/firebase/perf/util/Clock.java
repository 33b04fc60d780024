/*
 * Maps a Play services Status to a Firebase exception built from status.zza(): code 8 gives
 * FirebaseException, any other code gives FirebaseApiNotAvailableException.
 */
package com.google.firebase.perf.util;

import com.google.android.gms.ads.internal.util.zzbe;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.firebase.FirebaseApiNotAvailableException;
import com.google.firebase.FirebaseException;

public class Clock implements zzbe, StatusExceptionMapper {
    /**
     * The int argument is ignored and no state is kept.
     */
    public Clock(int i) {
    }

    @Override // com.google.android.gms.common.api.internal.StatusExceptionMapper
    public Exception getException(Status status) {
        return status.zzc == 8 ? new FirebaseException(status.zza()) : new FirebaseApiNotAvailableException(status.zza());
    }
}
