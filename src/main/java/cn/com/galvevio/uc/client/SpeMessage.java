/*
 * Label row for the recent-contacts list, carrying a date title and a label type.
 */
package cn.com.galvevio.uc.client;

import cn.com.galvevio.uc.ui.recent.SpecItem;

/**
 * 接口类SpecItem实现 <br/>
 * 辅助最近列表显示以及位置<br/>
 *
 */
public class SpeMessage implements SpecItem {

	// 区分是在今天、昨天、习惯
	private DateType title;
	// 类型判断
	private LabelType lableType;

	public SpeMessage(DateType title, LabelType lableType) {
		super();
		this.lableType = lableType;
		this.title = title;
	}

	@Override
	public DateType getTitle() {
		return title;
	}

	@Override
	public String getTime() {
		// Label rows give no time text.
		return "";
	}

	@Override
	public LabelType getType() {
		// Always returns LabelType.lable, whatever lableType holds; read the stored value through
		// getLableType.
		return LabelType.lable;
	}

	public LabelType getLableType() {
		return lableType;
	}

	public void setLableType(LabelType lableType) {
		this.lableType = lableType;
	}

	public void setTitle(DateType title) {
		this.title = title;
	}

}
