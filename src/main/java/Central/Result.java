package Central;

import FileHandler.FileHandler;
import FileHandler.PDBHandler;

import Filter.CSVFilter;

import GUI.MessageWindow;

import Main.Settings;

import Molecules.CrossLinker;
import Molecules.Molecule;
import Molecules.Peptide;
import Molecules.Protein;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Spectra Match frequently refers to a single Spectrum, a single Candidate and a Score. (Points to Spectrum and Candidate objects)
 * LinkPositions holds the position  and scores of 1 cross-linking site between two Peptides. If one of the peptides is empty, it holds the position of one dead-end modification.
 * Multiple LinkPositions could indicate unspecific cross-linking, micro heterogeneity, spectrum features such as mirror-spectrum, en different folding structures of the protein
 */
public class Result {
    private Candidate candidate;
    private Spectrum spectrum;
    private double score;
    private ArrayList<LinkPositions> linkPositions = new ArrayList<>();
    private boolean selected = false;
    private int identifier;
    private String misc;
    private LinkPositions bestLinkPos;
    private UUID specId;
    private int rank = 0;
    private double localFDR = -1f;
    private PDBHandler.LinkCombination distance;

    /**
     * Simple Constructor. Just holds the objects as they were given.
     *
     * @param candidate     A Candidate.
     * @param spectrum      A Spectrum.
     * @param score         The match score for each Candidate against the Spectrum.
     * @param linkPositions The position between both Peptides where the linker was placed.
     * @param identifier    The Candidate-file ID.
     */
    public Result(Candidate candidate, Spectrum spectrum, double score, ArrayList<LinkPositions> linkPositions, int identifier) {
        this.candidate = candidate;
        this.spectrum = spectrum;
        this.score = score;
        this.linkPositions = linkPositions;
        this.identifier = identifier;
        misc = "";
        // bestLinkPos is built from the score cast to int; any fraction is dropped, e.g. 12.9
        // becomes 12.
        bestLinkPos = new LinkPositions((int) score, "", "", true);
    }

    /**
     * Secondary Constructor for a Result with a given best link position
     *
     * @param candidate     A Candidate.
     * @param spectrum      A Spectrum.
     * @param score         The match score for each Candidate against the Spectrum.
     * @param linkPositions The position between both Peptides where the linker was placed.
     * @param identifier    The Candidate-file ID.
     * @param bestLinkPos   The best scoring link position.
     */
    public Result(Candidate candidate, Spectrum spectrum, double score, ArrayList<LinkPositions> linkPositions, int identifier, LinkPositions bestLinkPos) {
        this.candidate = candidate;
        this.spectrum = spectrum;
        this.score = score;
        this.linkPositions = linkPositions;
        this.identifier = identifier;
        this.bestLinkPos = bestLinkPos;
        misc = "";
    }

    /**
     * Compares a result against another
     *
     * @param res alternative result
     * @return true if and only if same charge and same top-scoring peptide at alpha and beta
     */
    boolean compareResult(Result res) {
        // checks if the 2 Result Objects contain the same peptide-cross-link and are the same charge
        // check charge
        boolean charge = this.getSpectrum().getCharge() == res.getSpectrum().getCharge();
        // check alpha
        boolean peptide1 = this.getCandidate().getPeptide(true).getSequence().equals(res.getCandidate().getPeptide(true).getSequence());
        // check beta
        boolean peptide2 = this.getCandidate().getPeptide(false).getSequence().equals(res.getCandidate().getPeptide(false).getSequence());
        // return true if all match
        return charge && peptide1 && peptide2;
    }

    public double getLocalFDR() {
        return this.localFDR;
    }

    public void setLocalFDR(double localFDR) {
        this.localFDR = localFDR;
    }

    public PDBHandler.LinkCombination getDistance() {
        return this.distance;
    }

    public void setDistance(PDBHandler.LinkCombination distance) {
        this.distance = distance;
    }

