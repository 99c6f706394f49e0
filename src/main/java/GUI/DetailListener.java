package GUI;

import java.util.EventListener;

/**
 * Receives events raised by MainFrame.DetailsPanel when another link position or spectrum type
 * is picked.
 */
interface DetailListener extends EventListener {
	void detailEventOccurred(MainFrame.DetailsPanel.DetailEvent event);
}
