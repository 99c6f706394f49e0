package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import Central.Job;
import Main.Settings;

class JobQueueTest {

	private static List<String> entries(JobQueue queue) {
		List<String> entries = new ArrayList<>();
		for (Job job : queue.jobs) {
			entries.add(job.toEntry());
		}
		return entries;
	}

	@Test
	void jobsAreKeptInTheIniAcrossAReload() {
		JobQueue queue = new JobQueue();
		while (!queue.jobs.isEmpty()) {
			queue.removeJob(0);
		}
		queue.addJob(new Job("a.fasta", "a.mxf", "a.mgf", "a.zhrm"));
		queue.addJob(new Job("b.fasta", "b.mxf", "b.mzML", "b.zhrm"));
		queue.addJob(new Job("c.fasta", "c.mxf", "c.pkl", "c.zhrm"));
		queue.removeJob(1);
		queue.dispose();

		JobQueue reloaded = new JobQueue();
		assertEquals(List.of("a.fasta;a.mxf;a.mgf;a.zhrm", "c.fasta;c.mxf;c.pkl;c.zhrm"), entries(reloaded));
		// the key of the removed last place is gone, so a longer queue leaves nothing behind
		assertEquals("", Settings.getProperty("JOB2"));

		reloaded.removeJob(0);
		reloaded.removeJob(0);
		reloaded.dispose();
		assertEquals(List.of(), entries(new JobQueue()));
	}
}
