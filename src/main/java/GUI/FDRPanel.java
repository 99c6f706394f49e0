/*
 * Swing settings panel for scoring, prescoring, FDR cut-off and decoy-database options: each
 * control starts from a value read through the static Settings getters, and each current value is
 * read back through this class's getters. The constructor first loads values, converting stored
 * fractions to percentages for display. It then wires listeners that keep the slider description
 * and the enabled state of the two cut-off fields in step with their controls. Last, it lays out a
 * GridBagLayout grid with labels in column 0 and controls from column 1. The getters reverse the
 * percentage scaling and fall back to fixed defaults when the text cannot be parsed.
 */
package GUI;

import Main.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class FDRPanel extends JPanel {

	private static final long serialVersionUID = 3719009069576369378L;

	/**
	 * FDR and prescore-limit fields show percentages, while the score cut-off field shows the raw
	 * score.
	 */
	private JTextField fieldFDRCutOff = new JTextField(5), fieldScoreCutOff = new JTextField(5),
			fieldPreScoreLimit = new JTextField(5);

	private JSlider scoreSlider = new JSlider();

	private JLabel scoreSettings = new JLabel();

	/**
	 * preScore and applyFdrBox have empty text because the row label in column 0 and the
	 * neighbouring symbol labels describe them.
	 */
	private JCheckBox preScore = new JCheckBox(""), cRapBox = new JCheckBox(
			"<html>(only use in combination with RISE mode! <br>Otherwise calculation time will increase drastically!)"),
			oneWrongDecoyBox = new JCheckBox("(Recommended to be always active!)"),
			performDecoyBox = new JCheckBox("(Recommended to be always active!)"), applyFdrBox = new JCheckBox("");

	/**
	 * Grouping makes the three decoy radio buttons mutually exclusive.
	 */
	private ButtonGroup decoyGroup = new ButtonGroup();

	private JRadioButton shuffleBtn = new JRadioButton("shuffle sequences"),
			invertBtn = new JRadioButton("invert sequences"),
			shuffleAndKeepBtn = new JRadioButton("shuffle sequences but keep protease sites (recommended)");

	/**
	 * Codes match the constructor's switch on Settings.getDecoyType(): 2 invert, 1 shuffle,
	 * anything else 0. That includes the case where no button is selected.
	 */
	public int getDecoyType() {
		if (this.invertBtn.isSelected()) {
			return 2;
		} else if (this.shuffleBtn.isSelected()) {
			return 1;
		} else {
			return 0;
		}
	}

	public boolean getApplyFdr() {
		return this.applyFdrBox.isSelected();
	}

	public boolean getIncludeCrap() {
		return this.cRapBox.isSelected();
	}

	public boolean getOneWrongDecoy() {
		return this.oneWrongDecoyBox.isSelected();
	}

	public boolean getPerformDecoy() {
		return this.performDecoyBox.isSelected();
	}

	/**
	 * Converts the percentage back to a fraction, for example "1.0" gives 0.01. Empty or
	 * non-numeric text yields 0.0.
	 */
	public double getFdrCutOff() {
		try {
			return Double.parseDouble(this.fieldFDRCutOff.getText()) / 100.0;
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	public boolean getPreScore() {
		return this.preScore.isSelected();
	}

	public int getScoreSetting() {
		return this.scoreSlider.getValue();
	}

	/**
	 * The slider range is 0 to 4, so the default branch is reached only for 4.
	 */
	public String getScoreString() {
		switch (this.scoreSlider.getValue()) {
		case 0:
			return "no scoring";
		case 1:
			return "simple, very fast scoring";
		case 2:
			return "standard scoring";
		case 3:
			return "slow, more acurate scoring";
		default:
			return "slow, precise scoring";
		}
	}

	/**
	 * Unlike the two percentage fields, this value is returned unscaled. Unparsable text yields
	 * 0.0.
	 */
	public double getScoreCutOff() {
		try {
			return Double.parseDouble(this.fieldScoreCutOff.getText());
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	/**
	 * "10.0" gives 0.1. Unparsable text falls back to 0.1, the 10% standard named in the field's
	 * tooltip.
	 */
	public double getPreScoreLimit() {
		try {
			return Double.parseDouble(this.fieldPreScoreLimit.getText()) / 100.0;
		} catch (NumberFormatException e) {
			return 0.1;
		}
	}

	public FDRPanel() {

		this.fieldFDRCutOff.setToolTipText(
				"<html>Candidates with a score corresponding to a false discovery rate<br>above the given value will be removed from the result file.");
		this.fieldScoreCutOff.setToolTipText(
				"<html>Candidates have to have at least this score<br>to be stored in the result file.");
		this.scoreSlider.setToolTipText("define score settings");
		this.preScore.setToolTipText(
				"<html>Include a prescoring algorithm.<br>Candidates not passing prescoring get a score of -1");
		this.fieldPreScoreLimit.setToolTipText(
				"<html>Specify minimum fraction of signal intensity identified,<br>compared to total ion current (standard 10% TIC)");
		this.cRapBox.setToolTipText(
				"<html>Include a database of probably<br>contaminating proteins (cRAP database) in the digest.");
		this.oneWrongDecoyBox.setToolTipText(
				"<html>Include mixed decoy species in FDR calculation.<br>Mixed decoy species contain one peptide<br>from the original database and one peptide from the decoy database.");
		this.performDecoyBox.setToolTipText("Perform automatic decoy analysis.");
		this.applyFdrBox.setToolTipText("Apply false discovery rate cut off to results");
		this.shuffleBtn.setToolTipText("shuffle sequence database randomly for target-decoy analysis");
		this.shuffleAndKeepBtn
				.setToolTipText("shuffle sequences but keep protease sites for target-decoy analysis");
		this.invertBtn.setToolTipText("invert sequence database for target-decoy analysis");

		this.decoyGroup.add(this.invertBtn);
		this.decoyGroup.add(this.shuffleBtn);
		this.decoyGroup.add(this.shuffleAndKeepBtn);
		// A stored type outside 0 to 2 leaves no button selected, and getDecoyType then reports 0.
		switch (Settings.getDecoyType()) {
		case 0:
			this.shuffleAndKeepBtn.setSelected(true);
			break;
		case 1:
			this.shuffleBtn.setSelected(true);
			break;
		case 2:
			this.invertBtn.setSelected(true);
			break;
		default:
			break;
		}
		// The range is set before setValue because JSlider clamps the value to the current range.
		// A stored depth outside 0 to 4 therefore shows as 0 or 4.
		this.scoreSlider.setMinimum(0);
		this.scoreSlider.setMaximum(4);
		this.scoreSlider.setValue(Settings.getScoreDepth());
		this.scoreSlider.setMinorTickSpacing(1);
		this.scoreSlider.setPaintTicks(true);
		this.scoreSlider.setSnapToTicks(true);
		this.scoreSlider.setPaintLabels(true);

		// The description label is rewritten on every slider change so it always names the current
		// depth.
		this.scoreSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent arg0) {
				FDRPanel.this.scoreSettings.setText(getScoreString());

			}

		});

		// Sets the initial text, because the listener only runs on later changes.
		this.scoreSettings.setText(this.getScoreString());

		this.preScore.setSelected(Settings.getPreScore());
		// Settings holds fractions, so 0.1 is shown as "10.0". getPreScoreLimit and getFdrCutOff
		// divide by 100 again.
		this.fieldPreScoreLimit.setText(String.valueOf(100.0 * Settings.getPreScoreLimit()));
		this.fieldScoreCutOff.setText(String.valueOf(Settings.getScoreCutOff()));
		this.fieldFDRCutOff.setText(String.valueOf(Settings.getFdrCutOff() * 100.0));
		this.cRapBox.setSelected(Settings.getIncludeCrap());
		this.oneWrongDecoyBox.setSelected(Settings.getOneWrongDecoy());
		this.performDecoyBox.setSelected(Settings.getPerformDecoy());
		this.applyFdrBox.setSelected(Settings.getApplyFdr());

		// These labels are locals captured by the anonymous listener below, so they must stay
		// effectively final.
		JLabel largerLabel = new JLabel(">");
		JLabel ticLabel = new JLabel("%intensity");

		// Initial enabled and grey state mirrors the listener's logic, because the listener fires
		// only on clicks and not for the value loaded from Settings.
		this.fieldPreScoreLimit.setEnabled(this.preScore.isSelected());

		largerLabel.setForeground(this.preScore.isSelected() ? Color.black : Color.LIGHT_GRAY);
		ticLabel.setForeground(this.preScore.isSelected() ? Color.black : Color.LIGHT_GRAY);

		this.preScore.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				FDRPanel.this.fieldPreScoreLimit.setEnabled(FDRPanel.this.preScore.isSelected());

				largerLabel.setForeground(FDRPanel.this.preScore.isSelected() ? Color.black : Color.LIGHT_GRAY);
				ticLabel.setForeground(FDRPanel.this.preScore.isSelected() ? Color.black : Color.LIGHT_GRAY);

			}

		});

		JLabel smallerLabel = new JLabel("<");
		JLabel percentLabel = new JLabel("%");

		// Same initial-state mirroring as for prescoring, here tied to applyFdrBox and the FDR
		// field.
		this.fieldFDRCutOff.setEnabled(this.applyFdrBox.isSelected());

		smallerLabel.setForeground(this.applyFdrBox.isSelected() ? Color.black : Color.LIGHT_GRAY);
		percentLabel.setForeground(this.applyFdrBox.isSelected() ? Color.black : Color.LIGHT_GRAY);

		this.applyFdrBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				FDRPanel.this.fieldFDRCutOff.setEnabled(FDRPanel.this.applyFdrBox.isSelected());

				smallerLabel.setForeground(FDRPanel.this.applyFdrBox.isSelected() ? Color.black : Color.LIGHT_GRAY);
				percentLabel.setForeground(FDRPanel.this.applyFdrBox.isSelected() ? Color.black : Color.LIGHT_GRAY);

			}

		});

		this.setLayout(new GridBagLayout());

		// One GridBagConstraints object is reused for both sub-panels and the main grid. Every
		// field keeps its last assignment, so the order of the settings below decides each
		// component's placement.
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(5, 10, 5, 10);

		JPanel preScorePanel = new JPanel();

		preScorePanel.setLayout(new GridBagLayout());

		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		gc.anchor = GridBagConstraints.CENTER;

		preScorePanel.add(this.preScore, gc);

		gc.gridx = 1;
		preScorePanel.add(largerLabel, gc);

		gc.gridx = 2;
		// Only the text field stretches horizontally; fill is reset to NONE for the trailing
		// label.
		gc.fill = GridBagConstraints.HORIZONTAL;
		preScorePanel.add(this.fieldPreScoreLimit, gc);
		gc.gridx = 3;
		gc.fill = GridBagConstraints.NONE;
		preScorePanel.add(ticLabel, gc);

		JPanel fdrPanel = new JPanel();

		fdrPanel.setLayout(new GridBagLayout());

		// The fdrPanel row gets weight 1.0, unlike preScorePanel's 0.0. These weights carry over
		// into the main grid's first label.
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.anchor = GridBagConstraints.CENTER;

		fdrPanel.add(this.applyFdrBox, gc);

		gc.gridx = 1;
		fdrPanel.add(smallerLabel, gc);
		gc.gridx = 2;
		gc.fill = GridBagConstraints.HORIZONTAL;
		fdrPanel.add(this.fieldFDRCutOff, gc);
		gc.gridx = 3;
		gc.fill = GridBagConstraints.NONE;
		fdrPanel.add(percentLabel, gc);

		// Main grid column 0 holds eight right-aligned labels on rows 0 to 7, one per control row.
		gc.gridx = 0;
		gc.gridy = 0;

		// The extra top inset of 25 applies to the first row only and is reset right after.
		gc.insets = new Insets(25, 10, 5, 10);

		gc.weightx = 1.0;
		gc.anchor = GridBagConstraints.LINE_END;
		this.add(new JLabel("Apply Prescore"), gc);

		gc.insets = new Insets(5, 10, 5, 10);
		gc.gridy++;
		this.add(new JLabel("FDR cut off"), gc);
		gc.gridy++;
		this.add(new JLabel("Score cut off"), gc);
		gc.gridy++;
		this.add(new JLabel("Score Settings"), gc);
		gc.gridy++;
		this.add(new JLabel("Include cRAP database"), gc);
		gc.gridy++;
		this.add(new JLabel("Mixed Target-Decoys"), gc);
		gc.gridy++;
		this.add(new JLabel("Perform decoy analysis"), gc);
		gc.gridy++;
		this.add(new JLabel("Decoy database generation:"), gc);

		// Controls go in column 1. The two sub-panels span three columns so their inner rows line
		// up under one label each.
		gc.anchor = GridBagConstraints.LINE_START;
		gc.gridx++;
		gc.weightx = 0.0;
		gc.gridy = 0;
		gc.gridwidth = 3;

		gc.insets = new Insets(25, 10, 5, 10);

		this.add(preScorePanel, gc);

		gc.insets = new Insets(5, 10, 5, 10);
		gc.gridy++;
		this.add(fdrPanel, gc);
		// From here components stretch horizontally, and single-column width applies to the score
		// field and the slider.
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridy++;
		this.add(this.fieldScoreCutOff, gc);
		gc.gridy++;
		this.scoreSlider.setPreferredSize(new Dimension(100, 30));
		this.add(this.scoreSlider, gc);
		// The depth description sits in column 2, beside the slider on the same row.
		gc.gridx++;
		gc.anchor = GridBagConstraints.LINE_START;
		this.add(this.scoreSettings, gc);
		// Row 4 gets an empty label in column 2. The checkboxes and radio buttons then occupy
		// columns 1 and 2 for rows 4 to 9.
		gc.gridx = 1;
		gc.gridy++;
		gc.gridx++;
		this.add(new JLabel(""), gc);
		gc.gridx--;
		gc.anchor = GridBagConstraints.CENTER;
		gc.gridwidth = 2;
		this.add(this.cRapBox, gc);
		gc.gridy++;
		this.add(this.oneWrongDecoyBox, gc);
		gc.gridy++;
		this.add(this.performDecoyBox, gc);
		gc.gridy++;
		this.add(this.invertBtn, gc);
		gc.gridy++;
		this.add(this.shuffleBtn, gc);
		gc.gridy++;
		this.add(this.shuffleAndKeepBtn, gc);
		// Glue in column 3 below the last row takes weights of 10. It absorbs all spare space so
		// the controls stay packed at the top left.
		gc.gridwidth = 1;
		gc.gridy++;
		gc.gridx = 3;
		gc.weightx = 10;
		gc.weighty = 10;
		gc.fill = GridBagConstraints.BOTH;
		this.add(Box.createGlue(), gc);

	}

	/**
	 * Fixed caption text for this panel.
	 */
	public String getTitle() {

		return "Score & FDR";

	}

}
