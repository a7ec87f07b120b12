package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules under every mail request: the parameter block (Codec.encode) and the reply
 * (Codec.parse, isValid, getItem) in one text format, nested lists and tables both ways; a body
 * that is not that format is no reply (null, the code's 969), a reply with another code is not
 * valid (the login round of BackgroundTask).
 */
public class CodecTest {
    @Test
    public void encodesAndParsesNestedValues() {
        Hashtable table = new Hashtable();
        table.put("to", "a@b.c, [x] \\ y");
        table.put("n", new Integer(-7));
        Vector inner = new Vector();
        inner.addElement("\u0416\u00e9\n");
        inner.addElement(new Vector());
        Vector params = new Vector();
        params.addElement(new Integer(0));
        params.addElement(table);
        params.addElement(inner);
        String block = Codec.encode(params);
        for (int i = 0; i < block.length(); i++) {
            char c = block.charAt(i);
            assertTrue(block, c >= ')' && c <= '~' && c != '[' && c != ']');
        }
        assertEquals(params, Codec.parse(new Buffer(block.getBytes())));
        assertTrue(Codec.isValid(Codec.parse(new Buffer("l3:i0;s0:s2:ok".getBytes()))));
        assertEquals("ok", Codec.getItem(Codec.parse(new Buffer("l3:i0;s0:s2:ok".getBytes())), 2));
        assertFalse(Codec.isValid(Codec.parse(new Buffer("l3:i1;s3:out;s0:".getBytes()))));
        assertNull(Codec.parse(new Buffer("<html>".getBytes())));
        assertNull(Codec.parse(new Buffer("s5:ab".getBytes())));
        assertNull(Codec.parse(new Buffer("i1;i2;".getBytes())));
    }
}
