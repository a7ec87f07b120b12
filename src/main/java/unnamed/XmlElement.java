/*
 * Holds a small XML tree whose elements keep a tag, a lazily created attribute table, text and a
 * child list, and write themselves out recursively through toString. Static helpers sit alongside
 * it. md5 hashes bytes through md5Update, md5Transform and four round functions. initialize fills
 * start-up SlotStore slots from app and system properties and derives platform flags, a session id
 * and version bytes. Pair helpers work on String[] key/value entries that addIfAbsent filters by
 * '@' and by repeated key. A request pipeline shares one Object[] per request: buildDefaultParams
 * or buildRequestParams fill it and pass it through setParamSlot, executeRequest fetches the URL
 * in slot 2, and parseResponse reads the reply into slots 4 to 6 and 20 before queuing a mode 1
 * fetch whose body lands in slot 3.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

//-------------------------------------------------------------------------
// Simple XML element tree with serialization, plus helpers for MD5 hashing,
// start-up environment setup, pair lists and HTTP request handling.
//-------------------------------------------------------------------------

public final class XmlElement {
   /**
    * Created on the first setAttribute call when the constructor got none; getAttribute reads it
    * directly, so it must be non-null there.
    */
   private Hashtable attributes;
   /**
    * Set only by the three-argument constructor; addChild does not set it on the child it adds.
    */
   public XmlElement parent;
   /**
    * Created lazily by addChild; null means no children, and toString then writes none.
    */
   public Vector children;
   public StringBuffer text;
   public String tagName;
   /**
    * Set by initialize from substring searches of the lowercased system property text; together
    * with platformFlagged it decides slot 1707.
    */
   public static boolean platformMatched;
   public static boolean platformFlagged;

   public XmlElement() {
      this(null, null, null);
   }

   public XmlElement(int nameCode) {
      this(SlotStore.intToKey(nameCode));
   }

   private XmlElement(String tag) {
      this.tagName = tag;
   }

   public XmlElement(String tag, XmlElement parent, Hashtable attrs) {
      this.parent = parent;
      this.attributes = attrs;
      this.tagName = tag;
   }

   /**
    * Returns this, not the child, so calls chain on the parent: a.addChild(b).addChild(c) gives a
    * two children.
    */
   public final XmlElement addChild(XmlElement child) {
      if (this.children == null) {
         this.children = ResourceManager.obtainVector();
      }
      this.children.addElement(child);
      return this;
   }

   /**
    * StringBuffer.append(Object) appends the value's string form, so a null value adds the text
    * null; returns this for chaining.
    */
   public final XmlElement appendText(Object value) {
      if (this.text == null) {
         this.text = ResourceManager.obtainBuffer();
      }
      this.text.append(value);
      return this;
   }

   /**
    * Throws NullPointerException when no attribute was ever set, since attributes is still null;
    * returns null for an absent key.
    */
   public final String getAttribute(String key) {
      return (String)this.attributes.get(key);
   }

   public final XmlElement setKeyAttribute(int keyCode, String value) {
      return this.setAttribute(SlotStore.intToKey(keyCode), value);
   }

   /**
    * A null key or value is ignored rather than stored, because Hashtable rejects nulls; setting
    * an existing key replaces its value.
    */
   public final XmlElement setAttribute(String key, String value) {
      if (key != null && value != null) {
         if (this.attributes == null) {
            this.attributes = new Hashtable();
         }
         this.attributes.put(key, value);
      }
      return this;
   }

   /**
    * Writes this element and, through sb.append on each child, its whole subtree. Example: tag a
    * with attribute x=1, text hi and one child b gives <a x="1">hi<b></b></a>. Attribute order
    * follows the Hashtable enumeration, not insertion, and text and values are written as they
    * stand.
    */
   public final String toString() {
      StringBuffer sb = ResourceManager.obtainBuffer();
      XmlElement elem = this;
      StringBuffer line = ResourceManager.obtainBuffer().append('<');
      line.append(elem.tagName);
      if (elem.attributes != null) {
         Enumeration keys;
         Object key;
         // The loop body writes a space and the key; the update clause then writes ="value" for
         // that same key, so each pair comes out whole before the next key is read.
         for(keys = elem.attributes.keys(); keys.hasMoreElements(); line.append('=').append('"').append(elem.attributes.get(key)).append('"')) {
            line.append(' ').append(key = keys.nextElement());
         }
      }

      line.append('>');
      sb.append(ResourceManager.releaseBuffer(line));
      if (elem.text != null) {
         sb.append((Object) elem.text);
      }

      if (elem.children != null) {
         for (int i = 0; i < elem.children.size(); i++) {
            sb.append(elem.children.elementAt(i));
         }
      }

      // A full closing tag is always written, even with no text or children.
      sb.append(ResourceManager.releaseBuffer(ResourceManager.obtainBuffer().append('<').append('/').append(elem.tagName).append('>')));
      return ResourceManager.releaseBuffer(sb);
   }

   // MD5 digest of the first length bytes of input.
   public static final byte[] md5(byte[] input, int length) {
      // state is the 16-word message block that md5Transform fills; counts holds the four chaining
      // words from Utility.readIntArray(1099); digest is the 64-bit count of bits hashed, low word
      // first.
      int[] state = new int[16];
      int[] counts = Utility.readIntArray(1099);
      int[] digest = new int[2];
      byte[] block = ResourceManager.allocBytes(64);
      md5Update(input, length, state, counts, digest, block);
      // The bit length is captured before padding changes digest, as 8 little-endian bytes.
      byte[] words = encodeWords(ResourceManager.allocBytes(16), digest, 8);
      byte[] padded = ResourceManager.allocBytes(64);
      padded[0] = -128;
      // index is the number of bytes waiting in the current 64-byte block; padding brings it to 56
      // so the 8 length bytes end a block. After 3 input bytes index is 3 and padding 53, giving
      // 3+53+8=64; after 60 bytes padding is 60, spilling into a second block.
      int index = 63 & digest[0] >>> 3;
      int padding = index < 56 ? 56 - index : 120 - index;
      md5Update(padded, padding, state, counts, digest, block);
      md5Update(words, 8, state, counts, digest, block);
      ResourceManager.recycleBytes(padded);
      ResourceManager.recycleBytes(block);
      // The words array is reused as output, as its length bytes were already hashed; the result
      // is the four chaining words, low byte first, 16 bytes in all.
      return encodeWords(words, counts, 16);
   }

   /**
    * F step: takes c where b is set and d elsewhere, adds sum (a plus message word plus constant),
    * rotates left by shift and adds b.
    */
   private static final int roundF(int b, int c, int d, int shift, int sum) {
      int temp = (~b & d | b & c) + sum;
      return (temp << shift | temp >>> 32 - shift) + b;
   }

   /**
    * G step: takes b where d is set and c elsewhere, then the same add, rotate and add b.
    */
   private static final int roundG(int b, int c, int d, int shift, int sum) {
      int temp = (~d & c | b & d) + sum;
      return (temp << shift | temp >>> 32 - shift) + b;
   }

   /**
    * H step: xor of the three registers, then the same add, rotate and add b.
    */
   private static final int roundH(int b, int c, int d, int shift, int sum) {
      int temp = (b ^ c ^ d) + sum;
      return (temp << shift | temp >>> 32 - shift) + b;
   }

   private static final int roundI(int b, int c, int d, int shift, int sum) {
      int temp = ((~d | b) ^ c) + sum;
      return (temp << shift | temp >>> 32 - shift) + b;
   }

   private static final void md5Update(byte[] input, int len, int[] block, int[] counts, int[] digest, byte[] buffer) {
      // n is how many bytes from earlier calls wait in buffer, taken from the bit count modulo 64
      // bytes.
      int n = digest[0] >>> 3 & 0x3f;
      // Adds len*8 to the low count word; the comparison detects wraparound to carry into
      // digest[1], and len>>>29 adds the bits that len<<3 shifted out.
      digest[0] += len << 3;
      if (digest[0] < len << 3) {
         ++digest[1];
      }

      digest[1] += len >>> 29;
      int partLen = 64 - n;
      // Enough input to complete the waiting block: fill it, transform it, then transform each
      // further whole 64-byte chunk from input. Example: n=10, len=100 fills 54 bytes, no whole
      // chunk follows, and the last 46 bytes are buffered from offset 0.
      if (len >= partLen) {
         Utility.arraycopy(input, 0, buffer, n, partLen);
         md5Transform(buffer, block, counts);

         byte[] chunk = ResourceManager.allocBytes(64);
         for(; partLen + 63 < len; partLen += 64) {
            Utility.arraycopy(input, partLen, chunk, 0, 64);
            md5Transform(chunk, block, counts);
         }

         ResourceManager.recycleBytes(chunk);
         n = 0;
      } else {
         // Too little to complete a block, so all len bytes are appended after the n already
         // buffered.
         partLen = 0;
      }

      Utility.arraycopy(input, partLen, buffer, n, len - partLen);
   }

   // One MD5 block transform: i, j, fa and fb hold the B, C, D and A registers.
   private static final void md5Transform(byte[] block, int[] state, int[] count) {
      int i = 0;
      int j = -1;
      do {
         // Reads four bytes little-endian into each word; the top byte needs no mask because the
         // shift by 24 pushes its sign extension out.
         state[i] = block[++j] & 0xff | (block[++j] & 0xff) << 8 | (block[++j] & 0xff) << 16 | block[++j] << 24;
      } while (++i < 16);

      i = count[1];
      j = count[2];
      int fa = count[3];
      int fb = count[0];
      fb = roundF(i, j, fa, 7, fb + state[0] - 680876936);
      fa = roundF(fb, i, j, 12, fa + state[1] - 389564586);
      j = roundF(fa, fb, i, 17, j + state[2] + 606105819);
      i = roundF(j, fa, fb, 22, i + state[3] - 1044525330);
      fb = roundF(i, j, fa, 7, fb + state[4] - 176418897);
      fa = roundF(fb, i, j, 12, fa + state[5] + 1200080426);
      j = roundF(fa, fb, i, 17, j + state[6] - 1473231341);
      i = roundF(j, fa, fb, 22, i + state[7] - 45705983);
      fb = roundF(i, j, fa, 7, fb + state[8] + 1770035416);
      fa = roundF(fb, i, j, 12, fa + state[9] - 1958414417);
      j = roundF(fa, fb, i, 17, j + state[10] - 42063);
      i = roundF(j, fa, fb, 22, i + state[11] - 1990404162);
      fb = roundF(i, j, fa, 7, fb + state[12] + 1804603682);
      fa = roundF(fb, i, j, 12, fa + state[13] - 40341101);
      j = roundF(fa, fb, i, 17, j + state[14] - 1502002290);
      i = roundF(j, fa, fb, 22, i + state[15] + 1236535329);
      fb = roundG(i, j, fa, 5, fb + state[1] - 165796510);
      fa = roundG(fb, i, j, 9, fa + state[6] - 1069501632);
      j = roundG(fa, fb, i, 14, j + state[11] + 643717713);
      i = roundG(j, fa, fb, 20, i + state[0] - 373897302);
      fb = roundG(i, j, fa, 5, fb + state[5] - 701558691);
      fa = roundG(fb, i, j, 9, fa + state[10] + 38016083);
      j = roundG(fa, fb, i, 14, j + state[15] - 660478335);
      i = roundG(j, fa, fb, 20, i + state[4] - 405537848);
      fb = roundG(i, j, fa, 5, fb + state[9] + 568446438);
      fa = roundG(fb, i, j, 9, fa + state[14] - 1019803690);
      j = roundG(fa, fb, i, 14, j + state[3] - 187363961);
      i = roundG(j, fa, fb, 20, i + state[8] + 1163531501);
      fb = roundG(i, j, fa, 5, fb + state[13] - 1444681467);
      fa = roundG(fb, i, j, 9, fa + state[2] - 51403784);
      j = roundG(fa, fb, i, 14, j + state[7] + 1735328473);
      i = roundG(j, fa, fb, 20, i + state[12] - 1926607734);
      fb = roundH(i, j, fa, 4, fb + state[5] - 378558);
      fa = roundH(fb, i, j, 11, fa + state[8] - 2022574463);
      j = roundH(fa, fb, i, 16, j + state[11] + 1839030562);
      i = roundH(j, fa, fb, 23, i + state[14] - 35309556);
      fb = roundH(i, j, fa, 4, fb + state[1] - 1530992060);
      fa = roundH(fb, i, j, 11, fa + state[4] + 1272893353);
      j = roundH(fa, fb, i, 16, j + state[7] - 155497632);
      i = roundH(j, fa, fb, 23, i + state[10] - 1094730640);
      fb = roundH(i, j, fa, 4, fb + state[13] + 681279174);
      fa = roundH(fb, i, j, 11, fa + state[0] - 358537222);
      j = roundH(fa, fb, i, 16, j + state[3] - 722521979);
      i = roundH(j, fa, fb, 23, i + state[6] + 76029189);
      fb = roundH(i, j, fa, 4, fb + state[9] - 640364487);
      fa = roundH(fb, i, j, 11, fa + state[12] - 421815835);
      j = roundH(fa, fb, i, 16, j + state[15] + 530742520);
      i = roundH(j, fa, fb, 23, i + state[2] - 995338651);
      fb = roundI(i, j, fa, 6, fb + state[0] - 198630844);
      fa = roundI(fb, i, j, 10, fa + state[7] + 1126891415);
      j = roundI(fa, fb, i, 15, j + state[14] - 1416354905);
      i = roundI(j, fa, fb, 21, i + state[5] - 57434055);
      fb = roundI(i, j, fa, 6, fb + state[12] + 1700485571);
      fa = roundI(fb, i, j, 10, fa + state[3] - 1894986606);
      j = roundI(fa, fb, i, 15, j + state[10] - 1051523);
      i = roundI(j, fa, fb, 21, i + state[1] - 2054922799);
      fb = roundI(i, j, fa, 6, fb + state[8] + 1873313359);
      fa = roundI(fb, i, j, 10, fa + state[15] - 30611744);
      j = roundI(fa, fb, i, 15, j + state[6] - 1560198380);
      i = roundI(j, fa, fb, 21, i + state[13] + 1309151649);
      fb = roundI(i, j, fa, 6, fb + state[4] - 145523070);
      fa = roundI(fb, i, j, 10, fa + state[11] - 1120210379);
      j = roundI(fa, fb, i, 15, j + state[2] + 718787259);
      i = roundI(j, fa, fb, 21, i + state[9] - 343485551);
      // Adds this block's result into the chaining words before the next block is processed.
      count[1] += i;
      count[2] += j;
      count[3] += fa;
      count[0] += fb;
   }

   /**
    * Writes words little-endian, four bytes per word, until byteCount bytes are out; byteCount
    * must be a multiple of four, so 8 writes two words.
    */
   private static final byte[] encodeWords(byte[] output, int[] words, int byteCount) {
      int i = 0;
      int j = 0;
      do {
         output[i++] = (byte)words[j++];
         output[i++] = (byte)(words[j - 1] >>> 8);
         output[i++] = (byte)(words[j - 1] >>> 16);
         output[i++] = (byte)(words[j - 1] >> 24);
      } while (i < byteCount);

      return output;
   }

   /**
    * Fills start-up slots in order: version string, a number in slot 222, session id, the composed
    * value in 1544, system properties, a class probe, platform flags, version bytes and a
    * first-run time. Later steps read what earlier ones wrote: generateSessionId and slot 1544
    * need slot 222 settled, and the flags need 1539 and 1540.
    */
   public static final void initialize() {
      String appVersion = SlotStore.getAppProperty(1538);
      // Falls back to the string in slot 1201 when the app property is missing, so formatVersion
      // and versionPart always find a string.
      SlotStore.putObject(1538, appVersion != null ? appVersion : SlotStore.getStr(1201));
      // Keep replacing slot 222 until it holds a number above 106.
      while (true) {
         try {
            // A value that fails to parse also lands in the catch, since any Throwable is caught;
            // a random number at or below 106 just loops again.
            if (Utility.toInt(SlotStore.getStringOrDefault(222)) <= 106) {
               throw new Throwable();
            }
            break;
         } catch (Throwable e) {
            SlotStore.putObject(222, Integer.toString(Utility.randomInt()));
         }
      }

      generateSessionId();
      // formatVersion reads slot 1538, so it must run after that slot is written above.
      SlotStore.putObject(1544, new Buffer().appendKey(1029990694).append(SlotStore.getStringOrDefault(222)).appendLongKey(263912257062L).append(formatVersion()).build());
      // Each property name comes from a slot; slots 1541, 1543 and 1542 are read for the name and
      // then overwritten with the property value.
      SlotStore.putText(1539, System.getProperty(SlotStore.getStr(1100)));
      SlotStore.putText(1540, System.getProperty(SlotStore.getStr(1101)));
      SlotStore.putText(1541, System.getProperty(SlotStore.getStr(1541)));
      SlotStore.putText(1543, System.getProperty(SlotStore.getStr(1543)));
      SlotStore.putText(1542, System.getProperty(SlotStore.getStr(1542)));

      // Probe for the classes named in slots 1103 and 1102; flag 1701 once one loads.
      int i = 1104;
      while (--i >= 1102) {
         try {
            int slot = i;
            String className = SlotStore.getStringOrDefault(i);
            // className is read before clearSlot runs on its slot; a successful load breaks out of
            // the loop, so slot 1102 is tried only when 1103 fails.
            SlotStore.clearSlot(slot);
            Class.forName(className);
            SlotStore.putInt(1701, 1);
         } catch (Throwable e) {
            continue;
         }

         break;
      }

      if (SlotStore.getStr(239) == null) {
         SlotStore.putStringById(239, 1197);
      }

      SlotStore.clearSlot(405);
      // Both properties are joined and lowercased so the searches below ignore case; some searches
      // accept a match anywhere (>= 0), others only at the very start (== 0).
      String env = new StringBuffer().append(SlotStore.getStr(1539)).append(SlotStore.getStr(1540)).toString();
      env = env.toLowerCase();
      platformFlagged = SlotStore.indexOfLong(env, 7163382462464028531L) >= 0 || SlotStore.indexOfKey(env, 842019699) == 0 || SlotStore.indexOfKey(env, 842019703) == 0;
      platformMatched = SlotStore.indexOfLong(env, 418380476270L) >= 0;
      SlotStore.putBoolean(1707, platformMatched || platformFlagged);
      // True when the class probe succeeded (slot 1701) or any of the listed substrings matches.
      SlotStore.putBoolean(1702, SlotStore.getBool(1701) || SlotStore.indexOfLong(env, 29113373327974771L) >= 0 || SlotStore.indexOfKey(env, 6514035) == 0 || SlotStore.indexOfKey(env, 6841203) == 0 || SlotStore.indexOfKey(env, 6842227) == 0 || SlotStore.indexOfKey(env, 29799) == 0);

      byte b1 = versionPart(0);
      byte b2 = versionPart(1);
      byte b3 = versionPart(2);
      // The three version numbers go into bytes 13 to 15 of this array, with byte 12 zeroed, so
      // the array must hold at least 16 bytes.
      byte[] composite = SlotStore.getBytes(1018);
      composite[12] = 0;
      composite[13] = b1;
      composite[14] = b2;
      composite[15] = b3;
      // Written only while the slot holds zero, so a time stored by an earlier run is kept.
      if (SlotStore.getLong(219) == 0L) {
         SlotStore.putLong(219, System.currentTimeMillis());
      }
   }

   /**
    * Returns 0 when the slot-1538 text has fewer than index+1 dot-separated parts or that part
    * does not parse; a number above 127 wraps through the byte cast, 300 becoming 44.
    */
   private static final byte versionPart(int index) {
      try {
         Vector parts = Utility.split(SlotStore.getStr(1538), '.');
         return (byte)Utility.toInt((String)parts.elementAt(index));
      } catch (Throwable e) {
         return 0;
      }
   }

   /**
    * Splits slot 1538 at dots into three fields, each starting from the slot-1201 string, and
    * left-pads them with '0' to widths 2, 2 and 4; longer fields are kept whole, so one character
    * gains one leading zero in the first two fields and three in the last.
    */
   private static final String formatVersion() {
      String raw = SlotStore.getStr(1538);
      String blank = SlotStore.getStr(1201);
      String[] out = new String[]{blank, blank, blank};
      int slot = 0;

      for(int pos = 0; pos < raw.length(); pos++) {
         char ch = raw.charAt(pos);
         if (ch == '.') {
            ++slot;
         } else {
            out[slot] = new StringBuffer().append(out[slot]).append(ch).toString();
         }
      }

      while(out[0].length() < 2) {
         out[0] = new StringBuffer().append('0').append(out[0]).toString();
      }

      while(out[1].length() < 2) {
         out[1] = new StringBuffer().append('0').append(out[1]).toString();
      }

      while(out[2].length() < 4) {
         out[2] = new StringBuffer().append('0').append(out[2]).toString();
      }

      return new StringBuffer().append(out[0]).append(out[1]).append(out[2]).toString();
   }

   /**
    * Runs only while slot 223 is null, so the id is made once. It writes two 64-bit values as 16
    * lowercase hex digits each, high nibble first, for 32 characters: first the current time, then
    * a random int in the high half joined with the slot-222 number.
    */
   private static final void generateSessionId() {
      if (null == SlotStore.getStr(223)) {
         StringBuffer sb = ResourceManager.obtainBuffer();
         int segment = 0;

         while(segment < 2) {
            int shift;
            // initialize has made slot 222 greater than 106, so its int is positive and its sign
            // extension does not overwrite the random high half.
            long packed = segment++ == 0 ? System.currentTimeMillis() : (long)Utility.randomInt() << 32 | Utility.toInt(SlotStore.getStringOrDefault(222));

            for(shift = 0; shift < 64; packed <<= 4) {
               int digit = (int)(packed >>> 60) & 15;
               // Digits 0 to 9 map to 48+digit, '0' to '9'; 10 to 15 map to 87+digit, so 11 gives
               // 98, 'b'.
               sb.append(digit < 10 ? (char)(48 + digit) : (char)(87 + digit));
               shift += 4;
            }
         }

         SlotStore.putStringBuffer(223, sb);
      }
   }

   /**
    * Checks app properties 1105 to 1108: i is raised before each read and the loop ends after
    * 1108. Each must exist and be longer than 100 characters; &= keeps reading all four even after
    * one fails.
    */
   public static final boolean allKeysPresent() {
      boolean ok = true;
      int i = 1104;

      String val;
      do {
         val = SlotStore.getAppProperty(++i);
         ok &= val != null && val.length() > 100;
      } while (i <= 1107);

      return ok;
   }

   /**
    * Writes a count, then key and value of each String[] pair; a null list is written as count 0,
    * which readPairs reads back as an empty list.
    */
   public static final void writePairs(Vector pairs, Buffer buf) {
      if (pairs == null) {
         buf.writeInt(0);
      } else {
         int count = pairs.size();
         int i = 0;
         buf.writeInt(count);

         while(i < count) {
            int idx = i++;
            String[] p = (String[])pairs.elementAt(idx);
            buf.writeText(p[0]).writeText(p[1]);
         }

      }
   }

   /**
    * Reads what writePairs wrote, in the same order; a count of zero or less yields an empty list.
    */
   public static final Vector readPairs(Buffer buf) {
      Vector result = ResourceManager.obtainVector();
      int remaining = buf.readInt();

      while(--remaining >= 0) {
         String[] entry = new String[]{buf.readString((String)null), buf.readString((String)null)};
         result.addElement(entry);
      }

      return result;
   }

   /**
    * Shallow copy: the new vector holds the same pair objects, and a null input gives an empty
    * vector.
    */
   public static final Vector copyVector(Vector input) {
      Vector clone = ResourceManager.obtainVector();
      if (input != null) {
         for(Enumeration en = input.elements(); en.hasMoreElements(); clone.addElement(en.nextElement())) {
         }
      }

      return clone;
   }

   /**
    * Mutates and returns target; each source pair goes through addIfAbsent, so pairs without '@'
    * in the key or with a key already in target are dropped.
    */
   public static final Vector addAllUnique(Vector target, Vector source) {
      if (source == null) {
         return target;
      } else {
         Enumeration en = source.elements();

         while(en.hasMoreElements()) {
            addIfAbsent(target, (String[])en.nextElement());
         }

         return target;
      }
   }

   /**
    * Returns a new vector with at most the first element; null or empty input gives an empty
    * vector.
    */
   public static final Vector firstOnly(Vector input) {
      Vector out = ResourceManager.obtainVector();
      if (input == null) {
         return out;
      } else {
         Enumeration en = input.elements();
         if (en.hasMoreElements()) {
            out.addElement(en.nextElement());
         }

         return out;
      }
   }

   /**
    * Removes only the first pair whose key equals key, which must not be null; returns vec
    * unchanged when no key matches.
    */
   public static final Vector removeByKey(Vector vec, String key) {
      Enumeration en = vec.elements();

      String[] candidate;
      do {
         if (!en.hasMoreElements()) {
            return vec;
         }

         candidate = (String[])en.nextElement();
      } while(!key.equals(candidate[0]));

      vec.removeElement(candidate);
      return vec;
   }

   /**
    * Keeps only pairs whose key contains '@' (char 64) and that no element of vec already has, so
    * lists built here never hold two pairs with one key; other pairs are dropped without notice
    * and vec is returned either way.
    */
   public static final Vector addIfAbsent(Vector vec, String[] pair) {
      String k = pair[0];
      if (k.indexOf(64) != -1) {
         Enumeration en = vec.elements();
         boolean found = false;

         while(en.hasMoreElements()) {
            String[] other = (String[])en.nextElement();
            if (k.equals(other[0])) {
               found = true;
            }
         }

         if (!found) {
            vec.addElement(pair);
         }

         return vec;
      } else {
         return vec;
      }
   }

   /**
    * Pairs the i-th comma part of keys with the i-th part of the decoded values, so values must
    * have at least as many parts as keys; each pair passes addIfAbsent, dropping keys without '@'
    * and repeated keys.
    */
   public static final Vector zipLists(String keys, String encodedValues) {
      Vector out = ResourceManager.obtainVector();
      String decoded = RecordCache.decodeEntities(encodedValues);
      Vector valueParts = splitCommas(decoded);
      Vector keyParts = splitCommas(keys);
      int size = keyParts.size();
      int i = 0;

      while(i < size) {
         String k = (String)keyParts.elementAt(i);
         String v = (String)valueParts.elementAt(i);
         ++i;
         String[] pair = GameEngine.makeStringArray(k, v);
         addIfAbsent(out, pair);
      }

      return out;
   }

   /**
    * Gives null for a null or empty vector.
    */
   public static final String[] firstEntry(Vector vec) {
      return vec != null && vec.size() > 0 ? (String[])vec.elementAt(0) : null;
   }

   // Splits on commas; the character right after each comma is skipped.
   private static final Vector splitCommas(String input) {
      Vector parts = ResourceManager.obtainVector();
      StringBuffer buf = ResourceManager.obtainBuffer();
      int len = input.length();
      // startSection false means the character right after a comma is still to be dropped.
      boolean startSection = true;

      int idx = 0;
      while(idx <= len) {
         char ch;
         if (idx < len) {
            ch = input.charAt(idx);
         } else {
            // A comma past the end flushes the last part; if the input ends in a comma, this one
            // falls in the skipped position and adds nothing. Example: "a, b,c" gives a, b and an
            // empty part, since c is skipped; "a," gives just a.
            ch = 44;
         }

         if (startSection) {
            if (ch == 44) {
               parts.addElement(ResourceManager.releaseBuffer(buf));
               buf = ResourceManager.obtainBuffer();
               startSection = false;
               ++idx;
               continue;
            }

            buf.append(ch);
         } else {
            startSection = true;
         }

         ++idx;
      }

      return parts;
   }

   /**
    * Splits on semicolons, commas and spaces; runs of separators yield no empty tokens. Each token
    * becomes a pair whose key and value are the same string, so "a;;b c" gives [a,a], [b,b] and
    * [c,c].
    */
   public static final Vector splitTokens(String input) {
      Vector parts = ResourceManager.obtainVector();
      StringBuffer buf = ResourceManager.obtainBuffer();
      int len = input.length();
      int idx = 0;

      while(true) {
         while(idx <= len) {
            char ch;
            if (idx == len) {
               // A semicolon past the end flushes the final token.
               ch = 59;
            } else {
               ch = input.charAt(idx);
            }

            if (ch != ';' && ch != ',' && ch != ' ') {
               buf.append(ch);
               ++idx;
            } else if (buf.length() > 0) {
               String tok = ResourceManager.releaseBuffer(buf);
               parts.addElement(new String[]{tok, tok});
               buf = ResourceManager.obtainBuffer();
               ++idx;
            } else {
               ++idx;
            }
         }

         return parts;
      }
   }

   /**
    * Uses the 22-slot layout that buildRequestParams and executeRequest share: 0 error, 1 mode, 2
    * URL text, 3 body, 4 to 6 and 20 reply values, 7 to 21 request fields, which here get default
    * values. setParamSlot sets mode 0 with the slot-867 text and passes the array to a new
    * BackgroundTask.
    */
   public static final Object[] buildDefaultParams() {
      String empty = SlotStore.getStr(1201);
      Integer zero = ResourceKey.boxSmallInt(0);
      Integer minusOne = ResourceKey.boxSmallInt(-1);
      Object[] params = new Object[]{null, null, null, null, null, null, null, empty, zero, empty, empty, zero, empty, empty, empty, empty, zero, zero, minusOne, zero, null, minusOne};
      setParamSlot(0, SlotStore.getStr(867), params);
      return params;
   }

   /**
    * serverInfo must contain '@': the parts before and after it are sent separately, and without
    * one substring(0, -1) throws. The payload goes into slot 2 with mode 2, and the arguments are
    * also kept in slots 7 to 21.
    */
   public static final Object[] buildRequestParams(String serverInfo, int p0, String p1, String p2, String p3, String p4, String p5, String p6, int p7, int p8, int p9, int p10, int p11, String serverAddr, String host) {
      int sep = serverInfo.indexOf(64);
      StringBuffer payload = ResourceManager.obtainBuffer();
      payload = Utility.appendCode(payload, 868);
      payload = Utility.appendParam(payload, 869, serverAddr);
      payload = Utility.appendParam(payload, 870, serverInfo.substring(0, sep));
      payload = Utility.appendParam(payload, 871, serverInfo.substring(sep + 1));
      payload = Utility.appendParam(payload, 872, p1);
      payload = Utility.appendParam(payload, 873, p2);
      payload = Utility.appendParam(payload, 874, p3);
      payload = Utility.appendParam(payload, 875, p4);
      payload = Utility.appendParam(payload, 876, p5);
      payload = Utility.appendParam(payload, 877, p6);
      payload = Utility.appendParam(payload, 878, p7);
      payload = Utility.appendParam(payload, 879, p8);
      payload = Utility.appendParam(payload, 880, p9);
      payload = Utility.appendParam(payload, 881, p10);
      payload = Utility.appendParam(payload, 882, host);
      payload = Utility.appendParam(payload, 883, p11);
      payload = Utility.appendParam(payload, 884, SlotStore.getStr(885));
      String xml = ResourceManager.releaseBuffer(payload);
      Object[] r = new Object[]{null, null, null, null, null, null, null, serverInfo, ResourceKey.boxSmallInt(0), p1, p2, ResourceKey.boxSmallInt(0), p3, p4, p5, p6, ResourceKey.boxSmallInt(p7), ResourceKey.boxSmallInt(p8), ResourceKey.boxSmallInt(p9), ResourceKey.boxSmallInt(p10), null, ResourceKey.boxSmallInt(p11)};
      setParamSlot(2, xml, r);
      return r;
   }

   /**
    * Clears any earlier error and sets mode and payload before the array reaches the new
    * BackgroundTask, whose object is not kept here.
    */
   private static final void setParamSlot(int index, String value, Object[] params) {
      params[0] = null;
      params[1] = ResourceKey.boxSmallInt(index);
      params[2] = value;
      new BackgroundTask(25, params);
   }

   /**
    * Fetches params[2] between GameEngine.acquireSync and releaseSync: modes 0 and 2 parse the
    * reply as XML through parseResponse, mode 1 stores the body in params[3]. Any failure, a
    * non-200 status included, is stored in params[0] rather than thrown; finally closes the
    * connection, which may still be null, and releases the sync in every case.
    */
   public static final void executeRequest(Object[] params) {
      HttpConnection conn = null;

      try {
         try {
            GameEngine.acquireSync();
            conn = GameMap.openConnection((String)params[2]);
            GameEngine.countWebConnection();
            int status = conn.getResponseCode();
            if (status != 200) {
               // The status code becomes the message of the stored Throwable, so a 404 reads as
               // 404.
               throw new Throwable(Integer.toString(status));
            }

            Buffer buf = new Buffer(conn);
            GameEngine.countWebReceived(buf.length);
            // Unboxes the Integer that setParamSlot stored.
            int mode = (Integer)params[1];
            switch(mode) {
            case 0:
               parseResponse(params, buf.parseXml());
               break;
            case 1:
               params[3] = buf.readBody();
               break;
            case 2:
               parseResponse(params, buf.parseXml());
               break;
            default:
               // An unknown mode is reported like a failed request.
               throw new Throwable(Integer.toString(status));
            }
         } catch (Throwable thr) {
            params[0] = thr;
         }
      } finally {
         MapSync.closeConnection(conn);
         GameEngine.releaseSync();
      }

   }

   /**
    * Scans children from last to first, so for a repeated name the earliest child's value wins.
    * Each child must carry both attributes; the second is compared with four names and the first
    * is stored in params 4, 5, 6 or 20.
    */
   private static final void parseResponse(Object[] params, XmlElement root) {
      Vector kids = root.children;

      for(int i = kids.size(); --i >= 0; ) {
         XmlElement child = (XmlElement)kids.elementAt(i);
         String key = child.getAttribute(SlotStore.longToKey(435761734006L));
         String tag = child.getAttribute(SlotStore.intToKey(1701667182));
         if (tag.equals(SlotStore.intToKey(17481))) {
            params[4] = key;
         } else if (tag.equals(SlotStore.getStr(886))) {
            params[5] = key;
         } else if (tag.equals(SlotStore.getStr(887))) {
            params[6] = key;
         } else if (tag.equals(SlotStore.longToKey(126948300911731L))) {
            params[20] = key;
            // A params[20] value that parses as 0 ends the scan at once, with no check and no
            // follow-up; a non-numeric value throws NumberFormatException, which executeRequest
            // stores.
            if (Integer.parseInt(key) == 0) {
               return;
            }
         }
      }

      // A missing value throws, and executeRequest stores that exception in params[0].
      if (params[4] == null || params[6] == null || params[5] == null) {
         throw new RuntimeException();
      } else {
         Object[] arr = params;
         // Clears the earlier body, then queues a mode 1 fetch whose text joins slot 868 and the
         // params[6] value; executeRequest puts that fetch's body in params[3].
         params[3] = null;
         String xml = new Buffer().appendSlot(868).append((String)arr[6]).build();
         setParamSlot(1, xml, arr);
      }
   }

   /**
    * Run on the list a reply is composed from (RecordCache.runPendingAction, MapSync.dispatchCommand):
    * the own login is taken out of it, as processCommand does for reply all. A reply to all runs it
    * again on the sender and the recipients together: the own login of a received mail is among
    * the recipients (getCcList), not in the sender's list (getToList).
    */
   public static final void prepareList(Vector list) {
      // removeByKey takes out only the first pair keyed by the session name.
      removeByKey(list, SlotStore.getCurrentSession().name);
   }
}
