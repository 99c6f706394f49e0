package Central;

/**
 * Class which represents an entry in the inclusion list
 *
 */
public class InclusionEntry {

	private double mass;
	private int minCharge;
	private int maxCharge;
	
	/**
	 * The header matches the toString layout "mass, min-max".
	 */
	public static final String HEADER = "M,z range";
	
	/**
	 * Constructor for inclusionList Entry
	 * @param mass the mass of the ion
	 * @param minZ minimal charge
	 * @param maxZ maximal charge
	 */
	public InclusionEntry(double mass, int minZ, int maxZ) {
		this.mass = mass;
		this.minCharge = minZ;
		this.maxCharge = maxZ;
	}
	
	public double getMass() {
		return mass;
	}
	
	@Override
	public String toString() {
		// The charge range is written as min-max, for example "500.2, 1-3".
		return String.format("%s, %s-%s", mass, minCharge, maxCharge);
	}
}
