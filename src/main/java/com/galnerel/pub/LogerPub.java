/*
 * Writes timestamped log lines to one text file per day under a log directory, and also acts as a
 * java.util.logging Handler. Each instance registers itself by key in a static map. The static
 * PrintMsg and needPrint helpers use the instance under the empty key, found through GetLoger, and
 * fall back to LogEdit and LogRec if there is none. A line is first tested by checkParam against
 * the filter arrays in paramVector. It then goes to AddString, which, under the instance lock,
 * lets CheckLogFile open or roll the file before writing.
 */
package com.galnerel.pub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * @filename:LogerPub.java
 * @function:File Loger 
 */
public class LogerPub extends Handler implements BasicLoger
{
	//日志文件存放目录
	String logPath="";
	//当前日志文件
	File logFile=null;
	//当前日志文件操作句柄
	FileWriter logWriter=null;
	//日志参数起始字符串;多个字符串时，用&分隔
	final List<String[]> paramVector=Collections.synchronizedList(new ArrayList<String[]>());
	//只做标识，没有功能意义
	String logerkey;
	/**
	 * Shared by all instances. Each constructor puts itself here under its key, so a later
	 * instance with the same key replaces the earlier one.
	 */
	final static Map<String, LogerPub> logermap=Collections.synchronizedMap(new HashMap<String, LogerPub>());
	
	public LogerPub()
	{
		this("");
	}
	public LogerPub(String logerkey)
	{
		this.logerkey=logerkey;
		// Default filters. Field 0 is empty, so it matches any thread name, and field 1 must equal
		// the given text exactly (see compParam).
		paramVector.add(new String[]{"","系统"});
		paramVector.add(new String[]{"","告警"});
		logermap.put(logerkey, this);
	}
	static public LogerPub  CreateLogerPub()
	{
		return CreateLogerPub("");
	}
	static public LogerPub  CreateLogerPub(String logerkey)
	{
		// Returns the instance already registered for the key if there is one; otherwise it builds
		// one, which registers itself.
		LogerPub rc=logermap.get(logerkey);
		if(rc==null)rc=new LogerPub(logerkey);
		return rc;
	}
	static public boolean needPrint(String checkparams)
	{
		BasicLoger flog=GetLoger();
		// Returns true when the default logger's filters reject the parameters. With no logger it
		// returns false.
		if(flog!=null)return !flog.checkParam(checkparams);
		return false;
	}
	//输出信息到日志文件
	public static void PrintMsg(String params,String strMsg)
	{
		BasicLoger flog=GetLoger();
        if(flog!=null) flog.AddLine(params,strMsg);
	}
	//输出信息到日志文件
	public static void PrintMsg(String params,String strMsg,Throwable thrown)
	{
		BasicLoger flog=GetLoger();
		// The stack trace is printed into memory and appended directly after the message, with no
		// separator. thrown must not be null, because printStackTrace runs before the logger
		// check.
		ByteArrayOutputStream thout = new ByteArrayOutputStream(); 
		PrintStream pout = new PrintStream(thout); 
		thrown.printStackTrace(pout); 
		pout.close(); 
		String strOut=thout.toString();
        if(flog!=null) flog.AddLine(params,strMsg+strOut);
	}
	
