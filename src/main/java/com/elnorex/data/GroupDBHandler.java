/*
 * Stores groups in a local SQLite table that has no key, so adding a name twice gives two rows.
 * addGroup writes rows, and getGroup and getAllGroups read them back. Both readers rely on
 * getGroupFromCursor, which reads columns by position in the order onCreate defines them.
 */
package com.elnorex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnorex.type.Group;

import java.util.ArrayList;

public class GroupDBHandler extends SQLiteOpenHelper{

	private static final int DATABASE_VERSION = 3;
	
	private static final String DATABASE_NAME = "groupsManager";
	
	private static final String TABLE_GROUPS = "groups";
	private static final String KEY_NAME = "name";
	private static final String KEY_DESCR = "description";
	private static final String KEY_IMAGE_URL = "imageURL";
	private static final String KEY_ICON_URL = "iconURL";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_WEBSITE = "website";
	private static final String KEY_PHONENUMBER = "phoneNumber";
	private static final String KEY_START_LAT = "lat";
	private static final String KEY_START_LNG = "lng";
	private static final String KEY_OFFICIAL_STATUS = "officialStatus";
	private static final String KEY_IS_PUBLIC = "isPublic";
	
	public GroupDBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
			String CREATE_GROUPS_TABLE = "CREATE TABLE " + TABLE_GROUPS + "("
					+ KEY_NAME + " TEXT," + KEY_DESCR + " TEXT," + KEY_IMAGE_URL
					+ " TEXT," + KEY_ICON_URL + " TEXT,"
					+ KEY_ADDRESS + " TEXT," + KEY_WEBSITE + " TEXT,"
					+ KEY_PHONENUMBER + " TEXT," + KEY_OFFICIAL_STATUS + " INTEGER,"
					+ KEY_IS_PUBLIC + " INTEGER,"
					+ KEY_START_LAT + " REAL," + KEY_START_LNG + " REAL" + ")";
			db.execSQL(CREATE_GROUPS_TABLE);

	}

	/**
	 * Any version change drops the table with all stored groups and recreates it empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		// Create tables again
		onCreate(db);
	}

	public void addGroup(Group group) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME,group.name);
		values.put(KEY_DESCR,group.description);
		values.put(KEY_IMAGE_URL,group.imageURL);
		values.put(KEY_ICON_URL,group.iconURL);
		values.put(KEY_ADDRESS,group.address);
		values.put(KEY_WEBSITE,group.website);
		values.put(KEY_PHONENUMBER,group.phoneNumber);
		values.put(KEY_OFFICIAL_STATUS,group.officialStatus);
		// The boolean goes into an INTEGER column and is read back as true when greater than zero.
		values.put(KEY_IS_PUBLIC,group.isPublic);
		values.put(KEY_START_LAT, group.start.latitude);
		values.put(KEY_START_LNG, group.start.longitude);
		// Inserting Row
		db.insert(TABLE_GROUPS, null, values);
		db.close(); // Closing database connection
		// Only the in-memory object is marked followed; the flag has no column.
		group.isFollowed = true;
	}
	public Group getGroup(String name) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query(TABLE_GROUPS, new String[] { KEY_NAME,
				KEY_DESCR, KEY_IMAGE_URL, KEY_ICON_URL, KEY_ADDRESS,KEY_WEBSITE,
				KEY_PHONENUMBER,KEY_OFFICIAL_STATUS,KEY_IS_PUBLIC,KEY_START_LAT, KEY_START_LNG }, KEY_NAME + "=?",
				new String[] { String.valueOf(name) }, null, null, null, null);
		Group group=null;

		// With duplicate names the first row returned is used; no match gives null.
		if (cursor != null && cursor.getCount()>0){
			cursor.moveToFirst();
			group= getGroupFromCursor(cursor);
		}
		if (cursor != null) cursor.close();
		db.close();
		
		return group;
	}

	// Getting All Groups
	/**
	 * 
	 * @param query string can be empty or null
	 * @return ArrayList of Groups in the db but if null query will return all
	 */
	public ArrayList<Group> getAllGroups(String query) {
		ArrayList<Group> groupList = new ArrayList<Group>();
		String selectQuery = "SELECT * FROM " + TABLE_GROUPS;
		String[] selectionArgs = null;

		// A null query returns every row. Otherwise name and description are joined with a space
		// and matched anywhere, so 'park' matches a group named 'River' with description 'park
		// loop'. An empty query matches any row whose name and description are both non-null,
		// because SQLite concatenation with null yields null.
		if (!(query == null)) {
			selectQuery = selectQuery + " WHERE " + KEY_NAME + " || ' '"
					+ " || " + KEY_DESCR + " LIKE ?";
			selectionArgs = new String[] { "%" + query + "%" };
		}

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, selectionArgs);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Group group = getGroupFromCursor(cursor);
				// Every stored group is treated as followed, matching what addGroup sets.
				group.isFollowed=true;
				// Adding group to list
				groupList.add(group);
			} while (cursor.moveToNext());
		}

		// return group list
		cursor.close();db.close();
		return groupList;

		
	}
	
	private Group getGroupFromCursor(Cursor cursor)
	{
		if (cursor==null){
			return null;
		}
		// Indexes follow the table's column order, which both SELECT * and the projection in
		// getGroup produce. Inserting a column in the middle would shift every later index.
		Group group = new Group(
				cursor.getString(0),
				cursor.getString(1),
				cursor.getString(2),
				cursor.getString(3),
				cursor.getString(4),
				cursor.getString(5),
				cursor.getString(6),
				cursor.getInt(7),
				cursor.getInt(8)>0,
				cursor.getDouble(9),
				cursor.getDouble(10));
		return group;
	}
	public void deleteGroup(Group group) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row with this name, duplicates included.
		db.delete(TABLE_GROUPS, KEY_NAME + " = ?",
				new String[] { String.valueOf(group.name) });
		db.close();
	}
	public void dropTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes the table definition too. Nothing here recreates it until onCreate or onUpgrade
		// runs.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.close();
	}
}
