package jvx.thirdParty.acmeGui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Helpers of the small message dialogs of this package: the notice icon and the panel of message lines.
 */
public final class GuiUtils {
	/** Size of the icons in pixels. */
	public static final int ICON_SIZE = 32;

	private GuiUtils() {}

	/**
	 * Icon of a notice: a white "i" in a blue disk, drawn into an image.
	 * @param frame owner of the dialog that will show the icon; the image does not depend on it
	 */
	public static Image noticeIcon(Frame frame) {
		BufferedImage img = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(40, 90, 200));
		g.fillOval(1, 1, ICON_SIZE - 2, ICON_SIZE - 2);
		g.setColor(Color.white);
		g.setStroke(new BasicStroke(1.5f));
		g.drawOval(2, 2, ICON_SIZE - 5, ICON_SIZE - 5);
		g.setFont(new Font("Serif", Font.BOLD, ICON_SIZE * 2 / 3));
		int w = g.getFontMetrics().stringWidth("i");
		g.drawString("i", (ICON_SIZE - w) / 2, ICON_SIZE * 3 / 4);
		g.dispose();
		return img;
	}

	/** Panel with one label per line of the message. */
	static Panel messagePanel(String message) {
		String[] lines = (message != null ? message : "").split("\n");
		Panel p = new Panel(new GridLayout(lines.length, 1));
		for (String line : lines)
			p.add(new Label(line));
		return p;
	}
}
