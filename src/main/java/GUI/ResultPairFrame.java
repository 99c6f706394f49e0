/*
 * Shows a table of light and heavy result pairs and, below it, details of the selected pair.
 * ResultPairPanel turns a settled table selection into a ResultPairEvent. The frame's listener
 * answers it by filling the text area through describe and by passing both spectra, read by
 * spectrum id from dir + ".zhrm" through ResultHandler, to MirrorPanel, which repaints. PairModel
 * reads every cell straight from the pair list it holds; only Misc is written back, into the pair.
 * Until a row is selected the text area is empty and the plot stays blank.
 */
package GUI;

import Central.Core;
import Central.Result;
import Central.ResultPair;
import Central.Spectrum;
import Central.SpectrumEntry;

import FileHandler.ResultHandler;

import Main.Settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Lists pairs of a light and a heavy result of the same cross-link (ResultPair.findPairs). The
 * pair selected in the list is shown below: both results side by side, and their spectra, read
 * from the result file, mirrored with the light one upwards.
 */
class ResultPairFrame extends JFrame {
	private static final long serialVersionUID = 4262135014806786385L;

	private JTextArea textArea = new JTextArea();
	private MirrorPanel mirrorPanel = new MirrorPanel();

	/**
	 * @param pairs	the pairs to list
	 * @param dir	the result file without its extension ".zhrm"
	 */
	ResultPairFrame(ArrayList<ResultPair> pairs, final String dir) {
		super("Light and heavy result pairs - " + dir);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		ResultPairPanel pairPanel = new ResultPairPanel(pairs);
		// Both spectra are read from the result file again on every selection; nothing is kept
		// between selections.
		pairPanel.addResultPairListener(new ResultPairListener() {
			public void resultPairEventOccurred(ResultPairPanel.ResultPairEvent event) {
				ResultPair pair = event.getResultPair();
				textArea.setText(describe(pair));
				mirrorPanel.setSpectra(ResultHandler.getSpectrum(pair.getLightResult().getSpecID(), dir + ".zhrm"),
						ResultHandler.getSpectrum(pair.getHeavyResult().getSpecID(), dir + ".zhrm"));
			}
		});

		textArea.setEditable(false);
		textArea.setBackground(getBackground());
		textArea.setMargin(new Insets(5, 5, 5, 5));
		JPanel detailPanel = new JPanel(new BorderLayout());
		detailPanel.setBorder(BorderFactory.createTitledBorder("Selected pair"));
		// NORTH keeps the text at its preferred height, so the mirror plot in CENTER gets all the
		// remaining room.
		detailPanel.add(textArea, BorderLayout.NORTH);
		detailPanel.add(mirrorPanel, BorderLayout.CENTER);

		JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pairPanel, detailPanel);
		// When the split pane grows, 40 % of the extra height goes to the table and 60 % to the
		// details.
		pane.setResizeWeight(.4D);
		getContentPane().add(pane);
	}

	/**
	 * Both results of the pair, and how far apart they are in mass and retention.
	 */
	private static String describe(ResultPair pair) {
		Result light = pair.getLightResult();
		Result heavy = pair.getHeavyResult();
		// The charge is followed by the mode's sign, e.g. "charge 3+", or "charge 3-" in negative
		// mode. The mass difference is heavy minus light, e.g. 1012.5 - 1000.5 gives 12.0, printed
		// beside the linker's isotopic difference to compare them.
		return pair.getCandidate().getPeptide(true).getSequence() + " - " + pair.getCandidate().getPeptide(false).getSequence()
				+ ", charge " + pair.getCharge() + Settings.getSign() + "\n"
				+ describe("Light", light) + describe("Heavy", heavy)
				+ "Mass difference: " + Core.doubleToString(heavy.getSpectrum().getRealMass() - light.getSpectrum().getRealMass(), Settings.getDigitsMS())
				+ " Da (cross-linker: " + Core.doubleToString(light.getCandidate().getLinker().getIsotopicDifference(), Settings.getDigitsMS()) + " Da)";
	}

	private static String describe(String label, Result result) {
		Spectrum spec = result.getSpectrum();
		// The int cast cuts the score toward zero, so 87.9 shows as 87.
		return label + ": score " + (int) result.getScore() + ", scan " + spec.getScan() + ", retention time " + spec.getRetention()
				+ ", M+H+ " + Core.doubleToString(spec.getRealMass(), Settings.getDigitsMS()) + ", deviation "
				+ Core.doubleToString(result.getDeviation(), Settings.getDigitsDeviation()) + " ppm\n";
	}

	/**
	 * The table of pairs. Selecting a pair raises a ResultPairEvent to the listeners.
	 */
	class ResultPairPanel extends JPanel {
		private static final long serialVersionUID = -2412006453981355706L;

		private ResultPairPanel(final ArrayList<ResultPair> pairs) {
			setBorder(BorderFactory.createTitledBorder("Result pairs (" + pairs.size() + ")"));
			setLayout(new BorderLayout());
			final JTable table = new JTable(new PairModel(pairs));
			// Sorting makes view rows differ from list rows, which is why the selected row is
			// converted before indexing pairs.
			table.setAutoCreateRowSorter(true);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Adjusting events from a drag are skipped, so each selection fires once. A
					// selected row of -1 means nothing is selected and is ignored.
					if (!e.getValueIsAdjusting() && table.getSelectedRow() >= 0) {
						// pairs is the same list PairModel shows, so the model index points at the
						// displayed pair.
						ResultPair pair = pairs.get(table.convertRowIndexToModel(table.getSelectedRow()));
						fireResultPairEvent(new ResultPairEvent(ResultPairPanel.this, pair));
					}
				}
			});
			add(new JScrollPane(table), BorderLayout.CENTER);
		}

		private void fireResultPairEvent(ResultPairEvent event) {
			Object[] listeners = listenerList.getListenerList();
			// The listener array holds (class, listener) pairs, so i steps by 2 and i + 1 is the
			// listener.
			for (int i = 0; i < listeners.length; i = i + 2) {
				if (listeners[i] == ResultPairListener.class) {
					((ResultPairListener) listeners[i + 1]).resultPairEventOccurred(event);
				}
			}
		}

		private void addResultPairListener(ResultPairListener listener) {
			listenerList.add(ResultPairListener.class, listener);
		}

		class ResultPairEvent extends EventObject {
			private static final long serialVersionUID = 6047734880862227416L;

			private ResultPair pair;

			private ResultPairEvent(Object source, ResultPair pair) {
				super(source);
				this.pair = pair;
			}

			ResultPair getResultPair() {
				return pair;
			}
		}
	}

	/**
	 * One row per pair; only Misc. can be edited.
	 */
	private static class PairModel extends AbstractTableModel {
		private static final long serialVersionUID = 5410947937096563263L;
		private static final String[] COLUMNS = {"Peptide(1)", "Peptide(2)", "z", "Score light", "Score heavy",
				"M+H+ light", "M+H+ heavy", "RT light", "RT heavy", "Misc."};

		private ArrayList<ResultPair> pairs;

		private PairModel(ArrayList<ResultPair> pairs) {
			this.pairs = pairs;
		}

		public int getRowCount() {
			return pairs.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Class<?> getColumnClass(int column) {
			switch (column) {
				// The z and score columns are Integer and the mass columns Double, so the row
				// sorter compares these columns as numbers.
				case 2: case 3: case 4: return Integer.class;
				case 5: case 6: return Double.class;
				default: return String.class;
			}
		}

		public boolean isCellEditable(int row, int column) {
			// Column 9 is Misc.
			return column == 9;
		}

		public void setValueAt(Object value, int row, int column) {
			// This is only called for editable cells, so the column is always Misc here, and the
			// String column class gives a String value.
			pairs.get(row).setMisc((String) value);
		}

		public Object getValueAt(int row, int column) {
			ResultPair pair = pairs.get(row);
			Result light = pair.getLightResult();
			Result heavy = pair.getHeavyResult();
			switch (column) {
				case 0: return pair.getCandidate().getPeptide(true).getSequence();
				case 1: return pair.getCandidate().getPeptide(false).getSequence();
				case 2: return pair.getCharge();
				case 3: return (int) light.getScore();
				case 4: return (int) heavy.getScore();
				case 5: return Core.doubleCutDigits(light.getSpectrum().getRealMass(), Settings.getDigitsMS());
				case 6: return Core.doubleCutDigits(heavy.getSpectrum().getRealMass(), Settings.getDigitsMS());
				case 7: return light.getSpectrum().getRetention();
				case 8: return heavy.getSpectrum().getRetention();
				// A pair without Misc shows an empty cell rather than null.
				default: return pair.getMisc() == null ? "" : pair.getMisc();
			}
		}
	}

	/**
	 * The peaks of the light spectrum upwards and those of the heavy one downwards, both by
	 * relative intensity, over the m/z range of both.
	 */
	private static class MirrorPanel extends JPanel {
		private static final long serialVersionUID = -3059232014553612374L;

		/**
		 * Margins in pixels between the panel's edge and the plot, leaving room for the axis
		 * labels.
		 */
		private static final int LEFT = 60, RIGHT = 30, TOP = 20, BOTTOM = 40;

		/**
		 * Empty arrays let the panel paint before the first selection without drawing anything.
		 */
		private SpectrumEntry[] light = new SpectrumEntry[0];
		private SpectrumEntry[] heavy = new SpectrumEntry[0];

		private MirrorPanel() {
			setBackground(Color.white);
			setPreferredSize(new Dimension(600, 300));
		}

		/**
		 * Both arrays are replaced together, so the two halves always belong to the same pair.
		 */
		private void setSpectra(Spectrum light, Spectrum heavy) {
			this.light = light.getSpectrum();
			this.heavy = heavy.getSpectrum();
			repaint();
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			// With no peaks, min would stay at Double.MAX_VALUE and the scale below would be
			// meaningless.
			if (light.length == 0 && heavy.length == 0) {
				return;
			}
			double min = Double.MAX_VALUE;
			double max = 0;
			for (SpectrumEntry[] spectrum : new SpectrumEntry[][] {light, heavy}) {
				for (SpectrumEntry peak : spectrum) {
					min = Math.min(min, peak.getMass());
					max = Math.max(max, peak.getMass());
				}
			}
			// Whole hundreds around the peaks, so that the axis starts and ends on a label.
			min = Math.floor(min / 100) * 100;
			// For peaks from 234.5 to 1876.2, the axis runs from 200 to 1900. max is always at
			// least 100 above min, so the divisions by max - min never divide by zero.
			max = Math.floor(max / 100) * 100 + 100;
			int width = getWidth() - LEFT - RIGHT;
			// The light half lies above middle and the heavy half below it, each half pixels high.
			int half = (getHeight() - TOP - BOTTOM) / 2;
			int middle = TOP + half;
			FontMetrics metrics = g.getFontMetrics();

			g.setColor(Color.black);
			g.drawLine(LEFT, middle, LEFT + width, middle);
			g.drawLine(LEFT, TOP, LEFT, TOP + 2 * half);
			g.drawString("light", 5, TOP + metrics.getAscent());
			g.drawString("heavy", 5, TOP + 2 * half);
			// An m/z label every hundred, or every thousand on a wide range.
			double step = max - min > 1500 ? 1000 : 100;
			// The first label falls on a multiple of step at or above min. For 200 to 1900 (range
			// 1700, step 1000) this labels only 1000; for 200 to 1000 (step 100) it labels 200,
			// 300, … 1000.
			for (double mz = Math.ceil(min / step) * step; mz <= max; mz += step) {
				// mz maps linearly: min falls at LEFT and max at LEFT + width.
				int x = LEFT + (int) ((mz - min) / (max - min) * width);
				String label = Core.doubleToString(mz, 0);
				g.drawLine(x, TOP + 2 * half, x, TOP + 2 * half + 4);
				g.drawString(label, x - metrics.stringWidth(label) / 2, TOP + 2 * half + 6 + metrics.getAscent());
			}
			g.drawString("m/z", LEFT + width / 2, getHeight() - 5);

			g.setColor(Color.blue);
			for (SpectrumEntry peak : light) {
				int x = LEFT + (int) ((peak.getMass() - min) / (max - min) * width);
				// The bar length is the relative intensity times half, so a value of 1 reaches
				// TOP.
				g.drawLine(x, middle, x, middle - (int) (peak.getRelIntensity() * half));
			}
			g.setColor(Color.red);
			for (SpectrumEntry peak : heavy) {
				int x = LEFT + (int) ((peak.getMass() - min) / (max - min) * width);
				// The heavy bars grow downward from the middle, mirroring the light ones at the
				// same scale.
				g.drawLine(x, middle, x, middle + (int) (peak.getRelIntensity() * half));
			}
		}
	}
}
