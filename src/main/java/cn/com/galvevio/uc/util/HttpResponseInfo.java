/*
 * Holds an HTTP status code and the response body text; UcUpdate reads both through the getters,
 * though the fields are also public.
 */
package cn.com.galvevio.uc.util;

public class HttpResponseInfo {
	public int statusCode;
	public String json;

	public HttpResponseInfo(){
		
	}
	
	public HttpResponseInfo(int statusCode, String json){
		this.statusCode = statusCode;
		this.json = json;
	}
	
	public void setStatusCode(int code){
		statusCode = code;
	}
	
	public int getStatusCode(){
		return statusCode;
	}
	
	public void setJson(String json){
		this.json = json;
	}
	
	public String getJson(){
		return json;
	}
}
