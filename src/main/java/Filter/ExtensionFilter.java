package Filter;

import FileHandler.FileHandler;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders and the files with one of the given extensions, in any
 * letter case.
 */
abstract class ExtensionFilter extends FileFilter {

	private final String description;
	private final String[] extensions;

	ExtensionFilter(String description, String... extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File file) {
		// Folders always pass, so the chooser can open them.
		if (file.isDirectory()) {
			return true;
		}
		String extension = FileHandler.getExtension(file.getName());
		for (String allowed : extensions) {
			// equalsIgnoreCase lets "data.MZML" match "mzML" and "table.CSV" match "csv".
			if (allowed.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
