package GUI;

import Central.Result;

import FileHandler.FileHandler;
import FileHandler.ResultHandler;

import Filter.FastaFilter;

import Main.Settings;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * 
 * This window enables to save cross-linking results to xVis files for further visualizing on 
 * https://xvis.genzentrum.lmu.de/login.php Files required for xVis visualization are the
 * <ul>
 * <li>xVis File - holding a list of all cross-links
 * <li>protein length file - holding the lengths of all proteins in the fasta file.
 * </ul>
 * they can be exported using this window.<br><br>
 * 
 * If there are cross-links included from the ZhRM-file, the protein length information can 
 * be automatically included.
 * 
 *
 */
class XvisExporter extends JFrame{
	private static final long serialVersionUID = 2872854239935051264L;
	/**
	 * the checkbod to select whether to only include the selected cross-links
	 */
	private JCheckBox onlySelectedBox = new JCheckBox("Export only selected candidates");
	/**
	 * button to save the xVis file
	 */
	private JButton saveXvisFileBtn  = new JButton("Save xVis File");
	/**
	 * button to save the protein length file
	 */
	private JButton saveProtLengthBtn  = new JButton("Save Protein Length File");
	/**
	 * button to select the fasta file to use with the protein length file.
	 */
	private JButton selectFastaBtn  = new JButton("Select Fasta File");
	/**
	 * button to open the xVis webpage in an external browser.
	 */
	private JButton openXvis  = new JButton("Go To xVis-Homepage");
	/**
	 * label showing the last selected fasta file.
	 */
	private JLabel fastaLabel = new JLabel("");
	/**
	 * the path of the last chosen fasta file.
	 */
	private String fastaFile = "";
	/**
	 * the list of all cross-links that shall be exported.
	 */
	private ArrayList <Result> resultArrayList = new ArrayList <Result>() ;
	/**
	 * the list containing lengths of all proteins from the used fasta file.
	 */
	private ArrayList<String> proteinLengths ;
	/**
	 * the label notifying the user about the status of the current operation.
	 */
	private JLabel finishedLabel = new JLabel(" ");
	/**
	 * creates a new window that allows exporting cross-links to xVis files 
	 * (xVis File and protein length file)
	 * @param resArrayList the list of results extracted from the ZhRM-file
	 * @param zipFile the ZhRM-file
	 */
	XvisExporter(ArrayList<Result> resArrayList, String zipFile){
		super("Export results to xVis input files");
		this.setIconImage(MainMeroXWindow.MeroXIcon);
		// The window is never smaller than 530 x 300, since the same size is also set as the
		// minimum.
		Dimension size = new Dimension (530, 300);
		this.setSize(size);this.setMinimumSize(size);
		this.resultArrayList.addAll(resArrayList);
		// A null list means the ZhRM-file holds no protein lengths. Only then are the fasta
		// selection and protein length buttons added to the window.
		this.proteinLengths = ResultHandler.getProteinLengths(zipFile);
		this.onlySelectedBox.setSelected(false);
		// Stays disabled until a fasta file has been chosen, so the length export always has a
		// fasta path to read.
		this.saveProtLengthBtn.setEnabled(false);
		this.openXvis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String url = "https://xvis.genzentrum.lmu.de/login.php";
					// A failure to open the browser is ignored, and the user gets no message.
					Desktop.getDesktop().browse(URI.create(url));
				} catch (IOException e1) {}
			}
		});
		this.saveXvisFileBtn.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				finishedLabel.setText("exporting xVis File!");
				refresh();
				// Both branches do the same work: this one on the candidates whose getSelected()
				// is true, the other on all candidates.
				if (onlySelectedBox.isSelected()){
					ArrayList <Result> selectedArrayList = new ArrayList <Result>() ;
					for (Result res : resultArrayList){
						if (res.getSelected()){
							selectedArrayList.add(res);
						}
					}
					// The protein length file takes the name returned by exportToXvis, put through
					// getFileNoExtension, with "_proteinLength.csv" appended; none when nothing was exported.
					String exported = ResultHandler.exportToXvis(selectedArrayList);
					String lengthFile = exported == null ? null : FileHandler.getFileNoExtension(exported)+"_proteinLength.csv";
					// With lengths from the ZhRM-file, the length file is written together with
					// the xVis file. The plural "Files" message appears only if that write
					// succeeds.
					if (proteinLengths != null){
						if (lengthFile != null){
							if (ResultHandler.exportProteinLengthFile(proteinLengths,selectedArrayList, lengthFile)){
								finishedLabel.setText("DONE exporting xVis Files!");
							}
							else{
								// On a failed length export the label keeps showing "exporting
								// xVis File!".
								return;
							}
						}
					}
					else if (exported != null){
						finishedLabel.setText("DONE exporting xVis File!");
					}
				}
				else{
					String exported = ResultHandler.exportToXvis(resultArrayList);
					String lengthFile = exported == null ? null : FileHandler.getFileNoExtension(exported)+"_proteinLength.csv";
					if (proteinLengths != null){
						if (lengthFile != null){
							if (ResultHandler.exportProteinLengthFile(proteinLengths,resultArrayList, lengthFile)){
								finishedLabel.setText("DONE exporting xVis Files!");
							}
							else{
								return;
							}
						}
					}
					else if (exported != null){
						finishedLabel.setText("DONE exporting xVis File!");
					}
				}
			}
		});
		this.saveProtLengthBtn.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {	
				// Stores the fasta directory as FASTADIR so the next file chooser opens there.
				Settings.updateIni("FASTADIR", new File(fastaFile).getParent() );
				finishedLabel.setText("exporting protein length File!");
				refresh();
				if (onlySelectedBox.isSelected()){
					ArrayList <Result> selectedArrayList = new ArrayList <Result>() ;
					for (Result res : resultArrayList){
						if (res.getSelected()){
							selectedArrayList.add(res);
						}
					}
					if (ResultHandler.exportProteinLengthFile(fastaFile, selectedArrayList)){
						finishedLabel.setText("DONE exporting protein length File!");
					}
					refresh();
				}
				else{
					if (ResultHandler.exportProteinLengthFile(fastaFile, resultArrayList)){
						finishedLabel.setText("DONE exporting protein length File!");
					}
					refresh();
				}
			}
		});
		this.selectFastaBtn.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				// Select the fasta file used for the protein length file
				String directory = Settings.getProperty("FASTADIR");
				// Falls back to the general DIR setting when no fasta directory has been stored
				// yet.
				if (directory.equals("")){directory = Settings.getProperty("DIR");}
				JFileChooser fc1 = new JFileChooser(directory);
				fc1.setName("Select FASTA file to use for protein length file generation");
				fc1.setFileFilter(new FastaFilter());
				int returnVal = fc1.showOpenDialog(XvisExporter.this);
				if (returnVal == JFileChooser.APPROVE_OPTION) {		
					fastaFile = fc1.getSelectedFile().getAbsolutePath();
					String file = fastaFile;
					// Long paths are shortened for the label to the first 10 and last 30
					// characters. A 60-character path becomes 10 + 5 + 30 = 45 characters.
					if (file.length() > 45){
						file = file.substring(0,10) + " ... " + file.substring(file.length()-30);
					}
					fastaLabel.setText(file);			
					saveProtLengthBtn.setEnabled(true);
				}
			}
		});
		this.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		JLabel label = new JLabel("<html><body style='width: 100%;'>" +
				"Export the cross-linking results for visualizaion in " +
				"xVis (https://xvis.genzentrum.lmu.de/login.php). " +
				"You will need a file containing the identified cross-links and" +
				"a file with protein lengths (This file can be omitted if standard fasta headers" +
				"are used in the fasta file and xVis will get this information from UNIPROT.)" +
				"The export will run best, if standard fasta headers are used!");
		//populate gui
		gc.gridx = 0;
		// The description label spans all three columns and takes the spare vertical space.
		gc.gridy = 0;
		gc.gridwidth = 3;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.anchor = GridBagConstraints.CENTER;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(10,10,10,10);
		this.add(label, gc);
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.LINE_END;
		gc.gridy = 2;
		gc.gridx = 2;
		this.add(openXvis, gc);
		gc.gridy = 3;
		gc.gridx = 1;
		this.add(onlySelectedBox, gc);
		gc.gridy = 3;
		gc.gridx = 2;
		this.add(saveXvisFileBtn, gc);
		gc.gridy = 4;
		gc.gridx = 1;
		this.add(fastaLabel, gc);
		gc.gridx = 2;
		// The fasta controls are placed only when the ZhRM-file supplies no protein lengths.
		if (proteinLengths == null){
			this.add(selectFastaBtn, gc);
		}
		gc.gridy = 5;
		gc.gridx = 2;
		if(proteinLengths == null){
			this.add(saveProtLengthBtn, gc);
		}
		gc.gridy = 6;
		gc.gridx = 2;
		this.add(finishedLabel, gc);
		// Glue in column 0 with weightx 5 takes most of the extra width, keeping the controls
		// toward the right.
		gc.gridx = 0;
		gc.weightx = 5;
		gc.fill = GridBagConstraints.HORIZONTAL;
		this.add(Box.createGlue(),gc);
	}
	/**
	 * repaints the interface.
	 */
	private void refresh(){
		// repaint() only schedules a paint. While a handler runs on the event thread, its
		// "exporting" text may not appear until the handler returns.
		this.repaint();
	}
}
