package GUI;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The window shown at the start while the start window is prepared: the start image (MeroX.png
 * beside this class) in the middle of the screen, without a frame. It shows itself as soon as it
 * is constructed; the caller disposes it.
 */
class SplashScreen extends JWindow {

	private static final long serialVersionUID = -3127450214381093458L;

	SplashScreen() {
		// getResource looks the image up beside this class, in package GUI.
		JLabel picture = new JLabel(new ImageIcon(getClass().getResource("MeroX.png")));
		// The border marks the window's edge also where the image is plain white.
		picture.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		getContentPane().add(picture);
		// The window is sized to the image first, so centring uses the final size.
		pack();
		// null centres the window on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
