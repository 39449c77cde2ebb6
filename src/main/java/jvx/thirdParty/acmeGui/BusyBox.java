package jvx.thirdParty.acmeGui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Non-modal window shown while a long computation runs: a message, a moving bar and a Cancel button.
 * start() shows it, done() closes it. Cancel (or closing the window) sends an ActionEvent whose source
 * is this box to the action listeners, which should interrupt the computation.
 */
public class BusyBox extends Dialog {
	private final Vector<ActionListener> m_listener = new Vector<>();
	private final Canvas m_bar;
	private volatile boolean m_bBusy;
	private int m_pos;

	public BusyBox(Frame frame, String message) {
		super(frame, "", false);
		setLayout(new BorderLayout(10, 10));
		add(GuiUtils.messagePanel(message), BorderLayout.NORTH);
		m_bar = new Canvas() {
			public void paint(Graphics g) {
				int w = getWidth(), h = getHeight(), len = Math.max(10, w / 5);
				g.setColor(Color.lightGray);
				g.fillRect(0, 0, w, h);
				if (m_bBusy) {
					g.setColor(new Color(40, 90, 200));
					g.fillRect(m_pos % Math.max(1, w + len) - len, 0, len, h);
				}
			}
		};
		m_bar.setPreferredSize(new Dimension(200, 10));
		add(m_bar, BorderLayout.CENTER);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		Button cancel = new Button("Cancel");
		cancel.addActionListener(e -> fireCancel());
		buttons.add(cancel);
		add(buttons, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				fireCancel();
			}
		});
		pack();
		setLocationRelativeTo(frame);
	}

	public void addActionListener(ActionListener l) {
		if (l != null && !m_listener.contains(l))
			m_listener.add(l);
	}
	public void removeActionListener(ActionListener l) { m_listener.remove(l); }

	private void fireCancel() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel");
		for (ActionListener l : m_listener.toArray(new ActionListener[0]))
			l.actionPerformed(event);
	}

	/** Show the box and move its bar until done() is called. */
	public void start() {
		if (m_bBusy)
			return;
		m_bBusy = true;
		setVisible(true);
		Thread t = new Thread(() -> {
			while (m_bBusy) {
				m_pos += 4;
				m_bar.repaint();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "BusyBox");
		t.setDaemon(true);
		t.start();
	}
	/** Stop the bar and close the box. */
	public void done() {
		m_bBusy = false;
		dispose();
	}
}
