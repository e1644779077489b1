package app.model;

/**
 * One of a player's top bingos: the date it was played, the word and its score.
 */
public class WordEntry {

	private String date = null;
	private String word = null;
	private String score = null;

	public WordEntry(String date, String word, String score) {
		this.date = date;
		this.word = word;
		this.score = score;
	}

	public String getWord() {
		return word;
	}

	public String getScore() {
		return score;
	}
}
