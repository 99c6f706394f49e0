/*
 * Shows a settings dialog whose tabs edit the shared static Settings, with a button row that
 * decides what happens to the edits. The constructor loads a settings file into Settings, builds
 * seven tab panels plus the buttons, and routes every button event through one listener. OK and
 * Save both go through saveSettings, which copies each panel's values into Settings and then
 * writes them to a file. Load and Quick Set up dispose this dialog and open a fresh one. The
 * status field records whether the dialog ended with OK (1) or Cancel (2).
 */
package GUI;

import Central.IonType;

import Filter.SettingsFilter;

import Main.Settings;

import Molecules.Molecule;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;

/**
 * A settings frame displays many tabs with all the properties.
 */
class SettingsFrame extends JDialog {

    private static final long serialVersionUID = -3098199046429878039L;
    private AminoAcidPanel aminoAcidPanel;
    private ProteasePanel proteasePanel;
    private ModPanel modPanel;
    private XLPanel xlPanel;
    private MSPanel msPanel;
    private GUIPanel guiPanel;
    private FDRPanel fdrPanel;
    /**
     * Stays 0 unless OK or Cancel is pressed; a dialog closed through Load or Quick Set up keeps
     * 0.
     */
    private int status = 0;
    /**
     * The field initializer runs before the constructor body, so this captures the colour scheme
     * that was active before Settings.load below, which is what Cancel restores.
     */
    private String lastColorScheme = IonType.colorSchemeToString();
    /**
     * Static, so dialogs reopened by Load or Quick Set up keep the same OK target path.
     */
    private static String standardSettings;

