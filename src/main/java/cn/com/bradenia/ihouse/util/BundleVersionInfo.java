package cn.com.bradenia.ihouse.util;

import java.util.Arrays;

/** Bundle 的版本信息,比较时仅仅使用3个域.
 */
public class BundleVersionInfo {
	private final String _name;
	private final String _version;
	private final String _date;
	private final String _discription;
	
	/**
	 * 构造函数
	 * @param name 名字
	 * @param version 版本号
	 * @param date 时间
	 * @param desc 版本的简要描述
	 */
	public BundleVersionInfo(String name, String version, String date, String desc){
		_name = name;
		_version = version;
		_date = date;
		_discription = desc;	
	}
	
	/** 获取Bundle 的名字
	 * @return 名字
	 */
	public String getName() {
		return _name;
	}

	/** 获取Bundle 的版本
	 * @return 版本号
	 */
	public String getVersion() {
		return _version;
	}

	/** 获取Bundle 版本生产的日期
	 * @return 日期
	 */
	public String getDate() {
		return _date;
	}


	/** 获取Bundle 的描述
	 * @return 描述
	 */
	public String getDiscription() {
		return _discription;
	}

	/**
	 * 比较对象是否相同
	 * @return 结果
	 */
	@Override
	public boolean equals(Object obj) {
		boolean ret = true;
		if (this == obj){
			ret = true;
		}else if (obj == null){
			ret = false;
		}else if (getClass() != obj.getClass()){
			ret = false;
		} else {
			BundleVersionInfo other = (BundleVersionInfo) obj;
			// Only name, version and date are compared; the description plays no part. A null
			// field on either side makes compareTo throw.
			if(_name.compareTo(other._name) != 0) {
				ret = false;
			}else if(_version.compareTo(other._version) != 0) {
				ret = false;
			}else if(_date.compareTo(other._date) != 0) {
				ret = false;
			}
		}
		return ret;
	}

	/** The same three fields as equals, so equal objects hash alike. */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new String[] { _name, _version, _date });
	}

	@Override
	public String toString() {
		String str = "[" + _name + ", " + _version + ", " + _date + ", " + _discription + "]";
		return str;
	}
}
