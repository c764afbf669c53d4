package m1;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import m1.util.Http;
import m1.util.Local;
import m1.util.Transform;

import org.apache.hc.client5.http.auth.AuthenticationException;

/**
 * The client interface to creating/managing m1 envs
 */
public class M1 {
	public static final String
		HEADER_AUTH  = "m1-auth-token",
		M1_DOMAIN    = ".dbservice.example",

		LOCAL_OPS    = "localops",
		LOCAL_OPS_URL = "http://localhost:8000",

		OPS          = "ops",
		OPS_URL      = "https://ops.dbservice.example";

	protected static final String
		TYPE_LOCAL   = "local";

	private M1CredentialStore store;

	public M1() { }

	public M1(String type) {
		this();
		setType(type);
	}

	public void setType(String type) {
		// Only "local" gets the local credential store; any other type gets the in-memory store,
		// which is lost when the process exits.
		if (TYPE_LOCAL.equals(type))
			this.store = new M1LocalCredentialStore();
		else
			this.store = new M1RAMCredentialStore();
	}

	/**
	 * Authenticate with an M1 environment.  All requests require an authentication token, but users
	 * should not have to worry about these.  Instead, the token is managed within the client's
	 * credential store for future refresh/token management.
	 */
	public String auth(String envName, String username, String password) throws Exception {
		String token = Http.request(Http.POST, url(envName) + "/auth", null, Map.of("username", username, "password", password));

		// With no store set (the no-arg constructor without setType), the token is returned but
		// not kept.
		if (this.store != null)
			this.store.updateToken(envName, token, username, password);

		return token;
	}

	protected void updateToken(String envName) throws Exception {
		// Used after a 401: logs in again with the stored username and password to get a new
		// token.
		Map cred = this.store.credential(envName);
		if (cred == null)
			throw new Exception(String.format("No credentials present for %s; " +
					"check for typos or use 'm1 auth %s' to store credentials.", envName, envName));

		auth(envName, (String) cred.get("username"), (String) cred.get("password"));
	}

	protected void call(String envName, Map<String, Map> svc) throws Exception {
		// Each key is a service path and each value its POST parameters; calls run in map
		// iteration order.
		for (Map.Entry<String, Map> call : svc.entrySet())
			POST(envName, url(envName, call.getKey()), resolveFiles(call.getValue()));
	}

	/**
	 * Perform a call, returning the response as a String
	 */
	public String call(String envName, String method, String svc, Map params) throws Exception {
		try (M1Response response = request(method, envName, url(envName, svc), resolveFiles(params))) {
			return response.getString();
		}
	}

	/**
	 * Perform a call with extra headers, returning the response as a String
	 */
	public String call(String envName, String method, String svc, Map params, Map<String, String> extraHeaders) throws Exception {
		try (M1Response response = request(method, envName, url(envName, svc), resolveFiles(params), extraHeaders)) {
			return response.getString();
		}
	}

	protected void init(String envName, Map descriptor, Map env) throws Exception {
		String username = (String) Transform.getNestedProperty(descriptor, "environment", "init", "username");
		String password = (String) Transform.getNestedProperty(descriptor, "environment", "init", "password");
		String bucket   = (String) Transform.getNestedProperty(env, "bucket");

		Http.request(Http.POST, url(envName) + "/init", null,
				Map.of("username", username, "password", password, "bucket", bucket));
		// Fixed pause after init before logging in.
		TimeUnit.SECONDS.sleep(10);

		auth(envName, username, password);
	}

	/**
	 * Streams document results from a query, similar to {@link M1Response#getInputStream()}.
	 * However, the client handles parsing/serializing the jsonl format into the documents and
	 * filtering to just the documents resulting from the query (skipping any messages sent from m1
	 * to the client).
	 */
	public M1DocumentIterator getDocumentIterator(String envName, Map queryParams) throws Exception {
		// Copied so that adding "format" does not change the caller's map.
		queryParams = new HashMap(queryParams);
		queryParams.put("format", "jsonl");

		return new M1DocumentIterator(request(Http.POST, envName, url(envName, "query"), queryParams));
	}

