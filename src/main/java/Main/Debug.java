package Main;

import FileHandler.ResultHandler;

/**
 * 
 * This is an little test programm to test and debug functions of the ResultHandler.
 *
 */
public class Debug {
	/**
	 * test some functions of the ResultHandler
	 * @param args -
	 */
	public static void main(String[] args) {
		// Loads the settings of the sample ZhRM-file first, then extracts its spectra to an mgf
		// file.
		String zhrmFile = "C:\\Users\\exampleuser\\Desktop\\sample\\Pep_714_100.zhrm";
		ResultHandler.loadSettings(zhrmFile);
		ResultHandler.extractSpectra("C:\\Users\\exampleuser\\Desktop\\sample\\extracted.mgf",zhrmFile);
	}
}
