package FileHandler;

import java.io.File;

/**
 * File name helpers.
 */
public class FileHandler {

	/**
	 * The extension of the file name without its dot, e.g. "zhrm" for "/data/run.zhrm", or an
	 * empty string when the name has none. Dots in folder names are not taken for one.
	 */
	public static String getExtension(String file) {
		// Only the last part of the path is searched, so "/data/v1.2/run" has no extension.
		String name = new File(file).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/**
	 * The path without the extension of its file name, e.g. "/data/run" for "/data/run.zhrm".
	 */
	public static String getFileNoExtension(String file) {
		String extension = getExtension(file);
		if (extension.isEmpty()) {
			return file;
		}
		// Drops the extension and its dot: "/data/run.zhrm" is 14 long, and 14 - 4 - 1 = 9 gives
		// "/data/run". "run." has an empty extension and is returned unchanged.
		return file.substring(0, file.length() - extension.length() - 1);
	}
}