    /**
     * Sets the path OK saves to; if it was never called, saveSettings receives null.
     */
    static void setStandardSettings(String settingsFile) {
        standardSettings = settingsFile;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Applies the selected settings and saves them to the given settings file.
     */
    private void saveSettings(String settingsFile) {
        // Copies every panel value into the static Settings; these are applied to the running
        // program even if the later file write does not succeed.
        Settings.codeArrayList = aminoAcidPanel.getAminoAcids();
        Settings.setMinPepLength(proteasePanel.getMinPepLength());
        Settings.setMaxPepLength(proteasePanel.getMaxPepLength());
        Settings.setUnspecificDigest(proteasePanel.getUnspecificDigest());
        Settings.setSemiUnspecificDigest(proteasePanel.getSemiUnspecificDigest());
        Settings.sites = proteasePanel.getProteaseSite();
        Settings.modArrayList = modPanel.getVariableModification();
        Settings.statArrayList = modPanel.getStaticModification();
        Settings.setCrosslinker(xlPanel.getCrossLinker());
        Settings.setSpecPrecLoss(xlPanel.getSpecificLoss());
        Settings.setIncludeSpecPrec(xlPanel.getIncludeSpecific());
        Settings.setIntraPeptidal(xlPanel.getIntrapeptidal());
        Settings.setCNL(xlPanel.getCnl());
        Settings.setDeadEnd(xlPanel.getDeadend());
        // The dead-end field is a semicolon-separated list; for example "H2O;;NH3" splits into
        // "H2O", "" and "NH3", the empty entry is skipped, and two molecules are built.
        ArrayList<Molecule> deadEndMolecule = new ArrayList<Molecule>();
        try {
            String dataArray[] = xlPanel.getDeadEndMolecule().split(";");
            for (String deadEnd : dataArray) {
                if (!deadEnd.isEmpty()) {
                    deadEndMolecule.add(new Molecule(deadEnd));
                }
            }
        } catch (Exception e) {
            // Any exception while reading or parsing discards the partial list and falls back to a
            // single H2O molecule.
            deadEndMolecule = new ArrayList<Molecule>();
            deadEndMolecule.add(new Molecule("H2O"));
        }
        Settings.setDeadEndMolecule(deadEndMolecule);

        Settings.setExcludeConsecutivePeptides(xlPanel.getConsecutivePeptides());
        Settings.setIncludeSpecific(msPanel.getIncludeSpecific());
        Settings.setLossSetting(msPanel.getLossSetting());
        Settings.setSpecificLoss(msPanel.getSpecificLoss());
        Settings.setMaxLoss(msPanel.getMaxLosses());
        Settings.setDeisotope(msPanel.getDeisotope());
        Settings.setRiseMode(msPanel.getRiseMode());
        Settings.setMaxFalse(msPanel.getMaxFalse());
        Settings.setIonType(msPanel.getIonType());
        Settings.setProton(msPanel.getProton());
        Settings.setMaxMass(msPanel.getUpper());
        Settings.setMinMass(msPanel.getLow());
        Settings.setPrecisionMS(msPanel.getPrecisionMS1());
        Settings.setPrecisionMS2(msPanel.getPrecisionMS2());
        Settings.setMS2Unit(msPanel.getMS2Unit());
        Settings.setSnRatio(msPanel.getSnRatio());
        Settings.setScoreDepth(fdrPanel.getScoreSetting());
        Settings.setScoreCutOff(fdrPanel.getScoreCutOff());
        Settings.setPreScore(fdrPanel.getPreScore());
        Settings.setPreScoreLimit(fdrPanel.getPreScoreLimit());
        Settings.setFdrCutOff(fdrPanel.getFdrCutOff());
        Settings.setOneWrongDecoy(fdrPanel.getOneWrongDecoy());
        Settings.setIncludeCrap(fdrPanel.getIncludeCrap());
        Settings.setPerformDecoy(fdrPanel.getPerformDecoy());
        Settings.setApplyFdr(fdrPanel.getApplyFdr());
        Settings.setDecoyType(fdrPanel.getDecoyType());
        Settings.setDigitsDeviation(guiPanel.getDigitsDeviation());
        Settings.setDigitsMS(guiPanel.getDigitsMS());
        Settings.setDigitsMSMS(guiPanel.getDigitsMSMS());
        Settings.setCheckForUpdateOnStartup(guiPanel.getCheckForUpdatesOnStartup());
        Settings.setRememberAllPaths(guiPanel.getRememberAllPaths());
        Settings.setSiteProtein(guiPanel.getSiteProtein());
        // Written last so the file reflects all the values set above.
        Settings.save(settingsFile);
    }

    /**
     * Creates the SettingsFrame.
     */
    SettingsFrame(String settingsFile) {
        setTitle("Settings");

        Dimension size = new Dimension();
        size.width = 860;
        size.height = 580;
        setSize(size);
        setMinimumSize(size);

        // Loading replaces the shared Settings at once; Cancel later restores only the colour
        // scheme, not these values.
        Settings.load(settingsFile);

        // create the panels
        aminoAcidPanel = new AminoAcidPanel();
        proteasePanel = new ProteasePanel();
        modPanel = new ModPanel();
        xlPanel = new XLPanel();
        msPanel = new MSPanel();
        fdrPanel = new FDRPanel();
        guiPanel = new GUIPanel();
        ButtonPanel buttons = new ButtonPanel();


        // Tabs appear in the order they are added, and the scroll layout keeps them in one row
        // with scroll arrows instead of wrapping.
        JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        tabPane.addTab(aminoAcidPanel.getTitle(), aminoAcidPanel);
        tabPane.addTab(proteasePanel.getTitle(), proteasePanel);
        tabPane.addTab(modPanel.getTitle(), modPanel);
        tabPane.addTab(xlPanel.getTitle(), xlPanel);
        tabPane.addTab(msPanel.getTitle(), msPanel);
        tabPane.addTab(fdrPanel.getTitle(), fdrPanel);
        tabPane.addTab(guiPanel.getTitle(), guiPanel);
        Container content = getContentPane();
        content.add(tabPane, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);

        buttons.addButtonListener(new ButtonPanel.ButtonListener() {

            @Override
            public void buttonEventOccurred(ButtonPanel.ButtonEvent event) {
                // The source is the button's label text; the labels differ, so at most one of
                // these separate if blocks runs per event.
                if (event.getSource().equals("OK")) {
                    // OK writes to standardSettings rather than to the file this dialog was built
                    // from, so a dialog opened through Load still saves to the standard path.
                    saveSettings(standardSettings);
                    status = 1;
                    close();
                }
                if (event.getSource().equals("Cancel")) {
                    status = 2;
                    // Only the colour scheme is rolled back: its ini entry is reset to the value
                    // captured at construction and then reloaded.
                    Settings.updateIni("COLORSCHEME", lastColorScheme);
                    IonType.loadColorScheme();
                    close();

                }
                if (event.getSource().equals("Quick Set up")) {
                    // Quick setup runs as a modal dialog; a response of SAVED means it finished.
                    QuickSetupWizard wizard = new QuickSetupWizard(null, true);
                    wizard.setIconImage(MainMeroXWindow.MeroXIcon);
                    wizard.setVisible(true);
                    int response = wizard.getResponse();
                    // Any other response leaves this dialog open and unchanged.
                    if (response == QuickSetupWizard.SAVED) {
                        close();
                        // The rebuilt dialog always loads the fixed file "properties.ssf".
                        SettingsFrame frame = new SettingsFrame("properties.ssf");
                        frame.setVisible(true);
                    }
                }
                if (event.getSource().equals("Load")) {
                    SettingsFilter settingsFilter = new SettingsFilter();
                    String directory = Settings.getProperty("SETTDIR");
                    // An empty SETTDIR means no settings directory was remembered yet, so the
                    // chooser starts in DIR instead.
                    if (directory.equals("")) {
                        directory = Settings.getProperty("DIR");
                    }
                    JFileChooser fileChooser = new JFileChooser(directory);
                    fileChooser.setFileFilter(settingsFilter);
                    int returnVal = fileChooser.showOpenDialog(SettingsFrame.this);

                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        String settingsFile = fileChooser.getSelectedFile().getAbsolutePath();
                        if (settingsFile != null) {
                            // This dialog is disposed before the new one loads the chosen file
                            // into Settings, and its status stays 0.
                            close();
                            // Stores the chosen file's folder so the next Load or Save chooser
                            // opens there.
                            Settings.updateIni("SETTDIR", new File(settingsFile).getParent());
                            SettingsFrame frame = new SettingsFrame(settingsFile);
                            frame.setVisible(true);
                        }
                    }
                }
                if (event.getSource().equals("Save")) {
                    SettingsFilter settingsFilter = new SettingsFilter();
                    String directory = Settings.getProperty("SETTDIR");
                    if (directory.equals("")) {
                        directory = Settings.getProperty("DIR");
                    }
                    JFileChooser fileChooser = new JFileChooser(directory);
                    fileChooser.setFileFilter(settingsFilter);
                    int returnVal = fileChooser.showSaveDialog(SettingsFrame.this);

                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        String settingsFile = fileChooser.getSelectedFile().getAbsolutePath();
                        // Compares the last four characters case-insensitively; "/data/run.MXF" is
                        // kept as is, while "/data/run" becomes "/data/run.mxf".
                        if (!settingsFile.substring(settingsFile.length() - 4, settingsFile.length()).toLowerCase().equals(".mxf")) {
                            settingsFile += ".mxf";
                        }
                        if (settingsFile != null) {
                            // Save applies the panel values to Settings as well as writing them,
                            // and leaves the dialog open with status unchanged.
                            Settings.updateIni("SETTDIR", new File(settingsFile).getParent());
                            saveSettings(settingsFile);
                        }
                    }
                }
            }
        });
    }

    /**
     * Disposing only releases this dialog; callers read the outcome through getStatus.
     */
    private void close() {
        this.dispose();
    }
}
