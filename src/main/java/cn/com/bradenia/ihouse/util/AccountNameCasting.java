package cn.com.bradenia.ihouse.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 实现用户名的唯一性，主要在许多网关连接到服务器的时候，防止用户名冲突<BR>
 * 使用原则, 需要混淆用户名的时候，调用compose, 需要分辨用户名的原身时候,<BR>
 * 调用depose()[该方法存在缺陷]
 */
public class AccountNameCasting {
	private final static String delimiter = "&";
	/** 自增变量, 不自减 */
	private static final AtomicInteger userNo = new AtomicInteger(1);
	
	/**
	 * 大部分时间这种组合都是唯一的
	 * @param userName 用户名
	 * @return  用户名 + 分隔符 + 自增变量
	 */
	public static String compose(String userName){ 
		// String.valueOf turns a null name into "null". For example, compose("a") gives "a&1", and
		// the next call gives "a&2".
		return (new StringBuilder(String.valueOf(userName))).append(delimiter).append(userNo.getAndIncrement()).toString();
	}
	
	/**
	 * @param userName 用户名
	 * @return  用户名原身
	 */
	public static String depose(String userName){ 
		// Only the text before the first "&" is kept, so "a&b&3" gives "a". A name without "&"
		// comes back whole.
		return (userName == null) ? null : userName.split(delimiter)[0];
	}
	
	public static void main(String[] args) {
		System.out.println(AccountNameCasting.depose("1111&2222"));
		System.out.println(AccountNameCasting.depose("1111"));		
	}
}
