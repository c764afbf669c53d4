/*
 * Turns command-line arguments into m1 actions, using a client whose credentials are kept in the
 * local store. The first argument picks the command. "auth" reads a username and password at the
 * console and authenticates. "orchestrate" hands off to doOrchestrate. Any other first argument is
 * taken as an environment name: method() chooses GET or POST and params() builds the parameter map
 * for client.call. Any exception ends the run with only its message printed.
 */
package m1;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import m1.util.Local;
import m1.util.Transform;

/**
 * The main CLI interface to m1.
 */
public class CLI {
	public static final List<String> ORCHESTRATE_CMDS = Arrays.asList("deploy", "addStores", "dropStore",
			"renameStore");

	/**
	 * Run the CLI program.
	 */
	public static void main(String[] args) throws Exception {
		try {
			M1 client = new M1(M1.TYPE_LOCAL);

			if (args.length < 1) {
				System.out.println("Usage: m1 <cmd> <args...>");
				System.out.println("More help available at https://docs.dbservice.example/#m1-client");
				return;
			}

			switch (args[0]) {
			case "auth":
				// The environment name becomes null when no second argument is given or when it
				// equals M1.OPS.
				auth(client, args.length > 1 && !M1.OPS.equals(args[1]) ? args[1] : null);
				break;
			case "signup":
				new M1Ops(client, M1.OPS).signup();
				break;
			case "orchestrate":
				// If args[1] is not a command, it is read as the environment name and the command
				// must be in args[2], e.g. "m1 orchestrate myenv deploy ...".
				if (ORCHESTRATE_CMDS.contains(args[1])) {
					// The array is trimmed so doOrchestrate always finds the command at index 0.
					doOrchestrate(new M1Ops(client), Arrays.copyOfRange(args, 1, args.length));
				} else if (ORCHESTRATE_CMDS.contains(args[2])) {
					doOrchestrate(new M1Ops(client, args[1]), Arrays.copyOfRange(args, 2, args.length));
				} else {
					System.out.println("orchestrate usage:");
					System.out.println("m1 orchestrate deploy <envName> <m1-template-file>");
					System.out.println("m1 orchestrate addStores <envName> <m1-template-file>");
					System.out.println("m1 orchestrate dropStore store|session <envName> <storeName>");
				}
				break;
			default:
				// args[0] is the environment, args[1] the service path, and the rest are "-key
				// value" pairs; e.g. "m1 myenv store/get -id 5" sends GET with {id: "5"}.
				String out = client.call(args[0], CLI.method(args), args[1], CLI.params(Arrays.copyOfRange(args, 2, args.length)));
				System.out.println(out == null ? "" : out);
				break;
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	/**
	 * Perform actual orchestration (deployment) work
	 */
	protected static void doOrchestrate(M1Ops ops, String[] args) throws Exception {
		switch (args[0]) {
		case "deploy":
			// Here args[1] is the environment name and args[2] is the template file path.
			Map descriptor = Transform.map(Local.readFile(args[2]));
			ops.deploy(args[1], descriptor);

			String username = (String) Transform.getNestedProperty(descriptor, "environment", "init", "username");
			String password = (String) Transform.getNestedProperty(descriptor, "environment", "init", "password");

			// After deploying, this authenticates against the new environment with the
			// descriptor's environment.init login, so later calls find a stored token.
			ops.getM1().auth(args[1], username, password);
			break;

		case "addStores":
			ops.deployStores(Transform.map(Local.readFile(args[2])), args[1]);
			break;

		case "renameStore":
			ops.renameStore(args[1], args[2], args[3], args[4]);
			break;

		case "dropStore":
			ops.dropStore(args[1], args[2], args[3]);
			break;

		default:
			throw new Exception(String.format(
					"Unknown orchestrate command `%s`; must be one of deploy, addStores, or dropStore",
					args[0]));
		}
	}

	/**
	 * Support the CLI use-case of logging in to an m1 instance
	 */
	protected static void auth(M1 client, String envName) throws Exception {
		System.out.print("Username: ");
		String username = System.console().readLine();
		System.out.print("Password: ");
		// readPassword does not echo input.
		String password = new String(System.console().readPassword());

		client.auth(envName, username, password);
	}

	protected static final List<String> SVC_MIXED = Arrays.asList("system", "init");
	protected static final List<String> SVC_ENDPOINT_GET = Arrays.asList("ping", "list", "get", "schema", "health", "next");

	/**
	 * Parse the given CLI arguments and return GET or POST based on the target service
	 */
	public static String method(String[] args) throws Exception {
		if (args.length < 2)
			throw new Exception("No method provided. Please consult https://docs.dbservice.example for guidance.");

		String[] parts = args[1].split("/");
		String end = parts[parts.length - 1];

		// For "system" and "init" the argument count decides: only env and service gives GET, any
		// extra argument gives POST. Otherwise "data/list" gives GET and "data/add" gives POST.
		if (SVC_MIXED.contains(parts[0]))
			return args.length > 2 ? "POST" : "GET";
		return SVC_ENDPOINT_GET.contains(end) ? "GET" : "POST";
	}

	/**
	 * Parse the given CLI arguments into an m1 API parameter map
	 */
	protected static Map<String, Object> params(String[] args) throws Exception {
		Map<String, Object> params = new HashMap<>();

		// Arguments are read in pairs, and the key is stored without its leading dash. A repeated
		// key keeps its last value. E.g. ["-id","5","-x"] fails at i=2 because length 3 < 4.
		for (int i = 0; i < args.length; i += 2) {
			if (args[i].indexOf('-') != 0)
				throw new Exception("Looks like you are missing a parameter argument. " +
						"Parameters must start with '-'.");

			if (args.length < i + 2)
				throw new Exception("Looks like you are missing a parameter value. " +
						"Odd number of arguments provided.");

			params.put(args[i].substring(1), args[i + 1]);
		}
		return params;
	}
}
