/*
 * Sets up an Apache HttpClient that speaks HTTP/1.1 with UTF-8 content and the app's User-Agent
 * over a pooled connection manager that threads share. Each call builds a new client with a pool
 * of its own.
 */
package nz.co.valdavio.regionals.util;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Builds the HTTP clients the app talks to its servers with.
 */
public class HttpClients {

    /**
     * A client for http and https that one or more threads can share, naming the app and its
     * version in its User-Agent, e.g. "regionals/1.0".
     */
    public static DefaultHttpClient createHttpClient(String packageName, String version) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Used for request bodies that name no charset of their own.
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, packageName + "/" + version);

        // Maps each url scheme to its socket factory and default port, so a url without a port
        // goes to 80 or 443.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The same params go to both the manager and the client, so the settings above hold for
        // every connection.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * Holds only static builders, so nothing creates an instance.
     */
    private HttpClients() {
    }
}
