/*
 * Row type for the recent list: getType tells header rows from contact rows, and getTitle names a
 * header's date group.
 */
package cn.com.galvevio.uc.ui.recent;

public interface SpecItem {
 //区分消息中的分隔项跟内容项。
  public static enum LabelType{
    lable,content
  }; 
  //分隔项有四种，今天，昨天，前天，之前
  public static enum DateType{
    today,yesterday,beforYes,zhiqian
  };
  public LabelType getType();
  public DateType getTitle();
  
  //add for recent Message
  public String getTime();
  
}
