/*
 * Keeps credentials only in an in-memory map for this object's lifetime, so nothing survives the
 * process; writeCredentials swaps the map reference that credentials() returns.
 */
package m1;

import java.util.HashMap;
import java.util.Map;

/**
 * The In-RAM store for credentials
 */
public class M1RAMCredentialStore extends M1CredentialStore {
	private Map credentialMap = new HashMap<>();

	@Override
	protected Map credentials() throws Exception {
		return this.credentialMap;
	}

	@Override
	protected void writeCredentials(Map credentials) throws Exception {
		this.credentialMap = credentials;
	}
}
