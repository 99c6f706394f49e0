/*
 * Shows a dialog where the user builds a list of column filters for a results table and returns
 * them as Swing RowFilters. The constructor copies the caller's CustomFilter list into
 * FilterModel, which backs a three-column read-only JTable. "Add new Filter" opens an AddDialog;
 * its Add or Cancel button fires a ButtonEvent through the outer listenerList, and the listener
 * registered here adds the filter and closes that dialog. After the dialog is disposed, callers
 * read getResponse, then getFilter for the RowFilters or getFilterArrayList for the CustomFilters
 * themselves. CustomFilter turns a column index, comparison and typed text into a numeric, charge,
 * rank or case-insensitive regex filter.
 */
package GUI;

import Main.Settings;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A JDialog to filter the spectra matches table.
 * Holds information about active filters.
 */
class FilterFrame extends JDialog {

	private static final long serialVersionUID = -5498801264825036639L;
	/**
	 * Holds every ButtonListener registered through any AddDialog, since AddDialog's add and
	 * remove methods and fireButtonEvent all use this outer list.
	 */
	private EventListenerList listenerList = new EventListenerList();
	private JButton btnOk;
	private JButton btnApply;
	private JButton btnCancel;
	private JButton btnAddFilter;
	private JButton btnRemFilter;
	private JCheckBox rankedBox;
	private JTable filterTable;
	/**
	 * Created at field initialisation, before the constructor body runs, so setFilter can be
	 * called before filterTable exists.
	 */
	private FilterModel filterModel = new FilterModel();

	private static final int CANCEL = 0;
	static final int SAVED = 1;
	/**
	 * Starts as CANCEL; only Apply and OK set SAVED, and closing the window by its frame leaves
	 * the last value in place.
	 */
	private int response = CANCEL;
	
	public int getResponse() {
		return response;
	}
	
	/**
	 * Built fresh on each call, so the rank filter is included or left out by the checkbox state
	 * at the moment of the call.
	 */
	public List<RowFilter<Object, Object>> getFilter() {		
		return filterModel.getFilter();
	}
	
	/**
	 * Returns the model's own list field, so a caller holding it sees later add and remove
	 * changes.
	 */
	public ArrayList<CustomFilter> getFilterArrayList() {
		return filterModel.getFilterArrayList();
	}
	
