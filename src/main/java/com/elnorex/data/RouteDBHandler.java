/*
 * Keeps downloaded routes in a local SQLite table, looked up by an id text column that has no
 * uniqueness constraint. addRoute and updateRoute write every field and convert the groups array
 * to text through Utility. getRoute and getAllRoutes read rows with SELECT * and hand each one to
 * getRouteFromCursor, which maps columns by position. onUpgrade grows older tables by appending
 * columns in the order onCreate uses, so the positional reads stay valid.
 */
package com.elnorex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnorex.type.Route;
import com.elnorex.utility.Utility;

import java.util.ArrayList;

public class RouteDBHandler extends SQLiteOpenHelper {

	//Database Version
		private static final int DATABASE_VERSION = 4;
		
		//Database Name
		private static final String DATABASE_NAME = "routesManager";
	  
		//Routes table name
		private static final String TABLE_ROUTES = "routes";
		
	    //Routes Table Columns names
		private static final String KEY_ID = "id";
	    private static final String KEY_NAME = "name";
	    private static final String KEY_DIST = "distance";
	    private static final String KEY_LOCATION = "location";
	    private static final String KEY_DESCR = "description";
	    private static final String KEY_START_LAT = "lat";
	    private static final String KEY_START_LNG = "lng";
	    private static final String KEY_UPDATED = "lastUpdated";
	    /**
	     * The column name differs from the field it stores: it holds Route.isUser.
	     */
	    private static final String KEY_IS_USER = "isPrivate";
	    private static final String KEY_OFFICIAL_STATUS = "officialStatus";
	    private static final String KEY_GROUPS = "groups";
	    
	    //v3
	    private static final String KEY_CREATOR = "creator";

	    public RouteDBHandler(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }
	    
	    @Override
		public void onCreate(SQLiteDatabase db) {
			// This column order fixes the positions getRouteFromCursor reads, from id at 0 to
			// creator at 11.
			String CREATE_ROUTES_TABLE = "CREATE TABLE " + TABLE_ROUTES + "("
					+ KEY_ID + " TEXT," + KEY_NAME + " TEXT," + KEY_DIST
					+ " REAL," + KEY_LOCATION + " TEXT," + KEY_DESCR + " TEXT,"
					+ KEY_START_LAT + " REAL," + KEY_START_LNG + " REAL,"
					+ KEY_UPDATED + " TEXT," + KEY_IS_USER + " INTEGER,"
					+ KEY_OFFICIAL_STATUS + " INTEGER,"
					+ KEY_GROUPS + " TEXT,"
					+ KEY_CREATOR + " TEXT" + ")";	    
			db.execSQL(CREATE_ROUTES_TABLE);

		}
	 
