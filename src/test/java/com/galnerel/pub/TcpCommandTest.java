/*
 * Round-trip tests of the command text format: ID and item parsing, case-insensitive lookup,
 * replacement of same-named items, encoded items carrying any bytes, the '&' splitter, the line
 * codec, and SmReport copying fields from a submit command.
 */
package com.galnerel.pub;

import static org.junit.Assert.*;

import org.junit.Test;

public class TcpCommandTest {
    @Test
    public void parsesCommandIdAndItemsIgnoringCase() {
        // Only the first space ends the ID and only the first '=' ends a name, so Pwd keeps '1
        // 2=3'.
        TcpCommand login = new TcpCommand("Login Name=abc&Pwd=1 2=3&Type=7");
        assertEquals("abc", login.getItemValue("name"));
        assertEquals("1 2=3", login.getItemValue("PWD"));
        assertEquals(7, login.getByteItemValue("type"));
        assertEquals("", login.getItemValue("missing"));
        // A non-numeric value reads as 0 instead of throwing.
        assertEquals(0, login.getIntItemValue("Name"));
        assertEquals("Login Name=abc&Pwd=1 2=3&Type=7", login.getCommand());
        assertTrue(new DataCommand("Received CommandId=12").isCommandId("received"));

        // The first word holds '=', so there is no ID and the text comes back without a leading
        // space.
        TcpCommand itemsOnly = new TcpCommand("Length=5&SMCommID=report");
        assertEquals(5, itemsOnly.getIntItemValue("length"));
        assertEquals("Length=5&SMCommID=report", itemsOnly.getCommand());
    }

    @Test
    public void encodedItemsCarryAnyBytesAndSameNamesAreReplaced() {
        String odd = "a&b=c d\r\n中文";
        DataCommand comm = new DataCommand();
        comm.setCommID("put");
        // Encoded, the value survives '&', '=', spaces, CRLF and Chinese text, and the command
        // stays on one line.
        comm.AddNewItem("msg", odd.getBytes(), true);
        comm.AddNewItem("Plain", "x");
        // Plain and plain are the same name, so y replaces x in place.
        comm.AddNewItem("plain", "y");
        assertFalse(comm.getCommand().contains("\n"));
        DataCommand back = new DataCommand(comm.getCommand());
        assertTrue(back.isCommandId("PUT"));
        assertEquals(odd, back.getItemValue("MSG"));
        assertEquals("y", back.getItemValue("plain"));
        assertEquals(comm.getCommand(), back.getCommand());
    }

    @Test
    public void getNextSepParamWalksThePieces() {
        Pointer<Integer> pos = new Pointer<Integer>(0);
        assertEquals(",系统", TcpCommand.getNextSepParam(",系统&,告警", pos, "&"));
        assertEquals(",告警", TcpCommand.getNextSepParam(",系统&,告警", pos, "&"));
        assertEquals(-1, pos.refObj.intValue());
        // Once the position is -1, every further call returns an empty string.
        assertEquals("", TcpCommand.getNextSepParam(",系统&,告警", pos, "&"));
    }

    @Test
    public void lineEncodingRoundTrips() {
        String text = "a,b\r\nc\\n 中文\n";
        String line = DataCommand.enCodeForLine(text);
        assertFalse(line.contains("\r") || line.contains("\n"));
        assertEquals(text, new String(DataCommand.deCodeFromLine(line.getBytes())));
        // Text with no backslash, CR or LF passes through unchanged.
        assertEquals("init,10,20", DataCommand.enCodeForLine("init,10,20"));
    }

    @Test
    public void smReportCopiesTheCommandFields() {
        TcpCommand sm = new TcpCommand("submit UserNumber=139&MsgCount=3&MsgId=a&MsgId1=b&MsgId2=c&httplink=h&Other=x");
        SmReport report = new SmReport(sm);
        // The state message holds '&' and '=' yet reads back whole, and the third argument becomes
        // UserNumber.
        report.SetValue(2, "失败 & 重试=否", "13900000000", 1);
        SmReport back = new SmReport(report.getCommand());
        assertTrue(back.getCommand().startsWith("report "));
        assertEquals("13900000000", back.getItemValue("UserNumber"));
        assertEquals("3", back.getItemValue("MsgCount"));
        assertEquals("a", back.getItemValue("MsgId"));
        assertEquals("c", back.getItemValue("MsgId2"));
        assertEquals("h", back.getItemValue("httplink"));
        assertEquals("", back.getItemValue("Other"));
        assertEquals(2, back.getIntItemValue("State"));
        assertEquals("失败 & 重试=否", back.getItemValue("StateMsg"));

        // SmReport(sm, 1) leaves MsgId out but keeps MsgId1 and MsgId2.
        SmReport tail = new SmReport(sm, 1);
        assertEquals("", tail.getItemValue("MsgId"));
        assertEquals("b", tail.getItemValue("MsgId1"));
        assertEquals("c", tail.getItemValue("MsgId2"));
    }
}
