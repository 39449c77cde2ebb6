/*
 * Builds the AWT inspector panel for the snake workshop and passes its events into the PwSnake
 * fields and methods. The constructor only lays out empty panels. setParent must run afterwards:
 * it stores the snake, adds its length field and four color inspectors, and aligns the checkboxes
 * with the snake's flags. Until then m_snake is null, so the button, text and checkbox handlers
 * rely on setParent having been called first.
 */
package jvx.cellular;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * Inspector panel of the snake module. 
 */ 

public class PwSnake_IP extends PjWorkshop_IP implements TextListener, ItemListener {
// Members:
	/** Snake */
	protected PwSnake m_snake;
	/** Start button */
	protected Button	m_bStart;
	/** Pause button */
	protected Button	m_bPause;
	/** Step button */
	protected Button	m_bStep;
	/** Text Panel */
	protected Panel m_textPanel;
	/** Text field for a sleepTime. */
	protected TextField m_tSleepTime;
	/** Checkbox for Camera to follow snake */
	private Checkbox m_updateCamera;
	/** Checkbox for smooth coloring of snake */
	private Checkbox m_smoothColoring;
	/** Background color of buttons */
	private Color m_bgColor;
	/** Color Panel */
	protected Panel m_colorPanel;

	
 
public PwSnake_IP() {
	setTitle(PsConfig.getMessage(true, 51000, "Snake"));

	// In this two-by-two grid the sleep-time label and field take the first row and the Length
	// label the third cell; setParent fills the fourth cell with the snake's own length field.
	Panel textPanel = new Panel(new GridLayout(2,2));
	m_textPanel = textPanel;
	m_tSleepTime=new TextField("200", 8);
	m_tSleepTime.addTextListener(this);
	m_textPanel.add(new Label("SleepTime: "));
	m_textPanel.add(m_tSleepTime);
	m_textPanel.add(new Label("Length: "));

	add(m_textPanel);
	Container buttPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
	m_bPause = new Button(PsConfig.getMessage(true,54000,"Pause"));
	m_bPause.addActionListener(this);
	buttPanel.add(m_bPause);
	// The default background is kept so the pause toggle can restore it when the game resumes.
	m_bgColor = m_bPause.getBackground();
	
	// The step button is created but not added to the panel.
	m_bStep = new Button(PsConfig.getMessage(true,54000,"Step"));
	m_bStep.addActionListener(this);
	m_bStart = new Button(PsConfig.getMessage(true,54000,"Start"));
	m_bStart.addActionListener(this);
	buttPanel.add(m_bStart);
	add(buttPanel);

	Container checkPanel = new Panel(new GridLayout(1,2));
	m_updateCamera = new Checkbox(PsConfig.getMessage(true,54000,"Move Camera"));
	m_updateCamera.addItemListener(this);
	checkPanel.add(m_updateCamera);
	m_smoothColoring = new Checkbox(PsConfig.getMessage(true,54000,"Smooth Colors"));
	m_smoothColoring.addItemListener(this);
	checkPanel.add(m_smoothColoring);
	add(checkPanel);

	// There is one row for each of the four color inspectors that setParent adds.
	m_colorPanel = new Panel(new GridLayout(4,1));
	add(m_colorPanel);

	// Initialize.
	if(getClass() == PwSnake_IP.class) init();
}

public void init() {
	super.init();
}

/** 
 * Return String describing the module.
 */ 
public String getNotice() {
	return PsConfig.getMessage(true, 58000, 
		"Snake Game. The snake is controlled by the left arrow and right arrow key. Be sure, that the JavaView display is the active window. The snake must not run into its own body. It likes to eat the colored food. ");
}

/** To specify buttons on lower end of dialog. */
protected int getDialogButtons() {
	return 16;
}

/**
 * This method set's the parent of module Inspector.
 */
public void setParent(PsUpdateIf parent) {
	super.setParent(parent);
	m_snake = (PwSnake) parent;

	m_textPanel.add(m_snake.m_tLength);
 	// The next line overrides this state, so both checkboxes and the snake's flags end up with
 	// camera following off and smooth coloring on.
 	m_updateCamera.setState(m_snake.m_bUpdateCamera);
 	m_updateCamera.setState(false);
 	m_snake.m_bUpdateCamera = false;
 	m_smoothColoring.setState(true);
 	m_snake.m_bSmoothColoring = true;
	
	m_colorPanel.add(m_snake.m_emptyPdColor.newInspector("_IP"));
	m_colorPanel.add(m_snake.m_foodPdColor.newInspector("_IP"));
	m_colorPanel.add(m_snake.m_snakeHeadPdColor.newInspector("_IP"));
	m_colorPanel.add(m_snake.m_snakeTailPdColor.newInspector("_IP"));
}

/**
 * Catch ActionEvent of buttons.
 */
public void actionPerformed(ActionEvent event) {
	Object source	 = event.getSource();
	if (source == m_bStart) {
		// reset blocks until any running thread has cleared m_thread and rebuilds the board, so it
		// must come before start.
		m_snake.reset();
		m_snake.start();
	}else
	if (source == m_bPause) {
		// The button state is taken from the snake's m_bPause. If the snake is paused, the button
		// reverts to "Pause" with its default color and the snake resumes.
		if(m_snake.m_bPause){
			m_bPause.setBackground(m_bgColor);
			m_bPause.setLabel("Pause");
			m_snake.resume();
		}else{
			m_bPause.setBackground(Color.red);
			m_bPause.setLabel("Resume");
			m_snake.pause();
		}
	}else
	if (source == m_bStep) {
		// A step run here executes on the event thread, outside the run loop.
		m_snake.step();
	}else
		super.actionPerformed(event); 
}
/**
 * Catch text events.
 */ 
public void textValueChanged(TextEvent event) {
	if (event.getSource() == m_tSleepTime) {
		try {
			// Text such as "abc" or an empty field throws. The warning is logged and the field is
			// reset to the current value, which fires this listener again with parsable text.
			m_snake.m_sleepTime=Integer.parseInt(m_tSleepTime.getText());
		} catch (NumberFormatException e) {
			PsDebug.warning("wrong format = "+m_tSleepTime.getText(), this);
			m_tSleepTime.setText(String.valueOf(m_snake.m_sleepTime));
		}
	}
}
/**
 * Catch item events.
 */ 
public void itemStateChanged(ItemEvent event) {
	Object source    = event.getSource();
	// These flags are read by the snake on each step, so a change takes effect at its next move.
	if(source == m_updateCamera)
		m_snake.m_bUpdateCamera = m_updateCamera.getState();
	else if(source == m_smoothColoring)
		m_snake.m_bSmoothColoring = m_smoothColoring.getState();
}
}
