/*
 * Builds a non-modal notice window with an empty title, the message lines in the centre and OK
 * below; OK and the close box both dispose of it.
 */
package jvx.thirdParty.acmeGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Non-modal window that shows a notice until the user presses OK or closes it. */
public class NoticeBox extends Dialog {
	public NoticeBox(Frame frame, String message) {
		// Non-modal, so setVisible(true) returns at once and the caller goes on while the notice
		// shows.
		super(frame, "", false);
		setLayout(new BorderLayout(10, 10));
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
