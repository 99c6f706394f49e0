/*
 * Shows one saved cross-link result archive and lets the user inspect, annotate and re-save its
 * candidates. The constructor loads the archive's settings, results and decoy statistics through
 * ResultHandler, fills in missing local FDR values, builds four panels and wires their events
 * through the outer fields. Picking a row in the candidate table fires a CandidateEvent. Its
 * listener loads that spectrum, lets DetailsPanel list and rank the link positions, pairs
 * identified ions with peaks of the same mass, and hands the labelled peaks to ZeichenPanel for
 * drawing. Picking a link position fires a DetailEvent that redoes the annotation for that
 * position, while edits in the tables set the shared changed flag that the save and close paths
 * read.
 */
package GUI;

import Central.Candidate;
import Central.Core;
import Central.Decoy;
import Central.IdentifiedIon;
import Central.Ion;
import Central.IonType;
import Central.LinkPositions;
import Central.PrintIon;
import Central.ProteinCrossLinkSite;
import Central.Result;
import Central.ResultPair;
import Central.Spectrum;
import Central.SpectrumEntry;

import FileHandler.FileHandler;
import FileHandler.PDBHandler;
import FileHandler.ResultHandler;

import Filter.PDBFilter;
import Filter.ResultFilter;

import Main.JMeroX;
import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;

import Sorter.SortIdentifiedIons;
import Sorter.SortPrintIons;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Top-level window for one result archive. Its inner panels reach each other only through the
 * outer fields, so all four panels are created before any listener that uses them is registered,
 * and a listener added later may assume every panel exists.
 */
class MainFrame extends JFrame{
	private static final long serialVersionUID = 9061670802345286573L;
	
	/**
	 * Candidate and site tables sit in the upper split, the link-position details and the spectrum
	 * plot in the lower split; the fields stay null until the constructor creates them.
	 */
	private DetailsPanel detailsPanel;
	private CandidatePanel candidatePanel;
	private ZeichenPanel zeichenPanel;
	private CrossLinkSitePanel sitePanel;
	private Container c;

	/**
	 * Filled once from the archive. The same Result objects are added to the table model, so
	 * selection, misc text, score and distance edits made through the tables also show up here,
	 * for example in the CSV and XvisExporter exports.
	 */
	private ArrayList<Result> resultArrayList = new ArrayList<Result>();
	/**
	 * Maps a score to a false discovery rate. It is used when loading, for results stored without
	 * a local FDR, and again whenever a double-click makes a different link position the best one.
	 */
	private Decoy decoyAnalysis;
	/**
	 * Pixel position where the last mouse press on the spectrum plot began; the drag and release
	 * handlers measure the zoom rectangle from it.
	 */
	private int x0,y0;
	/**
	 * Set by editing Misc or Sel cells, by Check All and by choosing a new best link position;
	 * cleared after each save; read when the window closes.
	 */
	private boolean changed = false;
	/**
	 * Path of the opened archive. A save without a target writes into it, and saving to another
	 * file leaves this path unchanged, so a later plain save still goes here.
	 */
	private String resultFile;
	private JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Custom filters last accepted in the Advanced Filtering dialog, handed back to it so that the
	 * dialog reopens with the same set.
	 */
	private ArrayList<FilterFrame.CustomFilter> filterList = new ArrayList<FilterFrame.CustomFilter>();
	
	/**
	 * The steps below depend on their order: the archive is loaded before CandidatePanel is built,
	 * because its constructor copies resultArrayList into the table model, and the panel listeners
	 * are added only after all panels exist.
	 */
	MainFrame(File file){
		super("MeroX - Analysis of Cross Link Candidates - " + file.getPath());
		
		
//		------------------- Menubar ----------------------------
		setJMenuBar(createMenuBar());
//		------------------- Menubar END ----------------------------

//		------------------------- Keyboard Commands -------------------------
        final AWTEventListener shortcuts = new AWTEventListener() {
        	// The listener is registered on the Toolkit, so it sees key releases from every window
        	// of the application, not only this frame, until this frame is closed. lastEvent limits
        	// each save shortcut to one run per 6000 ms.
        	private long lastEvent = 0;
		 	public void eventDispatched(AWTEvent event){
		 		if( event instanceof KeyEvent) { 
		 	        KeyEvent ke = (KeyEvent)event; 
		 	        if( ke.getID() == KeyEvent.KEY_RELEASED ) { 
		 	            // Ctrl+Shift+S is tested first because the plain Ctrl+S test below would
		 	            // also match while Shift is held; this branch opens a file chooser and
		 	            // saves to the chosen archive.
		 	            if (ke.getKeyCode() == KeyEvent.VK_S && ke.isShiftDown() && (ke.getModifiers() & Event.CTRL_MASK) == Event.CTRL_MASK) {
		 	            	// Example: a save at t = 5000 ms followed by a key release at t =
		 	            	// 10000 ms gives 5000, which is not above 6000, so the second press is
		 	            	// ignored.
		 	            	if(System.currentTimeMillis() - lastEvent > 6000) {
			 	            	lastEvent = System.currentTimeMillis();
			 	            	saveResultsToFile();
		 	            	}
		 	            } else if (ke.getKeyCode() == KeyEvent.VK_S && (ke.getModifiers() & Event.CTRL_MASK) == Event.CTRL_MASK) {
		 	            	if(System.currentTimeMillis() - lastEvent > 6000) {
 		 	            		lastEvent = System.currentTimeMillis();
			 	            	// Ctrl+S writes the table back into the opened archive and marks
			 	            	// the window as unchanged.
			 	            	saveResults(null);
		 	            		changed = false;
		 	            	}                                
		 	            } else if (ke.getKeyCode() == KeyEvent.VK_P && (ke.getModifiers() & Event.CTRL_MASK) == Event.CTRL_MASK) {
		 	            	if(System.currentTimeMillis() - lastEvent > 6000) {
		 	            		// Ctrl+P sends the whole frame, not only the table, to
		 	            		// PrintUtilities.
		 	            		PrintUtilities.printComponent(MainFrame.this); 
		 	            	}
		 	            }
		 	        } 
		 	    } 

		 	} 
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(shortcuts, AWTEvent.KEY_EVENT_MASK); 
//		------------------------- Keyboard Command End -------------------------
		
//		------------------- Save Results on Closing ----------------------------
		this.addWindowListener(new WindowAdapter(){
			// With unsaved edits the user chooses: Yes saves and then disposes, No disposes
			// without saving, and Cancel or a dismissed dialog reaches neither dispose call here.
			public void windowClosing(WindowEvent e){
				if(isChanged()){
					
					int choice = JOptionPane.showConfirmDialog(null, "Save Changes?", "Result file changed.", JOptionPane.YES_NO_CANCEL_OPTION);
					if(choice == JOptionPane.YES_OPTION){
						saveResults(null);
						dispose();
					}
					if(choice == JOptionPane.NO_OPTION){
						dispose();
					}
				} else {
					dispose();
				}
			}
			public void windowClosed(WindowEvent e){
				// The key listener was registered on the global Toolkit, so it is removed here;
				// otherwise key presses in other windows would keep calling this disposed frame's
				// save code.
				Toolkit.getDefaultToolkit().removeAWTEventListener(shortcuts);
			}
		});
//		------------------- Save Results on Closing END ----------------------------
		
		final String dir = FileHandler.getFileNoExtension(file.getPath());
		JMeroX.setDir(dir);
		resultFile = file.getPath();
		
		// Settings, results and decoy data all come from the same archive path and are read before
		// any panel exists; the results list must be complete before CandidatePanel is
		// constructed.
		ResultHandler.loadSettings(resultFile);
		resultArrayList = ResultHandler.loadResult(resultFile);
		decoyAnalysis = ResultHandler.loadDecoy(resultFile);

		// A stored local FDR of -1 is treated as not yet computed and is filled from the decoy
		// analysis at the result's score; every other stored value is kept.
		for(Result result:resultArrayList){
			if(result.getLocalFDR() == -1){
				result.setLocalFDR(decoyAnalysis.getFDR(result.getScore()));
			}
		}
//		------------------- Main Structure ----------------------------

		setLayout(new BorderLayout());
		// CandidatePanel is built first because the site table at the next steps is derived from
		// its filtered rows.
		candidatePanel = new CandidatePanel();
		sitePanel = new CrossLinkSitePanel();
		detailsPanel = new DetailsPanel();
		zeichenPanel = new ZeichenPanel();
		zeichenPanel.setToolTipText("<html>Unzoom using the right-click menu or double click.<br>Double click axis to unzoom only this axis.");
		// The site table starts from the rows the candidate table shows after its default rank
		// filter, so a candidate of rank 2 contributes no site until the user changes the filter.
		sitePanel.setProteinCrossLinkSites(ProteinCrossLinkSite.getUniqueSites(candidatePanel.model.getResultArray()));
//		-------------------- Add components ------------------------

		c = getContentPane();

//		------------------ Contextmenu on Spectrum Panel -------------------
		JMenuItem item = new JMenuItem("Reset Zoom");
		// Right-click menu on the spectrum plot: Reset Zoom fits both axes to the spectrum and
		// clears the zoom history, and Undo Zoom steps back one rectangle zoom.
		item.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				zeichenPanel.resetZoom();
			}
		});
		popupMenu.add(item);
		item = new JMenuItem("Undo Zoom");
		item.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event){
				zeichenPanel.undoZoom();
			}
		});
		popupMenu.add(item);
		
		// The listener class comes from CandidatePanel, so it is created on that instance; it
		// opens the menu on whichever of press or release the platform reports as the popup
		// trigger.
		zeichenPanel.addMouseListener(candidatePanel.new PopupListener(popupMenu));
		
//		------------------ Contextmenu on Spectrum Panel END -------------------

//		------------------ Add Listeners for events -------------------
		candidatePanel.addCandidateListener(new CandidateListener(){
			public void candidateEventOccurred(CandidatePanel.CandidateEvent event){
				Result result = event.getResult();
				// The selection flag and score are read before setSpectrum and written back after
				// it, so those two values are what the table shows before and after the spectrum
				// is attached.
				final boolean selected = result.getSelected();
				final double score = result.getScore();
				final Spectrum spectrum = ResultHandler.getSpectrum(result.getSpecID(), dir + ".zhrm");
				result.setSpectrum(spectrum);
				result.setSelected(selected);
				result.setScore(score);
				// showResult replaces the link-position rows and selects the first row, which can
				// also fire the detail listener; this handler then redraws with the same
				// top-ranked position and additionally resets the zoom.
				detailsPanel.showResult(result);

				// The best position is whatever sits in the first view row of the link-position
				// table, which is sorted by P(%) and then by Score, both descending.
				final LinkPositions linkPos = detailsPanel.getBestLinkPos();
				Spectrum spec = result.getSpectrum();
				
				SpectrumEntry[] peaks;

				// Type numbers come from DetailsPanel.getSpectrumType: 1 is deisotoped, 2
				// deconvoluted, anything else the raw peak list.
				switch(detailsPanel.getSpectrumType()) {
					case 1:
						peaks = spec.getDeisotoped();
						break;
					case 2:
						peaks = spec.getDeconvoluted();
						break;
					default:
						peaks = spec.getSpectrum();
						break;
				}
				
				ArrayList<PrintIon> printIon = new ArrayList<PrintIon>();
				ArrayList<IdentifiedIon> identified = new ArrayList<IdentifiedIon>();
				// Core is built for the same spectrum type as the peak list above, so the measured
				// masses of the identified ions refer to the peaks being labelled.
				Core core = new Core(result.getCandidate(), result.getSpectrum(), detailsPanel.getSpectrumType());
				core.setIonType();
				identified = core.getIons(linkPos);
				Collections.sort(identified, new SortIdentifiedIons());
				// Each peak becomes one PrintIon. All identified ions whose measured value equals
				// the peak mass are merged into one label; a peak with no match still gets a label
				// holding its mass.
				for(int i = 0; i < peaks.length; i++){
					double x = peaks[i].getMass();
					String boxText = "";
					String lossString = "";
					String modName = "";
					int ionPos = 0;
					int peptide = -1;
					char type = ' ';
					for(int j = 0; j < identified.size(); j++){
						IdentifiedIon ion = identified.get(j);
						// Peaks and ions are paired by exact equality of the doubles, so an ion
						// joins a label only when its measured value is the very same number as
						// the peak mass.
						if(x == ion.getMeasured()){
							// Type stays the ion type while all matches agree and becomes '0' once
							// two differ; for example a peak matched by a 'b' and a 'y' ion ends
							// with type '0' and a two-line label.
							if(type == ' ' || type == ion.getIon().getType())
								type = ion.getIon().getType();
							else
								type = '0';
							// Every match adds one label line; ionPos and peptide keep the values
							// of the last match, while loss and modification names are
							// concatenated across all matches.
							boxText += ion.getIon().toBoxString() + '\n';
							ionPos 	= ion.getIonPos();
							peptide = ion.getPeptide();
							lossString += ion.getIon().getLoss();
							// An ion without a modification leaves modName as it was; any
							// exception from the lookup is ignored.
							try{
								modName += ion.getIon().getMod().getName();
							} catch(Exception e){}
						}
					}
					// The peak mass is always the last label line. The charge string is appended
					// only when no ion matched, because then the label still has no line break: an
					// unmatched peak reads as its mass followed by its charge.
					boxText += Core.doubleToString(x, Settings.getDigitsMSMS()) + (boxText.contains("\n") ? "" : peaks[i].getChargeString());
					// Relative intensity is scaled by 100 so that it matches the plot's percent
					// axis.
					printIon.add(new PrintIon(x, peaks[i].getRelIntensity() * 100,0,type,boxText, ionPos, peptide, lossString,modName,peaks[i].isNoise()));
				}
				// assignSpectrum must run before resetZoom, because the reset reads the mass and
				// intensity range that assignSpectrum computes from the new spectrum.
				Collections.sort(printIon,new SortPrintIons());
				zeichenPanel.assignSpectrum(spec,printIon);
				// Passing null resets both axes and clears the zoom history, since this spectrum
				// is new.
				zeichenPanel.resetZoom(null);
        		detailsPanel.showView(result, identified, linkPos);
			}
		});
		// Redraws the annotation for the link position picked in DetailsPanel. It reuses the
		// spectrum already attached to the result and leaves the current zoom as it is, so the
		// user can compare positions at the same magnification.
		detailsPanel.addDetailListener(new DetailListener(){
			public void detailEventOccurred(DetailsPanel.DetailEvent event){
				final LinkPositions linkPos = event.getLinkPos();
				Result result = event.getResult();
				Spectrum spec = result.getSpectrum();
				SpectrumEntry[] spectrum;
				switch(detailsPanel.getSpectrumType()) {
					case 1:
						spectrum = spec.getDeisotoped();
						break;
					case 2:
						spectrum = spec.getDeconvoluted();
						break;
					default:
						spectrum = spec.getSpectrum();
						break;
				}
				ArrayList<PrintIon> printIon = new ArrayList<PrintIon>();
				ArrayList<IdentifiedIon> identified = new ArrayList<IdentifiedIon>();
				Core core = new Core(result.getCandidate(), result.getSpectrum(), detailsPanel.getSpectrumType());
				core.setIonType();
				identified = core.getIons(linkPos);
				Collections.sort(identified, new SortIdentifiedIons());
				for(int i = 0; i < spectrum.length; i++){
					double x = spectrum[i].getMass();
					String boxText = "";
					String lossString = "";
					String modName = "";
					int ionPos = 0;
					int peptide = -1;
					char type = ' ';
					for(int j = 0; j < identified.size(); j++){
						IdentifiedIon ion = identified.get(j);
						if(x == ion.getMeasured()){
							if(type == ' ' || type == ion.getIon().getType())
								type = ion.getIon().getType();
							else
								type = '0';
							boxText += ion.getIon().toBoxString() + '\n';
							ionPos 	= ion.getIonPos();
							peptide = ion.getPeptide();
							lossString += ion.getIon().getLoss();
							try{
								modName += ion.getIon().getMod().getName();
							} catch(Exception e){}
						}
					}
					boxText += Core.doubleToString(x, Settings.getDigitsMSMS()) + (boxText.contains("\n") ? "" : spectrum[i].getChargeString());
					printIon.add(new PrintIon(x, spectrum[i].getRelIntensity() * 100,0,type,boxText, ionPos, peptide, lossString,modName,spectrum[i].isNoise()));
				}
				Collections.sort(printIon,new SortPrintIons());
				zeichenPanel.assignSpectrum(spec,printIon);
        		detailsPanel.showView(result, identified, linkPos);
			}
		});
		// While dragging, the rectangle is normalised from the press point and the current point
		// so that width and height are positive in any direction. Example: a press at (300,200)
		// dragged to (250,260) gives x 250, width 50, y 200, height 60.
		zeichenPanel.addMouseMotionListener(new MouseMotionListener(){
			public void mouseDragged(MouseEvent event){
				int x,y;
				int width,height;
				if(event.getX() < x0){
					x = event.getX();
					width = x0 - x;
				} else {
					x = x0;
					width = event.getX() - x;
				}
				if(event.getY() > y0){
					y = y0;
					height = event.getY() - y;
				} else {
					y = event.getY();
					height = y0-y;
				}
				zeichenPanel.drawZoomRect(x, y, width, height);
			}
			public void mouseMoved(MouseEvent event){
				
			}
		});
		// Wheel rotation is negative when rolling away from the user; mouseWheelZoom multiplies
		// the visible width by 1 + rotation × 0.1, so one notch away shrinks the range to 90
		// percent.
		zeichenPanel.addMouseWheelListener(new MouseWheelListener(){
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				int x = (int)e.getPoint().getX();
				int y = (int)e.getPoint().getY();
				int wheel = e.getWheelRotation();
				
				zeichenPanel.mouseWheelZoom(x, y, wheel);
			}
		});
		// start keeps the time of the previous release so that two quick releases can be read as a
		// double-click.
		zeichenPanel.addMouseListener(new MouseListener(){
			long start = 0;
			public void mouseClicked(MouseEvent event){
			}
			public void mouseEntered(MouseEvent event){
			}
			public void mouseExited(MouseEvent event){
			}
			public void mousePressed(MouseEvent event){
				// Only the press position is recorded; the release handler compares against it.
				x0 = event.getX();
				y0 = event.getY();
			}
			public void mouseReleased(MouseEvent event){
				// A movement of more than 10 pixels on either axis counts as a rectangle zoom;
				// anything smaller is a plain click.
				if( Math.abs(x0 - event.getX())>10 || Math.abs(y0 - event.getY())>10){
					int x,y;
					int width,height;
					if(event.getX() < x0){
						x = event.getX();
						width = x0 - x;
					} else {
						x = x0;
						width = event.getX() - x;
					}
					if(event.getY() > y0){
						y = y0;
						height = event.getY() - y;
					} else {
						y = event.getY();
						height = y0-y;
					}
					// drawZoomRect clips the rectangle to the plot frame, and setZoom then turns
					// its corner pixels into the new m/z and intensity range.
					Rectangle rect = zeichenPanel.drawZoomRect(x, y, width, height);
					if((rect.getX() > 0) && (rect.getY() > 0)){
						zeichenPanel.setZoom((int)rect.getX(),(int)rect.getY(),(int)(rect.getWidth() + rect.getX()),(int)(rect.getHeight() + rect.getY()));
					}
				} 
				
				// Two releases less than 400 ms apart act as a double-click, and resetZoom uses
				// the click position to decide which axes to reset.
				if(System.currentTimeMillis() - start < 400){
					zeichenPanel.resetZoom(event);
				}
				start = System.currentTimeMillis();
			}
		});
