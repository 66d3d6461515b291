// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the HTTP POST request, handed on to Apache's HttpPost.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost implements HttpUriRequest {
    public HttpPost(String uri) {
        super(uri);
    }
}
