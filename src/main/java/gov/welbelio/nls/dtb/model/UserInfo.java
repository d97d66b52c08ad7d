package gov.welbelio.nls.dtb.model;

/**
 * The signed-in user's credentials as read from the credential files.
 */
public class UserInfo {
	private String username;
	private String password;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
