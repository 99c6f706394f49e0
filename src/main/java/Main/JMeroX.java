/*
 * Searches mass spectra for cross-linked peptides. Proteins from the bundled /crap.fasta resource
 * (when enabled) and the given FASTA file are digested into peptides, merged by sequence, extended
 * with variable modifications and sorted, and their masses are cached in a second list with the
 * same indices. Each spectrum inside the configured mass range is matched to single peptides or
 * peptide pairs plus the linker, either by precursor mass or, in RISE mode, through the mass pairs
 * that Spectrum.findRiseTrigger reports. Every candidate goes to a thread pool: DataAnalysis
 * scores targets into a synchronized result list, DecoyAnalysis scores decoys, and both feed one
 * DecoyContainer. Once all futures finish, the decoy score distributions give each result a local
 * FDR and per-type score cut-offs, and everything is written through ResultHandler;
 * initiateAnalysis runs these steps in order, and the two printAll methods reuse the preparation
 * to write CSV lists instead.
 */
package Main;

import Central.Candidate;
import Central.Core;
import Central.Decoy;
import Central.DecoyContainer;
import Central.InclusionEntry;
import Central.LinkPositions;
import Central.Result;
import Central.Spectrum;

import FileHandler.FastaHandler;
import FileHandler.FileHandler;
import FileHandler.MassDataHandler;
import FileHandler.ResultHandler;

import Filter.CSVFilter;
import Filter.ResultFilter;

import GUI.JobQueue;
import GUI.MessageWindow;
import GUI.StartFrame;

import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.Molecule;
import Molecules.Peptide;
import Molecules.ProteaseSite;
import Molecules.Protein;
import Molecules.ProteinSite;

import Sorter.SortPeptideSequence;
import Sorter.SortPeptides;
import Sorter.SortSites;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/***
 * 
 * determines identifications of crosslinked peptides in Mass spectra
 * 
 * 
 *
 */
public class JMeroX {

	/**
	 * Scores one target candidate against one spectrum. It lists the allowed link-site placements
	 * for the candidate's cross-link type, lets Core rank them with scoreSitesPairwise, scores
	 * each one with compare and keeps the best. A best score at or above Settings.getScoreCutOff()
	 * becomes a Result entry in resultArrayList, and the best score is handed to
	 * decoyContainer.addData whatever its value. The returned 0.0 carries nothing; callers use the
	 * future only to wait.
	 */
	private class DataAnalysis implements Callable<Double> {

		private final Candidate candidate;
		private final Spectrum spectrum;

		/**
		 * Starts at -100, so at equal chance any score above -100 replaces it; when no link
		 * position exists, this -100 is what decoyContainer.addData receives.
		 */
		private double maxscore = -100;
		private final long start;
		/**
		 * The target number assigned in performAnalysisThreads (candidateCount after its
		 * increment), stored in the Result.
		 */
		private int identifier;
		/**
		 * Progress sink, cast to JobQueue.Task in batch mode and to StartFrame.ProgressBar.Task in
		 * standard mode; in command-line mode it is never touched here.
		 */
		private final SwingWorker<Void, Void> task;
		private final int mode;
		private final int type;

		private DataAnalysis(Candidate candidate, Spectrum spectrum, SwingWorker<Void, Void> task, long start, int mode,
				int type, int identifier) {
			this.candidate = candidate;
			this.spectrum = spectrum;
			this.task = task;
			this.start = start;
			this.identifier = identifier;
			this.mode = mode;
			this.type = type;

		}

