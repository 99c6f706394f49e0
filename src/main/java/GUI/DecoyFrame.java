package GUI;

import Central.Core;
import Central.Decoy;

import Main.Settings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows the decoy analysis of a result: the score distributions of targets and decoys as bars,
 * one pair per score class of the analysis, and the score cut-off of the FDR limit of the
 * settings with the FDR there.
 */
class DecoyFrame extends JFrame {
	private static final long serialVersionUID = -1964447357810432532L;

	DecoyFrame(Decoy decoy) {
		super("Decoy analysis");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().add(new DistributionPanel(decoy));
	}

	/**
	 * Bars of one score class each. Both arrays are read at the same index up to the length of
	 * targets, so decoys needs at least as many classes as targets.
	 */
	private class DistributionPanel extends JPanel {
		private static final long serialVersionUID = 3349862095812478610L;

		private static final int LEFT = 70, RIGHT = 30, TOP = 60, BOTTOM = 60;
		private final Color targetColor = new Color(0, 153, 0);
		private final Color decoyColor = Color.red;

		private int[] targets;
		private int[] decoys;
		private int increment;
		/**
		 * The lowest score with an FDR within the limit of the settings, and the FDR at it.
		 */
		private int scoreCutOff;
		private double fdr;

		private DistributionPanel(Decoy decoy) {
			setBorder(BorderFactory.createTitledBorder("Score distribution of targets and decoys"));
			setBackground(Color.white);
			targets = decoy.getPositives();
			decoys = decoy.getNegatives();
			increment = decoy.getIncrement();
			// The cut-off and its FDR are worked out once, when the frame is built.
			scoreCutOff = decoy.getScore(Settings.getFdrCutOff());
			fdr = decoy.getFDR(scoreCutOff);
		}

		/**
		 * x of a score on the score axis, which spans one increment per class.
		 */
		private int scoreX(double score) {
			// The sum is a double, because score is a double, so the division is not truncated
			// before it is scaled.
			return LEFT + (int) (score / (increment * targets.length) * (getWidth() - LEFT - RIGHT));
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			FontMetrics metrics = g.getFontMetrics();
			int bottom = getHeight() - BOTTOM;
			int height = bottom - TOP;
			// Starting at 1 keeps every later division by max away from zero, even when all counts
			// are 0.
			int max = 1;
			for (int i = 0; i < targets.length; i++) {
				max = Math.max(max, Math.max(targets[i], decoys[i]));
			}

			// Count axis with five steps of whole numbers.
			g.setColor(Color.black);
			g.drawLine(LEFT, TOP, LEFT, bottom);
			// The step is max / 5 rounded up and is at least 1, so the loop ends. For max 23 the
			// step is 5, giving ticks 0, 5, 10, 15 and 20.
			int step = (max + 4) / 5;
			for (int count = 0; count <= max; count += step) {
				int y = bottom - count * height / max;
				g.drawLine(LEFT - 4, y, LEFT, y);
				g.drawString("" + count, LEFT - 8 - metrics.stringWidth("" + count), y + metrics.getAscent() / 2);
			}
			g.drawString("Number of matches", LEFT - 50, TOP - 12);

			// Score axis; every second class boundary is labelled.
			g.drawLine(LEFT, bottom, getWidth() - RIGHT, bottom);
			for (int i = 0; i <= targets.length; i++) {
				int x = scoreX(i * increment);
				g.drawLine(x, bottom, x, bottom + 4);
				if (i % 2 == 0) {
					String label = "" + i * increment;
					g.drawString(label, x - metrics.stringWidth(label) / 2, bottom + 6 + metrics.getAscent());
				}
			}
			g.drawString("Score", (getWidth() - metrics.stringWidth("Score")) / 2, bottom + 12 + 2 * metrics.getAscent());

			// Target bar on the left half of each class, decoy bar on the right half.
			for (int i = 0; i < targets.length; i++) {
				// The +1 keeps the bar off the class tick line. The class width is split in half
				// between the target and the decoy bar.
				int x = scoreX(i * increment) + 1;
				int width = (scoreX((i + 1) * increment) - x) / 2;
				// Multiplying before dividing keeps the integer arithmetic from rounding small
				// counts down to 0.
				int targetHeight = targets[i] * height / max;
				int decoyHeight = decoys[i] * height / max;
				g.setColor(targetColor);
				g.fillRect(x, bottom - targetHeight, width, targetHeight);
				g.setColor(decoyColor);
				g.fillRect(x + width, bottom - decoyHeight, width, decoyHeight);
			}

			// Legend
			g.setColor(targetColor);
			// The legend is placed from the right edge, so it moves with the panel width.
			g.fillRect(getWidth() - RIGHT - 160, TOP - 40, 10, 10);
			g.setColor(decoyColor);
			g.fillRect(getWidth() - RIGHT - 80, TOP - 40, 10, 10);
			g.setColor(Color.black);
			g.drawString("Targets", getWidth() - RIGHT - 145, TOP - 30);
			g.drawString("Decoys", getWidth() - RIGHT - 65, TOP - 30);

			// Score cut-off
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setColor(Color.blue);
			// Width 2, with dashes 6 on and 4 off.
			g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {6, 4}, 0));
			int x = scoreX(scoreCutOff);
			g2d.drawLine(x, TOP, x, bottom);
			String label = "Score \u2265 " + scoreCutOff + ": FDR " + Core.doubleToString(fdr * 100, 2) + " % (limit "
					+ Core.doubleToString(Settings.getFdrCutOff() * 100, 2) + " %)";
			// Right of the line, or left of it where the panel ends too soon.
			int labelX = x + 6 + metrics.stringWidth(label) < getWidth() - RIGHT ? x + 6 : x - 6 - metrics.stringWidth(label);
			g2d.drawString(label, labelX, TOP + metrics.getAscent());
			g2d.dispose();
		}
	}
}
