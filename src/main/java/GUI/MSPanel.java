/*
 * A Swing settings panel for mass comparison: the constructor loads every control from
 * Main.Settings, registers listeners that keep dependent controls in step, and lays everything out
 * on one grid. The getters read the live component state back when they are called, parsing text
 * fields and substituting a fixed fallback when the text is not a number. The MS2 unit combo box
 * decides whether the deisotoping and RISE mode boxes are enabled, and the RISE mode box in turn
 * decides whether the max-missing-ions field is enabled. The getters assume the constructor has
 * finished, because every component field is created there.
 */
package GUI;

import Central.IonType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * There is no separate model, so a getter returns whatever the user has typed or ticked at the
 * moment it is called, not a value captured earlier.
 */
class MSPanel extends JPanel
{
	private static final long serialVersionUID = 8403558453151508222L;

	/**
	 * These fields are parsed only when their getters run, so invalid text is accepted while
	 * typing and handled later by each getter's fallback.
	 */
	private JTextField fieldMs1, fieldMs2, fieldLow, fieldUpper, fieldSnRatio; // Settings

	/**
	 * Each fragment ion letter has one box; negativeMode only flips the sign returned by
	 * getProton.
	 */
	private JCheckBox aBox, bBox, cBox, xBox, yBox, zBox, wBox, vBox, negativeMode;

	/**
	 * The index order matters: index 0, "Da", maps to getMS2Unit false, and index 1, "ppm", maps
	 * to true.
	 */
	private String[] entries =
	{ "Da", "ppm" }; // Ms2

	private JComboBox<String> comboBox;

	private JCheckBox deisotopeBox, riseModeBox;

	private JTextField fieldLoss, fieldSpecific, fieldMaxFalse;

	private JCheckBox specificLoss;

	/**
	 * This groups the three loss radio buttons, whose action commands "no", "identified" and "all"
	 * are the keys that getLossSetting switches on.
	 */
	private ButtonGroup group;

	/**
	 * The signed proton mass: negative mode flips the sign, so callers add the result to shift
	 * masses the right way for the polarity.
	 */
	public double getProton()
	{
		if (negativeMode.isSelected())
		{
			return -1.00727638;

		} else
		{
			return 1.00727638;
		}
	}

	public boolean getMS2Unit()
	{
		if (comboBox.getSelectedIndex() == 0)
		{
			return false;
		} else
		{
			return true;
		}
	}

	public boolean getDeisotope()
	{
		// The enabled check matters because the constructor can leave this box ticked but disabled
		// when the stored unit is Da; in that case the result is false.
		if (deisotopeBox.isSelected() && deisotopeBox.isEnabled())
		{
			return true;
		} else
		{
			return false;
		}

	}

	public boolean getRiseMode()
	{
		if (riseModeBox.isSelected() && riseModeBox.isEnabled())
		{
			return true;
		} else
		{
			return false;
		}

	}

	/**
	 * Any exception, not only a NumberFormatException, falls back to 1, and the bad text stays in
	 * the field; for example "two" yields 1.
	 */
	public int getMaxFalse()
	{

		int maxFalse = 1;
		try
		{
			maxFalse = Integer.parseInt(fieldMaxFalse.getText());
		} catch (Exception e)
		{

		}
		return maxFalse;
	}

	/**
	 * The fallback is returned but never written back into the field, so an empty field yields 3
	 * while the field still looks empty.
	 */
	public double getPrecisionMS1()
	{
		try
		{
			return Double.parseDouble(fieldMs1.getText());
		} catch (NumberFormatException e)
		{
			return 3;
		}
	}

	public double getPrecisionMS2()
	{
		try
		{
			return Double.parseDouble(fieldMs2.getText());
		} catch (NumberFormatException e)
		{
			return 0.8;
		}
	}

	public double getLow()
	{
		try
		{
			return Double.parseDouble(fieldLow.getText());
		} catch (NumberFormatException e)
		{
			return 200;
		}
	}

	public double getUpper()
	{
		try
		{
			return Double.parseDouble(fieldUpper.getText());
		} catch (NumberFormatException e)
		{
			return 5000;
		}
	}

