/*
 * Shared helpers for the PLC node handlers: a privilege test, and a builder that turns stored node
 * data into a device element for replies. The builder joins the user-info record, the node record,
 * the device-room map and the room record by aid. It returns null whenever any link is missing or
 * the node is the gateway. Broken links are repaired as a side effect, so building a reply can
 * delete records.
 */
package cn.com.bradenia.ihouse.operation.plcnode;

import cn.com.bradenia.ihouse.SQLite.Account;
import cn.com.bradenia.ihouse.SQLite.DeviceRoomMap;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.main.Handler;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 此类是对xml节点的一些封装
 *
 */
public class DeviceUtil {
	/**
	 * 检查当前用户是否有授权
	 * */
	static public boolean isAuthorize(){
		Account account = Handler.getAccount();
		// Only a granted privilege of exactly 0 counts as authorized; any other value, including a
		// larger one, does not.
		if (account._granted_privilege == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 合成一个ｄｅｖｉｃｅ节点
	 * */
	public static Element createDeviceElement(Document document, int aid){
		try {
			PlcNodeUserInfo nodeUserInfo = null;
			nodeUserInfo = XmlBundle.getDevSQLite().searchPlcNodeUserInfo("AID", aid);
			if(nodeUserInfo == null){
				DBGMessage.println(1, "device not exist : aid = " + aid);
				return null;
			}
			// An AID of -1 is treated the same as a missing record.
			if(nodeUserInfo.AID == -1){
				return null;
			}//end if
			PlcNodeInfo nodeinfo = XmlBundle.getDevSQLite().searchPlcNode("AID", nodeUserInfo.AID);
			if(nodeinfo == null){
				// The mask prints the aid as an unsigned 32-bit value, so -2 is logged as
				// 4294967294.
				DBGMessage.println(0, (nodeUserInfo.AID & 0xffffffffl) + " not in db");
				return null;
			}//end if
			Element e = document.createElement("device");
			e.setAttribute("aid", "" + nodeUserInfo.AID);
			if(nodeUserInfo.ALIAS != null){
				if(nodeUserInfo.ALIAS.compareTo("coordinate") == 0){
					//协调器节点，pc客户端不显示
					return null;
				}
				e.setAttribute("alias", nodeUserInfo.ALIAS);
			}
			e.setAttribute("sid", "" + nodeinfo.SID);
			if(nodeUserInfo.TYPE != null){
				e.setAttribute("type", ToolFunc.hex2String(nodeUserInfo.TYPE));
			}
			if(nodeUserInfo.INFO != null){
				e.setAttribute("info", nodeUserInfo.INFO);
			}
			// Masking gives the unsigned 16-bit value: a stored short of -1 is sent as 65535,
			// which matches how AddPlcNode truncates the password.
			e.setAttribute("password", "" + (nodeinfo.PASSWD & 0x0000ffff));
			if(nodeinfo.JOINING == 1){
				e.setAttribute("join", "true");
			}
			else
			{
				e.setAttribute("join", "false");
			}///end if

			// The property is sent in the range 0..255, so a stored -1 becomes 255.
			e.setAttribute("registerProperty", "" + (nodeinfo.REGPROP & 0x000000ff));
			
			//构造安装图node
			DeviceRoomMap map = XmlBundle.getRoomSQLite().getDevRoomMap(nodeUserInfo.AID);
			if(map == null){//没有人为设有这个节点吧
				DBGMessage.println(0, "dev room map is null, aid = " + nodeUserInfo.AID);
				// A node with no room map is removed and left out of the reply, which is why
				// AddPlcNode writes the map before building its reply.
				XmlBundle.getDevSQLite().deletePlcNode(nodeUserInfo.AID);
				return null;
			}//end if
			e.setAttribute("room", map.getRid());
			RoomInfo room = XmlBundle.getRoomSQLite().getRoomInfo(new RoomInfo(map.getRid()));
			if(room == null){
				//房间号对不上，说明表被我手动删过，数据被手动删过
				XmlBundle.getRoomSQLite().deleteDevRoomMap(map);
				XmlBundle.getDevSQLite().deletePlcNode(nodeUserInfo.AID);
				return null;
			}//end if
			return e;
		} catch (SQLiteException e) {
			DBGMessage.printExcepiton(e);
		}
		return null;
	}
}
