package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer): reads the JSON files it is given (objects as
 * maps, arrays as lists, strings, numbers as Double, booleans, null) and quotes text for its answers.
 */
class Json {

	private final String s;
	private int i;

	Json(String text) {
		s = text;
	}

	Object value() {
		skip();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			while (next() != '}') {
				String k = string();
				next();
				i++; // ':'
				m.put(k, value());
				if (next() == ',')
					i++;
			}
			i++;
			return m;
		} else if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			while (next() != ']') {
				l.add(value());
				if (next() == ',')
					i++;
			}
			i++;
			return l;
		} else if (c == '"') {
			return string();
		}
		int start = i;
		while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
			i++;
		String word = s.substring(start, i);
		return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
				: word.equals("null") ? null : (Object) Double.valueOf(word);
	}

	private char next() {
		skip();
		return s.charAt(i);
	}

	private void skip() {
		while (Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		for (i++; s.charAt(i) != '"'; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if ("nrtbf".indexOf(c) >= 0) {
					c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
			}
			b.append(c);
		}
		i++;
		return b.toString();
	}

	/** The value as a JSON string. */
	static String quote(Object v) {
		String t = v == null ? "" : String.valueOf(v);
		StringBuilder b = new StringBuilder("\"");
		for (char c : t.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	/** The value as HTML text. */
	static String html(Object v) {
		return (v == null ? "" : String.valueOf(v)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
