/*
 * Sorts the contacts of the roster from UcClient into per-network lists of display groups,
 * choosing the network from the JID's domain suffix. The public getRosterInfoMap first runs init,
 * which clears every instance list and loads the localized "other" and "stranger" group names,
 * then the private overload fills the lists. Contacts in named groups form one RosterInfo per
 * group and network; contacts in the other or stranger groups, unfiled ones, and those with
 * subscription from are merged into shared other and stranger groups. Contacts whose presence is
 * available are put at the front of each list. The returned lists are these same instance lists,
 * cleared again on the next call.
 */
package cn.com.galvevio.uc.client;

import android.content.Context;

import cn.com.galvevio.uc.R;
import cn.com.galvevio.uc.util.Constants;
import cn.com.galvevio.uc.util.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

public class UcRosterManager {

	private static UcRosterManager ucRosterManager = null;
	
	/**
	 * Per-network lists of display groups, cleared by init and handed out in the returned map.
	 */
	List<RosterInfo> rosterInfoList_UC = new ArrayList<RosterInfo>();
	List<RosterInfo> rosterInfoList_Weibo = new ArrayList<RosterInfo>();
	List<RosterInfo> rosterInfoList_MSN = new ArrayList<RosterInfo>();
	List<RosterInfo> rosterInfoList_GTalk = new ArrayList<RosterInfo>();
	
	/**
	 * Entries of the other group or with no group, one list per network, filled through
	 * getOtherList.
	 */
	List<RosterEntry> list_ohter_UC= new ArrayList<RosterEntry>();
	List<RosterEntry> list_ohter_Weibo= new ArrayList<RosterEntry>();
	List<RosterEntry> list_ohter_MSN= new ArrayList<RosterEntry>();
	List<RosterEntry> list_ohter_GTalk= new ArrayList<RosterEntry>();
	
	/**
	 * Entries of the stranger group or with subscription from, filled through getStrangerList.
	 */
	List<RosterEntry> list_stranger_UC= new ArrayList<RosterEntry>();
	List<RosterEntry> list_stranger_Weibo= new ArrayList<RosterEntry>();
	List<RosterEntry> list_stranger_MSN= new ArrayList<RosterEntry>();
	List<RosterEntry> list_stranger_GTalk= new ArrayList<RosterEntry>();
	
	/**
	 * Localized group names set by init; the private getRosterInfoMap compares group names against
	 * them, so init must run first.
	 */
	String other=null;
	String stranger=null;
	
	/**
	 * Chosen from the JID suffix by getRosterType.
	 */
	public static enum RosterType{
		uc,weibo,msn,gtalk;
	}
	
	private UcRosterManager(){}
	
	public static UcRosterManager getInstance(){
		if(ucRosterManager==null){
			synchronized (UcRosterManager.class) {
				if(ucRosterManager==null){
					ucRosterManager=new UcRosterManager();
				}
			}
		}
		return ucRosterManager;
	}
	
	private void init(Context context){
		rosterInfoList_UC.clear();
		rosterInfoList_Weibo.clear();
		rosterInfoList_MSN.clear();
		rosterInfoList_GTalk.clear();
		
		list_ohter_UC.clear();
		list_ohter_Weibo.clear();
		list_ohter_MSN.clear();
		list_ohter_GTalk.clear();
		
		list_stranger_UC.clear();
		list_stranger_Weibo.clear();
		list_stranger_MSN.clear();
		list_stranger_GTalk.clear();
		
		other=context.getString(R.string.group_other_contacts);
		stranger=context.getString(R.string.GroupName_Stranger);
	}
	
	/**
	 * init runs first so a previous call's entries are not carried over and the group names are
	 * loaded.
	 */
	public Map<RosterType, List<RosterInfo>> getRosterInfoMap(Context context) {
		init(context);
		return getRosterInfoMap(context,UcClient.getInstance().getRoster());
	}
	
