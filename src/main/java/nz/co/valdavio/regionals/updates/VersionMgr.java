package nz.co.valdavio.regionals.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs version validation for an
 * application, against the Mobilatr
 * service.
 */
public class VersionMgr
{
    /**
     * Indicates that version upgrade is not required.
     */
    public static final int UPGRADE_NOT_REQUIRED = 0;
    
    /**
     * Indicates that a warning should be shown to the user, 
     * prompting them to upgrade their version of the application.
     * However, they can still continue to use the application
     * if they do not wish to upgrade.
     */
    public static final int UPGRADE_WARNING = 1;
    
    /**
     * Indicates that an upgrade is required and that the user
     * cannot use their current version of the application
     * until they have upgraded.
     */
    public static final int UPGRADE_FORCED = 2;

    /**
     * Indicates that there is currently validation
     * occurring 
     */
    public static final int UPGRADE_VALIDATING = -1;
    
    private static final String MOBILATR_URL = "http://updates.example/services/apps/%s/upgrade?current_version=%s";
    
    private static final String JSON_KEY_UPGRADE = "upgrade";
    
    private static final String JSON_KEY_LATEST_VERSION = "latest_version";
    
    private static final int CONNECTION_TIME_OUT = 3000;
    
    private static final String DEFAULT_SOFT_UPDATE_MSG = "";
    
    private static final String DEFAULT_FORCE_UPDATE_MSG = "";
    
    private static final String MOBILATR_REPONSE_SUGGEST = "suggest";
    
    private static final String MOBILATR_REPONSE_FORCED = "force";
    
    public static final String REQUEST_METHOD_GET = "GET";
    
    private static VersionMgr theInstance;
    
    private String mySoftUpdateMsg = DEFAULT_SOFT_UPDATE_MSG;
    
    private String myForceUpdateMsg = DEFAULT_FORCE_UPDATE_MSG;
    
    private OnProcessComplete myListener;
    
    /**
     * Default private constructor
     * to enforce the singleton pattern.
     */
    private VersionMgr () { }
    
    /**
     * Get the VersionMgr.
     * 
     * @return The VersionMgr single instance.
     */
    public static VersionMgr getInstance()
    {
        // Created lazily on the first call and reused after that.
        if (theInstance == null) 
        {
            theInstance = new VersionMgr();
        }
        return theInstance;
    }

    /**
     * Get the message that will be shown to the user
     * when performing a soft upgrade.
     * 
     * @return A String value, possibly null or empty.
     */
    public String getSoftUpdateMsg()
    {
        return mySoftUpdateMsg;
    }

    /**
     * Set the message that will be shown to the user
     * when performing a soft upgrade.
     * 
     * @param softUpdateMsg Value may be null or empty.
     */
    public void setSoftUpdateMsg(String softUpdateMsg)
    {
        mySoftUpdateMsg = softUpdateMsg;
    }

    /**
     * Get the message that will be shown to the user
     * when performing a forced upgrade.
     * 
     * @return A String value, possibly null or empty.
     */
    public String getForceUpdateMsg()
    {
        return myForceUpdateMsg;
    }

    /**
     * Set the message that will be shown to the user
     * when a forced upgrade is to be performed.
     * 
     * @param forceUpdateMsg Value may be null or empty.
     */
    public void setForceUpdateMsg(String forceUpdateMsg)
    {
        myForceUpdateMsg = forceUpdateMsg;
    }
    
    /**
     * Get the listener
     * 
     * @return An OnProcessComplete object. Possible null.
     */
    public OnProcessComplete getListener() {
        return myListener;
    }

    /**
     * Sets the listener that will be notified when validation
     * completes.
     * 
     * @param pListener Value may be null.
     */
    public void setOnCompleteListener(OnProcessComplete pListener) {
        myListener = pListener;
    }

