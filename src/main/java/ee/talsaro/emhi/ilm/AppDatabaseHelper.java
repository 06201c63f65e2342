/*
 * Stores each widget's settings as one row of a SQLite table and maps rows to and from the nested
 * Widget record. Callers write a whole Widget with addWidget or updateWidget, read it back by
 * widget id with getWidgetById, set only its last temperature with updateLastAirtemp, and delete
 * rows by id with removeWidget. The three prepared statements are cached in fields and tied to the
 * open database. close() drops them, so addWidget and updateWidget, which call close() after
 * running, compile theirs again on every call. Booleans are kept as INTEGER 0 or 1.
 */
package ee.talsaro.emhi.ilm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * Keeps one row per widget in the "widgets" table. Each prepared statement is compiled on first
 * use against the writable database and then reused until the helper is closed.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Settings of one widget; last_temp is only written through updateLastAirtemp, since neither
     * addWidget nor updateWidget binds it.
     */
    @SuppressWarnings("unused")
    public static class Widget {
        /**
         * Stored in the widget_id column, not in the table's own id primary key.
         */
        public int appWidgetId;
        public String wmocode;
        public boolean use_gps;
        public boolean use_fahrenheit;
        public boolean use_mmhg;
        public boolean windchill;
        public boolean glaze_warning;
        public boolean compact_mode;
        public String last_temp;
    }

    private static final String DATABASE_NAME = "emhi_weather_v2.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers on
     * the next open.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String WIDGET_TABLE_NAME = "widgets";
    /**
     * getWidgetById reads columns by position in this order (1 widget_id through 9 compact_mode),
     * so a column inserted in the middle would shift those indices; onUpgrade's ALTER TABLE also
     * appends compact_mode last.
     */
    private static final String WIDGET_TABLE_CREATE =
            "CREATE TABLE " + WIDGET_TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY, " +
                    "widget_id INTEGER KEY, " +
                    "wmocode TEXT, " +
                    "use_gps INTEGER DEFAULT 0, " +
                    "use_fahrenheit INTEGER DEFAULT 0, " +
                    "glaze_warnings INTEGER DEFAULT 0, " +
                    "use_mmhg INTEGER DEFAULT 0, " +
                    "windchill INTEGER DEFAULT 0, " +
                    "last_temp TEXT, " +
                    "compact_mode INTEGER DEFAULT 0 );";

    /**
     * Placeholder order is 1 widget_id through 8 compact_mode; last_temp is not listed, so a new
     * row starts with NULL there.
     */
    private static final String addWidget = "INSERT INTO widgets(widget_id, wmocode, use_gps, use_fahrenheit, glaze_warnings, use_mmhg, windchill, compact_mode)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * widget_id is the last placeholder (8), so the bind indices in updateWidget differ from those
     * in addWidget.
     */
    private static final String updateWidget = "UPDATE widgets SET wmocode = ?, use_gps = ?, use_fahrenheit = ?, glaze_warnings = ?, use_mmhg = ?, windchill = ?, compact_mode = ?"
            + " WHERE widget_id = ?";
    private static final String updateLastTemp = "UPDATE widgets SET last_temp = ? WHERE widget_id = ?";

    /**
     * A null field means the statement is compiled on its next use.
     */
    private SQLiteStatement addWidgetStatement;
    private SQLiteStatement updateWidgetStatement;
    private SQLiteStatement updateLastTempStatement;

    /**
     * The prepared statements belong to the database being closed, so they are compiled again on
     * their next use.
     */
    @Override
    public synchronized void close() {
        super.close();
        addWidgetStatement = updateWidgetStatement = updateLastTempStatement = null;
    }

    AppDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d("emhi-debug", "AppDatabase constructor");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WIDGET_TABLE_CREATE);
        Log.i("emhi-debug", "Creating database tables onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // Only the step from 1 to 2 is handled; any other pair, such as 2 to 3, leaves the schema
        // as it is.
        if (oldversion == 1 && newversion == 2) {
            db.execSQL("ALTER TABLE widgets ADD compact_mode INTEGER DEFAULT 0");
            Log.i("emhi-debug", "Updated database to version 1 > 2");
        }
    }

    public boolean anyWidgetWithGPSEnabled() {
        boolean ret = false;
        SQLiteDatabase db = getWritableDatabase();
        // count(*) yields one row holding the number of GPS widgets; with two such widgets it is
        // 2, which is above 0, so the result is true.
        Cursor c = db.rawQuery("SELECT count(*) FROM " + WIDGET_TABLE_NAME + " WHERE use_gps = 1;", null);
        if (c.moveToFirst()) {
            if (c.getInt(0) > 0) ret = true;
            c.close();
        } else {
            c.close();
            // When no row comes back, the helper is closed as well, which also drops the cached
            // statements.
            close();
        }
        return ret;
    }
    public Widget getWidgetById(int widget_id) {
        Widget entry = null;
        SQLiteDatabase db = getWritableDatabase();
        // If several rows share this widget_id, only the first returned is read; with no match the
        // method returns null.
        Cursor c = db.rawQuery("SELECT * FROM " + WIDGET_TABLE_NAME + " WHERE widget_id = " + widget_id + ";", null);
        if (c.moveToFirst()) {
            entry = new Widget();
            // Index 0 is the table's own id and is skipped.
            entry.appWidgetId = c.getInt(1);
            entry.wmocode = c.getString(2);
            // Only a stored 1 counts as true; any other value gives false.
            entry.use_gps = c.getInt(3) == 1;
            entry.use_fahrenheit = c.getInt(4) == 1;
            entry.glaze_warning = c.getInt(5) == 1;
            entry.use_mmhg = c.getInt(6) == 1;
            entry.windchill = c.getInt(7) == 1;
            entry.last_temp = c.getString(8);
            entry.compact_mode = c.getInt(9) == 1;
        }
        c.close();
        return entry;
    }
    public void updateWidget(Widget widget) {
        if (updateWidgetStatement == null) {
            updateWidgetStatement = this.getWritableDatabase().compileStatement(updateWidget);
        }
        // wmocode must not be null, because SQLiteStatement.bindString rejects null with an
        // IllegalArgumentException.
        updateWidgetStatement.bindString(1, widget.wmocode);
        updateWidgetStatement.bindLong(2, widget.use_gps ? 1 : 0);
        updateWidgetStatement.bindLong(3, widget.use_fahrenheit ? 1 : 0);
        updateWidgetStatement.bindLong(4, widget.glaze_warning ? 1 : 0);
        updateWidgetStatement.bindLong(5, widget.use_mmhg ? 1 : 0);
        updateWidgetStatement.bindLong(6, widget.windchill ? 1 : 0);
        updateWidgetStatement.bindLong(7, widget.compact_mode ? 1 : 0);
        updateWidgetStatement.bindLong(8, widget.appWidgetId);
        long rowInserted = updateWidgetStatement.executeInsert();
        // Closing here discards updateWidgetStatement, so it is compiled again on the next call.
        close();

        Log.d("emhi-debug", "Update widget row ID: " + rowInserted);
    }

    public void addWidget(Widget widget) {
        if (addWidgetStatement == null) {
            addWidgetStatement = this.getWritableDatabase().compileStatement(addWidget);
        }
        addWidgetStatement.bindLong(1, widget.appWidgetId);
        addWidgetStatement.bindString(2, widget.wmocode);
        addWidgetStatement.bindLong(3, widget.use_gps ? 1 : 0);
        addWidgetStatement.bindLong(4, widget.use_fahrenheit ? 1 : 0);
        addWidgetStatement.bindLong(5, widget.glaze_warning ? 1 : 0);
        addWidgetStatement.bindLong(6, widget.use_mmhg ? 1 : 0);
        addWidgetStatement.bindLong(7, widget.windchill ? 1 : 0);
        addWidgetStatement.bindLong(8, widget.compact_mode ? 1 : 0);
        // executeInsert returns the new row id, or -1 if the insert failed; the value is only
        // logged.
        long rowInserted = addWidgetStatement.executeInsert();
        close();

        Log.d("emhi-debug", "Insert widget row ID: " + rowInserted);
    }

    public void removeWidget(int[] widget_ids) {
        // Each id is deleted separately, so a SQLiteException on one is logged and the loop goes
        // on with the rest; an empty array only closes the helper.
        for (int widget_id : widget_ids) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                db.execSQL("DELETE FROM " + WIDGET_TABLE_NAME + " WHERE widget_id = " + widget_id + ";");

                Log.d("emhi-debug", "Removed widget from db: " + widget_id);
            } catch (SQLiteException e) {
                Log.d("emhi-debug", "removeWidget exception: " + e.getMessage());
            }
        }
        close();
    }

    /**
     * Unlike the other write methods this one does not close the helper, so its statement stays
     * compiled between calls. airtemp must not be null, since bindString then throws an
     * IllegalArgumentException, which this catch does not handle.
     */
    public void updateLastAirtemp(int widget_id, String airtemp) {
        try {
            if (updateLastTempStatement == null) {
                updateLastTempStatement = this.getWritableDatabase().compileStatement(updateLastTemp);
            }
            updateLastTempStatement.bindString(1, airtemp);
            updateLastTempStatement.bindLong(2, widget_id);
            // A widget_id with no row updates zero rows without raising an error.
            updateLastTempStatement.executeUpdateDelete();
            Log.d("emhi-debug", "Updated DB last airtemp: " + widget_id);
        } catch (SQLiteException e) {
            Log.d("emhi-debug", "Update DB last airtemp exception: " + e.getMessage());
        }
    }
}
