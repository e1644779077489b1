/*
 * Record of a word with its meaning, source, count and rank; it has no setters and exposes the
 * fields under other getter names.
 */
package app.model;

public class WordRecord{
	
	private String word = null;
	private String meaning = null;
	private String source = null;
	private int count = 0;
	private int rank = 0;
	
	public WordRecord( String word, String meaning, String source, String count, int rank ) {
		this.word = word;
		this.meaning = meaning;
		this.source = source;
		// count arrives as text, so a non-numeric value makes the constructor throw
		// NumberFormatException.
		this.count = Integer.parseInt(count);
		this.rank = rank;
	}
	
	public String getKey() {
		return word;
	}
	
	/**
	 * Returns the meaning, just as getUserName returns the source and getPoints the count.
	 */
	public String getGuid() {
		return meaning;
	}
	
	public int getPoints() {
		return count;
	}
	
	public int getRank() {
		return rank;
	}
	
	public String getUserName() {
		return source;
	}

}
