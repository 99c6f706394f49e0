/*
 * Writes and reads a zipped result archive, and converts or exports its contents. One shared
 * ZipOutputStream receives every entry written by the save methods: results, protein lengths,
 * decoy score columns, settings, per-spectrum files and a report. startZipStream opens that stream
 * and closeZipStream closes it, so all save calls must fall between the two. Each load method
 * opens the archive by name and reads back one entry; spectrum peaks are stored as Base64 of
 * big-endian doubles. convertHRS rebuilds such an archive from a semicolon table, a folder of
 * per-result files and a decoy CSV, and the export methods write CSV files.
 */
package FileHandler;

import Central.Candidate;
import Central.Core;
import Central.Decoy;
import Central.IonType;
import Central.LinkPositions;
import Central.Result;
import Central.Spectrum;
import Central.SpectrumEntry;

import Filter.CSVFilter;

import GUI.MessageWindow;
import GUI.StartFrame;

import Main.Settings;

import Molecules.Molecule;
import Molecules.Peptide;
import Molecules.Protein;

import Sorter.SortResultsScan;
import Sorter.SortResultsScore;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.bind.DatatypeConverter;

public class ResultHandler
{
	/**
	 * startZipStream builds the chain fos, bos, zos, and every save method shares it. Writes go
	 * only through zos, and closing zos in closeZipStream finishes the archive and closes the two
	 * streams beneath it.
	 */
	private static FileOutputStream fos;
	private static BufferedOutputStream bos;
	private static ZipOutputStream zos;
	/**
	 * Splits a peptide's protein text, where shared peptides list their proteins with " and "
	 * and positions as "@from-to", into the protein names.
	 */
	private static final String PROTEIN_SEPARATORS = "( and )|(@(\\d+)-(\\d+) and )|(@(\\d+)-(\\d+))";

	/**
	 * Returns the IEEE bits of the value in big-endian order, so byte 0 holds the highest eight
	 * bits; 1.0 gives 3F F0 00 00 00 00 00 00. getSpectrum reads these bytes back with ByteBuffer,
	 * whose default order is the same.
	 */
	private static byte[] doubleToBytes(double value)
	{
		byte[] output = new byte[8];
		long lng = Double.doubleToLongBits(value);
		for (int b = 0; b < 8; b++)
			output[b] = (byte) ((lng >> ((7 - b) * 8)) & 0xff);
		return output;
	}

