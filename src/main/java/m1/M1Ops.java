package m1;

import java.util.List;
import java.util.Map;

import m1.util.Http;
import m1.util.Transform;

/**
 * The client interface to the m1 ops service: signing up, and deploying envs and their stores
 */
public class M1Ops {
	private M1 m1;
	private String opsEnv;

	public M1Ops(M1 m1) {
		this(m1, M1.OPS);
	}

	public M1Ops(M1 m1, String opsEnv) {
		this.m1 = m1;
		this.opsEnv = opsEnv;
	}

	public M1 getM1() {
		return this.m1;
	}

	/**
	 * Sign up a new user with the username and password typed on the console
	 */
	public void signup() throws Exception {
		System.out.print("Username: ");
		String username = System.console().readLine();
		System.out.print("Password: ");
		// System.console() is null without a console, for example under redirected input, so
		// signup then fails.
		String password = new String(System.console().readPassword());

		// Sent without a token, since signing up comes before any login.
		System.out.println(Http.request(Http.POST, M1.url(this.opsEnv, "signup"), null,
				Map.of("username", username, "password", password)));
	}

	/**
	 * Deploy the env, wait for it, then init and configure it and create its stores as the descriptor says
	 */
	public void deploy(String envName, Map descriptor) throws Exception {
		// The parsed deploy answer goes to init; the test set-up takes the init bucket from the
		// same answer.
		Map env = Transform.map(this.m1.POST(this.opsEnv, M1.url(this.opsEnv, "env/deploy"), Map.of("name", envName)));

		// The env is initialised only after waitForHealth returns.
		this.m1.waitForHealth(envName);
		this.m1.init(envName, descriptor, env);

		// A descriptor without environment.configure skips configuration.
		List configure = (List) Transform.getNestedProperty(descriptor, "environment", "configure");
		if (configure != null)
			this.m1.configure(envName, configure);

		deployStores(descriptor, envName);
	}

	/**
	 * Create each store the descriptor lists
	 */
	public void deployStores(Map descriptor, String envName) throws Exception {
		// No "stores" key means no stores. Each store needs a type and a name, because Map.of
		// rejects nulls.
		for (Map store : (List<Map>) descriptor.getOrDefault("stores", List.of()))
			this.m1.POST(this.opsEnv, M1.url(this.opsEnv, "store/create"),
					Map.of("env", envName, "type", store.get("type"), "name", store.get("name")));
	}

	/**
	 * Drop a store or session store of the env
	 */
	public void dropStore(String type, String envName, String storeName) throws Exception {
		this.m1.POST(this.opsEnv, M1.url(this.opsEnv, "store/drop"),
				Map.of("env", envName, "type", type, "name", storeName));
	}

	/**
	 * Rename a store or session store of the env
	 */
	public void renameStore(String type, String envName, String storeName, String newName) throws Exception {
		this.m1.POST(this.opsEnv, M1.url(this.opsEnv, "store/rename"),
				Map.of("env", envName, "type", type, "name", storeName, "newName", newName));
	}
}
