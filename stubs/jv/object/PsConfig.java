/* Stand-in for the core library's (jv.*) configuration: texts of the registered module resources, the frame and viewer of the application; written from jvx's callers. */
package jv.object;

import java.awt.Font;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

/** Global configuration of the running program. */
public final class PsConfig {
	private static final Map<String, String> m_messages = new HashMap<>();
	private static Frame m_frame;
	private static PsViewerIf m_viewer;

	/** Texts of the core library that jvx asks for, pairs of id and text written from their callers. */
	private static final String[] CORE = {
		"15030", "Domain",
		"15044", "Function",
		"21048", "Orientation",
		"21050", "Mark",
		"21051", "Fix",
		"21052", "Generate",
		"21053", "Tools",
		"21054", "Texture",
		"21110", "Modeling",
		"21203", "Boundary",
		"24015", "Preview of the display as it is stored in the file.",
		"24032", "Element based",
		"24036", "Vertex based",
		"24106", "New fields are",
		"24140", "Close",
	};
	static {
		addResource(new PsResource() {
			public String[] getMessages() { return CORE; }
		});
	}

	private PsConfig() {}

	/** Register the texts of a module resource. */
	public static void addResource(PsResource resource) {
		String[] msg = resource.getMessages();
		for (int i = 0; i + 1 < msg.length && !"???".equals(msg[i]); i += 2)
			m_messages.put(msg[i], msg[i + 1]);
	}
	/** Text of a registered resource for the id, else the id as text. */
	public static String getMessage(int id) {
		String text = m_messages.get(String.valueOf(id));
		return text != null ? text : String.valueOf(id);
	}
	/** Text given by the caller. */
	public static String getMessage(boolean bText, int id, String text) {
		return text;
	}

	/** Version of the program. */
	public static String getVersion() { return "1.0"; }
	/** Copyright, homepage and authors are not known to this stand-in. */
	public static String getCopyright() { return ""; }
	public static String getHomepage() { return ""; }
	public static String getAuthors() { return ""; }

	public static String getProgramAndVersion() { return "jvx " + getVersion(); }
	/** The optional archives 1 (image encoding) and 3 (zip compression) come with the Java platform. */
	public static boolean hasArchive(int archive) { return archive == 1 || archive == 3; }
	/** The program runs as an application, not in a browser. */
	public static boolean isApplication() { return true; }
	/** Folder of the program's resources: the working folder, ending with a separator. */
	public static String getCodeBase() { return new java.io.File("").getAbsolutePath() + java.io.File.separator; }
	/** Folder of the installation; the same as the code base. */
	public static String getInstBase() { return getCodeBase(); }
	public static String getFileSeparator() { return java.io.File.separator; }
	/** Language of the texts. */
	public static String getLanguage() { return java.util.Locale.getDefault().getLanguage(); }
	/** Font of the given kind: 0 plain, 1 bold, 2 small, 3 title, 4 large. */
	public static Font getFont(int kind) {
		switch (kind) {
		case 1: return new Font("Dialog", Font.BOLD, 12);
		case 2: return new Font("Dialog", Font.PLAIN, 10);
		case 3: return new Font("Dialog", Font.BOLD, 14);
		case 4: return new Font("Dialog", Font.BOLD, 18);
		default: return new Font("Dialog", Font.PLAIN, 12);
		}
	}

	public static Frame getFrame() { return m_frame; }
	public static void setFrame(Frame frame) { m_frame = frame; }
	public static PsViewerIf getViewer() { return m_viewer; }
	public static void setViewer(PsViewerIf viewer) { m_viewer = viewer; }
}
