/*
 * Builds log lines from a level tag, a chosen stack frame's file, method and line, and the
 * message, then writes them through android.util.Log. A message passes only when its level is at
 * most logLevel, 3 by default. It also provides hex conversion of byte ranges.
 */
package GeneralFunction;

import android.util.Log;

public class Logger {

	/*Debug Levels*/
	public static int logLevel = 3;

	static LogLevel levels[] = {
		new LogLevel("[ERROR]",0),
		new LogLevel("[WARN]",1),
		new LogLevel("[INFO]",2),
		new LogLevel("[DBG]",3),
		new LogLevel("[MISC]",4),
		new LogLevel(null,5)
	};

	/*
	 * Returns the caller's method name and line number.
	 */
	public static String getCallerInfo() {
		// Index 1 of a new Throwable's stack is the method that called getCallerInfo.
		return "[" + new Throwable().getStackTrace()[1].getMethodName()+ ","
					+ new Throwable().getStackTrace()[1].getLineNumber()+ "]";
	}

	public static void log(String tag, String message,int level, int depth) {
		if(level <= logLevel) {
			// Levels above warning are logged as warnings.
			if(level>1) level=1;
			
			StringBuilder sb = new StringBuilder();
			
			// depth indexes this thread's stack; the three-argument overload uses 5, and a depth
			// past the end throws ArrayIndexOutOfBoundsException.
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			sb
				.append(levels[level].getName())
				.append("[")
				.append(ste[depth].getFileName())
				.append(" , ")
				.append(ste[depth].getMethodName())
				.append(" , ")
				.append(ste[depth].getLineNumber())
				.append("] ::: " )
				.append(message);

			//level=0==Error
			//level=1==Warning
			//level=2==Info
			//level=3==Debug
			//level=4==VErbose
			switch(level){
			case 0:
				Log.e(tag, sb.toString());
				break;
			case 1:
				Log.w(tag, sb.toString());
				break;
			case 2:
				Log.i(tag, sb.toString());
				break;
			case 3:
				Log.d(tag, sb.toString());
				break;
			case 4:
				Log.v(tag, sb.toString());
				break;
			}

		}
	}

	public static void log(String tag, String message,int level) {
		log(tag, message,level,5);
	}
	

	public static String toHex(byte b[], int start, int end) {
		String hex = "";
		for (int id = start; id < end; id++) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps two with a
			// leading zero: 0x0A gives 266, then "10a", then "0a". end is exclusive.
			hex += Integer.toString((b[id] & 0xff) + 0x100, 16).substring(1);
		}
		return hex;
	}

	public static byte[] fromHex(String txt) {
		byte[] ret;
		// Integer division drops a trailing odd character; a pair such as "ff" parses to 255 and
		// the cast stores -1.
		ret = new byte[txt.length() / 2];

		for (int x=0; x<ret.length;x++) {
			ret[x] = (byte)Integer.parseInt(txt.substring((x*2),(x*2)+2),16);
		}
		return ret;
	}

	/*
	 * class LogLevel{Member vars , constructor, getter for the name}
	 */
	private static class LogLevel{
		public String name;
		public int level;
		/*constructor*/
		public LogLevel(String name, int level)
		{
			this.name= name;
			this.level= level;
		}

		/*getters*/
		public String getName()
		{
			return name;
		}

	}
	


}
