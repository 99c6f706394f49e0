package Filter;

/**
 * Shows folders and comma separated tables (.csv).
 */
public class CSVFilter extends ExtensionFilter {

	public CSVFilter() {
		// Listed in the chooser's file types; the extension matches in any letter case.
		super("CSV table (*.csv)", "csv");
	}
}
