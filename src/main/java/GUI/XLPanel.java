/*
 * Builds the Swing panel that edits cross-linker search settings and turns them back into a
 * CrossLinker object. The constructor fills the fields and four fragment tables from Settings,
 * wires listeners that enable or disable dependent fields, and lays out a form on the left and a
 * tabbed light/heavy fragment view on the right. Each table is backed by an XlModModel holding a
 * list of CrossLinkFragment; the add buttons open a modal AddDialog whose ButtonEvent carries the
 * new fragment back into a model. Callers read the result through getCrossLinker and the other
 * getters, which read the current widget and model state at call time.
 */
package GUI;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

class XLPanel extends JPanel{

	private static final long serialVersionUID = 1223860731997588254L;
	private JTextField nameField				= new JTextField(10);
	private JTextField compositionField			= new JTextField(10);
	private JTextField heavyCompField			= new JTextField(10);
	private JTextField retentionDiffField		= new JTextField(10);
	private JTextField spec1Field				= new JTextField(10);
	private JTextField spec2Field				= new JTextField(10);
	private JTextField maxDistField				= new JTextField(10);
	private JCheckBox precLoss					= new JCheckBox("Specific Precursor Loss");
	private JTextField specLossField			= new JTextField(10);
	private JCheckBox consecutiveBox			= new JCheckBox();
	private JCheckBox deadBox					= new JCheckBox();
	private JTextField deadEndField				= new JTextField(10);
	private JCheckBox intraBox					= new JCheckBox();
	private JTextField cnlField					= new JTextField(10);
	private JTabbedPane tabbedPane			= new JTabbedPane();
	private JTable table1					;
	private JTable table2					;
	private JTable tableHeavy1				;
	private JTable tableHeavy2				;
	/**
	 * Static, so all XLPanel instances share one sorter; it is handed to all four tables below.
	 */
	private static TableRowSorter<XLPanel.XlModModel > sorter;
	/**
	 * Fragments attached at site 1 of the light linker; its list is passed to the CrossLinker in
	 * getCrossLinker.
	 */
	private XlModModel model1= new XlModModel();
	private XlModModel model2= new XlModModel();
	/**
	 * Heavy-variant fragment models; their lists reach the CrossLinker only when the heavy
	 * composition field is not empty.
	 */
	private XlModModel modelHeavy1= new XlModModel();
	private XlModModel modelHeavy2= new XlModModel();


	public boolean getConsecutivePeptides() {
		return consecutiveBox.isSelected();
	}
	
	public String getDeadEndMolecule() {
		return deadEndField.getText();
	}
	
	public String getCnl() {
		return cnlField.getText();
	}

	public boolean getDeadend() {
		return deadBox.isSelected();
	}
	
	public boolean getIntrapeptidal() {
		return intraBox.isSelected();
	}
	
	/**
	 * Builds a new CrossLinker from the current field texts and the light models' lists. An
	 * unparsable or empty distance falls back to 27 (for example "abc" gives 27.0, "30.5" gives
	 * 30.5). The heavy variant is attached only when a heavy composition is entered, and then an
	 * unparsable retention difference becomes 0. The lists handed over are the models' own lists,
	 * not copies made here.
	 */
	public CrossLinker getCrossLinker() {
		double maxDist = 27d;
		try{maxDist = Double.parseDouble(maxDistField.getText());}catch(Exception ex) {/*nothing*/}
		CrossLinker xl = new CrossLinker(nameField.getText(),compositionField.getText(),spec1Field.getText(),spec2Field.getText(),maxDist,model1.getModArrayList(),model2.getModArrayList());
		String heavyComp = heavyCompField.getText();
		// An empty heavy composition means no heavy linker is set at all, whatever the heavy
		// tables hold.
		if(!heavyComp.isEmpty()){
			int retentionDiff = 0;
			try{retentionDiff = Integer.parseInt(retentionDiffField.getText());}catch(Exception ex) {/*nothing*/}
			xl.setHeavyLinker(heavyComp,retentionDiff,modelHeavy1.getModArrayList(),modelHeavy2.getModArrayList());
		}
		return xl;
	}
	
	public String getSpecificLoss() {
		return specLossField.getText();
	}
	
	public boolean getIncludeSpecific() {
		return precLoss.isSelected();
	}
	
	
	
