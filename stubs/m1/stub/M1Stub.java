/*
 * A stand-in for the m1 ops and env services, for local runs and tests; not the real services.
 * One in-memory state, served on localhost:8000 (the ops service, "localops") and localhost:8100
 * (the env "localdev"). Start it with: java -cp target/m1.jar stubs/m1/stub/M1Stub.java
 */
package m1.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class M1Stub {
	static final String ENV = "localdev";

	record Store(String type, List<String> docs) { }

	static class Refused extends Exception {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final ObjectMapper json = new ObjectMapper();
	private final Map<String, String> opsUsers = new HashMap<>(), envUsers = new HashMap<>();
	private final Set<String> opsTokens = new HashSet<>(), envTokens = new HashSet<>();
	private final Map<String, Map<String, Store>> stores = new HashMap<>();
	private final Map<String, Map<String, String>> kept = new HashMap<>();
	private final List<HttpServer> servers = new ArrayList<>();
	private String bucket;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("m1 stand-in: ops on http://localhost:8000, localdev on http://localhost:8100");
	}

	/**
	 * Start both services with a fresh state
	 */
	public static M1Stub start() throws Exception {
		M1Stub stub = new M1Stub();
		for (int port : new int[] { 8000, 8100 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			server.createContext("/", exchange -> stub.answer(exchange, port == 8000));
			server.start();
			stub.servers.add(server);
		}
		return stub;
	}

	public void stop() {
		this.servers.forEach(server -> server.stop(0));
	}

	private synchronized void answer(HttpExchange exchange, boolean ops) throws IOException {
		int code = 200;
		String body;
		try {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			Map<String, String> params = new HashMap<>();
			decode(params, exchange.getRequestURI().getRawQuery(), UTF_8);
			decode(params, new String(in.readAllBytes(), ISO_8859_1), ISO_8859_1);

			String path = exchange.getRequestURI().getPath().substring(1);
			String token = exchange.getRequestHeaders().getFirst("m1-auth-token");
			body = ops ? ops(path, params, token) : env(exchange.getRequestMethod(), path, params, token);
		} catch (Refused refused) {
			code = refused.code;
			body = refused.getMessage();
		} catch (Exception e) {
			code = 400;
			body = String.valueOf(e.getMessage()).replace('\n', ' ');
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void decode(Map<String, String> params, String form, Charset charset) {
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], charset),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], charset) : "");
			}
	}

	private String ops(String path, Map<String, String> p, String token) throws Exception {
		String name = p.get("name");
		switch (path) {
		case "signup":
			if (p.getOrDefault("username", "").isEmpty() || p.getOrDefault("password", "").isEmpty())
				throw new Refused(400, "A username and a password are needed");
			if (this.opsUsers.putIfAbsent(p.get("username"), p.get("password")) != null)
				throw new Refused(400, "User " + p.get("username") + " exists");
			return "Signed up " + p.get("username");
		case "auth":
			return login(this.opsUsers, this.opsTokens, p);
		}

		authorised(this.opsTokens, token);
		Map<String, Store> envStores = this.stores.computeIfAbsent(p.getOrDefault("env", ""), env -> new LinkedHashMap<>());
		switch (path) {
		case "env/deploy":
			if (!ENV.equals(name))
				throw new Refused(400, "Only " + ENV + " can be deployed here");
			this.bucket = "bucket-" + UUID.randomUUID();
			return this.json.writeValueAsString(Map.of("name", name, "bucket", this.bucket));
		case "store/create":
			if (!List.of("store", "session").contains(p.get("type")))
				throw new Refused(400, "Unknown store type " + p.get("type"));
			if (envStores.putIfAbsent(name, new Store(p.get("type"), new ArrayList<>())) != null)
				throw new Refused(400, "Store " + name + " exists");
			return "Created " + name;
		case "store/drop":
			store(envStores, name, p.get("type"));
			envStores.remove(name);
			return "Dropped " + name;
		case "store/rename":
			store(envStores, name, p.get("type"));
			envStores.put(p.get("newName"), envStores.remove(name));
			return "Renamed " + name + " to " + p.get("newName");
		}
		throw new Refused(400, "Unknown ops service /" + path);
	}

	private String env(String method, String path, Map<String, String> p, String token) throws Exception {
		switch (path) {
		case "health":
			return this.json.writeValueAsString(Map.of("overall", Map.of("status", this.bucket == null ? "FAILED" : "PASSED")));
		case "init":
			if (this.bucket == null || !this.bucket.equals(p.get("bucket")))
				throw new Refused(400, "Not the deployed bucket");
			this.envUsers.clear();
			this.envUsers.put(p.get("username"), p.get("password"));
			return "Initialised " + ENV;
		case "auth":
			return login(this.envUsers, this.envTokens, p);
		}

		authorised(this.envTokens, token);
		Map<String, Store> envStores = this.stores.computeIfAbsent(ENV, env -> new LinkedHashMap<>());
		switch (path) {
		case "store/list":
			return this.json.writeValueAsString(envStores.entrySet().stream()
					.map(store -> Map.of("name", store.getKey(), "type", store.getValue().type())).toList());
		case "store/add":
			store(envStores, p.get("store"), null).docs().add(this.json.writeValueAsString(this.json.readValue(p.get("doc"), Map.class)));
			return "Added to " + p.get("store");
		case "query":
			List<String> docs = store(envStores, p.get("store"), null).docs();
			return this.json.writeValueAsString(Map.of("message", docs.size() + " documents")) + "\n" + String.join("\n", docs);
		}

		if ("POST".equals(method)) {
			this.kept.put(path, p);
			return this.json.writeValueAsString(p);
		}
		if (!this.kept.containsKey(path))
			throw new Refused(404, "Nothing kept at /" + path);
		return this.json.writeValueAsString(this.kept.get(path));
	}

	private static String login(Map<String, String> users, Set<String> tokens, Map<String, String> p) throws Refused {
		String password = users.get(p.get("username"));
		if (password == null || !password.equals(p.get("password")))
			throw new Refused(401, "Wrong username or password");

		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	private static void authorised(Set<String> tokens, String token) throws Refused {
		if (!tokens.contains(token))
			throw new Refused(401, "Missing or unknown token");
	}

	private static Store store(Map<String, Store> envStores, String name, String type) throws Refused {
		Store store = envStores.get(name);
		if (store == null || type != null && !type.equals(store.type()))
			throw new Refused(400, "No such store: " + name);
		return store;
	}
}
