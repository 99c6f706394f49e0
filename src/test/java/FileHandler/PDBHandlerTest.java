/*
 * Builds a small PDB structure out of fixed-column HEADER, DBREF and ATOM records and checks that
 * PDBHandler maps a result's linked residues onto the chains of that structure and reports the
 * shortest distance. The structure is read from a local file and also downloaded over HTTP from
 * the address held as PDBURL. The entry text of the distance is parsed back through the
 * constructor of the inner LinkCombination class.
 */
package FileHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import Central.Candidate;
import Central.LinkPositions;
import Central.Result;
import Main.Settings;
import Molecules.Peptide;

class PDBHandlerTest {

	private static String atom(int serial, char altLoc, char chain, int residue, double x, double y, double z) {
		// An ATOM record in the fixed PDB columns: serial number, CA atom, alternate location,
		// LYS, chain, residue number, then x, y and z as %8.3f.
		return String.format("ATOM  %5d  CA %cLYS %c%4d    %8.3f%8.3f%8.3f  1.00  0.00           C%n", serial, altLoc, chain, residue, x, y, z);
	}

	private static String dbref(char chain, int seqBegin, String accession, String idCode, int dbSeqBegin, int dbSeqEnd) {
		// DBREF maps chain residues seqBegin onwards onto UniProt residues dbSeqBegin to dbSeqEnd;
		// for example, chain A 1 to 30 is P12345 11 to 40, so A's residue 11 is P12345's residue
		// 21.
		return String.format("DBREF  XTST %c %4d  %4d  UNP    %-8s %-12s %5d  %5d%n", chain, seqBegin, seqBegin + dbSeqEnd - dbSeqBegin,
				accession, idCode, dbSeqBegin, dbSeqEnd);
	}

	/**
	 * Two copies (chains A and B) of P12345, numbered from its residue 11, and one of Q99999 (chain
	 * C). The second location of C31 must be ignored.
	 */
	private static String structure() {
		// HEADER puts the id code XTST into its fixed columns, and that id code appears in the
		// entries.
		return String.format("HEADER    %-40s%-9s   %4s%n", "MADE-UP TEST STRUCTURE", "01-JAN-00", "XTST")
				+ dbref('A', 1, "P12345", "TEST_HUMAN", 11, 40) + dbref('B', 1, "P12345", "TEST_HUMAN", 11, 40)
				+ dbref('C', 5, "Q99999", "OTHER_HUMAN", 5, 50)
				+ "MODEL        1\n" + atom(1, ' ', 'A', 11, 0, 0, 0) + atom(2, ' ', 'B', 11, 10, 0, 0)
				+ atom(3, 'A', 'C', 31, 13, 4, 0) + atom(4, 'B', 'C', 31, 10, 1, 0) + "ENDMDL\nEND\n";
	}

	/**
	 * K2 of a peptide starting at 20 is residue 21 of P12345, K2 of one starting at 30 residue 31
	 * of Q99999.
	 */
	private static Result result() {
		SettingsHandler.loadStandardSettings();
		// The protein text of pep1 names two proteins, and only P12345 has chains in the
		// structure.
		Peptide pep1 = new Peptide(">sp|P12345|TEST_HUMAN Test protein and >sp|P99999|NONE_HUMAN", "{AKVK}", false, 20, 23);
		Peptide pep2 = new Peptide(">sp|Q99999|OTHER_HUMAN Other protein", "{GKR}", false, 30, 32);
		LinkPositions linkPos = new LinkPositions(98, "K2", "K2", true);
		ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();
		linkPositions.add(linkPos);
		return new Result(new Candidate(pep1, pep2, Settings.getCrosslinker(), false), null, 98, linkPositions, 1, linkPos);
	}

	@Test
	void shortestLinkBetweenTheLinkedResiduesOfAStructureFile(@TempDir Path dir) throws Exception {
		File file = dir.resolve("made.pdb").toFile();
		Files.write(file.toPath(), structure().getBytes(StandardCharsets.US_ASCII));
		PDBHandler pdb = new PDBHandler();
		pdb.loadPDB(file.getPath());

		// A11 to C31 is sqrt(13^2 + 4^2) = 13.6, B11 to C31 is 5.
		PDBHandler.LinkCombination link = pdb.getDistance(result());
		assertEquals(5.0, link.getDistance(), 1e-9);
		// The entry holds the distance, each residue as chain:name and number, and the id code, so
		// the closer copy B is chosen over A.
		assertEquals("5,B:LYS11,C:LYS31,XTST", link.toEntry());
		assertEquals("5 (XTST)", link.toTableEntry());

		// Read back from Result.csv's column.
		PDBHandler.LinkCombination stored = (new PDBHandler()).new LinkCombination(link.toEntry());
		assertEquals(5.0, stored.getDistance(), 1e-9);
		assertEquals("5 (XTST)", stored.toTableEntry());
	}

	@Test
	void downloadReadsFromTheAddressOfTheIni() throws Exception {
		byte[] body = structure().getBytes(StandardCharsets.US_ASCII);
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/pdb/XTST.pdb", exchange -> {
			// The length is announced in advance, and closing the stream ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// updateIni changes a global setting, so the finally block resets PDBURL and stops the
			// server even when an assertion fails.
			Settings.updateIni("PDBURL", "http://localhost:" + server.getAddress().getPort() + "/pdb/");
			PDBHandler pdb = new PDBHandler();
			// The server only answers under /pdb/XTST.pdb, so the spaces around the id code must
			// not reach the requested path.
			pdb.downloadPDB(" XTST ");
			assertEquals(5.0, pdb.getDistance(result()).getDistance(), 1e-9);
		} finally {
			Settings.updateIni("PDBURL", null);
			server.stop(0);
		}
	}
}
