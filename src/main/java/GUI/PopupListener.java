package GUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows a popup menu where the mouse is. Checks both press and release because platforms differ
 * in which one is the popup trigger.
 */
class PopupListener extends MouseAdapter{
	private JPopupMenu popupMenu;

	PopupListener(JPopupMenu popup){
		popupMenu = popup;
	}
	public void mousePressed(MouseEvent me){
		showPopup(me);
	}
	public void mouseReleased(MouseEvent me){
		showPopup(me);
	}
	private void showPopup(MouseEvent me){
		if(me.isPopupTrigger()){
			popupMenu.show(me.getComponent(), me.getX(), me.getY());
		}
	}	
}
