/*
 * Models an x element in the vika:location namespace that is either a bare request or a response
 * carrying longitude, latitude and an optional address. Setters come in double and string forms,
 * and the string forms, used when parsing, leave a field unchanged on null. toXML writes
 * attributes by type in a fixed order: type, then mapx, mapy and address.
 */
package cn.com.galvevio.uc.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/*********
 * 
 * @public Package:cn.com.galvevio.uc.packet Description:获取地理位置扩展包，由两种类型：
 *         （1）APP端发出的请求包格式<x type="request" xmlns="vika:location"> （2）服务器端带位置信息的扩展包
 *         <x type="response" mapx=经度 mapy=纬度 address=位置信息
 *         xmlns="vika:location">
 */

public class LocationExtension implements PacketExtension {

	// 定义请求地理位置和返回地理位置信息（经度，纬度，位置信息）两种类型
	public enum Type {
		request, response
	}

	/**
	 * Stays null after the no-argument constructor until a setter runs; toXML dereferences it, so
	 * a type must be set before serialising.
	 */
	private Type type = null;
	private double longitude = 0; //经度
	private double latitude = 0;  //纬度
	// 地址信息，设置可空
	private String address = null;

	public LocationExtension() {

	}

	// 构造一个请求包Ext对象
	public LocationExtension(Type type) {

		setType(type);
	}

	// 构造一个返回包带有地理位置信息的Ext对象
	public LocationExtension(Type type, double mapx, double mapy, String address) {

		setType(type);
		setLongitude(mapx);
		setLatitude(mapy);
		setAddress(address);
	}

	public String getElementName() {

		return "x";
	}

	public String getNamespace() {

		return "vika:location";
	}

	public Type getType() {

		return type;
	}

	public void setType(Type type) {

		this.type = type;
	}

	/**
	 * Matches the enum names exactly and case-sensitively; null or any other text keeps the
	 * current type.
	 */
	public void setType(String type) {

		if (type != null) {
			if (type.equals(Type.request.toString()))
				this.type = Type.request;
			else if (type.equals(Type.response.toString()))
				this.type = Type.response;
		}

	}

	public double getLongitude() {

		return longitude;
	}

	public void setLongitude(double longitude) {

		this.longitude = longitude;
	}

	/**
	 * Null keeps the previous value, 0 by default, and text that is not a number makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	public void setLongitude(String longitude) {

		if (longitude != null)
			this.longitude = Double.parseDouble(longitude);
	}

	public double getLatitude() {

		return latitude;
	}

	public void setLatitude(double latitude) {

		this.latitude = latitude;
	}

	public void setLatitude(String latitude) {

		if (latitude != null)
			this.latitude = Double.parseDouble(latitude);
	}

	public String getAddress() {

		return address;
	}

	public void setAddress(String address) {

		this.address = address;
	}

	// 节点属性追加到字符串中
	private void appendText(StringBuffer bf, String name, String value) {

		bf.append(name + "=" + '"' + StringUtils.escapeForXML(value) + '"');
	}

	// 生成XML格式字符串
	public String toXML() {

		StringBuffer bf = new StringBuffer(100);
		bf.append("<x xmlns=\"" + getNamespace() + "\"");
		bf.append(" ");
		if (getType().equals(Type.request))
			appendText(bf, "type", getType().toString());
		else if (getType().equals(Type.response))// 返回包（带地理位置信息）
		{
			appendText(bf, "type", getType().toString());
			bf.append(" ");
			// Doubles become text by concatenation, so 116.4 gives "116.4" and a whole value keeps
			// ".0", e.g. the default 0 gives "0.0".
			appendText(bf, "mapx", getLongitude() + "");
			bf.append(" ");
			appendText(bf, "mapy", getLatitude() + "");
			// A null address is omitted, so a response may carry only type, mapx and mapy.
			if (address != null) {
				bf.append(" ");
				appendText(bf, "address", getAddress());
			}
		}

		bf.append("/>");
		return bf.toString();
	}
}
