/*
 * Shows and edits the settings of a PsJvzConfig parent: resolution bits, and whether vertex and
 * element ordering are kept. The choice index and the stored resolution are mapped by two matching
 * switches: index 0 maps to -1, indices 1 to 6 map to 12, 16, 20, 24, 32 and 52, and index 7 maps
 * to 0. update copies the config into the controls, and actionPerformed with event id 4 copies the
 * controls back into the config. The Preview button opens a new viewer display with a message and
 * a close button. Until setParent is called, both update and actionPerformed do nothing.
 */
package jvx.loader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.object.PsConfig;
import jv.object.PsPanel;
import jv.object.PsUpdateIf;
import jv.objectGui.PsMultiLineLabel;
import jv.project.PvViewerIf;
import jv.viewer.PvDisplay;

public class PsJvzConfig_IP extends PsPanel implements ActionListener {

	protected PsJvzConfig			m_jvzConfig;
	protected Choice				m_cResolution;
	protected Checkbox				m_cVertexIndices;
	protected Checkbox				m_cElementIndices;
	protected Button				m_bPreview;
	protected Button				m_bClose;
	protected PvDisplay				m_display;
	protected Frame					m_frame;
 
	/**
	 * Caches this class's Class object; it is filled on first use through class$.
	 */
	static Class class$jvx$loader$PsJvzConfig_IP;
	
	/**
	 * Constructor.
	 */
	public PsJvzConfig_IP() {	
		// init runs only when the object's exact class is PsJvzConfig_IP, so a subclass
		// constructor gets no automatic init call from here.
		if(getClass()==(class$jvx$loader$PsJvzConfig_IP == null ? (class$jvx$loader$PsJvzConfig_IP = class$("jvx.loader.PsJvzConfig_IP")) : class$jvx$loader$PsJvzConfig_IP))
		    init();
	}
	
	/**
	* Initialization.
	*/
	public void init() {
		super.init();
		Panel panel;

		// create panel with the quantization choice.
		panel = new Panel(new GridLayout(1,2));
		m_cResolution = new Choice();
		m_cResolution.add("Automatic");
		m_cResolution.add("12 (medium)");
		m_cResolution.add("16 (high)");
		m_cResolution.add("20 (invisible)");
		m_cResolution.add("24 (float)");
		m_cResolution.add("32 (overkill)");
		m_cResolution.add("52 (double)");
		m_cResolution.add("52+ (Lossless)");
		// Index 0, "Automatic", corresponds to a resolution of -1 in update and actionPerformed.
		m_cResolution.select(0);
		panel.add(new Label("Quantization bits: "));
		panel.add(m_cResolution);
		add(panel);

		panel = new Panel(new GridLayout(1,2));
		m_cVertexIndices = new Checkbox("Keep Vertex Ordering", false);
		panel.add(m_cVertexIndices);
		m_cElementIndices = new Checkbox("Keep Element Ordering", false);
		panel.add(m_cElementIndices);
		add(panel);
		
		panel = new Panel(new FlowLayout());
		m_bPreview = new Button("Preview");
		m_bPreview.addActionListener(this);
		panel.add(m_bPreview);
		add(panel);
	}
	
	/**
	 * Set reference to parent.
	 * @param parent the parent component.
	 */
	public void setParent(PsUpdateIf parent) {
		super.setParent(parent);
		// The parent must be a PsJvzConfig, or this cast throws ClassCastException.
		m_jvzConfig = (PsJvzConfig)parent;
	}
		
	/** 
	 * Method called by subjects appending this listener on their event update list,
	 * if a subject notices that it has changed.
	 */
	public boolean update(Object event) {
		// Without a parent config there is nothing to mirror, so the event is reported as handled.
		if(m_jvzConfig == null)
			return true;
		if(event == m_jvzConfig) {
			int res = m_jvzConfig.getDoubleResolution();
			// Maps a stored resolution to a choice index; for example, 0 selects index 7 and -1
			// selects index 0. Any value not listed leaves the current selection unchanged.
			switch(res) {
			case -1:
				m_cResolution.select(0); break;			
			case 12:
				m_cResolution.select(1); break;			
			case 16:
				m_cResolution.select(2); break;			
			case 20:
				m_cResolution.select(3); break;			
			case 24:
				m_cResolution.select(4); break;			
			case 32:
				m_cResolution.select(5); break;			
			case 52:
				m_cResolution.select(6); break;			
			case 0:
				m_cResolution.select(7); break;			
			default:
				break;
			}
			setState(m_cVertexIndices, m_jvzConfig.getStoreVertexIndices()); 
			setState(m_cElementIndices, m_jvzConfig.getStoreElementIndices()); 
			return true;
		}
		// Events from other sources go to the PsPanel handling.
		return super.update(event);
	}
	
