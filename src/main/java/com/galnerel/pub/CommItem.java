/*
 * One item of a command line: getText renders it for TcpCommand.getCommand and parse rebuilds it
 * while TcpCommand reads a line, so the two forms must stay inverse to each other.
 */
package com.galnerel.pub;

import java.io.Serializable;
import java.util.Base64;

/**
 * @filename:CommItem.java
 * @function:命令中的一项,文本形式为 name=value;字节形式的值以 Base64 写入,文本形式为 name:=...
 */
public class CommItem implements Serializable
{
	private static final long serialVersionUID = 1L;
	//项名称,比较时不区分大小写
	private final String name;
	private final String value;
	//不为null时,值以编码形式写入命令行
	private final byte[] data;

	public CommItem(String name,String value)
	{
		this.name=name;
		this.value=value;
		this.data=null;
	}
	/**
	 * @param encode true-字节编码后写入命令行,任何字节(&、=、空格、回车换行、中文)都能原样取回;false-按文本写入
	 */
	public CommItem(String name,byte[] value,boolean encode)
	{
		this.name=name;
		// Decoded with the platform charset, so getValue gives text for byte items too.
		this.value=new String(value);
		this.data=encode?value:null;
	}
	String getName()
	{
		return name;
	}
	String getValue()
	{
		return value;
	}
	/**
	 * @return 命令行中的文本形式
	 */
	String getText()
	{
		if(data==null)return name+"="+value;
		return name+":="+Base64.getEncoder().encodeToString(data);
	}
	/**
	 * 解析一项的文本形式,没有"="时返回null
	 */
	static CommItem parse(String text)
	{
		// Splitting at the first '=' lets values hold '='; a name ending in ':' whose value fails
		// Base64 decoding becomes a plain item with the ':' kept in its name.
		int pos=text.indexOf('=');
		if(pos<0)return null;
		String itemName=text.substring(0,pos);
		String itemValue=text.substring(pos+1);
		if(itemName.endsWith(":"))
		{
			try
			{
				return new CommItem(itemName.substring(0,itemName.length()-1),Base64.getDecoder().decode(itemValue),true);
			}
			catch(IllegalArgumentException e)
			{
				//不是编码形式,按文本处理
			}
		}
		return new CommItem(itemName,itemValue);
	}
}
