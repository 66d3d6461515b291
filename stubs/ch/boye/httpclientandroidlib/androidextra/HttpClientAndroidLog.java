// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the client's log switch (the type of DefaultHttpClient.log); it only keeps the flag.
package ch.boye.httpclientandroidlib.androidextra;

public class HttpClientAndroidLog {
    private boolean debug;

    public void enableDebug(boolean enable) {
        debug = enable;
    }
}
