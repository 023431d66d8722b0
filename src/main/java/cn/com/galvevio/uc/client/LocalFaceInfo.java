/*
 * Holds one face entry: an optional tip, the text code, and the drawable resource ID shown for it.
 * All three can be changed after construction.
 */
package cn.com.galvevio.uc.client;

/**
 * 本地表情
 *
 */
public class LocalFaceInfo {
	
	private String tip=null;
	private String value=null;
	private int drawId;
	
	public LocalFaceInfo(String tip,String value,int drawableId)
	{
		this.tip=tip;
		this.value=value;
		this.drawId=drawableId;
	}
	
	public void setTip(String tip)
	{
		this.tip=tip;
	}
	
	public String getTip()
	{
		return this.tip;
	}

	public void setValue(String value)
	{
		this.value=value;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public void setDrawId(int id)
	{
		this.drawId=id;
	}
	
	public int getDrawId()
	{
		return drawId;
	}
}
