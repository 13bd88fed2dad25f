/*
 * Runs a recursive file-name search off the main thread, then tells the remote file manager
 * service that it has ended. doInBackground passes the query, root and listener to
 * FileUtil.searchFiles, which sends each match as it is found. onPostExecute then sends one
 * searchComplete message on the same channel, so the listener must be a RemoteFileManagerService.
 */
package app.remotefiles;

import android.os.AsyncTask;

import com.velvivel.mdm.remotefilemanager.RemoteFileManagerService;

import app.log.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FileSearchTask extends AsyncTask<Void, Integer, Boolean> {

	public FileListener fileListener;
	public FileUtil fileUtil;

	public String query = "";
	List<FileItem> resultFiles = new ArrayList<FileItem>();
	public File path;

	public FileSearchTask(FileListener fileListener, String query, File path) {
		this.fileListener = fileListener;
		this.fileUtil = new FileUtil();

		this.query = query;
		this.path = path;
	}

	@Override
	public Boolean doInBackground(Void... param) {

		fileUtil.searchFiles(query, path, fileListener);

		// The result is always null; completion is signalled only by the message sent in
		// onPostExecute.
		return null;

	}

	@Override
	public void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// tell the service that the search has finished
		RemoteFileManagerService service = (RemoteFileManagerService) fileListener;
		if (service == null) {
			throw new NullPointerException();
		}
		try {
			JSONObject jObject = new JSONObject();
			jObject.put("message", "searchComplete");
			service.messageChannel.send("messageFromAndroid", jObject);
		} catch (Exception e) {
			AppLogger.error("FileManagerService", "onSearchComplete: ", e);
		}

	}

}
