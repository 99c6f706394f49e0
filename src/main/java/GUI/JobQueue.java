package GUI;

import Central.Job;

import FileHandler.FileHandler;
import FileHandler.MassDataHandler;

import Filter.FastaFilter;
import Filter.MassFilter;
import Filter.ResultFilter;
import Filter.SettingsFilter;

import Main.JMeroX;
import Main.Settings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

/**
 * The job queue: analyses defined beforehand (MS data, fasta, settings and result file) that run
 * one after another. The jobs are kept in the user's ini under the keys JOB0, JOB1, ... in queue
 * order, each as Job.toEntry gives it; their status is not kept.
 */
public class JobQueue extends JFrame {

	private static final long serialVersionUID = -6349806412716902257L;
	/**
	 * The keys are numbered from 0 without gaps. Loading stops at the first missing number, so a
	 * gap would hide all jobs after it.
	 */
	private static final String KEY = "JOB";

	/**
	 * The jobs in queue order.
	 */
	final ArrayList<Job> jobs = new ArrayList<Job>();

	private JobTableModel model = new JobTableModel();
	private JTable table = new JTable(this.model);
	private JButton addButton = new JButton("Add Job");
	private JButton removeButton = new JButton("Remove Job");
	private JButton startButton = new JButton("Start");
	private JButton cancelButton = new JButton("Cancel");
	private JProgressBar progressBar = new JProgressBar(0, 100);
	private JTextArea infoArea = new JTextArea("", 4, 50);

	private Task task;

