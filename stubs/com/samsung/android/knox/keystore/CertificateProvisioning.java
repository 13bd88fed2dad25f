// Stand-in for the Samsung Knox SDK (not served by any registry): only the members the app calls,
// keeping the state the app sets. No Knox service is behind it.
package com.samsung.android.knox.keystore;

import java.util.ArrayList;
import java.util.List;

public class CertificateProvisioning {
    public static final int KEYSTORE_DEFAULT = 1;

    /** Certificates installed through installCertificateToKeystore, by name. */
    public final List<String> installedNames = new ArrayList<>();
    public final List<CertificateInfo> deleted = new ArrayList<>();
    /** Credential storage status as the SDK reports it; 1 = unlocked (no service here: stays 1). */
    public int credentialStorageStatus = 1;

    public int getCredentialStorageStatus() {
        return credentialStorageStatus;
    }

    public boolean installCertificateToKeystore(String type, byte[] certBytes, String name, String password, int keystore) {
        installedNames.add(name);
        return true;
    }

    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        deleted.add(certificate);
        return true;
    }
}
