/*
 * Finds a public method, inherited ones included, on the target's runtime class whose parameter
 * types match types exactly, and invokes it with args.
 */
package com.cylalix.bluetooth.manage.util;

import java.lang.reflect.Method;

/**
 * 反射调用工具
 */
public class ReflectUtils {

	/**
	 * 调用target的公有方法methodName
	 */
	public static Object callMethod(String methodName, Object target, Object[] args,
			Class<?>[] types) throws Exception {
		Method method = target.getClass().getMethod(methodName, types);
		return method.invoke(target, args);
	}
}
