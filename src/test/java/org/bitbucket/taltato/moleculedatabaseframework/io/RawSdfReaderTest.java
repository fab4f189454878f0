/*
 * Feeds RawSdfReader in-memory SD text and checks how it splits records at terminator lines, reads
 * the title, molfile block and bracketed properties, and wraps reader failures in
 * SdfImportException.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import org.junit.Test;

public class RawSdfReaderTest {
    /**
     * Molfile lines and multi-line property values come back joined with the platform separator,
     * not the input's newline.
     */
    private static final String NL = System.getProperty("line.separator");

    @Test
    public void readsRecordsWithNamesMolfilesAndProperties() {
        RawSdfReader r = new RawSdfReader(new StringReader(
                "mol1\nline2\nM  END\n> 25\nno name\n\n> <ID>\nA1\n\n> <NOTE>\nx\ny\n$$$$\n> <ID>\nB2\n$$$$\n"));
        assertTrue(r.hasNext());
        // A second hasNext before next must not skip a record.
        assertTrue(r.hasNext());
        SdfRecord a = r.next();
        assertEquals("mol1", a.getMolfileName());
        assertEquals("mol1" + NL + "line2" + NL + "M  END" + NL, a.getMolfile());
        assertEquals("A1", a.getProperties().get("ID"));
        assertEquals("x" + NL + "y", a.getProperties().get("NOTE"));
        // The header with no bracketed name adds no property, and it is not in the molfile either.
        assertEquals(2, a.getProperties().size());
        SdfRecord b = r.next();
        // Record b opens directly with a property line, so it has no title and an empty molfile.
        assertNull(b.getMolfileName());
        assertEquals("", b.getMolfile());
        assertEquals("B2", b.getProperties().get("ID"));
        assertFalse(r.hasNext());
    }

    @Test
    public void trailingLinesWithoutTerminatorFormNoRecord() {
        RawSdfReader r = new RawSdfReader(new StringReader("a\n$$$$\nb\nM  END\n"));
        assertEquals("a", r.next().getMolfileName());
        assertFalse(r.hasNext());
        assertFalse(r.hasNext());
    }

    @Test(expected = SdfImportException.class)
    public void ioFailureBecomesSdfImportException() {
        new RawSdfReader(new Reader() {
            public int read(char[] b, int o, int l) throws IOException { throw new IOException("boom"); }
            public void close() {}
        }).hasNext();
    }
}
