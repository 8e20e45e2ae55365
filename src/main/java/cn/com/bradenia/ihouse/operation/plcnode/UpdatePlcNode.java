/*
 * Handles a request to change existing PLC nodes. After the request-wide authorization and empty
 * checks, each device tag names a node by aid and may carry password, alias, type, info and room
 * attributes. Only non-empty attributes are applied, and each is written to the database as soon
 * as it is read. The gateway node (alias "coordinate") cannot be changed. For each tag, the reply
 * holds either an error element or the node as re-read by DeviceUtil.createDeviceElement.
 */
package cn.com.bradenia.ihouse.operation.plcnode;

import cn.com.bradenia.ihouse.SQLite.DeviceRoomMap;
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

public class UpdatePlcNode extends XmlHandler {
	public XmlMessage handle(XmlMessage msg) {
		NodeList list = msg._list;
		List<Element> devlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		//读取所有devide标签
		for(int i = 0; i < list.getLength(); ++i){
			Node node = list.item(i);
			if(node.getNodeName().compareTo("device") == 0){
				devlist.add((Element)node);
			}///end if
		}///				  end for
		if(!DeviceUtil.isAuthorize()){
			return errHandle(msg, ErrCodeEnum.PRIVILEGE_LOW);
		}////end if
		if(devlist.size() == 0){//device标签不存在
			return errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		}///				  end if
		/*
		 * 更新plc node节点
		 * 首先判断aid是否存在
		 *如果不存在则报错
		 *否则就更新
		 */
		for(int i = 0; i < devlist.size(); ++i){
			try {
				Element e = devlist.get(i);
				/*
				 * 获取aid
				 */
				String tmp = e.getAttribute("aid");
				int aid = Integer.parseInt(tmp);
				
				// -1 is the aid value DeviceUtil treats as no record, so it is refused before any
				// lookup.
				if(aid == -1){
					e = errElement(ErrCodeEnum.FORMAT_ERROR, "" + aid);
					aswlist.add(e);
					continue;
				}//end if
				
				if (XmlBundle.getDevSQLite().isPlcNodeExist(aid) == false) {
					// 必须先有这个节点先
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, "" + aid);
					aswlist.add(e);
					continue;
				}////  end if
				/*可以更改密码，更改别名，更改类型，更改信息*/
				PlcNodeUserInfo plcNodeUserInfo = XmlBundle.getDevSQLite().searchPlcNodeUserInfo("AID", aid);
				if(plcNodeUserInfo.ALIAS != null && plcNodeUserInfo.ALIAS.compareTo("coordinate") == 0){
					//不允许修改网关
					e = errElement(ErrCodeEnum.GATEWAY_NODE, "" + aid);
					aswlist.add(e);
					continue;
				}//end if
				
				/*
				 * 获取密码
				 */
				tmp = e.getAttribute("password");
				if(tmp.compareTo("") != 0){
					// A non-numeric password throws before any field of this tag is written. The
					// catch below then gives FORMAT_ERROR, and the node is left unchanged.
					int passwd = Integer.parseInt(tmp);
					XmlBundle.getDevSQLite().updatePlcNode(aid, "PASSWD", passwd);
				}//end if
				/*
				 * 获取别名
				 */
				tmp = e.getAttribute("alias");
				if(tmp.compareTo("") != 0){
					XmlBundle.getDevSQLite().updatePlcNodeUserInfo(aid, "ALIAS", tmp);
				}//end if
				/*
				 * 获取节点类型
				 */
				tmp = e.getAttribute("type");
				if(tmp.compareTo("") != 0){
					XmlBundle.getDevSQLite().updatePlcNodeUserInfo(aid, "TYPE", ToolFunc.hex2String(ToolFunc.string2hex(tmp.getBytes())));
				}//end if
				/*
				 * 获取节点信息
				 */
				tmp = e.getAttribute("info");
				if(tmp.compareTo("") != 0){
					XmlBundle.getDevSQLite().updatePlcNodeUserInfo(aid, "INFO", tmp);
				}//end if
				/*
				 * 获取房间
				 */
				tmp = e.getAttribute("room");
				if(tmp != null && tmp.compareTo("") != 0){
					// By this point password, alias, type and info have already been written. An
					// unknown room therefore still leaves those changes stored, while the tag
					// reports ROOM_NOT_EXIST.
					if(XmlBundle.getRoomSQLite().isExist(new RoomInfo(tmp)) == false){
						//房间号不存在
						e = errElement(ErrCodeEnum.ROOM_NOT_EXIST, null);
						aswlist.add(e);
						continue;
					}///		  end if
					// The old link is removed before the new one is added, so the node keeps a
					// single room link; with no room attribute, the existing link stays.
					XmlBundle.getRoomSQLite().deleteDevRoomMap(aid);
					XmlBundle.getRoomSQLite().addDevRoomMap(new DeviceRoomMap(tmp, aid));
				}
				//返回节点的最新信息
				e = DeviceUtil.createDeviceElement(_document, aid);
				if(e != null){
					aswlist.add(e);
				}
			} catch (SQLiteException ex) {
				DBGMessage.printExcepiton(ex);
				// A database failure ends the request with one DATABASE_ERROR reply and discards
				// the element results for earlier tags.
				return errHandle(msg, ErrCodeEnum.DATABASE_ERROR);
			} catch (NumberFormatException ex) {
				// A missing or non-numeric aid, or a non-numeric password, skips this tag.
				DBGMessage.printExcepiton(ex);
				aswlist.add(errElement(ErrCodeEnum.FORMAT_ERROR, null));
			}//catch end
		}///	  for end
		msg._list = aswlist;
		return msg;
	}
}
