/*
 * Maps each 16-bit application data identifier to the class name of its Handler; getItem finds an
 * entry by identifier.
 */
package cn.com.bradenia.ihouse.payload.app2app;

public enum ApplicationDIDEnum {
	DEVICE_INFO((short) 0x0001, ObtainDeviceType.class.getName()),
	
	DEVICE_DESCRIPTION_INFO((short) 0x0003, ObtainDeviceDesctriptionInfo.class.getName()),
	
	CTRL_PLUG((short) 0xc012, ControlPlug.class.getName()),
	
	/**
	 * Both infrared identifiers map to AppDefaultHandler, so their items are ignored.
	 */
	STUDY_INFRARED((short) 0x0901, AppDefaultHandler.class.getName()),
	
	SEND_INFRARED((short) 0x0902, AppDefaultHandler.class.getName()),
	
	BIND_TOUCHSWITCH((short) 0xfb10, BindTouchSwitch.class.getName()),
	
	UNBIND_TOUCHSWITCH((short) 0xfba0, UnbindTouchSwitch.class.getName()),
	
	OBTAIN_TOUCHSWITCH_BINDINFO((short) 0xfb20, ObtainTouchSwitchBindInfo.class.getName()),
	
	SET_LCD_ROOM_INFO((short) 0xfc21, SetLcdRoomInfo.class.getName()),
	
	SET_LCD_DEFAULT_ROOM((short) 0xfc23, SetLcdDefaultRoom.class.getName()),
	
	LEAKAGE_CID_NUMB((short) 0xdcff, LeakageCidNumb.class.getName()),
	
	POWER_ENERGY((short) 0x901f, PowerEnergy.class.getName());

	private final short type;
	private final String value;

	ApplicationDIDEnum(short type, String value) {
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
	 * Linear scan over all entries, null when none matches. type is a signed short, so identifiers
	 * of 0x8000 and up are negative: 0xc012 is stored as -16366, and getItem(0xc012), which is
	 * 49170, finds nothing while getItem((short) 0xc012) finds CTRL_PLUG.
	 */
	public static ApplicationDIDEnum getItem(int type) {
		for (ApplicationDIDEnum i : ApplicationDIDEnum.values()) {
			if (i.type == type) {
				return i;
			}
		}

		return null;
	}
}
