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

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Remote file manager session. Started for the server command ActionFileManager with the command
 * data as the JSON string extra "data" (keys session, user_id, optional path). It opens a
 * WebSocket to https://&lt;MdmServer&gt;/filemanager/ and answers the console's requests
 * ({"event":"messageFromServer","data":{"message":...}}) with "messageFromAndroid" events built by
 * FileUtil: folder pages, folder trees, navigation paths, search results, copy/move progress and
 * delete results.
 */
public class RemoteFileManagerService extends Service implements FileListener {

    private static final String TAG = "FileManagerService";
    public static final int NOTIFICATION_ID = 927590;

    public MessageChannel messageChannel;
    public FileUtil fileUtil = new FileUtil();
    public String userId;
    public String session;
    public File rootDir;

    /**
     * Sends one event with its JSON payload over the session's WebSocket.
     */
    public static class MessageChannel {
        public WebSocket webSocket;

        public MessageChannel(WebSocket webSocket) {
            this.webSocket = webSocket;
        }

        public boolean send(String event, JSONObject data) {
            try {
                JSONObject frame = new JSONObject();
                frame.put("event", event);
                frame.put("data", data);
                return webSocket != null && webSocket.send(frame.toString());
            } catch (Exception e) {
                AppLogger.error(TAG, "send: ", e);
                return false;
            }
        }

        public void close() {
            if (webSocket != null) {
                webSocket.close(1000, "session closed");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, DeviceUtil.buildServiceNotification(this, "Remote file manager", "A remote file session is active"));
        }
        try {
            JSONObject data = new JSONObject(intent != null && intent.getStringExtra("data") != null ? intent.getStringExtra("data") : "{}");
            userId = data.optString("user_id", "");
            session = data.optString("session", "");
            rootDir = new File(data.optString("path", Environment.getExternalStorageDirectory().getAbsolutePath()));
            openChannel();
        } catch (Exception e) {
            AppLogger.error(TAG, "onStartCommand: ", e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    public void openChannel() {
        if (messageChannel != null) {
            messageChannel.close();
        }
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder()
                .url("https://" + DeviceUtil.getMdmServerUrl() + "/filemanager/?session=" + session
                        + "&UDID=" + DeviceUtil.getUdid(this))
                .build();
        messageChannel = new MessageChannel(client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                AppLogger.info(TAG, "onOpen: file manager session opened");
                messageChannel.send("messageFromAndroid", fileUtil.getInitialJson(userId, session, DeviceUtil.getUdid(RemoteFileManagerService.this), rootDir));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject frame = new JSONObject(text);
                    handleRequest(frame.optJSONObject("data") != null ? frame.optJSONObject("data") : frame);
                } catch (Exception e) {
                    AppLogger.error(TAG, "onMessage: ", e);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                AppLogger.error(TAG, "onFailure: ", t);
                stopSelf();
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                stopSelf();
            }
        }));
    }

    /**
     * One console request. Unknown messages are ignored.
     */
    public void handleRequest(final JSONObject request) throws Exception {
        String message = request.optString("message", "");
        final File path = new File(request.optString("path", rootDir.getAbsolutePath()));
        JSONObject reply = new JSONObject();
        switch (message) {
            case "getPage":
                int page = request.optInt("page", 1);
                reply.put("message", "page");
                reply.put("page", page);
                reply.put("files", fileUtil.getPageJson(path, page));
                messageChannel.send("messageFromAndroid", reply);
                break;
            case "getFolders":
                reply.put("message", "folders");
                reply.put("folders", fileUtil.getFoldersJson(path));
                messageChannel.send("messageFromAndroid", reply);
                break;
            case "navigate":
                String[] children = path.list();
                reply.put("message", "navigation");
                reply.put("paths", fileUtil.getNavigationPaths(path.getAbsolutePath()));
                reply.put("files", fileUtil.getFirstPageJson(path));
                reply.put("noOfItems", children == null ? 0 : children.length);
                messageChannel.send("messageFromAndroid", reply);
                break;
            case "search":
                new FileSearchTask(this, request.optString("query", ""), path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case "copy":
            case "move":
                final boolean move = message.equals("move");
                final File target = new File(request.optString("target", rootDir.getAbsolutePath()));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        copyOrMove(path, target, move);
                    }
                }).start();
                break;
            case "delete":
                reply.put("message", "deleteComplete");
                reply.put("filePath", path.getAbsolutePath());
                reply.put("success", fileUtil.deleteFile(path));
                messageChannel.send("messageFromAndroid", reply);
                break;
            case "close":
                messageChannel.close();
                stopSelf();
                break;
            default:
                AppLogger.debug(TAG, "handleRequest: unknown message ", message);
                break;
        }
    }

    public void copyOrMove(File source, File targetDir, boolean move) {
        FileUtil.progressPercent = 0;
        FileUtil.lastReportedPercent = 0;
        FileUtil.bytesCopied = 0;
        long size = source.isDirectory() ? fileUtil.getFolderSize(source) : source.length();
        fileUtil.copyItem(source, targetDir, move, this, size, source.getName(), targetDir.getName(), true);
        boolean success = true;
        if (move) {
            success = fileUtil.deleteFile(source);
        }
        try {
            JSONObject reply = new JSONObject();
            reply.put("message", move ? "moveComplete" : "copyComplete");
            reply.put("filePath", source.getAbsolutePath());
            reply.put("success", success);
            messageChannel.send("messageFromAndroid", reply);
        } catch (Exception e) {
            AppLogger.error(TAG, "copyOrMove: ", e);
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
    public void onDestroy() {
        if (messageChannel != null) {
            messageChannel.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
