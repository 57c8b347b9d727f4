/*
 * Wraps one shared RegDatabase with static, synchronized methods that store, prune and read cached
 * sections and stories. Each method opens the database, does its work and closes the database
 * again in a finally block, so no connection is held between calls. Writes and reads run inside
 * anonymous SmudgeRetryObject subclasses: the body sets failed when an exception is caught, and
 * the method returns whatever doRetry hands back. The delete methods are not wrapped and let
 * exceptions propagate after rolling back. Because every public method is synchronized on the
 * class, calls from different threads run one at a time.
 */
package nz.co.valdavio.regionals.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.util.SmudgeRetryObject;

public class RegDatabaseHelper
{
	/**
	 * Created on first use with the first Context supplied. Later contexts are ignored.
	 */
	private static RegDatabase sharedDatabase = null;
	
	// Singleton access unless we had a more specialized DB.
	private static synchronized RegDatabase getSharedDatabase(Context ctx)
	{ 
		if(sharedDatabase == null)
		{
			sharedDatabase = new RegDatabase(ctx);
		}
		return sharedDatabase;
	}
	
	private static synchronized SQLiteDatabase openReadableDatabase(Context ctx)
	{
		SQLiteDatabase db = getSharedDatabase(ctx).getReadableDatabase();
		// Every open goes through here or through openWritableDatabase, so locking is switched on
		// before any statement runs.
		db.setLockingEnabled(true);
		
		return db;
	}

	private static synchronized SQLiteDatabase openWritableDatabase(Context ctx)
	{
		SQLiteDatabase db = getSharedDatabase(ctx).getWritableDatabase();
		db.setLockingEnabled(true);
		
		return db;
	}
	
