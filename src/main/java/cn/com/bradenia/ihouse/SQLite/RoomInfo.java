/*
 * Pairs a room id with optional info text. rid must be non-null for equals, while rInfo may be
 * null.
 */
package cn.com.bradenia.ihouse.SQLite;

public class RoomInfo {

	private String rid;
	private String rInfo;

	/**
	 * This form leaves rInfo null.
	 */
	public RoomInfo(String rid) {
		this.rid = rid;
	}

	public RoomInfo(String rid, String rInfo) {
		super();
		this.rid = rid;
		this.rInfo = rInfo;
	}

	public String getRid() {
		return rid;
	}
	public String getRinfo() {
		return rInfo;
	}

	@Override
	public String toString() {
		return "[rid= "+rid+", rInfo = "+rInfo+"] ";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RoomInfo other = (RoomInfo) obj;
		if(other.rid.compareTo(rid) != 0)
			return false;
		// Two null infos match, and exactly one null fails. Otherwise the infos are compared with
		// compareTo.
		if((other.rInfo == null) && (rInfo != null))
			return false;
		else if((other.rInfo != null) && (rInfo == null))
			return false;
		if((other.rInfo != null) && (other.rInfo.compareTo(rInfo) != 0))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts a null rInfo, so the hash stays consistent with the null handling
		// in equals.
		return java.util.Objects.hash(rid, rInfo);
	}
}
