/*
 * Checks reading proteins through FastaHandler's static methods: open a file or a stream, call
 * getNextProtein while isReady reports more, then closeFasta. Because the handler is used through
 * static calls, each test closes it before the next test opens another source.
 */
package FileHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Molecules.Peptide;
import Molecules.Protein;

class FastaHandlerTest {

	@Test
	void proteinsKeepTheirHeaderAndJoinTheirSequenceLines(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("db.fasta");
		// The text mixes a trailing space, a blank line, a header with no sequence and a CRLF line
		// ending.
		Files.writeString(file, ">sp|P12345|TEST_HUMAN Test protein\nPEPTIDEK\nAAAK \n\n>empty\n>second\r\nMKR\n");
		FastaHandler.openFasta(file.toString());
		assertTrue(FastaHandler.isReady());
		Protein first = FastaHandler.getNextProtein();
		// The name is the header up to the first space, with the leading > kept.
		assertEquals(">sp|P12345|TEST_HUMAN", first.getName());
		// The two sequence lines are joined without the trailing space, PEPTIDEK plus AAAK, giving
		// 12 residues, and the | of the name become - in the length entry.
		assertEquals("sp-P12345-TEST_HUMAN,12", first.toProteinLengthEntry(false));
		assertEquals("{PEPTIDEKAAAK}", first.getSequence());
		Protein second = FastaHandler.getNextProtein();
		// The header with no sequence lines yields no protein, so the next one read is >second.
		assertEquals(">second", second.getName());
		assertEquals("{MKR}", second.getSequence());
		// After the last protein the handler reports no more input.
		assertFalse(FastaHandler.isReady());
		FastaHandler.closeFasta();
	}

	@Test
	void theContaminantsResourceHoldsValidProteins() throws Exception {
		SettingsHandler.loadStandardSettings();
		// The contaminants file comes from the test classpath and is read through the stream
		// variant.
		BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/crap.fasta")));
		FastaHandler.openFastaFromStream(br);
		int proteins = 0;
		while (FastaHandler.isReady()) {
			Protein protein = FastaHandler.getNextProtein();
			// Every sequence must give a peptide of positive mass; the protein name is the failure
			// message.
			assertTrue(new Peptide(protein.getSequence()).getRealMass() > 0, protein.getName());
			proteins++;
		}
		FastaHandler.closeFasta();
		assertEquals(3, proteins);
	}
}
