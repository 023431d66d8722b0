/*
 * Holds one piece of a message, either text or a picture, with type telling which field is filled.
 */
package cn.com.galvevio.uc.client;

public class TextAndImageInfo {

	private Type type=null;
	private String text=null;
	private PicInfo picInfo=null;
	
	/**
	 * Sets type to image and leaves text null; the text constructor does the reverse. The setters
	 * do not keep type in step with the field that is filled.
	 */
	public TextAndImageInfo(PicInfo pi)
	{
		type=Type.image;
		this.picInfo=pi;
	}
	
	public TextAndImageInfo(String text)
	{
		type=Type.text;
		this.text=text;
	}
	
	public void setType(Type type)
	{
		this.type=type;
	}
	
	public Type getType()
	{
		return type;
	}
	
	public void setText(String text)
	{
		this.text=text;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setPicInfo(PicInfo pi)
	{
		this.picInfo=pi;
	}
	
	public PicInfo getPicInfo()
	{
		return picInfo;
	}
	
	public enum Type
	{
		text,image
	}
	
}
