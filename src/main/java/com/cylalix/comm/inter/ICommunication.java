/*
 * A common contract for one transport: init with a context, connect, exchange data with
 * transCommand, then close with disConnect.
 */
package com.cylalix.comm.inter;

/**
 * 设备通信接口：音频、蓝牙、USB各自实现
 * transCommand返回收到的长度，出错返回负数（-3超时）
 */
public interface ICommunication<T, V, D> {

	T init(V ctx, D... args);

	boolean connect(Object arg);

	boolean disConnect();

	boolean cancel();

	int transCommand(byte[] send, int sendLen, byte[] recv, long timeout);

	Object callMethod(Object[] args);
}