	/**
	 * Entries with subscription both or to go to the "other" lists when their group is the
	 * localized other group or "Other Contacts". They go to the stranger lists in the stranger
	 * group, and otherwise to per-type lists for their own group. Subscription from always goes to
	 * the stranger lists. Any other subscription type, or a JID with no known suffix, is left out.
	 */
	private Map<RosterType,List<RosterInfo>> getRosterInfoMap(Context context,Roster roster){
		Map<RosterType,List<RosterInfo>> map=new HashMap<RosterType, List<RosterInfo>>();
		
		if (roster != null) {
			Collection<RosterGroup> m = roster.getGroups();
			for (RosterGroup rg : m) {
				String groupName =rg.getName();
				UiUtils.log(UcRosterManager.class.getSimpleName(), "RosterGroup-name:"+groupName);				
				Collection<RosterEntry> res = rg.getEntries();
				// Fresh lists per group so each named group yields its own RosterInfo per network.
				List<RosterEntry> list_UC= new ArrayList<RosterEntry>();
				List<RosterEntry> list_Weibo= new ArrayList<RosterEntry>();
				List<RosterEntry> list_MSN= new ArrayList<RosterEntry>();
				List<RosterEntry> list_Gtalk= new ArrayList<RosterEntry>();
				for (RosterEntry re : res) {
					if(re.getType().equals(RosterPacket.ItemType.both)||re.getType().equals(RosterPacket.ItemType.to)){						
						if(groupName.compareTo(other)==0||groupName.equals("Other Contacts")){
							addRosterEntryToList(roster,getOtherList(re.getUser()),re);
						}else if(groupName.compareTo(stranger)==0){
							addRosterEntryToList(roster,getStrangerList(re.getUser()),re);
						}else if(getRosterType(re.getUser())!=null){
							RosterType type=getRosterType(re.getUser());
							if(type.equals(RosterType.uc)){
								addRosterEntryToList(roster,list_UC,re);
							}else if(type.equals(RosterType.weibo)){
								addRosterEntryToList(roster,list_Weibo,re);
							}else if(type.equals(RosterType.msn)){
								addRosterEntryToList(roster,list_MSN,re);
							}else if(type.equals(RosterType.gtalk)){
								addRosterEntryToList(roster,list_Gtalk,re);
							}
						}								
					}else if(re.getType().equals(RosterPacket.ItemType.from)){
						addRosterEntryToList(roster,getStrangerList(re.getUser()),re);
					}
				}
				// Only groups other than the other and stranger groups get their own entries, and
				// only for networks that have contacts in them; "Buddies" is shown under the fixed
				// Chinese label.
				if(groupName.compareTo(other)!=0&&groupName.compareTo(stranger)!=0&&groupName.compareTo("Other Contacts")!=0){
					String name = rg.getName();
					if(name.equals("Buddies")) name = "好友";
					if(list_UC.size()>0)
						rosterInfoList_UC.add(new RosterInfo(name, list_UC,RosterType.uc));
					if(list_Weibo.size()>0)
						rosterInfoList_Weibo.add(new RosterInfo(name, list_Weibo,RosterType.weibo));
					if(list_MSN.size()>0)
						rosterInfoList_MSN.add(new RosterInfo(name, list_MSN,RosterType.msn));
					if(list_Gtalk.size()>0)
						rosterInfoList_GTalk.add(new RosterInfo(name, list_Gtalk,RosterType.gtalk));
				}					
			}
			// Entries outside any group go to the shared other list (both or to) or the stranger
			// list (from).
			Collection<RosterEntry> l=roster.getUnfiledEntries();
			for(RosterEntry re:l){
				re = roster.getEntry(re.getUser());
				if(re.getType().equals(RosterPacket.ItemType.both)||re.getType().equals(RosterPacket.ItemType.to)){
					addRosterEntryToList(roster,getOtherList(re.getUser()),re);
				}else if(re.getType().equals(RosterPacket.ItemType.from)){
					addRosterEntryToList(roster,getStrangerList(re.getUser()),re);
				}
			}			
		}	
		
		// The uc network always gets an other and a stranger group, even empty; the other networks
		// get them only when they have contacts.
		rosterInfoList_UC.add(new RosterInfo(other,list_ohter_UC,RosterType.uc));
		rosterInfoList_UC.add(new RosterInfo(stranger, list_stranger_UC,RosterType.uc));
		if(list_ohter_Weibo.size()>0)
			rosterInfoList_Weibo.add(new RosterInfo(other,list_ohter_Weibo,RosterType.weibo));
		if(list_stranger_Weibo.size()>0)
			rosterInfoList_Weibo.add(new RosterInfo(stranger, list_stranger_Weibo,RosterType.weibo));
		if(list_ohter_MSN.size()>0)
			rosterInfoList_MSN.add(new RosterInfo(other,list_ohter_MSN,RosterType.msn));
		if(list_stranger_MSN.size()>0)
			rosterInfoList_MSN.add(new RosterInfo(stranger, list_stranger_MSN,RosterType.msn));
		if(list_ohter_GTalk.size()>0)
			rosterInfoList_GTalk.add(new RosterInfo(other,list_ohter_GTalk,RosterType.gtalk));
		if(list_stranger_GTalk.size()>0)
			rosterInfoList_GTalk.add(new RosterInfo(stranger, list_stranger_GTalk,RosterType.gtalk));
		
		// The uc key is always present; a network with no groups is left out, so a roster of only
		// uc contacts gives a map with the single key uc.
		map.put(RosterType.uc, rosterInfoList_UC);
		if(rosterInfoList_Weibo.size()>0)
			map.put(RosterType.weibo, rosterInfoList_Weibo);
		if(rosterInfoList_MSN.size()>0)
			map.put(RosterType.msn, rosterInfoList_MSN);
		if(rosterInfoList_GTalk.size()>0)
			map.put(RosterType.gtalk, rosterInfoList_GTalk);
		
		return map;
	}
	
