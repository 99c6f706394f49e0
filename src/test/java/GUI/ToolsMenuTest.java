/*
 * Checks the calculator item of the tools menu. Typing into its input fields must at once update
 * the result labels next to them, with a molecule's mass for a formula and a peptide's mass with
 * its 1+ to 4+ values for a sequence.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ToolsMenuTest {

	private final ToolsMenu menu = new ToolsMenu();
	private final List<JTextField> fields = new ArrayList<>();
	private final List<JLabel> results = new ArrayList<>();

	/**
	 * The first menu component is a panel. Its text fields in order are the inputs, and its labels
	 * that do not start with "Calculate" are the outputs; index 0 is the formula and index 1 the
	 * peptide.
	 */
	ToolsMenuTest() {
		JPanel item = (JPanel) menu.getMenuComponent(0);
		for (Component c : item.getComponents()) {
			if (c instanceof JTextField) {
				fields.add((JTextField) c);
			} else if (c instanceof JLabel && !((JLabel) c).getText().startsWith("Calculate")) {
				results.add((JLabel) c);
			}
		}
	}

	@Test
	void moleculeMassIsCalculatedAsTheMenuShowsIt() {
		fields.get(0).setText("C9O3N2H12");
		// setText alone updates the label, so the result can be read straight after it on this
		// thread.
		assertEquals("<HTML>Mass = 196.085", results.get(0).getText());
		fields.get(0).setText("C9Xx3");
		assertEquals("Contains unknown Element!", results.get(0).getText());
	}

	@Test
	void peptideMassAndChargesAreCalculatedAsTheMenuShowsThem() {
		fields.get(1).setText("TESTPEPTIDE");
		assertEquals("<HTML>Mass = 1217.53<BR>1+: 1218.537<BR>2+: 609.772<BR>3+: 406.851<BR>4+: 305.39",
				results.get(1).getText());
		fields.get(1).setText("TESTPEPXIDE");
		assertTrue(results.get(1).getText().contains("undefined amino acid"));
	}
}
