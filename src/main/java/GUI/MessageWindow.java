package GUI;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tells the user about a message or an error. Every message is written to the error stream; where
 * a display exists it is shown in a dialog as well. A dialog asked for from a worker thread is
 * shown on the event thread without stopping the worker, so an analysis goes on.
 */
public class MessageWindow {

	/**
	 * Shows a message of the given JOptionPane message type under the given title.
	 */
	public static void showMessageDialog(String message, String title, int messageType) {
		// The message is printed before the headless check, so it is kept even where no dialog can
		// be shown.
		System.err.println(title + ": " + message);
		// Without a display, JOptionPane would throw HeadlessException.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		Runnable dialog = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message, title, messageType);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			// On the event thread the modal dialog blocks the caller until it is closed. From
			// other threads the caller goes on at once.
			dialog.run();
		} else {
			SwingUtilities.invokeLater(dialog);
		}
	}

	/**
	 * Shows the message with the exception that caused it, whose stack trace goes to the error
	 * stream.
	 */
	public static void showErrorDialog(String message, Exception e) {
		e.printStackTrace();
		showMessageDialog(message + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
	}
}