	    // Upgrading database
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	// Each block runs only for tables older than that version. Upgrading from 1 therefore
	    	// adds officialStatus, groups and creator in that order, the same order onCreate uses.
	    	if (oldVersion < 2) {
	    		// execSQL runs a single statement, so each column is added separately
	    		db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD COLUMN "+ KEY_OFFICIAL_STATUS +" INTEGER");
	    		db.execSQL("ALTER TABLE "+ TABLE_ROUTES + " ADD COLUMN "+ KEY_GROUPS +" TEXT");
	    	}
			if (oldVersion < 3){
				db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD COLUMN "+ KEY_CREATOR +" TEXT");
			}
			// Runs on every upgrade whatever oldVersion is. From version 3, for example, neither
			// block above adds creator, so this check adds it when it is absent. A failing ALTER
			// is caught and printed.
			boolean creatorExists = existsColumnInTable(db, TABLE_ROUTES, KEY_CREATOR);
			System.out.println("check Creator");
			if(!creatorExists){
				try {
					db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD COLUMN "+ KEY_CREATOR +" TEXT");
					System.out.println("Creator added");
				} catch (SQLException e) {
					System.out.println("Creator exists");
				}
			}
	    }

	    /**
	     * Check if a particular column exists in the table.
	     * @param inDatabase
	     * @param inTable
	     * @param columnToCheck
	     * @return
	     */
	    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
	        // LIMIT 0 fetches no rows but still gives the cursor the table's column names, so
	        // getColumnIndex returns -1 only for a missing column. Any error, such as a missing
	        // table, counts as missing, and the cursor is closed on every path.
	        Cursor sCursor = null;
	        try {
	            // Query no rows, only the column layout is needed
	            sCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

	            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
	            if (sCursor.getColumnIndex(columnToCheck) != -1){
	            	System.out.println("column exists");
	                return true;
	            }else{
	            	System.out.println("column doesn't exist");
	                return false;
	            }
	        } catch (Exception Exp) { 		
	            // Something went wrong. Missing the database? The table?
	        	System.out.println("database error");
	            return false;
	        } finally {
	            if (sCursor != null) sCursor.close();
	        }
	    }
	    
	    // Adding new route
	    /**
		 * Inserts the route into the table and marks it as downloaded
		 * @param route
		 */
	    public void addRoute(Route route) {
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        ContentValues values = new ContentValues();
			// There is no check for an existing id, so adding the same route twice stores two
			// rows, and getRoute then returns the first.
			values.put(KEY_ID, route.id);
			values.put(KEY_NAME, route.name); 
			values.put(KEY_DIST, route.distance);
			values.put(KEY_DIST, route.distance);
			values.put(KEY_LOCATION, route.location);
			values.put(KEY_DESCR, route.description); 
			values.put(KEY_START_LAT, route.start.latitude);
			values.put(KEY_START_LNG, route.start.longitude);
			values.put(KEY_UPDATED, route.lastUpdated); 
			values.put(KEY_IS_USER, route.isUser);
			values.put(KEY_OFFICIAL_STATUS, route.officialStatus);
			// Groups are stored as one text value and split back by Utility.convertStringToArray
			// when read.
			values.put(KEY_GROUPS, Utility.convertArrayToString(route.groups)); 
			values.put(KEY_CREATOR, route.creator); 
	 
	        // Inserting Row
	        db.insert(TABLE_ROUTES, null, values);
	        db.close(); // Closing database connection
	        
	        // The flag is set only on the caller's object; it has no column, and getAllRoutes sets
	        // it on every row it reads.
	        route.isDownloaded=true;
	    }
	 
	    // Getting single route
	    public Route getRoute(String id) {
	        SQLiteDatabase db = this.getReadableDatabase();
	 
	        String selectQuery = "SELECT * FROM " + TABLE_ROUTES + " WHERE "
				+ KEY_ID + " = ?";
			
			// String.valueOf turns a null id into the text 'null', which matches only a route
			// whose id is that text.
			Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(id) });
	        
	        Route route = null;
	        if (cursor!=null && cursor.getCount()>0) {
	        	cursor.moveToFirst();
	        	route = getRouteFromCursor(cursor);}
	        if (cursor!=null) cursor.close();
			db.close();
	        return route;
	    }
	     
	    // Getting all routes
	    public ArrayList<Route> getAllRoutes(String query) {
	        ArrayList<Route> routes = new ArrayList<Route>();
	        String selectQuery = "SELECT * FROM " + TABLE_ROUTES;
	        String[] selectionArgs = null;

			// A null query lists every route. Otherwise name and description, joined by a space,
			// are matched anywhere, so 'lake' finds a route named 'North' described as 'lake
			// path'. A route with a null name or description never matches, because SQLite
			// concatenation with null gives null.
			if(!(query==null)){
				selectQuery = selectQuery + " WHERE " + KEY_NAME + " || ' ' || " + KEY_DESCR + " LIKE ?";
				selectionArgs = new String[] { "%" + query + "%" };
			}

			System.out.println("Everything");
			System.out.println(selectQuery);
	        SQLiteDatabase db = this.getWritableDatabase();
	        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
	     
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	            do {
	            	Route route = getRouteFromCursor(cursor);
					// Every stored route counts as downloaded.
					route.isDownloaded=true;
					// Adding route to list
	            	routes.add(route);
	            } while (cursor.moveToNext());
	        }
	     
	        // return route list
	        cursor.close();db.close();
	        return routes;
	    }
	    
	    private Route getRouteFromCursor(Cursor cursor)
	    {
	    	// The first nine columns are always read, and isPrivate becomes true when greater than
	    	// zero. groups starts null, and later columns are read only when the cursor has them.
	    	// A 10-column table sets officialStatus alone, and an 11-column one also reads groups
	    	// when that value is not null.
	    	Route routeResult = new Route(cursor.getString(0),cursor.getString(1), 
					cursor.getDouble(2), cursor.getString(3),
					cursor.getString(4), cursor.getDouble(5), 
					cursor.getDouble(6), cursor.getString(7),
					cursor.getInt(8)>0, null);
	    	if (cursor.getColumnCount()>9)
	    	{
	    		routeResult.officialStatus = cursor.getInt(9);
	    		if (cursor.getColumnCount()>10&&cursor.getString(10)!=null)
	    			routeResult.groups = Utility.convertStringToArray(cursor.getString(10));}
            if (cursor.getColumnCount()>11){
                routeResult.creator=cursor.getString(11);
            }
	    	return routeResult;
	    }
	    // Getting routes Count
	    public int getRoutesCount() {
	        SQLiteDatabase db = this.getReadableDatabase();
	        // The count is the number of rows a full SELECT returns.
	        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ROUTES, null);
	        int count = cursor.getCount();
	        cursor.close();db.close();
	        return count;
	    }
	    
	    //Updating route
	    public int updateRoute(Route route, String id) {
	        // The id argument selects the rows to change, while KEY_ID is overwritten with
	        // route.id, so a route can be moved to a new id. The result is the number of rows
	        // changed, 0 when none match.
	        SQLiteDatabase db = this.getWritableDatabase();
	        
	        ContentValues values = new ContentValues();
			values.put(KEY_ID, route.id);
			values.put(KEY_NAME, route.name); 
			values.put(KEY_DIST, route.distance);
			values.put(KEY_LOCATION, route.location);
			values.put(KEY_DESCR, route.description); 
			values.put(KEY_START_LAT, route.start.latitude);
			values.put(KEY_START_LNG, route.start.longitude);
			values.put(KEY_UPDATED, route.lastUpdated); 
			values.put(KEY_IS_USER, route.isUser);
			values.put(KEY_OFFICIAL_STATUS, route.officialStatus);
			values.put(KEY_GROUPS, Utility.convertArrayToString(route.groups));
            values.put(KEY_CREATOR, route.creator);
	 
	        // updating row
	        int output = db.update(TABLE_ROUTES, values, KEY_ID + " = ?",
	                new String[] { String.valueOf(id) });
	        db.close();
	        return output;
	    }
	 
	    // Deleting single row
	    public void deleteRoute(Route route) {
	        SQLiteDatabase db = this.getWritableDatabase();
	        // Removes every row with this id, duplicates included.
	        db.delete(TABLE_ROUTES, KEY_ID + " = ?",
	                new String[] { String.valueOf(route.id) });
	        db.close();
	    }
		
		//Delete all routes
		public void deleteAllRoutes() {
			SQLiteDatabase db = this.getWritableDatabase();
			// A null where clause deletes all rows but keeps the table.
			db.delete(TABLE_ROUTES, null, null);
			db.close();
		}
	    
	    // Dropping table
	    public void dropTable() {
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	// Unlike deleteAllRoutes, this removes the table itself. Nothing here recreates it
	    	// until onCreate or onUpgrade runs.
	    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTES);
	    	db.close();
	    }
}
