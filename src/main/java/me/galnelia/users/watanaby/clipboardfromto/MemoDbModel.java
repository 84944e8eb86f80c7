package me.galnelia.users.watanaby.clipboardfromto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Access to the favorites, history and scripts tables, which share one layout: id, text, title,
 * date. Each method opens the database from the shared helper and closes it before it returns.
 */
public class MemoDbModel
{
	private static final String logTag = "MemoDbModel";
	
	// Instance of database helper
	MemoDbOpenHelper dbOpenHelper = null;
	
	MemoDbModel(Context context)
    {
    	this.dbOpenHelper = MemoDbOpenHelper.getInstance(context);
    	
    	// Initialize the database
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
    	
        // IF NOT EXISTS keeps existing rows, so this can run on every construction; it also brings
        // back a table that is missing.
        db.execSQL(MemoDbOpenHelper.createFavoritesTable);
        db.execSQL(MemoDbOpenHelper.createHistoryTable);
        db.execSQL(MemoDbOpenHelper.createScriptsTable);
        
        db.close();
    }
    
    /**
     * Insert or update the data based on text and title fields
     * @param tableName Name of the table to save the data
     * @param text Text field used to check existence of the data
     * @param title Title field used to check existence of the data
     * @throws Exception Insert error exception
     */
    void insertOrUpdateToTable(String tableName, String text, String title) throws Exception
    {
    	// A text and title pair that is already stored only gets its date refreshed, so no
    	// duplicate row is added. The count returns 0 if its query fails, and then this inserts.
    	int cnt = countRowsInTable(tableName, text, title);
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
    	if (cnt == 0)
    	{
    		db.execSQL("insert into " + tableName + "(text,title) values(?, ?)", new Object[]{text, title});
   	    }
   	    else
   	    {
	   		// Every row matching both fields is stamped, not only one.
	   		db.execSQL("update " + tableName + " set date=CURRENT_TIMESTAMP where text=? and title=?", new Object[]{text, title});
   	    }

    	db.close();
    }
    
    /**
     * Update the data specified by row id from text and title fields
     * @param tableName Name of the table to save the data
     * @param id Table row id
     * @param text Text field value to update
     * @param title Title field value to update
     */
	void updateDataOfRow(String tableName, int id, String text, String title)
    {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
		db.execSQL("update " + tableName + " set date=CURRENT_TIMESTAMP, text=?, title=? where id=" + id, new Object[]{text, title});
		
		db.close();
    }
    
    /**
     * Update date field of the data
     * @param tableName Name of the table to save the data
     * @param id The unique row id to modify
     */
    void updateDataOfRow(String tableName, int id)
    {
   	    SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
   	    db.execSQL("update " + tableName + " set date=CURRENT_TIMESTAMP where id=" + id);
   	    
   	    db.close();
    }
    
    /**
     * Add title item to a specific record row in a specific database table
     * @param tableName Name of the database table
     * @param id ID of the row in the table
     * @param title Title item to be added to the specific row
     */
    void addTitleToRow(String tableName, int id, String title)
    {
    	ContentValues values = new ContentValues();
    	values.put("title", title);
    	
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
		db.update(tableName, values, "id=?",  new String[]{String.valueOf(id)});
   	    
   	    db.close();
    }
    
    /**
     * Copy a row entry to the same table as a new entry
     * @param tableName Name of the table to save the data
     * @param id ID of the table row to copy
     */
    void copyRowInTable(String tableName, int id)
    {
    	Bundle data = getRowFromTable(tableName, id);
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
    	// If the id is absent the Bundle is empty. String.valueOf then gives the text "null" and
    	// the title becomes "null_copy", and that row is still inserted.
    	String text = String.valueOf(data.getString("text"));
    	String title = data.getString("title") + "_copy";
    	db.execSQL("insert into " + tableName + "(text,title) values(?, ?)", new Object[]{text, title});
   	    
   	    db.close();
    }
    
    /**
     * Delete entry from the given table
     * @param tableName Name of the table to delete the data
     * @param id ID of the table row to delete
     */
    void deleteRowFromTable(String tableName, int id)
    {
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
		db.delete(tableName, "id=?", new String[]{String.valueOf(id)});
		
		db.close();
    }
    
