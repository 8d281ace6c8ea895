/*
 * Defines and maintains the app's local SQLite schema through Android's SQLiteOpenHelper:
 * seventeen tables of captured records, reference data and shift state. The helper creates every
 * table on a fresh install and turns foreign-key enforcement on at each open. On a version change
 * it either rebuilds tables step by step (upgrade) or drops most of them and recreates everything
 * (downgrade). Each CREATE statement appears in onCreate and again, with identical columns, in the
 * upgrade blocks that rebuild that table. No upgrade step copies rows, so every table a step
 * rebuilds starts empty.
 */
package com.peltatix.android.proxycloud.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private, so only code in this package can construct it. Callers get connections through
 * the inherited getWritableDatabase or getReadableDatabase, and the first such call runs the
 * create, upgrade or downgrade callback as needed.
 */
class ProxyCloudDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Name of the file in the app's private databases directory. Renaming it makes the next open
     * start a new empty database, and the old file with its rows stays where it was.
     */
    private static final String DATABASE_NAME = "proxycloud.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version. Lowering
     * it makes it call onDowngrade. Versions 33 and 34 have no step of their own in onUpgrade.
     * Moving to 46 changes nothing except the location_table rebuild.
     */
    private static final int DATABASE_VERSION = 46;

    /**
     * Opening is lazy: the constructor only records name and version, and nothing touches disk
     * until a connection is first requested. The null argument selects the default cursor factory.
     */
    public ProxyCloudDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The helper calls this only when the file has no stored version, that is on the first open of
     * a new database; onDowngrade and the 29 and 32 upgrade blocks also call it directly after
     * dropping tables. Every statement uses IF NOT EXISTS, so in those direct calls any table
     * still present is skipped and keeps its rows and columns. It runs inside the helper's
     * transaction: if a statement throws, all creations roll back, no version is recorded, and the
     * next open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // TAGS
        String SQL_CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS tag_table (_id INTEGER PRIMARY KEY,tag_number TEXT NOT NULL,tag_active_employee TEXT,tag_active_service_contract TEXT,tag_contract_guid TEXT,tag_latitude REAL,tag_longitude REAL,tag_time_offset INTEGER NOT NULL,tag_response_employee_name TEXT,tag_response_employee_alias TEXT,tag_response_point_name TEXT,tag_response_point_remark TEXT,tag_response_contract_name TEXT,tag_response_tour_name TEXT,tag_response_exists BOOLEAN NOT NULL DEFAULT 1,tag_is_sync BOOLEAN NOT NULL DEFAULT 0,tag_is_point BOOLEAN NOT NULL DEFAULT 0,tag_date INTEGER NOT NULL );";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and a new row
        // gets the current maximum plus one; after the highest row is deleted its id can be handed
        // out again. tag_number, tag_time_offset and tag_date must be supplied on insert, while
        // the three NOT NULL flags fall back to their defaults (1 for tag_response_exists, 0 for
        // the sync and point flags).
        db.execSQL(SQL_CREATE_TABLE_TAG);

        // Notes
        String SQL_CREATE_TABLE_NOTE = "CREATE TABLE IF NOT EXISTS note_table (_id INTEGER PRIMARY KEY,note_text TEXT,note_image BLOB,note_active_employee TEXT,note_active_contract TEXT,note_latitude REAL,note_longitude REAL,note_time_offset INTEGER NOT NULL,note_is_sync BOOLEAN NOT NULL DEFAULT 0,note_date INTEGER NOT NULL );";
        // note_image is a BLOB, so the image bytes are stored inside the row, unlike
        // activity_report_image, which is TEXT. Only note_time_offset and note_date must be
        // supplied; note_is_sync starts at 0.
        db.execSQL(SQL_CREATE_TABLE_NOTE);

        // SOS
        String SQL_CREATE_TABLE_SOS = "CREATE TABLE IF NOT EXISTS sos_table (_id INTEGER PRIMARY KEY,sos_device TEXT,sos_active_employee TEXT,sos_active_contract TEXT,sos_latitude REAL,sos_longitude REAL,sos_time_offset INTEGER NOT NULL,sos_is_sync BOOLEAN NOT NULL DEFAULT 0,sos_date INTEGER NOT NULL,sos_sensor TEXT );";
        // Only sos_time_offset and sos_date are required; device, sensor, contract, employee and
        // both coordinates may be null. sos_sensor comes last in the column order, after the date.
        db.execSQL(SQL_CREATE_TABLE_SOS);

        // Location
        String SQL_CREATE_TABLE_LOCATION = "CREATE TABLE IF NOT EXISTS location_table (_id INTEGER PRIMARY KEY,location_active_employee TEXT,location_active_contract TEXT,location_latitude REAL,location_longitude REAL,location_time_offset INTEGER NOT NULL,location_is_sync BOOLEAN NOT NULL DEFAULT 0,location_date INTEGER NOT NULL );";
        // Same shape as the other capture tables: optional employee, contract and coordinates,
        // required time offset and date, and a sync flag that starts at 0.
        db.execSQL(SQL_CREATE_TABLE_LOCATION);

        // Incident
        String SQL_CREATE_TABLE_INCIDENT = "CREATE TABLE IF NOT EXISTS incident_table (_id INTEGER PRIMARY KEY,incident_name TEXT NOT NULL,incident_group TEXT NOT NULL,incident_key TEXT NOT NULL );";

        // Unlike the capture tables, incident rows carry no sync flag, coordinates or date, and
        // all three text columns are required.
        db.execSQL(SQL_CREATE_TABLE_INCIDENT);

        // Incident report
        String SQL_CREATE_TABLE_INCIDENT_REPORT = "CREATE TABLE IF NOT EXISTS incident_report_table (_id INTEGER PRIMARY KEY,incident_report_type TEXT NOT NULL,incident_report_active_employee TEXT,incident_report_active_contract TEXT,incident_report_latitude REAL,incident_report_longitude REAL,incident_report_time_offset INTEGER NOT NULL,incident_report_is_sync BOOLEAN NOT NULL DEFAULT 0,incident_report_is_free BOOLEAN NOT NULL DEFAULT 0,incident_report_alter_text TEXT,incident_report_extra_1 TEXT,incident_report_date INTEGER NOT NULL );";

        // Two flags default to 0, is_sync and is_free. The report type, time offset and date must
        // be supplied; the alter text and extra column are optional.
        db.execSQL(SQL_CREATE_TABLE_INCIDENT_REPORT);

        // Shift Action
        String SQL_CREATE_TABLE_SHIFT_ACTION = "CREATE TABLE IF NOT EXISTS shift_action_table (_id INTEGER PRIMARY KEY,shift_action_type TEXT NOT NULL,shift_action_report_text TEXT,shift_action_report_signature BLOB,shift_action_contract TEXT NOT NULL,shift_action_active_employee TEXT,shift_action_extra1_date TEXT,shift_action_extra2_date TEXT,shift_action_extra3_date TEXT,shift_action_check_list TEXT,shift_action_latitude REAL,shift_action_longitude REAL,shift_action_time_offset INTEGER NOT NULL,shift_action_is_sync BOOLEAN NOT NULL DEFAULT 0,shift_action_date INTEGER NOT NULL,shift_action_schedule_id INTEGER );";

        // Parent of shift_report_data_table through _id: once onOpen has enabled foreign keys,
        // deleting a shift action also deletes its report data rows. shift_action_contract is
        // required here, unlike the optional contract columns of the other capture tables. The
        // three extra dates are TEXT, while shift_action_date is INTEGER.
        db.execSQL(SQL_CREATE_TABLE_SHIFT_ACTION);

        // Shift Report View
        String SQL_CREATE_TABLE_SHIFT_REPORT_VIEW = "CREATE TABLE IF NOT EXISTS shift_report_view_table (_id INTEGER PRIMARY KEY,shift_report_view_name TEXT NOT NULL,shift_report_view_type TEXT NOT NULL,shift_report_view_description TEXT NOT NULL,shift_report_view_is_required  INTEGER NOT NULL );";

        // Every column is required. shift_report_view_is_required is declared INTEGER rather than
        // the BOOLEAN used elsewhere; SQLite stores 0 and 1 as integers under either declaration.
        db.execSQL(SQL_CREATE_TABLE_SHIFT_REPORT_VIEW);

        // Shift Report Data
        String SQL_CREATE_TABLE_SHIFT_REPORT_DATA = "CREATE TABLE IF NOT EXISTS shift_report_data_table (_id INTEGER PRIMARY KEY,shift_report_data_name TEXT NOT NULL,shift_report_data_value TEXT NOT NULL,shift_report_data_shift_id INTEGER NOT NULL,FOREIGN KEY (shift_report_data_shift_id) REFERENCES shift_action_table (_id) ON DELETE CASCADE );";

        // Each row holds one name and value pair for one shift action. The foreign key is checked
        // only on connections where foreign_keys is on, which onOpen sets: there, inserting a
        // shift id with no matching shift action fails, and deleting the shift action cascades to
        // its rows.
        db.execSQL(SQL_CREATE_TABLE_SHIFT_REPORT_DATA);

        // Shift Detail
        String SQL_CREATE_TABLE_SHIFT_DETAIL = "CREATE TABLE IF NOT EXISTS shift_detail_table (_id INTEGER PRIMARY KEY,shift_detail_key TEXT NOT NULL,shift_detail_name TEXT NOT NULL,shift_detail_contract_name TEXT NOT NULL,shift_detail_customer_name TEXT,shift_detail_time_start REAL NOT NULL,shift_detail_time_end REAL NOT NULL,shift_detail_min_time_between_tours REAL NOT NULL,shift_detail_frequency TEXT NOT NULL,shift_detail_initial_wait_time INTEGER,shift_detail_is_presence BOOLEAN NOT NULL,shift_detail_trackers INTEGER,shift_detail_revisions INTEGER,shift_detail_workerlist TEXT );";

        // Start time, end time and the minimum gap between tours are REAL. The frequency and
        // worker list are single TEXT columns. The 35 and 36 upgrade blocks both rebuild this
        // table empty.
        db.execSQL(SQL_CREATE_TABLE_SHIFT_DETAIL);

        // Shift tour
        String SQL_CREATE_TABLE_SHIFT_TOUR = "CREATE TABLE IF NOT EXISTS shift_tour_table (_id INTEGER PRIMARY KEY,shift_tour_shift_key TEXT NOT NULL,shift_tour_name TEXT NOT NULL,shift_tour_max_tour_duration REAL NOT NULL,shift_tour_revisions INTEGER NOT NULL DEFAULT 0,shift_tour_stop_alarm REAL NOT NULL );";

        // Rows refer to a shift by the text shift_tour_shift_key, not by a declared foreign key,
        // so no check or cascade applies. shift_tour_revisions defaults to 0, but the maximum
        // duration and stop alarm must be supplied.
        db.execSQL(SQL_CREATE_TABLE_SHIFT_TOUR);

        // Tour location
        String SQL_CREATE_TABLE_TOUR_LOCATION = "CREATE TABLE IF NOT EXISTS tour_location_table (_id INTEGER PRIMARY KEY,tour_location_tag TEXT NOT NULL,tour_location_name TEXT NOT NULL,tour_location_remark TEXT,tour_location_contract TEXT NOT NULL,tour_location_tour TEXT NOT NULL,tour_location_is_first BOOLEAN NOT NULL );";

        // tour_location_is_first is NOT NULL with no default, so each insert must set it. Tour and
        // contract are plain text with no declared foreign key.
        db.execSQL(SQL_CREATE_TABLE_TOUR_LOCATION);

        // Contracts
        String SQL_CREATE_TABLE_CONTRACT = "CREATE TABLE IF NOT EXISTS contract_table (_id INTEGER PRIMARY KEY,contract_name TEXT NOT NULL,contract_tag TEXT NOT NULL,contract_delegation TEXT NOT NULL,contract_state TEXT NOT NULL,contract_customer TEXT NOT NULL );";

        // Every column is required and none has a default, so an insert missing any value fails.
        db.execSQL(SQL_CREATE_TABLE_CONTRACT);

        // Shift employee state
        String SQL_CREATE_TABLE_SHIFT_STATE = "CREATE TABLE IF NOT EXISTS shift_employee_state_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,employee_state_tag TEXT, employee_state_name TEXT, employee_state_contract_tag TEXT, employee_state_is_shift_started INTEGER  );";

        // This and the next three tables use AUTOINCREMENT: SQLite records the highest id in
        // sqlite_sequence and never reuses an id, even after the top row is deleted. No column
        // here is NOT NULL.
        db.execSQL(SQL_CREATE_TABLE_SHIFT_STATE);

        // Activity detail table
        String SQL_CREATE_TABLE_ACTIVITY = "CREATE TABLE IF NOT EXISTS activity_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_id INTEGER, activity_name TEXT, activity_states TEXT, activity_frequency_checks INTEGER, activity_frequency_days INTEGER, activity_frequency_id INTEGER, activity_frequency_name TEXT  );";

        // activity_id is separate from _id and has no UNIQUE constraint, so inserting the same
        // activity twice yields two rows.
        db.execSQL(SQL_CREATE_TABLE_ACTIVITY);

        // Activity report table
        String SQL_CREATE_TABLE_ACTIVITY_REPORT = "CREATE TABLE IF NOT EXISTS activity_report_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_report_activity_id INTEGER, activity_report_activity_name TEXT, activity_report_contract_tag TEXT, activity_report_contract_guid TEXT, activity_report_date INTEGER, activity_report_element TEXT, activity_report_employee TEXT, activity_report_is_sync BOOLEAN NOT NULL DEFAULT 0, activity_report_time_offset INTEGER, activity_report_state_data TEXT, activity_report_note TEXT, activity_report_image TEXT, activity_report_longitude REAL, activity_report_latitude REAL  );";

        // Only the sync flag is NOT NULL. Longitude comes before latitude in this table's column
        // order, the reverse of the other tables, which matters to any code that reads columns by
        // position.
        db.execSQL(SQL_CREATE_TABLE_ACTIVITY_REPORT);

        // Shift Maintenance table
        String SQL_CREATE_TABLE_SHIFT_MAINTENANCE = "CREATE TABLE IF NOT EXISTS shift_maintenance_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,shift_maintenance_id INTEGER, shift_maintenance_freq_name TEXT, shift_maintenance_freq_checks INTEGER, shift_maintenance_freq_days INTEGER, shift_maintenance_deadline INTEGER, shift_maintenance_activities TEXT, shift_maintenance_freq_id INTEGER  );";

        // onDowngrade does not drop this table or the three created before it, so on a downgrade
        // these four keep their rows.
        db.execSQL(SQL_CREATE_TABLE_SHIFT_MAINTENANCE);

    }

    /**
     * Runs when the stored version is higher than DATABASE_VERSION. It drops thirteen tables, then
     * onCreate recreates them empty. shift_employee_state_table, activity_table,
     * activity_report_table and shift_maintenance_table are not dropped, so IF NOT EXISTS leaves
     * them with their existing rows and columns.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Foreign keys are off during this callback, so dropping shift_action_table before
        // shift_report_data_table neither fails nor cascades.
        db.execSQL("DROP TABLE IF EXISTS tag_table");
        db.execSQL("DROP TABLE IF EXISTS note_table");
        db.execSQL("DROP TABLE IF EXISTS sos_table");
        db.execSQL("DROP TABLE IF EXISTS location_table");
        db.execSQL("DROP TABLE IF EXISTS incident_table");
        db.execSQL("DROP TABLE IF EXISTS incident_report_table");
        db.execSQL("DROP TABLE IF EXISTS shift_action_table");
        db.execSQL("DROP TABLE IF EXISTS shift_report_view_table");
        db.execSQL("DROP TABLE IF EXISTS shift_report_data_table");
        db.execSQL("DROP TABLE IF EXISTS shift_detail_table");
        db.execSQL("DROP TABLE IF EXISTS shift_tour_table");
        db.execSQL("DROP TABLE IF EXISTS tour_location_table");
        db.execSQL("DROP TABLE IF EXISTS contract_table");

        // Must come after the drops: onCreate skips any table that still exists, so calling it
        // first would leave the old tables in place.
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * The steps are not exclusive. A device upgrading from version N runs every block whose limit
     * is above N, in order. For example, from version 36 it runs the 37, 38, 39, 40, 41, 42, 43,
     * 44, 45 and 46 blocks. Any drop in these steps discards the stored rows, including records
     * not yet synced.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //UPGRADE TO VERSION 29
        if (oldVersion < 29) {
            // A device below 29 drops thirteen tables here and rebuilds everything through
            // onCreate. The later blocks then rebuild the remaining tables as well, so such a
            // device ends with every table empty.
            db.execSQL("DROP TABLE IF EXISTS tag_table");
            db.execSQL("DROP TABLE IF EXISTS note_table");
            db.execSQL("DROP TABLE IF EXISTS sos_table");
            db.execSQL("DROP TABLE IF EXISTS location_table");
            db.execSQL("DROP TABLE IF EXISTS incident_table");
            db.execSQL("DROP TABLE IF EXISTS incident_report_table");
            db.execSQL("DROP TABLE IF EXISTS shift_action_table");
            db.execSQL("DROP TABLE IF EXISTS shift_report_view_table");
            db.execSQL("DROP TABLE IF EXISTS shift_report_data_table");
            db.execSQL("DROP TABLE IF EXISTS shift_detail_table");
            db.execSQL("DROP TABLE IF EXISTS shift_tour_table");
            db.execSQL("DROP TABLE IF EXISTS tour_location_table");
            db.execSQL("DROP TABLE IF EXISTS contract_table");

            // Works mid-upgrade because all its statements use IF NOT EXISTS: tables not dropped
            // above, such as the activity tables, keep whatever they held until a later block
            // drops them.
            onCreate(db);
        }

        //UPGRADE TO VERSION 30
        if (oldVersion < 30) {
            // Blocks 30 and 31 both drop and recreate this table with the onCreate definition, so
            // a device at 29 runs both and empties it twice.
            db.execSQL("DROP TABLE IF EXISTS shift_employee_state_table");

            // Keep this definition identical to the one in onCreate, or upgraded devices and fresh
            // installs end up with different columns.
            String SQL_CREATE_TABLE_SHIFT_STATE = "CREATE TABLE IF NOT EXISTS shift_employee_state_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,employee_state_tag TEXT, employee_state_name TEXT, employee_state_contract_tag TEXT, employee_state_is_shift_started INTEGER  );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_STATE);
        }



        //UPGRADE TO VERSION 31
        if (oldVersion < 31) {
            db.execSQL("DROP TABLE IF EXISTS shift_employee_state_table");

            String SQL_CREATE_TABLE_SHIFT_STATE = "CREATE TABLE IF NOT EXISTS shift_employee_state_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,employee_state_tag TEXT, employee_state_name TEXT, employee_state_contract_tag TEXT, employee_state_is_shift_started INTEGER  );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_STATE);
        }


        //UPGRADE TO VERSION 32
        if (oldVersion < 32) {
            // Block 32 drops the thirteen tables of block 29 plus shift_employee_state_table, then
            // rebuilds through onCreate, so a device at 30 or 31 loses that table's rows again
            // here.
            db.execSQL("DROP TABLE IF EXISTS tag_table");
            db.execSQL("DROP TABLE IF EXISTS note_table");
            db.execSQL("DROP TABLE IF EXISTS sos_table");
            db.execSQL("DROP TABLE IF EXISTS location_table");
            db.execSQL("DROP TABLE IF EXISTS incident_table");
            db.execSQL("DROP TABLE IF EXISTS incident_report_table");
            db.execSQL("DROP TABLE IF EXISTS shift_action_table");
            db.execSQL("DROP TABLE IF EXISTS shift_report_view_table");
            db.execSQL("DROP TABLE IF EXISTS shift_report_data_table");
            db.execSQL("DROP TABLE IF EXISTS shift_detail_table");
            db.execSQL("DROP TABLE IF EXISTS shift_tour_table");
            db.execSQL("DROP TABLE IF EXISTS tour_location_table");
            db.execSQL("DROP TABLE IF EXISTS contract_table");
            db.execSQL("DROP TABLE IF EXISTS shift_employee_state_table");

            // Also creates activity_table, activity_report_table and shift_maintenance_table if
            // they are absent; any that are present are left for later blocks to rebuild.
            onCreate(db);
        }





        //UPGRADE TO VERSION 35
        if (oldVersion < 35) {
            // Rebuilds only three tables, each with its onCreate definition. A device at 32, 33 or
            // 34 keeps its note, SOS, location and other rows through this block.
            db.execSQL("DROP TABLE IF EXISTS tag_table");
            db.execSQL("DROP TABLE IF EXISTS tour_location_table");
            db.execSQL("DROP TABLE IF EXISTS shift_detail_table");

            // TAGS
            String SQL_CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS tag_table (_id INTEGER PRIMARY KEY,tag_number TEXT NOT NULL,tag_active_employee TEXT,tag_active_service_contract TEXT,tag_contract_guid TEXT,tag_latitude REAL,tag_longitude REAL,tag_time_offset INTEGER NOT NULL,tag_response_employee_name TEXT,tag_response_employee_alias TEXT,tag_response_point_name TEXT,tag_response_point_remark TEXT,tag_response_contract_name TEXT,tag_response_tour_name TEXT,tag_response_exists BOOLEAN NOT NULL DEFAULT 1,tag_is_sync BOOLEAN NOT NULL DEFAULT 0,tag_is_point BOOLEAN NOT NULL DEFAULT 0,tag_date INTEGER NOT NULL );";

            db.execSQL(SQL_CREATE_TABLE_TAG);

            // Tour location
            String SQL_CREATE_TABLE_TOUR_LOCATION = "CREATE TABLE IF NOT EXISTS tour_location_table (_id INTEGER PRIMARY KEY,tour_location_tag TEXT NOT NULL,tour_location_name TEXT NOT NULL,tour_location_remark TEXT,tour_location_contract TEXT NOT NULL,tour_location_tour TEXT NOT NULL,tour_location_is_first BOOLEAN NOT NULL );";

            db.execSQL(SQL_CREATE_TABLE_TOUR_LOCATION);

            // Shift Detail
            String SQL_CREATE_TABLE_SHIFT_DETAIL = "CREATE TABLE IF NOT EXISTS shift_detail_table (_id INTEGER PRIMARY KEY,shift_detail_key TEXT NOT NULL,shift_detail_name TEXT NOT NULL,shift_detail_contract_name TEXT NOT NULL,shift_detail_customer_name TEXT,shift_detail_time_start REAL NOT NULL,shift_detail_time_end REAL NOT NULL,shift_detail_min_time_between_tours REAL NOT NULL,shift_detail_frequency TEXT NOT NULL,shift_detail_initial_wait_time INTEGER,shift_detail_is_presence BOOLEAN NOT NULL,shift_detail_trackers INTEGER,shift_detail_revisions INTEGER,shift_detail_workerlist TEXT );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_DETAIL);

        }



        //UPGRADE TO VERSION 36
        if (oldVersion < 36) {
            // shift_detail_table was already rebuilt by block 35, so a device below 35 empties it
            // twice.
            db.execSQL("DROP TABLE IF EXISTS shift_detail_table");

            // Shift Detail
            String SQL_CREATE_TABLE_SHIFT_DETAIL = "CREATE TABLE IF NOT EXISTS shift_detail_table (_id INTEGER PRIMARY KEY,shift_detail_key TEXT NOT NULL,shift_detail_name TEXT NOT NULL,shift_detail_contract_name TEXT NOT NULL,shift_detail_customer_name TEXT,shift_detail_time_start REAL NOT NULL,shift_detail_time_end REAL NOT NULL,shift_detail_min_time_between_tours REAL NOT NULL,shift_detail_frequency TEXT NOT NULL,shift_detail_initial_wait_time INTEGER,shift_detail_is_presence BOOLEAN NOT NULL,shift_detail_trackers INTEGER,shift_detail_revisions INTEGER,shift_detail_workerlist TEXT );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_DETAIL);

        }



        //UPGRADE TO VERSION 37
        if (oldVersion < 37) {
            // Each drop comes before its create because CREATE TABLE IF NOT EXISTS alone would
            // keep an existing table with its old columns and rows.
            db.execSQL("DROP TABLE IF EXISTS tour_location_table");
            db.execSQL("DROP TABLE IF EXISTS activity_table");
            db.execSQL("DROP TABLE IF EXISTS activity_report_table");

            // Tour location
            String SQL_CREATE_TABLE_TOUR_LOCATION = "CREATE TABLE IF NOT EXISTS tour_location_table (_id INTEGER PRIMARY KEY,tour_location_tag TEXT NOT NULL,tour_location_name TEXT NOT NULL,tour_location_remark TEXT,tour_location_contract TEXT NOT NULL,tour_location_tour TEXT NOT NULL,tour_location_is_first BOOLEAN NOT NULL );";

            db.execSQL(SQL_CREATE_TABLE_TOUR_LOCATION);

            // Activity detail table
            String SQL_CREATE_TABLE_ACTIVITY = "CREATE TABLE IF NOT EXISTS activity_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_id INTEGER, activity_name TEXT, activity_states TEXT, activity_frequency_checks INTEGER, activity_frequency_days INTEGER, activity_frequency_id INTEGER, activity_frequency_name TEXT  );";

            db.execSQL(SQL_CREATE_TABLE_ACTIVITY);

            // Activity report table
            String SQL_CREATE_TABLE_ACTIVITY_REPORT = "CREATE TABLE IF NOT EXISTS activity_report_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_report_activity_id INTEGER, activity_report_activity_name TEXT, activity_report_contract_tag TEXT, activity_report_contract_guid TEXT, activity_report_date INTEGER, activity_report_element TEXT, activity_report_employee TEXT, activity_report_is_sync BOOLEAN NOT NULL DEFAULT 0, activity_report_time_offset INTEGER, activity_report_state_data TEXT, activity_report_note TEXT, activity_report_image TEXT, activity_report_longitude REAL, activity_report_latitude REAL  );";

            db.execSQL(SQL_CREATE_TABLE_ACTIVITY_REPORT);

        }



        //UPGRADE TO VERSION 38
        if (oldVersion < 38) {
            // tag_table is rebuilt again by block 41, so a device below 38 loses tag rows in both
            // blocks.
            db.execSQL("DROP TABLE IF EXISTS tag_table");

            // TAGS
            String SQL_CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS tag_table (_id INTEGER PRIMARY KEY,tag_number TEXT NOT NULL,tag_active_employee TEXT,tag_active_service_contract TEXT,tag_contract_guid TEXT,tag_latitude REAL,tag_longitude REAL,tag_time_offset INTEGER NOT NULL,tag_response_employee_name TEXT,tag_response_employee_alias TEXT,tag_response_point_name TEXT,tag_response_point_remark TEXT,tag_response_contract_name TEXT,tag_response_tour_name TEXT,tag_response_exists BOOLEAN NOT NULL DEFAULT 1,tag_is_sync BOOLEAN NOT NULL DEFAULT 0,tag_is_point BOOLEAN NOT NULL DEFAULT 0,tag_date INTEGER NOT NULL );";

            db.execSQL(SQL_CREATE_TABLE_TAG);

        }



        //UPGRADE TO VERSION 39
        if (oldVersion < 39) {
            // activity_report_table is dropped in the 37, 39, 40 and 41 blocks. A device at 38
            // therefore empties it three times and ends with the onCreate definition.
            db.execSQL("DROP TABLE IF EXISTS activity_report_table");

            // Activity report table
            String SQL_CREATE_TABLE_ACTIVITY_REPORT = "CREATE TABLE IF NOT EXISTS activity_report_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_report_activity_id INTEGER, activity_report_activity_name TEXT, activity_report_contract_tag TEXT, activity_report_contract_guid TEXT, activity_report_date INTEGER, activity_report_element TEXT, activity_report_employee TEXT, activity_report_is_sync BOOLEAN NOT NULL DEFAULT 0, activity_report_time_offset INTEGER, activity_report_state_data TEXT, activity_report_note TEXT, activity_report_image TEXT, activity_report_longitude REAL, activity_report_latitude REAL  );";

            db.execSQL(SQL_CREATE_TABLE_ACTIVITY_REPORT);

        }



        //UPGRADE TO VERSION 40
        if (oldVersion < 40) {
            // First block to rebuild shift_maintenance_table; block 42 rebuilds it again.
            db.execSQL("DROP TABLE IF EXISTS activity_report_table");
            db.execSQL("DROP TABLE IF EXISTS shift_maintenance_table");

            String SQL_CREATE_TABLE_ACTIVITY_REPORT = "CREATE TABLE IF NOT EXISTS activity_report_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_report_activity_id INTEGER, activity_report_activity_name TEXT, activity_report_contract_tag TEXT, activity_report_contract_guid TEXT, activity_report_date INTEGER, activity_report_element TEXT, activity_report_employee TEXT, activity_report_is_sync BOOLEAN NOT NULL DEFAULT 0, activity_report_time_offset INTEGER, activity_report_state_data TEXT, activity_report_note TEXT, activity_report_image TEXT, activity_report_longitude REAL, activity_report_latitude REAL  );";

            db.execSQL(SQL_CREATE_TABLE_ACTIVITY_REPORT);

            String SQL_CREATE_TABLE_SHIFT_MAINTENANCE = "CREATE TABLE IF NOT EXISTS shift_maintenance_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,shift_maintenance_id INTEGER, shift_maintenance_freq_name TEXT, shift_maintenance_freq_checks INTEGER, shift_maintenance_freq_days INTEGER, shift_maintenance_deadline INTEGER, shift_maintenance_activities TEXT, shift_maintenance_freq_id INTEGER  );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_MAINTENANCE);

        }




        //UPGRADE TO VERSION 41
        if (oldVersion < 41) {
            // Example: a device at 40 runs blocks 41 to 46. These empty tag_table,
            // activity_report_table, shift_maintenance_table, shift_action_table,
            // shift_report_data_table and location_table. Notes, SOS, incidents, incident reports,
            // contracts and the shift detail, tour and employee state data keep their rows.
            db.execSQL("DROP TABLE IF EXISTS tag_table");
            db.execSQL("DROP TABLE IF EXISTS activity_report_table");

            String SQL_CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS tag_table (_id INTEGER PRIMARY KEY,tag_number TEXT NOT NULL,tag_active_employee TEXT,tag_active_service_contract TEXT,tag_contract_guid TEXT,tag_latitude REAL,tag_longitude REAL,tag_time_offset INTEGER NOT NULL,tag_response_employee_name TEXT,tag_response_employee_alias TEXT,tag_response_point_name TEXT,tag_response_point_remark TEXT,tag_response_contract_name TEXT,tag_response_tour_name TEXT,tag_response_exists BOOLEAN NOT NULL DEFAULT 1,tag_is_sync BOOLEAN NOT NULL DEFAULT 0,tag_is_point BOOLEAN NOT NULL DEFAULT 0,tag_date INTEGER NOT NULL );";

            db.execSQL(SQL_CREATE_TABLE_TAG);

            String SQL_CREATE_TABLE_ACTIVITY_REPORT = "CREATE TABLE IF NOT EXISTS activity_report_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,activity_report_activity_id INTEGER, activity_report_activity_name TEXT, activity_report_contract_tag TEXT, activity_report_contract_guid TEXT, activity_report_date INTEGER, activity_report_element TEXT, activity_report_employee TEXT, activity_report_is_sync BOOLEAN NOT NULL DEFAULT 0, activity_report_time_offset INTEGER, activity_report_state_data TEXT, activity_report_note TEXT, activity_report_image TEXT, activity_report_longitude REAL, activity_report_latitude REAL  );";

            db.execSQL(SQL_CREATE_TABLE_ACTIVITY_REPORT);

        }



        //UPGRADE TO VERSION 42
        if (oldVersion < 42) {
            // Drop before create: with IF NOT EXISTS alone, an existing shift_maintenance_table
            // and its rows would be kept.
            db.execSQL("DROP TABLE IF EXISTS shift_maintenance_table");

            String SQL_CREATE_TABLE_SHIFT_MAINTENANCE = "CREATE TABLE IF NOT EXISTS shift_maintenance_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,shift_maintenance_id INTEGER, shift_maintenance_freq_name TEXT, shift_maintenance_freq_checks INTEGER, shift_maintenance_freq_days INTEGER, shift_maintenance_deadline INTEGER, shift_maintenance_activities TEXT, shift_maintenance_freq_id INTEGER  );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_MAINTENANCE);

        }



        //UPGRADE TO VERSION 43
        if (oldVersion < 43) {
            // The 43, 44 and 45 blocks each drop and recreate shift_action_table with the same
            // columns. Because foreign keys are off during onUpgrade, these drops do not cascade
            // into shift_report_data_table, so the 45 block rebuilds that table too: its rows
            // would otherwise stay behind with shift ids that new shift actions take again.
            db.execSQL("DROP TABLE IF EXISTS shift_action_table");

            // Shift Action
            String SQL_CREATE_TABLE_SHIFT_ACTION = "CREATE TABLE IF NOT EXISTS shift_action_table (_id INTEGER PRIMARY KEY,shift_action_type TEXT NOT NULL,shift_action_report_text TEXT,shift_action_report_signature BLOB,shift_action_contract TEXT NOT NULL,shift_action_active_employee TEXT,shift_action_extra1_date TEXT,shift_action_extra2_date TEXT,shift_action_extra3_date TEXT,shift_action_check_list TEXT,shift_action_latitude REAL,shift_action_longitude REAL,shift_action_time_offset INTEGER NOT NULL,shift_action_is_sync BOOLEAN NOT NULL DEFAULT 0,shift_action_date INTEGER NOT NULL,shift_action_schedule_id INTEGER );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_ACTION);

        }



        //UPGRADE TO VERSION 44
        if (oldVersion < 44) {
            // A device at 43 runs only the 44, 45 and 46 blocks, so it rebuilds shift_action_table
            // twice.
            db.execSQL("DROP TABLE IF EXISTS shift_action_table");

            // Shift Action
            String SQL_CREATE_TABLE_SHIFT_ACTION = "CREATE TABLE IF NOT EXISTS shift_action_table (_id INTEGER PRIMARY KEY,shift_action_type TEXT NOT NULL,shift_action_report_text TEXT,shift_action_report_signature BLOB,shift_action_contract TEXT NOT NULL,shift_action_active_employee TEXT,shift_action_extra1_date TEXT,shift_action_extra2_date TEXT,shift_action_extra3_date TEXT,shift_action_check_list TEXT,shift_action_latitude REAL,shift_action_longitude REAL,shift_action_time_offset INTEGER NOT NULL,shift_action_is_sync BOOLEAN NOT NULL DEFAULT 0,shift_action_date INTEGER NOT NULL,shift_action_schedule_id INTEGER );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_ACTION);

        }



        //UPGRADE TO VERSION 45
        if (oldVersion < 45) {
            // Both drops run while foreign keys are off, so their order does not matter. Neither
            // table keeps any rows past this point.
            db.execSQL("DROP TABLE IF EXISTS shift_action_table");
            db.execSQL("DROP TABLE IF EXISTS shift_report_data_table");

            // Shift Action
            String SQL_CREATE_TABLE_SHIFT_ACTION = "CREATE TABLE IF NOT EXISTS shift_action_table (_id INTEGER PRIMARY KEY,shift_action_type TEXT NOT NULL,shift_action_report_text TEXT,shift_action_report_signature BLOB,shift_action_contract TEXT NOT NULL,shift_action_active_employee TEXT,shift_action_extra1_date TEXT,shift_action_extra2_date TEXT,shift_action_extra3_date TEXT,shift_action_check_list TEXT,shift_action_latitude REAL,shift_action_longitude REAL,shift_action_time_offset INTEGER NOT NULL,shift_action_is_sync BOOLEAN NOT NULL DEFAULT 0,shift_action_date INTEGER NOT NULL,shift_action_schedule_id INTEGER );";

            db.execSQL(SQL_CREATE_TABLE_SHIFT_ACTION);

            // Shift Report Data
            String SQL_CREATE_TABLE_SHIFT_REPORT_DATA = "CREATE TABLE IF NOT EXISTS shift_report_data_table (_id INTEGER PRIMARY KEY,shift_report_data_name TEXT NOT NULL,shift_report_data_value TEXT NOT NULL,shift_report_data_shift_id INTEGER NOT NULL,FOREIGN KEY (shift_report_data_shift_id) REFERENCES shift_action_table (_id) ON DELETE CASCADE );";

            // Created after its parent table, so both start empty together. The foreign key clause
            // is stored with the table and is enforced from the next onOpen.
            db.execSQL(SQL_CREATE_TABLE_SHIFT_REPORT_DATA);

        }

        //UPGRADE TO VERSION 46
        if (oldVersion < 46) {
            // Discards all stored location rows, whether synced or not, and recreates the table
            // empty. Later upgrades keep them.
            db.execSQL("DROP TABLE IF EXISTS location_table");

            // Location
            String SQL_CREATE_TABLE_LOCATION = "CREATE TABLE IF NOT EXISTS location_table (_id INTEGER PRIMARY KEY,location_active_employee TEXT,location_active_contract TEXT,location_latitude REAL,location_longitude REAL,location_time_offset INTEGER NOT NULL,location_is_sync BOOLEAN NOT NULL DEFAULT 0,location_date INTEGER NOT NULL );";
            // Last step. When onUpgrade returns, the helper records version 46 in the same
            // transaction, so none of these blocks run again on later opens of this file.
            db.execSQL(SQL_CREATE_TABLE_LOCATION);
        }
    }
}
