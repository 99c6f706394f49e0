package GUI;

import Central.Candidate;
import Central.Core;
import Central.IdentifiedIon;
import Central.IonType;
import Central.LinkPositions;
import Central.PrintIon;
import Central.Result;
import Central.Spectrum;

import FileHandler.SaveCandidates;

import Main.Settings;

import Molecules.CrossLinker;
import Molecules.Peptide;

import Sorter.SortIdentifiedIonsByMass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Details of one cross-link spectrum match at one link position: peptides, proteins and sites,
 * masses, charge, deviation, score and FDR above, and the fragment ions matched in the spectrum
 * the viewer shows (raw, deisotoped or deconvoluted) for that link position below, lightest first.
 */
class DetailFrame extends JFrame {
	private static final long serialVersionUID = 2178420667311035092L;

	DetailFrame(Result result, LinkPositions linkPos) {
		super("Details of Crosslink");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

		JTextArea textArea = new JTextArea(describe(result, linkPos));
		textArea.setEditable(false);
		textArea.setBackground(getBackground());
		textArea.setMargin(new Insets(5, 5, 5, 5));
		textArea.setBorder(BorderFactory.createTitledBorder("Cross-link spectrum match"));
		add(textArea, BorderLayout.NORTH);

		// The Core uses the spectrum type chosen for the viewer, so the ions match the spectrum
		// shown there.
		Core core = new Core(result.getCandidate(), result.getSpectrum(), SaveCandidates.getSpectrumType());
		core.setIonType();
		ArrayList<IdentifiedIon> identified = core.getIons(linkPos);
		// The model keeps this order by mass. The row sorter only changes the order of the view.
		Collections.sort(identified, new SortIdentifiedIonsByMass());
		final FragmentModel model = new FragmentModel(identified);
		JTable table = new JTable(model);
		table.setAutoCreateRowSorter(true);
		// Room for the sub- and superscripts of the ion labels.
		table.setRowHeight(20);
		// The ion column is coloured as the ion's label in the spectrum.
		table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// The row is converted from view to model, because after the user sorts by a
				// column the view row no longer names the same ion.
				setForeground(model.getColor(table.convertRowIndexToModel(row)));
				return this;
			}
		});
		JScrollPane pane = new JScrollPane(table);
		pane.setBorder(BorderFactory.createTitledBorder("Matched fragment ions (" + identified.size() + ")"));
		add(pane, BorderLayout.CENTER);
	}

	/**
	 * The match as lines of text. Sites are given in the peptide and in the protein.
	 */
	private static String describe(Result result, LinkPositions linkPos) {
		Candidate cand = result.getCandidate();
		Spectrum spec = result.getSpectrum();
		CrossLinker xl = cand.getLinker();
		Peptide pep1 = cand.getPeptide(true);
		Peptide pep2 = cand.getPeptide(false);
		int digits = Settings.getDigitsMS();
		StringBuilder text = new StringBuilder();
		switch (cand.getCrossLinkType()) {
			case Candidate.DEADEND:
				// A dead-end has one site only. Only the first peptide is described, and the
				// protein of the second stands for the dead-end.
				text.append(describe(pep1, cand.getPep1Letter(), linkPos.getLinkPos1(), linkPos.getIntPos1()));
				text.append("Dead-end: " + pep2.getProtein() + "\n");
				break;
			case Candidate.INTRAPEPTIDE:
				text.append(describe(pep1, cand.getPep1Letter(), linkPos.getLinkPos1(), linkPos.getIntPos1()));
				// An intrapeptide link has both sites in the first peptide.
				text.append("    intrapeptidal link to " + site(pep1, linkPos.getLinkPos2(), linkPos.getIntPos2()) + "\n");
				break;
			default:
				text.append(describe(pep1, cand.getPep1Letter(), linkPos.getLinkPos1(), linkPos.getIntPos1()));
				text.append(describe(pep2, cand.getPep2Letter(), linkPos.getLinkPos2(), linkPos.getIntPos2()));
				break;
		}
		text.append("Cross-linker: " + xl.getName(xl.isLight()) + ", " + Core.doubleToString(xl.getRealMass(xl.isLight()), digits) + " Da\n");
		text.append("Spectrum: scan " + spec.getScan() + ", retention time " + spec.getRetention() + ", m/z "
				+ Core.doubleToString(spec.getMass(), digits) + ", charge " + spec.getCharge() + Settings.getSign() + "\n");
		text.append("M+H+: measured " + Core.doubleToString(spec.getRealMass(), digits) + ", calculated "
				+ Core.doubleToString(cand.getRealMass(), digits) + ", deviation "
				+ Core.doubleToString(result.getDeviation(), Settings.getDigitsDeviation()) + " ppm\n");
		// The total score is cut to a whole number.
		text.append("Score: " + (int) result.getScore() + " (this link position: " + linkPos.getScore() + ", P "
				+ linkPos.getChance() + " %)\n");
		// A fraction shown in percent, for example 0.0123 as "1.23 %".
		text.append("Local FDR: " + Core.doubleToString(result.getLocalFDR() * 100, 2) + " %");
		if (result.getDistance() != null) {
			text.append("\nDistance: " + result.getDistance());
		}
		return text.toString();
	}

	private static String describe(Peptide pep, String letter, String linkPos, int intPos) {
		return "Peptide " + letter + ": " + pep.getSequence() + ", "
				+ Core.doubleToString(pep.getRealMass(), Settings.getDigitsMS()) + " Da\n"
				+ "    " + pep.getProtein() + "\n"
				+ "    from " + pep.getFrom() + " to " + pep.getTo() + ", link site " + site(pep, linkPos, intPos) + "\n";
	}

	/**
	 * The site in the peptide and in the protein, e.g. "K5 (protein: K124)". As in the candidate
	 * table, a peptide start above 0 is stepped back by one before the position is added.
	 */
	private static String site(Peptide pep, String linkPos, int intPos) {
		int from = pep.getFrom();
		if (from > 0) {
			from--;
		}
		return linkPos + " (protein: " + linkPos.charAt(0) + (from + intPos) + ")";
	}

	/**
	 * One row per matched fragment ion.
	 */
	private static class FragmentModel extends AbstractTableModel {
		private static final long serialVersionUID = -6070203640478357013L;
		private static final String[] COLUMNS = {"Ion", "Peptide", "Position", "z", "calc. m/z", "meas. m/z", "Dev.",
				"rel. Intensity (%)"};

		private ArrayList<IdentifiedIon> ions;

		private FragmentModel(ArrayList<IdentifiedIon> ions) {
			this.ions = ions;
		}

		/**
		 * The colour of the ion as the spectrum would draw it.
		 */
		private Color getColor(int row) {
			IdentifiedIon ion = ions.get(row);
			// The PrintIon is built only to ask IonType for its colour. The empty labels and false
			// are passed only to fill the constructor.
			return IonType.getColor(new PrintIon(ion.getMeasured(), ion.getRelIntensity(), ion.getDeviation(),
					ion.getIon().getType(), "", ion.getIonPos(), ion.getPeptide(), ion.getIon().getLoss(), "", false));
		}

		public int getRowCount() {
			return ions.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		/**
		 * The deviation is given in the MS2 unit of the settings.
		 */
		public String getColumnName(int column) {
			if (column == 6) {
				// The true setting means ppm.
				return COLUMNS[column] + (Settings.getMS2Unit() ? " (ppm)" : " (Da)");
			}
			return COLUMNS[column];
		}

		/**
		 * The Integer and Double classes let the row sorter compare numbers instead of text.
		 */
		public Class<?> getColumnClass(int column) {
			switch (column) {
				case 0: return String.class;
				case 1: case 2: case 3: return Integer.class;
				default: return Double.class;
			}
		}

		public Object getValueAt(int row, int column) {
			IdentifiedIon ion = ions.get(row);
			switch (column) {
				// The html wrapping lets the cell render the markup of the box string.
				case 0: return "<html>" + ion.getIon().toBoxString() + "</html>";
				case 1: return ion.getPeptide();
				case 2: return ion.getIonPos();
				case 3: return ion.getIon().getCharge();
				case 4: return Core.doubleCutDigits(ion.getIon().getRealMass(), Settings.getDigitsMSMS());
				case 5: return Core.doubleCutDigits(ion.getMeasured(), Settings.getDigitsMSMS());
				case 6: return Core.doubleCutDigits(ion.getDeviation(), Settings.getDigitsDeviation());
				// The relative intensity is a fraction and is shown in percent with one decimal.
				default: return Core.doubleCutDigits(ion.getRelIntensity() * 100, 1);
			}
		}
	}
}
