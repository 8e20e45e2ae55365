/*
 * Records an LCD plug's aid, room name, default-room flag and info bytes, with value equality over
 * all four fields. The no-argument and aid constructors set _default to NOT_DEFAULT_ROOM. The full
 * constructor stores whatever flag it is given.
 */
package cn.com.bradenia.ihouse.SQLite;

import java.util.Arrays;

public class LcdPlug {
    public static final int DEFAULT_ROOM = 1;
    public static final int NOT_DEFAULT_ROOM = 0;
    public int _aid;
    public String _room;
    public int _default;              // 是否默认房间号（0-1 或者 bool）
    public byte[] _info;              // byte array such as "5,4,3,2,1"

    public LcdPlug() {
        this._default = NOT_DEFAULT_ROOM;
    }
    
    public LcdPlug(int aid) {
        this._aid = aid;
        this._default = NOT_DEFAULT_ROOM;
    }

    public LcdPlug(int aid, String room, int default_room, byte[] info) {
        this._aid = aid;
        this._room = room;
        this._default = default_room;
        this._info = info;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final LcdPlug other = (LcdPlug)obj;
        if (this._aid != other._aid) { return false; }
        // A null room matches only a null room. Otherwise both rooms must compare as 0.
        if (this._room == null ? other._room != null
                : (other._room == null || this._room.compareTo(other._room) != 0)) { return false; }
        if (this._default != other._default) { return false; }
        if (!Arrays.equals(this._info, other._info)) { return false; }
        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the info contents, so plugs that are equal under Arrays.equals
        // also hash equal.
        return 31 * java.util.Objects.hash(_aid, _room, _default) + Arrays.hashCode(_info);
    }
}
