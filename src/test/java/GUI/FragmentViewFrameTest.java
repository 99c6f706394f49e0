/*
 * Checks that the fragmentation view of a dead-end paints the same pixels twice in a row. It makes
 * an analysis archive and picks its dead-end result. It loads that result's spectrum and matches
 * ions with Core, then opens a FragmentViewFrame on the event thread. It paints the frame's
 * private fragmentView panel twice into 700×700 images and compares them pixel by pixel. It skips
 * when there is no display.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import Central.Core;
import Central.IdentifiedIon;
import Central.Result;

import FileHandler.ResultArchives;
import FileHandler.ResultHandler;
import FileHandler.SettingsHandler;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FragmentViewFrameTest {

	@TempDir
	Path dir;

	@AfterAll
	static void standardSettings() {
		SettingsHandler.loadStandardSettings();
	}

	/**
	 * The fragmentation view of a dead-end with its matched ions looks the same on each paint.
	 */
	@Test
	void aDeadEndIsDrawnTheSameWhenRepainted() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		String zhrm = ResultArchives.analysis(dir).toString();
		ResultHandler.loadSettings(zhrm);
		Result deadEnd = null;
		for (Result result : ResultHandler.loadResult(zhrm)) {
			// A dead-end has "0" as its second peptide; if there are several, the last one wins.
			if (result.getCandidate().getPeptide(false).getSequence().equals("0")) {
				deadEnd = result;
			}
		}
		// Attaches the peaks read from the archive, which Core then matches.
		deadEnd.setSpectrum(ResultHandler.getSpectrum(deadEnd.getSpecID(), zhrm));
		Core core = new Core(deadEnd.getCandidate(), deadEnd.getSpectrum(), 0);
		core.setIonType();
		ArrayList<IdentifiedIon> identified = core.getIons(deadEnd.getBestLinkPos());
		// More than five matches, so the view has ions to draw.
		assertTrue(identified.size() > 5, identified.size() + " ions");

		final Result result = deadEnd;
		// Lets the event-thread lambda hand both pixel arrays back to the test thread.
		final int[][] pixels = new int[2][];
		SwingUtilities.invokeAndWait(() -> {
			FragmentViewFrame frame = new FragmentViewFrame(result, result.getBestLinkPos(), identified);
			try {
				Field field = FragmentViewFrame.class.getDeclaredField("fragmentView");
				field.setAccessible(true);
				JPanel view = (JPanel) field.get(frame);
				// Gives the panel the images' size, so each paint covers the same 700×700 area
				// whatever the frame's layout.
				view.setSize(700, 700);
				for (int i = 0; i < 2; i++) {
					BufferedImage image = new BufferedImage(700, 700, BufferedImage.TYPE_INT_RGB);
					view.paint(image.getGraphics());
					// Row-major ARGB values, 700 × 700 = 490000 ints.
					pixels[i] = image.getRGB(0, 0, 700, 700, null, 0, 700);
				}
			} catch (ReflectiveOperationException e) {
				// The Runnable cannot throw checked exceptions; invokeAndWait passes this on
				// wrapped in an InvocationTargetException.
				throw new IllegalStateException(e);
			} finally {
				// Disposes the frame even when a step fails.
				frame.dispose();
			}
		});
		assertArrayEquals(pixels[0], pixels[1]);
	}
}
