// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the client; it hands each request to an Apache HttpClient 4.3.6 client (HttpClients.createDefault()).
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.androidextra.HttpClientAndroidLog;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

public class DefaultHttpClient {
    public HttpClientAndroidLog log = new HttpClientAndroidLog();

    private final CloseableHttpClient client = HttpClients.createDefault();

    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        final org.apache.http.HttpResponse response;
        try {
            response = client.execute(request);
        } catch (org.apache.http.client.ClientProtocolException e) {
            throw new ClientProtocolException(e);
        }
        // The response here offers only the status code and the entity, while the library's
        // HttpResponse also carries headers, protocol version and locale.
        return new HttpResponse() {
            @Override
            public StatusLine getStatusLine() {
                return new StatusLine() {
                    @Override
                    public int getStatusCode() {
                        return response.getStatusLine().getStatusCode();
                    }
                };
            }

            @Override
            public HttpEntity getEntity() {
                return response.getEntity() == null ? null : new Entity(response.getEntity());
            }
        };
    }

    private static class Entity extends HttpEntityWrapper implements HttpEntity {
        Entity(org.apache.http.HttpEntity wrapped) {
            super(wrapped);
        }
    }
}
