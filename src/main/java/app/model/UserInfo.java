/*
 * Plain holder of a user's identifiers, token and account name, with public fields and setters; a
 * user counts as a guest when guid is null or empty.
 */
package app.model;

public class UserInfo {

	public String uuid = null;
	public String token = null;
	public String guid = null;
	public String accountId = null;
	public String accountName = null;

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public boolean isGuest() {
		return guid == null || guid.isEmpty();
	}
}
