/*
 * Reads an XAPK archive's manifest JSON to find the base split APK and the expansion files meant
 * for external storage. It also extracts or probes single zip entries and reports failures. When
 * findBaseApk meets a manifest without a usable base entry, it calls cleanupAndReport, which
 * deletes xapkFile and its extraction folder and sends an error code tagged with xapkPath to the
 * enrollment service. obbFiles is shared state that parseExpansions appends to on every call.
 */
package app.action;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.jobService.EnrollmentJobService;
import com.velvivel.mdm.service.EnrollmentService;

import app.receiver.PackageEventReceiver;
import app.util.DeviceUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for extracting necessary information from the XAPK files
 */
public class XapkInstaller {

    /**
     * Passed by findBaseApk to cleanupAndReport as the commandUUID, so a null value suppresses the
     * report while cleanup still runs.
     */
    public String xapkPath;
    /**
     * Filled by parseExpansions and never cleared, so calling it twice lists each expansion twice.
     */
    public List<String> obbFiles = new ArrayList();
    public static String tempDirPath;

    public File xapkFile;

    public XapkInstaller(String xapkPath, File xapkFile) {
        this.xapkPath = xapkPath;
        this.xapkFile = xapkFile;
    }
    /**
     * Returns the file of the first split_apks entry whose id is "base". A missing split_apks
     * array reports error 2, and a missing base entry reports error 3, both after cleanup. Invalid
     * JSON returns null without cleanup or report. For example,
     * [{"id":"split1","file":"a.apk"},{"id":"base","file":"base.apk"}] gives "base.apk".
     */
    public final String findBaseApk(String manifestJson) {
        try {
            JSONObject jsonObject = new JSONObject(manifestJson);
            if(jsonObject.optJSONArray("split_apks")==null){
                cleanupAndReport(xapkPath,2);
                return null;
            }
            JSONArray splitApks = jsonObject.optJSONArray("split_apks");
            for (int i = 0; i < splitApks.length(); i++) {
                JSONObject app = splitApks.getJSONObject(i);
                String id = app.optString("id");
                String file = app.optString("file");

                if (id.equals("base")) {
                    return file;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        //Manifest.json is not containing base file with id as base
        cleanupAndReport(xapkPath,3);
        return null;
    }
    /**
     * Sizes the buffer from file.length() and fills it with repeated reads until it is full or the
     * stream ends, then decodes it as UTF-8. A missing file has length 0, so the read loop never
     * runs and an empty string is returned.
     */
    public final String readFileAsString(String filePath) {
        File file = new File(filePath);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        byte[] data = new byte[(int) file.length()];
        int bytesRead = 0;
        for (int offset = 0; offset < data.length; offset += bytesRead) {
            int remaining = data.length - offset;
            try {
                bytesRead = inputStream.read(data, offset, remaining);
                if (bytesRead == -1) {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Reading stops at the first error and the unread tail stays as zero bytes.
                break;
            }
        }
        closeQuietly(inputStream);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the file of every expansion whose install_location is EXTERNAL_STORAGE to obbFiles and
     * returns that same list. It returns null when there is no expansions array or the JSON is
     * invalid; entries added before a parse error stay in obbFiles.
     */
    public final List parseExpansions(String manifestJson) {
        try {
            JSONObject jsonObject = new JSONObject(manifestJson);
            if (jsonObject.optJSONArray("expansions") != null) {
                JSONArray expansions = jsonObject.optJSONArray("expansions");
                for (int i = 0; i < expansions.length(); i++) {
                    JSONObject expansion = expansions.getJSONObject(i);
                    String installLocation = expansion.optString("install_location");
                    String file = expansion.optString("file");

                    if (installLocation.equals("EXTERNAL_STORAGE")) {
                        obbFiles.add(file);
                    }
                }
                return obbFiles;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Extracts a single entry under outputDirPath, keeping its relative path. Returns null on an
     * escaping path, when the archive cannot be opened or when copying the entry fails.
     */
    public final File extractZipEntry(String zipFilePath, String outputDirPath, String entryName) {
        ZipFile zf = null;
        try {
            // The replaced path is not used; the archive is opened under its given name
            zipFilePath.replace(".xapk", ".zip");
            File zipFile = new File(zipFilePath);
            File outputDir = new File(outputDirPath);
            outputDir.mkdir();
            zf = new ZipFile(zipFile);
            // The entry must exist. getEntry returns null for an unknown name, and the resulting
            // NullPointerException is not caught by the IOException handlers, though finally still
            // closes the archive.
            ZipEntry ze = zf.getEntry(entryName);
            // With outputDir /d, entry a/b.apk resolves to /d/a/b.apk and passes the check below,
            // while ../b.apk resolves to /b.apk and is rejected. Adding the separator stops a
            // sibling such as /d2 from matching the prefix /d.
            File file = new File(outputDir, ze.getName());
            // Reject entries that would resolve outside the output directory
            if (!file.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                return null;
            }
            File dir = file.getParentFile();
            dir.mkdirs();
            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bos = null;
            try {
                bufferedInputStream = new BufferedInputStream(zf.getInputStream(ze));
                int size;
                byte[] buffer = new byte[1024];
                FileOutputStream fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos, 1024);
                while ((size = bufferedInputStream.read(buffer, 0, 1024)) != -1) {
                    bos.write(buffer, 0, size);
                }
                bos.flush();
                bos.close();
                bufferedInputStream.close();
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                closeQuietly(bos);
                closeQuietly(bufferedInputStream);
            }
            // After a copy error the file is not returned, since it may hold only part of the
            // entry.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(zf);
        }
        return null;
    }

    /**
     * Returns true only when entryName is non-null and names an entry in the archive; an
     * unreadable archive logs the error and gives false.
     */
    public final boolean hasZipEntry(String zipFilePath, String entryName) {
        File zipFile = null;
        boolean answer = false;
        try {
            // The replaced path is not used; the archive is opened under its given name
            zipFilePath.replace(".xapk", ".zip");
            zipFile = new File(zipFilePath);
            ZipFile zf = new ZipFile(zipFile);
            if (entryName != null && zf.getEntry(entryName) != null) {
                answer = true;
            }
            zf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Cleanup and report are independent. Cleanup runs only if xapkFile still exists, and any
     * errors it hits are logged and swallowed. The report is sent whenever commandUUID is
     * non-null.
     */
    public final void cleanupAndReport(String commandUUID, int errorType){
        try{
            if(xapkFile.exists()){
                xapkFile.delete();
                String xapkFileName = xapkFile.getName();
                // Strips the last five characters, the length of ".xapk". For example, "game.xapk"
                // gives "game", the folder under the EnterpriseApp storage path that is then
                // removed.
                String extractedFileName = xapkFileName.substring(0, xapkFileName.length() - ".xapk".length());
                File tempDir = new File(DeviceUtil.getStoragePath
                        ("/EnterpriseApp/", "")+File.separator+extractedFileName);

                if(tempDir.exists()){
                    PackageEventReceiver.deleteRecursively(tempDir);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        Context context = VelvivelApplication.context;
        JSONObject json = new JSONObject();
        if(commandUUID != null) {
            try {
                json.put("commandUUID", commandUUID);
                json.put("installationErrorType", errorType);
                // The service receives the JSON text under the "parameter" extra, for example
                // {"commandUUID":"/path/game.xapk","installationErrorType":3} when findBaseApk
                // finds no base entry.
                Intent intent = new Intent("com.velvivel.mdm.XAPK_INSTALL_STATUS");
                intent.putExtra("parameter", json.toString());
                // From Android O on, the work is queued through JobIntentService with a fixed job
                // ID, which must stay the same for every enqueue to EnrollmentJobService. Older
                // versions start EnrollmentService directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    JobIntentService.enqueueWork(context, EnrollmentJobService.class,
                            927541, intent);
                } else {
                    intent.setClass(context, EnrollmentService.class);
                    context.startService(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
