/*
 * Describes one screensaver media item, built from a policy JSON object. The JSON constructor
 * swaps the path for a stored file of the same name when FileManager finds one. It then classifies
 * the path as image, video or directory using WallpaperManager2's file checks. For a directory, it
 * collects and sorts the media inside into pathEntries. mediaState records whether the single file
 * exists or the directory yielded any entries. toJsonString turns pathEntries back into an array
 * of path and type objects, in the form loadPaths reads.
 */
package app.screensaver;

import android.util.Log;

import app.action.WallpaperManager2;
import app.util.DeviceUtil;
import app.util.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class to hold media data
 */
public class ScreensaverModel {
    //region variables
    public String path;
    public int mediaType;   // 0 image, 1 video, 3 directory
    /**
     * Stays an empty list for single files; only the directory case fills it.
     */
    public List<PathEntry> pathEntries;
    public int order;
    public String uuid;
    public int fileId;
    public boolean fitToScreen;
    public int totalLoops;

    public int mediaState;  // 0 media found, 1 media missing

    //For videos
    public boolean playFullVideo;
    public boolean mute;
    public int trimFrom;
    public int trimTo;

    public boolean playBackgroundMusic;

    public int animationEffect;
    /**
     * Half of AnimationTime, in milliseconds.
     */
    public int animationDuration;
    public int imageDisplayTime;
    public String backgroundColor;
    //endregion

    public ScreensaverModel(){

    }

    /**
     * To json format.
     *
     * @return the string
     */
    public String toJsonString(){

        JSONArray mediaArray = new JSONArray();
        // Requires pathEntries to have been set, either by loadPaths or by the JSON constructor.
        for (PathEntry entry : pathEntries){
            JSONObject temp = new JSONObject();
            try {
                temp.put("path", entry.path);
                temp.put("type", entry.type);
            }catch (JSONException e){ /*Ignore exception*/ }
            mediaArray.put(temp);
        }

        return mediaArray.toString();
    }

    public void loadPaths(JSONArray media){
        pathEntries = new ArrayList<>();
        for (int i = 0; i < media.length(); i++){
            try {
                PathEntry item = new PathEntry();
                // Each element is read as a string and parsed as an object. Elements that fail to
                // parse are skipped, so the list can be shorter than the input.
                JSONObject data = new JSONObject(media.getString(i));

                String mediaPath = DeviceUtil.getJsonOptString(data, "path", "");
                item.path = mediaPath;
                // A path that is neither image nor video keeps type 0, the int default.
                if (WallpaperManager2.isImageFile(mediaPath)) {
                    item.type = 0;
                } else if (WallpaperManager2.isVideoFile(mediaPath)) {
                    item.type = 1;
                }
                pathEntries.add(item);
            }catch (JSONException e){
                /*Ignore exception*/
            }
        }
    }

    public ScreensaverModel(JSONObject data){
        try {
            String mediaPath = DeviceUtil.getJsonOptString(data, "Path", "");
            // Depth limit for the directory scan below; SortType is applied only when more than
            // one file is found.
            int folderDepth = DeviceUtil.getJsonInt(data, "NumberOfNestedLoop", 0);
            int sortMethod = DeviceUtil.getJsonInt(data, "SortType", 0);

            File wallpaperFile = new File(mediaPath);
            if (wallpaperFile != null) {
                // Only the file name is used to look up a stored copy; when one is found, its path
                // replaces the given one.
                File externalFile = FileManager.Companion.getFileByName(wallpaperFile.getName());
                if(externalFile != null){
                    mediaPath = externalFile.getPath();
                }
            }

            path = mediaPath;
            uuid = DeviceUtil.getJsonOptString(data, "uuid", "");
            fileId = DeviceUtil.getJsonInt(data, "FileId", -1);
            fitToScreen = DeviceUtil.getJsonBoolean(data, "FitToScreen", true);
            order = DeviceUtil.getJsonInt(data, "Order", 0);
            totalLoops = DeviceUtil.getJsonInt(data, "TotalLoops", 0);

            playFullVideo = DeviceUtil.getJsonBoolean(data, "PlayFullVideo", true);
            mute = DeviceUtil.getJsonBoolean(data, "Mute", false);
            trimFrom = DeviceUtil.getJsonInt(data, "TrimVideoFrom", 0);
            trimTo = DeviceUtil.getJsonInt(data, "TrimVideoTo", 0);

            playBackgroundMusic = DeviceUtil.getJsonBoolean(data, "PlayBackgroundMusic", false);
            imageDisplayTime = DeviceUtil.getJsonInt(data, "ImageDisplayTime", 5);

            int animationLen = 500;
            try {
                double t = 0.5;
                try {
                    t = data.getDouble("AnimationTime");
                } catch (Exception e) {
                    // ignore
                }
                // Half the time in milliseconds: the default 0.5 gives 250, and AnimationTime 2.0
                // gives 1000.
                animationLen = (int) (((t * 1000) / 2));
            } catch (Exception e) {
                // ignore
            }
            animationDuration = animationLen;
            animationEffect = DeviceUtil.getJsonInt(data, "AnimationEffect", 0);

            boolean plyImage = DeviceUtil.getJsonBoolean(data, "PlayImage", true);
            boolean plyVideo = DeviceUtil.getJsonBoolean(data, "PlayVideo", true);

            backgroundColor = WallpaperManager2.validColor(DeviceUtil.getJsonOptString(data, "AnimationBackgroundColor", "#000000"));

            // Gives pathEntries an empty list, so single files still serialize and the size check
            // below never sees null.
            loadPaths(new JSONArray());

            if (WallpaperManager2.isImageFile(mediaPath)) {
                mediaType = 0;
            } else if (WallpaperManager2.isVideoFile(mediaPath)) {
                mediaType = 1;
            } else {
                // Anything not recognised as image or video is scanned as a folder, with PlayImage
                // and PlayVideo deciding which media are kept.
                mediaType = 3;
                ArrayList<File> mediaFiles = new ArrayList<>();
                mediaFiles.add(new File(mediaPath));
                JSONArray media = WallpaperManager2.collectMediaFiles(mediaFiles, folderDepth, 0, plyImage, plyVideo);
                if(media.length() > 1)
                    media = WallpaperManager2.sortWallpapers(media, sortMethod);
                loadPaths(media);
            }

            File screenSaverMedia = FileManager.DirectoryUtils.Companion.getFilePath(2,
                    (new File(mediaPath)).getParent(),
                    (new File(mediaPath)).getName());

            // A single file counts as found only if getFilePath locates an existing file. A
            // directory counts as found if at least one media entry was collected.
            if((mediaType != 3 && screenSaverMedia != null && screenSaverMedia.exists()) ||
                    (mediaType == 3 && pathEntries.size() != 0)){
                mediaState = 0;
            }else{
                mediaState = 1;
            }
        }catch (Exception e){
            // Fields set before the failure keep their values, the media counts as missing, and
            // the rest stay at their defaults.
            mediaState = 1;
            Log.e("ScreensaverModel", "ScreensaverModel: ", e);
        }
    }

    /**
     * Inner, non-static class, so each entry holds a reference to its enclosing ScreensaverModel.
     */
    public class PathEntry{
        public String path;
        public int type;    // 0 image, 1 video
    }
}
