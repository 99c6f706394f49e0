/*
 * Listener interface receiving ResultPairEvents from ResultPairFrame's ResultPairPanel.
 */
package GUI;

import java.util.EventListener;

interface ResultPairListener extends EventListener {
	void resultPairEventOccurred(ResultPairFrame.ResultPairPanel.ResultPairEvent event);
}
