package Main;

import GUI.StartFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Update {
	private static String downloadSite;
	/**
	 * compares this version with the version offered by the update server
	 * @return 1 if a newer version is available, else 0
	 */
	public static int check() throws IOException{
		 // The server response gives the version on line one and the download site on line two.
		 // Further lines are collected into result.
		 StringBuilder result = new StringBuilder("");
		 //Create a URL for the desired page
		 URL url = new URL("http://updates.example/latest.version");
		//Read all the text returned by the server
	    URLConnection con = url.openConnection();
	    // A host that does not answer ends the check with an IOException instead of a hang.
	    con.setConnectTimeout(5000);
	    con.setReadTimeout(5000);
	    InputStream is = con.getInputStream();
	    BufferedReader br    = new BufferedReader(new InputStreamReader(is));
	    String line = null;
	    String version = br.readLine();
	    downloadSite = br.readLine();
	    while ((line = br.readLine()) != null) {
	    	result.append(line+";");
	    }
	    br.close();
	    String[] serverVersion = version.split("\\.");
	    String[] thisVersion = StartFrame.getVersion().split("\\.");
	    try{
	    	// Each part takes two digits, so a part of 10 or more stays below the next one.
	    	int thisNumber = Integer.parseInt(thisVersion[0]) * 1000000 + Integer.parseInt(thisVersion[1]) * 10000 + Integer.parseInt(thisVersion[2]) * 100;
	    	try{
	    		// A missing fourth part is ignored, so "2.1.3" encodes as 2010300.
	    		thisNumber += Integer.parseInt(thisVersion[3]);
	    	}catch(Exception e){}
	    	int serverNumber = Integer.parseInt(serverVersion[0]) * 1000000 + Integer.parseInt(serverVersion[1]) * 10000 + Integer.parseInt(serverVersion[2]) * 100;
	    	try{
	    		serverNumber += Integer.parseInt(serverVersion[3]);
	    	}catch(Exception e){}
	    	if (thisNumber >= serverNumber) {
	    		return 0;
	    	}
	    }catch(NumberFormatException e){
	    	// A non-numeric version part means no update is reported.
	    	return 0;
	    }
	    return 1;
	}
	/**
	 * returns true if version1 is newer than version2 or the versions can't be compared
	 */
	public static boolean isNewer(String version1, String version2){
		String[] parts2 = version2.split("\\.");
	    String[] parts1 = version1.split("\\.");
	    try{
	    	// Uses only three parts, with the patch weighted 1. For example, "1.2.3" gives 1000000 +
	    	// 20000 + 3 = 1020003.
	    	int number1 = Integer.parseInt(parts1[0]) * 1000000 + Integer.parseInt(parts1[1]) * 10000 + Integer.parseInt(parts1[2]);
	    	int number2 = Integer.parseInt(parts2[0]) * 1000000 + Integer.parseInt(parts2[1]) * 10000 + Integer.parseInt(parts2[2]);
	    	if (number1 <= number2) {
	    		return false;
	    	}
	    }catch(Exception e){return true;}
	    return true;
	}
	/**
	 * Get the download site read during the last update check
	 * @return String download site
	 */
	public static String getDownloadSite() {
		return downloadSite;
	}
}
