/*
 * Reads and writes the app's SQLite tables through static methods that take either a
 * DatabaseHelper or an already open SQLiteDatabase. SessionDao keeps one sessions row per workout:
 * it reads header columns page by page with the newest first, inserts rows, changes the user or
 * upload flags, fetches the data column by row id and deletes rows. The three module loaders share
 * one pattern: join their table to mt_module_types on mt for one device type, order by sort, build
 * an item per row with a subclass for a few type codes, and fill a KeyedItemList. The four
 * importers turn tab-separated asset lines into rows inside a transaction and are called by
 * DatabaseHelper during creation or upgrade.
 */
package com.bravolix.hub.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravolix.hub.app.AppUtils;
import com.bravolix.hub.app.AccountStatus;
import com.bravolix.hub.app.Account2;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.i.slots.IndexedItem;
import com.bravolix.hub.i.slots.PlainItemB;
import com.bravolix.hub.i.slots.PlainItemC;
import com.bravolix.hub.i.slots.ZeroDashItemB;
import com.bravolix.hub.i.slots.ZeroDashItemC;
import com.bravolix.hub.i.slots.ZeroDashItemD;
import com.bravolix.hub.util.KeyedItemList;
import com.bravolix.hub.util.MiscUtils;

import java.util.ArrayList;

public class DbTables {

    public static class SessionDao {

        /**
         * Appends up to perPage workouts after skipping the first start rows, newest first; for
         * example, start 20 with perPage 10 yields the 21st to 30th most recent sessions. items is
         * not cleared, so successive pages accumulate. Returns the number added, 0 past the end,
         * or -1 on any failure, in which case workouts added before the failure stay in items.
         */
        public static int loadSessions(DatabaseHelper dbHelper, int start, int perPage, ArrayList<Workout> items, Object syncLock) {
            int num = 0;
            // syncLock serializes page loads against each other and against readers that take the
            // same lock (DeviceListController's do), not against the writes below.
            synchronized (syncLock) {
                try {
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // The data column is left out here; callers fetch it later with
                    // getSessionData, using the rowId set below. SQLite treats a negative LIMIT
                    // count as no limit, so a negative perPage would return every remaining row.
                    String selectQuery = "SELECT _id, devTypeMode, user, datetimeUTC, strava, tp" +
                            " FROM sessions" +
                            " ORDER BY datetimeUTC DESC" +
                            " LIMIT " + String.valueOf(start) + ", " + String.valueOf(perPage);
                    Cursor cursor = db.rawQuery(selectQuery, null);
                    try {
                    while (cursor.moveToNext()) {
                        // The stored devTypeMode decides which workout object is rebuilt, so the
                        // value insertSession wrote from workout.deviceTypeMode has to stay
                        // readable by createDeviceSession.
                        Workout workout = AppUtils.DeviceModes.createDeviceSession(cursor.getInt(1));
                        workout.rowId = cursor.getInt(0);
                        workout.account = new AccountStatus(new Account2(cursor.getString(2), "", (byte) 5));
                        workout.setUtcTime(cursor.getLong(3));
                        // Any nonzero flag counts as uploaded; insertSession and the update
                        // methods only ever write 0 or 1.
                        workout.uploadedToStrava = cursor.getInt(4) == 0 ? false : true;
                        workout.uploadedToTrainingPeaks = cursor.getInt(5) == 0 ? false : true;
                        items.add(workout);
                        num++;
                    }
                    } finally {
                        cursor.close();
                        // Closing here releases the helper's database, and the next helper call
                        // opens it again; the same close ends every method in SessionDao and the
                        // loaders.
                        db.close();
                    }
                } catch (Exception e) {
                    num = -1;
                }
            }
            return num;
        }

        /**
         * Writes one row and also stores the new id in workout.rowId. SQLiteDatabase.insert
         * returns -1 when the row is rejected. An exception before the insert also returns -1 but
         * leaves workout.rowId unchanged.
         */
        public static long insertSession(DatabaseHelper dbHelper, String email, Workout workout) {
            long rowId = -1;

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("devTypeMode", workout.deviceTypeMode);
                values.put("user", email);
                values.put("datetimeUTC", workout.utcTime);
                values.put("datetime", workout.date);
                values.put("strava", workout.uploadedToStrava ? 1 : 0);
                values.put("tp", workout.uploadedToTrainingPeaks ? 1 : 0);
                // The whole serialized workout goes into the data column, which loadSessions never
                // reads and getSessionData returns as a blob.
                values.put("data", workout.toBytes());

                workout.rowId = db.insert("sessions", null, values);
                rowId = workout.rowId;

                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowId;
        }

