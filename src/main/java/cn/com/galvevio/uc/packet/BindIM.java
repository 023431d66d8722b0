/*
 * Builds a set-type IQ for the given address whose child is a jabber:iq:register query holding
 * XML-escaped username and password elements, assembled with the BaseIQ string helpers.
 */
package cn.com.galvevio.uc.packet;

import org.jivesoftware.smack.packet.IQ;

/***
 * 
 * @public Package:cn.com.galvevio.uc.packet Description:请求包格式：
 *         <iq id='L04jL-21' to='192.168.2.200' type="set" >
 *         <query xmlns="jabber:iq:register"> <username>uid***</username>
 *         <password>pwd***</password> </query> </iq>
 * 
 *         注册新的第三方IM帐号
 */
public class BindIM extends BaseIQ {

	private String nameSpace = "jabber:iq:register";
	// IM帐号
	private String userName = null;
	// 帐号密码
	private String password = null;

	public BindIM(String to, String userName, String password) {

		setType(IQ.Type.SET);
		setTo(to);
		this.userName = userName;
		this.password = password;
	}

	public String getChildElementXML() {

		StringBuffer bf = new StringBuffer(100);
		addUcNameSpace(bf, "query", nameSpace);
		// The credential elements are written only for a SET IQ, which the constructor sets, so a
		// later type change would leave an empty query.
		if (getType().equals(IQ.Type.SET)) {
			addSingleItem(bf, "username", userName);
			addSingleItem(bf, "password", password);

		}

		addUcItemEnd(bf, "query");
		return bf.toString().trim();
	}

}