	/**
	 * Null for an unknown suffix; addRosterEntryToList then skips the entry.
	 */
	private List<RosterEntry> getOtherList(String user){
		RosterType type=getRosterType(user);
		if(type!=null){
			if(type.equals(RosterType.uc)){
				return list_ohter_UC;
			}else if(type.equals(RosterType.weibo)){
				return list_ohter_Weibo;
			}else if(type.equals(RosterType.msn)){
				return list_ohter_MSN;
			}else if(type.equals(RosterType.gtalk)){
				return list_ohter_GTalk;
			}
		}
		return null;
	}
	
	private List<RosterEntry> getStrangerList(String user){
		RosterType type=getRosterType(user);
		if(type!=null){
			if(type.equals(RosterType.uc)){
				return list_stranger_UC;
			}else if(type.equals(RosterType.weibo)){
				return list_stranger_Weibo;
			}else if(type.equals(RosterType.msn)){
				return list_stranger_MSN;
			}else if(type.equals(RosterType.gtalk)){
				return list_stranger_GTalk;
			}
		}
		return null;
	}
	
	/**
	 * Available contacts are inserted at index 0, so they come first, with the one added last at
	 * the top; others keep roster order after them.
	 */
	private void addRosterEntryToList(Roster roster,List<RosterEntry> list,RosterEntry re){
		// A JID with no known suffix has no list and is left out.
		if(list==null) return;
		Presence p=roster.getPresence(re.getUser());
		if(p!=null&&p.getType().equals(Presence.Type.available)){
			list.add(0, re);
		}else
			list.add(re);
	}
	
	private RosterType getRosterType(String user){
		return user.endsWith("@" + Constants.uc_Domain)?RosterType.uc:
			(user.endsWith("@weibo." + Constants.uc_Domain)?RosterType.weibo:
				(user.endsWith("@msn." + Constants.uc_Domain)?RosterType.msn:
					(user.endsWith("@gtalk." + Constants.uc_Domain)?RosterType.gtalk:null)));
	}	
}
