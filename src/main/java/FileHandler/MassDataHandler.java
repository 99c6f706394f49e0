package FileHandler;

import Central.Core;
import Central.Spectrum;

import GUI.MessageWindow;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the MS2 spectra of a mass data file one at a time, in the format its extension names:
 * Mascot generic format (.mgf), mzML, mzXML or Micromass peak list (.pkl). Spectra of other MS
 * levels are passed over. The next spectrum is always read ahead, so isReady tells whether one is
 * left. A file that cannot be opened or read is reported, and reading ends there.
 * <p>
 * Each spectrum gets the precursor m/z and charge (0 when the file gives none or an unreadable
 * one), the retention time in seconds as text, and as scan the file's scan number; where there is
 * none, the MGF title, else the spectrum's number in the file. An unreadable precursor mass reads
 * as 0.
 */
public class MassDataHandler {

	/**
	 * The format codes. readNext reads any code other than the first three as mzXML.
	 */
	private static final int MGF = 0;
	private static final int PKL = 1;
	private static final int MZML = 2;
	private static final int MZXML = 3;

	private static final Pattern INTEGER = Pattern.compile("\\d+");
	/**
	 * Digits with an optional fraction but no sign or exponent. It is the fallback of
	 * parseDuration.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d*)?");
	/**
	 * An id such as "index=4 scan=17" gives "17". The \b keeps "myscan=5" from matching.
	 */
	private static final Pattern MZML_SCAN = Pattern.compile("\\bscan=(\\d+)");

	private final String file;
	/** Counting reads quietly and leaves the peaks out. */
	private final boolean counting;
	private int format;
	private BufferedReader text;
	private InputStream stream;
	private XMLStreamReader xml;
	private Spectrum next;
	/** The number of spectra read so far. */
	private int count;
	/** An MGF block's BEGIN IONS line was already read. */
	private boolean mgfBegun;
	/** mzML's referenceable parameter groups by id. */
	private final HashMap<String, ArrayList<String[]>> paramGroups = new HashMap<String, ArrayList<String[]>>();

	/**
	 * Opens the file and reads its first MS2 spectrum.
	 * 
	 * @param file path of a .mgf, .mzML, .mzXML or .pkl file
	 */
	public MassDataHandler(String file) {
		this(file, false);
	}

	/**
	 * In counting mode nothing is reported, and neither peaks nor Base64 text are read.
	 */
	private MassDataHandler(String file, boolean counting) {
		this.file = file;
		this.counting = counting;
		String extension = FileHandler.getExtension(file).toLowerCase();
		try {
			switch (extension) {
			case "mgf":
				format = MGF;
				text = new BufferedReader(new FileReader(file));
				break;
			case "pkl":
				format = PKL;
				text = new BufferedReader(new FileReader(file));
				break;
			case "mzml":
			case "mzxml":
				format = extension.equals("mzml") ? MZML : MZXML;
				stream = new BufferedInputStream(new FileInputStream(file));
				XMLInputFactory factory = XMLInputFactory.newInstance();
				// DTDs and external entities are turned off, so the parser neither loads nor
				// expands documents the file refers to.
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xml = factory.createXMLStreamReader(stream);
				break;
			default:
				if (!counting) {
					MessageWindow.showMessageDialog("The mass data file " + file
							+ " is none of *.mgf, *.mzML, *.mzXML or *.pkl.", "Error", JOptionPane.ERROR_MESSAGE);
				}
				// Returns before readNext, so next stays null and isReady is false from the start.
				return;
			}
		} catch (IOException | XMLStreamException e) {
			fail("Error opening mass data file " + file, e);
			return;
		}
		readNext();
	}

	/**
	 * The number of MS2 spectra in the file, as a MassDataHandler reads them; 0 for a file that
	 * cannot be read. Nothing is reported.
	 */
	public static int countSpectra(String file) {
		// Each spectrum is still parsed for its MS level, so the count matches normal reading, but
		// no peaks are decoded.
		MassDataHandler handler = new MassDataHandler(file, true);
		int spectra = 0;
		while (handler.isReady()) {
			handler.getNextSpectrum();
			spectra++;
		}
		// The handler has already closed itself when nothing was left; closing again does nothing.
		handler.closeFile();
		return spectra;
	}

	/**
	 * Whether another spectrum is left.
	 */
	public boolean isReady() {
		return next != null;
	}

