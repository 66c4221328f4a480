/*
 * Tests LogerPub, obtained through CreateLogerPub and before each test pointed at a fresh
 * temporary folder with its filter reset by an empty string. The cases cover PrintMsg and
 * filtering, a later path change, wildcard filters, appended traces, and use as a
 * java.util.logging handler whose close shuts the file writer.
 */
package com.galnerel.pub;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogerPubTest {
    /**
     * Matches the bracketed time stamp at the start of each line: year, month, day, hour, minute,
     * second and milliseconds, all digits.
     */
    static final String TIME = "\\[\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}\\]";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    LogerPub loger;

    /** Today's log file of a folder. */
    static Path todaysLog(File dir) {
        // Daily file name: month and day as MMdd, followed by .log.
        return Paths.get(dir.getPath(), new SimpleDateFormat("MMdd").format(new Date()) + ".log");
    }

    static String log(File dir) throws Exception {
        return new String(Files.readAllBytes(todaysLog(dir)), StandardCharsets.UTF_8);
    }

    /** A new folder "other" whose log of today already holds a line. */
    static File otherFolderWithTodaysLog(TemporaryFolder folder) throws Exception {
        File other = folder.newFolder("other");
        // An existing line shows that a later write appends instead of replacing.
        Files.write(todaysLog(other), "earlier\r\n".getBytes(StandardCharsets.UTF_8));
        return other;
    }

    @Before
    public void setUp() {
        loger = LogerPub.CreateLogerPub();
        loger.setLogPath(folder.getRoot() + File.separator);
        loger.setParamFilter("");
    }

    @Test
    public void printMsgWritesSystemLinesAndDefaultFilterDropsInfo() throws Exception {
        LogerPub.PrintMsg("系统", "started");
        LogerPub.PrintMsg("信息", "chatter");
        // Only the 系统 line is written, tagged with the caller's thread name main; the 信息 line is
        // dropped.
        assertTrue(log(folder.getRoot()).matches(TIME + "\\[main,系统\\]:started\r\n"));
    }

    @Test
    public void pathWithoutSeparatorSetAfterTheFirstLineAppendsToTodaysFileInIt() throws Exception {
        LogerPub.PrintMsg("系统", "first");
        File other = otherFolderWithTodaysLog(folder);
        loger.setLogPath(other.getPath());
        LogerPub.PrintMsg("系统", "second");
        assertTrue(log(other).matches("earlier\r\n" + TIME + "\\[main,系统\\]:second\r\n"));
    }

    @Test
    public void filterPatternsSurviveGetAndSet() {
        loger.setParamFilter(",*警&,网*&main,*连接*");
        loger.setParamFilter(loger.getParamFilter());
        assertEquals(",*警&,网*&main,*连接*", loger.getParamFilter());
        // Conditions match field by field with '*' as a wildcard: ',*警' takes 告警 from any thread,
        // 'main,*连接*' takes 无连接了 only from main.
        assertTrue(loger.checkParam("t,告警"));
        assertTrue(loger.checkParam("t,网络"));
        assertTrue(loger.checkParam("main,无连接了"));
        assertFalse(loger.checkParam("t,无连接了"));
        assertFalse(loger.checkParam("t,系统"));
        // A blank filter falls back to ',系统&,告警'.
        loger.setParamFilter(" ");
        assertEquals(",系统&,告警", loger.getParamFilter());
    }

    @Test
    public void printMsgAppendsTheTrace() throws Exception {
        LogerPub.PrintMsg("告警", "failed:", new IllegalStateException("boom"));
        String text = log(folder.getRoot());
        assertTrue(text.contains("[main,告警]:failed:java.lang.IllegalStateException: boom"));
        // The trace's frames follow as tab-indented 'at' lines.
        assertTrue(text.contains("\tat " + getClass().getName()));
    }

    @Test
    public void asHandlerFiltersRecordsByThreadLevelAndParameters() throws Exception {
        Logger logger = Logger.getLogger("LogerPubTest");
        logger.setUseParentHandlers(false);
        logger.addHandler(loger);
        String warning = Level.WARNING.getLocalizedName();
        long thread = Thread.currentThread().getId();
        // Fields are thread id, localized level name and the record's parameter: only the WARNING
        // from this thread with db passes.
        loger.setParamFilter(thread + "," + warning + ",db");
        logger.log(Level.WARNING, "disk slow", "db");
        logger.log(Level.WARNING, "other part", "web");
        logger.log(Level.INFO, "only info", "db");
        logger.warning("no parameters");
        loger.flush();
        String text = log(folder.getRoot());
        assertTrue(text.contains("][" + thread + "," + warning + ",db,]:disk slow\r\n"));
        // A record with no parameters is written straight after the time stamp, with no bracketed
        // fields and no colon.
        assertTrue(text.contains("]no parameters\r\n"));
        assertFalse(text.contains("other part") || text.contains("only info"));
        // Keeping the writer lets the test show that close closed it: a later write throws
        // IOException.
        FileWriter writer = loger.logWriter;
        loger.close();
        assertThrows(IOException.class, () -> writer.write("after close"));
    }
}
