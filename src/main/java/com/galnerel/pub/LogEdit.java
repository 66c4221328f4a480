/*
 * Shows log lines in a read-only Swing text area and passes every accepted line to a LogRec file
 * logger as well. AddLine stamps a line with the time and the calling thread's name suffix,
 * filters it against paramVector, and hands it to AddString. AddString writes the file and appends
 * the text to msgbuf under the jTextArea1 lock. A background thread started by the constructor
 * waits on that lock, swaps out msgbuf, and posts the batch to the event dispatch thread, which
 * trims old lines to keep about maxLine. The static me and fileLog give other code the last panel
 * built and its file logger.
 */
package com.galnerel.pub;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public class LogEdit extends JPanel implements BasicLoger,Runnable {
    private static final long serialVersionUID = -5751219631880323951L;

	BorderLayout borderLayout1 = new BorderLayout();

    /**
     * jTextArea1 also serves as the monitor shared by AddString, stoprun and run.
     */
    private final JTextArea jTextArea1 = new JTextArea();

    private final Vector<String> paramVector = new Vector<String>();

    JScrollPane jScrollPane1 = new JScrollPane();

    /**
     * Trimming starts only once maxLine+100 lines are passed, so with 200 the text may grow to 300
     * lines before old ones are cut.
     */
    private int maxLine = 200;

    private Thread dorun = new Thread(this);

    /**
     * Pending text not yet shown; it is read or replaced only while holding the jTextArea1 lock.
     */
    private StringBuffer msgbuf = new StringBuffer(1000);

    private boolean exitSign = false;

    /**
     * Set by each constructor call, so GetLoger returns the last panel built.
     */
    private static LogEdit me = null;

    private static BasicLoger fileLog = null;

    public static BasicLoger GetLoger() {
        return me;
    }
    public static BasicLoger GetFileLoger() {
        return fileLog;
    }

    /**
     * Routes to the panel when one has been built, else to the file logger; with neither, the
     * message is dropped.
     */
    public static void PrintMsg(String params, String strMsg) {
        BasicLoger flog = LogEdit.GetLoger();
        if (flog == null) flog = LogRec.GetLoger();
        if (flog != null)
            flog.AddLine(params, strMsg);
    }

    /**
     * Reuses an existing LogRec if one was built, so panel and file share one file writer; the
     * single "" filter entry lets every line through until setParamFilter is called.
     */
    public LogEdit() {
        me = this;
        fileLog = LogRec.GetLoger();
        if (fileLog == null) {
            fileLog = new LogRec();
        }
        paramVector.add("");
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        jTextArea1.setToolTipText("");
        jTextArea1.setEditable(false);
        this.setToolTipText("");
        this.add(jScrollPane1,  BorderLayout.CENTER);
        jScrollPane1.getViewport().add(jTextArea1, null);
        // Starting here means the consumer thread runs as soon as the panel exists; stoprun ends
        // it.
        dorun.start();
    }

	public void setLogPath(String logPath) {
		fileLog.setLogPath(logPath);
	}

	public String getLogPath() {
		return fileLog.getLogPath();
	}

    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }

    public int getMaxLine() {
        return maxLine;
    }

    /**
     * The thread-name suffix after the last '-' becomes the first filter field: on a thread named
     * "Thread-3" with params "Alarm" the tested string is "3,Alarm", and on "main" it is ",Alarm".
     * Accepted lines get a "[time][params]:" prefix and exactly one trailing "\r\n".
     */
    public void AddLine(String params, String strLine) {
        if (strLine == null)
            return;
        String tname = Thread.currentThread().getName();
        int pos = tname.lastIndexOf("-");
        if (pos >= 0) tname = tname.substring(pos + 1);
        else tname = "";
        params = tname + "," + params;
        if (!checkParam(params))
            return;

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy.MM.dd HH:mm:ss:SSS");
        java.util.Date now = new java.util.Date();
        String dateString = "[" + formatter.format(now) + "][" + params + "]:";
        strLine = dateString + strLine;
        // A line that already ends in "\r\n" is not given a second one.
        if (strLine.length() >= 2
                && strLine.substring(strLine.length() - 2).compareTo("\r\n") == 0)
            AddString(strLine);
        else
            AddString(strLine + "\r\n");
    }

    /**
     * Unlike the two-argument form, this one skips the filter and puts the thread suffix inside
     * the time bracket, as "[3_time]:".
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
     * Writes to the file first, then appends under the jTextArea1 lock. Only run() touches the
     * text area, on the event dispatch thread.
     */
    public void AddString(String strMsg) {
        if (strMsg == null) {
            return;
        }
        // The file write happens outside the jTextArea1 lock, so it does not hold up run's swap of
        // the buffer.
        fileLog.AddString(strMsg);
        synchronized (jTextArea1) {
            msgbuf.append(strMsg);
            // Wakes run if it is waiting on an empty buffer.
            jTextArea1.notify();
        }
    }

    /**
     * Joins the entries with '&' and drops the last one, so entries "a" and "b" give "a&b" and no
     * entries give "".
     */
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
     * Entries are alternatives: the param passes if any single entry matches it, and fails if the
     * vector is empty.
     */
    public boolean checkParam(String param) {
        if (param == null) param = "";
        synchronized (paramVector) {
            for (int ii = 0; ii < paramVector.size(); ii++) {
                if (compParam(paramVector.get(ii), param))
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks the filter and the param field by field in step, both split on ','. Every nonempty
     * filter field must match the field at the same position, and empty filter fields match
     * anything. A leading '*' means suffix match, a trailing '*' prefix match, both means
     * contains, and none means equal. For filter "3,Warn*" and param "3,Warning", field one is
     * equal and field two has the prefix "Warn", so the result is true.
     */
    private boolean compParam(String paramFilter, String param) {
        boolean rc = true;
        byte checkType = 0;
        String param1 = "";
        String param2 = "";
        // The trailing comma gives the last param field a separator like the others; a param
        // already ending in ',' is left alone.
        if (param.length() > 0 && param.charAt(param.length() - 1) != ',')
            param += ',';
        Pointer<Integer> pos1 = new Pointer<Integer>(new Integer(0));
        Pointer<Integer> pos2 = new Pointer<Integer>(new Integer(0));
        // The loop ends when the filter position comes back as -1, so param fields beyond the
        // filter's last field are ignored.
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
                    if (param2.startsWith(param1)) rc = true;
                    break;
                case 2:
                    if (param2.endsWith(param1)) rc = true;
                    break;
                case 3:
                    if (param2.indexOf(param1) != -1) rc = true;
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
     * '&' separates alternatives, and a blank string selects the built-in two-entry default. The
     * same string goes to the file logger so both outputs filter alike.
     */
    public void setParamFilter(String paramFilter) {
        paramFilter = paramFilter.trim();
        if (paramFilter.length() == 0) paramFilter = ",系统&,告警";
        fileLog.setParamFilter(paramFilter);
        String param = "";
        synchronized (paramVector) {
            // Clearing and refilling under the vector lock keeps checkParam from seeing a
            // half-built list.
            paramVector.clear();
            Pointer<Integer> pos = new Pointer<Integer>(new Integer(0));
            do {
                param = TcpCommand.getNextSepParam(paramFilter, pos, "&");
                paramVector.add(param);
            } while (pos.refObj.intValue() != -1);
        }
    }

    /**
     * Notifying under the lock wakes run if it is waiting, so it sees exitSign and leaves its
     * loop.
     */
    public void stoprun() {
        exitSign = true;
        synchronized (jTextArea1) {
            jTextArea1.notify();
        }
    }

    public void run() {
        String tmpstr = null;
        while (!exitSign) {
            try {
                synchronized (jTextArea1) {
                    // The wait happens only when nothing is pending; after waking, an empty buffer
                    // (as after stoprun) loops back to test exitSign.
                    if (msgbuf.length() <= 0 && !exitSign)
                        jTextArea1.wait();
                    if (msgbuf.length() <= 0)
                        continue;
                    tmpstr = msgbuf.toString();
                    // Swapping in a new buffer lets AddString keep appending while this batch is
                    // shown.
                    msgbuf = new StringBuffer(1000);
                }
                int count = 0;
                int beginpos = 0;
                // Counts newlines from the end to keep only the last maxLine+100 lines of a large
                // batch: with maxLine 200 the cut falls just after the 301st newline from the end,
                // keeping 300 lines.
                for (int ii = tmpstr.length() - 1; ii >= 0; ii--) {
                    if (tmpstr.charAt(ii) == '\n')
                        count++;
                    if (count > maxLine + 100) {
                        beginpos = ii + 1;
                        break;
                    }
                }
                if (beginpos > 0)
                    tmpstr = tmpstr.substring(beginpos);
                final String text = tmpstr;
                // The text area is changed on the event dispatch thread only.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // With maxLine 200 and 350 lines, len is 150 and the text up to the end of
                        // line index 150 is removed, leaving about 200 lines; a bad offset sets
                        // desize to 0 and nothing is removed.
                        if (jTextArea1.getLineCount() > maxLine + 100) {
                            int len = jTextArea1.getLineCount() - maxLine;
                            int desize = 0;
                            try {
                                desize = jTextArea1.getLineEndOffset(len);
                            } catch (BadLocationException be) {
                                desize = 0;
                            }

                            if (desize > 0)
                                jTextArea1.replaceRange("", 0, desize);
                        }

                        // Selecting the end and replacing the empty selection appends the batch
                        // and moves the caret there.
                        int len = jTextArea1.getText().length();
                        jTextArea1.select(len, len);
                        jTextArea1.replaceSelection(text);
                    }
                });
            } catch (InterruptedException ex) {
                // An interrupt ends the thread the same way stoprun does.
                exitSign = true;
                break;
            }
        }
    }
}
