package com.velvivel.mdm.remotefilemanager;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import app.log.AppLogger;
import app.remotefiles.FileListener;
import app.remotefiles.FileSearchTask;
import app.remotefiles.FileUtil;
import app.util.DeviceUtil;
import i.f.b.http.HttpConnector;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Remote file manager. Started for the server command ActionFileManager with the command data as
 * the JSON string extra "data": session, user_id and optionally path (default: the shared
 * storage), page (a listing page, 48 items) or search (a name to look for below path); folders (a
 * folder: its subfolders, to choose a destination from); delete (a file or folder), or copy or move
 * (a file or folder) with destination (the folder it goes into): answered "deleteComplete",
 * "copyComplete" or "moveComplete", or "error". Without these it answers the first listing
 * (FileUtil.getInitialJson), with the navigation paths of a subfolder. Answers go to the server as
 * "messageFromAndroid" events.
 */
public class RemoteFileManagerService extends Service implements FileListener {

    private static final String TAG = "FileManagerService";
    public static final int NOTIFICATION_ID = 927590;

    public MessageChannel messageChannel;
    public FileUtil fileUtil = new FileUtil();

    /**
     * Sends one event of a session to the server: POST https://&lt;MdmServer&gt;/filemanager/
     * {event, session, UDID, data}, one at a time in the order sent.
     */
    public static class MessageChannel {
        public final String session;
        public final ExecutorService sender = Executors.newSingleThreadExecutor();

        public MessageChannel(String session) {
            this.session = session;
        }

        public void send(final String event, final JSONObject data) {
            sender.execute(() -> {
                try {
                    JSONObject message = new JSONObject();
                    message.put("event", event);
                    message.put("session", session);
                    message.put("UDID", DeviceUtil.getUdid(com.velvivel.mdm.VelvivelApplication.context));
                    message.put("data", data);
                    new HttpConnector().connectServer("https://" + DeviceUtil.getMdmServerUrl() + "/filemanager/", message.toString());
                } catch (Exception e) {
                    AppLogger.error(TAG, "send: ", e);
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, DeviceUtil.buildServiceNotification(this, "Remote file manager", "A remote file session is active"));
        }
        try {
            JSONObject data = new JSONObject(intent != null && intent.getStringExtra("data") != null ? intent.getStringExtra("data") : "{}");
            String session = data.optString("session", "");
            File path = new File(data.optString("path", Environment.getExternalStorageDirectory().getAbsolutePath()));
            if (messageChannel == null || !messageChannel.session.equals(session)) {
                messageChannel = new MessageChannel(session);
            }
            if (data.has("search")) {
                new FileSearchTask(this, data.getString("search"), path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (data.has("page")) {
                JSONObject reply = new JSONObject();
                reply.put("message", "page");
                reply.put("page", data.getInt("page"));
                reply.put("files", fileUtil.getPageJson(path, data.getInt("page")));
                messageChannel.send("messageFromAndroid", reply);
            } else if (data.has("folders")) {
                JSONObject reply = new JSONObject();
                reply.put("message", "folders");
                reply.put("files", fileUtil.getFoldersJson(new File(data.getString("folders"))));
                messageChannel.send("messageFromAndroid", reply);
            } else if (data.has("delete") || data.has("copy") || data.has("move")) {
                AsyncTask.SERIAL_EXECUTOR.execute(() -> changeFile(data));
            } else {
                JSONObject listing = fileUtil.getInitialJson(data.optString("user_id", ""), session, DeviceUtil.getUdid(this), path);
                if (path.getPath().startsWith(Environment.getExternalStorageDirectory() + "/")) {
                    listing.put("paths", fileUtil.getNavigationPaths(path.getPath()));
                }
                messageChannel.send("messageFromAndroid", listing);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "onStartCommand: ", e);
        }
        return START_NOT_STICKY;
    }

    /** Deletes, copies or moves (copies, then deletes the source) one file or folder, one at a time. */
    public void changeFile(JSONObject data) {
        String action = data.has("delete") ? "delete" : data.has("copy") ? "copy" : "move";
        File item = new File(data.optString(action));
        try {
            boolean done;
            if (action.equals("delete")) {
                done = fileUtil.deleteFile(item);
            } else {
                File destination = new File(data.getString("destination"));
                FileUtil.bytesCopied = FileUtil.progressPercent = FileUtil.lastReportedPercent = 0;
                long size = item.isDirectory() ? fileUtil.getFolderSize(item) : item.length();
                done = fileUtil.copyItem(item, destination, action.equals("move"), this, size,
                        item.getName(), destination.getName(), true) && (action.equals("copy") || fileUtil.deleteFile(item));
            }
            JSONObject reply = new JSONObject();
            reply.put("message", done ? action + "Complete" : "error");
            reply.put("action", action);
            reply.put("filePath", item.getPath());
            messageChannel.send("messageFromAndroid", reply);
        } catch (Exception e) {
            AppLogger.error(TAG, "changeFile: ", e);
        }
    }

    @Override
    public void updateProgress(int percent, String title, String progress) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("message", "progress");
            reply.put("percent", percent);
            reply.put("title", title);
            reply.put("progress", progress);
            messageChannel.send("messageFromAndroid", reply);
        } catch (Exception e) {
            AppLogger.error(TAG, "updateProgress: ", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