    public int getRank() {
        return this.rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public UUID getSpecID() {
        return this.specId;
    }

    public void setUUID(String id) {
        // UUID.fromString throws IllegalArgumentException when the text is not a valid UUID.
        this.specId = UUID.fromString(id);
    }

    public LinkPositions getBestLinkPos() {
        return this.bestLinkPos;
    }

    public void setBestLinkPos(LinkPositions bestLinkPos) {
        this.bestLinkPos = bestLinkPos;
    }

    public String getMisc() {
        return this.misc;
    }

    public void setMisc(String misc) {
        this.misc = misc;
    }

    /**
     * Constructs a valid file-name for the Candidate.
     *
     * @return The filename (String). Note that extension is .txt hard coded!
     */
    public String toFileName() {
        return this.candidate.toFileName() + "_" + this.identifier + ".txt";
    }

    /**
     * Sets the Candidate Folder number for this Result
     *
     * @param folder a distinct and valid folder number
     */
    public void setFolder(int folder) {
        this.candidate.setFolder(folder);
    }

    /**
     * Gets the ID of the result.
     *
     * @return ID of the result
     */
    public int getIdentifier() {
        return this.identifier;
    }

    /**
     * Sets the ID of the result.
     *
     * @param identifier the new ID
     */
    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    /**
     * Sets the selected property of the Result
     * Selected is used to tag Results for further Filtering and Export
     *
     * @param selected true to select the Result
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the selected property of the Result
     * Selected is used to tag Results for further Filtering and Export
     *
     * @return true if Result is Selected
     */
    public boolean getSelected() {
        return this.selected;
    }

    /**
     * Returns the deviation of the match in ppm
     *
     * @return The match deviation given in parts per million.
     */
    public double getDeviation() {
        // Deviation in ppm is (measured - calculated) / measured * 1e6. For example, 1000.010
        // measured against 1000.000 calculated gives about 10 ppm.
        return (this.spectrum.getRealMass() - this.candidate.getRealMass()) / this.spectrum.getRealMass() * 1000000f;
    }

    /**
     * Returns the Candidate object for the Result
     *
     * @return Returns the {@link Candidate} object associated with the Result Object.
     */
    public Candidate getCandidate() {
        return this.candidate;
    }

    /**
     * Returns the Spectrum object for the Result
     *
     * @return Returns the Spectrum object associated with the Result Object.
     */
    public Spectrum getSpectrum() {
        return this.spectrum;
    }

    /**
     * Sets the spectrum that best identifies an experimental spectrum
     *
     * @param spec spectrum that best identifies an experimental spectrum (is part of a pair)
     */
    public void setSpectrum(Spectrum spec) {
        this.spectrum = spec;
    }

    /**
     * Returns the score of the match.
     *
     * @return score of the match.
     */
    public double getScore() {
        return this.score;
    }

    /**
     * Gets the list of all link positions possible for the given match
     *
     * @return Array of LinkPositions. May be multiple if linkage is not unique.
     */
    public ArrayList<LinkPositions> getLinkPosition() {
        return this.linkPositions;
    }

    /**
     * Sets the list of all link positions possible for the given match
     *
     * @param linkPositions Array of LinkPositions. May be multiple if linkage is not unique.
     */
    public void setLinkPositions(ArrayList<LinkPositions> linkPositions) {
        this.linkPositions = linkPositions;
    }

    /**
     * Sets the Score for the current result
     *
     * @param score any valid double will do
     */
    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return String.format("%s %s %s %s", this.rank, this.score, this.spectrum.toString(), this.candidate.toString());
    }

    /**
     * Returns a Entry in the format of an CSV entry to export in XVis
     *
     * @param uniprotHeader true to keep the protein names in Uniprot header form
     * @return The Entry that was asked for
     */
    public String toXvisEntry(boolean uniprotHeader) {
        String name1 = this.candidate.getPeptide(true).getProtein().replaceAll(">", "");
        // Only the first of several proteins joined by " and " is exported.
        name1 = name1.split(" and ")[0];
        String name2 = this.candidate.getPeptide(false).getProtein().replaceAll(">", "");
        name2 = name2.split(" and ")[0];
        if (!uniprotHeader) {
            name1 = Protein.deformUniprot(name1);
            name2 = Protein.deformUniprot(name2);
        }
        // The same start offset as in ProteinCrossLinkSite, so exported positions match the site
        // positions.
        int pep = this.candidate.getPeptide(true).getFrom();
        if (pep > 0) {
            pep--;
        }
        int pos1 = pep + this.getBestLinkPos().getIntPos1();
        pep = this.candidate.getPeptide(false).getFrom();
        if (pep > 0) {
            pep--;
        }
        int pos2 = pep + this.getBestLinkPos().getIntPos2();
        double score = this.getScore();
        double fdr = this.getLocalFDR();
        // Score is cut to an int and the FDR is trimmed to 3 digits.
        return String.format("%s,%s,%s,%s,%s,%s", name1, name2, pos1, pos2, (int) score, Core.doubleCutDigits(fdr, 3));
    }

