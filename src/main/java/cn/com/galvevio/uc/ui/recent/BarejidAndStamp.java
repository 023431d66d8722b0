/*
 * Mutable pair of a contact's bare JID (no resource part) and its last chat stamp.
 * RecentMsgDB.getRecentBarejidList builds one for each database row.
 */
package cn.com.galvevio.uc.ui.recent;

/**
 * 最近聊天联系人
 * 
 */
public class BarejidAndStamp{
	private String barjid; /*不带资源名的jid*/ 
	private String stamp;  /*最近聊天时间*/
	
	public BarejidAndStamp(String barjid,String stamp){
		this.barjid = barjid;
		this.stamp  = stamp;
	}

	public String getBarjid() {
		return barjid;
	}

	public void setBarjid(String barjid) {
		this.barjid = barjid;
	}

	public String getStamp() {
		return stamp;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

}
