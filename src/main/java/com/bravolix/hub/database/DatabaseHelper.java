/*
 * Creates the local SQLite database "DB_Trainer", which holds four module-definition tables seeded
 * from text files in the app assets and a sessions table for recorded workouts. On first creation,
 * onCreate builds every table and then seeds the module tables through loadInitialData. When the
 * stored version is below 4, onUpgrade empties the module tables and seeds them again but keeps
 * the sessions rows. The DbTables loaders and importers read and write the tables defined here.
 */
package com.bravolix.hub.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravolix.hub.util.MiscUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher; raising it to 5 would pass oldVersion 4, which the check in onUpgrade does not
     * act on.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "DB_Trainer";

    public Context context;

    public DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Uses the db handed to onCreate because the helper is still opening the database at that
     * point and cannot hand out another one yet.
     */
    public void loadInitialData(SQLiteDatabase db) {
        loadModuleTypeFiles(db);
    }

    /**
     * Empties only the four module tables, so sessions rows survive. Because these tables use
     * AUTOINCREMENT, SQLite keeps the old _id counters, and reloaded rows get ids above the
     * deleted ones.
     */
    public void clearTables(SQLiteDatabase db) {
        db.execSQL("DELETE FROM mt_module_types");
        db.execSQL("DELETE FROM mt_stroke");
        db.execSQL("DELETE FROM mt_session");
        db.execSQL("DELETE FROM mt_user");

    }

    /**
     * Each import opens its own transaction, so a failure in one file rolls back only that table
     * while the others keep their rows.
     */
    public void loadModuleTypeFiles(SQLiteDatabase db) {
        //module types
        DbTables.ModuleTypeTable.importModuleTypes(db, MiscUtils.readAssetLines(context, "ModuleTypes/ModuleTypes.txt"));
        //stroke modules
        DbTables.StrokeModuleTable.importStrokeModules(db, MiscUtils.readAssetLines(context, "ModuleTypes/MTsStroke.txt"));
        //session modules
        DbTables.SessionModuleTable.importSessionModules(db, MiscUtils.readAssetLines(context, "ModuleTypes/MTsSession.txt"));
        //user modules
        DbTables.UserModuleTable.importUserModules(db, MiscUtils.readAssetLines(context, "ModuleTypes/MTsUser.txt"));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // On a fresh file these drops do nothing; they let the rebuild start without module tables
        // even if some already exist.
        db.execSQL("DROP TABLE IF EXISTS mt_module_types");
        db.execSQL("DROP TABLE IF EXISTS mt_stroke");
        db.execSQL("DROP TABLE IF EXISTS mt_session");
        db.execSQL("DROP TABLE IF EXISTS mt_user");

        db.execSQL("CREATE TABLE mt_module_types (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mt INTEGER," +
                "name TEXT," +
                "shortname TEXT," +
                "description TEXT)");
        db.execSQL("CREATE TABLE mt_stroke (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_type_id INTEGER," +
                "mt INTEGER," +
                "mt_session INTEGER," +
                "mt_user INTEGER," +
                "unit TEXT," +
                "output_format INTEGER," +
                "output_dec_places INTEGER," +
                "storage_format INTEGER," +
                "storage_dec_places INTEGER," +
                "storage_tag TEXT," +
                "color INTEGER," +
                "ya_min REAL," +
                "ya_max REAL," +
                "ya_out_fmt INTEGER," +
                "ya_decs INTEGER," +
                "ya_decs_half INTEGER," +
                "ya_labs INTEGER," +
                "ya_rasts INTEGER," +
                "sort INTEGER," +
                "active INTEGER)");
        db.execSQL("CREATE TABLE mt_session (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_type_id INTEGER," +
                "mt INTEGER," +
                "mt_stroke INTEGER," +
                "mt_user INTEGER," +
                "unit TEXT," +
                "output_format INTEGER," +
                "output_dec_places INTEGER," +
                "storage_format INTEGER," +
                "storage_dec_places INTEGER," +
                "storage_tag TEXT," +
                "color INTEGER," +
                "ya_min REAL," +
                "ya_max REAL," +
                "ya_out_fmt INTEGER," +
                "ya_decs INTEGER," +
                "ya_decs_half INTEGER," +
                "ya_labs INTEGER," +
                "ya_rasts INTEGER," +
                "sort INTEGER," +
                "active INTEGER)");
        db.execSQL("CREATE TABLE mt_user (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_type_id INTEGER," +
                "mt INTEGER," +
                "mt_stroke INTEGER," +
                "mt_session INTEGER," +
                "unit TEXT," +
                "output_format INTEGER," +
                "output_dec_places INTEGER," +
                "storage_format INTEGER," +
                "storage_dec_places INTEGER," +
                "storage_tag TEXT," +
                "color INTEGER," +
                "ya_min REAL," +
                "ya_max REAL," +
                "ya_out_fmt INTEGER," +
                "ya_decs INTEGER," +
                "ya_decs_half INTEGER," +
                "ya_labs INTEGER," +
                "ya_rasts INTEGER," +
                "sort INTEGER," +
                "active INTEGER)");

        // SessionDao.loadSessions pages through the header columns, while getSessionData reads the
        // data column on its own; strava and tp start at 0.
        db.execSQL("DROP TABLE IF EXISTS sessions");
        db.execSQL("CREATE TABLE sessions (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "devTypeMode INTEGER," +
                "user TEXT," +
                "datetimeUTC INTEGER," +
                "datetime TEXT," +
                "strava INTEGER DEFAULT 0," +
                "tp INTEGER DEFAULT 0," +
                "data TEXT)");
        loadInitialData(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored versions 1 to 3 take this path. No table is altered; only the module rows are
        // replaced from the current asset files.
        if (oldVersion < 4) {
            clearTables(db);
            loadModuleTypeFiles(db);
        }
    }
}
