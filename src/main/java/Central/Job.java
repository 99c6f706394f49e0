package Central;

/**
 * class for a single job in the search-manager
 */
public class Job {

	private String fastaFile;
	private String settingsFile;
	private String massFile;
	private String outputFile;
	
	private String status;
	
	/**
	 * constructor for the class
	 * @param fastaFile, the corresponding file
	 * @param settingsFile, the corresponding file
	 * @param massFile, the corresponding file
	 * @param outputFile, the corresponding file
	 */
	public Job(String fastaFile, String settingsFile, String massFile, String outputFile) {
		this.fastaFile = fastaFile;
		this.settingsFile = settingsFile;
		this.massFile = massFile;
		this.outputFile = outputFile;
		
		// A new job starts with a single-space status rather than null.
		this.status = " ";
	}
	
	/*
	 * get methods
	 */
	public String getFastaFile() { return fastaFile; }
	
	public String getSettingsFile() { return settingsFile; }
	
	public String getMassFile() { return massFile; }

	public String getOutputFile() { return outputFile; }
	
	public String getStatus() { return status; }
	

	/*
	 * set methods
	 */
	
	public void setFastaFile(String file) { this.fastaFile = file; }
	public void setSettingsFile(String file) { this.settingsFile = file; }
	public void setMassFile(String file) { this.massFile = file; }
	public void setOutputFile(String file) { this.outputFile = file; }
	
	public void setStatus(String status) { this.status = status; }
	
	/**
	 * Return String in a way to write to ini file
	 * @return the files separated by ';'
	 */
	public String toEntry() {
		// Only the four file paths are saved; status is not persisted. Paths containing ';' would
		// break the separation.
		return String.format("%s;%s;%s;%s", fastaFile, settingsFile, massFile, outputFile);
	}
}
