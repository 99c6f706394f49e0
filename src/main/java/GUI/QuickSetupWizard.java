/*
 * Shows a four-page Swing dialog for proteases, modifications, cross linker and MS parameters.
 * Only one page at a time sits in contentPanel: next and back move activePanel, and panelSwitch
 * swaps the page in. OK runs save, which can first write the current settings to a chosen .ssf
 * file. It then loads standard settings, overwrites them from the widget states, saves the result
 * to properties.ssf and reloads that file. Callers read getResponse after the dialog closes to
 * learn whether settings were applied.
 */
package GUI;

import FileHandler.SettingsHandler;

import Filter.SettingsFilter;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;
import Molecules.Modification;
import Molecules.ProteaseSite;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *	Wizard dialog that guides the user through proteases, modifications,
 *	cross linker and MS parameters and stores the resulting settings.
 */
class QuickSetupWizard extends JDialog {

	private static final long serialVersionUID = 7014561535430379054L;

	private JButton btnOk, btnCancel, nextBtn, prevBtn;

	private JPanel contentPanel;

	/**
	 * Index into contents of the page shown; Back and Next are disabled at the ends, so normal use
	 * keeps it between 0 and contents.size()-1.
	 */
	private int activePanel = 0;

	private static final int CANCEL = 0;
	static final int SAVED = 1;

	/**
	 * Becomes SAVED only at the end of save, after the wizard values were written; Cancel, or OK
	 * followed by a cancelled prompt, leaves it CANCEL.
	 */
	private int response = CANCEL;
	
	/**
	 * Insertion order in the constructor sets the page order: proteases, modifications, cross
	 * linker, then MS settings, not the order these fields are declared.
	 */
	private ArrayList<JPanel> contents = new ArrayList<JPanel>();
	
	private JPanel proteasePanel 	= new JPanel();
	private JPanel xlPanel 			= new JPanel();
	private JPanel modPanel 		= new JPanel();
	private JPanel msPanel 			= new JPanel();
	
	private JCheckBox trypsinBox, chymoTrypsinBox, proteinaseKBox, lysCBox, //Checkbox for 'EnzymeSelection'
			gluCBox, aspNBox, argCBox;
	
	private JCheckBox nTermMethioninBox,	//checkbox for 'mod'
	modCBBox, modMmBox, deamidationBox;
	
	private JTextField precMS1Field, 		//input for 'precMS1' == 'precisionMS1'
	precMS2Field;						//input for 'precMS2' == 'precisionMS2'
	
	private JComboBox<String> unitMS2Box;	//combo box for 'unitMS2'
	
	private JCheckBox deisotopeBox;
	
	private JComboBox<String> fragmentationModeBox; //combo box for 'mode'
	
	private JComboBox<String> xlBox;		//which cross-linker?

	/**
	 * @return the response
	 */
	public int getResponse() {
		return response;
	}

