/*
 * Opens a window that draws a fragmentation diagram for one result: the peptide sequences, the
 * cross-linker drawn between link sites, a mark for each identified ion that has no loss, and a
 * colour scale for relative intensity. The frame's constructor passes the result, the link
 * positions and the ion list to an inner panel through showView. showView copies what it needs
 * into fields and requests a repaint. paintComponent then rebuilds the whole layout from font
 * metrics on every paint, in one of two layouts: two sequences joined by a vertical linker, or one
 * sequence with both link sites joined by a bridge. intensityToColor maps each ion's relative
 * intensity to the colour of its mark and of the scale.
 */
package GUI;

import Central.Candidate;
import Central.IdentifiedIon;
import Central.Ion;
import Central.LinkPositions;
import Central.Result;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.CrossLinker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A frame that holds a single PrintFragmentView filling its content pane; it has no other
 * behaviour.
 */
class FragmentViewFrame extends JFrame {

    private static final long serialVersionUID = -4978016593915728209L;
    private Container c;
    /**
     * Created when the field is initialised, so the panel already exists when the constructor
     * calls showView on it.
     */
    private PrintFragmentView fragmentView = new PrintFragmentView();

    @SuppressWarnings("static-access")
    FragmentViewFrame(final Result result, final LinkPositions linkPos, final ArrayList<IdentifiedIon> identifiedIon) {
        super("Fragmentation View - Details");
        // Fixed 700 by 700 window; the panel's vertical layout is worked out from its actual
        // height, so resizing moves the second sequence and the scale.
        this.setSize(700, 700);
        // The panel's data is filled in before the panel is added, so its first paint already has
        // sequences to draw.
        fragmentView.showView(result, linkPos, identifiedIon);
        this.c = this.getContentPane();
        this.c.add(fragmentView);
    }

    private class PrintFragmentView extends JPanel {

        private static final long serialVersionUID = -8593413659544545228L;
        /**
         * While pep1 is empty, paintComponent draws nothing but the background; showView is what
         * fills it.
         */
        private String pep1 = "";
        private String pep2 = "";
        /**
         * Character indices into the sequences; the link residue is read with substring(pos, pos +
         * 1), so each must be less than its sequence's length.
         */
        private int linkPos1 = 0;
        private int linkPos2 = 0;
        private String pep1Letter, pep2Letter;
        private Candidate cand;
        private CrossLinker xl;
        /**
         * Linker fragment lists for the side attached to the first and the second sequence;
         * showView swaps them when the link positions say the first site is not the linker's first
         * end.
         */
        private ArrayList<CrossLinkFragment> mod1, mod2;
        private ArrayList<IdentifiedIon> identifiedIon;
        
        public PrintFragmentView(){
            this.setBorder(BorderFactory.createEmptyBorder());
            this.setBackground(Color.white);
            this.setPreferredSize(new Dimension(200, 600));
            this.identifiedIon = new ArrayList<IdentifiedIon>();
            this.identifiedIon.clear();
            this.pep1 = "";
            this.pep2 = "";
        }
        
        /**
         * Copies the sequences, side letters, link positions, ion list and linker from the result,
         * picks the fragment lists for each side, and schedules a repaint. It stores the caller's
         * ion list itself, so later changes to that list show on the next paint.
         */
        private void showView(final Result result, final LinkPositions linkPos, 
                final ArrayList<IdentifiedIon> identifiedIon){
            this.cand = result.getCandidate();
            this.pep1 = result.getCandidate().getPeptide(true).getSequence();
            this.pep2 = result.getCandidate().getPeptide(false).getSequence();
            this.pep1Letter = result.getCandidate().getPep1Letter();
            this.pep2Letter = result.getCandidate().getPep2Letter();
            this.linkPos1 = linkPos.getIntPos1();
            this.linkPos2 = linkPos.getIntPos2();
            this.identifiedIon = identifiedIon;
            this.xl = result.getCandidate().getLinker();
            // The same light flag is used for both sides, so both fragment lists come from the
            // same form of the linker.
            boolean isLight = this.xl.isLight();
            boolean oneIsOne = linkPos.getOneIsOne();
            if (oneIsOne) {
                mod1 = this.xl.getModSite1(isLight);
                mod2 = this.xl.getModSite2(isLight);
            } else {
                mod1 = this.xl.getModSite2(isLight);
                mod2 = this.xl.getModSite1(isLight);
            }
            this.repaint();
        }
        
