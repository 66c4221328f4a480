/*
 * Writes log lines to one file per day under a folder, and doubles as a java.io.Writer so
 * character output lands in the same log. AddLine stamps and filters lines the same way as the
 * panel logger. AddString then calls CheckLogFile, which opens or rolls over the file, and writes
 * and flushes under the object's lock. The static me holds the last instance built, which GetLoger
 * and PrintMsg hand out, and paramVector holds the '&'-separated filter alternatives.
 */
package com.galnerel.pub;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

public class LogRec extends Writer implements BasicLoger {

	/**
	 * Empty until set; CheckLogFile then fills in a Log folder under the working directory.
	 */
	private String logPath = "";

	/**
	 * logFile and logWriter are cleared together after a failure, which makes the next
	 * CheckLogFile call reopen the file.
	 */
	private File logFile = null;

	private FileWriter logWriter = null;

	private Vector<String> paramVector = new Vector<String>();

	private static LogRec me = null;

	/**
	 * The single "" entry accepts every line; the constructor also replaces me.
	 */
	public LogRec() {
		paramVector.add(""); // 允许所有的记录
		me = this;
	}

	public static void PrintMsg(String params, String strMsg) {
		BasicLoger flog = LogEdit.GetLoger();
		if (flog == null)
			flog = LogRec.GetLoger();
		if (flog != null)
			flog.AddLine(params, strMsg);
	}

	/**
	 * logPath is the folder of the log files, with or without a trailing separator.
	 */
	public void setLogPath(String logPath) {
		// Creates missing folders; the path is stored even if creation fails.
		File tmpFile = new File(logPath);
		if (!tmpFile.isDirectory()) {
			tmpFile.mkdirs();
		}

		this.logPath = logPath;
	}

	public String getLogPath() {
		return logPath;
	}

	/**
	 * The suffix after the last '-' in the thread name is put before params as the first filter
	 * field, so "Thread-3" and "Alarm" give "3,Alarm". Accepted lines get a "[time][params]:"
	 * prefix and end in exactly one "\r\n".
	 */
	public void AddLine(String params, String strLine) {
		if (strLine == null)
			return;
		String tname = Thread.currentThread().getName();
		int pos = tname.lastIndexOf("-");
		if (pos >= 0)
			tname = tname.substring(pos + 1);
		else
			tname = "";
		params = tname + "," + params;
		if (!checkParam(params))
			return;
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy.MM.dd HH:mm:ss:SSS");
		java.util.Date now = new java.util.Date();
		String dateString = "[" + formatter.format(now) + "][" + params + "]:";
		strLine = dateString + strLine;

		if (strLine.length() >= 2
				&& strLine.substring(strLine.length() - 2).compareTo("\r\n") == 0)
			AddString(strLine);
		else
			AddString(strLine + "\r\n");
	}

    /**
     * This form skips the filter and writes "[suffix_time]:" before the line.
     */
    public void AddLine(String strLine) {
        if (strLine == null)
            return;
        String tname = Thread.currentThread().getName();
        int pos = tname.lastIndexOf("-");
		if (pos >= 0)
			tname = tname.substring(pos + 1);
		else
			tname = "";
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm:ss:SSS");
        java.util.Date now = new java.util.Date();
        String dateString = "[" + tname + "_" + formatter.format(now) + "]:";
        strLine = dateString + strLine;

        if (strLine.length() >= 2
                && strLine.substring(strLine.length() - 2).compareTo("\r\n") == 0)
            AddString(strLine);
        else
            AddString(strLine + "\r\n");
    }

	/**
	 * Rollover and the write run under one lock. After an IOException the writer is closed and both
	 * fields are cleared, so the next call reopens the file. Every message is flushed.
	 */
	public void AddString(String strMsg) {
		synchronized (this) {
			if (strMsg == null) {
				return;
			}

			 // Runs before each write so the first message after the day changes goes to the new
			 // file.
			 CheckLogFile();

			if (logWriter != null) {
				try {
					logWriter.write(strMsg);
					logWriter.flush();
				} catch (IOException ioe) {
					try {
						logWriter.close();
					} catch (IOException e) {
					}
					logWriter = null;
					logFile = null;
				}
			}
		}
	}