	/**
	 * Order matters here: fields are filled from Settings before the listeners are attached, and
	 * the tabs are only created near the end, so the heavy-tab state has to be set once more after
	 * the tabs exist.
	 */
	public XLPanel() {
		//Init
		JButton addBtn1 = new JButton("+");
		JButton remBtn1 = new JButton("-");
		
		JButton addBtn2 = new JButton("+");
		JButton remBtn2 = new JButton("-");
		
		JButton addBtnHeavy1 = new JButton("+");
		JButton remBtnHeavy1 = new JButton("-");
		
		JButton addBtnHeavy2 = new JButton("+");
		JButton remBtnHeavy2 = new JButton("-");
		
		JButton moveBtnToHeavy = new JButton("Copy from Light");
			
		addBtn1.setToolTipText("Add cross link fragment to site 1 of the cross linker");
		addBtn2.setToolTipText("Add cross link fragment to site 2 of the cross linker");
		remBtn1.setToolTipText("Remove cross link fragment from site 1 of the cross linker");
		remBtn2.setToolTipText("Remove cross link fragment from site 2 of the cross linker");
		
		addBtnHeavy1.setToolTipText("Add cross link fragment to site 1 of the heavy cross linker");
		addBtnHeavy2.setToolTipText("Add cross link fragment to site 2 of the heavy cross linker");
		remBtnHeavy1.setToolTipText("Remove cross link fragment from site 1 of the heavy cross linker");
		remBtnHeavy2.setToolTipText("Remove cross link fragment from site 2 of the heavy cross linker");
		moveBtnToHeavy.setToolTipText("Copy all fragments from light linker to modify in these tables");
		
		
		// One read of the stored cross-linker supplies name, compositions, specificities and
		// fragment lists; the boolean argument picks the light (true) or heavy (false) variant.
		CrossLinker xl = Settings.getCrosslinker();
		
//======================================== init
		consecutiveBox.setSelected(Settings.getExcludeConsecutivePeptides());
		consecutiveBox.setToolTipText("check this box to exclude consecutive peptide sequences within one protein as cross-links.");
		nameField		.setText(xl.getName(true));
		compositionField.setText(xl.getElementCode(true));
		heavyCompField	.setText(xl.getElementCode(false));
		spec1Field		.setText(xl.getSpecificity1());
		spec2Field		.setText(xl.getSpecificity2());
		// setMod keeps whatever list getModSite1 returns, so edits in the table go straight into
		// that list.
		model1			.setMod(xl.getModSite1(true));
		model2			.setMod(xl.getModSite2(true));
		specLossField	.setText(Settings.getSpecPrecLoss());
		precLoss		.setSelected(Settings.getIncludeSpecPrec());
		// The loss field starts enabled only if the precursor-loss option is on, matching what the
		// listener below does on later clicks.
		specLossField	.setEnabled(Settings.getIncludeSpecPrec());
		precLoss		.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				specLossField.setEnabled(precLoss.isSelected());
			}
		});
		
		deadBox			.setSelected(Settings.getDeadEnd());
		deadEndField	.setText(Settings.getDeadEndCSVString());
		
		intraBox		.setSelected(Settings.getIntraPeptidal());
		cnlField		.setText(Settings.getConstantNeutralLoss());
		
		// Initial enabled state mirrors the checkboxes; the listeners below keep it in step
		// afterwards.
		deadEndField	.setEnabled(Settings.getDeadEnd());
		cnlField		.setEnabled(Settings.getIntraPeptidal());
		
		// Shows the stored distance as text; getCrossLinker parses it back, falling back to 27 if
		// it no longer parses.
		maxDistField	.setText(""+Settings.getCrosslinker().getMaximumDistance());
		
		nameField.setToolTipText("Enter the name of the used cross linker");
		compositionField.setToolTipText("Elemental composition in the Cross linked product");
		heavyCompField.setToolTipText("Composition of the heavy isotopic variant");
		retentionDiffField.setToolTipText("Maximum retention difference of the heavy and light cross-linker variants");
		spec1Field.setToolTipText("Site 1 is reactive towards the listed amino acids");
		spec2Field.setToolTipText("Site 2 is reactive towards the listed amino acids");
		precLoss.setToolTipText("Include a specific neutral loss of the precursor during fragmentation");
		specLossField.setToolTipText("define the specific neutral loss of the precursor");
		
		deadBox.setToolTipText("Check to search for dead-end cross links (type 0)");
		deadEndField.setToolTipText("Dead-end cross links have reacted with (usually H2O)");
		
		intraBox.setToolTipText("Check to search for intra-peptidal cross links (type 1)");
		cnlField.setToolTipText("<html>Enter elemental composition of specificic neutral loss<br> for intra-peptidal crosslinks (type 1)");
		
		maxDistField.setToolTipText("Maximum Cα-Cα-distance bridged by the cross-linker");
		
		
		
//#########################################  LISTENER  #########################################
		
		deadBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(deadBox.isSelected()) {
					deadEndField.setEnabled(true);
				}else {
					deadEndField.setEnabled(false);
				}
			}
		});
		
		intraBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(intraBox.isSelected()) {
					cnlField.setEnabled(true);
				}else {
					cnlField.setEnabled(false);
				}
			}
		});
		
		// Reacts to each edit of the heavy composition. This listener is added after the field was
		// filled at construction, so that first setText does not trigger it.
		heavyCompField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				changed();
			}
			public void removeUpdate(DocumentEvent e) {
				changed();
			}
			public void insertUpdate(DocumentEvent e) {
				changed();
			}
			// With no heavy composition the heavy tab (index 1) is disabled and the light tab
			// selected, so a disabled tab is never left showing; the retention field follows the
			// same rule.
			public void changed() {
				if (heavyCompField.getText().isEmpty()) {
					tabbedPane.setEnabledAt(1,false);
					tabbedPane.setSelectedIndex(0);
					retentionDiffField.setEnabled(false);
				}else{
					tabbedPane.setEnabledAt(1,true);
					retentionDiffField.setEnabled(true);
				}
			}
		});
		 
