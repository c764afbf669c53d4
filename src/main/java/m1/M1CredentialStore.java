package m1;

import java.util.Map;

/**
 * Keeps the login and token of each env, keyed by {@link M1#envName(String)}
 */
public abstract class M1CredentialStore {
	/**
	 * All credentials kept, as env name -> {username, password, token}
	 */
	protected abstract Map credentials() throws Exception;

	/**
	 * Keep the given credentials in place of the current ones
	 */
	protected abstract void writeCredentials(Map credentials) throws Exception;

	/**
	 * Keep the token and the login it was given for
	 */
	public void updateToken(String envName, String token, String username, String password) throws Exception {
		// The whole map is read, changed and written back, so an update replaces every entry, not
		// only this env's.
		Map credentials = credentials();
		// Map.of throws on a null username, password or token. A null env name is keyed as the ops
		// env, as credentialsOfNoEnvAreTheOpsOnes checks.
		credentials.put(M1.envName(envName), Map.of("username", username, "password", password, "token", token));
		writeCredentials(credentials);
	}

	/**
	 * The credentials kept for the env, or null
	 */
	public Map credential(String envName) throws Exception {
		return (Map) credentials().get(M1.envName(envName));
	}

	/**
	 * The token kept for the env, or null
	 */
	public String token(String envName) throws Exception {
		Map credential = credential(envName);
		// An env with nothing stored gives null rather than throwing.
		return credential == null ? null : (String) credential.get("token");
	}
}
