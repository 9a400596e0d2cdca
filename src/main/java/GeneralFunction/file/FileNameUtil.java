package GeneralFunction.file;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * File name and file helpers shared by the galleries and the file jobs.
 */
public class FileNameUtil {

	/**
	 * Lower-case text after the last dot of the name, "" when there is none.
	 */
	public static String getExtension(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	public static String replaceExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/')) {
			return path + "." + extension;
		}
		return path.substring(0, dot + 1) + extension;
	}

	public static boolean isVideoExtension(String extension) {
		return extension.equals("mp4") || extension.equals("mov") || extension.equals("avi") || extension.equals("3gp");
	}

	/**
	 * The path itself when no file is there, else the first free "name_N.ext".
	 */
	public static String makeUniqueName(String path) {
		if (!new File(path).exists()) {
			return path;
		}
		int dot = path.lastIndexOf('.');
		String base = (dot < 0 || dot < path.lastIndexOf('/')) ? path : path.substring(0, dot);
		String ext = base.length() == path.length() ? "" : path.substring(dot);
		int n = 1;
		while (new File(base + "_" + n + ext).exists()) {
			n++;
		}
		return base + "_" + n + ext;
	}

	/**
	 * Creates the folder if needed and returns a free path for the name in it.
	 */
	public static String getAvailablePath(String directory, String name) {
		new File(directory).mkdirs();
		return makeUniqueName(directory + name);
	}

	/**
	 * Adds the paths of the files under the folder, sub-folders included, to the list.
	 */
	public static void listFiles(String directory, ArrayList<String> list) {
		File[] files = new File(directory).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				listFiles(file.getPath(), list);
			} else {
				list.add(file.getPath());
			}
		}
	}

	public static void copyFile(String source, String target) throws IOException {
		new File(target).getAbsoluteFile().getParentFile().mkdirs();
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes the file and tells the media store, so galleries drop it.
	 */
	public static boolean deleteFile(String path, Context context) {
		boolean deleted = new File(path).delete();
		if (deleted) {
			scanMedia(path, context);
		}
		return deleted;
	}

	public static void scanMedia(String path, Context context) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
