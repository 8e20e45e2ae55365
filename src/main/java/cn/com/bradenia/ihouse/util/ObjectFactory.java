/*
 * Creates an object from a class name through the given class loader, using its no-arg
 * constructor. Returns null on null input or on a logged failure.
 */
package cn.com.bradenia.ihouse.util;

public class ObjectFactory {
	
	public static Object create(ClassLoader classloader, 
			String classname){
		Object obj = null;
		if( classname == null || classloader == null ) {
			obj =  null;
		}else{
			try {
				obj = classloader.loadClass(classname).newInstance();
			} catch (InstantiationException e) {
				DBGMessage.printExcepiton(e);
			} catch (IllegalAccessException e) {
				DBGMessage.printExcepiton(e);
			} catch (ClassNotFoundException e) {
				DBGMessage.printExcepiton(e);
			}
		}
		return obj;
	}
}
