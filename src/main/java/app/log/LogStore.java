/*
 * Owns the log database handle and builds an encrypted export archive. exportLogsZip writes one
 * logs.txt entry into logs.zip in three sections in fixed order: device details, then preferences
 * minus sensitive keys, then every stored log row. Each chunk is encrypted separately by an
 * AesEncryptor keyed from AppLogger's stored key and the server URL. The singleton is unavailable
 * while the user is locked, so export and logging both depend on getInstance succeeding.
 */
package app.log;

import android.database.Cursor;
import android.os.Build;

import com.velvivel.mdm.VelvivelApplication;

import app.agent.task.HardwareInfo;
import app.boot.SystemAppAgent;
import app.database.DatabaseHelper;
import app.util.AesEncryptor;
import app.util.DeviceUtil;
import app.util.KioskUtil;
import app.util.PreferenceStore;
import app.util.RestrictionPolicyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogStore {

    public static LogStore instance = null;
    public DatabaseHelper database;
    // Preference keys left out of the exported log file
    public static List<String> sensitiveKeys = new ArrayList<String>() {
        {
            add("api_key");
            add("aes_log_key");
            add("elmKey");
            add("kpeKey");
            add("premiumKpeId");
            add("927534");
            add("kioskPassword");
        }
    };

    public static File exportLogsZip() {
        // Returns null without touching anything when external storage is not accessible; a null
        // instance while the user is locked also yields null.
        if (!DeviceUtil.canAccessExternalStorage()) {
            return null;
        }
        if (instance == null)
            getInstance();
        File zipFile = null;
        AesEncryptor aesEncryptor;
        if (instance != null) {
            ZipOutputStream zos = null;
            // Without a stored key a fixed fallback literal is used; the server URL is lowercased
            // so the same domain always feeds the encryptor identically.
            String encryptionKey = AppLogger.getEncryptionKey().equals("") ? "YOUR_LOG_AES_KEY" : PreferenceStore.getInstance().getString("logsEncryptionKey", "");
            String domain = DeviceUtil.getMdmServerUrl();
            domain = domain.toLowerCase();
            aesEncryptor = new AesEncryptor(encryptionKey, domain, 0);
            File dir = new File(DeviceUtil.getStoragePath(File.separator + "Logs" + File.separator, ""));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            zipFile = new File(dir, "logs.zip");
            // An older archive is deleted first so the output holds only this export.
            if (zipFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                zipFile.delete();
            }
            try {
                zos = new ZipOutputStream(new FileOutputStream(zipFile));
                // Level 9 is maximum Deflater compression; all three sections go into the single
                // logs.txt entry.
                zos.setLevel(9);
                zos.putNextEntry(new ZipEntry("logs.txt"));
                writeDeviceInfo(zos, aesEncryptor);
                writePreferences(zos, aesEncryptor);
                writeLogRows(zos, aesEncryptor);
            } catch (Exception exc) {
                exc.printStackTrace();
            } finally {
                try {
                    if (zos != null) {
                        zos.close();
                    }
                } catch (Throwable ignore) {
                }
            }
        }
        return zipFile;
    }

    /**
     * Synchronized so concurrent callers share one instance; each call replaces its DatabaseHelper
     * with a new one.
     */
    public synchronized static LogStore getInstance() {
        // Credential-protected storage is unreadable before first unlock, so no store is returned
        // then.
        if (DeviceUtil.isUserLocked(VelvivelApplication.context)) {
            return null;
        }
        if (instance == null) {
            instance = new LogStore();
        }
        instance.database = new DatabaseHelper(VelvivelApplication.context);
        return instance;
    }

    public static String buildLogQuery(int startId, int lastId) {
        // Pages by id: e.g. startId 0 and lastId 2500 select ids 1 to 1000, and the next call with
        // startId 1000 selects 1001 to 2000.
        String sql = "SELECT * FROM logs WHERE  id > " + startId + " AND id <= " + lastId + " ORDER BY id LIMIT 1000";
        return sql;
    }

    public static void writeDeviceInfo(OutputStream outStream, AesEncryptor aesEncryptor) throws IOException {
        StringBuilder data = new StringBuilder();
        data.append("Device Name : ");
        data.append(Build.MANUFACTURER).append(" ");
        data.append(Build.MODEL);
        data.append("\n");
        data.append("OS Version : ");
        data.append(Build.VERSION.RELEASE);
        data.append("\n");
        data.append("Device Id : ");
        PreferenceStore prefs = PreferenceStore.create(VelvivelApplication.context);
        String deviceId = prefs.getString("DeviceId", null);
        data.append(deviceId).append("\n");

        data.append("AndroidId : ").append(DeviceUtil.getDeviceAndroidId(VelvivelApplication.context)).append("\n");
        data.append("Device type : ").append(new HardwareInfo(VelvivelApplication.context).getDeviceType()).append("\n");
        data.append("Rooted : ").append(RestrictionPolicyUtil.getInstance().isDeviceRooted()).append("\n");

        boolean hasRoot = KioskUtil.hasRootAccess(VelvivelApplication.context);
        data.append("Root access granted : ").append(hasRoot).append("\n");
        int provisioningType = HardwareInfo.getProvisioningType(VelvivelApplication.context);
        data.append("Provisioning Type : ").append(provisioningType).append("\n");
        boolean hasInstallPermission = KioskUtil.hasInstallPermission(VelvivelApplication.context);
        data.append("MDM System app : ").append(hasInstallPermission).append("\n");
        boolean agentIsBound = SystemAppAgent.isServiceBound();
        data.append("SystemAgent connected : ").append(agentIsBound).append("\n");
        boolean agentIsSystemApp = SystemAppAgent.isSysMdmSystemApp();
        data.append("SystemAgent System app : ").append(agentIsSystemApp).append("\n");
        boolean hasSignature = SystemAppAgent.hasSysMdmPermissions();
        data.append("SystemAgentSignature signed : ").append(hasSignature).append("\n");
        // Written as one encrypted block ahead of the other sections.
        outStream.write(aesEncryptor.encrypt(data.toString()));

        outStream.flush();
    }

    public static void writeLogRows(OutputStream outStream, AesEncryptor aesEncryptor) {
        int startId = 0;
        int lastId = 0;
        // MAX(id) is read once, so rows logged during the export fall outside the range; an empty
        // table gives 0 and no rows.
        String sql = "SELECT MAX(id) FROM logs";
        Cursor cursor = instance.database.rawSelect(sql);
        if (cursor.moveToNext()) {
            lastId = cursor.getInt(0);
        }
        cursor.close();

        try {

            String header = "\n*******************LOGS***********************\n";
            outStream.write(aesEncryptor.encrypt(header));
            outStream.flush();

            sql = buildLogQuery(startId, lastId);
            cursor = instance.database.rawSelect(sql);

            // Read the rows page by page, continuing after the last id seen
            while (true) {
                // Each row is encrypted on its own, and startId advances to the last id seen so
                // the next page begins after it.
                while (cursor.moveToNext()) {
                    LogEntry entry = new LogEntry(cursor);
                    startId = cursor.getInt(cursor.getColumnIndex("id"));
                    String line = entry.toString();

                    outStream.write(aesEncryptor.encrypt(line));
                    outStream.flush();
                }

                cursor.close();
                sql = buildLogQuery(startId, lastId);
                cursor = instance.database.rawSelect(sql);

                // Example with lastId 2500: pages 1–1000, 1001–2000 and 2001–2500 are read, then
                // an empty page for ids above 2500 ends the loop.
                if (cursor.getCount() <= 0) {
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public static void writePreferences(OutputStream outStream, AesEncryptor aesEncryptor) throws IOException {
        Map<String, ?> prefsMap = PreferenceStore.getInstance().prefs.getAll();
        StringBuilder stringPrefs = new StringBuilder();
        Runtime rt = Runtime.getRuntime();
        // Flush threshold: a quarter of the heap still available, e.g. max 256 MB with 56 MB used
        // gives 50 MB; it is compared with the builder's character count.
        long freeMemory = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) / 2 / 2;
        stringPrefs.append("\n***********Preferences******************\n");
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            if (!sensitiveKeys.contains(entry.getKey())) {
                stringPrefs.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
                // Flushing early keeps the buffered text from growing toward the memory ceiling on
                // very large preference sets.
                if (stringPrefs.length() > freeMemory) {
                    outStream.write(aesEncryptor.encrypt(stringPrefs.toString()));
                    outStream.flush();
                    stringPrefs = new StringBuilder();
                }
            }
        }
        // Writes whatever remains after the last early flush.
        if (stringPrefs.length() > 0) {
            outStream.write(aesEncryptor.encrypt(stringPrefs.toString()));
            outStream.flush();
        }

    }
}
