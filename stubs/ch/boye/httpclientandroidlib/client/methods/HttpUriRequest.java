// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// a request with a URI; the same as org.apache.http.client.methods.HttpUriRequest.
package ch.boye.httpclientandroidlib.client.methods;

public interface HttpUriRequest extends org.apache.http.client.methods.HttpUriRequest {
}
