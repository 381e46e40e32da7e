/*
 * Sends blocking HTTP requests through the Apache HttpClient API and turns the responses into
 * streams or text. sendHttpRequestAndReturnInputStream calls sendHttpRequestAndReturnHTTPResponse,
 * which builds a fresh client through getHttpClient for every request. getStringFromInputStream
 * then reads a returned stream into a String. The request and read methods log their failures and
 * return null rather than throwing, so callers must check each result for null.
 */
package com.qualeza.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class IOUtils {
	public enum RequestType {
		GET, POST, PUT, DELETE
	}

	private IOUtils() {
	}

	/**
	 * A non-null result can still carry an error status such as 404. Null means building or
	 * executing the request threw.
	 */
	public static HttpResponse sendHttpRequestAndReturnHTTPResponse(
			Context context, RequestType requestType, String url,
			String requestParams) {
		HttpResponse response = null;
		try {
			DefaultHttpClient httpclient = getHttpClient();
			switch (requestType) {
			case GET:
				if (!TextUtils.isEmpty(requestParams)) {
					if (url.endsWith("?")) {
						url = url + requestParams;
					} else {
						url = url + "?" + requestParams;
					}
				}
				HttpGet httpGet = new HttpGet(url);
				response = httpclient.execute(httpGet);
				break;

			case POST:
				HttpPost httppost = new HttpPost(url);
				// POST sends requestParams as a UTF-8 JSON body, with the content type set both on
				// the entity and as a request header.
				StringEntity entity = new StringEntity(requestParams, "UTF-8");
				entity.setContentType("application/json");
				httppost.setEntity(entity);
				httppost.addHeader("Content-Type", "application/json");
				response = httpclient.execute(httppost);
				break;
			// DELETE ignores requestParams.
			case DELETE:
				HttpDelete httpDelete = new HttpDelete(url);
				response = httpclient.execute(httpDelete);
				break;
			case PUT:
				HttpPut httpput = new HttpPut(url);
				// PUT sends a body only when requestParams is non-null and, unlike POST, sets no
				// content type.
				if (requestParams != null) {
					StringEntity entity1 = new StringEntity(requestParams,
							"UTF-8");
					httpput.setEntity(entity1);
				}
				response = httpclient.execute(httpput);
			}
		} catch (Exception e) {
			// Every exception ends here, including an IOException from execute, and the method
			// then returns null.
			Log.e("in http get request", e);
			response = null;
		}
		return response;
	}

	public static InputStream sendHttpRequestAndReturnInputStream(
			Context context, RequestType requestType, String url,
			String requestParams) {
		InputStream stream = null;
		HttpResponse httpResponse = IOUtils
				.sendHttpRequestAndReturnHTTPResponse(context, requestType, url,
						requestParams);
		// A response without a body, such as 204 No Content, has no entity and gives null too.
		if (httpResponse != null && httpResponse.getEntity() != null) {
			try {
				stream = httpResponse.getEntity().getContent();
			} catch (IllegalStateException e) {
				Log.e(e.getLocalizedMessage(), e);
			} catch (IOException e) {
				Log.e(e.getLocalizedMessage(), e);
			}
		}
		return stream;
	}

	/**
	 * Builds a new client on each call, with its own thread-safe connection manager, HTTP/1.1 and
	 * a UTF-8 content charset. Plain http uses port 80; https uses port 443 with strict hostname
	 * checking.
	 */
	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient client;
		try {
			HttpParams params = new BasicHttpParams();
			// The platform's store of trusted CA certificates, loaded whole by load(null, null).
			KeyStore trustStore = KeyStore.getInstance("AndroidCAStore");
			trustStore.load(null, null);
			SSLSocketFactory sf = new SSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			client = new DefaultHttpClient(ccm, params);
			// Zero retries, and requests already sent are not retried either, so a failure reaches
			// the caller at once as an exception.
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
					0, false));
		} catch (Exception e) {
			// If the key store or socket factory setup throws, a default-configured client is
			// returned instead, so this method never returns null.
			client = new DefaultHttpClient();
		}

		return client;
	}

	/**
	 * Reads line by line with the platform default charset, joins the lines with "\n" and trims
	 * the result, so "a\r\nb\n" becomes "a\nb". Returns null when is is null or reading throws.
	 */
	public static String getStringFromInputStream(InputStream is) {
		String resp = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			StringBuilder sb = new StringBuilder();

			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			resp = sb.toString().trim();
			is.close();
			return resp;
		} catch (Exception e) {
			Log.e("getStringFromInputStream ", e);
		}
		return null;
	}
}
