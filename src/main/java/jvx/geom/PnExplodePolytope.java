/*
 * Animates an explosion of a set of 3D point sets: each piece is pushed away from a shared center
 * along the line from that center to its own center of gravity, by a distance that grows with
 * animation time. The constructor takes a copy of every piece and records its centroid. Each time
 * event calls setTime, which rebuilds every piece from its copy. The static getDialog methods
 * gather the pieces, build the animation and show its controls; the second shares the center
 * vector with a dialog that edits it live.
 */
package jvx.geom;

import java.util.Enumeration;

import jv.anim.PsAnimation;
import jv.anim.PsAnimation_IP;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.object.PsDialog;
import jv.object.PsObject;
import jv.project.PgGeometryIf;
import jv.vecmath.PdVector;
import jv.viewer.PvDisplay;

/**
 * Create explosion animation of polytope with 3D facets.
 */

public class PnExplodePolytope extends PsObject
			implements PsTimeListenerIf
{
	/**
	 * Drives time; stays null only when the constructor got an empty list, which hasAnimation
	 * reports.
	 */
	PsAnimation				m_anim;
	PgPointSet				m_geomList[];
	/**
	 * Copies taken at construction; setTime restores from them so translations never pile up
	 * across ticks.
	 */
	PgPointSet				m_geomListOriginal[];
	/**
	 * Center of gravity of each piece at construction, index-aligned with m_geomList.
	 */
	PdVector				m_center [];
	/**
	 * Point the pieces move away from; kept by reference, so edits to its entries show at the next
	 * setTime.
	 */
	PdVector				m_center0;
	int						m_numGeom;

//-----------------------------------------------------------------------------
// CONSTRUCTORS
//-----------------------------------------------------------------------------

	public PnExplodePolytope(PgPointSet geomList[], PdVector center0) {
		// An empty list leaves every field unset, including the animation, so callers must check
		// hasAnimation.
		if (geomList.length < 1) {
			return; 
		}
		m_numGeom = geomList.length;
		m_geomList = geomList;
		m_center0 = center0;
		m_geomListOriginal = new PgPointSet[m_numGeom];
		m_center = new PdVector[m_numGeom];
		for (int i = 0; i < m_numGeom; i++) {
			m_geomListOriginal[i] = new PgPointSet(m_geomList[i].getDimOfVertices());
			m_geomListOriginal[i].copy(m_geomList[i]);
			m_center[i] = new PdVector();
			m_center[i] = PdVector.copyNew(m_geomList[i].getCenterOfGravity());
		}

		// Registering as listener routes the animation's time events to setTime.
		m_anim = new PsAnimation();
		m_anim.setName(getName());
    		m_anim.addTimeListener(this);
	}

	public String getName() {
			return PsConfig.getMessage(48005);
	} // getName()

	public void setCenter(PdVector center) {
		m_center0 = center; 
	}

	public PdVector getCenter() {
		return m_center0;
	}

	public static PsDialog getDialog(PgPointSet[] geomList, PdVector center) {
		PnExplodePolytope exp = new PnExplodePolytope(geomList, center);
		if (!exp.hasAnimation())
			return null;
		PsDialog exp_d = exp.getAnimation().getAnimationPanel();
		exp_d.setParent(exp);
		exp_d.setVisible(true);
		return exp_d;
	}

	public boolean update(Object event){
		// Only an event whose class is exactly PsDialog, not a subclass, puts the pieces back at
		// time zero and detaches from the animation; every other event is ignored.
		if (event.getClass() == PsDialog.class) { // closing of information
			m_anim.stop();
			setTime(new PsTimeEvent(0.));
			m_anim.removeTimeListener(this);
			return true;
		}
		return true;
	}

//-----------------------------------------------------------------------------
// SETTIME()
//-----------------------------------------------------------------------------
    public boolean setTime(PsTimeEvent timeEvent){
	// Time is scaled by 1/50: at time 100 the factor is 2, so a piece with centroid (1,0,0) and
	// center (0,0,0) moves by (2,0,0); at time 0 pieces sit where they started.
	double realTime = timeEvent.getTime() / 50.;
	// Painting on the first piece's displays is turned off while all pieces move, so no frame
	// shows a half-moved set, and turned back on afterwards.
	Enumeration disp = m_geomList[0].getDisplays();
        while (disp.hasMoreElements()) {
            PvDisplay display = (PvDisplay) disp.nextElement();
            display.setPaintTag(1L, false);
        } 


	PdVector centerdiff;
	for (int i = 0; i < m_numGeom; i++) {
		centerdiff = PdVector.subNew(m_center[i], m_center0);
		centerdiff.multScalar(realTime);
		// Restoring first makes the offset absolute for this time instead of adding to the
		// previous tick's.
		m_geomList[i].copy(m_geomListOriginal[i]);
		m_geomList[i].translate(centerdiff);
		m_geomList[i].update(null);
	}
	Enumeration disp2 = m_geomList[0].getDisplays();
        while (disp2.hasMoreElements()) {
            PvDisplay display = (PvDisplay) disp2.nextElement();
            display.setPaintTag(1L, true);
        } 
	return true;
    }

//-----------------------------------------------------------------------------
// GETANIMATION()
//-----------------------------------------------------------------------------
    public PsAnimation getAnimation(){
	return m_anim;
    }

//-----------------------------------------------------------------------------
// HASANIMATION()
//-----------------------------------------------------------------------------
    public boolean hasAnimation(){
	if (m_anim != null)
	    return true;
	return false;
    }

//-----------------------------------------------------------------------------
// SETANIMATION()
//-----------------------------------------------------------------------------
    public void setAnimation(PsAnimation anim){
	m_anim = anim;
    }


    public static void getDialog(PgPointSet pset) 
    {
    	// Assumes pset is shown in at least one display; only the first one is searched.
    	PvDisplay pvdisp = (PvDisplay )pset.getDisplays().nextElement();
    	PgGeometryIf geomList[] = pvdisp.getGeometries();
    	int nrGeom = geomList.length;
    	int pgnum = 0;
    	// Two passes: count the point sets with 3D vertices to size the array, then fill it in the
    	// same order.
    	for (int i = 0; i < nrGeom; i++) {
    		if(geomList[i] instanceof PgPointSet) {
    			PgPointSet pp = (PgPointSet)geomList[i];
    			if (pp.getDimOfVertices() == 3) {
    				pgnum++;
    			}
    		}
    	}

    	PgPointSet pointSetList[] = new PgPointSet[pgnum];
    	int j = 0;
    	for (int i = 0; i < nrGeom; i++) {
    		if(geomList[i] instanceof PgPointSet) {
    			PgPointSet pp = (PgPointSet)geomList[i];
    			if (pp.getDimOfVertices() == 3) {
    				pointSetList[j++] = (PgPointSet)geomList[i];
    			}
    		}
    	}
    	PnExplodePolytope exp = new PnExplodePolytope(pointSetList, pset.getCenter());
    	if (!exp.hasAnimation())
    		return;
    	PnExplode_Dialog exp_d = new PnExplode_Dialog(exp.getName());
    	// Replaces the center given to the constructor with pset's center of gravity; the dialog
    	// receives this same vector object, so its sliders move the center directly.
    	exp.setCenter(pset.getCenterOfGravity());
    	exp_d.setCenter(exp.getCenter());
    	// These calls must come before init, which reads the center, the flag and the panel.
    	exp_d.setAnimPanel((PsAnimation_IP)exp.getAnimation().getInfoPanel());
    	exp_d.explodePolytope(true);
    	exp_d.init();
    	exp_d.setExpPolytope(exp);
    	exp_d.setVisible(true);
    }

}
