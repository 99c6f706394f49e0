/*
 * Builds the Tools menu, whose single item is a panel holding two live calculators: the mass of an
 * element formula, and the mass of a peptide with its 1+ to 4+ values. Each text field starts with
 * a gray example and a precomputed result. A DocumentListener recalculates on every edit, first
 * loading standard settings if none are loaded. Focus listeners clear the gray example on entry
 * and restore it when the field is left empty, and the gray foreground is itself what marks the
 * example.
 */
package GUI;

import Central.Core;

import FileHandler.SettingsHandler;

import Main.Settings;

import Molecules.Molecule;
import Molecules.Peptide;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ToolsMenu extends JMenu
{
	private static final long serialVersionUID = -211044737172501644L;

	private JTextField elementBox = new JTextField(10);
	private JTextField peptideBox = new JTextField(10);

	public ToolsMenu()
	{
		super("Tools");
		JPanel item = new JPanel();
		JLabel elementResult = new JLabel("Mass = 196.085");
		this.elementBox.setText("C9O3N2H12");
		this.elementBox.setForeground(Color.gray);

		JLabel peptideResult = new JLabel("<HTML>Mass = 1217.53<br>1+: 1218.537<br>2+: 609.772<br>3+: 406.851<br>4+: 305.39");
		this.peptideBox.setText("TESTPEPTIDE");
		this.peptideBox.setForeground(Color.gray);

		item.setLayout(new GridBagLayout());
		item.setBorder(BorderFactory.createEmptyBorder());
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 0;
		gc.weighty = 1;
		gc.insets = new Insets(2, 2, 2, 2);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTH;
		item.add(new JLabel("Calculate Molecule Mass:"), gc);

		JPanel dummyPanel = new JPanel();
		// Zero-height spacer that gives column 1 a preferred width of 200, so the result labels
		// have room as their text changes.
		dummyPanel.setPreferredSize(new Dimension(200, 0));
		gc.gridx = 1;
		item.add(dummyPanel, gc);
		gc.gridx = 0;
		gc.gridy = 1;
		item.add(this.elementBox, gc);
		gc.gridx = 1;
		item.add(elementResult, gc);

		gc.gridy = 2;
		gc.gridx = 0;
		item.add(new JLabel("Calculate Peptide Mass:"), gc);
		gc.gridy = 3;
		item.add(this.peptideBox, gc);
		gc.gridx = 1;
		item.add(peptideResult, gc);

		this.elementBox.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				calculate();
			}

			public void removeUpdate(DocumentEvent e)
			{
				calculate();
			}

			public void insertUpdate(DocumentEvent e)
			{
				calculate();
			}

			public void calculate()
			{
				if (!Settings.areSettingsLoaded())
					SettingsHandler.loadStandardSettings();
				Molecule mol = new Molecule(ToolsMenu.this.elementBox.getText());
				// Any mass other than exactly 1 is shown as a result; a mass of exactly 1 is
				// reported as an unknown element.
				if (mol.getMass() != 1)
					elementResult.setText("<HTML>Mass = " + Core.doubleToString(mol.getRealMass(), 3));
				else
					elementResult.setText("Contains unknown Element!");
			}
		});
		this.elementBox.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				if (ToolsMenu.this.elementBox.getText().equals(""))
				{
					// Restoring the example fires the document listener, so the label shows the
					// example's mass again.
					ToolsMenu.this.elementBox.setText("C9O3N2H12");
					ToolsMenu.this.elementBox.setForeground(Color.gray);
				}
				else ToolsMenu.this.elementBox.setForeground(Color.black);
			}

			// Only the gray placeholder is cleared; a formula the user typed stays. setText("")
			// already triggers a calculation. The label line must come after it, or the
			// calculation's text would replace it.
			public void focusGained(FocusEvent e)
			{
				if (!ToolsMenu.this.elementBox.getForeground().equals(Color.gray))
					return;
				ToolsMenu.this.elementBox.setText("");
				ToolsMenu.this.elementBox.setForeground(Color.black);
				elementResult.setText("Mass = 0.0");
			}
		});

		this.peptideBox.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				calculate();
			}

			public void removeUpdate(DocumentEvent e)
			{
				calculate();
			}

			public void insertUpdate(DocumentEvent e)
			{
				calculate();
			}

			public void calculate()
			{
				if (!Settings.areSettingsLoaded())
					SettingsHandler.loadStandardSettings();
				String peptide = ToolsMenu.this.peptideBox.getText();
				// Adds a bracket to each end that lacks one: TESTPEPTIDE becomes [TESTPEPTIDE],
				// while {AC becomes {AC].
				if (!peptide.startsWith("[") && !peptide.startsWith("{"))
					peptide = "[" + peptide;
				if (!peptide.endsWith("]") && !peptide.endsWith("}"))
					peptide = peptide + "]";
				Peptide pep = new Peptide(peptide);
				if (pep.getRealMass() > 19) // Counts as valid peptide
				{
					// The 1+ value is the real mass itself, Mass subtracts one proton, and n+ is
					// (real mass + (n-1) protons) / n. From the starting label, 1+ is 1218.537, so
					// 2+ is (1218.537 + 1.007) / 2, about 609.772.
					peptideResult.setText("<HTML>Mass = " + Core.doubleToString(pep.getRealMass() - Settings.ProtonRealMass(), 3) + "<BR>1+: " + Core.doubleToString(pep.getRealMass(), 3) + "<BR>2+: " + Core.doubleToString((pep.getRealMass() + 1d * Settings.ProtonRealMass()) / 2d, 3) + "<BR>3+: " + Core.doubleToString((pep.getRealMass() + 2d * Settings.ProtonRealMass()) / 3d, 3) + "<BR>4+: " + Core.doubleToString((pep.getRealMass() + 3d * Settings.ProtonRealMass()) / 4d, 3));
				}
				else if (pep.getRealMass() < 0)
				{
					// Reached only for negative masses; a real mass from 0 to 19 matches neither
					// branch and leaves the label as it was.
					peptideResult.setText("<HTML>Peptide contains <br> undefined amino acid<br>&nbsp<br>&nbsp<br>");
				}
			}
		});
		this.peptideBox.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				if (ToolsMenu.this.peptideBox.getText().equals(""))
				{
					// As in the element box, setText recalculates, so the example's values come
					// back.
					ToolsMenu.this.peptideBox.setText("TESTPEPTIDE");
					ToolsMenu.this.peptideBox.setForeground(Color.gray);
				}
				else ToolsMenu.this.peptideBox.setForeground(Color.black);
			}

			// As in the element box, only the placeholder is cleared, and the label is set after
			// setText(""), which triggers a calculation.
			public void focusGained(FocusEvent e)
			{
				if (!ToolsMenu.this.peptideBox.getForeground().equals(Color.gray))
					return;
				ToolsMenu.this.peptideBox.setText("");
				ToolsMenu.this.peptideBox.setForeground(Color.black);
				peptideResult.setText("<HTML>Mass = 0.0<br>1+: 0.0<br>2+: 0.0<br>3+: 0.0<br>4+: 0.0");
			}
		});
		this.add(item);
	}
}
