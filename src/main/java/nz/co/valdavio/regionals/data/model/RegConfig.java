/*
 * Holds the app's remote configuration as a single static instance, theConfig. parseConfigJson
 * builds it from the server's JSON; saveConfig and loadConfig store it in and read it from the
 * file theConfig.txt. Parsing fills URLs from "links" and keys from "keys", and a synchronised run
 * downloads the header, footer and button images into a local folder. Later,
 * getConfigImageSynchronous or getConfigImageAsynchronous load those images by name through the
 * path map that the download step fills. use2xImages must be set before images are downloaded,
 * because it decides which resolution is fetched.
 */
package nz.co.valdavio.regionals.data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import nz.co.valdavio.regionals.data.RegURIs;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.manager.RegHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.SmudgeSynchroniser;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegConfig implements Serializable {

    private static final String IMGHEADER2X = "img:header@2x";
    private static final String IMGHEADERALT2X = "img:headeralt@2x";
    private static final String IMGHEADERLANDSCAPE2X = "img:headerlandscape@2x";
    private static final String IMGREPORTBUTTON2X = "img:reportbutton@2x";
    private static final String IMGREPORTBUTTONHIGHLIGHT2X = "img:reportbuttonhighlight@2x";
    private static final String IMGFOOTER2X = "img:footer@2x";
    public static final String IMGHEADER = "img:header";
    public static final String IMGFOOTER = "img:footer";
    public static final String IMGHEADERLANDSCAPE = "img:headerlandscape";
    public static final String IMGREPORTBUTTONHIGHLIGHT = "img:reportbuttonhighlight";
    public static final String IMGHEADERALT = "img:headeralt";
    public static final String IMGREPORTBUTTON = "img:reportbutton";
    private static final String[] IMAGE_NAMES_SMALL = new String[] {
            IMGFOOTER, IMGHEADER, IMGHEADERALT, IMGHEADERLANDSCAPE, IMGREPORTBUTTON, IMGREPORTBUTTONHIGHLIGHT,
    };
    private static final String[] IMAGE_NAMES_LARGE = new String[] {
            IMGFOOTER2X, IMGHEADER2X, IMGHEADERALT2X, IMGHEADERLANDSCAPE2X, IMGREPORTBUTTON2X,IMGREPORTBUTTONHIGHLIGHT2X,
    };
    /**
     * Static and so not saved with the config; it picks which set of image names is downloaded.
     */
    public static boolean use2xImages = false;
    private static final long serialVersionUID = 5154796170852861505L;

    private static final String FACEBOOK_KEY = "facebook_key";
    private static final String FACEBOOK_SECRET = "facebook_secret";
    private static final String SUBMISSION_API_KEY = "submission_api_key";
    private static final String SUBMISSION_API_SECRET = "submission_api_secret";
    private static final String BACKGROUND_COLOR = "background_color_nav";
    private static final String AD_PUBLICATION = "ad_publication";
    private static final String POSTCODE = "postcode";
    private static final String STYLESHEET = "stylesheet";
    private static final String FDPASSIGNMENT = "fdp:assignment";
    private static final String FDPASSIGNMENTSUBMISSION = "fdp:submission_api";
    private static final String FDPCONTENT = "fdp:content";
    private static final String FDPWEATHER = "fdp:weather";
    private static final String FDPTIP = "fdp:tip";
    private static final String HOCKEY = "hockeyapp";
    private static final String GA = "ga";
    private static final String TWITTER_KEY = "twitter_key";
    private static final String TWITTER_SECRET = "twitter_secret";
    private static final String TWITTER_CB_URL = "twitter_cb_url";

    public static final String REG_CONFIG_EXTRA = "regconfigextra";
    public static RegConfig theConfig = null;
    public static String fileName = "theConfig.txt";

    public String id;
    public String title;
    public String environment;
    public String version;
    public String ad_publication;
    public String postcode;
    public String facebook_key;
    public String facebook_secret;
    public String twitter_key;
    public String twitter_secret;
    public String twitter_cb_url;

    public String stylesheetUrl;
    public String stylesheetString;
    public String fdpassignment;
    public String fdpassignmentsubmission;
    public String fdpcontent;
    public String fdpweather;
    public String fdptip;
    public String ga;
    public String color;
    public String submission_api_key;
    public String submission_api_secret;
    public String hockey_key;

    /**
     * All three maps use the link "rel" as key: mImageLinks holds the image URL, mImageNames the
     * local file name, and mImagePaths the full local path used for loading.
     */
    private HashMap<String, String> mImageLinks;
    private HashMap<String, String> mImageNames;
    private HashMap<String, String> mImagePaths;

    /**
     * Replaces theConfig with whatever the helper reads back from theConfig.txt.
     */
    public static void loadConfig(Context context) {
        theConfig = (RegConfig) SmudgeAndroidHelper.readObjectFromFile(context, fileName);
    }

    /**
     * Builds a fresh config and always installs it as theConfig, even when parsing fails. The
     * return value reports success. A missing "environment" marks failure but parsing goes on; an
     * error inside "links" stops the loop, so later links stay unset.
     */
    public static boolean parseConfigJson(final Context context, final HttpClient client, final JSONObject configJson) {
        final RegConfig regConfig = new RegConfig();
        regConfig.mImageLinks = new HashMap<String, String>();
        regConfig.mImageNames = new HashMap<String, String>();
        regConfig.mImagePaths = new HashMap<String, String>();

        boolean success = true;
        try {
            regConfig.environment = configJson.getString("environment");
        } catch (Exception e1) {
            success = false;
            e1.printStackTrace();
        }

        String href, filename;
        try {
            JSONArray links = configJson.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                String ref = link.getString("rel");
                href = link.getString("href");
                // Any rel containing "img", both the plain and the @2x names, is treated as an
                // image; all other rels must match exactly.
                if (ref.contains("img")) {
                    regConfig.mImageLinks.put(ref, href);
                    filename = SmudgeAndroidHelper.getFilenameFromUrl(href);
                    regConfig.mImageNames.put(ref, filename);
                } else if (ref.equals(FDPASSIGNMENT)) {
                    regConfig.fdpassignment = href;
                } else if (ref.equals(FDPASSIGNMENTSUBMISSION)) {
                    regConfig.fdpassignmentsubmission = href;
                } else if (ref.equals(FDPCONTENT)) {
                    regConfig.fdpcontent = href;
                } else if (ref.equals(FDPWEATHER)) {
                    regConfig.fdpweather = href;
                } else if (ref.equals(FDPTIP)) {
                    regConfig.fdptip = href;
                } else if (ref.equals(STYLESHEET)) {
                    regConfig.stylesheetUrl = href;
                }
            }
            JSONArray jsonArray = configJson.optJSONArray(HOCKEY);
            if (jsonArray != null) {
                // Only the "value" of the first entry of the hockeyapp array is used.
                regConfig.hockey_key = jsonArray.getJSONObject(0).optString("value");
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            success = false;
        }

        ArrayList<Runnable> runnables = new ArrayList<Runnable>();
        runnables.add(new Runnable() {
            @Override
            public void run() {
                regConfig.downloadConfigImagesIfNeeded(context, client);
            }
        });

        // The image download passed in as a runnable and the key parsing in synchronisedRun are
        // coordinated by SmudgeSynchroniser, and the boolean result comes from RunSychronised.
        SmudgeSynchroniser<Boolean> sync = new SmudgeSynchroniser<Boolean>(runnables, 1) {

            @Override
            public Boolean synchronisedRun() {
                try {
                    boolean success = true;
                    JSONArray keys = configJson.getJSONArray("keys");
                    for (int i = 0; i < keys.length(); i++) {
                        JSONObject key = keys.getJSONObject(i);
                        String name = key.getString("name");
                        String value = key.getString("value");
                        if (name.equals(AD_PUBLICATION)) {
                            regConfig.ad_publication = value;
                        } else if (name.equals(FACEBOOK_KEY)) {
                            regConfig.facebook_key = value;
                        } else if (name.equals(FACEBOOK_SECRET)) {
                            regConfig.facebook_secret = value;
                        } else if (name.equals(GA)) {
                            regConfig.ga = value;
                        } else if (name.equals(POSTCODE)) {
                            regConfig.postcode = value;
                        } else if (name.equals(TWITTER_CB_URL)) {
                            regConfig.twitter_cb_url= value;
                        } else if (name.equals(TWITTER_KEY)) {
                            regConfig.twitter_key = value;
                        } else if (name.equals(TWITTER_SECRET)) {
                            regConfig.twitter_secret = value;
                        } else if (name.equals(BACKGROUND_COLOR)) {
                            // Strips the CSS wrapper so that getColor can split on commas. For
                            // example, "rgb(12,34,56)" becomes "12,34,56".
                            value = value.replaceAll("rgb\\(", "");
                            value = value.replaceAll("\\)", "");
                            regConfig.color = value;
                        } else if (name.equals(SUBMISSION_API_KEY)) {
                            regConfig.submission_api_key = value;
                        } else if (name.equals(SUBMISSION_API_SECRET)) {
                            regConfig.submission_api_secret = value;
                        }
                    }
                    return success;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };

        // Uses the config's top-level id for ad_publication when no value is set yet. A missing id
        // is only printed.
        if (regConfig.ad_publication == null) {
            try {
                regConfig.ad_publication = configJson.getString("id");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // The synchronised run (and image download) only happens if parsing so far succeeded
        success = success && sync.RunSychronised();

        theConfig = regConfig;
        return success;
    }

    public static void saveConfig(Context context) {
        if (theConfig != null) {
            SmudgeAndroidHelper.saveObjectToFile(context, fileName, theConfig);
        }
    }

    /**
     * For each image in the chosen set, it stores the local path under both the chosen name and
     * its counterpart from the other set. A lookup by either name then finds the one file that was
     * downloaded. For example, with use2xImages false, "img:header" and "img:header@2x" both map
     * to folder + the file name taken from the header URL. The download is skipped when that file
     * already exists, and it is not saved when the download returns null.
     */
    public void downloadConfigImagesIfNeeded(Context context, HttpClient httpclient) {
        String name, url, path;
        Bitmap bitmap;
        String[] names, skipNames;
        if (use2xImages) {
            names = IMAGE_NAMES_LARGE;
            skipNames = IMAGE_NAMES_SMALL;
        } else {
            names = IMAGE_NAMES_SMALL;
            skipNames = IMAGE_NAMES_LARGE;
        }

        for (int i = 0; i < names.length; i++) {
            String key = names[i];
            String skipName = skipNames[i];

            name = mImageNames.get(key);
            url = mImageLinks.get(key);
            path = RegHelper.getConfigImagePath(context);
            String filePath = path + name;
            mImagePaths.put(key, filePath);
            mImagePaths.put(skipName, filePath);
            File f = new File(filePath);
            if (!f.exists()) {
                SmudgeAndroidHelper.createPathIfNotExist(path);
                bitmap = RegAPIManager.downloadImage(context, RegURIs.GetImageUri(url), httpclient);
                if (bitmap != null) {
                    RegHelper.saveBitmapToFile(filePath, bitmap);
                }
            }
        }
    }

    /**
     * Returns white {255,255,255} when no colour was configured. Otherwise it parses the first
     * three comma parts, so "12,34,56" gives {12,34,56}.
     */
    public int[] getColor() {
        if (color == null) {
            return new int[] { 255, 255, 255 };
        }
        String[] split = color.split(",");
        int r = Integer.parseInt(split[0]);
        int g = Integer.parseInt(split[1]);
        int b = Integer.parseInt(split[2]);
        return new int[] { r, g, b };
    }

    /**
     * Returns a key at once, made of the name plus a random number, and loads the bitmap in the
     * background. onPostExecute then posts the result to the notification centre on the main
     * thread under that key. Callers must subscribe to the returned key to receive the image.
     */
    public String getConfigImageAsynchronous(String name) {
        final String notificationKey = name + new Random().nextInt(Integer.MAX_VALUE);
        AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... arg) {
                return RegHelper.loadBitmapFromFile(mImagePaths.get(arg[0]));
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                SmudgeAndroidNotificationCenter.postNotification(notificationKey, result);
                super.onPostExecute(result);
            }
        };
        task.execute(name);
        return notificationKey;
    }

    /**
     * Loads from disk on the calling thread using the path stored by the download step, so it
     * depends on downloadConfigImagesIfNeeded having filled mImagePaths for this name.
     */
    public Bitmap getConfigImageSynchronous(String name) {
        Bitmap b = RegHelper.loadBitmapFromFile(mImagePaths.get(name));
        return b;
    }
}
