/*
 * Checks LogRec alone in its JVM: LogerPub.PrintMsg reaches its file, text printed through a
 * PrintWriter on it becomes a Debug line, and once its filter is set the Debug text is dropped but
 * a 系统 line is kept. A path set after the first line, even without a trailing separator, appends
 * to today's file in the new folder.
 */
package com.galnerel.pub;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** In its own JVM: no LogerPub nor LogEdit exists, so LogRec is the logger used. */
public class LogRecTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void usedAloneAndAsWriterWithItsFilter() throws Exception {
        LogRec rec = new LogRec();
        rec.setLogPath(folder.getRoot() + File.separator);
        LogerPub.PrintMsg("系统", "through LogerPub");
        PrintWriter writer = new PrintWriter(rec);
        writer.print("debug text");
        rec.setParamFilter(",系统");
        writer.print("filtered out");
        LogRec.PrintMsg("系统", "still kept");

        String text = LogerPubTest.log(folder.getRoot());
        // Here the first field inside the brackets is empty, where LogerPub's lines show the
        // thread name.
        assertTrue(text.matches(LogerPubTest.TIME + "\\[,系统\\]:through LogerPub\r\n"
                + LogerPubTest.TIME + "\\[,Debug,\\]:debug text\r\n"
                + LogerPubTest.TIME + "\\[,系统\\]:still kept\r\n"));
    }

    @Test
    public void pathWithoutSeparatorSetAfterTheFirstLineAppendsToTodaysFileInIt() throws Exception {
        LogRec rec = new LogRec();
        rec.setLogPath(folder.getRoot() + File.separator);
        LogRec.PrintMsg("系统", "first");
        File other = LogerPubTest.otherFolderWithTodaysLog(folder);
        rec.setLogPath(other.getPath());
        LogRec.PrintMsg("系统", "second");
        assertTrue(LogerPubTest.log(other).matches("earlier\r\n" + LogerPubTest.TIME + "\\[,系统\\]:second\r\n"));
    }
}
