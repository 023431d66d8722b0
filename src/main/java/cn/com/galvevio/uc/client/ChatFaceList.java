/*
 * Builds a fixed table of chat face codes, each a short text code in square brackets tied to one
 * drawable resource. The constructor fills the table once through initMap, and getList hands out
 * that same table for lookup or display. No tip text is set: every entry is created with a null
 * tip, so only the code and the drawable carry meaning.
 */
package cn.com.galvevio.uc.client;

import cn.com.galvevio.uc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地emoji表情列表
 *
 */
public class ChatFaceList {

	/**
	 * Filled in the constructor with 81 entries and never rebuilt. Each ChatFaceList instance owns
	 * its own list, so creating several instances repeats the work.
	 */
	private List<LocalFaceInfo> list=new ArrayList<LocalFaceInfo>();
	
	public ChatFaceList()
	{
		initMap();
	}
	
	/**
	 * Returns the live list, not a copy, so a caller that adds, removes or reorders entries
	 * changes what every later getList call on this instance sees.
	 */
	public List<LocalFaceInfo> getList()
	{
		return list;
	}
	
	/**
	 * List position follows the order of these add calls, not the drawable numbering. The codes
	 * are all distinct, and each drawable from f001 to f081 is used exactly once. Every code ends
	 * with its only closing bracket, so no complete code is a prefix of another; a new code with a
	 * bracket inside it would lose that property.
	 */
	private void initMap()
	{	
		// Index 0 of the list is this code with drawable f029. Drawable f001 comes later, at index
		// 28 with "[(H)]".
		list.add(new LocalFaceInfo(null,"[:)]",R.drawable.f029));
		list.add(new LocalFaceInfo(null,"[/tx]",R.drawable.f019));
		list.add(new LocalFaceInfo(null,"[:d]",R.drawable.f008));
		list.add(new LocalFaceInfo(null,"[/bz]",R.drawable.f004));
		list.add(new LocalFaceInfo(null,"[:-o]",R.drawable.f005));
		list.add(new LocalFaceInfo(null,"[/cy]",R.drawable.f006));
		list.add(new LocalFaceInfo(null,"[/qiao]",R.drawable.f007));
		list.add(new LocalFaceInfo(null,"[:(]",R.drawable.f003));
		list.add(new LocalFaceInfo(null,"[8o|]",R.drawable.f009));
		list.add(new LocalFaceInfo(null,"[:$]",R.drawable.f010));
		list.add(new LocalFaceInfo(null,"[/love]",R.drawable.f011));
		list.add(new LocalFaceInfo(null,"[/se]",R.drawable.f012));
		list.add(new LocalFaceInfo(null,"[/$]",R.drawable.f013));
		list.add(new LocalFaceInfo(null,"[/:>]",R.drawable.f014));
		list.add(new LocalFaceInfo(null,"[|-)]",R.drawable.f015));
		list.add(new LocalFaceInfo(null,"[/ms]",R.drawable.f016));
		list.add(new LocalFaceInfo(null,"[/lh]",R.drawable.f017));
		list.add(new LocalFaceInfo(null,"[/nm]",R.drawable.f018));
		// Drawable f002 sits here at index 18, between f018 and f020, so the numbering in this
		// block jumps around. Find entries by their code rather than assuming the index equals the
		// drawable number minus one.
		list.add(new LocalFaceInfo(null,"[({)]",R.drawable.f002));
		list.add(new LocalFaceInfo(null,"[/qq]",R.drawable.f020));
		list.add(new LocalFaceInfo(null,"[:'(]",R.drawable.f021));
		list.add(new LocalFaceInfo(null,"[+o(]",R.drawable.f022));
		list.add(new LocalFaceInfo(null,"[:@]",R.drawable.f023));
		list.add(new LocalFaceInfo(null,"[:|]",R.drawable.f024));
		list.add(new LocalFaceInfo(null,"[/sj]",R.drawable.f025));
		list.add(new LocalFaceInfo(null,"[*-)]",R.drawable.f026));
		list.add(new LocalFaceInfo(null,  "[/ty]", R.drawable.f027));
		list.add(new LocalFaceInfo(null,  "[/tuu]", R.drawable.f028));
		list.add(new LocalFaceInfo(null,  "[(H)]", R.drawable.f001));
		list.add(new LocalFaceInfo(null,   "[/xu]", R.drawable.f030));
		list.add(new LocalFaceInfo(null,   "[/?]", R.drawable.f031));
		list.add(new LocalFaceInfo(null,   "[/yun]", R.drawable.f032));
		list.add(new LocalFaceInfo(null,   "[/88]", R.drawable.f033));
		list.add(new LocalFaceInfo(null,   "[/shuai]", R.drawable.f034));
		list.add(new LocalFaceInfo(null,   "[/zhem]", R.drawable.f035));
		list.add(new LocalFaceInfo(null,   "[/zc]", R.drawable.f036));
		list.add(new LocalFaceInfo(null,   "[:p]", R.drawable.f037));
		list.add(new LocalFaceInfo(null,   "[;)]", R.drawable.f038));
		list.add(new LocalFaceInfo(null,   "[/fd]", R.drawable.f039));
		list.add(new LocalFaceInfo(null,   "[/sd]", R.drawable.f040));
		list.add(new LocalFaceInfo(null,   "[/bs]", R.drawable.f041));
		// These three lines run f044, f043 and f042 in reverse, so indexes 41 to 43 hold those
		// drawables backwards relative to their numbers.
		list.add(new LocalFaceInfo(null,   "[/qiang]", R.drawable.f044));
		list.add(new LocalFaceInfo(null,   "[/ws]", R.drawable.f043));
		list.add(new LocalFaceInfo(null,   "[/shl]", R.drawable.f042));
		list.add(new LocalFaceInfo(null,   "[/boy]", R.drawable.f045));
		list.add(new LocalFaceInfo(null,   "[/girl]", R.drawable.f046));
		list.add(new LocalFaceInfo(null,   "[/jc]", R.drawable.f047));
		list.add(new LocalFaceInfo(null,   "[/gb]", R.drawable.f048));
		list.add(new LocalFaceInfo(null,   "[(#)]", R.drawable.f049));
		list.add(new LocalFaceInfo(null,   "[(u)]", R.drawable.f050));
		list.add(new LocalFaceInfo(null,   "[(w)]", R.drawable.f051));
		list.add(new LocalFaceInfo(null,   "[(S)]", R.drawable.f052));
		list.add(new LocalFaceInfo(null,   "[/zq]", R.drawable.f053));
		list.add(new LocalFaceInfo(null,   "[/cf]", R.drawable.f054));
		list.add(new LocalFaceInfo(null,   "[/dg]", R.drawable.f055));
		list.add(new LocalFaceInfo(null,   "[(L)]", R.drawable.f056));
		list.add(new LocalFaceInfo(null,   "[/lq]", R.drawable.f057));
		list.add(new LocalFaceInfo(null,   "[(F)]", R.drawable.f058));
		list.add(new LocalFaceInfo(null,   "[/lw]", R.drawable.f059));
		list.add(new LocalFaceInfo(null,   "[/mail]", R.drawable.f060));
	    list.add(new LocalFaceInfo(null,   "[(K)]", R.drawable.f061));
	    list.add(new LocalFaceInfo(null,   "[/pg]", R.drawable.f062));
	    list.add(new LocalFaceInfo(null,   "[/xg]", R.drawable.f063));
	    list.add(new LocalFaceInfo(null,   "[/kf]", R.drawable.f064));
	    list.add(new LocalFaceInfo(null,   "[/@@]", R.drawable.f065));
	    list.add(new LocalFaceInfo(null,   "[/xc]", R.drawable.f066));
	    list.add(new LocalFaceInfo(null,   "[(@)]", R.drawable.f067));
	    list.add(new LocalFaceInfo(null,   "[(&)]", R.drawable.f068));
	    list.add(new LocalFaceInfo(null,   "[/zt]", R.drawable.f069));
	    list.add(new LocalFaceInfo(null,   "[/bb]", R.drawable.f070));
	    list.add(new LocalFaceInfo(null,   "[/hl]", R.drawable.f071));
	    list.add(new LocalFaceInfo(null,   "[/%@]", R.drawable.f072));
	    list.add(new LocalFaceInfo(null,   "[(*)]", R.drawable.f073));
	    list.add(new LocalFaceInfo(null,   "[/xy]", R.drawable.f074));
	    list.add(new LocalFaceInfo(null,   "[/ys]", R.drawable.f075));
	    list.add(new LocalFaceInfo(null,   "[/ds]", R.drawable.f076));
	    list.add(new LocalFaceInfo(null,   "[/dh]", R.drawable.f077));
	    list.add(new LocalFaceInfo(null,   "[/dy]", R.drawable.f078));
	    list.add(new LocalFaceInfo(null,   "[/yy]", R.drawable.f079));
	    list.add(new LocalFaceInfo(null,   "[/dp]", R.drawable.f080));
	    // This is the last entry, at index 80. From index 44 onward, each drawable number is the
	    // index plus one.
	    list.add(new LocalFaceInfo(null,   "[(O)]", R.drawable.f081));
		  
	}
}
