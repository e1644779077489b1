/*
 * Fills the app's word-meaning map from the saved session text as soon as it is constructed.
 */
package app.model;

import com.garnera.dranenix.MainActivity;

public class PreferenceLoader {

	private MainActivity activity = null;
	
	public PreferenceLoader( MainActivity main ) {
		activity = main;
		loadSavedWords();
	}

    public void loadSavedWords() {
        try {
        	if ( activity.session.getSavedWords() != null ) {
	            // Entries are split on '|' and each one at commas into word and meaning. For
	            // example, "cat,a pet|dog" stores cat → "a pet" and skips dog, and any text after
	            // a second comma is dropped.
	            String[] array = activity.session.getSavedWords().split("\\|");
	            for( String item : array ) {
	                String[] pair = item.split(",");
	                if (pair.length>1) {
	                    activity.appStorage.wordMeanings.put( pair[0], pair[1] );
	                }
	            }
        	}
        } catch(Exception e) {
        	MainActivity.logError(e);
        }
    }

}
