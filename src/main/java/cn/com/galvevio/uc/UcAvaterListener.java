package cn.com.galvevio.uc;

/**
 * 头像更新监听器
 *
 */
public interface UcAvaterListener {

	/**
	 * @param ucID 用户ID
	 * @param url 头像更新后的对应的imageName
	 */
	void avaterChanged(String ucID, String url);
}
