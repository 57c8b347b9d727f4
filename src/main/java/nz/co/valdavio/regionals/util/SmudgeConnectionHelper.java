/*
 * Wraps HTTP calls for an Android app: GET returning text or a decoded Bitmap, POST of a string
 * body, and a multipart upload of raw bytes. Each asynchronous method starts an AsyncTask whose
 * background step calls the matching synchronous method, and whose UI-thread step hands the status
 * code, result and the caller's extraData to a listener. The synchronous GET and POST copy the
 * caller's header map onto the request and run it on the supplied HttpClient. They read the body
 * directly or, when the caller asked for gzip, through a magic-byte check and GZIPInputStream.
 * Exceptions raised while executing and reading a request are caught and logged, so callers see
 * them as a status of -1 or the shared ERROR text in the body.
 */
package nz.co.valdavio.regionals.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * All members are static, so the class holds no per-request state; the client, URI, headers and
 * extraData travel through method parameters.
 */
public class SmudgeConnectionHelper {

    /*******************************************************************************************
     * CONSTANTS
     *******************************************************************************************/

    private static final String ERROR = "Connection Error, please try again";

    /*******************************************************************************************
     * HELPER CLASSES
     *******************************************************************************************/

    public static class ResultObject {
        /**
         * HTTP status from the response, or -1 when no client or URI was given or the request
         * threw before a status line was read.
         */
        public int statusCode;
        public String body;
        public Header[] headers;

        public ResultObject(int _statusCode, String _body, Header[] _headers) {
            statusCode = _statusCode;
            body = _body;
            headers = _headers;
        }
    }

    /**
     * Same shape as ResultObject, but carries the decoded image; image stays null when decoding
     * fails or the body is not an image.
     */
    public static class BitmapResultObject {
        public int statusCode;
        public Bitmap image;
        public Header[] headers;

        public BitmapResultObject(int _statusCode, Bitmap _image, Header[] _headers) {
            statusCode = _statusCode;
            image = _image;
            headers = _headers;
        }
    }

    /*******************************************************************************************
     * IMAGE METHODS
     *******************************************************************************************/

    public static void doGetBitmapAsynchronous(final GetBitmapListener listener, final DefaultHttpClient client, final URI uri, final HashMap<String, String> headers, final Object extraData) {
        // The task's result is built off the UI thread, and the listener is only called on the UI
        // thread after it finishes.
        new AsyncTask<Void, Void, BitmapResultObject>() {  // ASYNCHRONOUS TASK
            @Override
            protected BitmapResultObject doInBackground(Void... params) { // DO IN BACKGROUND THREAD

                // No DefaultHttpClient-specific call is made here; it is passed on as a plain
                // HttpClient.
                return doGetBitmapSynchronous(client, uri, headers, extraData);

            }

            @Override
            protected void onPostExecute(BitmapResultObject result) { // AFTER IN UI THREAD
                super.onPostExecute(result);
                // extraData is handed back unchanged, so a caller issuing several image requests
                // can tell which one this result belongs to.
                listener.getBitmapResponse(result.statusCode, result.image, extraData);
            }
        }.execute((Void) null);
    }

