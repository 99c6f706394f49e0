package Central;

import Main.Settings;

/**
 * A container class to encapsulate information about a single peak in a given spectrum
 *
 */
public class SpectrumEntry {

	private double mass;
	private double intensity;
	private double relIntensity;
	private boolean isNoise;
	private int charge;

	SpectrumEntry(double mass, double intensity) {
		charge = 0;
		this.mass = mass;
		this.intensity = intensity;
		isNoise = false;
	}

	SpectrumEntry(double mass, double intensity, boolean isNoise) {
		charge = 0;
		this.mass = mass;
		this.intensity = intensity;
		this.isNoise = isNoise;
	}

	/**
	 * sets relative intensity
	 * @param relIntensity	relative intensity of the peak
	 */
	public void setRelIntensity(double relIntensity) {
		this.relIntensity = relIntensity;
	}
	
	/**
	 * sets absolute intensity
	 * @param Intensity	new intensity of the peak
	 */
	public void setIntensity(double Intensity) {
		this.intensity = Intensity;
	}
	
	/**
	 * gets relative intensity
	 * @return	relative intensity
	 */
	public double getRelIntensity() {
		return relIntensity;
	}

	/**
	 * Gets mass of peak
	 * @return	mass
	 */
	public double getMass() {
		return mass;
	}

	/**
	 * gets absolute intensity
	 * @return	absolute intensity
	 */
	public double getIntensity() {
		return intensity;
	}
	
	/**
	 * sets the charge of peak
	 * can be 0 for no charge state
	 * @param charge	charge of peak
	 */
	public void setCharge(int charge) {
		this.charge = charge;
	}
	
	/**
	 * gets the charge of peak
	 * can be 0 for no charge state
	 * @return	charge of peak
	 */
	public int getCharge() {
		return charge;
	}
	
	/**
	 * gets the charge of peak as a string
	 * can be empty for no charge state
	 * @return	charge of peak as string
	 */
	public String getChargeString() {
		if (charge > 0) {
			return "<sup>" + charge + Settings.getSign() + "</sup>";
		}
		else {
			return "";
		}
	}

	/**
	 * Re-sets this peak explicitly as noisy peak
	 */
	void setAsNoise() {
		this.isNoise = true;
	}

	/**
	 * gets if peak was denoted as noise (otherwise not necessarily a noise peak)
	 * @return	true if the peak was denoted as noise
	 */
	public boolean isNoise() {
		return this.isNoise;
	}
}