        /**
         * The stroke is set on a copy of the Graphics, so the caller's stroke and colour are not
         * changed. The copy is disposed after the line.
         */
        private void drawThickLine(final int x1, final int y1, final int x2, final int y2, final Graphics g){
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setStroke(new BasicStroke(2f));
            g2d.drawLine(x1, y1, x2, y2);
            g2d.dispose();
        }
        
        @Override
        public void paintComponent(final Graphics g) {
            super.paintComponent(g);
            if (this.pep1.length() > 0) {
                g.setFont(new Font("Monospaced", Font.BOLD, 18));
                int maxCharge = 0;
                // maxCharge sets how many label rows sit above and below each sequence; with an
                // empty ion list it stays 0, so no rows are drawn and pep1Top is just the 10 px
                // border.
                for (int i = 0; i < identifiedIon.size(); ++i) {
                    maxCharge = Math.max(maxCharge, identifiedIon.get(i).getIon().getCharge());
                }
                FontMetrics metrics = g.getFontMetrics();
                int textHeight = metrics.getHeight();
                int topBorder = 10;

                // Space of 0.84 text heights per charge is kept above the first sequence and below
                // the second. Example: textHeight 25 and maxCharge 3 give 63, so pep1Top is 73 and
                // pep2Top is height minus 123.
                int pep1Top = topBorder + (int) (0.84 * maxCharge * textHeight);
                int pep2Top = this.getHeight() - (int) (0.84 * maxCharge * textHeight) - 60;
                int leftBorder;
                // A second sequence equal to "1" selects the single-sequence layout in the else
                // branch; any other value gives the two-sequence layout.
                if (!this.pep2.equals("1")) {
                    boolean isDeadEnd = cand.getPeptide(false).getSequence().equals("0");
                    // A second sequence of "0" is replaced by the second peptide's protein string,
                    // with the link site placed at its middle. The pep2 field is overwritten here,
                    // so the dead-end is told by the candidate's own second sequence.
                    if (isDeadEnd) {
                        this.pep2 = cand.getPeptide(false).getProtein();
                        this.linkPos2 = this.pep2.length() / 2;
                    }
                    // Pixel width of the residues in front of each link site; these widths are
                    // used to line up the two link residues in the same column.
                    int linkSite1 = metrics.stringWidth(this.pep1.substring(0, this.linkPos1));
                    int linkSite2 = metrics.stringWidth(this.pep2.substring(0, this.linkPos2));
                    // The box is the widest part after a link site plus the widest part before it,
                    // so both sequences fit once aligned. Example: with 11 px characters, prefixes
                    // of 3 and 6 and suffixes of 5 and 2 give 55 + 66 = 121 px.
                    int boxwidth = Math.max(metrics.stringWidth(this.pep1.substring(this.linkPos1)),
                            metrics.stringWidth(this.pep2.substring(this.linkPos2)))
                            + Math.max(linkSite1, linkSite2);
                    int panelWidth = this.getWidth();
                    // Only the preferred size grows; the local panelWidth is used for centring in
                    // this paint, so a narrow panel centres as if it were wide enough.
                    if (panelWidth < boxwidth + 80) {
                        panelWidth = boxwidth + 80;
                        this.setPreferredSize(new Dimension(panelWidth, 600));
                    }
                    leftBorder = (panelWidth - (boxwidth + 10)) / 2;

                    // Charge labels go to the right of the box: the row above a sequence for each
                    // charge and a row below it, matching the heights where ion marks are drawn.
                    // The second sequence's labels are left out when it is a dead-end.
                    for (int i = 1; i <= maxCharge; ++i) {
                        g.drawString(i + "+", boxwidth + leftBorder + 20,
                                pep1Top - (int) (0.6 * (0.4 + i) * textHeight));
                        g.drawString(i + "+", boxwidth + leftBorder + 20, pep1Top + (int) ((0.6 * i + 0.2) * textHeight));
                        if (!isDeadEnd) {
                            g.drawString(i + "+", boxwidth + leftBorder + 20, pep2Top
                                    - (int) (0.6 * (0.4 + i) * textHeight));
                            g.drawString(i + "+", boxwidth + leftBorder + 20, pep2Top + (int) ((0.6 * i + 0.2) * textHeight));
                        }
                    }

                    int pep1Pos, pep2Pos;
                    // The sequence with the shorter prefix is shifted right by the difference.
                    // Example: linkSite1 33 and linkSite2 66 put the first sequence 33 px right of
                    // leftBorder and the second at leftBorder, so both link residues start at x =
                    // leftBorder + 66.
                    if (linkSite1 > linkSite2) {
                        pep1Pos = leftBorder;
                        pep2Pos = linkSite1 - linkSite2 + leftBorder;
                    } else {
                        pep1Pos = linkSite2 - linkSite1 + leftBorder;
                        pep2Pos = leftBorder;
                    }

                    g.drawString(this.pep1, pep1Pos, pep1Top);
                    g.drawString(this.pep2, pep2Pos, pep2Top);
                    g.drawString(this.pep1Letter, leftBorder - 2 * metrics.stringWidth(this.pep1Letter), pep1Top);
                    g.drawString(this.pep2Letter, leftBorder - 2 * metrics.stringWidth(this.pep2Letter), pep2Top);

                    // Horizontal centre of the aligned link residue, measured on the first
                    // sequence; the vertical linker line and any fragment marks are drawn at this
                    // x.
                    int linkSite = Math.max(linkSite1, linkSite2) + leftBorder
                            + metrics.stringWidth(this.pep1.substring(this.linkPos1, this.linkPos1 + 1)) / 2;
                    int[] linker = new int[3];
                    // Top and bottom of the linker span, kept clear of the charge rows under the
                    // first sequence and above the second; linker[2] is its height.
                    linker[0] = pep1Top + (int) ((0.5 + 0.6 * maxCharge + 0.4) * textHeight);
                    linker[1] = pep2Top - (int) ((1.0 + 0.6 * maxCharge + 0.4) * textHeight);
                    linker[2] = linker[1] - linker[0];
                    
                    // Each fragment is placed along the span in proportion to its mass over the
                    // linker's mass: first-side fragments measured down from the top, second-side
                    // ones up from the bottom. Example: a span of 200 px and a fragment of half
                    // the linker mass sit 100 px from that end.
                    double xlMass = this.xl.getRealMass(this.xl.isLight());
                    // First-side fragment heights occupy the first mod1.size() slots and
                    // second-side ones follow, which is why later lookups add mod1.size().
                    int[] xlFrags = new int[mod1.size()+mod2.size()];
                    for(int i = 0; i < mod1.size(); ++i){
                        xlFrags[i] = linker[0] + (int) (linker[2] * (mod1.get(i).getRealMass()/xlMass));
                    }
                    for(int i = 0; i < mod2.size(); ++i){
                        xlFrags[mod1.size() + i] = linker[1] - (int) (linker[2] * (mod2.get(i).getRealMass()/xlMass));
                    }
                    
                    g.drawLine(linkSite, pep1Top + (int) (0.5 * textHeight), linkSite,
                            pep2Top - (int) (1.1 * textHeight));

                    for (int i = 0; i < identifiedIon.size(); ++i) {
                        IdentifiedIon ion = identifiedIon.get(i);
                        // Only ions whose loss is a single space are drawn; any other loss value
                        // is skipped entirely.
                        if (ion.getIon().getLoss().equals(" ")) {
                            int ionPos = ion.getIonPos();
                            g.setColor(intensityToColor(ion.getRelIntensity()));
                            int charge = ion.getIon().getCharge();
                            Ion candIon = ion.getIon();
                            // Type 'F' ions are drawn on the linker at the height of every
                            // fragment whose name matches the ion's; first-sequence ions go to the
                            // right of the line and second-sequence ions to the left, 18 px
                            // further out per charge, with a 5 px hook up or down.
                            if (candIon.getType() == 'F'){
                                if(ion.getPeptide() == 1){
                                    for (int j = 0; j < mod1.size(); ++j){
                                        if (mod1.get(j).getName().equals(ion.getIon().getMod().getName())){
                                            this.drawThickLine(linkSite + charge * 18 - 10, xlFrags[j], linkSite + charge * 18, xlFrags[j], g);
                                            this.drawThickLine(linkSite + charge * 18, xlFrags[j], linkSite + charge * 18, xlFrags[j]-5, g);
                                        }
                                    }
                                }
                                if (ion.getPeptide() == 2){
                                    for (int j = 0; j < mod2.size(); ++j){
                                        if (mod2.get(j).getName().equals(ion.getIon().getMod().getName())){
                                            this.drawThickLine(linkSite - charge * 18 + 10, xlFrags[mod1.size()+j], linkSite - charge * 18, xlFrags[mod1.size()+j], g);
                                            this.drawThickLine(linkSite - charge * 18, xlFrags[mod1.size()+j], linkSite - charge * 18, xlFrags[mod1.size()+j]+5, g);
                                        }
                                    }
                                }
                            } else if (ionPos > 0) {
                                if (ion.getPeptide() == 1) {
                                    int linePos = metrics.stringWidth(this.pep1.substring(0, ionPos)) + pep1Pos;
                                    char type = ion.getIon().getType();
                                    // These types are drawn above the sequence, one row higher per
                                    // charge, as a vertical stroke with a hook to the right over
                                    // 30% of the residue after the cut.
                                    if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
                                        this.drawThickLine(linePos, pep1Top - (int) (0.6 * (0.4 + charge) * textHeight), linePos,
                                                pep1Top - (int) (0.6 * (1 + charge) * textHeight), g);
                                        this.drawThickLine(linePos, pep1Top - (int) (0.6 * (1 + charge) * textHeight), linePos
                                                + (int) (metrics.stringWidth(this.pep1.substring(ionPos, ionPos + 1)) * 0.3),
                                                pep1Top - (int) (0.6 * (1 + charge) * textHeight), g);
                                    } else if (type == 'a' || type == 'b' || type == 'c') {
                                        this.drawThickLine(linePos, pep1Top + (int) ((0.6 * charge + 0.2) * textHeight),
                                                linePos, pep1Top + (int) ((0.6 * charge - 0.2) * textHeight), g);
                                        this.drawThickLine(linePos, pep1Top + (int) ((0.6 * charge + 0.2) * textHeight), linePos
                                                - (int) (metrics.stringWidth(this.pep1.substring(ionPos - 1, ionPos)) * 0.3),
                                                pep1Top + (int) ((0.6 * charge + 0.2) * textHeight), g);
                                    }
                                }

                                // Same marks for the second sequence, placed from its own offset
                                // and baseline.
                                if (ion.getPeptide() == 2) {
                                    int linePos = metrics.stringWidth(this.pep2.substring(0, ionPos)) + pep2Pos;
                                    char type = ion.getIon().getType();
                                    if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
                                        this.drawThickLine(linePos, pep2Top - (int) (0.6 * (0.4 + charge) * textHeight),
                                                linePos, pep2Top - (int) (0.6 * (1 + charge) * textHeight), g);
                                        this.drawThickLine(linePos, pep2Top - (int) (0.6 * (1 + charge) * textHeight), linePos
                                                + (int) (metrics.stringWidth(this.pep2.substring(ionPos, ionPos + 1)) * 0.3),
                                                pep2Top - (int) (0.6 * (1 + charge) * textHeight), g);
                                    } else if (type == 'a' || type == 'b' || type == 'c') {
                                        this.drawThickLine(linePos, pep2Top + (int) ((0.6 * charge + 0.2) * textHeight),
                                                linePos, pep2Top + (int) ((0.6 * charge - 0.2) * textHeight), g);
                                        this.drawThickLine(linePos, pep2Top + (int) ((0.6 * charge + 0.2) * textHeight), linePos
                                                - (int) (metrics.stringWidth(this.pep2.substring(ionPos - 1, ionPos)) * 0.3),
                                                pep2Top + (int) ((0.6 * charge + 0.2) * textHeight), g);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Single-sequence layout: both link positions index into the first sequence,
                    // and the second side letter is drawn without a sequence beside it.
                    int linkSite1 = metrics.stringWidth(this.pep1.substring(0, this.linkPos1));
                    int linkSite2 = metrics.stringWidth(this.pep1.substring(0, this.linkPos2));
                    int boxwidth = metrics.stringWidth(this.pep1);
                    int panelWidth = this.getWidth();
                    if (panelWidth < boxwidth + 80) {
                        panelWidth = boxwidth + 80;
                    }
                    // Centred on the sequence alone and moved 20 px left; unlike the other layout,
                    // this branch does not change the preferred size.
                    leftBorder = (panelWidth - boxwidth) / 2 - 20;
                    int pep1Pos = leftBorder;
                    g.drawString(this.pep1, pep1Pos, pep1Top);
                    g.drawString(this.pep1Letter, leftBorder - 2 * metrics.stringWidth(this.pep1Letter), pep1Top);
                    g.drawString(this.pep2Letter, leftBorder - 2 * metrics.stringWidth(this.pep2Letter), pep2Top);

                    int linkSiteA = linkSite1 + leftBorder
                            + metrics.stringWidth(this.pep1.substring(this.linkPos1, this.linkPos1 + 1)) / 2;
                    int linkSiteB = linkSite2 + leftBorder
                            + metrics.stringWidth(this.pep1.substring(this.linkPos2, this.linkPos2 + 1)) / 2;
                    // Horizontal distance between the two link residue centres; the bridge is
                    // drawn from just under the sequence (linker[0]) down to linker[1].
                    int linkDist = Math.abs(linkSiteA - linkSiteB);
                    int[] linker = new int[5];
                    linker[0] = pep1Top + (int) (0.5 * textHeight);
                    linker[1] = pep2Top - (int) (1.1 * textHeight);
                    linker[2] = linker[1] - linker[0];
                    
                    // The bridge bar is at least 80 px wide: a shorter gap is extended by half the
                    // shortfall at each end. Example: a gap of 30 adds 25 px, moving linker[3] 25
                    // px left of A and linker[4] 25 px right of B.
                    if (linkDist < 80) {
                        int length = (80 - linkDist) / 2;
                        linker[3] = linkSiteA - length;
                        linker[4] = linkSiteB + length;
                        linkDist = 80;
                    } else {
                        linker[3] = linkSiteA;
                        linker[4] = linkSiteB;
                    }

                    // Each link site drops 15 px per charge, then a slanted line runs to its end
                    // of the bar, and the bar closes the shape.
                    g.drawLine(linkSiteA, linker[0], linkSiteA, linker[0] + 15 * maxCharge);
                    g.drawLine(linkSiteB, linker[0], linkSiteB, linker[0] + 15 * maxCharge);
                    g.drawLine(linkSiteA, linker[0] + 15 * maxCharge, linker[3], linker[1]);
                    g.drawLine(linkSiteB, linker[0] + 15 * maxCharge, linker[4], linker[1]);
                    g.drawLine(linker[3], linker[1], linker[4], linker[1]);

                    // Charge labels are drawn for the sequence and for rows above and below the
                    // bar, where the fragment marks of this layout go.
                    for (int i = 1; i <= maxCharge; ++i) {
                        g.drawString(i + "+", boxwidth + leftBorder + 20,
                                pep1Top - (int) (0.6 * (0.4 + i) * textHeight));
                        g.drawString(i + "+", boxwidth + leftBorder + 20, pep1Top + (int) ((0.6 * i + 0.2) * textHeight));
                        g.drawString(i + "+", boxwidth + leftBorder + 20, linker[1]
                                - (int) (0.6 * (0.4 + i) * textHeight));
                        g.drawString(i + "+", boxwidth + leftBorder + 20, linker[1] + (int) ((0.6 * i + 0.2) * textHeight));
                    }
                    
                    // This layout takes the linker and its mass from Settings, with the
                    // no-argument getRealMass, instead of the candidate's linker used for the
                    // fragment lists.
                    CrossLinker xl = Settings.getCrosslinker();
                    double xlMass = xl.getRealMass();
                    int[] xlFrags = new int[mod1.size()+mod2.size()];
                    for (int i = 0; i < mod1.size(); ++i){
                        // Fragment positions run along the bar: first-side ones rightward from its
                        // left end, second-side ones leftward from its right end, scaled by the
                        // bar width.
                        xlFrags[i] = linker[3] + (int)(linkDist * (mod1.get(i).getRealMass()/xlMass));
                    }
                    for (int i = 0; i < mod2.size(); ++i){
                        xlFrags[mod1.size()+i] = linker[4] - (int)(linkDist * (mod2.get(i).getRealMass()/xlMass));
                    }

                    for (int i = 0; i < identifiedIon.size(); ++i) {
                        IdentifiedIon ion = identifiedIon.get(i);
                        if (ion.getIon().getLoss().equals(" ")) {
                            int ionPos = ion.getIonPos();
                            g.setColor(intensityToColor(ion.getRelIntensity()));
                            int charge = ion.getIon().getCharge();
                            Ion candIon = ion.getIon();
                            CrossLinkFragment mod = candIon.getMod();
                            // Only first-sequence ions cut after at least one residue are drawn
                            // here; ions marked as on the second sequence and type 'F' ions are
                            // not drawn in this layout.
                            if (ionPos > 0 && ion.getPeptide() == 1) {
                                // A null fragment skips only the bar marks; the sequence mark
                                // below is still drawn. x/y/z ions match against the first-side
                                // list and are drawn below the bar, a/b/c ions against the
                                // second-side list above it.
                                if (mod != null){
                                    if (candIon.getType() == 'x' || candIon.getType() == 'y' || candIon.getType() == 'z'){
                                        for (int j = 0; j < mod1.size(); ++j){
                                            if (mod1.get(j).getName().equals(mod.getName())){
                                                this.drawThickLine(xlFrags[j], linker[1]+charge*18-10, xlFrags[j], linker[1]+charge*18, g);
                                                this.drawThickLine(xlFrags[j]-5, linker[1]+charge*18, xlFrags[j], linker[1]+charge*18, g);
                                            }
                                        }
                                    }
                                    if (candIon.getType() == 'a' || candIon.getType() == 'b' || candIon.getType() == 'c'){
                                        for (int j = 0; j < mod2.size(); ++j){
                                            if (mod2.get(j).getName().equals(mod.getName())){
                                                this.drawThickLine(xlFrags[mod1.size()+j], linker[1]-charge*18+10, xlFrags[mod1.size()+j], linker[1]-charge*18, g);
                                                this.drawThickLine(xlFrags[mod1.size()+j]+5, linker[1]-charge*18, xlFrags[mod1.size()+j], linker[1]-charge*18, g);
                                            }
                                        }
                                    }
                                }
                                
                                
                                // Sequence mark drawn the same way as in the two-sequence layout.
                                int linePos = metrics.stringWidth(this.pep1.substring(0, ionPos)) + pep1Pos;
                                char type = ion.getIon().getType();
                                if (type == 'y' || type == 'x' || type == 'z' || type == 'v' || type == 'w') {
                                    this.drawThickLine(linePos, pep1Top - (int) (0.6 * (0.4 + charge) * textHeight), linePos,
                                            pep1Top - (int) (0.6 * (1 + charge) * textHeight), g);
                                    this.drawThickLine(linePos, pep1Top - (int) (0.6 * (1 + charge) * textHeight), linePos
                                            + (int) (metrics.stringWidth(this.pep1.substring(ionPos, ionPos + 1)) * 0.3),
                                            pep1Top - (int) (0.6 * (1 + charge) * textHeight), g);
                                } else if (type == 'a' || type == 'b' || type == 'c') {
                                    this.drawThickLine(linePos, pep1Top + (int) ((0.6 * charge + 0.2) * textHeight),
                                            linePos, pep1Top + (int) ((0.6 * charge - 0.2) * textHeight), g);
                                    this.drawThickLine(linePos, pep1Top + (int) ((0.6 * charge + 0.2) * textHeight), linePos
                                            - (int) (metrics.stringWidth(this.pep1.substring(ionPos - 1, ionPos)) * 0.3),
                                            pep1Top + (int) ((0.6 * charge + 0.2) * textHeight), g);
                                }
                            }
                        }
                    }
                }
                // The scale is drawn after either layout, so the colour is reset to black first.
                g.setColor(Color.black);
                g.setFont(new Font("SANS_SERIF", Font.PLAIN, 16));
                metrics = g.getFontMetrics();
                // A 180 px wide, 12 px tall gradient bar centred horizontally 50 px above the
                // bottom edge.
                int scaleTop = this.getHeight() - 50;
                leftBorder = (this.getWidth() - 180) / 2;
                for (int i = 0; i < 180; ++i) {
                    // Column i shows intensity i/180, so the bar runs from 0 up to just below 1.
                    double xi = (double) i / 180;
                    g.setColor(intensityToColor(xi));
                    g.drawLine(leftBorder + i, scaleTop, leftBorder + i, scaleTop - 12);
                }
                // Labels go one text height under the bar, at its left end, centre and right end.
                scaleTop += metrics.getHeight();
                g.setColor(Color.black);
                g.drawString("0%", leftBorder, scaleTop);
                g.drawString("rel. intensity", leftBorder + 90 - metrics.stringWidth("rel. intensity") / 2, scaleTop);
                g.drawString("100%", leftBorder + 180 - metrics.stringWidth("100%"), scaleTop);
            }
        }
        
        /**
         * Maps intensity 0 to 1 onto a two-part gradient; values outside that range, such as a
         * negative value, come back black. Example: 0 gives (0, 0, 155), 0.05 gives (27, 100, 90),
         * 1 gives (255, 0, 0).
         */
        private Color intensityToColor(final double intensity) {
            Color color = new Color(0, 0, 0);
            if (intensity >= 0 && intensity <= 1) {
                double colorPos = 0.1;
                int red0 = 0;
                int green0 = 0;
                int blue0 = 155;
                int red1 = 54;
                int green1 = 200;
                int blue1 = 26;
                int red2 = 255;
                int green2 = 0;
                int blue2 = 0;
                int red, green, blue;
                // The first part covers only the lowest tenth of the range, so small changes among
                // weak ions shift the colour strongly.
                if (intensity < colorPos) {
                    red = (int) (intensity / colorPos * (red1 - red0) + red0);
                    green = (int) (intensity / colorPos * (green1 - green0) + green0);
                    blue = (int) (intensity / colorPos * (blue1 - blue0) + blue0);
                } else {
                    // Above 0.1 the position is rescaled to 0 to 1 over the remaining range and
                    // blended from the second colour to the third.
                    red = (int) (((intensity - colorPos) / (1 - colorPos)) * (red2 - red1) + red1);
                    green = (int) (((intensity - colorPos) / (1 - colorPos)) * (green2 - green1) + green1);
                    blue = (int) (((intensity - colorPos) / (1 - colorPos)) * (blue2 - blue1) + blue1);
                }
                color = new Color(red, green, blue);
            }
            return color;
        }
    }

}