    /**
     * Validates the current version of the given application 
     * against version information stored on the Mobilatr service. 
     * will determine if the application should be upgraded.
     * If a listener is set, validation runs in the background and
     * this method returns 0.
     * 
     * @param pAppContext Context object for the application requiring validation
     * 
     * @param pAppId The unique ID given to applications by Mobilatr
     * 
     * @return An integer indicating the level of upgrade required. 
     * 1 indicates optional upgrade via a warning message, 2
     * indicates a forced upgrade and 0 indicates no upgrade is required.
     * 
     * @throws CannotCompleteException if the validation failed. This exception indicates that
     * not all or no data was retrieved from Mobilatr and as a result no determination
     * on an application's upgrade status can be made; the version is valid by default.
     * {@link VersionMgr#UPGRADE_WARNING}, {@link VersionMgr#UPGRADE_FORCED} and {@link VersionMgr#UPGRADE_NOT_REQUIRED}.
     */
    public int validateVersion(Context pAppContext, String pAppId) throws CannotCompleteException
    {
        int valid;
        // With no listener, the request runs on the calling thread and blocks it through the
        // connect and the read. With a listener, the work moves to a background task, and the
        // return value is always UPGRADE_NOT_REQUIRED. The real level arrives through the
        // listener.
        if (myListener == null)
        {
            valid = getVersionUpdateLevel(pAppContext, pAppId);
        }
        else
        {
            VersionValidatorTask task = new VersionValidatorTask(pAppId);
            task.execute(pAppContext);
            valid = UPGRADE_NOT_REQUIRED;
        }
        return valid;
    }
    
    /**
     * Will validate the current version of the given application.
     * The version will be validated in a seperate thread in order
     * not to block the calling (UI) thread.
     * 
     * @param pAppContext A Context instance for the application to be validated.
     * 
     * @param pAppId The unique Mobilatr application Id.
     * 
     * @param pListener The listener that will be notified when
     * validation has completed.
     */
    public void validateVersion(Context pAppContext, String pAppId, OnProcessComplete pListener)
    {
        // This replaces any earlier listener. The singleton holds one listener, and onPostExecute
        // reads it at completion, so a pending task reports to whichever listener is set when it
        // finishes.
        this.setOnCompleteListener(pListener);
        VersionValidatorTask task = new VersionValidatorTask(pAppId);
        task.execute(pAppContext);
    }
    
