/*
 * Checks FileHandler's helpers for extensions and paths, and which files the MassFilter and
 * ResultFilter file filters accept.
 */
package FileHandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import Filter.MassFilter;
import Filter.ResultFilter;

class FileHandlerTest {

	@Test
	void extensionIsTakenFromTheFileNameOnly() {
		// The dot in the folder name run.1 is not taken for an extension, so a file name without a
		// dot gives an empty extension and leaves the path unchanged.
		assertEquals("zhrm", FileHandler.getExtension("/data/run.1/sample.zhrm"));
		assertEquals("", FileHandler.getExtension("/data/run.1/sample"));
		assertEquals("/data/run.1/sample", FileHandler.getFileNoExtension("/data/run.1/sample.zhrm"));
		assertEquals("/data/run.1/sample", FileHandler.getFileNoExtension("/data/run.1/sample"));
	}

	@Test
	void filtersShowFoldersAndTheirExtensionsInAnyCase(@org.junit.jupiter.api.io.TempDir File dir) {
		MassFilter mass = new MassFilter();
		// Folders are accepted, and extensions match in any case, as a.MZML shows.
		assertTrue(mass.accept(dir));
		assertTrue(mass.accept(new File(dir, "a.MZML")));
		assertTrue(mass.accept(new File(dir, "a.pkl")));
		assertFalse(mass.accept(new File(dir, "a.fasta")));
		// ResultFilter also accepts an .hrm file.
		assertTrue(new ResultFilter().accept(new File(dir, "old.hrm")));
	}
}
