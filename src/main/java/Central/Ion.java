package Central;

import Main.Settings;

import Molecules.CrossLinkFragment;
import Molecules.Molecule;

/**
 * Class which implements an Ion which can be matched to the spectrum.
 * basically this is a wrapper-class for Ion in the Molecules package, with added
 * information for peptide number and modification
 */
public class Ion {

	//inner ion
	private Molecules.Ion ion;
	
	/**
	 * Masses are kept as long values; getRealMass divides by 100000000, so this offset uses the
	 * same fixed-point scale.
	 */
	private long additionalMass;
	
	//charge of ion
	 private int charge;
	//peptide number of ion
	 private int pepNr;
	//according letter in peptide
	 private String peptideLetter;
	 
	 //number of water loss
	 private int maxWaterLoss;
	 //number of amine loss
	 private int maxAmineLoss;
	 
	//modification sited on the fragment
	public CrossLinkFragment getMod() {
		return mod;
	}
	private CrossLinkFragment mod;
	
	private static final long WATER = new Molecule("H2O").getMass();
	private static final long AMMONIA = new Molecule("NH3").getMass();

	/**
	 * constructor for the class, empty
	 */
	public Ion() {}
	
	/**
	* constructor
	* @param ion the basic ion
	* @param charge charge of the ion
	* @param mass mass to add
	* @param pepNr peptide number
	*/
	Ion(Molecules.Ion ion, int charge, long mass, int pepNr) {
		this.ion = ion;
		this.charge = charge;
		
		this.additionalMass = mass;
		
		this.pepNr = pepNr;
		// Ions without a modification get a placeholder fragment, so getMod here is never null.
		// Ions built by the other constructor may still carry null.
		this.mod = new CrossLinkFragment(" ", "", false);
		
		// Both loss limits start from the global maximum and can be narrowed per ion afterwards.
		int maxLosses = Settings.getMaxLosses();
		this.maxAmineLoss = maxLosses;
		this.maxWaterLoss = maxLosses;
	}
	
	Ion(Molecules.Ion ion, int charge, long mass, int pepNr, String peptideLetter, CrossLinkFragment mod) {
		this.ion = ion;
		this.charge = charge;
		
		this.additionalMass = mass;
		
		this.pepNr = pepNr;
		this.peptideLetter = peptideLetter;
		
		this.mod = mod;
		
		int maxLosses = Settings.getMaxLosses();
		this.maxAmineLoss = maxLosses;
		this.maxWaterLoss = maxLosses;
	}
	
	public void setPeptideLetter(String pepLetter) {
		peptideLetter = pepLetter;
	}
	
	public String getPeptideLetter() {
		return peptideLetter;
	}
	
	/**
	 * returns the peptide number sited on the fragment
	 * @return the peptide number
	 */
	public int getPepNr() {
		return pepNr;
	}

	/**
	 * get the basic ion
	 * @return the ion
	 */
	public Molecules.Ion getIon() {
		return this.ion;
	}

	public void setIon(Molecules.Ion ion) {
		this.ion = ion;
	}
	
	/**
	 * returns true if the ion is connected to another peptide
	 * @return true if the ion is connected to another peptide
	 */
	public boolean isBranched() {
		// An offset of zero, or exactly minus water or minus ammonia, counts as unbranched. Both
		// sides are in the fixed-point scale, so only exact matches qualify.
		if(this.additionalMass == 0 || this.additionalMass == -WATER || this.additionalMass == -AMMONIA) return false;
		else return true;
	}
	
	/*
	 * basic wrapper methods
	 */

	/**
	 * get the sequence of the basic ion
	 * @return the sequence
	 */
	public String getSequence() {
		return this.ion.getSequence();
	}

	/**
	 * get the type of the basic ion
	 * @return the type as char
	 */
	public char getType() {
		return this.ion.getType();
	}

	public String getTypeString() {
		if(this.ion.getCount() != 0) {
			return IonType.getIonString(this.ion.getType()) + this.ion.getCount();
		}else {
			// A count of zero has no position number, so only the padded type name is shown.
			return " " + IonType.getIonString(this.ion.getType());
		}
	}
	
	/**
	 * get the count of the basic ion
	 * @return the count as int
	 */
	public int getCount() {
		return this.ion.getCount();
	}

	/**
	 * get the mass of the ion
	 * @return the mass as long
	 */
	public long getMass() {

		/*
		 * the original mass is the basic ion mass + added mass if branched ions 
		 * is relative to the charge
		 */

		return (this.ion.getMass() + this.additionalMass + (this.charge - 1)*Settings.Proton())/this.charge;
	}

	/**
	 * get the charge of the ion
	 * @return the charge state as int
	 */
	public int getCharge() {
		return this.charge;
	}

	/**
	 * get the loss of the basic ion
	 * @return the basic loss as string
	 */
	public String getLoss() {
		return this.ion.getLoss();
	}
	
