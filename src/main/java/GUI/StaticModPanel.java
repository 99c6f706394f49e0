/*
 * Shows the static modifications from Settings.statArrayList as an editable, sortable From/To
 * table with Add and Remove buttons. ModificationModel keeps that very list, so adding, removing
 * and editing rows change it in place, and getStaticModifications returns the same list object.
 * Add opens a modal AddDialog. The dialog's actions travel as ButtonEvents through the panel's own
 * listener list via fireButtonEvent to the listener the panel registers for that dialog. Remove
 * maps the selected view row to a model row before deleting it, because the row sorter can reorder
 * the view.
 */
package GUI;

import Main.Settings;

import Molecules.Modification;

import java.awt.Color;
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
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

class StaticModPanel extends JPanel
{

	private static final long serialVersionUID = 1223860731997588254L;

	/**
	 * Static, so all panels share one sorter, and each constructor replaces it with one over its
	 * own model.
	 */
	private static TableRowSorter<ModificationModel> sorter;

	private JTable table;

	private ModificationModel model;

	public ArrayList<Modification> getStaticModifications()
	{
		// Returns the model's live list, not a copy; callers that change it send the table no
		// TableModelEvent.
		return this.model.getModArrayList();
	}

	public StaticModPanel()
	{
		// create buttons etc.
		this.model = new ModificationModel();
		JButton addBtn = new JButton("Add");
		JButton remBtn = new JButton("Remove");

		setBorder(BorderFactory.createTitledBorder("Static modifications"));

		// Runs before the table and sorter exist, so no listener hears this event yet; from here
		// on the model works on the Settings list itself.
		this.model.setModification(Settings.statArrayList);

		sorter = new TableRowSorter<ModificationModel>(this.model);
		this.table = new JTable(this.model)
		{

			private static final long serialVersionUID = -5042586082367830014L;

			// The tooltip is the text of the cell under the pointer, so a clipped value can be
			// read by hovering.
			public String getToolTipText(MouseEvent e)
			{
				java.awt.Point p = e.getPoint();
				int rowIndex = this.rowAtPoint(p);
				int colIndex = this.columnAtPoint(p);

				return String.valueOf(this.getValueAt(rowIndex, colIndex));
			}

			DefaultTableCellRenderer renderRight = new DefaultTableCellRenderer();
			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();
			DefaultTableCellRenderer renderLeft = new DefaultTableCellRenderer();

			{
				this.renderRight.setHorizontalAlignment(SwingConstants.RIGHT);
				this.renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
				this.renderLeft.setHorizontalAlignment(SwingConstants.LEFT);
			}

			// Every cell, in any row or column, uses the centered renderer.
			public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex)
			{
				return this.renderCenter;
			}
		};
		// Ends an open edit when focus leaves the table, for example when Add or Remove is
		// clicked.
		this.table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// stop cell editing when clicking on header while editing an element
		this.table.getTableHeader().addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (StaticModPanel.this.table.isEditing())
					StaticModPanel.this.table.getCellEditor().stopCellEditing();
			}

			public void mouseEntered(MouseEvent arg0)
			{
			}

			public void mouseExited(MouseEvent arg0)
			{
			}

			public void mousePressed(MouseEvent arg0)
			{
			}

			public void mouseReleased(MouseEvent arg0)
			{
			}
		});
		this.table.setRowSorter(sorter);
		TableToolTipHeader header = new TableToolTipHeader(this.table.getColumnModel());
		this.table.setTableHeader(header);
		// UIManager defaults are global, so this alternate row color is not limited to this table.
		UIManager.put("Table.alternateRowColor", new Color(240, 240, 240));

		addBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The dialog offers the current codes from Settings.codeArrayList in both the From
				// and the To box.
				final AddDialog addDialog = new AddDialog(StaticModPanel.this.model.getCodes());
				// Modal, so setVisible below blocks until the dialog is disposed.
				addDialog.setModal(true);
				// Add, Cancel and closing the window fire this listener. A null modification means
				// cancel. Either way the dialog closes, which also unregisters this listener from
				// the panel.
				addDialog.addButtonListener(new ButtonListener()
				{
					public void buttonEventOccurred(ButtonEvent event)
					{
						if (event.getModification() != null)
							StaticModPanel.this.model.addModification(event.getModification());
						addDialog.close(this);
					}
				});
				addDialog.setVisible(true);
			}
		});

		remBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Does nothing when no row is selected, since getSelectedRow then gives -1. The
				// view row must be converted: with rows sorted by From descending, view row 0 can
				// be model row 2, and removing index 0 unconverted would delete the wrong
				// modification.
				if (StaticModPanel.this.table.getSelectedRow() >= 0)
					StaticModPanel.this.model.removeModification(StaticModPanel.this.table.convertRowIndexToModel(StaticModPanel.this.table.getSelectedRow()));
			}
		});

		// LAYOUT
		setLayout(new GridBagLayout());

		// The table spans both columns of row 0 and takes all extra height. In row 1 both columns
		// keep weightx 1, so Add sits right-aligned in the left half and Remove left-aligned in
		// the right half, meeting at the centre.
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 2;
		gc.insets = new Insets(10, 10, 10, 10);
		this.add(new JScrollPane(this.table), gc);
		gc.anchor = GridBagConstraints.LINE_END;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.gridx = 0;
		gc.gridy = 1;
		gc.weightx = 1.0d;
		gc.weighty = 0.0d;
		gc.gridheight = 1;
		this.add(addBtn, gc);
		gc.anchor = GridBagConstraints.LINE_START;
		gc.gridx = 1;
		this.add(remBtn, gc);
	}

	private class TableToolTipHeader extends JTableHeader
	{
		private static final long serialVersionUID = 1L;

		public TableToolTipHeader(TableColumnModel model)
		{
			super(model);
		}

		/**
		 * columnAtPoint gives -1 outside any column, which falls through to null, and null means
		 * no tooltip is shown.
		 */
		public String getToolTipText(MouseEvent e)
		{
			int colIndex = columnAtPoint(e.getPoint());

			switch (colIndex)
			{
			case 0:
				return "Single letter amino acid code of amino acid that will be modified";
			case 1:
				return "Single letter amino acid code of the modified residue (see amino acid tab!)";
			}
			return null;
		}
	}

	/**
	 * Hand-written TableModel that keeps its own listener list and fires its events itself; the
	 * JTable and the sorter register here.
	 */
	private class ModificationModel implements TableModel
	{
		private ArrayList<Modification> modArrayList = new ArrayList<Modification>();
		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

		public String[] getCodes()
		{
			// One string per Settings.codeArrayList entry, in the same order; an empty list gives
			// an empty array and so empty combo boxes.
			String[] codes = new String[Settings.codeArrayList.size()];
			for (int i = 0; i < Settings.codeArrayList.size(); i++)
				codes[i] = String.valueOf(Settings.codeArrayList.get(i).getCode());
			return codes;
		}

		private void addModification(Modification modification)
		{
			int index = this.modArrayList.size();
			this.modArrayList.add(modification);
			// Announces only the one appended row. With 3 rows before the call, the new row is 3.
			TableModelEvent e = new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
			for (int i = 0, n = this.listeners.size(); i < n; i++)
				this.listeners.get(i).tableChanged(e);
		}

		private void removeModification(int rowIndex)
		{
			// Negative indexes are ignored. It fires a whole-table change rather than a row
			// delete, so listeners reread every row.
			if (rowIndex >= 0)
			{
				this.modArrayList.remove(rowIndex);
				TableModelEvent e = new TableModelEvent(this);
				for (int i = 0, n = this.listeners.size(); i < n; i++)
					this.listeners.get(i).tableChanged(e);
			}
		}

		public void setModification(ArrayList<Modification> modArrayList)
		{
			this.modArrayList = modArrayList;
			TableModelEvent e = new TableModelEvent(this);
			for (int i = 0, n = this.listeners.size(); i < n; i++)
				this.listeners.get(i).tableChanged(e);
		}

		public ArrayList<Modification> getModArrayList()
		{
			return this.modArrayList;
		}

		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return this.modArrayList.size();
		}

		public String getColumnName(int column)
		{
			switch (column)
			{
			case 0:
				return "From";
			case 1:
				return "To";
			}
			return null;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Modification modification = this.modArrayList.get(rowIndex);
			switch (columnIndex)
			{
			// As Strings, the class of the columns, which the sorter compares as text.
			case 0:
				return String.valueOf(modification.getFrom());
			case 1:
				return String.valueOf(modification.getTo());
			}
			return null;
		}

		public Class getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			case 0:
				return String.class;
			case 1:
				return String.class;
			}
			return null;
		}

		public void addTableModelListener(TableModelListener l)
		{
			this.listeners.add(l);
		}

		public void removeTableModelListener(TableModelListener l)
		{
			this.listeners.remove(l);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Both columns are always editable; the default editor passes the typed text to
			// setValueAt.
			return true;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			// Starts from the row's current From and To and replaces only the edited one, and only
			// with a single-character entry. An empty or longer entry shows an error and keeps the
			// old letter. Example: for row M to X, typing C into From gives C to X, while typing
			// AB leaves M to X. Either way the row becomes a new Modification with third argument
			// 0.
			Modification modification = this.modArrayList.get(rowIndex);
			char from = modification.getFrom();
			char to = modification.getTo();
			String value = aValue.toString();
			if (value.length() > 0)
				switch (columnIndex)
				{
				case 0:
					if (value.length() == 1)
						from = aValue.toString().charAt(0);
					else MessageWindow.showMessageDialog("Error changing modification. Only one Character allowed", "Error", JOptionPane.ERROR_MESSAGE);
					break;
				case 1:
					if (value.length() == 1)
						to = aValue.toString().charAt(0);
					else MessageWindow.showMessageDialog("Error changing modification. Only one Character allowed", "Error", JOptionPane.ERROR_MESSAGE);
					break;
				}
			else
			{
				MessageWindow.showMessageDialog("Error changing modification. empty field!", "Error", JOptionPane.ERROR_MESSAGE);
			}
			this.modArrayList.set(rowIndex, new Modification(from, to, 0));
		}
	}

	/**
	 * Modal chooser for a new modification; its buttons and window close report back only through
	 * fireButtonEvent.
	 */
	private class AddDialog extends JDialog
	{
		private static final long serialVersionUID = -3098199046429878039L;
		private JComboBox<String> fromField = new JComboBox<String>();
		private JComboBox<String> toField = new JComboBox<String>();

		private AddDialog(String[] codes)
		{
			setTitle("Add static modification");
			Dimension size = new Dimension();
            
			size.width = 300;
			size.height = 210;
			// Fixed at 300 by 210, which is also the smallest size the user can shrink it to.
			this.setSize(size);
			this.setMinimumSize(size);
			JButton addBtn = new JButton("Add");
			JButton cancelBtn = new JButton("Cancel");

			// set tooltips
			this.fromField.setToolTipText("Single letter amino acid code of amino acid that will be modified");
			this.toField.setToolTipText("Single letter amino acid code of the modified residue (see amino acid tab!)");
			addBtn.setToolTipText("Add this modification to the list of static modification");

			// fill combo boxes with the amino acid codes
                for (int i = 0; i < codes.length; i++)
                {
                    this.fromField.addItem(codes[i]);
                    this.toField.addItem(codes[i]);
                }
			addBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
                    // Only the first character of each selected code is used.
                    Modification mod = new Modification(fromField.getSelectedItem().toString().charAt(0), toField.getSelectedItem().toString().charAt(0), 0);
                    // On a duplicate no event fires, so the panel's listener does not close the
                    // dialog, and the user can pick again after the error.
                    if(!Settings.statModExists(mod))                 
                            fireButtonEvent(new ButtonEvent(addBtn, mod));
					else
						MessageWindow.showMessageDialog("Error creating modification. Modification already exists.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
			cancelBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					fireButtonEvent(new ButtonEvent(cancelBtn, null));
				}
			});
			// Closing the window is a Cancel, so the panel's listener for this dialog goes too.
			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					fireButtonEvent(new ButtonEvent(cancelBtn, null));
				}
			});
			Container c = this.getContentPane();

			// JDialog passes setLayout on to its content pane, so this layout governs c.
			this.setLayout(new GridBagLayout());

			GridBagConstraints gc = new GridBagConstraints();
			// Labels and Add sit right-aligned in column 0; the combo boxes and Cancel sit
			// left-aligned in column 1.
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1.0d;
			gc.weighty = 1.0d;
			gc.insets = new Insets(10, 10, 10, 10);
			gc.gridx = 0;
			gc.gridy = 0;
			c.add(new JLabel("From"), gc);
			gc.gridy = 1;
			c.add(new JLabel("To"), gc);
			gc.gridy = 2;
			c.add(addBtn, gc);
			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1;
			gc.gridy = 0;
			c.add(this.fromField, gc);
			gc.gridy = 1;
			c.add(this.toField, gc);
			gc.gridy = 2;
			c.add(cancelBtn, gc);
		}

		private void close(ButtonListener listener)
		{
			// Listeners live on the panel, not on the dialog. A listener left behind would also
			// handle the next dialog's events and add its modification a second time.
			this.removeButtonListener(listener);
			this.dispose();
		}

		private void addButtonListener(ButtonListener listener)
		{
			// Uses the panel's inherited JComponent listenerList, so every dialog the panel opens
			// shares these ButtonListeners.
			StaticModPanel.this.listenerList.add(ButtonListener.class, listener);
		}

		private void removeButtonListener(ButtonListener listener)
		{
			StaticModPanel.this.listenerList.remove(ButtonListener.class, listener);
		}
        

	}

	private void fireButtonEvent(ButtonEvent event)
	{
		// The array holds class and listener in pairs, so the loop steps by two and tests the
		// class slot. When a listener removes itself during dispatch, as close does,
		// EventListenerList builds a new array and leaves this one intact.
		Object[] listeners = this.listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == ButtonListener.class)
			{
				((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
			}
		}
	}

	/**
	 * Its source is the button that was clicked; a null modification marks Cancel or a closed
	 * window.
	 */
	private class ButtonEvent extends EventObject
	{
		private static final long serialVersionUID = -8742053641306601109L;

		private Modification mod;

		public Modification getModification()
		{
			return this.mod;
		}

		private ButtonEvent(JButton source, Modification mod)
		{
			super(source);
			this.mod = mod;
		}
	}

	private interface ButtonListener extends EventListener
	{
		void buttonEventOccurred(ButtonEvent event);
	}
}
