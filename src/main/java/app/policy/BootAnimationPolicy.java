/*
 * Applies and removes custom boot and shutdown animations on a Knox device through SamsungAgent.
 * The constructor reads two JSON groups into five BootFile records. install compares each file's
 * uuid with the one stored under "customBootFilesUuid". Unchanged files are opened from the app's
 * files directory as read-only descriptors, and changed ones are queued in pendingFiles for
 * download. Each download callback opens its file and applies its group once every descriptor of
 * that group is set, then stores that group's uuids. uninstall clears both animations and the
 * stored uuids, deletes the files and drops the payload. Groups are numbered 0 (boot) and 3
 * (shutdown) in fileGroup and saveFileUuids, but 0 and 1 in clearAnimation.
 */
package app.policy;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velvivel.hexnodemdm.R;
import com.velvivel.mdm.VelvivelApplication;
import com.velvivel.mdm.download_manager.DownloadService;
import com.samsung.android.knox.EnterpriseDeviceManager;

import app.action.DeviceCommand;
import app.agent.task.LayoutEntry;
import app.boot.SamsungAgent;
import app.download.Downloader;
import app.kiosk.util.VelvivelHelper;
import app.log.AppLogger;
import app.action.PolicyDataManager.KeyValue;
import app.util.DeviceUtil;
import app.util.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BootAnimationPolicy extends BasePayload {

    /**
     * Shared by all instances. uninstall sets it to 1 and install resets it to 0. While it is 1,
     * download callbacks open files but do not apply them, so a download that finishes after
     * removal does not put an animation back.
     */
    public static int removing = 0;
    /**
     * Parsed in the constructor. A record stays null when its group or key is missing, because the
     * parsing exception is caught and logged.
     */
    public BootFile bootAnimation, bootLoop, bootSound, shutdownAnimation, shutdownSound;
    /**
     * Maps a fixed file name inside the app's files directory to the record to download. install
     * clears it first and then adds only files whose uuid differs from the stored one.
     */
    public Map<String, BootFile> pendingFiles = new HashMap<>();
    /**
     * Left null when the key is absent. install treats a null or empty object as a request to
     * clear that group and store its uuids.
     */
    public JSONObject bootJson, shutdownJson;
    public Context context;
    /**
     * Read-only descriptors for the five files. install sets them for files already on disk, and
     * download callbacks set them for new files. A group is handed to the agent only when each of
     * its descriptors is non-null.
     */
    public ParcelFileDescriptor bootSoundFd, shutdownAnimationFd, shutdownSoundFd, bootAnimationFd, bootLoopFd;
    /**
     * Each download callback writes it, 0 for a boot file and 3 for a shutdown file, and then uses
     * it to pick which group to try to apply. All callbacks of this instance share it.
     */
    public int fileGroup;
    /**
     * Read from "delayInAnimation", with 0 as the default. When it is -1, the boot group is never
     * applied, neither in install nor in a callback, but the downloads still run.
     */
    public int bootDelay;
    private static final String TAG = "CustomBootAnimation";


    /**
     * The boot and shutdown groups are read in separate try blocks, so a malformed boot group does
     * not stop the shutdown group from being parsed. Within a group, records read before the
     * failing key are kept and the rest stay null.
     */
    public BootAnimationPolicy(JSONObject data) {
        super(data);
        Log.d(TAG,"CustomBootAnimationPolicy: "+data);
        try {
            context = VelvivelApplication.context;
            this.bootJson = data.getJSONObject("bootAnimationJson");
            bootDelay=DeviceUtil.getJsonInt(bootJson,"delayInAnimation", 0);
            bootAnimation = new BootFile(bootJson.getJSONObject("bootupAnimation"));
            bootLoop = new BootFile(bootJson.getJSONObject("bootLoopAnimation"));
            bootSound = new BootFile(bootJson.getJSONObject("bootupSound"));
        } catch (Exception e) {
            AppLogger.error("CustomBootAnimation", "Exception in boot JSON:", e);
        }
        try {
            this.shutdownJson = data.getJSONObject("shutdownAnimationJson");
            shutdownAnimation = new BootFile(shutdownJson.getJSONObject("shutdownAnimation"));
            shutdownSound = new BootFile(shutdownJson.getJSONObject("animationSound"));
        } catch (Exception e) {
            AppLogger.error("CustomBootAnimation", "Exception in shutdown JSON:", e);
        }
    }

    @Override
    public List<KeyValue> getSummary() {
        List<KeyValue> summary = new ArrayList<>();
        // Same gate as install and uninstall: Knox license ready and API level 22 or higher.
        // Otherwise the summary is empty.
        if (VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= 22) {
            // Adds one entry per configured group, each with an empty value. A null or empty group
            // adds nothing.
            if (bootJson != null && bootJson.length() != 0) {
                summary.add(new KeyValue(context.getResources().getString(R.string.key_boot_animation), ""));
            }
            if (shutdownJson != null && shutdownJson.length() != 0) {
                summary.add(new KeyValue(
                        context.getResources().getString(R.string.key_shutdown_animation), ""));
            }
        }
        return summary;
    }

    @Override
    public void install(final DeviceCommand deviceCommand) {
        AppLogger.debug("CustomBootAnimation", "install");
        if (VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= 22) {
            if (VelvivelHelper.isKpeActive(context)) {
                // Lets callbacks from this install apply their files again after an earlier
                // uninstall set the flag to 1.
                removing = 0;
                if (!pendingFiles.isEmpty()) {
                    // Drops entries left by an earlier install of this instance, so only files
                    // that changed now are downloaded.
                    pendingFiles.clear();
                }
                if (bootJson != null && bootJson.length() != 0) {
                    try {
                        // A file is queued only when the payload has a non-empty uuid that differs
                        // from the stored one. Payload "b2" against stored "a1" is downloaded.
                        // "a1" against "a1", or no uuid, falls back to the copy already in the
                        // files directory, if there is one. Indexes 0 to 4 select the stored key
                        // in getFileUuid.
                        if (bootAnimation.uuid != null && !bootAnimation.uuid.isEmpty() && !getFileUuid(0).equals(bootAnimation.uuid)) {
                            pendingFiles.put("bootAnimation.qmg", bootAnimation);
                        } else {
                            File file = new File(context.getFilesDir() + "/" + "bootAnimation.qmg");
                            if (file.exists()) {
                                // The descriptor is opened only if read permission for all users
                                // could be set; otherwise the field keeps its earlier value.
                                if (file.setReadable(true, false))
                                    bootAnimationFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                        if (bootLoop.uuid != null && !bootLoop.uuid.isEmpty() && !getFileUuid(1).equals(bootLoop.uuid)) {
                            pendingFiles.put("bootLoop.qmg", bootLoop);
                        } else {
                            File file = new File(context.getFilesDir() + "/" + "bootLoop.qmg");
                            if (file.exists()) {
                                if (file.setReadable(true, false))
                                    bootLoopFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                        if (bootSound.uuid != null && !bootSound.uuid.isEmpty() && !getFileUuid(2).equals(bootSound.uuid)) {
                            pendingFiles.put("bootSound.ogg", bootSound);
                        } else {
                            File file = new File(context.getFilesDir() + "/" + "bootSound.ogg");
                            if (file.exists()) {
                                if (file.setReadable(true, false))
                                    bootSoundFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                        // Applies at once only when all three boot descriptors are already set. If
                        // any file was queued, its download callback applies the group instead.
                        // This path saves no uuids.
                        if (bootAnimationFd != null && bootLoopFd != null && bootSoundFd != null && bootDelay!=-1) {
                            SamsungAgent.getInstance().setCustomBootAnimation(bootAnimationFd, bootLoopFd, bootSoundFd, bootDelay);
                        }
                    } catch (Exception e) {
                        AppLogger.error("CustomBootAnimation", "boot animation exception:", e);
                    }
                } else {
                    // Index 0 clears the boot animation. saveFileUuids(0) then writes the current
                    // boot uuids, and a key whose uuid is null is removed, because org.json drops
                    // a key that is put with a null value.
                    SamsungAgent.getInstance().clearAnimation(0);
                    saveFileUuids(0);
                }
                if (shutdownJson != null && shutdownJson.length() != 0) {
                    try {
                        if (shutdownAnimation.uuid != null && !shutdownAnimation.uuid.isEmpty() && !getFileUuid(3).equals(shutdownAnimation.uuid)) {
                            pendingFiles.put("shuttingDownAnimation.qmg", shutdownAnimation);
                        } else {
                            File file = new File(context.getFilesDir() + "/" + "shuttingDownAnimation.qmg");
                            if (file.exists()) {
                                if (file.setReadable(true, false))
                                    shutdownAnimationFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                        if (shutdownSound.uuid != null && !shutdownSound.uuid.isEmpty() && !getFileUuid(4).equals(shutdownSound.uuid)) {
                            pendingFiles.put("shutdownSound.ogg", shutdownSound);
                        } else {
                            File file = new File(context.getFilesDir() + "/" + "shutdownSound.ogg");
                            if (file.exists()) {
                                if (file.setReadable(true, false))
                                    shutdownSoundFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                        if (shutdownAnimationFd != null && shutdownSoundFd != null) {
                            SamsungAgent.getInstance().setShutdownAnimation(shutdownAnimationFd, shutdownSoundFd);
                        }
                    } catch (Exception e) {
                        AppLogger.error("CustomBootAnimation", "shutdown animation exception:", e);
                    }
                } else {
                    // clearAnimation takes 1 for the shutdown animation, while saveFileUuids takes
                    // 3. saveFileUuids treats any value other than 0 as the shutdown group.
                    SamsungAgent.getInstance().clearAnimation(1);
                    saveFileUuids(3);
                }
                if (!pendingFiles.isEmpty()) {
                    // Without external storage access, a non-null command gets a remark with level
                    // 2 and install returns before any download. With a null command, control
                    // falls through, the check below skips the downloads, and nothing is reported.
                    if (deviceCommand != null && !DeviceUtil.hasExternalStorageAccess()) {
                        deviceCommand.remarks.add(new CommandRemark(payloadType, "MANAGE_EXTERNAL_STORAGE not granted",
                                2));
                        return;
                    }
                    // Refers to the same map object as pendingFiles, not a copy, so each callback
                    // removes its entry from pendingFiles itself.
                    final Map<String, BootFile> pending = pendingFiles;
                    try {
                        AppLogger.debug("CustomBootAnimation", "setBootAnimationFile");
                        if (DeviceUtil.hasExternalStorageAccess()) {
                            // Download each changed file; apply a group once all of its descriptors are available
                            for (final Map.Entry<String, BootFile> entry : pending.entrySet()) {
                                // Built from the same directory and name that are given to
                                // LayoutEntry, so the callback opens the path this download
                                // targets.
                                final File file = new File(context.getFilesDir(), entry.getKey());
                                LayoutEntry layoutEntry = new LayoutEntry(entry.getKey(), -1, context.getFilesDir().getAbsolutePath(),
                                        0, entry.getValue().url);
                                Downloader downloader = new Downloader(1, layoutEntry);
                                downloader.successCallback = new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d(TAG, "setBootAnimationFile: Setting downloaded boot animation");
                                            file.setReadable(true, false);
                                            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                            // The file name decides which descriptor is filled and
                                            // which group the file belongs to, and the file's
                                            // entry leaves the pending map.
                                            if (file.getName().equals("bootAnimation.qmg")) {
                                                bootAnimationFd = parcelFileDescriptor;
                                                fileGroup = 0;
                                                pending.remove(entry.getKey());
                                            } else if (file.getName().equals("bootLoop.qmg")) {
                                                bootLoopFd = parcelFileDescriptor;
                                                fileGroup = 0;
                                                pending.remove(entry.getKey());
                                            } else if (file.getName().equals("bootSound.ogg")) {
                                                bootSoundFd = parcelFileDescriptor;
                                                fileGroup = 0;
                                                pending.remove(entry.getKey());
                                            } else if (file.getName().equals("shuttingDownAnimation.qmg")) {
                                                shutdownAnimationFd = parcelFileDescriptor;
                                                fileGroup = 3;
                                                pending.remove(entry.getKey());
                                            } else if (file.getName().equals("shutdownSound.ogg")) {
                                                shutdownSoundFd = parcelFileDescriptor;
                                                fileGroup = 3;
                                                pending.remove(entry.getKey());
                                            }
                                            // Example: the boot animation and loop were queued
                                            // while the sound was already on disk. The first
                                            // callback fills one descriptor and the group check
                                            // fails. The second fills the last one, so all three
                                            // are non-null and the group is applied. If a callback
                                            // never runs, the stored uuids stay unchanged and the
                                            // next install queues the file again.
                                            if(removing!=1) {
                                                if (fileGroup == 0) {
                                                    if (bootAnimationFd != null && bootLoopFd != null && bootSoundFd != null && bootDelay!=-1) {
                                                        SamsungAgent.getInstance().setCustomBootAnimation(bootAnimationFd, bootLoopFd, bootSoundFd, bootDelay);
                                                        // Uuids are stored only after the agent call, so a
                                                        // later install with the same uuids reuses these
                                                        // files instead of downloading them.
                                                        saveFileUuids(0);
                                                    }
                                                } else {
                                                    if (shutdownAnimationFd != null && shutdownSoundFd != null) {
                                                        SamsungAgent.getInstance().setShutdownAnimation(shutdownAnimationFd, shutdownSoundFd);
                                                        saveFileUuids(3);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            AppLogger.error("CustomBootAnimation", "Exception in boot file download:", e);
                                        }
                                        Log.d(TAG, "setBootAnimationFile: Boot animation setting complete");
                                    }
                                };
                                // A checksum is set only when the payload has one; otherwise the
                                // downloader keeps its own value.
                                if (entry.getValue().checksum != null) {
                                    downloader.checksum = entry.getValue().checksum;
                                }
                                DownloadService.getInstance().enqueue(downloader);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.error("CustomBootAnimation", "exception in file setBootAnimationFile:", e);
                    }
                }
            }
        }
    }

    @Override
    public void removePayload() {
        // Deletes the stored payload under this type name and identifier. uninstall calls it as
        // its last step.
        super.removePayloadData("com.velvivel.android.custombootanimation", payloadIdentifier);
    }

    @Override
    public void uninstall() {
        AppLogger.debug("CustomBootAnimation", "remove policy");
        if (VelvivelHelper.isKnoxElmReady() && EnterpriseDeviceManager.getAPILevel() >= 22) {
            if (VelvivelHelper.isKpeActive(context)) {
                removing=1;
                SamsungAgent.getInstance().clearAnimation(0);
                SamsungAgent.getInstance().clearAnimation(1);
                // With the stored uuids gone, the next install finds no stored match and queues
                // every file that has a non-empty uuid.
                PreferenceStore.create(context).remove("customBootFilesUuid");
            }
        }
        // Files are deleted even without Knox. Paths are built as in install, so they resolve to
        // the same files.
        HashMap<String,BootFile> deleteMap=new HashMap<>();
        // A null record still gets an entry, with no url, so its file is deleted too. Only the
        // name and the directory decide the path.
        deleteMap.put("bootAnimation.qmg",bootAnimation);
        deleteMap.put("bootSound.ogg",bootSound);
        deleteMap.put("bootLoop.qmg",bootLoop);
        deleteMap.put("shuttingDownAnimation.qmg",shutdownAnimation);
        deleteMap.put("shutdownSound.ogg",shutdownSound);
        for (Map.Entry<String, BootFile> entry : deleteMap.entrySet()){
            LayoutEntry layoutEntry = new LayoutEntry(entry.getKey(), -1, context.getFilesDir().getAbsolutePath(),
                    0, entry.getValue() == null ? "" : entry.getValue().url);
            Downloader downloader = new Downloader(1, layoutEntry);
            // The path comes from a downloader built the same way as in install.
            DownloadService.deleteDownloadedFile(downloader.getFile().getAbsolutePath());
        }
        // Runs even when the Knox gate fails, so the payload is always dropped.
        removePayload();
    }

    @Override
    public void savePayload() {
        super.savePayloadData(this.payload, this.payloadType, payloadIdentifier);
    }


    /**
     * Parses the JSON stored under "customBootFilesUuid" (an empty object when absent) and reads
     * one key: 0 boot animation, 1 boot loop, 2 boot sound, 3 shutdown animation, 4 shutdown
     * sound. An unknown index or a read error leaves the initial empty result, which install then
     * compares with the payload uuid.
     */
    public final String getFileUuid(int fileType) {
        String uuid = "";
        try {
            JSONObject uuids = new JSONObject(PreferenceStore.create(context).getString("customBootFilesUuid", new JSONObject().toString()));
            switch (fileType) {
                case 0:
                    uuid = DeviceUtil.getJsonOptString(uuids, "bootAnimationFileUuid", "");
                    break;
                case 1:
                    uuid = DeviceUtil.getJsonOptString(uuids, "bootLoopFileUuid", "");
                    break;
                case 2:
                    uuid = DeviceUtil.getJsonOptString(uuids, "bootSoundFileUuid", "");
                    break;
                case 3:
                    uuid = DeviceUtil.getJsonOptString(uuids, "shutdownAnimationFileUuid", "");
                    break;
                case 4:
                    uuid = DeviceUtil.getJsonOptString(uuids, "shutdownSoundFileUuid", "");
                    break;
            }
        } catch (Exception e) {
            AppLogger.error("CustomBootAnimation", "Exception in getting uuid:", e);
        }
        return uuid;
    }

    /**
     * Does a read-modify-write of the same preference, so saving one group keeps the other group's
     * keys. 0 writes the three boot keys, and any other value writes the two shutdown keys.
     */
    public final void saveFileUuids(int animationType) {
        try {
            JSONObject uuids = new JSONObject(PreferenceStore.create(context).getString("customBootFilesUuid", new JSONObject().toString()));
            if (animationType == 0) {
                uuids.put("bootAnimationFileUuid", bootAnimation.uuid);
                uuids.put("bootLoopFileUuid", bootLoop.uuid);
                uuids.put("bootSoundFileUuid", bootSound.uuid);
            } else {
                uuids.put("shutdownAnimationFileUuid", shutdownAnimation.uuid);
                uuids.put("shutdownSoundFileUuid", shutdownSound.uuid);
            }
            PreferenceStore.create(context).putString("customBootFilesUuid", uuids.toString());
        } catch (Exception e) {
            AppLogger.error("CustomBootAnimation", "Exception in saving uuid:", e);
        }
    }

    /**
     * Holds one file's download url, the uuid used to detect changes and an optional checksum.
     * Each field stays null when its key is absent, and on a JSON error the fields read before it
     * are kept.
     */
    public static final class BootFile {
        public String url = null;
        public String uuid = null;
        public String checksum = null;

        public BootFile(JSONObject json) {
            try {
                if (json.has("url")) {
                    url = json.getString("url");
                }
                if (json.has("uuid")) {
                    uuid = json.getString("uuid");
                }
                if (json.has("checksum")) {
                    checksum = json.getString("checksum");
                }
            } catch (JSONException e) {
                Log.e(TAG, "BootFile: ", e);
            }
        }
    }

}
