package jvx.thirdParty.acmeGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal dialog that asks a question with the buttons Yes and No. setVisible(true) returns when the
 * user answered; getAnswer() then tells the answer.
 */
public class YesNoBox extends Dialog {
	/** Answers: no answer (window closed), no, yes. */
	public static final int NONE = -1, NO = 0, YES = 1;
	private int m_answer = NONE;

	public YesNoBox(Frame frame, String title, String message) {
		super(frame, title, true);
		setLayout(new BorderLayout(10, 10));
		add(GuiUtils.messagePanel(message), BorderLayout.CENTER);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		Button yes = new Button("Yes");
		yes.addActionListener(e -> answer(YES));
		Button no = new Button("No");
		no.addActionListener(e -> answer(NO));
		buttons.add(yes);
		buttons.add(no);
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				answer(NONE);
			}
		});
		pack();
		setLocationRelativeTo(frame);
	}

	private void answer(int answer) {
		m_answer = answer;
		dispose();
	}
	/** YES (1) or NO (0) as the user answered, NONE (-1) if the window was closed without answer. */
	public int getAnswer() { return m_answer; }
}
