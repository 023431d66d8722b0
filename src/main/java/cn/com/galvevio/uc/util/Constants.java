/*
 * Shared constants: server domain names, the keys under which login and setting values are stored,
 * the refresh interval for the sensitive-word list, and folder paths under external storage.
 */
package cn.com.galvevio.uc.util;

import java.io.File;

public class Constants {
	public static final String uc_Domain = "uc.galvevio.com.cn";
	public static final String group_Domain = "group.uc.galvevio.com.cn";
	/**
	 * LoginSeting through SensitiveWords are plain string keys; changing one means values saved
	 * under the old text are no longer found through it.
	 */
	public static final String LoginSeting = "LOGIN_INFOS";
	public static final String ID = "ID";
	public static final String Password = "PASSWORD";
	public static final String Remember = "REMEMBER";
	public static final String Time = "Time";
	public static final String Mutely = "Mutely";
	public static final String OpenVibrator = "OpenVibrator";
	public static final String ChangeAccount = "ChangeAccount";
	public static final String AvaterSetting = "AvaterSetting";
	public static final String AutoLogin = "AutoLogin";
	public static final String Invisible = "Invisible";
	public static final String AcceptGroupMsg = "AcceptGroupMsg";
	public static final String ShareLocation = "ShareLocation";
	public static final String RecommendedFaces = "RecommendedFaces";
	public static final String SensitiveWords = "SensitiveWords";
	public static final long SensitiveWordsInterval = 604800000L;//7 days
	public static final String UcBasePath = "sina" + File.separator + "uc";
	/**
	 * Ends with a separator so a picture file name can be appended directly, giving UcBasePath +
	 * "/pic/" + name on Android.
	 */
	public static final  String PicturePath = UcBasePath + File.separator + "pic" + File.separator;
}
