/*
 * Carries a result code and a reason text for one UC call. The -1 default never survives, because
 * the only constructor sets both fields.
 */
package cn.com.galvevio.uc;

/**
 * UC业务调用返回的结果
 *
 */
public class UcReturnInfo {

	private int retcode = -1;
	
	private String reason = null;
	
	public UcReturnInfo(int retCode,String reason){
		this.retcode = retCode;
		this.reason = reason;
	}
	
	public void setRetcode(int retcode) {
		this.retcode = retcode;
	}
	public int getRetcode() {
		return retcode;
	}
	
	public void setReason(String reason) {
		this.reason = reason;
	}
	public String getReason() {
		return reason;
	}
}