    /**
     * Delete entry from the given table
     * @param tableName Name of the table to delete the data
     * @param text Text item of the table row to delete
     * @param title Title item of the table row to delete
     */
    void deleteRowFromTable(String tableName, String text, String title)
    {
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
		db.delete(tableName, "text=? and title=?", new String[]{text, title});
		
		db.close();
    }
    
    /**
     * Delete expired entries from the given table
     * @param tableName Name of the table to delete the data
     * @param hoursExpire Number of hours before current time
     */
    void deleteExpiredRowFromTable(String tableName, double hoursExpire)
    {
      	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
      	if(hoursExpire > 0)
      	{
      		// Stored dates come from CURRENT_TIMESTAMP in UTC, so the cutoff is also taken in UTC.
      		// Example: 1.5 becomes "-1.5 hours", which removes rows older than 90 minutes.
      		db.delete(tableName, "date<datetime('now', '-" + hoursExpire + " hours')", null); // UTC
      	}
      	else if(hoursExpire < 0)
       		{
       			// A negative value empties the table. Zero keeps every row.
       			db.delete(tableName, null, null);
       	    }
       	    // hoursExpire == 0 means "do nothing"
      	
      	db.close();
    }
    
    /**
     * Drop and recreate the given table
     * @param tableName Name of the table to initialize
     */
    void initializeDbTable(String tableName)
    {
        // Any other name does nothing. A null name throws.
        if(tableName.equals("history"))
        	initializeHistoryTable();
        else if(tableName.equals("favorites"))
        		initializeFavoritesTable();
        	else if(tableName.equals("scripts"))
        			initializeScriptsTable();
    }
    
    /**
     * Initialize the table
     */
    void initializeFavoritesTable()
    {
       	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
		// Dropping an AUTOINCREMENT table also drops its sequence entry, so new ids start again at
		// 1.
		db.execSQL("drop table if exists favorites;");
		db.execSQL(MemoDbOpenHelper.createFavoritesTable);
		
   	    db.close();
    }
    
    /**
     * Initialize the table
     */
    void initializeHistoryTable()
    {
       	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
		db.execSQL("drop table if exists history;");
		db.execSQL(MemoDbOpenHelper.createHistoryTable);
		
   	    db.close();
    }
    
    /**
     * Initialize the table
     */
    void initializeScriptsTable()
    {
       	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
		db.execSQL("drop table if exists scripts;");
		db.execSQL(MemoDbOpenHelper.createScriptsTable);
		
   	    db.close();
    }
    
    /**
     * Get a row specified by the row id from the given table
     * @param tableName Name of the table to query
     * @param id ID of the row to get
     * @return The data in the specified row
     */
    Bundle getRowFromTable(String tableName, int id)
    {
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create helper db
		String id_s = String.valueOf(id);
		Bundle data = new Bundle();
        try
        {
        	Cursor c = db.query(tableName, new String[] {"id", "text", "title", "date"}, "id=?", new String[]{id_s}, null, null, null);
        	// If no row has this id, the Bundle stays empty. Callers then get null from getString
        	// and 0 from getInt.
        	if(c.moveToFirst())
        	{
				data.putInt("id", c.getInt(0));
				data.putString("text", c.getString(1));
				data.putString("title", c.getString(2));
				data.putString("date", c.getString(3));
        	}
        	c.close();
        }
        catch (SQLException e)
        {
            // SQL errors are only logged, so the caller cannot tell a failure from a missing row.
            Log.d(logTag, "===SQL error: " + e.toString());
        }
        
        db.close();
        return data;
    }
    
