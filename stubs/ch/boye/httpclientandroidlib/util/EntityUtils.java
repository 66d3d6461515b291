// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// reading an entity as text, handed on to Apache's EntityUtils.
package ch.boye.httpclientandroidlib.util;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;

public class EntityUtils {
    public static String toString(HttpEntity entity) throws IOException {
        return org.apache.http.util.EntityUtils.toString(entity);
    }
}
