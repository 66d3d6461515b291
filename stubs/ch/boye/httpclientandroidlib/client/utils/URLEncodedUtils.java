// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// query string encoding, handed on to Apache's URLEncodedUtils.
package ch.boye.httpclientandroidlib.client.utils;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.util.List;

public class URLEncodedUtils {
    public static String format(List<NameValuePair> parameters, String charset) {
        return org.apache.http.client.utils.URLEncodedUtils.format(parameters, charset);
    }
}