	/**
	 * The next spectrum, its peaks fixed by finalize, or null when none is left.
	 */
	public Spectrum getNextSpectrum() {
		Spectrum spectrum = next;
		if (spectrum != null) {
			readNext();
		}
		return spectrum;
	}

	/**
	 * Closes the file; it may be called more than once.
	 */
	public void closeFile() {
		// Clearing next makes isReady false after a failure as well.
		next = null;
		try {
			if (text != null) {
				text.close();
			}
			if (xml != null) {
				xml.close();
			}
			if (stream != null) {
				stream.close();
			}
		} catch (IOException | XMLStreamException e) {
			// nothing is read from the file any more
		}
		text = null;
		xml = null;
		stream = null;
	}

	private void readNext() {
		try {
			switch (format) {
			case MGF:
				next = readMgf();
				break;
			case PKL:
				next = readPkl();
				break;
			case MZML:
				next = readMzML();
				break;
			default:
				next = readMzXML();
			}
		} catch (IOException | XMLStreamException | DataFormatException | RuntimeException e) {
			fail("Error reading mass data file " + file + " after " + count + " spectra", e);
		}
		if (next == null) {
			closeFile();
		}
	}

	private void fail(String message, Exception e) {
		if (!counting) {
			MessageWindow.showErrorDialog(message, e);
		}
		closeFile();
	}

	/**
	 * Gives the spectrum its scan (the one given, else the title with ';' as ',', the separator of
	 * the result tables, else its number in the file) and fixes its peaks.
	 */
	private Spectrum finish(Spectrum spectrum, String scan, String title) {
		// Only spectra that are returned are counted, so the fallback scan is the 1-based position
		// among them. For example, the third one without a scan or title gets "3".
		count++;
		if (scan.isEmpty()) {
			scan = title.isEmpty() ? String.valueOf(count) : title.replace(';', ',');
		}
		spectrum.setScan(scan);
		spectrum.finalize();
		return spectrum;
	}

