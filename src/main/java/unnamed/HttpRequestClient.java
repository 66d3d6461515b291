/*
 * Sends one HTTP request per executeRequest call on an Android AsyncTask, and all requests from
 * this instance share one DefaultHttpClient. Each call builds a GET, POST, PUT or DELETE from a
 * URL and name-value parameters. It signs the request through the DropboxSession held in config,
 * then executes it in doInBackground. The outcome reaches the ResponseCallback in onPostExecute as
 * a success flag plus the response body text. setBaseUrl and setApiKey only forward to that
 * session.
 */
package unnamed;

import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class HttpRequestClient {
	public static interface ClientCallback {
		public void onClientReady(HttpRequestClient client);
	}

	public static enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	/**
	 * Every task started by this object executes on this one client instance.
	 */
	DefaultHttpClient httpClient = new DefaultHttpClient();
    DropboxSession config;
    
    public DropboxSession getConfig() {
		return config;
	}

	public void setBaseUrl(String baseUrl) {
		config.setBaseUrl(baseUrl);
	}
	
	public HttpRequestClient(String consumerKey, String consumerSecret, String accessToken, String accessSecret) {
		super();
		httpClient.log.enableDebug(true);
		config = new DropboxSession(consumerKey, consumerSecret, accessToken, accessSecret);
	}

	public void executeRequest(final HttpMethod method, final String url, final List<NameValuePair> params, final ResponseCallback callback) {
		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

			// These fields belong to each AsyncTask instance, so overlapping calls keep their
			// results apart; they are written in the background and read in onPostExecute.
			private HttpUriRequest request;
			private int statusCode;
			private String responseBody;

			@Override
			protected Boolean doInBackground(Void... unused) {
				String paramsString = "";
				
				switch (method) {
				case GET:
					// For GET and DELETE the parameters are UTF-8 form-encoded and appended to the
					// URL after one separator character; with null params the URL is used
					// unchanged.
					if(params != null) paramsString += (char) 38 + URLEncodedUtils.format(params, "utf-8");

					request = new HttpGet(url + paramsString);
					break;
				case POST:
					request = new HttpPost(url);
					// For POST and PUT the parameters go into a form-encoded body; if building it
					// throws, the trace is printed and the request is sent with no body.
					if(params != null)
						try {
							((HttpPost) request).setEntity(new UrlEncodedFormEntity(params));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					break;
				case PUT:
					request = new HttpPut(url);
					if(params != null)
						try {
							((HttpPut) request).setEntity(new UrlEncodedFormEntity(params));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					break;
				case DELETE:
					if(params != null) paramsString += (char) 38 + URLEncodedUtils.format(params, "utf-8");
					
					request = new HttpDelete(url + paramsString);
					
					break;
				}
				
				// Every enum case assigns request, so it is set by this point; signing comes
				// before execute so the signed request is the one sent, and the same params are
				// passed in for signing.
				config.signRequest(request, params);
				
				try {
					HttpResponse response = httpClient.execute(request);
					if (response != null) {
						StatusLine statusLine = response.getStatusLine();
						if (statusLine != null)
							statusCode = statusLine.getStatusCode();
						// The result is true only when an entity came back and was read into
						// responseBody; statusCode plays no part, so an error status that carries
						// a body still reports true.
						try {
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								responseBody = EntityUtils.toString(entity);
								return true;
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// Any caught exception, a null response or a response without an entity ends here
				// with responseBody still null.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the UI thread after doInBackground; with a null callback the result is
				// dropped.
				if (callback != null)
					callback.onResponse(result, responseBody);
			}
		};
		asyncTask.execute((Void) null);
	}

	public void setApiKey(String key) {
		config.setApiKey(key);
	}
}
