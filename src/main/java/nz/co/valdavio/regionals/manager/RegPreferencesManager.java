/*
 * Reads and writes app settings held in one private SharedPreferences file named by REG_PREFS. The
 * file holds last-modified strings for the section list, each image and each section's stories,
 * plus an authentication token and its expiry, a first-load flag and per-section last-updated
 * times. Keys for images and sections are built by appending the image URL or section id to a
 * fixed prefix, so each item gets its own entry. The string savers skip null or empty values, so
 * they never erase a stored value, while the long and boolean savers always write. Every write
 * uses commit, and its result is ignored.
 */
package nz.co.valdavio.regionals.manager;

import android.content.Context;
import android.content.SharedPreferences;

import nz.co.valdavio.regionals.data.model.RegSection;

public class RegPreferencesManager {
    
    // sections
    public static final String REG_PREFS = "regional_preferences";
    public static final String REG_PREFS_SECTIONS_LAST_MODIFIED = "regional_preferences_sections_last_modified";
    /**
     * Prefix only; the image URL is appended to form each key.
     */
    public static final String REG_PREFS_IMAGE_LAST_MODIFIED = "regional_preferences_image_last_modified";
    /**
     * Prefix joined with a section id, so section 42 gives the key
     * regional_preferences_news_last_modified42.
     */
    public static final String REG_PREFS_NEWS_LAST_MODIFIED = "regional_preferences_news_last_modified";
    
    // first-load for tracking
    public static final String REG_PREFS_FIRST_LOAD = "regional_preferences_first_load";
    
    // token
    public static final String REG_PREFS_TOKEN = "regional_preferences_authentication_token";
    /**
     * Stored as a long; retrieveTokenExpiryDate returns -1 when nothing has been saved.
     */
    public static final String REG_PREFS_TOKEN_EXPIRY_DATE = "regional_preferences_authentication_token_date";
    
    // last-updated
    public static final String REG_PREFS_LAST_UPDATED = "regional_preferences_lastupdatedforsection";
    
    //
    // last modified
    //
    
    // sections
    public static String retrieveSectionsLastModified(Context context) {
        String lastModified;
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);

        // Null means nothing was saved, since null is the default here.
        lastModified = settings.getString(REG_PREFS_SECTIONS_LAST_MODIFIED, null);

        return lastModified;
    }

    public static void saveSectionsLastModified(String last_modified, Context context) {
        // A null or empty value leaves any stored value untouched rather than overwriting it.
        if (last_modified != null && last_modified.length() != 0) {
            SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(REG_PREFS_SECTIONS_LAST_MODIFIED, last_modified);
            // commit writes synchronously; its boolean result is dropped, so a failed write is not
            // reported.
            edit.commit();
        }
    }
    
    // lastmodified for images
    public static String retrieveLastModifiedForImage(String imageUrl, Context context) {
        String lastModified;
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);

        // The whole URL is the key suffix, so URLs that differ in any character, query strings
        // included, get separate entries.
        lastModified = settings.getString(REG_PREFS_IMAGE_LAST_MODIFIED + imageUrl, null);

        return lastModified;
    }
    
    public static void saveLastModifiedForImage(String imageUrl, String last_modified, Context context) {
        if (last_modified != null && last_modified.length() != 0) {
            SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(REG_PREFS_IMAGE_LAST_MODIFIED + imageUrl, last_modified);
            edit.commit();
        }
    }
    
    // stories
    public static String retrieveStoriesLastModifiedForSection(RegSection section, Context context) {
        String lastModified;
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);

        // section must be non-null because its id is read directly to build the key.
        lastModified = settings.getString(REG_PREFS_NEWS_LAST_MODIFIED + section.id, null);

        return lastModified;
    }
    
    public static void saveStoriesLastModifiedForSection(RegSection section, String last_modified, Context context) {
        if (last_modified != null && last_modified.length() != 0) {
            SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(REG_PREFS_NEWS_LAST_MODIFIED + section.id, last_modified);
            edit.commit();
        }
    }
    
    //
    // token
    //
    public static String retrieveToken(Context context) {
        String token;
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);

        token = settings.getString(REG_PREFS_TOKEN, null);

        return token;
    }
    
    public static void saveToken(String token, Context context) {
        // don't bother saving if we have no token
        if (token != null && token.length() != 0) {
            SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(REG_PREFS_TOKEN, token);
            edit.commit();
        }
    }
    
    public static long retrieveTokenExpiryDate(Context context) {
        long expiredDate;
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);

        // -1 comes back when no expiry has been saved, so callers can tell that case apart from a
        // stored value, unless -1 itself was saved.
        expiredDate = settings.getLong(REG_PREFS_TOKEN_EXPIRY_DATE, -1);

        return expiredDate;
    }
    
    /**
     * Unlike the string savers, this writes any value, including -1 or 0.
     */
    public static void saveTokenExpiryDate(long expiredDate, Context context) {
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(REG_PREFS_TOKEN_EXPIRY_DATE, expiredDate);
        edit.commit();
    }
    
    //
    // determine-first-load
    //
    public static boolean isFirstLoad(Context context) {
        boolean firstLoad;
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);

        // Defaults to true, so a first load is reported until setIsFirstLoad stores false.
        firstLoad = settings.getBoolean(REG_PREFS_FIRST_LOAD, true);

        return firstLoad;
    }
    
    public static void setIsFirstLoad(Context context, boolean firstLoad) {
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(REG_PREFS_FIRST_LOAD, firstLoad);
        edit.commit();
    }
    
    //
    // last updated
    //
    public static long retrieveLastUpdatedForSection(Context context, RegSection section) {
        long lastUpdated;
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);

        // Returns -1 for a section never saved; sections with equal ids share one entry because
        // the key uses only section.id.
        lastUpdated = settings.getLong(REG_PREFS_LAST_UPDATED + section.id, -1);

        return lastUpdated;
    }

    /**
     * Argument order differs from the string savers, with context first and section last.
     */
    public static void saveLastUpdatedForSection(Context context, long lastUpdated, RegSection section) {
        SharedPreferences settings = context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putLong(REG_PREFS_LAST_UPDATED + section.id, lastUpdated);
        edit.commit();
    }    
}
