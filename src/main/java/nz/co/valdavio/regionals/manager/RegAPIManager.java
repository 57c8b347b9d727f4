/*
 * Wraps the app's HTTP calls as blocking static helpers: token-authenticated JSON and config
 * downloads, conditional image downloads, the weather-service XML forecast, the OAuth-signed
 * assignment upload and the update check. Download methods get a bearer token through
 * getAuthenticationToken, which reuses the token and expiry cached by RegPreferencesManager and
 * asks the server for a new one only when either is missing or past. Each download runs inside a
 * SmudgeRetryObject whose Retry sets the inherited failed flag from the status code and whose
 * FirstFail posts the "requestfailed" notification. Last-Modified values from successful responses
 * are saved per resource so later requests can send them back as If-Modified-Since. Every call is
 * synchronous, so callers must run these methods off the main thread.
 */
package nz.co.valdavio.regionals.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.valdavio.regionals.data.RegURIs;
import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.util.HttpClients;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.SmudgeConnectionHelper;
import nz.co.valdavio.regionals.util.SmudgeRetryObject;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state; the only state shared between calls is the token, expiry and
 * Last-Modified values kept through RegPreferencesManager.
 */
public class RegAPIManager {

    /**
     * Retry counts passed as the first SmudgeRetryObject argument; the config/sections download
     * gets the most attempts.
     */
    private static final int NUMBER_OF_RETRIES_FOR_CONFIG = 3;
    private static final int NUMBER_OF_RETRIES_FOR_TOKEN = 1;
    private static final int NUMBER_OF_RETRIES_FOR_IMAGES = 1;
    /**
     * Passed as the second SmudgeRetryObject argument with every retry count below.
     */
    private static final int RETRY_TIME = 1000;
    private static final int NUMBER_OF_RETRIES_FOR_STORIES = 1;

    // Requests for updates
    public static final int UPDATE_NONE = 1;
    /**
     * Result codes returned by makeNeedsUpdateRequest, which falls back to UPDATE_NONE whenever
     * the check fails or the flag is unrecognised.
     */
    public static final int UPDATE_AVAILABLE = 2;
    public static final int UPDATE_REQUIRED = 3;

    // Notifications
    private static final String REQUEST_FAILED = "requestfailed";

    // Weather service
    private static final String WEATHER_ENGINE_SERVICE_BASE_URL = "http://ws1.theweather.com.au/";
    /**
     * Never sent directly: keyForPassword hashes it together with a number derived from today's
     * date to produce the "k" query parameter.
     */
    private static final String WEATHER_ENGINE_SERVICE_PASSWORD = "YOUR_WEATHER_SERVICE_PASSWORD";
    private static final String WEATHER_ENGINE_SERVICE_USER_ID = "YOUR_WEATHER_SERVICE_USER_ID";

    /**
     * Filled by performWeatherReportRequestWithParameters; any field can stay null when its XML
     * element is absent or malformed, and days is always a non-null list on a returned object.
     */
    public static class WeatherObject
    {
        public String city;
        public String currentTemp = null;
        public ArrayList<WeatherDay> days;
    }

    /**
     * One per forecast element, holding the text values read from its child elements, so
     * temperatures and chances stay unparsed strings.
     */
    public static class WeatherDay
    {
        public String dayName;
        public String max;
        public String min;
        public String precipitationChance;
        public String imageName;
    }

