// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the status line of a response (only the status code is used).
package ch.boye.httpclientandroidlib;

public interface StatusLine {
    int getStatusCode();
}
