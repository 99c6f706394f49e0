package GUI;

import Main.Settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel for the program's own preferences: how many decimals masses and deviations are shown
 * with, whether to look for an update on start, whether every file dialog remembers its own
 * folder, and whether link sites are numbered in the protein. The constructor loads every control
 * from Settings; the getters read the controls back.
 */
class GUIPanel extends JPanel {

	private static final long serialVersionUID = -6207843915738542671L;

	private JTextField fieldDigitsMS = new JTextField(5), fieldDigitsMSMS = new JTextField(5),
			fieldDigitsDeviation = new JTextField(5);

	private JCheckBox updateBox = new JCheckBox(), rememberPathsBox = new JCheckBox(), siteProteinBox = new JCheckBox();

	/**
	 * The digits the panel opened with; a field that does not hold a whole number from 0 upwards
	 * gives these back, so a mistyped field leaves the setting as it was.
	 */
	private final int digitsMS = Settings.getDigitsMS(), digitsMSMS = Settings.getDigitsMSMS(),
			digitsDeviation = Settings.getDigitsDeviation();

	/**
	 * Decimals of precursor masses in the result tables.
	 */
	public int getDigitsMS() {
		// Reading the field can also rewrite it with the fallback.
		return readDigits(this.fieldDigitsMS, this.digitsMS);
	}

	/**
	 * Decimals of fragment ion masses in the spectra.
	 */
	public int getDigitsMSMS() {
		return readDigits(this.fieldDigitsMSMS, this.digitsMSMS);
	}

	/**
	 * Decimals of mass deviations.
	 */
	public int getDigitsDeviation() {
		return readDigits(this.fieldDigitsDeviation, this.digitsDeviation);
	}

	public boolean getCheckForUpdatesOnStartup() {
		return this.updateBox.isSelected();
	}

	public boolean getRememberAllPaths() {
		return this.rememberPathsBox.isSelected();
	}

	public boolean getSiteProtein() {
		return this.siteProteinBox.isSelected();
	}

	/**
	 * The number in the field, or the fallback for text that is not a whole number from 0 upwards;
	 * like MSPanel.getMaxLosses, the fallback is written back into the field so the panel shows the
	 * value used.
	 */
	private static int readDigits(JTextField field, int fallback) {
		try {
			// Surrounding blanks are allowed. " 3 " gives 3, while "-1" or "3.5" give the
			// fallback.
			int digits = Integer.parseInt(field.getText().trim());
			if (digits >= 0) {
				return digits;
			}
		} catch (NumberFormatException e) {
			// the fallback below
		}
		field.setText(String.valueOf(fallback));
		return fallback;
	}

	public GUIPanel() {
		this.fieldDigitsMS.setText(String.valueOf(this.digitsMS));
		this.fieldDigitsMSMS.setText(String.valueOf(this.digitsMSMS));
		this.fieldDigitsDeviation.setText(String.valueOf(this.digitsDeviation));
		this.updateBox.setSelected(Settings.getCheckForUpdateOnStartup());
		this.rememberPathsBox.setSelected(Settings.getRememberAllPaths());
		this.siteProteinBox.setSelected(Settings.getSiteProtein());

		this.fieldDigitsMS.setToolTipText("Number of decimals of precursor masses");
		this.fieldDigitsMSMS.setToolTipText("Number of decimals of fragment ion masses");
		this.fieldDigitsDeviation.setToolTipText("Number of decimals of mass deviations");
		this.updateBox.setToolTipText("Look for a new version each time the program starts");
		this.rememberPathsBox.setToolTipText(
				"<html>Every file dialog opens in the folder it was last used in.<br>Otherwise all file dialogs share one folder.");
		this.siteProteinBox.setToolTipText(
				"<html>Number cross-link sites by their position in the protein sequence<br>instead of their position in the peptide");

		this.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(10, 10, 10, 10);

		// Labels in column 0 right-aligned, controls in column 1 left-aligned.
		gc.gridx = 0;
		gc.gridy = 0;
		// The constraints object is reused, so this weight also applies to column 1, and both
		// columns share the spare width.
		gc.weightx = 1.0;
		gc.anchor = GridBagConstraints.LINE_END;
		this.add(new JLabel("Decimals of MS masses:"), gc);
		gc.gridy++;
		this.add(new JLabel("Decimals of MS/MS masses:"), gc);
		gc.gridy++;
		this.add(new JLabel("Decimals of deviations:"), gc);
		gc.gridy++;
		this.add(new JLabel("Check for updates on start:"), gc);
		gc.gridy++;
		this.add(new JLabel("Remember all paths:"), gc);
		gc.gridy++;
		this.add(new JLabel("Sites relative to the protein:"), gc);

		gc.gridx = 1;
		gc.gridy = 0;
		gc.anchor = GridBagConstraints.LINE_START;
		this.add(this.fieldDigitsMS, gc);
		gc.gridy++;
		this.add(this.fieldDigitsMSMS, gc);
		gc.gridy++;
		this.add(this.fieldDigitsDeviation, gc);
		gc.gridy++;
		this.add(this.updateBox, gc);
		gc.gridy++;
		this.add(this.rememberPathsBox, gc);
		gc.gridy++;
		this.add(this.siteProteinBox, gc);

		// The glue takes the spare height, so the rows stay at the top.
		gc.gridy++;
		// The weight is set only after the last row, because earlier it would spread the rows over
		// the height.
		gc.weighty = 1.0;
		this.add(Box.createGlue(), gc);
	}

	public String getTitle() {
		return "GUI";
	}
}
