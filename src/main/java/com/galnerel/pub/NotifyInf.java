/*
 * Single-method callback interface that takes one untyped argument.
 */
package com.galnerel.pub;

/**
 * @filename:NotifyInf.java
 * @function:监听内部消息
 */
public interface NotifyInf
{
	public void OnNotify(Object param);
}
