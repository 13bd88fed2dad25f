/*
 * Lists, copies, deletes, searches and measures files for a remote file manager, and turns
 * listings into the JSON the service sends to the portal. getFileItems gives sorted, folder-first
 * pages of FileItem that getPageJson, getFoldersJson and getInitialJson convert into JSON objects
 * with the same seven fields. copyItem walks directory trees down to copyFile, which reports
 * progress to a FileListener through static counters shared by every instance. searchFiles and
 * getFolderSize recurse depth-first through listFiles.
 */
package app.remotefiles;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.velvivel.mdm.remotefilemanager.RemoteFileManagerService;

import app.log.AppLogger;
import app.util.DeviceUtil;
import app.common.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {

	// Progress Update
	public static int progressPercent;
	/**
	 * Last percentage passed to updateProgress from the copy loop; it throttles reports so that a
	 * new one goes out only after a rise of more than two points.
	 */
	public static int lastReportedPercent;
	/**
	 * Running byte total summed over every copyFile call in the process; nothing in this class
	 * resets it, so progress is measured against the fileSize a caller passes, such as the size of
	 * a whole tree.
	 */
	public static long bytesCopied;

	public DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * Entries per page: page n covers sorted indices (n-1)*48 up to n*48-1.
	 */
	public static int pageSize = 48;
	/**
	 * Splits a name into base, optional "(number)" and the extension from the last dot;
	 * "report(2).pdf" gives "report", "2", ".pdf", and "a.b.c" gives "a.b" and ".c".
	 */
	public static final Pattern NUMBERED_NAME_PATTERN = Pattern.compile("(.*?)(?:\\((\\d+)\\))?(\\.[^.]*)?");

	// Puts directories before files
	public static class FolderFirstComparator implements Comparator<String> {

		public File baseFile;

		public FolderFirstComparator(File baseFile) {
			super();
			this.baseFile = baseFile;
		}

		/**
		 * Returns 0 whenever both entries are directories or both are files, so the stable object
		 * sort keeps the earlier alphabetical order inside each group. Each comparison queries the
		 * file system twice.
		 */
		@Override
		public int compare(String f1, String f2) {
			File file1, file2;

			file1 = new File(baseFile.toString() + '/' + f1);
			file2 = new File(baseFile.toString() + '/' + f2);

			if (file1.isDirectory() == file2.isDirectory()) {
				return 0;
			} else if (file1.isDirectory() && !file2.isDirectory()) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	// ##############
	// Folder Browser
	// ##############
	public static List<FileItem> getFileItems(File baseFile, int page,
											  boolean foldersOnly) {

		// Sorting alphabetically first and then folder-first yields folders A to Z followed by
		// files A to Z. If baseFile is not a readable directory, list() gives null and the sort
		// throws before the try below.
		String fileNames[] = baseFile.list();
		// sort list
		Arrays.sort(fileNames, String.CASE_INSENSITIVE_ORDER);

		// folders first
		Arrays.sort(fileNames, new FolderFirstComparator(baseFile));

		List<FileItem> fileItems = new ArrayList<FileItem>();

		try {

			File tempFile;

			// The page argument is ignored here, and every subdirectory is returned.
			if (foldersOnly) {
				for (int i = 0; i < fileNames.length; i++) {
					tempFile = new File(baseFile.toString() + '/'
							+ fileNames[i]);
					if (tempFile.isDirectory()) {
						fileItems.add(new FileItem(tempFile.toString()));
					}
				}

				return fileItems;
			} else {

				// With 100 names, page 2 gives 48 to 96, and page 3 gives 96 to 100 (four items).
				// Page 4 starts at 144, past the end, so the list is empty. Page 0 starts at -48,
				// so the index exception is caught and an empty list is returned.
				int startIndex = (page - 1) * pageSize;
				int endIndex;
				if (fileNames.length < pageSize * page) {
					endIndex = fileNames.length;
				} else {
					endIndex = page * pageSize;
				}

				for (int i = startIndex; i < endIndex; i++) {
					fileItems.add(new FileItem(baseFile.toString() + '/'
							+ fileNames[i]));
				}
			}
		} catch (Exception e) {
			Log.e("RemoteFileManagerUtil", "getFileItems: ", e);
		}

		return fileItems;
	}

	public static int getPageSize() {
		return pageSize;
	}

	/**
	 * Counts upward from any number already in the name: "photo.jpg" tries "photo(1).jpg" first,
	 * "photo(3).jpg" tries "photo(4).jpg" first. It returns null if the pattern does not match or
	 * the number is too large for an int.
	 */
	public static File getUniqueFile(String path, String fileName) {
		try {
			Matcher matcher = NUMBERED_NAME_PATTERN.matcher(fileName);
			if (!matcher.matches()) {
				return null;
			}

			final String name = matcher.group(1);
			final String strNum = matcher.group(2);
			final String suffix = matcher.group(3);
			final String ext = suffix != null ? suffix : "";

			int num = strNum != null ? Integer.parseInt(strNum) : 0;

			File file;
			while (true) {
				num++;
				String newName = name + "(" + num + ")" + ext;
				file = new File(path + '/' + newName);
				try {
					if (!file.exists()) {
						return file;
					}
				} catch (Exception e) {
					return file;
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

	public boolean copyItem(File source, File target, boolean deleteAfterCopy,
						 FileListener fl, long fileSize, String sourceFileName,
						 String destinationFileName, boolean shouldCreateUniqueFile) {

		File newTarget = new File(target, source.getName());

		// Only an existing target directory is renamed, using sourceFileName rather than
		// source.getName(). Recursive calls pass false, so only the top level is ever renamed.
		if (shouldCreateUniqueFile && newTarget.isDirectory()
				&& newTarget.exists()) {
			File uniqueTarget = getUniqueFile(newTarget.getParent(),
					sourceFileName);
			if (uniqueTarget != null) {
				newTarget = uniqueTarget;
			}
		}

		if (source.isDirectory()) {
			String files[] = source.list();
			// An empty or unlistable directory goes to copyFile, which creates it at the target.
			if (files == null || files.length == 0) {
				return copyFile(source, newTarget, fl, fileSize, sourceFileName,
						destinationFileName);
			}
			boolean copied = true;
			for (int i = 0; i < files.length; i++) {
				// The &= keeps copying after a failed child, but the overall result is false if
				// any child failed.
				copied &= copyItem(new File(source, files[i]),
						new File(newTarget.getPath()), deleteAfterCopy, fl,
						fileSize, sourceFileName, destinationFileName, false);
			}
			return copied;
		} else {
			return copyFile(source, newTarget, fl, fileSize, sourceFileName,
					destinationFileName);
		}
	}

	public boolean copyFile(File source, File dest, FileListener fl,
							long fileSize, String sourceFileName, String destinationFileName) {

		try {
			// A dest with no parent path makes getParentFile null; the exception is caught and
			// false is returned.
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}

			if (source.isDirectory() && source.listFiles().length == 0) {
				// this is for if folder is empty
				dest.mkdirs();
				return true;
			}

			File newDest;
			// An existing file is not overwritten: a numbered name built from sourceFileName is
			// used, falling back to dest itself only when no such name can be made.
			if (dest.exists()) {
				newDest = getUniqueFile(dest.getParent(), sourceFileName);
				if (newDest == null) {
					newDest = dest;
				}

				if (newDest.createNewFile())
					Log.i("RemoteFileManagerUtil",
							"copyFileToOTAFolder: File created successfully");
			} else {
				if (dest.createNewFile())
					Log.i("RemoteFileManagerUtil",
							"copyFileToOTAFolder: File created successfully");
				newDest = dest;
			}

			// Try-with-resources closes both streams on every path, and open or copy failures
			// return false from the inner catch.
			try (InputStream in = new FileInputStream(source);
				 OutputStream out = new FileOutputStream(newDest)) {

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Sends one report before any bytes move, so the listener shows the current file
				// name with the running percentage.
				int temp = progressPercent;
				fl.updateProgress(temp, sourceFileName + " to "
								+ destinationFileName,
						formatSize(bytesCopied) + " of " + formatSize(fileSize));
				while ((len = in.read(buf)) > 0) {
					bytesCopied = bytesCopied + len;
					// Long arithmetic: 3,072 bytes of a 10,000 byte total gives 30. A fileSize of
					// 0 throws ArithmeticException, which the inner catch turns into false.
					progressPercent = (int) ((bytesCopied * 100) / fileSize);

					if (progressPercent - lastReportedPercent > 2) {
						lastReportedPercent = progressPercent;
						fl.updateProgress(progressPercent, sourceFileName + " to "
										+ destinationFileName,
								formatSize(bytesCopied) + " of " + formatSize(fileSize));
					}

					out.write(buf, 0, len);
				}
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		} catch (Exception e) {
			Log.e("RemoteFileManagerUtil", "copyFileToOTAFolder: ", e);
			return false;
		}
	}

	/**
	 * Returns false for a missing item. An empty directory is deleted at once; a plain file has no
	 * listing, so it skips straight to the final delete.
	 */
	public boolean deleteFile(File file) {
		if (!file.exists())
			return false;

		if (file.isDirectory()) {
			if (file.listFiles() == null || file.listFiles().length == 0) {
				return file.delete();
			}
		}

		File files[] = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Results of child deletions are ignored; the final delete of the parent fails
					// if anything remains inside it.
					deleteFile(files[i]);
				} else {
					if (files[i].delete()) {
						Log.i("RemoteFileManagerUtil",
								"deleteFile: File deleted successfully");
					}
				}
			}
		}

		return file.delete();
	}

	/**
	 * Matches case-insensitively on the name only, and sends each hit at once. A matching
	 * directory is reported and still searched. Unreadable directories list as null and are
	 * skipped, and the method always returns true.
	 */
	public boolean searchFiles(String query, File path,
			FileListener fileListener) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File tempFile : files) {
				if (tempFile.getName().toLowerCase()
						.contains(query.toLowerCase())) {

					FileItem tempFileItem = new FileItem(tempFile.toString());

					// report the match to the service
					RemoteFileManagerService service = (RemoteFileManagerService) fileListener;
					if (service == null) {
						throw new NullPointerException();
					}
					try {
						JSONObject jObject = new JSONObject();
						jObject.put("message", "searchItem");
						jObject.put("name", tempFileItem.name);
						jObject.put("filePath", tempFileItem.path);
						jObject.put("infoPath", tempFileItem.infoPath);
						jObject.put("lastModified", tempFileItem.lastModified);
						jObject.put("info", tempFileItem.info);
						jObject.put("extension", tempFileItem.extension);
						jObject.put("isFolder", tempFileItem.isFolder);
						service.messageChannel.send("messageFromAndroid", jObject);
					} catch (Exception e) {
						AppLogger.error("FileManagerService", "onSearchItem: ", e);
					}
				}

				if (tempFile.isDirectory()) {
					searchFiles(query, new File(tempFile.toString()),
							fileListener);
				}

			}
		}

		return true;

	}

	/**
	 * Divides by 1024 at most three times, so 1,572,864 becomes 1536 KB and then "1.50 MB". Values
	 * of 1024 GB or more stay in GB.
	 */
	public String formatSize(float sizeInB) {

		String[] sizeUnits = { " B", " KB", " MB", " GB" };
		float sizeIn = sizeInB;

		String unitUsed = sizeUnits[0];
		for (int i = 1; i < sizeUnits.length; i++) {
			if (sizeIn >= 1024) {
				sizeIn = sizeIn / 1024;
				unitUsed = sizeUnits[i];
			} else {
				break;
			}
		}

		return df.format(sizeIn) + unitUsed;
	}

	// Total size of all files below the given directory
	public long getFolderSize(File directory) {
		long length = 0;
		try {
			// An unreadable directory lists as null and throws here, so that level contributes the
			// sum reached so far; a null top-level listing gives 0.
			for (File file : directory.listFiles()) {
				if (file.isFile())
					length += file.length();
				else
					length += getFolderSize(file);
			}
		} catch (Exception e) {
		}

		return length;
	}

	// ###################
	// JSON Formatter
	// ###################
	public JSONArray getFoldersJson(File baseFile) {
		JSONArray previousPathsJson = new JSONArray();

		try {

			// Page 1 is passed, but with foldersOnly set every subdirectory is returned.
			List<FileItem> fileItems = FileUtil.getFileItems(baseFile, 1, true);

			for (int i = 0; i < fileItems.size(); i++) {
				FileItem fileItem = fileItems.get(i);
				JSONObject jObject = new JSONObject();

				jObject.put("name", fileItem.name);
				jObject.put("filePath", fileItem.path);
				jObject.put("infoPath", fileItem.infoPath);
				jObject.put("lastModified", fileItem.lastModified);
				jObject.put("info", fileItem.info);
				jObject.put("extension", fileItem.extension);
				jObject.put("isFolder", fileItem.isFolder);

				previousPathsJson.put(jObject);
			}

		} catch (Exception e) {

		}

		return previousPathsJson;

	}

	/**
	 * Total space is computed in float from the int block size and count; available space uses the
	 * long getters. Only JSONException is caught here, so a StatFs failure on the total propagates
	 * to the caller.
	 */
	public JSONObject getInitialJson(String user_id, String token,
			String device, File baseFile) {
		JSONObject initailJSONObject = new JSONObject();

		String mSize = null;
		float mAvailMemory = (float) 0.0, mTotMemory = (float) 0.0;
		int noOfFiles = 1;
		StatFs stat;
		try {
			File dataPath = Environment.getDataDirectory();
			stat = new StatFs(dataPath.getPath());
			float totalBlockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			mTotMemory = totalBlocks * totalBlockSize;

			mSize = formatSize(mTotMemory);

			// Available Memory
			float blockSize = (float) 0.0, availableBlocks = (float) 0.0;
			// If this query fails, available space stays zero and the storage text reports "0.00
			// B".
			try {
				File path = Environment.getDataDirectory();
				stat = new StatFs(path.getPath());
				blockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			} catch (Exception e) {
				// available size stays zero
			}
			mAvailMemory = availableBlocks * blockSize;
			String available = formatSize(mAvailMemory);

			initailJSONObject.put("user_id", user_id);
			initailJSONObject.put("session", token);
			initailJSONObject.put("portal", DeviceUtil.getMdmServerUrl());
			initailJSONObject.put("device", device);
			initailJSONObject.put("message", "filereceived");
			initailJSONObject
					.put("storage", available + " avilable of " + mSize);

			// Only the first page is included, while noOfItems counts every entry so the client
			// can ask for later pages.
			JSONArray filesJSON = getPageJson(baseFile, 1);
			initailJSONObject.put("files", filesJSON);

			if (baseFile.isDirectory()) {
				String[] names = baseFile.list();
				// Stays 1 when baseFile is not a directory, and becomes 0 when its listing is
				// null.
				noOfFiles = names != null ? names.length : 0;
			}

			initailJSONObject.put("noOfItems", noOfFiles);

		} catch (JSONException e) {
			Log.e("RemoteFileManagerUtil", "getInitialJsonFiles: ", e);
		}
		return initailJSONObject;
	}

	public JSONArray getFirstPageJson(File baseFile) {
		return getPageJson(baseFile, 1);
	}

	/**
	 * Any failure, including a null listing from getFileItems, is logged and gives the entries
	 * built so far, possibly none.
	 */
	public JSONArray getPageJson(File baseFile, int page) {
		JSONArray filesJSON = new JSONArray();
		try {

			List<FileItem> fileItems = FileUtil.getFileItems(baseFile, page,
					false);

			for (int i = 0; i < fileItems.size(); i++) {
				JSONObject jObject = new JSONObject();
				FileItem fileItem = fileItems.get(i);

				jObject.put("name", fileItem.name);
				jObject.put("filePath", fileItem.path);
				jObject.put("infoPath", fileItem.infoPath);
				jObject.put("lastModified", fileItem.lastModified);
				jObject.put("info", fileItem.info);
				jObject.put("extension", fileItem.extension);
				jObject.put("isFolder", fileItem.isFolder);

				filesJSON.put(jObject);
			}

		} catch (Exception e) {
			StringUtils.logException(e, StringUtils.formatMessage(""),
					"file util");
		}

		return filesJSON;
	}

	/**
	 * Builds breadcrumbs below external storage: with root "/storage/emulated/0" and current path
	 * ".../0/DCIM/Camera" it gives entries for ".../0/DCIM" and ".../0/DCIM/Camera". The root
	 * itself is never an entry, so passing the root yields an empty array.
	 */
	public JSONArray getNavigationPaths(String currentPath) {
		JSONArray pathsJSON = new JSONArray();

		try {
			String sdcardPath = Environment.getExternalStorageDirectory()
					.toString();
			if (currentPath.equals(sdcardPath)) {
				return pathsJSON;
			}
			currentPath = currentPath.replace(sdcardPath + "/", "");

			String tokens[] = currentPath.split("/");

			for (int i = 0; i < tokens.length; i++) {
				sdcardPath = sdcardPath + "/" + tokens[i];

				FileItem fileItem = new FileItem(sdcardPath);
				JSONObject jObject = new JSONObject();

				jObject.put("name", fileItem.name);
				jObject.put("filePath", fileItem.path);
				jObject.put("infoPath", fileItem.infoPath);
				jObject.put("lastModified", fileItem.lastModified);
				jObject.put("info", fileItem.info);
				jObject.put("extension", fileItem.extension);
				jObject.put("isFolder", fileItem.isFolder);

				pathsJSON.put(jObject);
			}

		} catch (Exception e) {
			Log.e("RemoteFileManagerUtil", "getNavigationFilePaths: ", e);
		}

		return pathsJSON;
	}

}