	/**
	 * Builds the name MMdd.log in logPath from the current time. A first open appends to an
	 * existing file modified in the current year and otherwise truncates it, so an earlier year's
	 * file with the same month and day is overwritten. When the computed name differs from the
	 * open one, the old writer is closed and the method calls itself once with logFile null.
	 * Failures leave both fields null and still return true.
	 */
	protected boolean CheckLogFile() {
		// 过程变量
		SimpleDateFormat formatter = new SimpleDateFormat("MMdd");
		java.util.Date now = new java.util.Date();
		if (logPath.length() == 0) {
			setLogPath(System.getProperty("user.dir") + File.separator + "Log"
					+ File.separator);
		}
		// logFile.toString gives the same path form as strFileName, so the later comparison sees a
		// change only on a new day or a new logPath.
		String strFileName = new File(logPath, formatter.format(now) + ".log").getPath();

		if (logFile == null) // 日志文件未打开过
		{
			logWriter = null;
			logFile = new File(strFileName); // 根据日期生成文件名
			try {
				if (logFile.exists()) { // 文件已经存在，判断文件修改时间是否为当天
					// 得到当前系统时间
					GregorianCalendar logCalendar = null;
					GregorianCalendar fileCalendar = null;
					logCalendar = new GregorianCalendar();
					logCalendar.setTime(now);
					// 得到文件修改时间
					fileCalendar = new GregorianCalendar();
					fileCalendar.setTime(new java.util.Date(logFile
							.lastModified()));
					// 文件名已含月日，年份相同即认为是同一天
					if (logCalendar.get(Calendar.YEAR) == fileCalendar
							.get(Calendar.YEAR)) { // 同一年，则以追加方式打开文件
						logWriter = new FileWriter(strFileName, true); // 以追加方式打开文件
					} else { // 以新建日志的方式新建文件
						logWriter = new FileWriter(logFile);
					}

				} else {
					logFile.createNewFile(); // 新建日志文件
					logWriter = new FileWriter(logFile);
				}
			} catch (IOException ioe) {
				logWriter = null;
				logFile = null;
			}
		} else // 日志文件打开过（修改已经存在的打开状态），但文件名发生了变化（换日期了）
		{
			// On a day or path change the new file is opened as on the first open above.
			if (strFileName.compareTo(logFile.toString()) != 0) // 换日期了
			{
				try {
					if (logWriter != null) { // 关闭原日志文件，打开新的日志文件
						logWriter.close();
					}
					logFile = null;
					return CheckLogFile();
				} catch (IOException ioe) {
					logWriter = null;
					logFile = null;
				}
			}
		}
		return true;
	}

	public String getParamFilter() {
		String paramFilter = "";
		synchronized (paramVector) {
			for (int ii = 0; ii < paramVector.size(); ii++) {
				paramFilter += paramVector.get(ii) + "&";
			}
		}
		if (paramFilter.length() > 0)
			paramFilter = paramFilter.substring(0, paramFilter.length() - 1);
		return paramFilter;
	}

	/**
	 * Passes if any '&' alternative matches; an empty vector rejects everything.
	 */
	public boolean checkParam(String param) {
		if (param == null)
			param = "";
		synchronized (paramVector) {
			for (int ii = 0; ii < paramVector.size(); ii++) {
				if (compParam(paramVector.get(ii), param))
					return true;
			}
		}
		return false;
	}

	/**
	 * Compares filter and param field by field on ','. Each nonempty filter field must match: "A*"
	 * by prefix, "*A" by suffix, "*A*" by containing, and a plain field by equality; empty filter
	 * fields accept any value. Filter ",Warn*" accepts "3,Warning" because the first field is
	 * empty and "Warning" starts with "Warn".
	 */
	private boolean compParam(String paramFilter, String param) {
		boolean rc = true;
		byte checkType = 0;
		String param1 = "";
		String param2 = ""; // 用于过滤，两个字符串，同时变化
		if (param.length() > 0 && param.charAt(param.length() - 1) != ',')
			param += ',';
		Pointer<Integer> pos1 = new Pointer<Integer>(new Integer(0));
		Pointer<Integer> pos2 = new Pointer<Integer>(new Integer(0));
		do {
			param1 = TcpCommand.getNextSepParam(paramFilter, pos1, ",").trim();
			param2 = TcpCommand.getNextSepParam(param, pos2, ",").trim();
			if (param1.length() > 0) {
				checkType = 0;
				if (param1.startsWith("*")) {
					checkType |= 2;
					param1 = param1.substring(1);
				}
				if (param1.endsWith("*")) {
					checkType |= 1;
					param1 = param1.substring(0, param1.length() - 1);
				}
				rc = false;
				switch (checkType) {
				case 1:
					if (param2.startsWith(param1))
						rc = true;
					break;
				case 2:
					if (param2.endsWith(param1))
						rc = true;
					break;
				case 3:
					if (param2.indexOf(param1) != -1)
						rc = true;
					break;
				default:
					if (param2.equals(param1))
						rc = true;
					break;
				}
				if (rc == false)
					return rc;
			}
		} while (pos1.refObj.intValue() != -1);
		return true;
	}

	/**
	 * A blank string is replaced by the built-in two-entry default; the vector is rebuilt under
	 * its lock.
	 */
	public void setParamFilter(String paramFilter) {
		// 过滤参数，如果为0，串，默认设置为告警、系统，其中*表示后面皆可；A*表示以A开头的均可，*A表示以A结尾的均可，*A*表示含有A的均可
		paramFilter = paramFilter.trim();
		if (paramFilter.length() == 0)
			paramFilter = ",系统&,告警";
		String param = "";
		synchronized (paramVector) {
			paramVector.clear();
			Pointer<Integer> pos = new Pointer<Integer>(new Integer(0));
			do {
				param = TcpCommand.getNextSepParam(paramFilter, pos, "&");
				paramVector.add(param);
			} while (pos.refObj.intValue() != -1);
		}
	}

	/**
	 * No line limit applies to the file, so these do nothing and report 0.
	 */
	public void setMaxLine(int maxLine) {
	}

	public int getMaxLine() {
		return 0;
	}

	public static BasicLoger GetLoger() {
		return me;
	}

	/**
	 * Writer output is logged through the filter under category "Debug,", which already ends in
	 * ',' so compParam adds none; on thread "Thread-3" the tested string is "3,Debug,".
	 */
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		AddLine("Debug,", new String(cbuf, off, len));
	}

	/**
	 * Each AddString already flushes, and the file is not closed through this Writer.
	 */
	@Override
	public void flush() throws IOException {
	}

	@Override
	public void close() throws IOException {
	}
}
