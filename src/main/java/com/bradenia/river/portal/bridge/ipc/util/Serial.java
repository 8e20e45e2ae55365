package com.bradenia.river.portal.bridge.ipc.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * <p>Description: 用于描述每一个方法的序列号。本注解可以出现多次</p>
 *
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Serial {
    /**
     * 序列号（唯一标识）
     * @return int
     */
    int number();
    /**
     * 实现类中方法名
     * @return String
     */
    String targetMethod();
    /**
     * 客户端类中用于被实现类回调的方法名。本属性可以为空。
     * @return String
     */
    String callbackMethod() default "";
}
