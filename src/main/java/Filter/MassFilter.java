package Filter;

/**
 * Shows folders and MS/MS data files (.mgf, .mzML, .mzXML, .pkl).
 */
public class MassFilter extends ExtensionFilter {

	public MassFilter() {
		// Four extensions in any letter case, so ".mzml" matches "mzML".
		super("MS data (*.mgf, *.mzML, *.mzXML, *.pkl)", "mgf", "mzML", "mzXML", "pkl");
	}
}
