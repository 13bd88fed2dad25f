/*
 * Sends one encrypted JSON POST per call through OkHttp and keeps the decrypted reply in
 * responseBody. connectServer fills in the api key and udid from device settings and delegates to
 * connectServerWithCredentials. That method rebuilds the client with initClient, encrypts the
 * body, adds authorization, udid and agent-info headers, executes the call synchronously and
 * decrypts the response text. Failures are reported through the Boolean result and statusCode
 * instead of being thrown.
 */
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

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

public class HttpConnector implements Closeable {
    public OkHttpClient client;
    private static final String TAG = "HttpConnector";
    /**
     * Set to zero after handshake and I/O failures.
     */
    public int failureCount = 0;
    public String responseBody;
    public Response responseStream;
    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Only failures write this: 501 for handshake errors and 500 for everything else; a later
     * success leaves the last value in place.
     */
    public int statusCode = 200;
    // Accepts every host name
    public HostnameVerifier hostnameVerifier = (hostname, session) -> true;

    /**
     * Rebuilds the client on each call with 30-second connect, write and read timeouts. For a
     * cloud server, the remaining OkHttp settings stay at their defaults. Otherwise, the system
     * default X509 trust manager is paired with a socket factory from a TLS context built on
     * TrustAllManager, and host names are checked by hostnameVerifier. Any exception in that
     * branch is only logged and leaves client as it was, possibly null.
     */
    public void initClient() {
        if (DeviceUtil.isCloudServer()) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(30L, TimeUnit.SECONDS);
            builder.writeTimeout(30L, TimeUnit.SECONDS);
            builder.readTimeout(30L, TimeUnit.SECONDS);
            this.client = builder.build();
        } else {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp's sslSocketFactory takes a single X509TrustManager alongside the socket
                // factory, so exactly one such manager is required.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }

                X509TrustManager defaultTrustManager = (X509TrustManager) trustManagers[0];
                SSLSocketFactory socketFactory = null;
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{defaultTrustManager}, null);
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout((long) 30, TimeUnit.SECONDS);
                clientBuilder.writeTimeout((long) 30, TimeUnit.SECONDS);
                clientBuilder.readTimeout((long) 30, TimeUnit.SECONDS);
                HostnameVerifier verifier = this.hostnameVerifier;
                if (verifier == null) {
                    throw new NullPointerException("hostnameVerifier == null");
                } else {
                    clientBuilder.hostnameVerifier(verifier);
                    TrustManager[] trustAllManagers = new TrustManager[]{new TrustAllManager(this)};

                    try {
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, trustAllManagers, new java.security.SecureRandom());
                        socketFactory = sc.getSocketFactory();
                    } catch (Exception contextException) {
                        Log.e(TAG, "trustAllHosts: ", contextException);
                    }

                    // socketFactory stays null when the TLS context could not be created, and the
                    // outer catch then logs the failure.
                    if (socketFactory == null) {
                        throw new NullPointerException("sslSocketFactory == null");
                    } else if (defaultTrustManager == null) {
                        throw new NullPointerException("trustManager == null");
                    } else {
                        clientBuilder.sslSocketFactory(socketFactory, defaultTrustManager);
                        this.client = clientBuilder.build();
                    }
                }


            } catch (Exception exception) {
                AppLogger.debug(TAG, "connectServerFile: ", exception);
            }
        }
    }

    @Override
    public void close() {
        if (this.responseStream != null) {
            this.responseStream.close();
        }
    }

    /**
     * Send data to the server with the api key and udid set by the application.
     *
     * @param url  request url
     * @param data request body
     * @return true if the response body was read
     */
    public Boolean connectServer(String url, String data) {
        // Passing null for key and vector makes the callee take the stored defaults.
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
            // The same encryptor encrypts the request body and decrypts the reply, so both
            // directions use one key and vector.
            AesEncryptor aesEncryptor = new AesEncryptor(encryptionKey, initializationVector, Cipher.ENCRYPT_MODE);

            initClient();

            String encryptedData = aesEncryptor.encryptIfEnabled(data);

            Request.Builder data1 = new Request.Builder();
            data1.addHeader("Authorization", "Bearer " + apiKeyParam);
            data1.addHeader("udid", udidParam);
            String appInfo = ServerUrls.getAppInfo();

            data1.addHeader("agent-info", appInfo);

            data1.url(path);

            data1.method("POST", RequestBody.create(MEDIA_TYPE_JSON, encryptedData));

            Request request = data1.build();
            // If initClient failed and left client null, this throws and the generic handler below
            // sets statusCode to 500.
            Call call = this.client.newCall(request);
            RealCall realCall = (RealCall) call;
            // Runs synchronously on the calling thread. The HTTP status code is not checked, so
            // any reply whose body can be read and decrypted counts as success.
            this.responseBody = aesEncryptor.decrypt(realCall.execute().body().string());
            return Boolean.TRUE;
        } catch (SSLHandshakeException sslException) {
            this.failureCount = 0;
            this.statusCode = 501;

            // A handshake that the peer reset is common enough that it is not logged.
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
            // Any other error, such as a missing response body or a failed decryption, sets 500
            // but leaves failureCount unchanged.
            this.statusCode = 500;
            AppLogger.error(TAG, "connectServer", exception);
            return Boolean.FALSE;
        }

    }
}