	/*
	  设置日志路径
	*/
	public void setLogPath(String logPath)
	{
		File tmpFile = new File(logPath);
		// mkdirs also creates missing parents. The path is stored whether or not creation
		// succeeds.
		if (!(tmpFile.isDirectory()))
			tmpFile.mkdirs();
		this.logPath = logPath;	
	}
	/*
	  取日志路径
	*/
	public String getLogPath()
	{
		return logPath;
	}
	/*
	  设置限制行数 
	*/
    public void setMaxLine(int maxLine)
    {
     
    }
    /*
      取最大限制行数 
    */
    public int getMaxLine()
    {
    	return 0;
    }
    /*
      增加行数 
    */
	public void AddLine(String params,String strLine)
	{
		if(strLine==null)return;
		String tname = Thread.currentThread().getName();
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe and
		// these methods are called from many threads.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
		Date now=new Date();
		String[] dismsgs= new String[]{formatter.format(now),tname,params,strLine};
		// The thread name becomes filter field 0. With params "a,b" on a thread named main, the
		// filters see "main,a,b".
		params=tname+","+params;
		if(!checkParam(params))return;
		// The prefix has the form "[yyyy.MM.dd HH:mm:ss:SSS][thread,params]:".
		String dateString="["+dismsgs[0]+"]["+params+"]:";
		strLine=dateString+strLine;
		// CRLF is added only when the line does not already end with it. A line ending in a lone
		// LF still gets CRLF appended.
		if(strLine.length()>=2&&strLine.substring(strLine.length()-2).compareTo("\r\n")==0)
		{
			AddString(strLine);
		}
		else
		{
			AddString(strLine+"\r\n");
		}
	}
	public void AddLine(String strLine)
	{
		if(strLine==null)return;
		String tname = Thread.currentThread().getName();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
		Date now=new Date();
		String[] dismsgs= new String[]{formatter.format(now),tname,"",strLine};
		// Unlike the two-argument form, this skips the filter check and puts the thread name
		// before the time: "[thread][time]:".
		String dateString="["+tname+"]["+dismsgs[0]+"]:";
		strLine=dateString+strLine;
		if(strLine.length()>=2&&strLine.substring(strLine.length()-2).compareTo("\r\n")==0)
		{
			AddString(strLine);
		}
		else
		{
			AddString(strLine+"\r\n");
		}
	}
	/*
	  增加一行字符串 
	*/
	public void AddString(String strMsg)
    {
    	// Flushes after each write.
    	AddString(strMsg,true);
    }
	/**
	 * Synchronized so that writes and day rollover from different threads do not interleave. On a
	 * write error the writer is closed and dropped with the file, and the next call reopens them
	 * through CheckLogFile.
	 */
	public synchronized void AddString(String strMsg,boolean needflush)
    {
		if(strMsg==null)return;
        // If opening fails, logWriter stays null and the message is dropped without an error.
        CheckLogFile();
        if(logWriter!=null)
        {
            try
            {
                logWriter.write(strMsg);
                if(needflush)logWriter.flush();//AutoFlushLog
            }
            catch (java.io.IOException ioe)
            {
                try{logWriter.close();}catch(IOException e){}
                logWriter = null;
                logFile = null;
            }
        }
    }
	/**
	 * 检查记录器LOG文件，如果需要，删除这个LOG文件，之后重新创建一个。
	 */
    protected boolean CheckLogFile()
    {
    	// The MMdd name repeats every year, for example 0315.log. The year check below decides
    	// whether an existing file is appended to or overwritten.
    	SimpleDateFormat formatter = new SimpleDateFormat("MMdd");
    	Date now=new Date();
    	 
        if (logPath.length()==0)
        {
        	// The default directory is Log under the working directory.
        	setLogPath(System.getProperty("user.dir")+File.separator+"Log"+File.separator);
        }
        String strFileName=new File(logPath,formatter.format(now)+".log").getPath();
        if (logFile==null)
        {
            logWriter = null;
            logFile = new File(strFileName);
            try
            {
                if (logFile.exists())
                {
                    GregorianCalendar logCalendar = null;
                    GregorianCalendar fileCalendar=null;
                    logCalendar = new GregorianCalendar();
                    logCalendar.setTime(now);
                    fileCalendar = new GregorianCalendar();
                    long laststm=logFile.lastModified();
                    fileCalendar.setTime(new Date(laststm));
                    // The file is appended to only if it was last modified in the current year. A
                    // file with the same month and day from an earlier year is truncated by the
                    // non-append FileWriter.
                    if (logCalendar.get(Calendar.YEAR)== fileCalendar.get(Calendar.YEAR))
                        logWriter = new FileWriter(strFileName, true);
                    else
                        logWriter = new FileWriter(logFile);
                }
                else
                {
                    logFile.createNewFile();
                    logWriter =new FileWriter( logFile);
                }
            }
            catch (java.io.IOException ioe)
            {
                logWriter = null;
                // Both fields are left null, so the next call tries to open the file again.
                logFile = null;
            }
        }
        else
        {
            // When the date-based name differs from the open file, the day has rolled over or the
            // path has changed: the old writer is closed, and the new file is opened as on the
            // first open above.
            if (strFileName.compareTo(logFile.toString())!=0)
            {
                try
                {
                    if(logWriter!=null)logWriter.close();
                    logFile = null;
                    return CheckLogFile();
                }
                catch (java.io.IOException ioe)
                {
                    logWriter = null;
                    logFile = null;
                }
            }
        }
        return true;
    }
    /**
     * 取得记录器日志过滤参数
     * @return
     */
    public String getParamFilter()
    {
    	// With the two default filters this produces the same string that setParamFilter
    	// substitutes for blank input. An empty list gives an empty string.
    	StringBuilder rc=new StringBuilder();
		synchronized(paramVector)
		{
			for(String[] paramFilter:paramVector)
			{
				for(int ii=0;ii< paramFilter.length;ii++)
				{
					if(ii>0)rc.append(",");
					rc.append(paramFilter[ii]);
				}
				rc.append("&");
			}
		}
		// Drops the trailing "&". Fields inside one filter are joined with ",", in the form that
		// setParamFilter reads.
		if(rc.length()>0)rc.delete(rc.length()-1, rc.length());
		return rc.toString();
    }
    /**
     * 按日志过滤条件检查参数是否匹配
     * @param param
     * @return
     */
	public boolean checkParam(String param)
	{
		// A line passes when any one filter matches it. With an empty filter list nothing passes.
		// The input is split on commas into positional fields.
		if(param==null)param="";
		synchronized(paramVector)
		{
			for(int ii=0;ii< paramVector.size();ii++)
			{
				if(compParam(paramVector.get(ii),param.split(",")))return true;
			}
			return false;
		}
	}
	/**
	 * 按日志过滤条件检查参数是否匹配,参数都通过参数列表传递
	 * @param params:参数列表
	 */
	public boolean checkParam(String[] params)
	{
		// Same rule as the string form, but the fields are given directly. A null argument is
		// treated as one empty field.
		if(params==null)params=new String[]{""};
		synchronized(paramVector)
		{
			for(int ii=0;ii< paramVector.size();ii++)
			{
				if(compParam(paramVector.get(ii), params))return true;
			}
			return false;
		}
	}
	/*
	 * 日志参数匹配
	 */
	private boolean compParam(String[] paramFilter, String[] params) 
	{
		// Every non-empty filter field must match the input field at the same position. Empty
		// filter fields act as wildcards, and missing input fields count as empty. A filter with
		// no non-empty field matches everything.
		boolean rc=true;
		byte checkType=0;
		String param1="";
		String param2="";
		for(int ii=0;ii< paramFilter.length;ii++)
		{
			param1=paramFilter[ii];
			if(ii<params.length)
				param2=params[ii];
			else
				param2="";
			if(param1.length()==0)continue;
			checkType=0;
			// A leading * sets bit 2 and a trailing * sets bit 1. "ab*" gives 1 and matches by
			// prefix, and "*ab*" gives 3 and matches "xaby" by containment. A lone "*" leaves an
			// empty suffix, so it matches any field.
			if(param1.startsWith("*"))
			{
				checkType|=2;
				param1=param1.substring(1);
			}
			if(param1.endsWith("*"))
			{
				checkType|=1;
				param1=param1.substring(0,param1.length()-1);
			}
			rc=false;
			switch(checkType)
			{
			case 1://abc*
				if(param2.startsWith(param1)) rc=true;
				break;
			case 2://*abc
				if(param2.endsWith(param1)) rc=true;
				break;
			case 3://*abc*
				if(param2.indexOf(param1)!=-1) rc=true;
				break;
			default://abc
				if(param2.equals(param1)) rc=true;
				break;
			}
			// Stops at the first field that does not match.
			if(!rc)break;
		}
		return rc;
	}
	/**
     * 设置日志过滤参数  格式如下:params=,系统&,告警&ip&*
     * @param paramFilter
     */
	public void setParamFilter(String paramFilter)
	{
		// Throws NullPointerException on null input.
		paramFilter=paramFilter.trim();
		if(paramFilter.length()==0)
		{
			// Blank input restores the two filters set by the constructor.
			paramFilter=",系统&,告警";
		}
		synchronized(paramVector)
		{
			// The list is cleared and refilled under its own lock, which checkParam also takes, so
			// no check ever sees a half-built list. For example, "a,b*&*" gives {"a","b*"} and
			// {"*"}. The second filter lets every line through.
			paramVector.clear();
			String[] params=paramFilter.split("&");
			for(int ii=0;ii< params.length;ii++)
			{
				paramVector.add(params[ii].split(","));
			}
		}
	}
	/*
	 * 取得缺省FileLoger
	 */
    static public BasicLoger GetLoger()
	{
        // Prefers the LogerPub under the empty key, then tries LogEdit.GetLoger, then
        // LogRec.GetLoger. May still return null.
        BasicLoger flog=LogerPub.logermap.get("");
    	if(flog==null)flog=LogEdit.GetLoger();
        if(flog==null)flog=LogRec.GetLoger();
    	return flog;
	}
    /*
	 * 取得FileLoger
	 */
    static public BasicLoger GetLoger(String logerkey)
	{
    	// Returns null for an unknown key and does not create an instance.
    	return LogerPub.logermap.get(logerkey);
	}

