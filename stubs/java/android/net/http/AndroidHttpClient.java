/*
 * Declares only an abstract close(); the real AndroidHttpClient is a final class that implements
 * HttpClient.
 */
package android.net.http;

/**
 * Stands in for android.net.http.AndroidHttpClient, absent from android-all 15. The app never
 * makes one: it only tests its HttpClient with instanceof and would then call close().
 */
public abstract class AndroidHttpClient {

	public abstract void close();
}
