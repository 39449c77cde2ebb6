/* Stand-in for the core library's (jv.*) info panel of a function given by expressions; written from jvx's callers. */
package jv.function;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Title and one text field per component of a PuFunction. An expression typed and confirmed with
 * Enter replaces the component's expression and updates the function; one that does not parse
 * leaves the function as it was and the error is shown below the fields.
 */
public class PuFunction_IP extends PsPanel implements ActionListener {
	protected PuFunction m_function;
	protected Panel m_pFields;
	protected TextField[] m_tExpr = new TextField[0];
	protected Label[] m_lExpr = new Label[0];
	protected Label m_lError;

	public PuFunction_IP() {
		addTitle("");
		m_pFields = new PsPanel();
		add(m_pFields);
		m_lError = new Label();
		m_lError.setForeground(Color.red.darker());
		add(m_lError);
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_function = parent instanceof PuFunction ? (PuFunction) parent : null;
		update(m_function);
	}

	/** Show name, variables and expressions of the function. */
	public boolean update(Object event) {
		if (m_function == null || event != m_function)
			return super.update(event);
		if (hasTitle())
			setTitle(m_function.getName() == null ? "" : m_function.getName());
		int num = m_function.getNumFunctions();
		if (m_tExpr.length != num)
			buildFields(num);
		String vars = "(" + String.join(",", m_function.getVariables()) + ") = ";
		for (int i = 0; i < num; i++) {
			String label = componentName(i, num) + vars;
			if (!label.equals(m_lExpr[i].getText()))
				m_lExpr[i].setText(label);
			setText(m_tExpr[i], m_function.getExpression(i));
			if (m_tExpr[i].isBackgroundSet())
				m_tExpr[i].setBackground(SystemColor.text);
		}
		m_lError.setText("");
		return true;
	}
	private static String componentName(int i, int num) {
		if (num == 1)
			return "f";
		return num <= 3 ? String.valueOf("xyz".charAt(i)) : "f" + i;
	}
	private void buildFields(int num) {
		m_pFields.removeAll();
		m_tExpr = new TextField[num];
		m_lExpr = new Label[num];
		for (int i = 0; i < num; i++) {
			Panel row = new Panel(new BorderLayout(5, 0));
			m_lExpr[i] = new Label();
			m_tExpr[i] = new TextField(20);
			m_tExpr[i].addActionListener(this);
			row.add(m_lExpr[i], BorderLayout.WEST);
			row.add(m_tExpr[i], BorderLayout.CENTER);
			m_pFields.add(row);
		}
		validate();
	}

	/** Expression confirmed in a field: set it and update the function, or show why it is none. */
	public void actionPerformed(ActionEvent e) {
		if (m_function == null)
			return;
		for (int i = 0; i < m_tExpr.length; i++) {
			if (e.getSource() != m_tExpr[i])
				continue;
			String text = m_tExpr[i].getText();
			String error = m_function.check(text);
			if (error != null) {
				m_tExpr[i].setBackground(new Color(255, 200, 200));
				m_lError.setText(error);
				return;
			}
			m_function.changeExpression(i, text);
			m_function.update(m_function);
			return;
		}
	}
}
