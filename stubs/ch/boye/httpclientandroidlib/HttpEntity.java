// Stand-in for ch.boye.httpclientandroidlib (the repackaged Apache HttpClient for Android, not served by any registry):
// the message entity type; Apache HttpClient 4.3.6's org.apache.http.HttpEntity does the work.
package ch.boye.httpclientandroidlib;

public interface HttpEntity extends org.apache.http.HttpEntity {
}
