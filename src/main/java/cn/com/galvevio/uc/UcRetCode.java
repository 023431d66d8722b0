/*
 * Numeric result codes for UC calls: 1000 means success and 1001 to 1007 each mark a different
 * failure kind. They are plain static int fields, so callers compare them by value.
 */
package cn.com.galvevio.uc;

public class UcRetCode {

	/**
	 * 服务器返回成功:1000
	 */
	public static int Success = 1000;
	
	/**
	 * 服务器返回错误:1001
	 */
	public static int Failed = 1001;

	/**
	 * 网络异常:1002
	 */
	public static int NetError = 1002;
	
	/**
	 * 无网络:1003
	 */
	public static int NoNetWork = 1003;
	
	/**
	 * 已经登录了:1004
	 */
	public static int AreadyLoginService = 1004;
	
	/**
	 * 用户名或密码错:1005
	 */
	public static int UserNameOrPasswordError = 1005;
	
	/**
	 * 没有加入Group:1006
	 */
	public static int NoGroupJoined = 1006;
	
	/**
	 * 参数为空:1007
	 */
	public static int ParamIsNull = 1007;
}