    /**
     * Returns null when no token can be obtained; otherwise returns whatever the retry object
     * yields, which is the list built by the last Retry call.
     */
    public static ArrayList<RegAssignment> downloadAssignments(final Context context, final HttpClient client)
    {
        // Headers for the request
        HashMap<String, String> headers = new HashMap<String, String>();

        // Make the initial request for auth
        String auth_token = getAuthenticationToken(client, context);
        // A null token means both the cache and the token endpoint came up empty, so the
        // authorised request is not attempted.
        if (auth_token == null)
        {
            return null;
        }

        // Save that token and add it to the header of our following request
        headers.put("Authorization", auth_token);

        // Finally download the assignments
        ArrayList<RegAssignment> result = new SmudgeRetryObject<ArrayList<RegAssignment>>(NUMBER_OF_RETRIES_FOR_IMAGES, RETRY_TIME) {
            // Builds a fresh list per attempt, so entries from a failed attempt never leak into a
            // later one; a non-200 status leaves the list empty.
            @Override public ArrayList<RegAssignment> Retry() {
                SmudgeConnectionHelper.ResultObject resultObject = SmudgeConnectionHelper.doGetSynchronous(client, RegURIs.GetAssignmentsListUri(), headers, null);

                // Check that nothing went wrong
                failed = (resultObject.statusCode != 200);

                // Try to process that JSON we got
                ArrayList<RegAssignment> result = new ArrayList<RegAssignment>();
                if (failed == false)
                {
                    if (resultObject.body != null)
                    {
                        try {

                            JSONObject rootObject = new JSONObject(resultObject.body);

                            if (rootObject != null)
                            {
                                // A missing "entries" key throws JSONException, which marks the
                                // attempt failed; each element is handed to RegAssignment.fromJson
                                // in server order.
                                JSONArray entries = rootObject.getJSONArray("entries");
                                for (int i = 0; i < entries.length(); i++)
                                {
                                    JSONObject entry = (JSONObject)entries.get(i);
                                    RegAssignment assignment = RegAssignment.fromJson(entry);
                                    result.add(assignment);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                }

                return result;
            }

            // Left empty, so unlike the other downloads a failed assignment fetch posts no
            // request-failed notification.
            @Override public void FirstFail() {
            }
        }.doRetry();

        return result;
    }

    /**
     * Conditional image fetch: a 304 counts as success, and the image field of the result is
     * returned either way, so the caller gets whatever doGetBitmapSynchronous produced for that
     * status.
     */
    public static Bitmap downloadImage(final Context context, final URI uri, final HttpClient client)
    {
        // Headers for the request
        HashMap<String, String> headers = new HashMap<String, String>();

        // Get the last time we downloaded this image from the server and sign it on our request
        String lastDownloaded = RegPreferencesManager.retrieveLastModifiedForImage(uri.toString(), context);
        // The stored Last-Modified value for this exact URI string is the key; saving under
        // uri.toString() below keeps the read and write keys identical.
        headers.put("If-Modified-Since", lastDownloaded);

        // Finally download the image
        Bitmap result = new SmudgeRetryObject<Bitmap>(NUMBER_OF_RETRIES_FOR_IMAGES, RETRY_TIME) {
            @Override public Bitmap Retry() {
                SmudgeConnectionHelper.BitmapResultObject resultObject = SmudgeConnectionHelper.doGetBitmapSynchronous(client, uri, null, null);

                // Check that nothing went wrong
                failed = !(resultObject.statusCode == 200 || resultObject.statusCode == 304);

                // Check if it went ok
                Bitmap result = null;
                if (failed == false)
                {
                    // Check if we need to update
                    if (resultObject.statusCode != 304)
                    {
                        // Save the last modified time for the image
                        Header lastModified = SmudgeAndroidHelper.headerForName("Last-Modified", resultObject.headers);
                        if (lastModified != null)
                        {
                            String value = lastModified.getValue();
                            RegPreferencesManager.saveLastModifiedForImage(uri.toString(), value, context);
                        }
                    }

                    // Reached for both 200 and 304; only a 200 refreshes the saved Last-Modified
                    // value.
                    result = resultObject.image;
                }

                return result;
            }

            @Override public void FirstFail() {
                postRequestFailedNotification();
            }
        }.doRetry();

        return result;
    }

    /**
     * Returns the raw sections JSON body, an empty string when the server reports no change (304),
     * or null when authentication fails, so callers must treat "" as "keep the current sections".
     */
    public static String downloadSections(final HttpClient client, final Context context)
    {
        // Headers for the request
        HashMap<String, String> headers = new HashMap<String, String>();

        // Make the initial request for auth
        String auth_token = getAuthenticationToken(client, context);
        if (auth_token == null)
        {
            return null;
        }

        // Save that token and add it to the header of our following request
        headers.put("Authorization", auth_token);

        // Requests the versioned config media type; downloadStoriesForSection sends the same
        // Accept value.
        String contentType = "application/vnd.fairfax.config.v1.json";
        headers.put("Accept", contentType);

        // Get the last time we downloaded these sections from the server and sign it on our request
        String lastDownloaded = RegPreferencesManager.retrieveSectionsLastModified(context);
        // Sent alongside the token so an unchanged configuration comes back as 304 instead of a
        // full body.
        headers.put("If-Modified-Since", lastDownloaded);

        // Finally download the sections
        String result = new SmudgeRetryObject<String>(NUMBER_OF_RETRIES_FOR_CONFIG, RETRY_TIME) {
            @Override public String Retry() {
                SmudgeConnectionHelper.ResultObject resultObject = SmudgeConnectionHelper.doGetSynchronous(client, RegURIs.GetSectionsUri(context), headers, null);

                // Look at what the result was and report back appropriately
                // We know 200 and 304 are success while anything else is failure
                failed = !(resultObject.statusCode == 200 || resultObject.statusCode == 304);

                if (failed == false)
                {
                    // Check if we need to update
                    if (resultObject.statusCode == 304)
                    {
                        // Clear the sections so they aren't parsed
                        Log.e("ni cga", "No config changes");
                        // Blanking the body is the signal to the caller that nothing needs
                        // parsing.
                        resultObject.body = "";
                    }
                    else
                    {
                        // Save the last modified time for the sections
                        Header lastModified = SmudgeAndroidHelper.headerForName("Last-Modified", resultObject.headers);
                        if (lastModified != null)
                        {
                            String value = lastModified.getValue();
                            RegPreferencesManager.saveSectionsLastModified(value, context);
                        }
                    }
                }

                // On a failed status the body is passed back as received, so the returned string
                // alone does not distinguish success from failure.
                return resultObject.body;
            }

            @Override public void FirstFail() {
                postRequestFailedNotification();
            }
        }.doRetry();

        return result;
    }

    /**
     * Same flow as downloadSections but keyed per section: the Last-Modified value is saved
     * against the section, and a 304 yields an empty string.
     */
    public static String downloadStoriesForSection(final RegSection section, final HttpClient client, final Context context)
    {
        // Headers for the request
        HashMap<String, String> headers = new HashMap<String, String>();

        // Make the initial request for auth
        String auth_token = getAuthenticationToken(client, context);
        if (auth_token == null)
        {
            return null;
        }

        // Save that token and add it to the header of our following request
        headers.put("Authorization", auth_token);

        String contentType = "application/vnd.fairfax.config.v1.json";
        headers.put("Accept", contentType);

        // Finally download the stories
        String result = new SmudgeRetryObject<String>(NUMBER_OF_RETRIES_FOR_STORIES, RETRY_TIME) {
            @Override public String Retry() {
                // Unlike downloadSections, no If-Modified-Since header is placed in these headers,
                // so whether a 304 ever arrives depends on the server.
                SmudgeConnectionHelper.ResultObject resultObject = SmudgeConnectionHelper.doGetSynchronous(client, RegURIs.GetStoriesUriForSection(section), headers, null);

                // Look at what the result was and report back appropriately
                // We know 200 and 304 are success while anything else is failure
                failed = !(resultObject.statusCode == 200 || resultObject.statusCode == 304);

                if (failed == false) {
                    // Check if we need to update
                    if (resultObject.statusCode == 304) {
                        // Clear the stories
                        resultObject.body = "";
                    }
                    else
                    {
                        // Save the last modified time for the stories
                        Header lastModified = SmudgeAndroidHelper.headerForName("Last-Modified", resultObject.headers);
                        if (lastModified != null)
                        {
                            String value = lastModified.getValue();
                            RegPreferencesManager.saveStoriesLastModifiedForSection(section, value, context);
                        }
                    }
                }

                // Callers receive the story JSON, "" for unchanged, or null if no token could be
                // fetched.
                return resultObject.body;
            }

            @Override public void FirstFail() {
                postRequestFailedNotification();
            }
        }.doRetry();

        return result;
    }

    /**
     * Identical to downloadImage except that the URI is derived from the story through
     * RegURIs.GetImageUri.
     */
    public static Bitmap downloadStoryImage(final Context context, final RegStory story, final HttpClient client)
    {
        // Headers for the request
        HashMap<String, String> headers = new HashMap<String, String>();

        // Get the last time we downloaded this image from the server and sign it on our request
        final URI uri = RegURIs.GetImageUri(story);
        String lastDownloaded = RegPreferencesManager.retrieveLastModifiedForImage(uri.toString(), context);
        headers.put("If-Modified-Since", lastDownloaded);

        // Finally download the image
        Bitmap result = new SmudgeRetryObject<Bitmap>(NUMBER_OF_RETRIES_FOR_IMAGES, RETRY_TIME) {
            @Override public Bitmap Retry() {
                // A 200 or 304 counts as success, and only a 200 updates the saved Last-Modified
                // for this image URI.
                SmudgeConnectionHelper.BitmapResultObject resultObject = SmudgeConnectionHelper.doGetBitmapSynchronous(client, uri, null, null);

                // Check that nothing went wrong
                failed = !(resultObject.statusCode == 200 || resultObject.statusCode == 304);

                // Check if it went ok
                Bitmap result = null;
                if (failed == false)
                {
                    // Check if we need to update
                    if (resultObject.statusCode != 304) {

                        // Save the last modified time for the image
                        Header lastModified = SmudgeAndroidHelper.headerForName("Last-Modified", resultObject.headers);
                        if (lastModified != null) {
                            String value = lastModified.getValue();
                            RegPreferencesManager.saveLastModifiedForImage(uri.toString(), value, context);
                        }
                    }

                    // The decoded bitmap is returned for any successful status; failed attempts
                    // return null.
                    result = resultObject.image;
                }

                return result;
            }

            @Override public void FirstFail() {
                postRequestFailedNotification();
            }
        }.doRetry();

        return result;

    }

    // HELPERS ----------------------------------------------------------------------------------------------------------------

    private static URI generateURIWithBaseString(String baseString, HashMap<String, String> parameters)
    {
        // Builds "base?k1=v1&k2=v2"; keys and values are appended as given, and their order
        // follows HashMap iteration, which is unspecified.
        String result = baseString + "?";

        boolean firstDone = false;
        // The firstDone flag puts "&" before every pair except the first; with an empty map the
        // result is just the base followed by "?".
        for(String key : parameters.keySet())
        {
            if (firstDone == true)
            {
                result += "&";
            }

            firstDone = true;
            String value = parameters.get(key);

            result += key + "=" + value;
        }

        return URI.create(result);
    }

    /**
     * Returns the cached token while it is present and unexpired; otherwise fetches and caches a
     * new one, which may itself be null if that request or its parsing fails.
     */
    public static String getAuthenticationToken(HttpClient client, Context context)
    {
        // Check if we need a new auth token
        boolean needsNewToken = false;

        String token = RegPreferencesManager.retrieveToken(context);
        if (token == null)
        {
            needsNewToken = true;
        }

        if (needsNewToken == false)
        {
            // Only consulted when a token string exists; a missing expiry is treated as expired,
            // which forces a refresh.
            if (isTokenExpired(context))
            {
                needsNewToken = true;
            }
        }

        if (needsNewToken == true)
        {
            // Retrieve a new token
            token = retrieveAndCacheNewToken(client, context);
        }

        return token;
    }

    /**
     * Compares the current time in whole seconds with the stored expiry, which
     * retrieveAndCacheNewToken also saves in seconds.
     */
    private static boolean isTokenExpired(Context context)
    {
        boolean isExpired = true;
        long tokenExpiryDate = RegPreferencesManager.retrieveTokenExpiryDate(context);
        // -1 is treated as "no expiry stored", leaving isExpired true.
        if (tokenExpiryDate != -1)
        {
            Calendar calendar = Calendar.getInstance();
            // The expiry counts as reached at the exact second too, because the comparison is >=.
            long timeNow = calendar.getTimeInMillis() / 1000;
            isExpired = (timeNow >= tokenExpiryDate);
        }
        return isExpired;
    }

    /**
     * Builds the weather-service key from today's local calendar date, so the key changes daily
     * and client and server must agree on the day.
     */
    private static String keyForPassword(String password)
    {
        // Key is the upper-case MD5 of a date-derived number followed by the password
        Calendar calendar = Calendar.getInstance();

        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int year = calendar.get(Calendar.YEAR);
        // Integer division by 100 strips the year down to its last two digits, e.g. a year ending
        // in 07 gives year_advanced 7.
        final int century = year / 100;
        final int year_advanced = year - (century * 100);

        // Weighted sum of date fields: a two-digit year of 7 contributes 1190000, month 12 adds
        // 3600 and day 31 adds 62, giving 1193662.
        final int year_part = 170000 * year_advanced;
        final int month_part = 300 * month;
        final int day_part = 2 * dayOfMonth;
        int part = year_part + month_part + day_part;
        // The number is written in decimal immediately before the password, with no separator, and
        // that string is what gets hashed.
        String secondPart = String.format("%d%s", part, password);

        // The hex digest from SmudgeAndroidHelper.md5 is upper-cased before use.
        String secondPartHash = SmudgeAndroidHelper.md5(secondPart);
        secondPartHash = secondPartHash.toUpperCase();

        return secondPartHash;
    }

    /**
     * Returns a new map on every call so the location and postcode builders can add their own keys
     * without affecting each other.
     */
    private static HashMap<String, String> mutableBaseQueryParameters()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        
        String observations = "1";
        String conditions = "1";
        String maxDays = "6";
        String rollOver = "24";
        String imageType = ".gif";
        String locaionType = "aploc";
        String districtConditions = "1";
        String userId = WEATHER_ENGINE_SERVICE_USER_ID;
        // Computed on each call, so a request built just after midnight uses the new day's key.
        String secret = keyForPassword(WEATHER_ENGINE_SERVICE_PASSWORD);
        
        map.put("obs", observations);
        map.put("fc", conditions);
        map.put("days", maxDays);
        map.put("rollover", rollOver);
        map.put("lt", locaionType);
        map.put("dist_fc", districtConditions);
        map.put("fc_icon_ext", imageType);
        map.put("u", userId);
        map.put("k", secret);
        
        return map;
    }

    /**
     * Latitude and longitude are added as "lat" and "lon" on top of the shared parameters.
     */
    public static WeatherObject performWeatherReportRequestWithLocation(double lat, double lon)
    {
        HashMap<String, String> parameters = queryParametersForLocation(lat, lon);
        return performWeatherReportRequestWithParameters(parameters);
    }

    public static WeatherObject performWeatherReportRequestWithPostcode(String postcode)
    {
        HashMap<String, String> parameters = queryParametersForPostcode(postcode);
        return performWeatherReportRequestWithParameters(parameters);
    }

    /**
     * Returns null when the request body cannot be parsed as XML at all; partial data still
     * produces a WeatherObject whose missing fields stay null.
     */
    private static WeatherObject performWeatherReportRequestWithParameters(HashMap<String, String> parameters)
    {
        // Generate URI to hit with parameters
        URI uri = generateURIWithBaseString(WEATHER_ENGINE_SERVICE_BASE_URL, parameters);

        // Do the request
        SmudgeConnectionHelper.ResultObject resultObject = SmudgeConnectionHelper.doGetSynchronous(HttpClients.createHttpClient("nz.co.valdavio.regionals", "1.0"), uri, null, null);

        // Create object to return
        WeatherObject result = new WeatherObject();
        // Created before parsing so days is never null on a returned object, even when no forecast
        // elements exist.
        result.days = new ArrayList<WeatherDay>();

        // Parse the resulting XML
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // Don't resolve external entities where the parser lets us turn them off
            try {
                // Each feature is set in its own try so a parser that rejects one feature still
                // gets the other.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Not supported by this parser
            }
            try {
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Not supported by this parser
            }

            DocumentBuilder builder = factory.newDocumentBuilder();
            // The body is converted with the platform default charset; a null body throws here and
            // the method returns null.
            Document document = builder.parse(new ByteArrayInputStream(resultObject.body.getBytes()));

            // Get current temp
            NodeList tempNodes = document.getElementsByTagName("temp_c");
            int tempNodesCount = tempNodes.getLength();
            // The current temperature is only taken when exactly one temp_c element exists;
            // otherwise it may later fall back to the first day's maximum.
            if (tempNodesCount == 1)
            {
                try {
                    result.currentTemp = tempNodes.item(0).getFirstChild().getNodeValue();
                } catch (Exception exception) {
                    // Mm nom nom delicious exceptions
                }
            }

            // Get city
            try {
                NodeList locationNodes = document.getElementsByTagName("location");
                int locationNodesCount = locationNodes.getLength();
                if (locationNodesCount == 1)
                {
                    Node node = locationNodes.item(0);
                    if (node.hasAttributes())
                    {
                        // The city name is read only from a lone location element carrying exactly
                        // three attributes; any other shape leaves city null.
                        if (node.getAttributes().getLength() == 3)
                        {
                            result.city = node.getAttributes().getNamedItem("name").getNodeValue();
                        }
                    }
                }
            } catch (Exception exception) {
                // Pass
            }

            // Get forecast elements
            NodeList forecastNodes = document.getElementsByTagName("forecast");

            // Filter through those nodes and pull out the useful shit
            for(int i = 0; i < forecastNodes.getLength(); i++)
            {
                try {
                    WeatherDay day = new WeatherDay();

                    Node forecastNode = forecastNodes.item(i);
                    NodeList dayNodes = forecastNode.getChildNodes();

                    // Child elements are matched by name in any order; unknown names are ignored
                    // and elements without children are skipped.
                    for (int dayNode = 0; dayNode < dayNodes.getLength(); dayNode++)
                    {
                        try {
                            Node node = dayNodes.item(dayNode);
                            // Skipping childless nodes keeps getFirstChild from returning null
                            // below, and also skips an icon element without children even though
                            // its filename lives in an attribute.
                            if (node.getChildNodes().getLength() == 0)
                            {
                                continue;
                            }

                            String value = node.getFirstChild().getNodeValue();
                            String name = node.getNodeName();

                            if (name.equals("day_name"))
                            {
                                // Day name
                                day.dayName = value;
                            }
                            else if (name.equals("temp_min_c"))
                            {
                                // Daily min temp
                                day.min = value;
                            }
                            else if (name.equals("temp_max_c"))
                            {
                                // Daily max temp
                                day.max = value;
                            }
                            else if (name.equals("prob_precip"))
                            {
                                // Chance of precipitation
                                day.precipitationChance = value;
                            }
                            else if (name.equals("icon"))
                            {
                                // We have an image
                                day.imageName = node.getAttributes().getNamedItem("filename").getNodeValue();
                            }
                        } catch (Exception e) {
                            // Pass
                        }
                    }

                    // A day is added even if none of its fields were found, so days can contain
                    // entries whose fields are all null.
                    result.days.add(day);

                    // Fallback: if no usable temp_c value was read, the first forecast's maximum
                    // stands in as the current temperature.
                    if (result.currentTemp == null && day != null && i == 0)
                    {
                        result.currentTemp = day.max;
                    }

                } catch (Exception e) {
                    // PASS
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure outside the per-field catches discards everything parsed so far.
            return null;
        }

        return result;
    }

    /**
     * Posted by every FirstFail except the assignments download's, carrying no payload.
     */
    private static void postRequestFailedNotification()
    {
        SmudgeAndroidNotificationCenter.postNotification(REQUEST_FAILED, null);
    }

    // Parameter generation

    private static HashMap<String, String> queryParametersForLocation(double lat, double lon)
    {
        // Starts from the shared weather parameters; the numbers are converted with string
        // concatenation, so they keep Java's default double formatting.
        HashMap<String, String> map = mutableBaseQueryParameters();
        map.put("lat", "" + lat);
        map.put("lon", "" + lon);
        return map;
    }

    private static HashMap<String, String> queryParametersForPostcode(String postcode)
    {
        HashMap<String, String> map = mutableBaseQueryParameters();
        map.put("pc", postcode);
        return map;
    }

    // Token
    private static String retrieveAndCacheNewToken(final HttpClient client, final Context context)
    {
        // POSTs to the token endpoint with no body, parses access_token and expires_in, and caches
        // both; returns null and caches nothing if parsing fails.
        HashMap<String, String> headers = new HashMap<String, String>();

        // Query the authentication end-point
        final String jsonContentType = "application/json";
        headers.put("Accept", jsonContentType);

        // Both 200 and 304 are accepted as success for this POST, and the body is returned either
        // way.
        String body = new SmudgeRetryObject<String>(NUMBER_OF_RETRIES_FOR_TOKEN, RETRY_TIME) {
            @Override public String Retry() {
                SmudgeConnectionHelper.ResultObject resultObject = SmudgeConnectionHelper.doPostSynchronous(client, RegURIs.GetAuthenticationTokenUri(context), headers, null, null);

                // Look at what the result was and report back appropriately
                failed = !(resultObject.statusCode == 200 || resultObject.statusCode == 304);

                return resultObject.body;
            }

            @Override public void FirstFail() {
                postRequestFailedNotification();
            }
        }.doRetry();

        // Parse that JSON
        String token = null;

        try {
            // A null or non-JSON body throws here, and the catch below leaves token null so
            // getAuthenticationToken returns null.
            JSONObject jObject = new JSONObject(body);
            String access_token = jObject.getString("access_token");
            int expires_in = jObject.getInt("expires_in");

            // Work out when the token expires
            Calendar calendar = Calendar.getInstance();
            // The expiry is the current time plus expires_in seconds, e.g. expires_in 3600 gives
            // now + 3600 s, and is stored in seconds to match isTokenExpired.
            calendar.add(Calendar.SECOND, expires_in);

            long timeNow = calendar.getTimeInMillis() / 1000;

            token = access_token;

            RegPreferencesManager.saveToken(access_token, context);
            // The seconds value is narrowed to int before being stored.
            RegPreferencesManager.saveTokenExpiryDate((int)timeNow, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return token;
    }

    // Helpers

    public static void getBucketList(final Context context, final HttpClient client)
    {

        // Signs with the submission key and secret from RegConfig.theConfig; the empty token makes
        // this two-legged signing with no user token.
        OAuthService service = new ServiceBuilder().provider(TwoLeggedOAuth.class).apiKey(RegConfig.theConfig.submission_api_key).apiSecret(RegConfig.theConfig.submission_api_secret).build();

        // Two-legged doesn't require a token
        Token token = new Token("", "");

        // Create request
        OAuthRequest request = new OAuthRequest(Verb.GET, RegURIs.GetBucketListUri().toString());

        // Sign it
        service.signRequest(token, request);

        // Send it
        Response response = request.send();

        // The response body is only logged, so this method's effect is diagnostic and it returns
        // nothing to the caller.
        InputStream responseInputStream = response.getStream();
        String responseString = "";
        try {
            responseString = IOUtils.toString(responseInputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.e("Sdfds", responseString);
    }

    /**
     * Sends a signed POST with the JSON {"name": bucketName}; the response is not read, so a
     * rejected or already-existing bucket goes unnoticed here.
     */
    public static void createBucket(final Context context, final HttpClient client, final String bucketName)
    {

        OAuthService service = new ServiceBuilder().provider(TwoLeggedOAuth.class).apiKey(RegConfig.theConfig.submission_api_key).apiSecret(RegConfig.theConfig.submission_api_secret).build();

        // Two-legged doesn't require a token
        Token token = new Token("", "");

        // The Content-Type header is set before signing so it is part of the request that gets
        // signed and sent.
        OAuthRequest request = new OAuthRequest(Verb.POST, RegURIs.GetCreateBucketsUri().toString());
        request.getHeaders().put("Content-Type", "application/json");

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("name", bucketName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The payload is added before signRequest, so the body is in place when the request is
        // signed.
        request.addPayload(jObject.toString());

        // Sign it
        service.signRequest(token, request);

        // Send it
        request.send();
    }

    /**
     * Uploads each large image as a blob, then uploads the assignment JSON carrying the returned
     * image URLs; returns false at the first upload that yields no URL.
     */
    public static boolean uploadAssignment(final Context context, final HttpClient client, final RegAssignment assignment)
    {
        boolean result = true;

        // Bucket names combine a fixed prefix with the configured publication, giving one media
        // bucket and one submission bucket per publication.
        String bucketNamePrefix = "smudge-android-" + RegConfig.theConfig.ad_publication;
        String media = bucketNamePrefix + "-media";
        String submission = bucketNamePrefix + "-submission";

        // Create the buckets
        createBucket(context, client, media);
        createBucket(context, client, submission);

        // Upload the images
        ArrayList<String> images = new ArrayList<String>();

        // Images are uploaded in path order, so URLs are collected in the same order and passed to
        // getJsonRepresentation that way.
        for(String path : assignment.largeUnscaledImagePaths)
        {
            byte[] data = assignment.deserializeLargeBitmap(path);

            // The bitmap is decoded only to log its dimensions; the raw bytes are what get
            // uploaded.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Log.e("sdfd", "width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());

            String url = UploadAssignmentBlob(context, client, media, "media", data, false);

            Log.e("Szdfd", "url: " + url);

            if (url != null)
            {
                images.add(url);
            }
            else
            {
                result = false;
                // Stopping at the first failure means the submission JSON is never sent with a
                // partial image list.
                break;
            }
        }


        // The JSON blob is only uploaded after every image upload returned a URL.
        if (result)
        {
            // Get the json blob for the assignment
            String json = assignment.getJsonRepresentation(images);

            // Now we have all the image URLs and the json of the assignment we can upload the assignment as a single JSON blob.
            String jsonUrl = UploadAssignmentBlob(context, client, submission, "submission", json.getBytes(), true);

            if (jsonUrl != null)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Posts data as a multipart form (a "blob" file part and a "title" text part) to the bucket's
     * upload URI and returns the "url" of the first element of the JSON array in the response, or
     * null.
     */
    public static String UploadAssignmentBlob(final Context context, final HttpClient client, final String bucketName, final String title, final byte[] data, final boolean isJson)
    {
        OAuthService service = new ServiceBuilder().provider(TwoLeggedOAuth.class).apiKey(RegConfig.theConfig.submission_api_key).apiSecret(RegConfig.theConfig.submission_api_secret).build();

        // Two-legged doesn't require a token
        Token token = new Token("", "");

        // Create request
        OAuthRequest request = new OAuthRequest(Verb.POST, RegURIs.GetAssignmentsBlobUploadUri(bucketName).toString());
        // The same boundary string is used in the Content-Type header and between every part
        // below; they must match for the server to split the body.
        String mimeParts = "---------------------------14737809831466499882746641449";
        String contentType = "multipart/form-data; boundary=" + mimeParts;

        request.getHeaders().put("Content-Type", contentType);

        // Generate the data
        String fileExtension = ".jpg";
        // Only the file name's extension changes between image and JSON uploads; the part type
        // stays application/octet-stream.
        if (isJson == true)
        {
            fileExtension= ".json";
        }

        // Generate payload
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {

            // Each part opens with "--" plus the boundary and a blank line separates its headers
            // from its content.
            byteArrayOutputStream.write(("--" + mimeParts + "\r\n").getBytes());
            byteArrayOutputStream.write(("Content-Disposition: attachment; name=\"blob\"; filename=\"" + fileExtension + "\"\r\n").getBytes());
            byteArrayOutputStream.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write("\r\n".getBytes());

            // The title part carries the caller's label, "media" or "submission" from
            // uploadAssignment.
            byteArrayOutputStream.write(("--" + mimeParts + "\r\n").getBytes());
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"title\"\r\n\r\n".getBytes());
            byteArrayOutputStream.write(title.getBytes());
            byteArrayOutputStream.write("\r\n".getBytes());
            // The closing delimiter is the boundary with trailing "--", marking the end of the
            // multipart body.
            byteArrayOutputStream.write(("\r\n--" + mimeParts + "--\r\n").getBytes());

        } catch (Exception e) {
            // Pass
        }
        // If any write above threw, the payload holds only the parts written before the failure.
        request.addPayload(byteArrayOutputStream.toByteArray());

        // Sign it
        service.signRequest(token, request);

        // Send it
        Response response = request.send();

        InputStream responseInputStream = response.getStream();
        String result = null;
        try {
            String responseString = IOUtils.toString(responseInputStream);

            // An empty response, or one not shaped as an array whose first object has a "url"
            // string, leaves the result null, which uploadAssignment treats as failure.
            if (responseString != null && responseString.equals("") == false)
            {
                JSONArray jsonArray = new JSONArray(responseString);
                JSONObject object = (JSONObject)jsonArray.get(0);
                result = (String)object.get("url");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * GETs the update URI and reads entry.update.$t from the JSON; "available" and "force" map to
     * UPDATE_AVAILABLE and UPDATE_REQUIRED, anything else or any failure to UPDATE_NONE.
     */
    public final static int makeNeedsUpdateRequest(final HttpClient client, final Context context)
    {
        int status = UPDATE_NONE;

        URI uri = RegURIs.GetUpdateUri(context);
        Log.e("Sefd", "" + uri.toString());
        SmudgeConnectionHelper.ResultObject resultObject = SmudgeConnectionHelper.doGetSynchronous(client, uri, null, null);
        
        // Only a 200 counts as success here
        boolean failed = (resultObject.statusCode != 200);
        // A non-200 status or a JSON error skips straight to returning UPDATE_NONE.
        if (failed == false) {
            try {

                JSONObject theJSON = new JSONObject(resultObject.body);

                JSONObject thejObject = theJSON.getJSONObject("entry");
                JSONObject updatejObject = thejObject.getJSONObject("update");
                String need_update = updatejObject.getString("$t");
                // Comparison is exact and case-sensitive, so "Available" would be reported as
                // UPDATE_NONE.
                if (need_update.equals("available"))
                {
                    status = UPDATE_AVAILABLE;
                }
                else if (need_update.equals("force"))
                {
                    status = UPDATE_REQUIRED;
                }

            } catch (JSONException e) {
                // report error
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * Only supplies the OAuth 1.0a signing scheme to the Scribe ServiceBuilder; the token
     * endpoints are never contacted because callers sign with an empty token.
     */
    public static class TwoLeggedOAuth extends DefaultApi10a
    {
        @Override
        public String getAccessTokenEndpoint()
        {
            // Returning empty strings satisfies the abstract API; these endpoints are not used by
            // the signing-only calls in this class.
            return "";
        }

        @Override
        public String getRequestTokenEndpoint()
        {
            return "";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken)
        {
            return "";
        }
    }
}
