/*
 * Mutable holder: a callee sets refObj to hand a value back through an argument.
 */
package com.galnerel.pub;

/**
 * @filename:Pointer.java
 * @function:缓存对象，用于函数参数的引用 
 */
public class Pointer<E>
{
	public E refObj=null;
	public Pointer(E refObj)
	{
		this.refObj=refObj;
	}
	public Pointer()
	{
		
	}
}
