/*
 * Builds HTTPS URLs for MDM server endpoints and caches a package:version string. The static
 * builders read the host from DeviceUtil.getMdmServerUrl(), while buildServerUrl reads the
 * "MdmServer" preference through the instance context, so the two can use different hosts.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.velvivel.mdm.VelvivelApplication;

public class ServerUrls {

	/**
	 * Filled on the first getAppInfo call; only null triggers a lookup, so after a failure
	 * "unknown" is kept and the lookup is never retried.
	 */
	public static String appVersionInfo;

	public Context context;
	public static ServerUrls instance;

	public ServerUrls() {
		this.context = VelvivelApplication.context;
	}

	public static String getAppInfo() {
		if (appVersionInfo == null){
			try {
				String packageName = VelvivelApplication.context.getPackageName();
				PackageInfo packageInfo = VelvivelApplication.context.getPackageManager()
						.getPackageInfo(packageName, 0);
				appVersionInfo = packageName + ":" + packageInfo.versionName;
            } catch (Exception e) {
				appVersionInfo = "unknown";
			}
		}

		return appVersionInfo;
	}
	
	public static ServerUrls getInstance() {
		if(instance == null) {
			// The instance captures VelvivelApplication.context when it is first created.
			instance = new ServerUrls();
		}
		return instance;
	}

	public static String getWallpaperUrl(String wallpaperId) {
		StringBuilder url = new StringBuilder("https://").append(
				DeviceUtil.getMdmServerUrl()).append(
				"/getwallpaper").append("?")
				.append("wallpaperId").append("=")
				.append(wallpaperId).append("&").append("UDID")
				.append("=")
				.append(DeviceUtil.getUdid(VelvivelApplication.context));

		return url.toString();
	}

	public String getEnrollCheckinUrl() {
		StringBuilder url = new StringBuilder("https://").append(DeviceUtil.getMdmServerUrl()).append("/").append("enrollandroidcheckin").append("/");
		return url.toString();
	}

	public String buildServerUrl(String url) {
		PreferenceStore prefStore = PreferenceStore.create(context);
		String serverAddr = prefStore.getString("MdmServer", "");

		StringBuilder buf = new StringBuilder("https://").append(serverAddr).append("/").append(url).append("/");
		return buf.toString();
	}
}
