/*
 * A PrintStream whose println(Object) adds a prefix made from the last dash-separated part of the
 * thread name and a millisecond timestamp. For a thread named pool-1-thread-1 the prefix is
 * "[1_yyyy.MM.dd HH:mm:ss:SSS]:", and for one named main it is "[_...".
 */
package com.galnerel.pub;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @filename:PrintStreamTm.java
 * @function:System.out 和 System.err的增强实现 
 */
public class PrintStreamTm extends PrintStream
{
	public PrintStreamTm(OutputStream out)
	{
		super(out);
	}
	public void println(Object x) 
	{
		StringBuilder strMsg=new StringBuilder();
		String tname = Thread.currentThread().getName();
		int pos=tname.lastIndexOf("-");
		if(pos>=0)
		{
			tname=tname.substring(pos+1);
		}
		else
		{
			tname="";
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
		Date now=new Date();

		strMsg.append("[").append(tname).append("_").append(formatter.format(now)).append("]:");
		strMsg.append(String.valueOf(x));
		// This calls println(String), which is not overridden here, so the prefix is added only
		// once.
		println(strMsg.toString());
	}
}
