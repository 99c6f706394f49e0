package GUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The row of buttons under the settings tabs: "Quick Set up", "Load" and "Save" on the left, "OK"
 * and "Cancel" on the right. A click is passed on to every ButtonListener as a ButtonEvent whose
 * source is the label of the button, so listeners compare it with the labels above.
 */
class ButtonPanel extends JPanel {

	private static final long serialVersionUID = -2730150923525431467L;

	public ButtonPanel() {
		// Each label is also the event source listeners compare, so a label and its comparisons
		// must change together.
		JButton quickSetupBtn = createButton("Quick Set up", "Choose the main settings step by step");
		JButton loadBtn = createButton("Load", "Load settings from a file");
		JButton saveBtn = createButton("Save", "Save these settings to a file");
		JButton okBtn = createButton("OK", "Use these settings and close");
		JButton cancelBtn = createButton("Cancel", "Close without using these settings");

		setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(10, 10, 10, 10);
		gc.gridy = 0;
		gc.gridx = 0;
		add(quickSetupBtn, gc);
		// Columns 0 to 2 hold the left buttons, 3 the glue, 4 OK and 5 Cancel.
		gc.gridx++;
		add(loadBtn, gc);
		gc.gridx++;
		add(saveBtn, gc);
		// The glue takes the spare width, which pushes OK and Cancel to the right edge.
		gc.gridx++;
		gc.weightx = 1.0;
		gc.fill = GridBagConstraints.HORIZONTAL;
		add(Box.createGlue(), gc);
		gc.weightx = 0.0;
		gc.fill = GridBagConstraints.NONE;
		gc.gridx++;
		add(okBtn, gc);
		gc.gridx++;
		add(cancelBtn, gc);
	}

	/**
	 * A button that fires a ButtonEvent carrying its label.
	 */
	private JButton createButton(final String label, String toolTip) {
		JButton button = new JButton(label);
		button.setToolTipText(toolTip);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The event carries the label string, not the button.
				fireButtonEvent(new ButtonEvent(label));
			}
		});
		return button;
	}

	public void addButtonListener(ButtonListener listener) {
		listenerList.add(ButtonListener.class, listener);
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
	 * A click on one of the buttons; the source is the button's label, e.g. "OK".
	 */
	static class ButtonEvent extends EventObject {

		private static final long serialVersionUID = 3185460321867358745L;

		private ButtonEvent(String label) {
			// EventObject throws IllegalArgumentException on a null source, so every event needs a
			// label.
			super(label);
		}
	}

	interface ButtonListener extends EventListener {

		void buttonEventOccurred(ButtonEvent event);
	}
}