	/**
	 * Reads one BEGIN IONS ... END IONS block. Header lines are KEY=value (PEPMASS, CHARGE,
	 * RTINSECONDS, SCANS and TITLE are used), peak lines start with a digit and hold m/z and
	 * intensity separated by spaces or tabs; other lines are passed over. A block missing its END
	 * IONS ends at the next BEGIN IONS or at the end of the file.
	 */
	private Spectrum readMgf() throws IOException {
		String line;
		// mgfBegun is true when the previous block ended at a BEGIN IONS line, so the search for
		// one is skipped.
		while (!mgfBegun) {
			line = text.readLine();
			if (line == null) {
				return null;
			}
			mgfBegun = line.trim().equalsIgnoreCase("BEGIN IONS");
		}
		// Reset so the next call searches again, unless this block ends at a new BEGIN IONS.
		mgfBegun = false;
		Spectrum spectrum = new Spectrum();
		String scan = "";
		String title = "";

		while ((line = text.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			String upperCase = line.toUpperCase();
			if (upperCase.startsWith("END IONS")) {
				break;
			}
			if (upperCase.equals("BEGIN IONS")) {
				mgfBegun = true;
				break;
			}
			int equals = line.indexOf('=');
			// A line that starts with a digit is a peak even if it holds '='. Lines starting with
			// '-' or '.' are never peaks.
			if (Character.isDigit(line.charAt(0))) {
				addPeak(spectrum, line);
			} else if (equals > 0) {
				String value = line.substring(equals + 1).trim();
				// Only the key is upper-cased, so "pepmass=" works and the value keeps its case.
				switch (upperCase.substring(0, equals).trim()) {
				case "PEPMASS":
					// the m/z may be followed by the precursor's intensity
					spectrum.setMass(parseNumber(value.split("\\s+")[0]));
					break;
				case "CHARGE":
					spectrum.setCharge(parseInteger(value));
					break;
				case "RTINSECONDS":
					spectrum.setRetention(value);
					break;
				case "SCANS":
					scan = value;
					break;
				case "TITLE":
					title = value;
					break;
				default:
				}
			}
		}
		// An empty or unterminated block still yields a spectrum, with mass 0 if PEPMASS was
		// missing.
		return finish(spectrum, scan, title);
	}

	/**
	 * Reads one peak list block: a line with precursor m/z, intensity and charge, then one line
	 * per peak, up to a blank line.
	 */
	private Spectrum readPkl() throws IOException {
		String line;
		do {
			line = text.readLine();
			if (line == null) {
				return null;
			}
			line = line.trim();
		} while (line.isEmpty());

		Spectrum spectrum = new Spectrum();
		String[] header = line.split("\\s+");
		spectrum.setMass(parseNumber(header[0]));
		// "445.12 1000 2" gives mass 445.12 and charge 2. A header without a third column gives
		// charge 0.
		spectrum.setCharge(header.length > 2 ? parseInteger(header[2]) : 0);
		while ((line = text.readLine()) != null && !line.trim().isEmpty()) {
			addPeak(spectrum, line.trim());
		}
		// PKL has neither scan nor title, so the scan is always the count.
		return finish(spectrum, "", "");
	}

	/**
	 * Adds the m/z and intensity that start the line; a line without two numbers is passed over.
	 */
	private void addPeak(Spectrum spectrum, String line) {
		if (counting) {
			return;
		}
		// Columns after the intensity are ignored: "300.1 50 1" adds 300.1 with 50.
		String[] values = line.split("\\s+");
		if (values.length > 1) {
			try {
				spectrum.addEntry(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
			} catch (NumberFormatException e) {
				// not a peak
			}
		}
	}

	/**
	 * The number, or 0 when the text is none.
	 */
	private static double parseNumber(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/**
	 * The first whole number in the text, such as the charge of "2+", "+2", "2" or "2+ and 3+"; 0
	 * when there is none.
	 */
	private static int parseInteger(String value) {
		if (value != null) {
			Matcher m = INTEGER.matcher(value);
			if (m.find()) {
				// A run of digits beyond the int range throws NumberFormatException, which
				// readNext reports as a read error.
				return Integer.parseInt(m.group());
			}
		}
		return 0;
	}

	/**
	 * What is known of the spectrum (or scan) being read from an XML file, and of its binary array
	 * being read.
	 */
	private static class ScanData {
		/**
		 * A level of 0 means the file gave none.
		 */
		int msLevel;
		boolean msn;
		boolean hasPrecursor;
		double precursorMz;
		int charge;
		/**
		 * -1 means no retention time yet; toSpectrum then gives an empty text.
		 */
		double retention = -1;
		String scan = "";
		double[] mz = new double[0];
		double[] intensity = new double[0];

		/**
		 * 0 is an unknown array, 1 the m/z array, 2 the intensity array. Reset for each array.
		 */
		int arrayType;
		boolean double64;
		boolean zlib;
		boolean numpress;
		/**
		 * Not null only while the text of a binary, peaks or precursorMz element is being
		 * collected.
		 */
		StringBuilder text;

		/**
		 * MS2 by its MS level, or for an unknown level by holding a precursor.
		 */
		boolean isMS2() {
			return msLevel == 2 || (msLevel == 0 && (msn || hasPrecursor));
		}

		Spectrum toSpectrum() {
			Spectrum spectrum = new Spectrum();
			spectrum.setMass(precursorMz);
			spectrum.setCharge(charge);
			spectrum.setRetention(retention < 0 ? "" : Core.doubleToString(retention, 4));
			// The shorter array bounds the peaks. With no arrays, as when counting, the spectrum
			// has none.
			for (int i = 0; i < Math.min(mz.length, intensity.length); i++) {
				spectrum.addEntry(mz[i], intensity[i]);
			}
			return spectrum;
		}
	}

	private String attribute(String name) {
		return xml.getAttributeValue(null, name);
	}

	/**
	 * Reads up to the end of the next MS2 spectrum element of an mzML file. The controlled
	 * vocabulary terms used are MS level, MSn spectrum, selected ion m/z, charge state (or possible
	 * charge state), scan start time (seconds or minutes) and, per binary array, m/z or intensity
	 * array, 32- or 64-bit float and zlib or no compression; terms may also come from a
	 * referenceable parameter group. Arrays are little-endian as mzML has them.
	 */
	private Spectrum readMzML() throws XMLStreamException, DataFormatException {
		ScanData data = null;
		// While a group is open, its cvParams are stored for later references instead of being
		// applied.
		ArrayList<String[]> group = null;

		while (xml.hasNext()) {
			int event = xml.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				switch (xml.getLocalName()) {
				case "referenceableParamGroup":
					group = new ArrayList<String[]>();
					// Groups are kept in a field, so spectra read in later calls can still refer
					// to them.
					paramGroups.put(attribute("id"), group);
					break;
				case "spectrum":
					data = new ScanData();
					String id = attribute("id") == null ? "" : attribute("id");
					Matcher m = MZML_SCAN.matcher(id);
					data.scan = m.find() ? m.group(1) : id.replace(';', ',');
					break;
				case "precursor":
					if (data != null) {
						data.hasPrecursor = true;
					}
					break;
				case "binaryDataArray":
					if (data != null) {
						data.arrayType = 0;
						// Each array starts as 64-bit, uncompressed and of unknown type, until its
						// cvParams say otherwise.
						data.double64 = true;
						data.zlib = false;
						data.numpress = false;
					}
					break;
				case "binary":
					if (data != null && !counting) {
						data.text = new StringBuilder();
					}
					break;
				case "cvParam":
					String[] param = { attribute("accession"), attribute("name"), attribute("value"),
							attribute("unitAccession"), attribute("unitName") };
					if (group != null) {
						group.add(param);
					} else if (data != null) {
						applyParam(data, param);
					}
					break;
				case "referenceableParamGroupRef":
					if (data != null && paramGroups.containsKey(attribute("ref"))) {
						for (String[] groupParam : paramGroups.get(attribute("ref"))) {
							applyParam(data, groupParam);
						}
					}
					break;
				default:
				}
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
				// The parser may split text into several events, so it is appended.
				if (data != null && data.text != null) {
					data.text.append(xml.getText());
				}
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				switch (xml.getLocalName()) {
				case "referenceableParamGroup":
					group = null;
					break;
				case "binaryDataArray":
					if (data != null && data.text != null) {
						// Thrown to readNext, which reports it and ends reading.
						if (data.numpress) {
							throw new DataFormatException("MS-Numpress compressed arrays are not supported");
						}
						double[] values = decode(data.text.toString(), data.zlib, data.double64,
								ByteOrder.LITTLE_ENDIAN);
						// Arrays of any other type are decoded and dropped.
						if (data.arrayType == 1) {
							data.mz = values;
						} else if (data.arrayType == 2) {
							data.intensity = values;
						}
						data.text = null;
					}
					break;
				case "spectrum":
					// Spectra that are not MS2 are dropped, and reading goes on within the same
					// call.
					if (data != null && data.isMS2()) {
						return finish(data.toSpectrum(), data.scan, "");
					}
					// Cleared so cvParams outside any spectrum are not applied to the last one.
					data = null;
					break;
				default:
				}
			}
		}
		return null;
	}

	/**
	 * Applies one controlled vocabulary term (accession, name, value, unit accession, unit name).
	 */
	private static void applyParam(ScanData data, String[] param) {
		String accession = param[0] == null ? "" : param[0];
		String value = param[2];
		switch (accession) {
		case "MS:1000511": // ms level
			data.msLevel = parseInteger(value);
			break;
		case "MS:1000580": // MSn spectrum
			data.msn = true;
			break;
		case "MS:1000744": // selected ion m/z
		case "MS:1000040": // m/z, its former name
			// The first precursor m/z is kept; later ones are ignored unless the first read as 0.
			if (data.precursorMz == 0) {
				data.precursorMz = parseNumber(value);
			}
			break;
		case "MS:1000041": // charge state
			// A charge state always overrides a possible charge state, whichever comes first.
			data.charge = parseInteger(value);
			break;
		case "MS:1000633": // possible charge state
			if (data.charge == 0) {
				data.charge = parseInteger(value);
			}
			break;
		case "MS:1000016": // scan start time
			// Only the first scan start time is used. 2.5 minutes gives 150 seconds.
			if (data.retention < 0) {
				boolean minutes = "UO:0000031".equals(param[3]) || "minute".equals(param[4]);
				data.retention = parseNumber(value) * (minutes ? 60 : 1);
			}
			break;
		case "MS:1000514": // m/z array
			data.arrayType = 1;
			break;
		case "MS:1000515": // intensity array
			data.arrayType = 2;
			break;
		case "MS:1000521": // 32-bit float
			data.double64 = false;
			break;
		case "MS:1000523": // 64-bit float
			data.double64 = true;
			break;
		case "MS:1000574": // zlib compression
			data.zlib = true;
			break;
		case "MS:1000576": // no compression
			data.zlib = false;
			break;
		default:
			// Any term whose name holds "Numpress" marks the array, whatever its accession.
			if (param[1] != null && param[1].contains("Numpress")) {
				data.numpress = true;
			}
		}
	}

	/**
	 * Reads up to the end of the next MS2 scan element of an mzXML file. Scans may be nested in
	 * the scan they come from. Used: the scan's num, msLevel and retentionTime (an xs:duration
	 * such as "PT12.5S"), precursorMz with its precursorCharge, and peaks (precision 32 or 64,
	 * network byte order, zlib or no compression, m/z and intensity interleaved).
	 */
	private Spectrum readMzXML() throws XMLStreamException, DataFormatException {
		// Scans nest, so peek gives the innermost open scan, and null outside any scan.
		Deque<ScanData> scans = new ArrayDeque<ScanData>();
		while (xml.hasNext()) {
			int event = xml.next();
			ScanData data = scans.peek();
			if (event == XMLStreamConstants.START_ELEMENT) {
				switch (xml.getLocalName()) {
				case "scan":
					data = new ScanData();
					data.scan = attribute("num") == null ? "" : attribute("num");
					data.msLevel = parseInteger(attribute("msLevel"));
					data.retention = parseDuration(attribute("retentionTime"));
					scans.push(data);
					break;
				case "precursorMz":
					if (data != null) {
						data.hasPrecursor = true;
						data.charge = parseInteger(attribute("precursorCharge"));
						// The precursor m/z text is collected even when counting.
						data.text = new StringBuilder();
					}
					break;
				case "peaks":
					if (data != null && !counting) {
						data.double64 = "64".equals(attribute("precision"));
						data.zlib = "zlib".equals(attribute("compressionType"));
						data.text = new StringBuilder();
					}
					break;
				default:
				}
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
				if (data != null && data.text != null) {
					data.text.append(xml.getText());
				}
			} else if (event == XMLStreamConstants.END_ELEMENT && data != null) {
				switch (xml.getLocalName()) {
				case "precursorMz":
					if (data.precursorMz == 0) {
						data.precursorMz = parseNumber(data.text.toString());
					}
					data.text = null;
					break;
				case "peaks":
					if (data.text != null) {
						double[] values = decode(data.text.toString(), data.zlib, data.double64, ByteOrder.BIG_ENDIAN);
						// Interleaved pairs: [m1, i1, m2, i2] give m/z [m1, m2] and intensity [i1,
						// i2]. An odd last value is dropped.
						data.mz = new double[values.length / 2];
						data.intensity = new double[values.length / 2];
						for (int i = 0; i < values.length / 2; i++) {
							data.mz[i] = values[2 * i];
							data.intensity[i] = values[2 * i + 1];
						}
						data.text = null;
					}
					break;
				case "scan":
					// Popped before returning, so the parent scan is the innermost one again.
					scans.pop();
					if (data.isMS2()) {
						return finish(data.toSpectrum(), data.scan, "");
					}
					break;
				default:
				}
			}
		}
		return null;
	}

	/**
	 * Seconds of an xs:duration such as "PT12.5S" or "PT1M2.5S"; the first number for other text,
	 * -1 for none.
	 */
	private static double parseDuration(String value) {
		if (value == null) {
			return -1;
		}
		try {
			// "PT1M2.5S" gives 62.5. An overflow in toNanos falls back to the first number, as
			// does text that is not a duration.
			return Duration.parse(value.trim()).toNanos() / 1e9;
		} catch (DateTimeParseException | ArithmeticException e) {
			Matcher m = NUMBER.matcher(value);
			return m.find() ? Double.parseDouble(m.group()) : -1;
		}
	}

	/**
	 * Decodes a Base64 array of 32- or 64-bit floats, zlib compressed or not, in the given byte
	 * order.
	 */
	private static double[] decode(String base64, boolean zlib, boolean double64, ByteOrder order)
			throws DataFormatException {
		// The MIME decoder passes over line breaks inside the Base64 text.
		byte[] bytes = Base64.getMimeDecoder().decode(base64);
		if (zlib && bytes.length > 0) {
			Inflater inflater = new Inflater();
			inflater.setInput(bytes);
			// The capacity is a guess; the stream grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 4);
			byte[] chunk = new byte[8192];
			while (!inflater.finished()) {
				int length = inflater.inflate(chunk);
				// Stops on truncated or dictionary input instead of looping forever; the output so
				// far is kept.
				if (length == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(chunk, 0, length);
			}
			inflater.end();
			bytes = out.toByteArray();
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(order);
		// Trailing bytes that do not fill a value are ignored: 12 bytes at 64 bits give one value.
		double[] values = new double[bytes.length / (double64 ? 8 : 4)];
		for (int i = 0; i < values.length; i++) {
			values[i] = double64 ? buffer.getDouble() : buffer.getFloat();
		}
		return values;
	}
}
