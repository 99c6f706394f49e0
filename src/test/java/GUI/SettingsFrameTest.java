/*
 * Tests the settings editor by working its own components from the test thread. Each test points
 * the editor's standard settings at a file in a temporary folder, opens an editor on that file,
 * changes values, and then checks the saved file, the settings in Settings, or a second editor.
 * Plain component work runs through onEdt, which blocks until the event thread has run it. A click
 * that opens a modal dialog is queued with invokeLater instead, because the click does not return
 * until the dialog closes; the test thread then polls with waitForWindow and answers the dialog.
 * The package-private helpers are also imported by the other GUI tests.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import FileHandler.SettingsHandler;
import Main.Settings;

/**
 * Drives the settings editor through its own components, as a user would. Modal dialogs (file
 * choosers, the wizard and its question, error messages) are answered from the test thread.
 */
class SettingsFrameTest {

	/**
	 * Runs after every test, failed ones included, so that a window left open cannot catch the
	 * next test's searches over Window.getWindows().
	 */
	@AfterEach
	void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
		// Tests change the settings held in Settings (by loading, by the wizard, or by OK), so the
		// standard ones are restored for the next test.
		SettingsHandler.loadStandardSettings();
	}

	/**
	 * Changes one value on each tab, either in a table cell or in a text field found by part of
	 * its tool tip, and confirms with OK. A second editor built from the same file must then show
	 * every value.
	 */
	@Test
	void aValueChangedOnEveryTabComesBackFromTheSavedFile(@TempDir File dir) throws Exception {
		String file = new File(dir, "properties.mxf").getPath();
		SettingsFrame.setStandardSettings(file);
		SettingsFrame frame = open(file);
		onEdt(() -> {
			editCell(table(frame, AminoAcidPanel.class), 0, 2, "C2H3NO2");
			field(frame, "Set the minimum length").setText("7");
			editCell(table(frame, StaticModPanel.class), 0, 1, "U");
			editCell(table(frame, ModificationPanel.class), 0, 2, "1");
			field(frame, "Enter the name of the used cross linker").setText("DSSO");
			field(frame, "Mass accuracy of precursor").setText("3.5");
			field(frame, "at least this score").setText("20.0");
			field(frame, "Number of decimals of precursor").setText("5");
			button(frame, "OK").doClick();
		});
		// OK both writes the settings and closes the frame, and a disposed frame is no longer
		// displayable.
		assertFalse(frame.isDisplayable());

		SettingsFrame reopened = open(file);
		assertEquals("C2H3NO2", onEdt(() -> table(reopened, AminoAcidPanel.class).getValueAt(0, 2)));
		assertEquals("7", text(reopened, "Set the minimum length"));
		assertEquals("U", onEdt(() -> table(reopened, StaticModPanel.class).getValueAt(0, 1).toString()));
		// The modification table hands back an Integer here, so the typed text "1" returns as the
		// number 1 and not as a string.
		assertEquals(1, onEdt(() -> table(reopened, ModificationPanel.class).getValueAt(0, 2)));
		assertEquals("DSSO", text(reopened, "Enter the name of the used cross linker"));
		assertEquals("3.5", text(reopened, "Mass accuracy of precursor"));
		assertEquals("20.0", text(reopened, "at least this score"));
		assertEquals("5", text(reopened, "Number of decimals of precursor"));
	}

	/**
	 * Save asks for a file, adds .mxf to a name typed without it, keeps the editor open and does
	 * not write the standard file. Load replaces the editor with a new one that shows the loaded
	 * value.
	 */
	@Test
	void saveAddsTheExtensionAndLoadShowsTheChosenFile(@TempDir File dir) throws Exception {
		File standard = new File(dir, "properties.mxf");
		SettingsFrame.setStandardSettings(standard.getPath());
		SettingsFrame frame = open(standard.getPath());
		onEdt(() -> field(frame, "Set the minimum length").setText("9"));

		// This click is queued because the chooser it opens is modal, and a blocking onEdt call
		// would wait until the chooser closed.
		SwingUtilities.invokeLater(() -> button(frame, "Save").doClick());
		chooseFile(new File(dir, "edited"));
		File saved = new File(dir, "edited.mxf");
		// The file is written only after the chooser has closed, so the test polls for it.
		waitFor(() -> saved.exists());
		assertTrue(frame.isDisplayable());
		assertFalse(standard.exists());

		SwingUtilities.invokeLater(() -> button(frame, "Load").doClick());
		chooseFile(saved);
		// The loaded settings appear in a new SettingsFrame, so the search leaves out the old
		// frame, which must by then be disposed.
		Window loaded = waitForWindow(w -> w instanceof SettingsFrame && w != frame);
		assertFalse(frame.isDisplayable());
		assertEquals("9", text((Container) loaded, "Set the minimum length"));
	}

	@Test
	void refusedEntriesLeaveTheirSettingsAsTheyWere(@TempDir File dir) throws Exception {
		String file = new File(dir, "properties.mxf").getPath();
		SettingsFrame.setStandardSettings(file);
		SettingsFrame frame = open(file);
		// Each refused cell shows an error dialog that holds the event thread until it is closed.
		SwingUtilities.invokeLater(() -> {
			// Three entries that the editor refuses, each of which should leave its old value in
			// place.
			editCell(table(frame, AminoAcidPanel.class), 0, 2, "C2H3NOXx");
			editCell(table(frame, ModificationPanel.class), 0, 1, "mm");
			field(frame, "Number of decimals of precursor").setText("five");
			button(frame, "OK").doClick();
		});
		// A message can come twice when the dialog takes the focus from the cell still being edited.
		int[] errors = new int[1];
		// onEdt still runs while an error dialog is open, because a modal dialog keeps pumping
		// events. Each pass closes every Error dialog it finds and counts it, and the polling
		// stops once OK has closed the frame.
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && window instanceof Dialog && "Error".equals(((Dialog) window).getTitle())) {
					window.dispose();
					errors[0]++;
				}
			}
			return !frame.isDisplayable();
		});
		// Only a lower bound is checked, since the number of messages changes with focus changes.
		assertTrue(errors[0] >= 2);

		// The values read back from the file written by OK are the earlier ones: C2H3NO, 'm' and 4
		// decimals.
		Settings.load(file);
		assertEquals("C2H3NO", Settings.codeArrayList.get(0).getElementCode());
		assertEquals('m', Settings.modArrayList.get(0).getTo());
		assertEquals(4, Settings.getDigitsMS());
	}

	@Test
	void theWizardsCrossLinkerIsShownWhenTheEditorReopens(@TempDir File dir) throws Exception {
		String file = new File(dir, "properties.mxf").getPath();
		SettingsFrame.setStandardSettings(file);
		SettingsFrame frame = open(file);

		SwingUtilities.invokeLater(() -> button(frame, "Quick Set up").doClick());
		Window wizard = waitForWindow(w -> w instanceof QuickSetupWizard);
		onEdt(() -> {
			// The cross-linker page is the third one.
			button(wizard, "Next").doClick();
			button(wizard, "Next").doClick();
			components(wizard, JComboBox.class).get(0).setSelectedItem("SDA");
		});
		// Queued, because the wizard's OK opens a modal question first.
		SwingUtilities.invokeLater(() -> button(wizard, "OK").doClick());
		// "Yes": the settings that the wizard replaces are saved to a chosen file first.
		Window question = waitForWindow(w -> w instanceof Dialog && !components((Container) w, JOptionPane.class).isEmpty());
		// Setting the option pane's value answers the question as a click on Yes would.
		onEdt(() -> components(question, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION));
		// The earlier settings are saved as original.ssf, as the check below reads that name back.
		chooseFile(new File(dir, "original"));

		Window reopened = waitForWindow(w -> w instanceof SettingsFrame && w != frame);
		assertFalse(frame.isDisplayable());
		assertEquals("SDA", text((Container) reopened, "Enter the name of the used cross linker"));
		assertEquals("C5H6O", text((Container) reopened, "Elemental composition in the Cross linked"));
		assertEquals("DE}", text((Container) reopened, "Site 2 is reactive"));
		assertEquals("16.0", text((Container) reopened, "Maximum C"));
		// Besides the editor fields, the wizard's values also end up in Settings; here getMaxFalse
		// is 0.
		assertEquals(0, Settings.getMaxFalse());
		// The saved file still holds the standard linker line, so it was written before the
		// wizard's values replaced it.
		assertTrue(Files.readAllLines(new File(dir, "original.ssf").toPath()).contains("CROSSLINKER=DSBU(BuUrBu);C9O3N2H12;K{;KSTY{;26.9"));
		// Removes properties.ssf from the process's working directory, where this flow can leave
		// it.
		new File("properties.ssf").delete();
	}

	@Test
	void addDialogsClosedByTheirWindowAddNothingLaterAndCopiedHeavyFragmentsAreTheirOwn(@TempDir File dir) throws Exception {
		String file = new File(dir, "properties.mxf").getPath();
		SettingsFrame.setStandardSettings(file);
		SettingsFrame frame = open(file);
		Container mods = onEdt(() -> components(frame, StaticModPanel.class).get(0));
		Container sites = onEdt(() -> components(frame, ProteasePanel.class).get(0));
		Container xl = onEdt(() -> components(frame, XLPanel.class).get(0));
		// The linker panel's "+" buttons in component order; plus.get(0) to plus.get(2) match the
		// linker tables at tables.get(2) to tables.get(4).
		List<JButton> plus = onEdt(() -> components(xl, JButton.class).stream().filter(b -> b.getText().equals("+")).collect(Collectors.toList()));
		List<JTable> tables = onEdt(() -> Arrays.asList(table(frame, StaticModPanel.class), table(frame, ProteasePanel.class),
				components(xl, JTable.class).get(0), components(xl, JTable.class).get(1), components(xl, JTable.class).get(2)));
		// Row counts are read on the event thread each time, so before and after can be compared
		// in a single list.
		Callable<List<Integer>> rows = () -> tables.stream().map(JTable::getRowCount).collect(Collectors.toList());
		List<Integer> before = onEdt(rows);
		Consumer<Window> fragment = d -> {
			components(d, JTextField.class).get(0).setText("T");
			components(d, JTextField.class).get(1).setText("H2O");
		};

		// Each add dialog is first closed by its window, which must add nothing, and then filled
		// and added, which must add one row.
		addThrough(button(mods, "Add"), "Add static modification", null);
		addThrough(button(mods, "Add"), "Add static modification", d -> {
			components(d, JComboBox.class).get(0).setSelectedItem("K");
			components(d, JComboBox.class).get(1).setSelectedItem("A");
		});
		addThrough(button(sites, "Add"), "Add Protease site", null);
		addThrough(button(sites, "Add"), "Add Protease site", d -> {
			components(d, JTextField.class).get(0).setText("X?");
			components(d, JTextField.class).get(1).setText("2");
		});
		// the dialog of site 1 of the linker is closed, site 2 gets a fragment
		addThrough(plus.get(0), "Add Modification linker", null);
		// Site 2 of the linker gets fragment T with composition H2O.
		addThrough(plus.get(1), "Add Modification linker", fragment);
		// the heavy fragments copied from the light ones get one more
		onEdt(() -> {
			field(xl, "Composition of the heavy isotopic variant").setText("C9O3N2H4D8");
			// Copy from Light fills the heavy table from the light fragments, which at this point
			// means one row over the count of the first linker table.
			button(xl, "Copy from Light").doClick();
		});
		addThrough(plus.get(2), "Add Modification linker", fragment);

		// Traced through the steps: static modifications and sites each gain one row, the first
		// linker table is unchanged, and the second gains one. The heavy table ends one row over
		// the first linker table, so the row added after the copy went to the heavy list alone.
		assertEquals(Arrays.asList(before.get(0) + 1, before.get(1) + 1, before.get(2), before.get(3) + 1, before.get(2) + 1), onEdt(rows));
		// the static modifications C to B and K to A sort as a header click sorts them
		onEdt(() -> tables.get(0).getRowSorter().toggleSortOrder(1));
		// After an ascending sort on the target column, the row with target A comes before the row
		// with target B.
		assertEquals("A", onEdt(() -> tables.get(0).getValueAt(0, 1)));
	}

	/**
	 * Opens the button's add dialog and fills it and presses its Add, or without fill closes it by
	 * its window, as the window's close button does.
	 */
	private static void addThrough(JButton button, String title, Consumer<Window> fill) throws Exception {
		// Queued, because the add dialog is modal.
		SwingUtilities.invokeLater(button::doClick);
		Window dialog = waitForWindow(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
		onEdt(() -> {
			if (fill == null) {
				// A WINDOW_CLOSING event goes through the dialog's own close handling, as the
				// title-bar button does, which dispose would skip.
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			} else {
				fill.accept(dialog);
				button((Container) dialog, "Add").doClick();
			}
		});
		// Waits until the dialog is gone, so the row counts that follow see the result of this
		// step.
		waitFor(() -> !dialog.isShowing());
	}

	// ---- driving the windows ----

	/**
	 * Shows the editor on the file, as the start window does.
	 */
	private static SettingsFrame open(String file) throws Exception {
		return onEdt(() -> {
			SettingsFrame frame = new SettingsFrame(file);
			frame.setVisible(true);
			return frame;
		});
	}

	/**
	 * Blocks until the event thread has run the task. When called on the event thread itself,
	 * invokeAndWait throws an Error.
	 */
	static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/**
	 * The value is passed out through a list, because a lambda cannot assign a local variable. A
	 * checked exception is wrapped in a RuntimeException, which invokeAndWait reports as an
	 * InvocationTargetException.
	 */
	static <T> T onEdt(Callable<T> callable) throws Exception {
		List<T> result = new ArrayList<T>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(callable.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	/**
	 * Searches depth-first with parents before children, so get(0) is the first match in that
	 * order. Swing components are Containers, so the whole tree is searched.
	 */
	static <T extends Component> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(components((Container) component, type));
			}
		}
		return found;
	}

	static JButton button(Container container, String label) {
		for (JButton button : components(container, JButton.class)) {
			if (label.equals(button.getText())) {
				return button;
			}
		}
		// Throws an AssertionError, so a missing label fails the test with that label in its
		// message.
		throw new AssertionError("no button " + label);
	}

	/**
	 * The text field whose tool tip contains the words.
	 */
	private static JTextField field(Container container, String toolTip) {
		for (JTextField field : components(container, JTextField.class)) {
			if (field.getToolTipText() != null && field.getToolTipText().contains(toolTip)) {
				return field;
			}
		}
		throw new AssertionError("no field " + toolTip);
	}

	private static String text(Container container, String toolTip) throws Exception {
		return onEdt(() -> field(container, toolTip).getText());
	}

	/**
	 * Takes the first JTable inside the first panel of the given class.
	 */
	private static JTable table(Container container, Class<? extends Container> panel) {
		return components(components(container, panel).get(0), JTable.class).get(0);
	}

	/**
	 * Types into a cell the way a user does: opens the cell's editor, sets its text, commits it.
	 */
	private static void editCell(JTable table, int row, int column, String text) {
		// editCellAt returns false for a cell that cannot be edited, and that fails the test here.
		assertTrue(table.editCellAt(row, column));
		((JTextField) table.getEditorComponent()).setText(text);
		// Commits the typed text through the table's editor, as the Enter key would, so the
		// editor's checks run.
		table.getCellEditor().stopCellEditing();
	}

	/**
	 * Answers the file chooser that opens next with the file.
	 */
	static void chooseFile(File file) throws Exception {
		// The chooser sits inside a dialog, so the search looks for a window that contains one.
		Window dialog = waitForWindow(w -> !components((Container) w, JFileChooser.class).isEmpty());
		onEdt(() -> {
			JFileChooser chooser = components(dialog, JFileChooser.class).get(0);
			chooser.setSelectedFile(file);
			// approveSelection acts like the chooser's approve button, and with it the dialog
			// closes.
			chooser.approveSelection();
		});
	}

	/**
	 * Returns the first showing window that matches. The match is tested on the event thread and
	 * tried again every 50 ms.
	 */
	static Window waitForWindow(Predicate<Window> predicate) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && predicate.test(window)) {
					found[0] = window;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10000);
	}

	/**
	 * Checks the condition on the event thread about every 50 ms and fails with an AssertionError
	 * once millis have passed. With the default of 10000 ms that gives at most about 200 checks.
	 */
	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
