package FileHandler;

import GUI.MessageWindow;

import Molecules.Protein;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the proteins of one FASTA database at a time: a header line starting with '>' and the
 * sequence on the lines up to the next header. The next protein is always read ahead, so isReady
 * tells whether one is left; entries without a sequence are passed over. A file that cannot be
 * read is reported, and reading ends there.
 */
public class FastaHandler {

	/**
	 * The state is static, so the whole program has one database open at a time, and opening
	 * another closes the first.
	 */
	private static BufferedReader reader;
	/** The header line of the entry to read next, null when there is none. */
	private static String header;
	private static Protein next;

	/**
	 * Opens a FASTA file and reads its first protein.
	 */
	public static void openFasta(String file) {
		try {
			openFastaFromStream(new BufferedReader(new FileReader(file)));
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error opening FASTA file " + file, e);
			closeFasta();
		}
	}

	/**
	 * Reads FASTA text from the given reader, e.g. a resource, starting with its first protein.
	 */
	public static void openFastaFromStream(BufferedReader br) {
		// Closes any database still open and drops its read-ahead protein before the new reader
		// takes its place.
		closeFasta();
		reader = br;
		try {
			String line = reader.readLine();
			// Lines before the first header are passed over. Without any header, header stays
			// null, so readNext finds nothing and closes the reader.
			while (line != null && !line.startsWith(">")) {
				line = reader.readLine();
			}
			header = line;
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error reading FASTA file", e);
			closeFasta();
			return;
		}
		readNext();
	}

	/**
	 * Whether another protein is left.
	 */
	public static boolean isReady() {
		return next != null;
	}

	/**
	 * The next protein, or null when none is left. Its name is the whole header line, '>'
	 * included; its sequence the entry's lines without spaces.
	 */
	public static Protein getNextProtein() {
		Protein protein = next;
		if (protein != null) {
			readNext();
		}
		return protein;
	}

	/**
	 * Closes the database; it may be called more than once.
	 */
	public static void closeFasta() {
		next = null;
		header = null;
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// nothing is read from it any more
			}
		}
		reader = null;
	}

	private static void readNext() {
		next = null;
		try {
			// Loops past entries with an empty sequence, so a header followed directly by another
			// header gives no protein.
			while (next == null && header != null) {
				StringBuilder sequence = new StringBuilder();
				String line = reader.readLine();
				while (line != null && !line.startsWith(">")) {
					sequence.append(line.replaceAll("\\s", ""));
					line = reader.readLine();
				}
				if (sequence.length() > 0) {
					next = new Protein(header.trim(), sequence.toString());
				}
				// The line that ended the sequence is the next header, or null at the end of the
				// file, which ends the loop.
				header = line;
			}
		} catch (IOException e) {
			MessageWindow.showErrorDialog("Error reading FASTA file", e);
			next = null;
		}
		// Once nothing is left, the reader is closed at once, so isReady is false and
		// getNextProtein returns null.
		if (next == null) {
			closeFasta();
		}
	}
}
