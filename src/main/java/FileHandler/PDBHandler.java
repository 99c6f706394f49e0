package FileHandler;

import Central.Candidate;
import Central.Core;
import Central.LinkPositions;
import Central.Result;

import GUI.MessageWindow;

import Main.Settings;

import Molecules.Peptide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One protein structure in PDB format, in which cross-links are measured. Of the first model, the
 * C-alpha atom of each residue of the ATOM records is kept (the first one where there are
 * alternative locations; residues with an insertion code are left out).
 * 
 * A protein of a result is found in the structure through the DBREF records: a chain belongs to a
 * protein when the database accession or the database ID code of the chain's DBREF record (such
 * as P02769 or ALBU_BOVIN) is one of the words of the protein's FASTA header. The same record maps
 * the protein position to the residue number: residue = seqBegin + position - dbseqBegin, for
 * positions from dbseqBegin to dbseqEnd. A structure without DBREF records gives no distances.
 */
public class PDBHandler {

	/**
	 * Ini key of the address downloadPDB reads from; the code and ".pdb" are appended to it.
	 */
	private static final String URL_KEY = "PDBURL";
	private static final String DEFAULT_URL = "https://files.rcsb.org/download/";

	private String name = "";
	/**
	 * C-alpha atoms by chain and residue number, e.g. "A:204".
	 */
	private Map<String, CAlpha> atoms = new HashMap<String, CAlpha>();
	private ArrayList<Reference> references = new ArrayList<Reference>();

