/*
 * Our replacement of the maker's patched Smack class org.jivesoftware.smackx.packet.VCard (the
 * patched Smack can't be had), written from the app's and Smack 3.2.1's calls (VCardProvider
 * fills it through the setters); not Smack's code. It adds VCard(boolean) and getAvaterURL(),
 * the avatar URL kept as the simple field x-avatar.
 */
package org.jivesoftware.smackx.packet;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class VCard extends IQ {

	private Map<String, String> homePhones = new HashMap<String, String>();
	private Map<String, String> workPhones = new HashMap<String, String>();
	private Map<String, String> homeAddr = new HashMap<String, String>();
	private Map<String, String> workAddr = new HashMap<String, String>();
	// NICKNAME, FN, BDAY, DESC, x-mood, x-gender, x-avatar ...
	private Map<String, String> otherSimpleFields = new HashMap<String, String>();
	private String firstName;
	private String lastName;
	private String middleName;
	private String emailHome;
	private String emailWork;
	private String organization;
	private String organizationUnit;
	private String photo;

	public VCard() {
	}

	/**
	 * @param forLoad true: 用来从服务器取 (load) 的 vCard (UcClient 取自己、好友或群的 vCard 时用);
	 *                取时发出的是空的 vCard 请求, 与 VCard() 相同
	 */
	public VCard(boolean forLoad) {
		this();
	}

	public String getField(String field) {
		return otherSimpleFields.get(field);
	}

	public void setField(String field, String value) {
		otherSimpleFields.put(field, value);
	}

	public String getNickName() {
		return otherSimpleFields.get("NICKNAME");
	}

	/**
	 * 头像 URL (简单字段 x-avatar)
	 */
	public String getAvaterURL() {
		return otherSimpleFields.get("x-avatar");
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setEmailHome(String email) {
		this.emailHome = email;
	}

	public void setEmailWork(String email) {
		this.emailWork = email;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setOrganizationUnit(String organizationUnit) {
		this.organizationUnit = organizationUnit;
	}

	public String getAddressFieldHome(String addrField) {
		return homeAddr.get(addrField);
	}

	public void setAddressFieldHome(String addrField, String value) {
		homeAddr.put(addrField, value);
	}

	public void setAddressFieldWork(String addrField, String value) {
		workAddr.put(addrField, value);
	}

	public void setPhoneHome(String phoneType, String phoneNum) {
		homePhones.put(phoneType, phoneNum);
	}

	public void setPhoneWork(String phoneType, String phoneNum) {
		workPhones.put(phoneType, phoneNum);
	}

	// PHOTO 的 BINVAL (base64)
	public void setEncodedImage(String encodedAvatar) {
		this.photo = encodedAvatar;
	}

	/**
	 * 取自己的 vCard (请求不带 to)
	 */
	public void load(Connection connection) throws XMPPException {
		// Smack 3.2.1 first checks that the connection is authenticated and addresses the request
		// to the connection's own user, with that user as sender too. Here there is no check, and
		// the request goes with neither address.
		doLoad(connection, null);
	}

	/**
	 * 取好友或群的 vCard
	 */
	public void load(Connection connection, String user) throws XMPPException {
		// There is no login check here, unlike Smack 3.2.1, which refuses a connection that is not
		// authenticated.
		doLoad(connection, user);
	}

	private void doLoad(Connection connection, String user) throws XMPPException {
		setTo(user);
		setType(IQ.Type.GET);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
		connection.sendPacket(this);
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			// A timeout throws with a message only, so getXMPPError() is null. Smack 3.2.1
			// attaches a request_timeout XMPPError.
			throw new XMPPException("No vCard reply from server: " + user);
		}
		if (result.getError() != null) {
			throw new XMPPException(result.getError());
		}
		if (result instanceof VCard) {
			VCard card = (VCard) result;
			homePhones = card.homePhones;
			workPhones = card.workPhones;
			homeAddr = card.homeAddr;
			workAddr = card.workAddr;
			otherSimpleFields = card.otherSimpleFields;
			firstName = card.firstName;
			lastName = card.lastName;
			middleName = card.middleName;
			emailHome = card.emailHome;
			emailWork = card.emailWork;
			organization = card.organization;
			organizationUnit = card.organizationUnit;
			photo = card.photo;
		}
	}

	// 写出 VCardProvider 能读回的形式
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<vCard xmlns=\"vcard-temp\">");
		if (firstName != null || lastName != null || middleName != null) {
			buf.append("<N>");
			tag(buf, "FAMILY", lastName);
			tag(buf, "GIVEN", firstName);
			tag(buf, "MIDDLE", middleName);
			buf.append("</N>");
		}
		if (organization != null || organizationUnit != null) {
			buf.append("<ORG>");
			tag(buf, "ORGNAME", organization);
			tag(buf, "ORGUNIT", organizationUnit);
			buf.append("</ORG>");
		}
		for (Map.Entry<String, String> e : otherSimpleFields.entrySet()) {
			tag(buf, e.getKey(), e.getValue());
		}
		email(buf, "HOME", emailHome);
		email(buf, "WORK", emailWork);
		phones(buf, "HOME", homePhones);
		phones(buf, "WORK", workPhones);
		address(buf, "HOME", homeAddr);
		address(buf, "WORK", workAddr);
		if (photo != null) {
			buf.append("<PHOTO>");
			tag(buf, "BINVAL", photo);
			buf.append("</PHOTO>");
		}
		return buf.append("</vCard>").toString();
	}

	private static void tag(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value))
					.append("</").append(name).append('>');
		}
	}

	private static void email(StringBuilder buf, String where, String email) {
		if (email != null) {
			buf.append("<EMAIL><").append(where).append("/><INTERNET/>");
			tag(buf, "USERID", email);
			buf.append("</EMAIL>");
		}
	}

	private static void phones(StringBuilder buf, String where, Map<String, String> phones) {
		for (Map.Entry<String, String> e : phones.entrySet()) {
			buf.append("<TEL><").append(where).append("/><").append(e.getKey()).append("/>");
			tag(buf, "NUMBER", e.getValue());
			buf.append("</TEL>");
		}
	}

	private static void address(StringBuilder buf, String where, Map<String, String> addr) {
		if (!addr.isEmpty()) {
			buf.append("<ADR><").append(where).append("/>");
			for (Map.Entry<String, String> e : addr.entrySet()) {
				tag(buf, e.getKey(), e.getValue());
			}
			buf.append("</ADR>");
		}
	}
}
