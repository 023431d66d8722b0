/*
 * Holds the login state of one third-party IM account: its type, its credentials, and its login
 * and query flags, with plain getters and setters.
 */
package cn.com.galvevio.uc.ext;

import cn.com.galvevio.uc.util.UcUtils;

/**
 * 辅助3rdIm的数据
 *
 */
public class ThirdImInfo {

	/**
	 * Set in the constructor; it may be null, which the user-name lookup below treats like a
	 * non-weibo type.
	 */
	private ThirdImManager.Type type = null;
	private String userName = null;
	private String password = null;
	private boolean isLogin = false;
	private boolean isQuery = false;

	/**
	 * 构造器
	 * @param type Type
	 */
	public ThirdImInfo(ThirdImManager.Type type){
		this.type = type;
	}

	/**
	 * 初始化
	 */
	public void init(){
		// Clears the credentials and both flags but keeps the type, so an instance can be reused
		// for the same kind of account.
		this.userName = null;
		this.password = null;
		this.isLogin = false;
		this.isQuery = false;
	}

	/**
	 * get Type
	 * @return Type
	 */
	public ThirdImManager.Type getType() {
		return type;
	}
	/**
	 * set Type
	 * @param type Type
	 */
	public void setType(ThirdImManager.Type type) {
		this.type = type;
	}

	/**
	 * get userName
	 * @return String
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * get userName<br>
	 * return sina id
	 * @return String
	 */
	public String getSinaPass() {
		// For the weibo type, the stored user name is converted by UcUtils before it is returned;
		// for any other type, or a null type, it is returned unchanged.
		if(getType() != null && getType().equals(ThirdImManager.Type.weibo)){
			return UcUtils.getSinaPassFromWeiboID(userName);
		}else{
			return userName;
		}
	}
	/**
	 * setUserName
	 * @param userName String
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * get password
	 * @return String
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * set password
	 * @param password String
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * get isLogin
	 * @return boolean
	 */
	public boolean isLogin() {
		return isLogin;
	}
	/**
	 * set isLogin
	 * @param isLogin boolean
	 */
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	/**
	 * get isQuery
	 * @return boolean
	 */
	public boolean isQuery() {
		return isQuery;
	}
	/**
	 * set isQuery
	 * @param isQuery boolean
	 */
	public void setQuery(boolean isQuery) {
		this.isQuery = isQuery;
	}

}
