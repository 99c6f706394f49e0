package Filter;

/**
 * Shows folders and settings files (.mxf).
 */
public class SettingsFilter extends ExtensionFilter {

	public SettingsFilter() {
		// Listed in the chooser's file types; ".MXF" matches as well as ".mxf".
		super("Settings file (*.mxf)", "mxf");
	}
}
