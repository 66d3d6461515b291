// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// a response, as returned by impl.client.DefaultHttpClient.execute (status line and entity only).
package ch.boye.httpclientandroidlib;

public interface HttpResponse {
    StatusLine getStatusLine();

    HttpEntity getEntity();
}
