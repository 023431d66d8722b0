/*
 * Part of the stand-in for the app maker's servers (see StandInServer): a small XML element, read from
 * the XMPP stream (namespace processing off, so names, prefixes and xmlns attributes stay as sent and
 * children pass on untouched) and written back out.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

class El {
	final String name;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Object> kids = new ArrayList<Object>(); // El or String

	El(String name) {
		this.name = name;
	}

	/** Reads the element the parser stands on (START_TAG) up to its end tag. */
	static El read(XmlPullParser p) throws Exception {
		El e = new El(p.getName());
		for (int i = 0; i < p.getAttributeCount(); i++) {
			e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
		}
		for (int ev = p.next(); ev != XmlPullParser.END_TAG; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				e.kids.add(read(p));
			} else if (ev == XmlPullParser.TEXT) {
				e.kids.add(p.getText());
			} else if (ev == XmlPullParser.END_DOCUMENT) {
				throw new java.io.EOFException();
			}
		}
		return e;
	}

	El attr(String k, Object v) {
		if (v == null) {
			attrs.remove(k);
		} else {
			attrs.put(k, String.valueOf(v));
		}
		return this;
	}

	String attr(String k) {
		return attrs.get(k);
	}

	El add(Object kid) {
		if (kid != null) {
			kids.add(kid);
		}
		return this;
	}

	/** A child element with text. */
	El add(String name, String text) {
		return add(new El(name).add(text));
	}

	String ns() {
		String ns = attrs.get("xmlns");
		return ns == null ? "" : ns;
	}

	/** First child element with this name (any name when null) and, when given, this namespace. */
	El child(String name, String ns) {
		for (Object o : kids) {
			if (o instanceof El) {
				El c = (El) o;
				if ((name == null || c.name.equals(name)) && (ns == null || ns.equals(c.ns()))) {
					return c;
				}
			}
		}
		return null;
	}

	String childText(String name) {
		El c = child(name, null);
		return c == null ? null : c.text();
	}

	String text() {
		StringBuilder b = new StringBuilder();
		for (Object o : kids) {
			if (o instanceof String) {
				b.append(o);
			}
		}
		return b.toString();
	}

	El copy() {
		El e = new El(name);
		e.attrs.putAll(attrs);
		for (Object o : kids) {
			e.kids.add(o instanceof El ? ((El) o).copy() : o);
		}
		return e;
	}

	static String esc(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			b.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
		}
		if (kids.isEmpty()) {
			return b.append("/>").toString();
		}
		b.append('>');
		for (Object o : kids) {
			b.append(o instanceof El ? o.toString() : esc((String) o));
		}
		return b.append("</").append(name).append('>').toString();
	}
}
