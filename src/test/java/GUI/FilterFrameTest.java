package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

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
		assumeFalse(GraphicsEnvironment.isHeadless(), "the filter dialog needs a display");
		FilterFrame frame = new FilterFrame(null, false, new ArrayList<FilterFrame.CustomFilter>());
		try {
			Constructor<FilterFrame.CustomFilter> constructor = FilterFrame.CustomFilter.class.getDeclaredConstructor(
					FilterFrame.class, int.class, RowFilter.ComparisonType.class, String.class);
			constructor.setAccessible(true);
			// the second peptide of a cross-link, an intrapeptidal link (1) and a dead-end (0)
			Object[][] rows = { { "[GAGKGKGAGAEFR]", "[GAGKGAGAGAEWLNYR]" }, { "[GAGKGKGAGAEFR]", "1" }, { "[TVEKLTGAR]", "0" } };
			DefaultTableModel model = new DefaultTableModel(rows, new Object[] { "Peptide(1)", "Peptide(2)" });
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model);

			sorter.setRowFilter(constructor.newInstance(frame, 1, RowFilter.ComparisonType.EQUAL, "!0").getRowFilter());
			assertEquals(2, sorter.getViewRowCount());
			sorter.setRowFilter(constructor.newInstance(frame, -1, RowFilter.ComparisonType.EQUAL, "!0").getRowFilter());
			assertEquals(2, sorter.getViewRowCount());
		} finally {
			frame.dispose();
		}
	}
}
