// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// a protocol error; checked, an IOException (through Apache's ClientProtocolException).
package ch.boye.httpclientandroidlib.client;

public class ClientProtocolException extends org.apache.http.client.ClientProtocolException {
    public ClientProtocolException(Throwable cause) {
        super(cause);
    }
}
