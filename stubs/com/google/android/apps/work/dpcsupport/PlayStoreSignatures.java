// Stand-in for the DPC support library (com.google.android.apps.work.dpcsupport, not served by any
// registry): the Play Store signing certificates the library accepts. They are not known here, so
// no signature matches and the callers take their "signature mismatch" path.
package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

public final class PlayStoreSignatures {
    public static final Signature PRIMARY_SIGNATURE = null;
    public static final Signature SECONDARY_SIGNATURE = null;

    private PlayStoreSignatures() {
    }
}