	FilterFrame(Frame owner, boolean modal, ArrayList<CustomFilter> filterList) {
		super(owner, modal);
		setSize(new Dimension(500, 300));
		setTitle("Advanced Filter");
		
		filterModel.setFilter(filterList);

		this.btnOk = new JButton("OK");
		this.btnCancel = new JButton("Cancel");
		this.btnAddFilter = new JButton("Add new Filter");
		this.btnApply = new JButton("Apply");
		this.btnRemFilter = new JButton("Remove Filter");
		this.rankedBox = new JCheckBox("Show only best spectrum match");
		// Selected on every new FilterFrame, so the best-match rank filter is on by default in
		// each session.
		this.rankedBox.setSelected(true);
		
		btnApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Apply only records SAVED and keeps the dialog open; nothing reaches the caller
				// until it reads getResponse and getFilter.
				response = SAVED;
			}
		});
		
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				response = SAVED;
				dispose();
			}
		});
		
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel sets response to CANCEL, but an earlier Apply in the same session has already
				// set SAVED before this reset.
				dispose();
				response = CANCEL;
			}
		});
		
		btnAddFilter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new AddDialog is built for each click; being modal, setVisible blocks here
				// until the dialog is disposed.
				final AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);
				addDialog.addButtonListener(new ButtonListener() {
					@Override
					public void buttonEventOccurred(ButtonEvent event) {
						// Cancel sends a null filter, so only Add reaches addFilter, which in turn
						// drops filters whose getRowFilter is null.
						if (event.getFilter() != null)
							filterModel.addFilter(event.getFilter());
						// Removing this listener from the shared list matters: otherwise the event
						// of a later AddDialog would also reach it and add the same filter again.
						addDialog.close(this);
					}
				});

				addDialog.setVisible(true);
			}
		});
		
		btnRemFilter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getSelectedRow is a view index; convertRowIndexToModel maps it to the index in
				// the model's list before removal.
				if (filterTable.getSelectedRow() >= 0)
					filterModel.removeFilter(filterTable.convertRowIndexToModel(filterTable.getSelectedRow()));
			}
		});
		
		// Table subclass that centres every cell and uses the cell's text as its tooltip.
		filterTable = new JTable(filterModel){
			private static final long serialVersionUID = -5042586082367830014L;
			
			// One renderer instance serves all cells; the instance initializer sets its alignment
			// once when the table is built.
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
			{
				renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
			}
			
			@Override
			public String getToolTipText(MouseEvent e) {
				int rowIndex = rowAtPoint(e.getPoint());
				int colIndex = columnAtPoint(e.getPoint());
				return String.valueOf(getValueAt(rowIndex, colIndex));

			}
			
			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				return renderCenter;
			}
		};
			
		// Replaces the default header so each column header shows an explanatory tooltip.
		JTableHeader header = new TableToolTipHeader(filterTable.getColumnModel());
		filterTable.setTableHeader(header);

		// Grid: the table fills column 0 across rows 0 to 5 and takes all extra space; controls
		// stack in column 1 with no weight.
		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridheight = 6;
		gc.insets = new Insets(10, 10, 10, 10);
		add(new JScrollPane(filterTable), gc);
		
		gc.gridx = 1;
		gc.gridy = 0;
		gc.weightx = 0;
		gc.weighty = 0;
		gc.gridheight = 1;
		add(btnAddFilter, gc);
		gc.gridy++;
		add(btnRemFilter, gc);
		// Row 2 is skipped here and filled by glue at the end, separating the add and remove
		// buttons from the checkbox and OK and Cancel.
		gc.gridy = 3;
		add(rankedBox, gc);
		gc.gridy++;
		add(btnOk, gc);
		gc.gridy++;
		add(btnCancel, gc);
		
		gc.gridy = 2;
		// Only the glue gets vertical weight in column 1, so extra height goes between the two
		// button groups.
		gc.weighty = 5;		
		add(Box.createGlue(), gc);

	}
	
	private class TableToolTipHeader extends JTableHeader {

		private static final long serialVersionUID = 1L;

		public TableToolTipHeader(TableColumnModel model) {
			super(model);
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			java.awt.Point p = e.getPoint();
			int colIndex = columnAtPoint(p);
			// Indices follow FilterModel.getColumnName; a point outside any column returns null,
			// which shows no tooltip.
			switch (colIndex) {
				case 0:
					return "Column that should be filtered";
				case 1:
					return "Comparison Type";
				case 2:
					return "Value that should be filtered for";
			}
			return null;
		}
	}
	
	/**
	 * Table model over a list of CustomFilter, one row per filter; it keeps its own listener list
	 * and notifies it by hand on each change.
	 */
	private class FilterModel implements TableModel {
		
		ArrayList<CustomFilter> filterArrayList = new ArrayList<CustomFilter>();

		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();
		
		private ArrayList<CustomFilter> getFilterArrayList() {
			return filterArrayList;
		}
		
		/**
		 * getRowFilter is called here only to test it; a null result (a lone "!") drops the
		 * filter, and a PatternSyntaxException from an invalid regex propagates to AddDialog's
		 * catch. With two filters the new row is index 2, sent as an INSERT event.
		 */
		private void addFilter(CustomFilter rf) {
			if (rf.getRowFilter() != null) {
				int index = filterArrayList.size();
				filterArrayList.add(rf);
				TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
				for (int i = 0, n = listeners.size(); i < n; i++) {
					listeners.get(i).tableChanged(e);
				}
			}
		}
		
		/**
		 * A negative index is ignored; listeners get a whole-table change event rather than a row
		 * delete event.
		 */
		private void removeFilter(int rowIndex) {
			if(rowIndex >= 0) {
				filterArrayList.remove(rowIndex);
				TableModelEvent e = new TableModelEvent(this);
				for (int i = 0, n = listeners.size(); i < n; i++) {
					listeners.get(i).tableChanged(e);
				}
			}
		}
		
		/**
		 * Copies into a new list so adding and removing here leave the caller's list unchanged
		 * until it asks for getFilterArrayList.
		 */
		public void setFilter(ArrayList<CustomFilter> filterArrayList) {
			this.filterArrayList = new ArrayList<CustomFilter>();
			this.filterArrayList.addAll(filterArrayList);
			TableModelEvent e = new TableModelEvent(this);
			for (int i = 0, n = listeners.size(); i < n; i++) {
				listeners.get(i).tableChanged(e);
			}
		}
		
		/**
		 * Each CustomFilter builds a new RowFilter on every call; the rank filter on column 17 is
		 * appended last when the checkbox is ticked.
		 */
		public List<RowFilter<Object, Object>> getFilter() {
			List<RowFilter<Object, Object>> rfs = new ArrayList<RowFilter<Object,Object>>();
			for (CustomFilter filter : filterArrayList) {
				rfs.add(filter.getRowFilter());
			}
			// rank column: keep best matches and rows without a rank
			if (rankedBox.isSelected())
				rfs.add(RowFilter.regexFilter("^1$|^$", 17));
			
			return rfs;
		}

		@Override
		public int getColumnCount() {
			// Three columns, matching the cases in getColumnName, getColumnClass and getValueAt.
			return 3;
		}

		@Override
		public int getRowCount() {
			return filterArrayList.size();
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
				case 0:
					return "Column";
				case 1:
					return "Comparison";
				case 2:
					return "Value";
				default:
					return null;
			}
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			switch (columnIndex) {
				case 0:
					return String.class;
				case 1:
					return String.class;
				case 2:
					return String.class;
				default:
					return null;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// No cell is editable, which is why setValueAt can do nothing.
			return false;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			
		}

		@Override
		public void addTableModelListener(TableModelListener l) {
			listeners.add(l);
		}

		@Override
		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Column 0 shows the label for the stored index, column 1 the comparison symbol and
			// column 2 the raw text the user typed.
			CustomFilter filter = filterArrayList.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return filter.getColumnName();
				case 1:
					return filter.getComparatorString();
				case 2:
					return filter.getValue();
				default:
					return null;
			}
		}
		
	}

	/**
	 * Dialog asking the user for the column, comparison type and value of a
	 * new filter.
	 */
	private class AddDialog extends JDialog {

		private JComboBox<String> colBox;
		private JComboBox<String> comparisonTypeBox;
		private JTextField valueField;
		/** Used for serialization */
		private static final long serialVersionUID = -3098199046429878039L;

		private AddDialog() {
			this.colBox = new JComboBox<String>();
			this.comparisonTypeBox = new JComboBox<String>();
			this.valueField = new JTextField(10);

			this.colBox.setToolTipText("Select rows to apply filter");
			this.comparisonTypeBox.setToolTipText("Choose comparison type");
			this.valueField.setToolTipText("Enter value to be compared");

			setTitle("Add Filter");
			Dimension size = new Dimension(300, 210);
			setSize(size);
			setMinimumSize(size);

			final JButton addBtn = new JButton("Add");
			final JButton cancelBtn = new JButton("Cancel");
			// Label order is the combo order; each label maps to a table column in the switch
			// below, and CustomFilter.getColumnName maps back, so the three must change together.
			final String[] rows = {"Any", "Score", "m/z", "Charge", "M+H+", "calculated mass", 
					"Deviation in ppm", "First Peptide (1)", "Protein(1)", "From(1)", "To(1)", "Second Peptide(2)", "Protein(2)", "From(2)", "To(2)",
					"Site(1)", "Site(2)", "Rank per spectrum",
					"Scan", "Retention time", "Miscellaneous"};
			final String[] comparisonTypes = {"=", "<", ">"};

			for (String s : rows)
				this.colBox.addItem(s);
			for (String s : comparisonTypes)
				this.comparisonTypeBox.addItem(s);
				
			addBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Defaults used when the value field is empty, in which case no filter is
					// built and only an error is shown.
					CustomFilter filter = null;
					int col = -1;
					RowFilter.ComparisonType type = RowFilter.ComparisonType.EQUAL;
					String value = "0";
					if (valueField.getText().length() > 0) {
						value = valueField.getText();
						// "<" becomes BEFORE (less than) and ">" becomes AFTER (greater than); "="
						// falls to the default EQUAL.
						switch (comparisonTypeBox.getItemAt(comparisonTypeBox.getSelectedIndex())) {
							case "<":
								type = RowFilter.ComparisonType.BEFORE;
								break;
							case ">":
								type = RowFilter.ComparisonType.AFTER;
								break;
							default:
								type = RowFilter.ComparisonType.EQUAL;
								break;
						}

						// Maps the label to the results table column index, e.g. "Scan" gives 18;
						// "Any" falls to the default -1, which CustomFilter treats as all columns.
						switch (colBox.getItemAt(colBox.getSelectedIndex())) {
							case "Score":
								col = 1;
								break;
							case "Rank per spectrum":
								col = 17;
								break;
							case "Deviation in ppm":
								col = 6;
								break;
							case "Charge":
								col = 3;
								break;
							case "M+H+":
								col = 4;
								break;
							case "calculated mass":
								col = 5;
								break;
							case "m/z":
								col = 2;
								break;
							case "Scan":
								col = 18;
								break;
							case "Protein(1)":
								col = 8;
								break;
							case "Protein(2)":
								col = 12;
								break;
							case "First Peptide (1)":
								col = 7;
								break;
							case "Second Peptide(2)":
								col = 11;
								break;
							case "Site(1)":
								col = 15;
								break;
							case "Site(2)":
								col = 16;
								break;
							case "From(1)":
								col = 9;
								break;
							case "From(2)":
								col = 13;
								break;								
							case "To(1)":
								col = 10;
								break;								
							case "To(2)":
								col = 14;
								break;								
							case "Retention time":
								col = 19;
								break;	
							case "Miscellaneous":
								col = 20;
								break;
							default:
								col = -1;
								break;
						}
						// CustomFilter may replace the chosen comparison with EQUAL when the value
						// is not numeric or the column is "Any".
						filter = new CustomFilter(col, type, value);

						// Listeners are held in the outer FilterFrame listenerList, so this
						// reaches the listener that btnAddFilter registered. A value that is no
						// valid pattern adds no filter and keeps the dialog open.
						try {
							fireButtonEvent(new ButtonEvent(addBtn, filter));
						} catch (PatternSyntaxException ex) {
							MessageWindow.showMessageDialog("Invalid value: " + ex.getDescription(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					} else
						MessageWindow.showMessageDialog("Error creating amino acid. Fill out the form", "Error", JOptionPane.ERROR_MESSAGE);
				}
			});

			cancelBtn.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancel fires the same event type with a null filter; the listener then
					// closes the dialog without adding anything.
					fireButtonEvent(new ButtonEvent(addBtn, null));
				}
			});

			// Labels sit right-aligned in column 0 and controls left-aligned in column 1, with Add
			// and Cancel sharing row 3.
			Container c = getContentPane();
			setLayout(new GridBagLayout());

			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(10, 10, 10, 10);

			gc.gridx = 0;
			gc.gridy = 0;
			c.add(new JLabel("Column"), gc);

			gc.gridy = 1;
			c.add(new JLabel("Comparator"), gc);

			gc.gridy = 2;
			c.add(new JLabel("Value"), gc);

			gc.gridy = 3;
			c.add(addBtn, gc);

			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1;
			gc.gridy = 0;
			c.add(this.colBox, gc);

			gc.gridy = 1;
			c.add(this.comparisonTypeBox, gc);

			gc.gridy = 2;
			// fill is set only now, so the two combo boxes keep their preferred width while the
			// value field and Cancel stretch.
			gc.fill = GridBagConstraints.HORIZONTAL;
			c.add(this.valueField, gc);

			gc.gridy = 3;
			c.add(cancelBtn, gc);

		}

		/**
		 * Unregisters before disposing; disposal ends the modal setVisible call in the add button
		 * handler.
		 */
		private void close(ButtonListener listener) {
			removeButtonListener(listener);
			dispose();
		}

		/**
		 * Registers in the outer frame's list, so fireButtonEvent from any AddDialog reaches every
		 * listener still in it.
		 */
		private void addButtonListener(ButtonListener listener) {
			listenerList.add(ButtonListener.class, listener);
		}

		private void removeButtonListener(ButtonListener listener) {
			listenerList.remove(ButtonListener.class, listener);
		}
	}

	/**
	 * Informs listeners that the button is pressed. Event includes a reference
	 * to the new filter, or null if cancelled.
	 */
	private void fireButtonEvent(ButtonEvent event) {
		// EventListenerList keeps a flat array of class and listener pairs, so the loop steps by
		// 2, checks the class at the even slot and calls the listener in the next slot.
		Object listeners[] = this.listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ButtonListener.class) {
				((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
			}
		}
	}

	/**
	 * Holds a reference to the new filter
	 */
	private class ButtonEvent extends EventObject {

		private static final long serialVersionUID = -8742053641306601109L;
		/**
		 * Null means the user cancelled; the event source is always the Add button, also for
		 * Cancel.
		 */
		private CustomFilter filter;

		public CustomFilter getFilter() {
			return filter;
		}

		private ButtonEvent(JButton source, CustomFilter filter) {
			super(source);
			this.filter = filter;
		}
	}

	/**
	 * Notifies listeners if the cancel or the add button is pressed.
	 */
	private interface ButtonListener extends EventListener {

		public void buttonEventOccurred(ButtonEvent event);
	}
	
	/**
	 * Stores the column index, comparison and user text; getRowFilter builds the actual RowFilter
	 * anew on each call.
	 */
	class CustomFilter {
		private int colNumber;
		private RowFilter.ComparisonType comparator;
		private String value;
		
		private CustomFilter(int colNumber, RowFilter.ComparisonType comparator, String value){
			this.colNumber = colNumber;
			this.value = value;
			// The pattern needs at least one digit, with optional minus and decimal part: "3",
			// "-0.5" and ".5" pass, "5." and "1e3" do not. Text values or the "Any" column force
			// EQUAL, so the table then shows "=".
			if (value.matches("-?[0-9]*\\.?[0-9]+") && colNumber != -1) {
				this.comparator = comparator;
			} else {
				this.comparator = RowFilter.ComparisonType.EQUAL;
			}
		}

		public String getComparatorString() {
			// BEFORE shows "<", AFTER shows ">", and EQUAL or anything else shows "=".
			switch (comparator) {
				case BEFORE:
					return "<";
				case AFTER:
					return ">";
				case EQUAL:
				default:
					return "=";
			}
		}
		
		public String getColumnName(){
			// Inverse of the label switch in AddDialog; -1 or any unlisted index shows "Any".
			switch (colNumber) {
				case 1:
					return "Score";
				case 6:
					return "Deviation in ppm";
				case 3:
					return "Charge";
				case 4:
					return "M+H+";
				case 5:
					return "calculated mass";
				case 2:
					return "m/z";
				case 17:
					return "Rank per spectrum";
				case 18:
					return "Scan";
				case 8:
					return "Protein(1)";
				case 12:
					return "Protein(2)";
				case 7:
					return "First Peptide (1)";
				case 11:
					return "Second Peptide(2)";
				case 15:
					return "Site(1)";
				case 16:
					return "Site(2)";
				case 9:
					return "From(1)";
				case 13:
					return "From(2)";								
				case 10:
					return "To(1)";
				case 14:
					return "To(2)";									
				case 19:
					return "Retention time";
				case 20:
					return "Miscellaneous";
				default:
					return "Any";
			}
		}

		public String getValue() {
			return value;
		}
		
		/**
		 * Returns null for a lone "!", which callers treat as no filter.
		 */
		public RowFilter<Object, Object> getRowFilter() {
			// charge column holds signed values, so match them as text alternatives
			if (colNumber == 3 && value.matches("-?[0-9]+")) {
				// Settings.getSign() is escaped with a backslash so a character that is special in
				// a regex matches literally; each charge alternative is the sign followed by the
				// number and the end of the cell, so "+1" does not match "+10".
				String sign = "\\" + Settings.getSign();
				// Only whole numbers reach this switch, so a range of charges is written as
				// explicit text alternatives rather than a numeric comparison.
				switch (comparator) {
					case BEFORE:
						StringBuilder valueString = new StringBuilder();
						// BEFORE builds "sign1$|sign2$|...|sign(n-1)$|"; for value 3 that is
						// sign1$|sign2$|.
						for (int i = 1; i < Integer.parseInt(value); i++) {
							valueString.append(sign + i + "$|");
						}
						// The last alternative matches an empty cell only, which no charge is, so
						// a value of 1 or less keeps no row.
						valueString.append("^$");
						return RowFilter.regexFilter(valueString.toString(), colNumber);
					case AFTER:
						valueString = new StringBuilder();
						// AFTER lists charges from value+1 up to 12; for value 10 this gives
						// sign11$|sign12$|. A value of 12 or more keeps no row.
						for (int i = Integer.parseInt(value) + 1; i < 13; i++) {
							valueString.append(sign + i + "$|");
						}
						valueString.append("^$");
						return RowFilter.regexFilter(valueString.toString(), colNumber);
					default:
						// regexFilter uses find, so for value 2 the pattern sign2$ keeps any cell
						// ending in the sign and 2.
						return RowFilter.regexFilter(sign + value + "$", colNumber);
				}
			} else if (colNumber == 17) {
				if (comparator == RowFilter.ComparisonType.BEFORE) {
					List<RowFilter<Object,Object>> list = new ArrayList<RowFilter<Object, Object>>();
					list.add(RowFilter.regexFilter("^$", colNumber));
					if (value.matches("-?[0-9]+"))
						list.add(RowFilter.numberFilter(comparator, Integer.valueOf(value), colNumber));
					
					return RowFilter.orFilter(list);
				}
					
				else if (comparator == RowFilter.ComparisonType.EQUAL && value.equals("1")) {
					List<RowFilter<Object,Object>> list = new ArrayList<RowFilter<Object, Object>>();
					list.add(RowFilter.regexFilter("^$", colNumber));
					list.add(RowFilter.numberFilter(comparator, Integer.valueOf(1), colNumber));
					return RowFilter.orFilter(list);
				}
			}

			// numberFilter only keeps rows whose cell in that column is a Number meeting the
			// comparison; text cells are excluded. A numeric value on "Any" skips this branch and
			// becomes a text search.
			if (value.matches("-?[0-9]*\\.?[0-9]+") && colNumber != -1) {
				return RowFilter.numberFilter(comparator, Double.parseDouble(value), colNumber);
			} else { 
				// regexFilter without an index tests every column of the row and keeps it if any
				// one matches; the "(?i)" prefix makes the match case-insensitive. Invalid regex
				// text throws PatternSyntaxException here.
				if (colNumber == -1) { 
					// A leading "!" negates the match of the text after it. A lone "!" gives null,
					// and addFilter then ignores it.
					if (value.startsWith("!")) {
						if (value.length() > 1)
							return RowFilter.notFilter(RowFilter.regexFilter("(?i)" + value.substring(1, value.length())));
						else 
							return null;
					} else
						return RowFilter.regexFilter("(?i)" + value);
				}
				else {
					// Same as above but limited to the chosen column, e.g. "!abc" keeps rows whose
					// cell there contains no "abc" in any case.
					if (value.startsWith("!")) {
						if (value.length() > 1)
							return RowFilter.notFilter(RowFilter.regexFilter("(?i)" + value.substring(1, value.length()), colNumber));
						else 
							return null;
					} else
						return RowFilter.regexFilter("(?i)" + value, colNumber);
				}
			}
		}
	}
}
