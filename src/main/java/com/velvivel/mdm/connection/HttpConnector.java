/*
 * Posts JSON to a server, or opens a GET download, with OkHttp and keeps the outcome in instance
 * fields for the caller to read afterwards. Each connect method first calls configureClient, which
 * builds a fresh client. On success it stores either the body text or the open response and its
 * byte stream; on failure it records a status code. Success paths do not reset statuscode, so it
 * is meaningful only after a false return.
 */
package com.velvivel.mdm.connection;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.util.PrefManager;
import com.velvivel.mdm.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpConnector {
	public static final int SSL_ERROR = 501;
	public static final int HTTP_ERROR = 500;
	public static final int HTTP_SUCCESS = 200;

	public static final int FORBIDDEN = 403;
	private static final String TAG = "HttpConnector";
	OkHttpClient client;

	private String responseString;
	private Response httpResponse;
	/**
	 * errorcode is only ever set to 0 in this class, and statuscode is overwritten only on
	 * failure.
	 */
	private int statuscode = HTTP_SUCCESS, errorcode = 0;
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private InputStream inputStream;
	HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	public Boolean connectServer(String url, String data) {
		try {

			// If configureClient fails, client keeps its previous value, which is null on a new
			// instance, and the resulting exception lands in the generic catch.
			configureClient();
			RequestBody requestBody = RequestBody.create(JSON, data);
			Request request = new Request.Builder().url(url).post(requestBody).build();
			Response response = client.newCall(request).execute();
			// The body is read whatever the HTTP status, so an error page still returns true as
			// responseString.
			responseString = response.body().string();
			return true;

		} catch (SSLHandshakeException e) {
			// SSLHandshakeException is an IOException, so this catch must stay above the
			// IOException one to map handshake failures to SSL_ERROR.
			errorcode = 0;
			statuscode = SSL_ERROR;
		} catch (IOException e) {
			errorcode = 0;
			statuscode = HTTP_ERROR;
		} catch (Exception e) {
			Log.d(TAG, "connectServer: ", e);
			errorcode = 0;
			statuscode = HTTP_ERROR;
		}
		return false;
	}

	protected SSLSocketFactory trustAllHosts() {
		// Use the platform's default trust managers to validate certificate chains
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			return sc.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean connectServerFile(String url, String data) {
		try {

			configureClient();
			Request request = new Request.Builder().url(url).build();
			httpResponse = client.newCall(request).execute();
			// Only 403 is a failure here; any other status returns true with its body stream.
			if (httpResponse.code() == 403) {
				statuscode = FORBIDDEN;
				errorcode = 0;
				return false;
			}
			// httpResponse is left open so the stream stays readable; this method never closes it.
			inputStream = httpResponse.body().byteStream();
			return true;

		} catch (SSLHandshakeException e) {
			errorcode = 0;
			statuscode = SSL_ERROR;
		} catch (IOException e) {
			PrefManager preferenceUtils = PrefManager.getInstance(VelvivelApplication.getContext());
			String serverUrl = preferenceUtils.getString("MdmServer", "");

			Answers.getInstance().logCustom(new CustomEvent("Download task Exception")
					.putCustomAttribute("Portal", serverUrl)
					.putCustomAttribute("URL", url)
					.putCustomAttribute("Exception", Log.getStackTraceString(e)));

			errorcode = 0;
			// Download network failures report 1 rather than HTTP_ERROR. There is no catch-all
			// here, so other exceptions propagate.
			statuscode = 1;
		}
		return false;
	}

	public void configureClient() {
		// When isHexCloudServer is false, the client is bound to the platform's default X509 trust
		// manager; otherwise OkHttp defaults apply. Both branches use 30 second timeouts.
		if (!Boolean.valueOf(Util.isHexCloudServer())) {
			try {

				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the system's default trusted certificates.
				trustManagerFactory.init((KeyStore) null);
				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				// sslSocketFactory(factory, trustManager) needs the one X509TrustManager behind
				// the factory, so any other result is rejected.
				if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
					throw new IllegalStateException("Unexpected default trust managers:"
							+ Arrays.toString(trustManagers));
				}
				X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
				SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[] { trustManager }, null);

				client = new OkHttpClient.Builder()
						.connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).sslSocketFactory(sslContext.getSocketFactory(), trustManager).build();
			} catch (Exception e) {
				Log.d(TAG, "connectServerFile: ", e);
			}
		} else {
			client = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
		}
	}

	public String getResponseString() {
		return responseString;
	}

	public InputStream getResponsebyte() {
		return inputStream;
	}

	public Response getHttpResponse() {
		return httpResponse;
	}

	public int getStatuscode() {
		return statuscode;
	}

	public int getErrorcode() {
		return errorcode;
	}
}
