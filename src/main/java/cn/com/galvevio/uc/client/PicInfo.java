/*
 * Holds one picture or emoticon found in a message: its kind, its span in the text and its value.
 * The string-taking setters parse the span numbers.
 */
package cn.com.galvevio.uc.client;

/**
 * 消息中的图片或表情
 *
 */
public class PicInfo {

	/**
	 * "1" 本地表情, "2" 图片文件名, "3" 表情URL
	 */
	private String type=null;
	/**
	 * start and end count in the units UcPacketManager.getRealIndex counts (1 for a one-byte
	 * character, 2 otherwise); end is exclusive.
	 */
	private int start=0;
	private int end=0;
	private String value=null;
	
	public PicInfo()
	{
	}
	
	public PicInfo(String type,String start,String end,String value)
	{
		setType(type);
		setStart(start);
		setEnd(end);
		setValue(value);
	}
	
	public void setType(String type)
	{
		this.type=type;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setStart(String start)
	{
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, so the
		// four-argument constructor fails as a whole when a span is bad.
		this.start=Integer.parseInt(start);
	}
	
	public int getStart()
	{
		return start;
	}
	
	public void setEnd(String end)
	{
		this.end=Integer.parseInt(end);
	}
	
	public int getEnd()
	{
		return end;
	}
	
	public void setValue(String value)
	{
		this.value=value;
	}
	
	public String getValue()
	{
		return value;
	}
}