//#########################################  TABLES  #########################################
		 table1 = new JTable(model1) {
			// Each of the four tables below has the same setup: cell tooltips showing the cell
			// value, left-aligned text, a checkbox in column 3, and committing an open edit on
			// focus loss or a header click.
			private static final long serialVersionUID = -5042586082367830014L;
			@Override
			public String getToolTipText(MouseEvent e) {
				// The tooltip is the text of the cell under the mouse, found through the view row
				// and column at that point.
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				return String.valueOf(getValueAt(rowIndex, colIndex));
			}

			// One shared left-aligned renderer for columns 0 to 2, set up in the instance
			// initializer below.
			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{
				renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
			}

			// Column 3 (the essential flag) gets a fresh CheckBoxRenderer on each call, given the
			// background of the text renderer so the checkbox cells blend with the other columns.
			public TableCellRenderer getCellRenderer(int row, int column) {

				if (column == 3) {
					Color bg = renderLeft.getBackground();
					CheckBoxRenderer renderer = new CheckBoxRenderer();
					renderer.setBackground(bg);
					return renderer;
				} else {
					return renderLeft;
				}
			}
		};
		 // Commits an open cell edit when the table loses focus, so a typed value is not lost when
		 // the user clicks elsewhere, such as on a button.
		 table1.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		 // A header click also commits any open edit before the header acts on the click.
		 table1.getTableHeader().addMouseListener(new MouseListener() {
			 @Override
			 public void mouseClicked(MouseEvent e) {
				if(table1.isEditing())
					table1.getCellEditor().stopCellEditing();
			}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}				 
		 });
		 table1.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		 
		 
		 
		 // Same setup as table1, bound to the site 2 light model.
		 table2 = new JTable(model2) {
			private static final long serialVersionUID = 1L;
			@Override
			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				return String.valueOf(getValueAt(rowIndex, colIndex));
			}

			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{
				renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
			}

			public TableCellRenderer getCellRenderer(int row, int column) {

				if (column == 3) {
					Color bg = renderLeft.getBackground();
					CheckBoxRenderer renderer = new CheckBoxRenderer();
					renderer.setBackground(bg);
					return renderer;
				} else {
					return renderLeft;
				}
			}
		};
		table2.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		 table2.getTableHeader().addMouseListener(new MouseListener() {
			 @Override
			 public void mouseClicked(MouseEvent e) {
				if(table2.isEditing())
					table2.getCellEditor().stopCellEditing();
			}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}				 
		 });
		 table2.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());	
		 
		 
		 // Same setup as table1, bound to the site 1 heavy model.
		 tableHeavy1 = new JTable(modelHeavy1) {
			private static final long serialVersionUID = -5042586082367830014L;
			@Override
			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				return String.valueOf(getValueAt(rowIndex, colIndex));
			}

			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{
				renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
			}

			public TableCellRenderer getCellRenderer(int row, int column) {

				if (column == 3) {
					Color bg = renderLeft.getBackground();
					CheckBoxRenderer renderer = new CheckBoxRenderer();
					renderer.setBackground(bg);
					return renderer;
				} else {
					return renderLeft;
				}
			}
		};
		 tableHeavy1.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		 tableHeavy1.getTableHeader().addMouseListener(new MouseListener() {
			 @Override
			 public void mouseClicked(MouseEvent e) {
				if(tableHeavy1.isEditing())
					tableHeavy1.getCellEditor().stopCellEditing();
			}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}				 
		 });
		 tableHeavy1.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		 
		 
		 
		 // Same setup as table1, bound to the site 2 heavy model.
		 tableHeavy2 = new JTable(modelHeavy2) {
			private static final long serialVersionUID = 1L;
			@Override
			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				return String.valueOf(getValueAt(rowIndex, colIndex));
			}

			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();
			{
				renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
			}

			public TableCellRenderer getCellRenderer(int row, int column) {

				if (column == 3) {
					Color bg = renderLeft.getBackground();
					CheckBoxRenderer renderer = new CheckBoxRenderer();
					renderer.setBackground(bg);
					return renderer;
				} else {
					return renderLeft;
				}
			}
		};
			 tableHeavy2.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			 tableHeavy2.getTableHeader().addMouseListener(new MouseListener() {
				 @Override
				 public void mouseClicked(MouseEvent e) {
					if(tableHeavy2.isEditing())
						tableHeavy2.getCellEditor().stopCellEditing();
				}
				@Override
				public void mouseEntered(MouseEvent e) {}
				@Override
				public void mouseExited(MouseEvent e) {}
				@Override
				public void mousePressed(MouseEvent e) {}
				@Override
				public void mouseReleased(MouseEvent e) {}				 
			 });
			 tableHeavy2.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		 
		 
		 
		 // All four tables take the one static sorter field.
		 table1.setRowSorter(sorter);
		 table2.setRowSorter(sorter);
		 tableHeavy1.setRowSorter(sorter);
		 tableHeavy2.setRowSorter(sorter);
		 
		 // Replaces each default header with one that shows a tooltip per column.
		 TableToolTipHeader header1 = new TableToolTipHeader(table1.getColumnModel());
		 table1.setTableHeader(header1);
		 TableToolTipHeader header2 = new TableToolTipHeader(table2.getColumnModel());
		 table2.setTableHeader(header2);
		 
		 TableToolTipHeader headerHeavy1 = new TableToolTipHeader(tableHeavy1.getColumnModel());
		 tableHeavy1.setTableHeader(headerHeavy1);
		 TableToolTipHeader headerHeavy2 = new TableToolTipHeader(tableHeavy2.getColumnModel());
		 tableHeavy2.setTableHeader(headerHeavy2);

		 
		 // Sets the alternate row colour in the global UIManager defaults, so the change is not
		 // limited to this panel.
		 UIManager.put("Table.alternateRowColor", new Color(240,240,240));
		 
		
		