	/**
	 * Reads a structure file. Its name is the ID code of its HEADER record, else the file name.
	 */
	public void loadPDB(String file) {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			// Without a HEADER ID code, "3v03.pdb" gets the name "3v03".
			read(br, FileHandler.getFileNoExtension(new File(file).getName()));
		} catch (IOException | NumberFormatException e) {
			MessageWindow.showErrorDialog("Error reading PDB file " + file, e);
		}
	}

	/**
	 * Reads the structure of the given code from the address the ini holds under PDBURL (the
	 * public archive when it holds none), to which the code and ".pdb" are appended.
	 */
	public void downloadPDB(String code) {
		code = code.trim();
		String address = Settings.getProperty(URL_KEY);
		if (address.equals("")) {
			address = DEFAULT_URL;
		}
		try {
			URLConnection connection = new URL(address + code + ".pdb").openConnection();
			// In milliseconds. A server that hangs ends as an IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				read(br, code);
			}
		} catch (IOException | NumberFormatException e) {
			MessageWindow.showErrorDialog("Error downloading PDB " + code + " from " + address, e);
		}
	}

	/**
	 * Reads HEADER, DBREF and ATOM records up to the end of the first model.
	 */
	private void read(BufferedReader br, String defaultName) throws IOException {
		name = defaultName;
		String line = br.readLine();
		// Stops at the first ENDMDL; a file without models is read to the end.
		while (line != null && !line.startsWith("ENDMDL")) {
			// The ID code is in columns 63 to 66; a blank code keeps the default name.
			if (line.startsWith("HEADER") && line.length() >= 66 && !line.substring(62, 66).trim().isEmpty()) {
				name = line.substring(62, 66).trim();
			} else if (line.startsWith("DBREF ") && line.length() >= 67) {
				references.add(new Reference(line));
			} else if (line.startsWith("ATOM  ") && line.length() >= 54 && line.substring(12, 16).trim().equals("CA")
					&& line.charAt(26) == ' ') {
				CAlpha atom = new CAlpha(line);
				// The first alternative location is kept.
				atoms.putIfAbsent(atom.chain + ":" + atom.number, atom);
			}
			line = br.readLine();
		}
		// Result.csv separates its columns by ';', and the name is stored in one of them.
		name = name.replace(';', '_');
	}

	/**
	 * The shortest link between the residues of the result's best link position in this
	 * structure, over all chains that hold the two proteins; null when a residue is not found or
	 * the result is a dead-end. Both sites of an intrapeptidal link lie in the first peptide.
	 */
	public LinkCombination getDistance(Result result) {
		Candidate cand = result.getCandidate();
		if (cand.getCrossLinkType() == Candidate.DEADEND) {
			return null;
		}
		LinkPositions linkPos = result.getBestLinkPos();
		Peptide pep1 = cand.getPeptide(true);
		Peptide pep2 = cand.getCrossLinkType() == Candidate.INTRAPEPTIDE ? pep1 : cand.getPeptide(false);
		LinkCombination shortest = null;
		// Every pairing over the chains is measured. On a tie the first one found is kept.
		for (CAlpha atom1 : findResidues(pep1, linkPos.getIntPos1())) {
			for (CAlpha atom2 : findResidues(pep2, linkPos.getIntPos2())) {
				// A residue does not link itself, but may link its copy in another chain.
				if (atom1 == atom2) {
					continue;
				}
				LinkCombination link = new LinkCombination(atom1, atom2);
				if (shortest == null || link.getDistance() < shortest.getDistance()) {
					shortest = link;
				}
			}
		}
		return shortest;
	}

	/**
	 * The C-alpha atoms of the residue at the link position in every chain of the peptide's
	 * proteins (several are joined by " and "). The protein position follows ProteinCrossLinkSite:
	 * a peptide start above 0 is stepped back by one and the link position added.
	 */
	private List<CAlpha> findResidues(Peptide pep, int linkPos) {
		int position = pep.getFrom();
		// A peptide from 10 with link position 3 gives protein position 12.
		if (position > 0) {
			position--;
		}
		position += linkPos;
		List<CAlpha> found = new ArrayList<CAlpha>();
		for (String protein : pep.getProtein().split(" and ")) {
			// ">sp|P02769|ALBU_BOVIN Serum albumin" gives words including "P02769" and
			// "ALBU_BOVIN".
			List<String> words = Arrays.asList(protein.split("[^A-Za-z0-9_]+"));
			for (Reference ref : references) {
				if ((words.contains(ref.accession) || words.contains(ref.idCode)) && position >= ref.dbSeqBegin
						&& position <= ref.dbSeqEnd) {
					// With seqBegin 1 and dbSeqBegin 25, position 228 is residue 204.
					CAlpha atom = atoms.get(ref.chain + ":" + (ref.seqBegin + position - ref.dbSeqBegin));
					// An atom reached through several references or proteins is listed once.
					if (atom != null && !found.contains(atom)) {
						found.add(atom);
					}
				}
			}
		}
		return found;
	}

	/**
	 * A DBREF record: which protein of a sequence database a stretch of a chain is.
	 */
	private static class Reference {
		private char chain;
		private int seqBegin;
		private String accession;
		private String idCode;
		private int dbSeqBegin;
		private int dbSeqEnd;

		private Reference(String line) {
			// Fixed PDB columns, counted from 1: chain 13, seqBegin 15 to 18, accession 34 to 41,
			// ID code 43 to 54, dbSeqBegin 56 to 60, dbSeqEnd 63 to 67.
			chain = line.charAt(12);
			seqBegin = Integer.parseInt(line.substring(14, 18).trim());
			accession = line.substring(33, 41).trim();
			idCode = line.substring(42, 54).trim();
			dbSeqBegin = Integer.parseInt(line.substring(55, 60).trim());
			dbSeqEnd = Integer.parseInt(line.substring(62, 67).trim());
		}
	}

	/**
	 * The C-alpha atom of one residue, from its ATOM record.
	 */
	private static class CAlpha {
		private char chain;
		private int number;
		private String residue;
		private double x, y, z;

		private CAlpha(String line) {
			// Fixed PDB columns, counted from 1: residue name 18 to 20, chain 22, residue number
			// 23 to 26, coordinates 31 to 54 in fields of 8.
			chain = line.charAt(21);
			number = Integer.parseInt(line.substring(22, 26).trim());
			// "LYS" and 204 give "LYS204".
			residue = line.substring(17, 20).trim() + number;
			x = Double.parseDouble(line.substring(30, 38).trim());
			y = Double.parseDouble(line.substring(38, 46).trim());
			z = Double.parseDouble(line.substring(46, 54).trim());
		}

		@Override
		public String toString() {
			return chain + ":" + residue;
		}
	}

	/**
	 * A link between two residues of a structure, with their C-alpha distance in Angstrom.
	 */
	public class LinkCombination {
		private double distance;
		private String site1;
		private String site2;
		private String structure;

		private LinkCombination(CAlpha atom1, CAlpha atom2) {
			distance = Math.sqrt(Math.pow(atom1.x - atom2.x, 2) + Math.pow(atom1.y - atom2.y, 2)
					+ Math.pow(atom1.z - atom2.z, 2));
			site1 = atom1.toString();
			site2 = atom2.toString();
			// Takes the structure's name at the time the link is made.
			structure = name;
		}

		/**
		 * Reads a link back from the text toEntry wrote; other text throws.
		 */
		public LinkCombination(String entry) {
			// The limit of 4 keeps commas in the structure name. Fewer than four fields throws.
			String[] fields = entry.split(",", 4);
			distance = Double.parseDouble(fields[0]);
			site1 = fields[1];
			site2 = fields[2];
			structure = fields[3];
		}

		public double getDistance() {
			return distance;
		}

		/**
		 * Distance, the two residues as chain:residue and the structure's name, separated by
		 * commas, e.g. "12.345,A:LYS204,B:LYS212,3V03".
		 */
		public String toEntry() {
			// Three decimals, so reading an entry back gives the rounded distance.
			return Core.doubleToString(distance, 3) + "," + site1 + "," + site2 + "," + structure;
		}

		/**
		 * Distance with the structure's name, e.g. "12.3 (3V03)".
		 */
		public String toTableEntry() {
			return Core.doubleToString(distance, 1) + " (" + structure + ")";
		}

		@Override
		public String toString() {
			return structure + " " + site1 + " - " + site2 + ": " + Core.doubleToString(distance, 2) + " \u212B";
		}
	}
}
