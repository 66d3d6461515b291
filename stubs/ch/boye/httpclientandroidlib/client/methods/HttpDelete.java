// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the HTTP DELETE request, handed on to Apache's HttpDelete.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpDelete extends org.apache.http.client.methods.HttpDelete implements HttpUriRequest {
    public HttpDelete(String uri) {
        super(uri);
    }
}
