/*
 * Holds one moment as text: the day as yyyy-MM-dd, the time as HH:mm:ss, the compact day as
 * yyyyMMdd, and the epoch milliseconds as a decimal string. Every constructor goes through init,
 * which uses the current time when it gets null. A setter replaces only its own field and leaves
 * the others as they were.
 */
package cn.com.galvevio.uc.db;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateInfo {
	/**
	 * Shared by every instance and by the static getTime.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	private String day = null ;
	private String time = null ;
	private String stamp = null;
	private String yyyymmdd = null;


	public DateInfo()
	{
		init(null);
	}
	public DateInfo(String stamp) {
		if (stamp == null) {
			init(null);
		} else {
			// stamp must be decimal epoch milliseconds; any other text makes Long.parseLong throw
			// NumberFormatException.
			Date date = new Date(Long.parseLong(stamp));
			init(date);
		}
	}

	public DateInfo(Date dt) {
		init(dt);
	}

	private void init(Date dt) {
		if (dt == null)
			dt = new Date();
		String dateString = df.format(dt);
		// Characters 0 to 9 are yyyy-MM-dd and index 10 is the space, so the time starts at index
		// 11 and reads HH:mm:ss.
		day = dateString.substring(0, 10);
		time = dateString.substring(11);
		stamp = dt.getTime() + "";
		dateString = df1.format(dt);
		yyyymmdd = dateString.substring(0, 8);
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getDay() {

		return day;
	}
	
	public String getYYYYMMDD()
	{
		return yyyymmdd;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}
	
	public static String getTime(String stamp)
	{
		Date date = null;
		if (stamp == null) {
			date = new Date();
		} else {
			date = new Date(Long.parseLong(stamp));
		}
		String s = df.format(date);
		return s.substring(11);
	}

	public String getStamp() {
		return stamp;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}
}
