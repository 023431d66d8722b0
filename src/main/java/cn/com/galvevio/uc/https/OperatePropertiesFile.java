/*
 * Keeps string key-value pairs in one in-memory HashMap shared through a lazily created singleton;
 * nothing is written to disk.
 */
package cn.com.galvevio.uc.https;

import java.util.HashMap;

/**
 * 在内存中保存属性键值对的类
 */
public class OperatePropertiesFile {

	/**
	 * volatile lets the double-checked lock below publish a fully built instance to other threads.
	 */
	private static volatile OperatePropertiesFile operatePropertiesFile;

	public HashMap<String, String> hashMap;

	private OperatePropertiesFile() {

		hashMap = new HashMap<String, String>();
	}

	public static OperatePropertiesFile getOperatePropertiesFile() {

		if (operatePropertiesFile == null) {

			synchronized (OperatePropertiesFile.class) {

				if (operatePropertiesFile == null) {

					operatePropertiesFile = new OperatePropertiesFile();
				}
			}
		}

		return operatePropertiesFile;
	}

	// 按属性名字取出属性值
	public String getValueByPropertyName(String name) {

		String value = null;

		// Returns null both for a missing key and for a key stored with a null value.
		if (hashMap.containsKey(name)) {

			value = hashMap.get(name);
		}

		return value;
	}

	// 按属性名字修改属性值
	public void changeValueByPropertyName(String name, String value) {

		if (hashMap.containsKey(name)) {

			hashMap.remove(name);
		}

		hashMap.put(name, value);
	}
}
