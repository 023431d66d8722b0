/*
 * Maps a connection or login error message to a UcRetCode by substring search; the first matching
 * phrase wins and anything unrecognised gives Failed.
 */
package cn.com.galvevio.uc.util;

import cn.com.galvevio.uc.UcRetCode;

public class UcErrorMsg
{
	public static final String No_response_from_server = "No response from server";
	public static final String Already_logged_in_to_server = "Already logged in to server";
	public static final String not_authorized = "not-authorized";
	public static final String conflict = "conflict";
	public static final String bad_request = "bad-request";
	public static final String stream_error = "stream:error";
	public static final String SASL_authentication_failed = "SASL authentication failed";
	
	public static int getRetFromErrorMsg(String errorMessage)
	{
		int ret = UcRetCode.Failed;
		
		// errorMessage must not be null. Order matters: "SASL authentication failed:
		// not-authorized" matches not_authorized first and gives UserNameOrPasswordError.
		if(errorMessage.contains(not_authorized))
		{
			ret = UcRetCode.UserNameOrPasswordError;
		}else if(errorMessage.contains(SASL_authentication_failed)){
			ret = UcRetCode.UserNameOrPasswordError;
		}else if(errorMessage.contains(No_response_from_server)){
			ret = UcRetCode.NetError;
		}else if(errorMessage.contains(Already_logged_in_to_server)){
			ret = UcRetCode.AreadyLoginService;
		}
		
		return ret;
	}
}
