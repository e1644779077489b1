/*
 * Holds one player entry for friend or block lists: guid, display name, pending flag, status text
 * and avatar id, plus public stat strings that default to "0". The three-argument constructor is
 * the only one that sets hasDetails.
 */
package app.model;

public class Friend {

	private String guid = null;
	private String name = null;
	private boolean pending = false;
	private String status = null;
	private String avatar = null;

	public boolean hasDetails = false;
	public String score="0";
	public String wins="0";
	public String losses="0";
	public String rank="0";

	public Friend(String guid, String name, boolean pending, String stat, String avtr) {
		this.guid = guid;
		this.name = name;
		this.pending = pending;
		this.status = stat;
		this.avatar = avtr;
	}

	public Friend(String guid, String name, String avtr) {
		this.guid = guid;
		this.name = name;
		this.avatar = avtr;
		this.hasDetails = true;
		// A guid of "-1" marks the entry as pending. The guid must be non-null here, or
		// equalsIgnoreCase throws.
		if (guid.equalsIgnoreCase("-1")) {
			this.pending = true;
		}
	}

	public String getAvatar() {
		// Callers get "0" when no avatar was supplied.
		return ((avatar==null) ? "0" : avatar);
	}

	public String getStatus() {
		return status;
	}

	public String getGuid() {
		return new String(guid);
	}

	public String getName() {
		return new String(name);
	}

	public boolean isPending() {
		return pending;
	}

	/**
	 * Keeps the first word plus the initial of the last word. For example, "alpha beta gamma"
	 * gives "alpha g" and a single word comes back whole. Null or one-character input gives null.
	 */
	public String shortName(String name){
		String n = null;
		if (name != null && name.length() > 1){
			String name_tokens[] = name.split(" ");
			if(name_tokens.length > 0)
				n = name_tokens[0];
			if(name_tokens.length > 1)  {
				n += " " + name_tokens[name_tokens.length-1].substring(0, 1);
			}
		}
		return n;
	}

	@Override
	public String toString() {
		// With guid 7, name "alpha beta" and avatar 3, this prints "7|alpha b|3".
		return "" + (guid==null?"null":guid)
			+ "|" + (name==null?"null":shortName(name))
			+ "|" + (avatar==null?"null":avatar);
	}

}
