package cn.com.galvevio.uc;

/**
 * UcClient 监听器 监听连接异常事件
 *
 */
public interface UcClientListener {

	/**
	 * 网络异常，链接异常，不会自动重连，需要manual重连
	 */
	void netWorkError();

	/**
	 * 网络正在重连中
	 */
	void reconnecting();

	/**
	 * 重连成功
	 */
	void reconnectionSuccessful();

	/**
	 * 别的android账号登录
	 */
	void loginAnotherAndroidPhone();
	
	/**
	 * 加入群组的进度
	 * @param progress
	 */
	void onUcGroupProgress(int progress);
}
