package cn.com.bradenia.gateway.android.pad.gateway_pad_plc;

public final class R {
	/**
	 * 字符串资源
	 *
	 */
	public static final class string {
		public static final int hello=2131034112;
		public static final int lib_name=2131034113;
	}
}