		@Override
		public Double call() {

			// Inclusion-list runs skip all scoring and go straight to the final else branch.
			if (type != TYPE_INCLUSION_LIST) {
				ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();

				// Only the INTERPEPTIDE branch reads the second peptide's sequence; the other
				// branches work on pep1 alone.
				Peptide peptide1 = candidate.getPeptide(true);
				Peptide peptide2 = candidate.getPeptide(false);

				String pep1 = peptide1.getSequence();
				String pep2 = peptide2.getSequence();

				CrossLinker linker = candidate.getLinker();
				String xspec1 = linker.getSpecificity1();
				String xspec2 = linker.getSpecificity2();

				// Each task builds its own Core for this candidate and spectrum, so parallel tasks
				// share no Core instance; setIonType is called before any site is scored.
				Core core = new Core(candidate, spectrum);
				core.setIonType();

				switch (candidate.getCrossLinkType()) {
				// Dead-end: one site on pep1, paired with the placeholder "x0". A residue that is
				// allowed by either specificity and is not forbidden qualifies, so a residue found
				// in both specificity strings is added twice; the pass below keeps only its first
				// copy.
				case Candidate.DEADEND:
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
						if (xspec1.contains(pep1.charAt(linkpos1) + "") && !peptide1.isForbidden(linkpos1)) {
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
						}
						if (xspec2.contains(pep1.charAt(linkpos1) + "") && !peptide1.isForbidden(linkpos1)) {
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
						}
					}
					// Walks from the end and removes entry i when an earlier entry has the same
					// first site. Because each residue is added at most twice, each entry has at
					// most one earlier match.
					for (int i = linkPositions.size() - 1; i >= 0; i--) {
						LinkPositions linkPosComp = linkPositions.get(i);
						for (int j = 0; j < i; j++) {
							LinkPositions linkPos = linkPositions.get(j);
							if (linkPosComp.getIntPos1() == linkPos.getIntPos1()) {
								linkPositions.remove(i);
							}
						}
					}
					break;
				// Intrapeptide: ordered pairs of two different non-forbidden residues of pep1, the
				// first allowed by specificity 1 and the second by specificity 2. When both
				// specificities allow the same residues, each pair appears in both orders, e.g.
				// K2/K5 and K5/K2.
				case Candidate.INTRAPEPTIDE:
					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
						for (int linkpos2 = 0; linkpos2 < pep1.length(); linkpos2++) {
							if (xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep1.charAt(linkpos2) + "")
									&& linkpos1 != linkpos2 && !peptide1.isForbidden(linkpos1)
									&& !peptide1.isForbidden(linkpos2)) {
								linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1,
										pep1.charAt(linkpos2) + "" + linkpos2, true));
							}
						}
					}
					// Drops the later of two mirrored pairs, so K5/K2 is removed when K2/K5 came
					// first; a pair whose mirror was never generated is kept.
					for (int i = linkPositions.size() - 1; i >= 0; i--) {
						LinkPositions linkPosComp = linkPositions.get(i);
						for (int j = 0; j < i; j++) {
							LinkPositions linkPos = linkPositions.get(j);
							if (linkPosComp.getIntPos1() == linkPos.getIntPos2()
									&& linkPosComp.getIntPos2() == linkPos.getIntPos1()) {
								linkPositions.remove(i);
							}
						}
					}
					break;
				// Interpeptide: one site on each peptide. The flag is true when pep1's residue
				// fits specificity 1 and pep2's residue fits specificity 2, and false for the
				// reverse orientation; when both orientations fit, the else-if records only the
				// true one. No duplicate pass is needed because each (linkpos1, linkpos2) pair is
				// visited once.
				case Candidate.INTERPEPTIDE:

					for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
						for (int linkpos2 = 0; linkpos2 < pep2.length(); linkpos2++) {
							if (!peptide1.isForbidden(linkpos1) && !peptide2.isForbidden(linkpos2)) {
								if (xspec1.contains(pep1.charAt(linkpos1) + "")
										&& xspec2.contains(pep2.charAt(linkpos2) + "")) {
									linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1,
											pep2.charAt(linkpos2) + "" + linkpos2, true));
								} else if (xspec2.contains(pep1.charAt(linkpos1) + "")
										&& xspec1.contains(pep2.charAt(linkpos2) + "")) {
									linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1,
											pep2.charAt(linkpos2) + "" + linkpos2, false));
								}
							}
						}
					}
					break;
				}

				// bestChance starts at 0 and bestLinkPos at the first entry; with no positions the
				// get below throws, bestLinkPos stays null and maxscore stays at -100.
				LinkPositions bestLinkPos = null;
				int bestChance = 0;
				// Exceptions from pairwise site scoring are swallowed, so scoring goes on with
				// whatever chance values the positions then carry.
				try {
					core.scoreSitesPairwise(linkPositions);
				} catch (Exception e) {

				}
				try {
					bestLinkPos = linkPositions.get(0);
				} catch (IndexOutOfBoundsException e) {

				}

				// Selection rule: a higher chance wins outright, even with a lower score, while an
				// equal chance wins only with a strictly higher score, so ties keep the earlier
				// position. Example: chances 0, 2, 2 with scores 50, 10, 30 pick 50, then 10
				// (higher chance), then 30, ending on the third position with maxscore 30.
				for (int i = 0; i < linkPositions.size(); i++) {

					LinkPositions linkPos = linkPositions.get(i);
					double score = 1;
					// With a score depth of 0 no spectrum comparison runs and every position
					// scores 1, so the choice rests on chance alone.
					if (Settings.getScoreDepth() > 0) {
						score = core.compare(linkPos);
					}
					if (linkPos.getChance() == bestChance) {
						if (score > maxscore) {
							maxscore = score;
							bestLinkPos = linkPos;
							bestChance = linkPos.getChance();
						}
					} else if (linkPos.getChance() > bestChance) {
						maxscore = score;
						bestLinkPos = linkPos;
						bestChance = linkPos.getChance();
					}
					// The stored score is truncated to int, e.g. 37.9 becomes 37; the Result below
					// takes this truncated value from bestLinkPos, while maxscore keeps the
					// double.
					linkPos.setScore((int) score);
					linkPositions.set(i, linkPos);
					// Progress is reported once per scored position; elapsed is measured from the
					// start time of the whole analysis.
					long elapsed = System.currentTimeMillis() - start;
					if (this.mode == MODE_BATCH) {
						((JobQueue.Task) this.task).setText("", elapsed);
						((JobQueue.Task) this.task).setThreadProgress();
					} else if (this.mode == MODE_STANDARD) {
						((StartFrame.ProgressBar.Task) this.task).setText("", elapsed);
						((StartFrame.ProgressBar.Task) this.task).setThreadProgress();

					}
				}

				// Only the best placement is tested against the cut-off, but the Result keeps the
				// full list of scored positions next to the chosen one.
				if (maxscore >= Settings.getScoreCutOff()) {
					System.out.println(Core.getDate() + "Real  candidate identified! Score: " + maxscore + " "
							+ candidate.toString());
					Result res = new Result(candidate, spectrum, bestLinkPos.getScore(), linkPositions, identifier,
							bestLinkPos);
					resultArrayList.add(res.toEntry());
				}

				// Recorded for every target, above or below the cut-off, keyed by spectrum UUID
				// and cross-link type; getDecoyAnalysis later builds the per-type FDR data from
				// these target scores and the decoy scores.
				decoyContainer.addData(maxscore, spectrum.getUUID(), candidate.getCrossLinkType());

			} else {
				// Stored as plain text; the inclusion-list writer in performAnalysisThreads parses
				// it back with Double.parseDouble, and a string that fails to parse is written as
				// mass 0.
				resultArrayList.add(candidate.getRealMass() + "");
			}
			return 0.0;
		}

	}

	/**
	 * Scores one decoy candidate. Positions are built as in DataAnalysis, but there is no chance
	 * ranking: only the highest compare score is kept and handed to decoyContainer.addDecoy.
	 * Nothing is written to resultArrayList, and the run type is ignored.
	 */
	private class DecoyAnalysis implements Callable<Double> {

		private final Candidate candidate;
		private final Spectrum spectrum;

		/**
		 * Starts at 0, unlike DataAnalysis, so a decoy without positions, or with only negative
		 * scores, is recorded as 0.
		 */
		private double maxscore = 0;
		private final SwingWorker<Void, Void> task;
		private final long start;

		private final int mode;

		private DecoyAnalysis(Candidate candidate, Spectrum spectrum, SwingWorker<Void, Void> task, long start,
				int mode) {
			this.candidate = candidate;
			this.spectrum = spectrum;
			this.task = task;
			this.start = start;
			this.mode = mode;
		}

		@Override
		public Double call() {
			ArrayList<LinkPositions> linkPositions = new ArrayList<LinkPositions>();

			Peptide peptide1 = candidate.getPeptide(true);
			Peptide peptide2 = candidate.getPeptide(false);

			String pep1 = peptide1.getSequence();
			String pep2 = peptide2.getSequence();

			CrossLinker linker = candidate.getLinker();
			String xspec1 = linker.getSpecificity1();
			String xspec2 = linker.getSpecificity2();

			Core core = new Core(candidate, spectrum);
			core.setIonType();

			// Same enumeration and duplicate removal as DataAnalysis.call; keeping the two
			// identical keeps target and decoy scores comparable.
			switch (candidate.getCrossLinkType()) {
			case Candidate.DEADEND:
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
					if (xspec1.contains(pep1.charAt(linkpos1) + "") && !peptide1.isForbidden(linkpos1)) {
						linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
					}
					if (xspec2.contains(pep1.charAt(linkpos1) + "") && !peptide1.isForbidden(linkpos1)) {
						linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1, "x0", true));
					}
				}
				for (int i = linkPositions.size() - 1; i >= 0; i--) {
					LinkPositions linkPosComp = linkPositions.get(i);
					for (int j = 0; j < i; j++) {
						LinkPositions linkPos = linkPositions.get(j);
						if (linkPosComp.getIntPos1() == linkPos.getIntPos1()) {
							linkPositions.remove(i);
						}
					}
				}
				break;
			case Candidate.INTRAPEPTIDE:
				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
					for (int linkpos2 = 0; linkpos2 < pep1.length(); linkpos2++) {
						if (xspec1.contains(pep1.charAt(linkpos1) + "") && xspec2.contains(pep1.charAt(linkpos2) + "")
								&& linkpos1 != linkpos2 && !peptide1.isForbidden(linkpos1)
								&& !peptide1.isForbidden(linkpos2)) {
							linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1,
									pep1.charAt(linkpos2) + "" + linkpos2, true));
						}
					}
				}
				for (int i = linkPositions.size() - 1; i >= 0; i--) {
					LinkPositions linkPosComp = linkPositions.get(i);
					for (int j = 0; j < i; j++) {
						LinkPositions linkPos = linkPositions.get(j);
						if (linkPosComp.getIntPos1() == linkPos.getIntPos2()
								&& linkPosComp.getIntPos2() == linkPos.getIntPos1()) {
							linkPositions.remove(i);
						}
					}
				}
				break;
			case Candidate.INTERPEPTIDE:

				for (int linkpos1 = 0; linkpos1 < pep1.length(); linkpos1++) {
					for (int linkpos2 = 0; linkpos2 < pep2.length(); linkpos2++) {
						if (!peptide1.isForbidden(linkpos1) && !peptide2.isForbidden(linkpos2)) {
							if (xspec1.contains(pep1.charAt(linkpos1) + "")
									&& xspec2.contains(pep2.charAt(linkpos2) + "")) {
								linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1,
										pep2.charAt(linkpos2) + "" + linkpos2, true));
							} else if (xspec2.contains(pep1.charAt(linkpos1) + "")
									&& xspec1.contains(pep2.charAt(linkpos2) + "")) {
								linkPositions.add(new LinkPositions(0, pep1.charAt(linkpos1) + "" + linkpos1,
										pep2.charAt(linkpos2) + "" + linkpos2, false));
							}
						}
					}
				}
				break;
			}

			// There is no scoreSitesPairwise call here, so positions carry no ranking and the
			// maximum over all scores is taken.
			for (int i = 0; i < linkPositions.size(); i++) {

				LinkPositions linkPos = linkPositions.get(i);
				double score = 1;
				if (Settings.getScoreDepth() > 0) {
					score = core.compare(linkPos);
				}
				maxscore = Math.max(score, maxscore);
				long elapsed = System.currentTimeMillis() - start;
				if (this.mode == MODE_BATCH) {
					((JobQueue.Task) this.task).setText("", elapsed);
					((JobQueue.Task) this.task).setThreadProgress();
				} else if (this.mode == MODE_STANDARD) {
					((StartFrame.ProgressBar.Task) this.task).setText("", elapsed);
					((StartFrame.ProgressBar.Task) this.task).setThreadProgress();

				}
			}
			decoyContainer.addDecoy(maxscore, spectrum.getUUID(), candidate.getCrossLinkType());

			return 0.0;
		}

	}

	/**
	 * Static, so every instance shares it: the base path without extension from which
	 * initiateResultFile forms <dir>.zhrm. Each constructor overwrites it.
	 */
	private static String dir = "C:/";
	/**
	 * Peptides of the current run: replaced at the start of each preparation, then merged,
	 * extended by modify and sorted. Only after that sort do its indices match
	 * peptideMassArrayList.
	 */
	private ArrayList<Peptide> peptideArrayList = new ArrayList<>();

	/**
	 * Cached masses in the same order as peptideArrayList, rebuilt in initiateAnalysis right after
	 * sorting; the two-peptide search reads masses here and the peptide at the same index from the
	 * other list.
	 */
	private ArrayList<Double> peptideMassArrayList = new ArrayList<>();

	/**
	 * Synchronized because analysis workers add to it from pool threads. It holds Result.toEntry
	 * strings in standard runs and plain mass strings in inclusion-list runs.
	 */
	private List<String> resultArrayList = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Lines for the run report; saved with ResultHandler.saveReport in standard runs and cleared
	 * at the end of performAnalysisThreads.
	 */
	private ArrayList<String> report = new ArrayList<>();
	/**
	 * One entry per digested target protein (decoy proteins are never added); reset in
	 * initiateAnalysis and saved only in standard runs.
	 */
	private ArrayList<String> proteinLengths = new ArrayList<>();
	private String path = "C:/";

	private ExecutorService executor;
	/**
	 * Volatile, so a call to terminateAnalysis from another thread is seen by the running loops.
	 * It is also set when the constructor's result-file dialog is cancelled or when a FASTA read
	 * yields a null protein.
	 */
	private volatile boolean isTerminated = false;
	/**
	 * Collects best target scores (addData) and best decoy scores (addDecoy) from the workers;
	 * clearDecoy replaces it at the start of each analysis.
	 */
	private DecoyContainer decoyContainer = new DecoyContainer();

	/**
	 * One of the MODE_ constants; it decides which task class the progress updates are cast to.
	 */
	private final int mode;
	public static final int MODE_STANDARD = 0;
	public static final int MODE_BATCH = 1;
	public static final int MODE_COMMANDLINE = 2;

	/**
	 * TYPE_STANDARD scores candidates and saves results to the .zhrm file; TYPE_INCLUSION_LIST
	 * only gathers candidate masses and writes a CSV list.
	 */
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCLUSION_LIST = 1;

	private final String massFile;
	private final String fastaFile;
	private final String settingsFile;
	/**
	 * Stays null only when the first constructor skipped result-file setup (no mass file, or lists
	 * true); initiateAnalysis refuses a standard run in that case.
	 */
	private String resultFile;
	/**
	 * Opened for each search in performAnalysisThreads and closed there on every normal ending.
	 */
	private MassDataHandler msHandler;

	/**
	 * Writes a CSV of every possible cross-linked pair in the database, without looking at any
	 * spectra. After the save dialog it repeats the analysis preparation (settings, optional
	 * /crap.fasta, FASTA digestion, modifications, sort). It then pairs each non-decoy peptide
	 * with itself and every later one: once with the light linker and, for an isotopically coded
	 * linker, once more with the heavy one. Returns true once a path was chosen and false if the
	 * dialog was cancelled; progress always goes to a StartFrame.ProgressBar.Task.
	 */
	public boolean printAllCandidates(SwingWorker<Void, Void> task, int type) {

		CSVFilter csvFilter = new CSVFilter();
		JFileChooser fc = new JFileChooser(this.fastaFile);
		fc.setFileFilter(csvFilter);
		int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String inclusionListFile = fc.getSelectedFile().getAbsolutePath();
			// The last four characters, lower-cased, decide whether ".csv" is appended: "list.CSV"
			// is kept, while "list" becomes "list.csv".
			String extension = inclusionListFile.substring(inclusionListFile.length() - 4, inclusionListFile.length())
					.toLowerCase();

			if (!extension.equals(".csv")) {
				inclusionListFile += ".csv";
			}

			File f = new File(inclusionListFile);

			// Created ahead of time; the FileWriter below truncates the file in any case.
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			this.resultArrayList.clear();
			this.peptideArrayList.clear();
			System.out.println(Core.getDate() + "generating inclusion List");
			// Settings are reloaded on every call, so edits to the settings file between runs take
			// effect.
			Settings.load(this.settingsFile);

			System.out.println(Core.getDate() + "in-silico digestion ");
			((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);

			this.peptideArrayList = new ArrayList<Peptide>();
			boolean performDecoy = Settings.getPerformDecoy();

			// The /crap.fasta proteins are digested first, and their count is passed on so the
			// progress numbering continues.
			int proteinCount = 0;
			if (Settings.getIncludeCrap()) {

				proteinCount = includeCrapDatabase(task, mode, performDecoy);
			}

			digestProteins(task, mode, this.fastaFile, performDecoy, proteinCount);

			System.out.println(this.peptideArrayList.size() + " generated Peptides.");
			System.out.println(Core.getDate() + "modifications");

			((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);
			// modify runs after the duplicate merge inside digestProteins, so modified copies
			// inherit the merged protein text.
			modify();
			System.out.println(Core.getDate() + this.peptideArrayList.size() + " Peptides overall.");

			Collections.sort(this.peptideArrayList, new SortPeptides());

			((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);

			ArrayList<InclusionEntry> entries = new ArrayList<>();

			PrintWriter pw = null;
			try {
				Writer fw = new FileWriter(inclusionListFile);
				Writer bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);
				int progress = 0;
				// An empty list gives Infinity here, but the loop then never runs. Example: 200
				// peptides give 0.5 per peptide, so the bar moves to 1 at i = 2.
				double percentPerPeptide = 100.0 / this.peptideArrayList.size();

				CrossLinker lightXl = Settings.getCrosslinker();
				// Both linker variants are built even when the linker is not isotopically coded;
				// the heavy one is used only when isIsotopicallyCoded holds.
				CrossLinker heavyXl = CrossLinker.copy(lightXl);
				heavyXl.setLight(false);
				// Pair mass used below: pep1 mass + pep2 mass + linker mass minus two proton
				// masses.
				double xlMassLight = lightXl.getRealMass(true) - 2 * Settings.ProtonRealMass();
				double xlMassHeavy = heavyXl.getRealMass(false) - 2 * Settings.ProtonRealMass();

				if (type == TYPE_STANDARD) {
					// TYPE_STANDARD writes rows of "mass, 2-zmax"; TYPE_INCLUSION_LIST writes the
					// Peptide list header and then one candidate.toListEntry() row per pair.
					pw.println("M,z range");
				} else if (type == TYPE_INCLUSION_LIST) {
					pw.println(Peptide.toListHeader());
				}

				// isTerminated is checked once per first peptide, so an abort leaves a partial
				// file that is still closed below.
				for (int i = 0; i < this.peptideArrayList.size() && !this.isTerminated; i++) {
					int prog = (int) (i * percentPerPeptide);
					if (prog > progress) {
						((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);

						progress = prog;
					}

					Peptide pep1 = this.peptideArrayList.get(i);
					double pepMass1 = pep1.getRealMass();

					// j starts at i, so each unordered pair is written once and a peptide may pair
					// with itself.
					for (int j = i; j < this.peptideArrayList.size(); j++) {
						Peptide pep2 = this.peptideArrayList.get(j);
						Candidate candidate = new Candidate(pep1, pep2, lightXl, true);

						// A pair is left out if either of its peptides is a decoy.
						if (candidate.isValidCandidate() && !pep1.getDecoy() && !pep2.getDecoy()) {

							double mass = pepMass1 + pep2.getRealMass() + xlMassLight;
							if (type == TYPE_STANDARD) {
								// The charge range runs from 2 up to max(4, mass/1000 + 2),
								// truncated: 3456.8 gives 5.46, so "2-5", while 1500 gives 3.5, so
								// "2-4".
								InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2,
										(int) Math.max(4.0, mass / 1000.0 + 2.0));

								boolean found = false;

								// Linear search over all written entries with exact equality on
								// the stored mass, so two pairs with the same rounded mass produce
								// one row; the cost grows with the square of the row count.
								for (int a = 0; a < entries.size(); a++) {
									if (entries.get(a).getMass() == entry.getMass()) {
										found = true;
										break;
									}
								}

								if (!found) {
									entries.add(entry);
									pw.println(Core.doubleCutDigits(mass, 4) + ", 2-"
											+ (int) Math.max(4.0, mass / 1000.0 + 2.0));
								}
							}
							// Inclusion-list rows are not deduplicated; each valid pair gets its
							// own line.
							if (type == TYPE_INCLUSION_LIST) {
								pw.println(candidate.toListEntry());
							}

						}
					}
					// The heavy pass is only for an isotopically coded linker, as in the analysis.
					for (int j = i; j < this.peptideArrayList.size() && heavyXl.isIsotopicallyCoded(); j++) {
						Peptide pep2 = this.peptideArrayList.get(j);
						Candidate candidate = new Candidate(pep1, pep2, heavyXl, true);

						if (candidate.isValidCandidate() && !pep1.getDecoy() && !pep2.getDecoy()) {

							double mass = pepMass1 + pep2.getRealMass() + xlMassHeavy;

							if (type == TYPE_STANDARD) {
								InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2,
										(int) Math.max(4.0, mass / 1000.0 + 2.0));

								boolean found = false;

								for (int a = 0; a < entries.size(); a++) {
									if (entries.get(a).getMass() == entry.getMass()) {
										found = true;
										break;
									}
								}

								if (!found) {
									entries.add(entry);
									pw.println(Core.doubleCutDigits(mass, 4) + ", 2-"
											+ (int) Math.max(4.0, mass / 1000.0 + 2.0));
								}
							}
							if (type == TYPE_INCLUSION_LIST) {
								pw.println(candidate.toListEntry());
							}

						}
					}
				}
				// Closing flushes the buffered rows to the file.
				if (pw != null) {
					pw.close();
				}

			} catch (IOException e) {
				MessageWindow.showMessageDialog("Error initiating inclusion list File. " + e, "Error", JOptionPane.ERROR_MESSAGE);
			}
			((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);

			// True whenever a path was chosen, including when the writer failed and an error
			// dialog was shown.
			return true;
		}
		return false;

	}

	/**
	 * Writes a CSV of single peptides rather than pairs, after the same preparation as
	 * printAllCandidates. TYPE_STANDARD rows hold each non-decoy peptide's mass with a charge
	 * range, deduplicated by rounded mass; TYPE_INCLUSION_LIST rows come from Peptide.toList().
	 * Return values follow printAllCandidates.
	 */
	public boolean printAllPeptides(SwingWorker<Void, Void> task, int type) {

		CSVFilter csvFilter = new CSVFilter();
		JFileChooser fc = new JFileChooser(this.fastaFile);
		fc.setFileFilter(csvFilter);
		int returnVal = fc.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String inclusionListFile = fc.getSelectedFile().getAbsolutePath();
			String extension = inclusionListFile.substring(inclusionListFile.length() - 4, inclusionListFile.length())
					.toLowerCase();

			if (!extension.equals(".csv")) {
				inclusionListFile += ".csv";
			}

			File f = new File(inclusionListFile);

			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			this.resultArrayList.clear();
			this.peptideArrayList.clear();

			System.out.println("generating inclusion List");
			Settings.load(this.settingsFile);

			System.out.println(Core.getDate() + "in-silico digestion ");
			((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);

			this.peptideArrayList = new ArrayList<Peptide>();
			boolean performDecoy = Settings.getPerformDecoy();

			int proteinCount = 0;
			if (Settings.getIncludeCrap()) {

				proteinCount = includeCrapDatabase(task, mode, performDecoy);
			}

			digestProteins(task, mode, this.fastaFile, performDecoy, proteinCount);

			System.out.println(this.peptideArrayList.size() + " generated peptides.");
			System.out.println(Core.getDate() + "modifications");

			((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);
			modify();
			System.out.println(Core.getDate() + this.peptideArrayList.size() + " peptides overall.");

			((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);

			ArrayList<InclusionEntry> entries = new ArrayList<>();

			Collections.sort(this.peptideArrayList, new SortPeptides());

			PrintWriter pw = null;
			try {
				Writer fw = new FileWriter(inclusionListFile);
				Writer bw = new BufferedWriter(fw);
				pw = new PrintWriter(bw);
				if (type == TYPE_STANDARD) {
					pw.println("M,z range");
				} else if (type == TYPE_INCLUSION_LIST) {
					pw.println(Peptide.toListHeader());
				}

				int progress = 0;
				double percentPerPeptide = 100.0 / this.peptideArrayList.size();

				for (int i = 0; i < this.peptideArrayList.size() && !this.isTerminated; i++) {
					int prog = (int) (i * percentPerPeptide);
					if (prog > progress) {
						((StartFrame.ProgressBar.Task) task).setProgressOverride(prog);

						progress = prog;
					}

					Peptide pep1 = this.peptideArrayList.get(i);
					// Decoy peptides from the rearranged proteins are left out of the list.
					if (!pep1.getDecoy()) {

						double mass = pep1.getRealMass();

						if (type == TYPE_STANDARD) {
							InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2,
									(int) Math.max(4.0, mass / 1000.0 + 2.0));

							boolean found = false;

							for (int a = 0; a < entries.size(); a++) {
								if (entries.get(a).getMass() == entry.getMass()) {
									found = true;
									break;
								}
							}

							if (!found) {
								entries.add(entry);
								pw.println(Core.doubleCutDigits(mass, 4) + ", 2-"
										+ (int) Math.max(4.0, mass / 1000.0 + 2.0));
							}
						}
						if (type == TYPE_INCLUSION_LIST) {
							pw.println(pep1.toList());
						}

					}

				}
				if (pw != null) {
					pw.close();
				}
			} catch (IOException e) {
				MessageWindow.showMessageDialog("Error initiating inclusion list file. " + e, "Error", JOptionPane.ERROR_MESSAGE);
			}

			((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);

			return true;
		}
		return false;
	}

	/**
	 * Runs one full search. It writes system details to the report, prepares the peptides
	 * (settings, optional /crap.fasta, FASTA digestion, modifications, sort, mass cache) and calls
	 * performAnalysisThreads. Returns true when aborted before starting, when the search returned
	 * false or when it threw; returns false when the search returned true, or when a standard run
	 * has no result file.
	 */
	public boolean initiateAnalysis(SwingWorker<Void, Void> task, int type) {
		if (this.isTerminated) {
			MessageWindow.showMessageDialog("Analysis aborted by User.", "Analysis aborted!", JOptionPane.ERROR_MESSAGE);
			return true;
		}

		long start = System.currentTimeMillis();

		this.resultArrayList.clear();
		this.peptideArrayList.clear();

		System.out.println(Core.getDate() + "loading MS-File: " + this.massFile);
		System.out.println(Core.getDate() + "loading Fasta-File: " + this.fastaFile);
		System.out.println(Core.getDate() + "loading Properties-File: " + this.settingsFile);
		System.out.println(Core.getDate() + "saving to Result-File: " + this.resultFile);

		this.report.add("System information:");
		this.report.add("\tOperating system: " + System.getProperty("os.name"));
		this.report.add("\tAvailable cores: " + Runtime.getRuntime().availableProcessors());
		this.report.add("\tFree memory (bytes): " + Runtime.getRuntime().freeMemory());
		this.report.add("\tMaximum memory attempted to be used by JVM: " + Runtime.getRuntime().maxMemory());
		this.report.add("\tTotal memory available to JVM: " + Runtime.getRuntime().totalMemory());

		this.report.add(Core.getDate() + "loading MS-File: " + this.massFile);
		this.report.add(Core.getDate() + "loading Fasta-File: " + this.fastaFile);
		this.report.add(Core.getDate() + "loading Properties-File: " + this.settingsFile);
		this.report.add(Core.getDate() + "saving to Result-File: " + this.resultFile);

		// A fresh container keeps the scores of an earlier run on this instance out of the new
		// FDR.
		clearDecoy();

		// Standard runs need a result file; inclusion-list runs proceed without one.
		if (this.resultFile != null || type != TYPE_STANDARD) {
			if (type == TYPE_STANDARD) {
				// The zip stream stays open for the whole run. Later saves (protein lengths,
				// spectra, report, results) write into it, and it is closed at the end of
				// performAnalysisThreads or in the catch below.
				ResultHandler.startZipStream(this.resultFile);
			}

			Settings.load(this.settingsFile);

			System.out.println(Core.getDate() + "in-silico digestion ");
			if (this.mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("in-silico proteolysis", 0);
			} else if (this.mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("in-silico proteolysis", 0);
			}
			this.report.add(Core.getDate() + " started in-silico analysis");
			// New lists for each run; proteinLengths is reset only here, not in the printAll
			// methods.
			this.peptideArrayList = new ArrayList<Peptide>();
			this.proteinLengths = new ArrayList<String>();
			boolean performDecoy = Settings.getPerformDecoy();

			int proteinCount = 0;
			if (Settings.getIncludeCrap()) {

				proteinCount = includeCrapDatabase(task, mode, performDecoy);
			}

			digestProteins(task, mode, this.fastaFile, performDecoy, proteinCount);
			if (type == TYPE_STANDARD) {
				ResultHandler.saveProteinLengths(this.proteinLengths);
			}

			System.out.println(this.peptideArrayList.size() + " generated peptides in "
					+ (System.currentTimeMillis() - start) + "ms.");
			this.report.add(Core.getDate() + " " + this.peptideArrayList.size() + " generated peptides in "
					+ (System.currentTimeMillis() - start) + "ms.");
			System.out.println(Core.getDate() + "modifications");
			if (this.mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("modification of peptides", 0);
			} else if (this.mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("modification of peptides", 0);
			}
			modify();

			this.report.add(Core.getDate() + "modification of peptides. " + this.peptideArrayList.size()
					+ " peptides overall");
			System.out.println(Core.getDate() + this.peptideArrayList.size() + " peptides overall.");
			System.out.println(Core.getDate() + "sorting peptides");
			// minMass, maxMass and the early stops in the search take the first entry as lightest
			// and the last as heaviest, so this sort has to come before the mass cache is built.
			Collections.sort(this.peptideArrayList, new SortPeptides());

			this.report.add(Core.getDate() + "peptides sorted.");
			// Rebuilt after sorting, so index i names the same peptide in both lists.
			this.peptideMassArrayList.clear();
			for (int i = 0; i < this.peptideArrayList.size(); i++) {
				this.peptideMassArrayList.add(this.peptideArrayList.get(i).getRealMass());
			}

			System.out
					.println(Core.getDate() + "____________________________________________");
			System.out
					.println(Core.getDate() + "********************************************");
			System.out
					.println(Core.getDate() + "*************  Start Analysis  *************");
			System.out
					.println(Core.getDate() + "********************************************");
			System.out
					.println(Core.getDate() + "____________________________________________");
			try {
				// The result is inverted: a search that returns true (a finished standard run or a
				// saved list) makes this method return false.
				if (performAnalysisThreads(this.massFile, task, type, start)) {
					return false;
				} else {
					return true;
				}
			} catch (Exception e) {
				// Any exception from the search lands here, including the one an empty peptide
				// list causes; the zip stream is closed before the details are printed.
				MessageWindow.showErrorDialog("Error during analysis (performAnalysisThread)\n " + e.getLocalizedMessage(), e);
				ResultHandler.closeZipStream();
				System.out.println(e);

				int exCount = 0;

				// Prints each cause in the chain after the exception itself.
				for (Throwable ex = e.getCause(); ex != null && exCount < 100; ex = ex.getCause()) {
					System.out.println(ex.toString());
				}

			}
		} else {
			// Reached only for TYPE_STANDARD without a result file.
			this.report.add("Aborted: Result file location unknown");
			MessageWindow.showMessageDialog("Analysis aborted!", "Don\u00b4t know where to save the result!", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Formats a duration in milliseconds as hh:mm:ss, with each part at least two digits; hours do
	 * not wrap at 24, and leftover milliseconds are dropped. Example: 3723999 ms gives hh 1, mm
	 * 123999 / 60000 = 2 and ss 3999 / 1000 = 3, so "01:02:03".
	 */
	public static String longToTime(long duration) {
		String hString;
		int hh = (int) duration / 3600000;
		if (hh < 10) {
			hString = "0" + hh;
		} else {
			hString = hh + "";
		}
		String mString;
		int mm = (int) ((duration - hh * 3600000) / 60000);
		if (mm < 10) {
			mString = "0" + mm;
		} else {
			mString = mm + "";
		}
		String sString;
		int ss = (int) ((duration - hh * 3600000 - mm * 60000) / 1000);
		if (ss < 10) {
			sString = "0" + ss;
		} else {
			sString = ss + "";
		}

		return hString + ":" + mString + ":" + sString;
	}

	/**
	 * Sets up a run from a mass file. Unless lists is true, dir becomes the mass-file path without
	 * its extension, path becomes its folder, and initiateResultFile proposes <dir>.zhrm. If the
	 * user cancels there, isTerminated is set so that initiateAnalysis stops at once; with lists
	 * true or no mass file, resultFile stays null.
	 */
	public JMeroX(int mode, String massFile, String fastaFile, String settingsFile, boolean lists) {
		this.mode = mode;
		this.massFile = massFile;
		this.fastaFile = fastaFile;
		this.settingsFile = settingsFile;
		if (massFile != null && !lists) {

			// The two setDir calls run in order: the first stores the full path, and the second
			// reads it back through getDir and strips the extension.
			setDir(new File(massFile).getPath());
			this.path = new File(massFile).getParent();
			setDir(FileHandler.getFileNoExtension(getDir()));

			if (initiateResultFile() == null) {
				this.isTerminated = true;
			}
		}
	}

	/**
	 * Sets up a run with a given output file and no dialog; dir is derived from the output path
	 * instead of the mass file.
	 */
	public JMeroX(int mode, String massFile, String fastaFile, String settingsFile, String outputFile) {
		this.mode = mode;
		this.massFile = massFile;
		this.fastaFile = fastaFile;
		this.settingsFile = settingsFile;
		this.resultFile = outputFile;

		setDir(new File(outputFile).getPath());
		this.path = new File(outputFile).getParent();
		setDir(FileHandler.getFileNoExtension(getDir()));

	}

	private void clearDecoy() {
		this.decoyContainer = new DecoyContainer();
	}

	/**
	 * The flag stops the spectrum loop and the inclusion-list loops; queued tasks finish, and the
	 * spectrum loop's end shuts the executor down once all its futures are done.
	 */
	public void terminateAnalysis() {
		this.isTerminated = true;
	}

	/**
	 * Runs the spectrum search. It returns true only when a standard run finished without
	 * termination and saved its results, or when an inclusion-list CSV was written without
	 * termination. It builds the pool, estimates the candidate count for progress text, streams
	 * spectra from the mass file and submits one task per candidate. It then waits for every
	 * future and applies the decoy-based FDR.
	 */
	private boolean performAnalysisThreads(String massFile, SwingWorker<Void, Void> task, int type, long start) {
		int processors = Runtime.getRuntime().availableProcessors();

		// CallerRunsPolicy makes the spectrum loop run a task itself whenever the bounded queue is
		// full, which slows candidate generation instead of rejecting work. Background mode uses
		// one worker and a one-slot queue; otherwise 8 cores give 8 workers and 24 queue slots.
		if (Settings.getRunInBackground()) {
			this.executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(1, true),
					new ThreadPoolExecutor.CallerRunsPolicy());
		} else {
			this.executor = new ThreadPoolExecutor(processors, processors, 1, TimeUnit.MINUTES,
					new ArrayBlockingQueue<Runnable>(processors * 3, true), new ThreadPoolExecutor.CallerRunsPolicy());
		}
		// All futures are kept, so the loops after the search can wait for every task before
		// scores are read.
		List<Future<Double>> dataList = new ArrayList<>();
		List<Future<Double>> decoyList = new ArrayList<>();

		System.out.println(Core.getDate() + "Open MS-Data file: ");
		this.msHandler = new MassDataHandler(massFile);

		int candidateCount = 0;
		// The total number of spectra, used only for the percentage in the log line.
		int specMax = MassDataHandler.countSpectra(massFile);
		int specCount = 0;

		CrossLinker xl = Settings.getCrosslinker();
		CrossLinker heavyXl = null;

		// Only a coded linker gets a heavy copy; otherwise heavyXl stays null and the search makes
		// a single light pass, so heavyXl is never selected.
		if (xl.isIsotopicallyCoded()) {
			xl.setLight(true);
			heavyXl = CrossLinker.copy(xl);
			heavyXl.setLight(false);
		}

		boolean isLight = true;

		String spec1 = xl.getSpecificity1();
		String spec2 = xl.getSpecificity2();

		long possibleCand = 0;
		// The count serves only for progress text and the report. Above 5000 peptides an estimate
		// replaces the pairwise count: c1 and c2 count (peptide, specificity letter) hits, decoys
		// included, and their product is rounded down to thousands, e.g. 12345 × 6789 = 83810205
		// becomes 83810000.
		if (this.peptideArrayList.size() > 5000) {
			long c1 = 0;
			long c2 = 0;
			for (int i = 0; i < this.peptideArrayList.size(); i++) {

				Peptide peptide1 = this.peptideArrayList.get(i);
				String pep1 = peptide1.getSequence();

				for (int k = 0; k < spec1.length(); k++) {
					if (pep1.contains(String.valueOf(spec1.charAt(k)))) {
						c1++;
					}
				}
				for (int k = 0; k < spec2.length(); k++) {
					if (pep1.contains(String.valueOf(spec2.charAt(k)))) {
						c2++;
					}
				}
			}
			possibleCand = c1 * c2 / 1000;
			possibleCand *= 1000;
			System.out.println(Core.getDate() + "estimated " + Long.toString(possibleCand) + " possible candidates");

			this.report.add(Core.getDate() + "estimated " + Long.toString(possibleCand) + " possible candidates.");
		} else {
			// Exact count for small lists: for each non-decoy pair i ≤ j, every pair of
			// specificity letters that fits either orientation adds one, so one peptide pair can
			// count several times.
			for (int i = 0; i < this.peptideArrayList.size(); i++) {

				Peptide peptide1 = this.peptideArrayList.get(i);

				for (int j = i; j < this.peptideArrayList.size(); j++) {
					Peptide peptide2 = this.peptideArrayList.get(j);

					String pep1 = peptide1.getSequence();
					String pep2 = peptide2.getSequence();
					if (!peptide1.getDecoy() && !peptide2.getDecoy()) {

						for (int k = 0; k < spec1.length(); k++) {
							for (int l = 0; l < spec2.length(); l++) {
								if ((pep1.contains(String.valueOf(spec1.charAt(k)))
										&& pep2.contains(String.valueOf(spec2.charAt(l))))
										|| (pep2.contains(String.valueOf(spec1.charAt(k)))
												&& pep1.contains(String.valueOf(spec2.charAt(l))))) {
									possibleCand++;
								}
							}
						}
					}
				}
			}
			System.out.println(
					Core.getDate() + "determined " + Long.toString(possibleCand) + " possible candidates");

			this.report.add(Core.getDate() + "determined " + Long.toString(possibleCand) + " possible candidates");
		}
		// Precursor tolerance in ppm; every match below tests |expected − precMass| / precMass
		// against it.
		double usedPrecision = Settings.getPrecisionMS();

		double isotopicDist = Settings.getIsotopicDist();
		int isotopicDev = Settings.getIsotopicDev();

		// Bounds for the partner mass in the two-peptide search, taken from the ends of the sorted
		// list; an empty list throws here, and the catch in initiateAnalysis reports it.
		double minMass = this.peptideArrayList.get(0).getRealMass();
		double maxMass = Core.lastElement(this.peptideArrayList).getRealMass();

		this.report.add(Core.getDate() + "Opened result file");

		int spectraWithPair = 0;

		ArrayList<Molecule> deadEndMolecules = Settings.getDeadEndMolecule();

		int maxFalse = Settings.getMaxFalse();

		// The loop ends when the file is exhausted or terminateAnalysis is called; tasks already
		// submitted still run and are awaited below.
		while (this.msHandler.isReady() && !this.isTerminated) {
			Spectrum spec = this.msHandler.getNextSpectrum();

			if (spec != null) {

				System.out.println(Core.getDate() + 100 * specCount / specMax + "% - Spec: " + spec.toString());

				// Precursors outside the open interval (MinMass, MaxMass) are skipped and do not
				// count toward specCount.
				if (spec.getRealMass() < Settings.getMaxMass() && spec.getRealMass() > Settings.getMinMass()) {
					boolean decoy = true;
					specCount++;
					long elapsed = System.currentTimeMillis() - start;

					if (this.mode == MODE_BATCH) {
						((JobQueue.Task) task).setSpectraCount(specCount);
						((JobQueue.Task) task).setThreadProgress();
						((JobQueue.Task) task).setText(specCount + " of " + specMax + " spectra compared to\n"
								+ Long.toString(possibleCand) + " theoretical candidates.\n" + candidateCount
								+ " possible cross-links identified.", elapsed);
					} else if (this.mode == MODE_STANDARD) {
						((StartFrame.ProgressBar.Task) task).setSpectraCount(specCount);
						((StartFrame.ProgressBar.Task) task).setThreadProgress();
						((StartFrame.ProgressBar.Task) task).setText(specCount + " of " + specMax + " spectra compared to\n"
								+ Long.toString(possibleCand) + " theoretical candidates.\n" + candidateCount
								+ " possible cross-links identified.", elapsed);
					}

					double precMass = spec.getRealMass();
					// A tolerance in Da widened by 1.1, used only to end the partner scan; e.g.
					// 3000 Da at 10 ppm gives 0.033 Da.
					double maxDev = 1.1 * precMass * usedPrecision / 1e6;
					// A coded linker gets a light pass (it 0) and a heavy pass (it 1); any other
					// linker gets one light pass.
					int iterations = xl.isIsotopicallyCoded() ? 1 : 0;

					for (int it = 0; it <= iterations; it++) {
						isLight = (it == 0);
						double xlMass = xl.getRealMass(isLight);

						// search by precursor mass (outside of RISE mode)
						if (!Settings.getMS2Unit() || xl.getEssentialModSite1(isLight).size() <= 0
								|| xl.getEssentialModSite2(isLight).size() <= 0 || !Settings.getRiseMode()) {

							// The precursor-mass search runs unless RISE mode, the MS2 unit
							// setting and both non-empty essential modification site lists all
							// apply together. jP2 is the highest partner index still worth
							// scanning; it starts at the last peptide and is reset for each light
							// or heavy pass.
							int jP2 = this.peptideArrayList.size() - 1;
							for (int i = 0; i < this.peptideArrayList.size(); i++) {
								Peptide pep = this.peptideArrayList.get(i);

								// dead-end
								if (Settings.getDeadEnd()) {
									// Dead-end match: the added and subtracted proton masses
									// cancel, so the test is precMass ≈ peptide + dead-end
									// molecule + linker within usedPrecision ppm; at 2000 Da and
									// 10 ppm the window is ±0.02 Da.
									for (Molecule deadEndMolecule : deadEndMolecules) {
										double deadEndMass = deadEndMolecule.getRealMass() + Settings.ProtonRealMass();

										if (Math.abs(precMass - (pep.getRealMass() + deadEndMass + xlMass
												- Settings.ProtonRealMass())) / precMass < usedPrecision / 1e6) {
											// A decoy peptide makes a decoy candidate, which goes
											// to DecoyAnalysis and does not raise candidateCount.
											decoy = pep.getDecoy();
											Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl,
													decoy, Candidate.DEADEND, deadEndMolecule);
											if (tempCandidate.isValidCandidate()) {
												// The folder number comes from the target count so
												// far: counts 0 to 249 give folder 1, and 250 to 499
												// give folder 2.
												tempCandidate.setFolder(1 + candidateCount / 250);
												if (decoy) {
													System.out.println(Core.getDate() + "Decoy-dead-end identified: "
															+ tempCandidate.toString());
													Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec,
															task, start, mode);

													Future<Double> submit = this.executor.submit(worker);
													decoyList.add(submit);
												} else {
													candidateCount++;
													if (type == TYPE_STANDARD) {
														// The spectrum is saved once per target candidate,
														// so a spectrum that several targets match is saved
														// several times.
														ResultHandler.saveSpectrum(spec);
													}
													System.out.println(Core.getDate()
															+ "Candidate-dead-end identified: "
															+ tempCandidate.toString());
													// candidateCount was just incremented, so the first
													// target gets identifier 1.
													Callable<Double> worker = new DataAnalysis(tempCandidate, spec,
															task, start, mode, type, candidateCount);
													Future<Double> submit = this.executor.submit(worker);
													dataList.add(submit);
													if (this.mode == MODE_STANDARD) {
														((StartFrame.ProgressBar.Task) task)
																.setCandidateCount(candidateCount);
													}
												}
											}
										}

									}
								}

								// intrapeptidal
								if (Settings.getIntraPeptidal()) {

									// Intrapeptide match: precMass ≈ peptide + linker, with no
									// proton term.
									if (Math.abs(precMass - (pep.getRealMass() + xlMass)) / precMass < usedPrecision
											/ 1e6) {
										decoy = pep.getDecoy();
										Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl, decoy,
												Candidate.INTRAPEPTIDE, null);
										if (tempCandidate.isValidCandidate()) {
											tempCandidate.setFolder(1 + candidateCount / 250);
											if (decoy) {
												System.out.println(Core.getDate() + "Decoy-intrapeptidal identified: "
														+ tempCandidate.toString());
												Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task,
														start, mode);

												Future<Double> submit = this.executor.submit(worker);
												decoyList.add(submit);
											} else {
												candidateCount++;
												if (type == TYPE_STANDARD) {
													ResultHandler.saveSpectrum(spec);
												}

												System.out.println(Core.getDate() + "Candidate-intrapeptidal identified: "
														+ tempCandidate.toString());
												Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task,
														start, mode, type, candidateCount);
												Future<Double> submit = this.executor.submit(worker);
												dataList.add(submit);
												if (this.mode == MODE_STANDARD) {
													((StartFrame.ProgressBar.Task) task)
															.setCandidateCount(candidateCount);
												}
											}
										}
									}
								}

								// all other types (2 peptides)

								double searchMass = precMass - (this.peptideMassArrayList.get(i) + xlMass
										- Settings.ProtonRealMass());
								// searchMass, computed just above, is the mass the partner must
								// have: precMass − (peptide i + linker − proton), e.g. 3000 −
								// (1200 + 140 − proton) = 1660 plus one proton mass. Only partners
								// inside the open mass range of the list are scanned.
								boolean foundJP2 = false;
								if (searchMass < maxMass && searchMass > minMass) {

									// Scans downward from jP2 to i, so each unordered pair is
									// tried once and a peptide can pair with itself.
									for (int j = jP2; j >= i; j--) {
										double mass = this.peptideMassArrayList.get(j);

										// n = 0 tests the monoisotopic partner, and each step
										// above it tests a partner one isotopicDist lighter, up to
										// isotopicDev steps.
										for (int n = 0; n <= isotopicDev; n++) {

											// The partner of a precursor picked n isotope peaks
											// above the monoisotopic one is n distances lighter.
											double isotopeMass = searchMass - n * isotopicDist;

											if (Math.abs(isotopeMass - mass) / precMass < usedPrecision / 1e6) {
												// Only a monoisotopic hit bounds the scan of the
												// next, heavier i.
												if (!foundJP2 && n == 0) {
													foundJP2 = true;
													jP2 = j;
												}

												Peptide pep1 = this.peptideArrayList.get(i);
												Peptide pep2 = this.peptideArrayList.get(j);
												// A pair counts as a decoy if either of its peptides
												// is one.
												decoy = (pep1.getDecoy() || pep2.getDecoy());
												Candidate tempCandidate = new Candidate(pep1, pep2,
														isLight ? xl : heavyXl, decoy);
												if (tempCandidate.isValidCandidate()) {
													// Fragment ions are computed only for peptides that
													// reach a valid candidate, before the task is
													// queued; set writes the same objects back.
													pep1.calculateIons();
													pep2.calculateIons();
													this.peptideArrayList.set(i, pep1);
													this.peptideArrayList.set(j, pep2);
													tempCandidate.setFolder(1 + candidateCount / 250);

													if (decoy) {
														System.out.println(Core.getDate() + "Decoy-candidate identified: "
																+ tempCandidate.toString());
														Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec,
																task, start, mode);

														Future<Double> submit = this.executor.submit(worker);
														decoyList.add(submit);
													} else {
														candidateCount++;
														if (type == TYPE_STANDARD) {
															ResultHandler.saveSpectrum(spec);
														}

														System.out.println(Core.getDate() + "Candidate identified: "
																+ tempCandidate.toString());
														Callable<Double> worker = new DataAnalysis(tempCandidate, spec,
																task, start, mode, type, candidateCount);
														Future<Double> submit = this.executor.submit(worker);
														dataList.add(submit);

														if (this.mode == MODE_STANDARD) {
															((StartFrame.ProgressBar.Task) task)
																	.setCandidateCount(candidateCount);
														}
													}

												}
											}

										}

										// Masses fall as j descends. Once a mass is below the
										// lightest isotope's searchMass minus maxDev, no lower j
										// can match, so the scan stops.
										if (mass < searchMass - isotopicDev * isotopicDist - maxDev) {
											break;
										}
									}
								}
							}
						} else {
							// RISE path: the mass pairs come from findRiseTrigger, and null means
							// the spectrum adds no candidates in this pass. spectraWithPair rises
							// once per pass, so with a coded linker one spectrum can count twice.
							ArrayList<Spectrum.MassPair> pairs = spec.findRiseTrigger(maxFalse, isLight);
							if (pairs != null) {
								// Candidates are first collected per spectrum, so duplicates
								// arising from several mass pairs can be removed before
								// submission.
								ArrayList<Candidate> spectrumCandidates = new ArrayList<>();
								spectraWithPair++;

								double ms2Precision = Settings.getPrecisionMS2();
								for (Spectrum.MassPair pair : pairs) {
									ArrayList<Peptide> possiblePeptideA = new ArrayList<>();
									ArrayList<Peptide> possiblePeptideB = new ArrayList<>();

									double pepMassA = pair.getMassA();
									double pepMassB = pair.getMassB();

									if (Settings.getDeadEnd()) {

										for (Molecule deadEndMolecule : deadEndMolecules) {
											double deadEndMass = deadEndMolecule.getRealMass() + Settings.ProtonRealMass();
											// Exact double equality: a dead-end candidate is
											// considered only when mass A equals this dead-end
											// mass exactly.
											if (pepMassA == deadEndMass) {
												for (Peptide pep : this.peptideArrayList) {
													if (Math.abs(precMass - (pep.getRealMass() + deadEndMass + xlMass
															- Settings.ProtonRealMass())) / precMass < usedPrecision
																	/ 1e6) {
														decoy = pep.getDecoy();
														Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl,
																decoy, Candidate.DEADEND, deadEndMolecule);
														if (tempCandidate.isValidCandidate()) {
															tempCandidate.setFolder(1 + candidateCount / 250);
															spectrumCandidates.add(tempCandidate);

														}
													}
												}
											}
										}
									}
									// Intrapeptide candidates come only from a pair whose mass A
									// is exactly 0.
									if (Settings.getIntraPeptidal() && pepMassA == 0) {
										for (Peptide pep : this.peptideArrayList) {
											if (Math.abs(precMass - (pep.getRealMass() + xlMass)) / precMass < usedPrecision
													/ 1e6) {
												decoy = pep.getDecoy();
												Candidate tempCandidate = new Candidate(pep, isLight ? xl : heavyXl,
														decoy, Candidate.INTRAPEPTIDE, null);
												if (tempCandidate.isValidCandidate()) {
													tempCandidate.setFolder(1 + candidateCount / 250);
													spectrumCandidates.add(tempCandidate);

												}
											}
										}
									}

									// Finds peptides whose mass lies within ms2Precision ppm of
									// mass A, measured relative to precMass, e.g. 3000 Da at 20
									// ppm allows ±0.06 Da. The ascending scan breaks at the first
									// mass above mass A that misses the window.
									for (int i = 0; i < this.peptideMassArrayList.size(); i++) {
										double mass = this.peptideMassArrayList.get(i);
										if (Math.abs((mass - pepMassA) / precMass * 1e6) < ms2Precision) {
											Peptide pep = this.peptideArrayList.get(i);

											possiblePeptideA.add(pep);
											pep.calculateIons();
											this.peptideArrayList.set(i, pep);

										} else if (mass > pepMassA) {
											break;
										}
									}
									for (int i = 0; i < this.peptideMassArrayList.size(); i++) {
										double mass = this.peptideMassArrayList.get(i);
										if (Math.abs((mass - pepMassB) / precMass * 1e6) < ms2Precision) {
											Peptide pep = this.peptideArrayList.get(i);

											possiblePeptideB.add(pep);
											pep.calculateIons();
											this.peptideArrayList.set(i, pep);

										} else if (mass > pepMassB) {
											break;
										}
									}

									// Every A/B combination is checked against the precursor
									// before it becomes a candidate.
									for (Peptide pep1 : possiblePeptideA) {
										for (Peptide pep2 : possiblePeptideB) {
											if (Math.abs(precMass - (pep1.getRealMass() + pep2.getRealMass() + xlMass
													- Settings.ProtonRealMass())) / precMass < usedPrecision / 1e6) {

												decoy = (pep1.getDecoy() || pep2.getDecoy());
												Candidate tempCandidate = new Candidate(pep1, pep2, isLight ? xl : heavyXl,
														decoy);
												if (tempCandidate.isValidCandidate()) {
													tempCandidate.setFolder(1 + candidateCount / 250);
													spectrumCandidates.add(tempCandidate);
												}
											}
										}
									}
								}
								// Removes later candidates whose text equals an earlier one,
								// keeping first occurrences in their order.
								if (spectrumCandidates.size() > 1) {

									for (int i = spectrumCandidates.size() - 1; i >= 0; i--) {
										Candidate cand = spectrumCandidates.get(i);
										for (int j = 0; j < i; j++) {
											Candidate compCand = spectrumCandidates.get(j);
											if (cand.toString().equals(compCand.toString())) {
												spectrumCandidates.remove(i);
												break;
											}
										}
									}
								}
								// Submitted as in the precursor path; the folder was set when the
								// candidate was collected, before candidateCount rises here.
								for (Candidate tempCandidate : spectrumCandidates) {
									if (tempCandidate.getDecoy()) {
										System.out.println(Core.getDate() + "Decoy-candidate identified: "
												+ tempCandidate.toString());
										Callable<Double> worker = new DecoyAnalysis(tempCandidate, spec, task, start,
												mode);
										Future<Double> submit = this.executor.submit(worker);
										decoyList.add(submit);
									} else {
										candidateCount++;
										if (type == TYPE_STANDARD) {
											ResultHandler.saveSpectrum(spec);
										}

										System.out.println(Core.getDate() + "Candidate identified: "
												+ tempCandidate.toString());
										Callable<Double> worker = new DataAnalysis(tempCandidate, spec, task, start,
												mode, type, candidateCount);
										Future<Double> submit = this.executor.submit(worker);
										dataList.add(submit);

										if (this.mode == MODE_STANDARD) {
											((StartFrame.ProgressBar.Task) task).setCandidateCount(candidateCount);
										}
									}

								}

							}

						}
					}
				}
			}
		}
		// Waiting on every target future and then every decoy future ensures resultArrayList and
		// decoyContainer are complete before the FDR step; task failures are only printed.
		for (Future<Double> future : dataList) {
			try {
				future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		for (Future<Double> future : decoyList) {
			try {
				future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		// All futures are done by now, so termination normally follows at once; the wait is capped
		// at ten minutes.
		this.executor.shutdown();
		long terminationTime = System.currentTimeMillis();
		try {
			System.out.println(this.executor.awaitTermination(10, TimeUnit.MINUTES) ? "all tasks done"
					: "Timeout occurred");
		} catch (InterruptedException e) {
			e.printStackTrace(System.err);
		}
		System.out.println("Time required for termination: "
				+ Core.doubleToString((System.currentTimeMillis() - terminationTime) / 1000d, 1) + "s");

		System.out.println(Core.getDate() + "____________________________________________");
		System.out.println(Core.getDate() + "********************************************");
		System.out.println(Core.getDate() + "*************  Analysis Done  **************");
		System.out.println(Core.getDate() + "********************************************");
		System.out.println(Core.getDate() + "____________________________________________");

		if (Settings.getRiseMode()) {
			System.out.println(Core.getDate() + spectraWithPair + " spectra with pair");
		}
		long elapsed = System.currentTimeMillis() - start;
		System.out.println(Core.getDate() + "Finished analysis in " + longToTime(elapsed));
		this.report.add(Core.getDate() + "Finished analysis in " + longToTime(elapsed));
		this.report.add(candidateCount + " candidates identified in " + specCount + " spectra.");

		if (Settings.getRiseMode()) {
			this.report.add("Spectra identified in RISE mode: " + spectraWithPair + "/" + specCount);
		}

		if (type == TYPE_STANDARD) {
			ResultHandler.saveReport(this.report);
		}

		this.report.clear();
		if (type == TYPE_STANDARD) {
			// An aborted standard run still saves decoys, settings and the raw results, without
			// FDR values or cut-offs, and returns false.
			if (this.isTerminated) {

				this.msHandler.closeFile();

				Decoy decoyAnalysis = this.decoyContainer.getDecoyAnalysis(Candidate.INTERPEPTIDE);
				Decoy type0DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(Candidate.DEADEND);
				Decoy type1DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(Candidate.INTRAPEPTIDE);

				ResultHandler.saveDecoy(decoyAnalysis, type0DecoyAnalysis, type1DecoyAnalysis);

				ResultHandler.saveSettings();
				ResultHandler.saveResults(this.resultArrayList);
				ResultHandler.closeZipStream();
				return false;
			}

			this.msHandler.closeFile();

			System.out.println("generating Decoy Containers");

			Decoy decoyAnalysis = this.decoyContainer.getDecoyAnalysis(Candidate.INTERPEPTIDE);
			Decoy type0DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(Candidate.DEADEND);
			Decoy type1DecoyAnalysis = this.decoyContainer.getDecoyAnalysis(Candidate.INTRAPEPTIDE);

			double fdrCutOff = Settings.getFdrCutOff();
			boolean applyFdr = Settings.getApplyFdr();

			System.out.println("Determining Score Cutoffs");
			// The interpeptide cut-off comes from the interpeptide decoys at fdrCutOff, and the
			// dead-end and intrapeptide cut-offs are never lower than it; e.g. interpeptide 40 and
			// dead-end 25 give 40 for dead-ends.
			int scoreCutOff = decoyAnalysis.getScore(fdrCutOff);
			int scoreType0CutOff = Math.max(type0DecoyAnalysis.getScore(fdrCutOff), scoreCutOff);
			int scoreType1CutOff = Math.max(type1DecoyAnalysis.getScore(fdrCutOff), scoreCutOff);

			System.out.println("calculating FDRs");

			// Walks backwards, so remove(i) never shifts an entry not yet visited. Each entry is
			// parsed, given the local FDR of its type and rewritten, then dropped when applyFdr is
			// on and its score is below its type's cut-off; an entry that fails to parse is logged
			// and left unchanged.
			for (int i = this.resultArrayList.size() - 1; i >= 0; i--) {
				try {
					Result result = Result.parseResult(this.resultArrayList.get(i));

					double score = result.getScore();
					double localFDR = -1;
					switch (result.getCandidate().getCrossLinkType()) {
					case Candidate.DEADEND:
						localFDR = type0DecoyAnalysis.getFDR(score);

						result.setLocalFDR(localFDR);
						this.resultArrayList.set(i, result.toEntry());
						if (applyFdr && score < scoreType0CutOff) {
							this.resultArrayList.remove(i);
						}
						break;
					case Candidate.INTRAPEPTIDE:
						localFDR = type1DecoyAnalysis.getFDR(score);

						result.setLocalFDR(localFDR);
						this.resultArrayList.set(i, result.toEntry());
						if (applyFdr && score < scoreType1CutOff) {
							this.resultArrayList.remove(i);
						}
						break;
					case Candidate.INTERPEPTIDE:
						localFDR = decoyAnalysis.getFDR(score);

						result.setLocalFDR(localFDR);
						this.resultArrayList.set(i, result.toEntry());
						if (applyFdr) {
							if (score < scoreCutOff) {
								this.resultArrayList.remove(i);
							}

						}
						break;
					}
				} catch (Exception e) {
					System.out.println("Concurrency Error detected, 1 Result might be missing " + e);
				}
			}

			System.out.println("Saving Result file");
			ResultHandler.saveDecoy(decoyAnalysis, type0DecoyAnalysis, type1DecoyAnalysis);

			ResultHandler.saveSettings();
			ResultHandler.saveResults(this.resultArrayList);
			ResultHandler.closeZipStream();
			return true;
		} else {
			// Inclusion-list runs: the mass file is closed and a CSV path is chosen; cancelling
			// the dialog returns false.
			this.msHandler.closeFile();
			CSVFilter csvFilter = new CSVFilter();
			JFileChooser fc = new JFileChooser(fastaFile);
			fc.setFileFilter(csvFilter);
			int returnVal = fc.showSaveDialog(null);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String inclusionListFile = fc.getSelectedFile().getAbsolutePath();
				String extension = inclusionListFile.substring(inclusionListFile.length() - 4, inclusionListFile.length())
						.toLowerCase();

				if (!extension.equals(".csv")) {
					inclusionListFile += ".csv";
				}

				File f = new File(inclusionListFile);

				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				System.out.println("generating inclusion List");

				((StartFrame.ProgressBar.Task) task).setText("writing candidates to file", 0);

				ArrayList<InclusionEntry> entries = new ArrayList<>();

				PrintWriter pw = null;
				try {
					Writer fw = new FileWriter(inclusionListFile);
					Writer bw = new BufferedWriter(fw);
					pw = new PrintWriter(bw);
					pw.println("M,z range");

					// Each entry is a mass string from DataAnalysis; rows are deduplicated by
					// rounded mass as in printAllCandidates.
					for (String res : this.resultArrayList) {
						double mass = 0;
						try {
							mass = Double.parseDouble(res);
						} catch (Exception e) {
						}
						InclusionEntry entry = new InclusionEntry(Core.doubleCutDigits(mass, 4), 2,
								(int) Math.max(4.0, mass / 1000.0 + 2.0));

						boolean found = false;

						for (int a = 0; a < entries.size(); a++) {
							if (entries.get(a).getMass() == entry.getMass()) {
								found = true;
								break;
							}
						}

						if (!found) {
							entries.add(entry);
							pw.println(Core.doubleCutDigits(mass, 4) + ", 2-"
									+ (int) Math.max(4.0, mass / 1000.0 + 2.0));
						}
					}
					if (pw != null) {
						pw.close();
					}
				} catch (IOException e) {
					MessageWindow.showErrorDialog("Error initiating inclusion list file.", e);
				}

				// An abort during the search still writes the file but reports false.
				if (this.isTerminated) {
					return false;
				}
				((StartFrame.ProgressBar.Task) task).setText("done saving file", 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Digests the bundled /crap.fasta resource the way digestProteins handles the FASTA file,
	 * appending to peptideArrayList. It returns the protein counter, which rises only inside the
	 * progress updates, so in MODE_COMMANDLINE it stays 0. Any exception, including a missing
	 * resource, shows a dialog and ends the read early.
	 */
	private int includeCrapDatabase(SwingWorker<Void, Void> task, int mode, boolean performDecoy) {
		int proteinCount = 0;

		try {

			InputStream is = this.getClass().getResourceAsStream("/crap.fasta");

			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			FastaHandler.openFastaFromStream(br);

			Protein protein;

			while (FastaHandler.isReady()) {

				protein = FastaHandler.getNextProtein();

				// A null protein while the reader is still ready calls terminateAnalysis, which
				// also stops the later spectrum loop and the list writers.
				if (protein == null) {
					this.terminateAnalysis();
					break;
				}

				this.proteinLengths.add(protein.toProteinLengthEntry(true));

				if (mode == MODE_BATCH) {
					((JobQueue.Task) task).setText("digesting " + protein.getName() + "\n" + (++proteinCount)
							+ " proteins digested\n" + this.peptideArrayList.size() + " peptides generated", 0);
				} else if (mode == MODE_STANDARD) {
					((StartFrame.ProgressBar.Task) task).setText("digesting " + protein.getName() + "\n"
							+ (++proteinCount) + " proteins digested\n" + this.peptideArrayList.size() + " peptides generated", 0);
				}

				// Static modifications are applied to the whole protein before digestion, so every
				// target peptide from it carries them.
				for (int i = 0; i < Settings.statArrayList.size(); i++) {
					protein.modifyStatic(Settings.statArrayList.get(i));
				}
				// digest protein

				if (Settings.getUnspecifcDigest()) {
					// Digestion mode: unspecific takes precedence over semi-unspecific, which
					// takes precedence over protease-specific.
					unspecificDigest(protein, false);
				} else if (Settings.getSemiUnspecifcDigest()) {
					semiUnspecificDigest(protein, false);
				} else {
					digest(protein, false);
				}

				if (performDecoy) {
					// The decoy keeps the protein name, drops the first and last characters of the
					// sequence, and is rearranged by decoy type: 0 or any unknown value keeps
					// protease-site residues in place, 1 shuffles everything, 2 reverses.
					String sequence = protein.getSequence().substring(1, protein.getSequence().length() - 1);

					switch (Settings.getDecoyType()) {
					case 0:
						sequence = shuffleAndKeepSites(sequence);
						break;
					case 1:
						sequence = shuffleSequence(sequence);
						break;
					case 2:
						sequence = invertSequence(sequence);
						break;
					default:
						sequence = shuffleAndKeepSites(sequence);
						break;
					}

					protein = new Protein(protein.getName(), sequence);

					// Decoys always use the protease-specific digest, whatever digestion setting
					// the targets use.
					digest(protein, true);
				}
			}
		} catch (Exception e) {
			MessageWindow.showErrorDialog("Error loading cRAP database", e);

		}

		return proteinCount;
	}

	/**
	 * Opens the given file through FastaHandler and digests each protein as includeCrapDatabase
	 * does. It then sorts the whole list, /crap.fasta and FASTA peptides together, by sequence and
	 * merges equal sequences. Returns the protein counter, which rises only in batch and standard
	 * modes.
	 */
	private int digestProteins(SwingWorker<Void, Void> task, int mode, String file, boolean performDecoy,
			int proteinCount) {
		FastaHandler.openFasta(file);
		Protein protein;
		long start = System.currentTimeMillis();

		while (FastaHandler.isReady()) {

			protein = FastaHandler.getNextProtein();

			if (protein == null) {
				this.terminateAnalysis();
				break;
			}

			this.proteinLengths.add(protein.toProteinLengthEntry(true));

			if (mode == MODE_BATCH) {
				((JobQueue.Task) task).setText("digesting " + protein.getName() + "\n" + (++proteinCount)
						+ " proteins digested\n" + this.peptideArrayList.size() + " peptides generated", 0);
			} else if (mode == MODE_STANDARD) {
				((StartFrame.ProgressBar.Task) task).setText("digesting " + protein.getName() + "\n" + (++proteinCount)
						+ " proteins digested\n" + this.peptideArrayList.size() + " peptides generated", 0);
			}

			for (int i = 0; i < Settings.statArrayList.size(); i++) {
				protein.modifyStatic(Settings.statArrayList.get(i));
			}
			// digest protein

			if (Settings.getUnspecifcDigest()) {
				unspecificDigest(protein, false);
			} else if (Settings.getSemiUnspecifcDigest()) {
				semiUnspecificDigest(protein, false);
			} else {
				digest(protein, false);
			}

			if (performDecoy) {
				String sequence = protein.getSequence().substring(1, protein.getSequence().length() - 1);

				switch (Settings.getDecoyType()) {
				case 0:
					sequence = shuffleAndKeepSites(sequence);
					break;
				case 1:
					sequence = shuffleSequence(sequence);
					break;
				case 2:
					sequence = invertSequence(sequence);
					break;
				default:
					sequence = shuffleAndKeepSites(sequence);
					break;
				}

				protein = new Protein(protein.getName(), sequence);

				digest(protein, true);
			}
		}

		if (mode == MODE_BATCH) {
			((JobQueue.Task) task).setText("done with proteolysis, starting to sort", 0);
		} else if (mode == MODE_STANDARD) {
			((StartFrame.ProgressBar.Task) task).setText("done with proteolysis, starting to sort", 0);
		}

		System.out.println("Done with proteolysis " + this.peptideArrayList.size() + " peptides in "
				+ (System.currentTimeMillis() - start) + " ms");

		FastaHandler.closeFasta();

		start = System.currentTimeMillis();

		Collections.sort(this.peptideArrayList, new SortPeptideSequence());

		System.out.println("Sorting in " + (System.currentTimeMillis() - start) + " ms");

		if (mode == MODE_BATCH) {
			((JobQueue.Task) task)
					.setText("Sorted in " + (System.currentTimeMillis() - start) + " ms. Starting to delete duplicates",
							0);
		} else if (mode == MODE_STANDARD) {
			((StartFrame.ProgressBar.Task) task)
					.setText("Sorted in " + (System.currentTimeMillis() - start) + " ms. Starting to delete duplicates",
							0);
		}
		start = System.currentTimeMillis();

		// Equal sequences must be adjacent, which is why the list is sorted by sequence first. The
		// loop walks backwards, merging runs of one sequence into a single entry whose protein
		// text adds other positions after " and ". Each finished entry is moved to the end of the
		// list, so the result is no longer in sequence order and callers re-sort by SortPeptides.
		// A database that yields no peptide leaves no duplicates to merge.
		if (this.peptideArrayList.isEmpty()) {
			return proteinCount;
		}
		Peptide lastPep = Core.lastElement(this.peptideArrayList);
		StringBuilder proteinText = new StringBuilder(lastPep.getProtein());

		for (int i = this.peptideArrayList.size() - 2; i >= 0; i--) {
			Peptide pep = this.peptideArrayList.get(i);
			// Equal sequence: the later copy (lastPep at i + 1) is removed and this earlier one
			// carries on, with its position appended when it differs.
			if (lastPep.getSequence().equals(pep.getSequence())) {

				this.peptideArrayList.remove(i + 1);
				if (!lastPep.getPosition().equals(pep.getPosition())) {
					proteinText.append(" and " + pep.getPosition());
				}
			} else {
				// Run ended: lastPep gets the collected text and is moved to the end, and a new
				// text starts from pep's protein.
				lastPep.setProtein(proteinText.toString());
				proteinText = new StringBuilder(pep.getProtein());

				this.peptideArrayList.remove(i + 1);
				this.peptideArrayList.add(lastPep);
			}
			lastPep = pep;
		}
		// The peptide at index 0 ends the final run; it receives its text but stays in place.
		lastPep.setProtein(proteinText.toString());
		System.out.println("Peptides left after removal of duplicates: " + this.peptideArrayList.size() + " "
				+ (System.currentTimeMillis() - start) + " ms ");

		if (mode == MODE_BATCH) {
			((JobQueue.Task) task).setText("Peptides left after removal of duplicates: " + this.peptideArrayList.size()
					+ " " + (System.currentTimeMillis() - start) + " ms ", 0);
		} else if (mode == MODE_STANDARD) {
			((StartFrame.ProgressBar.Task) task).setText("Peptides left after removal of duplicates: "
					+ this.peptideArrayList.size() + " " + (System.currentTimeMillis() - start) + " ms ", 0);
		}
		return proteinCount;
	}

	/**
	 * Protease-specific digestion. Cleavage positions come from two terminus entries (0 and the
	 * sequence length) plus every configured site that matches, is not blocked and lies away from
	 * the ends. The positions are sorted and merged, then each one is joined to following
	 * positions up to each site type's missed-cleavage limit. Peptides are kept only below the
	 * maximum mass and when crosslinkable.
	 */
	private void digest(Protein protein, boolean decoy) {
		ArrayList<ProteaseSite> sites = new ArrayList<>();
		ArrayList<ProteinSite> proteinSite = new ArrayList<>();

		sites.add(new ProteaseSite("?{", 1, " ", false));
		sites.add(new ProteaseSite("}?", 1, " ", false));
		sites.addAll(Settings.sites);

		String sequence = protein.getSequence();

		proteinSite.add(new ProteinSite(sites.get(0), 0));
		proteinSite.add(new ProteinSite(sites.get(1), sequence.length()));

		for (int i = 1; i < sequence.length() - 1; i++) {
			for (int j = 2; j < sites.size(); j++) {

				ProteaseSite site = sites.get(j);

				int ls = site.getSite().length();

				boolean blocked = false;

				// The blocking residue is checked at offset cutAt from i, or just before i when
				// cutAt is 0; e.g. cutAt 1 checks sequence[i + 1].
				int block = site.getCutAt();
				if (block == 0) {
					block = -1;
				}

				if (i + block >= 0 && i + block + 1 < sequence.length()) {
					if (site.getBlocked().equals(sequence.substring(i + block, i + block + 1))) {
						blocked = true;
					}
				}
				// A cut is kept only if it lies after index 1 and the match, shifted by cutAt,
				// ends before the last character, so no internal cut falls next to a terminus
				// entry.
				if (i + site.getCutAt() + ls < sequence.length() - 1 && i + site.getCutAt() > 1
						&& site.getSite().equals(sequence.substring(i, i + ls)) && !blocked) {

					proteinSite.add(new ProteinSite(site, i + site.getCutAt()));
				}
			}
		}

		Collections.sort(proteinSite, new SortSites());

		ProteinSite lastSite = Core.lastElement(proteinSite);

		for (int i = proteinSite.size() - 2; i >= 0; i--) {
			ProteinSite thisSite = proteinSite.get(i);
			if (lastSite.getCleavageSite() == thisSite.getCleavageSite()) {
				// Sites at the same position merge into one, which stays forbidden only if both
				// were forbidden.
				proteinSite.get(i).setForbidden(lastSite.getForbidden() && thisSite.getForbidden());

				proteinSite.remove(i + 1);
			}
			lastSite = proteinSite.get(i);

		}

		int minLength = Settings.getMinPepLength();
		for (int i = 0; i < proteinSite.size(); i++) {
			// Missed-cleavage counters are reset for every start position.
			for (int j = 0; j < sites.size(); j++) {
				sites.get(j).clearSiteCount();
			}

			for (int j = i + 1; j < proteinSite.size(); j++) {

				ProteinSite siteA = proteinSite.get(i);
				ProteinSite siteB = proteinSite.get(j);

				String tempPep = sequence.substring(siteA.getCleavageSite(), siteB.getCleavageSite());

				// Fragments shorter than minLength neither become peptides nor use up a missed
				// cleavage.
				if (tempPep.length() >= minLength) {

					if (tempPep.charAt(0) != '{' && tempPep.charAt(0) != '[') {
						tempPep = "[" + tempPep;
					}

					if (tempPep.charAt(tempPep.length() - 1) != '}' && tempPep.charAt(tempPep.length() - 1) != ']') {
						tempPep += "]";
					}

					// from is the start cut and to is the end cut minus one, so to is inclusive.
					Peptide pep = new Peptide(protein.getName(), tempPep, decoy, proteinSite.get(i).getCleavageSite(),
							proteinSite.get(j).getCleavageSite() - 1);
					// A forbidden start site cutting at offset 0 marks position 1; a forbidden end
					// site that cuts after its match marks the last position.
					if (siteA.getForbidden() && siteA.getProteaseSite().getCutAt() == 0) {
						pep.setForbidden(1);
					}
					if (siteB.getForbidden() && siteB.getProteaseSite().getCutAt() > 0) {
						pep.setForbidden(pep.getLength());
					}
					if (pep.getRealMass() < Settings.getMaxMass() && pep.isCrosslinkable()) {
						peptideArrayList.add(pep);
					}

					// The count belongs to the site type at j; once it exceeds that type's
					// getMissed the scan stops, with the peptide ending there already added. With
					// a single site type and getMissed 2, peptides end at the first, second and
					// third following site.
					proteinSite.get(j).getProteaseSite().addSiteCount();
					if (proteinSite.get(j).getProteaseSite().getSiteCount() > proteinSite.get(j).getProteaseSite()
							.getMissed()) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Semi-specific digestion: the same cleavage positions as digest, but each position yields
	 * peptides of every length a from min to max − 1, both ending at it and starting at it,
	 * regardless of other sites. Substrings that run past either end throw and are skipped by the
	 * empty catches.
	 */
	private void semiUnspecificDigest(Protein protein, boolean decoy) {
		int min = Settings.getMinPepLength();
		int max = Settings.getMaxPepLength();

		ArrayList<ProteaseSite> sites = new ArrayList<>();
		ArrayList<ProteinSite> proteinSite = new ArrayList<>();

		sites.add(new ProteaseSite("?{", 1, " ", false));
		sites.add(new ProteaseSite("}?", 1, " ", false));
		sites.addAll(Settings.sites);

		String sequence = protein.getSequence();

		proteinSite.add(new ProteinSite(sites.get(0), 0));
		proteinSite.add(new ProteinSite(sites.get(1), sequence.length()));

		for (int i = 1; i < sequence.length() - 1; i++) {
			for (int j = 2; j < sites.size(); j++) {

				ProteaseSite site = sites.get(j);

				int ls = site.getSite().length();

				boolean blocked = false;

				int block = site.getCutAt();
				if (block == 0) {
					block = -1;
				}

				if (i + block >= 0 && i + block + 1 < sequence.length()) {
					if (site.getBlocked().equals(sequence.substring(i + block, i + block + 1))) {
						blocked = true;
					}
				}
				if (i + site.getCutAt() + ls < sequence.length() - 1 && i + site.getCutAt() > 1
						&& site.getSite().equals(sequence.substring(i, i + ls)) && !blocked) {

					proteinSite.add(new ProteinSite(site, i + site.getCutAt()));
				}
			}
		}

		Collections.sort(proteinSite, new SortSites());

		ProteinSite lastSite = Core.lastElement(proteinSite);

		for (int i = proteinSite.size() - 2; i >= 0; i--) {
			ProteinSite thisSite = proteinSite.get(i);
			if (lastSite.getCleavageSite() == thisSite.getCleavageSite()) {
				proteinSite.get(i).setForbidden(lastSite.getForbidden() && thisSite.getForbidden());

				proteinSite.remove(i + 1);
			}
			lastSite = proteinSite.get(i);

		}

		for (ProteinSite site : proteinSite) {
			int cleavageSite = site.getCleavageSite();
			for (int a = min; a < max; a++) {
				String tempPep = null;
				try {
					tempPep = sequence.substring(cleavageSite - a, cleavageSite);
					if (tempPep.charAt(0) != '{' && tempPep.charAt(0) != '[') {
						// A peptide of length 1, possible only when min ≤ 1, gets '{' instead of
						// '['.
						if (a > 1) {
							tempPep = "[" + tempPep;
						} else {
							tempPep = "{" + tempPep;
						}
					}

					if (tempPep.charAt(tempPep.length() - 1) != '}' && tempPep.charAt(tempPep.length() - 1) != ']') {
						tempPep += "]";
					}
					Peptide pep = new Peptide(protein.getName(), tempPep, decoy, cleavageSite - a, cleavageSite - 1);

					if (pep.getRealMass() < Settings.getMaxMass() && pep.isCrosslinkable()) {
						peptideArrayList.add(pep);
					}
				} catch (Exception e) {

				}
				try {
					tempPep = sequence.substring(cleavageSite, cleavageSite + a);
					if (tempPep.charAt(0) != '{' && tempPep.charAt(0) != '[') {
						if (a > 1) {
							tempPep = "[" + tempPep;
						} else {
							tempPep = "{" + tempPep;
						}
					}

					if (tempPep.charAt(tempPep.length() - 1) != '}' && tempPep.charAt(tempPep.length() - 1) != ']') {
						tempPep += "]";
					}

					Peptide pep = new Peptide(protein.getName(), tempPep, decoy, cleavageSite, cleavageSite + a - 1);

					if (pep.getRealMass() < Settings.getMaxMass() && pep.isCrosslinkable()) {
						peptideArrayList.add(pep);
					}
				} catch (Exception e) {

				}

			}

		}

	}

	/**
	 * Fully unspecific digestion: every substring that starts at index 1 or later and ends before
	 * the last character, with a length from min to max inclusive. Example: a 10-character
	 * sequence with min 3 and max 4 gives starts 1 to 6 and ends no later than index 9, exclusive.
	 */
	private void unspecificDigest(Protein protein, boolean decoy) {
		int min = Settings.getMinPepLength();
		int max = Settings.getMaxPepLength();

		String sequence = protein.getSequence();
		for (int a = 1; a < sequence.length() - min; a++) {
			for (int b = a + min; b < sequence.length() && b <= a + max; b++) {
				String tempPep = sequence.substring(a, b);
				if (tempPep.charAt(0) != '{' && tempPep.charAt(0) != '[') {
					// '{' marks a peptide starting at index 1, '[' any later start.
					if (a > 1) {
						tempPep = "[" + tempPep;
					} else {
						tempPep = "{" + tempPep;
					}
				}

				if (tempPep.charAt(tempPep.length() - 1) != '}' && tempPep.charAt(tempPep.length() - 1) != ']') {
					tempPep += "]";
				}
				Peptide pep = new Peptide(protein.getName(), tempPep, decoy, a, b - 1);

				if (pep.getRealMass() < Settings.getMaxMass() && pep.isCrosslinkable()) {
					peptideArrayList.add(pep);
				}
			}
		}
	}

	private static String invertSequence(String sequence) {
		StringBuilder temp = new StringBuilder("");

		for (int i = 1; i <= sequence.length(); i++) {
			temp.append(sequence.charAt(sequence.length() - i));
		}

		return temp.toString();
	}

	/**
	 * Shuffles by drawing a random remaining character at each step. The seed comes from the
	 * sequence itself, so the same protein always yields the same decoy across runs.
	 */
	private static String shuffleSequence(String sequence) {
		Random rand = new Random(stringToSeed(sequence));
		ArrayList<Character> shuffleBasis = new ArrayList<>();
		for (char c : sequence.toCharArray()) {
			shuffleBasis.add(c);
		}

		StringBuilder seq = new StringBuilder();
		for (int i = sequence.length(); i > 0; i--) {
			int number = rand.nextInt(i);

			seq.append(shuffleBasis.get(number));
			shuffleBasis.remove(number);
		}

		return seq.toString();
	}

	/**
	 * Shuffles only residues that appear in no configured site's user text; those residues return
	 * to their original indices. Example with site text "K": in "AKCK", A and C are shuffled (say
	 * to "CA"), then K is inserted at 1 and at 3, giving "CKAK". Every character of every site
	 * text counts on its own.
	 */
	private static String shuffleAndKeepSites(String sequence) {
		Random rand = new Random(stringToSeed(sequence));
		ArrayList<Character> shuffleBasis = new ArrayList<>();

		char[] charArray = sequence.toCharArray();
		String sites = "";

		for (ProteaseSite site : Settings.sites) {
			sites += site.getUserSite();
		}

		for (char c : charArray) {
			if (!sites.contains(c + "")) {
				shuffleBasis.add(c);
			}
		}

		StringBuilder seq = new StringBuilder();
		for (int i = shuffleBasis.size(); i > 0; i--) {
			int number = rand.nextInt(i);

			seq.append(shuffleBasis.get(number));
			shuffleBasis.remove(number);
		}

		for (int i = 0; i < charArray.length; i++) {
			char c = charArray[i];
			if (sites.contains(c + "")) {
				try {
					seq.insert(i, c);
				} catch (Exception e) {
					seq.append(c);
				}
			}
		}

		return seq.toString();

	}

	/**
	 * Seed from the sequence bytes in the platform default charset: each 8-byte block is read
	 * big-endian, the last one padded with zeros, and the blocks are summed with wrap-around.
	 * Example: "AB" gives 0x4142000000000000.
	 */
	private static long stringToSeed(String input) {
		byte[] b = input.getBytes();

		byte[] longByte = new byte[8];
		long result = 0;
		for (int i = 0; i < b.length; i += 8) {
			for (int n = 0; n < 8; n++) {
				try {
					longByte[n] = b[i + n];
				} catch (Exception e) {
					longByte[n] = 0;
				}
			}

			long res = 0;
			for (int j = 0; j < 8; j++) {
				res <<= 8;
				res |= (longByte[j] & 0xFF);
			}
			result += res;
		}

		return result;

	}

	/**
	 * Adds variably modified copies for each entry of Settings.modArrayList in turn. maxPeps
	 * limits a pass to the peptides present when it starts, so copies made by one modification are
	 * themselves modified by later ones but not again by the same one. Originals stay in the list.
	 */
	private void modify() {
		for (int j = 0; j < Settings.modArrayList.size(); j++) {
			int maxPeps = this.peptideArrayList.size();
			for (int i = 0; i < maxPeps; i++) {
				Peptide pep = this.peptideArrayList.get(i);
				Modification mod = Settings.modArrayList.get(j);

				String sequence = pep.getSequence();
				String protein = pep.getProtein();
				boolean decoy = pep.getDecoy();
				int fromPos = pep.getFrom();
				int toPos = pep.getTo();

				char from = mod.getFrom();
				char to = mod.getTo();

				int max = mod.getMaxMod();

				int count = 0;
				for (int k = 0; k < sequence.length(); k++) {
					if (sequence.charAt(k) == from) {
						count++;
					}
				}

				// A getMaxMod of 0 means no limit: any number of sites of that residue, up to all
				// of them.
				if (max == 0) {
					max = count;
				}

				int[] site = new int[count];

				count = 0;
				for (int k = 0; k < sequence.length(); k++) {
					if (sequence.charAt(k) == from) {
						site[count++] = k;
					}
				}

				if (count > 0) {
					// every non-empty subset of modifiable sites, encoded as bit mask
					for (int k = 1; k < Math.pow(2, count); k++) {

						// Bit l of k selects site l. Example: with two sites and limit 1, k = 1
						// and k = 2 each add one copy, while k = 3 uses two sites and is skipped.
						// The number of masks doubles with each added site.
						StringBuilder seq = new StringBuilder(sequence);
						int mods = 0;
						for (int l = 0; l < count; l++) {

							if ((k & (int) Math.pow(2, l)) > 0) {
								mods++;
								seq.replace(site[l], site[l] + 1, String.valueOf(to));
							}
						}
						// isCrosslinkable is tested on the unmodified peptide, not on the copy.
						if (mods <= max && pep.isCrosslinkable()) {
							this.peptideArrayList.add(new Peptide(protein, seq.toString(), decoy, fromPos, toPos));
						}
					}
				}
			}
		}

	}

	/**
	 * Forms <dir>.zhrm, creates missing folders and the file, and returns its path, or null when
	 * cancelled. If the file exists and overwriting is off, the user is asked: Yes, or closing the
	 * dialog, keeps the path; No opens a save dialog; Cancel aborts.
	 */
	private String initiateResultFile() {
		this.resultFile = getDir() + ".zhrm";

		boolean cancel = false;

		File f = new File(resultFile);

		File folder = f.getParentFile();

		if (!folder.exists()) {
			try {
				folder.mkdirs();
			} catch (Exception e) {
				MessageWindow.showErrorDialog("Error creating folder", e);
			}
		}

		if (f.exists() && !Settings.getOverwrite()) {
			int choice = JOptionPane.showConfirmDialog(null, "Overwrite existing file?",
					"Result file (" + this.resultFile + ") already exists!", JOptionPane.YES_NO_CANCEL_OPTION);

			if (choice == JOptionPane.CANCEL_OPTION) {
				cancel = true;
			}
			if (choice == JOptionPane.NO_OPTION) {
				ResultFilter resultFilter = new ResultFilter();

				String directory = Settings.getProperty("RESDIR");
				// An empty RESDIR setting falls back to the mass file's folder.
				if (directory.equals("")) {
					directory = this.path;
				}
				JFileChooser fc = new JFileChooser(directory);
				fc.setFileFilter(resultFilter);
				int returnVal = fc.showSaveDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					this.resultFile = fc.getSelectedFile().getAbsolutePath();
					String extension = FileHandler.getExtension(this.resultFile);
					// The extension is compared case-insensitively; any other extension gets .zhrm
					// appended.
					if (!extension.equalsIgnoreCase("zhrm")) {
						this.resultFile += ".zhrm";
					}

					f = new File(this.resultFile);

				} else {
					cancel = true;
				}

				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
						MessageWindow.showMessageDialog("Error initiating Result File. " + e, "Error", JOptionPane.ERROR_MESSAGE);
					}

				}

				this.resultFile = f.getPath();
				// dir follows the newly chosen file.
				setDir(FileHandler.getFileNoExtension(this.resultFile));
			}
		} else {
			// createNewFile leaves an existing file alone (the overwrite case) and creates it
			// otherwise; an IOException cancels.
			try {
				f.createNewFile();
			} catch (IOException e) {
				if (!Settings.getOverwrite()) {
					MessageWindow.showErrorDialog("Error initiating result file", e);
				}
				cancel = true;
			}
		}

		if (cancel) {
			return null;
		} else {
			return this.resultFile;
		}

	}

	/**
	 * Static, so all instances share the value that the constructors and initiateResultFile set.
	 */
	public static String getDir() {
		return JMeroX.dir;
	}

	public static void setDir(String dir) {
		JMeroX.dir = dir;
	}

}
