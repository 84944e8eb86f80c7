/*
 * Keeps one shared SQLiteOpenHelper for the MemoDb.db database, along with the create statements
 * for three tables that share one schema. getInstance builds the helper on the first call and
 * hands back that same object afterwards; onCreate runs the three statements when the database
 * file is first made.
 */
package me.galnelia.users.watanaby.clipboardfromto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Singleton instance of SQLiteOpenHelper
 */
public class MemoDbOpenHelper extends SQLiteOpenHelper
{
	
	/**
	 * Each table has an autoincrement id, a required text, an optional title and a date that
	 * defaults to the UTC insert time; IF NOT EXISTS lets these statements run again on an
	 * existing database.
	 */
	static final String createFavoritesTable = "create table IF NOT EXISTS favorites( id integer primary key autoincrement, text TEXT not null, title TEXT, date DATETIME DEFAULT CURRENT_TIMESTAMP);";
	static final String createHistoryTable = "create table IF NOT EXISTS history ( id integer primary key autoincrement, text TEXT not null, title TEXT, date DATETIME DEFAULT CURRENT_TIMESTAMP);";
	static final String createScriptsTable = "create table IF NOT EXISTS scripts ( id integer primary key autoincrement, text TEXT not null, title TEXT, date DATETIME DEFAULT CURRENT_TIMESTAMP);";

	private static String DB_NAME = "MemoDb.db";
	private static int DB_VERSION = 1;
	private Context mContext;
	private static MemoDbOpenHelper mInstance;

	public static MemoDbOpenHelper getInstance(Context context)
	{
		if(mInstance == null)
			mInstance = new MemoDbOpenHelper(context.getApplicationContext());
		return mInstance;
	}

	/**
	 * Constructor should be private to prevent direct instantiation.
	 * make call to static method "getInstance()" instead
	 */
	private MemoDbOpenHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(createFavoritesTable);
		db.execSQL(createHistoryTable);
		db.execSQL(createScriptsTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

}