        /**
         * Only the user column of the matching row changes; the workout data and upload flags stay
         * as inserted.
         */
        public static boolean updateSessionUser(DatabaseHelper dbHelper, long rowId, String email) {
            boolean ok = false;

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("user", email);

                int affectedRows = db.update(
                        "sessions",
                        values,
                        "_id=?",
                        new String[]{String.valueOf(rowId)});
                // update returns the number of changed rows, which is zero or more, so ok only
                // says the call finished without an exception; a rowId that matches no row still
                // gives true. The update methods and deleteSession report their result the same
                // way.
                ok = affectedRows >= 0;
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ok;
        }

        /**
         * Changes only the strava flag, which loadSessions reads back into uploadedToStrava.
         */
        public static boolean updateSessionStrava(DatabaseHelper dbHelper, long rowId, boolean uploaded) {
            boolean ok = false;

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("strava", uploaded ? 1 : 0);

                int affectedRows = db.update(
                        "sessions",
                        values,
                        "_id=?",
                        new String[]{String.valueOf(rowId)});
                ok = affectedRows >= 0;
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ok;
        }

        /**
         * Returns the data column of one session, or null when no row has that id or the query
         * fails. Because _id is the primary key, at most one row can match, and LIMIT 1 only makes
         * that explicit.
         */
        public static byte[] getSessionData(DatabaseHelper dbHelper, long rowId) {
            byte[] data = null;

            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String selectQuery = "SELECT data" +
                        " FROM sessions" +
                        " WHERE _id = ?" +
                        " LIMIT 1";
                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(rowId)});
                try {

                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(0);
                }
                } finally {
                    cursor.close();
                    db.close();
                }
            } catch (Exception e) {
                data = null;
            }
            return data;
        }

        /**
         * Deleting a row moves every older session one place forward in later loadSessions pages,
         * so offsets a caller computed before the delete shift by one.
         */
        public static boolean deleteSession(DatabaseHelper dbHelper, long rowId) {
            boolean ok = false;

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                int affectedRows = db.delete(
                        "sessions",
                        "_id=?",
                        new String[]{String.valueOf(rowId)});
                ok = affectedRows >= 0;
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ok;
        }

        /**
         * Changes only the tp flag, which loadSessions reads back into uploadedToTrainingPeaks.
         */
        public static boolean updateSessionTp(DatabaseHelper dbHelper, long rowId, boolean uploaded) {
            boolean ok = false;

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("tp", uploaded ? 1 : 0);

                int affectedRows = db.update(
                        "sessions",
                        values,
                        "_id=?",
                        new String[]{String.valueOf(rowId)});
                ok = affectedRows >= 0;
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ok;
        }
    }

    /**
     * Reads and seeds mt_user, whose two link columns are mt_stroke and mt_session.
     */
    public static class UserModuleTable {

        /**
         * Clears items, then fills it with the mt_user rows of one device type in sort order, each
         * joined to its mt_module_types entry for name, short name and description. The inner join
         * leaves out any row whose mt has no entry in mt_module_types. The return value is the
         * cursor's row count, taken before any item is built, so it can exceed the items kept if
         * addIfAbsent skips one; it is 0 if the query fails before counting.
         */
        public static int loadUserModules(DatabaseHelper dbHelper, KeyedItemList<Integer, PlainItemC> items, int devTypeId) {
            int num = 0;
            items.clear();
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // The column order here fixes the cursor indices below: 0 is mt, 1 to 3 come from
                // mt_module_types, 4 and 5 are the link columns, 12 is color, 13 to 19 are the ya_
                // columns and 20 is active.
                String selectQuery = "SELECT mt_user.mt, mt_module_types.name, mt_module_types.shortname, mt_module_types.description, mt_user.mt_stroke, mt_user.mt_session, mt_user.unit, mt_user.output_format, mt_user.output_dec_places, mt_user.storage_format, mt_user.storage_dec_places, mt_user.storage_tag, mt_user.color, mt_user.ya_min, mt_user.ya_max, mt_user.ya_out_fmt, mt_user.ya_decs, mt_user.ya_decs_half, mt_user.ya_labs, mt_user.ya_rasts, mt_user.active FROM mt_user INNER JOIN mt_module_types ON mt_user.mt = mt_module_types.mt WHERE mt_user.device_type_id = ? ORDER BY mt_user.sort";


                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(devTypeId)});
                try {
                num = cursor.getCount();
                while (cursor.moveToNext()) {
                    PlainItemC item;
                    // these module types use their own subclass
                    switch (cursor.getInt(0)) {
                        case 3007:
                        case 3008:
                            item = new ZeroDashItemD();
                            break;
                        default:
                            item = new PlainItemC();
                    }
                    item.typeCode = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.label = cursor.getString(2);
                    item.description = cursor.getString(3);
                    item.indexA = cursor.getInt(4);
                    item.indexB = cursor.getInt(5);
                    item.unit = cursor.getString(6);
                    // The (byte) casts keep only the low eight bits, so a stored 200 becomes -56;
                    // values in these columns must stay within -128 to 127 to load unchanged.
                    item.maxDecimals = (byte) cursor.getInt(7);
                    item.minDecimals = (byte) cursor.getInt(8);
                    item.flagA = (byte) cursor.getInt(9);
                    item.flagB = (byte) cursor.getInt(10);
                    item.hint = cursor.getString(11);
                    item.sortIndex = cursor.getInt(12);
                    // The REAL columns are narrowed to float here, so values beyond float
                    // precision are rounded.
                    item.valueFormat.minValue = (float) cursor.getDouble(13);
                    item.valueFormat.maxValue = (float) cursor.getDouble(14);
                    item.valueFormat.formatType = (byte) cursor.getInt(15);
                    item.valueFormat.decimals = cursor.getInt(16);
                    item.valueFormat.decimalsAlt = cursor.getInt(17);
                    item.valueFormat.valueIndex = cursor.getInt(18);
                    item.valueFormat.valueOrder = cursor.getInt(19);
                    // updateFormats runs only after all seven valueFormat fields are set, so it
                    // works from this row's values.
                    item.valueFormat.updateFormats();
                    // An active value of 0 loads as unselected; any other value loads as selected.
                    item.selected = cursor.getInt(20) == 0 ? false : true;
                    items.addIfAbsent(item);
                }
                } finally {
                    cursor.close();
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return num;
        }

        /**
         * Inserts one mt_user row for each tab-separated line that has exactly 20 fields, taken in
         * the order of the puts below. All inserts share one transaction. A field that fails to
         * parse, such as non-numeric text passed to Integer.valueOf, jumps to the catch before
         * setTransactionSuccessful, so endTransaction rolls back every row from this file.
         */
        public static void importUserModules(SQLiteDatabase db, ArrayList<String> lines) {
            try {
                db.beginTransaction();
                // One ContentValues is reused for every line; all 20 keys are put again for each
                // line, so no value carries over from the line before.
                ContentValues moduleType = new ContentValues();
                for (String line : lines) {
                    // The pattern treats a run of tabs as one separator, so an empty field between
                    // two tabs is not counted. For example, "1\t\t2" gives two fields.
                    // String.split also drops trailing empty strings.
                    String[] fields = line.split("\\t+");
                    // lines with another column count are skipped
                    if (fields.length == 20) {
                        moduleType.put("device_type_id", Integer.valueOf(fields[0]));
                        moduleType.put("mt", Integer.valueOf(fields[1]));
                        moduleType.put("mt_stroke", Integer.valueOf(fields[2]));
                        moduleType.put("mt_session", Integer.valueOf(fields[3]));
                        moduleType.put("unit", fields[4]);
                        moduleType.put("output_format", Integer.valueOf(fields[5]));
                        moduleType.put("output_dec_places", Integer.valueOf(fields[6]));
                        moduleType.put("storage_format", Integer.valueOf(fields[7]));
                        moduleType.put("storage_dec_places", Integer.valueOf(fields[8]));
                        moduleType.put("storage_tag", fields[9]);
                        // Unlike the other numeric fields, color is parsed as hex text with
                        // MiscUtils.parseHex.
                        moduleType.put("color", MiscUtils.parseHex(fields[10]));
                        moduleType.put("ya_min", Double.valueOf(fields[11]));
                        moduleType.put("ya_max", Double.valueOf(fields[12]));
                        moduleType.put("ya_out_fmt", Integer.valueOf(fields[13]));
                        moduleType.put("ya_decs", Integer.valueOf(fields[14]));
                        moduleType.put("ya_decs_half", Integer.valueOf(fields[15]));
                        moduleType.put("ya_labs", Integer.valueOf(fields[16]));
                        moduleType.put("ya_rasts", Integer.valueOf(fields[17]));
                        moduleType.put("sort", Integer.valueOf(fields[18]));
                        moduleType.put("active", Integer.valueOf(fields[19]));
                        // A row that SQLite rejects makes insert return -1 without throwing, so
                        // the loop goes on and the transaction still commits.
                        db.insert("mt_user", null, moduleType);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static class SessionModuleTable {
        /**
         * Follows the same flow as loadUserModules over mt_session. Here the link columns
         * mt_stroke and mt_user go to indexA and indexB, and type codes 2007 and 2008 are built as
         * ZeroDashItemB. The returned count and the empty-on-failure behaviour are also the same.
         */
        public static int loadSessionModules(DatabaseHelper dbHelper, KeyedItemList<Integer, IndexedItem> items, int devTypeId) {
            int num = 0;
            items.clear();
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                String selectQuery = "SELECT mt_session.mt, mt_module_types.name, mt_module_types.shortname, mt_module_types.description, mt_session.mt_stroke, mt_session.mt_user, mt_session.unit, mt_session.output_format, mt_session.output_dec_places, mt_session.storage_format, mt_session.storage_dec_places, mt_session.storage_tag, mt_session.color, mt_session.ya_min, mt_session.ya_max, mt_session.ya_out_fmt, mt_session.ya_decs, mt_session.ya_decs_half, mt_session.ya_labs, mt_session.ya_rasts, mt_session.active FROM mt_session INNER JOIN mt_module_types ON mt_session.mt = mt_module_types.mt WHERE mt_session.device_type_id = ? ORDER BY mt_session.sort";


                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(devTypeId)});
                try {
                num = cursor.getCount();
                while (cursor.moveToNext()) {
                    IndexedItem item;
                    // these module types use their own subclass
                    switch (cursor.getInt(0)) {
                        case 2007:
                        case 2008:
                            item = new ZeroDashItemB();
                            break;
                        default:
                            item = new IndexedItem();
                    }
                    item.typeCode = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.label = cursor.getString(2);
                    item.description = cursor.getString(3);
                    item.indexA = cursor.getInt(4);
                    item.indexB = cursor.getInt(5);
                    item.unit = cursor.getString(6);
                    item.maxDecimals = (byte) cursor.getInt(7);
                    item.minDecimals = (byte) cursor.getInt(8);
                    item.flagA = (byte) cursor.getInt(9);
                    item.flagB = (byte) cursor.getInt(10);
                    item.hint = cursor.getString(11);
                    item.sortIndex = cursor.getInt(12);
                    item.valueFormat.minValue = (float) cursor.getDouble(13);
                    item.valueFormat.maxValue = (float) cursor.getDouble(14);
                    item.valueFormat.formatType = (byte) cursor.getInt(15);
                    item.valueFormat.decimals = cursor.getInt(16);
                    item.valueFormat.decimalsAlt = cursor.getInt(17);
                    item.valueFormat.valueIndex = cursor.getInt(18);
                    item.valueFormat.valueOrder = cursor.getInt(19);
                    item.valueFormat.updateFormats();
                    // An active value of 0 loads as unselected; any other value loads as selected.
                    item.selected = cursor.getInt(20) == 0 ? false : true;
                    items.addIfAbsent(item);
                }
                } finally {
                    cursor.close();
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return num;
        }

        /**
         * Uses the same 20-field parsing and all-or-nothing transaction as importUserModules but
         * writes mt_session, where fields 2 and 3 fill mt_stroke and mt_user.
         */
        public static void importSessionModules(SQLiteDatabase db, ArrayList<String> lines) {
            try {
                db.beginTransaction();
                ContentValues moduleType = new ContentValues();
                for (String line : lines) {
                    // A run of tabs counts as one separator, so an empty field between tabs is
                    // lost and the line may fall short of 20 fields.
                    String[] fields = line.split("\\t+");
                    // lines with another column count are skipped
                    if (fields.length == 20) {
                        moduleType.put("device_type_id", Integer.valueOf(fields[0]));
                        moduleType.put("mt", Integer.valueOf(fields[1]));
                        moduleType.put("mt_stroke", Integer.valueOf(fields[2]));
                        moduleType.put("mt_user", Integer.valueOf(fields[3]));
                        moduleType.put("unit", fields[4]);
                        moduleType.put("output_format", Integer.valueOf(fields[5]));
                        moduleType.put("output_dec_places", Integer.valueOf(fields[6]));
                        moduleType.put("storage_format", Integer.valueOf(fields[7]));
                        moduleType.put("storage_dec_places", Integer.valueOf(fields[8]));
                        moduleType.put("storage_tag", fields[9]);
                        // Color is hex text parsed by MiscUtils.parseHex, not by Integer.valueOf.
                        moduleType.put("color", MiscUtils.parseHex(fields[10]));
                        moduleType.put("ya_min", Double.valueOf(fields[11]));
                        moduleType.put("ya_max", Double.valueOf(fields[12]));
                        moduleType.put("ya_out_fmt", Integer.valueOf(fields[13]));
                        moduleType.put("ya_decs", Integer.valueOf(fields[14]));
                        moduleType.put("ya_decs_half", Integer.valueOf(fields[15]));
                        moduleType.put("ya_labs", Integer.valueOf(fields[16]));
                        moduleType.put("ya_rasts", Integer.valueOf(fields[17]));
                        moduleType.put("sort", Integer.valueOf(fields[18]));
                        moduleType.put("active", Integer.valueOf(fields[19]));
                        db.insert("mt_session", null, moduleType);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static class StrokeModuleTable {

        /**
         * Follows the same flow as loadUserModules over mt_stroke. Its link columns, mt_session
         * and mt_user, fill indexA and indexB, and only type code 1003 is built as ZeroDashItemC.
         */
        public static int loadStrokeModules(DatabaseHelper dbHelper, KeyedItemList<Integer, PlainItemB> items, int devTypeId) {
            int num = 0;
            items.clear();
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                String selectQuery = "SELECT mt_stroke.mt, mt_module_types.name, mt_module_types.shortname, mt_module_types.description, mt_stroke.mt_session, mt_stroke.mt_user, mt_stroke.unit, mt_stroke.output_format, mt_stroke.output_dec_places, mt_stroke.storage_format, mt_stroke.storage_dec_places, mt_stroke.storage_tag, mt_stroke.color, mt_stroke.ya_min, mt_stroke.ya_max, mt_stroke.ya_out_fmt, mt_stroke.ya_decs, mt_stroke.ya_decs_half, mt_stroke.ya_labs, mt_stroke.ya_rasts, mt_stroke.active FROM mt_stroke INNER JOIN mt_module_types ON mt_stroke.mt = mt_module_types.mt WHERE mt_stroke.device_type_id = ? ORDER BY mt_stroke.sort";

                Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(devTypeId)});
                try {
                num = cursor.getCount();

                while (cursor.moveToNext()) {
                    PlainItemB item;
                    // this module type uses its own subclass
                    switch (cursor.getInt(0)) {
                        case 1003:
                            item = new ZeroDashItemC();
                            break;
                        default:
                            item = new PlainItemB();
                    }
                    item.typeCode = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.label = cursor.getString(2);
                    item.description = cursor.getString(3);
                    item.indexA = cursor.getInt(4);
                    item.indexB = cursor.getInt(5);
                    item.unit = cursor.getString(6);
                    // The (byte) casts wrap values outside -128 to 127, just as in the other
                    // loaders.
                    item.maxDecimals = (byte) cursor.getInt(7);
                    item.minDecimals = (byte) cursor.getInt(8);
                    item.flagA = (byte) cursor.getInt(9);
                    item.flagB = (byte) cursor.getInt(10);
                    item.hint = cursor.getString(11);
                    item.sortIndex = cursor.getInt(12);
                    item.valueFormat.minValue = (float) cursor.getDouble(13);
                    item.valueFormat.maxValue = (float) cursor.getDouble(14);
                    item.valueFormat.formatType = (byte) cursor.getInt(15);
                    item.valueFormat.decimals = cursor.getInt(16);
                    item.valueFormat.decimalsAlt = cursor.getInt(17);
                    item.valueFormat.valueIndex = cursor.getInt(18);
                    item.valueFormat.valueOrder = cursor.getInt(19);
                    // updateFormats is called after the last valueFormat field is assigned, so it
                    // sees this row's values.
                    item.valueFormat.updateFormats();

                    item.selected = cursor.getInt(20) == 0 ? false : true;
                    items.addIfAbsent(item);
                }
                } finally {
                    cursor.close();
                    db.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return num;
        }

        /**
         * Uses the same 20-field parsing and all-or-nothing transaction as importUserModules but
         * writes mt_stroke, where fields 2 and 3 fill mt_session and mt_user.
         */
        public static void importStrokeModules(SQLiteDatabase db, ArrayList<String> lines) {
            try {
                db.beginTransaction();
                ContentValues moduleType = new ContentValues();
                for (String line : lines) {
                    String[] fields = line.split("\\t+");
                    // lines with another column count are skipped
                    if (fields.length == 20) {
                        moduleType.put("device_type_id", Integer.valueOf(fields[0]));
                        moduleType.put("mt", Integer.valueOf(fields[1]));
                        moduleType.put("mt_session", Integer.valueOf(fields[2]));
                        moduleType.put("mt_user", Integer.valueOf(fields[3]));
                        moduleType.put("unit", fields[4]);
                        moduleType.put("output_format", Integer.valueOf(fields[5]));
                        moduleType.put("output_dec_places", Integer.valueOf(fields[6]));
                        moduleType.put("storage_format", Integer.valueOf(fields[7]));
                        moduleType.put("storage_dec_places", Integer.valueOf(fields[8]));
                        moduleType.put("storage_tag", fields[9]);
                        moduleType.put("color", MiscUtils.parseHex(fields[10]));
                        moduleType.put("ya_min", Double.valueOf(fields[11]));
                        moduleType.put("ya_max", Double.valueOf(fields[12]));
                        moduleType.put("ya_out_fmt", Integer.valueOf(fields[13]));
                        moduleType.put("ya_decs", Integer.valueOf(fields[14]));
                        moduleType.put("ya_decs_half", Integer.valueOf(fields[15]));
                        moduleType.put("ya_labs", Integer.valueOf(fields[16]));
                        moduleType.put("ya_rasts", Integer.valueOf(fields[17]));
                        moduleType.put("sort", Integer.valueOf(fields[18]));
                        moduleType.put("active", Integer.valueOf(fields[19]));
                        // A rejected row returns -1 without throwing, so the other lines are still
                        // inserted and committed.
                        db.insert("mt_stroke", null, moduleType);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static class ModuleTypeTable {

        /**
         * Loads the name table that all three loaders join on mt. Each line needs exactly 4
         * tab-separated fields: the numeric code, then name, short name and description, with the
         * three text fields passed through MiscUtils.stripQuotes. A code that Integer.valueOf
         * cannot parse rolls back every row from the file, which leaves the module loaders with no
         * matches for their inner join.
         */
        public static void importModuleTypes(SQLiteDatabase db, ArrayList<String> lines) {
            try {
                db.beginTransaction();
                // One ContentValues is reused; all four keys are put again for each line, so
                // nothing carries over between rows.
                ContentValues moduleType = new ContentValues();
                for (String line : lines) {
                    String[] fields = line.split("\\t+");
                    // lines with another column count are skipped
                    if (fields.length == 4) {
                        moduleType.put("mt", Integer.valueOf(fields[0]));
                        moduleType.put("name", MiscUtils.stripQuotes(fields[1]));
                        moduleType.put("shortname", MiscUtils.stripQuotes(fields[2]));
                        moduleType.put("description", MiscUtils.stripQuotes(fields[3]));
                        db.insert("mt_module_types", null, moduleType);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }
}
