/*
 * Runs the CLI, the M1 client, the credential stores and Http end to end against M1Stub, which
 * serves on localhost ports 8000 and 8100 for the whole class. The class-wide setup moves
 * user.home into a temporary folder, signs up an ops login, deploys localdev and initialises it
 * with the bucket the deploy answer gave, all before any test runs. The stub state and the
 * credentials file are not reset between tests, so stores, documents and kept values that one test
 * adds stay in place for the others.
 */
package m1;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import m1.stub.M1Stub;
import m1.util.Http;
import m1.util.Transform;

import org.apache.hc.client5.http.auth.AuthenticationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The m1 jobs, run against the stand-in of the m1 services
 */
class M1Test {
	@TempDir
	static Path home;
	static M1Stub stub;
	static M1 client;

	@BeforeAll
	static void start() throws Exception {
		// This must come before any M1LocalCredentialStore is built, because the store fixes its
		// file path from user.home in its field initializer.
		System.setProperty("user.home", home.toString());
		// Ports 8000 and 8100 are fixed, so this fails if another copy of the stub is already
		// listening.
		stub = M1Stub.start();

		// An ops login, and localdev deployed and initialised with its login stored
		Http.request(Http.POST, M1.url("localops", "signup"), null, Map.of("username", "admin", "password", "secret"));
		client = new M1("local");
		// The ops login has to come before env/deploy, since the stub answers only signup and auth
		// on the ops side without a token.
		client.auth("localops", "admin", "secret");
		// The deploy answer carries a fresh bucket, and init must send exactly that bucket or the
		// stub refuses it.
		Map env = Transform.map(client.POST("localops", M1.url("localops", "env/deploy"), Map.of("name", "localdev")));
		Http.request(Http.POST, M1.url("localdev", "init"), null,
				Map.of("username", "admin", "password", "secret", "bucket", env.get("bucket")));
		// Logging in to localdev has to wait until after init, because init replaces the env
		// users.
		client.auth("localdev", "admin", "secret");
	}

	@AfterAll
	static void stop() {
		// Frees both ports so the stub can be started again by a later test class.
		stub.stop();
	}

	/**
	 * Run the CLI and return what it printed
	 */
	static String run(String... args) throws Exception {
		// The old System.out is restored in finally, so a CLI run that throws does not leave later
		// output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, UTF_8));
		try {
			CLI.main(args);
		} finally {
			System.setOut(out);
		}
		// trim drops the newline that println adds, so a run that prints nothing compares equal to
		// "".
		return printed.toString(UTF_8).trim();
	}

	/**
	 * The stores that m1 localdev store/list prints
	 */
	static List<Map> stores() throws Exception {
		return new ObjectMapper().readValue(run("localdev", "store/list"), List.class);
	}

	@Test
	void usage() throws Exception {
		// With no arguments the CLI prints the general usage; an unknown orchestrate operation
		// prints the orchestrate usage instead.
		assertTrue(run().startsWith("Usage: m1 <cmd> <args...>"));
		assertTrue(run("orchestrate", "x", "y").startsWith("orchestrate usage:"));
	}

	@Test
	void callSendsFileValuesAndKeepsThem(@TempDir Path dir) throws Exception {
		Path file = Files.writeString(dir.resolve("limits.json"), "{\"max\": 2}");
		// The stub echoes POSTed params as JSON, so the file text comes back as a JSON string with
		// its quotes escaped.
		String kept = "{\"limits\":\"{\\\"max\\\": 2}\"}";

		// The "@" prefix makes the CLI send the file's contents as the value.
		assertEquals(kept, run("localdev", "system/limits", "-limits", "@" + file));
		// Without params the CLI issues a GET, and the stub answers with what the last POST kept
		// at that path.
		assertEquals(kept, run("localdev", "system/limits"));
		// For a path that was never posted, the stub refuses with 404, and the CLI prints that
		// text as it is.
		assertEquals("Nothing kept at /system/none", run("localdev", "system/none"));
	}

