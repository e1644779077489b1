package app.model;

/**
 * Holds various labels for a particular game. 
 */
public class GameLabels {

	/**
	 * Each label stays null until assigned.
	 */
	public String title = null;
	
	public String subtitle = null;
	
	public String detail = null;
	
}