    /**
     * Get a list of data which contains keyword from the given table
     * @param tableName Name of the table to query
     * @param containText The text that every obtained data must contain
     * @param order An order string 
     * @return The array list of data obtained
     */
    ArrayList<Bundle> getListFromTable(String tableName, String containText, String order)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create helper db
        String searchWord = "text like ? or title like ?";
        // Any % or _ inside containText also acts as a wildcard. An empty containText matches
        // every row, since text is never null.
        String pattern = "%" + containText + "%";
        String[] parameter = {pattern, pattern};
        ArrayList<Bundle> dataList = new ArrayList<Bundle>();
		try
        {
			// The date is turned into local time here, while getRowFromTable and dbToArray return
			// the stored UTC value. The order string is used as the ORDER BY clause.
			Cursor c = db.query(tableName, new String[] {"id", "text", "title", "datetime(date, 'localtime')"}, searchWord, parameter, null, null, order);
			// The loop runs while the cursor is on a row and stops when moveToNext returns false.
			boolean hasRow = c.moveToFirst();
			while(hasRow)
        	{
        		Bundle data = new Bundle();
				data.putInt("id", c.getInt(0));
				data.putString("text", c.getString(1));
				data.putString("title", c.getString(2));
				data.putString("date", c.getString(3));
				dataList.add(data);
				hasRow = c.moveToNext();
        	}
			c.close();
        }
		catch (SQLException e)
        {
			Log.d(logTag, "===SQL error: " + e.toString());
        }
        