	@Test
	void methodAndParamsFollowTheArguments() throws Exception {
		// These asserts pin the method rule: GET without params and POST with them, except that
		// store/list stays GET and store/create is POST even without params.
		assertEquals("GET", CLI.method(new String[] { "e", "system/settings" }));
		assertEquals("POST", CLI.method(new String[] { "e", "system/settings", "-a", "1" }));
		assertEquals("GET", CLI.method(new String[] { "e", "store/list", "-a", "1" }));
		assertEquals("POST", CLI.method(new String[] { "e", "store/create" }));
		// When a param repeats, its last value wins, so -a 1 … -a 2 gives a=2.
		assertEquals(Map.of("a", "2", "b", "3"), CLI.params(new String[] { "-a", "1", "-b", "3", "-a", "2" }));

		assertTrue(run("localdev").startsWith("No method provided."));
		assertEquals("Looks like you are missing a parameter argument. Parameters must start with '-'.",
				run("localdev", "x/y", "a", "1"));
		assertEquals("Looks like you are missing a parameter value. Odd number of arguments provided.",
				run("localdev", "x/y", "-a", "1", "-b"));
	}

	@Test
	void authKeepsTheLoginForTheNextRun() throws Exception {
		M1 m1 = new M1("local");
		// The stub answers 401 to a wrong password, and the client is expected to throw
		// AuthenticationException with that message.
		Exception wrong = assertThrows(AuthenticationException.class, () -> m1.auth("localdev", "admin", "wrong"));
		assertEquals("Token invalid or incorrect login information.", wrong.getMessage());

		String token = m1.auth("localdev", "admin", "secret");
		// The token lands in credentials.json under the temporary home, so the next CLI run finds
		// it there.
		assertEquals(token, new M1LocalCredentialStore().token("localdev"));
		assertTrue(run("localdev", "store/list").startsWith("["));
	}

	@Test
	void a401LogsInAgainWithTheStoredLogin() throws Exception {
		// The stub never issued "stale", so it answers 401; the run is expected to log in again
		// with the stored username and password and keep the new token.
		new M1LocalCredentialStore().updateToken("localdev", "stale", "admin", "secret");
		assertTrue(run("localdev", "store/list").startsWith("["));
		assertNotEquals("stale", new M1LocalCredentialStore().token("localdev"));

		// A client made with "ram" is expected to find no login for localdev and to fail before
		// sending anything.
		Exception none = assertThrows(Exception.class, () -> new M1("ram").call("localdev", "GET", "store/list", null));
		assertTrue(none.getMessage().startsWith("No credentials present for localdev;"));
	}

	@Test
	void credentialsOfNoEnvAreTheOpsOnes() throws Exception {
		M1CredentialStore store = new M1RAMCredentialStore();
		// A null env name is expected to fall back to M1.OPS, so the login is then found under the
		// ops name.
		store.updateToken(null, "token", "user", "password");

		assertEquals("token", store.token(M1.OPS));
		assertEquals("user", store.credential(M1.OPS).get("username"));
		assertNull(store.token("localdev"));
	}

	@Test
	void orchestrateDeploysTheTemplatedEnv(@TempDir Path dir) throws Exception {
		// The template has an init login, one configure step (a path with its params) and one
		// store, matching what M1Ops.deploy reads.
		Path template = Files.writeString(dir.resolve("template.json"), "{\"environment\": {"
				+ "\"init\": {\"username\": \"admin\", \"password\": \"secret\"},"
				+ "\"configure\": [{\"system/settings\": {\"replicas\": \"1\"}}]},"
				+ "\"stores\": [{\"type\": \"store\", \"name\": \"deployed\"}]}");

		// On success orchestrate deploy prints nothing; the stub gives localdev a new bucket, and
		// init resets its users to the same admin login.
		assertEquals("", run("orchestrate", "localops", "deploy", "localdev", template.toString()));
		assertTrue(stores().contains(Map.of("name", "deployed", "type", "store")));
		// The configure step POSTed replicas=1 to system/settings, so a GET there now echoes it.
		assertEquals("{\"replicas\":\"1\"}", run("localdev", "system/settings"));
	}

	@Test
	void orchestrateAddsRenamesAndDropsStores(@TempDir Path dir) throws Exception {
		Path template = Files.writeString(dir.resolve("stores.json"),
				"{\"stores\": [{\"type\": \"store\", \"name\": \"authors\"}, {\"type\": \"session\", \"name\": \"carts\"}]}");

		run("orchestrate", "localops", "addStores", "localdev", template.toString());
		run("orchestrate", "localops", "renameStore", "store", "localdev", "authors", "writers");
		// Drop has to name the store's type; the stub refuses "carts" if the type is not session.
		run("orchestrate", "localops", "dropStore", "session", "localdev", "carts");

		List<Map> stores = stores();
		assertTrue(stores.contains(Map.of("name", "writers", "type", "store")));
		assertFalse(stores.stream().anyMatch(store -> List.of("authors", "carts").contains(store.get("name"))));
		// Dropping "carts" a second time reaches the stub's "No such store" refusal, which the CLI
		// prints.
		assertEquals("No such store: carts", run("orchestrate", "localops", "dropStore", "session", "localdev", "carts"));
	}