//#########################################  Button-Listeners  #########################################
		
		addBtn1.addActionListener(new ActionListener() {
			// Opens a modal add dialog; the listener is registered before setVisible because a
			// modal dialog blocks in setVisible until it is disposed.
			public void actionPerformed(ActionEvent e) {
				AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);
				// Called for Add, Cancel and window closing; a null fragment means cancel, so
				// nothing is added, but the dialog is closed in each case.
				addDialog.addButtonListener(new ButtonListener() {
					public void buttonEventOccurred(ButtonEvent event) {
						if(event.getMod() != null){
							model1.addMod(event.getMod());
						}
						// Removes this listener from the shared list before disposing, so a later
						// dialog's event does not reach it.
						addDialog.close(this);
					}
				});
				addDialog.setVisible(true);
			}
		});
		
		
		addBtn2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);
				addDialog.addButtonListener(new ButtonListener() {
					public void buttonEventOccurred(ButtonEvent event) {
						if(event.getMod() != null){
							model2.addMod(event.getMod());
						}
						addDialog.close(this);
					}
				});
				addDialog.setVisible(true);
			}
		});
		
		addBtnHeavy1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);
				addDialog.addButtonListener(new ButtonListener() {
					public void buttonEventOccurred(ButtonEvent event) {
						if(event.getMod() != null){
							modelHeavy1.addMod(event.getMod());
						}
						addDialog.close(this);
					}
				});
				addDialog.setVisible(true);
			}
		});
		
		addBtnHeavy2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);
				addDialog.addButtonListener(new ButtonListener() {
					public void buttonEventOccurred(ButtonEvent event) {
						if(event.getMod() != null){
							modelHeavy2.addMod(event.getMod());
						}
						addDialog.close(this);
					}
				});
				addDialog.setVisible(true);
			}
		});
		
		remBtn1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getSelectedRow is -1 when no row is selected; the view row is converted to the
				// model row so the right fragment is removed even if the view is sorted.
				if(table1.getSelectedRow()>=0){
					model1.removeMod(table1.convertRowIndexToModel(table1.getSelectedRow()));
				}
			}
		});
		
		remBtn2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(table2.getSelectedRow()>=0){
					model2.removeMod(table2.convertRowIndexToModel(table2.getSelectedRow()));
				}
			}
		});
		
		remBtnHeavy1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(tableHeavy1.getSelectedRow()>=0){
					modelHeavy1.removeMod(tableHeavy1.convertRowIndexToModel(tableHeavy1.getSelectedRow()));
				}
			}
		});
		
		remBtnHeavy2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(tableHeavy2.getSelectedRow()>=0){
					modelHeavy2.removeMod(tableHeavy2.convertRowIndexToModel(tableHeavy2.getSelectedRow()));
				}
			}
		});
		
		// The heavy models take copies of the light models' lists, so that editing the heavy
		// fragments leaves the light ones as they are.
		moveBtnToHeavy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the lists are copied; the fragment objects are shared, which holds up
				// because setValueAt replaces a fragment instead of changing it.
				modelHeavy1.setMod(new ArrayList<CrossLinkFragment>(model1.getModArrayList()));
				modelHeavy2.setMod(new ArrayList<CrossLinkFragment>(model2.getModArrayList()));
			}
		});	
		
		
		
//#########################################  ADD ##############################################33
		
		
		setLayout(new GridBagLayout());
		// One constraints object is reused for every add call, so each block sets the fields it
		// needs; values left over from the previous block carry over.
		GridBagConstraints gc = new GridBagConstraints();
		
