package cn.com.galvevio.uc;

/**
 * 聊天图片下载监听器
 *
 */
public interface UcPictureListener {

	/**
	 * 获取图片组件完毕
	 * 
	 * @param path 下载图片返回的路径，如果有先，先显示缩略图 
	 */
	void downLoadOver(String path);
}
