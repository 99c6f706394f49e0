/*
 * Lays out a static-modification panel in the left column and a variable-modification panel in the
 * right, then passes requests for each modification list straight to the matching child panel.
 */
package GUI;

import Molecules.Modification;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

class ModPanel extends JPanel {

	private static final long serialVersionUID = 4407677691638724555L;

	private ModificationPanel modificationPanel = new ModificationPanel();

	private StaticModPanel staticModPanel = new StaticModPanel();

	public ArrayList<Modification> getVariableModification() {
		return modificationPanel.getVariableModifications();
	}
	
	public ArrayList<Modification> getStaticModification() {
		return staticModPanel.getStaticModifications();
	}
	
	public ModPanel() {
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		
		gc.gridx=0;
		gc.gridy=0;
		gc.weightx=1;
		gc.weighty=1;
		gc.fill = GridBagConstraints.BOTH;
		add(staticModPanel, gc);
		
		// The same constraints object is reused, so the second panel keeps row 0, weight 1 and
		// full fill. Only the column changes, and the two panels share the extra space equally.
		gc.gridx=1;
		add(modificationPanel, gc);
	}
	
	/**
	 * The title of this panel
	 * 
	 * @return Title
	 */
	public String getTitle() {
		return "Modifications";
	}
}
