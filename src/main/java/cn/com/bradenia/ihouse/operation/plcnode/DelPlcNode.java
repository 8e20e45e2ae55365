/*
 * Handles a request to delete PLC nodes named by the aid of each device tag, after the same
 * authorization and empty-request checks used for adding. Each tag is handled on its own. An
 * unknown aid gives RECORD_NOT_EXIST, and the gateway node (alias "coordinate") gives
 * GATEWAY_NODE. Any other node is removed together with its room link and timing tasks, and is
 * answered with a bare device element carrying only its aid.
 */
package cn.com.bradenia.ihouse.operation.plcnode;

import cn.com.bradenia.ihouse.SQLite.PlcNodeUserInfo;
import cn.com.bradenia.ihouse.SQLite.SQLiteException;
import cn.com.bradenia.ihouse.XmlService.ErrCodeEnum;
import cn.com.bradenia.ihouse.XmlService.main.XmlBundle;
import cn.com.bradenia.ihouse.operation.XmlHandler;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DelPlcNode extends XmlHandler {
	public XmlMessage handle(XmlMessage msg) {
		NodeList list = msg._list;
		List<Element> devlist = new ArrayList<Element>();
		MyNodeList aswlist = new MyNodeList();
		//读取所有devide标签
		for(int i = 0; i < list.getLength(); ++i){
			Node node = list.item(i);
			if(node.getNodeName().compareTo("device") == 0){
				devlist.add((Element)node);
			}//end if
		}///end for
		if(!DeviceUtil.isAuthorize()){
			return errHandle(msg, ErrCodeEnum.PRIVILEGE_LOW);
		}////end if
		if(devlist.size() == 0){//device标签不存在
			return errHandle(msg, ErrCodeEnum.FORMAT_ERROR);
		}///						  end if
		/*
		 * 删除设备
		 * */
		for(int i = 0; i < devlist.size(); ++i){
			Element e = devlist.get(i);
			/*
			 * 获取aid
			 */
			String tmp = e.getAttribute("aid");
			try {
				int aid = Integer.parseInt(tmp);
				if(XmlBundle.getDevSQLite().isPlcNodeExist(aid) == false){
					//节点不存在
					e = errElement(ErrCodeEnum.RECORD_NOT_EXIST, "" + aid);
					aswlist.add(e);
					continue;
				}//end if
				PlcNodeUserInfo plcNode = XmlBundle.getDevSQLite().searchPlcNodeUserInfo("AID", aid);
				if(plcNode.ALIAS != null && plcNode.ALIAS.compareTo("coordinate") == 0){
					//不允许删除网关
					e = errElement(ErrCodeEnum.GATEWAY_NODE, "" + aid);
					aswlist.add(e);
					continue;
				}//end if
				
				// Dependent rows go first: the room link, then the timing tasks keyed by aid, and
				// the node record last.
				XmlBundle.getRoomSQLite().deleteDevRoomMap(plcNode.AID);
				/*
				 * 删除定时任务
				 */
				XmlBundle.geTimingSQLite().delTimingTask("aid", aid);
				XmlBundle.getDevSQLite().deletePlcNode(aid);
				
				// The node is already gone, so the reply is built by hand instead of through
				// createDeviceElement, which would find no record.
				e = _document.createElement("device");
				e.setAttribute("aid", "" + aid);
				aswlist.add(e);
			}
			catch(SQLiteException ex){
				DBGMessage.printExcepiton(ex);
				// Any database failure drops the per-tag results and answers the whole request
				// with DATABASE_ERROR.
				return errHandle(msg, ErrCodeEnum.DATABASE_ERROR);	
			}
			catch(NumberFormatException ex){
				// A missing or non-numeric aid skips this tag.
				DBGMessage.printExcepiton(ex);
				aswlist.add(errElement(ErrCodeEnum.FORMAT_ERROR, null));
			}
		}///		  end for
		msg._list = aswlist;
		return msg;
	}
}
