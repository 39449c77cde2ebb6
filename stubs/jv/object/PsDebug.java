/* Stand-in for the core library's (jv.*) debug output; written from jvx's callers. */
package jv.object;

/** Warnings, errors and messages, printed on the console. */
public final class PsDebug {
	private static boolean m_bMessage = true;

	private PsDebug() {}

	/** Class of the code that gave the last warning or error. */
	static String m_caller;

	private static String where() {
		StackTraceElement[] st = new Throwable().getStackTrace();
		m_caller = st.length > 2 ? st[2].getClassName() : null;
		return st.length > 2 ? st[2].getClassName() + "." + st[2].getMethodName() + ": " : "";
	}
	public static void warning(String text) {
		System.err.println("Warning: " + where() + text);
	}
	public static void warning(String text, Object source) {
		System.err.println("Warning: " + where() + text);
	}
	public static void warning(Exception e, String text) {
		System.err.println("Warning: " + where() + text + " (" + e + ")");
	}
	public static void error(String text) {
		System.err.println("Error: " + where() + text);
	}
	public static void error(String text, Object source) {
		System.err.println("Error: " + where() + text);
	}
	public static void message(String text) {
		if (m_bMessage)
			System.out.println(text);
	}
	public static void message(String text, boolean bShow) {
		if (bShow)
			message(text);
	}
	public static void outOfMemory(OutOfMemoryError e) {
		System.err.println("Error: out of memory (" + e + ")");
	}
	public static boolean isMessage() {
		return m_bMessage;
	}
	public static void setMessage(boolean flag) {
		m_bMessage = flag;
	}
}
