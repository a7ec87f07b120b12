/*
 * Walks the input once, jumping from each '<' to the next, and keeps one `current` pointer: an
 * opening tag adds its element under `current` and descends into it, and any closing tag climbs to
 * `current.parent`. Only the first top-level element is returned as root. Text and attribute
 * values pass through `unescape`; CDATA text does not.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Reads XML text into an XmlElement tree and returns the root element. Attributes go into the
 * element's table, character data into its text (whitespace-only runs are dropped); the
 * declaration, comments and doctype are skipped, CDATA is kept as text.
 */
final class XmlParser {

	public final XmlElement parse(String xml) {
		XmlElement root = null;
		XmlElement current = null;
		int len = xml.length();
		int pos = 0;
		while (pos < len) {
			int lt = xml.indexOf('<', pos);
			if (lt < 0) lt = len;
			if (lt > pos && current != null) {
				String text = xml.substring(pos, lt);
				if (text.trim().length() > 0) current.appendText(unescape(text));
			}
			if (lt >= len) break;
			// A '<' that is the input's last character reads as '>', so `charAt` is never called
			// past the end.
			char c = lt + 1 < len ? xml.charAt(lt + 1) : '>';
			if (xml.startsWith("<![CDATA[", lt)) {
				int end = xml.indexOf("]]>", lt);
				if (end < 0) end = len;
				if (current != null) current.appendText(xml.substring(lt + 9, end));
				// With no "]]>", `end` is `len` and `pos` passes `len`, which ends the loop.
				pos = end + 3;
				continue;
			}
			if (xml.startsWith("<!--", lt)) {
				int end = xml.indexOf("-->", lt);
				pos = end < 0 ? len : end + 3;
				continue;
			}
			if (c == '?' || c == '!' || c == '/') {
				int end = xml.indexOf('>', lt);
				// The closing tag's name is not compared with the open element; each closing tag
				// climbs exactly one level.
				if (c == '/' && current != null) current = current.parent;
				pos = end < 0 ? len : end + 1;
				continue;
			}
			int i = lt + 1;
			char ch;
			while (i < len && (ch = xml.charAt(i)) > ' ' && ch != '>' && ch != '/') i++;
			String tag = xml.substring(lt + 1, i);
			Hashtable attrs = new Hashtable();
			boolean empty = false;
			while (i < len) {
				ch = xml.charAt(i);
				if (ch == '>') {
					i++;
					break;
				}
				// A '/' after the tag name marks the element as self-closing, as in "<br/>".
				if (ch == '/') empty = true;
				if (ch <= ' ' || ch == '/') {
					i++;
					continue;
				}
				int eq = xml.indexOf('=', i);
				// An attribute with no '=' after it stops attribute parsing at the end of the
				// input.
				if (eq < 0) {
					i = len;
					break;
				}
				String key = xml.substring(i, eq).trim();
				int q = eq + 1;
				while (q < len && xml.charAt(q) <= ' ') q++;
				int start;
				int end;
				char quote = q < len ? xml.charAt(q) : '"';
				if (quote == '"' || quote == '\'') {
					start = q + 1;
					end = xml.indexOf(quote, start);
					if (end < 0) end = len;
					i = end + 1;
				} else {
					start = q;
					end = q;
					while (end < len && (ch = xml.charAt(end)) > ' ' && ch != '>' && ch != '/') end++;
					i = end;
				}
				attrs.put(key, unescape(xml.substring(start, end)));
			}
			XmlElement element = new XmlElement(tag, current, attrs);
			if (current != null) {
				current.addChild(element);
			} else if (root == null) {
				root = element;
			}
			// Self-closing elements never become `current`, so in "<a><b/><c/></a>" both b and c
			// are children of a.
			if (!empty) current = element;
			pos = i;
		}
		return root;
	}

	// Replaces the five predefined entities and numeric character references.
	private static String unescape(String s) {
		int amp = s.indexOf('&');
		if (amp < 0) return s;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (amp >= 0) {
			int semi = s.indexOf(';', amp);
			// If an '&' has no later ';', it and the rest are copied unchanged by the final
			// append.
			if (semi < 0) break;
			sb.append(s.substring(pos, amp));
			String name = s.substring(amp + 1, semi);
			if (name.equals("lt")) sb.append('<');
			else if (name.equals("gt")) sb.append('>');
			else if (name.equals("amp")) sb.append('&');
			else if (name.equals("quot")) sb.append('"');
			else if (name.equals("apos")) sb.append('\'');
			else if (name.startsWith("#x") || name.startsWith("#X")) sb.append((char) Integer.parseInt(name.substring(2), 16));
			else if (name.startsWith("#")) sb.append((char) Integer.parseInt(name.substring(1)));
			else sb.append(s.substring(amp, semi + 1));
			// For example, "x&lt;y&#65;" becomes "x<yA". An unknown name such as "&foo;" is copied
			// verbatim.
			pos = semi + 1;
			amp = s.indexOf('&', pos);
		}
		sb.append(s.substring(pos));
		return sb.toString();
	}
}
