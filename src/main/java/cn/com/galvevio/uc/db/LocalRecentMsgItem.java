/*
 * Plain holder for a row id, a barejid string and a stamp string, all set by the constructor and
 * changeable through setters, with no logic of its own.
 */
package cn.com.galvevio.uc.db;

public class LocalRecentMsgItem {
	private long id;
	private String barejid;
	private String stamp;
	public LocalRecentMsgItem(long rowid,String barejid,String stamp){
		this.id = rowid ;
		this.barejid = barejid;
		this.stamp = stamp;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getBarejid() {
		return barejid;
	}
	public void setBarejid(String barejid) {
		this.barejid = barejid;
	}
	public String getStamp() {
		return stamp;
	}
	public void setStamp(String stamp) {
		this.stamp = stamp;
	}
}
