/*
 * Keeps one game's rack tile string in memory and persists it in the rack_tiles_info table, keyed
 * by gameid. getInstance shares one instance, and the database helper is opened lazily by
 * whichever method needs it first. saveRack writes on a background thread: it uses loadRack to
 * find out whether the game already has a row, then updates or inserts, and then trimIfFull checks
 * the table size. close releases the helper and clears the shared instance, so the next
 * getInstance builds a fresh one.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.ServiceDatabaseHelper;

import com.garnera.dranenix.MainActivity;

/**
 * Manages the rack state for a game.
 */

public class RackStore {
	private static MainActivity activity;
	private static RackStore instance = null;
	private String cachedGameId = null;
	private String rackTiles = null;
	private final int maxRows = 500;

	ServiceDatabaseHelper db = null;//helper for rack_tiles database  

	/**
	 * Replaces the stored activity on every call, even when the existing instance is returned, so
	 * later helper creation uses the most recent activity.
	 */
	public static RackStore getInstance(MainActivity mainActivity) {
		activity = mainActivity;
		if (instance == null) {
			instance = new RackStore();
		}
		return instance;
	}
	
	public RackStore() {}
	
	public void close() {
		if (db != null) {
			db.closeDatabase();
			db = null;
		}
		rackTiles = null;
		instance = null;
	}
	
	/**
	 * Leaves rackTiles unchanged when the id is null, when no row matches, or when the column is
	 * null; only the first matching row is read.
	 */
	public void loadRack(String gameId) {
		if (gameId == null)
			return;
		try {
		  if (db == null) {
			db = new ServiceDatabaseHelper(activity, false);
		  }
		  // double embedded quotes so the id cannot break out of the quoted value
		  String condition = " where gameid=\"" + gameId.replace("\"", "\"\"") + "\"";
		  String query = "SELECT * FROM rack_tiles_info" + condition;
		  Cursor cur = db.query(query);
		   if (cur != null) {
			  if (cur.moveToFirst()) {
				  String tiles = cur.getString(cur.getColumnIndex("rack_tiles"));
				  if (tiles != null) {
					  rackTiles = tiles;
				  }
			  }
			  cur.close();
			}		 
		} catch (Exception ex) {
			MainActivity.logError(ex);
        }
	}
	
	public String getRackTiles() {
		return rackTiles;
	}
	
	/**
	 * Empties the whole table rather than the oldest rows once the count reaches maxRows; for
	 * example, at 500 rows every saved rack is dropped and the in-memory values are reset.
	 */
	public void trimIfFull() {
		// keep the db  small
		try {
			if (db == null) {
				db = new ServiceDatabaseHelper(activity, false);
			}
		    Cursor cur = db.query("SELECT count(gameid) FROM rack_tiles_info");
			if (cur != null) {
				if (cur.moveToFirst()) {
					if (cur.getInt(0) >= maxRows) {
						db.execute("delete from rack_tiles_info");
						cachedGameId = null;
						rackTiles = null;
					}
				}
				cur.close();
			}
		} catch (Exception ex) { MainActivity.logError(ex); }
	}
	
	public void saveRack(String gameId, String rack) {
		final String gameID = gameId;
		final String rackT = rack;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
			 // Locks on the instance so that concurrent saves run their load-then-write sequence
			 // one at a time against the shared fields.
			 synchronized (RackStore.this) {
			 try {
			  if (gameID != null) {
				if (!rackT.equalsIgnoreCase(cachedGameId)) {
				  if (db == null) {
					db = new ServiceDatabaseHelper(activity, false);
				  }	
				  // double embedded quotes so the id cannot break out of the quoted value
				  String where = "gameid=\"" + gameID.replace("\"", "\"\"") + "\"";
				  ContentValues args = new ContentValues();
			   // The game's row is updated when it exists, else inserted.
			   rackTiles = null;
			   loadRack(gameID);
			   if (rackTiles != null) {
				args.put("rack_tiles", rackT);
	            db.update("rack_tiles_info", args, where);
			   }
			   else {
				args.put("gameid", gameID);
				args.put("rack_tiles", rackT);
				db.insert("rack_tiles_info", args);
			   }
			   cachedGameId = rackT;
			   rackTiles = rackT;
			  }
			 }
			 trimIfFull();
			} catch (Exception ex) {
				MainActivity.logError(ex);
			}
			 }
		  }
		});
		thread.start();
	}

	public void setCachedGameId(String id) {
		cachedGameId = id;
	}
}
