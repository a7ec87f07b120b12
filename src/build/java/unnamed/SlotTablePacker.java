package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Build step: packs the readable slot table (the .txt files of src/main/slots) into the resource that
 * SlotStore.init reads, in the format of SlotStore.readEntry and the size codes that follow it.
 * The resource takes the name that the code's own SlotStore.intToKey gives.
 *
 * Source lines: "id type value"; '#' starts a comment. Types: s text (\n and \0 escapes), i int, x hex bytes
 * (ids 288-1198 keep raw bytes), e empty. Ids 0-1571 not listed are empty; ids from 1572 on
 * are the size-coded ints and default to 0; an int line there may hold several words, which fill
 * id, id+1, ... (the screen definitions of Factory.createScreen).
 *
 * Arguments: the source folder and the output folder (target/classes).
 */
public final class SlotTablePacker {
    public static void main(String[] args) throws Exception {
        // The pools that SlotStore.init sets up before its first string.
        ResourceKey.stringCache = new java.util.Vector(128);
        ResourceManager.bytePool = new byte[20][];
        ResourceManager.bufferPool = new StringBuffer[5];
        ResourceManager.vectorPool = new java.util.Vector[5];
        ResourceManager.nameTable = new java.util.Hashtable();
        Object[] entries = new Object[1572];
        int[] sizes = new int[3939];
        String[] names = new File(args[0]).list();
        java.util.Arrays.sort(names);
        for (int f = 0; f < names.length; f++) {
        if (!names[f].endsWith(".txt")) {
            continue;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(args[0], names[f])), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            // a text may end in spaces: only the start of the line is trimmed
            line = line.replaceFirst("^\\s+", "");
            if (line.trim().length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int a = line.indexOf(' ');
            int b = line.indexOf(' ', a + 1);
            int id = Integer.parseInt(line.substring(0, a));
            char type = line.charAt(a + 1);
            String value = b < 0 ? "" : line.substring(b + 1);
            if (id >= 1572) {
                String[] words = value.trim().split("\\s+");
                for (int i = 0; i < words.length; i++) {
                    sizes[id - 1572 + i] = Integer.parseInt(words[i]);
                }
            } else if (type == 'i') {
                entries[id] = Integer.valueOf(value.trim());
            } else if (type == 's') {
                entries[id] = value.replace("\\n", "\n").replace("\\r", "\r").replace("\\0", "\0");
            } else if (type == 'x') {
                byte[] bytes = new byte[value.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
                }
                entries[id] = bytes;
            }
        }
        in.close();
        }
        String empty = SlotStore.intToKey(1819047278);
        Buffer out = new Buffer();
        for (int id = 0; id < 1572; id++) {
            Object v = entries[id];
            if (v instanceof Integer) {
                SlotStore.writeEntry(out, ((Integer) v).intValue());
                continue;
            }
            byte[] bytes;
            if (v instanceof byte[]) {
                bytes = (byte[]) v;
            } else {
                String s = v == null ? (id > 287 && id < 1199 ? "" : empty) : (String) v;
                bytes = new byte[s.length()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = Utility.toByte(s.charAt(i));
                }
            }
            // The string tag of readEntry: 0xC0 and a 6-bit length, or 0x80 and a 13-bit length.
            if (bytes.length < 64) {
                out.writeByte(0xC0 | bytes.length);
            } else {
                out.writeByte(0x80 | bytes.length >> 8).writeByte(bytes.length & 0xFF);
            }
            out.writeBytes(bytes);
        }
        for (int i = 0; i < sizes.length; i++) {
            SlotStore.writeEntry(out, sizes[i]);
        }
        File file = new File(args[1], SlotStore.intToKey(1734763311));
        file.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(file);
        os.write(out.toByteArray());
        os.close();
    }
}