	/**
	 *	Construct a new <code>QuickSetupWizard</code> for the given <code>Frame</code>
	 *	with the corresponding modality.
	 *	@param	owner		Controlling <code>Frame</code>
	 *	@param	modal		defines if dialog is used modal or not
	 */
	QuickSetupWizard(Frame owner, boolean modal) {
		super(owner, modal);
		setTitle("Set up wizard");
		
		//Buttons
		btnOk = new JButton("OK");
		btnCancel = new JButton("Cancel");
		nextBtn = new JButton("Next");
		prevBtn = new JButton("Back");
		
		// save runs before dispose, so its confirmation and file dialogs appear while the wizard
		// is still open; dispose follows even if the user cancels inside save.
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)	{
				save();
				dispose();
			}
		});
		
		// response is reset to CANCEL here; only save sets it to SAVED, so a Cancel click reports
		// CANCEL.
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)	{
				dispose();
				response = CANCEL;
			}
		});
		
		nextBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				next();
			}
		});
		
		prevBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				back();
			}
		});
		
		contentPanel = new JPanel();

		setSize(new Dimension(550, 400));

		// Page order comes from these adds; reordering them also changes which page the first
		// Back-disabled and last Next-disabled checks in panelSwitch refer to.
		contents.add(proteasePanel);
		contents.add(modPanel);
		contents.add(xlPanel);
		contents.add(msPanel);
		
		// One constraints object is reused for all four pages and the dialog itself, and every
		// field keeps its last value. For example, the insets set at 176 and the HORIZONTAL fill
		// set at 233 carry into the modification and MS pages, so moving a block changes the
		// layout of the blocks after it.
		GridBagConstraints gc = new GridBagConstraints();

		Font headerFont = new Font("SansSerif", Font.BOLD, 32);
		
		
		//Protease-Panel
		JLabel header0 = new JLabel("Proteases");
		header0.setFont(headerFont);
		header0.setForeground(Color.BLUE);
		
		trypsinBox			= new JCheckBox("Trypsin");
		// Preselected so that an untouched protease page yields the trypsin-only sites in save.
		trypsinBox		.setSelected(true);
		chymoTrypsinBox	= new JCheckBox("Chymotrypsin");
		proteinaseKBox	= new JCheckBox("unspecific digest (e.g. Proteinase K)");
		lysCBox			= new JCheckBox("LysC");
		gluCBox 		= new JCheckBox("GluC");
		aspNBox			= new JCheckBox("AspN");
		argCBox			= new JCheckBox("ArgC");

		proteasePanel.setLayout(new GridBagLayout());

		gc.anchor = GridBagConstraints.WEST;
		// Header and explanation span three columns so they sit above both checkbox columns (gridx
		// 1 and 2).
		gc.gridwidth	= 3;
		gc.gridx = 1;
		gc.gridy = 0;
		proteasePanel.add(header0, gc);
		gc.insets = new Insets(0,0,0,0);
		gc.gridy = 1;
		proteasePanel.add(new JLabel("<html><b>Select the proteases used in the analysis.</b><br><br>You can select multiple proteases from the list below. <br>The selection will translate to the used protease sites.<br>For Trypsin this would be K? and R? as cleavage occurs<br>C-terminal of lysine and arginine residues.<br><br>"), gc);
		gc.gridwidth	= 1;
		gc.weightx		= 1.0;
		gc.gridy = 2;

		gc.insets = new Insets(5,5,5,5);
		proteasePanel.add(trypsinBox, gc);
		gc.gridy = 3;
		proteasePanel.add(chymoTrypsinBox, gc);
		gc.gridy = 4;
		proteasePanel.add(aspNBox, gc);
		
		gc.gridx = 2;
		gc.gridy = 2;
		proteasePanel.add(lysCBox, gc);
		gc.gridy = 3;
		proteasePanel.add(gluCBox, gc);
		gc.gridy = 4;
		proteasePanel.add(argCBox, gc);
		
		gc.gridx = 1;
		gc.gridy = 6;
		proteasePanel.add(proteinaseKBox, gc);
		
		//Glue on both sides
		gc.gridx = 0;
		// Weighted glue at columns 0 and 6 takes up spare width on both sides, keeping the
		// checkbox columns together in the middle.
		proteasePanel.add(Box.createGlue(), gc);
		gc.gridx = 6;
		proteasePanel.add(Box.createGlue(), gc);

		
		//XL-Panel
		JLabel header1 = new JLabel("Cross Linker");
		header1.setFont(headerFont);
		header1.setForeground(Color.BLUE);
		
		// The item texts are matched literally by the switch in save; a text that matches no case
		// falls to the DSBU default branch there.
		xlBox = new JComboBox<String>();
		xlBox.addItem("DSBU (BuUrBu)");
		xlBox.addItem("CDI");
		xlBox.addItem("SDA");
		xlBox.addItem("DSSO");
		xlBox.setSelectedItem(0);
		
		xlPanel.setLayout(new GridBagLayout());
		gc.gridx = 1;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.gridwidth = 2;
		xlPanel.add(header1, gc);
		
		gc.gridy = 1;
		xlPanel.add(new JLabel("<html><b>Select the cross linker used in the analysis.</b><br><br>The elemental composition as well as the amino acids it<br>reacts with will be considered automatically.<br><br>"), gc);
		gc.gridwidth = 1;
		gc.gridy = 2;
		xlPanel.add(xlBox, gc);
		
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new GridBagLayout());
		gc.gridx = 0;
		gc.gridy = 3;
		gc.gridwidth	= 2;
		gc.gridx = 1;
		gc.fill = GridBagConstraints.HORIZONTAL;
		xlPanel.add(subPanel, gc);
		
		gc.gridwidth = 1;
		gc.gridx = 0;
		xlPanel.add(Box.createGlue(), gc);
		gc.gridx = 6;
		xlPanel.add(Box.createGlue(), gc);
		
		
		//Modification-Panel
		JLabel header2 = new JLabel("Protein Modifications");
		header2.setFont(headerFont);
		header2.setForeground(Color.BLUE);
		
		nTermMethioninBox= new JCheckBox("cleavage of the protein-N-terminal methionine");
		modCBBox		= new JCheckBox("The sample was treated with Iodacetamide to acetylate cysteines");
		modMmBox		= new JCheckBox("Consider common oxidation of methionine");
		deamidationBox	= new JCheckBox("Consider deamidation of asparagine and glutamine");
		
		// Defaults: the cysteine and methionine modifications are on and deamidation is off unless
		// the user changes them.
		modCBBox.setSelected(true);
		modMmBox.setSelected(true);
		deamidationBox.setSelected(false);
		
		modPanel.setLayout(new GridBagLayout());

		gc.gridx		= 1;
		gc.gridy		= 0;
		gc.weightx = 1.0;
		gc.gridwidth = 2;
		modPanel.add(header2, gc);
		gc.gridy = 1;
		modPanel.add(new JLabel("<html>Select possible modifications that can be identified in your sample:<br><br>"), gc);
		gc.gridwidth = 1;
		gc.gridy = 2;
		modPanel.add(modCBBox, gc);
		gc.gridy = 3;
		modPanel.add(nTermMethioninBox, gc);
		gc.gridy = 4;
		modPanel.add(modMmBox, gc);
		gc.gridy = 5;
		modPanel.add(deamidationBox, gc);
		
		//Glue on both sides
		gc.gridwidth = 1;
		gc.gridx = 0;
		modPanel.add(Box.createGlue(), gc);
		gc.gridx = 7;
		modPanel.add(Box.createGlue(), gc);
		
		
		//MS-Panel
		precMS1Field	= new JTextField();
		// Defaults of 5 and 10 are parsed in save; text that is not a number falls back to 3 ppm
		// for MS1 and 10 ppm for MS2.
		precMS1Field	.setText("5");
		precMS2Field	= new JTextField();
		precMS2Field	.setText("10");
		
		// Item order matters: save sends getSelectedIndex() == 0 to setMS2Unit, so index 0 must
		// stay "ppm".
		unitMS2Box		= new JComboBox<String>();
		unitMS2Box		.addItem("ppm");
		unitMS2Box		.addItem("Da");
		
		deisotopeBox	= new JCheckBox();
		deisotopeBox	.setSelected(true);
		
		// Each label is mapped to an ion-type string by the switch in save, so new modes need a
		// case there or they get the "by" default.
		fragmentationModeBox = new JComboBox<String>();
		fragmentationModeBox.addItem("CID");
		fragmentationModeBox.addItem("HCD");
		fragmentationModeBox.addItem("ETD");
		fragmentationModeBox.addItem("ECD");
		fragmentationModeBox.addItem("ETCid");
		fragmentationModeBox.addItem("ETHcd");
		fragmentationModeBox.addItem("UVPD");
		
		msPanel.setLayout(new GridBagLayout());
		
		JLabel header3 = new JLabel("MS-Settings");
		header3.setFont(headerFont);
		header3.setForeground(Color.BLUE);
		
		gc.gridx = 1;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.gridwidth = 2;
		msPanel.add(header3, gc);
		gc.gridy = 1;
		msPanel.add(new JLabel("<html>Define Mass Spectrometry paramters<br><br>"), gc);
		
		gc.gridwidth = 1;
		gc.gridy = 2;
		msPanel.add(new JLabel("What is the maximum deviation in:"), gc);
		
		gc.gridy = 3;
		msPanel.add(new JLabel("MS1 (precursor) identification?"), gc);
		gc.gridy = 4;
		msPanel.add(new JLabel("MS2 (fragment ion) identification?"), gc);
		gc.gridy = 5;
		msPanel.add(new JLabel("Which mode of fragmentation was used?"), gc);
		gc.gridy = 6;
		msPanel.add(new JLabel("<html>Should the data be deisotoped before analysis?<br>This is highly recommended when high resolution MS2 data was acquired!"), gc);
		
		// Input fields get no horizontal weight, so spare width goes to the glue columns and not
		// to the fields.
		gc.weightx = 0.0;
		
		gc.gridx = 2;
		gc.gridy = 3;	
		msPanel.add(precMS1Field, gc);
		gc.gridy = 4;	
		msPanel.add(precMS2Field, gc);
		gc.gridy = 5;
		msPanel.add(fragmentationModeBox, gc);
		gc.gridy = 6;
		msPanel.add(deisotopeBox, gc);
		
		gc.gridx = 3;
		gc.gridy = 3;
		// MS1 deviation has a fixed ppm label, unlike MS2, whose unit comes from unitMS2Box.
		msPanel.add(new JLabel("ppm"), gc);
		gc.gridy = 4;
		msPanel.add(unitMS2Box, gc);
		
		//Glue on both sides
		gc.gridwidth = 1;
		gc.weightx = 1.0;
		gc.gridx = 0;
		msPanel.add(Box.createGlue(), gc);
		gc.gridx = 6;
		msPanel.add(Box.createGlue(), gc);
				
		// Called once before contentPanel is added, so the first page is already in place with
		// Back disabled when the dialog opens.
		panelSwitch();

		setLayout(new GridBagLayout());

		gc.gridx	= 0;
		gc.gridy	= 0;
		// Content spans all five button-row columns (0 to 4) and takes all vertical weight, so the
		// buttons stay in a fixed-height row below it.
		gc.gridwidth	= 5;
		gc.fill 	= GridBagConstraints.BOTH;
		gc.weightx	= 1.0;
		gc.weighty	= 1.0;
		add(contentPanel, gc);

		gc.gridwidth	= 1;
		gc.anchor	= GridBagConstraints.CENTER;
		gc.insets	= new Insets(10,10,10,10);
		gc.weighty	= 0.0;
		gc.gridy	= 1;
		
		gc.gridx	= 1;
		add(prevBtn, gc);
		
		gc.gridx	= 2;
		add(nextBtn, gc);
		
		gc.gridx	= 0;
		gc.gridx 	= 3;
		add(btnOk, gc);

		gc.gridx 	= 4;
		add(btnCancel, gc);
		gc.gridx 	= 0;
		// Heavy glue in column 0 takes most spare width and pushes the four buttons to the right.
		gc.weightx	= 10.0;
		add(Box.createGlue(), gc);
	}

	/**
	 * Rebuilds contentPanel from scratch on each call: it removes the old page, enables Back
	 * unless on page 0 and Next unless on the last page, then adds contents[activePanel]. If the
	 * get throws ArrayIndexOutOfBoundsException, the index is clamped to the nearer end and the
	 * method recurses once. validate and repaint are needed because swapping children of a visible
	 * panel does not re-lay it out by itself.
	 */
	private void panelSwitch() {
		this.contentPanel.removeAll();
		this.contentPanel.setLayout(new BorderLayout());
		if(activePanel == 0) {
			prevBtn.setEnabled(false);
		}
		else {
			prevBtn.setEnabled(true);
		}
		if(activePanel == contents.size()-1) {
			nextBtn.setEnabled(false);
		}
		else {
			nextBtn.setEnabled(true);
		}
		try {
			this.contentPanel.add(contents.get(activePanel), BorderLayout.CENTER);
		}
		catch(ArrayIndexOutOfBoundsException e) {
			if(activePanel < 0) {
				activePanel = 0;
			}
			else {
				activePanel = contents.size()-1;
			}
			panelSwitch();
		}
		contentPanel.validate();
		contentPanel.repaint();
	}
	
	/**
	 * show next content
	 */
	private void next() {
		// No bounds check here; panelSwitch and the disabled Next button keep the index in range.
		activePanel++;
		panelSwitch();
	}
	
	/**
	 * show previous content
	 */
	private void back() {
		// As with next, range handling is left to panelSwitch and the disabled Back button on the
		// first page.
		activePanel--;
		panelSwitch();
	}
	
	/**
	 * Save current properties of panel to respective classes and files
	 */
	private void save() {
		//get answer if user wants to save setting
		int choice = JOptionPane.showConfirmDialog(null,
				"The current settings will be overwritten. Do you want to save the current Settings to a file?",
				"Save original settings?", JOptionPane.YES_NO_CANCEL_OPTION);
		// Answering Yes saves the current settings to a chosen file; the wizard's values always go
		// to properties.ssf below.
		if(choice == JOptionPane.YES_OPTION) {
			SettingsFilter settingsFilter = new SettingsFilter();
			// The chooser opens in SETTDIR, falling back to DIR when SETTDIR is blank.
			String directory = Settings.getProperty("SETTDIR");
			if(directory.equals(""))
				directory = Settings.getProperty("DIR");
			
			JFileChooser fc1 = new JFileChooser(directory);
			fc1.setFileFilter(settingsFilter);
			int returnVal = fc1.showSaveDialog(this);
			if(returnVal == JFileChooser.APPROVE_OPTION) {
				//save File-values
				String settingsFile = fc1.getSelectedFile().getAbsolutePath();
				//if file is saved with the correct (.ssf) ending
				if(settingsFile.substring(settingsFile.length()-4, settingsFile.length()).toLowerCase().equals(".ssf"))	{
				}
				else {
					// Adds the extension when the last four characters are not ".ssf" in any case,
					// e.g. "myrun" becomes "myrun.ssf" while "myrun.SSF" is kept.
					settingsFile += ".ssf";
					Settings.updateIni("SETTDIR", settingsFile);
				}
				// Writes the settings as they are before this wizard changes anything, because the
				// wizard values are applied only afterwards.
				Settings.save(settingsFile);
			}
			else
				choice = JOptionPane.CANCEL_OPTION;
		}
		// No and Yes with an approved file both fall through to apply the wizard values; Cancel, a
		// closed question or a closed chooser leaves the settings untouched while OK still closes
		// the dialog.
		if(choice != JOptionPane.CANCEL_OPTION && choice != JOptionPane.CLOSED_OPTION) {
			//Get all File Values
			SettingsHandler.loadStandardSettings();
			// Values below override those from loadStandardSettings, are written to this file and
			// then read back from it at the end.
			String file = "properties.ssf";
			//Try to convert the MS1 precision to a number, else write an error message and use 3 ppm
			try {
				// "5" parses to 5.0; text such as "5ppm" throws and takes the 3 ppm fallback with
				// a message.
				double precision = Double.parseDouble(precMS1Field.getText());
				Settings.setPrecisionMS(precision);
			}
			catch(NumberFormatException e) {
				Settings.setPrecisionMS(3);
				MessageWindow.showMessageDialog("MS-precision value: "+precMS1Field.getText()+" cannot be converted to number! Using 3 ppm.", "Number conversion Exception", JOptionPane.INFORMATION_MESSAGE);
			}
			try {
				double precision = Double.parseDouble(precMS2Field.getText());
				Settings.setPrecisionMS2(precision);
				// true means ppm (index 0); on a parse failure the unit is forced to ppm whatever
				// the combo box shows, matching the 10 ppm fallback.
				Settings.setMS2Unit(unitMS2Box.getSelectedIndex() == 0);
			}
			catch(NumberFormatException e) {
				Settings.setPrecisionMS2(10);
				Settings.setMS2Unit(true);
				MessageWindow.showMessageDialog("MS2-precision value: "+precMS2Field.getText()+" cannot be converted to number! Using 10 ppm.", "Number conversion Exception", JOptionPane.INFORMATION_MESSAGE);
			}
			String mode = fragmentationModeBox.getSelectedItem().toString();
			// Starts at "by" so a mode matching no case keeps the CID ion types; e.g. HCD gives
			// "aby" and ETHcd gives "abycz".
			String ionType = "by";
			switch(mode) {
			case "CID": 	ionType = "by";
							break;
			case "HCD": 	ionType = "aby";
							break;
			case "ETD": 	ionType = "cz";
							break;
			case "ECD": 	ionType = "cz";
							break;
			case "ETCid": 	ionType = "bycz";
							break;
			case "ETHcd": 	ionType = "abycz";
							break;
			case "UVPD": 	ionType = "abcxyz";
							break;	
			}
			Settings.setIonType(ionType);
			Settings.setUnspecificDigest(proteinaseKBox.isSelected());
			Settings.setDeisotope(deisotopeBox.isSelected());
			// Rise mode follows the deisotope checkbox, so one box switches both settings.
			Settings.setRiseMode(deisotopeBox.isSelected());
			
			//set cross linker
			Settings.setCNL("");
			String xl = xlBox.getSelectedItem().toString();
			ArrayList<CrossLinkFragment> xlFrag1 = new ArrayList<CrossLinkFragment>(); 
			ArrayList<CrossLinkFragment> xlFrag2 = new ArrayList<CrossLinkFragment>();
			// Switches on the displayed text. Each branch fills one fragment list per linked
			// peptide, sets setMaxFalse (0 for CDI and SDA, 1 for DSSO and DSBU) and builds the
			// CrossLinker. "DSBU (BuUrBu)" shares the default branch, so unknown text also yields
			// DSBU.
			switch(xl) {
			case "CDI":		xlFrag1.add(new CrossLinkFragment("CO", "CO-H2", true));
							xlFrag1.add(new CrossLinkFragment("Pep", "", true));
							xlFrag2.add(new CrossLinkFragment("CO", "CO-H2", true));
							xlFrag2.add(new CrossLinkFragment("Pep", "", true));
							Settings.setMaxFalse(0);
							Settings.setCrosslinker(new CrossLinker("CDI", "CO-H2", "K{", "KSTY{", 16.0, xlFrag1, xlFrag2));
							break;
			case "SDA":		xlFrag1.add(new CrossLinkFragment("Pep§", "", true));
							xlFrag1.add(new CrossLinkFragment("Pep§+82u", "C5H6O", true));
							xlFrag1.add(new CrossLinkFragment("Pep§+100u", "C5H8O2", true));
							xlFrag2.add(new CrossLinkFragment("Pep#", "", true));
							Settings.setMaxFalse(0);
							Settings.setCrosslinker(new CrossLinker("SDA", "C5H6O", "K{", "DE}", 16.0, xlFrag1, xlFrag2));
							break;
			case "DSSO":	xlFrag1.add(new CrossLinkFragment("A", "C3OH2", true));
							xlFrag1.add(new CrossLinkFragment("S", "C3SO2H4", true));
							xlFrag1.add(new CrossLinkFragment("Pep", "", false));
							xlFrag2.add(new CrossLinkFragment("A", "C3OH2", true));
							xlFrag2.add(new CrossLinkFragment("S", "C3SO2H4", true));
							xlFrag2.add(new CrossLinkFragment("Pep", "", false));
							Settings.setMaxFalse(1);
							Settings.setCrosslinker(new CrossLinker("DSSO", "C6O3SH6", "K{", "KSTY{", 23.5, xlFrag1, xlFrag2));
							break;
			case "DSBU (BuUrBu)": 
			default:		xlFrag1.add(new CrossLinkFragment("Bu", "C4NOH7", true));
							xlFrag1.add(new CrossLinkFragment("BuUr", "C5O2NH5", true));
							xlFrag1.add(new CrossLinkFragment("Pep", "", false));
							xlFrag2.add(new CrossLinkFragment("Bu", "C4NOH7", true));
							xlFrag2.add(new CrossLinkFragment("BuUr", "C5O2NH5", true));
							xlFrag2.add(new CrossLinkFragment("Pep", "", false));
							Settings.setMaxFalse(1);
							Settings.setCrosslinker(new CrossLinker("DSBU(BuUrBu)", "C9O3N2H12", "K{", "KSTY{", 26.9, xlFrag1, xlFrag2));
							Settings.setCNL("C4H7NO");
			}
			
			//get protease sites
			Settings.sites.clear();
			if(!proteinaseKBox.isSelected()) {
				boolean trypsin 	= trypsinBox.isSelected();
				boolean lysC		= lysCBox.isSelected();
				boolean argC		= argCBox.isSelected();
				boolean chymo		= chymoTrypsinBox.isSelected();
				boolean gluC		= gluCBox.isSelected();
				boolean aspN		= aspNBox.isSelected();
				if(nTermMethioninBox.isSelected())
					Settings.sites.add(new ProteaseSite("{M?",1, "", false));
				// Trypsin alone adds R? and K? with 3 and "P". Trypsin with LysC keeps "P" only on
				// R?, with 2 on both. Trypsin with ArgC, or with both, adds R? and K? with 2 and
				// no "P".
				if(trypsin) {
					if(lysC && argC) {
						Settings.sites.add(new ProteaseSite("R?",2, "", false));
						Settings.sites.add(new ProteaseSite("K?",2, "", true));
					}
					else if(lysC) {
						Settings.sites.add(new ProteaseSite("R?",2, "P", false));
						Settings.sites.add(new ProteaseSite("K?",2, "", true));
					}
					else if(argC) {
						Settings.sites.add(new ProteaseSite("R?",2, "", false));
						Settings.sites.add(new ProteaseSite("K?",2, "", true));
					}
					else {
						Settings.sites.add(new ProteaseSite("R?",3, "P", false));
						Settings.sites.add(new ProteaseSite("K?",3, "P", true));
					}
				}
				else {
					// Without trypsin, LysC and ArgC together or ArgC alone add both R? and K?,
					// while LysC alone adds only K?; with neither, no R or K site is added.
					if(lysC && argC) {
						Settings.sites.add(new ProteaseSite("R?",3, "", false));
						Settings.sites.add(new ProteaseSite("K?",2, "", true));
					}
					else if(lysC) {
						Settings.sites.add(new ProteaseSite("K?",3, "", false));
					}
					else if(argC) {
						Settings.sites.add(new ProteaseSite("R?",3, "", false));
						Settings.sites.add(new ProteaseSite("K?",3, "", true));
					}
				}
				// Chymotrypsin, GluC and AspN sites are added on top of any trypsin-family sites.
				// AspN puts the question mark before the residue ("?D") where GluC puts it after
				// ("D?").
				if(chymo) {
					Settings.sites.add(new ProteaseSite("W?",3, "", false));
					Settings.sites.add(new ProteaseSite("F?",3, "", false));
					Settings.sites.add(new ProteaseSite("Y?",3, "", false));
					Settings.sites.add(new ProteaseSite("L?",3, "", false));
				}
				if(gluC) {
					Settings.sites.add(new ProteaseSite("D?",3, "", false));
					Settings.sites.add(new ProteaseSite("E?",3, "", false));
				}
				if(aspN) {
					Settings.sites.add(new ProteaseSite("?D",3, "", false));
					Settings.sites.add(new ProteaseSite("?E",3, "", false));
				}
			}
			
			//get modifications
			Settings.modArrayList.clear();
			Settings.statArrayList.clear();
			if(modMmBox.isSelected()) {
				// Methionine oxidation and deamidation are added as variable modifications; the
				// cysteine treatment at 634 is the only static one.
				Settings.addVarModification(new Modification('M', 'm', 2));
			}
			if(deamidationBox.isSelected()) {
				Settings.addVarModification(new Modification('N', 'D', 2));
				Settings.addVarModification(new Modification('Q', 'E', 2));
			}
			if(modCBBox.isSelected()) {
				Settings.addStatModification(new Modification('C', 'B', 0));
			}
			
			Settings.setExcludeConsecutivePeptides(true);
			
			// Written to properties.ssf before response becomes SAVED and the file is reloaded, so
			// the applied settings pass through the saved file.
			Settings.save(file);
			response = SAVED;
			//load Settings
			SettingsHandler.loadSettings(file);
		}
	}

}
