/*
 * Loads a keyword list that decides whether a message may be sent. init() either parses a cached
 * file or, when the file is missing or over a week old, downloads it on a background thread. The
 * parsed lists go into a static map shared by all instances. The file is Base64 text wrapping a
 * JSON object whose numbered keys map to word arrays. canSend() reads the map without locking, and
 * until loading finishes, or after clear(), it allows every word.
 */
package cn.com.galvevio.uc.ext;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.galvevio.uc.util.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 敏感词验证
 *
 */
public class SensitiveWords {

	private String url_SensitiveWords = "http://im.example/fetch_keyword.php?action=phone_keyword_download";
	/**
	 * Keys are the numeric category strings that parseJsonOfSensitiveWords keeps; null means
	 * nothing is loaded.
	 */
	private static Map<String,List<String>> sensitiveWordsMap = null;
	private String filePath = null;
	private String fileName = "keyword";

	/**
	 * 是否能够发送
	 * @param word String
	 * @param isGroupMsg boolean
	 * @return boolean
	 */
	public static boolean canSend(String word,boolean isGroupMsg){
		// A word is blocked only when it exactly matches a list entry, not when it merely contains
		// one.
		if(word == null || sensitiveWordsMap == null){
			return true;
		}

		List<String> stringList = sensitiveWordsMap.get("1");
		if(stringList != null && stringList.contains(word)){
			return false;
		}

		stringList = sensitiveWordsMap.get("5");
		if(stringList != null && stringList.contains(word)){
			return false;
		}

		// Category 4 is checked only for group messages; categories 1 and 5 apply to every
		// message.
		if(isGroupMsg){
			stringList = sensitiveWordsMap.get("4");
			if(stringList != null && stringList.contains(word)){
				return false;
			}
		}

		return true;
	}

	/**
	 * 初始化
	 * @param context Context
	 */
	public void init(Context context){
		// Skipped when a map is already loaded, so a second init() does not reload.
		if(sensitiveWordsMap == null){
			File file = new File(getSwFilePath(context));
			if(file.exists()){
				if(isNeedDownLoad(context)){
					startDownLoadThread(context);
				}else{
					parseFromFile(getSwFilePath(context));
				}
			}else{
				startDownLoadThread(context);
			}
		}
	}

	/**
	 * 清除敏感词集合
	 */
	public static void clear(){
		sensitiveWordsMap = null;
	}

	/**
	 * 取敏感词文件路径
	 * @param context Context
	 * @return String
	 */
	private String getSwFilePath(Context context){
		if(filePath == null){
			filePath = context.getFilesDir().getPath() + File.separator + fileName;
		}
		return filePath;
	}

	/**
	 * 重新下载
	 * @param context Context
	 * @return boolean
	 */
	private boolean isNeedDownLoad(Context context){
		SharedPreferences settings = context.getSharedPreferences("SensitiveWords", Context.MODE_PRIVATE);
		long haveMill = settings.getLong("Time", 0);
		long nowMill = System.currentTimeMillis();
		// 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int. A missing Time key reads
		// as 0, so an existing file with no saved time is always downloaded again.
		if( (nowMill-haveMill) < (1000*60*60*24*7) ){//一周
			return false;
		}
		return true;
	}

	/**
	 * 开启下载线程
	 * @param context Context
	 */
	private void startDownLoadThread(final Context context){
		new Thread(new Runnable() {
			public void run() {
				downLoad(context);
			}
		}).start();
	}

	/**
	 * 下载敏感词文件
	 * @param context Context
	 */
	private void downLoad(Context context){
		boolean reVal = FileUtils.downloadFile(url_SensitiveWords, getSwFilePath(context));
		if(reVal){
			SharedPreferences settings = context.getSharedPreferences("SensitiveWords", Context.MODE_PRIVATE);
			// The timestamp is saved only after a successful download, so a failed download is
			// retried on the next init().
			settings.edit().putLong("Time", System.currentTimeMillis()).commit();
			parseFromFile(getSwFilePath(context));
		}
	}

	/**
	 * 读文件内容
	 * @param filename String
	 */
	private void parseFromFile(String filename){
		byte[] data = Base64.decodeFromFile(filename);
		try {
			String stringData = new String(data,"UTF-8");
			parseJsonOfSensitiveWords(stringData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Json解析
	 * @param stringData String
	 */
	private void parseJsonOfSensitiveWords(String stringData){
		if(stringData == null){
			return;
		}

		try {
			JSONObject JsonSw = new JSONObject(stringData);
			// The map is replaced before the arrays are read, so a JSONException partway through
			// leaves a partly filled map in use.
			sensitiveWordsMap = new HashMap<String, List<String>>();
			// Reads keys 1 and 4 to 9, skipping 2 and 3. From key 5 on, the first absent key ends
			// the scan: with keys 1, 4, 5 and 7 present, the missing key 6 stops the loop and key
			// 7 is never read.
			for(int i=1;i<10;i++){
				if(i == 2|| i==3){
					continue;
				}
				JSONArray jsa = JsonSw.optJSONArray(""+i);
				if(jsa != null){
					List<String> rsa_list = new ArrayList<String>();
					for(int j=0;j<jsa.length();j++){
						rsa_list.add(jsa.getString(j));
					}
					if(rsa_list.size() > 0){
						sensitiveWordsMap.put(""+i, rsa_list);
					}
				}else{
					if(i>=5){
						break;
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
