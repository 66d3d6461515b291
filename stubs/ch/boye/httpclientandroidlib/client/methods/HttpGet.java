// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the HTTP GET request, handed on to Apache's HttpGet.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends org.apache.http.client.methods.HttpGet implements HttpUriRequest {
    public HttpGet(String uri) {
        super(uri);
    }
}
