/*
 * Final search phase. It loads unregistered nodes from the device database, skipping the
 * coordinator and group-target entries, and asks for one node's device information on each
 * request. When no nodes remain, it resets the position, moves the context to NetworkingSuccess
 * and returns null.
 */
package cn.com.bradenia.ihouse.networking;

import cn.com.bradenia.ihouse.SQLite.PlcNodeInfo;
import cn.com.bradenia.ihouse.main.PlcBundle;
import cn.com.bradenia.ihouse.plcHandle.InterfaceProtocolPacket;
import cn.com.bradenia.ihouse.plcHandle.PlcPara;
import cn.com.bradenia.ihouse.protocol.InterfaceProtocol.InterfaceProtocol;
import cn.com.bradenia.ihouse.util.DBGMessage;

import java.util.ArrayList;
import java.util.List;

public class SearchUnregisterDevices implements NetworkingPhase {

	/**
	 * Static, so all instances share the position; it returns to 0 once the list is exhausted.
	 */
	private static int index = 0;
	private List<PlcNodeInfo> _nodes;
	
	public SearchUnregisterDevices() {
		
		_nodes = PlcBundle.getDevSQLite().searchUnregisterPlcNodes();
		
		List<PlcNodeInfo> delList = new ArrayList<PlcNodeInfo>();
		
		for (PlcNodeInfo node : _nodes) {
			if ( node.AID == PlcPara.COORDINATOR_AID 
					|| node.AID == PlcPara.GROUP_TARGET_AID)
				delList.add(node);
		}
		
		// Removal happens after the scan, because removing from the list inside its own for-each
		// loop could throw ConcurrentModificationException.
		for (PlcNodeInfo node : delList) {
			_nodes.remove(node);
		}
		
	}
	
	@Override
	public InterfaceProtocol request() throws Exception {
		InterfaceProtocol protocol = null;
		if (_nodes != null && index < _nodes.size()) {
			PlcNodeInfo node = _nodes.get(index++);
			protocol = InterfaceProtocolPacket.obtainDeviceInfo(node);
		} else {
			index = 0;
			NetworkingContext.getInstance().setPhase(new NetworkingSuccess());
			DBGMessage.println("Search Unregister Nodes Success!!!");
		}
		
		return protocol;
	}
	
	@Override
	public void nextPhase() {
		new Exception("this function will never be called").printStackTrace();
	}
	
	/**
	 * Standalone check of the same two-pass removal: it prints 0 to 9, then 0 2 3 4 6 7 8 after
	 * removing 1, 5 and 9.
	 */
	public static void main(String[] argv) {
		
		class Element {
			int value;
			public Element(int value) {
				this.value = value;
			}
		}
		
		List<Element> list = new ArrayList<Element>();
		List<Element> delList = new ArrayList<Element>();
		
		
		for (int i = 0; i < 10; ++i) {
			list.add(new Element(i));
		}
		
		System.out.print("List : ");
		for (Element element : list) {
			System.out.print(element.value + " ");
		}
		System.out.println();
		
		for (Element element : list) {
			if ( element.value == 1 
					|| element.value == 5 
					|| element.value == 9)
				delList.add(element);
		}
		
		for (Element element : delList) {
			list.remove(element);
		}
		
		System.out.print("List : ");
		for (Element element : list) {
			System.out.print(element.value + " ");
		}
		System.out.println();
	}

}
