/* Stand-in for the core library's (jv.*) inspector panel: title, insets, border and the widget helpers jvx calls; written from jvx's callers. */
package jv.object;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

/** Panel that inspects a parent object and shows its state; components stack from top to bottom. */
public class PsPanel extends Panel implements PsUpdateIf {
	/** Object inspected by this panel. */
	protected PsUpdateIf m_parent;
	private Label m_title;
	private int m_inset;
	private int m_borderType;

	public PsPanel() {
		this(new PsStackLayout(2));
	}
	public PsPanel(LayoutManager layout) {
		super(layout);
	}
	/** Hook for subclasses to build their widgets. */
	public void init() {}

	public PsUpdateIf getFather() { return m_parent; }
	public void setParent(PsUpdateIf parent) { m_parent = parent; }
	/** Refresh the panel; subclasses handle the events of their parent. */
	public boolean update(Object event) { return false; }

	/** Add a title at the top of the panel. */
	public void addTitle(String title) {
		if (m_title != null) {
			m_title.setText(title);
			return;
		}
		m_title = new Label(title);
		m_title.setFont(new Font("Dialog", Font.BOLD, 14));
		if (getLayout() instanceof BorderLayout)
			add(m_title, BorderLayout.NORTH);
		else
			add(m_title, 0);
	}
	public Label getTitle() { return m_title; }
	public boolean hasTitle() { return m_title != null; }
	public void setTitle(String title) { addTitle(title); }
	public void removeTitle() {
		if (m_title != null)
			remove(m_title);
		m_title = null;
	}
	/** Add a sub title below the components added so far and return its label. */
	public Label addSubTitle(String title) {
		Label label = new Label(title);
		label.setFont(new Font("Dialog", Font.BOLD, 12));
		add(label);
		return label;
	}
	/** Add a row with a label on the left and the component on the right. */
	public void addLabelComponent(String label, Component comp) {
		Panel row = new Panel(new BorderLayout(5, 0));
		row.add(new Label(label), BorderLayout.WEST);
		row.add(comp, BorderLayout.CENTER);
		add(row);
	}
	/** Add a horizontal line of the given thickness. */
	public void addLine(int thickness) {
		Panel line = new Panel();
		line.setBackground(Color.gray);
		line.setPreferredSize(new java.awt.Dimension(10, Math.max(1, thickness)));
		add(line);
	}

	/** Add a row with a label and a text field of the number of columns; return the text field. */
	public TextField addTextField(String label, int columns) {
		TextField field = new TextField(columns);
		addLabelComponent(label, field);
		return field;
	}

	public void setInsetSize(int size) { m_inset = size; }
	public Insets getInsets() { return new Insets(m_inset, m_inset, m_inset, m_inset); }
	/** 0 no border, else a frame around the panel. */
	public void setBorderType(int type) { m_borderType = type; }
	public void paint(Graphics g) {
		super.paint(g);
		if (m_borderType != 0) {
			g.setColor(Color.gray);
			g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
		}
	}

	/** Enable or disable the component and, for a container, all components inside it. */
	public static void setEnabled(Component comp, boolean flag) {
		if (comp == null)
			return;
		if (comp.isEnabled() != flag)
			comp.setEnabled(flag);
		if (comp instanceof Container)
			for (Component c : ((Container) comp).getComponents())
				setEnabled(c, flag);
	}
	public static void setLabel(Button button, String label) {
		if (!button.getLabel().equals(label))
			button.setLabel(label);
	}
	public static void setState(Checkbox box, boolean state) {
		if (box.getState() != state)
			box.setState(state);
	}
	public static void select(Choice choice, int index) {
		if (index >= 0 && index < choice.getItemCount() && choice.getSelectedIndex() != index)
			choice.select(index);
	}
	public static void setText(TextField field, String text) {
		if (!field.getText().equals(text))
			field.setText(text);
	}
	public static void setText(TextArea area, String text) {
		if (!area.getText().equals(text))
			area.setText(text);
	}
}
