/* Stand-in for the core library's (jv.*) dialog with bottom buttons that send their ids as ActionEvents; written from jvx's callers. */
package jv.object;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * Dialog whose bottom buttons send an ActionEvent with the button's id to the action listeners:
 * 1 cancel, 2 apply, 4 ok, 8 reset, 16 close, 32 save, 64 defaults. Ok, cancel and close also close the dialog;
 * an ok that a listener warns about keeps it open.
 */
public class PsDialog extends Dialog implements PsUpdateIf, WindowListener, ActionListener {
	public static final int BUTTON_CANCEL = 1;
	public static final int BUTTON_APPLY = 2;
	public static final int BUTTON_OK = 4;
	public static final int BUTTON_RESET = 8;
	public static final int BUTTON_CLOSE = 16;
	public static final int BUTTON_SAVE = 32;
	public static final int BUTTON_DEFAULT = 64;

	protected PsUpdateIf m_parent;
	protected Button m_bCancel, m_bApply, m_bOk, m_bReset, m_bClose, m_bSave, m_bDefault;
	private final Vector<ActionListener> m_listener = new Vector<>();
	private int m_userAction;

	public PsDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		if (getClass() == PsDialog.class)
			init();
	}
	/** Builds the dialog; subclasses call it when their constructor is done. */
	public void init() {
		setLayout(new PsStackLayout(2));
		addWindowListener(this);
	}

	public PsUpdateIf getFather() { return m_parent; }
	public void setParent(PsUpdateIf parent) { m_parent = parent; }
	public boolean update(Object event) { return false; }

	public void addActionListener(ActionListener l) {
		if (l != null && !m_listener.contains(l))
			m_listener.add(l);
	}
	public void removeActionListener(ActionListener l) { m_listener.remove(l); }

	/** Id of the button last pressed by the user, 0 if none. */
	public int getUserAction() { return m_userAction; }

	/** Panel with the buttons whose ids are set in the bit mask, or null if none. */
	public Panel getBottomButtons(int mask) {
		Panel p = new Panel(new FlowLayout(FlowLayout.CENTER));
		if ((mask & BUTTON_OK) != 0) p.add(m_bOk = button("Ok"));
		if ((mask & BUTTON_APPLY) != 0) p.add(m_bApply = button("Apply"));
		if ((mask & BUTTON_RESET) != 0) p.add(m_bReset = button("Reset"));
		if ((mask & BUTTON_CANCEL) != 0) p.add(m_bCancel = button("Cancel"));
		if ((mask & BUTTON_SAVE) != 0) p.add(m_bSave = button("Save"));
		if ((mask & BUTTON_DEFAULT) != 0) p.add(m_bDefault = button("Defaults"));
		if ((mask & BUTTON_CLOSE) != 0) p.add(m_bClose = button("Close"));
		return p.getComponentCount() == 0 ? null : p;
	}
	private Button button(String label) {
		Button b = new Button(label);
		b.addActionListener(this);
		return b;
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		int id = src == m_bOk ? BUTTON_OK : src == m_bApply ? BUTTON_APPLY : src == m_bReset ? BUTTON_RESET
				: src == m_bCancel ? BUTTON_CANCEL : src == m_bClose ? BUTTON_CLOSE : src == m_bSave ? BUTTON_SAVE
				: src == m_bDefault ? BUTTON_DEFAULT : 0;
		if (id != 0)
			fireAction(id);
	}
	/**
	 * Send the button id to the listeners; ok, cancel and close then close the dialog, but an ok
	 * that a listener warns about is refused and the dialog stays open.
	 * Closing also tells the parent, as an update event whose source is this dialog.
	 */
	protected void fireAction(int id) {
		m_userAction = id;
		ActionEvent event = new ActionEvent(this, id, String.valueOf(id));
		boolean bRefused = false;
		for (ActionListener l : m_listener.toArray(new ActionListener[0])) {
			PsDebug.m_caller = null;
			l.actionPerformed(event);
			bRefused |= l.getClass().getName().equals(PsDebug.m_caller);
		}
		if (id == BUTTON_CLOSE && m_parent != null)
			m_parent.update(this);
		if (id == BUTTON_OK && !bRefused || id == BUTTON_CANCEL || id == BUTTON_CLOSE)
			dispose();
	}

	public void windowClosing(WindowEvent e) { fireAction(BUTTON_CLOSE); }
	public void windowClosed(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
}
