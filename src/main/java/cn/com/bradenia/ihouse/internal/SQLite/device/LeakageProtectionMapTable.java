/*
 * Maps each aid and cbid pair to a text alias in SQLite, with insert, alias update, deletes, and
 * several lookups. Each list read counts its matching rows, then fetches them one at a time with
 * LIMIT 1 OFFSET i. Every row is turned into a LeakageProtectionMap by the private
 * getLeakageProtectionMap(String), which the single-pair lookup also uses. The list reads differ
 * only in their filter: by aid, by aid with cbid 0 left out, or across all aids with cbid 0 left
 * out.
 */
package cn.com.bradenia.ihouse.internal.SQLite.device;

import android.database.Cursor;

import cn.com.bradenia.ihouse.SQLite.LeakageProtectionMap;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.internal.SQLite.AbstractTable;
import cn.com.bradenia.ihouse.internal.SQLite.DatabaseHelper;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class LeakageProtectionMapTable extends AbstractTable {

	public LeakageProtectionMapTable(DatabaseHelper helper) {
		super("LeakageProtectionMap", helper);
	
	}

	@Override
	protected String getCreateTableSql() {
		// The primary key on aid and cbid allows one alias per pair; the column order aid, cbid,
		// alias is what the row mapper reads.
		return "CREATE TABLE [LeakageProtectionMap] ("//漏保和aid以及cbid的关联表
				+ " [aid] INTEGER, "
				+ " [cbid] INTEGER, "
				+ " [alias] TEXT, "
				+ "PRIMARY KEY([aid], [cbid]));";
	}
	/** 
	 * <p>Description: add leakageProtectionMap to database <p>
	 * @param leakageProtectionMap
	 * @throws SQLiteException
	 */
	public void addLeakageProtectionMap(LeakageProtectionMap leakageProtectionMap) throws SQLiteException{
		// A null argument is only logged at level 1; nothing is thrown.
		if(leakageProtectionMap == null){
			DBGMessage.println(1, "leakageProtectionMap is null!");
		}else{
		    // This is a plain INSERT with bound values, so adding a pair that already exists meets
		    // the primary key rather than replacing the alias; updateLeakageProtectionMap changes
		    // an alias in place.
		    String sql = "INSERT INTO [LeakageProtectionMap] VALUES(?1,?2,?3)";
            List<Object> params = new ArrayList<Object>();
            params.add(leakageProtectionMap.getAid());
            params.add(leakageProtectionMap.getCbid());
            params.add(leakageProtectionMap.getAlias());
            helper.do_exec(sql, params.toArray());
		}
	}
	/** 
	 * <p>Description: delete all the data with aid from database<p>
	 * @param aid
	 * @throws SQLiteException
	 */
	public void deleteLeakageProtectionMapByAid(int aid) throws SQLiteException{
		// Removes every row of the aid, including its cbid 0 row.
		String sql = "DELETE FROM [LeakageProtectionMap] WHERE aid = " + aid;
		helper.do_exec(sql);
	}
	/** 
	 * <p>Description: delete all the data with aid and cbid from database <p>
	 * @param aid
	 * @param cbid
	 * @throws SQLiteException
	 */
	public void deleteLeakageProtectionMap(int aid,int cbid) throws SQLiteException{
		String sql = "DELETE FROM [LeakageProtectionMap] WHERE aid = " + aid + " AND " + "cbid = " + cbid;
		helper.do_exec(sql);
	}
	/** 
	 * <p>Description: update the alias data<p>
	 * @param aid
	 * @param cbid
	 * @param alias
	 * @throws SQLiteException
	 */
	public void updateLeakageProtectionMap(int aid,int cbid,String alias) throws SQLiteException{
		// Only alias is bound as a parameter, while aid and cbid are ints written into the SQL
		// text; when no pair matches, nothing is updated.
		String sql = "UPDATE [LeakageProtectionMap] SET alias = ?1" + " WHERE aid = " + aid + " AND " + "cbid = " + cbid;
		List<Object> params = new ArrayList<Object>();
		params.add(alias);
		helper.do_exec(sql, params.toArray());
	}	
	/** 
	 * <p>Description: obtain leakageprotectionmap by aid and cbid<p>
	 * @param aid
	 * @param cbid
	 * @return
	 * @throws SQLiteException
	 */
	public LeakageProtectionMap getLeakageProtectionMap(int aid,int cbid) throws SQLiteException{
	    String sql = "SELECT * FROM [LeakageProtectionMap] " + "WHERE aid = " + aid
                + " AND cbid = " + cbid;
		
		// Returns null when no row matches the pair.
		return getLeakageProtectionMap(sql);
		
	}
	/** 
	 * <p>Description: obtain leakageprotectionmap list by aid<p>
	 * @param aid
	 * @return
	 * @throws SQLiteException
	 */
	public List<LeakageProtectionMap> getLeakageProtectionMapByAid(int aid) throws SQLiteException{
		// Includes the cbid 0 row, unlike getCircuitBreakerByAid.
		String sql = "SELECT COUNT(*) FROM [LeakageProtectionMap] WHERE aid = " + aid;		
		int recordsnumb = helper.do_search_return_int(sql);
		
		List<LeakageProtectionMap> list = new ArrayList<LeakageProtectionMap>();		
		LeakageProtectionMap leakageProtectionMap;
		
		for(int i = 0; i < recordsnumb; i++){
			sql = "SELECT * FROM [LeakageProtectionMap] WHERE aid = " + aid +" LIMIT 1 OFFSET ";
			sql = sql + i;
			leakageProtectionMap = getLeakageProtectionMap(sql);
			if(leakageProtectionMap != null){
			    list.add(leakageProtectionMap);
			}
		}		
		return list;		
	}
	
	public List<LeakageProtectionMap> getCircuitBreakerByAid(int aid) throws SQLiteException{
		// Same count-then-offset walk, limited to nonzero cbid. For example, aid 3 with cbid 0, 1
		// and 2 yields two entries.
		String sql = "SELECT COUNT(*) FROM [LeakageProtectionMap] WHERE aid = " + aid + " AND cbid != 0"; 
		int recordsnumb = helper.do_search_return_int(sql);
		
		List<LeakageProtectionMap> list = new ArrayList<LeakageProtectionMap>();
		
		LeakageProtectionMap leakageProtectionMap;
		
		for(int i = 0; i < recordsnumb; i++){
			sql = "SELECT * FROM [LeakageProtectionMap] WHERE aid = " + aid + " AND cbid != 0"+" LIMIT 1 OFFSET ";
			sql = sql + i;
			leakageProtectionMap = getLeakageProtectionMap(sql);
			if(leakageProtectionMap != null){
			    list.add(leakageProtectionMap);
			}
		}
		
		return list;
	}
	
	/** 
	 * <p>Description: obtain all the data from leakageProtectionMaptable table<p>
	 * @throws SQLiteException
	 */
	public List<LeakageProtectionMap> getAllLeakageProtectionMap() throws SQLiteException{
		
		// Covers every aid but only rows whose cbid is nonzero.
		String sql = "SELECT COUNT(*) FROM [LeakageProtectionMap] WHERE cbid != 0;";
		int recordsnumb = helper.do_search_return_int(sql);
		
		List<LeakageProtectionMap> lplist = new ArrayList<LeakageProtectionMap>();
		
		LeakageProtectionMap leakageProtectionMap;
		for(int i = 0; i < recordsnumb; i++){
			sql = "SELECT * FROM [LeakageProtectionMap] WHERE cbid != 0"+" LIMIT 1 OFFSET ";
			sql = sql + i;
			leakageProtectionMap = getLeakageProtectionMap(sql);
			if(leakageProtectionMap != null){
			    lplist.add(leakageProtectionMap);
			}
		}
		
		return lplist;
	}
	
	private LeakageProtectionMap getLeakageProtectionMap(String sql) throws SQLiteException{
		LeakageProtectionMap leakageProtectionMap = null;
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null);
		 // Only the first row is read, the cursor is closed on both branches, and null is returned
		 // when nothing matches.
		 if (cursor.moveToNext() == false) {
	            cursor.close();
	        }else {
	            int aid = cursor.getInt(0);
	            int cbid = cursor.getInt(1);
	            String alias = cursor.getString(2); 
	            leakageProtectionMap = LeakageProtectionMap.createLeakageProtectionMap(aid, cbid, alias);
	            cursor.close();
	        }
		return leakageProtectionMap;
	}
   
}
