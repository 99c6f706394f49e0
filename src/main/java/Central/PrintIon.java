package Central;

/**
 * Class which represents one matched ion with the data needed to print it
 */
public class PrintIon {

	/**
	 * An immutable snapshot, apart from the box text, of what the spectrum view needs for one
	 * matched or noise peak.
	 */
	private double mass;
	private double relIntensity;
	private String boxText;
	private char type;
	private int ionPos;
	private int peptide;
	private double deviation;
	
	private String lossString;
	private String modName;
	
	private boolean isNoise;
	
	/**
	 * Constructor for class taking most important data of the ion
	 * @param mass the exact mass
	 * @param relIntensity the relative Intensity to the max
	 * @param deviation the deviation of the measurement
	 * @param type the type of the ion as char
	 * @param boxText the text to print into the box
	 * @param ionPos the position in the sequence
	 * @param peptide the peptide number
	 * @param lossString loss of the ion
	 * @param modName modification on the ion
	 * @param isNoise true if the ion is noise
	 */
	public PrintIon(double mass, double relIntensity, double deviation,
			char type, String boxText, int ionPos, int peptide, 
			String lossString, String modName, boolean isNoise) {
		// lossString and modName are stored as given and may be null or empty; they are only
		// passed through.
		this.mass = mass;
		this.relIntensity = relIntensity;
		this.boxText = boxText;
		this.type = type;
		this.ionPos = ionPos;
		this.peptide = peptide;
		
		this.lossString = lossString;
		this.modName = modName;
		this.deviation = deviation;
		
		this.isNoise = isNoise;
	}

	public void setBoxText(String text) {
		boxText = text;
	}
	
	public boolean isNoise() {
		return isNoise;
	}
	
	public double getDeviation() {
		return this.deviation;
	}
	
	public String getModName() {
		return this.modName;
	}
	
	public String getLossString() {
		return this.lossString;
	}
	
	/**
	 * return the position of the ion in the sequence
	 * @return the position of the ion
	 */
	public int getIonPos() {
		return this.ionPos;
	}
	/**
	 * return the peptide number
	 * @return the number of the peptide
	 */
	public int getPeptide() {
		return this.peptide;
	}
	/**
	 * get the mass
	 * @return the exact mass of the ion
	 */
	public double getMass() {
		return this.mass;
	}
	/**
	 * get the relative Intensity
	 * @return the rel Intensity to max
	 */
	public double getRelIntensity() {
		return this.relIntensity;
	}
	/**
	 * get the text to print into a box
	 * @return the box text as String
	 */
	public String getBoxText() {
		return this.boxText;
	}
	/**
	 * get the type of the ion
	 * @return the char of the type
	 */
	public char getType() {
		return this.type;
	}

	@Override
	public String toString() {
		// Semicolon-separated: mass, relative intensity, box text. Box text containing ';' would
		// add fields.
		return String.format("%s;%s;%s", this.mass, this.relIntensity, this.boxText);
	}
}
