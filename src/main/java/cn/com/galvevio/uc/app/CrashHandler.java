/*
 * Records every uncaught exception in a crash file through FileUtils, tagged with the thread name
 * and the logout flag. It then usually passes the exception on to whichever default handler was
 * installed before init. The one shared instance comes from getInstance, and init must run for the
 * JVM to route crashes here. setIsLogoutStatus decides whether a background thread's crash goes on
 * to the previous handler.
 */
package cn.com.galvevio.uc.app;

import android.os.Looper;

import cn.com.galvevio.uc.util.FileUtils;
import cn.com.galvevio.uc.util.UiUtils;

/**
 * 程序未捕获异常的处理：保存崩溃信息到文件，再交给系统原来的处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler crashHandler = null;

	private Thread.UncaughtExceptionHandler defaultHandler = null;

	// 用户已退出或切换帐号
	private boolean isLogoutStatus = false;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (crashHandler == null) {
			crashHandler = new CrashHandler();
		}
		return crashHandler;
	}

	/**
	 * Becomes the default handler, keeping the previous one. A second call changes nothing.
	 */
	public void init() {
		// Without this check, a second init would store this handler as its own previous one, and
		// uncaughtException would then call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void setIsLogoutStatus(boolean isLogoutStatus) {
		this.isLogoutStatus = isLogoutStatus;
	}

	/**
	 * The crash is always saved. After a logout, a background thread's crash (one torn down with
	 * the connection) ends there; any other goes on to the previous handler.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String fileName = FileUtils.saveCrashFile("thread=" + thread.getName() + " logout=" + isLogoutStatus, ex);
		UiUtils.log(CrashHandler.class.getSimpleName(), "crash saved: " + fileName);
		if (isLogoutStatus && thread != Looper.getMainLooper().getThread()) {
			return;
		}
		// With no earlier handler, the crash is only saved and logged, and nothing else runs.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
