// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// a request parameter; the same as org.apache.http.NameValuePair.
package ch.boye.httpclientandroidlib;

public interface NameValuePair extends org.apache.http.NameValuePair {
}