//		------------------ Add Listeners for events END-------------------
		
		JSplitPane topPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, candidatePanel, sitePanel);
		// Upper split: the candidate table gets 70 percent of extra width. Lower split: the
		// details panel keeps its size and the plot takes all extra width. Vertical split: all
		// extra height goes to the upper tables.
		topPane.setOneTouchExpandable(true);
		topPane.setResizeWeight(.7D);
		
		JSplitPane bottomPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, detailsPanel, zeichenPanel);
		bottomPane.setOneTouchExpandable(false);
		bottomPane.setResizeWeight(0D);
		
		JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPane, bottomPane);
		mainPane.setOneTouchExpandable(true);
		mainPane.setResizeWeight(1D);
		c.add(mainPane, BorderLayout.CENTER);
//		-------------------- Main Structure Finalise ------------------------
	}
	public boolean isChanged(){return changed;}
	/**
	 * With null the table is written back into the opened archive; with a path the archive is
	 * first copied there and the copy is updated instead.
	 */
	private void saveResults(String file){
		candidatePanel.model.saveResult(file);
	}

	
	/**
	 * Opens the decoy window at a fixed 640 × 520, which is also its minimum size.
	 */
	void showDecoy(){

		DecoyFrame decFrame = new DecoyFrame(decoyAnalysis);
		decFrame.setSize(640,520);
		decFrame.setMinimumSize(new Dimension(640,520));
		decFrame.setIconImage(MainMeroXWindow.MeroXIcon);
		decFrame.setVisible(true);
	}
	
	/**
	 * Result table with a text filter, a mass search, a pair finder and Check All. Selecting a row
	 * fires a CandidateEvent to listeners registered on this panel; the outer frame registers the
	 * one that draws the spectrum.
	 */
	class CandidatePanel extends JPanel{
		private static final long serialVersionUID = 6915622549267792262L;
		/**
		 * Sorts and filters the view; every view-to-model row conversion in this panel passes
		 * through it.
		 */
		private TableRowSorter<ResultModel> sorter;
			private JTable table;
			private ResultModel model;
			private JTextField filterText = new JTextField(10);
			private JButton search = new JButton("Find");
			private JButton findPairs = new JButton("Find Pairs");
			private JTextField searchMass = new JTextField(10);
			private JTextField precisionMass = new JTextField(10);
			private String[] entries = {"ppm","Da","%"};
			private JComboBox<String> comboBox = new JComboBox<String>(entries);
			private JCheckBox selectAll = new JCheckBox("<HTML>Check<br>All");
			/**
			 * The last searched mass and tolerance. Pressing Find again with unchanged values
			 * moves on to the next hit instead of starting over.
			 */
			private double showMass = -1;
			private double showPrecision = -1;
			/**
			 * hitIndex is a position in renderHighlight, and focusedRow is the view row last
			 * scrolled to.
			 */
			private int hitIndex = 0;
			private int focusedRow = 0;
			private JPopupMenu headerMenu;
			/**
			 * For each of the 22 columns, the preferred, minimum and maximum width saved when the
			 * column is hidden, so that showing it again restores them.
			 */
			private int[][] tableHeaderSizeX = new int[22][3];

			public CandidatePanel(){
				setBorder(BorderFactory.createTitledBorder("Cross-Link table"));
				filterText.setToolTipText("<HTML>Filter table for certain content<br><ul><li>TRUE to filter for selected</li><li>FALSE to filter for not selected</li><li>\\+5 to filter for charge state +5</li></ul><br>Logic expressions can be used:<br><ul><li>& or space - for AND logic</li><li>|   - for OR logic</li><li>!   - for NOT logic</li></ul></html>");
				search.setToolTipText("Find mass in the table");
				searchMass.setToolTipText("Enter mass to be searched");
				precisionMass.setToolTipText("Enter maximium deviation to be searched with");
				selectAll.setToolTipText("Select/Deselect all");
				model = new ResultModel();
				sorter = new TableRowSorter<ResultModel>(model);
				List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
				// Initial order is column 1, the score, highest first.
				sortKeys.add(new RowSorter.SortKey( 1, SortOrder.DESCENDING ));
				sorter.setSortKeys(sortKeys);
				// JTable subclass that adds cell tooltips and picks alignment and highlight colour
				// for each cell.
				table = new JTable(model){
					private static final long serialVersionUID = -7358328224949460237L;

					//	Implement table cell tool tips.          
					 public String getToolTipText(MouseEvent e){
				        java.awt.Point p = e.getPoint();
				        int rowIndex = rowAtPoint(p);
				        int colIndex = columnAtPoint(p);
				        return String.valueOf(getValueAt(rowIndex, colIndex));
				    }
					 // The three renderers are shared by all cells; getCellRenderer sets their
					 // background on every call, so the colour always reflects the row being
					 // painted.
					 DefaultTableCellRenderer renderCenter  = new DefaultTableCellRenderer();
					 DefaultTableCellRenderer renderLeft  = new DefaultTableCellRenderer();
					 DefaultTableCellRenderer renderRight  = new DefaultTableCellRenderer();
						{
						// This customizes the text alignment within the table.
							renderCenter.setHorizontalAlignment(JLabel.CENTER);
							renderLeft.setHorizontalAlignment(JLabel.LEFT);
							renderRight.setHorizontalAlignment(JLabel.RIGHT);
							renderCenter.setOpaque(true);
							renderLeft.setOpaque(true);
							renderRight.setOpaque(true);
						}
					// Before choosing a renderer it reruns the mass search from the two text
					// fields; when both parse, that search refills renderHighlight and replaces
					// anything highLightSelected stored. Rows listed there are painted orange; the
					// column decides alignment.
					public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex){
						
						boolean highLight = false;
						try {
							double mass = Double.parseDouble(searchMass.getText());
							double precision = Double.parseDouble(precisionMass.getText());
							model.findMass(mass, precision);
						} catch (NumberFormatException e){
							
						}
						// renderHighlight holds view row numbers, the same kind of index JTable
						// passes here, so the comparison needs no conversion.
						for(int i = 0; i < renderHighlight.size(); i++){
							if(renderHighlight.get(i) == rowIndex){
								highLight = true;
							}
						}
						// The background of a fresh default renderer is used as the normal row
						// colour.
						Color bg = new DefaultTableCellRenderer().getBackground();
						// Centred: number, score, ppm deviation and rank.
						if(columnIndex == 0 || columnIndex == 1 || columnIndex == 6 || columnIndex == 17){
							if(highLight) {
								renderCenter.setBackground(Color.ORANGE);
							} else {
								renderCenter.setBackground(bg);
							}
							return renderCenter;
						}
						// Right-aligned: m/z, M+H+, calculated mass and the four peptide start and
						// end positions.
						if(columnIndex == 2 || columnIndex == 4 || columnIndex == 5 || columnIndex == 9 || columnIndex == 10 || columnIndex == 13 || columnIndex == 14){
							if(highLight) {
								renderRight.setBackground(Color.ORANGE);
							} else {
								renderRight.setBackground(bg);
							}
							return renderRight;
						}
						// The Sel column uses a new checkbox renderer with the highlight colour
						// set on it.
						if(columnIndex == 21){
							CheckBoxRenderer renderer = new CheckBoxRenderer();
							if(highLight){
								renderer.setBackground(Color.ORANGE);
							} else {
								renderer.setBackground(bg);
							}
							return renderer;
						}
						if(highLight) {
							renderLeft.setBackground(Color.ORANGE);
						} else {
							renderLeft.setBackground(bg);
						}
						return renderLeft;
					}
				};
				// Ends an open cell edit when the table loses focus, so text typed into Misc is
				// stored even without pressing Enter.
				table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		        table.setToolTipText("<HTML><body>select a combination of cross-linking sites for spectral view. <br>double-click to alter the best cross-linking site combination");
		        table.getColumnModel().getColumn(21).setCellRenderer(new CheckBoxRenderer());

				// Reordering is disabled because the renderer, the rank filter and the column hide
				// menu all work with fixed column numbers, which match model columns only while
				// the view order stays unchanged.
				TableToolTipHeader header = new TableToolTipHeader( table.getColumnModel() );
		        header.setReorderingAllowed(false);
		        table.setTableHeader(header);
		        selectAll.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						// Ticks or unticks only the rows that the current filter shows.
						model.selectAll(selectAll.isSelected());
					}
		        });
				// Default tolerance of 10 in the unit chosen in the combo box, which starts at
				// ppm.
				precisionMass.setText("10");
				// Each insertion, removal or attribute change in the filter field rebuilds the row
				// filter at once.
				filterText.getDocument().addDocumentListener(new DocumentListener(){
					public void changedUpdate(DocumentEvent event){
						newFilter();
				    }
					public void insertUpdate(DocumentEvent event){
				    	newFilter();
				    }
				    public void removeUpdate(DocumentEvent event){
				    	newFilter();
				    }
				});
				
				// A new mass or tolerance highlights all hits and scrolls to the first. Repeating
				// the same search steps through the hits and wraps to the first after the last,
				// skipping further hits on the row already shown. Example: hits at view rows 4, 4
				// and 9 while row 4 is shown go to row 9; the next press wraps to row 4.
				search.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent event){
						try {
							double mass = Double.parseDouble(searchMass.getText());
							double precision = Double.parseDouble(precisionMass.getText());
							model.findMass(mass, precision);
							if(showMass == mass && showPrecision == precision){
								int newFocus;
								// The loop stops on reaching a different row or after wrapping to
								// index 0.
								do{
									hitIndex++;
									newFocus = gotoCell(hitIndex);
									if(newFocus == -1){
										newFocus = gotoCell(0);
										hitIndex = 0;
									}
								} while((hitIndex != 0) && (newFocus == focusedRow));
								focusedRow = newFocus;
							} else {
								table.repaint();
								showMass = mass;
								showPrecision = precision;
								hitIndex = 0;
								focusedRow = gotoCell(hitIndex);
							}
						} catch (NumberFormatException e){
							// A zero tolerance matches nothing under the strict comparison in
							// findMass, so invalid input simply clears the highlight.
							model.findMass(0, 0);
							table.repaint();
						}
					}
				});
				
				findPairs.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Pairs are searched among all loaded candidates, whatever the filter
						// hides, and the pair window reads spectra from the shared archive
						// directory.
						ResultPairFrame f = new ResultPairFrame(ResultPair.findPairs(model.candArrayList), JMeroX.getDir());
						f.setSize(1100,700);
						f.setIconImage(MainMeroXWindow.MeroXIcon);
						f.setVisible(true);
					}
				});
				
				table.getColumnModel().getColumn(0).setMinWidth(30);
				table.getColumnModel().getColumn(0).setMaxWidth(50);
				table.getColumnModel().getColumn(1).setMinWidth(30);
				table.getColumnModel().getColumn(1).setMaxWidth(70);
				table.getColumnModel().getColumn(2).setMinWidth(40);
				table.getColumnModel().getColumn(2).setMaxWidth(75);
				table.getColumnModel().getColumn(3).setMinWidth(25);
				table.getColumnModel().getColumn(3).setMaxWidth(32);
				table.getColumnModel().getColumn(4).setMinWidth(40);
				table.getColumnModel().getColumn(4).setMaxWidth(75);
				table.getColumnModel().getColumn(5).setMinWidth(40);
				table.getColumnModel().getColumn(5).setMaxWidth(75);
				table.getColumnModel().getColumn(6).setMinWidth(25);
				table.getColumnModel().getColumn(6).setMaxWidth(40);
				table.getColumnModel().getColumn(7).setMinWidth(40);
				table.getColumnModel().getColumn(7).setPreferredWidth(100);
				table.getColumnModel().getColumn(8).setMinWidth(40);
				table.getColumnModel().getColumn(8).setPreferredWidth(100);
				table.getColumnModel().getColumn(9).setMinWidth(28);
				table.getColumnModel().getColumn(9).setMaxWidth(45);
				table.getColumnModel().getColumn(10).setMinWidth(28);
				table.getColumnModel().getColumn(10).setMaxWidth(45);
				table.getColumnModel().getColumn(11).setMinWidth(40);
				table.getColumnModel().getColumn(11).setPreferredWidth(100);
				table.getColumnModel().getColumn(12).setMinWidth(40);
				table.getColumnModel().getColumn(12).setPreferredWidth(100);
				table.getColumnModel().getColumn(13).setMinWidth(28);
				table.getColumnModel().getColumn(13).setMaxWidth(45);
				table.getColumnModel().getColumn(14).setMinWidth(28);
				table.getColumnModel().getColumn(14).setMaxWidth(45);
				table.getColumnModel().getColumn(15).setMinWidth(25);
				table.getColumnModel().getColumn(15).setMaxWidth(45);
				table.getColumnModel().getColumn(16).setMinWidth(25);
				table.getColumnModel().getColumn(16).setMaxWidth(45);
				table.getColumnModel().getColumn(17).setMinWidth(15);
				table.getColumnModel().getColumn(17).setMaxWidth(50);
				table.getColumnModel().getColumn(18).setMinWidth(40);
				table.getColumnModel().getColumn(19).setMinWidth(40);
				table.getColumnModel().getColumn(20).setMinWidth(40);
				table.getColumnModel().getColumn(21).setMinWidth(20);
				table.getColumnModel().getColumn(21).setMaxWidth(30);
				// The sorter is attached after the column widths are fixed, and the initial rank
				// filter is installed on it.
				table.setRowSorter(sorter);
				List<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object,Object>>();  
				// Keeps rows whose rank text is exactly 1 or empty, where a missing rank reads as
				// empty. Anchors keep rank 10 and 11 out. Typing in the filter field replaces this
				// whole filter with the text filters.
				filters.add(RowFilter.regexFilter("^1$|^$", 17));
				sorter.setRowFilter(RowFilter.andFilter(filters));
				
				addHeaderPopupMenu();
				// Sets the global striped-row colour; the print action switches it to white
				// temporarily and then puts this value back.
				UIManager.put("Table.alternateRowColor", new Color(240,240,240)); 
				ListSelectionModel listSelectionModel = table.getSelectionModel();
				// Converts the selected view row to a model row and sends that result to the
				// listeners; an exception from the conversion is swallowed, so an out-of-range
				// selection does nothing.
				listSelectionModel.addListSelectionListener(new ListSelectionListener(){		
					public void valueChanged(ListSelectionEvent e){
						try{
							int rowIndex = table.convertRowIndexToModel(table.getSelectedRow());
							fireCandidateEvent(new CandidateEvent(this, model.getResultAt(rowIndex)));
						} catch (ArrayIndexOutOfBoundsException e1){
						}
					}
				});
				
				// Candidates are added one at a time after the table and sorter are attached, so
				// each insertion reaches them as an event.
				for(int i = 0; i < resultArrayList.size(); i++){
					model.addCandidate(resultArrayList.get(i));
				}
				
				// Row 0 holds glue that pushes the controls right, followed by the filter field,
				// the mass search with tolerance and unit, Find, Find Pairs and Check All; row 2
				// holds the table across 16 cells with all extra height.
				setLayout(new GridBagLayout());
				GridBagConstraints gc = new GridBagConstraints();
				gc.weightx = 0;
				gc.weighty = 0;
				gc.gridheight = 2;
				gc.anchor = GridBagConstraints.CENTER;
				gc.gridy = 0;
				gc.gridx = 0;
				gc.weightx = 3;
				add(Box.createGlue(),gc);
				gc.weightx = 0;
				gc.insets = new Insets(2,2,10,2);
				gc.gridx = 2;
				gc.weightx = 1;
				add(new JLabel("Filter For:"),gc);
				gc.gridx = 3;
				gc.weightx = 2;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.insets = new Insets(2,2,10,2);
				add(filterText,gc);
				gc.fill = GridBagConstraints.NONE;
				gc.weightx = .8;
				gc.gridy = 0;
				gc.gridx = 4;
				add(Box.createGlue(),gc);
				gc.weightx = 2;
				gc.gridx = 5;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.insets = new Insets(2,2,10,2);
				add(searchMass,gc);
				gc.fill = GridBagConstraints.NONE;
				gc.weightx = 1;
				gc.gridx = 6;
				gc.weightx = 0;
				gc.insets = new Insets(2,2,10,2);
				add(new JLabel("+/-"),gc);
				gc.weightx = 1;
				gc.gridx = 7;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gc.insets = new Insets(2,2,10,2);
				add(precisionMass,gc);
				gc.fill = GridBagConstraints.NONE;
				gc.gridx = 8;
				gc.weightx = 0;
				gc.insets = new Insets(2,2,10,2);
				add(comboBox,gc);
				gc.insets = new Insets(0,0,10,5);
				gc.weightx = 1;
				gc.gridx = 10;
				add(search,gc);
				gc.gridx = 11;
				add(findPairs,gc);
				gc.weightx = 0;
				gc.gridx = 15;
				add(selectAll,gc);
				gc.gridx = 1;
				gc.gridheight = 1;
				gc.insets = new Insets(0,0,0,0);
				gc.gridheight = 1;
				gc.weighty = 1;
				gc.gridx = 0;
				gc.gridy = 2;
				gc.fill = GridBagConstraints.BOTH;
				gc.gridwidth = 16;
				JScrollPane pane = new JScrollPane(table);
				add(pane,gc);
				setVisible(true);
			}
			/**
			 * Header tooltips keyed by column number, matching the names in
			 * ResultModel.getColumnName.
			 */
			private class TableToolTipHeader extends JTableHeader{
				private static final long serialVersionUID = 1L;
				public TableToolTipHeader( TableColumnModel model ) {
			        super( model );
			    }
				//	Implement table header tool tips.          
				 public String getToolTipText(MouseEvent e){
			        java.awt.Point p = e.getPoint();
			        int colIndex = columnAtPoint( p );
			        switch (colIndex) {
					case 0:
						return "<html>Number of candidate in this table";
					case 1:
						return "<html>Score calculated by comparing<br>the MS/MS-spectrum with theoretical<br>fragment ions</html>";
					case 2:
						return "<html>Mass to charge ratio of the<br>precursor determined by MS</html>";
					case 3:
						return "Charge of the precursor";
					case 4:
						return "Singly charged, monoisotopic mass<br>of the selected precursor";
					case 5:
						return "Calculated singly charged, monoisotopic mass<br>of the identified candidate";
					case 6:
						return "Deviation of theoretical and measured mass in ppm";
					case 7:
						return "Sequence of peptide 1";
					case 8:
						return "<html>Protein that peptide 1 is derived from<br>(can be multiple)";
					case 9:
						return "First amino acid of peptide 1 in the protein";
					case 10:
						return "Last amino acid of peptide 1 in the protein";
					case 11:
						return "Sequence of peptide 2";
					case 12:
						return "<html>Protein that peptide 2 is derived from<br>(can be multiple)";
					case 13:
						return "First amino acid of peptide 2 in the protein";
					case 14:
						return "Last amino acid of peptide 2 in the protein";
					case 15:
						// The two site columns describe their numbering according to the setting
						// that switches between protein and peptide positions, matching how
						// getValueAt builds those cells.
						return "Site of cross linking in peptide 1 (relative to the " + (Settings.getSiteProtein() ? "protein" : "peptide") + " sequence)";
					case 16:
						return "Site of cross linking in peptide 2 (relative to the " + (Settings.getSiteProtein() ? "protein" : "peptide") + " sequence)";
					case 17:
						return "<html>Several candidates were identified for this scan.<br>Rank of this cross-link spectrum match (1 is best rank). ";
					case 18:
						return "Number or description of the scan the precursor was identified in";
					case 19:
						return "Retention time of the precursor (usually in seconds)";
					case 20:
						return "Field that can be filled with information.";
					case 21:
						return "<html>This check box can be selected and the<br>status will be saved upon closing MeroX";
					default:
						return null;
					}

			    }
			 }
			 
			/**
			 * Builds one checkbox item per column, titled with its header text; an item starts
			 * ticked when its column has a non-zero preferred width. Right-clicking the header
			 * opens the menu.
			 */
			private void addHeaderPopupMenu() {
				headerMenu = new JPopupMenu();
				
				Enumeration<TableColumn> en = table.getTableHeader().getColumnModel().getColumns();
				while (en.hasMoreElements()) {
					TableColumn column = en.nextElement(); 
					// The action's name is the header text, which is also the item's action
					// command; checkTableView uses it to find the column.
					JCheckBoxMenuItem mi = new JCheckBoxMenuItem(new AbstractAction(column.getHeaderValue().toString()) {
						private static final long serialVersionUID = -2872678365116168186L;
						
						public void actionPerformed(ActionEvent evt) {
							checkTableView(evt);
						}
					});
					if(column.getPreferredWidth() != 0) 
						mi.setSelected(true);
					else 
						mi.setSelected(false);

					headerMenu.add(mi);
				}
				table.getTableHeader().addMouseListener(new PopupListener(headerMenu));
			}
			
			/**
			 * Toggles one column between hidden and shown. Hiding stores its three widths in
			 * tableHeaderSizeX and sets them to zero; showing restores them and fits the column to
			 * its header.
			 */
			private void checkTableView(ActionEvent evt) {
				String cmd = evt.getActionCommand();
				// getColumnIndex matches the header text, because a column without an explicit
				// identifier uses its header value as one.
				int colIndex = table.getTableHeader().getColumnModel().getColumnIndex(cmd);
				TableColumn column = table.getTableHeader().getColumnModel().getColumn(colIndex);
				if(column.getPreferredWidth() != 0) {
					tableHeaderSizeX[colIndex][0] = column.getPreferredWidth();
					tableHeaderSizeX[colIndex][1] = column.getMinWidth();
					tableHeaderSizeX[colIndex][2] = column.getMaxWidth();
					// Minimum goes to zero before maximum, because Swing never lets the maximum
					// fall below the minimum; only then can the column collapse completely.
					column.setMinWidth(0);
					column.setMaxWidth(0);
					column.setPreferredWidth(0);
				} else {
					// Maximum is restored before minimum for the same reason: while the maximum is
					// still zero, a new minimum would be clamped to zero.
					column.setMaxWidth(tableHeaderSizeX[colIndex][2]);
					column.setMinWidth(tableHeaderSizeX[colIndex][1]);
					column.setPreferredWidth(tableHeaderSizeX[colIndex][0]);
					column.sizeWidthToFit();
				}
			}

			/**
			 * Scrolls to the view row stored at position index of renderHighlight and returns it.
			 * Returns -1 when index is past the end, and the caller then wraps.
			 */
			private int gotoCell(int index){
				try{
					final int gotoRow = renderHighlight.get(index);
					
					if(index == 0)
						table.scrollRectToVisible(table.getCellRect(0, 0, true));
					
					table.scrollRectToVisible(table.getCellRect(gotoRow, 0, true));
					return gotoRow;
				} catch (IndexOutOfBoundsException e){
					return -1;
				}
			}
			/**
			 * View rows to paint orange. Filled by findMass, or by highLightSelected from the site
			 * table; both clear it first. A row can appear more than once.
			 */
			private ArrayList<Integer> renderHighlight = new ArrayList<Integer>();

			
			/**
			 * Splits the text at '&' or space into case-insensitive regular expressions that must
			 * all match somewhere in the row; a part starting with '!' must match nowhere.
			 * Example: "TRUE !K" keeps rows with a cell containing true and no k anywhere.
			 */
			private void newFilter() {
				RowFilter<Object, Object> rf = null;
				List<RowFilter<Object, Object>> rfs = new ArrayList<RowFilter<Object, Object>>();
				String input = filterText.getText();
				// A '|' inside a part is regex alternation, which gives the OR logic the tooltip
				// describes. Empty text yields one empty part whose pattern matches every row,
				// including ranks above 1.
				String[] andCoupled = input.split("&| ");
				try {
					for(String filter:andCoupled){
						// A lone '!' is skipped, so typing a negation does not hide every row
						// before its pattern is complete.
						if(filter.startsWith("!")){
							if (filter.length() > 1){
								rfs.add(RowFilter.notFilter(RowFilter.regexFilter("(?i)"+filter.substring(1,filter.length()))));
							}
						} else {
							rfs.add(RowFilter.regexFilter("(?i)"+filter));
						}
					}
					// All parts must hold at once; this filter replaces whatever was set before,
					// including the initial rank filter and any Advanced Filtering result.
					rf = RowFilter.andFilter(rfs);
					sorter.setRowFilter(rf);
					// The site table is rebuilt from the rows left visible, so filtered-out
					// candidates drop out of the site counts.
					sitePanel.setProteinCrossLinkSites(ProteinCrossLinkSite.getUniqueSites(candidatePanel.model.getResultArray()));
				} catch (PatternSyntaxException e) {
					return;
				}
			}			

			/**
			 * One checkbox component is reused for every cell it paints.
			 */
			private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer{
				private static final long serialVersionUID = 1L;
					
				CheckBoxRenderer() {
					setHorizontalAlignment(JLabel.CENTER);
				}
					 // This method is called each time a cell in a column
					// using this renderer needs to be rendered.
				public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) {
					// Selection colours are applied only for selected rows; otherwise the
					// component keeps the background set by getCellRenderer, which is how the
					// orange highlight reaches the Sel column.
					if (isSelected) {
						setForeground(table.getSelectionForeground());
						setBackground(table.getSelectionBackground());
					}
					// Select the current value of the cell
					setSelected((value == null) ? false : (Boolean) value);
					return this;
				}
			}
			/**
			 * EventListenerList stores class and listener in alternating slots, so the loop steps
			 * by two and calls only CandidateListener entries.
			 */
			private void fireCandidateEvent(CandidateEvent event){
				Object[] listeners = listenerList.getListenerList();
				for(int i = 0; i < listeners.length; i = i+2){
					if(listeners[i] == CandidateListener.class){
	                    ((CandidateListener)listeners[i+1]).candidateEventOccurred(event);
					}
				}
			}
			private void addCandidateListener(CandidateListener listener){
				listenerList.add(CandidateListener.class, listener);
			}
			/**
			 * Carries the Result of the selected model row to the listeners.
			 */
			class CandidateEvent extends EventObject{
				private static final long serialVersionUID = -8742053641306601109L;

				private CandidateEvent(Object source, Result result){
					super(source);
					this.result = result;
				}
				public Result getResult(){
					return result;
				}
				private Result result;
			}
			/**
			 * Table model for the result list. It keeps its own listener list and sends INSERT,
			 * UPDATE and full-change events itself; row indices passed in are model rows.
			 */
			private class ResultModel implements TableModel{
				/**
				 * Results in load order; this is the list saved to the archive and searched for
				 * pairs.
				 */
				private ArrayList<Result> candArrayList = new ArrayList<Result>();
				private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();


				/**
				 * Replaces every entry whose identifier matches, so duplicate identifiers all
				 * receive the new object.
				 */
				public void setResult(Result result){
					final int identifier = result.getIdentifier();
					for(int i = 0; i < candArrayList.size(); i++){
						Result res = candArrayList.get(i);
						if(identifier == res.getIdentifier()) {
							candArrayList.set(i, result);
						}
					}
				}
				
				/**
				 * Highlights rows whose calculated mass, measured M+H+ or m/z lies strictly within
				 * the tolerance. Example in ppm: mass 2000 with tolerance 10 allows 10 × 2000 /
				 * 1E6 = 0.02 Da.
				 */
				private void findMass(double mass, double precision){
					renderHighlight.clear();
					double maxDev;
					// Combo index 0 is ppm, 1 absolute Da and 2 percent of the searched mass.
					switch(comboBox.getSelectedIndex()){
						case 0:
							maxDev = precision * mass / 1E6;
							break;
						case 1:
							maxDev = precision;
							break;
						case 2:
							maxDev = precision * mass / 100;
							break;
						default:
							maxDev = precision;
							break;
					}
					
					
					for (int i = 0; i < candArrayList.size(); i++) {
						// Stored as a view row, so the renderer can compare it directly; a row
						// hidden by the filter converts to -1, which matches no painted row.
						final int row = table.convertRowIndexToView(i);
						final Result result = candArrayList.get(i);
						double entry = result.getCandidate().getRealMass();
						// Each of the three masses is tested separately, so one row can be added
						// up to three times.
						if (Math.abs(mass - entry) < maxDev) {
							renderHighlight.add(row);
						}
						entry = result.getSpectrum().getRealMass();
						if (Math.abs(mass - entry) < maxDev) {
							renderHighlight.add(row);
						}
						entry = result.getSpectrum().getMass();
						if (Math.abs(mass - entry) < maxDev) {
							renderHighlight.add(row);
						}
					}

				}
				
				/**
				 * Replaces the highlight with every row whose identifier equals that of a given
				 * result, then repaints; the site table calls this when its Highlight ticks
				 * change.
				 */
				public void highLightSelected(ArrayList<Result> results){
					renderHighlight.clear();

					for(Result thisResult:results){
						for (int i = 0; i < candArrayList.size(); i++) {
							final int row = table.convertRowIndexToView(i);
							final Result result = candArrayList.get(i);
							if(result.getIdentifier() == thisResult.getIdentifier()){
								renderHighlight.add(row);
							}
						}
					}
					table.repaint();
					
				}
				/**
				 * Works through the visible rows only, converting each to its model row. Example:
				 * with 5 of 100 rows shown, only those 5 change.
				 */
				private void selectAll(boolean select){
					for (int i = 0; i < table.getRowCount(); i++) {
						int row = table.convertRowIndexToModel(i);
						Result result = candArrayList.get(row);
						result.setSelected(select);
						candArrayList.set(row, result);
						// An UPDATE event per row lets the table repaint the checkbox and the
						// sorter re-evaluate that row.
						TableModelEvent e = new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
						int n = listeners.size();
						for (int j = 0; j < n; j++) {
							listeners.get(j).tableChanged(e);
						}
						changed = true;
					}
				}
				/**
				 * Writes every result, filtered or not, one toEntry line each, to Result.csv in
				 * the home directory, then moves that file into the target archive as its
				 * Result.csv entry, replacing the old one.
				 */
				private void saveResult(String newZipFile){
					String file = Settings.getHomeDir() + "Result.csv";
					PrintWriter pw = null;
					try {
						//create a temp file
						Writer fw = new FileWriter(file);
						Writer bw = new BufferedWriter(fw);
						pw = new PrintWriter(bw);
						for (int i = 0; i < candArrayList.size(); i++){
							pw.println(candArrayList.get(i).toEntry());
						}
						if(pw != null)
							pw.close();
					} catch (IOException e) {
						System.err.println(e);
						MessageWindow.showMessageDialog("Error saving Results to:" + resultFile + " " + e, "Error",JOptionPane.ERROR_MESSAGE);
					}
					//copy the result file to the new zip file, if one is given
					Path zipFilePath = Paths.get(resultFile);
					if(newZipFile != null){
						// A target without the .zhrm extension gets it appended.
						if (!FileHandler.getExtension(newZipFile).equalsIgnoreCase("zhrm")){
							newZipFile += ".zhrm";
						}
						Path newZipFilePath = Paths.get(newZipFile);
						 try {
							// The opened archive is copied over the target first, so the copy
							// keeps all other entries and only its Result.csv is replaced.
							Files.copy(zipFilePath, newZipFilePath, StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							MessageWindow.showMessageDialog("Error writing file " + zipFilePath.toString() + " " + e, "File not saved!", JOptionPane.ERROR_MESSAGE);
							System.err.println(e);
						}
						// From here on the copy is the archive that receives the table.
						zipFilePath = Paths.get(newZipFile);
					}
					
					Path myFilePath = Paths.get(file);
					// Opens the archive as a zip file system so one entry can be replaced; the
					// other entries stay as they were. The file system is closed on failure too.
					try (FileSystem fs = FileSystems.newFileSystem(zipFilePath, null)) {
					  Path fileInsideZipPath = fs.getPath("/Result.csv");
					  Files.move(myFilePath, fileInsideZipPath, StandardCopyOption.REPLACE_EXISTING);
					  // Closing the zip file system here writes the replaced entry before the
					  // success message; the automatic close afterwards has no further effect.
					  fs.close();
					  MessageWindow.showMessageDialog("Results were succesfully written to " + zipFilePath.toString(), "File saved", JOptionPane.INFORMATION_MESSAGE);
					} catch (IOException e) {
						MessageWindow.showErrorDialog("Error writing file " + zipFilePath.toString(), e);
					}
				}
				/**
				 * Appends at the end and reports exactly that new row as inserted.
				 */
				private void addCandidate(Result cand){
					int index = candArrayList.size();
					candArrayList.add(cand);
					TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
					int n = listeners.size();
					for(int i = 0; i < n; i++){
						listeners.get(i).tableChanged(e);
					}
				}
				/**
				 * Sends a whole-table change event, so listeners reload all rows.
				 */
				public void removeCandidate(int rowIndex){
					candArrayList.remove(rowIndex);
					TableModelEvent e = new TableModelEvent(this);
					int n = listeners.size();
					for(int i = 0; i < n; i++){
						listeners.get(i).tableChanged(e);
					}
				}
				/**
				 * Fixed number of columns; getColumnName, getValueAt, getColumnClass, the renderer
				 * and tableHeaderSizeX all assume these 22.
				 */
				public int getColumnCount(){
					return 22;
				}
			
				public int getRowCount(){
					return candArrayList.size();
				}
			
				public String getColumnName(int column){
					switch(column){
						case 0: return "Nr.";
						case 1: return "Score";
						case 2: return "m/z.";
						case 3: return "z";
						case 4: return "M+H+";
						case 5: return "calc.";
						case 6: return "Dev(ppm)";
						case 7: return "Peptide(1)";
						case 8: return "Protein(1)";
						case 9: return "From(1)";
						case 10: return "To(1)";
						case 11: return "Peptide(2)";
						case 12: return "Protein(2)";
						case 13: return "From(2)";
						case 14: return "To(2)";
						case 15: return "Site(1)";
						case 16: return "Site(2)";
						case 17: return "Rank";
						case 18: return "Scan";
						case 19: return "RT";
						case 20: return "Misc.";
						case 21: return "Sel.";
					}
					return null;
				}
				/**
				 * Expects a model row; callers convert from view rows first.
				 */
				private Result getResultAt(int rowIndex){
					return candArrayList.get(rowIndex);
				}
				
				/**
				 * Returns the visible results in view order, with filter and sort applied; the
				 * site table and distance lookups work on this list. A row that fails to convert
				 * is logged and skipped.
				 */
				public ArrayList<Result> getResultArray(){
					ArrayList<Result> filteredResults = new ArrayList<Result>();
					final int max = table.getRowCount();
					for(int row = 0; row < max; row++){
						int i 	= 0;
						try {
							i = table.convertRowIndexToModel(row);
							filteredResults.add(candArrayList.get(i));
						} catch (Exception e){
							System.out.println(Core.getDate()+ " " + e);
						}
					}
					return filteredResults;
				}
			
				/**
				 * Column 0 is the row's current view position plus one, so the numbers follow
				 * sorting and filtering. Example: model row 7 shown third reads 3.
				 */
				public Object getValueAt(int rowIndex,int columnIndex){
					Result result 	= candArrayList.get(rowIndex);
					Spectrum spec 	= result.getSpectrum();
					Candidate cand = result.getCandidate();
					// For an isotopically coded linker the Misc cell is prefixed with (L) or (H);
					// setValueAt removes that prefix again.
					String misc = "";
					if(cand.getLinker().isIsotopicallyCoded()){
						if(cand.getLinker().isLight())
							misc = "(L) ";
						else
							misc = "(H) ";
					}
					int row			= 0;
					// A failed view conversion leaves the number at 0.
					try {
						row			= table.convertRowIndexToView(rowIndex) + 1;
					} catch (ArrayIndexOutOfBoundsException e){}
					switch(columnIndex){
						case 0: return row;
						// The score is truncated to an integer for display and sorting: 87.9 shows
						// as 87.
						case 1: return (int) result.getScore();
						case 2: return Core.doubleCutDigits(spec.getMass(),Settings.getDigitsMS());
						// The charge is padded with spaces and prefixed with the sign from
						// settings.
						case 3: return "   "+Settings.getSign()+spec.getCharge();
						case 4: return Core.doubleCutDigits(spec.getRealMass(),Settings.getDigitsMS());
						case 5: return Core.doubleCutDigits(cand.getRealMass(),Settings.getDigitsMS());
						case 6: return Core.doubleCutDigits(result.getDeviation(),2);
						case 7: return cand.getPeptide(true).getSequence();
						case 8: return cand.getPeptide(true).getProtein();
						case 9: return cand.getPeptide(true).getFrom();
						case 10: return cand.getPeptide(true).getTo();
						case 11: return (cand.getPeptide(false)).getSequence();
						case 12: return cand.getPeptide(false).getProtein();
						case 13: return cand.getPeptide(false).getFrom();
						case 14: return cand.getPeptide(false).getTo();
						case 15: 
							LinkPositions linkPos = result.getBestLinkPos();
							try{
								// With protein numbering the site becomes its residue letter plus
								// the peptide's start minus one plus the site's position number.
								// Example: start 120 and position 3 give letter and 122. A start
								// of 0 is kept. An empty site string makes charAt fail, and the
								// cell shows a blank.
								if(Settings.getSiteProtein()){
									int from = cand.getPeptide(true).getFrom();
									if(from > 0) from--;
									return linkPos.getLinkPos1().charAt(0) + "" + (from + linkPos.getIntPos1());
								} else 
									return linkPos.getLinkPos1();
							} catch (StringIndexOutOfBoundsException e){
								return " ";
							}
						case 16: 
							linkPos = result.getBestLinkPos();
							try{
								if(Settings.getSiteProtein()){
									int from = cand.getPeptide(false).getFrom();
									// For an intrapeptide link the second site is also counted from
									// peptide 1's start.
									if( cand.getCrossLinkType() == Candidate.INTRAPEPTIDE){
										from = cand.getPeptide(true).getFrom();
									}
									if(from > 0) from--;
									return linkPos.getLinkPos2().charAt(0) + "" + (from + linkPos.getIntPos2());
								} else
									return linkPos.getLinkPos2();
							} catch (StringIndexOutOfBoundsException e){
								return " ";
							}
						// A rank of 0 or below shows as empty, which the initial rank filter lets
						// through.
						case 17: 
							if(result.getRank() > 0)
								return result.getRank();
							else 
								return null;
						case 18: return spec.getScan();
						case 19: return spec.getRetention();
						// Semicolons are stored escaped as "\;" and shown plain; setValueAt
						// escapes them again, so "a;b" is stored as "a\;b".
						case 20: return misc + result.getMisc().replace("\\;", ";");
						case 21: return result.getSelected();
					}
					return null;
				}
				
				/**
				 * Number classes make the sorter compare numerically, so a score of 100 sorts
				 * above 99.
				 */
				public Class getColumnClass(int columnIndex){
					switch(columnIndex){
						case 0: return Integer.class;
						case 1: return Integer.class;
						case 2: return Double.class;
						case 3: return String.class;
						case 4: return Double.class;
						case 5: return Double.class;
						case 6: return Double.class;
						case 7: return String.class;
						case 8: return String.class;
						case 9: return Integer.class;
						case 10: return Integer.class;
						case 11: return String.class;
						case 12: return String.class;
						case 13: return Integer.class;
						case 14: return Integer.class;
						case 15: return String.class;
						case 16: return String.class;
						case 17: return Integer.class;
						case 18: return String.class;
						case 19: return String.class;
						case 20: return String.class;
						// The Sel column's class comes from the first row's value; an empty table
						// falls back to the primitive boolean class.
						case 21: try{
									return  getValueAt(0, columnIndex).getClass();
								 } catch (Exception e){
									 return boolean.class;
								}
					}
					return null;
				}
				public void addTableModelListener(TableModelListener l) {
					listeners.add(l);
				}
			
				public void removeTableModelListener(TableModelListener l) {
					listeners.remove(l);
				}
			
				/**
				 * Only Misc and Sel can be edited; both edits set the changed flag.
				 */
				public boolean isCellEditable(int rowIndex,int columnIndex){
					if(columnIndex == 20 || columnIndex == 21){
						return true;
					}
					return false;
				}
			
				public void setValueAt(Object aValue,int rowIndex,int columnIndex){
					Result result 	= candArrayList.get(rowIndex);
					if(columnIndex == 20){
						String text = (String)aValue;
						// When the text carries the (L)/(H) mark added by getValueAt, the mark is
						// removed; ';' is escaped as "\;" again.
						if(text.startsWith("(L) ") || text.startsWith("(H) "))
							text = text.substring(4);
						result.setMisc(text.replace(";", "\\;"));
						changed = true;
					}
					// The selection flag is written into the shared Result and the window is
					// marked changed, so closing offers to save.
					if(columnIndex == 21){
						result.setSelected((Boolean)aValue);
						candArrayList.set(rowIndex, result);
						changed = true;
					}
				}
		}
	
		/**
		 * Shows a popup menu for whichever mouse event the platform reports as the popup trigger,
		 * press on some systems and release on others.
		 */
		private class PopupListener extends MouseAdapter{
			private JPopupMenu popupMenu;

			private PopupListener(JPopupMenu popup){
				popupMenu = popup;
			}
			public void mousePressed(MouseEvent me){
				showPopup(me);
			}
			public void mouseReleased(MouseEvent me){
				showPopup(me);
			}
			private void showPopup(MouseEvent me){
				if(me.isPopupTrigger()){
					popupMenu.show(me.getComponent(), me.getX(), me.getY());
				}
			}	
		}
	}
	/**
	 * Buttons below the fragment view. The details button stays disabled until DetailsPanel
	 * reports a selected link position, and it opens a DetailFrame for the result and position
	 * last handed in.
	 */
	private class ControlPanel extends JPanel{
		private static final long serialVersionUID = 1L;
		
		private JButton showDecoy = new JButton("Show Decoy analysis");
		private JButton showCandidate = new JButton("Details of Crosslink");
		private Result result;
		private LinkPositions linkPos;
		public void setResult(Result result){this.result = result;}
		public void setLinkPos(LinkPositions linkPos){this.linkPos = linkPos;}
		private void setActive(){
			showCandidate.setEnabled(true);
		}
		
		public ControlPanel(){
			showDecoy.setToolTipText("Open window showing false discovery rate estimation");
			showCandidate.setToolTipText("<html>Open window with detailed information on the<br>selected cross-link spectrum match");
			showCandidate.setEnabled(false);
			showCandidate.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					try {
						// The detail window is shown maximised with a 1024 × 768 minimum; any
						// failure while building it is reported in an error dialog.
						DetailFrame frame = new DetailFrame(result, linkPos);
						frame.setVisible(true);
						frame.setIconImage(MainMeroXWindow.MeroXIcon);
						frame.pack();
						frame.setMinimumSize(new Dimension(1024,768));
			            frame.setExtendedState(frame.getExtendedState()|  JFrame.MAXIMIZED_BOTH );
					} catch (Exception e) {
						MessageWindow.showErrorDialog("Error showing Detail Window", e);
					}
				}
						
						
			});
			showDecoy.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
						
					// Opens the same decoy window as showDecoy on the outer frame.
					DecoyFrame decFrame = new DecoyFrame(decoyAnalysis);
					decFrame.setSize(640,520);
					decFrame.setMinimumSize(new Dimension(640,520));
					decFrame.setVisible(true);
					decFrame.setIconImage(MainMeroXWindow.MeroXIcon);
				}
			});
			add(showDecoy);
			add(showCandidate);
		}
	}
	/**
	 * Lists the link positions of the current result, offers raw, deisotoped or deconvoluted
	 * spectra, draws the fragmentation view and fires a DetailEvent when a position is chosen.
	 */
	class DetailsPanel extends JPanel{
		private static final long serialVersionUID = 6915622549267792262L;
		private JTextArea textArea = new JTextArea();
		private LinkPositionModel model = new LinkPositionModel();
		private JTable table = new JTable(model);
		private TableRowSorter<LinkPositionModel> sorter;
		/**
		 * The result last passed to showResult; link-position selections and double-clicks refer
		 * to it.
		 */
		private Result thisResult = null;
		private PrintFragmentView fragmentView = new PrintFragmentView();
		private ControlPanel controlPanel = new ControlPanel();
	    private ButtonGroup radioGroup = new ButtonGroup();
	    private JRadioButton rawButton = new JRadioButton();
	    private JRadioButton deisoButton = new JRadioButton();
	    private JRadioButton deconvoButton = new JRadioButton();

		public DetailsPanel(){
			fragmentView.setToolTipText("<html>This panel indicates the sites and<br> intensity of fragmentation");
			rawButton.setToolTipText("show spectrum with raw data (no deisotoping)");
			deisoButton.setToolTipText("show deisotoped spectrum");
			deconvoButton.setToolTipText("show deconvoluted spectrum");
			Dimension size = new Dimension();
			size.width = 400;
			size.height = 360;
			setPreferredSize(size);
			setMinimumSize(size);
			setBorder(BorderFactory.createTitledBorder("Cross Link Candidate - Cross Link Position"));
			textArea.setBackground(getBackground());
			textArea.setMargin(new Insets(5,5,5,5));
			// With deisotoping off, only raw is selected, the other buttons are disabled and no
			// radio listener is added, so getSpectrumType returns 0.
			if(!Settings.getDeisotope()){
				rawButton.setSelected(true);
				deisoButton.setEnabled(false);
				deconvoButton.setEnabled(false);
			} else {
				radioGroup.add(rawButton);
				radioGroup.add(deisoButton);
				radioGroup.add(deconvoButton);
				// The choice stored from the last session selects the starting button; an unknown
				// value means raw.
				switch(Settings.getProperty("SPECTRUMTYPE")) {
					case "DEISOTOPED":
						deisoButton.setSelected(true);
						break;
					case "DECONVOLUTED":
						deconvoButton.setSelected(true);
						break;
					case "RAW":
					default:
						rawButton.setSelected(true);
						break;
				} 
				rawButton.addActionListener(getRadioListener());
				deisoButton.addActionListener(getRadioListener());
				deconvoButton.addActionListener(getRadioListener());
			}

			
			// Sorted by P(%) and then by Score, both descending, so view row 0 is the position
			// that getBestLinkPos returns.
			sorter = new TableRowSorter<LinkPositionModel>(model);
			List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
			sortKeys.add(new RowSorter.SortKey( 3, SortOrder.DESCENDING ));
			sortKeys.add(new RowSorter.SortKey( 0, SortOrder.DESCENDING ));
			sorter.setSortKeys(sortKeys);
			
			
			table.getColumnModel().getColumn(0).setMaxWidth(55);
			table.getColumnModel().getColumn(1).setPreferredWidth(40);
			table.getColumnModel().getColumn(2).setPreferredWidth(40);
			table.getColumnModel().getColumn(0).setResizable(false);
			table.setRowSorter(sorter);
			final ListSelectionModel listSelectionModel = table.getSelectionModel();

			// Selecting a row enables the details button, hands it the result and position, and
			// fires a DetailEvent so that the spectrum is relabelled for that position.
			listSelectionModel.addListSelectionListener(new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e){
					final int rowIndex = table.getSelectedRow();
					try{
						final LinkPositions linkPos = model.getLinkPos(table.convertRowIndexToModel(rowIndex));
						controlPanel.setActive();
						controlPanel.setResult(thisResult);
						controlPanel.setLinkPos(linkPos);
						fireDetailEvent(new DetailEvent(this, thisResult, linkPos, getSpectrumType()));
					} catch (ArrayIndexOutOfBoundsException e1){
					}
				}
			});
			// A second click within 600 ms of the previous one makes the selected position the
			// result's best one: the score and local FDR follow it, the candidate table and site
			// table are refreshed, and the window is marked changed.
			table.addMouseListener(new MouseListener(){
				private long doubleClick;
				public void mouseClicked(MouseEvent e){ 
					// Example: clicks at 1000 ms and 1400 ms are 400 ms apart, under 600, so the
					// second click applies the change.
					if(System.currentTimeMillis() - doubleClick < 600){
						final int rowIndex = table.getSelectedRow();
						try{
							final LinkPositions linkPos = model.getLinkPos(table.convertRowIndexToModel(rowIndex));
							// The score shown in the candidate table becomes that of the chosen
							// position, and the local FDR is recomputed from the decoy analysis
							// for it.
							thisResult.setBestLinkPos(linkPos);
							thisResult.setScore(linkPos.getScore());
							thisResult.setLocalFDR(decoyAnalysis.getFDR(thisResult.getScore()));
							// The model entry with the same identifier is replaced, and the site
							// table is rebuilt because the best sites may have changed.
							candidatePanel.model.setResult(thisResult);
							candidatePanel.table.repaint();
							sitePanel.setProteinCrossLinkSites(ProteinCrossLinkSite.getUniqueSites(candidatePanel.model.getResultArray()));
							changed = true;
						} catch (ArrayIndexOutOfBoundsException e1){
							MessageWindow.showErrorDialog("Could not modify result table", e1);
						}
					}
					doubleClick = System.currentTimeMillis();
				}
				public void mousePressed(MouseEvent e){}
				public void mouseReleased(MouseEvent e){}
				public void mouseEntered(MouseEvent e){}
				public void mouseExited(MouseEvent e){}
			});
			// A click on the fragment view opens a larger FragmentViewFrame for the same result,
			// position and ions.
			fragmentView.addMouseListener(new MouseListener(){
				public void mouseClicked(MouseEvent event){
					// before a candidate is shown there is nothing to enlarge
					if(fragmentView.getResult() == null) return;
					JFrame frame = new FragmentViewFrame(fragmentView.getResult(), fragmentView.getLinkPos(), fragmentView.getIdentified());
					frame.setMinimumSize(new Dimension(500,500));
					frame.setIconImage(MainMeroXWindow.MeroXIcon);
					frame.setVisible(true);
				}
				public void mouseEntered(MouseEvent event){
				}
				public void mouseExited(MouseEvent event){
				}
				public void mousePressed(MouseEvent event){
				}
				public void mouseReleased(MouseEvent event){
				}
			});
			setLayout(new BorderLayout());
			
			
			// Left column: the link-position table above the three spectrum-type labels and
			// buttons; the fragment view fills the centre and the control buttons sit below.
			JPanel panel1 = new JPanel();
			panel1.setLayout(new GridBagLayout());
			JScrollPane pane = new JScrollPane(table);
			pane.setPreferredSize(new Dimension(160,100));
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridx = 0;
			gc.gridy = 0;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.fill = GridBagConstraints.BOTH;
			gc.gridwidth = 2;
			panel1.add(pane,gc);
			
			gc.gridwidth = 1;
			gc.fill = GridBagConstraints.NONE;
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weighty = 0.0;
			gc.gridx = 0;
			gc.gridy = 1;
			panel1.add(new JLabel("raw"),gc);
			gc.gridy = 2;
			panel1.add(new JLabel("deisotoped"),gc);
			gc.gridy = 3;
			panel1.add(new JLabel("deconvoluted"),gc);
			
			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1;
			gc.gridy = 1;
			gc.weightx = .5;
			panel1.add(rawButton,gc);
			gc.gridy = 2;
			panel1.add(deisoButton,gc);
			gc.gridy = 3;
			panel1.add(deconvoButton,gc);
			
			add(panel1,BorderLayout.WEST);
			add(fragmentView,BorderLayout.CENTER);
			add(controlPanel,BorderLayout.SOUTH);
		}
		/**
		 * Stores the chosen type as SPECTRUMTYPE, which the constructor reads in the next session,
		 * and relabels the spectrum for the selected position.
		 */
		private ActionListener getRadioListener() {
			return new ActionListener() {
				public void actionPerformed(ActionEvent event){
					if(deisoButton.isSelected()) {
						Settings.updateIni("SPECTRUMTYPE", "DEISOTOPED"); 
					} else if(deconvoButton.isSelected()) {
						Settings.updateIni("SPECTRUMTYPE", "DECONVOLUTED"); 
					} else {
						Settings.updateIni("SPECTRUMTYPE", "RAW"); 
					}
					// Before a candidate is chosen the type is only kept for the next one.
					if(table.getSelectedRow() < 0) return;
					controlPanel.setActive();
					controlPanel.setResult(thisResult);
					final LinkPositions linkPos = model.getLinkPos(table.convertRowIndexToModel(table.getSelectedRow()));
					controlPanel.setLinkPos(linkPos);
					fireDetailEvent(new DetailEvent(this, thisResult, linkPos, getSpectrumType()));
				}
			};
		}
		/**
		 * 0 raw, 1 deisotoped, 2 deconvoluted; every spectrum switch in this window uses this
		 * mapping.
		 */
		public int getSpectrumType() {
			if(deisoButton.isSelected()) {
				return 1;
			} else if(deconvoButton.isSelected()) {
				return 2;
			} 
			return 0;
		}
	
		private void showView(Result result,ArrayList<IdentifiedIon> identifiedIon, LinkPositions linkPos){
			fragmentView.showView(result, linkPos, identifiedIon);
		}
	
		public void freeView(){
			fragmentView.freeView();
		}
	
		public Result getResult(){
			return thisResult;
		}
	
		/**
		 * Uses the selected row; with no selection the conversion fails.
		 */
		public LinkPositions getLinkPos(){
			return model.getLinkPos(table.convertRowIndexToModel(table.getSelectedRow()));
		}
		
		/**
		 * View row 0 of the sorted table is taken as the best position, whatever the result stores
		 * as its best.
		 */
		public LinkPositions getBestLinkPos(){
			return model.getLinkPos(table.convertRowIndexToModel(0));
		}
	
		/**
		 * Shows a new result: scores its link positions with Core, writes masses and sequences
		 * into the text area, loads the positions into the table and selects the first row.
		 */
		private void showResult(Result result){
			thisResult = result;
			Candidate cand = result.getCandidate();
			Spectrum spec = result.getSpectrum();
			
			//set up core to calculate score for individual link positions
			Core core = new Core(result.getCandidate(), result.getSpectrum());
			// Core is built without a spectrum type here, unlike the annotation code, and its
			// pairwise scoring runs before the list is handed to the table.
			core.setIonType();
			core.scoreSitesPairwise(result.getLinkPosition());
				
			CrossLinker xl = cand.getLinker();
			textArea.setText(
				Core.doubleToString(cand.getPeptide(true).getRealMass(),2) + " " + cand.getPeptide(true).getSequence() + " " + "\n" +
				Core.doubleToString(cand.getPeptide(false).getRealMass(),2)   + " " + cand.getPeptide(false).getSequence() + " " + "\n" + 
				Core.doubleToString(xl.getRealMass(xl.isLight()),2)   + " " + xl.getName(xl.isLight()) + " " + "\n" + "\n" +
				"measured:\t" + spec.getRealMass() + "\n" +
				"calculated:\t" + cand.getRealMass()  + "\n"
			);
			// The table keeps the result's own list.
			model.setLinkPos(result.getLinkPosition());
			// Peptide start positions let the site columns switch to protein numbering.
			model.setPepPos(result.getCandidate().getPeptide(true).getFrom(), result.getCandidate().getPeptide(false).getFrom());
			// Selecting row 0 after the data change fires the selection listener, and with it a
			// DetailEvent.
			table.setRowSelectionInterval(0, 0);
		}
		
		/**
		 * Walks the class and listener pairs of EventListenerList and calls each DetailListener.
		 */
		private void fireDetailEvent(DetailEvent event){
			Object[] listeners = listenerList.getListenerList();
			for(int i = 0; i < listeners.length; i = i+2){
				if( listeners[i] == DetailListener.class ){
                    ((DetailListener) listeners[i+1]).detailEventOccurred(event);
				}
			}
		}
		private void addDetailListener(DetailListener listener){
			listenerList.add(DetailListener.class, listener);
		}
		
		/**
		 * Carries the result, the chosen link position and the spectrum type at the time of the
		 * choice.
		 */
		class DetailEvent extends EventObject{
			private static final long serialVersionUID = -8742053641306601109L;
	
			private DetailEvent(Object source, Result result, LinkPositions linkPos, int spectrumType){
				super(source);
				this.linkPos = linkPos;
				this.result = result;
				this.spectrumType = spectrumType;
			}
			
			public Result getResult(){return result;}
			public int getSpectrumType() {return spectrumType;}
			public LinkPositions getLinkPos(){return linkPos;}
			
			private Result result;
			private LinkPositions linkPos;
			private int spectrumType;
		}
		/**
		 * Read-only table of link positions. Listeners are held in this class's own list, and
		 * setLinkPos sends them a whole-table change.
		 */
		private class LinkPositionModel extends AbstractTableModel{
			private static final long serialVersionUID = -3977708997709788007L;
			private ArrayList<LinkPositions> linkPosArrayList = new ArrayList<LinkPositions>();
			private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
			
			/**
			 * Start positions of the two peptides, used for protein-based site numbers.
			 */
			private int pepPos1,pepPos2;
			
			private void setPepPos(int pepPos1, int pepPos2){
				this.pepPos1 = pepPos1;
				this.pepPos2 = pepPos2;
			}
			public void setLinkPos(ArrayList<LinkPositions> linkPositions){
				this.linkPosArrayList = linkPositions;
				TableModelEvent e = new TableModelEvent(this);
				int n = listeners.size();
				for (int i = 0; i < n; i++) {
					listeners.get(i).tableChanged(e);
				}
			}
			
			private LinkPositions getLinkPos(int rowIndex){
				return linkPosArrayList.get(rowIndex);
			}
			
			@Override
			public int getColumnCount() {
				return 4;
			}
	
			@Override
			public int getRowCount() {
				return linkPosArrayList.size();
			}
			public String getColumnName(int column){
				switch(column){
					case 0: return "Score";
					case 1: return "AA1";
					case 2: return "AA2";
					case 3: return "P(%)";
				}
				return null;
			}
		
			public Object getValueAt(int rowIndex, int columnIndex) {
				final LinkPositions linkPos = linkPosArrayList.get(rowIndex);
				switch(columnIndex){
					case 0: return linkPos.getScore();
					case 1: if(Settings.getSiteProtein()) {
								// A start of 0 is raised to 1 so that the offset becomes zero.
								// Example: start 45 and position 4 give 45 - 1 + 4 = 48, while
								// start 0 leaves 4. The raised value stays in the field.
								if (pepPos1 == 0) pepPos1++;
								return linkPos.getLinkPos1().charAt(0) + "" + (pepPos1 - 1 + linkPos.getIntPos1());
							} else return  linkPos.getLinkPos1();
					case 2: if(Settings.getSiteProtein()) { 
								if (pepPos2 == 0) pepPos2++;
								return linkPos.getLinkPos2().charAt(0) + "" + (pepPos2 - 1 + linkPos.getIntPos2());
							} else return linkPos.getLinkPos2();
					// P(%) column; the sorter ranks on it first.
					case 3: return linkPos.getChance();
				}
				return null;
			}
			public Class getColumnClass(int columnIndex){
				switch(columnIndex){
					case 0: return Integer.class;
					case 1: return String.class;
					case 2: return String.class;
					case 3: return Integer.class;
				}
				return null;
			}
			public void addTableModelListener(TableModelListener l) {
				listeners.add(l);
			}
		
			public void removeTableModelListener(TableModelListener l) {
				listeners.remove(l);
			}
		
			/**
			 * No cell can be edited, so setValueAt below is never reached by the table.
			 */
			public boolean isCellEditable(int rowIndex,int columnIndex){
				return false;
			}
		
			public void setValueAt(Object aValue,int rowIndex,int columnIndex){
			}
		}
		/**
		 * Draws the peptide sequences, the linker and a mark at every fragment site found in the
		 * spectrum, coloured by intensity, with a colour scale legend. A second peptide of "1"
		 * means both sites lie on peptide 1, and "0" or the dead-end molecule name means a dead
		 * end.
		 */
		private class PrintFragmentView extends JPanel{
			private static final long serialVersionUID = -8593413659544545228L;
			
			private String pep1 = "";
			private String pep2 = "";
			/**
			 * Positions of the two linked residues inside their sequences, used as character
			 * counts for substring widths.
			 */
			private int linkPos1 = 0;
			private int linkPos2 = 0;
			private String pep1Letter;
			private String pep2Letter;
			private Candidate cand;
			CrossLinker xl;
			/**
			 * Linker fragments assigned to peptide 1 and peptide 2; showView decides which linker
			 * site belongs to which peptide.
			 */
			private ArrayList<CrossLinkFragment> mod1;
			private ArrayList<CrossLinkFragment> mod2;
			private Result result;
			private LinkPositions linkPos;
			private ArrayList<IdentifiedIon> identifiedIon;
			/**
			 * Starts with empty sequences, so nothing is painted until showView is called.
			 */
			public PrintFragmentView(){
				setBorder(BorderFactory.createEmptyBorder());
				setPreferredSize(new Dimension(200,600));
				identifiedIon = new ArrayList<IdentifiedIon>();
				identifiedIon.clear();
				pep1 = "";
				pep2 = "";
			}
			public Result getResult(){return result;}
			public LinkPositions getLinkPos(){return linkPos;}
			
			public ArrayList<IdentifiedIon> getIdentified(){
				return identifiedIon;
			}
			
			/**
			 * Stores everything paintComponent needs and repaints; the fields also serve the
			 * enlarged view opened by a click.
			 */
			private void showView(Result result, LinkPositions linkPos, ArrayList<IdentifiedIon> identifiedIon){
				cand 	= result.getCandidate();
				this.result = result;
				this.linkPos = linkPos;
				
				pep1 	= cand.getPeptide(true).getSequence();
				pep2 	= cand.getPeptide(false).getSequence();
				pep1Letter = result.getCandidate().getPep1Letter();
				pep2Letter = result.getCandidate().getPep2Letter();
				
				linkPos1 	= linkPos.getIntPos1();
				linkPos2	= linkPos.getIntPos2();
				this.identifiedIon = identifiedIon;	
				xl = result.getCandidate().getLinker();
				boolean isLight = xl.isLight();
				boolean oneIsOne = linkPos.getOneIsOne();
		
				// When the position's first site does not sit on peptide 1, the linker's two
				// fragment lists are swapped so that mod1 always belongs to peptide 1.
				if(oneIsOne){
					mod1 = xl.getModSite1(isLight);
					mod2 = xl.getModSite2(isLight);
				} else {
					mod1 = xl.getModSite2(isLight);
					mod2 = xl.getModSite1(isLight);
				}

				repaint();
			}
			
			/**
			 * Clearing the sequences makes paintComponent skip all drawing.
			 */
			public void freeView(){
				pep1 = "";
				pep2 = "";
				linkPos1 = 0;
				linkPos2 = 0;
				repaint();
			}
			/**
			 * Draws on a copy of the Graphics, so the wider stroke does not affect later lines;
			 * the colour is inherited from g.
			 */
			private void drawThickLine(int x1, int y1, int x2, int y2, Graphics g) {

		        Graphics2D g2d = (Graphics2D) g.create();
		        g2d.setStroke(new BasicStroke(2));
		        g2d.drawLine(x1, y1, x2, y2);
		        g2d.dispose();

			}
			/**
			 * Monospaced text makes the pixel width of a sequence prefix the x offset of the
			 * residue that follows it; all marks are placed with that measure.
			 */
			public void paintComponent(Graphics g){
				super.paintComponent(g);
		
		
				if(pep1.length() > 0){
					g.setFont(new Font("Monospaced",Font.PLAIN,16));
		
					int maxCharge = 1;
					int pep1Pos, pep2Pos;
					int pep1Top,pep2Top;
					FontMetrics metrics = g.getFontMetrics();
					int textHeight = metrics.getHeight();
					int topBorder = 20;
					int boxwidth,panelWidth,leftBorder;
					int linkSite, linkSite1, linkSite2, linkSiteA, linkSiteB;
					// Intrapeptide drawing: one sequence, a vertical line down from each linked
					// residue, joined at the bottom.
					if(pep2.equals("1")){ // only one peptide, both sites on peptide 1
						linkSite1 = metrics.stringWidth(pep1.substring(0, linkPos1));
						linkSite2 = metrics.stringWidth(pep1.substring(0, linkPos2));
						boxwidth = metrics.stringWidth(pep1);
						panelWidth = (int)getPreferredSize().getWidth();
						// The drawing width is at least the preferred width, or the sequence width
						// plus 80. Example: a sequence 150 px wide gives 230, so it starts at (230
						// - 150) / 2 = 40.
						if(panelWidth < (boxwidth + 80))
							panelWidth = boxwidth + 80;
						leftBorder = (panelWidth - boxwidth)/2;
						pep1Pos 	= leftBorder;
						// The sequence sits one text line below the top border, and the linker
						// ends 80 px plus one text line above the panel bottom.
						pep1Top 	= topBorder + (int)(.84 * maxCharge * (textHeight));
						pep2Top 	= getHeight() - (int)(.84 * maxCharge * (textHeight)) - 80;
						g.drawString(pep1, pep1Pos,pep1Top);
						// The peptide letter is drawn to the left of the sequence, twice its own
						// width away.
						g.drawString(pep1Letter, leftBorder - 2 * metrics.stringWidth(pep1Letter),pep1Top);

						// x of the centre of each linked residue: prefix width plus half of that
						// residue's width.
						linkSiteA = linkSite1 + leftBorder + metrics.stringWidth(pep1.substring(linkPos1,linkPos1+1))/2;
						linkSiteB = linkSite2 + leftBorder + metrics.stringWidth(pep1.substring(linkPos2,linkPos2+1))/2;
						int[] linker = new int[3];
						linker[0] = pep1Top + (int)(0.5 * textHeight);
						linker[1] = pep2Top - (int)(1.1 * textHeight);
						linker[2] = linker[1] - linker[0];
						
						g.drawLine(linkSiteA, linker[0], linkSiteA, linker[1]);
						g.drawLine(linkSiteB, linker[0], linkSiteB, linker[1]);
						g.drawLine(linkSiteA, linker[1], linkSiteB, linker[1]);
						// Linker fragment marks are placed along the linker line in proportion to
						// fragment mass over linker mass; peptide 1's fragments are measured from
						// the top and peptide 2's from the bottom. Example: a 100 Da fragment of a
						// 200 Da linker spanning 200 px sits 100 px from its end.
						CrossLinker xl 	= Settings.getCrosslinker();
						double xlMass 									= xl.getRealMass();
						int[] xlFrags 									= new int[mod1.size() + mod2.size()];
						for (int i = 0; i < mod1.size(); i++) {
							xlFrags[i] = linker[0] + (int)(linker[2] * (mod1.get(i).getRealMass()/xlMass));
						}
						for (int i = 0; i < mod2.size(); i++) {
							xlFrags[mod1.size() + i] = linker[1] - (int)(linker[2] * (mod2.get(i).getRealMass()/xlMass));
						}

						// Only ions without a neutral loss, whose loss text is a single space, are
						// marked.
						for (int i = 0; i < identifiedIon.size(); i++) {
							IdentifiedIon ion = identifiedIon.get(i);
							if(ion.getIon().getLoss().equals(" ")) {
								int ionPos	= ion.getIonPos();
								g.setColor(intensityToColor(ion.getRelIntensity()));
								Ion candIon 					= ion.getIon();
								CrossLinkFragment xlFrag		= ion.getIon().getMod();
								boolean pepFrag 				= true;
								// An ion whose attached fragment has zero mass is not drawn as a
								// backbone mark.
								if (xlFrag != null){
									pepFrag = xlFrag.getRealMass() != 0;
								}
								// Type 'F' ions are linker fragments, drawn as a short hook beside
								// the linker line at the height of the fragment whose name they
								// carry.
								if(candIon.getType() == 'F'){
									if(ion.getPeptide() == 1){
										for (int j = 0; j < mod1.size(); j++) {
											if(mod1.get(j).getName().equals(ion.getIon().getMod().getName())) { 
												drawThickLine(linkSiteA + 8,  xlFrags[j], linkSiteA + 18,  xlFrags[j], g);
												drawThickLine(linkSiteA + 18,  xlFrags[j], linkSiteA + 18,  xlFrags[j]- 5, g);
											}
										}
										for (int j = 0; j < mod2.size(); j++) {
											if(mod2.get(j).getName().equals(ion.getIon().getMod().getName())) { 
												drawThickLine(linkSiteA + 8,  xlFrags[mod1.size() + j], linkSiteA + 18,  xlFrags[mod1.size() + j], g);
												drawThickLine(linkSiteA + 18,  xlFrags[mod1.size() + j], linkSiteA + 18,  xlFrags[mod1.size() + j] - 5, g);
											}
										}
									}
								} else if (ionPos > 0 && pepFrag && ion.getPeptide() == 1){
									// Backbone marks sit at the residue boundary after ionPos
									// residues.
									int linePos 		= metrics.stringWidth(pep1.substring(0,ionPos)) + pep1Pos;
									
									char type			= ion.getIon().getType();
									// Types y, x, z, v and w are marked above the sequence with a
									// hook to the right; a, b and c below it with a hook to the
									// left.
									if(type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w'){
										drawThickLine(linePos,pep1Top - (int)(.84 * (textHeight)),linePos, pep1Top - (int)(1.2 * (textHeight)),g);
										drawThickLine(linePos,pep1Top - (int)(1.2 * (textHeight)),linePos + (int)(.3 * metrics.stringWidth(pep1.substring(ionPos,ionPos+1))), pep1Top - (int)(1.2 * (textHeight)),g);

									} else if (type == 'a' || type == 'b' || type == 'c') {
										drawThickLine(linePos,pep1Top + (int)(.80 * (textHeight)),linePos, pep1Top + (int)(.40 * (textHeight)),g);
										drawThickLine(linePos,pep1Top + (int)(.80 * (textHeight)),linePos - (int)(.30 * metrics.stringWidth(pep1.substring(ionPos-1,ionPos))), pep1Top + (int)(.80 * (textHeight)),g);
									}
								}
							}
						}

					} else{
						// For a dead end, the second row shows the text of peptide 2's protein
						// field, with the link at its middle: a text of 8 characters links at
						// position 4.
						boolean isDeadEnd = pep2.equals("0") || pep2.equals(Settings.getDeadEndMolecule());
						if(isDeadEnd){
							pep2 = cand.getPeptide(false).getProtein();
							linkPos2 = pep2.length() / 2;
						}
						// Widths of the parts before each link site; the wider one decides how far
						// the other peptide is shifted.
						linkSite1 = metrics.stringWidth(pep1.substring(0, linkPos1));
						linkSite2 = metrics.stringWidth(pep2.substring(0, linkPos2));
						// Total width is the longer part before a site plus the longer part from
						// the site on. Example: before-widths 30 and 50 and rest-widths 80 and 60
						// give 130.
						boxwidth = Math.max(metrics.stringWidth(pep1.substring(linkPos1)),
								metrics.stringWidth(pep2.substring(linkPos2))) + Math.max(linkSite1, linkSite2);
						panelWidth = (int)getPreferredSize().getWidth();
						if(panelWidth < (boxwidth + 80))
							panelWidth = boxwidth + 80;
						leftBorder = (panelWidth - boxwidth)/2;
						// The peptide with the shorter part before its site is shifted right by
						// the difference, so that both linked residues line up vertically.
						// Example: before-widths 30 and 50 move peptide 1 right by 20.
						if(linkSite1 > linkSite2){
							pep1Pos = leftBorder;
							pep2Pos = linkSite1 - linkSite2 + leftBorder;
						} else{
							pep1Pos = linkSite2 - linkSite1 + leftBorder;
							pep2Pos = leftBorder;
						}
						pep1Top = topBorder + (int)(.84 * maxCharge * (textHeight));
						pep2Top = getHeight() - (int)(.84 * maxCharge * (textHeight)) - 80;
						g.drawString(pep1, pep1Pos,pep1Top);
						g.drawString(pep2, pep2Pos,pep2Top);
						g.drawString(pep1Letter, leftBorder - 2 * metrics.stringWidth(pep1Letter),pep1Top);
						g.drawString(pep2Letter, leftBorder - 2 * metrics.stringWidth(pep2Letter),pep2Top);
						
						// x of the common link column, centred on peptide 1's linked residue.
						linkSite = Math.max(linkSite1, linkSite2) + leftBorder + metrics.stringWidth(pep1.substring(linkPos1,linkPos1+1))/2;
						int[] linker = new int[3];
						// The linker span leaves more room here than in the intrapeptide case, and
						// the drawn line reaches one text height past each end of the span.
						linker[0] = pep1Top + (int)(1.3 * textHeight);
						linker[1] = pep2Top - (int)(1.8 * textHeight);
						linker[2] = linker[1] - linker[0];
						
						g.drawLine(linkSite, linker[0] - textHeight, linkSite, linker[1] + textHeight);
						// Fragment heights here use the candidate's own linker mass for its light
						// or heavy form.
						double xlMass 									= xl.getRealMass(xl.isLight());
						int[] xlFrags = new int[mod1.size() + mod2.size()];
						for (int i = 0; i < mod1.size(); i++) {
							xlFrags[i] = linker[0] + (int)(linker[2] * (mod1.get(i).getRealMass()/xlMass));
						}
						for (int i = 0; i < mod2.size(); i++) {
							xlFrags[mod1.size() + i] = linker[1] - (int)(linker[2] * (mod2.get(i).getRealMass()/xlMass));
						}
		
						for (int i = 0; i < identifiedIon.size(); i++) {
							IdentifiedIon ion = identifiedIon.get(i);
							if(ion.getIon().getLoss().equals(" ")) {
								g.setColor(intensityToColor(ion.getRelIntensity()));
								int charge 						= ion.getIon().getCharge();
								CrossLinkFragment xlFrag		= ion.getIon().getMod();
								boolean pepFrag 				= true;
								if (xlFrag != null){
									pepFrag = xlFrag.getRealMass() != 0;
								}

								
								// Linker-fragment hooks move 18 px further out per charge, to the
								// right of the linker for peptide 1 and to the left for peptide 2,
								// so charge states of the same fragment do not overlap. Example:
								// charge 2 is 36 px out.
								if(ion.getIon().getType() == 'F'){
									if(ion.getPeptide() == 1){
										for (int j = 0; j < mod1.size(); j++) {
											if(mod1.get(j).getName().equals(ion.getIon().getMod().getName())) { 
												drawThickLine(linkSite + charge * 18 - 10,  xlFrags[j], linkSite + charge * 18,   xlFrags[j], g);
												drawThickLine(linkSite + charge * 18,  xlFrags[j], linkSite + charge * 18,  xlFrags[j]-5 , g);
											}
										}
									}
									if(ion.getPeptide() == 2){
										for (int j = 0; j < mod2.size(); j++) {
											if(mod2.get(j).getName().equals(ion.getIon().getMod().getName())) { 
												drawThickLine(linkSite - charge * 18 + 10 , xlFrags[mod1.size() + j], linkSite - charge * 18,   xlFrags[mod1.size() + j], g);
												drawThickLine(linkSite - charge * 18,  xlFrags[mod1.size() + j], linkSite - charge * 18,  xlFrags[mod1.size() + j] + 5, g);
											}
										}
									}
								} else if (pepFrag){
									// Any peptide number other than 1 is drawn on the second
									// sequence.
									int ionPos	= ion.getIonPos();
									char type			= ion.getIon().getType();
									if(ion.getPeptide() == 1){
										if(type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w'){
											int linePos 		= metrics.stringWidth(pep1.substring(0,ionPos)) + pep1Pos;
											drawThickLine(linePos,pep1Top - (int)(.84 * (textHeight)),linePos, pep1Top - (int)(1.2 * (textHeight)),g);
											drawThickLine(linePos,pep1Top - (int)(1.2 * (textHeight)),linePos + (int)(.3 * metrics.stringWidth((pep1.substring(ionPos,ionPos+1)))), pep1Top - (int)(1.2 * (textHeight)),g);
									
										} else if (type == 'a' || type == 'b' || type == 'c') {
											int linePos 		= metrics.stringWidth(pep1.substring(0,ionPos)) + pep1Pos;
											drawThickLine(linePos,pep1Top + (int)(.80 * (textHeight)),linePos, pep1Top + (int)(.40 * (textHeight)),g);
											drawThickLine(linePos,pep1Top + (int)(.80 * (textHeight)),linePos - (int)(.30 * metrics.stringWidth((pep1.substring(ionPos-1,ionPos)))), pep1Top + (int)(.80 * (textHeight)),g);
										}
									} else {
										if(type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w'){
											int linePos 		= metrics.stringWidth(pep2.substring(0,ionPos)) + pep2Pos;
											drawThickLine(linePos,pep2Top - (int)(.84 * (textHeight)),linePos, pep2Top - (int)(1.2 * (textHeight)),g);
											drawThickLine(linePos,pep2Top - (int)(1.2 * (textHeight)),linePos + (int)(.3 * metrics.stringWidth((pep2.substring(ionPos,ionPos+1)))), pep2Top - (int)(1.2 * (textHeight)),g);
									
										} else if (type == 'a' || type == 'b' || type == 'c') {
											int linePos 		= metrics.stringWidth(pep2.substring(0,ionPos)) + pep2Pos;
											drawThickLine(linePos,pep2Top + (int)(.80 * (textHeight)),linePos, pep2Top + (int)(.40 * (textHeight)),g);
											drawThickLine(linePos,pep2Top + (int)(.80 * (textHeight)),linePos - (int)(.30 * metrics.stringWidth((pep2.substring(ionPos-1,ionPos)))), pep2Top + (int)(.80 * (textHeight)),g);
										}
									}
								}
							}
						}
					}
					//LEGEND 
					g.setColor(Color.black);
					// Legend: a 180 px colour bar, centred on the preferred width, runs from 0 to
					// 100 percent relative intensity, with labels below it.
					g.setFont(new Font("SANS_SERIF",Font.PLAIN,14));
					metrics = g.getFontMetrics();
					int scaleTop = getHeight() - 50; 
					int scaleMid, scaleEnd;
					leftBorder = ((int)getPreferredSize().getWidth() - 180)/2;
					for (int i = 0; i < 180; i++) {
						g.setColor(intensityToColor(i/180.0));
						g.drawLine(leftBorder + i,scaleTop,leftBorder + i,scaleTop-12);
					}
					scaleTop += metrics.getHeight();
					scaleEnd = leftBorder + 180 - metrics.stringWidth("100%");
					scaleMid = leftBorder + 90 - metrics.stringWidth("rel. intensity")/2;
					g.setColor(Color.black);
					g.drawString("0%",leftBorder,scaleTop);
					g.drawString("rel. intensity",scaleMid,scaleTop);
					g.drawString("100%",scaleEnd,scaleTop);
				}
			}
			/**
			 * Maps relative intensity from 0 to 1 onto a colour that is blue at 0, green at 0.1
			 * and red at 1, interpolating linearly in between. Values outside the range give
			 * black. Example: 0.55 lies halfway between 0.1 and 1, giving (154,100,13).
			 */
			private Color intensityToColor(double intensity) {
				Color color = new Color(0,0,0);
				if (intensity < 0 || intensity > 1) {
					return color;
				}
				
				double colorPos =  0.1;
				int red0 = 0, green0 = 0, blue0 = 155;
				int red1 = 54, green1 = 200, blue1 = 26;
				int red2 = 255, green2 = 0, blue2 = 0;
				int red, green, blue;

				
				if(intensity < colorPos) {
					red = (int)(intensity/colorPos*(red1 - red0) + red0);
					green = (int)(intensity/colorPos*(green1 - green0) + green0);
					blue = (int)(intensity/colorPos*(blue1 - blue0) + blue0);
				} else {
					red = (int)((intensity - colorPos)/(1 - colorPos)*(red2 - red1) + red1);
					green = (int)((intensity - colorPos)/(1 - colorPos)*(green2 - green1) + green1);
					blue = (int)((intensity - colorPos)/(1 - colorPos)*(blue2 - blue1) + blue1);
				}
				color = new Color(red, green, blue);
				return color;
			}

		}
	}
	/**
	 * Spectrum plot. It draws axes and every peak, colours the annotated peaks, places label boxes
	 * so that they avoid peaks, lines and other boxes, and zooms by dragged rectangle, wheel,
	 * double-click and undo.
	 */
	private class ZeichenPanel extends JPanel{
		private static final long serialVersionUID = -3296263407745210603L;
		/**
		 * Visible range: m/z from xmin to xmax, intensity in percent from ymin to ymax.
		 */
		private double xmin;
		private double xmax;
		private double ymax;
		/**
		 * Extent of the current spectrum, set by assignSpectrum; resets and wheel zoom stay inside
		 * it.
		 */
		private double resXmin;
		private double resXmax;
		private double resYmax;
		private final double ymin = 0; // immer auf 0 festgelegt
		/**
		 * Pixel margins between the panel edge and the plot frame; every pixel conversion depends
		 * on them.
		 */
		private int leftOffset,rightOffset,topOffset,bottomOffset;
		private Spectrum spec;
		private ArrayList<PrintIon> printIon = new ArrayList<PrintIon>();
		/**
		 * A rectangle at (-1,-1) with zero size marks that no zoom rectangle is shown.
		 */
		private Rectangle zoomRect = new Rectangle(-1,-1,0,0);
		/**
		 * Views saved before each rectangle zoom; undoZoom takes the newest, and full resets clear
		 * the list.
		 */
		private ArrayList<Zoom> zoomHistory = new ArrayList<Zoom>();
		
		public ZeichenPanel(){
			setBorder(BorderFactory.createTitledBorder("Spectrum representation"));
			Dimension size = getMaximumSize();
			size.height = 300;
			size.width = 300;
			setMinimumSize(size);
			// Placeholder range shown before any spectrum is assigned.
			xmin = 100;
			xmax = 1800;
			ymax = 109;
			resXmax = 1800;
			resXmin = 100;
			resYmax = 109;
			leftOffset = 70;
			rightOffset = 30;
			topOffset = 30;
			bottomOffset = 70;
		}
		/**
		 * Builds a collision grid with one cell per plot pixel, then draws axes, every peak in
		 * black, the annotated peaks in colour, the labels in any free space found, and finally
		 * the zoom rectangle.
		 */
		public void paintComponent(Graphics g){
			setVisible(false);
			super.paintComponent(g);

			FontMetrics metrics = g.getFontMetrics();
			// The width of the whole visible m/z range and the height of the intensity range in
			// pixels give the grid's size.
			int col = xDist((xmax - xmin));
			int row = yDist(ymax);

			boolean [][] collisionMatrix = new boolean[col][row];
			for (int i = 0; i < col; i++) {
				for (int j = 0; j < row; j++) {
					collisionMatrix[i][j] = false;
				}
			}

			//Beschriftung der Achsen
			drawRotatedString("relative Intensity [%]", leftOffset - 50, (getHeight() - topOffset - bottomOffset + metrics.stringWidth("relative Intensity"))/2 + topOffset, 270, g);

			Font defaultFont = g.getFont();
			g.setFont(new Font(defaultFont.getFontName(), Font.ITALIC, defaultFont.getSize()));
			// The m/z label is centred using the width of a longer string, which shifts it
			// slightly left of centre.
			g.drawString("m/z",(getWidth() - leftOffset - rightOffset - metrics.stringWidth("mass m/z"))/2 + leftOffset, getHeight() - bottomOffset + 50);
			g.setFont(defaultFont);
			// Koordinatensystem Zeichnen------------------------------------------------------
			drawGraphSystem(g);

		
			// Later text, including label boxes, is drawn at size 15.
			defaultFont = new Font(defaultFont.getFontName(), defaultFont.getStyle(), 15);
			g.setFont(defaultFont);

			//Linien für alle Massen des Spektrums Zeichnen-----------------------------------
			if (spec != null){
				// The spectrum type is read from DetailsPanel at paint time, so switching the
				// radio button also changes the plot.
				SpectrumEntry[] spectrum;
				switch(detailsPanel.getSpectrumType()) {
					case 1:
						spectrum = spec.getDeisotoped();
						break;
					case 2:
						spectrum = spec.getDeconvoluted();
						break;
					case 0:
					default:
						spectrum = spec.getSpectrum();
				}
				for(int i = 0;i < spectrum.length;i++){
					double x = spectrum[i].getMass();
					// Peaks are drawn only inside the visible m/z range, and a peak taller than
					// ymax is cut at the top edge.
					if(x >= xmin && x <= xmax){
						final double y = spectrum[i].getRelIntensity() * 100;
						Point p1 = new Coordinate(x,ymin).toPoint();
						Point p2;
						if(y > ymax) p2 = new Coordinate(x,ymax).toPoint(); else p2 = new Coordinate(x,y).toPoint();
						g.drawLine(p1.getX(),p1.getY(),p2.getX(),p2.getY());
						// Each pixel of the peak line is marked so that labels avoid it; cells
						// outside the grid are skipped.
						for (int k = p2.getY(); k < p1.getY(); k++) {
							try{
								collisionMatrix[p1.getX() - leftOffset][k - topOffset] = true;
							}catch (ArrayIndexOutOfBoundsException e){}
							
						}
						
					}
				}
			
				// Annotated peaks are drawn a second time in the colour of their ion type, or grey
				// when marked as noise.
				if (printIon.size() > 0){
					//Hervorhebung der Ionen, die spaeter beschriftet werden
					for(int i = 0;i < printIon.size();i++){
						PrintIon ion = printIon.get(i);
						double x = ion.getMass();
						if (x > xmin && x < xmax){
							final double y = printIon.get(i).getRelIntensity();
							Point p1 = new Coordinate(x,ymin).toPoint();
							Point p2;
							if(y > ymax) p2 = new Coordinate(x,ymax).toPoint(); else p2 = new Coordinate(x,y).toPoint();
							g.setColor(IonType.getColor(ion));
							if(printIon.get(i).isNoise())
								g.setColor(new Color(130,130,130));
							g.drawLine(p1.getX(),p1.getY(),p2.getX(),p2.getY());
						}
					}
					//Massen beschriften
					long start = System.currentTimeMillis();
					g.setColor(Color.black);
					int labelCount = 0;
					int notLabeled = 0;
					for(int i = 0;i < printIon.size();i++){
						PrintIon ion = printIon.get(i);
						double x = ion.getMass();
						if(x >= xmin && x <= xmax){
							String boxText = ion.getBoxText();
							boolean foundSpot = false;
							Color lineColor = Color.lightGray;
							
							// Box size comes from the label text, one line per text line plus one.
							Dimension box = getBoxDimension(boxText, g);
							Point tip = new Coordinate(ion.getMass(), ion.getRelIntensity()).toPoint();
							Point base = new Coordinate(ion.getMass(), 0).toPoint();
							// Side positions are offset by half the box width plus 20 px.
							final int shift = (int)box.getWidth() / 2 + 20;							
							
							// Each step down or up is one tenth of the plot height: 40 px for a
							// 400 px plot.
							final int height = (getHeight() - topOffset - bottomOffset) / 10;
							
							boolean[][] matrix;
							//zuerst oben ueber Punkt
							for (int j = 0; j < 10; j++) { 
								// The first tries start 20 px above the peak tip and move up one
								// step each time.
								int midY = tip.getY() - (int)(box.getHeight())/2 - 20 - j * (height);
								int midX = tip.getX();
								// A spot is used only if the box lies above the peak base by at
								// least the side offset.
								if(midY + shift < base.getY())
									if(!isOccupied(midX,midY,box,collisionMatrix)){
										g.setColor(lineColor);
										// drawLabelLine returns null when the leader line would
										// cross something already occupied; only then is the next
										// position tried.
										matrix = drawLabelLine(tip.getX(),  tip.getY(), midX, midY , g, collisionMatrix);
										if(matrix != null){
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											// The placed box is marked in the grid so later labels
											// avoid it.
											collisionMatrix = occupy(midX,midY,box,collisionMatrix);
											foundSpot = true;
											labelCount++;
											notLabeled = 0;
											break;
										}
									}
								//rechts oben
								midX = tip.getX() +shift;
								// Same test shifted to the right of the peak.
								if(midY + shift < base.getY())
									if(!isOccupied(midX,midY,box,collisionMatrix)){
										g.setColor(lineColor);
										int y1;
										if(midY + shift > tip.getY() - 10) y1 = midY + shift; else y1 = tip.getY();
										matrix = drawLabelLine(tip.getX(),y1, midX, midY, g, collisionMatrix);
										if(matrix != null){
		                    				collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX,midY,box,collisionMatrix);
											foundSpot = true;
											labelCount++;
											notLabeled = 0;
											break;
										}
									}
								//links oben
								midX = tip.getX() - shift;
								if(midY + shift < base.getY())
									if(!isOccupied(midX,midY,box,collisionMatrix)){
										g.setColor(lineColor);
										int y1;
		                				if(midY + shift > tip.getY() - 10) y1 = midY + shift; else y1 = tip.getY();
										matrix = drawLabelLine(tip.getX(),y1, midX, midY, g, collisionMatrix);
										if(matrix != null){
											collisionMatrix = matrix;
											drawBox(boxText, midX, midY, g);
											collisionMatrix = occupy(midX,midY,box,collisionMatrix);
											foundSpot = true;
											labelCount++;
											notLabeled = 0;
											break;
										}
									}
							}
							//dann nebendran in y richtung
							if(! foundSpot){
								for (int j = 0; j < 10; j++) { 
									// The second round ignores the peak height and tries from 40
									// px below the top of the plot downward.
									int midY = topOffset + 40 + j * (height);
									int midX = tip.getX() + shift;
									if(midY + shift < base.getY())
										if(!isOccupied(midX,midY,box,collisionMatrix)){
											g.setColor(lineColor);
											int y1;
											if(midY + shift > tip.getY() - 10) y1 = midY + shift; else y1 = tip.getY();
											matrix = drawLabelLine(tip.getX(),y1, midX, midY, g, collisionMatrix);
											if(matrix != null){
												collisionMatrix = matrix;
												drawBox(boxText, midX, midY, g);
												collisionMatrix = occupy(midX,midY,box,collisionMatrix);
												foundSpot = true;
												labelCount++;
												notLabeled = 0;
												break;
											}
										}
									midX = tip.getX() - shift;
									if(midY + shift < base.getY())
										if(!isOccupied(midX,midY,box,collisionMatrix)){
											g.setColor(lineColor);
											int y1;
			                				if(midY + shift > tip.getY() - 10) y1 = midY + shift; else y1 = tip.getY();
											matrix = drawLabelLine(tip.getX(),y1, midX, midY, g, collisionMatrix);
			                				if(matrix != null){
			                					collisionMatrix = matrix;
												drawBox(boxText, midX, midY, g);
												collisionMatrix = occupy(midX,midY,box,collisionMatrix);
												foundSpot = true;
												labelCount++;
												notLabeled = 0;
												break;
			                				}
										}
								}
							}
							// notLabeled counts consecutive peaks that found no spot and is reset
							// by every successful label.
							if(! foundSpot){
								notLabeled++;
							}
						}
						// stop after more than 12 labels, more than 12 peaks in a row
						// without a free spot, or after 200 ms
						if(labelCount > 12 || notLabeled > 12 || System.currentTimeMillis() - start > 200)
							break;
					}
				}
			}
			//Zoomrechteck Zeichnen-----------------------------------------------------------
			g.setColor(Color.gray);
			// When no zoom rectangle is active the outline is drawn at (-1,-1) with zero size,
			// outside the plot.
			g.drawRect(zoomRect.x, zoomRect.y, zoomRect.width, zoomRect.height);
			setVisible(true);
		}
		
		/**
		 * Marks every cell along the segment in one-pixel steps and returns the same grid. The
		 * step direction comes from the arctangent of the slope, so a vertical line, whose slope
		 * is infinite, steps straight down or up.
		 */
		private boolean[][] occupyLine(int x1, int  y1, int x2, int y2, boolean[][] matrix){
			if(y2 < y1 && x2 < x1){
				int temp = y1;
				y1 = y2;
				y2 = temp;
				temp = x1;
				x1 = x2;
				x2 = temp;
			}
			// Integers are converted to double before dividing, so equal x values give an infinite
			// slope instead of an exception.
			double m = (double)(y2 - y1) / (x2 - x1);
			double angle = Math.atan(m);
			// atan gives the step to the right; a line that ends to the left steps back
			int dir = x2 < x1 ? -1 : 1;
			double x = dir * Math.cos(angle);
			double y = dir * Math.sin(angle);
			// One step per pixel of the segment's length.
			double length = Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x2-x1, 2));
			
			for(int l = 0; l < length; l++){
				try{
					matrix[(int)(x1 + x * l) - leftOffset][(int)(y1 + y * l) - topOffset] = true;
				}catch (ArrayIndexOutOfBoundsException e){}
			}
			return matrix;
		}
		/**
		 * Walks the segment like occupyLine but tests only every fifth pixel and stops at the
		 * first occupied one; cells outside the grid are treated as free.
		 */
		private boolean isOccupiedLine(int x1, int  y1, int x2, int y2, boolean[][] matrix){
			double m = (double)(y2 - y1) / (x2 - x1);
			double angle = Math.atan(m);
			int dir = x2 < x1 ? -1 : 1;
			double x = dir * Math.cos(angle);
			double y = dir * Math.sin(angle);
			double length = Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x2-x1, 2));
			
			for(int l = 0; l < length; l = l + 5){
				try{
					if(matrix[(int)(x1 + x * l) - leftOffset][(int)(y1 + y * l) - topOffset])
						return true;
				}catch (ArrayIndexOutOfBoundsException e){}
			}
			return false;
		}

		
		/**
		 * Draws the leader line from the peak tip to a box centre and marks it in the grid, or
		 * returns null when it would leave the plot bottom or cross occupied cells. After the
		 * swap, (x1,y1) is the box centre and (x2,y2) the peak tip.
		 */
		private boolean[][] drawLabelLine(int x1, int y1, int x2, int y2, Graphics g, boolean[][] matrix){
			if(y2 < y1){
				int temp = y1;
				y1 = y2;
				y2 = temp;
				temp = x1;
				x1 = x2;
				x2 = temp;
			}
			
			//check if line is inside drawing area
			if(y1 <= getHeight() - bottomOffset && y2 <= getHeight() - bottomOffset){
				// Horizontal distance from the box centre to the peak.
				int shift = x2 - x1;
				// A box straight above gets a vertical line that stops 10 px above the tip.
				if(shift == 0){ //linie gerade nach oben
					if(isOccupiedLine(x1, y1, x2, y2 - 10, matrix)) return null;
					g.drawLine(x1, y1, x2, y2 - 10);
					matrix = occupyLine(x1, y1, x2, y2 - 10, matrix);
				}
				else if(y2 - y1 < Math.abs(shift) + 10){ // linie 45 grad
					// When the height difference is smaller than the horizontal distance plus 10,
					// the line runs at 45 degrees and ends at that height instead of at the tip.
					y2 = y1 + Math.abs(shift);
					if(isOccupiedLine(x1, y1, x2, y2, matrix)) return null;
					g.drawLine(x1, y1, x2, y2);
					matrix = occupyLine(x1, y1, x2, y2, matrix);
				}
				else{// linie 90 grad bis 45 grad
					// Otherwise the line goes 45 degrees from the box to the peak's column and
					// then straight down. Example: box (100,50) and tip (160,300) bend at
					// (160,110) and end at (160,290).
					int y3 = y1 + Math.abs(shift);
		            if(isOccupiedLine(x2, y3, x2, y2 - 10, matrix) || isOccupiedLine(x2, y3, x1, y1, matrix)) return null;
					g.drawLine(x2, y3, x2, y2 - 10);
					g.drawLine(x2, y3, x1, y1);
					matrix = occupyLine(x2, y3, x2, y2 - 10, matrix);
					matrix = occupyLine(x2, y3, x1, y1, matrix);
				}
				return matrix;
			}
			return null;
		}
		
		/**
		 * Tests the box area around (x,y) with a one-pixel margin; columns are checked every
		 * pixel, rows every 12 pixels.
		 */
		private boolean isOccupied(int x, int y, Dimension boxSize, boolean[][] collisionMatrix){
			int x0 = x - (int)(boxSize.getWidth() / 2.0) - leftOffset - 1;
			int y0 = y - (int)(boxSize.getHeight() / 2.0) - topOffset - 1;
			for (int i = x0; i < x0 + (int)boxSize.getWidth() + 2; i++) {
				for (int j = y0; j < y0 + (int)boxSize.getHeight() + 2; j = j + 12) {
					//try/catch for making sure we dont overstep the array for
					//collisionmatrix
					try{
						if(collisionMatrix[i][j])
							return true;
					}catch (ArrayIndexOutOfBoundsException e){
						// A box reaching outside the grid counts as occupied, so labels always
						// stay inside the plot.
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Marks the box area without margin; cells outside the grid are skipped.
		 */
		private boolean[][] occupy(int x, int y, Dimension boxSize, boolean[][] collisionMatrix){
			int x0 = x - (int)(boxSize.getWidth() / 2.0) - leftOffset;
			int y0 = y - (int)(boxSize.getHeight() / 2.0) - topOffset;
			for (int i = x0; i < x0 + (int)boxSize.getWidth(); i++) {
				for (int j = y0; j < y0 + (int)boxSize.getHeight(); j++) {
					try{
						collisionMatrix[i][j] = true;
					}catch (ArrayIndexOutOfBoundsException e){}
					
				}
			}
			return collisionMatrix;
		}
		
		/**
		 * Clears the box area in white and draws each line with the style SpecLabel applies, one
		 * line height apart from the box top.
		 */
		private void drawBox(String text, int x, int y, Graphics g){
			FontMetrics metrics = g.getFontMetrics();
			String[] dataArray = text.split("\n");
			Dimension size = getBoxDimension(text, g);
			g.setColor(Color.white);
			g.fillRect((int)(x - size.getWidth() / 2.0), (int)(y - size.getHeight() / 2.0), (int)(size.getWidth()), (int)(size.getHeight()));
			g.setColor(Color.black);
			for(int i = 0; i < dataArray.length;i++){
				g.drawString(SpecLabel.styleString(dataArray[i]).getIterator(), (int)(x - size.getWidth() / 2.0), (int)(y + (i + 1) * (metrics.getHeight()) - size.getHeight() / 2.0));
			}
			
			
		}
		/**
		 * Width of the widest line after style markup is removed; height of one more line than the
		 * text has. Example: two lines of height 15 give 45.
		 */
		private Dimension getBoxDimension(String text,Graphics g){
			FontMetrics metrics = g.getFontMetrics();
			String[] dataArray = text.split("\n");
			Dimension size = new Dimension();
			int width = 0;
			int height = (dataArray.length + 1) * (metrics.getHeight());
			for(int i = 0;i < dataArray.length;i++){
				width = Math.max(width, metrics.stringWidth(SpecLabel.noStyle(dataArray[i])));
			}
			size.setSize(width, height);
			return size;
		}
		
		/**
		 * Rotates a copy of the Graphics around the anchor point; 270 degrees makes the intensity
		 * label read from bottom to top.
		 */
		private void drawRotatedString(String text, int x, int y, double angle,Graphics g) {
		    Graphics2D g2d = (Graphics2D) g.create();
		    g2d.rotate(Math.toRadians(angle),x,y);
		    g2d.drawString(text,x,y);
		    g2d.dispose();
		}

		/**
		 * Stores the spectrum and its annotated peaks and computes their m/z and intensity extent
		 * from the selected spectrum type; the visible range stays as it was until a reset.
		 */
		private void assignSpectrum(Spectrum spec, ArrayList<PrintIon> printIon){
			this.spec = spec;
			// Starting values give way to the first peak; an empty spectrum leaves the extent at
			// 10000 to 0.
			resXmin 	= 10000;
			resXmax 	= 0;
			resYmax 	= 0;
			SpectrumEntry[] spectrum;
			switch(detailsPanel.getSpectrumType()) {
				case 1:
					spectrum = spec.getDeisotoped();
					break;
				case 2:
					spectrum = spec.getDeconvoluted();
					break;
				case 0:
				default:
					spectrum = spec.getSpectrum();
			}
			for(int i = 0; i < spectrum.length;i++){
				resXmin = Math.min(resXmin, spectrum[i].getMass());
				resYmax =Math.max(resYmax, spectrum[i].getRelIntensity() * 100);
				resXmax = Math.max(resXmax, spectrum[i].getMass());
			}
			this.printIon = printIon;
			repaint();
		}


		/**
		 * Draws the plot frame and both axes with labelled major ticks and nine minor ticks per
		 * interval, the fifth one longer.
		 */
		private void drawGraphSystem(Graphics g){
			FontMetrics metrics = g.getFontMetrics();
			Point p1 = new Coordinate(xmin,ymax).toPoint();
			Point p2 = new Coordinate(xmax,ymin).toPoint();
			g.setColor(Color.white);
			// The frame's size comes from the pixel positions of the range corners minus the
			// margins.
			g.fillRect(p1.getX(),p1.getY(),p2.getX() - leftOffset,p2.getY() - topOffset);
			g.setColor(Color.black);
			g.drawRect(p1.getX(),p1.getY(),p2.getX() - leftOffset, p2.getY() - topOffset);
		
			//X Skalierung
			//zuerst größenordnung bestimmen
			double[] xScaling = {0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50, 100, 200, 400, 500, 1000};
			// The step is the first value in the list that spans at least 50 px. Example: with 0.6
			// px per m/z, 50 spans 30 px and 100 spans 60 px, so labels fall every 100.
			int i = 0;
			double skip;
			do{
				skip = xScaling[i];
				i++;
			}while((xDist(skip) < 50) && (i < 16));
		
			// Ticks are counted from 0, so labels land on round multiples of the step; only those
			// at or above xmin are drawn.
			for (double x = 0; x <= xmax; x = x + skip){
				if(x >= xmin){
					p1 = new Coordinate(x,ymin).toPoint();
					g.drawLine(p1.getX(),p1.getY(),p1.getX(),p1.moveY(10));
					String label = Core.doubleToString(x, 4);
					g.drawString(label, p1.moveX(-metrics.stringWidth(label)/2), p1.moveY(16));
				}
				//ZWISCHENMARKEN
				for(int j = 1; j < 10; j++){
					// Minor ticks at tenths of the step, kept inside the visible range.
					if((x + 0.1 * j * skip <= xmax) && (x + 0.1 * j * skip >= xmin)){
						p1 = new Coordinate(x + 0.1 * j *(skip),0).toPoint();
						if(j == 5) g.drawLine(p1.getX(),p1.getY(),p1.getX(),p1.moveY(7));
						else g.drawLine(p1.getX(),p1.getY(),p1.getX(),p1.moveY(5));
					}
				}
			}			
		
			//Y Skalierung---------------------------------------
			//zuerst größenordnung bestimmen
			double[] yScaling = {0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50};
			int j = 0;
			// The intensity step is the first value that spans at least 25 px.
			do{
				skip = yScaling[j];
				j++;
			}while((yDist(skip) < 25) && (j < 16));
			// Intensity ticks start at 0 and are drawn along the left frame edge.
			for (double y = 0; y <= ymax; y = y + skip){
				if(y >= ymin){
					p1 = new Coordinate(xmin,y).toPoint();
					g.drawLine(p1.getX(),p1.getY(),p1.moveX(-10),p1.getY());
					String label =	Core.doubleToString(y,  4);
					g.drawString(label, p1.moveX(-5 -metrics.stringWidth(label)), p1.moveY(5));
				}		
				//ZWISCHENMARKEN	
				for(int k = 1; k < 10; k++){
					if((y + 0.1 * k * (skip) <= ymax) && (y + 0.1 * k * (skip) >= ymin)){
						p1 = new Coordinate(xmin,y + 0.1 * k*(skip)).toPoint();
						if(k == 5) g.drawLine(p1.getX(),p1.getY(),p1.moveX(-7),p1.getY());
						else g.drawLine(p1.getX(),p1.getY(),p1.moveX(-5),p1.getY());		
					}
				}
			}
		}

		/**
		 * Turns two pixel corners into a new visible range. The current view is saved first, and
		 * the m/z range changes only when it is wider than 0.05.
		 */
		private void setZoom(int x1,int y1,int x2,int y2){
			final Point p1 = new Point(x1,y1);
			final Point p2 = new Point(x2,y2);
			double xMin;
			double xMax;
			// The view before this zoom is saved, so undoZoom can return to it.
			zoomHistory.add(new Zoom(xmax,xmin,ymax));
			if(p1.toCoordinate().getX() > p2.toCoordinate().getX()){
				xMin = p2.toCoordinate().getX();
				xMax = p1.toCoordinate().getX(); 
			} else {
				xMin = p1.toCoordinate().getX();
				xMax = p2.toCoordinate().getX();
			} 
			if(xMax - xMin > 0.05){
				xmin = xMin;
				xmax = xMax;
			}
			// The new top is the higher of the two corner intensities, which is the rectangle's
			// top edge.
			if(ymax > 0.02){
				ymax = Math.max(p1.toCoordinate().getY(),p2.toCoordinate().getY());
			}
			zoomRect = new Rectangle(-1,-1,0,0);
			repaint();
		}
		
		/**
		 * Clips a rectangle to the plot frame, stores it as the shown zoom rectangle and repaints.
		 * Example: a rectangle starting left of the frame starts at the frame's left edge and
		 * loses that overlap from its width.
		 */
		private Rectangle drawZoomRect(int x, int y, int width, int height){
			final Point p1 = new Coordinate(xmin,ymax).toPoint();
			final Point p2 = new Coordinate(xmax,ymin).toPoint();
			final Point r1 = new Point(x,y);
			final Point r2 = new Point(x + width,y + height);
			// Corners outside the frame are pulled in: the left and top edges move in, and width
			// or height shrink to end at the frame.
			if(r1.getX() < p1.getX()){
				x = p1.getX();
				width = r2.getX() - x;
			}
			if(r1.getY() < p1.getY()){
				y = p1.getY();
				height = r2.getY() - y;
			}
			if(r2.getX() > p2.getX()){
				width = p2.getX() - x;
			}
			if(r2.getY() > p2.getY()){
				height = p2.getY() - y;
			}
			zoomRect = new Rectangle(x,y,width,height);
			repaint();
			return zoomRect;
		}
		
		/**
		 * Zooms around the pointer. Horizontally the m/z under the pointer keeps its screen
		 * position; vertically the top of the range is scaled, strongly near the axis and hardly
		 * at the top of the plot.
		 */
		private void mouseWheelZoom(int x, int y, int wheel){
			final Coordinate center = new Point(x,y).toCoordinate();
			// The horizontal zoom applies only while the pointer is between the side margins and
			// below the top margin.
			if(x > leftOffset && x < getWidth() - rightOffset && y > topOffset){
				final double zoomFactor = 0.1; 
				// Share of the plot lying to the right of the pointer: 0.4 means 40 percent of the
				// new width ends up right of the pointer.
				double mouseRel = (double)(getWidth() - rightOffset - x) / ((double)(getWidth() - rightOffset) - leftOffset);
				double width = (xmax - xmin);
				// Example: width 1000 with one notch away becomes 900; pointer at m/z 600 with
				// share 0.4 gives left 600 - 540 = 60 and right 600 + 360 = 960.
				width *= 1 + wheel * zoomFactor;
				final double left = center.getX() - width * (1 - mouseRel);
				final double right = center.getX() + width * mouseRel;
				// Each new bound is taken only if it stays inside the spectrum's extent; a width
				// larger than the whole extent falls back to the full extent.
				if(resXmin < left){ 
					xmin = left;
				} 
				if(resXmax > right){
					xmax = right;
				}
				if(width > resXmax - resXmin){
					xmin = resXmin;
					xmax = resXmax;
				}
			}
			final double zoomFactor = 0.1;
			// The intensity zoom applies for any pointer height inside the plot and any position
			// left of the right margin, including over the y axis.
			if( y > topOffset && y < getHeight() - bottomOffset && x < getWidth() - rightOffset){
				final double intensity = ((double)(y - topOffset)/((double)getHeight() - topOffset - bottomOffset));
				// The change grows with the square of the pointer's depth in the plot. Example: at
				// half height one notch changes ymax by 0.1 × 0.25 = 2.5 percent.
				final double height = ymax * (1 + wheel * zoomFactor * intensity * intensity);
				// The top never goes above the spectrum's highest intensity plus 20.
				if((resYmax+20) > height){
					ymax = (height);
				} else {
					ymax = (resYmax+20);
				}
			}
			zoomRect = new Rectangle(-1,-1,0,0);
			repaint();
		}
		
		
 		/**
 		 * A double-click left of the plot resets only the intensity axis, one below the plot
 		 * resets only m/z, and one inside resets both; the zoom history is kept. Without an event
 		 * both axes reset and the history is cleared.
 		 */
 		private void resetZoom(MouseEvent e){
			if(e != null){
				final Point p1 = new Point(e.getX(),e.getY());
				// Reset values are the spectrum's m/z extent widened by 10 on each side and 120
				// percent of its highest intensity: a maximum of 100 gives a top of 120.
				if(p1.getX() < leftOffset){ 
					ymax = resYmax * 1.2;
				} else if (p1.getY() > getHeight() - bottomOffset){
					xmax = resXmax + 10;
					xmin = resXmin - 10;
				}	else{
					xmax = resXmax + 10;
					xmin = resXmin - 10;
					ymax = resYmax * 1.2;
				}
			} else{
				xmax = resXmax + 10;
				xmin = resXmin - 10;
				ymax = resYmax * 1.2;
				zoomHistory.clear();
			}
			zoomRect = new Rectangle(-1,-1,0,0);
			repaint();
		}
		
		/**
		 * Full reset to the spectrum's extent, clearing the zoom history.
		 */
		private void resetZoom(){
			xmax = resXmax + 10;
			xmin = resXmin - 10;
			ymax = resYmax * 1.2;
			zoomHistory.clear();
			repaint();
		}
		
		/**
		 * Returns to the newest saved view; with no history it fits the whole spectrum.
		 */
		private void undoZoom(){
			if(zoomHistory.size() > 0){
				final Zoom zoom = Core.lastElement(zoomHistory);
				zoomHistory.remove(zoomHistory.size()-1);
				xmax = zoom.getXMax();
				xmin = zoom.getXMin();
				ymax = zoom.getYMax();
				repaint();
			}else resetZoom();
		}
		
		/**
		 * Pixel length of z m/z units at the current scale; yDist below does the same for
		 * intensity.
		 */
		private int xDist(double z){
			return Math.abs(new Coordinate(z,ymin).toPoint().getX() - new Coordinate(0,ymin).toPoint().getX());
		}
		
		private int yDist(double z){
			return Math.abs(new Coordinate(0,z).toPoint().getY() - new Coordinate(0,ymin).toPoint().getY());
		}
				
		/**
		 * Screen pixel position inside this panel.
		 */
		private class Point{
			//Klasse zum Speichern von Bildschirmkoordinaten
			//mit Umrechnung in Spektrumkoordinate
		
			private Point(int x, int y){
				this.x = x;
				this.y = y;
			}
			public int getX(){return x;}
			public int getY(){return y;}
			/**
			 * moveX and moveY change the point and return the new value, so calls add up: a tick
			 * drawn with moveY(10) and then labelled at moveY(16) puts its label 26 px below the
			 * axis.
			 */
			private int moveX(int z){return x += z;}
			private int moveY(int z){return y += z;}
			/**
			 * Inverse of Coordinate.toPoint for the current panel size and visible range; the same
			 * pixel maps to another value after a zoom or resize.
			 */
			private Coordinate toCoordinate(){
				final int winX = getWidth();
				final int winY = getHeight();
		
				double scaleX = (winX - leftOffset - rightOffset) / (xmax - xmin);
				double scaleY = (winY - topOffset - bottomOffset) / (ymax - ymin);
		
				final double xCoord = (x - leftOffset)/scaleX + xmin;
				final double yCoord = (winY - y - bottomOffset)/ scaleY + ymin;
				return new Coordinate(xCoord, yCoord);
			}
			public String toString(){
				return " " + x + " " + y;
			}
			private int x,y;
		}
		private class Coordinate{
			//Klasse zum Speichern von Spektrumkoordinaten
			//mit Umrechnung in Bildschirmkoordinaten
			private Coordinate(double x, double y){
				this.x = x;
				this.y = y;
			}
			public double getX(){return x;}
			public double getY(){return y;}
			/**
			 * Maps m/z and intensity to pixels: x counts from xmin at the left margin, and y is
			 * flipped because screen y grows downward. Example: a 1100 × 500 panel showing m/z 100
			 * to 1100 and 0 to 100 percent maps (600, 50) to (570, 230).
			 */
			private Point toPoint(){
				final int winX = getWidth();
				final int winY = getHeight();
		
				double scaleX = (winX - leftOffset - rightOffset) / (xmax - xmin);
				double scaleY = (winY - topOffset - bottomOffset) / (ymax - ymin);
				
				final int xPoint = (int)(Math.round((x - xmin) * scaleX)) + leftOffset;
				final int yPoint = winY - ((int)(Math.round((y - ymin) * scaleY)) + bottomOffset);
				return new Point(xPoint,yPoint);
			}
			public String toString(){
				return " " + x + " " + y;
			}
			private double x,y;
		}
	}
	/**
	 * Table of unique protein cross-link sites built from the visible candidates; ticking
	 * Highlight marks the candidate rows belonging to the ticked sites.
	 */
	private class CrossLinkSitePanel extends JPanel{
		private static final long serialVersionUID = 1223860731997588254L;
		private TableRowSorter<ProteinCrossLinkSiteModel> sorter;
			private JTable table;
			private JButton selectAll = new JButton("Uncheck All");
			private ProteinCrossLinkSiteModel model = new ProteinCrossLinkSiteModel();
			
			/**
			 * Carries the Highlight tick of each site over to an equal site in the new list before
			 * the model switches to it, so a rebuilt table keeps the user's choices.
			 */
			public void setProteinCrossLinkSites(ArrayList<ProteinCrossLinkSite> siteArray){
				ArrayList<ProteinCrossLinkSite> oldArrayList = model.getProteinCrossLinkSites();
				for(ProteinCrossLinkSite site:siteArray){
					for(ProteinCrossLinkSite oldSite:oldArrayList){
						// Equality is decided by ProteinCrossLinkSite.equals.
						if(site.equals(oldSite)){
							site.setSelected(oldSite.getSelected());
						}
					}
				}
				model.setProteinCrossLinkSites(siteArray);
			}
			public CrossLinkSitePanel(){
				setBorder(BorderFactory.createTitledBorder("Unique Cross-Linking Sites"));
				setMinimumSize(new Dimension(200,360));
				setPreferredSize(new Dimension(570,360));

				// JTable subclass with cell tooltips and per-column renderers.
				table = new JTable(model){
					private static final long serialVersionUID = -5042586082367830014L;
			
					//	Implement table cell tool tips.          
					 public String getToolTipText(MouseEvent e){
				        java.awt.Point p = e.getPoint();
				        int rowIndex = rowAtPoint(p);
				        int colIndex = columnAtPoint(p);
				        return String.valueOf(getValueAt(rowIndex, colIndex));
				    }
					 DefaultTableCellRenderer renderCenter  = new DefaultTableCellRenderer();
					 DefaultTableCellRenderer renderLeft  = new DefaultTableCellRenderer();
					 DefaultTableCellRenderer renderRight  = new DefaultTableCellRenderer();
						{
						// This customizes the text alignment within the table.
							renderCenter.setHorizontalAlignment(JLabel.CENTER);
							renderLeft.setHorizontalAlignment(JLabel.LEFT);
							renderRight.setHorizontalAlignment(JLabel.RIGHT);
							renderCenter.setOpaque(true);
							renderLeft.setOpaque(true);
							renderRight.setOpaque(true);
						}
					// Sites, numbers and scores are centred, P(%) is coloured by chance, a
					// distance beyond the linker's maximum gets a red background, and Highlight
					// uses a checkbox.
					public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex){
						Color bg = new DefaultTableCellRenderer().getBackground();
						if(columnIndex == 0 || columnIndex == 1 || columnIndex == 3 || columnIndex == 5){
							return renderCenter;
						}
						if(columnIndex == 6){
							DefaultTableCellRenderer renderColor = new DefaultTableCellRenderer();
							renderColor.setHorizontalAlignment(JLabel.CENTER);
							renderColor.setOpaque(true);
							try{
								// The chance is looked up through the model row; any failure
								// leaves the default text colour.
								renderColor.setForeground(chanceToColor(model.getSiteAtRow(table.convertRowIndexToModel(rowIndex)).getChance()));
							}catch(Exception e){}
							return renderColor;
						}
						if(columnIndex == 7){
							DefaultTableCellRenderer renderColor = new DefaultTableCellRenderer();
							renderColor.setHorizontalAlignment(JLabel.CENTER);
							renderColor.setOpaque(true);
							try{
								// A site without a measured distance throws here and falls back to
								// a plain renderer.
								if(model.getSiteAtRow(table.convertRowIndexToModel(rowIndex)).getShortestDistance().getDistance() > Settings.getCrosslinker().getMaximumDistance()) {
									renderColor.setBackground(Color.RED);
									return renderColor;
								}
							}catch(Exception e){}
							return new DefaultTableCellRenderer();
						} else if(columnIndex == 8) {
							// A new checkbox renderer per call, with the normal background.
							CheckBoxRenderer renderer = new CheckBoxRenderer();
							renderer.setBackground(bg);
							return renderer;
						}
						return new DefaultTableCellRenderer();
					}
					
				};
				sorter = new TableRowSorter<ProteinCrossLinkSiteModel>(model);
				List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
				// Initial order is column 1, the maximum score, highest first.
				sortKeys.add(new RowSorter.SortKey( 1, SortOrder.DESCENDING ));
				sorter.setSortKeys(sortKeys);
				table.getColumnModel().getColumn(0).setMinWidth(25);
				table.getColumnModel().getColumn(0).setMaxWidth(40);
				table.getColumnModel().getColumn(1).setMinWidth(25);
				table.getColumnModel().getColumn(1).setMaxWidth(40);
				table.getColumnModel().getColumn(2).setMinWidth(40);
				table.getColumnModel().getColumn(2).setPreferredWidth(100);
				table.getColumnModel().getColumn(3).setMinWidth(28);
				table.getColumnModel().getColumn(3).setMaxWidth(80);
				table.getColumnModel().getColumn(4).setMinWidth(40);
				table.getColumnModel().getColumn(4).setPreferredWidth(100);
				table.getColumnModel().getColumn(5).setMinWidth(28);
				table.getColumnModel().getColumn(5).setMaxWidth(80);
				table.getColumnModel().getColumn(7).setMinWidth(60);
				table.getColumnModel().getColumn(7).setPreferredWidth(80);
				table.getColumnModel().getColumn(8).setMinWidth(20);
				table.getColumnModel().getColumn(8).setMaxWidth(30);

				table.setRowSorter(sorter);

				TableToolTipHeader header = new TableToolTipHeader( table.getColumnModel() );

				table.setTableHeader(header);
				
				// Sets the same global striped-row colour as the candidate table.
				UIManager.put("Table.alternateRowColor", new Color(240,240,240)); 
				selectAll.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						// Unticks the visible sites and clears the highlight in the candidate
						// table.
						model.selectAll(false);
					}
				});
				// The button sits alone at the top right, and the table fills the rest below a 24
				// px gap.
				setLayout(new GridBagLayout());
				GridBagConstraints gc = new GridBagConstraints();
				gc.gridx = 0;
				gc.gridy = 0;
				gc.weightx = 3;
				add(Box.createGlue(),gc);
				gc.weightx = 0;
				gc.weighty = 0;
				gc.gridx = 1;
				gc.gridy = 0;
				gc.gridx = 1;
				add(selectAll,gc);
				gc.fill = GridBagConstraints.BOTH;
				gc.gridy = 1;
				gc.gridx = 0;
				gc.weightx = 1;
				gc.weighty = 1;
				gc.gridheight = 1;
				gc.gridwidth = 2;
				gc.insets = new Insets(24,0,0,0);
				JScrollPane pane = new JScrollPane(table);
				add(pane,gc);
			}
			
			 /**
			  * Maps a chance from 0 to 100 to a colour that is red at 0, olive at 20 and green at
			  * 100, using integer arithmetic. Values outside the range give black. Example: 60
			  * gives (50,126,0).
			  */
			 private Color chanceToColor(int chance){
				Color color = new Color(0,0,0);
				if (chance >= 0 && chance <= 100){
					int colorPos = 20;
					int red0 = 255, green0 = 0, blue0 = 0;
					int red1 = 100, green1 = 100, blue1 = 0;
					int red2 = 0, green2 = 153, blue2 = 0;
					int red,green,blue;
			
						if(chance < colorPos){
							red = chance*(red1 - red0)/colorPos + red0;
							green = chance*(green1 - green0)/colorPos + green0;
							blue = chance*(blue1 - blue0)/colorPos + blue0;
						} else {
							red = (chance-colorPos)*(red2 - red1)/(100-colorPos) + red1;
							green = (chance-colorPos)*(green2 - green1)/(100-colorPos) + green1;
							blue = (chance-colorPos)*(blue2 - blue1)/(100-colorPos) + blue1;
						}
					color = new Color(red,green,blue);
				}
				return color;
			}
			/**
			 * Header tooltips repeat the column names.
			 */
			private class TableToolTipHeader extends JTableHeader{
				private static final long serialVersionUID = 1L;
				public TableToolTipHeader( TableColumnModel model ) {
			        super( model );
			    }
				//	Implement table header tool tips.          
				 public String getToolTipText(MouseEvent e){
			        java.awt.Point p = e.getPoint();
			        int colIndex = columnAtPoint( p );
			        switch (colIndex) {
						case 0:
							return "Nr.";
						case 1:
							return "Score";
						case 2:
							return "Protein #1";
						case 3:
							return "Site #1";
						case 4:
							return "Protein #2";
						case 5:
							return "Site #2";
						case 6:
							return "P(%)";
						case 7:
							return "Dist. [\u212B]";
						case 8:
							return "Highlight";
						default:
							return null;
					}

			    }
		
			}
			/**
			 * One reused checkbox per table; selection colours only for selected rows, and a null
			 * value is unticked.
			 */
			private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer{
				private static final long serialVersionUID = 1L;
					
				CheckBoxRenderer() {
					setHorizontalAlignment(JLabel.CENTER);
				}
					 // This method is called each time a cell in a column
					// using this renderer needs to be rendered.
				public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) {
					if (isSelected) {
						setForeground(table.getSelectionForeground());
						setBackground(table.getSelectionBackground());
					}
					// Select the current value of the cell
					setSelected((value == null) ? false : (Boolean) value);
					return this;
				}
			}
			/**
			 * Table model of the unique sites, with its own listener list and 9 columns.
			 */
			private class ProteinCrossLinkSiteModel implements TableModel{
				private ArrayList<ProteinCrossLinkSite> siteArrayList = new ArrayList<ProteinCrossLinkSite>();
				private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

				/**
				 * Uses the given list itself and sends every listener a whole-table change.
				 */
				public void setProteinCrossLinkSites(ArrayList<ProteinCrossLinkSite> siteArrayList){
					this.siteArrayList = siteArrayList;
					TableModelEvent e = new TableModelEvent(this);
					int n = listeners.size();
					for (int i = 0; i < n; i++) {
						listeners.get(i).tableChanged(e);
					}
				}
				public ArrayList<ProteinCrossLinkSite> getProteinCrossLinkSites(){
					return siteArrayList;
				}
				public int getColumnCount(){
					return 9;
				}
			
				public int getRowCount(){
					return siteArrayList.size();
				}
				
				/**
				 * Expects a model row.
				 */
				public ProteinCrossLinkSite getSiteAtRow(int row){
					return siteArrayList.get(row);
				}
			
				public String getColumnName(int columnIndex){
					switch (columnIndex){
						case 0: return "Nr.";
						case 1: return "Score";
						case 2: return "Protein #1";
						case 3: return "Site #1";
						case 4: return "Protein #2";
						case 5: return "Site #2";
						case 6: return "P(%)";
						case 7: return "Dist. [\u212B] (pdb)";
						case 8: return "Highlight";
					}
					return null;
				}
				
				public Object getValueAt(int rowIndex,int columnIndex){
					final ProteinCrossLinkSite site = siteArrayList.get(rowIndex);
					int row = 0;
					try {
						// Column 0 shows the view position plus one, as in the candidate table.
						row = table.convertRowIndexToView(rowIndex) + 1;
					} catch (ArrayIndexOutOfBoundsException e){}
					switch(columnIndex){
						case 0: return row;
						case 1: return (int)site.getMaxScore();
						case 2: return site.getProtein1();
						case 3: return site.getSite1();
						case 4: return site.getProtein2();
						case 5:	return site.getSite2();
						case 6: return site.getChance();
						// A site without a distance shows a blank.
						case 7: try{ 
									return site.getShortestDistance().toTableEntry(); 
								} catch (Exception e){
									return " ";
								}
						case 8: return site.getSelected();
					}
					return null;
				}
				
				public Class getColumnClass(int columnIndex){
					switch(columnIndex){
						case 0: return Integer.class;
						case 1: return Integer.class;
						case 2: return String.class;
						case 3: return String.class;
						case 4: return String.class;
						case 5: return String.class;
						case 6: return Integer.class;
						case 7: return String.class;
						// The Highlight class comes from the first row's value; an empty table
						// falls back to the primitive boolean class, and then isCellEditable
						// allows no edits.
						case 8: try{
									return  getValueAt(0, columnIndex).getClass();
								 } catch (Exception e){
									 return boolean.class;
								}
					}
					return null;
				}
				
				/**
				 * Sets the tick on every visible site, recomputing the candidate highlight and
				 * sending an update for each one.
				 */
				private void selectAll(boolean select){
					for (int i = 0; i < table.getRowCount(); i++) {
						int row = table.convertRowIndexToModel(i);
						ProteinCrossLinkSite site = siteArrayList.get(row);
						site.setSelected(select);
						siteArrayList.set(row, site);
						ArrayList<Result> tempArray = new ArrayList<Result>();

						// With select true the results of all sites are collected; with false the
						// list stays empty, which clears the highlight.
						if(select){
							for(ProteinCrossLinkSite checkSite:siteArrayList){
								tempArray.addAll(checkSite.getResults());
							}
						}
						candidatePanel.model.highLightSelected(tempArray);

						TableModelEvent e = new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
						int n = listeners.size();
						for (int j = 0; j < n; j++) {
							listeners.get(j).tableChanged(e);
						}
					}
				}
				
				public void addTableModelListener(TableModelListener l){
					listeners.add(l);
				}
			
				public void removeTableModelListener(TableModelListener l){
					listeners.remove(l);
				}
			
				public boolean isCellEditable(int rowIndex,int columnIndex){
					if(getColumnClass(columnIndex).equals(Boolean.class)){
						return true;
					}
					return false; 
				}
			
				/**
				 * After a tick changes, the results of every ticked site are collected and those
				 * candidate rows are highlighted. Example: ticked sites with 3 and 2 results
				 * highlight up to 5 rows.
				 */
				public void setValueAt(Object aValue,int rowIndex,int columnIndex){
					ProteinCrossLinkSite site = siteArrayList.get(rowIndex);
					if(getColumnClass(columnIndex).equals(Boolean.class)){
						site.setSelected((Boolean)aValue);
						siteArrayList.set(rowIndex, site);
						ArrayList<Result> tempArray = new ArrayList<Result>();
						for(ProteinCrossLinkSite checkSite:siteArrayList){
							if(checkSite.getSelected()){
								tempArray.addAll(checkSite.getResults());
							}
						}
						candidatePanel.model.highLightSelected(tempArray);
					}
				}
			}
	}
	/**
	 * Asks for a target archive, starting in the last result folder or, when none is stored, in
	 * the general folder, then saves there and marks the window unchanged.
	 */
	private void saveResultsToFile(){
		String directory = Settings.getProperty("RESDIR");
		if(directory.equals("")) directory = Settings.getProperty("DIR");
		final JFileChooser fc3 = new JFileChooser(directory);
		fc3.setFileFilter(new ResultFilter());
		final int returnVal = fc3.showSaveDialog(MainFrame.this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
		    File file = fc3.getSelectedFile();
			saveResults(file.getAbsolutePath());
			// The chosen file path, not its folder, is stored as the next starting point.
			Settings.updateIni("RESDIR", file.getAbsolutePath());
			changed = false;
		}
	}
	/**
	 * Builds the File, Export, Filter, Tools, View and 3D-structure menus. The listeners use
	 * panels that the constructor creates later, which works because they run only after
	 * construction.
	 */
	private JMenuBar createMenuBar(){
		JMenuBar menuBar = new JMenuBar();
		JMenu menu;
		JMenuItem menuItem;
		
//		-------------------- FILE MENU ----------------------------
		menu = new JMenu("File");
		menuBar.add(menu);
		
		//print Result table
		menuItem = new JMenuItem("Print result table");
		// The table's print call prints the rows that the current filter shows.
		menuItem.setToolTipText("Print the result table");
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				try {
					// Rows print without the grey stripes; the alternate colour is put back
					// afterwards, also when printing fails.
					UIManager.put("Table.alternateRowColor", new Color(255,255,255)); 
					candidatePanel.table.print();
				} catch (PrinterException e1) {
					MessageWindow.showErrorDialog("Error printing the result table", e1);
				} finally {
					UIManager.put("Table.alternateRowColor", new Color(240,240,240)); 
				}
			}
		});
		menu.add(menuItem);
		
		//save results
		menuItem = new JMenuItem("Save results");
		menuItem.setToolTipText("Save changes made in the table to the result file [Ctrl+s]");
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Writes back into the opened archive.
				saveResults(null);
				changed = false;
			}
		});
		menu.add(menuItem);
		
		//save results to file
		menuItem = new JMenuItem("Save results to File");
		menuItem.setToolTipText("Save changes made in the table to different result file [Ctrl+Shift+s]");
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				String directory = Settings.getProperty("RESDIR");
				if(directory.equals("")) directory = Settings.getProperty("DIR");
				final JFileChooser fc3 = new JFileChooser(directory);
				fc3.setFileFilter(new ResultFilter());
				final int returnVal = fc3.showSaveDialog(MainFrame.this);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
				    File file = fc3.getSelectedFile();
					Settings.updateIni("RESDIR", file.getAbsolutePath());
					saveResults(file.getAbsolutePath());
					changed = false;
				}
			}
		});
		menu.add(menuItem);
		
		//close results
		menuItem = new JMenuItem("Close");
		menuItem.setToolTipText("Close the window");
		// Same choices as closing the window: Yes saves and disposes, No disposes, Cancel does
		// nothing here.
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				if(isChanged()){
					int choice = JOptionPane.showConfirmDialog(null, "Save Changes?", "Result file changed.", JOptionPane.YES_NO_CANCEL_OPTION);
					if(choice == JOptionPane.YES_OPTION){
						saveResults(null);
						MainFrame.this.dispose();
					}
					if(choice == JOptionPane.NO_OPTION){
						MainFrame.this.dispose();
					}
				} else {
					MainFrame.this.dispose();
				}
			}
		});
		menu.add(menuItem);
