package cn.com.galvevio.uc.ext;

/**
 * 第三方IM启动回调方法定义
 *
 */
public interface ThirdImListener {

	/**
	 * 调用成功的结果返回
	 * @param type Type
	 */
	public void startSuccessfull(ThirdImManager.Type type);

	/**
	 * 调用失败的结果返回
	 * @param type Type
	 * @param reason String
	 */
	public void startfailed(ThirdImManager.Type type,String reason);
}
