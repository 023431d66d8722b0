package cn.com.galvevio.uc.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 
 * Package:cn.com.galvevio.uc.packet Description:BaseIQ类作为所有自定义IQ类的基类，提供IQ XML包的组装方法。
 */
abstract class BaseIQ extends IQ {

	public BaseIQ() {

	}

	/**
	 * 添加带命名空间属性的元素节点。
	 * 
	 * @param bf
	 *            XML包字符容器
	 * @param tag
	 *            XML节点
	 * @param nsTag
	 *            命名空间属性名
	 * @param namespace
	 *            命名空间
	 */

	protected void addUcNameSpace(StringBuffer bf, String tag, String nsTag, String namespace) {

		// Opens the element without closing it; the caller must close it with addUcItemEnd using
		// the same tag. Tag, attribute name and namespace are inserted as given.
		bf.append("<" + tag + " " + nsTag + "=");
		bf.append('"' + namespace + '"' + ">");
	}

	/**
	 * 添加带命名空间属性的元素节点。
	 * 
	 * @param bf
	 *            XML包字符容器
	 * @param tag
	 *            XML节点
	 * @param namespace
	 *            命名空间
	 */

	protected void addUcNameSpace(StringBuffer bf, String tag, String namespace) {

		// Same as above, but the attribute is always the default xmlns.
		bf.append("<" + tag + " xmlns=");
		bf.append('"' + namespace + '"' + ">");
	}

	/**
	 * 添加空的元素节点。
	 * 
	 * @param bf
	 *            XML包字符容器
	 * @param tag
	 *            XML节点
	 * 
	 */
	protected void addEmptyItem(StringBuffer bf, String tag) {

		bf.append("<" + tag + "/>");
	}

	/**
	 * 添加子元素节点起始标签。
	 * 
	 * @param bf
	 *            XML包字符容器
	 * @param tag
	 *            XML节点
	 * 
	 */
	protected void addUcItemStart(StringBuffer bf, String tag) {

		bf.append("<" + tag + ">");
	}

	// 结束元素节点
	protected void addUcItemEnd(StringBuffer bf, String tag) {

		bf.append("</" + tag + ">");
	}

	/**
	 * 添加只含文本内容的元素节点。
	 * 
	 * @param bf
	 *            XML包字符容器
	 * @param tagName
	 *            XML节点
	 * @param value
	 *            XML节点字符串
	 */

	protected void addSingleItem(StringBuffer bf, String tagName, String value) {

		bf.append("<" + tagName + ">");
		// The value is escaped for XML; a null String appends the text "null".
		bf.append(StringUtils.escapeForXML(value));
		bf.append("</" + tagName + ">");
	}

	protected void addError(StringBuffer bf, String code, String condition) {

		// The error type is always cancel. The condition becomes an empty child element in the
		// stanzas namespace.
		bf.append("<error code=\"" + code + "\" type=\"cancel\">");
		bf.append("<" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>");
		bf.append("</error>");

	}

}
