/*
 * Describes one section of a contact list: a group name, its entries, a roster type, and whether
 * the row is a dashed divider. Which fields get set depends on the constructor used.
 */
package cn.com.galvevio.uc.client;

import java.util.List;

import org.jivesoftware.smack.RosterEntry;

import cn.com.galvevio.uc.client.UcRosterManager.RosterType;

public class RosterInfo {
	
	private String groupName;						 			//组名
	private List<RosterEntry> entryList; 			//组里的成员集合
	private RosterType type;									//成员的组别
	private boolean isDivider=false; 							// 带有虚线的分割线 
	
	/**
	 * The divider constructor leaves entryList null, so code that reads a divider row must not
	 * iterate its entries.
	 */
	public RosterInfo(String groupName,RosterType type,boolean isDivider)
	{
		this.groupName=groupName;
		this.type=type;
		this.isDivider=isDivider;
	}
	
	/**
	 * This constructor leaves type null and isDivider false.
	 */
	public RosterInfo(String groupName,List<RosterEntry> entryList)
	{
		this.groupName=groupName;
		this.entryList=entryList;
	}
	
	public RosterInfo(String groupName,List<RosterEntry> entryList,RosterType type)
	{
		this.groupName=groupName;
		this.entryList=entryList;
		this.type=type;
	}

	public RosterType getType() {
		return type;
	}

	public void setType(RosterType type) {
		this.type = type;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setEntryList(List<RosterEntry> entryList) {
		this.entryList = entryList;
	}

	public List<RosterEntry> getEntryList() {
		return entryList;
	}

	public boolean isDivider() {
		return isDivider;
	}

	public void setDivider(boolean isDivider) {
		this.isDivider = isDivider;
	}
}
