/*
 * Handles a request to register PLC nodes. It collects the device tags from the message and
 * rejects the whole request unless the account is authorized, then checks and stores each tag in
 * turn. A tag whose aid already exists, that has no password, or that names no existing room gets
 * an error element, and processing moves on to the next tag. A tag that passes is written as a
 * node record and a user-info record and linked to its room. It is then read back through
 * DeviceUtil.createDeviceElement, so the reply carries the stored values.
 */
package cn.com.bradenia.ihouse.operation.plcnode;

import cn.com.bradenia.ihouse.SQLite.DeviceRoomMap;
import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.RoomInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;
import cn.com.bradenia.ihouse.util.ToolFunc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddPlcNode extends XmlHandler{
	public XmlMessage handle(XmlMessage msg) {
		NodeList list = msg._list;
		List<Element> devlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		//读取所有devide标签
		for(int i = 0; i < list.getLength(); ++i){
			Node node = list.item(i);
			if(node.getNodeName().compareTo("device") == 0){
				devlist.add((Element)node);
			}///		  	end if
		}///			  end for
		// The privilege check comes after the tag scan but before any tag is used, so an
		// unauthorized request gets one PRIVILEGE_LOW reply and touches no records.
		if(!DeviceUtil.isAuthorize()){
			return errHandle(msg, ErrCodeEnum.PRIVILEGE_LOW);
		}////end if	
		if(devlist.size() == 0){//device标签不存在
			return errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		}//end if
		/*
		 * 添加plc node节点
		 * 首先判断aid是否存在
		 * 如果存在则报错
		 * 否则就添加
		 */
		for(int i = 0; i < devlist.size(); ++i){
			try {
				Element e = devlist.get(i);
				/*
				 * 获取aid
				 */
				String tmp = e.getAttribute("aid");
				// DOM returns an empty string for a missing attribute, so a tag without an aid
				// throws NumberFormatException here and gets a FORMAT_ERROR element from the catch
				// below.
				int aid = Integer.parseInt(tmp);
				if (XmlBundle.getDevSQLite().isPlcNodeExist(aid) == true) {
					/*
					 * 不允许重复添加
					 */
					e = errElement(ErrCodeEnum.RECORD_REPEAT, "" + aid);
					aswlist.add(e);
					continue;
				}
				//构造用户信息，plc节点信息
				PlcNodeUserInfo nodeUserInfo = new PlcNodeUserInfo(aid);
				PlcNodeInfo plcNode = new PlcNodeInfo();
				plcNode.AID = aid;
				/*
				 * 获取密码必须
				 */
				tmp = e.getAttribute("password");
				if(tmp.compareTo("") == 0){
					//节点密码未配置
					e = errElement(ErrCodeEnum.NO_PASSWD, "" + aid);
					aswlist.add(e);
					continue;
				}
				int passwd = Integer.parseInt(tmp);
				// Only the low 16 bits are kept: 70000 is stored as 4464, and 65535 as -1, which
				// DeviceUtil reads back as 65535 by masking with 0xffff.
				plcNode.PASSWD = (short)passwd;
				/*
				 * 获取别名
				 */
				tmp = e.getAttribute("alias");
				if(tmp.compareTo("") != 0){
					nodeUserInfo.ALIAS = tmp;
				}//end if
				/*
				 * 获取节点类型
				 */
				tmp = e.getAttribute("type");
				if(tmp.compareTo("") != 0){
					nodeUserInfo.TYPE = ToolFunc.string2hex(tmp.getBytes());
				}//end if
				/*
				 * 获取节点信息
				 */
				tmp = e.getAttribute("info");
				if(tmp.compareTo("") != 0){
					nodeUserInfo.INFO = tmp;
				}//end if
				/*
				 * 获取房间
				 */
				tmp = e.getAttribute("room");
				if(!DeviceUtil.isAuthorize()){
					e = errElement(ErrCodeEnum.PRIVILEGE_LOW, null);
					aswlist.add(e);
					continue;
				}///end if
				if(tmp == null || tmp == ""){//没有分配房间号
					e = errElement(ErrCodeEnum.ROOM_NOT_EXIST, null);
					aswlist.add(e);
					continue;
				}
				if(XmlBundle.getRoomSQLite().isExist(new RoomInfo(tmp)) == false){
					//房间号不存在
					e = errElement(ErrCodeEnum.ROOM_NOT_EXIST, null);
					aswlist.add(e);
					continue;
				}///		  end if
				//参数检查通过,开始操作数据
				XmlBundle.getDevSQLite().addPlcNode(plcNode, nodeUserInfo);
				/*
				 * 构造设备安装图,更新设备安装图
				 * 获取安装图
				 */
				DeviceRoomMap map = new DeviceRoomMap(tmp, plcNode.AID);
				XmlBundle.getRoomSQLite().addDevRoomMap(map);
				//开始构造xml节点
				nodeUserInfo = XmlBundle.getDevSQLite().searchPlcNodeUserInfo("AID", plcNode.AID);
				if(nodeUserInfo == null){//没有人为设有这个节点吧
					e = errElement(ErrCodeEnum.DATABASE_ERROR, null);
				}
				else{
					e = DeviceUtil.createDeviceElement(_document, nodeUserInfo.AID);
				}
				if (e != null) {
					aswlist.add(e);
				}// end if
			} 
			catch(SQLiteException ex){
				DBGMessage.printExcepiton(ex);
				// A database failure ends the whole request with one error reply, and the element
				// results gathered for earlier tags are not returned.
				return errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
			}
			catch(NumberFormatException ex){
				// A missing or non-numeric aid, or a non-numeric password, skips this tag.
				DBGMessage.printExcepiton(ex);
				aswlist.add(errElement(ErrCodeEnum.FORMAT_ERROR, null));
			}
		}///		 		 end for
		msg._list = aswlist;
		return msg;
	}
}
