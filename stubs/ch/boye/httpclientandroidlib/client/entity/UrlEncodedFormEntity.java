// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// a form body; Apache's UrlEncodedFormEntity does the encoding.
package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class UrlEncodedFormEntity extends org.apache.http.client.entity.UrlEncodedFormEntity implements HttpEntity {
    public UrlEncodedFormEntity(List<NameValuePair> parameters) throws UnsupportedEncodingException {
        super(parameters);
    }
}
