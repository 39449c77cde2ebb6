/* Stand-in for the core library's (jv.*) writer of validation pages; written from jvx's callers. */
package jv.loader;

import java.io.IOException;
import java.io.PrintWriter;

import jv.rsrc.PsAuthorInfo;
import jv.rsrc.PsGeometryInfo;
import jv.rsrc.PsXmlNode;
import jv.rsrc.PsXmlSrc;

/**
 * Writes the page that validates an exported model: its title, authors and abstract, the preview
 * image beside links to the model and display files, and an XML description of the same.
 */
public final class PgHtmlLoader {
	private PgHtmlLoader() {}

	/**
	 * Write the validation page. Files are named relative to the page; baseDir leads from the page
	 * to the root of the validation folder. Each further parameter is a line of the description.
	 */
	public static void writeValidate(PrintWriter writer, String title, PsAuthorInfo authorInfo,
			PsGeometryInfo geometryInfo, String baseDir, String modelFile, String displayFile,
			String imageFile, int width, int height, String[] params) throws IOException {
		String t = html(title);
		writer.println("<!DOCTYPE html>");
		writer.println("<html>");
		writer.println("<head><title>" + t + "</title></head>");
		writer.println("<body>");
		writer.println("<h1>" + t + "</h1>");
		PsXmlNode authors = authorInfo == null ? null : authorInfo.getXmlNode();
		if (authors != null && authors.getNumChildren() > 0) {
			writer.println("<p>");
			for (PsXmlNode a : authors.getChildren()) {
				String name = join(PsXmlSrc.getRsrc(a, "firstname"), PsXmlSrc.getRsrc(a, "lastname"));
				String org = PsXmlSrc.getRsrc(a, "organization");
				writer.println(html(name) + (org != null ? ", " + html(org) : "") + "<br>");
			}
			writer.println("</p>");
		}
		if (geometryInfo != null && geometryInfo.getAbstract() != null)
			writer.println("<p>" + html(geometryInfo.getAbstract()) + "</p>");
		if (params != null)
			for (String p : params)
				writer.println("<p>" + html(p) + "</p>");
		writer.println("<table><tr>");
		writer.println("<td><img src=\"" + html(imageFile) + "\" width=\"" + width + "\" height=\"" + height
				+ "\" alt=\"" + t + "\"></td>");
		writer.println("<td><a href=\"" + html(modelFile) + "\">" + html(modelFile) + "</a><br>");
		writer.println("<a href=\"" + html(displayFile) + "\">" + html(displayFile) + "</a><br>");
		writer.println("<a href=\"" + html(baseDir) + "\">" + html(baseDir) + "</a></td>");
		writer.println("</tr></table>");
		writer.println("</body>");
		writer.println("</html>");
		writer.flush();
		if (writer.checkError())
			throw new IOException("could not write validation page");
	}

	/** XML description of the validation: title, authors, description and the files. */
	public static PsXmlSrc writeValidateDescr(String title, PsAuthorInfo authorInfo, PsGeometryInfo geometryInfo,
			String modelFile, String displayFile, String imageFile, int width, int height, String[] params,
			boolean bValidate) {
		PsXmlSrc src = new PsXmlSrc();
		src.setDocName("validation");
		PsXmlNode root = new PsXmlNode("validation");
		root.addAttribute("validate", String.valueOf(bValidate));
		src.setRootNode(root);
		root.addChild("title", title);
		if (authorInfo != null)
			root.addChild(authorInfo.getXmlNode());
		if (geometryInfo != null)
			root.addChild(geometryInfo.getXmlNode());
		PsXmlNode files = root.addChild("files");
		files.addChild("model", modelFile);
		files.addChild("display", displayFile);
		PsXmlNode image = files.addChild("image", imageFile);
		image.addAttribute("width", String.valueOf(width));
		image.addAttribute("height", String.valueOf(height));
		if (params != null)
			for (String p : params)
				root.addChild("param", p);
		return src;
	}

	private static String join(String a, String b) {
		if (a == null)
			return b == null ? "" : b;
		return b == null ? a : a + " " + b;
	}
	private static String html(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
