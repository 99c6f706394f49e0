package Main;

import Central.Core;
import Central.Decoy;
import Central.Result;
import Central.Spectrum;

import FileHandler.FileHandler;
import FileHandler.ResultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 
 * The main class for the standalone version of MeroX-Merger.
 *
 */
public class Merger {
	/**
	 * version number
	 */
	private static String version = "1.3";
	/**
	 * Defines the filter type for the Merger 
	 */
	private static final int TYPE_SCORECUTOFF = 1, TYPE_FDRCUTOFF = 2;
	/**
	 * main entry point for the MeroX-Merger:
	 * 
	 * takes the arguments of the command line and merges the 
	 * given zhrm files to a merged result file.
	 * 
	 * @param args name of merged result file, optional filter parameters and 
	 * path of the zhrm files to read
	 */
	public static void main(String[] args) {	
		System.out.println(Core.getDate()+"Starting MeroX-Merger version "+ version);
		System.out.println(Core.getDate()+"Merging result files with different settings may corrupt the results!");	
		// Argument layout: merged file, then optionally "-S" or "-P" with a value, then the input
		// files.
		String merged = args[0];	
		int type = 0, argCount = 0;
		double value = 0;
		// Any second argument containing "-" is read as a flag and consumes args[2]. An unknown
		// flag leaves type 0, which keeps every candidate.
		if (args[1].contains("-")){
			if (args[1].equalsIgnoreCase("-S")){
				type = TYPE_SCORECUTOFF;
			}
			if (args[1].equalsIgnoreCase("-P")){
				type = TYPE_FDRCUTOFF;
			}	
			value = Double.parseDouble(args[2]);
			argCount = 3;
		}
		else{
			argCount = 1;
		}
		// For "out.zhrm -P 5 a.zhrm b.zhrm" this gives files = [a.zhrm, b.zhrm], type FDR and
		// value 5.
		String[] files = new String[args.length - argCount];
		for (int i = argCount; i < args.length; i++){
			files[i-argCount] = args[i];
		}
		mergeResults(merged, files, type, value);
	}
	
	/**
	 * merges the given result files into one result file, optionally filtered
	 * by a score cut-off or an FDR cut-off (in percent).
	 */
	public static void mergeResults(String merged, String[] files, int type, double value){
		final String destDir = FileHandler.getFileNoExtension(merged);	
		//create destDir if it doesn't exist already
		File f = new File(destDir);
		if (!f.exists()){f.mkdir();}	

		ArrayList <String> resultArrayList = new ArrayList<String>();
		ArrayList<Double> data = new ArrayList <Double>(), decoy = new ArrayList <Double>();	
		ArrayList<Result> tempResultList = new ArrayList<Result>();

		long start = System.currentTimeMillis(), now;
		int count = 0, dots = 0;
		double fdr;		
		int fdrCutOff;
		try{
			ResultHandler.startZipStream(merged);
			Spectrum spec;
			String resultFile;
			for (int i = 0; i < files.length; i++){
				resultFile = files[i];		
				System.out.println(Core.getDate()+"opening "+resultFile);
				ResultHandler.loadSettings(resultFile);
				Decoy decoyAnalysis = ResultHandler.loadDecoy(resultFile);
				// Target and decoy scores from all files are pooled, so the FDR cut-off below uses
				// the merged set.
				data.addAll(decoyAnalysis.getDataArrayList());
				decoy.addAll(decoyAnalysis.getDecoyArrayList());
				for (Result result: ResultHandler.loadResult(resultFile)){
					tempResultList.add(result);
					spec = ResultHandler.getSpectrum(result.getSpecID(), resultFile);
					try{
						// A spectrum that fails to save is skipped, and so is its result.
						ResultHandler.saveSpectrum(spec);
					}catch(Exception e){
						e.printStackTrace();
						tempResultList.remove(tempResultList.size() - 1);
					}		
				}			
			}	
			Decoy decoyAnalysis = new Decoy(data, decoy);			
			for (Result result : tempResultList){		
				if (type == TYPE_FDRCUTOFF){
					// The value is given in percent: -P 5 asks for the score at 0.05.
					fdrCutOff = decoyAnalysis.getScore(value/100);
				}
				else{
					fdrCutOff = 100;
				}
				now = System.currentTimeMillis();
				// Prints a progress dot at most every 50 ms and starts a new timestamped line
				// after about 21 dots.
				if (now - start > 50){
					start= now;
					if (dots > 20){	
						System.out.println(Core.getDate()+".");
						dots = 0;
					}
					else{
						System.out.print(".");		
					}
					dots++;		
				}
				if (type == TYPE_SCORECUTOFF){
					if (result.getScore() >= value){
						resultArrayList.add(result.toEntry());	
						count ++;
					}
				}
				else{	
					if (type == TYPE_FDRCUTOFF){
						fdr = result.getLocalFDR() ;
						// A result without a local FDR (-1) must reach the cut-off score, any
						// other one a local FDR of at most value/100.
						if (result.getScore() >= fdrCutOff && fdr == -1 || fdr != -1 && fdr <= value/100){
							resultArrayList.add(result.toEntry());			
							count ++;
						}
					}
					else{
						resultArrayList.add(result.toEntry());			
						count ++;
					}
				}
			}	
			ResultHandler.saveResults(resultArrayList);
			ResultHandler.saveDecoy(new Decoy(data, decoy));
			ResultHandler.saveSettings();
			ResultHandler.closeZipStream();
		}catch (Exception e){
			e.printStackTrace();
			// The file is closed as far as it was written, where it can be, and no success is
			// reported.
			try{
				ResultHandler.closeZipStream();
			}catch(Exception closing){}
			return;
		}
		System.out.println(Core.getDate()+"Saving file "+merged);
		// With no candidates at all, the percentage is NaN.
		System.out.println(Core.getDate()+"Done! "+ count + " candidates filtered from "+ tempResultList.size() + " candidates (" + Core.doubleCutDigits((double) count * 100 / tempResultList.size(), 1) +"%).");	
	}

	/**
	 * the buffer for copying files...
	 */
	private static final byte[] BUFFER = new byte[1024 * 1024 * 4];

	/**
	 * Copies all bytes from an input stream to an output stream.
	 * @throws IOException 
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		int bytesRead;
		// Reads in chunks of up to 4,194,304 bytes into the shared static buffer until end of
		// stream.
		while ((bytesRead = input.read(BUFFER)) != -1) {
			output.write(BUFFER, 0, bytesRead);
		}
	}
	
	public static void copyFile(File source, File dest) throws IOException {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        // Copies in 1024-byte chunks until read returns no more bytes.
	        while ((length = is.read(buffer)) > 0) {
	            os.write(buffer, 0, length);
	        }
	    } finally {
	        try {
	            if (is != null) {
	                is.close();
	            }
	        } finally {
	            if (os != null) {
	                os.close();
	            }
	        }
	    }
	}

}
