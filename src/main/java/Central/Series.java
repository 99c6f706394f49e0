package Central;

/**
 * The Series class is a container class to label peak intensities with their respective nomenclature (such as b, y, ctermal, nterminal)
 * This facilitates handling and reporting of ion-series that have different names but share the same location
 *
 */
public class Series {

    private String ion;
    private int count;
    private double intensity;

    /**
     * Constructor to generate a new labeled Subseries from the supplied information
     *
     * @param ion       A String that contains the ion series nomenclature (such as a, b, c, a*)
     * @param count     The length of the Peptide backbone that fragmented
     * @param intensity The absolute intensity associated with the peak.Implying that the peaks object was correctly associated to the particular spectrum!
     */
    Series(String ion, int count, double intensity) {
        this.count = count;
        this.ion = ion;
        this.intensity = intensity;
    }

    /**
     * Get Method for the ion nomenclature
     *
     * @return the ion series nomenclature
     */
    public String getIon() {
        return ion;
    }

    /**
     * Returns the length of the backbone that fragmented
     *
     * @return the fragmented backbone length
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the absolute intensity associated with this series
     *
     * @return abolute measured intensity in the spectrum file
     */
    public double getIntensity() {
        return intensity;
    }

    public String toString() {
        // Semicolon-separated, matching the table format used elsewhere. The ion name should not
        // contain ';'.
        return String.format("%s;%s;%s", ion, count, intensity);
    }
}
