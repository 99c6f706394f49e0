package Central;

import Main.Settings;

/**
 * Class which defines an ion after measurement.
 * It has an theoretical ion value and gains additional data from measurement.
 */
public class IdentifiedIon {

	private Ion ion;
	private double measured;
	private double intensity;
	private double relIntensity;
	private double deviation;
	private int ionPos;
	private int peptide;

	/**
	 * Constructor for the class
	 * @param ion the Theoretical value which has been identified
	 * @param measured the measured mass/charge
	 * @param intensity the intensity
	 * @param relIntensity the relative intensity to the max intensity
	 */
	IdentifiedIon(Ion ion, double measured, double intensity, double relIntensity) {
		this.ion = ion;
		this.measured = measured;
		this.intensity = intensity;
		this.relIntensity = relIntensity;

		/*
		 * calculate the deviation between measurement and theoretical value
		 * differs depending on mass mode
		 */

		if(!Settings.getMS2Unit()) {
			// Deviation is an absolute mass/charge difference when the MS2 unit flag is false,
			// otherwise parts per million relative to the theoretical mass. For example, measured
			// 500.005 against 500.000 gives 0.005 in absolute mode and 10 in ppm mode.
			this.deviation = measured-ion.getRealMass();
		}
		else this.deviation = (measured-ion.getRealMass())/ion.getRealMass()*1000000;

		/*
		 * get the peptide from ion
		 */
		peptide = ion.getPepNr();

		/*
		 * set position of ion
		 */

		char type = ion.getType();
		//for N-terminal ions
		if(type == 'a' || type == 'b' || type == 'c') {
			// N-terminal ions count from the start, so a count of 2 gives position 3.
			ionPos = ion.getCount()+1;
		}
		//for C-terminal ions
		else if(type == 'x' || type == 'y' || type == 'z' || type == 'v' || type == 'w') ionPos = ion.getSequence().length() - ion.getCount() - 1;
		else ionPos = -1;
	}

	public double getRelIntensity() {
		return this.relIntensity;
	}

	/**
	 * return the peptide which the ion is generated from
	 * @return the peptide number
	 */
	public int getPeptide() {
		return peptide;
	}

	/**
	 * returns the position of the ion in the peptide sequence, differs between n and C-terminal
	 * @return the position in the sequence where the ion is generated
	 */
	public int getIonPos() {
		return this.ionPos;
	}
	/**
	 * return the measured mass
	 * @return the measured mass
	 */
	public double getMeasured() {
		return measured;
	}
	/**
	 * return the Intensity
	 * @return the Intensity
	 */
	public double getIntensity() {
		return intensity;
	}
	/**
	 * return the deviation
	 * @return the deviation
	 */
	public double getDeviation() {
		return deviation;
	}
	/**
	 * return the relative deviation to the accuracy
	 * @return abs(deviation/setting precision MS2)
	 */
	public double getRelDeviation() {
		// Deviation is in the same unit as the MS2 precision, so a value of 1 means the match sits
		// exactly at the tolerance edge.
		return Math.abs(deviation/Settings.getPrecisionMS2());
	}

	/**
	 * return the ion which has been identified
	 * @return the ion
	 */
	public Ion getIon() {
		return ion;
	}

	/**
	 * compares this ion to the given ion
	 * if the given ion is the same as this one, return true
	 * @param ion identified ion to compare to
	 * @return true if both ions are the same
	 */
	public boolean compare(IdentifiedIon ion) {

		// Two identified ions are treated as the same when charge, type, peptide number, count,
		// loss and modification all agree. The measured values are ignored.
		Ion thisIon = this.getIon();
		Ion nextIon = ion.getIon();

		//compare the Fields of a ion

		if(thisIon.getCharge() != nextIon.getCharge()) {
			return false;
		}
		else if(thisIon.getType() != nextIon.getType()) {
			return false;
		}
		else if(thisIon.getPepNr() != nextIon.getPepNr()) {
			return false;
		}
		else if(thisIon.getCount() != nextIon.getCount()) {
			return false;
		}
		else if(!thisIon.getLoss().equals(nextIon.getLoss())) {
			return false;
		}
		else if(thisIon.getMod() != nextIon.getMod()) return false;
		else return true;
	}

	@Override
	public String toString() {
		// Semicolon-separated output: sort key with loss, theoretical mass, measured mass,
		// intensity.
		return String.format("%s %s;%s;%s;%s", this.ion.toSortString(), ion.getLoss(), ion.getRealMass(), measured, intensity);
	}
}
