package nz.co.valdavio.regionals.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import nz.co.valdavio.regionals.R;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SmudgeAndroidHelper. Contains useful methods for Android.
 */
public class SmudgeAndroidHelper
{
	public static int FORMAT_CODE_39 = 0;
	public static int FORMAT_CODE_128 = 1;
	public static int FORMAT_CODE_QR = 2;
	
	/**
	 * Array to array list.
	 *
	 * @param array the array
	 * @return the array list
	 */
	public static ArrayList<?> arrayToArrayList(Object[] array)
	{
		ArrayList<Object> returnArrayList = new ArrayList<Object>();
		for (int i = 0; i < array.length; i++)
		{
			returnArrayList.add(array[i]);
		}
		return returnArrayList;
	}
	
	/**
	 * Delete folder.
	 *
	 * @param folder the folder
	 */
	public static void deleteFolder(File folder) {
	    File[] files = folder.listFiles();
	    if(files!=null) { //null if folder is not a directory or could not be read
	        for(File f: files) {
	            if(f.isDirectory()) {
	                // Contents are deleted depth-first because a directory can only be deleted
	                // once it is empty. Failed deletes are ignored.
	                deleteFolder(f);
	            } else {
	                f.delete();
	            }
	        }
	    }
	    folder.delete();
	}
	
	/**
	 * Scale down bitmap.
	 *
	 * @param sourceBitmap the source bitmap
	 * @param maxHeight the max height
	 * @param maxWidth the max width
	 * @param context the context
	 * @return the bitmap
	 */
	public static Bitmap scaleDownBitmap(Bitmap sourceBitmap, int maxHeight, int maxWidth, Context context){
		int bHeight = sourceBitmap.getHeight();
		int bWidth = sourceBitmap.getWidth();
		if(bHeight > maxHeight){
			int newBHeight = maxHeight;
			// The height cap is applied first. The width check below then compares against the
			// already-reduced width, so both limits hold and the aspect ratio is kept. Example:
			// width 1000, height 500, max 400 high and 300 wide gives 800x400, then 300x150. Sizes
			// are truncated and never enlarged.
			int newBWidth = (int) ((double) (newBHeight * bWidth) / bHeight); 
			bWidth = newBWidth;
			bHeight = newBHeight;
		}
		if(bWidth > maxWidth){
			int newBWidth = maxWidth;
			int newBHeight = (int) ((double) (newBWidth * bHeight) / bWidth); 
			bWidth = newBWidth;
			bHeight = newBHeight;
		}
		Bitmap newBitmap = Bitmap.createScaledBitmap(sourceBitmap, bWidth, bHeight, true);
		return newBitmap;
	}

