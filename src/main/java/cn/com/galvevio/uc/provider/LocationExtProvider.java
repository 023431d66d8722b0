/*
 * Reads the type, mapx, mapy and address attributes of the parser's current x tag into a new
 * LocationExtension through its string setters.
 */
package cn.com.galvevio.uc.provider;

import cn.com.galvevio.uc.packet.LocationExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

 /*********
  * 解析地理位置请求和返回扩展包
  */

public class LocationExtProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser)throws Exception{
		LocationExtension localtionExt = new LocationExtension();	
		String type= parser.getAttributeValue(null, "type");
		String mapx = parser.getAttributeValue(null, "mapx");
		String mapy = parser.getAttributeValue(null, "mapy");
		String address = parser.getAttributeValue(null, "address");
		
		// A missing attribute arrives as null, so the matching field keeps its default: null type,
		// 0 coordinates or null address.
		localtionExt.setType(type);
		localtionExt.setLongitude(mapx);
		localtionExt.setLatitude(mapy);
		localtionExt.setAddress(address);
		
		return localtionExt;
	}

}
