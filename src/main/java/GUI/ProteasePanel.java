/*
 * Shows the protease cleavage sites as an editable table, alongside peptide-length fields and two
 * digest check boxes; callers read the chosen values back through the getters. The table's
 * ProteaseModel holds the very list object found in Settings.sites, not a copy, so adding,
 * removing or editing a row changes that shared list. Adding goes through a modal AddDialog, whose
 * Add, Cancel and window-close actions reach a ButtonListener registered by the Add button's
 * handler. That listener adds the site if one was sent and then closes the dialog. Checking
 * "unspecific digest" locks the site table and its buttons; the two digest boxes clear each other.
 */
package GUI;

import Main.Settings;

import Molecules.ProteaseSite;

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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

class ProteasePanel extends JPanel {


    private static final long serialVersionUID = 1223860731997588254L;

    /**
     * Static, so it is shared by every ProteasePanel, and each new panel's constructor replaces it
     * with a sorter over its own model.
     */
    private static TableRowSorter<ProteaseModel> sorter;
    private JTable table;
    /**
     * Created when the field is initialised, before the constructor runs, so the constructor can
     * load sites into it before building the JTable.
     */
    private ProteaseModel model = new ProteaseModel();
    private JTextField pepMinLengthField = new JTextField(10);
    private JTextField pepMaxLengthField = new JTextField(10);
    private JCheckBox unspecificDigestBox = new JCheckBox();
    private JCheckBox semiUnspecificDigestBox = new JCheckBox();
    /**
     * Kept as a field, unlike the minimum-length label, because both check-box handlers recolour
     * it to show whether the maximum length applies.
     */
    private JLabel maxLabel = new JLabel("maximum peptide length:");

    /**
     * @return Protease site
     */
    public ArrayList<ProteaseSite> getProteaseSite() {
        // Returns the model's live list, so the caller sees later table edits and may change the
        // rows itself.
        return model.getProteaseSites();
    }
    