	/**
	 * get the maximum number of water losses
	 * @return the max number
	 */
	public int getMaxWaterLoss() {
		return maxWaterLoss;
	}
	/**
	 * get the maximum number of ammonia losses
	 * @return the max number
	 */
	public int getMaxAmineLoss() {
		return maxAmineLoss;
	}
	
	/**
	 * set the maximum number of water losses
	 * @param maxWaterLoss the max number
	 */
	public void setMaxWaterLoss(int maxWaterLoss) {
		this.maxWaterLoss = maxWaterLoss;
	}
	/**
	 * set the maximum number of ammonia losses
	 * @param maxAmineLoss the max number
	 */
	public void setMaxAmineLoss(int maxAmineLoss) {
		this.maxAmineLoss = maxAmineLoss;
	}

	/**
	 * returns a new ion with the special precursor loss
	 * @return new ion with special precursor loss
	 */
	Ion specPrecloss() {
		// Derived ions copy the current loss limits rather than resetting them from Settings,
		// which the constructor would otherwise do.
		Ion newIon = new Ion(this.getIon().specPrecloss(), this.getCharge(), this.additionalMass, this.getPepNr(), this.getPeptideLetter(), this.getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}
	
	/**
	 * returns a new ion with specific loss
	 * @return new ion with specific loss
	 */
	Ion specificloss() {
		Ion newIon = new Ion(this.getIon().specificloss(), this.getCharge(), this.additionalMass, this.getPepNr(), this.getPeptideLetter(), this.getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}
	
	/**
	 * returns a new ion with water loss
	 * @return new ion with water loss
	 */
	public Ion waterloss() {
		Ion newIon = new Ion(this.getIon().waterloss(), this.getCharge(), this.additionalMass, this.getPepNr(), this.getPeptideLetter(), this.getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}
	/**
	 * returns a new ion with ammonia loss
	 * @return new ion with ammonia loss
	 */
	public Ion amineloss() {
		Ion newIon = new Ion(this.getIon().amineloss(), this.getCharge(), this.additionalMass, this.getPepNr(), this.getPeptideLetter(), this.getMod());
		newIon.maxWaterLoss = this.getMaxWaterLoss();
		newIon.maxAmineLoss = this.getMaxAmineLoss();
		return newIon;
	}

	/**
	 * returns the probability of the basic ion
	 * @return the probability of the basic ion
	 */
	public double getProbability() {
		return this.ion.getProbabilty();
	}

	/**
	 * Checks if ions are equal
	 * @param ion ion to check
	 * @return true if both are equal
	 */
	public boolean equals(Ion ion) {
		// The modification is compared by reference. The mass comparison also covers
		// additionalMass and charge.
		if(this.ion.equals(ion.getIon()) && this.charge == ion.charge && this.mod == ion.mod && this.getMass() == ion.getMass() && this.pepNr == ion.getPepNr()) {
			return true;
		}
		else return false;
	}

	public int getMassLoss() {
		return this.ion.getMassLoss();
	}

	
	/**
	 * return the real mass of the ion
	 * @return the real mass as double
	 */
	public double getRealMass() {
		// Converts the fixed-point long mass to a double by dividing by 1e8.
		return ((double)this.getMass())/100000000;
	}
	
	@Override
	public String toString() {
		return String.format("%s %s%s%s+%s%s %s\t%s", ion.getSequence(), ion.getType(), ion.getCount(), peptideLetter, charge, ion.getLoss(), getRealMass(), mod);
	}

	/**
	 * return a String with the ion in html
	 * @return the ion as html String
	 */
	public String toBoxString(){
		
		// A null letter is replaced permanently on this object so the format calls print an empty
		// string.
		if(this.peptideLetter == null) this.peptideLetter = "";
		String lossString = "";
		int massLoss = this.ion.getMassLoss();
		if(massLoss != 0) lossString = "(-"+massLoss+")"; 
		
		String name;
		try {
			// The modification may be null for ions built with the six-argument constructor.
			name = mod.getName();
		}
		catch(NullPointerException e) {
			name = "";
		}
		
		int count = this.ion.getCount();
		if(count != 0) {
			// Fragment ions show type, count in subscript, peptide letter, modification, loss and
			// charge. Count zero shows the whole sequence instead and omits the modification.
			return String.format("%s<sub>%s</sub>%s%s%s<sup>%s"+Settings.getSign()+"</sup>", ion.getIonString(), count, peptideLetter, name, lossString, charge);
		}
		else return String.format("%s%s%s<sup>%s"+Settings.getSign()+"</sup>", ion.getSequence(), peptideLetter, lossString, charge);
	}
	
	/**
	 * Creates a short String to sort a list after
	 * @return the String to sort after
	 */
	String toSortString() {
		String toSort;
		try {
			// Used as a sort key; the null modification case falls back to an empty name.
			toSort = String.format("%s%s%s%s%s", pepNr, ion.getType(), charge, ion.getMassLoss(), mod.getName()); 
		}
		catch(NullPointerException e) {
			toSort = String.format("%s%s%s%s%s", pepNr, ion.getType(), charge, ion.getMassLoss(), "");
		}
		return toSort;
	}
}
