/*
 * Adds item builders and a case-insensitive ID check to TcpCommand, and holds the line codec that
 * BufWriter and BufReader use to keep each record on one line.
 */
package com.galnerel.pub;

import java.io.ByteArrayOutputStream;

/**
 * @filename:DataCommand.java
 * @function:TcpCommTrans、MessageClient 收发的数据命令
 */
public class DataCommand extends TcpCommand
{
	private static final long serialVersionUID = -2635960245011843870L;

	public DataCommand()
	{
	}
	public DataCommand(String text)
	{
		super(text);
	}
	public void AddNewItem(String name,String value)
	{
		addItem(new CommItem(name,value));
	}
	/**
	 * @param encode true-字节编码后写入命令行
	 */
	public void AddNewItem(String name,byte[] value,boolean encode)
	{
		addItem(new CommItem(name,value,encode));
	}
	public boolean isCommandId(String commandId)
	{
		return commID.equalsIgnoreCase(commandId);
	}
	/**
	 * 转为不含回车换行的一行文本:"\"写作"\\",CR写作"\r",LF写作"\n",其余字符不变
	 */
	public static String enCodeForLine(String src)
	{
		return src.replace("\\","\\\\").replace("\r","\\r").replace("\n","\\n");
	}
	/**
	 * enCodeForLine 的逆转换,按字节进行
	 */
	public static byte[] deCodeFromLine(byte[] src)
	{
		ByteArrayOutputStream rc=new ByteArrayOutputStream(src.length);
		for(int ii=0;ii<src.length;ii++)
		{
			byte bb=src[ii];
			// A backslash before any other byte yields that byte, so an escaped backslash gives
			// one; working on bytes suits UTF-8, since these ASCII bytes never occur inside
			// multi-byte characters.
			if(bb=='\\'&&ii+1<src.length)
			{
				bb=src[++ii];
				if(bb=='r')bb='\r';
				else if(bb=='n')bb='\n';
			}
			rc.write(bb);
		}
		return rc.toByteArray();
	}
}
