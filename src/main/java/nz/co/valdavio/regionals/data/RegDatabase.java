/*
 * Defines the on-device SQLite schema of two cache tables, one for sections and one for stories,
 * and builds them through the SQLiteOpenHelper callbacks. The public column-name constants let
 * other code build queries and ContentValues against the same names. onCreate builds both tables
 * the first time the file is opened. onUpgrade runs only when DATABASE_VERSION is higher than the
 * version stored in the file; it rebuilds both tables empty and clears the app's preference file.
 */
package nz.co.valdavio.regionals.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nz.co.valdavio.regionals.manager.RegPreferencesManager;

public class RegDatabase extends SQLiteOpenHelper
{
	/**
	 * Table names are shared with RegDatabaseHelper, which passes them to InsertHelper, delete and
	 * query.
	 */
	public static final String SECTIONS_TABLE_NAME = "Sections";
	public static final String STORIES_TABLE_NAME = "Stories";

	/**
	 * Both id columns are TEXT primary keys, so ids are compared as strings and a replace with an
	 * existing id overwrites that row.
	 */
	public static final String SECTION_ID = "sectionid";
	public static final String STORY_ID = "storyid";
	
	public static final String SECTION_NAME = "sectiontitle";
	public static final String SECTION_INDEX = "sectionindex";
	public static final String SECTION_URL = "sectionurl";
	/**
	 * Links a story to its section's id. No foreign key is declared, so deleting a section leaves
	 * its stories in place until they are removed separately.
	 */
	public static final String STORY_SECTION_ID = "storysectionid";
	public static final String STORY_STRAP_IMAGE_ID = "storystrapimageid";
	public static final String STORY_INDEX = "storyindex";
	public static final String SECTION_IMAGE_URL = "sectionimageurl";
	public static final String SECTION_CONTENT_TYPE = "sectioncontenttype";
	public static final String SECTION_IMAGE_URL2X = "sectionimageurl2X";
	public static final String SECTION_AD_CATEGORY = "sectionadcategory";
	public static final String SECTION_AD_ZONE = "sectionadzone";
	public static final String SECTION_COLOR1 = "sectioncolor1";
	public static final String SECTION_COLOR2 = "sectioncolor2";
	public static final String STORY_IMAGE_COUNT = "storyimagecount";
	public static final String STORY_SLUGLINE = "storyslugline";
	public static final String STORY_AUTHOR = "storyauthor";
	public static final String STORY_HEADLINE = "storyheadline";
	public static final String STORY_SOURCE = "storysource";
	public static final String STORY_DETAIL_LINK = "storydetaillink";
	public static final String STORY_IMAGE_LINK = "storyimagelink";
	public static final String STORY_IMAGE_NAME = "storyimagename";
	public static final String STORY_MAIN_STORY_BODY = "storymainstorybody";
	
	private static final String STORIES_TABLE_DESTROY = "DROP TABLE IF EXISTS " + STORIES_TABLE_NAME + ";";
	private static final String SECTIONS_TABLE_DESTROY = "DROP TABLE IF EXISTS " + SECTIONS_TABLE_NAME + ";";
	private static final String STORIES_TABLE_CREATE =
			"CREATE TABLE " + STORIES_TABLE_NAME + " (" +
			STORY_ID + " TEXT PRIMARY KEY, " +
			STORY_SECTION_ID + " TEXT, " +
			STORY_STRAP_IMAGE_ID + " TEXT, " +
			STORY_INDEX + " INTEGER, " +
			STORY_IMAGE_COUNT + " INTEGER, " +
			STORY_SLUGLINE + " TEXT, " +
			STORY_AUTHOR + " TEXT, " +
			STORY_HEADLINE + " TEXT, " +
			STORY_SOURCE + " TEXT, " +
			STORY_DETAIL_LINK + " TEXT, " +
			STORY_IMAGE_LINK + " TEXT, " +
			STORY_IMAGE_NAME + " TEXT, " +
			STORY_MAIN_STORY_BODY + " TEXT" +
			");";
	
	private static final String SECTIONS_TABLE_CREATE =
			"CREATE TABLE " + SECTIONS_TABLE_NAME + " (" +
			SECTION_ID + " TEXT PRIMARY KEY, " +
			SECTION_NAME + " TEXT, " +
			SECTION_INDEX + " INTEGER, " +
			SECTION_URL + " TEXT, " +
			SECTION_IMAGE_URL + " TEXT, " +
			SECTION_CONTENT_TYPE + " TEXT, " +
			SECTION_IMAGE_URL2X + " TEXT, " +
			SECTION_AD_CATEGORY + " TEXT, " +
			SECTION_AD_ZONE + " TEXT, " +
			SECTION_COLOR1 + " INTEGER, " +
			SECTION_COLOR2 + " INTEGER" +
			");";
	
     // TODO Untowards behaviour in the event that version is accidentally left at 1 in the face of significant DB structure/naming changes (column DNE)
	private static final String DATABASE_NAME = "Regionals Database";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file. Only a higher
	 * value here triggers onUpgrade, which discards every cached row.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Kept only so onUpgrade can reach the shared preferences. It stays null if the caller passed
	 * null.
	 */
	private Context mContext = null;
	
	public RegDatabase(Context context)
	{
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	db.execSQL(SECTIONS_TABLE_CREATE);
        db.execSQL(STORIES_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old_version, int new_version)
    {
    	// Both tables are dropped before either is created, and IF EXISTS keeps the drop from
    	// failing when a table is absent.
    	db.execSQL(SECTIONS_TABLE_DESTROY);
        db.execSQL(STORIES_TABLE_DESTROY);
        
    	db.execSQL(SECTIONS_TABLE_CREATE);
        db.execSQL(STORIES_TABLE_CREATE);
        
        // Clearing the preferences keeps header and menu state from pointing at rows the rebuild
        // just discarded.
        if(mContext != null)
        {
        	// just in case, we don't want old header/menu data on a relaunch and the database is recreated.
        	SharedPreferences prefs = mContext.getSharedPreferences(RegPreferencesManager.REG_PREFS, Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = prefs.edit();
        	edit.clear();
        	// commit writes synchronously, so the preferences are already empty when onUpgrade
        	// returns.
        	edit.commit();
        }
    }

}
