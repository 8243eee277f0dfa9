package com.welredor.qp.remote;

import android.content.Context;
import android.net.Uri;

import com.welredor.facility.Debug;
import com.welredor.facility.EasySSLSocketFactory;
import com.welredor.qp.qpApp;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds the single shared HTTP client and the session cookie store for the whole process.
 */
public class HttpHelper {
	// Non-release builds accept self-signed certificates for testing

	private static DefaultHttpClient client;
	private static CookieStore cookieStore;

	/**
	 * Builds the client lazily, once. It is synchronized so that concurrent callers share one
	 * instance. Both branches use 30 s connect and read timeouts. Both also use a
	 * ThreadSafeClientConnManager so one client can serve several threads.
	 */
	public static synchronized DefaultHttpClient getClient() {
		if(client==null){
			if(Debug.isReleaseBuild()) {
				// This first client only supplies default params. It is replaced below by a client
				// built on the thread-safe manager with those same params.
				client = new DefaultHttpClient();
				SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));

		    	//Set the timeout in milliseconds until a connection is established.
		    	int timeoutConnection = 30000;
		    	HttpParams httpParams = client.getParams();
		    	HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		    	//Set the default socket timeout (SO_TIMEOUT) 
		    	//in milliseconds which is the timeout for waiting for data.
		    	int timeoutSocket = 30000;
		    	HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		        ClientConnectionManager mgr = new ThreadSafeClientConnManager(httpParams, registry);
		        client = new DefaultHttpClient(mgr, client.getParams());
			} else {
			    // This verifier is also installed below as the process-wide default for
			    // HttpsURLConnection. That affects connections not made through this client.
			    HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;

			    client = new DefaultHttpClient();

			    SchemeRegistry registry = new SchemeRegistry();
			    registry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		    	//Set the timeout in milliseconds until a connection is established.
		    	int timeoutConnection = 30000;
		    	HttpParams httpParams = client.getParams();
		    	HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		    	//Set the default socket timeout (SO_TIMEOUT) 
		    	//in milliseconds which is the timeout for waiting for data.
		    	int timeoutSocket = 30000;
		    	HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			    ClientConnectionManager mgr = new ThreadSafeClientConnManager(httpParams, registry);
			    client = new DefaultHttpClient(mgr, client.getParams());

			    // Set verifier     
			    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			}
			
			// For example, version "2.1" with code 21 gives "QP-QuickPay/Android 2.1 (21)". It is
			// set only when a client is built, and logout discards it along with the client.
			final String agent = "QP-QuickPay/Android "+ WebServices.SOFTWARE_VERSION + " (" + WebServices.SOFTWARE_VERSION_CODE + ")";

			client.getParams().setParameter("http.useragent", agent);
			
			Debug.DebugLog("HTTP agent='" + agent + "'");
		}
		return client;
	}
	
	/**
	 * Determines if the user is logged in and has a cookie, which means
	 * the most recent request was valid and the user is known.
	 * 
	 * @return True if the user is logged in and false otherwise.
	 */
	public static boolean isLoggedIn() {
		// Only a PHPSESSID cookie counts as logged in. A null store means logged out.
		boolean result = false;
		if (cookieStore != null) {			
			for (Cookie c : cookieStore.getCookies()) {
				if (c.getName().equals("PHPSESSID")) {
					result =  true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * After this call, the next getClient builds a new client, and isLoggedIn reports false until
	 * setCookieStore is called again.
	 */
	public static synchronized void logout() {
		if (cookieStore != null) {
			cookieStore.clear();
			cookieStore = null;
		}
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
		client = null;
	}

	/**
	 * Keeps the reference it is given. Passing null makes isLoggedIn return false.
	 */
	public static void setCookieStore(final CookieStore cookieStore) {
		HttpHelper.cookieStore = cookieStore;
	}

	public static String buildUrl(String path) {
		return qpApp.getFQServerName() + path;
	}

	/**
	 * Always https, whatever the server setting. Uri.Builder encodes query names and values, and
	 * query must not be null.
	 */
	public static String buildUrl(String authority, String path, List<NameValuePair> query) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https")
				.authority(authority)
				.path(path);
		for(NameValuePair elem : query){
			builder.appendQueryParameter(elem.getName(), elem.getValue());
		}
		return builder.toString();
	}

	/**
	 * Appends a path to the base URL.
	 * 
	 * @param path1 The path appended directly to the server name.
	 * @param path2 The path appended after a separating slash.
	 * 
	 * @return A qualified URL appropriate to access a QP resource.
	 */
	public static String buildUrl(String path1, String path2) {
		return buildUrl(path1) + "/" + path2;
	}
	
	public static String buildUrl(String path1, String path2, String path3) {
		return buildUrl(path1) + "/" + path2 + (path3 != null ? "/" + path3 : "");
	}
	
	public static String buildUrl(Context context, int resourceId) {
		final String result = qpApp.getFQServerName() + context.getString(resourceId);
		System.out.println(result);
		return result;
	}
	
}
