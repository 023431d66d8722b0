/*
 * Builds a GET IQ in the register namespace that asks which third-party IM account is bound. Its
 * child element is an empty query, and userName and password hold the reply's values once they are
 * set.
 */
package cn.com.galvevio.uc.packet;

import org.jivesoftware.smack.packet.IQ;

/***
 * 
 * @public Package:cn.com.galvevio.uc.packet Description:请求包格式：
 *         <iq id='L04jL-21' to='weibo.uc.galvevio.com.cn' type="get">
 *         <query xmlns="jabber:iq:register"/> </iq>
 * 
 *         查询已绑定的第三方IM帐号，返回的帐号和密码放在本类中
 */
public class QueryBindIM extends BaseIQ {

	private String nameSpace = "jabber:iq:register";
	// IM帐号
	private String userName = null;
	// 帐号密码
	private String password = null;

	/**
	 * Leaves type and recipient unset, unlike the one-argument form.
	 */
	public QueryBindIM() {

	}

	public QueryBindIM(String to) {

		setType(IQ.Type.GET);
		setTo(to);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getChildElementXML() {

		// The BaseIQ helpers write the opening element with its namespace and then the closing
		// tag; trim removes the surrounding whitespace.
		StringBuffer bf = new StringBuffer(100);
		addUcNameSpace(bf, "query", nameSpace);
		addUcItemEnd(bf, "query");
		return bf.toString().trim();
	}

}