	public JobQueue() {
		super("Job Queue");
		loadJobs();

		this.addButton.setToolTipText("Add an analysis: MS data, fasta, settings and result file");
		this.removeButton.setToolTipText("Remove the selected jobs");
		this.startButton.setToolTipText("Process all jobs consecutively");
		this.cancelButton.setToolTipText("Stop the running job; the following jobs are not started");
		this.cancelButton.setEnabled(false);

		this.addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				chooseJob();
			}
		});

		this.removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// These are model indices, because this table gets no row sorter.
				int[] rows = JobQueue.this.table.getSelectedRows();
				// Backwards, so that a removal does not shift the rows still to be removed.
				for (int i = rows.length - 1; i >= 0; i--) {
					removeJob(rows[i]);
				}
			}
		});

		this.startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (JobQueue.this.jobs.isEmpty()) {
					MessageWindow.showMessageDialog("No jobs in the queue!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				startJobs();
			}
		});

		this.cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The button is enabled only while a task runs.
				JobQueue.this.task.terminate();
			}
		});

		this.progressBar.setStringPainted(true);
		this.infoArea.setEditable(false);
		this.infoArea.setFocusable(false);
		this.infoArea.setBackground(getBackground());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(this.addButton);
		buttons.add(this.removeButton);
		buttons.add(this.startButton);
		buttons.add(this.cancelButton);

		JPanel progress = new JPanel(new BorderLayout(5, 5));
		progress.setBorder(BorderFactory.createTitledBorder("Progress"));
		progress.add(this.progressBar, BorderLayout.NORTH);
		progress.add(this.infoArea, BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		south.add(buttons, BorderLayout.NORTH);
		south.add(progress, BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(new JScrollPane(this.table), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);

		setSize(1000, 400);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Reads the jobs from the ini, from JOB0 up to the first key not stored.
	 */
	private void loadJobs() {
		String entry;
		// Each entry needs at least four parts split by ";". They go to Job in the order they are
		// stored.
		for (int i = 0; !(entry = Settings.getProperty(KEY + i)).equals(""); i++) {
			String[] files = entry.split(";");
			this.jobs.add(new Job(files[0], files[1], files[2], files[3]));
		}
	}

	/**
	 * Writes the jobs to the ini and removes the keys left from a longer queue.
	 */
	private void saveJobs() {
		// Every index is rewritten, not just the changed ones, so the keys stay numbered without
		// gaps after a removal.
		for (int i = 0; i < this.jobs.size(); i++) {
			Settings.updateIni(KEY + i, this.jobs.get(i).toEntry());
		}
		// If the queue shrank from 3 jobs to 2, JOB2 is cleared, and the loop stops at JOB3
		// because that key is not stored.
		for (int i = this.jobs.size(); !Settings.getProperty(KEY + i).equals(""); i++) {
			Settings.updateIni(KEY + i, null);
		}
	}

	void addJob(Job job) {
		this.jobs.add(job);
		saveJobs();
		this.model.fireTableDataChanged();
	}

	void removeJob(int index) {
		this.jobs.remove(index);
		saveJobs();
		this.model.fireTableDataChanged();
	}

	/**
	 * Asks for the files of a new job one after another; cancelling any of the choices adds no
	 * job. The result file is proposed beside the MS data file and gets the extension .zhrm.
	 */
	private void chooseJob() {
		String massFile = chooseFile("Load MS data", "MASSDIR", new MassFilter(), null);
		if (massFile == null) {
			return;
		}
		String fastaFile = chooseFile("Load Fasta", "FASTADIR", new FastaFilter(), null);
		if (fastaFile == null) {
			return;
		}
		String settingsFile = chooseFile("Load Settings", "SETTDIR", new SettingsFilter(), null);
		if (settingsFile == null) {
			return;
		}
		String outputFile = chooseFile("Save result as", "RESDIR", new ResultFilter(),
				new File(FileHandler.getFileNoExtension(massFile) + ".zhrm"));
		if (outputFile == null) {
			return;
		}
		// "run1" becomes "run1.zhrm". "run1.ZHRM" is kept as it is.
		if (!FileHandler.getExtension(outputFile).equalsIgnoreCase("zhrm")) {
			outputFile += ".zhrm";
		}
		// Job takes fasta, settings, MS data and result in that order, which is not the order the
		// files are asked for.
		addJob(new Job(fastaFile, settingsFile, massFile, outputFile));
	}

	/**
	 * A file chosen in a dialog that starts in the folder stored under key (or DIR), and stores
	 * the chosen file's folder there. A proposed file makes it a save dialog.
	 * @return the chosen file's path, or null when the dialog is cancelled
	 */
	private String chooseFile(String title, String key, FileFilter filter, File proposed) {
		String directory = Settings.getProperty(key);
		if (directory.equals("")) {
			directory = Settings.getProperty("DIR");
		}
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setDialogTitle(title);
		chooser.setFileFilter(filter);
		int returnVal;
		if (proposed == null) {
			returnVal = chooser.showOpenDialog(this);
		} else {
			chooser.setSelectedFile(proposed);
			returnVal = chooser.showSaveDialog(this);
		}
		if (returnVal != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		String file = chooser.getSelectedFile().getAbsolutePath();
		// The next dialog with this key opens in the folder of the chosen file.
		Settings.updateIni(key, new File(file).getParent());
		return file;
	}

	private void startJobs() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The queue is not changed while it runs; done() enables the buttons again.
		this.addButton.setEnabled(false);
		this.removeButton.setEnabled(false);
		this.startButton.setEnabled(false);
		this.cancelButton.setEnabled(true);
		this.task = new Task();
		// SwingWorker delivers property changes on the event thread, so the listener updates the
		// components directly.
		this.task.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					JobQueue.this.progressBar.setValue((Integer) evt.getNewValue());
				}
				if ("infoText".equals(evt.getPropertyName())) {
					JobQueue.this.infoArea.setText((String) evt.getNewValue());
				}
				if ("status".equals(evt.getPropertyName())) {
					JobQueue.this.model.fireTableDataChanged();
				}
			}
		});
		this.task.execute();
	}

	/**
	 * Runs every job of the queue in turn off the event thread, as JMeroX's batch mode. Each job's
	 * status tells whether it waits, runs, is done or was aborted. terminate stops the running job
	 * and starts no further one.
	 */
	public class Task extends SwingWorker<Void, Void> {

		/**
		 * specNumber, specCount, startTime and the status changes are per run. stopped and jMeroX
		 * are volatile, because the event thread writes stopped and reads jMeroX while the worker
		 * runs.
		 */
		private int specNumber;
		private int specCount = 0;
		private long startTime;
		private volatile boolean stopped = false;
		private volatile JMeroX jMeroX;

		/**
		 * An elapsed time of 0 posts the text as it is. A non-zero time appends the elapsed
		 * time, and empty text is then dropped without any update.
		 */
		public void setText(String text, long elapsed) {
			if (elapsed == 0) {
				// The old value "" means an empty text fires no event, because equal old and new
				// values are dropped.
				this.firePropertyChange("infoText", "", text);
			} else if (!text.equals("")) {
				this.firePropertyChange("infoText", "", text + "\nTime elapsed: " + JMeroX.longToTime(elapsed));
			}
		}

		public void setSpectraCount(int spectraCount) {
			this.specCount = spectraCount;
		}

		/**
		 * Sets the progress of the running job to the share of its spectra compared, at most 100.
		 */
		public void setThreadProgress() {
			int prog = (int) (100 * ((double) this.specCount / this.specNumber));
			if (prog > 100) {
				prog = 100;
			}
			this.setProgress(prog);
		}

		private void terminate() {
			this.stopped = true;
			// jMeroX is read once, because the worker may set it to null between the check and the
			// call.
			JMeroX running = this.jMeroX;
			if (running != null) {
				running.terminateAnalysis();
			}
		}

		private void setStatus(Job job, String status) {
			job.setStatus(status);
			// The old value null makes every status change fire, even when the same job is passed
			// again.
			this.firePropertyChange("status", null, job);
		}

		@Override
		public Void doInBackground() {
			this.startTime = System.currentTimeMillis();

			// The whole queue is marked first, so the table shows every pending job before the
			// first one starts.
			for (Job job : JobQueue.this.jobs) {
				setStatus(job, "waiting");
			}
			for (Job job : JobQueue.this.jobs) {
				// After terminate, the remaining jobs are only marked, not run.
				if (this.stopped) {
					setStatus(job, "not started");
					continue;
				}
				setStatus(job, "running");
				long start = System.currentTimeMillis();
				this.setProgress(0);
				// The count is reset for each job, so the progress of one job does not carry into
				// the next.
				this.specCount = 0;
				setText("Preparing MS-Data for analysis", 0);
				try {
					this.specNumber = MassDataHandler.countSpectra(job.getMassFile());
					this.jMeroX = new JMeroX(JMeroX.MODE_BATCH, job.getMassFile(), job.getFastaFile(),
							job.getSettingsFile(), job.getOutputFile());
					// The task is passed in, so the analysis can report text and progress back
					// through it.
					boolean terminated = this.jMeroX.initiateAnalysis(this, JMeroX.TYPE_STANDARD);
					if (terminated) {
						setStatus(job, "aborted");
					} else {
						setStatus(job, "done in " + JMeroX.longToTime(System.currentTimeMillis() - start));
					}
				} catch (Exception e) {
					// A failing job does not hold up the ones after it.
					setStatus(job, "failed");
					MessageWindow.showErrorDialog("Error in job " + job.getOutputFile(), e);
				}
				// The field is cleared after each job, so a cancel between jobs does not reach an
				// analysis that has finished.
				this.jMeroX = null;
			}
			// Even after a stop, the bar ends at 100.
			this.setProgress(100);
			return null;
		}

		@Override
		public void done() {
			// done runs on the event thread, so the buttons and cursor can be set here.
			Toolkit.getDefaultToolkit().beep();
			if (this.stopped) {
				this.firePropertyChange("infoText", "", "Job queue stopped.");
			} else {
				this.firePropertyChange("infoText", "", "Job queue done in "
						+ JMeroX.longToTime(System.currentTimeMillis() - this.startTime));
			}
			JobQueue.this.addButton.setEnabled(true);
			JobQueue.this.removeButton.setEnabled(true);
			JobQueue.this.startButton.setEnabled(true);
			JobQueue.this.cancelButton.setEnabled(false);
			setCursor(null);
			// Clearing task means cancel cannot reach a finished worker.
			JobQueue.this.task = null;
		}
	}

	/**
	 * The table of the jobs: one row per job, its files and its status.
	 */
	private class JobTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 2290446281954380162L;
		private final String[] columns = { "MS data", "Fasta", "Settings", "Result", "Status" };

		@Override
		public int getRowCount() {
			return JobQueue.this.jobs.size();
		}

		@Override
		public int getColumnCount() {
			return this.columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return this.columns[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			Job job = JobQueue.this.jobs.get(row);
			switch (column) {
			case 0:
				return job.getMassFile();
			case 1:
				return job.getFastaFile();
			case 2:
				return job.getSettingsFile();
			case 3:
				return job.getOutputFile();
			default:
				return job.getStatus();
			}
		}
	}
}
