/*
 * Builds an OAuth 1.0 HMAC-SHA1 Authorization header and sets it on an HttpUriRequest or on an
 * HttpURLConnection that is not yet connected. Both entry points go through authorization, which
 * gathers the url's query pairs, any form pairs and the six oauth fields. It percent-encodes and
 * sorts them into the signature base string and signs that with the consumer and access secrets.
 * Each call draws a fresh nonce and timestamp, so a header is built per request.
 */
package unnamed;

import android.util.Base64;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An OAuth 1.0 credential set (consumer and access token pairs) that signs requests with an
 * HMAC-SHA1 Authorization header.
 */
public class DropboxSession {

    public static interface DropboxSessionCallback {
        public void onSessionReady(DropboxSession session);
    }

    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessSecret;
    private String baseUrl;

    public DropboxSession(String consumerKey, String consumerSecret, String accessToken, String accessSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessSecret = accessSecret;
    }

    /** Relative request urls are resolved against this one. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The api key is the consumer key of the signature. */
    public void setApiKey(String key) {
        this.consumerKey = key;
    }

    /**
     * Signs the request; params are the ones sent in its query or form body (nullable).
     */
    public void signRequest(HttpUriRequest request, List<NameValuePair> params) {
        List<String[]> pairs = new ArrayList<String[]>();
        // Body pairs count only for POST and PUT; for other methods params are dropped and only
        // the url's query is signed.
        if (params != null && (request.getMethod().equals("POST") || request.getMethod().equals("PUT"))) {
            for (NameValuePair pair : params) {
                pairs.add(new String[] { pair.getName(), pair.getValue() });
            }
        }
        URI uri = request.getURI();
        // A relative uri is resolved against baseUrl so the signature covers the full url; without
        // a baseUrl the relative form is signed as it is.
        if (!uri.isAbsolute() && baseUrl != null) {
            uri = URI.create(baseUrl).resolve(uri);
        }
        request.setHeader("Authorization", authorization(request.getMethod(), uri.toString(), pairs));
    }

    /** Signs a connection that is not yet connected, with its request method and url query. */
    public void sign(HttpURLConnection connection) {
        // No body pairs are passed, so the signature covers only the method, the url and its
        // query.
        connection.setRequestProperty("Authorization", authorization(connection.getRequestMethod(),
                connection.getURL().toString(), new ArrayList<String[]>()));
    }

    private String authorization(String method, String url, List<String[]> pairs) {
        // The nonce is a random UUID's 32 hex digits without dashes; the timestamp is in seconds
        // since the epoch.
        String[][] oauth = {
                { "oauth_consumer_key", consumerKey },
                { "oauth_nonce", UUID.randomUUID().toString().replace("-", "") },
                { "oauth_signature_method", "HMAC-SHA1" },
                { "oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000) },
                { "oauth_token", accessToken },
                { "oauth_version", "1.0" } };
        // The query is split off the base uri and its pairs are decoded, e.g. "...?path=a%20b&x"
        // adds (path, "a b") and (x, "").
        int query = url.indexOf('?');
        String baseUri = query < 0 ? url : url.substring(0, query);
        if (query >= 0) {
            for (String part : url.substring(query + 1).split("&")) {
                if (part.length() > 0) {
                    int eq = part.indexOf('=');
                    pairs.add(new String[] { decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)) });
                }
            }
        }
        // pairs is the list the caller passed in, so the oauth fields are appended to that list.
        pairs.addAll(Arrays.asList(oauth));
        List<String[]> encoded = new ArrayList<String[]>();
        for (String[] pair : pairs) {
            encoded.add(new String[] { encode(pair[0]), encode(pair[1]) });
        }
        // sorted by name, then value
        Collections.sort(encoded, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int byName = a[0].compareTo(b[0]);
                return byName != 0 ? byName : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : encoded) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
        }
        // The base string is the upper-case method, the encoded base uri and the encoded parameter
        // string joined by '&'; the parameter string is therefore encoded twice.
        String baseString = method.toUpperCase() + "&" + encode(baseUri) + "&" + encode(normalized.toString());
        // The signing key is the two encoded secrets joined by '&'; a null secret encodes as an
        // empty part.
        String key = encode(consumerSecret) + "&" + encode(accessSecret);

        StringBuilder header = new StringBuilder("OAuth ");
        // Only the oauth fields go into the header, each as name="value", with the signature last.
        for (String[] pair : oauth) {
            header.append(encode(pair[0])).append("=\"").append(encode(pair[1])).append("\", ");
        }
        header.append("oauth_signature=\"").append(encode(hmacSha1(key, baseString))).append('"');
        return header.toString();
    }

    private static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            // NO_WRAP keeps the Base64 signature free of line breaks, which would split the
            // header.
            return Base64.encodeToString(mac.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Both HmacSHA1 and UTF-8 are required of every Java platform, so these failures
            // become unchecked exceptions rather than checked ones.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 asks. */
    private static String encode(String s) {
        try {
            // URLEncoder does form encoding, which differs from RFC 3986 in three places fixed
            // here: a space becomes %20 instead of +, * is escaped, and ~ is left bare.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