/* left Panel*/ 		JPanel panel = new JPanel();
					panel.setLayout(new GridBagLayout());

					gc.weightx=1; gc.weighty=1;
					gc.insets = new Insets(3,10,3,3);
					// Column 0 holds labels and column 1 the matching input on the same gridy, so
					// row n of each column belongs together (row 8 pairs the precursor-loss
					// checkbox with its field).
					gc.fill = GridBagConstraints.HORIZONTAL; gc.anchor = GridBagConstraints.LINE_END;
						gc.gridx = 0; gc.gridy = 0; panel.add(new JLabel("Name: "), gc);
						gc.gridy = 1; panel.add(new JLabel("Composition: "), gc);
						gc.gridy = 2; panel.add(new JLabel("Composition of heavy linker: "), gc);
						gc.gridy = 3; panel.add(new JLabel("<html>Retention difference of <br>heavy and light linker (in s): "), gc);
						gc.gridy = 4; panel.add(new JLabel("Maximimum Cα-Cα-distance (Å)"), gc);
						gc.gridy = 5; panel.add(new JLabel("Specificity Site 1: "), gc);
						gc.gridy = 6; panel.add(new JLabel("Specificity Site 2: "), gc);
						gc.gridy = 7; panel.add(new JLabel("<html>Ignore consecutive peptides<br>as cross-links:"), gc);
						gc.gridy = 8; panel.add(precLoss, gc);
						gc.gridy = 9; panel.add(new JLabel("Dead-end cross-links (type 0):"), gc);
						gc.gridy = 10; panel.add(new JLabel("Dead-ends reacted with:"), gc);
						gc.gridy = 11; panel.add(new JLabel("Intrapeptidal cross-links (type 1):"), gc);
						gc.gridy = 12; panel.add(new JLabel("constant neutral loss (type 1 Xl):"), gc);
					// The input column gets three times the horizontal weight of the label column.
					gc.weightx=3;
					gc.fill = GridBagConstraints.HORIZONTAL; gc.anchor = GridBagConstraints.LINE_START;
						gc.gridx = 1; gc.gridy = 0; panel.add(nameField, gc);
						gc.gridy = 1; panel.add(compositionField, gc);
						gc.gridy = 2; panel.add(heavyCompField, gc);
						gc.gridy = 3; panel.add(retentionDiffField, gc);
						gc.gridy = 4; panel.add(maxDistField, gc);
						gc.gridy = 5; panel.add(spec1Field, gc);
						gc.gridy = 6; panel.add(spec2Field, gc);					
						gc.gridy = 7; panel.add(consecutiveBox, gc);
						gc.gridy = 8; panel.add(specLossField, gc);
						gc.gridy = 9; panel.add(deadBox, gc);
						gc.gridy = 10; panel.add(deadEndField,gc);
						gc.gridy = 11; panel.add(intraBox,gc);
						gc.gridy = 12; panel.add(cnlField,gc);
					
					gc.gridx = 0; gc.gridy = 0;
					gc.weightx = 2; gc.weighty = 1;
					gc.fill = GridBagConstraints.BOTH;
					// The left form spans 8 grid rows of the outer panel while the tabbed pane
					// sits in column 1 at row 0.
					gc.gridheight = 8;
				add(panel, gc);
		
/* right Panel*/
			JPanel lightPanel = new JPanel();
			JPanel heavyPanel = new JPanel();
			
//light
			lightPanel.setLayout(new GridBagLayout());
			// Resets the spans left from the form block; without this each label and button would
			// inherit the form's height of 8.
			gc.gridheight = 1; gc.gridwidth =1; 
			gc.fill = GridBagConstraints.NONE;
			gc.weightx=1; gc.weighty=1;
				gc.gridx = 1; gc.gridy = 0; lightPanel.add(new JLabel("Modification of Fragments at Site 1:"), gc);
				gc.gridx = 2; gc.fill = GridBagConstraints.BOTH; gc.weightx=10;
				// Glue in column 2 with high weight pushes the add and remove buttons to the right
				// edge.
				lightPanel.add(Box.createGlue(), gc);
				gc.fill = GridBagConstraints.NONE; gc.weightx=1;
				gc.gridx = 3; lightPanel.add(addBtn1, gc);
				gc.gridx = 4; lightPanel.add(remBtn1, gc);
				gc.gridx = 1; gc.gridy = 3; lightPanel.add(new JLabel("Modification of Fragments at Site 2:"), gc);
				gc.gridx = 3;lightPanel.add(addBtn2, gc);
				gc.gridx = 4; lightPanel.add(remBtn2, gc);
			gc.gridy = 1;
			gc.gridx = 2;
			gc.weightx=0;
			gc.gridx = 1;					
			// Effective constraints for the tables: column 1, spanning 4 columns, filling both
			// ways, with weighty 10 so the tables take most of the vertical space.
			gc.gridy = 4; gc.fill = GridBagConstraints.BOTH; gc.gridwidth =4; gc.weightx=1.8;gc.weighty=10;
			gc.gridx = 1; gc.gridy = 2; lightPanel.add(new JScrollPane(table1),gc);
			gc.gridy = 5; lightPanel.add(new JScrollPane(table2),gc);
			