//		-------------------- FILE MENU END ----------------------------

//		-------------------- EXPORT MENU ----------------------------
		menu = new JMenu("Export");
		menuBar.add(menu);
		
		//export to xVis
		menuItem = new JMenuItem(".. to xVis");
		menuItem.setToolTipText("Export cross-links to xVis");
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The exporter gets every loaded result and the archive path, regardless of the
				// table filter.
				XvisExporter xVisFrame = new XvisExporter(resultArrayList, resultFile);
				xVisFrame.setVisible(true);
			}
		});
		menu.add(menuItem);
		
		//export results to csv
		menuItem = new JMenuItem(".. to CSV");
		menuItem.setToolTipText("Exports the results to excel readable format");
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Exports every loaded result, including rows the filter hides.
				Result.save(resultArrayList);
			}
		});
		menu.add(menuItem);
		
//		-------------------- EXPORT MENU END ----------------------------
		
//		-------------------- FILTER MENU ----------------------------
		menu = new JMenu("Filter");
		menuBar.add(menu);

		//Result filter
		menuItem =	new JMenuItem("Advanced Filtering");
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The response is read right after setVisible returns; SAVED means the filters were
				// accepted. They replace the whole row filter, text filter included, and the site
				// table is rebuilt from the rows now visible.
				FilterFrame filterFrame = new FilterFrame(null, true,filterList);
				filterFrame.setIconImage(MainMeroXWindow.MeroXIcon);
				filterFrame.setVisible(true);
				int response = filterFrame.getResponse();
			    if(response == FilterFrame.SAVED){
			    	List<RowFilter<Object,Object>> filters = filterFrame.getFilter();
		            filterList = filterFrame.getFilterArrayList();
			        candidatePanel.sorter.setRowFilter(RowFilter.andFilter(filters));
					sitePanel.setProteinCrossLinkSites(ProteinCrossLinkSite.getUniqueSites(candidatePanel.model.getResultArray()));
			    }				
			}
		});
		menu.add(menuItem);
