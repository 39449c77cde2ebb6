package jvx.geom;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/**
 * This is an Interactive Panel for PwShooter.
 */
public class PwShooter_IP extends PjWorkshop_IP implements ActionListener {

	/**
	 * The according PwShooter.
	 */
	protected PwShooter m_workshop = null;

	/**
	 * Label for the number of games.
	 */
	protected Label m_gamesLabel = new Label();

	/**
	 * Label for the number of shots.
	 */
	protected Label m_shotsLabel;

	/**
	 * Label for the number of peeks.
	 */
	protected Label m_peeksLabel;

	/**
	 * Number of games so far.
	 */
	protected Label m_games;

	/**
	 * Number of shots so far.
	 */
	protected Label m_shots;

	/**
	 * Number of peeks so far.
	 */
	protected Label m_peeks;

	/**
	 * Button to start a new game.
	 */
	protected Button m_newGame;

	/**
	 * Button to peek at hit point.
	 */
	protected Button m_peek;

	/**
	 * Button to shoot.
	 */
	protected Button m_shoot;

	/**
	 * Panel for specific workshop attributes.
	 */
	protected PsPanel m_wsPanel;

	/**
	 * Constructor
	 * 
	 */
	public PwShooter_IP() {
		// Init.
		m_gamesLabel.setFont(PsConfig.getFont(1));
		m_shotsLabel = new Label();
		m_shotsLabel.setFont(PsConfig.getFont(1));
		m_peeksLabel = new Label();
		m_peeksLabel.setFont(PsConfig.getFont(1));
		m_games = new Label();
		m_games.setFont(PsConfig.getFont(4));
		m_shots = new Label();
		m_shots.setFont(PsConfig.getFont(4));
		m_peeks = new Label();
		m_peeks.setFont(PsConfig.getFont(4));
		m_newGame = new Button();
		m_newGame.setFont(PsConfig.getFont(1));
		m_newGame.addActionListener(this);
		m_peek = new Button();
		m_peek.setFont(PsConfig.getFont(1));
		m_peek.addActionListener(this);
		m_shoot = new Button();
		m_shoot.setFont(PsConfig.getFont(1));
		m_shoot.addActionListener(this);
		m_wsPanel = new PsPanel();
		if (getClass() == PwShooter_IP.class)
			init();
	}

	/**
	 * Set interactive panel to a certain workshop. Set up appropriate object
	 * panels for angle and distance.
	 */
	public void setParent(PsUpdateIf parent) {
		// A parent that is not a PwShooter is ignored, and the previously bound workshop is kept.
		if (parent == null || !(parent instanceof PwShooter))
			return;
		m_workshop = (PwShooter) parent;
		// Old parameter panels are cleared so that rebinding to another workshop does not
		// duplicate them.
		m_wsPanel.removeAll();
		m_workshop.m_angle.getInfoPanel().setFont(
			PsConfig.getFont(1));
		m_wsPanel.add(m_workshop.m_angle.getInfoPanel());
		m_workshop.m_dist.getInfoPanel().setFont(
			PsConfig.getFont(1));
		m_wsPanel.add(m_workshop.m_dist.getInfoPanel());
	}

	/**
	 * Provide notice text.
	 */
	public String getNotice() {
		return PsConfig.getMessage(54186);
	}

	/**
	 * Update panel on PwShooter events.
	 */
	public boolean update(Object event) {
		if (m_workshop != null && event == m_workshop) {
			// The counters are read directly from the workshop fields. Updates from startGame
			// arrive on the worker thread.
			m_games.setText("" + m_workshop.m_numGames);
			m_shots.setText("" + m_workshop.m_shots);
			m_peeks.setText("" + m_workshop.m_peeks);
			m_newGame.setEnabled(true);
		}
		return super.update(event);
	}

	/**
	 * Handle button events.
	 */
	public void actionPerformed(ActionEvent event) {
		if (m_workshop == null)
			return;
		if (event.getSource() == m_newGame) {
			// The button stays disabled until the workshop sends its next update, which happens
			// once the new game is set up.
			m_newGame.setEnabled(false);
			// The count is lowered here because startGame, run after the explosion, raises it
			// again. A restart therefore does not count as a new game.
			m_workshop.m_numGames--;
			m_workshop.endGame();
			return;
		} else {
			// Handle other buttons.
			super.actionPerformed(event);
		}
	}

	/**
	 * Define modifier Panel.
	 */
	public void init() {
		setBackground(Color.white);
		m_gamesLabel.setText(PsConfig.getMessage(54180));
		m_shotsLabel.setText(PsConfig.getMessage(54181));
		m_peeksLabel.setText(PsConfig.getMessage(54182));
		// The peeks label is not cleared here, so it shows nothing until the first update.
		m_games.setText("");
		m_shots.setText("");
		m_shoot.setLabel(PsConfig.getMessage(54183));
		m_peek.setLabel(PsConfig.getMessage(54184));
		m_newGame.setLabel(PsConfig.getMessage(54185));
		removeAll();
		Container header = new Panel(new GridLayout(1, 3));
		{
			Container line = new Panel(new FlowLayout(FlowLayout.LEFT));
			line.add(m_gamesLabel);
			line.add(m_games);
			header.add(line);
		}
		{
			Container line = new Panel(new FlowLayout(FlowLayout.LEFT));
			line.add(m_shotsLabel);
			line.add(m_shots);
			header.add(line);
		}
		{
			Container line = new Panel(new FlowLayout(FlowLayout.LEFT));
			line.add(m_peeksLabel);
			line.add(m_peeks);
			header.add(line);
		}
		add(header);
		// attributes
		add(m_wsPanel);
		Container footer = new Panel();
		footer.add(m_shoot);
		footer.add(m_peek);
		footer.add(m_newGame);
		add(footer);
		validate();
	}
}
