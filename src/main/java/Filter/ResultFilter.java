package Filter;

/**
 * Shows folders and result files (.zhrm, and the older .hrm).
 */
public class ResultFilter extends ExtensionFilter {

	public ResultFilter() {
		// Both extensions are accepted, so older .hrm results still show.
		super("Result file (*.zhrm, *.hrm)", "zhrm", "hrm");
	}
}
