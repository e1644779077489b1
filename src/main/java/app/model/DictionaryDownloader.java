/*
 * Downloads a dictionary file on a background task, showing a horizontal percent dialog, and
 * installs it when the download completes. The caller must call createProgressDialog before
 * execute, because onPreExecute shows that dialog. doInBackground writes the stream to
 * <dictionaryName>.trie in the app's files directory and posts each percent to the UI thread; a
 * percent of 100 sets finished. finishDownload is posted last. It loads and applies the dictionary
 * only if downloading and finished are both still true, and otherwise deletes the partial file.
 * Dismissing the dialog clears downloading, which ends the copy loop.
 */
package app.model;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import app.codec2.GameSettings;

public class DictionaryDownloader extends AsyncTask<String, String, String> {

	private MainActivity activity = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Cleared by the dialog's dismiss listener or by a failure; the copy loop checks it on every
	 * chunk.
	 */
	private boolean downloading = true;
	private boolean finished = false;
	private File targetFile = null;
	private String dictionaryName = null;
	private int dictionaryVersion = 0;

	public DictionaryDownloader(MainActivity activity, String dictionaryName, int dictionaryVersion) {
		this.activity = activity;
		this.dictionaryName = dictionaryName;
		this.dictionaryVersion = dictionaryVersion;
	}

	/**
	 * The Thread object is only used as a Runnable and is never started, so run executes on the UI
	 * thread. The same worker posts it after every progress update, so the finished flag those
	 * updates set is already visible here.
	 */
	private void finishDownload() {
		activity.runOnUiThread(new Thread() {
			public void run() {
				try {
					if (downloading && finished) {
						downloading = false;
						finished = false;
						activity.loadDictionaryFile(dictionaryName + ".trie", dictionaryVersion);
						applyDictionary(dictionaryName);
					} else {
						if (targetFile != null) {
							targetFile.delete();
						}
					}
					progressDialog.dismiss();
					progressDialog = null;
					targetFile = null;
				} catch (Exception e) {
					
				}
			}
		});
	}

	private void updateProgress(final int progress) {
		activity.runOnUiThread(new Thread() {
			public void run() {
				try {
					if (downloading) {
						progressDialog.setProgress(progress);
						if (progress == 100) {
							finished = true;
						}
					}
				} catch (Exception e) {
					
				}
			}
		});
	}

	/**
	 * Names are matched case-insensitively; any other name leaves the stored dictionary state
	 * unchanged.
	 */
	private void applyDictionary(String dictionary) {
		if (dictionary.equalsIgnoreCase("Sow")) {
			activity.appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_SOW);
		} else if (dictionary.equalsIgnoreCase("French")) {
			activity.appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_FR);
		} else if (dictionary.equalsIgnoreCase("Italian")) {
			activity.appStorage.setDictionaryState(GameSettings.DictionaryType.DICTIONARY_IT);
		}
	}

	@Override
	protected String doInBackground(String... args) {
		InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(args[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();
            if (fileLength > 0) {
                targetFile = new File(activity.getFilesDir().toString(), dictionaryName + ".trie");
                targetFile.createNewFile();
                inputStream = new BufferedInputStream(url.openStream());
                outputStream = new FileOutputStream(targetFile);
                int position = 0;
                long total = 0;
                byte data[] = new byte[1024];
                // Stops early once downloading is false, for example after the user dismisses the
                // dialog.
                while ((position = inputStream.read(data)) != -1 && downloading) {
                    total += position;
                    outputStream.write(data, 0, position);
                    // total is a long, so total*100 stays exact past about 21 MB. For example,
                    // 1024 of 2048 bytes gives 50, and the last chunk gives 100, which marks the
                    // download finished.
                    int progress = (int)((total * 100) / fileLength);
                    updateProgress(progress);
                }
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
        	downloading = false;
        }
        finishDownload();
		return null;
	}

	@Override
	protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    public void createProgressDialog() {
    	progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.downloading_file));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
	        public void onDismiss(DialogInterface dialog) {
				downloading = false;
			}
		});	
    }
}
