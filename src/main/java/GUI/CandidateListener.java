package GUI;

import java.util.EventListener;

/**
 * Receives events raised by MainFrame.CandidatePanel when another candidate is selected.
 */
interface CandidateListener extends EventListener {
	void candidateEventOccurred(MainFrame.CandidatePanel.CandidateEvent event);
}
