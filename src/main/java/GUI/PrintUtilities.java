package GUI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a window or panel on one page. The component is drawn as it is on screen, scaled to
 * fit the printable area of the page and keeping its aspect ratio.
 */
class PrintUtilities implements Printable {

	private Component component;

	private PrintUtilities(Component component) {
		this.component = component;
	}

	/**
	 * Asks for a printer with the platform's print dialog and prints the component there.
	 * Cancelling the dialog prints nothing.
	 */
	static void printComponent(Component component) {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new PrintUtilities(component));
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				MessageWindow.showErrorDialog("Error printing", e);
			}
		}
	}

	/**
	 * Everything goes on the first page; the scale is the smaller of the width and height ratios
	 * of printable area and component.
	 */
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
		// Only page 0 exists; any later index ends the job.
		if (pageIndex > 0) {
			return NO_SUCH_PAGE;
		}
		Graphics2D g2d = (Graphics2D) g;
		// The origin moves to the corner of the printable area before scaling, so the margins stay
		// unscaled.
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		// With a printable area of 468 by 648 points and a component of 936 by 400 pixels, the
		// scale is min(0.5, 1.62) = 0.5.
		double scale = Math.min(pageFormat.getImageableWidth() / component.getWidth(),
				pageFormat.getImageableHeight() / component.getHeight());
		g2d.scale(scale, scale);
		component.printAll(g2d);
		return PAGE_EXISTS;
	}
}