        db.close();
        return dataList;
    }
    
    /**
     * Get the media file path list from the given table
     * @param tableName Name of the table to query
     * @return The list of media file path stored in the given table
     */
    ArrayList<String> getMediaListFromTable(String tableName)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create helper db
        String searchWord = "text like ?";
        // Only text starting with "Media:" matches. SQLite LIKE ignores ASCII case, so "media:"
        // matches too.
        String[] parameter = {"Media:%"};
        ArrayList<String> mediaList = new ArrayList<String>();
		try
        {
        	Cursor c = db.query(tableName, new String[] {"text"}, searchWord, parameter, null, null, null);
			boolean hasRow = c.moveToFirst();
			while(hasRow)
        	{
				mediaList.add(c.getString(0));
				hasRow = c.moveToNext();
        	}
			c.close();
        }
	    catch (SQLException e)
        {
			Log.d(logTag, "===SQL error: " + e.toString());
        }
		
        db.close();
        return mediaList;
    }
    
    /**
     * Get number of the specified data from the given table
     * @param tableName Name of the table to query
     * @param text Text field for searching if the data is already stored 
     * @param title Title field for searching if the data is already stored
     * @return The count of the row obtained from the given table
     */
    int countRowsInTable(String tableName, String text, String title)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create helper db
        String searchWord = "text=? and title=?";
        String[] parameter = {text, title};
        int cnt = 0;
		try
        {
        	Cursor c = db.query(tableName, new String[] {"text"}, searchWord, parameter, null, null, null);
			// This is 0 both when nothing matches and when the query fails.
			cnt = c.getCount();
			c.close();
        }
	    catch (SQLException e)
        {
			Log.d(logTag, "===SQL error: " + e.toString());
        }
		
        db.close();        
    	return cnt;
    }
    
    /**
     * Get number of the specified data from the given table
     * @param tableName Name of the table to query
     * @param id ID of the table row to query
     * @return The number of rows obtained from the table
     */
    int countRowsInTable(String tableName, int id)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create helper db
        // id is an int, so the clause is always a plain number such as "id=7".
        String searchWord = "id=" + id;
        int cnt = 0;
		try
        {
        	Cursor c = db.query(tableName, new String[] {"text"}, searchWord, null, null, null, null);
			cnt = c.getCount();
			c.close();
        }
        catch (SQLException e)
        {
			Log.d(logTag, "===SQL error: " + e.toString());
        }
		
        db.close();        
    	return cnt;
    }
    
    /**
     * Count the total number of rows in the table
     * @param tableName Name of the table to query
     * @return the number
     */
    int countTotalRowsInTable(String tableName)
    {
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create helper db
        int cnt = 0;
		try
        {
        	Cursor c = db.query(tableName, new String[] {"text"}, null, null, null, null, null);
			cnt = c.getCount();
			c.close();
        }
        catch (SQLException e)
        {
			Log.d(logTag, "===SQL error: " + e.toString());
        }
		
        db.close();        
    	return cnt;
    }
    
    // Double single quotes for use inside SQL string literals
    String addEscape(String source)
    {
    	char ch = '\'';
    	// Example: it's becomes it''s.
    	return source.replace(String.valueOf(ch), String.valueOf(ch) + String.valueOf(ch));
    }

    /**
     * Store ArrayList&lt;ArrayList&lt;String&gt;&gt; data in the given table
     * @param tableName Name of the table to store the data
     * @param data Data to be stored to that table
     * @throws SQLException Something wrong with database operations
     */
    private void arrayToDb(String tableName, ArrayList<ArrayList<String>> data) throws SQLException
	{
    	// Rows are written one at a time without a transaction. If an exception stops the loop,
    	// the earlier rows stay saved.
    	for(ArrayList<String> row : data)
    	{
    		String id_s = "", text = "", title = "", date = "";
    		int id = -1;
    		
    		// The columns are id, text, title, date. Fields missing at the end of a row become
    		// empty strings.
    		id_s = row.size() > 0 ? row.get(0) : "";
    		text = row.size() > 1 ? row.get(1) : "";
    		title = row.size() > 2 ? row.get(2) : "";
    		date = row.size() > 3 ? row.get(3) : "";

    		try
    		{
    			// An empty or non-numeric id leaves -1, which forces an insert.
    			id = Integer.parseInt(id_s);
    		}
    		catch (NumberFormatException e)
    		{ }
            
        	// A blank date is stored as the current time. Any other value is bound and stored
        	// exactly as given.
        	boolean hasDate = !date.trim().equals("");
        	String dateExpr = hasDate ? "?" : "CURRENT_TIMESTAMP";
        	Object[] args = hasDate ? new Object[]{text, title, date} : new Object[]{text, title};
        	
        	// count how many data of this id exists in the table
        	int cnt = countRowsInTable(tableName, id);
        	SQLiteDatabase db = dbOpenHelper.getWritableDatabase(); // create db
        	// A known id is updated in place. An unknown id is inserted and gets a new
        	// autoincrement id, not the one in the row.
        	if(id < 0 || cnt == 0) // id indicates item doesn't exist in the table
        		db.execSQL("insert into " + tableName + "(text,title,date) values(?, ?, " + dateExpr + ")", args);
       	    else
       	    	db.execSQL("update " + tableName + " set text=?, title=?, date=" + dateExpr + " where id=" + id, args);

        	db.close();
    	}
    }
    
    /**
     * Load data from given table stored in the database as ArrayList&lt;ArrayList&lt;String&gt;&gt; object 
     * @param tableName Name of the table to load
     * @return List of rows and columns of the given table
     * @throws SQLException Exception which may occur during database operation
     */
    private ArrayList<ArrayList<String>> dbToArray(String tableName) throws SQLException
    {
    	ArrayList<ArrayList<String>> allArray = new ArrayList<ArrayList<String>>();
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// Raw UTC dates and numeric ids come out here in the same order arrayToDb reads them. So
		// exporting and then importing the same data updates rows in place.
		Cursor c = db.query(tableName, new String[] {"id", "text", "title", "date"}, null, null, null, null, null);
		boolean hasRow = c.moveToFirst();
		while(hasRow)
    	{
    		ArrayList<String> each = new ArrayList<String>();
			each.add(String.valueOf(c.getInt(0)));
			each.add(c.getString(1));
			each.add(c.getString(2));
			each.add(c.getString(3));

    		allArray.add(each);
    		hasRow = c.moveToNext();
    	}
		c.close();
		db.close();
    	
    	return allArray;
    }
    
    /**
     * Save CSV formatted data in the given table
     * @param tableName Name of the table to save the data
     * @param csv Data in CSV format
     * @param separator Separator character between fields
     * @param hasHeader True if the first row is header
     * @throws SQLException Exception which may occur during database operation
     */
    void storeCsvToDb(String tableName, String csv, char separator, Boolean hasHeader) throws SQLException
    {
        ArrayList<ArrayList<String>> allArray = Tools.csvToArray(csv, separator, hasHeader);
        arrayToDb(tableName, allArray);
    }

    /**
     * Load data in the given table to CSV formatted string
     * @param tableName Name of the table to load the data from
     * @param separator Separator character between fields of CSV
     * @return Data from the table in CSV format
     * @throws SQLException Exception which may occur during database operation
     */
    String loadCsvFromDb(String tableName, char separator) throws SQLException
    {
    	ArrayList<ArrayList<String>> allArray = dbToArray(tableName);
        return Tools.arrayToCsv(allArray, separator);
    }

}
