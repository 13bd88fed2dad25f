package app.ui.handlers;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.ui.CertificateActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.agent.task.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Decodes a Base64 PKCS#12 bundle and reads the certificate under its first alias. Both outcomes
 * send the same action through LocalBroadcastManager.
 */
public class CertificateParseTask implements Runnable {

    private final CertificateInfo info;

    public CertificateParseTask(@NonNull CertificateActivity activity, CertificateInfo certificateInfo) {
        this.info = certificateInfo;
    }

    @Override
    public void run() {
        String certificate = info.certificate;
        byte[] certificateBytes = null;
        String password, nextElement;
        Certificate certificateData;
        boolean isCaCertificate = false;
        Intent intent;
        try {
            certificateBytes = Base64.decode(certificate, 0);
            password = info.password;
            KeyStore instance = KeyStore.getInstance("pkcs12");
            instance.load(new ByteArrayInputStream(certificateBytes), password.toCharArray());
            // Only the first alias is used. A store with no aliases throws here and goes to the
            // catch.
            nextElement = instance.aliases().nextElement();
            certificateData = instance.getCertificate(nextElement);
            X509Certificate x509Certificate = (X509Certificate) certificateData;
            int constraints = x509Certificate.getBasicConstraints();
            // getBasicConstraints() returns -1 for a non-CA certificate. Any other value marks a
            // CA.
            isCaCertificate = constraints != -1;
            intent = new Intent("com.velvivel.CERTIFICATE_READY");
            intent.putExtra("certificateData", certificateData.getEncoded());
            intent.putExtra("certificateInfo", info);
            intent.putExtra("isCaCertificate", isCaCertificate);
            CertificateActivity.preparingCertificate = false;
            LocalBroadcastManager.getInstance(VelvivelApplication.context).sendBroadcast(intent);
        } catch (Exception e) {
            // A null password or a non-X.509 entry also lands here. The reply is still sent,
            // without certificateData, and preparingCertificate is still cleared. Certificate
            // text that is not Base64 leaves out certificateInfo too, so no installer opens.
            Log.e("CertificateActivity", "run: ", e);
            intent = new Intent("com.velvivel.CERTIFICATE_READY");
            if (certificateBytes != null) intent.putExtra("certificateInfo", info);
            intent.putExtra("isCaCertificate", isCaCertificate);
            CertificateActivity.preparingCertificate = false;
            LocalBroadcastManager.getInstance(VelvivelApplication.context).sendBroadcast(intent);
        }
    }
}