	/**
	 * Starts the Result.csv entry and writes each string as one newline-ended line, in the
	 * platform default charset. The entry is left open, and the next putNextEntry or the closing
	 * of the stream finishes it. If a write fails, a dialog is shown and the remaining lines are
	 * not written.
	 */
	public static void saveResults(List<String> resultArrayList)
	{
		try
		{
			zos.putNextEntry(new ZipEntry("Result.csv"));
			for (int i = 0; i < resultArrayList.size(); i++)
			{
				zos.write((resultArrayList.get(i) + "\n").getBytes());
			}
		}
		catch (IOException e)
		{
			MessageWindow.showErrorDialog("Error writing results", e);

		}
	}
	/**
	 * Writes proteinLength.csv one line per string, which getProteinLengths reads back line by
	 * line; like saveResults, it leaves the entry open for the next putNextEntry.
	 */
	public static void saveProteinLengths(ArrayList<String> proteinArrayList)
	{
		try
		{
			zos.putNextEntry(new ZipEntry("proteinLength.csv"));
			for (String entry : proteinArrayList)
			{
				zos.write((entry + "\n").getBytes());
			}
		}
		catch (IOException e)
		{
			MessageWindow.showMessageDialog("Error initiating protein Length File. " + e, "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * The first Decoy is required. The second and third are optional: a missing one makes the
	 * index access throw, the catch swallows it, and the lists not yet assigned stay empty.
	 */
	public static void saveDecoy(Decoy... decoyAnalysis) {
		ArrayList<Double> data = decoyAnalysis[0].getDataArrayList();
		ArrayList<Double> decoy = decoyAnalysis[0].getDecoyArrayList();
		ArrayList<Double> type0Data = new ArrayList<Double>();
		ArrayList<Double> type0Decoy = new ArrayList<Double>();
		ArrayList<Double> type1Data = new ArrayList<Double>();
		ArrayList<Double> type1Decoy = new ArrayList<Double>();
		try{
			type0Data = decoyAnalysis[1].getDataArrayList();
			type0Decoy = decoyAnalysis[1].getDecoyArrayList();
			type1Data = decoyAnalysis[2].getDataArrayList();
			type1Decoy = decoyAnalysis[2].getDecoyArrayList();
		}catch (Exception e) {

		}
		try
		{
			zos.putNextEntry(new ZipEntry("decoyBase.csv"));
			// Each empty column is padded with a single 0, so every column has at least one row in
			// the file.
			if (data.size() == 0)
			{
				data.add(0d);
			}
			if (decoy.size() == 0)
			{
				decoy.add(0d);
			}
			if(type0Data.size()==0) type0Data.add(0d);
			if(type0Decoy.size()==0) type0Decoy.add(0d);	
			if(type1Data.size()==0) type1Data.add(0d);
			if(type1Decoy.size()==0) type1Decoy.add(0d);
			// The row count is the longest column, and shorter columns leave empty cells. With
			// data [a,b,c], decoy [d] and the other four columns empty, the rows are
			// "a;d;0.0;0.0;0.0;0.0", "b;;;;;" and "c;;;;;".
			int max = max(data.size(),decoy.size(),type0Data.size(),type0Decoy.size(),type1Data.size(),type1Decoy.size());
			for (int i = 0; i < max; i++)
			{
				StringBuilder entry = new StringBuilder();
				if (i < data.size())
				{
					entry.append(data.get(i).toString());
				}
				entry.append(";");
				if (i < decoy.size())
				{
					entry.append(decoy.get(i).toString());
				}
				entry.append(";");
				if (i < type0Data.size())
				{
					entry.append(type0Data.get(i).toString());
				}
				entry.append(";");
				if (i < type0Decoy.size())
				{
					entry.append(type0Decoy.get(i).toString());
				}
				entry.append(";");
				if (i < type1Data.size())
				{
					entry.append(type1Data.get(i).toString());
				}
				entry.append(";");				
				if (i < type1Decoy.size())
				{
					entry.append(type1Decoy.get(i).toString());
				}				
				zos.write((entry+"\n").getBytes());
			}
		}
		catch (IOException e){}
	}

	/**
	 * Needs at least one argument because it starts from value[0]. The running maximum is held as
	 * a double, which represents every int exactly, so the cast back returns the largest input
	 * unchanged.
	 */
	private static int max(int... value) {
		double max = value[0];
		for(int i = 1; i<value.length;i++) {
			max = Math.max(max, value[i]);
		}
		return (int)max;
		
	}
	/**
	 * Writes the lines from Settings.getSettingsLines into properties.mxf. It also passes the
	 * update-check and site flags to updateIni as the strings TRUE or FALSE, the same keys and
	 * spellings that loadSettings tests.
	 */
	public static void saveSettings()
	{

		try
		{
			zos.putNextEntry(new ZipEntry("properties.mxf"));
			ArrayList<String> settingsLines = Settings.getSettingsLines();
			for (String line : settingsLines)
			{
				zos.write((line + "\n").getBytes());
			}

			Settings.updateIni("UPDATE", Settings.getCheckForUpdateOnStartup() ? "TRUE" : "FALSE");
			Settings.updateIni("SITE", Settings.getSiteProtein() ? "TRUE" : "FALSE");

		}
		catch (IOException e)
		{
			MessageWindow.showErrorDialog("Error writing settings to results", e);
		}
	}

	public static void saveSpectrum(Spectrum spec)
	{
		try
		{
			for(int i = 0; i<10; i++) {
				try
				{
	
					// The folder entry can be added only once per archive; on later calls
					// putNextEntry throws a duplicate-entry ZipException, which is caught here.
					zos.putNextEntry(new ZipEntry("spectra/"));
	
				}
				catch (ZipException e)
				{
	//				It is meant, that the folder will not change
				}
				// The entry holds four lines (scan, retention, mass, charge) and then a single
				// unterminated line of peaks, which is the layout getSpectrum reads back. Each
				// 8-byte double becomes 12 Base64 characters.
				zos.putNextEntry(new ZipEntry("spectra/" + spec.getUUID().toString() + ".txt"));
				zos.write((spec.getScan() + "\n").getBytes());
				zos.write((spec.getRetention() + "\n").getBytes());
				zos.write((String.valueOf(spec.getMass()) + "\n").getBytes());
				zos.write((String.valueOf(spec.getCharge()) + "\n").getBytes());
				SpectrumEntry[] entries = spec.getSpectrum();
				StringBuilder sb = new StringBuilder();
	
				// each peak as Base64 of the big-endian mass and intensity doubles
				for (int i2 = 0; i2 < entries.length; i2++)
				{
	
					double mass = entries[i2].getMass();
					double intensity = entries[i2].getIntensity();
	
					sb.append(DatatypeConverter.printBase64Binary(ResultHandler.doubleToBytes(mass)));
					sb.append(DatatypeConverter.printBase64Binary(ResultHandler.doubleToBytes(intensity)));
				}
				zos.write(sb.toString().getBytes());
				zos.closeEntry();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Writes report.txt one newline-ended line per report string; any IOException ends the write
	 * without a message.
	 */
	public static void saveReport(ArrayList<String> report)
	{
		try
		{
			for(int i = 0; i<10; i++) {
				zos.putNextEntry(new ZipEntry("report.txt"));
				for (String line : report)
				{
					zos.write((line + "\n").getBytes());
				}
				zos.closeEntry();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Must be called before any save method. Any existing file at the path is deleted first, and
	 * the shared streams are replaced, so an archive that is still open should be closed before a
	 * new one is started.
	 */
	public static void startZipStream(String fileName)
	{
		try
		{
			new File(fileName).delete();
		}
		catch (SecurityException e)
		{
			MessageWindow.showErrorDialog("Could not overwrite original file", e);
		}
		try
		{
			fos = new FileOutputStream(fileName);
		}
		catch (FileNotFoundException e)
		{
			MessageWindow.showErrorDialog("Error initiating result file", e);
		}
		bos = new BufferedOutputStream(fos);
		zos = new ZipOutputStream(bos);
	}

	/**
	 * Closing the ZipOutputStream writes the archive's central directory, which ZipFile needs to
	 * read the file, and it also closes fos and bos.
	 */
	public static void closeZipStream()
	{
		try
		{
			zos.close();
		}
		catch (IOException e)
		{
			MessageWindow.showMessageDialog("IO Exception closing Zip file: " , "Error",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Parses each line of Result.csv with Result.parseResult and sorts the results by scan. Then,
	 * within each run of results sharing a scan, it sets ranks 1..n in the order SortResultsScore
	 * gives. A scan with only one result is not re-ranked and keeps the rank from parsing.
	 */
	public static ArrayList<Result> loadResult(String zipFile)
	{
		ArrayList<Result> resultArrayList = new ArrayList<Result>();
		try (ZipFile zf = new ZipFile(zipFile))
		{
			InputStream in = zf.getInputStream(new ZipEntry("Result.csv"));
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is);
			String line = br.readLine();

			while (line != null)
			{

				Result res = Result.parseResult(line);
				resultArrayList.add(res);
				line = br.readLine();
			}
			br.close();
			is.close();
			in.close();
		}
		catch (Exception e)
		{
			MessageWindow.showErrorDialog("Error loading results", e);
		}

		// Ranking relies on this sort, which makes results of the same scan adjacent so that each
		// run can be gathered in one pass.
		Collections.sort(resultArrayList, new SortResultsScan());

		try
		{

			Result res2;
			// An empty list makes get(0) throw, which lands in the catch below with the threshold
			// hint; the empty list is then returned.
			Result res1 = resultArrayList.get(0);
			int lastItem = 0;

			String lastSpectrum = res1.getSpectrum().getScan();
			ArrayList<Result> rankingArrayList = new ArrayList<Result>();

			// res1 is the previous result and lastItem is the index where the current run began.
			// The list gathers every member of a run except its last; that last one is added when
			// the scan changes. For scans A, A, B: at i=1 the list gets r0; at i=2 it gets r1, the
			// pair is sorted and written back at positions 0 and 1, and lastItem becomes 2.
			for (int i = 1; i < resultArrayList.size(); i++)
			{

				res2 = resultArrayList.get(i);

				if (res2.getSpectrum().getScan().equals(lastSpectrum))
				{
					rankingArrayList.add(res1);
				}
				else
				{
					if (rankingArrayList.size() > 0)
					{ // Ranking
						rankingArrayList.add(res1);
						Collections.sort(rankingArrayList, new SortResultsScore());
						for (int j = 0; j < rankingArrayList.size(); j++)
						{
							Result temp = rankingArrayList.get(j);
							temp.setRank(j + 1);
							resultArrayList.set(lastItem + j, temp);
						}
						rankingArrayList.clear();
					}

					lastItem = i;
				}

				res1 = res2;
				lastSpectrum = res1.getSpectrum().getScan();
			}
			// Ranks the final run, which the loop never closes because no later scan follows it.
			if (rankingArrayList.size() > 0)
			{ // Ranking
				rankingArrayList.add(res1);
				Collections.sort(rankingArrayList, new SortResultsScore());
				for (int j = 0; j < rankingArrayList.size(); j++)
				{
					Result temp = rankingArrayList.get(j);
					temp.setRank(j + 1);
					resultArrayList.set(lastItem + j, temp);
				}
				rankingArrayList.clear();
			}

		}
		catch (Exception e)
		{
			MessageWindow.showErrorDialog(
					"The result file seems to be empty. Check the Score threshold, it might be too high. Set it to -1 and test again.",
					e);
		}
		return resultArrayList;
	}

	/**
	 * Reads the entry written by saveSpectrum: four header lines, then all remaining lines joined
	 * and decoded from Base64. Each 16 bytes are read as a mass followed by an intensity. On any
	 * error a dialog is shown, and the spectrum still gets finalized and returned with whatever
	 * fields and peaks were set before the failure.
	 */
	public static Spectrum getSpectrum(UUID specID, String zipFile)
	{
		Spectrum spec = new Spectrum();
		spec.setUUID(specID.toString());
		try
		{
			ZipFile zf = new ZipFile(zipFile);
			InputStream in = zf.getInputStream(new ZipEntry("spectra/" + specID.toString() + ".txt"));
			InputStreamReader is = new InputStreamReader(in);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(is);
			String scan = br.readLine();
			String rt = br.readLine();
			String mass = br.readLine();
			String charge = br.readLine();
			String read = br.readLine();

			while (read != null)
			{
				sb.append(read);
				read = br.readLine();
			}
			spec.setScan(scan);
			spec.setRetention(rt);
			spec.setMass(Double.parseDouble(mass));
			spec.setCharge(Integer.parseInt(charge));
			br.close();
			is.close();
			in.close();

			byte[] array = DatatypeConverter.parseBase64Binary(sb.toString());

			// Steps 16 bytes per peak. A byte count that is not a multiple of 16 makes the inner
			// copy run past the array; the exception goes to the dialog, and the peaks already
			// added are kept.
			for (int i = 0; i < array.length; i = i + (2 * 8))
			{
				byte[] byteArray = new byte[8];
				for (int i2 = 0; i2 < 8; i2++)
				{
					byteArray[i2] = array[i + i2];
				}
				double massSpec = ByteBuffer.wrap(byteArray).getDouble();
				for (int i2 = 0; i2 < 8; i2++)
				{
					byteArray[i2] = array[(i + i2) + 8];
				}
				double intensitySpecUsed = ByteBuffer.wrap(byteArray).getDouble();
				spec.addEntry(massSpec, intensitySpecUsed);
			}

			zf.close();
		}
		catch (Exception e)
		{

			MessageWindow.showErrorDialog("Error loading spectrum from result file", e);
		}
		spec.finalize();
		return spec;
	}

	/**
	 * Passes the properties.mxf entry to SettingsHandler. Any failure, including a missing entry,
	 * is ignored, so Settings keeps whatever it held before.
	 */
	public static void loadSettings(String zipFile)
	{

		try
		{
			ZipFile zf = new ZipFile(zipFile);
			InputStream in = zf.getInputStream(new ZipEntry("properties.mxf"));
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is);
			SettingsHandler.loadSettingsFromReader(br);
			br.close();
			is.close();
			in.close();
			zf.close();

		}
		catch (Exception e)
		{
		}
		// Ions are refreshed after loading even when the archive had no settings entry. A SITE or
		// UPDATE never stored reads as "", which leaves SITE off and UPDATE on.
		IonType.refreshIons();
		Settings.setSiteProtein(Settings.getProperty("SITE").equals("TRUE"));
		Settings.setCheckForUpdateOnStartup(!Settings.getProperty("UPDATE").equals("FALSE"));
	}
	/**
	 * Returns the lines of proteinLength.csv. It returns null if the archive or entry cannot be
	 * opened, because the list is created only after the first read succeeds; a read failure after
	 * that returns the lines gathered so far.
	 */
	public static ArrayList<String> getProteinLengths(String zipFile)
	{

		ArrayList<String> proteinLengths = null;
		try
		{

			ZipFile zf = new ZipFile(zipFile);
			InputStream in = zf.getInputStream(new ZipEntry("proteinLength.csv"));
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is);
			String line = br.readLine();
			proteinLengths = new ArrayList<String>();
			while (line != null)
			{
				proteinLengths.add(line);
				line = br.readLine();

			}
			zf.close();
			return proteinLengths;
		}
		catch (Exception e) { 
		}
		return proteinLengths;
	}

	/**
	 * Reads only the first two columns of decoyBase.csv, so the type columns that saveDecoy writes
	 * are ignored here. The padding zeros written by saveDecoy come back as 0.0 values.
	 */
	public static Decoy loadDecoy(String zipFile)
	{
		ArrayList<Double> data = new ArrayList<Double>();
		ArrayList<Double> decoy = new ArrayList<Double>();
		try
		{
			ZipFile zf = new ZipFile(zipFile);
			InputStream in = zf.getInputStream(new ZipEntry("decoyBase.csv"));
			InputStreamReader is = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(is);
			String line = br.readLine();
			while (line != null)
			{
				// split drops trailing empty strings, so the row "1.5;;;;;" becomes just ["1.5"].
				// The decoy parse then throws and is skipped, which shrinks each column back to
				// the rows that filled it.
				String[] dataArray = line.split(";");
				try
				{
					data.add(Double.parseDouble(dataArray[0]));
				}
				catch (Exception e)
				{
					// It is meant, that the data might only have the first decoy Entry
				}
				try
				{
					decoy.add(Double.parseDouble(dataArray[1]));
				}
				catch (Exception e)
				{
					// It is meant, that the decoyArrayList might be empty
				}

				line = br.readLine();
			}
			br.close();
			is.close();
			in.close();
			zf.close();
		}
		catch (Exception e){ MessageWindow.showMessageDialog("Error loading Decoy. " + e, "Error",JOptionPane.ERROR_MESSAGE);}
		return new Decoy(data, decoy);
	}

	/**
	 * Loads the results, collects their distinct spectrum UUIDs, and writes each stored spectrum
	 * to the MGF file as its MGF lines plus a blank line. Because the ids come from a HashSet, the
	 * order of spectra in the file follows set iteration rather than result order.
	 */
	public static void extractSpectra(String mgfFile, String resultFile)
	{
		ArrayList<Result> resultArray = loadResult(resultFile);
		// A set is used because several results can share one spectrum, and each spectrum is
		// written only once.
		Set<UUID> uuids = new HashSet<UUID>();
		for (Result res : resultArray)
		{
			uuids.add(res.getSpecID());
		}

		File f = new File(mgfFile);
		try
		{

			String extension = FileHandler.getExtension(mgfFile);
			if (!extension.equalsIgnoreCase("mgf"))
			{
				mgfFile += ".mgf";
				f = new File(mgfFile);
			}
			File folder = f.getAbsoluteFile().getParentFile();
			if (!folder.exists())
			{
				folder.mkdirs();
			}
			if (!f.exists())
			{
				f.createNewFile();

			}
			PrintWriter pw = null;
			// FileWriter truncates any existing file, so its old content is replaced.
			Writer fw = new FileWriter(mgfFile);
			Writer bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);

			for (UUID id : uuids)
			{
				Spectrum spec = getSpectrum(id, resultFile);
				ArrayList<String> mgfLines = spec.getMgfLines();
				for (String line : mgfLines)
				{
					pw.println(line);
				}
				pw.println();
			}
			if (pw != null)
			{
				pw.close();
			}

		}
		catch (IOException e)
		{
			MessageWindow.showMessageDialog("Error saving file: " + mgfFile + "\nCheck Rights", "Error",
					JOptionPane.ERROR_MESSAGE);
		}

		// Counts distinct ids, and it prints even when writing the file failed.
		System.out.println(uuids.size() + " Spectra extracted");
	}

	/**
	 * Uses the input path without its extension as dir. It reads settings from dir/properties.mxf
	 * and writes a new archive to dir.zhrm, filling it with spectra, Result.csv, decoyBase.csv and
	 * properties.mxf in that order before closing it.
	 */
	public static void convertHRS(String file, StartFrame.ProgressBar.Task task) {
		ArrayList<String> resultArrayList = new ArrayList<String>();
		File resultFile = new File(file);
		String dir = FileHandler.getFileNoExtension(resultFile.getPath());
		Settings.load(dir + File.separator + "properties.mxf");
		ResultHandler.startZipStream(dir+".zhrm");
		if(task!=null) {
			task.setProgressOverride(0);
			task.setText("loading result file", 0);
		}else {
			System.out.println(Core.getDate()+"loading result file");
		}
		// If any row throws, reading stops and a dialog is shown. The rows converted before that
		// are still saved with the decoy data and settings below.
		try (BufferedReader result = new BufferedReader(new FileReader(file))) {
			String line = result.readLine();
			resultArrayList.clear();
			while(line!=null) {
				String[] dataArray = line.split(";");
				// Table columns used: 0 score, 1 mass, 2 charge, 6-9 and 10-13 the two peptides'
				// fields, 14 scan, 15 selected, 16 identifier, 17 folder, 18 retention, 19 misc.
				Peptide pep1 = new Peptide(dataArray[7],dataArray[6],true,Integer.parseInt(dataArray[8]),Integer.parseInt(dataArray[9]));
				Peptide pep2 = new Peptide(dataArray[11],dataArray[10],true,Integer.parseInt(dataArray[12]),Integer.parseInt(dataArray[13]));
				Candidate cand;
				boolean invert = false;
				// "0" and "1" in the second peptide mark a dead end and an intrapeptidal link; "[h]" and
				// "[i]" in the first mark the same with the real peptide in second place, which
				// sets invert.
				if (pep2.getSequence().equals("0"))// MonoLinks
				{
					cand = new Candidate(pep1, Settings.getCrosslinker(), true, Candidate.DEADEND, new Molecule("H2O"));
				}
				else if (pep2.getSequence().equals("1"))// IntraPeptidal
				{
					cand = new Candidate(pep1, Settings.getCrosslinker(), true, Candidate.INTRAPEPTIDE, null);
				}
				else if (pep1.getSequence().equals("[h]"))// MonoLink without Peptide 1
				{
					cand = new Candidate(pep2, Settings.getCrosslinker(), true, Candidate.DEADEND, new Molecule("H2O"));
					invert = true;
				}
				else if (pep1.getSequence().equals("[i]"))// IntraPeptidal without Peptide 1
				{
					cand = new Candidate(pep2, Settings.getCrosslinker(), true, Candidate.INTRAPEPTIDE, null);
					invert = true;
				}
				else// Peptides found
				{
					cand = new Candidate(pep1, pep2, Settings.getCrosslinker(), true);
				}
				Spectrum newspec = new Spectrum();
				newspec.setCharge(Integer.parseInt(dataArray[2]));
				newspec.setMass(Double.parseDouble(dataArray[1]));
				newspec.setScan(dataArray[14]);
				newspec.setRetention(dataArray[18]);
				newspec.finalize();
				Result newresult = new Result(cand,newspec,Double.parseDouble(dataArray[0]),new ArrayList<LinkPositions>(),Integer.parseInt(dataArray[16]));
				newresult.setFolder(Integer.parseInt(dataArray[17]));
				// The per-result file sits in dir under the name from toFileName, so folder and
				// identifier must be set beforehand. If loading fails, res is null and the next
				// call throws, which ends the loop.
				Result res = loadResultFile(dir+File.separator+newresult.toFileName(),true);
				
				newspec = res.getSpectrum();
				// The result file's spectrum has no retention time; the table's is kept.
				newspec.setRetention(dataArray[18]);
				saveSpectrum(newspec);
				newresult.setSpectrum(newspec);
				
				// Starting at -101, a link position is chosen only if its score exceeds -101, and
				// ties keep the earlier one. Scores 3, 7, 7 select the second entry.
				int max = -101;
				for(int i = 0; i<res.getLinkPosition().size();i++) {
					LinkPositions linkPos = res.getLinkPosition().get(i);
					
					int score = linkPos.getScore();
					if(score>max) {
						newresult.setBestLinkPos(linkPos);
						max=score;
					}
				}
				
				ArrayList<LinkPositions> linkPos = res.getLinkPosition();
				// When the real peptide came from the second column, each position pair is swapped
				// so that the first position refers to that peptide.
				if(invert) {
					for(int i = 0; i<linkPos.size();i++) {
						LinkPositions tempPos = linkPos.get(i);
						String p1 = tempPos.getLinkPos1();
						String p2 = tempPos.getLinkPos2();
						linkPos.set(i, new LinkPositions(tempPos.getScore(), p2, p1 , tempPos.getOneIsOne()));
					}
				}
				newresult.setLinkPositions(linkPos);
				newresult.setSelected(Boolean.parseBoolean(dataArray[15]));
				newresult.setScore(Double.parseDouble(dataArray[0]));
				newresult.setMisc(dataArray[19]);
				resultArrayList.add(newresult.toEntry());
				
				line = result.readLine();
				if(task!=null) {
					task.setProgressOverride(0);
					task.setText("copying candidates ("+resultArrayList.size()+" copied)", 0);
				}else {
					System.out.println(Core.getDate()+"copying candidates ("+resultArrayList.size()+" copied)");
				}
			}
		} catch (Exception e) {
			MessageWindow.showMessageDialog("Error loading Result. " + e, "Error",JOptionPane.ERROR_MESSAGE);
		}
		if(task!=null) {
			task.setProgressOverride(0);
			task.setText("loading decoy file", 0);
		}else {
			System.out.println(Core.getDate()+"load decoy file");
		}
		ArrayList<Double> data = new ArrayList<Double>();
		ArrayList<Double> decoy = new ArrayList<Double>();
		try {
			file = dir+File.separator+"decoyBase.csv";
			// Column 0 is always read as data. Column 1 is read as decoy only when the row has
			// exactly two cells.
			BufferedReader decoyBase = new BufferedReader(new FileReader(file));
			String line = decoyBase.readLine();
			while (line != null)
			{
				String[] dataArray = line.split(";");
				try
				{
					data.add(Double.parseDouble(dataArray[0]));
					if(dataArray.length==2) {
						decoy.add(Double.parseDouble(dataArray[1]));
					}
				}
				catch (Exception e)
				{
					// It is meant, that the data might only have the first decoy Entry
				}

				line = decoyBase.readLine();
			}
			decoyBase.close();
		}catch(Exception e) {
			MessageWindow.showMessageDialog("Error loading Decoy. " + e, "Error",JOptionPane.ERROR_MESSAGE);
			
		}
		
		if(task!=null) {
			task.setProgressOverride(0);
			task.setText("finalizing zhrs-File", 0);
		}else {
			System.out.println(Core.getDate()+"finalizing zhrs-File");
		}
		
		// These entries are written after all the spectra, and closeZipStream must come last so
		// that the archive is complete.
		saveResults(resultArrayList);
		saveDecoy(new Decoy(data,decoy));
		saveSettings();
		
		closeZipStream();
	}
	/**
	 * Parses a per-result text file. Before "BEGIN IONS" it reads the IDENTIFIER=, PEPTIDE1= and
	 * PEPTIDE2= lines and then a LINKPOSITIONS block of "score;pos1;pos2;flag" lines ending at a
	 * line containing END. After that it reads an MGF block of peaks. It returns null after a
	 * dialog if anything fails. The score is fixed at 1.0, and convertHRS uses only the spectrum
	 * and link positions of this result.
	 */
	private static Result loadResultFile(String file, boolean loadInstant) {
		int identifier = 0;
		ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
		Result tempResult = null;
		Spectrum tempSpectrum = new Spectrum();
		Peptide pep1=null;
		Peptide pep2=null;
		Candidate tempCandidate=null;
		boolean linkPos = false;
		boolean mgf = false;
		boolean specInfo = false;
		try (BufferedReader resultfile = new BufferedReader(new FileReader(file)))
		{
			String line = resultfile.readLine();
			while (line != null)
			{
				String upperCase = line.toUpperCase();
				if (!mgf)
				{
					if (upperCase.contains("IDENTIFIER="))
					{
						String[] dataArray = line.split("=");
						identifier = Integer.parseInt(dataArray[1]);

					}
					if (upperCase.contains("PEPTIDE1="))// get Peptide 1 with start and end position
					{
						String[] dataArray = line.split(";");

						int from = Integer.parseInt(dataArray[2]);
						int to = Integer.parseInt(dataArray[3]);
						pep1 = new Peptide(dataArray[1], dataArray[4], false, from, to);// read as remainder
					}

					if (upperCase.contains("PEPTIDE2="))// get Peptide 2 with start and end position
					{
						String[] dataArray = line.split(";");

						int from = Integer.parseInt(dataArray[2]);
						int to = Integer.parseInt(dataArray[3]);
						pep2 = new Peptide(dataArray[1], dataArray[4], false, from, to); // read as remainder
					}
					// The END test comes before the position parse so that the closing line is not
					// read as a position. The LINKPOSITIONS test comes after the parse so that the
					// header line is not read as one either.
					if (upperCase.contains("END"))
					{
						linkPos = false;
						tempCandidate = new Candidate(pep1, pep2, Settings.getCrosslinker(), true);
					}
					if (linkPos)
					{
						String[] dataArray = line.split(";");
						linkPositions.add(new LinkPositions(Integer.parseInt(dataArray[0]), dataArray[1], dataArray[2],
								Boolean.parseBoolean(dataArray[3])));
					}
					if (upperCase.equals("LINKPOSITIONS"))
					{
						linkPos = true;
					}
					if (upperCase.contains("BEGIN IONS"))
					{
						tempSpectrum = new Spectrum();
						mgf = true;
					}

				}
				else
				{
					if (upperCase.contains("PEPMASS"))// PepMass
					{
						double precursor;
						try
						{
							// Skips the 8 characters of "PEPMASS=". A value with a trailing
							// intensity, such as "PEPMASS=500.2 1000", fails to parse and yields
							// 0.
							precursor = Double.parseDouble(line.substring(8, line.length()));
						}
						catch (NumberFormatException e)
						{
							precursor = 0;
						}
						tempSpectrum.setMass(precursor);
					}
					if (upperCase.contains("CHARGE"))// Charge
					{
						int charge;
						try
						{
							// Takes the single character after "CHARGE=", so "CHARGE=3+" gives 3;
							// a second digit would be ignored.
							charge = Integer.parseInt(String.valueOf(line.charAt(7)));
						}
						catch (NumberFormatException e)
						{
							charge = 0;
						}
						tempSpectrum.setCharge(charge);
					}
					if (upperCase.contains("SCANS"))
					{
						tempSpectrum.setScan(line.substring(6, line.length()));
						specInfo=true;
					}
					if (upperCase.contains("END IONS"))
					{
						tempSpectrum.finalize();
						mgf = false;
					}

					// A peak line is two space-separated numbers with mass above 0. Header lines,
					// including END IONS, fail to parse or give mass 0 and are skipped.
					String[] dataArray = line.split(" ");
					double mass = 0;
					double intensity = 0;

					try
					{
						if (dataArray.length > 1)
						{
							mass = Double.parseDouble(dataArray[0]);
							intensity = Double.parseDouble(dataArray[1]);
						}
						if (mass > 0)
						{
							tempSpectrum.addEntry(mass, intensity);
						}
					}
					catch (Exception e)
					{
						// It is meant, that the if the line does not contain 2 doubles
					}
				}

				line = resultfile.readLine();
				// When loadInstant is false, reading stops right after the line following SCANS,
				// so only the header fields are kept and no peaks are read; convertHRS passes
				// true.
				if(!loadInstant&&specInfo) {
					line = null;
					tempSpectrum.finalize();
				}
			}
			tempResult = new Result(tempCandidate,tempSpectrum,1.0,linkPositions,identifier);

		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading result file", e);
		}
		return tempResult;
		
	}

	/**
	 * Writes cross-links (type 2) only, as CSV. Headers are treated as UniProt only if both
	 * peptides of every cross-link are, as in the protein length file. Returns the path, or null
	 * when the dialog is cancelled or the file cannot be written. An existing file is overwritten.
	 */
	public static String exportToXvis(ArrayList<Result> resultArrayList)
	{
		boolean uniprotHeaders = true;
		for(Result res : resultArrayList) {
			if(res.getCandidate().getCrossLinkType() == Candidate.INTERPEPTIDE && (!res.getCandidate().getPeptide(true).isUniprot()||!res.getCandidate().getPeptide(false).isUniprot())) {
				uniprotHeaders = false;
				break;
			}
		}
		CSVFilter csvFilter = new CSVFilter();
		// Falls back to the general DIR setting when no export folder has been stored yet.
		String directory = Settings.getProperty("XVISDIR");
		if (directory.equals(""))
		{
			directory = Settings.getProperty("DIR");
		}
		JFileChooser fc = new JFileChooser(directory);
		fc.setFileFilter(csvFilter);
		int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{

			String xVisFile = fc.getSelectedFile().getAbsolutePath();
			String extension = FileHandler.getExtension(xVisFile);
			if (!extension.equalsIgnoreCase("csv"))
			{
				xVisFile += ".csv";
			}
			// Stores the chosen path under XVISDIR, the same key this method and the protein
			// length export read for the dialog's start folder.
			Settings.updateIni("XVISDIR", xVisFile);
			File f = new File(xVisFile);
			if (!f.exists())
			{
				try
				{
					f.createNewFile();
				}
				catch (IOException e)
				{
					MessageWindow.showErrorDialog("Error initiating CSV file", e);
				}
			}
			try
			{
				if (!f.exists())
				{
					f.createNewFile();
				}
				PrintWriter pw = null;
				Writer fw = new FileWriter(f.getAbsolutePath());
				Writer bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);
				pw.println("Protein1,Protein2,AbsPos1,AbsPos2,Score,FDR");

				for (Result res : resultArrayList)
				{
					if (res.getCandidate().getCrossLinkType() == Candidate.INTERPEPTIDE)
					{
						pw.println(res.toXvisEntry(uniprotHeaders));

					}
				}

				if (pw != null)
				{
					pw.close();
				}

				// Only results of type INTERPEPTIDE are written, one line each, after the fixed
				// header.
				return xVisFile;
			}
			catch (IOException e)
			{
				MessageWindow.showMessageDialog("Error saving file: " + f.getAbsolutePath() + "\nCheck Rights",
						"Error", JOptionPane.ERROR_MESSAGE);
			}
			return null;
		}
		else
		{
			return null;
		}

	}

	/**
	 * Collects the protein names of every cross-link's two peptides and removes duplicates. It
	 * then looks up each name in the whole FASTA file, loaded into memory, and writes one length
	 * line per match to a CSV chosen in a dialog. When a name is missing, a dialog is shown and
	 * the remaining names are skipped, yet the file is still written and true is returned.
	 */
	public static boolean exportProteinLengthFile(String fastaFile, ArrayList<Result> resultArrayList)
	{
		ArrayList<String> proteins = new ArrayList<String>();
		boolean uniprotHeaders = true;
		for(Result res : resultArrayList) {
			Candidate cand = res.getCandidate();
			if(cand.getCrossLinkType() == Candidate.INTERPEPTIDE) {
				// With the separators, "P1@3-9 and P2@10-16" splits into P1 and P2; the empty
				// string left after the final position match is dropped by split.
				Collections.addAll(proteins, cand.getPeptide(true).getProtein().split(PROTEIN_SEPARATORS));
				Collections.addAll(proteins, cand.getPeptide(false).getProtein().split(PROTEIN_SEPARATORS));
				if(uniprotHeaders&&(!cand.getPeptide(true).isUniprot()||!cand.getPeptide(false).isUniprot())) {
					uniprotHeaders = false;
				}
			}
		}
		Collections.sort(proteins);
		// The names are sorted, so duplicates sit side by side. Walking backwards removes any name
		// equal to its right neighbour: for A, A, B, index 0 matches the A at index 1, which is
		// removed, leaving A and B.
		String prot = Core.lastElement(proteins);
		for (int i = proteins.size() - 2; i >= 0; i--)
		{
			String thisProt = proteins.get(i);
			if (prot.equals(thisProt))
			{
				proteins.remove(i + 1);
			}
			prot = proteins.get(i);
		}
		
		CSVFilter csvFilter = new CSVFilter();
		String directory = Settings.getProperty("XVISDIR");
		if (directory.equals(""))
		{
			directory = Settings.getProperty("DIR");
		}
		JFileChooser fc = new JFileChooser(directory);
		fc.setFileFilter(csvFilter);
		int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{

			String xVisFile = fc.getSelectedFile().getAbsolutePath();
			String extension = FileHandler.getExtension(xVisFile);
			if (!extension.equalsIgnoreCase("csv"))
			{
				xVisFile += ".csv";
			}
			Settings.updateIni("XVISDIR", xVisFile);
			File f = new File(xVisFile);
			if (!f.exists())
			{
				try
				{
					f.createNewFile();
				}
				catch (IOException e)
				{
					MessageWindow.showErrorDialog("Error initiating csv File", e);
				}
			}
			try
			{
				if (!f.exists())
				{
					f.createNewFile();
				}
				PrintWriter pw = null;
				Writer fw = new FileWriter(f.getAbsolutePath());
				Writer bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);
				FastaHandler.openFasta(fastaFile);
				pw.println("user-defined name,Length");
				ArrayList<Protein> fastaProteins = new ArrayList<Protein>();
				while (FastaHandler.isReady())
				{
					Protein protein = FastaHandler.getNextProtein();
					fastaProteins.add(protein);

				}
				FastaHandler.closeFasta();
				for(String thisName: proteins)
				{
					boolean found = false;
					for (Protein protein : fastaProteins)
					{
						String name = protein.getName();

						if (name.equals(thisName))
						{
							
							pw.println(protein.toProteinLengthEntry(uniprotHeaders));
							found = true;
							break;
						}
					}


					if (!found)
					{
						MessageWindow.showMessageDialog(
								"<html><body style='width:200px'>The protein " + thisName
										+ " could not be found in the fasta file. Make sure, you selected "
										+ "the same fasta file that you used for the analysis.</body></html>",
								"Error during export", JOptionPane.ERROR_MESSAGE);
						break;
					}
				}	
				// Also scans the bundled crap.fasta resource and appends the length line of every
				// protein whose name is among the collected ones.
				if (Settings.getIncludeCrap())
				{					
					InputStream is = ResultHandler.class.getResourceAsStream("/crap.fasta");
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr);
					FastaHandler.openFastaFromStream(br);
					while (FastaHandler.isReady())
					{
						Protein protein = FastaHandler.getNextProtein();
						String name = protein.getName();
						for (String thisName : proteins)
						{
							if(name.equals(thisName)) {
								pw.println(protein.toProteinLengthEntry(uniprotHeaders));
								break;	
							}
						}
					}
					FastaHandler.closeFasta();
				}

				if (pw != null)
				{
					pw.close();
				}
				
				return true;
			}
			catch (IOException e)
			{
				MessageWindow.showMessageDialog("Error saving file: " + f.getAbsolutePath() + "\nCheck Rights",
						"Error", JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Works like the FASTA-based export, but it looks up names in stored length lines such as
	 * those from getProteinLengths, and it writes to lengthFile directly without a dialog,
	 * replacing its content.
	 */
	public static boolean exportProteinLengthFile(ArrayList<String> proteinLengths, ArrayList<Result> resultArrayList, String lengthFile)
	{
		ArrayList<String> proteins = new ArrayList<String>();
		boolean uniprotHeaders = true;
		for(Result res : resultArrayList) {
			Candidate cand = res.getCandidate();
			if(cand.getCrossLinkType() == Candidate.INTERPEPTIDE) {
				
				String protein;
				String[] dataArray;
				
				protein = cand.getPeptide(true).getProtein();
				dataArray = protein.split(PROTEIN_SEPARATORS);
				
				for (String prot : dataArray)
				{
					proteins.add(prot);
				}
				protein = cand.getPeptide(false).getProtein();
				dataArray = protein.split(PROTEIN_SEPARATORS);
				
				for (String prot : dataArray)
				{
					proteins.add(prot);
				}
				if(uniprotHeaders&&(!cand.getPeptide(true).isUniprot()||!cand.getPeptide(false).isUniprot())) {
					uniprotHeaders = false;
				}
			}
		}
		
		Collections.sort(proteins);
		String prot = Core.lastElement(proteins);
		for (int i = proteins.size() - 2; i >= 0; i--)
		{
			String thisProt = proteins.get(i);
			if (prot.equals(thisProt))
			{
				proteins.remove(i + 1);
			}
			prot = proteins.get(i);
		}
		
		
		File f = new File(lengthFile);
		if (!f.exists())
		{
			try
			{
				f.createNewFile();
			}
			catch (IOException e)
			{
				MessageWindow.showErrorDialog("Error initiating csv file", e);
			}
		}
		try
		{
			if (!f.exists())
			{
				f.createNewFile();
			}
			PrintWriter pw = null;
			Writer fw = new FileWriter(f.getAbsolutePath());
			Writer bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);
			pw.println("user-defined name,Length");
			for(String thisName: proteins)
			{
				boolean found = false;
				for (String protein : proteinLengths)
				{
					
					// Matches a stored line by prefix after dropping the first ">" from the name,
					// so the name ">sp|P1|X" matches a line starting "sp|P1|X,".
					if (protein.startsWith(thisName.replaceFirst(">", "") + ","))
					{
						if(!uniprotHeaders) {
							// When any cross-link peptide is not UniProt, every pipe in the whole
							// line is replaced with a dash.
							pw.println(protein.replaceAll("\\|", "-"));
						}else {
							pw.println(protein);
						}
						found = true;
						break;
					}
				}


				if (!found)
				{
					MessageWindow.showMessageDialog(
							"<html><body style='width:200px'>The protein " + thisName
									+ " could not be found in the fasta file. Make sure, you selected "
									+ "the same fasta file that you used for the analysis.</body></html>",
							"Error during export", JOptionPane.ERROR_MESSAGE);
					break;
				}
			}	
			if (Settings.getIncludeCrap())
			{					
				InputStream is = ResultHandler.class.getResourceAsStream("/crap.fasta");
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				FastaHandler.openFastaFromStream(br);
				while (FastaHandler.isReady())
				{
					Protein protein = FastaHandler.getNextProtein();
					String name = protein.getName();
					for (String thisName : proteins)
					{
						if(name.equals(thisName)) {
							pw.println(protein.toProteinLengthEntry(uniprotHeaders));
							break;	
						}
					}
				}
				FastaHandler.closeFasta();
			}

			if (pw != null)
			{
				pw.close();
			}
			
			return true;
		}
		catch (IOException e)
		{
			MessageWindow.showMessageDialog("Error saving file: " + f.getAbsolutePath() + "\nCheck Rights",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}
}
