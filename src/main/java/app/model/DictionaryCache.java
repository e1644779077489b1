/*
 * Keeps a local cache of word meanings in the last_moved_dictionary table. Creating it with a word
 * list starts a background fetch, which sends the dictionary service only the words not yet stored
 * and saves each returned meaning array with a timestamp. getMeanings reads a word's stored array,
 * refreshes its timestamp and then deletes rows older than 72 hours. The database helper is
 * created by whichever method first needs it and then shared.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import com.garnera.dranenix.MainActivity;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.ServiceDatabaseHelper;
import app.codec2.GameSettings;
import app.net.HttpClient;

public class DictionaryCache {

	private MainActivity activity = null;
	private ArrayList<String> words = new ArrayList<String>();
	/**
	 * Static, so it covers all instances: a constructor called while a fetch is running starts no
	 * fetch for its own words.
	 */
	public static boolean fetching = false;
	/**
	 * 72 hours in milliseconds: 72 × 60 × 60 × 1000 = 259,200,000.
	 */
	private final long expiryMillis = 72 * 60 * 60 * 1000;
	ServiceDatabaseHelper database = null;
	
	private class DictionaryFetchTask extends AsyncTask<String, String, String> {
		@Override
	    protected String doInBackground(String... param) {
			fetching = true;
			ArrayList<String> stored = loadStoredWords();
			ArrayList<String> temp = new ArrayList<String>();
			// With nothing stored, the whole word list is sent as it is; otherwise only words
			// absent from the table are sent.
			if ( stored.size() > 0 ) {
				temp.clear();
				for ( String word : words ) {
					if ( !stored.contains(word)) {
						temp.add(word);
					}
				}
			} else {
				temp = words;
			}
			if ( temp.size() > 0 ) {
				// This local array hides the words field for the rest of the block.
				JSONArray words = new JSONArray( temp );
				if ( words.length() > 0 ) {
					try {
						JSONObject o = new JSONObject();
						o.put("mobile", "y");
						o.put("word", words);
						JSONObject out = null;
						// up to three attempts
						byte i = 0;
						// The request is repeated until a response arrives or three calls have
						// been made.
						do {
							out = HttpClient.postJson(false, GameSettings.serverUrl("https://dictionary.example/engine/dictionary_search_multiple.php"), o);
							i++;
						} while ( i<3 && out == null );
						if ( out != null ) {
							for ( String word : temp ) {
								JSONArray ja = out.optJSONArray(word);
								// The response maps each word to an array of meanings. Words
								// missing from it, or with an empty array, are not stored, so a
								// later fetch asks for them again.
								if ( ja != null && ja.length() > 0 ) {
									storeWord( word, ja.toString() );
								}
							}
						}
					} catch ( Exception e ) {
						MainActivity.logError(e);
					}
				}
			}
			return null;
		}
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			fetching = false;
		}
		@Override
	    protected void onPostExecute(String method) {
			super.onPostExecute(method);
			fetching = false;
		}
	}
	
	public DictionaryCache( MainActivity main ) {
		activity = main;
	}
	
	public DictionaryCache ( MainActivity main, ArrayList<String> words ) {
		activity = main;
		this.words = words;
		if ( !fetching ) {
			new DictionaryFetchTask().execute();
		}
	}

	private ArrayList<String> loadStoredWords() {
		ArrayList<String> list = new ArrayList<String>();
		try {
			if ( database == null ) {
				database = new ServiceDatabaseHelper( activity, false );
			}
			Cursor c = database.query("SELECT word FROM last_moved_dictionary");
			if ( c != null ) {
				if ( c.moveToFirst() ) {
					do {
						String word = c.getString( c.getColumnIndex("word") );
						list.add(word);
					} while(c.moveToNext());
				}
				c.close();
			}
		} catch ( Exception e ) {
			MainActivity.logError(e);
		}
		return list;
	}

	private void storeWord( String word, String meanings ) {
		if ( database == null ) {
			database = new ServiceDatabaseHelper( activity, false );
		}
		ContentValues entry = new ContentValues();
		entry.put("word", word);
		entry.put("meaning", meanings);
		entry.put("timestamp", System.currentTimeMillis() );
		database.insert("last_moved_dictionary", entry);
	}

	private void purgeExpired() {
		try {
			if ( database == null ) {
				database = new ServiceDatabaseHelper( activity, false );
			}
			// Rows stamped before now minus 72 hours are deleted: a row stored 73 hours ago goes,
			// one stored 71 hours ago stays.
			long cutoff = System.currentTimeMillis() - expiryMillis;
			String query = "delete from last_moved_dictionary where timestamp<" + cutoff;
			database.execute( query );
		} catch (Exception e) {
			MainActivity.logError(e);
		}
	}

	private void touchWord( String str ) {
		if ( database == null ) {
			database = new ServiceDatabaseHelper( activity, false );
		}
		ContentValues entry = new ContentValues();
		entry.put("timestamp", System.currentTimeMillis() );
		// Double quotes in the word are doubled so the word stays inside the quoted SQL literal.
		String where = "word=\"" + String.valueOf(str).replace("\"", "\"\"") + "\"";
		database.update("last_moved_dictionary", entry, where);
	}

	public Vector<String> getMeanings(String word) {
		Vector<String> meanings = new Vector<String>();
		try {
			if ( database == null ) {
				database = new ServiceDatabaseHelper( activity, false );
			}
			String str = "SELECT meaning FROM last_moved_dictionary where word=\"" + String.valueOf(word).replace("\"", "\"\"") + "\"";
			Cursor cursor = database.query(str);
			if ( cursor != null ) {
				if ( cursor.moveToFirst() ) {
					// Only the first matching row is read. The non-empty description strings of
					// the array's objects are collected in order. An element that is not an object
					// makes optString fail, and then the catch returns what was gathered so far
					// without purging.
					String definition = cursor.getString( cursor.getColumnIndex("meaning") );
					if ( definition.length() > 0 ) {
						JSONArray ja = new JSONArray(definition);
						for ( int i=0 ; i<ja.length() ; i++ ) {
							String s = null;
							JSONObject o = ja.optJSONObject(i);
							s = o.optString("description");
							if ( s != null && s.length() > 0 ) {
								meanings.add(s);
							}
						}
						// The timestamp is refreshed before purgeExpired runs, so a word that was
						// just looked up is not deleted in the same call.
						touchWord( word );
					}
				}
				cursor.close();
			}
			purgeExpired();
		} catch ( Exception e ) {
			MainActivity.logError(e);
		}
		return meanings;
	}

}