	/**
	 * Get dialog heading.
	 * @return String Dialog heading.
	 */
	public String getDialogTitle() {
		return "JVZ Compression Parameters";
	}
	
	/**
	 * Get notice (if dialog does not have focus).
	 * @return String Dialog notice.
	 */
	public String getNotice() {
		return "Configure the JavaView JVZ compression algorithm.";
	}
	
	/**
	 * Provide buttons necessary to control dialog.
	 * @return bitmask Bitmask to control display of buttons as defined in PsDialog.
	 */
	public int getDialogButtons() {
		return 5;
	}

	/**
	* Get wanted size of dialog.
	*/
	public Dimension getDialogSize() {
	    return new Dimension(420, 340);
	}
	
    /**
     * Overridden act method to receive button events.
     */	
	public void actionPerformed(ActionEvent event) {
		if(m_jvzConfig == null)
			return;
		Object source = event.getSource();
		int id = event.getID();
		// event id sent by the dialog when its settings are to be applied
		if(id == 4) {
			// This is the inverse of the table in update; for example, index 6 writes 52 and index
			// 7 writes 0.
			int res = m_cResolution.getSelectedIndex();
			switch(res) {
			case 0:
				m_jvzConfig.setDoubleResolution(-1); break;			
			case 1:
				m_jvzConfig.setDoubleResolution(12); break;			
			case 2:
				m_jvzConfig.setDoubleResolution(16); break;			
			case 3:
				m_jvzConfig.setDoubleResolution(20); break;			
			case 4:
				m_jvzConfig.setDoubleResolution(24); break;			
			case 5:
				m_jvzConfig.setDoubleResolution(32); break;			
			case 6:
				m_jvzConfig.setDoubleResolution(52); break;			
			case 7:
				m_jvzConfig.setDoubleResolution(0); break;			
			default:
				break;
			}
			m_jvzConfig.setStoreElementIndices(m_cElementIndices.getState());
			// The local-index flag takes the element-ordering checkbox state, the same value set
			// on the line above.
			m_jvzConfig.setStoreLocalIndex(m_cElementIndices.getState());
			m_jvzConfig.setStoreVertexIndices(m_cVertexIndices.getState());
		} else if(source == m_bPreview) {
			PvViewerIf viewer = (PvViewerIf)PsConfig.getViewer();
			// Each press creates a fresh display and frame, overwriting m_display and m_frame from
			// any earlier preview.
			m_display = (PvDisplay)viewer.newDisplay("Preview", true, false);
			((PvDisplay)viewer.getDisplay()).configure(m_display);
			m_display.addKeyListener(viewer); 
			// Remove the menubar.
			m_frame = m_display.getFrame();
			m_frame.setMenuBar(null);
			String message;
			PsPanel panel;
			Container p;

			message = PsConfig.getMessage(24015);
			panel = new PsPanel();
			panel.setInsetSize(10);
			panel.setBorderType(3);
			panel.add(new PsMultiLineLabel(message));
			m_frame.add(panel, BorderLayout.NORTH);
			
			p = new Panel(new FlowLayout());
			m_bClose = new Button(PsConfig.getMessage(24140));
			// The close button reports to this panel, so its click arrives in the m_bClose branch
			// below.
			m_bClose.addActionListener(this);
			p.add(m_bClose);
			m_frame.add(p, BorderLayout.SOUTH);
			m_frame.validate();
			m_frame.setVisible(true);
		} else if(source == m_bClose) {
			// Only the frame opened most recently is disposed, since m_frame holds just the last
			// preview; m_frame itself is not cleared.
			m_frame.dispose();
			m_display = null;
		}
	}

	static Class class$(String s) {
		try {
			return Class.forName(s);
		}
		catch(ClassNotFoundException exception) {
			// Turns the checked lookup failure into an unchecked error, so callers need no try
			// block.
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
