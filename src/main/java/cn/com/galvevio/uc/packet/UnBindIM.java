/*
 * Builds a set-type IQ that asks the server to drop the registration: a jabber:iq:register query
 * holding one empty remove element.
 */
package cn.com.galvevio.uc.packet;

import org.jivesoftware.smack.packet.IQ;

/***
 * 
 * @public Package:cn.com.galvevio.uc.packet Description:请求包格式：
 *         <iq id='L04jL-21' to='192.168.2.200' type="set">
 *         <query xmlns="jabber:iq:register">
 *         <remove></remove>
 *         </query>
 *         </iq>
 * 
 *         删除第三方IM帐号
 */
public class UnBindIM extends BaseIQ {
	private String nameSpace = "jabber:iq:register";

	public UnBindIM(String to) {
		setType(IQ.Type.SET);
		setTo(to);
	}

	public String getChildElementXML() {

		StringBuffer bf = new StringBuffer(100);
		addUcNameSpace(bf, "query", nameSpace);
		// The remove element is written only while the type is still the SET the constructor
		// chose.
		if (getType().equals(IQ.Type.SET))
		{
			addEmptyItem(bf, "remove");
		}
		addUcItemEnd(bf, "query");
		return bf.toString().trim();
	}
}
