/*
 * Our replacement of the maker's patched Smack class org.jivesoftware.smackx.packet.XHTMLExtension
 * (the patched Smack can't be had), written from the app's and Smack 3.2.1's calls
 * (XHTMLExtensionProvider, XHTMLManager); not Smack's code. It adds getPicInfos(): the pictures
 * and faces the xhtml-im bodies carry, each an <img> with attributes type, start, end and src.
 */
package org.jivesoftware.smackx.packet;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import cn.com.galvevio.uc.client.PicInfo;

public class XHTMLExtension implements PacketExtension {

	private List<String> bodies = new ArrayList<String>();

	public XHTMLExtension() {
	}

	public String getElementName() {
		return "html";
	}

	public String getNamespace() {
		return "http://jabber.org/protocol/xhtml-im";
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<html xmlns=\"").append(getNamespace()).append("\">");
		for (String body : bodies) {
			buf.append(body);
		}
		return buf.append("</html>").toString();
	}

	public Iterator<String> getBodies() {
		synchronized (bodies) {
			// The iterator's remove() works on the copy and leaves bodies unchanged. Smack 3.2.1
			// returns an iterator over an unmodifiable list, whose remove() throws
			// UnsupportedOperationException.
			return new ArrayList<String>(bodies).iterator();
		}
	}

	public void addBody(String body) {
		synchronized (bodies) {
			bodies.add(body);
		}
	}

	/**
	 * 消息 xhtml 正文中的图片和表情: 每个 <img type start end src/> 为一个 PicInfo(type, start, end, src)
	 */
	public List<PicInfo> getPicInfos() {
		List<PicInfo> picInfos = new ArrayList<PicInfo>();
		for (Iterator<String> it = getBodies(); it.hasNext();) {
			try {
				XmlPullParser parser = new MXParser();
				parser.setInput(new StringReader(it.next()));
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "img".equals(parser.getName())) {
						picInfos.add(new PicInfo(parser.getAttributeValue("", "type"),
								parser.getAttributeValue("", "start"),
								parser.getAttributeValue("", "end"),
								parser.getAttributeValue("", "src")));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return picInfos;
	}
}