    /**
     * @return Minimum peptide length
     */
    public int getMinPepLength() {
        // Any parse failure falls back to 1. That covers an empty field, letters such as "abc",
        // and a value too large for an int. A negative entry such as "-3" parses and is returned
        // as it stands.
        try {
            return Integer.parseInt(pepMinLengthField.getText());
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * @return Maximum peptide length; the stored one when the field holds no number
     */
    public int getMaxPepLength() {
        // A failed parse falls back to the value stored in Settings rather than to a constant.
        try {
            return Integer.parseInt(pepMaxLengthField.getText());
        } catch (Exception e) {
            return Settings.getMaxPepLength();
        }
    }
        
    /**
     * @return unspecific digest
     */
    public boolean getUnspecificDigest() {
    	// Reads the box directly, so the result reflects the last user click, even while the panel
    	// is still open.
    	return unspecificDigestBox.isSelected();
    }
    /**
     * Never true together with getUnspecificDigest after a user click, because each box's handler
     * clears the other when it is checked.
     */
    public boolean getSemiUnspecificDigest() {
    	return semiUnspecificDigestBox.isSelected();
    }

    public ProteasePanel() {
        final JButton addBtn = new JButton("Add");
        final JButton remBtn = new JButton("Remove");

        // The fields and boxes start from the values stored in Settings, so reopening the panel
        // shows the previous choices.
        pepMinLengthField.setText(String.valueOf(Settings.getMinPepLength()));
        pepMaxLengthField.setText(String.valueOf(Settings.getMaxPepLength()));
        unspecificDigestBox.setText("perform unspecific digest");
        semiUnspecificDigestBox.setText("perform semi-unspecific digest");
        pepMinLengthField.setToolTipText("Set the minimum length of peptides allowed for analysis");
        pepMaxLengthField.setToolTipText("Set the maximum length of peptides allowed for analysis");
        unspecificDigestBox.setToolTipText("Unspecific digest will be used within the length constraints" +
        		"for peptides");
        semiUnspecificDigestBox.setToolTipText("<HTML>One site of each peptide is unspecifically cleaved while one site must" +
        		"<br>be a defined protease site. Length constraints apply");
        setBorder(BorderFactory.createTitledBorder("Protease sites"));
        // add protease
        model.setProtease(Settings.sites);

        // The sorter wraps the model so that clicking a header reorders only the view; model
        // indexes stay in list order.
        sorter = new TableRowSorter<ProteaseModel>(model);

        // The anonymous subclass adds a per-cell tooltip and picks a renderer per column: a check
        // box for column 3 and centred text for all the others.
        table = new JTable(model) {

            private static final long serialVersionUID = -5042586082367830014L;

            // First tooltip
            public String getToolTipText(MouseEvent e) {
                // The tooltip is the cell's value turned into text, so long site strings can be
                // read in full when the column is narrow.
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);
                return String.valueOf(getValueAt(rowIndex, colIndex));
            }

            // Second align
            DefaultTableCellRenderer renderRight = new DefaultTableCellRenderer();
            DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
            DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();

            {
                renderRight.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
                renderCenter.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
                renderLeft.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            }

            // A fresh CheckBoxRenderer is made on every call, taking the centred renderer's
            // background. Colours set for a selected row therefore do not carry over to the next
            // cell painted.
            public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex) {
                Color color = renderCenter.getBackground();
                CheckBoxRenderer renderer = new CheckBoxRenderer();
                renderer.setBackground(color);
                if (columnIndex == 3) {
                    return renderer;
                } else {
                    return renderCenter;
                }
            }
        };

        // Forces JTable Editors to be turned off when the focus is lost.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // MouseListener listening for clicks on Header of JTable.
        table.getTableHeader().addMouseListener(new MouseListener() {

            // Clicking a header to sort first ends any edit in progress, so the typed value is
            // passed to setValueAt before the rows are reordered.
            public void mouseClicked(MouseEvent e) {
                if (table.isEditing()) {
                    table.getCellEditor().stopCellEditing();
                }
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }
        });

        // The initial enabled states and colours are worked out from the stored flags, because the
        // action listeners below only run on user clicks.
        boolean unspecificDigest = Settings.getUnspecifcDigest();
        boolean semiUnspecificDigest = Settings.getSemiUnspecifcDigest();
        unspecificDigestBox.setSelected(unspecificDigest);
        semiUnspecificDigestBox.setSelected(semiUnspecificDigest);
        // The maximum length is editable when either digest mode is on. The table and its Add and
        // Remove buttons are locked only by the fully unspecific mode, since semi-unspecific still
        // needs defined sites.
        pepMaxLengthField.setEnabled(unspecificDigest | semiUnspecificDigest);
        table.setEnabled(!unspecificDigest);
        addBtn.setEnabled(!unspecificDigest);
        remBtn.setEnabled(!unspecificDigest);
        
        // Three cases set the colours. Unspecific dims the table text with 0xCCCCCC and shows the
        // max label normally. Semi-unspecific keeps both normal. Neither mode leaves the table
        // black and dims the max label.
        if (unspecificDigest) {
        	table.setForeground(Color.decode("0xCCCCCC"));
        	maxLabel.setForeground(new JLabel().getForeground());
        } else if (semiUnspecificDigest) {
        	table.setForeground(Color.black);
        	maxLabel.setForeground(new JLabel().getForeground());
        }
        else {
        	table.setForeground(Color.black);
        	maxLabel.setForeground(Color.decode("0xCCCCCC"));
        }
        
        
        // Set after the model is loaded, so the sorter starts with the full row count.
        table.setRowSorter(sorter);

        // Third table header tooltip
        TableToolTipHeader header = new TableToolTipHeader(table.getColumnModel());
        table.setTableHeader(header);

        // This writes a global UIManager default, so it affects any table in the application that
        // reads this key, not just this one.
        UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));
        // unspecific Digest CheckBox
        unspecificDigestBox.addActionListener(new ActionListener() {

        	// Selecting this box clears the semi box through setSelected. That call fires no
        	// ActionEvent, so the semi handler does not run, and this handler must set the whole
        	// state itself.
        	public void actionPerformed(ActionEvent event) {
        		boolean unspecificDigest = unspecificDigestBox.isSelected();
        		pepMaxLengthField.setEnabled(unspecificDigest);
        		table.setEnabled(!unspecificDigest);
        		addBtn.setEnabled(!unspecificDigest);
        		remBtn.setEnabled(!unspecificDigest);
        		if (unspecificDigest) {
        			// Checking unspecific unchecks semi-unspecific, so at most one digest mode is
        			// on after a user click.
        			semiUnspecificDigestBox.setSelected(false);
        		}
                if (unspecificDigest) {
                	table.setForeground(Color.decode("0xCCCCCC"));
                	maxLabel.setForeground(new JLabel().getForeground());
                }
                else {
                	table.setForeground(Color.black);
                	maxLabel.setForeground(Color.decode("0xCCCCCC"));
                }
            }
        });
        
        // semi unspecific Digest CheckBox
        semiUnspecificDigestBox.addActionListener(new ActionListener() {

        	// Runs only on a user click of the semi box. Checking it clears the unspecific box in
        	// the same way the unspecific handler clears this one.
        	public void actionPerformed(ActionEvent event) {
        		boolean semiUnspecificDigest = semiUnspecificDigestBox.isSelected();
        		pepMaxLengthField.setEnabled(semiUnspecificDigest);
        		// The table and both buttons are enabled whether the box is being checked or
        		// unchecked. Semi mode needs the sites, and when semi is checked the unspecific
        		// lock has just been lifted.
        		table.setEnabled(true);
        		addBtn.setEnabled(true);
        		remBtn.setEnabled(true);
        		if (semiUnspecificDigest) {
        			unspecificDigestBox.setSelected(false);
        		}
        		if (semiUnspecificDigest) {
        			table.setForeground(Color.black);
                	maxLabel.setForeground(new JLabel().getForeground());
                }
                else {
                	maxLabel.setForeground(Color.decode("0xCCCCCC"));
                }
        	}
        });

        // Add button
        addBtn.addActionListener(new ActionListener() {

            // A new dialog is built for each click. Because it is modal, setVisible blocks until
            // the dialog is disposed.
            public void actionPerformed(ActionEvent event) {
                final AddDialog addDialog = new AddDialog();
                addDialog.setModal(true);
                addDialog.addButtonListener(new ButtonListener() {

                    public void buttonEventOccurred(ButtonEvent event) {
                        // A null protease comes from Cancel or from closing the window, so nothing
                        // is added in those cases.
                        if (event.getProtease() != null) {
                            model.addProtease(event.getProtease());
                        }
                        // Every event closes the dialog, whether or not a site was added. Closing
                        // also unregisters this listener so that later dialogs do not call it.
                        addDialog.close(this);
                    }
                });
                // The listener must already be registered here, since this call blocks while the
                // dialog is shown.
                addDialog.setVisible(true);
            }
        });

        // Remove button
        remBtn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // With no selection getSelectedRow returns -1 and nothing happens. Otherwise the
                // view row is converted to a model index, because the sorter may have reordered
                // the rows.
                if (table.getSelectedRow() >= 0) {
                    model.removeProtease(table.convertRowIndexToModel(table.getSelectedRow()));
                }
            }
        });

        // add everything to layout
        setLayout(new GridBagLayout());
        // One shared constraints object is reused. Each later add only changes the fields that
        // differ, so the order of assignments matters.
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0;
        gc.weighty = 1.0;

        gc.gridx = 0;
        gc.gridy = 0;
        // The table sits in column 0, spans 8 rows and takes all the extra space (weight 1). The
        // controls beside it get weight 0 and keep their preferred size.
        gc.gridheight = 8;
        gc.insets = new Insets(10, 10, 10, 10);
        add(new JScrollPane(table), gc);

        gc.gridx = 1;
        gc.gridy = 0;
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        gc.gridheight = 1;
        // The Add and Remove buttons span columns 1 and 2, while the labels and check boxes below
        // use column 1 only.
        gc.gridwidth = 2;
        add(addBtn, gc);

        gc.gridy = 1;
        add(remBtn, gc);

        gc.gridwidth = 1;
        gc.gridy = 2;
        add(new JLabel("minimum peptide length:"), gc);

        gc.gridy = 3;
        add(unspecificDigestBox, gc);
                
        gc.gridy = 4;
        add(semiUnspecificDigestBox, gc);
        
        gc.gridy = 5;
        add(maxLabel, gc);

        // The two length fields sit in column 2, on the same rows as their labels (2 for minimum,
        // 5 for maximum), and stretch horizontally with a small weight.
        gc.weightx = 0.11;
        gc.gridx = 2;
        gc.gridy = 2;
        gc.fill = GridBagConstraints.HORIZONTAL;
        add(pepMinLengthField, gc);
        gc.gridy = 5;
        add(pepMaxLengthField, gc);
    }

    /**
     * Checkbox renderer
     */
    private class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * One check box serves as a stamp for painting every column-3 cell; the box is centred in
         * the cell.
         */
        CheckBoxRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            // Selected rows take the table's selection colours. Unselected rows keep the
            // background that getCellRenderer copied in.
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            }

            // A null value is drawn as unchecked. Any non-null value is cast to Boolean, matching
            // column 3's declared class.
            setSelected((value != null && ((Boolean) value).booleanValue()));

            return this;
        }
    }

    /**
     * 
     * @return Title
     */
    public String getTitle() {
        // Returns the same text as the panel's titled border.
        return "Protease sites";
    }

    /**
     * The header gives a help tooltip for each of the first three columns, chosen by the column
     * under the mouse.
     */
    private class TableToolTipHeader extends JTableHeader {

        private static final long serialVersionUID = 1L;

        public TableToolTipHeader(TableColumnModel model) {
            super(model);
        }

        //Implement table header tool tips.
        @Override
        public String getToolTipText(MouseEvent e) {
            java.awt.Point p = e.getPoint();
            int colIndex = columnAtPoint(p);
            // The index here is the view column under the pointer. Column 3 and points outside any
            // column (-1) return null, which shows no tooltip.
            switch (colIndex) {
                case 0:
                    return "<html>Protease site. Cleavage determined by '?'.<br>'K?' - C-terminal / '?K' - N-terminal";
                case 1:
                    return "Maximum number of missed cleavages";
                case 2:
                    return "Cleavage blocked by this amino acid";
                default:
                    return null;
            }
        }
    }

    /**
     * Table model
     */
    private class ProteaseModel implements TableModel {

        /**
         * Replaced by setProtease, after which it is the caller's list object; the model keeps its
         * own registry of table listeners.
         */
        private ArrayList<ProteaseSite> proteaseArrayList = new ArrayList<ProteaseSite>();
        private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

        /**
         * The new site goes at the end, so the inserted row index is the old size. With 3 sites,
         * the event reports row 3, letting the table and sorter add just that row.
         */
        private void addProtease(ProteaseSite protease) {
            int row = proteaseArrayList.size();
            proteaseArrayList.add(protease);

            // Notify listeners about the inserted row
            TableModelEvent e = new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
            // The size is read once before the loop, so a listener that registers during
            // notification is not called for this event.
            for (int i = 0, n = listeners.size(); i < n; i++) {
                listeners.get(i).tableChanged(e);
            }
        }

        private void removeProtease(int row) {
            // A negative index is ignored and fires no event. A valid index removes the site and
            // then reports a whole-table change, because the later rows shift up.
            if (row >= 0) // remove selected item
            {
                proteaseArrayList.remove(row);
            } else {
                return;
            }

            // Notify listeners that the whole table changed
            TableModelEvent e = new TableModelEvent(this);
            for (int i = 0, n = listeners.size(); i < n; i++) {
                listeners.get(i).tableChanged(e);
            }
        }

        /**
         * Keeps the given list by reference and announces a full change. In the constructor this
         * runs before the JTable exists, so no listener is registered yet and the table reads the
         * rows when it is built.
         */
        public void setProtease(ArrayList<ProteaseSite> proteaseArrayList) {
            this.proteaseArrayList = proteaseArrayList;
            // Notify listeners that the whole table changed
            TableModelEvent e = new TableModelEvent(this);
            for (int i = 0, n = listeners.size(); i < n; i++) {
                listeners.get(i).tableChanged(e);
            }
        }
        
        /**
         * Hands out the stored list itself, which is the object passed to setProtease.
         */
        public ArrayList<ProteaseSite> getProteaseSites() {
        	return proteaseArrayList;
        }

        /**
         * Fixed at four columns: site, missed cleavages, blocking residue and the cross-link flag.
         * Each switch below covers indexes 0 to 3.
         */
        public int getColumnCount() {
            return 4;
        }

        public int getRowCount() {
            return proteaseArrayList.size();
        }

        public String getColumnName(int col) {
            // Add names of headers
            switch (col) {
                case 0:
                    return "Site";
                case 1:
                    return "Missed Cleavages";
                case 2:
                    return "Blocked by";
                case 3:
                    return "Blocked as XL-site";
                default:
                    return null;
            }
        }

        /**
         * Maps each column to one ProteaseSite getter. The row index is a model index, because
         * JTable converts view indexes before calling the model.
         */
        public Object getValueAt(int rowIndex, int colIndex) {
            // Get value of specific cell
            ProteaseSite protease = proteaseArrayList.get(rowIndex);
            switch (colIndex) {
                case 0:
                    return protease.getUserSite();
                case 1:
                    return protease.getMissed();
                case 2:
                    return protease.getBlocked();
                case 3:
                    return protease.getForbidden();
                default:
                    return null;
            }
        }

        /**
         * JTable picks its default editor and sort comparator from these classes. Column 3 as
         * Boolean gives a check-box editor, and column 1 as Integer gives a numeric editor.
         */
        public Class getColumnClass(int colIndex) {
            // Add the types for the columns
            switch (colIndex) {
                case 0:
                    return String.class;
                case 1:
                    return Integer.class;
                case 2:
                    return String.class;
                case 3:
                    return Boolean.class;
                default:
                    return null;
            }
        }

        public void addTableModelListener(TableModelListener l) {
            listeners.add(l);
        }

        public void removeTableModelListener(TableModelListener l) {
            listeners.remove(l);
        }

        /**
         * Editing follows the table's enabled state, which the unspecific check box switches off,
         * so no cell can be changed while that mode is on.
         */
        public boolean isCellEditable(int rowIndex, int colIndex) {
            // Cells are editable only while the table is enabled
            if (table.isEnabled()) {
                return true;
            }
            return false;
        }

        /**
         * Reads the site's four current values, replaces only the edited column's value, and
         * stores a new ProteaseSite in the same row. A rejected entry shows an error, and the row
         * is then rebuilt with its old values.
         */
        public void setValueAt(Object value, int rowIndex, int colIndex) {
            // Check for changes
            ProteaseSite protease = proteaseArrayList.get(rowIndex);
            String site = protease.getUserSite();
            int missed = protease.getMissed();
            String blocked = protease.getBlocked();
            boolean forbidden = protease.getForbidden();
            // The value is turned to text first, so the empty check below applies to every column;
            // a Boolean from column 3 is never empty.
            String val = value.toString();

            if (val.length() > 0) {
                switch (colIndex) {
                    case 0:
                        // Check if a questionmark is given.
                        if (val.contains("?")) {
                            // A site without '?' is refused, because the question mark marks where
                            // cleavage happens: "K?" cuts after K and "?D" cuts before D.
                            site = val;
                        } else {
                            MessageWindow.showMessageDialog("<HTML>Error creating protease site. Site definition must contain a questionmark" +
                                    "<br> determining the site of proteolysis!. K? is for C-terminal proteolysis of lysines, ?D is for N-terminal proteolysis of aspartic acid", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                        break;
                    case 1:
                        try {
                            // A non-numeric entry keeps the old missed-cleavage count after the
                            // error message.
                            missed = Integer.parseInt(val);
                        } catch (NumberFormatException e) {
                            MessageWindow.showMessageDialog("Error changing protease site. Has to be a number!", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                        break;
                    case 2:
                        // Only the last character is kept, so typing "KR" stores "R" as the
                        // blocking residue.
                        blocked = "" + val.charAt(val.length() - 1);
                        break;
                    case 3:
                        forbidden = (Boolean) value;
                        break;
                    default:
                        break;
                }
            } else {
                // Clearing the Blocked-by cell is allowed and stores a single space. Clearing any
                // other column is refused with a message.
                if (colIndex == 2) {
                    blocked = " ";
                } else {
                    MessageWindow.showMessageDialog("Error changing protease site. empty field", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            // Change the value
            proteaseArrayList.set(rowIndex, new ProteaseSite(
                    site,
                    missed,
                    blocked,
                    forbidden));
        }
    }

    /**
     * AddDialog
     */
    private class AddDialog extends JDialog {

        private static final long serialVersionUID = -3098199046429878039L;
        private JTextField siteField = new JTextField(10);
        private JTextField missedField = new JTextField(10);
        private JTextField blockedField = new JTextField(10);
        private JCheckBox forbiddenBox = new JCheckBox();

        /**
         * The dialog only gathers and checks the input. A valid site is passed on through
         * fireButtonEvent, and the panel's listener decides what to do with it.
         */
        public AddDialog() {
            setTitle("Add Protease site");

            // Set the tooltip
            siteField.setToolTipText("<html>Protease site. Cleavage determined by '?'.<br>'K?' - C-terminal / '?K' - N-terminal");
            missedField.setToolTipText("Maximum number of missed cleavages");
            blockedField.setToolTipText("Cleavage blocked by this amino acid");
            forbiddenBox.setToolTipText("Cross-linking is blocked if cleavage occurs at this site");

            // Set the size of the dialog
            Dimension size = new Dimension();
            // The same 300 by 260 size is set as both the starting and the minimum size, so the
            // dialog cannot shrink below it.
            size.width = 300;
            size.height = 260;
            setSize(size);
            setMinimumSize(size);

            final JButton addBtn = new JButton("Add");
            final JButton cancelBtn = new JButton("Cancel");

            // Add selection
            addBtn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    ProteaseSite protease = null;
                    // The site and missed-count fields must be non-empty; the Blocked-by field may
                    // be left blank.
                    if (siteField.getText().length() > 0 && missedField.getText().length() > 0) {
                        try {
                            String blocked;
                            try {
                                // Only the last typed character is used. An empty field makes
                                // charAt(-1) throw, and that is caught to give an empty blocking
                                // residue.
                                blocked = "" + blockedField.getText().charAt(blockedField.getText().length() - 1);
                            } catch (Exception e) {
                                blocked = "";
                            }
                            // The missed count is parsed while the constructor's arguments are
                            // evaluated, before the '?' check. So site "K" with missed "x" reports
                            // the number error, not the missing question mark.
                            protease = new ProteaseSite(
                                    siteField.getText(),
                                    Integer.parseInt(missedField.getText()),
                                    blocked,
                                    forbiddenBox.isSelected());
                            if (siteField.getText().contains("?")) {
                                // A site that Settings already knows is refused, and the dialog
                                // stays open without firing any event.
                                if (!Settings.siteExists(protease)) {
                                    // Add the directive to change the proteases
                                    fireButtonEvent(new ButtonEvent(addBtn, protease));
                                } else {
                                    MessageWindow.showMessageDialog("Error creating protease site. Site already exists.", "Error", JOptionPane.ERROR_MESSAGE);
                                }
                            } else {
                                MessageWindow.showMessageDialog("<HTML>Error creating protease site. Site definition must contain a questionmark" +
                                        "<br> determining the site of proteolysis!. K? is for C-terminal proteolysis of lysines, ?D is for N-terminal proteolysis of aspartic acid", "Error", JOptionPane.ERROR_MESSAGE);
                            }
                        } catch (NumberFormatException e) {
                            MessageWindow.showMessageDialog("Error creating protease site. Missed cleavages has to be a number.", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        MessageWindow.showMessageDialog("Error creating protease site. Fill out the form correctly", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            // Cancel selection
            cancelBtn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent event) {
                    // Cancel sends a null protease. The listener then adds nothing and closes the
                    // dialog.
                    fireButtonEvent(new ButtonEvent(cancelBtn, null));
                }
            });

            // Closing the window is a Cancel, so the panel's listener for this dialog goes too.
            addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent event) {
                    // Sends the same null event as Cancel, so closing the window also disposes the
                    // dialog and removes its listener.
                    fireButtonEvent(new ButtonEvent(cancelBtn, null));
                }
            });

            // Construct the dialog
            Container c = getContentPane();
            setLayout(new GridBagLayout());
            GridBagConstraints gc = new GridBagConstraints();
            // The labels in column 0 are right-aligned against the inputs in column 1, and the Add
            // button sits under the labels.
            gc.anchor = GridBagConstraints.LINE_END;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.insets = new Insets(10, 10, 10, 10);

            gc.gridx = 0;
            gc.gridy = 0;
            c.add(new JLabel("Site"), gc);

            gc.gridy = 1;
            c.add(new JLabel("Missed cleavages"), gc);

            gc.gridy = 2;
            c.add(new JLabel("Blocked by"), gc);

            gc.gridy = 3;
            c.add(new JLabel("Block cross-linking at this site"), gc);

            gc.gridy = 4;
            c.add(addBtn, gc);

            // The inputs in column 1 are left-aligned and stretch horizontally, with Cancel placed
            // under them.
            gc.anchor = GridBagConstraints.LINE_START;
            gc.gridx = 1;
            gc.gridy = 0;
            gc.fill = GridBagConstraints.HORIZONTAL;
            c.add(siteField, gc);

            gc.gridy = 1;
            c.add(missedField, gc);

            gc.gridy = 2;
            c.add(blockedField, gc);

            gc.gridy = 3;
            c.add(forbiddenBox, gc);

            gc.gridy = 4;
            c.add(cancelBtn, gc);
        }

        /**
         * The listener is removed before disposing. Listeners are stored on the enclosing panel,
         * so one left behind would fire again for the next dialog, adding its site a second time.
         */
        private void close(ButtonListener listener) {
            removeButtonListener(listener);
            dispose();
        }

        // Adds the listener to the list
        private void addButtonListener(ButtonListener listener) {
            // JDialog has no listenerList field, so this resolves to the enclosing panel's
            // JComponent listenerList. fireButtonEvent reads from that same list.
            listenerList.add(ButtonListener.class, listener);
        }

        // Removes the listener from the list
        private void removeButtonListener(ButtonListener listener) {
            listenerList.remove(ButtonListener.class, listener);
        }
    }

    // Fires a event to the listener
    private void fireButtonEvent(ButtonEvent event) {
        // EventListenerList returns an array of class-and-listener pairs, so the loop steps by 2
        // and casts the element after each ButtonListener class entry.
        Object[] listeners = listenerList.getListenerList();
        for (int l = 0; l < listeners.length; l += 2) {
            if (listeners[l] == ButtonListener.class) {
                ((ButtonListener) listeners[l + 1]).buttonEventOccurred(event);
            }
        }
    }

    /**
     * ButtonEvent
     */
    private class ButtonEvent extends EventObject {

        private static final long serialVersionUID = -8742053641306601109L;
        private ProteaseSite protease;

        public ProteaseSite getProtease() {
            return protease;
        }

        /**
         * The source is the button pressed. The protease is null for Cancel or window close and
         * holds the new site for Add.
         */
        private ButtonEvent(JButton source, ProteaseSite protease) {
            super(source);
            this.protease = protease;
        }
    }

    /**
     * ButtonListener
     */
    private interface ButtonListener extends EventListener {

        /**
         * Called once for each ButtonEvent fired by the open dialog, whether for Add, Cancel or
         * window close.
         */
        public void buttonEventOccurred(ButtonEvent event);
    }
}