	/**
	 * Rotates a bitmap.
	 * 
	 * @param sourceBitmap		The bitmap to rotate.
	 * @param rotationAngle		The rotation angle.
	 * @param context			The context.
     * @return The rotated Bitmap.
     */
	public static Bitmap RotateBitmap(Bitmap sourceBitmap, float rotationAngle, Context context){
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngle);
		Bitmap newBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
		return newBitmap;
	}

	/**
	 * Capitalises the first character of each space separated word and lowercases the rest.
	 * Each word in the result is followed by a space.
	 *
	 * @param string the string
	 * @return the string
	 */
	public static final String asUpperCaseFirstChar(final String string) {
		if((string == null) || (string.length() == 0))
		{
			return string;
		}
		
		String result = "";
		String[] words = string.split(" ");
		for(String word : words)
		{
			// The space is appended before charAt(0), so an empty word from repeated spaces still
			// has a first character and becomes a single space. The result always ends in a space:
			// "hELLO wORLD" gives "Hello World ".
			String lowerCaseWord = word.toLowerCase() + " ";
			result += Character.toUpperCase(lowerCaseWord.charAt(0)) + lowerCaseWord.substring(1);
		}
		return result;
	}

	/**
	 * Returns true if the object can be parsed to an integer.
	 *
	 * @param object the object to check.
	 * @return true, if the object can be parsed to an integer.
	 */
	public static boolean canParseToInteger(Object object)
	{
		boolean returnValue = false;
		// Only an object whose class is exactly String can pass; an Integer returns false. The
		// object must not be null. Text outside the int range returns false.
		if(object.getClass().equals(String.class))
		{
			String objectAsString = (String)object;
			try
			{
				Integer.parseInt(objectAsString);
				returnValue = true;
			}
			catch(Exception exception)
			{
			}
			
		}
		return returnValue;
	}
	
	/**
	 * Change a set of characters in a target string.
	 *
	 * @param targetString the string to change
	 * @param characterSet a string containing characters to search for
	 * @param targetCharactersToReplaceWith: the replacement characters
	 * @return the string
	 */
	public static String changeCharactersInSetToString(String targetString, String characterSet, String targetCharactersToReplaceWith)
	{
		//check for nulls
		if(characterSet == null || targetString == null || targetCharactersToReplaceWith == null)
		{
			return targetString; 
		}
		
		//replace 
		for(int i = 0; i < characterSet.length(); i++)
		{
			String character = characterSet.substring(i, i + 1);
			// Set characters are replaced one after another over the whole string. A replacement
			// that contains a later set character is replaced again: with set "ab" and replacement
			// "bb", "a" becomes "bb" and then "bbbb".
			targetString = targetString.replace(character, targetCharactersToReplaceWith);
		}
		return targetString;
	}
	
	/**
	 * Change a set of characters in a target string.
	 *
	 * @param targetString the string to change
	 * @param characterSet a string containing characters to keep
	 * @param targetCharactersToReplaceWith: the replacement characters
	 * @return the string
	 */
	public static String changeCharactersNotInSetToString(String targetString, String characterSet, String targetCharactersToReplaceWith)
	{
		//check for nulls
		if(characterSet == null || targetString == null || targetCharactersToReplaceWith == null)
		{
			return targetString;
		}
		
		//replace 
		for(int i = 0; i < targetString.length(); i++)
		{
			String character = targetString.substring(i, i + 1);
			if(!characterSet.contains(character))
			{
				// The character at i is replaced in place and i steps past the replacement, which is
				// not checked again. The loop bound re-reads the length on each pass because
				// targetString changes inside the loop.
				targetString = targetString.substring(0, i) + targetCharactersToReplaceWith + targetString.substring(i + 1);
				i += targetCharactersToReplaceWith.length() - 1;
			}
		}
		return targetString;
	}
	
	/**
	 * Check if string contains any characters from the provided string.
	 *
	 * @param targetString the string to check
	 * @param characterSet a string containing characters to check
	 */
	public static boolean checkIfStringContainsCharactersFromString(String targetString, String characterSet)
	{
		//check for nulls
		if(characterSet == null || targetString == null)
		{
			return false; 
		}
		
		//check 
		for(int i = 0; i < characterSet.length(); i++)
		{
			String character = characterSet.substring(i, i + 1);
			if(targetString.contains(character))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the number of times substring occurs the string.
	 *
	 * @param string the string to check
	 * @param substring the substring to check for its number of occurrences
	 * @return count of occurrences
	 */
	public static int countOccurrencesOfString(String string, String substring)
	{
		int count = 0;
		
		if(string == null || substring == null)
		{
			return count;
		}
		
		// The limit -1 keeps trailing empty pieces, so a match at the very end is counted. "a,b,"
		// split on "," gives three pieces, so the count is 2; without -1 it would be 1.
		// Pattern.quote makes the substring literal.
		count = (string.split(Pattern.quote(substring), -1).length - 1);
		
		return count;
	}
	
	/**
	 * Creates path if not exist.
	 *
	 * @param path the path in the format (folder1/folder2/myfolder/filename.txt)
	 */
	public static void createPathIfNotExist(String path)
	{
		int lastSlashIndex = path.lastIndexOf("/");
		// The path must contain "/": everything after the last slash is taken as a file name and
		// is not created. "a/b/c.txt" creates "a/b".
		String directoryPath = path.substring(0, lastSlashIndex);
		File file = new File(directoryPath);
		file.mkdirs();
	}
	
	/**
	 * Returns degrees as a double of one point relative to another.
	 *
	 * @param firstPoint the first point
	 * @param secondPoint the second point
	 * @return the degrees
	 */
	public static double degreesForPointAroundPoint(Point firstPoint, Point secondPoint)
	{
		double degrees;
		double radians = radiansForPointAroundPoint(firstPoint, secondPoint);
		
		degrees = Math.toDegrees(radians);
		
		return degrees;
	}
	
	/**
	 * Disable all children of a view.
	 *
	 * @param parentView the parent view whose children we're disabling
	 */
	public static void disableChildrenOfParent(ViewGroup parentView)
	{
		int childCount = parentView.getChildCount();
		for(int i = 0; i < childCount; i++)
		{
			View childView = parentView.getChildAt(i);				
			childView.setEnabled(false);		
		}
	}
	
	/**
	 * Returns distance between GPS points in Km.
	 *
	 * @param lat1 latitude of the first location
	 * @param lon1 longitude of the first location
	 * @param lat2 latitude of the second location
	 * @param lon2 longitude of the second location
	 * @return distance in km (double)
	 */
	public static final double distanceInKilometersBetweenPoints(double lat1, double lon1, double lat2, double lon2)
	{
		double R = 6371; // Radius of the earth in km
		double dLat = Math.toRadians(lat2-lat1);
		double dLon = Math.toRadians(lon2-lon1); 
		double a = 
				Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.sin(dLon/2) * Math.sin(dLon/2) * 
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)); 
		// Haversine great-circle distance on a sphere of radius R. One degree of latitude gives
		// 6371 * π / 180, about 111.19 km.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		double d = R * c; // Distance in km
		return d;
	}
	
	/**
	 * Check if a file exists.
	 *
	 * @param filename the filename in the format (folder1/folder2/myfolder/filename.txt)
	 * @return true if the file exists
	 */
	public static boolean doesFileExist(String filename)
	{
	    File file = new File(filename);
	    return file.exists();
	}
	
	/**
	 * Get a value in pixels from a value in dp.
	 *
	 * @param activity the activity
	 * @param pixels the dp value to convert
	 * @return the pixel value as integer
	 */
	public static int dpToPixels(Activity activity, int pixels)
	{
		final float scale = activity.getResources().getDisplayMetrics().density;
		// Rounds up. 3 dp at density 1.5 is 4.5, which becomes 5 pixels.
		int dp = (int) Math.ceil((pixels * scale));
		return dp;
	}
	
	/**
	 * Enable all children of a view.
	 *
	 * @param parentView the parent view whose children we're enabling
	 */
	public static void enableChildrenOfParent(ViewGroup parentView)
	{
		int childCount = parentView.getChildCount();
		for(int i = 0; i < childCount; i++)
		{
			View childView = parentView.getChildAt(i);				
			childView.setEnabled(true);		
		}
	}
	
	/**
	 * Encrypts and Decrypts strings by inverting the bits.
	 *
	 * @param dataToEncryptOrDecrypt the data to encrypt or decrypt as a string
	 * @return the byte[]
	 */
	public static byte[] EncryptOrDecrypt(String dataToEncryptOrDecrypt)
	{
		byte[] bytes = dataToEncryptOrDecrypt.getBytes();
		
		for(int i = 0; i < bytes.length; i++)
		{
			// XOR with 0xFF flips all eight bits, so applying it twice to the same bytes restores
			// them: 0x41 becomes 0xBE and back. The bytes come from the platform default charset.
			bytes[i] = (byte) (bytes[i] ^ 0xFF);
		}
		
		return bytes;
	}
	
	/**
	 * Attempt to fix an obfuscated string that was bumped up by 1 value in its ASCII characters.
	 *
	 * @param obfuscatedString the obscured string
	 * @return the string
	 */
	public static String fixObfuscatedString(String obfuscatedString)
	{
		String deobscuredString = "";
		int length = obfuscatedString.length();
		for(int i = 0; i < length; i++)
		{
			String character = obfuscatedString.substring(i, i + 1);
			char charArray[] = character.toCharArray();
			int ascii = charArray[0];
			int ascii2 = ascii - 1;
			char obsfuscatedChar = (char)ascii2;
			deobscuredString += obsfuscatedChar;
		}
		
		return deobscuredString;
	}
	
	/**
	 * Returns the application directory.
	 *
	 * @param context the context
	 * @return the app directory, with trailing slash
	 */
	public static String getAppdir(Context context)
	{
		PackageManager m = context.getPackageManager();
		String s = context.getPackageName();
		PackageInfo p = null;
		try {
		    p = m.getPackageInfo(s, 0);
		} catch (NameNotFoundException e) {
		    e.printStackTrace();
		}
		String appdir = null;
		if(p != null)
		{
			appdir = p.applicationInfo.dataDir;			
		}
		// The trailing slash lets callers append a file name directly.
		if(!appdir.endsWith("/"))
		{
			appdir += "/";
		}
		return appdir;
	}
	
	/**
	 * Returns the application verion.
	 *
	 * @param context the context
	 * @return the app version
	 */
	public static String getAppVersion(Context context)
	{
		String versionName = "";
		try 
		{
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    versionName = pInfo.versionName;
		} 
		catch (NameNotFoundException e1) 
		{
		}
		return versionName;
	}

	/**
	 * Gets the day suffix.
	 *
	 * @param n the number to  get the suffix for (example 1-31)
	 * @return the day suffix (example: if day int 12 returns th).
	 */
	public static String getDayOfMonthSuffix(final int n) 
	{
	    if (n < 1 || n > 31) 
	    {
	        throw new IllegalArgumentException("illegal day of month: " + n);
	    }
	    // 11, 12 and 13 end in 1 to 3 but take "th", so they are tested before the last digit: 12
	    // gives "th", 22 gives "nd", 21 gives "st".
	    if (n >= 11 && n <= 13) 
	    {
	        return "th";
	    }
	    switch (n % 10) 
	    {
			    // @formatter:off
			    case 1:  return "st";
			    case 2:  return "nd";
			    case 3:  return "rd";
			    default: return "th";
			    // @formatter:on
	    }
	}
	
	/**
	 * Gets the device identifier. On a device with unique ID's this is the unique device Id.
	 * On other devices this could be blank.
	 *
	 * @param context the context
	 * @return the device identifier
	 */
	public static String getDeviceId(Context context)
	{
		String uniqueId = (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		return Strings.nullToEmpty(uniqueId);
	}
	
	/**
	 * Get device orientation.
	 *
	 * @param context the context
	 * @return The orientation of the device (int).
	 * @see android.view.Display
	 */
	public static int getDeviceOrientation(Context context)
	{
		WindowManager windowManager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay(); 
		return display.getOrientation();
	}
	
	/**
	 * Returns the filename from a URL.
	 *
	 * @param urlString the url to read the filename from 
	 * @return the filename from url
	 */
	public static String getFilenameFromUrl(String urlString)
	{
		String filename = null;
		if(urlString != null)
		{
			//remove trailing slash
			if(urlString.endsWith("/"))
			{
				urlString = urlString.substring(0, (urlString.length() - 1));
			}
			
			//filename has to be in a path
			int filePathIndex = urlString.lastIndexOf("/");
			if(filePathIndex != -1 && urlString.length() > filePathIndex + 1)
			{
				filename = urlString.substring(filePathIndex + 1);
			}
		}
		return filename;
	}
	
	/**
	 * Gets the index of the object in array that is closest in value to a value. Useful when searching arrays that are
	 * not sorted such as bearings.
	 *
	 * @param array The array to search
	 * @param value the given value to check for. 
	 * @return the index of the int in array that is closest to value
	 */
	public static int getIndexOfIntegerInArrayClosestToValue(ArrayList<Integer> array, int value)
	{
		int smallestDegreeDifference = Integer.MAX_VALUE;
		int index = 0;
		int iterator = 0;
		
		//loop through values and return smallest difference
		Iterator<Integer> arrayIterator = array.iterator();
		while(arrayIterator.hasNext())
		{
			Integer currentInt = arrayIterator.next();
			int currentValue = currentInt.intValue();
			// The difference is a plain absolute value with no wrap at 360. For value 5 and
			// entries [350, 20], index 1 wins (15) over index 0 (345). Ties keep the earlier index
			// because the test is strict. An empty list returns 0.
			int currentDegreeDifference = normaliseInt(value - currentValue);
			if(currentDegreeDifference < smallestDegreeDifference)
			{
				smallestDegreeDifference = currentDegreeDifference;
				index = iterator;
			}
			iterator++;
		}
		
		return index;
	}

	/**
	 * Returns a rectangle for the view containing margins
	 * from the left or right edge, and the top of
	 * bottom edge.
	 * @param activity The context.
	 * @param view The view to get margins for.
     * @return The view's margins as a Rect.
     */
	public static Rect getMarginsForView(Activity activity, View view)
	{
		Rect margins = new Rect();

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		Class<?> layoutParamsClass = layoutParams.getClass();
		// All three LayoutParams types carry the same margin fields. Order only matters for a
		// params class that extends more than one of them.
		if(RelativeLayout.LayoutParams.class.isAssignableFrom(layoutParamsClass))
		{
			RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams)layoutParams;
			margins.left = rLayoutParams.leftMargin;
			margins.right = rLayoutParams.rightMargin;
			margins.top = rLayoutParams.topMargin;
			margins.bottom = rLayoutParams.bottomMargin;
		}
		else if(LinearLayout.LayoutParams.class.isAssignableFrom(layoutParamsClass))
		{
			LinearLayout.LayoutParams lLayoutParams = (LinearLayout.LayoutParams)layoutParams;
			margins.left = lLayoutParams.leftMargin;
			margins.right = lLayoutParams.rightMargin;
			margins.top = lLayoutParams.topMargin;
			margins.bottom = lLayoutParams.bottomMargin;			
		}
		else if(FrameLayout.LayoutParams.class.isAssignableFrom(layoutParamsClass))
		{
			FrameLayout.LayoutParams lLayoutParams = (FrameLayout.LayoutParams)layoutParams;
			margins.left = lLayoutParams.leftMargin;
			margins.right = lLayoutParams.rightMargin;
			margins.top = lLayoutParams.topMargin;
			margins.bottom = lLayoutParams.bottomMargin;			
		}

		//convert pixels to dp
		margins = new Rect(pixelsToDp(activity, margins.left), pixelsToDp(activity, margins.top), pixelsToDp(activity, margins.right), pixelsToDp(activity, margins.bottom));
		
		return margins;
	}
	
	/**
	 * Returns the string for the p list with the key provided.
	 * <key>Camera Animation Duration</key>
	 * <string>1.5</string>
	 * Will return 1.5 if the key provided is "Camera Animation Duration"
	 *
	 * @param key the key to look for
	 * @param plistString the p list string
	 * @return the string for p list, i.e. "1.5 for key <key>Camera Animation Duration</key> <string>1.5</string>"
	 */
	public static String getPlistString(String key, String plistString)
	{
		String plainString = "<string>";
		int keyIndex = plistString.indexOf(key);
		// Takes the first "<string>" value after the first occurrence of key. The key must appear
		// before its value and must not occur earlier in the text, for example inside another key.
		int endStringIndex = plistString.indexOf("</string>", keyIndex);
		int startCharIndex = plistString.indexOf(plainString, keyIndex) + plainString.length();
		return plistString.substring(startCharIndex, endStringIndex);
	}
	
	/**
	 * Returns the int value of the resource required.
	 * @param resourceName The name of the resource.
     * @return The resource.
     */
	public static int getResourceForName(String resourceName)
	{
		// you can get the resource using reflection
		for (Field f : R.drawable.class.getFields())
		{
			String name = f.getName();
			if(name.equals(resourceName))
			{
				try 
				{
					// R.drawable fields are static, so no instance is needed. Names match exactly;
					// -1 is returned when none match.
					return f.getInt(null);
				} 
				catch (Exception e) 
				{
				}
			}                   
		}
		return -1;
	}
	
	/**
	 * Gets the device screen height.
	 *
	 * @param activity the activity
	 * @return the screen height
	 */
	public static int getScreenHeight(Activity activity)
	{
		return activity.getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Gets the screen orientation.
	 *
	 * @param context the context
	 * @return the screen orientation returns either Configuration. ORIENTATION_PORTRAIT or Configuration. ORIENTATION_LANDSCAPE
	 * @see android.content.res.Configuration
	 */
	public static int getScreenOrientation(Context context)
	{
		int orientation = context.getResources().getConfiguration().orientation;
		return orientation;
	}
	
	/**
	 * Gets the screen width.
	 *
	 * @param activity the activity to get the context from
	 * @return the screen width
	 */
	public static int getScreenWidth(Activity activity)
	{
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Gets a class for the top activity.
	 *
	 * @param context the context
	 * @return the class named by the top activity's component name
	 */
	public static Class<?> getTopActivity(Context context) throws ClassNotFoundException
	{
		ActivityManager am = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
		Class<?> topActivity = Class.forName(am.getRunningTasks(1).get(0).topActivity.getClassName());
		return topActivity;
	}
	
	public static String getUniquePhoneId(Context context)
	{		
	    final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	    final String tmDevice, tmSerial, androidId;
	    // Concatenating with "" turns a null from any source into the text "null", so hashCode
	    // below never meets null. String.hashCode is fixed by the language, so the same inputs
	    // always give the same UUID.
	    tmDevice = "" + tm.getDeviceId();
	    tmSerial = "" + tm.getSimSerialNumber();
	    androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
	    String deviceId = deviceUuid.toString();
	    return deviceId;
	}	

	/**
	 * Returns the x, y position of the center of the view, where the size is
	 * based on the margins for the view.
	 *
	 * @param activity the context
	 * @param view the view to return position for
	 * @return x, y position of the center, in dp
	 */
	public static Point getXYOfCenterBasedOnMargins(Activity activity, View view)
	{
		Rect margins = getMarginsForView(activity, view);

		int xPosStart = margins.left;
		int yPosStart = margins.top;

		// Width and height stay 0 until the view has been laid out. They are turned into dp, as
		// the margins are.
		int width = pixelsToDp(activity, view.getWidth());
		int height = pixelsToDp(activity, view.getHeight());

		int x = xPosStart + (width / 2);
		int y = yPosStart + (height / 2);

		return new Point(x, y);
	}
	
	/**
	 * Return the first header found with a matching field.
	 * 
	 * @param name The name of the header.                                    
	 * @param headers An array of headers.
	 * @return The first header found to match the name provided.             	
	 */
	public static Header headerForName(String name, Header[] headers)
	{
		for(Header header : headers)
		{
			// Header names are case-insensitive in HTTP; null is returned when no header matches.
			if(header.getName().equalsIgnoreCase(name))
			{
				return header;
			}
		}
		return null;
	}
	
	/**
	 * Returns true if the methodnames intent is available.
	 *
	 * @param context the context
	 * @param methodName the method name (android.settings.ACTION_LOCATION_SOURCE_SETTINGS for location access settings page)
	 * @return true, if intent is available
	 */
	public static boolean isIntentAvailable(Context context, String methodName) 
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(methodName);
		// MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
		// startActivity can reach.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Returns true if the specified intent is available.
	 *
	 * @param context the context
	 * @param intent the intent to check for availablility
	 * @return true, if intent is available
	 */
	public static boolean isIntentAvailable(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Returns true if the device is connected to a network
	 * 
	 * @param context The method's context.                                    
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		boolean available = false;

		ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if(networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
		{
			available = true;
		}
		return available;
	}

	/**
	 * Perform a conversion between kilometers to miles.
	 * 
	 * @param kilometers A double value in kilometers.
     * @return The distance in miles.
     */
	public static final double kilometersToMiles(double kilometers)
	{
		// Miles per kilometre: 10 km gives about 6.21 miles.
		return kilometers * 0.621371192;
	}
	
	public static void lockRotation(Activity activity)
	{
		//lock to the current layout
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}
	
	/**
	 * I am a debugging helper tool which logs the view hierarchy of the current view to consoles.
	 * By calling logViewHierarchy(viewGroup, "") on a parent viewgroup that subclasses View, the 
	 * view hierarchy of the viewgroup will be logged to the console.
	 *
	 * @param view the view to log
	 * @param tabs the indent to start with
	 */
	public static void logViewHierarchy(View view, String tabs)
	{
		Log.i("test", tabs + view.getClass().getName());
		if(view instanceof ViewGroup)
		{
			ViewGroup parentView = (ViewGroup)view;
			for(int i = 0; i < parentView.getChildCount(); i++)
			{
				// Each level of depth adds one space of indent.
				logViewHierarchy(parentView.getChildAt(i), tabs + " ");			
			}
		}
	}
	
	/**
	 * Gets an MD5 (hex) string of the input string.
	 *
	 * @param input the input to get the MD5 sum for
	 * @return the MD5 of the input
	 */
	public static String md5(String input)
    {
        String md5 = null;
         
        //Create MessageDigest object for MD5
        MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
         
        //Update input string in message digest
        byte[] inputBytes = input.getBytes();
        digest.update(inputBytes, 0, inputBytes.length);
 
        //Convert message digest value to hex, padding each byte to two digits
        byte messageDigest[] = digest.digest();         
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++) 
        {
        	// Masking with 0xFF stops sign extension: byte -1 gives "ff", not "ffffffff". Padding
        	// makes 0x0A into "0a", so the result is always 32 hex characters.
        	String hexNumber = Integer.toHexString(0xFF & messageDigest[i]);
            while (hexNumber.length() < 2)
            {
            	hexNumber = "0" + hexNumber;
            }
            hexString.append(hexNumber);
        }
        md5 = hexString.toString();
         
        return md5;
    }

	/**
	 * An int does not have an absolute value method, so this will return the absolute value.
	 *
	 * @param number the number
	 * @return the int
	 */
	public static int normaliseInt(int number)
	{
		if(number < 0)
		{
			return -number;
		}
		return number;
	}

	/**
	 * Attempt to obsfuscate a string by bumping up the ascii values of the characters.
	 *
	 * @param string the string
	 * @return the hopefully redacted string
	 */
	public static String obfuscateString(String string)
	{
		String obscuredString = "";
		int length = string.length();
		for(int i = 0; i < length; i++)
		{
			String character = string.substring(i, i + 1);
			char charArray[] = character.toCharArray();
			int ascii = charArray[0];
			int ascii2 = ascii + 1;
			char obsfuscatedChar = (char)ascii2;
			obscuredString += obsfuscatedChar;
		}
		
		return obscuredString;
	}

	/**
	 * Get a value in dp from a value in pixels.
	 *
	 * @param activity the activity
	 * @param dp the pixel value to convert
	 * @return the dp value as integer
	 */
	public static int pixelsToDp(Activity activity, int dp)
	{
		final float scale = activity.getResources().getDisplayMetrics().density;
		// Rounds up, so conversions don't round-trip exactly. 5 pixels at density 1.5 is 3.33,
		// which becomes 4 dp, although 3 dp maps to 5 pixels.
		int pixels = (int) Math.ceil((dp / scale));
		return pixels;
	}
	
	/**
	 * Returns a point modified to the specified degrees and distance around the center point.
	 *
	 * @param centerPoint the point to modify
	 * @param distance the modification distance in pixels (always moves to the route)
	 * @param degrees the degrees to modify by
	 * @return the point modified by pixel and degrees
	 */
	public static Point pointFromDegreesAroundPointGivenDistance(Point centerPoint, int distance, double degrees)
	{
		//the quadrant of the original angle decides how the values are mapped back to the axes
		double initialDegrees = degrees;
		
		//IMPORTANT: We adjust degrees by -90 to fit the compass system where 0 degress is north (UP) instead of East (RIGHT)
		degrees = degrees - 90;
		
		//normalise degrees between 0 and 360
		while(degrees > 360)
		{
			// Exactly 360 is left as 360 because the test is "> 360". It then lands in the final
			// else branch with no offset.
			degrees -= 360;
		}
		while(degrees < 0)
		{
			degrees += 360;
		}
		
		//calculate offset (to bring angle between 0 and 90 degrees)
		double quadrantOffsetDegrees = 0;
		
		//2nd quadrant (bottom right where the y axis is inverted)
		if(degrees > 0 && degrees <= 90)
		{
			quadrantOffsetDegrees = 90;
		}
		//3rd quadrant (bottom left)
		else if(degrees > 90 && degrees <= 180)
		{
			quadrantOffsetDegrees = 180;
		}
		// 4th quadrant (top left)
		else if(degrees > 180 && degrees <= 270)
		{
			quadrantOffsetDegrees = 270;
		}
		//1st quadrant (top right)
		else
		{
			quadrantOffsetDegrees = 0;
		}
		
		//modify quadrant to 0 to 90
		degrees = degrees - quadrantOffsetDegrees;
		
		//convert to radians
		degrees = Math.toRadians(degrees);
		
		//++calculate point
		double x;
		double y;
		//note we calculate some values negative because the y axis is inverted to the north positive convention
		degrees = -degrees;
		y = distance * Math.sin(degrees);
		double m = Math.sqrt((distance * distance) - (y * y));
		// m is never negative, so x starts as a magnitude and the quadrant blocks below set its
		// sign.
		x = m;

		//+++convert value back to real axis
		//2nd quadrant (bottom right where the y axis is inverted)
		if(initialDegrees > 0 && initialDegrees <= 90)
		{
			//invert y only
			y = -y;
		}
		//3rd quadrant (bottom left)
		else if(initialDegrees > 90 && initialDegrees <= 180)
		{
			//transpose y,x
			double temp = y;
			y = x;
			x = temp;
		}
		// 4th quadrant (top left)
		else if(initialDegrees > 180 && initialDegrees <= 270)
		{
			//invert x only
			x = -x;
		}
		//1st quadrant (top right)
		else
		{
			//transpose y,x and then invert x and y
			double temp = y;
			y = x;
			x = temp;
			x = -x;
			y = -y;
		}
		
		//convert back into points
		Point point = new Point((int)(centerPoint.x + x), (int)(centerPoint.y + y));
		return point;
	}

	/**
	 * Returns the angle in radians of point around basePoint, measured clockwise from north (up on the screen).
	 *
	 * @param basePoint the first point
	 * @param point the second point
	 * @return the radians
	 */
	public static double radiansForPointAroundPoint(Point basePoint, Point point)
	{
		//we take off 90 degrees to make north the upward direction
		double thirdPointDegrees = 90;
		
		double adjacent = Math.abs((double) (basePoint.x - point.x));
		double opposite = Math.abs((double) (basePoint.y - point.y));
		// If both points are equal, the hypotenuse is 0, so asin(0/0) and the returned angle are
		// NaN; the loop below does not run for NaN.
		double hypotenuse = Math.sqrt((adjacent * adjacent) + (opposite * opposite));
		
		//side used for the sine and base degrees, depending on the quadrant
		double sineSide;
		double secondPointDegrees;
		// Screen y grows downward, so "point.y > basePoint.y" means below the base point. Each
		// branch picks the side whose sine gives the angle inside that quadrant, plus the
		// quadrant's base angle. Example: base (0,0), point (10,-10) is up and right:
		// asin(10/14.14) is 45 degrees, plus 90, minus 90, giving 45 degrees.
		if(point.y > basePoint.y)
		{
			if(point.x > basePoint.x)
			{
				sineSide = opposite;
				secondPointDegrees = 180;
			}
			else
			{
				sineSide = adjacent;
				secondPointDegrees = 270;
			}
		}
		else
		{
			if(point.x > basePoint.x)
			{
				sineSide = adjacent;
				secondPointDegrees = 90;
			}
			else
			{
				sineSide = opposite;
				secondPointDegrees = 0;
			}
		}
		
		//we do a sin to get the angle within the quadrant
		double angle = Math.asin(sineSide / hypotenuse);
		
		//convert the angle to the actual angle by adding in the base degrees (0, 90, 180, 270)
		angle += Math.toRadians(secondPointDegrees);
		
		//now make the angle relative to north by taking off the third point degrees
		angle -= Math.toRadians(thirdPointDegrees);
		
		// fix negative angles
		while (angle < 0) 
		{
			// Raw angles span -90 to 270 degrees, so one pass here brings the result into the
			// range 0 to just under 2π.
			angle += Math.toRadians(360);
		}
		
		return angle;
	}

	/**
	 * Reads an serializable object from file.
	 *
	 * @param context the context
	 * @param filename the filename
	 * @return the object
	 */
	public static Object readObjectFromFile(Context context, String filename)
	{	
		ObjectInputStream input = null;
		FileInputStream stream = null;
		Object savedDataObject = null;
		try 
		{
			stream = context.openFileInput(filename);
			input = new ObjectInputStream(stream);

			// Any failure, including a missing file or a class that no longer matches, returns
			// null, as does a stored null.
			savedDataObject = input.readObject(); 
		}
		catch(Exception e)
		{	
		}
		finally 
		{
			try
			{
				if (input != null) {
					input.close();
				} else if (stream != null) {
					stream.close();
				}
			}
			catch(IOException ex)
			{
			}
		}

		return savedDataObject;
	}
	
	/**
	 * Saves an serializable object to file.
	 *
	 * @param context the context
	 * @param filename the filename
	 * @param objectToSave the object to save to file
	 */
	public static void saveObjectToFile(Context context, String filename, Object objectToSave)
	{
		ObjectOutputStream output = null;
		try {
			// MODE_PRIVATE replaces any existing file of that name. A non-Serializable object
			// raises NotSerializableException, which is an IOException and is swallowed like other
			// write failures.
			FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			output = new ObjectOutputStream(stream);
			output.writeObject(objectToSave); 
		}
		catch(IOException exception)
		{
		}
		finally 
		{
			try
			{
				if (output != null) {
					output.close();
				}
			}
			catch(IOException ex)
			{
			}
		}
	}
	
	/**
	 * Returns a copy of a string with any leading spaces stripped off.
	 *
	 * @param input the summary string
	 * @return copy of the string object with leading spaces stripped or null if the input is null or empty
	 */
	public static String stringByStrippingLeadingSpaces(String input)
	{
		String output = null;
		
		//error checking
		if(input == null || input.length() <= 0)
		{
			return output;
		}
		
		//begin trimming the leading spaces
		String firstCharacter = input.substring(0, 1);		
		// Stops at one character, so "   " becomes " ". Only the space character is stripped, not
		// tabs. Null or empty input returns null.
		while(input.length() > 1 && firstCharacter.equals(" "))
		{
			input = input.substring(1);
			firstCharacter = input.substring(0, 1);
		}			
		output = input;
		
		return output;
	}
	
	/**
	 * Converts the string to a UTF-8 byte array and back to a string.
	 * @param string The string to convert.
     * @return The string in utf8, or null if the encoding is unsupported.
     */
	public static String toUtf8String(String string)
	{
		String roundTrip = null;
		byte[] utf8;
		try {
			// Well-formed text comes back unchanged. Text the encoder cannot map, such as an
			// unpaired surrogate, is replaced during encoding.
			utf8 = string.getBytes("UTF8");
			roundTrip = new String(utf8, "UTF8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return roundTrip;
	}
	
	public static void unlockRotation(Activity activity)
	{
		//follow the orientation sensor
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * Returns a value for a key path.
	 *
	 * @param object the object to get the value for
	 * @param keyPath a dot notated path.
	 * @return the object
	 */
	public static Object valueForKeyPath(JSONObject object, String keyPath)
	{
		Object returnObject = object;
		// The dot is a regex character, so it is escaped. Every value before the last key must be
		// a JSONObject for the cast to succeed.
		String[] keys = keyPath.split("\\.");
		for(String key : keys)
		{
			try
			{
				returnObject = ((JSONObject) returnObject).get(key);
			} catch (JSONException e)
			{
				// A missing key has no value.
				e.printStackTrace();
				return null;
			}
		}
		return returnObject;
	}

	/**
	 * Writes target text to a target file. Will create the file if it does not exist. Will overwrite the file
	 * if it exists.
	 *
	 * @param filePathAndName the file path and name
	 * @param text the text to write to file
	 * @return true, if the text was written to file successfully
	 */
	public static boolean writeTextToFile(String filePathAndName, String text)
	{
		File f = new File(filePathAndName);
		// The parent directory must already exist; createPathIfNotExist can make it. Any failure
		// returns false.
		f.delete();
		
		FileOutputStream fOut = null;
		try 
		{
			fOut = new FileOutputStream(f);
			IOUtils.write(text, fOut, "UTF-8");
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// closeQuietly also accepts the null left when the stream could not be opened.
			IOUtils.closeQuietly(fOut);
		}
		return true;
	}
}
