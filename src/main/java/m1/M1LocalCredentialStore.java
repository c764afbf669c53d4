package m1;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The store for credentials kept in the user's home folder, so they last from one run to the next
 */
public class M1LocalCredentialStore extends M1CredentialStore {
	/**
	 * The path comes from user.home when the store is created, so tests set that property before
	 * making one.
	 */
	private File file = new File(System.getProperty("user.home"), ".m1/credentials.json");

	@Override
	protected Map credentials() throws Exception {
		// With no file yet there are no credentials, not an error.
		return this.file.exists() ? new ObjectMapper().readValue(this.file, Map.class) : new HashMap<>();
	}

	@Override
	protected void writeCredentials(Map credentials) throws Exception {
		this.file.getParentFile().mkdirs();
		new ObjectMapper().writeValue(this.file, credentials);
	}
}