	@Test
	void documentIteratorYieldsTheDocumentsNotTheMessages(@TempDir Path dir) throws Exception {
		// The stub refuses a store name that already exists, so this line fails if "books" was
		// already created since the stub started.
		new M1Ops(client, "localops").deployStores(Map.of("stores", List.of(Map.of("type", "store", "name", "books"))), "localdev");
		Path doc = Files.writeString(dir.resolve("doc.json"), "{\"title\": \"Dune\"}");
		run("localdev", "store/add", "-store", "books", "-doc", "@" + doc);
		// This document has a message key plus an id, so it is not one of the message-only objects
		// that the iterator skips.
		run("localdev", "store/add", "-store", "books", "-doc", "{\"message\": \"a document\", \"id\": 2}");

		List<Map> docs = new ArrayList<>();
		// The stub's query answer starts with a {"message": "N documents"} line, which the
		// iterator drops; try-with-resources then closes the response.
		try (M1DocumentIterator iterator = client.getDocumentIterator("localdev", Map.of("store", "books"))) {
			iterator.forEachRemaining(docs::add);
		}
		// Jackson reads the small JSON integer 2 as an Integer, so the result equals Map.of's 2.
		assertEquals(List.of(Map.of("title", "Dune"), Map.of("message", "a document", "id", 2)), docs);
	}

	@Test
	void gzipBodyIsSent() throws Exception {
		String kept = "{\"a\":\"1 & 2\"}";
		// The stub gunzips the body whenever Content-Encoding is gzip; "1 & 2" checks that the
		// ampersand survives form encoding.
		assertEquals(kept, client.call("localdev", "POST", "zipped", Map.of("a", "1 & 2"), Map.of("Content-Encoding", "gzip")));
		assertEquals(kept, client.call("localdev", "GET", "zipped", null));
	}

	/**
	 * A gateway error is tried again with each header sent once, and every answer but a success
	 * closes its connection
	 */
	@Test
	void errorAnswersCloseTheirConnections() throws Exception {
		List<Integer> tokenHeaders = new ArrayList<>();
		List<Boolean> closed = new ArrayList<>();
		// Port 0 takes any free port, and this plain socket server answers three connections in
		// turn with 503, 400 and 401.
		try (ServerSocket server = new ServerSocket(0)) {
			Thread serve = new Thread(() -> {
				for (String answer : List.of("503 Service Unavailable", "400 Bad Request", "401 Unauthorized"))
					try (Socket socket = server.accept()) {
						socket.setSoTimeout(5000);
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
						int tokens = 0;
						// Reading stops at the blank line that ends the headers, and a GET has no
						// body to read after it; if the client closes early, readLine gives null
						// and the NullPointerException is caught below as not closed.
						for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
							tokens += line.toLowerCase().startsWith(M1.HEADER_AUTH + ":") ? 1 : 0;
						tokenHeaders.add(tokens);
						socket.getOutputStream().write(("HTTP/1.1 " + answer + "\r\nContent-Length: 4\r\n\r\nnope").getBytes(UTF_8));
						// Once the answer is written, read() returns -1 only if the client has
						// closed its side; the 5-second timeout turns a lingering connection into
						// false.
						closed.add(in.read() == -1);
					} catch (Exception e) {
						closed.add(false);
					}
			});
			serve.start();
			String url = "http://localhost:" + server.getLocalPort();
			Map<String, String> headers = Map.of(M1.HEADER_AUTH, "token");
			// One request uses two connections: the 503 is retried, and the 400 that follows makes
			// the exception carry the body "nope".
			assertEquals("nope", assertThrows(Exception.class, () -> Http.request(Http.GET, url, headers, null)).getMessage());
			assertThrows(AuthenticationException.class, () -> Http.request(Http.GET, url, headers, null));
			serve.join();
		}
		// Each connection, including the retry, saw exactly one auth header.
		assertEquals(List.of(1, 1, 1), tokenHeaders);
		assertEquals(List.of(true, true, true), closed);
	}
}
