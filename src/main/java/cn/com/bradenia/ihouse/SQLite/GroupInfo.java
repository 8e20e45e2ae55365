/*
 * Holds a gid, aid, info text and extend bytes in public final fields, each set once by the
 * constructor.
 */
package cn.com.bradenia.ihouse.SQLite;

public class GroupInfo {
    public final int _gid;
    public final int _aid;
    public final String _info;
    public final byte[] _extend;
    
    public GroupInfo(int gid, int aid, String info, byte[] extend) {
        this._gid = gid;
        this._aid = aid;
        this._info = info;
        this._extend = extend;
    }
}