	public double getSnRatio()
	{
		try
		{
			return Double.parseDouble(fieldSnRatio.getText());
		} catch (NumberFormatException e)
		{
			return 2;
		}
	}

	/**
	 * Letters are appended in the fixed order a b c x y z w v, whatever order they were clicked
	 * in; for example b, y and w give "byw", and no selection gives an empty string.
	 */
	public String getIonType()
	{
		StringBuilder ionType = new StringBuilder();

		if (aBox.isSelected())
		{
			ionType.append('a');
		}
		if (bBox.isSelected())
		{
			ionType.append('b');
		}
		if (cBox.isSelected())
		{
			ionType.append('c');
		}
		if (xBox.isSelected())
		{
			ionType.append('x');
		}
		if (yBox.isSelected())
		{
			ionType.append('y');
		}
		if (zBox.isSelected())
		{
			ionType.append('z');
		}
		if (wBox.isSelected())
		{
			ionType.append('w');
		}
		if (vBox.isSelected())
		{
			ionType.append('v');
		}
		return ionType
				.toString();
	} // returns the combined ion type String

	/**
	 * group.getSelection() returns null if no radio button is selected, which the constructor
	 * leaves when the stored setting is outside 1 to 3; that gives the fallback 2.
	 */
	public int getLossSetting()
	{
		// Return int of Setting. 1 means no loss, 2 means neutral loss of
		// identified, 3 means all theoretical.

		switch (group.getSelection() == null ? "" : group.getSelection().getActionCommand())
		{
		case "no":
			return 1;
		case "identified":
			return 2;
		case "all":
			return 3;
		// Reached when no radio button is selected. It keeps 2 as the fallback.
		default:
			return 2;
		}
	}

	/**
	 * Unlike the other parsers, this one writes "0" back into the field on bad input, so the user
	 * sees the value that was actually used; for example "1.5" becomes 0.
	 */
	public int getMaxLosses()
	{
		try
		{
			return Integer.parseInt(fieldLoss.getText());
		} catch (NumberFormatException e)
		{
			fieldLoss.setText("0");
			return 0;
		}

	}

	/**
	 * This returns the raw text even while specificLoss is unticked, so callers must also check
	 * getIncludeSpecific.
	 */
	public String getSpecificLoss()
	{
		return fieldSpecific.getText();
	}

	public boolean getIncludeSpecific()
	{
		return specificLoss.isSelected();
	}

