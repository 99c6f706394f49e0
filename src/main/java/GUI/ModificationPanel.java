package GUI;

import Main.Settings;

import Molecules.Modification;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel that lists and edits the variable modifications held in Settings.modArrayList, each with
 * the largest number of times it may occur in one peptide. Like StaticModPanel, the model stores
 * that list itself, so every add, remove and edit here changes the settings list directly.
 */
class ModificationPanel extends JPanel
{

	private static final long serialVersionUID = -1546187366420923117L;

	private JTable table;

	private ModificationModel model = new ModificationModel();

	public ArrayList<Modification> getVariableModifications()
	{
		// This is the list the model shows, which is the settings list unless setModification was
		// given another.
		return this.model.getModArrayList();
	}

	public ModificationPanel()
	{
		JButton addBtn = new JButton("Add");
		JButton remBtn = new JButton("Remove");
		addBtn.setToolTipText("Add a variable modification");
		remBtn.setToolTipText("Remove the selected variable modification");

		setBorder(BorderFactory.createTitledBorder("Variable modifications"));

		// The model keeps Settings.modArrayList itself, so the rows shown are the settings list.
		// No listener is registered yet, so the event it fires reaches no one; the table reads the
		// list when it is built below.
		this.model.setModification(Settings.modArrayList);

		this.table = new JTable(this.model)
		{

			private static final long serialVersionUID = 2851079931475018840L;

			public String getToolTipText(MouseEvent e)
			{
				java.awt.Point p = e.getPoint();
				// JTable.getValueAt takes view indices, so the tooltip shows the cell under the
				// pointer also when the rows are sorted.
				return String.valueOf(this.getValueAt(this.rowAtPoint(p), this.columnAtPoint(p)));
			}

			DefaultTableCellRenderer renderCenter = new DefaultTableCellRenderer();

			{
				this.renderCenter.setHorizontalAlignment(SwingConstants.CENTER);
			}

			// One centred renderer serves every cell, so the Integer column is centred like the
			// text columns instead of right-aligned.
			public TableCellRenderer getCellRenderer(int rowIndex, int columnIndex)
			{
				return this.renderCenter;
			}
		};
		// Commits a pending cell edit when focus moves away, for example to the Add or Remove
		// button.
		this.table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// The view order can differ from the list order, so view rows are converted before the
		// model is touched.
		this.table.setRowSorter(new TableRowSorter<ModificationModel>(this.model));
		this.table.setTableHeader(new TableToolTipHeader(this.table.getColumnModel()));

		addBtn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Modal, so setVisible blocks until the dialog closes. A null modification means
				// cancel; either way the dialog closes and takes its listener off the panel.
				final AddDialog addDialog = new AddDialog(ModificationPanel.this.model.getCodes());
				addDialog.setModal(true);
				addDialog.addButtonListener(new ButtonListener()
				{
					public void buttonEventOccurred(ButtonEvent event)
					{
						if (event.getModification() != null)
							ModificationPanel.this.model.addModification(event.getModification());
						// Inside the anonymous listener, this is the listener itself, which close
						// takes off the panel's listener list.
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
				// getSelectedRow gives -1 with nothing selected. Otherwise it gives a view row,
				// which must be converted because of the sorter.
				if (ModificationPanel.this.table.getSelectedRow() >= 0)
					ModificationPanel.this.model.removeModification(ModificationPanel.this.table.convertRowIndexToModel(ModificationPanel.this.table.getSelectedRow()));
			}
		});

		// LAYOUT
		setLayout(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 2;
		gc.insets = new Insets(10, 10, 10, 10);
		this.add(new JScrollPane(this.table), gc);
		// The table spans both columns and takes all extra height, while the button row gets none.
		// With equal weightx the two cells share the width. Add sits at the right of the left cell
		// and Remove at the left of the right one, so they meet in the middle.
		gc.anchor = GridBagConstraints.LINE_END;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.gridy = 1;
		gc.weighty = 0.0d;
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

		public String getToolTipText(MouseEvent e)
		{
			// columnAtPoint gives -1 beside the columns; that and any other index give no tooltip.
			switch (columnAtPoint(e.getPoint()))
			{
			case 0:
				return "Single letter amino acid code of amino acid that may be modified";
			case 1:
				return "Single letter amino acid code of the modified residue (see amino acid tab!)";
			case 2:
				return "Largest number of this modification in one peptide";
			}
			return null;
		}
	}

	/**
	 * Hand-written TableModel over a list of variable modifications. Listeners are called
	 * synchronously, in registration order.
	 */
	private class ModificationModel implements TableModel
	{
		private ArrayList<Modification> modArrayList = new ArrayList<Modification>();
		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

		/**
		 * The one-letter codes of Settings.codeArrayList, in its order.
		 */
		private String[] getCodes()
		{
			String[] codes = new String[Settings.codeArrayList.size()];
			for (int i = 0; i < Settings.codeArrayList.size(); i++)
				codes[i] = String.valueOf(Settings.codeArrayList.get(i).getCode());
			return codes;
		}

		/**
		 * Whether a modification of the same residue into the same residue is listed, other than
		 * the one in the given row (-1 for none).
		 */
		private boolean exists(char from, char to, int rowIndex)
		{
			// The maximum is not compared, so a pair already listed with another maximum counts as
			// a repeat. A rowIndex of -1 matches no row, so every row is checked.
			for (int i = 0; i < this.modArrayList.size(); i++)
				if (i != rowIndex && this.modArrayList.get(i).getFrom() == from && this.modArrayList.get(i).getTo() == to)
					return true;
			return false;
		}

		private void addModification(Modification modification)
		{
			// The new row's index is the old size: with 3 rows the insert event names row 3.
			int index = this.modArrayList.size();
			this.modArrayList.add(modification);
			fireTableChanged(new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
		}

		private void removeModification(int rowIndex)
		{
			// A whole-table event, so the sorter rebuilds its row mapping.
			if (rowIndex >= 0)
			{
				this.modArrayList.remove(rowIndex);
				fireTableChanged(new TableModelEvent(this));
			}
		}

		/**
		 * Keeps the caller's list, not a copy.
		 */
		private void setModification(ArrayList<Modification> modArrayList)
		{
			this.modArrayList = modArrayList;
			fireTableChanged(new TableModelEvent(this));
		}

		private void fireTableChanged(TableModelEvent e)
		{
			// The count is taken before the loop, so a listener added while firing is not called
			// for this event.
			for (int i = 0, n = this.listeners.size(); i < n; i++)
				this.listeners.get(i).tableChanged(e);
		}

		private ArrayList<Modification> getModArrayList()
		{
			return this.modArrayList;
		}

		public int getColumnCount()
		{
			return 3;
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
			case 2:
				return "Max. per peptide";
			}
			return null;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Modification modification = this.modArrayList.get(rowIndex);
			switch (columnIndex)
			{
			case 0:
				return String.valueOf(modification.getFrom());
			case 1:
				return String.valueOf(modification.getTo());
			case 2:
				return modification.getMaxMod();
			}
			return null;
		}

		/**
		 * The residues are edited as text and the maximum as a whole number, so the table's
		 * number editor already refuses letters in the last column.
		 */
		public Class<?> getColumnClass(int columnIndex)
		{
			switch (columnIndex)
			{
			case 0:
				return String.class;
			case 1:
				return String.class;
			case 2:
				return Integer.class;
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
			return true;
		}

		/**
		 * A residue must be one character and the maximum a whole number from 0 upwards, and the
		 * edited row must not repeat another; otherwise an error is shown and the row keeps its old
		 * values.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			Modification modification = this.modArrayList.get(rowIndex);
			char from = modification.getFrom();
			char to = modification.getTo();
			int maxMod = modification.getMaxMod();
			// The value is trimmed first, so " 3 " is read as 3.
			String value = aValue.toString().trim();
			switch (columnIndex)
			{
			case 0:
			case 1:
				// Blank or longer text is refused for either residue column.
				if (value.length() != 1)
				{
					MessageWindow.showMessageDialog("Error changing modification. Only one Character allowed", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (columnIndex == 0)
					from = value.charAt(0);
				else
					to = value.charAt(0);
				break;
			case 2:
				// Text that is no whole number becomes -1 and so meets the same error as a
				// negative number.
				try
				{
					maxMod = Integer.parseInt(value);
				} catch (NumberFormatException e)
				{
					maxMod = -1;
				}
				if (maxMod < 0)
				{
					MessageWindow.showMessageDialog("Error changing modification. Max. per peptide has to be a number of 0 or more!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				break;
			}
			// Checked for every column with the row itself left out, so changing only the maximum
			// of a row always passes.
			if (exists(from, to, rowIndex))
			{
				MessageWindow.showMessageDialog("Error changing modification. Modification already exists.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The row gets a new Modification, with the two values not edited taken over
			// unchanged. The list, which is the settings list, changes at once.
			this.modArrayList.set(rowIndex, new Modification(from, to, maxMod));
		}
	}

	/**
	 * Modal chooser for one from/to pair and its maximum per peptide. Its listeners live in the
	 * panel's listener list, not in the dialog's.
	 */
	private class AddDialog extends JDialog
	{
		private static final long serialVersionUID = 6183398440191694766L;
		private JComboBox<String> fromField = new JComboBox<String>();
		private JComboBox<String> toField = new JComboBox<String>();
		/**
		 * A new modification starts with a maximum of 2.
		 */
		private JTextField maxField = new JTextField("2", 5);

		private AddDialog(String[] codes)
		{
			setTitle("Add variable modification");
			Dimension size = new Dimension(300, 250);
			this.setSize(size);
			this.setMinimumSize(size);
			final JButton addBtn = new JButton("Add");
			final JButton cancelBtn = new JButton("Cancel");

			this.fromField.setToolTipText("Single letter amino acid code of amino acid that may be modified");
			this.toField.setToolTipText("Single letter amino acid code of the modified residue (see amino acid tab!)");
			this.maxField.setToolTipText("Largest number of this modification in one peptide");
			addBtn.setToolTipText("Add this modification to the list of variable modifications");

			// Both boxes list the same codes in the order of Settings.codeArrayList.
			for (String code : codes)
			{
				this.fromField.addItem(code);
				this.toField.addItem(code);
			}
			addBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// A pair already listed or a maximum that is no whole number from 0 upwards
					// is refused and the dialog stays open.
					int maxMod;
					try
					{
						maxMod = Integer.parseInt(maxField.getText().trim());
					} catch (NumberFormatException ex)
					{
						maxMod = -1;
					}
					if (maxMod < 0)
					{
						MessageWindow.showMessageDialog("Error creating modification. Max. per peptide has to be a number of 0 or more!", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// The items are the one-letter strings from getCodes, so the first character
					// is the code.
					char from = fromField.getSelectedItem().toString().charAt(0);
					char to = toField.getSelectedItem().toString().charAt(0);
					// -1 leaves out no row, so the pair is compared with every listed
					// modification.
					if (!ModificationPanel.this.model.exists(from, to, -1))
						fireButtonEvent(new ButtonEvent(addBtn, new Modification(from, to, maxMod)));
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
			Container c = this.getContentPane();
			this.setLayout(new GridBagLayout());

			GridBagConstraints gc = new GridBagConstraints();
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
			c.add(new JLabel("Max. per peptide"), gc);
			gc.gridy = 3;
			c.add(addBtn, gc);
			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1;
			gc.gridy = 0;
			c.add(this.fromField, gc);
			gc.gridy = 1;
			c.add(this.toField, gc);
			gc.gridy = 2;
			c.add(this.maxField, gc);
			gc.gridy = 3;
			c.add(cancelBtn, gc);
		}

		/**
		 * The listener is removed before disposing because it is stored on the panel.
		 */
		private void close(ButtonListener listener)
		{
			// ModificationPanel.this.listenerList is the panel's list, which outlives the dialog.
			// A listener left there would also get the events of later dialogs.
			ModificationPanel.this.listenerList.remove(ButtonListener.class, listener);
			this.dispose();
		}

		private void addButtonListener(ButtonListener listener)
		{
			ModificationPanel.this.listenerList.add(ButtonListener.class, listener);
		}
	}

	/**
	 * The listener array holds (class, listener) pairs, hence the step of 2.
	 */
	private void fireButtonEvent(ButtonEvent event)
	{
		Object[] listeners = this.listenerList.getListenerList();
		// Every ButtonListener on the panel gets the event. The dialog is modal, so only one is
		// registered at a time.
		for (int i = 0; i < listeners.length; i += 2)
		{
			if (listeners[i] == ButtonListener.class)
			{
				((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
			}
		}
	}

	/**
	 * Carries the chosen modification; null stands for cancel.
	 */
	private class ButtonEvent extends EventObject
	{
		private static final long serialVersionUID = -4317468416406361227L;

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
