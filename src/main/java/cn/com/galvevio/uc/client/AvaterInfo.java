/*
 * Holds a user's avatar as two bitmaps, one for online display and one for offline display.
 */
package cn.com.galvevio.uc.client;

import android.graphics.Bitmap;

/**
 * 用户头像信息实体类
 *
 */
public class AvaterInfo {

	public Bitmap bm_Online=null;
	public Bitmap bm_Offline=null;
	
	public AvaterInfo(Bitmap online,Bitmap offline){
		this.bm_Online = online;
		this.bm_Offline = offline;
	}
}
