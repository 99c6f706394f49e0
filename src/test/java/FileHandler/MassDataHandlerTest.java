/*
 * Writes small MGF, mzML, mzXML and PKL files into a temporary folder and reads them back through
 * MassDataHandler, checking each spectrum's precursor mass, charge, scan, retention and peaks. The
 * read helper also checks that the static countSpectra gives the same number of spectra as reading
 * them one by one. The array helper builds the binary peak arrays of the XML formats: it packs
 * values as 32 or 64 bit in a chosen byte order, can zlib-compress them, and Base64-encodes the
 * result. Standard settings are loaded before each test.
 */
package FileHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Central.Spectrum;
import Central.SpectrumEntry;

class MassDataHandlerTest {

	/**
	 * JUnit injects a fresh temporary folder into this field for each test.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void standardSettings() {
		SettingsHandler.loadStandardSettings();
	}

	@Test
	void mgfIsReadLenientlyAndWrittenBackAsMgf() throws IOException {
		// The first block lacks END IONS; the second has an unreadable precursor mass.
		List<Spectrum> spectra = read("a.mgf", "MASS=Monoisotopic\n"
				+ "BEGIN IONS\nTITLE=Cmpd 1; 12.3 min\nPEPMASS=500.25\t1234.5\nCHARGE=2+\nRTINSECONDS=60.5\n"
				+ "#comment\n200.1\t30\n300.2 60 1+\n"
				+ "BEGIN IONS\nPEPMASS=abc\nCHARGE=+3\nSCANS=42\n150 5\nEND IONS\n");
		// The missing END IONS does not lose the first spectrum: the next BEGIN IONS starts the
		// second one.
		assertEquals(2, spectra.size());
		Spectrum first = spectra.get(0);
		assertEquals(500.25, first.getMass());
		assertEquals(2, first.getCharge());
		assertEquals("60.5", first.getRetention());
		// The semicolon of the TITLE is stored as a comma.
		assertEquals("Cmpd 1, 12.3 min", first.getScan());
		// The #comment line is skipped, and the third column of a peak line does not stop it being
		// read.
		assertEquals(2, first.getSpectrum().length);
		// An unreadable PEPMASS gives mass 0 but keeps the spectrum, and a charge written as +3 is
		// read like 3+.
		assertEquals(0, spectra.get(1).getMass());
		assertEquals(3, spectra.get(1).getCharge());
		// Without a TITLE the scan comes from SCANS.
		assertEquals("42", spectra.get(1).getScan());

		// A retention range set here must survive being written as MGF and read again.
		first.setRetention("55-66");
		// The lines from getMgfLines are written as a second file and parsed again.
		Spectrum back = read("b.mgf", String.join("\n", first.getMgfLines()) + "\n").get(0);
		assertEquals(first.getMass(), back.getMass());
		assertEquals(2, back.getCharge());
		assertEquals(55, back.getMinRetention());
		assertEquals(66, back.getMaxRetention());
		assertEquals(first.getScan(), back.getScan());
		// The second peak, 300.2 with intensity 60, comes back unchanged.
		assertEquals(300.2, back.getSpectrum()[1].getMass());
		assertEquals(60, back.getSpectrum()[1].getIntensity());
	}

	@Test
	void mzMLGivesItsMS2Spectra() throws IOException {
		// The m/z array is 64-bit and zlib-compressed, with those settings coming through a
		// referenceableParamGroupRef; the intensity array is 32-bit and uncompressed, with its own
		// cvParams.
		String mz = array(new double[] { 100.5, 200.25 }, true, true, ByteOrder.LITTLE_ENDIAN);
		String intensity = array(new double[] { 10, 20 }, false, false, ByteOrder.LITTLE_ENDIAN);
		String ms2 = "<cvParam accession=\"MS:1000511\" name=\"ms level\" value=\"2\"/>";
		String arrays = "<binaryDataArrayList count=\"2\">"
				+ "<binaryDataArray><referenceableParamGroupRef ref=\"mzArray\"/><binary>" + mz + "</binary></binaryDataArray>"
				+ "<binaryDataArray><cvParam accession=\"MS:1000521\" name=\"32-bit float\"/>"
				+ "<cvParam accession=\"MS:1000576\" name=\"no compression\"/>"
				+ "<cvParam accession=\"MS:1000515\" name=\"intensity array\"/><binary>" + intensity
				+ "</binary></binaryDataArray></binaryDataArrayList>";
		// The run holds an MS1 spectrum, an MS2 with a scan time in minutes and a charge, an MS2
		// with no charge, and a chromatogram with the same arrays; only the two MS2 spectra must
		// be read.
		String file = "<?xml version=\"1.0\"?><mzML xmlns=\"http://psi.hupo.org/ms/mzml\">"
				+ "<referenceableParamGroupList><referenceableParamGroup id=\"mzArray\">"
				+ "<cvParam accession=\"MS:1000514\" name=\"m/z array\"/><cvParam accession=\"MS:1000523\" name=\"64-bit float\"/>"
				+ "<cvParam accession=\"MS:1000574\" name=\"zlib compression\"/></referenceableParamGroup></referenceableParamGroupList>"
				+ "<run><spectrumList>"
				+ "<spectrum id=\"scan=4\"><cvParam accession=\"MS:1000511\" name=\"ms level\" value=\"1\"/>" + arrays + "</spectrum>"
				+ "<spectrum id=\"controllerType=0 controllerNumber=1 scan=5\">" + ms2
				+ "<scanList><scan><cvParam accession=\"MS:1000016\" name=\"scan start time\" value=\"1.5\" unitAccession=\"UO:0000031\" unitName=\"minute\"/></scan></scanList>"
				+ "<precursorList><precursor><selectedIonList><selectedIon>"
				+ "<cvParam accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"600.3\"/>"
				+ "<cvParam accession=\"MS:1000041\" name=\"charge state\" value=\"2\"/>"
				+ "</selectedIon></selectedIonList></precursor></precursorList>" + arrays + "</spectrum>"
				// no charge state
				+ "<spectrum id=\"index=6\">" + ms2 + "<precursorList><precursor><selectedIonList><selectedIon>"
				+ "<cvParam accession=\"MS:1000744\" name=\"selected ion m/z\" value=\"700.4\"/>"
				+ "</selectedIon></selectedIonList></precursor></precursorList>" + arrays + "</spectrum>"
				+ "</spectrumList><chromatogramList>" + "<chromatogram id=\"TIC\">" + arrays + "</chromatogram>"
				+ "</chromatogramList></run></mzML>";
		List<Spectrum> spectra = read("a.mzML", file);
		assertEquals(2, spectra.size());
		Spectrum first = spectra.get(0);
		// The scan is the value after scan= in the id, and 1.5 minutes become 90 seconds.
		assertEquals("5", first.getScan());
		assertEquals(600.3, first.getMass());
		assertEquals(2, first.getCharge());
		assertEquals(90, first.getMinRetention());
		SpectrumEntry[] peaks = first.getSpectrum();
		assertEquals(200.25, peaks[1].getMass());
		assertEquals(20, peaks[1].getIntensity());
		// An id without scan= is kept whole as the scan, and a missing charge state gives 0.
		assertEquals("index=6", spectra.get(1).getScan());
		assertEquals(0, spectra.get(1).getCharge());
		assertEquals(2, spectra.get(1).getSpectrum().length);
	}

	@Test
	void mzXMLGivesItsMS2ScansAlsoWhenNested() throws IOException {
		// peaks32 interleaves m/z and intensity as big-endian 32-bit floats with zlib; peaks64 is
		// one uncompressed 64-bit pair.
		String peaks32 = array(new double[] { 100.5, 10, 200.25, 20 }, false, true, ByteOrder.BIG_ENDIAN);
		String peaks64 = array(new double[] { 150.125, 5 }, true, false, ByteOrder.BIG_ENDIAN);
		// MS2 scan 2 is nested inside MS1 scan 1, and its retention PT1M30.5S is 90.5 seconds.
		String file = "<?xml version=\"1.0\"?><mzXML xmlns=\"http://sashimi.sourceforge.net/schema_revision/mzXML_3.2\"><msRun>"
				+ "<scan num=\"1\" msLevel=\"1\" retentionTime=\"PT80S\"><peaks precision=\"32\" byteOrder=\"network\" "
				+ "compressionType=\"zlib\">" + peaks32 + "</peaks>"
				+ "<scan num=\"2\" msLevel=\"2\" retentionTime=\"PT1M30.5S\"><precursorMz precursorCharge=\"3\">800.4</precursorMz>"
				+ "<peaks precision=\"32\" byteOrder=\"network\" compressionType=\"zlib\" contentType=\"m/z-int\">" + peaks32
				+ "</peaks></scan></scan>"
				// no precursor charge
				+ "<scan num=\"3\" msLevel=\"2\"><precursorMz precursorIntensity=\"1e5\">650.3</precursorMz>"
				+ "<peaks precision=\"64\" byteOrder=\"network\" compressionType=\"none\">" + peaks64 + "</peaks></scan>"
				+ "</msRun></mzXML>";
		List<Spectrum> spectra = read("a.mzXML", file);
		assertEquals(2, spectra.size());
		Spectrum first = spectra.get(0);
		assertEquals("2", first.getScan());
		assertEquals(800.4, first.getMass());
		assertEquals(3, first.getCharge());
		// 90.5 seconds come back rounded to 91.
		assertEquals(91, first.getMaxRetention());
		// 200.25 and 20 can be stored exactly as 32-bit floats, so exact comparison holds.
		assertEquals(200.25, first.getSpectrum()[1].getMass());
		assertEquals(20, first.getSpectrum()[1].getIntensity());
		// The scan is the num attribute, and a precursorMz without precursorCharge gives charge 0.
		assertEquals("3", spectra.get(1).getScan());
		assertEquals(0, spectra.get(1).getCharge());
		assertEquals(150.125, spectra.get(1).getSpectrum()[0].getMass());
	}

	@Test
	void pklBlocksAreSpectra() throws IOException {
		// the second block's precursor line lacks the charge
		List<Spectrum> spectra = read("a.pkl", "500.25 1000 2\n200.1 30\n300.2\t60\n\n\n650.5 800\n150 5\n");
		// Blank lines split the blocks, and peaks may be separated by a space or a tab; the
		// precursor line gives the mass first and the charge third.
		assertEquals(2, spectra.size());
		assertEquals(500.25, spectra.get(0).getMass());
		assertEquals(2, spectra.get(0).getCharge());
		assertEquals(2, spectra.get(0).getSpectrum().length);
		// A PKL file has no scan numbers, so blocks are numbered from 1 in file order.
		assertEquals("1", spectra.get(0).getScan());
		assertEquals(0, spectra.get(1).getCharge());
		assertEquals("2", spectra.get(1).getScan());
	}

	@Test
	void aMissingFileEndsTheReading() throws Exception {
		String missing = dir.resolve("missing.mgf").toString();
		// The constructor does not throw for a missing file; it leaves the handler not ready.
		MassDataHandler handler = new MassDataHandler(missing);
		// An error dialog is possible here, so any open windows are disposed before the test goes
		// on.
		closeDialogs();
		assertFalse(handler.isReady());
		assertEquals(0, MassDataHandler.countSpectra(missing));
		handler.closeFile();
	}

	/**
	 * Writes the file, reads all its spectra, and checks that countSpectra counts as many.
	 */
	private List<Spectrum> read(String name, String content) throws IOException {
		Path file = dir.resolve(name);
		Files.writeString(file, content);
		MassDataHandler handler = new MassDataHandler(file.toString());
		List<Spectrum> spectra = new ArrayList<>();
		// Spectra are taken only while isReady reports more.
		while (handler.isReady()) {
			spectra.add(handler.getNextSpectrum());
		}
		// The file is closed before countSpectra reads it again by its path.
		handler.closeFile();
		assertEquals(spectra.size(), MassDataHandler.countSpectra(file.toString()));
		return spectra;
	}

	private static String array(double[] values, boolean double64, boolean zlib, ByteOrder order) {
		// Four or eight bytes per value: for example, two 64-bit values take 16 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(values.length * (double64 ? 8 : 4)).order(order);
		for (double value : values) {
			if (double64) {
				buffer.putDouble(value);
			} else {
				// Narrowing to float keeps only values exact in 32 bits, and the test values are
				// chosen that way.
				buffer.putFloat((float) value);
			}
		}
		byte[] bytes = buffer.array();
		if (zlib) {
			// A Deflater with default settings writes a zlib stream with header and checksum.
			Deflater deflater = new Deflater();
			deflater.setInput(bytes);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[256];
			// After finish, deflate keeps filling 256-byte chunks until the end of the stream has
			// been written.
			while (!deflater.finished()) {
				out.write(chunk, 0, deflater.deflate(chunk));
			}
			bytes = out.toByteArray();
		}
		// Standard Base64 with padding, as the binary and peaks elements hold it.
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Closes the error dialog that MessageWindow shows where there is a display.
	 */
	private static void closeDialogs() throws Exception {
		// Only with a display can a window be open; invokeAndWait disposes the windows on the
		// Swing event thread and waits until that is done.
		if (!GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
			});
		}
	}
}