	// RegDatabaseHelper Section Transactions
	public static synchronized void addSectionToDatabase(final Context ctx, final RegSection section)
	{
		// Only the transaction and failed flag are handled inside Retry; the return value is
		// always null.
		new SmudgeRetryObject<Void>(3, 25)
		{
			@Override
			public Void Retry()
			{
				SQLiteDatabase db = null;
				
			    try
			    {
			    	db = openWritableDatabase(ctx);
			    	
			    	db.beginTransaction();
					
			    	ContentValues values = section.getContentValues();
			    	
					// InsertHelper.replace issues INSERT OR REPLACE, so a section whose id already
					// exists replaces the stored row instead of failing on the primary key.
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, RegDatabase.SECTIONS_TABLE_NAME);
					
					ih.replace(values);
	
					ih.close();
					
					// Without this mark, endTransaction in the finally block rolls the write back.
					// An SQLException therefore leaves the table unchanged.
					db.setTransactionSuccessful();
			    }
			    catch(SQLException ex)
			    {
			    	ex.printStackTrace();
			    	failed = true;
			    }
			    finally
			    {
			    	if(db != null)
			    	{
			    		// The inTransaction check keeps endTransaction from being called when
			    		// beginTransaction never ran, for example when opening the database threw.
			    		if(db.isOpen() && db.inTransaction())
					    {
			    			db.endTransaction();
					    }
			    		db.close();
			    	}
			    }
			    
			    return null;
			}
		}.doRetry();
	}
	
	public static synchronized void addSectionsToDatabase(final Context ctx, final RegSection[] sections)
	{
		new SmudgeRetryObject<Void>(3, 25)
		{
			@Override
			public Void Retry()
			{
				SQLiteDatabase db = null;
				
			    try
			    {
			    	db = openWritableDatabase(ctx);
			    	
			    	// One transaction covers the whole array, so either every section is written
			    	// or, on an SQLException, none are. An empty array commits nothing.
			    	db.beginTransaction();
			    	
			    	for(RegSection s : sections)
					{
						ContentValues values = s.getContentValues();
				    	
						// A new InsertHelper is built and closed for each element. Duplicate ids
						// within the array end with the last one written.
						DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, RegDatabase.SECTIONS_TABLE_NAME);
						
						ih.replace(values);
		
						ih.close();
					}
					
					db.setTransactionSuccessful();
			    }
			    catch(SQLException ex)
			    {
			    	ex.printStackTrace();
			    	failed = true;
			    }
			    finally
			    {
			    	if(db != null)
			    	{
			    		if(db.isOpen() && db.inTransaction())
					    {
			    			db.endTransaction();
					    }
			    		db.close();
			    	}
			    }
			    
			    return null;
			}
		}.doRetry();
	}
	
	// RegDatabaseHelper Story Transactions
	public static synchronized void addStoryToDatabase(final Context ctx, final RegStory story)
	{
		new SmudgeRetryObject<Void>(3, 25)
		{
			@Override
			public Void Retry()
			{
				SQLiteDatabase db = null;
				
			    try
			    {
			    	db = openWritableDatabase(ctx);
			    	
			    	db.beginTransaction();
					
			    	ContentValues values = story.getContentValues();
			    	
					// Same replace-by-primary-key rule as for sections: a story with an existing
					// storyid overwrites the stored row, including its section link.
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, RegDatabase.STORIES_TABLE_NAME);
					
					ih.replace(values);
	
					ih.close();
					
					db.setTransactionSuccessful();
			    }
			    catch(SQLException ex)
			    {
			    	ex.printStackTrace();
			    	failed = true;
			    }
			    finally
			    {
			    	if(db != null)
			    	{
			    		if(db.isOpen() && db.inTransaction())
					    {
			    			db.endTransaction();
					    }
			    		db.close();
			    	}
			    }
			    
			    return null;
			}
		}.doRetry();
	}

	public static synchronized void addStoriesToDatabase(final Context ctx, final ArrayList<RegStory> newStories)
	{
		new SmudgeRetryObject<Void>(3, 25)
		{
			@Override
			public Void Retry()
			{
				SQLiteDatabase db = null;
				
			    try
			    {
			    	db = openWritableDatabase(ctx);
			    	
			    	// All stories share one transaction, so a failure part-way leaves none of the
			    	// list saved.
			    	db.beginTransaction();
					
					for(RegStory s : newStories)
					{
						ContentValues values = s.getContentValues();
				    	
						DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, RegDatabase.STORIES_TABLE_NAME);
						
						ih.replace(values);
		
						ih.close();
					}
					
					db.setTransactionSuccessful();
				}
			    catch(SQLException ex)
			    {
			    	ex.printStackTrace();
			    	failed = true;
			    }
			    finally
			    {
			    	if(db != null)
			    	{
			    		if(db.isOpen() && db.inTransaction())
					    {
			    			db.endTransaction();
					    }
			    		db.close();
			    	}
			    }
			    
			    return null;
			}
		}.doRetry();
	}
	
	/**
	 * Deletes every section whose id is missing from list, so the table ends up matching the given
	 * set of ids. Stories of removed sections are not touched here.
	 */
	public static synchronized void removeSectionsNotInList(final Context ctx, final ArrayList<RegSection> list)
	{
		// Placeholder list; the ids are bound as arguments
		String value = "(";
		ArrayList<String> args = new ArrayList<String>();
		boolean firstRun = true;
		for(RegSection s : list)
		{
			value = value + (firstRun ? "?" : ", ?");
			args.add(String.valueOf(s.id));
			firstRun = false;
		}
		// For three sections the clause becomes "sectionid NOT IN (?, ?, ?);" with their ids as
		// the three arguments. For an empty list it becomes "()", which SQLite accepts as an empty
		// set, so every section would be deleted.
		value = value + ");"; 

		// Not wrapped in a retry: if delete throws, the finally block rolls back and closes, and
		// the exception reaches the caller.
		SQLiteDatabase db = openWritableDatabase(ctx);
		
		db.beginTransaction();
		try
		{
			db.delete(RegDatabase.SECTIONS_TABLE_NAME, RegDatabase.SECTION_ID + " NOT IN " + value, args.toArray(new String[args.size()]));
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}

	public static synchronized void removeStoriesForSection(final Context ctx, final RegSection section)
	{
		SQLiteDatabase db = openWritableDatabase(ctx);
		
		db.beginTransaction();
		try
		{
			// Removes every story whose section link equals this section's id, as text.
			db.delete(RegDatabase.STORIES_TABLE_NAME, RegDatabase.STORY_SECTION_ID + " = ?", new String[] { String.valueOf(section.id) });
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Keeps only the listed stories for one section and deletes the rest of that section's
	 * stories; other sections' stories are untouched.
	 */
	public static synchronized void removeStoriesNotInListForSection(final Context ctx, final ArrayList<RegStory> list, final RegSection section)
	{
		// Placeholder list; the section id comes first, then the story ids
		String value = "(";
		ArrayList<String> args = new ArrayList<String>();
		// Example: section "5" with stories "a" and "b" gives "storysectionid = ? AND storyid NOT
		// IN (?, ?)" and arguments ["5", "a", "b"].
		args.add(String.valueOf(section.id));
		boolean firstRun = true;
		for(RegStory s : list)
		{
			value = value + (firstRun ? "?" : ", ?");
			args.add(String.valueOf(s.id));
			firstRun = false;
		}
		value = value + ")"; 

		SQLiteDatabase db = openWritableDatabase(ctx);
		
		db.beginTransaction();
		try
		{
			db.delete(RegDatabase.STORIES_TABLE_NAME, RegDatabase.STORY_SECTION_ID + " = ? AND " + RegDatabase.STORY_ID + " NOT IN " + value, args.toArray(new String[args.size()]));
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
	
	// RegDatabaseHelper Bulk Retrievals 
	public static synchronized ArrayList<RegSection> retrieveAllSections(final Context ctx)
	{
		ArrayList<RegSection> sections = new SmudgeRetryObject<ArrayList<RegSection>>(3, 25)
		{
			@Override
			public ArrayList<RegSection> Retry()
			{
				// The list is created inside try, so on a repeated attempt each Retry call starts
				// from a fresh list.
				ArrayList<RegSection> sections = null; 
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try
				{
					sections = new ArrayList<RegSection>();
					
					db = openReadableDatabase(ctx);
	
					// Rows come back ordered by sectionindex ascending, which is the order of the
					// returned list.
					cursor = db.query(RegDatabase.SECTIONS_TABLE_NAME, null, null, null, null, null, RegDatabase.SECTION_INDEX);

					int numEntries = cursor.getCount();

					cursor.moveToFirst();

					// Iterates by the count taken up front; moveToFirst on an empty cursor is
					// harmless because the loop body never runs.
					for(int i = 0; i < numEntries; i++)
					{
						RegSection section = RegSection.createSectionFromCursorQuery(cursor);
						sections.add(section);
						cursor.moveToNext();
					}
				}
				catch(Exception ex)
				{
					// A failure part-way leaves the rows read so far in the list being returned.
					failed = true;
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					if(db != null)
					{
						db.close();
					}
				}
				
			    return sections;
			}
		}.doRetry();
		
		return sections;
	}

	public static synchronized ArrayList<RegStory> retrieveAllStoriesForSection(final Context ctx, final RegSection section)
	{
		ArrayList<RegStory> stories = new SmudgeRetryObject<ArrayList<RegStory>>(3, 25) 
		{
			@Override
			public ArrayList<RegStory> Retry()
			{
				ArrayList<RegStory> stories = new ArrayList<RegStory>();
				Cursor cursor = null;
				SQLiteDatabase db = null;
				try
				{
					db = openReadableDatabase(ctx);
					
					String whereClause = RegDatabase.STORY_SECTION_ID + " = ?";
					
					cursor = db.query(RegDatabase.STORIES_TABLE_NAME, null, whereClause, new String[] { String.valueOf(section.id) }, null, null, RegDatabase.STORY_INDEX);

					int numEntries = cursor.getCount();

					cursor.moveToFirst();

					for(int i = 0; i < numEntries; i++)
					{
						RegStory story = RegStory.createStoryFromCursorQuery(cursor);
						stories.add(story);
						
						cursor.moveToNext();
					}
				}
				catch(Exception ex)
				{
					failed = true;
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					if(db != null)
					{
						db.close();
					}
				}
				
			    return stories;
			}
		}.doRetry();
		
		// Guards against doRetry yielding null, so callers always get a list, possibly empty.
		if(stories == null)
		{
			stories = new ArrayList<RegStory>();
		}
		
		return stories;
	}

	// RegDatabaseHelper Single Retrieval Transactions
	public static synchronized RegSection retrieveSectionForId(final Context ctx, final String id)
	{
		// Returns null when no row has this id, as numEntries is then 0 and section is never set.
		RegSection section = new SmudgeRetryObject<RegSection>(3, 25)
		{
			@Override
			public RegSection Retry()
			{
				RegSection section = null;
				Cursor cursor = null;
				SQLiteDatabase db = null; 
				try
				{
					db = openReadableDatabase(ctx);
					
					String sql = "SELECT * FROM " + RegDatabase.SECTIONS_TABLE_NAME + " s WHERE s." + RegDatabase.SECTION_ID + " = ?;"; 

					// String.valueOf turns a null id into the text "null", which is then matched
					// like any other id.
					cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });

					int numEntries = cursor.getCount();
					
					cursor.moveToFirst();
					
					// The id is the primary key, so at most one row can match and only the first
					// is read.
					if(numEntries > 0)
					{
						section = RegSection.createSectionFromCursorQuery(cursor);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					failed = true;
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					if(db != null)
					{
						db.close();
					}
				}
			    return section;
			}
		}.doRetry();
		
		return section;
	}

	public static synchronized RegStory retrieveStoryForId(final Context ctx, final String id)
	{
		// Same lookup as retrieveSectionForId but against the stories table. It returns null when
		// storyid has no match.
		RegStory story = new SmudgeRetryObject<RegStory>(3, 25)
		{
			@Override
			public RegStory Retry()
			{
				RegStory story = null;
				Cursor cursor = null;
				SQLiteDatabase db = null; 
				try
				{
					db = openReadableDatabase(ctx);
					
					String sql = "SELECT * FROM " + RegDatabase.STORIES_TABLE_NAME + " s WHERE s." + RegDatabase.STORY_ID + " = ?;"; 

					cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });

					int numEntries = cursor.getCount();

					cursor.moveToFirst();

					if(numEntries > 0)
					{
						story = RegStory.createStoryFromCursorQuery(cursor);
					}
				}
				catch(Exception ex)
				{
					failed = true;
				}
				finally
				{
					if(cursor != null)
					{
						cursor.close();
					}
					if(db != null)
					{
						db.close();
					}
				}
			    return story;
			}
		}.doRetry();
		
		return story;
	}

}
