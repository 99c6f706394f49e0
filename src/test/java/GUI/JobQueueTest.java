/*
 * Tests JobQueue. Its jobs are saved as "fasta;mxf;ms;zhrm" entries, stored in Settings under keys
 * like JOB2, and read back by each new JobQueue. The first test adds jobs and removes one, then
 * disposes the queue. It checks what a fresh queue loads, and that a removed last key is gone. The
 * second writes a two-protein FASTA and one spectrum built from the program's own ion masses. It
 * runs the queue's Task and checks the job's status and the archive it wrote. Each test starts
 * from emptyQueue, because a new queue loads jobs left by earlier runs.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Central.Candidate;
import Central.Ion;
import Central.Job;
import Central.LinkPositions;
import FileHandler.SettingsHandler;
import Main.Settings;
import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Peptide;

class JobQueueTest {

	@TempDir
	Path dir;

	/**
	 * Turns each job into its saved entry string, in queue order.
	 */
	private static List<String> entries(JobQueue queue) {
		List<String> entries = new ArrayList<>();
		for (Job job : queue.jobs) {
			entries.add(job.toEntry());
		}
		return entries;
	}

	private static JobQueue emptyQueue() {
		JobQueue queue = new JobQueue();
		// A new queue loads the jobs stored in Settings, so they are removed one by one.
		while (!queue.jobs.isEmpty()) {
			queue.removeJob(0);
		}
		return queue;
	}

	@Test
	void jobsAreKeptInTheIniAcrossAReload() {
		JobQueue queue = emptyQueue();
		queue.addJob(new Job("a.fasta", "a.mxf", "a.mgf", "a.zhrm"));
		queue.addJob(new Job("b.fasta", "b.mxf", "b.mzML", "b.zhrm"));
		queue.addJob(new Job("c.fasta", "c.mxf", "c.pkl", "c.zhrm"));
		// Removes b; c moves up to place 1.
		queue.removeJob(1);
		// The saved jobs are read back only by the new queue below, after this dispose.
		queue.dispose();

		JobQueue reloaded = new JobQueue();
		assertEquals(List.of("a.fasta;a.mxf;a.mgf;a.zhrm", "c.fasta;c.mxf;c.pkl;c.zhrm"), entries(reloaded));
		// the key of the removed last place is gone, so a longer queue leaves nothing behind
		assertEquals("", Settings.getProperty("JOB2"));

		reloaded.removeJob(0);
		reloaded.removeJob(0);
		reloaded.dispose();
		// After both are removed, a reload finds no job.
		assertEquals(List.of(), entries(new JobQueue()));
	}

	@Test
	void aJobRunsAStandardAnalysisThroughTheQueuesTask() throws Exception {
		SettingsHandler.loadStandardSettings();
		String settings = dir.resolve("s.mxf").toString();
		Settings.save(settings);
		writeLinkedSpectrum(dir);

		JobQueue queue = emptyQueue();
		Path result = dir.resolve("out.zhrm");
		queue.addJob(new Job(dir.resolve("db.fasta").toString(), settings, dir.resolve("ms.mgf").toString(),
				result.toString()));
		// Task is an inner class, tied to this queue's jobs.
		JobQueue.Task task = queue.new Task();
		task.execute();
		// Waits for the task to finish and rethrows any failure it had.
		task.get();
		// Read before removeJob takes the job out of the list.
		String status = queue.jobs.get(0).getStatus();
		queue.removeJob(0);
		queue.dispose();

		assertTrue(status.startsWith("done in "), status);
		assertLinkFound(result);
	}

	/**
	 * Writes db.fasta with two proteins and ms.mgf with one spectrum of them linked at their
	 * lysines by the standard settings' cross-linker, from the program's own masses.
	 */
	static void writeLinkedSpectrum(Path dir) throws IOException {
		// Each protein is a single 9-residue peptide with one lysine: K at place 6 of GSLAEKFLR
		// and at place 4 of TVDKELAGR.
		Files.writeString(dir.resolve("db.fasta"), ">A\nGSLAEKFLR\n>B\nTVDKELAGR\n");
		CrossLinker xl = Settings.getCrosslinker();
		Candidate candidate = new Candidate(new Peptide("A", "{GSLAEKFLR}", false, 1, 9),
				new Peptide("B", "{TVDKELAGR}", false, 1, 9), xl, false);
		LinkPositions linkPos = new LinkPositions(0, "K6", "K4", true);
		// The precursor m/z at charge 2: the candidate's mass plus one more proton, halved.
		StringBuilder mgf = new StringBuilder("BEGIN IONS\nTITLE=linked\nCHARGE=2+\nPEPMASS="
				+ (candidate.getRealMass() + Settings.ProtonRealMass()) / 2 + "\n");
		for (int pep = 1; pep <= 2; pep++) {
			// Ions carrying each linker fragment of that peptide's site, plus null for the ion
			// with no fragment.
			List<CrossLinkFragment> mods = new ArrayList<>(pep == 1 ? xl.getModSite1(true) : xl.getModSite2(true));
			mods.add(null);
			for (char type : "by".toCharArray()) {
				// Cleavage places 1 to 7 of the 9 residues.
				for (int x = 1; x < 8; x++) {
					for (CrossLinkFragment mod : mods) {
						Ion ion = candidate.getIon(type, x, pep == 1, linkPos, 1, mod);
						// Only ions that getIon builds and that have an inner ion are written.
						if (ion != null && ion.getIon() != null) {
							mgf.append(ion.getRealMass()).append(" 100\n");
						}
					}
				}
			}
		}
		// weak peaks between them set the noise level, which the fragments stand well above
		for (int k = 0; k < 70; k++) {
			// 70 peaks of intensity 1, from 100.37 to 100.37 + 27.11 × 69 = 1970.96.
			mgf.append(100.37 + 27.11 * k).append(" 1\n");
		}
		Files.writeString(dir.resolve("ms.mgf"), mgf.append("END IONS\n"));
	}

	/**
	 * The result archive holds the cross-link of writeLinkedSpectrum, linked at the two lysines.
	 */
	static void assertLinkFound(Path result) throws IOException {
		try (ZipFile zip = new ZipFile(result.toFile())) {
			String results = new String(zip.getInputStream(zip.getEntry("Result.csv")).readAllBytes(),
					StandardCharsets.UTF_8);
			// Result.csv lists the positions as K4 then K6, the reverse of the K6, K4 order of
			// writeLinkedSpectrum.
			assertTrue(results.contains("{TVDKELAGR}") && results.contains("{GSLAEKFLR}")
					&& results.contains(";K4;K6;"), results);
		}
	}
}
