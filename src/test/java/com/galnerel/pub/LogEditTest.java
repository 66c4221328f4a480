/*
 * Drives the LogEdit panel: its text area, found in the scroll pane that is its first child, must
 * show lines written through LogEdit.PrintMsg, trim old ones while the day's file keeps them, hide
 * what the filter rejects, change only on the event thread, and lose its run thread after stoprun.
 */
package com.galnerel.pub;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Headless Swing, in its own JVM. */
public class LogEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static boolean panelThreadAlive() {
        // Finds the panel's worker by looking for LogEdit.run in the stack of any live thread.
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(at -> at.getClassName().equals(LogEdit.class.getName()) && at.getMethodName().equals("run")));
    }

    static void waitFor(JTextArea area, String text) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, and never fails by itself; the assertions
        // that follow decide.
        for (int ii = 0; ii < 100 && !area.getText().contains(text); ii++) Thread.sleep(100);
    }

    @Test
    public void panelShowsTrimsAndWritesTheFile() throws Exception {
        LogEdit edit = new LogEdit();
        edit.setLogPath(folder.getRoot() + File.separator);
        edit.setMaxLine(5);
        JTextArea area = (JTextArea) ((JScrollPane) edit.getComponent(0)).getViewport().getView();
        boolean[] offEventThread = {false};
        area.getDocument().addDocumentListener(new DocumentListener() {
            // Sets the flag on any document change made off the event dispatch thread; it must
            // stay false.
            public void insertUpdate(DocumentEvent e) { offEventThread[0] |= !SwingUtilities.isEventDispatchThread(); }
            public void removeUpdate(DocumentEvent e) { insertUpdate(e); }
            public void changedUpdate(DocumentEvent e) { insertUpdate(e); }
        });
        for (int ii = 0; ii <= 300; ii++) LogEdit.PrintMsg("系统", "line " + ii);
        waitFor(area, ":line 300\r\n");
        LogEdit.PrintMsg("系统", "one more");
        waitFor(area, ":one more\r\n");
        assertTrue(area.getText().contains("[,系统]:one more\r\n"));
        assertFalse(area.getText().contains(":line 0\r\n"));
        // 302 lines were printed with maxLine 5; the area may lag behind its trimming, but by no
        // more than 102 lines.
        assertTrue(area.getLineCount() <= 5 + 102);
        assertTrue(LogerPubTest.log(folder.getRoot()).contains(":line 0\r\n"));

        edit.setParamFilter(",告警");
        assertEquals(",告警", LogEdit.GetFileLoger().getParamFilter());
        LogEdit.PrintMsg("系统", "hidden");
        LogEdit.PrintMsg("告警", "shown");
        waitFor(area, ":shown");
        assertFalse(area.getText().contains("hidden"));
        assertFalse(offEventThread[0]);

        assertTrue(panelThreadAlive());
        edit.stoprun();
        for (int ii = 0; ii < 100 && panelThreadAlive(); ii++) Thread.sleep(50);
        assertFalse(panelThreadAlive());
    }
}
