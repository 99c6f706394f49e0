package FileHandler;

import Central.Candidate;
import Central.Core;
import Central.IdentifiedIon;
import Central.IonType;
import Central.LinkPositions;
import Central.PrintIon;
import Central.Result;
import Central.Spectrum;
import Central.SpectrumEntry;

import GUI.MessageWindow;
import GUI.SpecLabel;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;

import Sorter.SortIdentifiedIons;
import Sorter.SortPrintIons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.ps.EPSGraphics2D;

/**
 * Writes the annotated spectrum of one result at one of its link positions into an image file,
 * as the viewer shows it: on the left both peptides with the marks of their identified fragment
 * ions, coloured by intensity; on the right the spectrum, its matched peaks in the colours of
 * their ion types and the most intense peaks labelled. The extension of the file picks the
 * format: ".png" is written through ImageIO, ".eps" as Encapsulated PostScript and anything else
 * as Enhanced Metafile. Nothing is shown, so no display is needed.
 */
public class SaveCandidates {

	/**
	 * Height of the image and width of its spectrum part in px.
	 */
	private static final int HEIGHT = 600, SPECTRUM_WIDTH = 1000;
	/**
	 * The peptide part is at least this wide, wider when the sequences need it.
	 */
	private static final int MIN_FRAGMENT_WIDTH = 400;
	/**
	 * Margins in px around the plot area, kept free for the axes and their labels.
	 */
	private static final int LEFT = 70, RIGHT = 30, TOP = 30, BOTTOM = 70;
	/**
	 * Monospaced gives every residue the same width, so the half residue taken from the first
	 * peptide at the link also centres the line on the second peptide's link residue.
	 */
	private static final Font SEQUENCE_FONT = new Font("Monospaced", Font.BOLD, 18);
	private static final Font TEXT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);

	private final Result result;
	private final LinkPositions linkPos;
	private final String file;

	private SpectrumEntry[] peaks;
	private ArrayList<IdentifiedIon> identified;
	private ArrayList<PrintIon> printIon;
	/**
	 * The shown range: 10 m/z beyond the outer peaks, intensity in percent from 0 to 20 % above
	 * the highest peak.
	 */
	private double xmin = 100, xmax = 1800, ymax = 109;

	/**
	 * @param result the result, with its spectrum set
	 * @param linkPos the link position whose fragment ions are drawn
	 * @param file the image file to write
	 */
	public SaveCandidates(Result result, LinkPositions linkPos, String file) {
		this.result = result;
		this.linkPos = linkPos;
		this.file = file;
	}

	/**
	 * Matches the candidate at the link position against the spectrum and writes the image.
	 * Errors in writing are reported through MessageWindow.
	 */
	public void print() {
		Spectrum spec = result.getSpectrum();
		// The same type picks the drawn peaks and is passed to Core, so the matched ions refer to
		// the peaks that are drawn.
		int spectrumType = getSpectrumType();
		switch (spectrumType) {
		case 1:
			peaks = spec.getDeisotoped();
			break;
		case 2:
			peaks = spec.getDeconvoluted();
			break;
		default:
			peaks = spec.getSpectrum();
			break;
		}
		Core core = new Core(result.getCandidate(), spec, spectrumType);
		core.setIonType();
		identified = core.getIons(linkPos);
		// This order sets the line order in peak labels and which fragment mark is drawn over
		// another.
		Collections.sort(identified, new SortIdentifiedIons());
		printIon = getPrintIons();
		// Must run before drawing, as toX and toY read the range it sets.
		setRange();

		int fragmentWidth = getFragmentWidth();
		Dimension size = new Dimension(fragmentWidth + SPECTRUM_WIDTH, HEIGHT);
		File out = new File(file);
		try {
			// Case is ignored, so ".PNG" also writes PNG.
			switch (FileHandler.getExtension(file).toLowerCase()) {
			case "png":
				BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				draw(g, fragmentWidth);
				g.dispose();
				ImageIO.write(image, "png", out);
				break;
			case "eps":
				// a page of the image's size without margins, so the bounding box is the image
				EPSGraphics2D eps = new EPSGraphics2D(out, size);
				Properties properties = new Properties();
				properties.setProperty(EPSGraphics2D.PAGE_SIZE, EPSGraphics2D.CUSTOM_PAGE_SIZE);
				properties.setProperty(EPSGraphics2D.CUSTOM_PAGE_SIZE, size.width + ", " + size.height);
				properties.setProperty(EPSGraphics2D.PAGE_MARGINS, "0, 0, 0, 0");
				// Set before writeVector calls startExport, which begins the file.
				eps.setProperties(properties);
				writeVector(eps, fragmentWidth);
				break;
			default:
				writeVector(new EMFGraphics2D(out, size), fragmentWidth);
				break;
			}
		} catch (IOException e) {
			// Only IOException is reported; other exceptions reach the caller.
			MessageWindow.showErrorDialog("Error writing image " + file, e);
		}
	}

	/**
	 * Writes a vector format. Device independent, FreeHEP takes no measure of the screen, so no
	 * display is needed and every machine writes the same file.
	 */
	private void writeVector(VectorGraphics g, int fragmentWidth) {
		g.setDeviceIndependent(true);
		g.startExport();
		draw(g, fragmentWidth);
		g.endExport();
	}

	/**
	 * The spectrum type the viewer opens with: raw peaks when the settings do not deisotope,
	 * otherwise the type last chosen in the viewer (SPECTRUMTYPE in the ini), raw when none was.
	 * 
	 * @return 0 raw, 1 deisotoped, 2 deconvoluted
	 */
	public static int getSpectrumType() {
		if (!Settings.getDeisotope()) {
			return 0;
		}
		switch (Settings.getProperty("SPECTRUMTYPE")) {
		case "DEISOTOPED":
			return 1;
		case "DECONVOLUTED":
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * One PrintIon per peak, most intense first. Every identified ion measured at a peak's mass
	 * adds its line to the peak's label, which ends with the peak mass; the peak takes the ion
	 * letter while all its ions agree, '0' when they differ and ' ' when none matched.
	 */
	private ArrayList<PrintIon> getPrintIons() {
		ArrayList<PrintIon> list = new ArrayList<PrintIon>();
		for (SpectrumEntry peak : peaks) {
			double x = peak.getMass();
			String boxText = "";
			String lossString = "";
			String modName = "";
			int ionPos = 0;
			int peptide = -1;
			char type = ' ';
			for (IdentifiedIon ion : identified) {
				// An ion belongs to this peak only when its measured mass equals the peak mass
				// exactly; no tolerance is applied here.
				if (x == ion.getMeasured()) {
					if (type == ' ' || type == ion.getIon().getType()) {
						type = ion.getIon().getType();
					} else {
						type = '0';
					}
					boxText += ion.getIon().toBoxString() + '\n';
					// When several ions sit on one peak, the last one in SortIdentifiedIons order
					// supplies ionPos and peptide, while the label keeps one line for each ion.
					ionPos = ion.getIonPos();
					peptide = ion.getPeptide();
					lossString += ion.getIon().getLoss();
					if (ion.getIon().getMod() != null) {
						modName += ion.getIon().getMod().getName();
					}
				}
			}
			// The charge is shown only on a peak no ion matched.
			boxText += Core.doubleToString(x, Settings.getDigitsMSMS()) + (boxText.contains("\n") ? "" : peak.getChargeString());
			// PrintIon holds intensity in percent, so the spectrum code scales SpectrumEntry
			// intensities by 100 but uses a PrintIon's intensity as it is.
			list.add(new PrintIon(x, peak.getRelIntensity() * 100, 0, type, boxText, ionPos, peptide, lossString, modName,
					peak.isNoise()));
		}
		Collections.sort(list, new SortPrintIons());
		return list;
	}

	/**
	 * Fits the view to the peaks; without peaks the viewer's start range stays.
	 */
	private void setRange() {
		if (peaks.length == 0) {
			return;
		}
		double minMass = Double.MAX_VALUE, maxMass = 0, maxIntensity = 0;
		for (SpectrumEntry peak : peaks) {
			minMass = Math.min(minMass, peak.getMass());
			maxMass = Math.max(maxMass, peak.getMass());
			maxIntensity = Math.max(maxIntensity, peak.getRelIntensity() * 100);
		}
		// E.g. peaks from 90 to 1000 m/z give a range of 80 to 1010.
		xmin = minMass - 10;
		xmax = maxMass + 10;
		// With all intensities zero, ymax stays at 109, which keeps toY's divisor above zero. E.g.
		// a highest peak of 100 % gives ymax 120.
		if (maxIntensity > 0) {
			ymax = maxIntensity * 1.2;
		}
	}

	private void draw(Graphics2D g, int fragmentWidth) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// A TYPE_INT_RGB image starts black, so the whole image is painted white first.
		g.setColor(Color.white);
		g.fillRect(0, 0, fragmentWidth + SPECTRUM_WIDTH, HEIGHT);
		// Set before the parts are created so that both inherit it; drawSpectrum derives its fonts
		// from it.
		g.setFont(TEXT_FONT);

		// Each part gets a Graphics with its origin at the part's corner and clipped to it, so
		// both draw in local coordinates.
		Graphics2D fragments = (Graphics2D) g.create(0, 0, fragmentWidth, HEIGHT);
		drawFragments(fragments, fragmentWidth);
		fragments.dispose();

		Graphics2D spectrum = (Graphics2D) g.create(fragmentWidth, 0, SPECTRUM_WIDTH, HEIGHT);
		drawSpectrum(spectrum);
		spectrum.dispose();
	}

	// ------------------------------ spectrum ------------------------------

	private int toX(double mz) {
		// setRange keeps xmax - xmin at 20 or more, so the divisor never reaches zero. E.g. xmin
		// 90, xmax 1010: m/z 550 maps to 70 + 450 = 520.
		return LEFT + (int) Math.round((mz - xmin) * (SPECTRUM_WIDTH - LEFT - RIGHT) / (xmax - xmin));
	}

	private int toY(double intensity) {
		// E.g. ymax 120: 100 % maps to 530 - 417 = 113.
		return HEIGHT - BOTTOM - (int) Math.round(intensity * (HEIGHT - TOP - BOTTOM) / ymax);
	}

	/**
	 * Axes, all peaks in black, the peaks of the spectrum's PrintIons in their ion colours (noise
	 * in grey) and the labels.
	 */
	private void drawSpectrum(Graphics2D g) {
		FontMetrics metrics = g.getFontMetrics();
		g.setColor(Color.black);
		// Rotating by 270° about the start point runs the text upwards from titleY, so titleY lies
		// half a text width below the plot's middle.
		int titleY = (HEIGHT - TOP - BOTTOM + metrics.stringWidth("relative Intensity")) / 2 + TOP;
		Graphics2D rotated = (Graphics2D) g.create();
		rotated.rotate(Math.toRadians(270), LEFT - 50, titleY);
		rotated.drawString("relative Intensity [%]", LEFT - 50, titleY);
		rotated.dispose();
		Font font = g.getFont();
		g.setFont(font.deriveFont(Font.ITALIC));
		g.drawString("m/z", (SPECTRUM_WIDTH - LEFT - RIGHT - metrics.stringWidth("mass m/z")) / 2 + LEFT, HEIGHT - BOTTOM + 50);
		g.setFont(font);
		drawAxes(g);

		g.setFont(font.deriveFont(15f));
		g.setColor(Color.black);
		for (SpectrumEntry peak : peaks) {
			double x = peak.getMass();
			if (x >= xmin && x <= xmax) {
				// Bars are capped at ymax so they stay inside the frame.
				g.drawLine(toX(x), toY(0), toX(x), toY(Math.min(peak.getRelIntensity() * 100, ymax)));
			}
		}
		for (PrintIon ion : printIon) {
			double x = ion.getMass();
			if (x > xmin && x < xmax) {
				g.setColor(ion.isNoise() ? new Color(130, 130, 130) : IonType.getColor(ion));
				g.drawLine(toX(x), toY(0), toX(x), toY(Math.min(ion.getRelIntensity(), ymax)));
			}
		}
		drawLabels(g);
	}

	/**
	 * Frame and ticks. The tick step is the first scale entry that puts at least 50 px (m/z) or 25
	 * px (intensity) between two ticks; nine minor ticks lie between, the middle one longer.
	 */
	private void drawAxes(Graphics2D g) {
		FontMetrics metrics = g.getFontMetrics();
		int base = toY(0);
		g.setColor(Color.black);
		g.drawRect(LEFT, TOP, SPECTRUM_WIDTH - LEFT - RIGHT, HEIGHT - TOP - BOTTOM);

		double[] xScaling = { 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50, 100, 200, 400, 500, 1000 };
		int i = 0;
		double skip;
		do {
			skip = xScaling[i];
			i++;
		} while (toX(skip) - toX(0) < 50 && i < 16);
		// Major ticks start from 0 so they fall on multiples of the step; steps below xmin still
		// place their minor ticks that fall inside the range.
		for (double x = 0; x <= xmax; x = x + skip) {
			if (x >= xmin) {
				String label = Core.doubleToString(x, 4);
				g.drawLine(toX(x), base, toX(x), base + 10);
				g.drawString(label, toX(x) - metrics.stringWidth(label) / 2, base + 26);
			}
			for (int j = 1; j < 10; j++) {
				double minor = x + 0.1 * j * skip;
				if (minor <= xmax && minor >= xmin) {
					g.drawLine(toX(minor), base, toX(minor), base + (j == 5 ? 7 : 5));
				}
			}
		}

		double[] yScaling = { 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.25, 0.5, 1, 2, 5, 10, 20, 25, 50 };
		i = 0;
		do {
			skip = yScaling[i];
			i++;
		} while (toY(0) - toY(skip) < 25 && i < 16);
		for (double y = 0; y <= ymax; y = y + skip) {
			String label = Core.doubleToString(y, 4);
			g.drawLine(LEFT, toY(y), LEFT - 10, toY(y));
			g.drawString(label, LEFT - 15 - metrics.stringWidth(label), toY(y) + 5);
			for (int j = 1; j < 10; j++) {
				double minor = y + 0.1 * j * skip;
				if (minor <= ymax) {
					g.drawLine(LEFT, toY(minor), LEFT - (j == 5 ? 7 : 5), toY(minor));
				}
			}
		}
	}

	/**
	 * Labels the peaks in PrintIon order, i.e. the most intense first. A label is tried at ten
	 * heights above its peak, each first straight above, then to the right, then to the left, and
	 * then in ten rows down from the top of the plot, right and left of the peak. A spot is taken
	 * when the box lies inside the plot, clear of peaks and other labels, and its grey leader line
	 * to the peak tip crosses none of them. Labelling stops after 13 labels or after 13 peaks in a
	 * row without a spot.
	 */
	private void drawLabels(Graphics2D g) {
		FontMetrics metrics = g.getFontMetrics();
		// Every peak bar in range is occupied from the start, so labels never cover a peak; placed
		// labels and their leaders are added as they go.
		ArrayList<Shape> occupied = new ArrayList<Shape>();
		for (SpectrumEntry peak : peaks) {
			double x = peak.getMass();
			if (x >= xmin && x <= xmax) {
				occupied.add(new Line2D.Double(toX(x), toY(0), toX(x), toY(Math.min(peak.getRelIntensity() * 100, ymax))));
			}
		}
		Rectangle plot = new Rectangle(LEFT, TOP, SPECTRUM_WIDTH - LEFT - RIGHT, HEIGHT - TOP - BOTTOM);
		int step = (HEIGHT - TOP - BOTTOM) / 10;
		int labelCount = 0, notLabeled = 0;
		for (PrintIon ion : printIon) {
			double x = ion.getMass();
			if (x >= xmin && x <= xmax) {
				String[] lines = ion.getBoxText().split("\n");
				int width = 0;
				for (String line : lines) {
					width = Math.max(width, metrics.stringWidth(SpecLabel.noStyle(line)));
				}
				// one spare line below the text
				Dimension box = new Dimension(width, (lines.length + 1) * metrics.getHeight());
				int tipX = toX(x), tipY = toY(Math.min(ion.getRelIntensity(), ymax));
				int shift = box.width / 2 + 20;
				Rectangle spot = null;
				for (int j = 0; j < 10 && spot == null; j++) {
					// Each try lifts the box by a tenth of the plot height, 50 px.
					int midY = tipY - box.height / 2 - 20 - j * step;
					spot = findSpot(new int[] { tipX, tipX + shift, tipX - shift }, midY, box, tipX, tipY, shift, plot, occupied);
				}
				for (int j = 0; j < 10 && spot == null; j++) {
					int midY = TOP + 40 + j * step;
					spot = findSpot(new int[] { tipX + shift, tipX - shift }, midY, box, tipX, tipY, shift, plot, occupied);
				}
				if (spot == null) {
					notLabeled++;
				} else {
					// The leader starts 3 px above the peak tip so that it does not touch the
					// peak's own bar, which is among the occupied shapes.
					Line2D leader = new Line2D.Double(tipX, tipY - 3, spot.getCenterX(), spot.getMaxY());
					g.setColor(Color.lightGray);
					g.draw(leader);
					g.setColor(Color.white);
					g.fill(spot);
					g.setColor(Color.black);
					for (int i = 0; i < lines.length; i++) {
						g.drawString(SpecLabel.styleString(lines[i]).getIterator(), spot.x, spot.y + (i + 1) * metrics.getHeight());
					}
					occupied.add(spot);
					occupied.add(leader);
					labelCount++;
					notLabeled = 0;
				}
			}
			// Ions outside the range change neither count.
			if (labelCount > 12 || notLabeled > 12) {
				break;
			}
		}
	}

	/**
	 * The first free box centred at one of the x positions and midY, or null. A spot must lie more
	 * than shift px above the axis.
	 */
	private Rectangle findSpot(int[] midXs, int midY, Dimension box, int tipX, int tipY, int shift, Rectangle plot,
			ArrayList<Shape> occupied) {
		if (midY + shift >= toY(0)) {
			return null;
		}
		for (int midX : midXs) {
			Rectangle spot = new Rectangle(midX - box.width / 2, midY - box.height / 2, box.width, box.height);
			// The leader ends at the middle of the box's bottom edge.
			Line2D leader = new Line2D.Double(tipX, tipY - 3, spot.getCenterX(), spot.getMaxY());
			// labels keep a few px apart
			Rectangle margin = new Rectangle(spot.x - 4, spot.y - 4, spot.width + 8, spot.height + 8);
			boolean free = plot.contains(spot);
			for (int i = 0; i < occupied.size() && free; i++) {
				Shape shape = occupied.get(i);
				// Peak bars and leaders are lines, so besides the box margin the new leader must
				// not cross them; a placed label only has to stay clear of the new leader's path
				// across its bounds.
				if (shape instanceof Line2D) {
					free = !shape.intersects(margin) && !((Line2D) shape).intersectsLine(leader);
				} else {
					free = !shape.intersects(margin) && !leader.intersects(shape.getBounds2D());
				}
			}
			if (free) {
				return spot;
			}
		}
		return null;
	}

	// ------------------------------ peptides ------------------------------

	/**
	 * The peptide part's width: the sequences, shifted so that their link residues line up, plus
	 * 80 px, and at least MIN_FRAGMENT_WIDTH.
	 */
	private int getFragmentWidth() {
		// A throwaway image supplies font metrics before the real image exists, since the image
		// size depends on them; no screen is needed.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics metrics = g.getFontMetrics(SEQUENCE_FONT);
		g.dispose();
		return Math.max(MIN_FRAGMENT_WIDTH, getSequenceWidth(metrics) + 80);
	}

	/**
	 * For a dead end ("0") the second sequence shows the protein string of the second peptide,
	 * linked at its middle.
	 */
	private String getSecondSequence() {
		Candidate cand = result.getCandidate();
		String pep2 = cand.getPeptide(false).getSequence();
		return pep2.equals("0") ? cand.getPeptide(false).getProtein() : pep2;
	}

	private int getSecondLinkPos(String pep2) {
		// E.g. a protein string of 7 letters is linked at index 3.
		return result.getCandidate().getPeptide(false).getSequence().equals("0") ? pep2.length() / 2 : linkPos.getIntPos2();
	}

	/**
	 * Width of the sequences as drawn: an intrapeptidal link ("1") shows the first peptide alone,
	 * otherwise the longer part left of the link plus the longer part right of it.
	 */
	private int getSequenceWidth(FontMetrics metrics) {
		String pep1 = result.getCandidate().getPeptide(true).getSequence();
		String pep2 = getSecondSequence();
		if (pep2.equals("1")) {
			return metrics.stringWidth(pep1);
		}
		int linkPos1 = linkPos.getIntPos1();
		int linkPos2 = getSecondLinkPos(pep2);
		// The link residue counts to the right part. E.g. at equal residue widths, pep1 of 8
		// residues linked at 2 and pep2 of 5 linked at 4 give max(6, 1) + max(2, 4) = 10 residues.
		return Math.max(metrics.stringWidth(pep1.substring(linkPos1)), metrics.stringWidth(pep2.substring(linkPos2)))
				+ Math.max(metrics.stringWidth(pep1.substring(0, linkPos1)), metrics.stringWidth(pep2.substring(0, linkPos2)));
	}

	/**
	 * Both peptides with the cross-linker between them, as the viewer's fragmentation view draws
	 * them: each identified ion without a loss is marked at its cleavage site in the row of its
	 * charge, coloured by its relative intensity; cross-linker fragments ('F') are marked beside
	 * the linker line at the share of the linker mass they carry. An intrapeptidal link is drawn
	 * as a loop below the peptide. A scale of the intensity colours closes the part.
	 */
	private void drawFragments(Graphics2D g, int width) {
		Candidate cand = result.getCandidate();
		String pep1 = cand.getPeptide(true).getSequence();
		String pep2 = getSecondSequence();
		String pep1Letter = cand.getPep1Letter();
		String pep2Letter = cand.getPep2Letter();
		CrossLinker xl = cand.getLinker();
		// isLight picks which variant of the linker masses and fragments is used throughout.
		boolean isLight = xl.isLight();
		// mod1 always belongs to the first peptide
		ArrayList<CrossLinkFragment> mod1 = linkPos.getOneIsOne() ? xl.getModSite1(isLight) : xl.getModSite2(isLight);
		ArrayList<CrossLinkFragment> mod2 = linkPos.getOneIsOne() ? xl.getModSite2(isLight) : xl.getModSite1(isLight);
		double xlMass = xl.getRealMass(isLight);
		int linkPos1 = linkPos.getIntPos1();

		g.setColor(Color.black);
		g.setFont(SEQUENCE_FONT);
		FontMetrics metrics = g.getFontMetrics();
		int textHeight = metrics.getHeight();
		// Without ions maxCharge stays 0, and no charge rows or marks are drawn.
		int maxCharge = 0;
		for (IdentifiedIon ion : identified) {
			maxCharge = Math.max(maxCharge, ion.getIon().getCharge());
		}
		// room for the charge rows above the first sequence and for the sequence itself
		int pep1Top = 10 + (int) ((0.84 * maxCharge + 0.8) * textHeight);
		// E.g. maxCharge 2, text height 24: pep1Top = 10 + 59 = 69 and pep2Top = 600 - 40 - 60 =
		// 500.
		int pep2Top = HEIGHT - (int) (0.84 * maxCharge * textHeight) - 60;
		int boxwidth = getSequenceWidth(metrics);

		if (!pep2.equals("1")) {
			boolean isDeadEnd = cand.getPeptide(false).getSequence().equals("0");
			int linkPos2 = getSecondLinkPos(pep2);
			int linkSite1 = metrics.stringWidth(pep1.substring(0, linkPos1));
			int linkSite2 = metrics.stringWidth(pep2.substring(0, linkPos2));
			int leftBorder = (width - (boxwidth + 10)) / 2;
			for (int i = 1; i <= maxCharge; i++) {
				drawChargeRow(g, i, boxwidth + leftBorder + 20, pep1Top, textHeight);
				// A dead end's second row is a protein string rather than a fragmented peptide, so
				// it gets no charge rows.
				if (!isDeadEnd) {
					drawChargeRow(g, i, boxwidth + leftBorder + 20, pep2Top, textHeight);
				}
			}
			// the sequence whose link residue lies further left is shifted right
			int pep1Pos = leftBorder + Math.max(0, linkSite2 - linkSite1);
			int pep2Pos = leftBorder + Math.max(0, linkSite1 - linkSite2);
			g.drawString(pep1, pep1Pos, pep1Top);
			g.drawString(pep2, pep2Pos, pep2Top);
			g.drawString(pep1Letter, leftBorder - 2 * metrics.stringWidth(pep1Letter), pep1Top);
			g.drawString(pep2Letter, leftBorder - 2 * metrics.stringWidth(pep2Letter), pep2Top);

			// Both sequences are shifted so that their link residues share this x, the centre of
			// the residue.
			int linkSite = Math.max(linkSite1, linkSite2) + leftBorder
					+ metrics.stringWidth(pep1.substring(linkPos1, linkPos1 + 1)) / 2;
			// Linker fragment marks are spread between these two heights, inside the drawn linker
			// line.
			int linkerTop = pep1Top + (int) ((0.5 + 0.6 * maxCharge + 0.4) * textHeight);
			int linkerBottom = pep2Top - (int) ((1.0 + 0.6 * maxCharge + 0.4) * textHeight);
			g.drawLine(linkSite, pep1Top + (int) (0.5 * textHeight), linkSite, pep2Top - (int) (1.1 * textHeight));

			for (IdentifiedIon ion : identified) {
				// only ions without a loss, whose loss text is blank
				if (!ion.getIon().getLoss().trim().isEmpty()) {
					continue;
				}
				g.setColor(intensityToColor(ion.getRelIntensity()));
				int charge = ion.getIon().getCharge();
				if (ion.getIon().getType() == 'F') {
					if (ion.getPeptide() != 1 && ion.getPeptide() != 2) {
						continue;
					}
					// peptide 1's fragments right of the line, measured down from its end,
					// peptide 2's left of it, measured up; one 18 px step outwards per charge
					int side = ion.getPeptide() == 1 ? 1 : -1;
					ArrayList<CrossLinkFragment> mods = ion.getPeptide() == 1 ? mod1 : mod2;
					for (CrossLinkFragment mod : mods) {
						if (mod.getName().equals(ion.getIon().getMod().getName())) {
							// E.g. 300 px between the heights and a fragment with a third of the
							// linker mass: share 100, marked 100 px below linkerTop for peptide 1
							// or 100 px above linkerBottom for peptide 2.
							int share = (int) ((linkerBottom - linkerTop) * (mod.getRealMass() / xlMass));
							int y = side == 1 ? linkerTop + share : linkerBottom - share;
							// E.g. charge 2 on peptide 2: 36 px left of the line.
							int x = linkSite + side * charge * 18;
							drawThickLine(g, x - side * 10, y, x, y);
							drawThickLine(g, x, y, x, y - side * 5);
						}
					}
				} else if (ion.getPeptide() == 1) {
					drawFragmentMark(g, metrics, pep1, pep1Pos, pep1Top, ion);
				} else if (ion.getPeptide() == 2) {
					drawFragmentMark(g, metrics, pep2, pep2Pos, pep2Top, ion);
				}
			}
		} else {
			int linkPos2 = linkPos.getIntPos2();
			int leftBorder = (width - boxwidth) / 2 - 20;
			g.drawString(pep1, leftBorder, pep1Top);
			g.drawString(pep1Letter, leftBorder - 2 * metrics.stringWidth(pep1Letter), pep1Top);
			g.drawString(pep2Letter, leftBorder - 2 * metrics.stringWidth(pep2Letter), pep2Top);

			int linkSiteA = metrics.stringWidth(pep1.substring(0, linkPos1)) + leftBorder
					+ metrics.stringWidth(pep1.substring(linkPos1, linkPos1 + 1)) / 2;
			int linkSiteB = metrics.stringWidth(pep1.substring(0, linkPos2)) + leftBorder
					+ metrics.stringWidth(pep1.substring(linkPos2, linkPos2 + 1)) / 2;
			int linkerTop = pep1Top + (int) (0.5 * textHeight);
			int linkerBottom = pep2Top - (int) (1.1 * textHeight);
			// the loop is at least 80 px wide at its bottom
			int linkDist = Math.abs(linkSiteA - linkSiteB);
			int cornerA = linkSiteA, cornerB = linkSiteB;
			if (linkDist < 80) {
				cornerA = linkSiteA - (80 - linkDist) / 2;
				cornerB = linkSiteB + (80 - linkDist) / 2;
				linkDist = 80;
			}
			// Both link lines drop 15 px per charge before slanting out to the corners.
			int drop = linkerTop + 15 * maxCharge;
			g.drawLine(linkSiteA, linkerTop, linkSiteA, drop);
			g.drawLine(linkSiteB, linkerTop, linkSiteB, drop);
			g.drawLine(linkSiteA, drop, cornerA, linkerBottom);
			g.drawLine(linkSiteB, drop, cornerB, linkerBottom);
			g.drawLine(cornerA, linkerBottom, cornerB, linkerBottom);
			for (int i = 1; i <= maxCharge; i++) {
				drawChargeRow(g, i, boxwidth + leftBorder + 20, pep1Top, textHeight);
				// The loop's bottom serves as a second line for the linker-fragment marks, so it
				// gets charge rows too.
				drawChargeRow(g, i, boxwidth + leftBorder + 20, linkerBottom, textHeight);
			}

			for (IdentifiedIon ion : identified) {
				// The loop belongs to the first peptide, so only its loss-free ions are marked.
				if (!ion.getIon().getLoss().trim().isEmpty() || ion.getPeptide() != 1) {
					continue;
				}
				g.setColor(intensityToColor(ion.getRelIntensity()));
				int charge = ion.getIon().getCharge();
				char type = ion.getIon().getType();
				CrossLinkFragment mod = ion.getIon().getMod();
				// An ion carrying a linker fragment is also marked on the loop's bottom: x, y and z
				// ions below it from the first corner, a, b and c ions above it from the second.
				if (mod != null && ion.getIonPos() > 0) {
					boolean cTerminal = type == 'x' || type == 'y' || type == 'z';
					boolean nTerminal = type == 'a' || type == 'b' || type == 'c';
					ArrayList<CrossLinkFragment> mods = cTerminal ? mod1 : mod2;
					for (CrossLinkFragment fragment : mods) {
						if ((cTerminal || nTerminal) && fragment.getName().equals(mod.getName())) {
							int share = (int) (linkDist * (fragment.getRealMass() / xlMass));
							int x = cTerminal ? cornerA + share : cornerB - share;
							int y = cTerminal ? linkerBottom + charge * 18 : linkerBottom - charge * 18;
							int dir = cTerminal ? 1 : -1;
							drawThickLine(g, x, y - dir * 10, x, y);
							drawThickLine(g, x - dir * 5, y, x, y);
						}
					}
				}
				// Every ion is also marked on the sequence, with or without a linker fragment.
				drawFragmentMark(g, metrics, pep1, leftBorder, pep1Top, ion);
			}
		}

		// scale of the intensity colours, 180 px wide
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		metrics = g.getFontMetrics();
		int scaleTop = HEIGHT - 50;
		int leftBorder = (width - 180) / 2;
		for (int i = 0; i < 180; i++) {
			// i / 180.0 stays below 1 and inside the ramp, so no black appears in the scale.
			g.setColor(intensityToColor(i / 180.0));
			g.drawLine(leftBorder + i, scaleTop, leftBorder + i, scaleTop - 12);
		}
		// The scale's labels go one line below the colour bar.
		scaleTop += metrics.getHeight();
		g.setColor(Color.black);
		g.drawString("0%", leftBorder, scaleTop);
		g.drawString("rel. intensity", leftBorder + 90 - metrics.stringWidth("rel. intensity") / 2, scaleTop);
		g.drawString("100%", leftBorder + 180 - metrics.stringWidth("100%"), scaleTop);
	}

	/**
	 * The "n+" labels of charge row n above and below the sequence line at top.
	 */
	private static void drawChargeRow(Graphics2D g, int charge, int x, int top, int textHeight) {
		Color color = g.getColor();
		g.setColor(Color.black);
		g.drawString(charge + "+", x, top - (int) (0.6 * (0.4 + charge) * textHeight));
		g.drawString(charge + "+", x, top + (int) ((0.6 * charge + 0.2) * textHeight));
		g.setColor(color);
	}

	/**
	 * Marks a backbone fragment at its cleavage site in the sequence drawn at (x, top), in the row
	 * of its charge: x, y, z, v and w ions above the sequence with a hook to the right, a, b and
	 * c ions below it with a hook to the left.
	 */
	private static void drawFragmentMark(Graphics2D g, FontMetrics metrics, String seq, int x, int top, IdentifiedIon ion) {
		int ionPos = ion.getIonPos();
		// The cut lies between residues ionPos - 1 and ionPos, so only 1..length-1 can be drawn;
		// this also keeps the one-residue substrings below in range.
		if (ionPos <= 0 || ionPos >= seq.length()) {
			return;
		}
		int textHeight = metrics.getHeight();
		int charge = ion.getIon().getCharge();
		char type = ion.getIon().getType();
		int linePos = metrics.stringWidth(seq.substring(0, ionPos)) + x;
		// Other types, 'F' among them, get no mark here.
		if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
			// These heights match the "n+" labels of drawChargeRow, so a mark starts at its
			// label's baseline. E.g. charge 1, text height 24: y1 = top - 20, y2 = top - 28.
			// Change both methods together.
			int y1 = top - (int) (0.6 * (0.4 + charge) * textHeight);
			int y2 = top - (int) (0.6 * (1 + charge) * textHeight);
			drawThickLine(g, linePos, y1, linePos, y2);
			// The C-terminal hook points right by 0.3 of the next residue's width at the mark's
			// top; the N-terminal hook below points left at its bottom.
			drawThickLine(g, linePos, y2, linePos + (int) (metrics.stringWidth(seq.substring(ionPos, ionPos + 1)) * 0.3), y2);
		} else if (type == 'a' || type == 'b' || type == 'c') {
			int y1 = top + (int) ((0.6 * charge + 0.2) * textHeight);
			int y2 = top + (int) ((0.6 * charge - 0.2) * textHeight);
			drawThickLine(g, linePos, y1, linePos, y2);
			drawThickLine(g, linePos, y1, linePos - (int) (metrics.stringWidth(seq.substring(ionPos - 1, ionPos)) * 0.3), y1);
		}
	}

	private static void drawThickLine(Graphics2D g, int x1, int y1, int x2, int y2) {
		// A copy keeps the 2 px stroke from sticking to g; the colour is inherited.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setStroke(new BasicStroke(2f));
		g2d.drawLine(x1, y1, x2, y2);
		g2d.dispose();
	}

	/**
	 * Maps a relative intensity 0..1 onto the viewer's ramp: dark blue at 0, green at 0.1, red at
	 * 1; values outside 0..1 give black.
	 */
	private static Color intensityToColor(double intensity) {
		if (intensity < 0 || intensity > 1) {
			return Color.black;
		}
		Color from = new Color(0, 0, 155), mid = new Color(54, 200, 26), to = new Color(255, 0, 0);
		double share;
		if (intensity < 0.1) {
			share = intensity / 0.1;
			to = mid;
		} else {
			share = (intensity - 0.1) / 0.9;
			from = mid;
		}
		// E.g. 0.55: share 0.5 between green and red gives (154, 100, 13); 0.05: share 0.5 between
		// blue and green gives (27, 100, 90).
		return new Color((int) (share * (to.getRed() - from.getRed()) + from.getRed()),
				(int) (share * (to.getGreen() - from.getGreen()) + from.getGreen()),
				(int) (share * (to.getBlue() - from.getBlue()) + from.getBlue()));
	}
}