    private int getVersionUpdateLevel(Context pAppContext, String pAppId) throws CannotCompleteException
    {
        int updateLevel = UPGRADE_NOT_REQUIRED;
        HttpURLConnection conn = null;
        try
        {
            conn = createConnection(pAppContext, pAppId);
            // getResponseCode() is what actually opens the connection, so network errors surface
            // here as the IOException subtypes caught below.
            int responseCode = conn.getResponseCode();

            // A 404 means the appId is unknown and is reported as a failure. Any other code apart
            // from 200 falls through and yields UPGRADE_NOT_REQUIRED.
            if (responseCode == 404) 
            {
                throw new CannotCompleteException("Failed to validate version. The appId is unknown");
            }
            if (responseCode == HttpURLConnection.HTTP_OK) 
            {
                String response = readStream(conn.getInputStream());
            
                MobilatrResponse mr = parseResponse(response);
                // Only "suggest" and "force" raise the level, compared case-sensitively. Any other
                // value leaves UPGRADE_NOT_REQUIRED.
                if (mr.getUpgrade().equals(MOBILATR_REPONSE_SUGGEST))
                {
                    updateLevel = UPGRADE_WARNING;
                }
            
                else if (mr.getUpgrade().equals(MOBILATR_REPONSE_FORCED))
                {
                    updateLevel = UPGRADE_FORCED;
                }
            }
        }
        
        catch (FileNotFoundException fne)
        {
          // No data at the URL. The service is not giving us any information i.e. can't get upgrade status. Do nothing.
        }
        catch (UnknownHostException uh)
        {
          // Failed.. but continue anyway - this probably means there is no connection
        }
        catch (SocketTimeoutException e) 
        {
          // A timeout is reported as a failure. FileNotFoundException and UnknownHostException are
          // swallowed instead and return UPGRADE_NOT_REQUIRED.
          throw new CannotCompleteException("Failed to validate application version as the connection timed out", e);  
        } 
        catch (IOException e) 
        {
          throw new CannotCompleteException("Failed to get version info [" + e + "]", e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return updateLevel;
    }
    
    private class VersionValidatorTask extends AsyncTask<Context, Void, Integer>
    {
        private String myAppId;
        
        private CannotCompleteException myException;
        
        private VersionValidatorTask(String pAppId) {
            
            myAppId = pAppId;
        }

        @Override
        protected Integer doInBackground(Context... pArgs)
        {
            int updateLevel = UPGRADE_NOT_REQUIRED;
            // If no Context is passed, no request is made and UPGRADE_NOT_REQUIRED is returned.
            if (pArgs.length > 0)
            {
                try
                {
                    updateLevel = getVersionUpdateLevel(pArgs[0], myAppId);
                }
                catch (CannotCompleteException exception)
                {
                    // The exception is stored rather than thrown, so onPostExecute can hand it to
                    // the listener on the UI thread. In that case the level stays
                    // UPGRADE_NOT_REQUIRED.
                    myException = exception;
                }
            }
            return updateLevel;
        }
        
        @Override
        protected void onPostExecute(Integer pResult)
        {
            super.onPostExecute(pResult);
            if (myListener != null)
            {
                myListener.onProcessComplete(pResult, myException);
            }
        }
        
        
    }

    private HttpURLConnection createConnection(Context pAppContext, String pAppId) throws CannotCompleteException
    {   
        try
        {
            PackageInfo pInfo = pAppContext.getPackageManager().getPackageInfo(pAppContext.getPackageName(), 0);
            // Inserts the appId and the installed versionName unencoded. For example, "abc" and
            // "1.2" give ".../apps/abc/upgrade?current_version=1.2".
            String url = String.format(MOBILATR_URL, pAppId , pInfo.versionName);
            URL                  versionURL = new URL(url);
            HttpURLConnection    conn       = (HttpURLConnection) versionURL.openConnection();

            conn.setRequestMethod(REQUEST_METHOD_GET);
            // The 3000 ms limit applies to establishing the connection and to each read.
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setReadTimeout(CONNECTION_TIME_OUT);
            conn.setRequestProperty("Accept", "application/json");
            
            return conn;
        }
        catch (PackageManager.NameNotFoundException ne)
        {
            throw new CannotCompleteException("VersionMgr failed to get the package name for the application.", ne);
        }
        catch (IOException e)
        {
          throw new CannotCompleteException("VersionMgr failed to create a Connection. [" + e + "]", e);   
        }
    }
    
    private String readStream(InputStream pIn) throws CannotCompleteException 
    {
        String         content       = null;
        BufferedReader bufferedReader = null;
        
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(pIn));
            String         line;
            StringBuffer   strBuffer  = new StringBuffer();
            // readLine() drops line terminators, so the lines are concatenated with nothing
            // between them. That is harmless for JSON whitespace.
            while ((line = bufferedReader.readLine()) != null) {
                strBuffer.append(line);
            }
            content = strBuffer.toString();
        }
        
        catch (IOException e) {
            throw new CannotCompleteException("Failed to read String [" + e + "]");
        }
        
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    throw new CannotCompleteException("Failed to close Stream [" + e + "]");
                }
            }
        }
        
        
        return content;
      }
    
    private MobilatrResponse parseResponse(String pStrResponse) throws CannotCompleteException
    {
        try
        {
            JSONObject jObj = new JSONObject(pStrResponse);
            // getString() throws if either key is missing, so both "upgrade" and "latest_version"
            // must be present. Non-string values are coerced to their string form.
            String upgrade = jObj.getString(JSON_KEY_UPGRADE);
            String latestVersion = jObj.getString(JSON_KEY_LATEST_VERSION);

            return new MobilatrResponse(upgrade, latestVersion);  
        }
        catch (JSONException je)
        {
            throw new CannotCompleteException(je.toString(), je);
        }
        
    }
}
