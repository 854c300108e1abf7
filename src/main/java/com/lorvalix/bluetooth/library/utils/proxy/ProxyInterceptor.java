/*
 * Hook that receives a proxy, the method called on it and that call's arguments, and answers with
 * a boolean.
 */
package com.lorvalix.bluetooth.library.utils.proxy;

import java.lang.reflect.Method;

/**
 * 代理的拦截器
 *
 */
public interface ProxyInterceptor {

    boolean onIntercept(final Object proxy, final Method method, final Object[] args);
}
