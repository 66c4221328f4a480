/*
 * Contract shared by the loggers: lines with or without a comma-separated parameter string, raw
 * strings, the log path and line limit, and an '&'-separated filter that checkParam tests a
 * parameter string against.
 */
package com.galnerel.pub;

/**
 * @filename:BasicLoger.java
 * @function:日志记录器的公共接口,LogerPub、LogRec、LogEdit 实现
 */
public interface BasicLoger
{
	/**
	 * 按过滤参数输出一行日志,params 用","分隔字段
	 */
	public void AddLine(String params,String strLine);
	/**
	 * 不经过滤输出一行日志
	 */
	public void AddLine(String strLine);
	/**
	 * 原样输出字符串
	 */
	public void AddString(String strMsg);
	public void setLogPath(String logPath);
	public String getLogPath();
	public void setMaxLine(int maxLine);
	public int getMaxLine();
	/**
	 * 过滤参数格式: ",系统&,告警",用"&"分隔各条件,用","分隔字段
	 */
	public void setParamFilter(String paramFilter);
	public String getParamFilter();
	/**
	 * @return true-参数通过过滤条件
	 */
	public boolean checkParam(String param);
}
