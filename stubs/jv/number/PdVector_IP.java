/* Stand-in for the core library's (jv.*) panel that edits the entries of a vector; written from jvx's callers. */
package jv.number;

import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsPanel;
import jv.vecmath.PdVector;

/**
 * One text field per entry of a vector. A typed entry is written into the vector and the parent gets
 * update(this); update(vector) shows the current entries.
 */
public class PdVector_IP extends PsPanel implements ActionListener {
	protected PdVector m_vector;
	protected Panel m_pEntries;
	protected TextField[] m_tEntry = new TextField[0];

	public PdVector_IP() {
		m_pEntries = new Panel(new GridLayout(1, 1, 3, 0));
		add(m_pEntries);
	}

	public PdVector getVector() { return m_vector; }
	/** Edit this vector, kept by reference. */
	public void setVector(PdVector vector) {
		m_vector = vector;
		update(vector);
	}

	/** Show the entries when the event is the vector. */
	public boolean update(Object event) {
		if (event == null || event != m_vector)
			return super.update(event);
		int size = m_vector.getSize();
		if (size != m_tEntry.length) {
			m_pEntries.removeAll();
			m_pEntries.setLayout(new GridLayout(1, Math.max(1, size), 3, 0));
			m_tEntry = new TextField[size];
			for (int i = 0; i < size; i++) {
				m_tEntry[i] = new TextField(6);
				m_tEntry[i].addActionListener(this);
				m_pEntries.add(m_tEntry[i]);
			}
			validate();
		}
		for (int i = 0; i < size; i++)
			setText(m_tEntry[i], PuDouble_IP.toText(m_vector.getEntry(i)));
		return true;
	}

	/** Entry typed: write it into the vector and tell the parent. */
	public void actionPerformed(ActionEvent e) {
		if (m_vector == null)
			return;
		for (int i = 0; i < m_tEntry.length && i < m_vector.getSize(); i++) {
			if (e.getSource() != m_tEntry[i])
				continue;
			try {
				m_vector.setEntry(i, PuDouble.parseDouble(m_tEntry[i].getText()));
			} catch (NumberFormatException ex) {
				setText(m_tEntry[i], PuDouble_IP.toText(m_vector.getEntry(i)));
				return;
			}
			if (m_parent != null)
				m_parent.update(this);
			return;
		}
	}
}
