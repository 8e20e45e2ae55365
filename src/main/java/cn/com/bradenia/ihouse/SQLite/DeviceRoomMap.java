/*
 * Immutable pair of a device aid and a room id. Two maps are equal when the aids match and the
 * rids are both null or compare equal, and hashCode uses the same two fields so it agrees with
 * equals.
 */
package cn.com.bradenia.ihouse.SQLite;

public class DeviceRoomMap {
	private int aid;
	private String rid;
/**
 * 设备列表关系表
 * @param rid 房间号
 * @param aid 设备aid
 */
	public DeviceRoomMap(String rid, int aid) {
		super();
		this.aid = aid;
		this.rid = rid;
	}

	public String getRid() {
		return rid;
	}

	public int getAid() {
		return aid;
	}

	public String toString() {
		return "[aid= "
				+ this.aid
				+ ", rid = " + this.rid + "] ";
	}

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
		DeviceRoomMap other = (DeviceRoomMap) obj;
		if (other.aid != this.aid)
			return false;
		if (other.rid == null  && this.rid != null)
			return false;
		if (other.rid!=null && this.rid == null) {
			return false;
		} else if (other.rid != null && other.rid.compareTo(this.rid) != 0)
			return false;
		return true;

	}

	@Override
	public int hashCode() {
		// Objects.hash accepts a null rid; for example, aid 5 with a null rid gives 31*(31*1+5)+0
		// = 1116.
		return java.util.Objects.hash(aid, rid);
	}
}