    /**
     * extraData is accepted but not read here; it exists so the asynchronous wrapper can share the
     * same parameters.
     */
    public static BitmapResultObject doGetBitmapSynchronous(HttpClient client, URI uri, HashMap<String, String> headers, Object extraData) {
        Bitmap bmp = null;

        if (client != null && uri != null) {
            HttpGet httpget;
            HttpResponse response = null;
            // Stays -1 if client.execute throws, so a network failure reports -1 rather than an
            // HTTP status.
            int connError = -1;
            httpget = new HttpGet(uri);

            Header[] responseHeaders = null;

            // GET RESULTS
            Log.e("Getting image: ", "" + uri.toString());

            // HEADERS
            if (headers != null) {
                // setHeader replaces any earlier value under the same name; the map's iteration
                // order decides nothing, because its keys are unique.
                for (String key : headers.keySet()) {
                    String header = key;
                    String data = headers.get(key);
                    httpget.setHeader(header, data);
                }
            }

            InputStream is = null;

            try {

                // RESPONSE
                response = client.execute(httpget);

                // Headers and status are captured before the body is read, so they are still
                // returned if decoding later throws.
                responseHeaders = response.getAllHeaders();

                connError = response.getStatusLine().getStatusCode(); // CONNECTION ERROR CODE

                HttpEntity entity = response.getEntity();

                // A response without a body reports -1 and drops the real status code and headers.
                if (entity == null) {
                    return new BitmapResultObject(-1, null, null);
                }

                is = entity.getContent();
                // BitmapFactory returns null for data it cannot decode; that null is passed on
                // without an error.
                bmp = BitmapFactory.decodeStream(is);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The content stream is closed whether decoding succeeded or threw, which releases
                // the connection back to the client.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // When an exception was caught after execute, the real status code is returned
            // alongside a null image.
            return new BitmapResultObject(connError, bmp, responseHeaders);

        } else {
            return new BitmapResultObject(-1, null, null);
        }
    }

    /*******************************************************************************************
     * GET METHODS
     *******************************************************************************************/

    /**
     * Get Request, result is passed to the listener on the UI thread
     */
    public static void doGetAsynchronous(final GetListener listener, final HttpClient client, final URI uri, final HashMap<String, String> headers, final Object extraData) {
        new AsyncTask<Void, Void, ResultObject>() {  // ASYNCHRONOUS TASK
            @Override
            protected ResultObject doInBackground(Void... params) { // DO IN BACKGROUND THREAD
                return doGetSynchronous(client, uri, headers, extraData);
            }

            @Override
            protected void onPostExecute(ResultObject result) { // AFTER IN UI THREAD
                super.onPostExecute(result);

                // Unlike the bitmap listener, this one also receives the request URI.
                listener.getResponse(result.statusCode, result.body, uri, extraData);
            }
        }.execute((Void) null);
    }

    /**
     * Get Request, returns object for post execution
     */
    public static ResultObject doGetSynchronous(HttpClient client, URI uri, HashMap<String, String> headers, Object extraData) {
        if (client != null && uri != null) {

            HttpGet httpget;
            HttpResponse response = null;
            // Keeps -1 only when client.execute itself throws; any later failure keeps the real
            // status code with ERROR as the body.
            int connError = -1;
            httpget = new HttpGet(uri);

            String chunkTotal = null;
            // Set only when the caller's own headers request gzip; the response's Content-Encoding
            // header is not consulted.
            boolean useGzip = false;

            Header[] responseHeaders = null;

            // GET RESULTS
            Log.e("URI", "" + uri.toString());

            // ADD HEADERS
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String header = key;
                    String data = headers.get(key);
                    httpget.setHeader(header, data);

                    // The match is case-sensitive substring matching, so "Accept-Encoding: gzip,
                    // deflate" turns gzip handling on but "accept-encoding" does not.
                    if (header.contains("Accept-Encoding") && data.contains("gzip")) {
                        useGzip = true;
                    }
                }
            }

            try {
                // GET RESPONSE
                response = client.execute(httpget);
                responseHeaders = response.getAllHeaders();
                connError = response.getStatusLine().getStatusCode(); // CONNECTION ERROR CODE
                HttpEntity entity = response.getEntity();
                // Here the real status code is kept with ERROR as the body and null headers.
                if (entity == null) { return new ResultObject(connError, ERROR, null); } // TRAP ERROR
                if (useGzip) {

                    InputStream zipInputStream = null;
                    GZIPInputStream zin = null;
                    ByteArrayOutputStream out = null;
                    try {
                        zipInputStream = entity.getContent();
                        // The whole body is buffered into memory first, so its first bytes can be
                        // inspected before deciding how to decode it.
                        byte[] someBytes = IOUtils.toByteArray(zipInputStream);
                        // GZIP_MAGIC is 0x8b1f, so the body counts as gzip when byte 0 is 0x1f and
                        // byte 1 is 0x8b; servers may ignore Accept-Encoding, hence the check
                        // instead of assuming compression.
                        if (someBytes.length > 2 && someBytes[0] == (byte) (GZIPInputStream.GZIP_MAGIC) && someBytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {

                            // IS ZIPPED
                            ByteArrayInputStream baos = new ByteArrayInputStream(someBytes);
                            zin = new GZIPInputStream(baos);

                            out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            int len;
                            // Copies the decompressed bytes in 8192-byte chunks until read returns
                            // -1 at the end of the gzip stream.
                            while ((len = zin.read(buffer, 0, 8192)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        } else {

                            // NOT ZIPPED
                            StringWriter baos2 = new StringWriter();
                            // Uncompressed bodies are copied into a StringWriter as text, using
                            // IOUtils' default character set.
                            ByteArrayInputStream baos = new ByteArrayInputStream(someBytes);
                            IOUtils.copy(baos, baos2);
                            chunkTotal = baos2.toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        chunkTotal = ERROR;
                    } finally {
                        // These close calls can throw IOException, which escapes to the outer
                        // catch and replaces the body with ERROR.
                        if (zipInputStream != null) { zipInputStream.close(); }
                        if (out != null) { out.close(); }
                        if (zin != null) { zin.close(); }
                    }
                    // Runs after the finally block, so a decompressed body overrides any ERROR set
                    // by a failing close inside it; ByteArrayOutputStream can still be read after
                    // close.
                    if (out != null) { chunkTotal = out.toString(); }
                } else {
                    // Without gzip the entity is read as text, with the character set chosen by
                    // EntityUtils from the response.
                    chunkTotal = EntityUtils.toString(entity);
                }
            } catch (ClientProtocolException e) {
                // Any failure while executing or reading makes the body the ERROR text, even
                // though connError may already hold a real status.
                chunkTotal = ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                chunkTotal = ERROR;
                e.printStackTrace();
            } catch (Exception e) {
                chunkTotal = ERROR;
                e.printStackTrace();
            }
            // The returned headers come from the response, not the request.
            return new ResultObject(connError, Strings.nullToEmpty(chunkTotal), responseHeaders); // STRING NEVER NULL
        } else {
            // No request is made at all without both a client and a URI.
            return new ResultObject(-1, ERROR, null); // TRAP ERROR
        }
    }

    /*******************************************************************************************
     * POST METHODS
     *******************************************************************************************/

    public static void doPostAsynchronous(final PostListener listener, final DefaultHttpClient client, final URI uri, final HashMap<String, String> headers, final String postString, final Object extraData) {
        // Mirrors doGetAsynchronous, but calls the POST path with the extra body string.
        new AsyncTask<Void, Void, ResultObject>() { // ASYNCHRONOUS CALL
            @Override
            protected ResultObject doInBackground(Void... params) { // DO IN BACKGROUND THREAD
                return doPostSynchronous(client, uri, headers, postString, extraData);
            }

            @Override
            protected void onPostExecute(ResultObject result) { // AFTER IN UI THREAD
                super.onPostExecute(result);

                // The status and body reach the listener on the UI thread, together with the URI
                // and the caller's extraData.
                listener.postResponse(result.statusCode, result.body, uri, extraData);
            }
        }.execute((Void) null);
    }

    /**
     * Follows the same header, gzip and error handling as doGetSynchronous, with a string body
     * added to the request.
     */
    public static ResultObject doPostSynchronous(HttpClient client, URI uri, HashMap<String, String> headers, String postString, Object extraData) {
        int connError = -1;
        Header[] responseHeaders = null;
        // Unlike the GET path, the client and URI are not null-checked before the request is
        // built, and this line sits outside the try block.
        HttpPost request = new HttpPost(uri);
        Log.e("URI", "" + uri.toString());

        String chunkTotal = null;
        boolean useGzip = false;

        if (headers != null) {
            for (String key : headers.keySet()) {
                String header = key;
                String data = headers.get(key);
                request.setHeader(header, data);

                if (header.contains("Accept-Encoding") && data.contains("gzip")) {
                    useGzip = true;
                }
            }
        }

        // RESPONSE
        HttpResponse response = null;

        // ADD POST STRING
        try {
            // A null or empty postString sends the POST with no body at all.
            if (postString != null && !postString.equals("")) {
                StringEntity entity = new StringEntity(postString);
                request.setEntity(entity);
            }

            // EXECUTE
            response = client.execute(request);
            responseHeaders = response.getAllHeaders();
            connError = response.getStatusLine().getStatusCode(); // CONNECTION ERROR CODE
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                // Here the status is forced to -1, unlike the GET path, which keeps the real
                // status code.
                return new ResultObject(-1, ERROR, null); // TRAP ERROR
            }

            if (useGzip) {

                InputStream zipInputStream = null;
                GZIPInputStream zin = null;
                ByteArrayOutputStream out = null;
                try {
                    zipInputStream = entity.getContent();
                    byte[] someBytes = IOUtils.toByteArray(zipInputStream);
                    // Only the first byte is compared with the low byte of GZIP_MAGIC (0x1f); the
                    // second byte is not checked on this path.
                    if (someBytes.length > 2 && someBytes[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) {

                        // IS ZIPPED
                        ByteArrayInputStream baos = new ByteArrayInputStream(someBytes);
                        zin = new GZIPInputStream(baos);

                        out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = zin.read(buffer, 0, 8192)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } else {

                        // NOT ZIPPED
                        StringWriter baos2 = new StringWriter();
                        ByteArrayInputStream baos = new ByteArrayInputStream(someBytes);
                        IOUtils.copy(baos, baos2);
                        chunkTotal = baos2.toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    chunkTotal = ERROR;
                } finally {
                    if (zipInputStream != null) { zipInputStream.close(); }
                    if (out != null) { out.close(); }
                    if (zin != null) { zin.close(); }
                }
                // As in the GET path, a decompressed body replaces any ERROR text left by the
                // inner catch.
                if (out != null) { chunkTotal = out.toString(); }
            } else {
                chunkTotal = EntityUtils.toString(entity);
            }
        } catch (ClientProtocolException e) {
            chunkTotal = ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            chunkTotal = ERROR;
            e.printStackTrace();
        } catch (Exception e) {
            chunkTotal = ERROR;
            e.printStackTrace();
        }

        // connError stays -1 only when execute throws; otherwise a real status is returned even
        // when the body is ERROR.
        return new ResultObject(connError, Strings.nullToEmpty(chunkTotal), responseHeaders); // STRING NEVER NULL
    }

    /**
     * Uploads the bytes as one multipart/form-data file field named "userfile" with filename
     * image.jpg, and returns the last line of the server's reply, or null when nothing was read.
     */
    public static String doPostBytes(byte[] thisData, URI uri) {
        String serverResponseMessage = null;
        HttpURLConnection conn = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary marks each part in the body: the part opens with "\r\n--*****\r\n" and the
        // body closes with "\r\n--*****--\r\n".
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;
        // The data is written in chunks of at most 1 MiB; a 2621440-byte array goes out as
        // 1048576, 1048576 and 524288 bytes.
        int maxBufferSize = 1048576;

        ByteArrayInputStream bais = new ByteArrayInputStream(thisData);

        DataInputStream inStream = null;

        try {
            URL url = uri.toURL();

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // The opening boundary line, part headers and a blank line must come before the raw
            // bytes, so the server can find where the file data starts.
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + "image.jpg" + "\"" + lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream" + lineEnd + lineEnd);

            // For a ByteArrayInputStream, available() is the count of unread bytes, so the buffer
            // is sized to the first chunk and each loop step reads the next one.
            bytesAvailable = bais.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            bytesRead = bais.read(buffer, 0, bufferSize);
            // The loop ends when read returns 0 or -1, which happens once available() has dropped
            // to zero.
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = bais.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = bais.read(buffer, 0, bufferSize);
            }
            // The trailing "--" after the boundary tells the server that no more parts follow.
            dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);

            bais.close();
            dos.flush();
            dos.close();
        } catch(MalformedURLException e) {
            Log.e("Debug", "error: " + e.getMessage(), e);
        } catch(IOException e) {
            Log.e("Debug", "error: " + e.getMessage(), e);
        }

        // NO CONNECTION COULD BE OPENED
        if (conn == null) {
            // conn is null only when toURL or openConnection threw, in which case
            // serverResponseMessage is still null.
            return serverResponseMessage;
        }

        try {
            inStream = new DataInputStream(conn.getInputStream());
            String str;
            // Each line overwrites the last, so only the final line of the reply is returned;
            // every line is logged.
            while ((str = inStream.readLine()) != null) {
                Log.e("Debug", "Server Response " + str);
                serverResponseMessage = str;
            }
            inStream.close();
        } catch(IOException e) {
            Log.e("Debug", "error: " + e.getMessage(), e);
        }
        // The connection is closed even when reading the reply threw.
        conn.disconnect();

        return serverResponseMessage;
    }

    /*******************************************************************************************
     * LISTENERS
     *******************************************************************************************/

    public interface GetListener {
        /**
         * connError is the status code from ResultObject, and response is the body text, which is
         * an empty string at worst.
         */
        public void getResponse(int connError, String response, URI uri, Object extraData);
    }

    public interface GetBitmapListener {
        /**
         * Called on the UI thread; response is null whenever the request or the decoding failed.
         */
        public void getBitmapResponse(int connError, Bitmap response, Object extraData);
    }

    /**
     * Called on the UI thread with the POST status and body, and with the same URI and extraData
     * the caller passed in.
     */
    public interface PostListener {
        public void postResponse(int connError, String response, URI uri, Object extraData);
    }
}
