package m1.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import m1.M1Response;

import org.apache.hc.client5.http.auth.AuthenticationException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.GzipCompressingEntity;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

/**
 * The simple API for constructing HTTP Requests
 */
public abstract class Http {
	public static final String GET = "GET",
	                           POST = "POST";

	protected static final long INTERVAL_RETRY = 30;

	/**
	 * Make a request to an HTTP API
	 * @param method The method to use (GET, etc...)
	 * @param url The target endpoint
	 * @param headers Headers to send
	 * @param params Query or Form Parameters
	 * @return The response as a String
	 */
	public static String request(String method,
			String url,
			Map<String, String> headers,
			Map params) throws Exception {
		try (M1Response response = requestStream(method, url, headers, params)) {
			return response.getString();
		}
	}

	/**
	 * Make a request to an HTTP API
	 * @param method The method to use (GET, etc...)
	 * @param url The target endpoint
	 * @param headers Headers to send
	 * @param params Query or Form Parameters
	 * @return The streaming form of the response
	 */
	public static M1Response requestStream(String method,
			String url,
			Map<String, String> headers,
			Map params) throws Exception {
		ClassicHttpRequest req;
		switch (method) {
		case POST:
			req = new HttpPost(url);
			HttpEntity payload = form(params);
			// Compression is requested by the caller putting "Content-Encoding: gzip" in the
			// headers; that header is also sent with the request.
			if (shouldCompressPayload(headers))
				payload = new GzipCompressingEntity(payload);

			req.setEntity(payload);
			break;
		default:
			// Any method other than POST is sent as GET, with params as query parameters.
			req = new HttpGet(urlWithParams(url, params));
			break;
		}

		return http(req, headers);
	}

	/**
	 * Return the url with the query parameters added to the URL
	 */
	protected static URI urlWithParams(String url, Map<String, String> params) throws Exception {
		URIBuilder out = new URIBuilder(url);

		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet())
				out.setParameter(e.getKey(), e.getValue());

		return out.build();
	}

	/**
	 * Determine whether the HTTP payload should be compressed/packed prior to posting
	 */
	protected static boolean shouldCompressPayload(Map<String, String> headers) {
		if (headers != null)
			for (String header : headers.keySet())
				if ("Content-Encoding".equals(header) && "gzip".equals(headers.get(header)))
					return true;

		return false;
	}

	/**
	 * Run the prepared Http request
	 */
	protected static M1Response http(ClassicHttpRequest req, Map<String, String> headers)
			throws Exception {
		if (headers != null)
			for (Map.Entry<String, String> e : headers.entrySet())
				req.setHeader(e.getKey(), e.getValue());

		// All timeouts are disabled, so a stalled server blocks the call indefinitely.
		RequestConfig requestConfig = RequestConfig.custom()
				.setResponseTimeout(Timeout.DISABLED)
				.setConnectionRequestTimeout(Timeout.DISABLED)
				.setConnectTimeout(Timeout.DISABLED)
				.build();

		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig);

		// A new client is created for each request and, on success, handed to M1Response to
		// close; on any other answer it is closed here.
		CloseableHttpClient httpClient = builder.build();
		try {
			CloseableHttpResponse response = httpClient.execute(req);
			HttpEntity entity = response.getEntity();

			// Gateway errors are retried every INTERVAL_RETRY seconds with no attempt limit, once
			// the failed response and client are closed.
			if (Arrays.asList(502, 503, 504).contains(response.getCode())) {
				response.close();
				httpClient.close();
				TimeUnit.SECONDS.sleep(INTERVAL_RETRY);
				return http(req, headers);
			} else if (response.getCode() == 401) {
				response.close();
				httpClient.close();
				// Signals M1.request to refresh the token and retry.
				throw new AuthenticationException("Token invalid or incorrect login information.");
			} else if (!Arrays.asList(200, 204).contains(response.getCode())) {
				String body = entity == null ? "" : EntityUtils.toString(entity);
				response.close();
				httpClient.close();
				throw new Exception(body);
			}

			return new M1Response(response, httpClient);
		} catch (UnknownHostException unknownHost) {
			httpClient.close();
			TimeUnit.SECONDS.sleep(INTERVAL_RETRY);
			return http(req, headers);
		}
	}

	/**
	 * Turn a map into a url encoded form
	 */
	protected static UrlEncodedFormEntity form(Map<String, Object> values) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		List<NameValuePair> params = new LinkedList<>();
		if (values != null)
			for (Map.Entry<String, Object> e : values.entrySet()) {
				// Null values are omitted. Collections and maps are sent as JSON strings, so
				// {"a":[1,2]} becomes a=[1,2].
				if (e.getValue() == null)
					continue;
				else if (e.getValue() instanceof Collection || e.getValue() instanceof Map)
					params.add(new BasicNameValuePair(e.getKey(), mapper.writeValueAsString(e.getValue())));
				else
					params.add(new BasicNameValuePair(e.getKey(), e.getValue().toString()));
			}
		return new UrlEncodedFormEntity(params);
	}
}
