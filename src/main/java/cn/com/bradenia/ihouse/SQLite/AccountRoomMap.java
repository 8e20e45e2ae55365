/*
 * Immutable pair of a username and a room id. equals counts two maps as equal when both fields
 * match, and a null field matches only null.
 */
package cn.com.bradenia.ihouse.SQLite;

public class AccountRoomMap {
	private String rid;
	private String username;

	public AccountRoomMap(String username, String rid) {
		super();
		this.rid = rid;
		this.username = username;
	}

	public String getRid() {
		return rid;
	}

	public String getUsername() {
		return username;
	}

	public String toString() {
		return "[username= " + this.username
				+ ", rid = " + this.rid + "] ";
	}

	/**
	 * 根据用户名、房间号判断是否相同
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AccountRoomMap other = (AccountRoomMap) obj;

		// A null and a non-null username differ, two nulls pass, and otherwise compareTo must
		// return 0.
		if (other.username == null && this.username != null)
			return false;
		if (other.username != null && this.username == null) {
			return false;
		} else if (other.username != null && other.username.compareTo(this.username) != 0)
			return false;

		// rid follows the same rule as username.
		if (other.rid == null && this.rid != null)
			return false;
		if (other.rid != null && this.rid == null) {
			return false;
		} else if (other.rid != null && other.rid.compareTo(this.rid) != 0)
			return false;
		return true;

	}
}
