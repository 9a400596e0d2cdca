/*
 * Formats a log line with a level label and the caller's file, method and line, then writes it
 * through Android's Log, and also offers a hex dump helper. The static logLevel gates which levels
 * get through. The static levels table maps each level code to its label. log calls print with a
 * fixed stack depth.
 */
package app;

import android.util.Log;

/**
 * 日志输出类
 */
public class Logger {
	/**
	 * Messages whose level number is greater than this are dropped, so 3 lets levels 0 to 3
	 * through.
	 */
	public static int logLevel = 3;
	static LogLevel[] levels;

	/**
	 * 内部类表示日志类型
	 */
	private static class LogLevel {
		public String label;
		public int code;

		public LogLevel(String label, int code) {
			this.label = label;
			this.code = code;
		}

		public String getLabel() {
			return this.label;
		}
	}

	static {
		// Index i holds code i, so levels[loglevel] lines up only for codes 0 to 5, and the entry
		// for 5 has a null label.
		levels = new LogLevel[] { new LogLevel("[ERROR]", 0),
				new LogLevel("[WARN]", 1), new LogLevel("[INFO]", 2),
				new LogLevel("[DBG]", 3), new LogLevel("[MISC]", 4),
				new LogLevel(null, 5) };
	}

	/**
	 * 打印日志
	 *
	 * @param TAG
	 *            日志Tag.TAG
	 * @param msg
	 *            日志信息
	 * @param loglevel
	 *            日志等级
	 * @param depth
	 *            调用栈中取文件名、方法名和行号的位置
	 */
	public static void print(String TAG, String msg, int loglevel, int depth) {
		if (loglevel > logLevel)
			return;

		// Any level that passes the gate is clamped to 1, so output goes through Log.e or Log.w
		// only; for example, level 3 with logLevel 3 prints as a warning labeled [WARN].
		if (loglevel > 1)
			loglevel = 1;		// 只按 Error 或 Warn 输出
		
			StringBuilder builder = new StringBuilder();
			// 打印行数
			StackTraceElement[] callStack = Thread.currentThread()
					.getStackTrace();
			// depth indexes the array from getStackTrace, so it must be below its length; a line
			// reads like [WARN][File.java , method , 42] ::: msg.
			builder.append(levels[loglevel].getLabel()).append("[")
					.append(callStack[depth].getFileName()).append(" , ")
					.append(callStack[depth].getMethodName()).append(" , ")
					.append(callStack[depth].getLineNumber()).append("]")
					.append(" ::: ").append(msg);

			switch (loglevel) {
			case 0:
				Log.e(TAG, builder.toString());
				break;
			case 1:
				Log.w(TAG, builder.toString());
				break;
			case 2:
				Log.i(TAG, builder.toString());
				break;
			case 3:
				Log.d(TAG, builder.toString());
				break;
			case 4:
				Log.v(TAG, builder.toString());
				break;
			default:
				break;
			}
	}

	public static void log(String TAG, String msg, int loglevel)
	{
		// The depth is fixed at 5, so the reported frame is always the same number of frames up
		// from the getStackTrace call, whatever calls log.
		print(TAG, msg, loglevel, 5);
	}

	/**
	 * Dumps indexes start (inclusive) to end (exclusive) as two hex digits plus a space; adding
	 * 0x100 and dropping the first char pads, e.g. 0x0a gives "10a" then "0a". CRLF follows each
	 * index where i % 16 == 15, counted from buffer position 0, not from start.
	 */
	public static String toHexString(byte[] bts, int start, int end) {
		String dat = "";
		int i;
		for (i = start; i < end; i++) {
			dat += Integer.toString((bts[i] & 0xff) + 0x100, 16).substring(1) + " ";
			if (i % 16 == 15)
				dat += "\r\n";
		}

		return dat;
	}

}
