package GUI;

/**
 * Holds the axis bounds of a plot view. No y-minimum is stored.
 */
class Zoom {
	private double xmax, xmin, ymax;
	Zoom(double xmax, double xmin, double ymax){
		this.xmax = xmax;
		this.xmin = xmin;
		this.ymax = ymax;
	}
	/**
	 * returns the maximum of the x-axis
	 * @return double value for maximum of the x-axis
	 */
	public double getXMax(){
		return this.xmax;
	}
	/**
	 * returns the minimum of the x-axis
	 * @return double value for minimum of the x-axis
	 */
	public double getXMin(){
		return this.xmin;
	}
	/**
	 * returns the maximum of the y-axis
	 * @return double value for maximum of the y-axis
	 */
	public double getYMax(){
		return this.ymax;
	}
	/**
	 * returns true if this Zoom object has the same properties as the
	 * Zoom object zoom
	 * @param zoom the zoom object to compare this object to
	 * @return true, if both Zoom objects have equal properties
	 */
	public boolean equals(Zoom zoom){
		// Compares all three bounds with exact double equality. A null argument throws a
		// NullPointerException.
		if (this.xmax == zoom.xmax && this.xmin == zoom.xmin && this.ymax == zoom.ymax){
			return true;
		}
		return false;
	}
}
