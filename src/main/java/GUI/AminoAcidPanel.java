package GUI;

import Main.Settings;

import Molecules.Aminoacid;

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
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel that lists and edits the amino acids and terminal groups of Settings.codeArrayList: each
 * one-letter code with its name and elemental composition, from which peptide masses are summed.
 * The model stores that list itself, so the codes offered by the modification panels follow the
 * edits here at once.
 */
class AminoAcidPanel extends JPanel {

	private static final long serialVersionUID = 5203478829021853717L;

	private JTable table;

	private AminoAcidModel model = new AminoAcidModel();

	public ArrayList<Aminoacid> getAminoAcids() {
		return model.getAminoAcids();
	}

	public AminoAcidPanel() {
		final JButton addBtn = new JButton("Add");
		final JButton remBtn = new JButton("Remove");
		addBtn.setToolTipText("Add an amino acid or a modified residue");
		remBtn.setToolTipText("Remove the selected amino acid");

		setBorder(BorderFactory.createTitledBorder("Amino acids"));

		// The model keeps this list object, so edits change Settings.codeArrayList directly. If
		// that field later gets a new list, this panel keeps editing the old one.
		model.setAminoAcids(Settings.codeArrayList);

		table = new JTable(model) {
			private static final long serialVersionUID = -2086442131542418925L;

			@Override
			public String getToolTipText(MouseEvent e) {
				java.awt.Point p = e.getPoint();
				// JTable.getValueAt takes view indices, so the tooltip shows the cell under the
				// mouse even when the rows are sorted.
				return String.valueOf(getValueAt(rowAtPoint(p), columnAtPoint(p)));
			}
		};
		// Commits a pending cell edit when the table loses focus, so values typed before pressing
		// a button reach the model.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// The view order can differ from the list order, so view rows are converted before the
		// model is touched.
		table.setRowSorter(new TableRowSorter<AminoAcidModel>(model));
		// Each column header gets its own tooltip from TableToolTipHeader.
		table.setTableHeader(new TableToolTipHeader(table.getColumnModel()));

		addBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Modal, so setVisible blocks until the dialog closes. A null amino acid means
				// cancel; either way the dialog closes and takes its listener off the panel.
				final AddDialog addDialog = new AddDialog();
				addDialog.setModal(true);
				addDialog.addButtonListener(new ButtonListener() {
					public void buttonEventOccurred(ButtonEvent event) {
						if (event.getAminoAcid() != null) {
							// The row is added at the end of the list; with sorting on, the table
							// may show it elsewhere.
							model.addAminoAcid(event.getAminoAcid());
						}
						// Passes the anonymous listener itself, which is the entry close takes off
						// the list.
						addDialog.close(this);
					}
				});
				addDialog.setVisible(true);
			}
		});

		remBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// getSelectedRow is a view index and -1 without a selection. With several rows
				// selected, only the first is removed.
				if (table.getSelectedRow() >= 0) {
					model.removeAminoAcid(table.convertRowIndexToModel(table.getSelectedRow()));
				}
			}
		});

		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 2;
		gc.insets = new Insets(10, 10, 10, 10);
		add(new JScrollPane(table), gc);
		gc.anchor = GridBagConstraints.LINE_END;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.NONE;
		gc.gridy = 1;
		gc.weighty = 0;
		add(addBtn, gc);
		gc.anchor = GridBagConstraints.LINE_START;
		gc.gridx = 1;
		add(remBtn, gc);
	}

	public String getTitle() {
		return "Amino acids";
	}

	/**
	 * Checks an amino acid before it goes into the list: a name, a code of one character that no
	 * other row uses (rowIndex is the row being edited, -1 for a new one), and a composition of
	 * known elements with at most one '-'. Shows the reason and returns false when one fails.
	 */
	private boolean isAcceptable(Aminoacid aminoAcid, int rowIndex, String action) {
		String error = null;
		// The callers trim the name and strip spaces from the composition, so blank input ends up
		// empty here.
		if (aminoAcid.getName().isEmpty() || aminoAcid.getElementCode().isEmpty()) {
			error = "empty field!";
		} else if (model.codeExists(aminoAcid.getCode(), rowIndex)) {
			error = "Code " + aminoAcid.getCode() + " already exists.";
		} else if (aminoAcid.getMass() == 1) {
			// getMass returns 1 for an unknown element and 2 for more than one "-"; both are
			// error markers, not masses.
			error = "Contains unknown Element.";
		} else if (aminoAcid.getMass() == 2) {
			error = "Only one \"-\" allowed.";
		}
		if (error != null) {
			MessageWindow.showMessageDialog("Error " + action + " amino acid. " + error, "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private class TableToolTipHeader extends JTableHeader {
		private static final long serialVersionUID = 1L;

		public TableToolTipHeader(TableColumnModel model) {
			super(model);
		}

		public String getToolTipText(MouseEvent e) {
			// columnAtPoint gives -1 outside any column, which falls to null: no tooltip.
			switch (columnAtPoint(e.getPoint())) {
			case 0: return "Name of the amino acid or residue";
			case 1: return "Single letter code used in sequences and modifications";
			case 2: return "Elemental composition of the residue";
			case 3: return "Monoisotopic mass of the residue";
			default: return null;
			}
		}
	}

	/**
	 * A table model over the list of amino acids. It sends change events itself to the listeners it
	 * keeps.
	 */
	private class AminoAcidModel implements TableModel {
		private ArrayList<Aminoacid> aminoAcids = new ArrayList<Aminoacid>();
		private ArrayList<TableModelListener> listeners = new ArrayList<TableModelListener>();

		/**
		 * Keeps the caller's list, not a copy.
		 */
		private void setAminoAcids(ArrayList<Aminoacid> aminoAcids) {
			this.aminoAcids = aminoAcids;
			// A full-table event, since the whole list may differ.
			fireTableChanged(new TableModelEvent(this));
		}

		private ArrayList<Aminoacid> getAminoAcids() {
			return aminoAcids;
		}

		private void addAminoAcid(Aminoacid aminoAcid) {
			// The size before adding is the new row's index: with 26 rows, the new row is 26.
			int index = aminoAcids.size();
			aminoAcids.add(aminoAcid);
			fireTableChanged(new TableModelEvent(this, index, index, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
		}

		private void removeAminoAcid(int rowIndex) {
			if (rowIndex >= 0) {
				aminoAcids.remove(rowIndex);
				fireTableChanged(new TableModelEvent(this));
			}
		}

		/**
		 * Whether a row other than rowIndex has this code.
		 */
		private boolean codeExists(char code, int rowIndex) {
			for (int i = 0; i < aminoAcids.size(); i++) {
				if (i != rowIndex && aminoAcids.get(i).getCode() == code) {
					return true;
				}
			}
			return false;
		}

		private void fireTableChanged(TableModelEvent e) {
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).tableChanged(e);
			}
		}

		public int getColumnCount() {
			// getColumnName, getValueAt, getColumnClass and the header tooltips all use this order
			// of four columns.
			return 4;
		}

		public int getRowCount() {
			return aminoAcids.size();
		}

		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Name";
			case 1: return "Code";
			case 2: return "Composition";
			case 3: return "Mass";
			default: return null;
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Aminoacid aminoAcid = aminoAcids.get(rowIndex);
			switch (columnIndex) {
			case 0: return aminoAcid.getName();
			case 1: return String.valueOf(aminoAcid.getCode());
			case 2: return aminoAcid.getElementCode();
			// getRealMass rather than getMass, whose values 1 and 2 isAcceptable treats as error
			// markers.
			case 3: return aminoAcid.getRealMass();
			default: return null;
			}
		}

		public Class<?> getColumnClass(int columnIndex) {
			switch (columnIndex) {
			// Double lets the sorter order masses as numbers instead of as text.
			case 3: return Double.class;
			default: return String.class;
			}
		}

		public void addTableModelListener(TableModelListener l) {
			listeners.add(l);
		}

		public void removeTableModelListener(TableModelListener l) {
			listeners.remove(l);
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The mass follows from the composition, so it is the one column that cannot be edited.
			return columnIndex != 3;
		}

		/**
		 * Rebuilds the amino acid from its name, code and composition with the edited value. The
		 * new one is stored only when it passes isAcceptable; otherwise the row keeps its old values.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			Aminoacid aminoAcid = aminoAcids.get(rowIndex);
			String name = aminoAcid.getName();
			String code = String.valueOf(aminoAcid.getCode());
			String elementCode = aminoAcid.getElementCode();
			// Every edited value is trimmed, and spaces are removed from a composition: "C5 H9 N
			// O" becomes "C5H9NO".
			String value = aValue.toString().trim();
			switch (columnIndex) {
			case 0: name = value; break;
			case 1: code = value; break;
			case 2: elementCode = value.replaceAll(" ", ""); break;
			}
			// A code like "AB" or "" is refused before the amino acid is built, since only one
			// character would be kept.
			if (code.length() != 1) {
				MessageWindow.showMessageDialog("Error changing amino acid. The code has to be one character.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A new amino acid is built so the mass is recomputed, and the old row stays untouched
			// when the check fails.
			Aminoacid changed = new Aminoacid(name, code.charAt(0), elementCode);
			if (isAcceptable(changed, rowIndex, "changing")) {
				aminoAcids.set(rowIndex, changed);
				// The mass column follows the composition.
				fireTableChanged(new TableModelEvent(this, rowIndex));
			}
		}
	}

	/**
	 * Modal form for a new amino acid. Its listeners live in the panel's listener list.
	 */
	private class AddDialog extends JDialog {
		private static final long serialVersionUID = -7046606361930862745L;
		private JTextField nameField = new JTextField(10);
		private JTextField codeField = new JTextField(10);
		private JTextField compositionField = new JTextField(10);

		private AddDialog() {
			setTitle("Add amino acid");
			Dimension size = new Dimension(300, 230);
			setSize(size);
			setMinimumSize(size);
			final JButton addBtn = new JButton("Add");
			final JButton cancelBtn = new JButton("Cancel");
			nameField.setToolTipText("Name of the amino acid or residue");
			codeField.setToolTipText("Single letter code used in sequences and modifications");
			compositionField.setToolTipText("Elemental composition of the residue, e.g. C5H9NO2S");
			addBtn.setToolTipText("Add this amino acid");

			// A form that fails isAcceptable stays open with its values.
			addBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String code = codeField.getText().trim();
					if (code.length() != 1) {
						MessageWindow.showMessageDialog("Error creating amino acid. The code has to be one character.", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					Aminoacid aminoAcid = new Aminoacid(nameField.getText().trim(), code.charAt(0), compositionField.getText().replaceAll(" ", ""));
					if (isAcceptable(aminoAcid, -1, "creating")) {
						// Goes to the panel's listener, which adds the amino acid and closes the
						// dialog.
						fireButtonEvent(new ButtonEvent(addBtn, aminoAcid));
					}
				}
			});
			cancelBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A null amino acid means cancel.
					fireButtonEvent(new ButtonEvent(cancelBtn, null));
				}
			});

			Container c = getContentPane();
			setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.LINE_END;
			gc.weightx = 1;
			gc.weighty = 1;
			gc.insets = new Insets(10, 10, 10, 10);
			gc.gridx = 0;
			gc.gridy = 0; c.add(new JLabel("Name"), gc);
			gc.gridy = 1; c.add(new JLabel("Code"), gc);
			gc.gridy = 2; c.add(new JLabel("Composition"), gc);
			gc.gridy = 3; c.add(addBtn, gc);
			gc.anchor = GridBagConstraints.LINE_START;
			gc.gridx = 1;
			gc.gridy = 0; c.add(nameField, gc);
			gc.gridy = 1; c.add(codeField, gc);
			gc.gridy = 2; c.add(compositionField, gc);
			gc.gridy = 3; c.add(cancelBtn, gc);
		}

		/**
		 * Takes the listener off the panel first, so a later dialog does not also call it.
		 */
		private void close(ButtonListener listener) {
			listenerList.remove(ButtonListener.class, listener);
			dispose();
		}

		private void addButtonListener(ButtonListener listener) {
			// JDialog has no listenerList field, so this is the enclosing panel's list.
			listenerList.add(ButtonListener.class, listener);
		}
	}

	/**
	 * The listener list holds pairs of class and listener, hence the step of 2.
	 */
	private void fireButtonEvent(ButtonEvent event) {
		Object[] listeners = listenerList.getListenerList();
		// Runs forward, so listeners are called in the order they were added.
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == ButtonListener.class) {
				((ButtonListener) listeners[i + 1]).buttonEventOccurred(event);
			}
		}
	}

	/**
	 * Carries the amino acid of the add dialog; null stands for cancel.
	 */
	private class ButtonEvent extends EventObject {
		private static final long serialVersionUID = 4606330941557331187L;
		private Aminoacid aminoAcid;

		public Aminoacid getAminoAcid() {
			return aminoAcid;
		}

		private ButtonEvent(JButton source, Aminoacid aminoAcid) {
			super(source);
			this.aminoAcid = aminoAcid;
		}
	}

	private interface ButtonListener extends EventListener {
		void buttonEventOccurred(ButtonEvent event);
	}
}
