package com.galnerel.pub;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Runs with target/ as working directory, so the buffers live in target/buffer/. */
public class SmBufferTest {
    static String uniqueName(String name) {
        return name + System.nanoTime();
    }

    static List<String> drain(SmBuffer buffer) throws Exception {
        List<String> got = new ArrayList<String>();
        for (String record = buffer.poll(); record != null; record = buffer.poll()) got.add(record);
        return got;
    }

    @Test
    public void recordsPastMemorySpillToFileAndComeBack() throws Exception {
        SmBuffer buffer = new SmBuffer(uniqueName("spill"), 2, 1 << 20);
        for (int ii = 0; ii < 5; ii++) buffer.put("record " + ii + "\r\n第" + ii);
        assertEquals(Arrays.asList("record 0\r\n第0", "record 1\r\n第1", "record 2\r\n第2", "record 3\r\n第3",
                "record 4\r\n第4"), drain(buffer));
        buffer.close();
    }

    @Test
    public void recordsHeldAtCloseComeBackAfterReopen() throws Exception {
        String name = uniqueName("reopen");
        SmBuffer buffer = new SmBuffer(name, 2, 1 << 20);
        for (int ii = 0; ii < 5; ii++) buffer.put("r" + ii);
        assertEquals("r0", buffer.poll());
        Thread.sleep(300); // the reader thread takes the file records into memory
        buffer.close();
        SmBuffer again = new SmBuffer(name, 2, 1 << 20);
        assertEquals(Arrays.asList("r2", "r3", "r4", "r1"), drain(again));
        again.close();
    }

    @Test
    public void storePastFileMaxSizeThrows() throws Exception {
        SmBuffer buffer = new SmBuffer(uniqueName("full"), 1, 40);
        assertEquals(40, buffer.getFileMaxSize());
        buffer.put("in memory");
        // the reader may take one file record into memory; two in the file pass the 40 bytes
        assertThrows(IOException.class, () -> {
            for (int ii = 0; ii < 3; ii++) buffer.put("thirty bytes of text, record " + ii);
        });
        buffer.close();
    }

    @Test(timeout = 10000)
    public void closeWithTheStoreFullReturnsAndKeepsWhatFitted() throws Exception {
        String name = uniqueName("closefull");
        SmBuffer buffer = new SmBuffer(name, 1, 60);
        buffer.put("twenty bytes, rec 01"); // memory
        buffer.put("twenty bytes, rec 02"); // file, 21 bytes with its line end
        while (BufWriter.getBufFile(buffer.getBufPath(), name).exists()) Thread.sleep(20); // taken into the reader
        buffer.put("twenty bytes, rec 03");
        buffer.put("twenty bytes, rec 04"); // the file holds 42 of 60 bytes: neither held record fits
        buffer.close();
        SmBuffer again = new SmBuffer(name, 1, 60);
        assertEquals(Arrays.asList("twenty bytes, rec 03", "twenty bytes, rec 04"), drain(again));
        again.close();
    }

    @Test
    public void emptyNameThrows() {
        assertThrows(Exception.class, () -> new SmBuffer(" ", 1, 40));
    }
}
