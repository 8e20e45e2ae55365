/*
 * Steps of the cloud connection loop, each with a numeric code and a label.
 */
package cn.com.bradenia.ihouse.gateway.cloud;

enum CloudServerState {
	CONNECTED(0, "connect"), 
	RECONNECT_ENTRY_SERVER(1, "reconnect entryServer"), 
	RECONNECT_RELAY_SERVER(2, "reconnect relayServer");

	private final int _type;
	private final String _value;

	private CloudServerState(int type, String value){
		this._type = type;
		this._value = value;
	}
	
	public int getType(){
		return this._type;
	}
	
	public String getValue(){
		return this._value;
	}
	
	/**
	 * Compares a byte against the int codes and returns null when no state has that code, such as
	 * 3.
	 */
	public static CloudServerState getItem(byte type){
		for (CloudServerState item: CloudServerState.values()) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
	}
}
