/*
 * Connection states of the USB device, each with a numeric code and a readable label.
 */
package cn.com.bradenia.ihouse.gateway.box;

enum UsbDeviceState {
	ATTATCHED (2, "Usb Device Attached"), 
	DETTATCHED (3, "Usb Device Dettached"), 
	PENDING (4, "Usb Device Pending");
	
    private final int type;
    private final String value;

    private UsbDeviceState(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getType() {
        return type;
    }
    /**
     * Searches linearly by code and returns null for a code no state carries, such as 1.
     */
    public static UsbDeviceState getItem(int type) {
        for (UsbDeviceState item: UsbDeviceState.values()) {
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }
}