    /**
     * Returns a Entry in the format of an CSV entry
     *
     * @return The Entry that was asked for
     */
    public String toEntry() {
        Peptide pep1 = candidate.getPeptide(true);
        Peptide pep2 = candidate.getPeptide(false);

        // For cross-link type 1 the second peptide is written as a placeholder Peptide(1, null);
        // parseResult checks for sequence "1" to detect a mono-link.
        if (this.candidate.getCrossLinkType() == Candidate.INTRAPEPTIDE) {
            pep2 = new Peptide(Candidate.INTRAPEPTIDE, null);
        }

        StringBuilder linkPos = new StringBuilder();

        if (linkPositions.size() > 0) {
            linkPos.append(linkPositions.get(0).toString());
            for (int i = 1; i < linkPositions.size(); i++) {
                linkPos.append("#" + linkPositions.get(i).toString());
            }
        }

        String dist = "";
        try {
            // distance may be null. The exception is swallowed and an empty column is written.
            dist = distance.toEntry();
        } catch (Exception e) {
        }

        // The column order must match the indices read in parseResult and the header written in
        // save. The 27th column (light flag) has no header name.
        return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                (int) score,
                spectrum.getMass(),
                spectrum.getCharge(),
                spectrum.getRealMass(),
                candidate.getRealMass(),
                getDeviation(),
                pep1.getSequence(),
                pep1.getProtein(),
                pep1.getFrom(),
                pep1.getTo(),
                pep2.getSequence(),
                pep2.getProtein(),
                pep2.getFrom(),
                pep2.getTo(),
                spectrum.getScan(),
                getSelected(),
                getIdentifier(),
                candidate.getFolder(),
                spectrum.getRetention(),
                misc,
                this.bestLinkPos.getLinkPos1(),
                this.bestLinkPos.getLinkPos2(),
                linkPos.toString(),
                spectrum.getUUID().toString(),
                this.localFDR,
                dist,
                (this.candidate.getLinker().isLight()) ? "1" : "0");
    }

    /**
     * Reads in a line of an interaction-table into a new Result object
     *
     * @param line              String of a single interaction-table line
     * @return given line parsed as a Result object
     */
    public static Result parseResult(String line) {
        // Splits on semicolons that are not escaped by a backslash.
        String[] dataArray = line.split("(?<!\\\\);");

        Peptide pep1 = new Peptide(dataArray[7], dataArray[6], true, Integer.parseInt(dataArray[8]), Integer.parseInt(dataArray[9]));
        Peptide pep2 = new Peptide(dataArray[11], dataArray[10], true, Integer.parseInt(dataArray[12]), Integer.parseInt(dataArray[13]));

        Candidate cand;
        CrossLinker xl = CrossLinker.copy(Settings.getCrosslinker());
        ArrayList<Molecule> deadEndMolecules = Settings.getDeadEndMolecule();
        try {
            // Each result gets its own copy of the crosslinker, so the light flag is kept per
            // result. Older tables without column 26 leave the copy light.
            xl.setLight(dataArray[26].equals("1"));
        } catch (Exception e) {
        }
        boolean invert = false;

        if (pep2.getSequence().equals("0")) { //Dead-end
            // A dead-end with no matching element code falls back to the first configured
            // molecule; an empty list throws here.
            Molecule deadEnd = deadEndMolecules.get(0);
            for (int i = 0; i < deadEndMolecules.size(); i++) {
                if (pep2.getProtein().equals(deadEndMolecules.get(i).getElementCode())) {
                    deadEnd = deadEndMolecules.get(i);
                }
            }

            cand = new Candidate(pep1, xl, true, Candidate.DEADEND, deadEnd);
        } else if (pep2.getSequence().equals("1")) { //Mono-link
            cand = new Candidate(pep1, xl, true, Candidate.INTRAPEPTIDE, null);
        } else if (pep1.getSequence().equals("[h]")) { //Dead-end with inverted peptide order
            // Inverted dead-ends always use H2O, whatever the stored protein field says.
            cand = new Candidate(pep2, xl, true, Candidate.DEADEND, new Molecule("H2O"));
            invert = true;
        } else if (pep1.getSequence().equals("[i]")) { //Mono-link with inverted peptide order
            cand = new Candidate(pep2, xl, true, Candidate.INTRAPEPTIDE, null);
            invert = true;
        } else { //Normal cross-link
            cand = new Candidate(pep1, pep2, xl, true);
        }

        Spectrum newspec = new Spectrum();
        newspec.setCharge(Integer.parseInt(dataArray[2]));
        newspec.setMass(Double.parseDouble(dataArray[1]));
        newspec.setScan(dataArray[14]);
        newspec.setRetention(dataArray[18]);
        newspec.setUUID(dataArray[23]);
        newspec.finalize();
        Result newresult = new Result(cand, newspec, Double.parseDouble(dataArray[0]), new ArrayList<LinkPositions>(), Integer.parseInt(dataArray[16]));
        newresult.setSelected(Boolean.valueOf(dataArray[15]));
        newresult.setScore(Double.parseDouble(dataArray[0]));
        // The local FDR and distance columns are optional. When they are missing or bad, -1 and
        // null stay in place.
        try {
            newresult.setLocalFDR(Double.parseDouble(dataArray[24]));
        } catch (Exception e) {
        }
        try {
            newresult.setDistance((new PDBHandler()).new LinkCombination(dataArray[25]));
        } catch (Exception e) {

        }
        newresult.setMisc(dataArray[19]);
        newresult.setUUID(dataArray[23]);

        ArrayList<LinkPositions> linkPos = new ArrayList<>();
        String[] linkData = dataArray[22].split("#");
        for (int i = 0; i < linkData.length; i++) {
            linkPos.add(new LinkPositions(linkData[i], invert));
        }
        newresult.setLinkPositions(linkPos);
        LinkPositions bestLinkPos = null;
        // Without an exact match the highest-scoring position wins, the last one on a tie. A
        // position that matches columns 20/21 in either order wins at once.
        int max = -101;
        for (int i = 0; i < linkPos.size(); i++) {
            if (linkPos.get(i).getScore() >= max) {
                bestLinkPos = linkPos.get(i);
                max = bestLinkPos.getScore();
            }
            String l1 = linkPos.get(i).getLinkPos1();
            String l2 = linkPos.get(i).getLinkPos2();
            if (dataArray[20].equals(l1) && dataArray[21].equals(l2) ||
                    dataArray[20].equals(l2) && dataArray[21].equals(l1)) {
                bestLinkPos = linkPos.get(i);
                break;
            }
        }

        newresult.setBestLinkPos(bestLinkPos);

        return newresult;
    }

    /**
     * Saves current result list in interaction-table form
     *
     * @param resultArrayList a list of Result objects to store
     */
    public static void save(ArrayList<Result> resultArrayList) {
        CSVFilter csvFilter = new CSVFilter();
        String directory = Settings.getProperty("XVISDIR");
        // The XVis directory falls back to the general directory when it is empty.
        if (directory.equals("")) {
            directory = Settings.getProperty("DIR");
        }
        JFileChooser fc = new JFileChooser(directory);
        fc.setFileFilter(csvFilter);

        int returnVal = fc.showSaveDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            String file = fc.getSelectedFile().getAbsolutePath();
            File f = new File(file);

            try {
                String extension = FileHandler.getExtension(file);
                // The .csv suffix is added after f was created, so f may point to the name without
                // the suffix.
                if (!extension.equalsIgnoreCase("csv")) {
                    file += ".csv";
                }

                File folder = new File(FileHandler.getFileNoExtension(file));
                if (!folder.exists()) {
                    // a folder named like the table without its extension
                    folder.mkdir();
                }

                if (!f.exists()) {
                    f.createNewFile();
                }

                PrintWriter pw;
                pw = null;
                Writer fw = new FileWriter(file);
                Writer bw = new BufferedWriter(fw);
                pw = new PrintWriter(bw);
                // Header columns must stay in step with toEntry.
                pw.println("Score;m/z;Charge;M+H+;Calculated Mass;Deviation in ppm;Peptide 1;Protein 1;From;To;Peptide2;Protein 2;From;To;Scan number;is Selected in Table;Candidate identifier;Folder Number;Retention time in sec;miscellaneous;best linkage position peptide 1;best linkage position peptide 2;All linkage positions;Spectrum UUID;local False discovery rate;shortest distance in pdb");
                for (Result entry : resultArrayList) {
                    pw.println(entry.toEntry());
                }
                if (pw != null) {
                    pw.close();
                }
                return;
            } catch (IOException e) {
                MessageWindow.showMessageDialog("Error saving file: " + file + "\nCheck Rights", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
