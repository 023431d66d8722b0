/*
 * Registers LocationExtProvider with Smack's ProviderManager on construction, so incoming location
 * extensions are parsed into its objects.
 */
package cn.com.galvevio.uc.client;

import cn.com.galvevio.uc.provider.LocationExtProvider;

import org.jivesoftware.smack.provider.ProviderManager;

/**
 * 注册程序自己的扩展包解析器（Smack自带的解析器由它的jar注册）
 */
public class UcBaseProvider {

	public UcBaseProvider(ProviderManager pm) {
		// 地理位置扩展 <x xmlns="vika:location">
		pm.addExtensionProvider("x", "vika:location", new LocationExtProvider());
	}
}
