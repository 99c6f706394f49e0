/*
 * Opens result archives in the viewer, MainFrame, and inspects it through its tables and, by
 * reflection, through its private fields. One test converts an old-format result and walks every
 * candidate, another hides and shows a column from the header menu, and a third saves a note and
 * closes the viewer. Each needs a display and disposes the windows it opened.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import Central.PrintIon;
import Central.Result;

import FileHandler.ResultArchives;
import FileHandler.SettingsHandler;

import Main.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListenerProxy;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result viewer as `<jar> result.hrm` opens it, on the old format of a result written by the
 * analysis.
 */
class ViewerTest {

	@TempDir
	Path dir;

	/**
	 * Opening through MainMeroXWindow loads the archive's settings, so the standard ones are
	 * restored after the class.
	 */
	@AfterAll
	static void standardSettings() {
		SettingsHandler.loadStandardSettings();
	}

	@Test
	void anOldResultIsConvertedAndItsCandidatesShowTheirLabelledSpectra() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the viewer needs a display");
		// Builds an old-format result from a fresh analysis in the temporary folder, which the
		// viewer then converts to old.zhrm.
		Path hrm = ResultArchives.oldFormat(ResultArchives.analysis(dir), dir, "old", "4372.0;95.0");
		MainFrame viewer = openedFrom(hrm);
		try {
			assertTrue(viewer.getTitle().endsWith(dir.resolve("old.zhrm").toString()), viewer.getTitle());
			// Tables are told apart by their column counts: 22 for the candidates, 4 for the link
			// positions.
			JTable candidates = table(viewer, 22);
			JTable linkPositions = table(viewer, 4);
			assertEquals(ResultArchives.LINKS.length, (int) onEdt(candidates::getRowCount));
			for (int row = 0; row < ResultArchives.LINKS.length; row++) {
				final int r = row;
				onEdt(() -> {
					candidates.setRowSelectionInterval(r, r);
					return null;
				});
				String scan = onEdt(() -> (String) candidates.getValueAt(r, 18));
				// the retention time of the old table
				assertEquals(String.valueOf(600 + 60 * (Integer.parseInt(scan) - 100)), onEdt(() -> candidates.getValueAt(r, 19)));
				// Selecting a row shows that candidate in the details panel, which is read by
				// reflection.
				Result result = onEdt(() -> ((MainFrame.DetailsPanel) field(viewer, "detailsPanel")).getResult());
				assertEquals(result.getLinkPosition().size(), (int) onEdt(linkPositions::getRowCount), scan);
				int labelled = 0;
				// An ion whose type is a space has no label, so only the others are counted.
				for (Object ion : (List<?>) field(field(viewer, "zeichenPanel"), "printIon")) {
					labelled += ((PrintIon) ion).getType() != ' ' ? 1 : 0;
				}
				assertTrue(labelled > 10, scan + ": " + labelled + " labelled peaks");
			}
		} finally {
			disposeAll();
		}
	}

	/**
	 * The header menu of the cross-link table hides its last column and shows it again.
	 */
	@Test
	void theLastColumnIsHiddenAndShownFromTheHeaderMenu() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the viewer needs a display");
		MainFrame viewer = openedFrom(ResultArchives.analysis(dir));
		try {
			JTable candidates = table(viewer, 22);
			TableColumn column = onEdt(() -> candidates.getColumn("Sel."));
			int width = onEdt(column::getPreferredWidth);
			int minimum = onEdt(column::getMinWidth);
			// Takes the "Sel." item from the table's private header menu.
			JMenuItem sel = onEdt(() -> Arrays.stream(((JPopupMenu) field(field(viewer, "candidatePanel"), "headerMenu"))
					.getComponents()).map(JMenuItem.class::cast).filter(item -> item.getText().equals("Sel.")).findFirst().get());
			onEdt(() -> {
				sel.doClick();
				return null;
			});
			// The column is hidden by a preferred width of 0, and the second click must bring back
			// both widths.
			assertEquals(0, (int) onEdt(column::getPreferredWidth));
			onEdt(() -> {
				sel.doClick();
				return null;
			});
			assertEquals(width, (int) onEdt(column::getPreferredWidth));
			assertEquals(minimum, (int) onEdt(column::getMinWidth));
		} finally {
			disposeAll();
		}
	}

	/**
	 * A click on the fragmentation view before any candidate, a Misc note with a semicolon as it
	 * is saved, and closing the viewer, which takes its save shortcuts off the other windows.
	 */
	@Test
	void aMiscNoteIsSavedWholeAndAClosedViewerLeavesNoShortcuts() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the viewer needs a display");
		Path zhrm = ResultArchives.analysis(dir);
		// The number of viewer key listeners on the Toolkit before this viewer exists.
		long shortcuts = onEdt(ViewerTest::shortcutListeners);
		MainFrame viewer = onEdt(() -> new MainFrame(zhrm.toFile()));
		try {
			onEdt(() -> {
				viewer.setSize(1100, 700);
				viewer.setVisible(true);
				// Calls the fragment view's mouse listeners directly at (50, 50) before any
				// candidate is shown, and the test passes if none of them throws.
				JPanel fragments = (JPanel) field(field(viewer, "detailsPanel"), "fragmentView");
				for (MouseListener listener : fragments.getMouseListeners()) {
					listener.mouseClicked(new MouseEvent(fragments, MouseEvent.MOUSE_CLICKED, 0, 0, 50, 50, 1, false));
				}
				return null;
			});
			JTable candidates = table(viewer, 22);
			onEdt(() -> {
				candidates.setValueAt("seen twice; K4 or K6", 0, 20);
				return null;
			});
			assertEquals("seen twice; K4 or K6", onEdt(() -> candidates.getValueAt(0, 20)));
			// The note must come back whole, semicolon included, after the result is written with
			// toEntry and read with parseResult.
			Result result = ((List<?>) field(field(field(viewer, "candidatePanel"), "model"), "candArrayList"))
					.stream().map(Result.class::cast).filter(r -> r.getMisc().startsWith("seen")).findFirst().get();
			assertEquals(result.getMisc(), Result.parseResult(result.toEntry()).getMisc());
		} finally {
			onEdt(() -> {
				viewer.dispose();
				return null;
			});
		}
		// Closing the viewer must remove the listeners it registered, leaving the count as it was.
		assertEquals(shortcuts, (long) onEdt(ViewerTest::shortcutListeners));
	}

	/**
	 * The viewer that `<jar> file -l -e` opens, with no update check at its start.
	 */
	private static MainFrame openedFrom(Path file) throws Exception {
		// Turns off the update check at start, so that opening makes no network request.
		Settings.updateIni("UPDATE", "FALSE");
		MainMeroXWindow.main(new String[] { file.toString(), "-l", "-e" });
		MainFrame frame = null;
		// Tries up to 300 times with a 100 ms pause, so about 30 seconds before the assertion
		// fails.
		for (int i = 0; i < 300 && frame == null; i++) {
			frame = onEdt(() -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof MainFrame && window.isShowing()) {
						return (MainFrame) window;
					}
				}
				return null;
			});
			Thread.sleep(100);
		}
		assertNotNull(frame, "no viewer opened");
		return frame;
	}

	private static void disposeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	/**
	 * The viewers' key listeners registered on the Toolkit.
	 */
	private static long shortcutListeners() {
		// Listeners registered with an event mask come back wrapped in AWTEventListenerProxy. The
		// name prefix matches MainFrame and its nested and anonymous classes.
		return Arrays.stream(Toolkit.getDefaultToolkit().getAWTEventListeners())
				.filter(l -> ((AWTEventListenerProxy) l).getListener().getClass().getName().startsWith(MainFrame.class.getName()))
				.count();
	}

	/**
	 * The table of the frame with the given number of columns.
	 */
	private static JTable table(Container container, int columns) throws Exception {
		// Breadth-first, so the shallowest table with that column count wins; it returns null when
		// there is none.
		return onEdt(() -> {
			List<Component> components = new ArrayList<Component>();
			components.add(container);
			for (int i = 0; i < components.size(); i++) {
				Component component = components.get(i);
				if (component instanceof JTable && ((JTable) component).getColumnCount() == columns) {
					return (JTable) component;
				}
				if (component instanceof Container) {
					for (Component child : ((Container) component).getComponents()) {
						components.add(child);
					}
				}
			}
			return null;
		});
	}

	/**
	 * Reads only a field declared by the object's own class, not an inherited one.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private interface Call<T> {
		T call() throws Exception;
	}

	/**
	 * Unlike the helper in SettingsFrameTest, this one rethrows the original exception, so a
	 * failing step shows its own exception type.
	 */
	private static <T> T onEdt(Call<T> call) throws Exception {
		List<T> value = new ArrayList<T>();
		List<Exception> error = new ArrayList<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				value.add(call.call());
			} catch (Exception e) {
				error.add(e);
			}
		});
		if (!error.isEmpty()) {
			throw error.get(0);
		}
		return value.get(0);
	}
}