//heavy
			heavyPanel.setLayout(new GridBagLayout());
			// Same layout as the light panel, except column 2 holds the copy-from-light button
			// instead of glue.
			gc.gridheight = 1; gc.gridwidth =1;
			gc.fill = GridBagConstraints.NONE;
			gc.weightx=1; gc.weighty=1;
				gc.gridx = 1; gc.gridy = 0; heavyPanel.add(new JLabel("Modification of Fragments at Site 1:"), gc);
				gc.gridx = 2; heavyPanel.add(moveBtnToHeavy, gc);
				gc.gridx = 3; heavyPanel.add(addBtnHeavy1, gc);
				gc.gridx = 4; heavyPanel.add(remBtnHeavy1, gc);
				gc.gridx = 1; gc.gridy = 3; heavyPanel.add(new JLabel("Modification of Fragments at Site 2:"), gc);
				gc.gridx = 3;heavyPanel.add(addBtnHeavy2, gc);
				gc.gridx = 4; heavyPanel.add(remBtnHeavy2, gc);
			gc.gridy = 1;
			gc.gridx = 2;
			gc.weightx=0;
			gc.gridx = 1;					
			gc.gridy = 4; gc.fill = GridBagConstraints.BOTH; gc.gridwidth =4; gc.weightx=1.8;gc.weighty=10;
			gc.gridx = 1; gc.gridy = 2; heavyPanel.add(new JScrollPane(tableHeavy1),gc);
			gc.gridy = 5; heavyPanel.add(new JScrollPane(tableHeavy2),gc);
			
			
		/* Tabs */
			gc.gridx = 1;gc.gridy = 0;gc.fill = GridBagConstraints.BOTH;gc.weightx=0;
				// Tab order fixes the indices the heavy-composition listener uses: 0 is light, 1
				// is heavy.
				tabbedPane.addTab("Light Cross-Linker Fragments",lightPanel);
				tabbedPane.addTab("Heavy Cross-Linker Fragments",heavyPanel);
				add(tabbedPane,gc);
		
		
	// Sets the heavy tab state once the tabs exist, since the document listener only fires on
	// later edits. The retention difference and heavy fragment lists are loaded only when a heavy
	// composition is stored.
	if (heavyCompField.getText().isEmpty()) {
		tabbedPane.setEnabledAt(1,false);
		tabbedPane.setSelectedIndex(0);
		retentionDiffField.setEnabled(false);
	}else{
		tabbedPane.setEnabledAt(1,true);
		retentionDiffField.setEnabled(true);
		retentionDiffField.setText(""+xl.getRetentionDiff());
		modelHeavy1.setMod(xl.getModSite1(false));
		modelHeavy2.setMod(xl.getModSite2(false));
	}

	}
	