	/**
	 * The order of steps is: create the components, set tooltips, load the values from
	 * Main.Settings, attach the listeners, and then build the layout.
	 */
	public MSPanel()
	{
		fieldMs1 = new JTextField(10);
		fieldMs2 = new JTextField(10);
		fieldLow = new JTextField(10);
		fieldUpper = new JTextField(10);
		fieldSnRatio = new JTextField(10);

		aBox = new JCheckBox("a");
		bBox = new JCheckBox("b");
		cBox = new JCheckBox("c");
		xBox = new JCheckBox("x");
		yBox = new JCheckBox("y");
		zBox = new JCheckBox("z");
		wBox = new JCheckBox(IonType.w.getIonString());
		vBox = new JCheckBox(IonType.v.getIonString());

		negativeMode = new JCheckBox("");

		comboBox = new JComboBox<String>(entries);
		deisotopeBox = new JCheckBox();
		riseModeBox  = new JCheckBox();

		fieldLoss = new JTextField(10);
		fieldSpecific = new JTextField(10);
		fieldMaxFalse = new JTextField(10); // max number of ions that can be
											// missing from a pattern match

		specificLoss = new JCheckBox("specific Loss");

		group = new ButtonGroup();

		fieldMs1.setToolTipText("Mass accuracy of precursor identification in MS1 in ppm");
		fieldMs2.setToolTipText("Mass accuracy of fragment ion identification in MS2-spectra");
		comboBox.setToolTipText("Select Unit for MS2-precision");
		fieldLow.setToolTipText("Minimum cross-link mass");
		fieldUpper.setToolTipText("Maximum cross-link mass");
		fieldSnRatio.setToolTipText("Signal to noise ratio for MS2 identification");
		fieldMaxFalse.setToolTipText("Maximum numbers of ions that the RISE pattern can lack (default 1");

		String tooltip = "select ion types that occur during fragmentation";

		aBox.setToolTipText(tooltip);
		bBox.setToolTipText(tooltip);
		cBox.setToolTipText(tooltip);
		xBox.setToolTipText(tooltip);
		yBox.setToolTipText(tooltip);
		zBox.setToolTipText(tooltip);
		wBox.setToolTipText(tooltip);
		vBox.setToolTipText(tooltip);
		negativeMode.setToolTipText("MS-Data was aquired in negative charge mode.");

		deisotopeBox.setToolTipText("Deisotope fragment ion spectra prior to analysis. Only recommended for high resolution MS2-data!");
		riseModeBox.setToolTipText("<html>Reporter Ion Scan Event Mode: MeroX identifies specific cross linker reporter ions to increase <br>"
				+ "specificity and speed of analysis. Only available if deisotoping is active.");
		fieldLoss.setToolTipText("maximum number of neutral losses per cross link");
		fieldSpecific.setToolTipText("Composition of a specific neutral loss");
		specificLoss.setToolTipText("Include a specific neutral loss in fragment ion identification, apart from water and ammonia");

		// The checkbox state is derived from the sign of the stored proton mass, matching the sign
		// that getProton returns.
		negativeMode.setSelected(Main.Settings.ProtonRealMass() < 0.0);

		// The index is set before the listener below is registered, so construction neither shows
		// the Da warning dialog nor resets the deisotope and RISE boxes.
		if (!Main.Settings.getMS2Unit())
		{
			comboBox.setSelectedIndex(0);
		} else
		{
			comboBox.setSelectedIndex(1);
		}

		comboBox.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				if (comboBox.getSelectedIndex() == 0)
				{
					MessageWindow.showMessageDialog(
						"We do not recommend using Iontrap data or any other low resolution data to identify cross-links!",
						"Recommendation!", JOptionPane.WARNING_MESSAGE);
				}

				// Switching to ppm restores the stored Settings choice rather than the user's
				// earlier tick, while switching to Da clears and disables both boxes.
				deisotopeBox.setSelected((comboBox.getSelectedIndex() == 1 && Main.Settings.getDeisotope()));
				deisotopeBox.setEnabled(comboBox.getSelectedIndex() == 1);
				
				riseModeBox.setEnabled(comboBox.getSelectedIndex() == 1);
				riseModeBox.setSelected( (comboBox.getSelectedIndex() == 1 && Main.Settings.getRiseMode()));
				fieldMaxFalse.setEnabled(riseModeBox.isSelected());
				
			}

		});

		fieldMs1.setText(String.valueOf(Main.Settings.getPrecisionMS()));
		fieldMs2.setText(String.valueOf(Main.Settings.getPrecisionMS2()));
		fieldLow.setText(String.valueOf(Main.Settings.getMinMass()));
		fieldUpper.setText(String.valueOf(Main.Settings.getMaxMass()));
		fieldSnRatio.setText(String.valueOf(Main.Settings.getSnRatio()));
		fieldMaxFalse.setText(""+ Main.Settings.getMaxFalse());
		
		// Each letter is tested with contains, so the stored string's order and any repeated
		// letters do not matter, but it must not be null.
		String ionType = Main.Settings.getIonType();

		if (ionType.contains("a"))
		{
			aBox.setSelected(true);
		} else
		{
			aBox.setSelected(false);
		}

		if (ionType.contains("b"))
		{
			bBox.setSelected(true);
		} else
		{
			bBox.setSelected(false);
		}

		if (ionType.contains("c"))
		{
			cBox.setSelected(true);
		} else
		{
			cBox.setSelected(false);
		}

		if (ionType.contains("x"))
		{
			xBox.setSelected(true);
		} else
		{
			xBox.setSelected(false);
		}
		if (ionType.contains("y"))
		{
			yBox.setSelected(true);
		} else
		{
			yBox.setSelected(false);
		}
		if (ionType.contains("z"))
		{
			zBox.setSelected(true);
		} else
		{
			zBox.setSelected(false);
		}
		
		if (ionType.contains("w"))
		{
			wBox.setSelected(true);
		} else
		{
			wBox.setSelected(false);
		}
		if (ionType.contains("v"))
		{
			vBox.setSelected(true);
		} else
		{
			vBox.setSelected(false);
		}
		
		fieldLoss.setText("" + Main.Settings.getMaxLosses());
		fieldSpecific.setText(Main.Settings.getSpecificLoss());
		// The enabled state follows the stored unit, which matches the combo box index chosen
		// earlier in the constructor.
		deisotopeBox.setEnabled(Main.Settings.getMS2Unit());
		deisotopeBox.setSelected(Main.Settings.getDeisotope());
		riseModeBox.setEnabled(Main.Settings.getMS2Unit());
		riseModeBox.setSelected(Main.Settings.getRiseMode());
		fieldMaxFalse.setEnabled(Main.Settings.getRiseMode());
		
		// This keeps the max-missing field in step with user clicks on the RISE box; programmatic
		// changes are handled by the combo box listener instead.
		riseModeBox.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				fieldMaxFalse.setEnabled(riseModeBox.isSelected());
			}
			
		});

		JRadioButton noLoss = new JRadioButton("no neutral loss");
		JRadioButton identifiedLoss = new JRadioButton("neutral loss of identified fragments");
		JRadioButton allLoss = new JRadioButton("neutral loss of all fragments");
		
		noLoss.setToolTipText("No neutral losses of ions will be considered in MS2 spectra");
		identifiedLoss.setToolTipText("Only neutral losses of already identified ions will be considered in MS2 spectra");
		allLoss.setToolTipText("Neutral losses of all theoretical ions will be considered in MS2 spectra");

		specificLoss.setSelected(Main.Settings.getIncludeSpecific());
		// Using setEditable rather than setEnabled keeps the specific loss text visible while it
		// is locked.
		fieldSpecific.setEditable(Main.Settings.getIncludeSpecific());
		specificLoss.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				fieldSpecific.setEditable(specificLoss.isSelected());
			}
		});

		noLoss.setActionCommand("no");
		identifiedLoss.setActionCommand("identified");
		allLoss.setActionCommand("all");

		group.add(noLoss);
		group.add(identifiedLoss);
		group.add(allLoss);
		// The group starts with no button selected; for a stored value outside 1 to 3 the switch
		// below selects nothing, so getLossSetting falls back to 2.
		group.clearSelection();

		int lossSetting = Main.Settings.getLossSetting();

		switch (lossSetting)
		{
		case 1:
			noLoss.setSelected(true);
			break;
		case 2:
			identifiedLoss.setSelected(true);
			break;
		case 3:
			allLoss.setSelected(true);
			break;
		default:
			break;
		}

		// Layout

		this.setLayout(new GridBagLayout());
		// One constraints object is reused for every add call, and GridBagLayout copies it on each
		// add, so each change affects only the components added after it; this is why gridwidth,
		// fill and anchor are reset after use.
		GridBagConstraints gc = new GridBagConstraints();

		// box of checkboxes
		JPanel boxPanel = new JPanel();
		// The ion boxes form two rows: a b c w on top and x y z v below.
		boxPanel.setLayout(new GridBagLayout());

		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0;
		gc.gridy = 0;

		boxPanel.add(aBox, gc);
		gc.gridx = 1;
		boxPanel.add(bBox, gc);
		gc.gridx = 2;
		boxPanel.add(cBox, gc);
		gc.gridx = 3;
		boxPanel.add(wBox, gc);
		gc.gridx = 0;
		gc.gridy = 1;
		boxPanel.add(xBox, gc);
		gc.gridx = 1;
		boxPanel.add(yBox, gc);
		gc.gridx = 2;
		boxPanel.add(zBox, gc);
		gc.gridx = 3;
		boxPanel.add(vBox, gc);

		// boxPanel end

		// Left Column
		gc.insets = new Insets(10, 10, 10, 10);
		gc.weightx = 1;
		gc.weighty = 0;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 3;
		// This glue fills the top row across three columns and acts as a spacer above the labelled
		// rows.
		add(Box.createGlue(), gc);

		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.LINE_END;
		gc.insets = new Insets(10, 10, 10, 10);
		gc.weightx = 3;
		gc.weighty = 0;
		gc.gridx = 0;
		gc.gridy = 1;
		add(new JLabel("Precursor precision:"), gc);
		gc.gridy = 2;
		add(new JLabel("Fragment ion precision:"), gc);
		gc.gridy = 3;
		add(new JLabel("Lower mass limit:"), gc);
		gc.gridy = 4;
		add(new JLabel("Upper mass limit:"), gc);
		gc.gridy = 5;
		add(new JLabel("S/N ratio:"), gc);
		gc.gridy = 6;
		add(new JLabel("Ion types:"), gc);
		gc.gridy = 7;
		add(new JLabel("Deisotoping:"), gc);
		gc.gridy = 8;
		add(new JLabel("RISE Mode:"), gc);
		gc.gridy = 9;
		add(new JLabel("Max. missing ions (RISE-mode):"), gc);
		gc.gridy = 10;
		add(new JLabel("Negative Mode:"), gc);

		// Horizontal fill makes the text fields in column 1 stretch with the panel width.
		gc.fill = GridBagConstraints.HORIZONTAL;

		// Mid Column

		gc.weightx = 1;
		gc.weighty = 0;
		gc.gridx = 1;
		gc.gridy = 1;
		add(fieldMs1, gc);
		gc.gridy = 2;
		add(fieldMs2, gc);
		gc.gridy = 3;
		add(fieldLow, gc);
		gc.gridy = 4;
		add(fieldUpper, gc);
		gc.gridy = 5;
		add(fieldSnRatio, gc);
		gc.gridy = 6;
		// The ion box panel spans columns 1 to 3, so gridwidth is set back to 1 right after it is
		// added.
		gc.gridwidth = 3;
		add(boxPanel, gc);
		gc.gridwidth = 1;
		gc.gridy = 7;
		add(deisotopeBox, gc);
		gc.gridy = 8;
		add(riseModeBox, gc);
		gc.gridy = 9;
		add(fieldMaxFalse, gc);
		gc.gridy = 10;
		add(negativeMode, gc);
		
		// End mid column

		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.LINE_START;

		// Left Column Two
		gc.weightx = 0.5;
		gc.weighty = 0;
		gc.gridx = 3;
		gc.gridy = 1;
		add(new JLabel("ppm"), gc);
		gc.gridy = 2;
		add(comboBox, gc);
		gc.gridy = 3;
		add(new JLabel("Da"), gc);
		gc.gridy = 4;
		add(new JLabel("Da"), gc);

		// Divider
		gc.gridheight = 12;
		gc.gridx = 4;
		gc.gridy = 1;
		gc.fill = GridBagConstraints.VERTICAL;
		add(new JSeparator(JSeparator.VERTICAL), gc);
		gc.fill = GridBagConstraints.NONE;
		gc.gridheight = 1;
		gc.anchor = GridBagConstraints.LINE_START;

		gc.weightx = 1;
		gc.gridx = 5;
		gc.gridy = 1;
		add(new JLabel("losses:"), gc);
		gc.gridwidth = 2;
		gc.gridx = 6;
		gc.gridy = 1;
		add(noLoss, gc);
		gc.gridy = 2;
		add(identifiedLoss, gc);
		gc.gridy = 3;
		add(allLoss, gc);

		gc.gridwidth = 1;
		gc.gridy = 4;
		add(new JLabel("Max. Losses"), gc);
		gc.gridy = 5;
		add(specificLoss, gc);

		// Right Column:

		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = 2;
		gc.gridx = 7;
		gc.gridy = 4;
		add(fieldLoss, gc);
		gc.gridy = 5;
		add(fieldSpecific, gc);
		gc.fill = GridBagConstraints.NONE;
		
		// The final glue in row 12 has weighty 1, so it takes up the extra vertical space and
		// keeps the filled rows at the top.
		gc.weightx = 10;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.VERTICAL;

		gc.gridx = 0;
		gc.gridy = 12;
		gc.gridwidth = 3;

		add(Box.createGlue(), gc);

		gc.insets = null;
		gc.fill = GridBagConstraints.NONE;

	}

	public String getTitle()
	{
		return "Mass Comparison";
	}

}
