package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import Main.Settings;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.Test;

class FilterFrameTest {

	/**
	 * "!" before a value keeps the rows whose column does not hold it, on one column and on all.
	 */
	@Test
	void anExclamationMarkKeepsTheRowsWithoutTheValue() throws Exception {
		// Skipped rather than failed where no display exists.
		assumeFalse(GraphicsEnvironment.isHeadless(), "the filter dialog needs a display");
		FilterFrame frame = new FilterFrame(null, false, new ArrayList<FilterFrame.CustomFilter>());
		try {
			// the second peptide of a cross-link, an intrapeptidal link (1) and a dead-end (0)
			Object[][] rows = { { "[GAGKGKGAGAEFR]", "[GAGKGAGAGAEWLNYR]" }, { "[GAGKGKGAGAEFR]", "1" }, { "[TVEKLTGAR]", "0" } };
			DefaultTableModel model = new DefaultTableModel(rows, new Object[] { "Peptide(1)", "Peptide(2)" });
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model);

			// Only the dead-end row holds "0" in column 1, so it alone is dropped.
			sorter.setRowFilter(filter(frame, 1, RowFilter.ComparisonType.EQUAL, "!0"));
			assertEquals(2, sorter.getViewRowCount());
			// Column -1 tests every column; the dead-end row is still the only one that holds "0".
			sorter.setRowFilter(filter(frame, -1, RowFilter.ComparisonType.EQUAL, "!0"));
			assertEquals(2, sorter.getViewRowCount());
		} finally {
			frame.dispose();
		}
	}

	/**
	 * A charge filter below 1 or above 12 keeps no row, as the viewer's charge column shows them.
	 */
	@Test
	void aChargeBelowOneOrAboveTwelveKeepsNoRow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the filter dialog needs a display");
		FilterFrame frame = new FilterFrame(null, false, new ArrayList<FilterFrame.CustomFilter>());
		try {
			// The charge cells are strings as the viewer shows them: three spaces, the sign, then
			// the charge.
			Object[][] rows = { { 1, 488, 467.913, "   " + Settings.getSign() + 3 }, { 2, 499, 594.833, "   " + Settings.getSign() + 2 } };
			DefaultTableModel model = new DefaultTableModel(rows, new Object[] { "Nr.", "Score", "m/z", "z" });
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model);

			// Every row has charge 2 or 3, and none is expected to pass below 1 or above 12.
			sorter.setRowFilter(filter(frame, 3, RowFilter.ComparisonType.BEFORE, "1"));
			assertEquals(0, sorter.getViewRowCount());
			sorter.setRowFilter(filter(frame, 3, RowFilter.ComparisonType.AFTER, "12"));
			assertEquals(0, sorter.getViewRowCount());
		} finally {
			frame.dispose();
		}
	}

	/**
	 * The row filter of a filter as the Add button makes it.
	 */
	private static RowFilter<Object, Object> filter(FilterFrame frame, int column, RowFilter.ComparisonType type, String value) throws Exception {
		// CustomFilter is an inner class, so its constructor takes the enclosing FilterFrame
		// first; reflection reaches a constructor that is not accessible here.
		Constructor<FilterFrame.CustomFilter> constructor = FilterFrame.CustomFilter.class.getDeclaredConstructor(
				FilterFrame.class, int.class, RowFilter.ComparisonType.class, String.class);
		constructor.setAccessible(true);
		return constructor.newInstance(frame, column, type, value).getRowFilter();
	}
}
