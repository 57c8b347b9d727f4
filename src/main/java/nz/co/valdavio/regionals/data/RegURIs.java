/*
 * Builds the URIs the app calls from three sources: fields of the loaded RegConfig, fields of a
 * section or story, and keys read from plist-style raw resources. Config-based methods read
 * RegConfig.theConfig directly, so a config must already be loaded or parsed. Resource-based
 * methods read the whole raw file into a string, close the stream in finally, then look up keys
 * with SmudgeAndroidHelper.getPlistString.
 */
package nz.co.valdavio.regionals.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Random;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;

import org.apache.commons.io.IOUtils;

public class RegURIs
{
	/**
	 * Key names to look up in the resource text, not the values themselves.
	 */
	private static final String CFBundleIdentifier = "CFBundleIdentifier";
	private static final String RASecret = "RASecret";
	private static final String RAIdentifier = "RAIdentifier";
	private static final String RAScopes = "RAScopes";
	
	/**
	 * The path is appended with no separator, so the base must end in a slash. The bucket list and
	 * create methods build the same URI.
	 */
	public static URI GetBucketListUri()
	{
		// plug config baseurl into string then in to uri.create
		String uriString = RegConfig.theConfig.fdpassignmentsubmission + "api/v1/bucket/";
		
		return URI.create(uriString);
	}
	
	public static URI GetCreateBucketsUri()
	{
		// plug config baseurl into string then in to uri.create
		String uriString = RegConfig.theConfig.fdpassignmentsubmission + "api/v1/bucket/";
		
		return URI.create(uriString);
	}
	
	/**
	 * The signed string goes in unescaped as a path segment, so URI.create throws
	 * IllegalArgumentException if it contains characters not allowed in a URI.
	 */
	public static URI GetAssignmentsBlobUploadUri(String signedString)
	{
		// plug config baseurl into string then in to uri.create
		String uriString = RegConfig.theConfig.fdpassignmentsubmission + "upload/v1/" + signedString + "/";
		
		return URI.create(uriString);
	}
	
	public static URI GetAssignmentsListUri()
	{
		// plug config baseurl into string then in to uri.create
		String uriString = RegConfig.theConfig.fdpassignment;
		
		return URI.create(uriString);
	}
	
	public static String getAdUrl(RegSection section, int index)
	{
		Random random = new Random();
		// ord is drawn from 0 to Integer.MAX_VALUE - 1, so the URL varies from call to call.
		int ord = random.nextInt(Integer.MAX_VALUE);
		// Example: index 2 fills both pos and tile with 2, and ad_publication fills both cat and
		// pub.
		String url = String.format("http://ad-apac.doubleclick.net/adj/mob.publisher.news/%s;ctype=index;cat=%s;cat1=%s;dev=android;pub=%s;pos=%s;tile=%s;sz=320x50,300x50;ord=%s?", 
				section.ad_zone, 
				RegConfig.theConfig.ad_publication,
				section.ad_category,
				RegConfig.theConfig.ad_publication,
				index + "",
				index + "",
				ord + ""); 
		
		Log.e("dsfd", "" + url);
		return url;
	}
	
	public static URI GetAuthenticationTokenUri(Context c)
	{
		InputStream is = c.getResources().openRawResource(R.raw.regionals_identifier);
		String info_plist = null;
		try
		{
			// If the read fails, info_plist stays null and is still passed to the lookups.
			info_plist = IOUtils.toString(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		String scopes = SmudgeAndroidHelper.getPlistString(RAScopes, info_plist);
		String identifier = SmudgeAndroidHelper.getPlistString(RAIdentifier, info_plist);
		String secret = SmudgeAndroidHelper.getPlistString(RASecret, info_plist);
		// needs identifier, secret, and scopes in there
		String uriString="https://auth.example/oauth2/authorise?client_id=%s&client_secret=%s&scopes=%s";
		
		// Only scopes are URL-encoded; identifier and secret are inserted exactly as read.
		uriString = String.format(uriString, identifier, secret, Uri.encode(scopes));
		return URI.create(uriString);
	}
	
	public static URI GetImageUri(RegStory story)
	{
		return URI.create(story.imageLink);
	}
	
	public static URI GetImageUri(String link)
	{
		return URI.create(link);
	}
	
	
	public static URI GetSectionsUri(Context c)
	{
		
		InputStream is = c.getResources().openRawResource(R.raw.ffxregionals_info);
		String info_plist = null;
		try
		{
			info_plist = IOUtils.toString(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		// The bundle identifier becomes the final path segment, naming the config file to fetch.
		String configFileName = SmudgeAndroidHelper.getPlistString(CFBundleIdentifier, info_plist);
		
		String config_url = String.format("https://configuration.example/configuration/%s", configFileName);
		return URI.create(config_url);
	}
	
	public static URI GetStoriesUriForSection(RegSection theSection)
	{
		return URI.create(theSection.contentUrl);
	}
	
	public static URI GetTipSubmissionUri()
	{
		// plug config baseurl into string then in to uri.create
		String uriString = RegConfig.theConfig.fdptip;
		
		return URI.create(uriString);
	}
	
	public static URI GetUpdateUri(Context c)
	{
		InputStream is = c.getResources().openRawResource(R.raw.ffxregionals_info);
		String info_plist = null;
		try
		{
			info_plist = IOUtils.toString(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		
		String bundleIdentifier = SmudgeAndroidHelper.getPlistString(CFBundleIdentifier, info_plist);
		String applicationVersion = SmudgeAndroidHelper.getAppVersion(c);
		
		
		return URI.create("https://upgrade.example/upgrade/"+bundleIdentifier+"/"+applicationVersion+"/");
	}
}
