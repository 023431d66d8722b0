/*
 * Periodically refreshes a login tgt with the servers listed in Nas.getTgt(), holding the latest
 * value in a single shared instance. regularUpdate() starts a Timer whose task tries each listed
 * host in order until one accepts the current tgt and returns a new one. Until a refresh succeeds,
 * or after stop(), getUcTGT() falls back to the ticket held by Sso.
 */
package cn.com.galvevio.uc.ext;

import cn.com.galvevio.uc.UcRetCode;
import cn.com.galvevio.uc.util.UiUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时更新服务器的验证tgt信息
 *
 */
public class TgtUpdate {
	/* Json数组示例
	 * retcode      0 : Ok, other: error
	 * tgt      String
	 */

	private static TgtUpdate tgtUpdate = null;
	private String url;
	private String ucTGT;
	private String className = null;

	private Timer timer;
	/**
	 * The first run comes after 10 minutes (600,000 ms), then every 59 minutes (3,540,000 ms).
	 */
	private int wait = 10*60*1000;
	private int len = 59*60*1000;

	private TgtUpdate(){
		this.className = getClass().getSimpleName();
	}

	public static TgtUpdate getInstance(){
		if(tgtUpdate == null){
			synchronized (TgtUpdate.class) {
				if(tgtUpdate == null){
					tgtUpdate = new TgtUpdate();
				}
			}
		}
		return tgtUpdate;
	}

	public void stop(){
		if(this.timer != null){
			this.timer.cancel();
		}
		// Clearing ucTGT makes getUcTGT() return the Sso ticket again.
		this.ucTGT = null;
	}


	public void regularUpdate(){
		// Cancels any earlier timer first, so only one schedule runs.
		stop();

		this.timer = new Timer();
		this.timer.scheduleAtFixedRate(new TimerTask(){
			public void run() {
				update();
			}
		}, this.wait, this.len);
	}

	private void update(){
		// Passing the current array makes Nas.update() skip fetching when the array is already
		// loaded; it fetches only while the array is still null.
		if(Nas.update(Nas.getTgt()) == UcRetCode.Success){
			for(int i=0;i<Nas.getTgt().length();i++){
				try {
					url = getUrl(Nas.getTgt().getString(i));
					// Sends the value from the last successful refresh or, before any has
					// succeeded, the Sso ticket.
					ucTGT = getUcTGT();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int reVal = requestUpdate(url,ucTGT);
				if(reVal == UcRetCode.Success){//成功后，退出
					return;
				}
			}
		}

	}

	/**
	 * 取更新的服务器请求地址
	 * @param nasUrl String 从NAS获取
	 * @return String
	 */
	private String getUrl(String nasUrl) {
		return "http://"+nasUrl+"/sso/update";
	}

	/**
	 * 取TGT，未更新时使用Sso的ticket
	 * @return String
	 */
	public String getUcTGT(){
		if(ucTGT == null){
			return Sso.getInstance().getTicket();
		}
		return ucTGT;
	}

	/**
	 * 提交服务器请求TGT更新
	 * @param url String
	 * @param ucTGT String
	 * @return UcRetCode
	 */
	private int requestUpdate(final String url,final String ucTGT){
		int reVal = UcRetCode.Failed;

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url+"?tgt="+ucTGT);
		try {
			UiUtils.log(this.className, "Before update tgt");
			HttpResponse httpResponse = httpClient.execute(httpGet);
			UiUtils.log(this.className, "Response code ="+httpResponse.getStatusLine().getStatusCode());
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{
				String json = EntityUtils.toString(httpResponse.getEntity());
				UiUtils.log(this.className, "TGT-Json length="+json.length());
				Result result = new Result(json);
				// On "0" the returned tgt replaces the stored one. If the reply lacks tgt, Result
				// leaves it null, and later calls fall back to the Sso ticket.
				if("0".equals(result.retcode)){
					this.ucTGT = result.tgt;
					reVal = UcRetCode.Success;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached on every path, since the exceptions above are caught, so the connections are
		// always released.
		httpClient.getConnectionManager().shutdown();
		return reVal;
	}






	/**
	 * Json解析
	 *
	 */
	public class Result{
		public String retcode;
		public String tgt;

		public Result(String Json){
			try {
				JSONObject jsonObj = new JSONObject(Json);
				this.retcode = jsonObj.getString("retcode");
				this.tgt = jsonObj.getString("tgt");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