//#####################################################################################
//								private classes
//#####################################################################################
	
	private class TableToolTipHeader extends JTableHeader {
		/**
		 * Header that returns a fixed tooltip for each of the four model columns and null, meaning
		 * no tooltip, elsewhere.
		 */
		private static final long serialVersionUID = 1L;
		public TableToolTipHeader(TableColumnModel model) {
			super(model);
		}

		public String getToolTipText(MouseEvent e) {
		    java.awt.Point p = e.getPoint();
		    // Uses the view column under the mouse, so the texts follow the column order shown on
		    // screen.
		    int colIndex = columnAtPoint(p);
		 
		    switch (colIndex) {
		    case 0: return "Name (abbreviation) of the cross link fragment";
		    case 1: return "Elemental composition of the fragment";
		    case 2: return "Monoisotopic mass addition to a peptide";
		    case 3: return "<html>Fragment will be included in scoring (ticked)<br>"
		    			 + " or only be labelled in spectra (unticked)";
		    
		    default: return null;
		    }
		}
	} 
	
	/**
	 * Draws the essential flag as a centered checkbox, using the table's selection colours for
	 * selected rows.
	 */
	private class CheckBoxRenderer extends JCheckBox implements
			TableCellRenderer {

		private static final long serialVersionUID = 1L;

		CheckBoxRenderer() {
			setHorizontalAlignment(CENTER);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			// Unselected rows keep the background set by the caller, which getCellRenderer copies
			// from the text renderer.
			if (isSelected) {
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			}
			// A null value draws as an unticked box.
			setSelected((value != null && ((Boolean) value).booleanValue()));

			return this;
		}
	}
	
	//#####################################################################################
	//								TITLE
	//#####################################################################################

	public String getTitle() {
		return "Cross linker";
	}
	
	
	
	/**
	 * Table model over a list of CrossLinkFragment with four columns: name, composition, mass and
	 * essential flag. Listeners are kept in its own list and each change fires an event to every
	 * one of them.
	 */
	private class XlModModel implements TableModel{
		private ArrayList<CrossLinkFragment> modArrayList;
		private ArrayList<TableModelListener> listeners = new ArrayList<>();


		
		private XlModModel() {
			modArrayList = new ArrayList<CrossLinkFragment>();
		}
		
		/**
		 * Appends at the end and reports only that row as inserted; with 3 rows the new fragment
		 * goes to index 3 and the event covers rows 3 to 3.
		 */
		private void addMod(CrossLinkFragment mod){
			int index = modArrayList.size();
			modArrayList.add(mod);
			TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
			for(int i = 0; i < listeners.size();i++) {
				listeners.get(i).tableChanged(e);
			}
		}
		
		
		/**
		 * A negative index is ignored. After removal a whole-table change event is fired, so views
		 * re-read every row.
		 */
		private void removeMod(int rowIndex){
			if(rowIndex >= 0) {
				modArrayList.remove(rowIndex);
				TableModelEvent e = new TableModelEvent(this);
				for(int i = 0; i < listeners.size();i++) {
					listeners.get(i).tableChanged(e);
				}
			}
			
		}

		/**
		 * Stores the given list itself, so callers that keep the list share it with this model.
		 */
		public void setMod(ArrayList<CrossLinkFragment> modArrayList) {
			this.modArrayList = modArrayList;
			TableModelEvent e = new TableModelEvent(this);
			for(int i = 0; i < listeners.size();i++) {
				listeners.get(i).tableChanged(e);
			}
		}

		
		/**
		 * Returns the model's own list, so changes by the caller show up in the table only after
		 * the next event or repaint.
		 */
		public ArrayList<CrossLinkFragment> getModArrayList() {
			
			return modArrayList;
		}
		
		
		public int getColumnCount() {
			return 4;
		}

		
		public int getRowCount() {
			return modArrayList.size();
		}

		
		public String getColumnName(int column) {
			switch(column){
			case 0: return "Name";
			case 1: return "Composition";
			case 2: return "Mass";
			case 3: return "Essential";
			default: return null;
			}
		}

		
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows map one to one to list positions; column 2 shows the fragment's real mass.
			CrossLinkFragment mod = modArrayList.get(rowIndex);
			switch(columnIndex){
			case 0: return mod.getName();
			case 1: return mod.getElementCode();
			case 2: return mod.getRealMass();
			case 3: return mod.isEssential();
			default: return null;
			}
		}

		
		/**
		 * JTable picks a checkbox editor for column 3 from the class returned here.
		 */
		public Class getColumnClass(int columnIndex) {
			switch(columnIndex){
			case 0: return String.class;
			case 1: return String.class;
			case 2: return Double.class;
			// Takes the class of row 0's flag value; with no rows getValueAt throws, and
			// boolean.class is returned instead.
			case 3: try {
					return getValueAt(0, columnIndex).getClass();}
					catch (Exception e) {return boolean.class;}
			default: return null;
			}
		}

		
		public void addTableModelListener(TableModelListener l) {
			listeners.add(l);
		}

		
		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
		}

		
		/**
		 * Only the mass is read-only, since it is derived from the composition.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex ==2) return false;
			return true;
		}

		
		/**
		 * Rebuilds the fragment from its name, composition and essential flag rather than changing
		 * it in place. The new fragment is stored only if its mass is not an error marker (1 or 2).
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Name, composition and flag start as the current values, so only the edited column
			// changes in the rebuilt fragment.
			CrossLinkFragment mod = modArrayList.get(rowIndex);
			String name = mod.getName();
			String elementCode = mod.getElementCode();
			boolean essential = mod.isEssential();
			// Column 0 keeps the old name when the new text is empty and shows an error dialog
			// instead.
			String value = aValue.toString();
			switch(columnIndex){
			case 0: if(value.length()>0) name = value;
				else MessageWindow.showMessageDialog("Error changing Modfication. empty field!", "Error", JOptionPane.ERROR_MESSAGE);
					break;
			case 1: elementCode= value; break;
			// The essential column's editor supplies a Boolean, which is unboxed here.
			case 3: essential = (boolean) aValue; break;
			}
			table1.repaint();
			table2.repaint();
			// Built once as a probe to check its mass; the list then receives a second fragment
			// with the same values.
			mod = new CrossLinkFragment(name, elementCode, essential);
			// A mass of 1 or 2 marks a composition that could not be read (unknown element, more
			// than one "-"), and the old fragment stays in place.
			if(mod.getMass()!=1 && mod.getMass()!=2) modArrayList.set(rowIndex, new CrossLinkFragment(name, elementCode, essential));
			else MessageWindow.showMessageDialog("Error changing Modfication.", "Error", JOptionPane.ERROR_MESSAGE);
	
		}
	}
		
		
		
//#####################################################################################
//								ADD-Dialog
//#####################################################################################

	private class AddDialog extends JDialog{
		/**
		 * Modal form for a new fragment: a name, a composition and an essential flag. Its buttons
		 * report back through ButtonEvent.
		 */
		private static final long serialVersionUID = -3098199046429878039L;
		private JTextField nameField 			= new JTextField(10);
		private JTextField compositionField 	= new JTextField(10);
		private JCheckBox essentialBox 			= new JCheckBox("Fragment essential for identification?");
		
		/**
		 * Size is fixed as both size and minimum size, 300 by 260, so the window cannot shrink
		 * below the form.
		 */
		public AddDialog(){
			setTitle("Add Modification linker");
			Dimension size= new Dimension();
			size.width= 300; size.height= 260;
			setSize(size);
			setMinimumSize(size);
			JButton addBtn = new JButton("Add");
			JButton cancelBtn = new JButton("Cancel");
			nameField.setToolTipText("Name (abbreviation) of the cross link fragment");
			compositionField.setToolTipText("Elemental composition of the fragment");
			essentialBox.setToolTipText("<html>Fragment will be included in scoring (ticked)<br>"
					 + " or only be labelled in spectra (unticked)");
			addBtn.setToolTipText("Add this cross link fragment");
			
			addBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					
					CrossLinkFragment mod= null;
					// A name is required; with an empty name nothing is built and an error dialog
					// is shown.
					if(nameField.getText().length()>0){
						// Spaces are removed from the composition before the fragment is built, so
						// "C 2 H 4" is read as "C2H4".
						mod= new CrossLinkFragment(nameField.getText(), compositionField.getText().replaceAll(" ", ""), essentialBox.isSelected());
						
						// A mass of 1 means an unknown element and 2 means more than one "-"; only
						// other masses fire the event, and on an error the dialog stays open for
						// correction.
						if(mod.getMass() != 1){
							if(mod.getMass() != 2){
								fireButtonEvent(new ButtonEvent(addBtn, mod));
							}
							else{
								MessageWindow.showMessageDialog("Error creating modification. Only one \"-\" allowed.", "Error", JOptionPane.ERROR_MESSAGE);
							}
						}
						else{
							MessageWindow.showMessageDialog("Error creating modification. Contains unknown Element.", "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
					else{
						MessageWindow.showMessageDialog("Error creating modification. Fill out the form", "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			
			cancelBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cancel fires an event with a null fragment, which the registered listener
					// treats as nothing to add.
					fireButtonEvent(new ButtonEvent(addBtn, null));
				}
			});
			// Closing the window is a Cancel, so this dialog's listener leaves the shared list.
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					fireButtonEvent(new ButtonEvent(addBtn, null));
				}
			});
			
			// Layout: labels in column 0 and fields in column 1 for rows 0 and 1, the essential
			// checkbox across both columns in row 2, and Add and Cancel in row 3.
			Container c = getContentPane();
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			
			
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx=1; gc.weighty=1;
			gc.insets = new Insets(10,10,10,10);
				gc.gridx = 0; gc.gridy = 0; c.add(new JLabel("Name"),gc);
				gc.gridy = 1; c.add(new JLabel("Composition"),gc);
					gc.gridy = 3; c.add(addBtn,gc);
			gc.anchor = GridBagConstraints.LINE_START;
				gc.gridx = 1; gc.gridy = 0; c.add(nameField,gc);
				gc.gridy = 1; c.add(compositionField,gc);
					gc.gridy = 3; c.add(cancelBtn,gc);
			gc.gridy = 2; gc.gridx = 0; gc.gridwidth =2; gc.fill = GridBagConstraints.BOTH;
				c.add(essentialBox, gc);
			
		}
		
		/**
		 * Removes the listener before disposing; for a modal dialog dispose also ends the blocking
		 * setVisible call in the opener.
		 */
		private void close(ButtonListener listener){
			removeButtonListener(listener);
			
			dispose();
		}
		
		/**
		 * This dialog has no listenerList of its own, so the name resolves to the enclosing
		 * panel's list; the listener is stored there and fireButtonEvent reads the same list.
		 */
		private void addButtonListener(ButtonListener listener){
			listenerList.add(ButtonListener.class, listener);
		}
		
		private void removeButtonListener(ButtonListener listener){
			listenerList.remove(ButtonListener.class, listener);
		}
	}
	/**
	 * Sends the event to every ButtonListener on the panel's listener list.
	 */
	private void fireButtonEvent(ButtonEvent event){
		Object[] listeners = listenerList.getListenerList();
		int numListeners = listeners.length;
		// The list alternates listener class and listener, so the step is 2; for example
		// [ButtonListener.class, L] yields one call to L.
		for(int i = 0; i<numListeners; i+=2){
			if (listeners[i] == ButtonListener.class){
				((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
			}
		}
	}
	
	
/**
 * Carries the fragment chosen in the add dialog, or null for cancel or close; the source is always
 * the dialog's Add button.
 */
private class ButtonEvent extends EventObject{
		
		private static final long serialVersionUID = -8742053641306601109L;
		private CrossLinkFragment mod;
		
		public CrossLinkFragment getMod() {
			return mod;
		}

		private ButtonEvent(JButton source,CrossLinkFragment mod){
			super(source);
			this.mod=mod;
		}
		
	}
	
	/**
	 * Callback for the add dialog's result, run once for each Add, Cancel or window close.
	 */
	private interface ButtonListener extends EventListener{
		
		void buttonEventOccurred(ButtonEvent event);
		
	}
	

}
