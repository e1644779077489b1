/*
 * Maps URLs to files in one cache directory chosen at construction, and can delete every file in
 * it.
 */
package app.model;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    
	private File directory;
    
    public FileCache(Context context, boolean forceInternal){
        //Find the dir to save cached files
        String sdState = Environment.getExternalStorageState();
        // External app storage is used only when it is mounted and forceInternal is false.
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
        	if (forceInternal) directory = context.getCacheDir();
        	else directory = context.getExternalFilesDir(null);
        }
        else directory = context.getCacheDir(); // Use internal storage
    }
    
    public File fileFor(String url) {
        // The name is the decimal hashCode, so two URLs with equal hashes share one file, and
        // negative hashes yield names starting with "-".
        String fileName=String.valueOf(url.hashCode());
        File f = new File(directory, fileName);
        return f;
    }
    
    public void clear() {
        File[] files = directory.listFiles();
        // listFiles returns null for a missing or unreadable directory. File.delete leaves
        // non-empty subdirectories in place.
        if (files == null) return;
        for (File f:files) f.delete();
    }

}
