/*
 * Opens one SQLite database file and creates, if absent, the tables for one of two schemas, then
 * offers thin wrappers for delete, insert, raw query, exec and update on that connection. The
 * constructor first makes sure the file exists through the open helper, then opens its own
 * read-write connection to the same path, then creates the tables, and this order matters because
 * the read-write open does not create the file. Every wrapper passes null where-arguments, so
 * conditions must arrive as complete SQL text.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * One helper serves two schemas, chosen by is_move_service. Each instance holds its own
 * mDataBase connection.
 */
public class ServiceDatabaseHelper extends SQLiteOpenHelper {

    private static String dbName = "service_notification_info";
    Context context;
    private SQLiteDatabase mDataBase;

    /**
     * Closes this class's own connection first, then lets the helper close the one it opened in
     * ensureDatabase.
     */
    public synchronized void close() {
        if(mDataBase != null) {
            mDataBase.close();
        }
        super.close();
    }

    public ServiceDatabaseHelper(Context context, boolean is_move_service) {
        // Version 1 with empty onCreate and onUpgrade means the schema comes only from
        // createTables, run on every construction.
        super(context, ServiceDatabaseHelper.dbName, null, 1);
        try {
            this.context = context;
            ensureDatabase();
            openDatabase();
            createTables(is_move_service);
        } catch (IOException ioe) {

        }
    }

    private void createTables(boolean is_move_service) {
        if (is_move_service) {
            mDataBase.execSQL("CREATE TABLE IF NOT EXISTS move_info (" +
                    "gameid VARCHAR primarykey, " +
                    "move VARCHAR);");
            mDataBase.execSQL("CREATE TABLE IF NOT EXISTS move_count_info (" +
                    "id INTEGER primarykey, " +
                    "lastcount INTEGER);");
            // Every move-service construction comes here; the key column declares no constraint,
            // so the counter row is added only when there is none.
            mDataBase.execSQL("INSERT INTO move_count_info SELECT 1, 0 " +
                    "WHERE NOT EXISTS (SELECT 1 FROM move_count_info WHERE id = 1);");
        } else {
            // AUTOINCREMENT gives each row a new id, so repeated inserts for one gameid add rows
            // rather than replace one.
            mDataBase.execSQL("CREATE TABLE IF NOT EXISTS rack_tiles_info (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "gameid VARCHAR, " +
                    "rack_tiles VARCHAR);");
            mDataBase.execSQL("CREATE TABLE IF NOT EXISTS last_moved_dictionary (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "word , VARCHAR, " +
                    "meaning TEXT, " +
                    "timestamp LONG);");

        }
    }

    public void closeDatabase() {
        this.close();
    }

    public void onCreate(SQLiteDatabase db) {

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private boolean databaseExists() {
        return context.getDatabasePath(dbName).exists();
    }

    private void ensureDatabase() throws IOException {
        boolean dbExist = databaseExists();
        if (!dbExist) {
            // getReadableDatabase creates the missing file; the connection it opens stays with the
            // helper until super.close.
            this.getReadableDatabase();
        }
    }

    private void openDatabase() throws SQLException {
        String path = context.getDatabasePath(dbName).getPath();
        // Without a create flag this open requires the file to exist, which ensureDatabase
        // provides beforehand.
        mDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * The first argument is used as the table name and condition as the where clause; a null
     * condition deletes every row.
     */
    public void delete(String sql, String condition) throws SQLException {
        mDataBase.delete(sql, condition, null);
    }

    public void insert(String sql, ContentValues cv) throws SQLException {
        mDataBase.insert(sql, null, cv);
    }

    /**
     * The returned cursor stays open until the caller closes it.
     */
    public Cursor query(String sql) throws SQLException {
        return (mDataBase.rawQuery(sql, null));
    }

    public void execute(String sql) {
        mDataBase.execSQL(sql);
    }

    public void update(String table, ContentValues values, String where) {
        mDataBase.update(table, values, where, null);
    }
}
