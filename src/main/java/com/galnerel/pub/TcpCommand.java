/*
 * Parses a line into an optional ID and an ordered list of items and writes it back with
 * getCommand. The constructor walks the text after the ID with getNextSepParam on '&', keeping the
 * pieces CommItem.parse accepts, and addItem keeps one item per name, replacing in place so
 * first-seen order stays.
 */
package com.galnerel.pub;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @filename:TcpCommand.java
 * @function:一行文本的命令,格式:命令ID 空格 name=value&name=value...
 * 首个单词已含"="时没有命令ID,整行都是命令项。命令ID和项名称比较时不区分大小写
 */
public class TcpCommand implements Serializable
{
	private static final long serialVersionUID = 4370126851032455409L;
	protected String commID="";
	protected final List<CommItem> items=new ArrayList<CommItem>();

	public TcpCommand()
	{
	}
	/**
	 * @param text 命令文本
	 */
	public TcpCommand(String text)
	{
		// Only the first space ends the ID, so 'Login Name=abc&Pwd=1 2=3' has ID Login and Pwd
		// value '1 2=3'.
		int pos=text.indexOf(' ');
		String first=pos<0?text:text.substring(0,pos);
		if(first.indexOf('=')<0)
		{
			commID=first;
			text=pos<0?"":text.substring(pos+1);
		}
		Pointer<Integer> ptr=new Pointer<Integer>(0);
		// Ends once getNextSepParam sets the position to -1 after the last piece; empty text gives
		// one empty piece, which parse rejects.
		while(ptr.refObj.intValue()!=-1)
		{
			CommItem item=CommItem.parse(getNextSepParam(text,ptr,"&"));
			if(item!=null)addItem(item);
		}
	}
	public void setCommID(String commID)
	{
		this.commID=commID;
	}
	/**
	 * @return 命令的文本形式,可由TcpCommand(String)读回
	 */
	public String getCommand()
	{
		StringBuilder rc=new StringBuilder(commID);
		for(int ii=0;ii<items.size();ii++)
		{
			// The space follows the ID only when there is one, so an items-only command renders
			// with no leading space and parses back without an ID.
			if(ii>0)rc.append("&");
			else if(commID.length()>0)rc.append(" ");
			rc.append(items.get(ii).getText());
		}
		return rc.toString();
	}
	private CommItem getItem(String name)
	{
		for(CommItem item:items)
		{
			if(item.getName().equalsIgnoreCase(name))return item;
		}
		return null;
	}
	/**
	 * @return 项的值,没有该项时为""
	 */
	public String getItemValue(String name)
	{
		CommItem item=getItem(name);
		if(item==null)return "";
		return item.getValue();
	}
	/**
	 * @return 项的数值,没有该项或不是数字时为0
	 */
	public int getIntItemValue(String name)
	{
		try
		{
			// A missing item gives '' and so 0; trim lets ' 7' parse.
			return Integer.parseInt(getItemValue(name).trim());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
	public byte getByteItemValue(String name)
	{
		try
		{
			return Byte.parseByte(getItemValue(name).trim());
		}
		catch(NumberFormatException e)
		{
			return 0;
		}
	}
	/**
	 * 增加一项,同名的项被替换
	 */
	public void addItem(CommItem item)
	{
		CommItem old=getItem(item.getName());
		if(old!=null)items.set(items.indexOf(old),item);
		else items.add(item);
	}
	/**
	 * from 有名为 name 的项时,按原形式复制过来
	 */
	public void copyValue(TcpCommand from,String name)
	{
		CommItem item=from.getItem(name);
		if(item!=null)addItem(item);
	}
	/**
	 * 取从 pos 开始到下一个 sep 之前的字符串,pos 移到 sep 之后;
	 * 最后一段返回全部剩余字符串,pos 置为-1;pos 为-1时返回""
	 */
	public static String getNextSepParam(String src,Pointer<Integer> pos,String sep)
	{
		int begin=pos.refObj.intValue();
		if(begin<0)return "";
		int end=src.indexOf(sep,begin);
		if(end<0)
		{
			pos.refObj=-1;
			return src.substring(begin);
		}
		pos.refObj=end+sep.length();
		return src.substring(begin,end);
	}
}
