package jvx.geom;

import java.awt.Dimension;

import jv.object.PsConfig;
import jv.object.PsUpdateIf;

import jvx.project.PjWorkshop_IP;

/** User interface for Explode workshop. 
  */
public class PwExplode_IP extends PjWorkshop_IP {
 
	/** Constructor builds interface for PwExplode		
	  */
	public PwExplode_IP() {
		addTitle( PsConfig.getMessage( 48003));
		if ( getClass() == PwExplode_IP.class)
			init();
	}
	
	/** Create components like buttons etc. for this interface.
 	  */
	public void init() {
		super.init();
	}

	/** Message to be displayed in left part of status bar if pointer moves over interface.
	  * @return PsConfig.getMessage( 58115) 
	  */
	public String getNotice() {
		return PsConfig.getMessage( 58115);
	}

	/** Default dialog size.
	  *
	  * @return size (400,350)
	  */
	public Dimension getDialogSize() {
		return new Dimension( 400,350);
	}

	/** Set parent project to be controlled from interface.
 	  */
	public void setParent( PsUpdateIf parent) {
		super.setParent( parent);
		PwExplode animInfo = (PwExplode) parent;
		init();
		add( animInfo.getAnimation().getInfoPanel());
	}
}
