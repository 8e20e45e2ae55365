package cn.com.bradenia.ihouse.payload.app2net;

/**
* save the application protocol DID
*/
public enum NetworkDIDEnum {
	/**
	 * start Network's DID enum start with 1
	 */
	START_NETWORK((short)1, StartNetwork.class.getName()),
	
	/**
	 * Search UnregisterNodes
	 */
	SEARCH_UNREGISTER_NODES((short)2, SearchUnregisterNodes.class.getName()),
	
	/**
	 * ask a node to exit the network
	 */
	ASK_NODE_EXIT_NETWORK((short)3, AskNodeExitNetwork.class.getName()),
	
	/**
	 * Scanning  for new devices
	 */
	SCANNING_NEW_DEVICES((short)4,"SCANNING_NEW_DEVICES"),
	
	/**
	 * cancle scanning devices
	 */
	CANCLE_SCANNING_DEVICES((short)5,"CANCLE_SCANNING_DEVICES");
	
	
	/**
	 * For SCANNING_NEW_DEVICES and CANCLE_SCANNING_DEVICES this holds a plain label, not a handler
	 * class name.
	 */
	private String value = "";
	private short type;
	private NetworkDIDEnum(short type, String value) {
		this.type = type;
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public short getType() {
		return type;
	}
	
	/**
	 * Returns null when no entry has the given DID.
	 */
	public static NetworkDIDEnum getItem(int type) {
		NetworkDIDEnum[] ndides = NetworkDIDEnum.values();
		for(NetworkDIDEnum e : ndides){
			if(e.type==type)
				return e;
		}
		return null;
	}
}
