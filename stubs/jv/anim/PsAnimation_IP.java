/* Stand-in for the core library's (jv.*) control panel of an animation; written from jvx's callers. */
package jv.anim;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import jv.object.PsPanel;
import jv.object.PsStackLayout;
import jv.object.PsUpdateIf;

/** Name, time slider and time field of an animation, with buttons to go to the start, step back, play or stop, step and go to the end. */
public class PsAnimation_IP extends PsPanel implements ActionListener, AdjustmentListener {
	/** Steps of the time slider between minimum and maximum time. */
	protected static final int RESOLUTION = 1000;
	protected PsAnimation m_anim;
	protected Label m_lName;
	protected Scrollbar m_slider;
	protected TextField m_tTime;
	protected Button m_bFirst, m_bBack, m_bPlay, m_bStep, m_bLast;

	public PsAnimation_IP() {
		super(new PsStackLayout(2));
		m_lName = new Label();
		add(m_lName);
		Panel row = new Panel(new BorderLayout(5, 0));
		m_slider = new Scrollbar(Scrollbar.HORIZONTAL, 0, RESOLUTION / 20, 0, RESOLUTION + RESOLUTION / 20);
		m_slider.addAdjustmentListener(this);
		m_tTime = new TextField(8);
		m_tTime.addActionListener(this);
		row.add(m_slider, BorderLayout.CENTER);
		row.add(m_tTime, BorderLayout.EAST);
		add(row);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER, 3, 0));
		buttons.add(m_bFirst = button("|<"));
		buttons.add(m_bBack = button("<"));
		buttons.add(m_bPlay = button("Play"));
		buttons.add(m_bStep = button(">"));
		buttons.add(m_bLast = button(">|"));
		add(buttons);
	}
	private Button button(String label) {
		Button b = new Button(label);
		b.addActionListener(this);
		return b;
	}

	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		m_anim = parent instanceof PsAnimation ? (PsAnimation) parent : null;
		update(m_anim);
	}

	/** Show name, time and running state of the animation. */
	public boolean update(Object event) {
		if (m_anim == null || event != m_anim)
			return super.update(event);
		m_lName.setText(m_anim.getName());
		double min = m_anim.getMinTime(), range = m_anim.getMaxTime() - min;
		int pos = range > 0. ? (int) Math.round((m_anim.getTime() - min) / range * RESOLUTION) : 0;
		if (m_slider.getValue() != pos)
			m_slider.setValue(pos);
		setText(m_tTime, String.valueOf((float) m_anim.getTime()));
		String play = m_anim.isRunning() ? "Stop" : "Play";
		if (!play.equals(m_bPlay.getLabel()))
			m_bPlay.setLabel(play);
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		if (m_anim == null)
			return;
		Object src = e.getSource();
		if (src == m_bPlay) {
			if (m_anim.isRunning())
				m_anim.stop();
			else
				new Thread(m_anim::start, "Start " + m_anim.getName()).start();
		} else if (src == m_bFirst) {
			m_anim.stop();
			m_anim.setTime(m_anim.getMinTime());
		} else if (src == m_bLast) {
			m_anim.stop();
			m_anim.setTime(m_anim.getMaxTime());
		} else if (src == m_bBack) {
			m_anim.stop();
			m_anim.step(-1);
		} else if (src == m_bStep) {
			m_anim.stop();
			m_anim.step(1);
		} else if (src == m_tTime) {
			try {
				m_anim.setTime(Double.parseDouble(m_tTime.getText().trim()));
			} catch (NumberFormatException ex) {
				update(m_anim);
			}
		}
	}
	/** Slider moved: set the time at its position. */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (m_anim == null)
			return;
		double min = m_anim.getMinTime();
		m_anim.setTime(min + (m_anim.getMaxTime() - min) * m_slider.getValue() / RESOLUTION);
	}
}
