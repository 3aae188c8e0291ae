package au.com.bravitro.trademax.client.security;

import java.io.Serializable;

/**
 * The principal of a successful login: the name the user signed in with.
 */
public class ClientUserPrincipal implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;

	public ClientUserPrincipal(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		return username;
	}
}
