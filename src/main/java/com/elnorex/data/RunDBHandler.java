/*
 * Stores recorded runs in one SQLite table and answers lookups by id, remote parseId or creation
 * time. It also returns filtered run lists and the year, month and day choices used to build those
 * filters. Each public method opens the database through SQLiteOpenHelper and closes it before
 * returning, so no connection is held between calls. Date filtering is done in SQL with strftime
 * over createdAt, so the stored text must be in a form SQLite's date functions parse. Runs are
 * built by the Run constructor from full rows selected with SELECT *.
 */
package com.elnorex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnorex.type.Run;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RunDBHandler extends SQLiteOpenHelper {

	// DB version
	private static final int DATABASE_VERSION = 4;

	// Database Name
	private static final String DATABASE_NAME = "runsManager";

	// Runs table name
	private static final String TABLE_RUNS = "runs";
	
	// Table fields
	private static final String KEY_ID = "id";
	private static final String KEY_CREATED_AT = "createdAt";
	private static final String KEY_ROUTE_ID = "routeID";
	private static final String KEY_ROUTE_NAME = "routeName";
	private static final String KEY_DIST = "distance";
	private static final String KEY_ELEVATION = "elevation";
	private static final String KEY_START_TIME = "startTime";
	private static final String KEY_END_TIME = "endTime";
	private static final String KEY_PAUSED_TIME = "pausedTime";
	private static final String KEY_CALORIES = "calories";
	private static final String KEY_POINTS_COMPLETED = "pointsCompleted";
	private static final String KEY_JSON_FILE = "jsonFileName";
	private static final String KEY_PARSE_ID = "parseId";
	private static final String KEY_ROUTE_POINTS_SIZE = "routePointsSize";

	public RunDBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the table at the current version, so a fresh install already has parseId and
		// routePointsSize and never runs onUpgrade. No column is a key or unique, so rows with
		// equal ids can coexist.
		String CREATE_RUN_TABLE = "CREATE TABLE " + TABLE_RUNS + "(" + KEY_ID
				+ " TEXT," + KEY_CREATED_AT + " DATETIME," + KEY_ROUTE_ID
				+ " TEXT," + KEY_ROUTE_NAME + " TEXT," + KEY_DIST + " REAL,"
				+ KEY_ELEVATION + " REAL," + KEY_START_TIME + " REAL,"
				+ KEY_END_TIME + " REAL," + KEY_PAUSED_TIME + " REAL,"
				+ KEY_CALORIES + " REAL," + KEY_POINTS_COMPLETED + " TEXT,"
				+ KEY_JSON_FILE + " TEXT," + KEY_PARSE_ID + " TEXT," 
				+ KEY_ROUTE_POINTS_SIZE + " REAL)";
		db.execSQL(CREATE_RUN_TABLE);
	}

	// Upgrade
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: a database at version 2 gets both columns, one at version 3 gets
		// only routePointsSize. Existing rows get NULL in a new column, which getAllLocalRuns
		// counts as not uploaded.
		if(oldVersion < 3)
			db.execSQL("ALTER TABLE " + TABLE_RUNS + " ADD COLUMN " + KEY_PARSE_ID + " TEXT " );
		if(oldVersion < 4)
			db.execSQL("ALTER TABLE " + TABLE_RUNS + " ADD COLUMN " + KEY_ROUTE_POINTS_SIZE + " REAL " );
	}
	
	// add new run
	public void addRun(Run run) {
		// Every column is written from the Run. Insert does not replace, so adding a run whose id
		// is already stored leaves two rows with that id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, run.id);
		values.put(KEY_CREATED_AT, run.createdAt);
		values.put(KEY_ROUTE_ID, run.routeID);
		values.put(KEY_ROUTE_NAME, run.routeName);
		values.put(KEY_DIST, run.dist);
		values.put(KEY_ELEVATION, run.elevation);
		values.put(KEY_START_TIME, run.startTime);
		values.put(KEY_END_TIME, run.endTime);
		values.put(KEY_PAUSED_TIME, run.timePaused);
		values.put(KEY_CALORIES, run.calories);
		values.put(KEY_POINTS_COMPLETED, run.pointsCompleted);
		values.put(KEY_JSON_FILE, run.jsonFileName);
		values.put(KEY_PARSE_ID, run.parseId);
		values.put(KEY_ROUTE_POINTS_SIZE, run.routePointsSize);
		db.insert(TABLE_RUNS, null, values);
		db.close();
	}
	
	// Updating single run
	public boolean updateRun(String id, Run run) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, run.id);
		values.put(KEY_CREATED_AT, run.createdAt);
		values.put(KEY_ROUTE_ID, run.routeID);
		values.put(KEY_ROUTE_NAME, run.routeName);
		values.put(KEY_DIST, run.dist);
		values.put(KEY_ELEVATION, run.elevation);
		values.put(KEY_START_TIME, run.startTime);
		values.put(KEY_END_TIME, run.endTime);
		values.put(KEY_PAUSED_TIME, run.timePaused);
		values.put(KEY_CALORIES, run.calories);
		values.put(KEY_POINTS_COMPLETED, run.pointsCompleted);
		values.put(KEY_JSON_FILE, run.jsonFileName);
		values.put(KEY_PARSE_ID, run.parseId);
		values.put(KEY_ROUTE_POINTS_SIZE, run.routePointsSize);

		// Rows are matched by the id argument, but the written values include run.id, so a row can
		// be given a new id this way. Every row with the old id is overwritten, and true is
		// returned even when no row matched.
		db.update(TABLE_RUNS, values, KEY_ID + " = ?", new String[] { id });
		db.close();
		return true;
	}

	// Deleting single run
	public void deleteRun(Run run) {
		// Deletes every row whose id equals run.id, including duplicates left by addRun.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_RUNS, KEY_ID + " = ?",
				new String[] { String.valueOf(run.id) });
		db.close();
	}
 
	// Getting single Run
	public Run getRun(String userRunID) {
		// Returns the first row with this id, or null when none matches. With duplicate ids there
		// is no ORDER BY, so SQLite decides which row comes first.
		SQLiteDatabase db = this.getReadableDatabase();
		Run run = null;
        String selectQuery = "SELECT * FROM " + TABLE_RUNS + " WHERE " + KEY_ID + " = ?";
 
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(userRunID) });
 
        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        		run = new Run(cursor);

            cursor.close();
        }
        
		db.close();
		return run;
	}
	
	// Getting run by Parse ID
	public Run getRunByParseId(String parseRunID) {
		// Same lookup as getRun but on parseId, so a run that has no parseId yet cannot be found
		// this way.
		SQLiteDatabase db = this.getReadableDatabase();
		Run run = null;
        String selectQuery = "SELECT * FROM " + TABLE_RUNS + " WHERE " + KEY_PARSE_ID + " = ?";
 
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(parseRunID) });
 
        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        		run = new Run(cursor);

            cursor.close();
        }
        
		db.close();
		return run;
	}
	
	public Run getRunByStartTime(long startTime) {
		// startTime is in seconds and is scaled to milliseconds, then formatted in the device's
		// default time zone. A run is found only if createdAt was stored as exactly this text,
		// down to the second.
		String createdAtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(startTime * 1000);
		SQLiteDatabase db = this.getReadableDatabase();
		Run run = null;
		
        String selectQuery =
    		   "SELECT * FROM " + TABLE_RUNS + " WHERE " + KEY_CREATED_AT + " = ?";
 
        Cursor cursor = db.rawQuery(selectQuery, new String[] { createdAtDate });
 
        if (cursor != null)
        {
        	if (cursor.moveToFirst())
        		run = new Run(cursor);

            cursor.close();
        }
        
		db.close();
		return run;
	}

	// Getting All Runs with Filters
	public ArrayList<Run> getAllRuns(String by, String equal) {
		ArrayList<Run> runsList = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_RUNS;
		String[] selectionArgs = null;
		
		//Check what filters to apply
		if(by.length() > 0) {
			// by is a strftime format and equal is the value it must produce, both bound as
			// parameters. For example, by "%m" and equal "03" keeps runs created in March. An
			// empty by skips filtering; by must not be null, since length() is called on it.
			selectQuery = "SELECT * FROM " + TABLE_RUNS + " WHERE strftime(?, " + KEY_CREATED_AT + ")=?";
			selectionArgs = new String[] { by, String.valueOf(equal) };
		}
		
		// Ordering
		selectQuery += " ORDER BY " +  KEY_CREATED_AT+ " DESC";
		
		// Newest first. With no rows the loop body never runs and an empty list is returned.
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

		if (cursor.moveToFirst()) {
			do {
				runsList.add(new Run(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		// Debug print to standard output; it does not affect the result.
		System.out.println("runsList " + runsList.size());
		return runsList;
	}
	
	// Getting All Local Runs with Filters
	public ArrayList<Run> getAllLocalRuns(String by, String equal) {
		ArrayList<Run> runsList = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();
		// A run counts as local when parseId is empty or NULL. NULL also covers rows written
		// before the column was added.
		String selectQuery = "SELECT * FROM " + TABLE_RUNS + " WHERE " + KEY_PARSE_ID + " = '' OR " + KEY_PARSE_ID + " IS NULL ";
		String[] selectionArgs = null;
		
		//Check what filters to apply
		if(by.length() > 0) {
			// The OR pair is wrapped in parentheses because AND binds tighter than OR. Without
			// them, the date filter would apply only to the IS NULL branch.
			selectQuery = "SELECT * FROM " + TABLE_RUNS+" WHERE (" + KEY_PARSE_ID + " = '' OR " + KEY_PARSE_ID +
					" IS NULL) AND strftime(?, "+ KEY_CREATED_AT + ")=?";
			selectionArgs = new String[] { by, String.valueOf(equal) };
		}
		
		// Ordering
		selectQuery += " ORDER BY " +  KEY_CREATED_AT+ " DESC";
		
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

		if (cursor.moveToFirst()) {
			do {
				runsList.add(new Run(cursor));
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		
		return runsList;
	}
	
	// Getting All Online Runs with Filter in Seconds
	public ArrayList<String> getAllOnlineRuns(long offsetFromCurrent, int numDays) {
		ArrayList<String> parseIds = new ArrayList<>();
		SQLiteDatabase db = this.getReadableDatabase();

		// offsetFromCurrent is in milliseconds and is turned into seconds before numDays whole
		// days are subtracted. For example, 1,000,000,000,000 ms and 7 days give 1,000,000,000 −
		// 604,800 = 999,395,200. The 24L keeps the product in long arithmetic.
		long timeStamp = offsetFromCurrent/1000 - numDays * 24L * 60 * 60;
		// strftime('%s') turns createdAt into Unix seconds so it can be compared with timeStamp.
		// Only runs created strictly after that instant and with a non-empty parseId are kept.
		String selectQuery = "SELECT * FROM " + TABLE_RUNS 
				+ " WHERE " + KEY_PARSE_ID + " != ''" + " AND " + KEY_PARSE_ID + " IS NOT NULL " 
				+ " AND CAST(strftime('%s', " + KEY_CREATED_AT 
				+ ") as decimal)" + " > " + timeStamp;
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				// Only the parseId of each matching run is returned, in the order SQLite yields
				// the rows.
				parseIds.add(new Run(cursor).parseId);
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		
		return parseIds;
	}

	// Getting Years
	public String[] getYears() {
		// Select All Query
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Distinct four-digit years taken from createdAt, earliest first.
		String selectQuery = "SELECT DISTINCT strftime('%Y', " + KEY_CREATED_AT + ") FROM "+TABLE_RUNS+" ORDER BY " + KEY_CREATED_AT+" ASC";
		Cursor cursor = db.rawQuery(selectQuery, null);
		// One extra slot: index 0 holds "--", meaning no filter, and years fill from index 1. An
		// empty table yields just {"--"}.
		String[] years = new String[cursor.getCount()+1];
		years[0] = "--";
		if (cursor.moveToFirst()) {
			int i = 1;
			do {
				years[i] = cursor.getString(0);
				i++;
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return years;
	}
	
	public String[] getMonths(String filter) {
		// Select All Query
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Maps each month number to its English name. A createdAt that strftime cannot parse gives
		// NULL, which falls to ELSE and yields an empty-string entry.
		String selectQuery = "SELECT DISTINCT CASE strftime('%m', "+ KEY_CREATED_AT +
				      ") WHEN '01' THEN 'January' WHEN '02' THEN 'February' WHEN '03' THEN 'March' WHEN '04' THEN 'April'"
				      + " WHEN '05' THEN 'May' WHEN '06' THEN 'June' WHEN '07' THEN 'July' WHEN '08' THEN 'August' "+
				      "WHEN '09' THEN 'September' WHEN '10' THEN 'October' WHEN '11' THEN 'November' WHEN '12' THEN 'December' ELSE '' end"+" FROM "+TABLE_RUNS;
		String[] selectionArgs = null;
		
		// Null or "--" means no year filter, matching the placeholder getYears puts first, so a
		// value picked from that array can be passed straight in.
		if(filter != null && !filter.equals("--")) {
			selectQuery = "SELECT DISTINCT CASE strftime('%m', "+ KEY_CREATED_AT +
				      ") WHEN '01' THEN 'January' WHEN '02' THEN 'February' WHEN '03' THEN 'March' WHEN '04' THEN 'April'"
				      + " WHEN '05' THEN 'May' WHEN '06' THEN 'June' WHEN '07' THEN 'July' WHEN '08' THEN 'August' "+
				      "WHEN '09' THEN 'September' WHEN '10' THEN 'October' WHEN '11' THEN 'November' WHEN '12' THEN 'December'  ELSE '' end "
				+ "FROM "+TABLE_RUNS+" WHERE strftime('%Y', "+ KEY_CREATED_AT +
					      ")=?";
			selectionArgs = new String[] { filter };
		}
		
		// Ordering
		selectQuery += " ORDER BY "+ KEY_CREATED_AT+" ASC";
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
		// Same "--"-first layout as getYears, with months filling from index 1.
		String[] months = new String[cursor.getCount()+1];
		months[0] = "--";
		if (cursor.moveToFirst()) {
			int i = 1;
			do {
				months[i] =  cursor.getString(0);
				i++;
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return months;
	}
	
	/**
	 * Each filter is ignored when null or "--". The year is matched against strftime('%Y') and the
	 * month against strftime('%m'), so the month must be a two-digit number such as "03".
	 */
	public String[] getDays(String yearFilter, String monthFilter) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ArrayList<String> selectionArgs = new ArrayList<>();
		String selectQuery = "SELECT DISTINCT strftime('%d', "+ KEY_CREATED_AT + ") FROM "+TABLE_RUNS;
		// With a year set, the month is appended as an AND condition; without a year, the month
		// alone is used in the else branch.
		if(yearFilter != null && !yearFilter.equals("--")) {
			selectQuery = "SELECT DISTINCT strftime('%d', "+ KEY_CREATED_AT + ") FROM "
		 				+TABLE_RUNS+" WHERE strftime('%Y', "+ KEY_CREATED_AT + ")=?";
			selectionArgs.add(yearFilter);
			
			if(monthFilter != null && !monthFilter.equals("--")) {
				selectQuery += " AND strftime('%m', "+ KEY_CREATED_AT + ")=?";
				selectionArgs.add(monthFilter);
			}
        		
		}			
		else if(monthFilter != null && !monthFilter.equals("--")) {
			selectQuery = "SELECT DISTINCT strftime('%d', "+ KEY_CREATED_AT + ") FROM "+TABLE_RUNS+" WHERE strftime('%m', "+ KEY_CREATED_AT + ")=?";
			selectionArgs.add(monthFilter);
		}
		
		// Turning the list into an array keeps the number of bound arguments equal to the number
		// of ? placeholders, which is 0, 1 or 2.
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs.toArray(new String[0]));
		// Days come out in no set order, since the query has no ORDER BY; index 0 is "--" as in
		// getYears.
		String[] days = new String[cursor.getCount()+1];
		days[0] = "--";
		if (cursor.moveToFirst()) {
			int i = 1;
			do {
				days[i] = cursor.getString(0) ;
				i++;
			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();
		return days;
	}
}
