/*
 * Static helpers for strings, numbers, IP patterns, MD5 and raw HTTP request text, with no shared
 * state. checkIPPlocy splits a comma list of patterns and tests each with checkIP. checkIP may
 * first resolve a bracketed host name through getDomainIP, then compares the four dot-separated
 * parts.
 */
package com.galnerel.pub;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * @filename:MyFuncs.java
 * @function:常用函数处理相关类
 */
public class MyFuncs
{
	/**
	 * 重复多遍字符串
	 * 
	 * @param src 要重复的字符串
	 * @param count 重复次数
	 */
	public static String dupStr(String src,int count)
	{
		String result="";
		// A count of zero or less gives an empty string.
		for(int ii=0;ii<count;ii++)result+=src;
		return result;
	}
	/**
	 * 取固定长度的字符串,不够则在前面用零补上
	 * 
	 * @param num 数字
	 * @param count 字符串长度
	 */
	public static String getSizeStr(long num,int count)
	{
		String numStr=String.valueOf(num);
		// Longer numbers keep their first count characters: (12345,3) gives "123" and (7,3) gives
		// "007". Zeros go before a minus sign, so (-5,4) gives "00-5".
		if(numStr.length()>=count) return numStr.substring(0,count);
		return dupStr("0",count-numStr.length())+numStr;
	}
	/**
	 * 取固定长度的字符串,不够则在前面用零补上
	 * 
	 * @param num 数字
	 * @param count 字符串长度
	 */
	public static String getSizeStr(int num,int count)
	{
		String numStr=String.valueOf(num);
		if(numStr.length()>=count) return numStr.substring(0,count);
		return dupStr("0",count-numStr.length())+numStr;
	}
	/**
	 * @param strIPPlocy:ip规则(格式:192.*.110.147或[www.hao123.com])
	 * @param strIP:要匹配的ip
	 * @return rc:true-匹配 false-未匹配
	 * @function:检查strIP是否在strIPPlocy规则中
	 */
	public static boolean checkIP(String strIPPlocy,String strIP)
	{
		String[] tip=strIP.split("[.]");
		// A "[host]" pattern is replaced by the resolved address. If resolution fails it becomes
		// "", which fails the length check.
		if(strIPPlocy.startsWith("["))strIPPlocy=getDomainIP(strIPPlocy.substring(1,strIPPlocy.length()-1));
		String[] cip=strIPPlocy.split("[.]");
		if(cip.length<4||tip.length<4)return false;
		for(int ii=0;ii<4;ii++)
		{
			if(cip[ii].compareTo("*")==0)continue;
			if(!cip[ii].equals(tip[ii]))return false;
		}
		return true;
	}
	/**
	 * @param strIP:要匹配的ip
	 * @param strIPPlocy:服务器上移动ip规则(格式:192.*.110.147或[www.hao123.com])
	 * @return rc:true-匹配 false-未匹配
	 * @function:检查strIP是否在strIPPlocy规则中
	 */
	public static boolean checkIPPlocy(String strIP,String strIPPlocy)
	{
		// Patterns are separated by commas. Returns true at the first one that matches.
		String[] ips=strIPPlocy.split(",");
		for(String ip:ips)
		{
			if(checkIP(ip,strIP))return true;
		}
		return false;
	}
	/**
	 * @param srcStr
	 * @return 剔除字符串中的'\0'字符
	 */
	public static String TrimStr(String srcStr)
	{
		String dest = "";
		// Stops at the first NUL and drops it and everything after it, then trims whitespace.
		// "ab\0cd" gives "ab".
		for(int ii = 0; ii < srcStr.length()&&srcStr.charAt(ii)!=0; ii++)	
		{
			dest += srcStr.charAt(ii);
		}
		return dest.trim();
	}
	/**
	 * MD5操作（MD5(SrcAddr+密钥+日期字段)）
	 * @param srcAddr：源地址
	 * @param shareScrt：密钥
	 * @param dateString：日期字段
	 * @return
	 */
	static public byte[] Md5(String srcAddr,String shareScrt,String dateString)
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
		} 
		catch (NoSuchAlgorithmException e)
		{
		}
		// Hashes srcAddr, then a block of nine zero bytes, then the secret, then the date string,
		// using the platform default charset.
		md.update(srcAddr.getBytes());
		byte[] tmp = new byte[9];   
        Arrays.fill(tmp, (byte)0);   
        md.update(tmp);
		md.update(shareScrt.getBytes());
		md.update(dateString.getBytes());
		return md.digest();
	}
	static public int getUnsigned(byte num)
	{
		// Maps negative bytes into 128..255: -1 gives 0x7F+128 = 255, and -128 gives 0+128 = 128.
		if(num<0)return (num&0x7F)+128;
		return num;
	}
	static public int getUnsigned(short num)
	{
		// Maps negative shorts into 32768..65535: -1 gives 32767+32768 = 65535.
		if(num<0)return (num&0x7FFF)+32768;
		return num;
	}
	/**
	 * @return 两个字符串的相同的前缀字符串
	 */
	static public String SamePart(String cmpStr1,String cmpStr2)
	{
		int ii=0;
		int len=cmpStr1.length();
		// Compares up to the shorter length. "abcd" and "abx" give "ab".
		if(len>cmpStr2.length())len=cmpStr2.length();
		for(ii=0;ii<len;ii++)
		{
			if(cmpStr1.charAt(ii)!=cmpStr2.charAt(ii))break;
		}
		return cmpStr1.substring(0, ii);
	}
	static public StringBuffer urlGet(URL url,String hostIP)
	{
		StringBuffer sb = new StringBuffer();
		// Only builds the request text; nothing is sent. getFile includes any query, and "/" is
		// put first when the URL has no path. The Host header is hostIP, not the URL's host.
		sb.append("GET "+(url.getPath().length()==0?"/":"")+url.getFile()+" HTTP/1.1"+"\r\n");
		sb.append("Accept-Language: zh-cn"+"\r\n");
		sb.append("Host: "+hostIP+"\r\n");
		sb.append("Content-Length: "+0+"\r\n");
		sb.append("\r\n");
		return sb;
	}
	/**
	 * @param strDomainName 域名
	 * @return 域名解析后的ip地址(格式：192.168.1.1)
	 */
	static public String getDomainIP(String strDomainName)
	{
		InetAddress inet = null;
		try
		{
			inet= InetAddress.getByName(strDomainName);
		} 
		catch (UnknownHostException e)
		{
		}
		// Returns "" when the name cannot be resolved.
		if(inet==null)return "";
		return inet.getHostAddress();
	}
}
