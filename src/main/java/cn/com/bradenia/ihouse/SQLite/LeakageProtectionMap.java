/*
 * Names one protected circuit branch by aid and cbid, plus an alias. Objects are created only
 * through the static factory, because the constructor is private. There are no setters. equals and
 * hashCode both use all three fields.
 */
package cn.com.bradenia.ihouse.SQLite;

/**
 * 闭路信息
 */
public class LeakageProtectionMap {
    private int aid;
    private int cbid;
    private String alias;
    
    public static LeakageProtectionMap createLeakageProtectionMap(
            int aid, int cbid, String alias) {
        return new LeakageProtectionMap(aid, cbid, alias);
    }
    
    private LeakageProtectionMap(int aid, int cbid, String alias) {
        this.aid = aid;
        this.cbid = cbid;
        this.alias = alias;
    }

    public int getAid() {
        return aid;
    }

    public int getCbid() {
        return cbid;
    }

    public String getAlias() {
        return alias;
    }
    
    @Override
    public String toString() {
        return "LeakageProtectionMap["+aid+","+cbid+","+alias+"]";
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        final LeakageProtectionMap other = 
            (LeakageProtectionMap)obj;
        if (this.aid != other.aid) { return false; }
        if (this.cbid != other.cbid) { return false; }
        
        // A null alias equals only a null alias. Otherwise compareTo must return 0.
        if (this.alias == null && other.alias != null) { return false; }
        else if (this.alias != null && other.alias == null) { return false; }
        else if (this.alias != null && other.alias != null) {
            if(this.alias.compareTo(other.alias) != 0) {
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public int hashCode() { 
        // With aid 2, cbid 1 and alias "A": 17 becomes 31*17+2=529, then 31*529+1=16400, then
        // 31*16400+65=508465. A null alias stops at 16400.
        int result = 17;
        result = 31 * result + aid;
        result = 31 * result + cbid;
        if(this.alias != null) {
            for(int i = 0; i < this.alias.length(); i++){
                result = 31 * result + this.alias.charAt(i);
            }
        }
        return result;
    }
}