//		-------------------- FILTER MENU END ----------------------------
		
//		-------------------- TOOLS MENU ----------------------------
		ToolsMenu toolsMenu = new ToolsMenu();
		menuBar.add(toolsMenu);
		
//		-------------------- TOOLS MENU END ----------------------------
		
//		-------------------- View MENU ----------------------------
		menu = new JMenu("View");
		menuBar.add(menu);

		//Show/Hide Sites Panel
		menuItem =	new JMenuItem("Hide/Show Unique Cross-Linking Sites");
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Hides or shows the site table; the split pane keeps its divider.
				sitePanel.setVisible(!sitePanel.isVisible());
			}
		});
		menu.add(menuItem);
//		-------------------- View MENU END ----------------------------

//		-------------------- Compare to 3D-Structures ----------------------------
		menu = new JMenu("Compare to 3D-Structures");
		menuBar.add(menu);
		
//		-------------------- PDB MENU          ----------------------------
		//load pdb files
		menuItem = new JMenuItem("Load PDBs from Files");
		// Loads the chosen structure files, then gives each visible candidate the shortest link
		// distance found in any of them and repaints both tables.
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				PDBFilter pdbFilter = new PDBFilter();
				String directory = Settings.getProperty("PDBDIR");
				final JFileChooser fc = new JFileChooser(directory);
				// Several files can be chosen, and each loaded structure is searched for every
				// candidate.
				fc.setMultiSelectionEnabled(true);
				fc.setFileFilter(pdbFilter);
				int returnVal = fc.showOpenDialog(null);
				if(returnVal == JFileChooser.APPROVE_OPTION){
					File[] files = fc.getSelectedFiles();

					ArrayList<PDBHandler> pdbs = new ArrayList<PDBHandler>();
					for(final File file:files){
						// The folder of each file becomes the next starting folder.
						Settings.updateIni("PDBDIR", file.getParent());
						PDBHandler pdb = new PDBHandler();
						pdb.loadPDB(file.getAbsolutePath());
						pdbs.add(pdb);
					}
					// Only candidates that the current filter shows are measured.
					for(Result res:candidatePanel.model.getResultArray()){
						PDBHandler.LinkCombination shortest = null;
						for(PDBHandler pdb:pdbs){
							PDBHandler.LinkCombination link = pdb.getDistance(res);
							if(link != null){
								if(shortest== null){
									shortest = link;
								}else{
									// Keeps the shortest distance over all structures: 12.3 and
									// 9.8 keep 9.8.
									if(link.getDistance() < shortest.getDistance()){
										shortest = link;
									}
								}
							}
						}
						// A candidate with no link in any structure keeps whatever distance it had
						// before.
						if(shortest != null){
							res.setDistance(shortest);
							System.out.println(shortest);
						}
					}
					// The site table reads distances through its sites, so both tables are
					// repainted.
					candidatePanel.table.repaint();
					sitePanel.table.repaint();
				}
			}
		});
		menu.add(menuItem);
		
		// Text field and download button placed directly in the menu.
		final JPanel pdbPanel = new JPanel();
		final JTextField pdbBox = new JTextField(10);
		final JButton pdbSearch = new JButton("Download pdb by Code");
		// The grey placeholder shows the input format: codes separated by semicolons.
		pdbBox.setText("3V03;4F5S");
		pdbBox.setForeground(Color.gray);
		pdbPanel.setLayout(new BorderLayout());
		pdbPanel.setBorder(BorderFactory.createEmptyBorder());
		pdbPanel.add(pdbBox,BorderLayout.WEST);
		pdbPanel.add(pdbSearch,BorderLayout.EAST);
		
		pdbBox.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent event){
				// only the grey placeholder is cleared, not codes the user typed
				if(pdbBox.getForeground().equals(Color.gray)){
					// Grey text marks the placeholder, so only the placeholder is cleared, not
					// codes the user typed.
					pdbBox.setText("");
					pdbBox.setForeground(Color.black);
				}
			}
			// An empty field gets the placeholder back; any typed text turns black.
			public void focusLost(FocusEvent event){
				if(pdbBox.getText().equals("")){
					pdbBox.setText("3V03;4F5S");
					pdbBox.setForeground(Color.gray);
				} else {
					pdbBox.setForeground(Color.black);
				}
			}
		});
		
		// Downloads each code and measures the visible candidates in the same way as the file
		// loader. The grey placeholder is valid input, so pressing the button without typing
		// downloads the placeholder codes.
		pdbSearch.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e) {
				String text = pdbBox.getText();
				// The text is trimmed and split at ';', so "a;b" yields two codes.
				String[] pdbArray = text.trim().split(";");
					if (pdbArray.length > 0){
						ArrayList<PDBHandler> pdbs = new ArrayList<PDBHandler>();
						for(String code:pdbArray){
							PDBHandler pdb = new PDBHandler();
							pdb.downloadPDB(code);
							pdbs.add(pdb);
						}
						// The shortest distance over all downloaded structures wins for each
						// visible candidate.
						for(Result res:candidatePanel.model.getResultArray()){
							PDBHandler.LinkCombination shortest = null;
							for(PDBHandler pdb:pdbs){
								PDBHandler.LinkCombination link = pdb.getDistance(res);
								if(link != null){
									if(shortest== null){
										shortest = link;
									}else{
										if(link.getDistance() < shortest.getDistance()){
											shortest = link;
										}
									}
								}
							}
							if(shortest != null){
								res.setDistance(shortest);
								System.out.println(shortest);
							}
						}
						candidatePanel.table.repaint();
						sitePanel.table.repaint();

					}
								
			}
		});
		menu.add(pdbPanel);

		return menuBar;
	}
}
