package jvx.numeric;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;

/**
 * Interactive properties for eigenvalues.
 */
public class PnJacobi_IP extends PsPanel implements ItemListener {

	protected PnJacobi		m_jacobi;
	protected Checkbox		m_cDoublePrecision;

	/**
	 * Constructor
	 */
	public PnJacobi_IP()	{
		if(getClass() == PnJacobi_IP.class) init();
	}
    /**
    * Creates and initializes a panel.
    */
    public void	init() {
		super.init();
		m_cDoublePrecision = new Checkbox(PsConfig.getMessage(54292));
		m_cDoublePrecision.addItemListener(this);
		add(m_cDoublePrecision);
    }

    /**
    * Change bind of panel and object.
    * @param ui PsUpdateIf
    */
	public void setParent(PsUpdateIf ui) {
		super.setParent(ui);
		m_jacobi = (PnJacobi) ui;
	}
/**
 * Update all panel entries according to changes of PnJacobi.
 * @param event		object causing update.
 */
	public boolean update(Object event) {
		if(m_jacobi == null)
			return true;
		if(m_jacobi == event) {
			setState(m_cDoublePrecision, m_jacobi.isDoublePrecision());
		}
		return super.update(event);
	}

	/**
	 * Item State Listener.
	 */
	public void itemStateChanged(ItemEvent ie) {
		if (m_jacobi == null)
			return;
		Object source = ie.getSource();
		if (source == null)
			return;
		else if (source == m_cDoublePrecision) {
			m_jacobi.setDoublePrecision(m_cDoublePrecision.getState());
			m_jacobi.update(m_jacobi);
		}
	}

}