	/////////////////////////////////////////////
	// Env Utility Methods
	/////////////////////////////////////////////

	protected static final String HEALTH_OK = "PASSED";
	protected static final Long INTERVAL_WAIT = 30L;
	protected static final String FILE_INDICATOR = "@";

	protected boolean health(String envName) throws Exception {
		String rsp = GET(envName, url(envName) + "/health");
		Map health = Transform.map(rsp);

		return HEALTH_OK.equals(Transform.getNestedProperty(health, "overall", "status"));
	}

	protected void waitForHealth(String envName) throws Exception {
		// Fixed initial wait, then the health endpoint is polled every INTERVAL_WAIT seconds with
		// no upper limit.
		TimeUnit.SECONDS.sleep(60);
		while (!health(envName))
			TimeUnit.SECONDS.sleep(INTERVAL_WAIT);
	}

	protected void configure(String envName, List<Map<String, Map>> ops) throws Exception {
		for (Map<String, Map> m : ops)
			call(envName, m);
	}

	/////////////////////////////////////////////
	// Core Request Methods
	/////////////////////////////////////////////

	/**
	 * Perform a GET request with m1's secure authentication token (the user does not need to gather
	 * the token).
	 */
	public String GET(String envName, String url) throws Exception {
		try (M1Response response = request(Http.GET, envName, url, null)) {
			return response.getString();
		}
	}

	/**
	 * Perform a POST request with m1's secure authentication token (the user does not need to
	 * gather the token).
	 */
	public String POST(String envName, String url, Map params) throws Exception {
		try (M1Response response = request(Http.POST, envName, url, params)) {
			return response.getString();
		}
	}

	/**
	 * Perform the request with the method and params provided
	 */
	public M1Response request(String method, String envName, String url, Map params) throws Exception {
		return request(method, envName, url, params, Collections.EMPTY_MAP);
	}

	/**
	 * Perform the request with the method and params provided and the extra headers returned
	 */
	public M1Response request(String method, String envName, String url, Map params,
			Map<String, String> extraHeaders) throws Exception {
		try {
			HashMap<String, String> headers = new HashMap<>();
			// A missing token for this env is sent as a null header value; the server's 401 then
			// starts re-authentication.
			headers.put(M1.HEADER_AUTH, this.store.token(envName));
			for (String header : extraHeaders.keySet())
				headers.put(header, extraHeaders.get(header));

			return Http.requestStream(method, url, headers, params);
		} catch (AuthenticationException authError) {
			updateToken(envName);
			return request(method, envName, url, params, extraHeaders);
		}
	}

	/////////////////////////////////////////////
	// Utility Methods
	/////////////////////////////////////////////

	public static String envName(String envName) {
		return envName == null ? OPS : envName;
	}

	public static String url(String envName) {
		// A null env name means the ops service, the same as envName(null).
		if (envName == null || OPS.equals(envName))
			return OPS_URL;
		else if ("localdev".equals(envName))
			return "http://localhost:8100";
		else if (LOCAL_OPS.equals(envName))
			return LOCAL_OPS_URL;

		return "https://" + envName + M1_DOMAIN;
	}

	public static String url(String envName, String svc) {
		// A null service gives the env root with a trailing slash.
		return url(envName) + "/" + (svc != null ? svc : "");
	}

	protected static Map resolveFiles(Map<String, Object> params) throws Exception {
		Map newParams = new HashMap<>();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// A value "@path" is replaced with that file's contents, e.g. "-schema @s.json"
				// sends the text of s.json.
				if (value instanceof String && ((String) value).startsWith(FILE_INDICATOR))
					value = Local.readFile(((String) value).substring(FILE_INDICATOR.length()));

				newParams.put(key, value);
			}
		}
		return newParams;
	}
}
