/*
 * Pairs a display name with a list of group items; both fields are set in the constructor or
 * setters, and the list is stored as passed.
 */
package cn.com.galvevio.uc.ext.group;

import java.util.List;

public class UcGroupInfo{
	private String name;
	private List<UcGroupItem> groupList;
	
	public UcGroupInfo(String name, List<UcGroupItem> groupList) {
		super();
		this.name = name;
		this.groupList = groupList;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setGroupList(List<UcGroupItem> groupList) {
		this.groupList = groupList;
	}
	public List<UcGroupItem> getGroupList() {
		return groupList;
	}

}
