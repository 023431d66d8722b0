/*
 * Our replacement of the maker's patched Smack class org.jivesoftware.smack.packet.Bind (the
 * patched Smack can't be had), written from the app's and Smack 3.2.1's calls; not Smack's code.
 * It adds setVersion: the bind IQ then carries the client's version as a <version/> child.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Bind extends IQ {

	private static String version = null;

	private String resource = null;
	private String jid = null;

	public Bind() {
		setType(IQ.Type.SET);
	}

	/**
	 * 客户端版本, 登录绑定资源时随 bind 一起发给服务器
	 */
	public static void setVersion(String v) {
		version = v;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">");
		if (resource != null) {
			buf.append("<resource>").append(StringUtils.escapeForXML(resource)).append("</resource>");
		}
		if (jid != null) {
			buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
		}
		if (version != null) {
			buf.append("<version>").append(StringUtils.escapeForXML(version)).append("</version>");
		}
		return buf.append("</bind>").toString();
	}
}
