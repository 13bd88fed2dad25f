package i.f.b.http;

import android.util.Log;

import app.log.AppLogger;
import app.util.AesEncryptor;
import app.util.DeviceUtil;
import app.util.ServerUrls;

import com.velvivel.mdm.VelvivelApplication;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import n.c0;
import n.d0;
import n.e;
import n.k0.i.f_2;
import n.u;
import n.w;
import n.y;
import n.z;

public class HttpConnector implements Closeable {
    public w client;
    private static final String TAG = "HttpConnector";
    public int failureCount = 0;
    public String responseBody;
    public d0 responseStream;
    public static final u MEDIA_TYPE_JSON = u.b("application/json; charset=utf-8");
    public int statusCode = 200;
    // Accepts every host name
    public HostnameVerifier hostnameVerifier = (hostname, session) -> true;

    public void initClient() {
        if (DeviceUtil.isCloudServer()) {
            final w.b builder = new w.b();
            builder.a(30L, TimeUnit.SECONDS);
            builder.c(30L, TimeUnit.SECONDS);
            builder.b(30L, TimeUnit.SECONDS);
            this.client = new w(builder);
        } else {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }

                X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
                SSLSocketFactory socketFactory = null;
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{defaultTrustManager}, null);
                w.b clientBuilder = new w.b();
                clientBuilder.a((long) 30, TimeUnit.SECONDS);
                clientBuilder.c((long) 30, TimeUnit.SECONDS);
                clientBuilder.b((long) 30, TimeUnit.SECONDS);
                HostnameVerifier verifier = this.hostnameVerifier;
                if (verifier == null) {
                    throw new NullPointerException("hostnameVerifier == null");
                } else {
                    clientBuilder.o = verifier;
                    TrustManager[] trustAllManagers = new TrustManager[]{new TrustAllManager(this)};

                    try {
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, trustAllManagers, new java.security.SecureRandom());
                        socketFactory = sc.getSocketFactory();
                    } catch (Exception contextException) {
                        Log.e(TAG, "trustAllHosts: ", contextException);
                    }

                    if (socketFactory == null) {
                        throw new NullPointerException("sslSocketFactory == null");
                    } else if (defaultTrustManager == null) {
                        throw new NullPointerException("trustManager == null");
                    } else {
                        clientBuilder.m = socketFactory;
                        clientBuilder.n_3 = f_2.a.c(defaultTrustManager);
                        this.client = new w(clientBuilder);
                    }
                }


            } catch (Exception exception) {
                AppLogger.debug(TAG, "connectServerFile: ", exception);
            }
        }
    }

    @Override
    public void close() {
        this.responseStream.close();
    }

    /**
     * Send data to the server with the api key and udid set by the application.
     *
     * @param url  request url
     * @param data request body
     * @return true if the response body was read
     */
    public Boolean connectServer(String url, String data) {
        return connectServerWithCredentials(url, data, null, null,
                DeviceUtil.getApiKey(VelvivelApplication.context),
                DeviceUtil.getUdid(VelvivelApplication.context));
    }

    /**
     * Send data to the server.
     * <p>
     * If encryptionKeyParam or initialVectorParam is null, the value set by application will be used instead.
     * </p>
     *
     * @param path        request url
     * @param udidParam   udid sent to the server
     * @param apiKeyParam api key sent to the server
     * @return true if the response body was read
     */
    public Boolean connectServerWithCredentials(String path, String data, String encryptionKeyParam,
                                                String initialVectorParam, String apiKeyParam, String udidParam) {
        try {
            // Fall back to the stored key and vector when none are given
            String encryptionKey = encryptionKeyParam == null ? AesEncryptor.getApiKey() : encryptionKeyParam;
            String initializationVector = initialVectorParam == null ? DeviceUtil.getCloudHost() : initialVectorParam;
            AesEncryptor aesEncryptor = new AesEncryptor(encryptionKey, initializationVector, Cipher.ENCRYPT_MODE);

            initClient();

            String encryptedData = aesEncryptor.encryptIfEnabled(data);

            z.a_2 data1 = new z.a_2();
            data1.a("Authorization", "Bearer " + apiKeyParam);
            data1.a("udid", udidParam);
            String appInfo = ServerUrls.getAppInfo();

            data1.a("agent-info", appInfo);

            data1.e(path);

            data1.d("POST", c0.c(MEDIA_TYPE_JSON, encryptedData));

            z request = data1.b();
            e call = this.client.a(request);
            y realCall = (y) call;
            this.responseBody = aesEncryptor.decrypt(realCall.c().q.v());
            return Boolean.TRUE;
        } catch (SSLHandshakeException sslException) {
            this.failureCount = 0;
            this.statusCode = 501;

            if (!sslException.getMessage().contains("Connection reset by peer")) {
                AppLogger.warn(TAG, "connectServer", sslException);
            }

            return Boolean.FALSE;
        } catch (IOException ioException) {
            this.failureCount = 0;
            this.statusCode = 500;
            AppLogger.warn(TAG, "connectServer", ioException);
            return Boolean.FALSE;
        } catch (Exception exception) {
            AppLogger.error(TAG, "connectServer", exception);
            return Boolean.FALSE;
        }

    }
}