	@Override
	/**
	 * 必须要有params参数
	 */
	public void publish(LogRecord record)
	{
		StringBuilder strLine=new StringBuilder();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
		Date now=new Date();
		String[] dismsgs= new String[4];
		dismsgs[0]=formatter.format(now);
		strLine.append("[").append(dismsgs[0]).append("]");
		
		// Only records with parameters are filtered. Their fields are the thread id, the localized
		// level name, then each parameter as text. Records without parameters skip checkParam.
		if(record.getParameters()!=null)
		{
			String[] params=new String[record.getParameters().length+2];
			params[0]=""+record.getThreadID();
			params[1]=record.getLevel().getLocalizedName();
			for(int ii=2;ii< params.length;ii++)
			{
				params[ii]=String.valueOf(record.getParameters()[ii-2]);
			}
			if(!checkParam(params))return;
			strLine.append("[");
			StringBuffer parambuf=new StringBuffer();
			for(int ii=0;ii< params.length;ii++)
			{
				// Each field is followed by a comma. Thread 12, level INFO and parameter ip give
				// "[12,INFO,ip,]:".
				parambuf.append(params[ii]).append(",");
			}
			strLine.append(parambuf);
			strLine.append("]:");
			dismsgs[1]=""+record.getThreadID();
			dismsgs[2]=parambuf.toString();
		}
		else
		{
			dismsgs[1]=""+Thread.currentThread().getId();
			dismsgs[2]="";
		}
		// getMessage returns the raw message without running it through a Formatter, so {0}-style
		// placeholders stay as written.
		strLine.append(record.getMessage());
		dismsgs[3]=record.getMessage();
		// Unlike AddLine, this writes without flushing. The text reaches the file on flush() or on
		// a later flushing write.
		if(strLine.length()>=2&&strLine.substring(strLine.length()-2).equals("\r\n"))
		{
			AddString(strLine.toString(),false);
		}
		else
		{
			AddString(strLine.toString()+"\r\n",false);
		}
	}

	@Override
	public void flush()
	{
		try
		{
			// On failure the writer is dropped, as in AddString, so the next write reopens the
			// file.
			if(logWriter!=null)logWriter.flush();
		} 
		catch (IOException ex)
		{
			try{logWriter.close();}catch(IOException e){}
			logWriter=null;
			logFile=null;
		}
	}

	@Override
	public void close() throws SecurityException
	{
		try
		{
			// Errors are ignored. The fields are cleared anyway, so a later AddString reopens the
			// current day's file.
			if(logWriter!=null)logWriter.close();
		} 
		catch (IOException ex)
		{
			
		}
		logWriter=null;
		logFile=null;
	}
	public String getLogerkey()
	{
		return logerkey;
	}
}
