/*
 * Our replacement of the maker's patched Smack class org.jivesoftware.smack.XMPPException (the
 * patched Smack can't be had), written from the app's and Smack 3.2.1's calls; not Smack's code.
 * getMessage() of a stream error names it, e.g. "stream:error (conflict)", so that UcClient's
 * connection listener can tell a login elsewhere from a network error.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;

public class XMPPException extends Exception {

	private StreamError streamError = null;
	private XMPPError error = null;

	public XMPPException() {
		super();
	}

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(Throwable wrappedThrowable) {
		// Exception(Throwable) makes the cause's toString() the message, so getMessage() gives
		// that text. Smack 3.2.1 keeps the throwable in a separate field and leaves the message
		// null.
		super(wrappedThrowable);
	}

	public XMPPException(StreamError streamError) {
		super();
		this.streamError = streamError;
	}

	public XMPPException(XMPPError error) {
		super();
		this.error = error;
	}

	public XMPPException(String message, Throwable wrappedThrowable) {
		super(message, wrappedThrowable);
	}

	public XMPPException(String message, XMPPError error, Throwable wrappedThrowable) {
		super(message, wrappedThrowable);
		this.error = error;
	}

	public XMPPException(String message, XMPPError error) {
		super(message);
		this.error = error;
	}

	public XMPPError getXMPPError() {
		return error;
	}

	public StreamError getStreamError() {
		return streamError;
	}

	// 流错误时为 "stream:error (conflict)" 之类
	public String getMessage() {
		String msg = super.getMessage();
		if (msg == null && streamError != null) {
			msg = streamError.toString();
		}
		if (msg == null && error != null) {
			msg = error.toString();
		}
		return msg;
	}
}
