// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the HTTP PUT request, handed on to Apache's HttpPut.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPut extends org.apache.http.client.methods.HttpPut implements HttpUriRequest {
    public HttpPut(String uri) {
        super(uri);
    }
}
