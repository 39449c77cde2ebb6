/*
 * Builds a modal message dialog with an optional icon painted on a canvas left of the message
 * lines, and an OK button below that, like the close box, disposes of it.
 */
package jvx.thirdParty.acmeGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Modal dialog that shows a message beside an icon until the user presses OK. */
public class OkDialog extends Dialog {
	public OkDialog(Frame frame, Image icon, String message) {
		super(frame, "", true);
		setLayout(new BorderLayout(10, 10));
		if (icon != null) {
			Canvas c = new Canvas() {
				public void paint(Graphics g) {
					g.drawImage(icon, 4, 4, this);
				}
			};
			// getWidth(null) is -1 while the image size is still unknown, so max keeps the size at
			// least 0; the extra 8 pixels give paint's 4-pixel margin on each side.
			int w = Math.max(0, icon.getWidth(null)), h = Math.max(0, icon.getHeight(null));
			c.setPreferredSize(new Dimension(w + 8, h + 8));
			add(c, BorderLayout.WEST);
		}
		add(GuiUtils.messagePanel(message), BorderLayout.CENTER);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		Button ok = new Button("OK");
		ok.addActionListener(e -> dispose());
		buttons.add(ok);
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(frame);
	}
}
