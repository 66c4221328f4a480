/*
 * Pins MyFuncs helpers and PrintStreamTm by example: IP patterns and policies, host lookup,
 * fixed-width numbers, trimming, common prefixes, unsigned conversion, HTTP GET request text, an
 * MD5 input layout and the prefix of printed lines.
 */
package com.galnerel.pub;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.MessageDigest;

import org.junit.Test;

public class MyFuncsTest {
    @Test
    public void ipPoliciesMatchPartsStarsAndHostNames() {
        // A '*' part matches any value, and a pattern with fewer parts than the address fails.
        assertTrue(MyFuncs.checkIP("192.*.110.147", "192.168.110.147"));
        assertFalse(MyFuncs.checkIP("192.*.110.147", "192.168.110.148"));
        assertFalse(MyFuncs.checkIP("192.*.110", "192.168.110.147"));
        // A policy is a comma list of patterns; a bracketed host name matches the address it
        // resolves to.
        assertTrue(MyFuncs.checkIPPlocy("127.0.0.1", "192.*.*.*,[localhost]"));
        assertFalse(MyFuncs.checkIPPlocy("127.0.0.2", "192.*.*.*,[localhost]"));
        assertEquals("127.0.0.1", MyFuncs.getDomainIP("localhost"));
    }

    @Test
    public void stringAndNumberHelpers() throws Exception {
        assertEquals("007", MyFuncs.getSizeStr(7, 3));
        // Longer numbers keep their leading digits: 12345 at width 3 gives 123, while 7 is
        // zero-padded to 007.
        assertEquals("123", MyFuncs.getSizeStr(12345L, 3));
        // The text from the NUL on and the surrounding spaces are dropped.
        assertEquals("ab", MyFuncs.TrimStr(" ab \0cd"));
        assertEquals("ab", MyFuncs.SamePart("abcd", "abxy"));
        assertEquals("", MyFuncs.SamePart("x", ""));
        assertEquals(255, MyFuncs.getUnsigned((byte) -1));
        assertEquals(65535, MyFuncs.getUnsigned((short) -1));
        assertEquals("GET /a/b HTTP/1.1\r\nAccept-Language: zh-cn\r\nHost: host.test\r\nContent-Length: 0\r\n\r\n",
                MyFuncs.urlGet(new URL("http://host.test/a/b"), "host.test").toString());
        assertTrue(MyFuncs.urlGet(new URL("http://host.test/a?x=1&y=2"), "host.test").toString().startsWith("GET /a?x=1&y=2 HTTP/1.1\r\n"));
        assertTrue(MyFuncs.urlGet(new URL("http://host.test"), "host.test").toString().startsWith("GET / HTTP/1.1\r\n"));
    }

    @Test
    public void md5PutsNineZeroBytesBetweenAddressAndSecret() throws Exception {
        byte[] expected = MessageDigest.getInstance("MD5").digest("src\0\0\0\0\0\0\0\0\0secret0315".getBytes());
        assertArrayEquals(expected, MyFuncs.Md5("src", "secret", "0315"));
    }

    @Test
    public void printStreamTmPrefixesThreadSuffixAndTime() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread worker = new Thread(() -> new PrintStreamTm(out).println((Object) 42), "worker-7");
        worker.start();
        worker.join();
        // Thread worker-7 gives '[7_', then the time stamp without its opening bracket, then ':42'
        // and the line separator.
        assertTrue(out.toString().matches("\\[7_" + LogerPubTest.TIME.substring(2) + ":42" + System.lineSeparator()));
    }
}
