package jvx.vector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jv.geom.PgElementSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsActionSupport;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdBary;
import jv.vecmath.PiVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.numeric.PnElementRK;
import jvx.numeric.PnGeodesicRK;
import jvx.numeric.PnVertexRK;
import jvx.numeric.PnVertexRKIgnoreDirection;
import jvx.project.PjWorkshop;

/**
* Workshop to compute sets of  integral lines of a vector field on a
* triangulated surface.
* @see jvx.vector.PwIntegralLine
* 
* This workshop will add itself to the PgElementSet registered with
* setGeometry(). If the geometry is removed calling removeGeometry()
* will also remove the workshop from the geometry's update list.
*/

public class PwIntegralLineSet extends PjWorkshop {

	/** Parameter to specify the index of the vector field on its
	* geometry.
	*/
	protected PuInteger m_vfIndex;

	/** Parameter to define the step size of the used numerical integrator.
	*/
	protected PuDouble m_stepsize;

	/** Parameter to specify the number of steps of the numerical integrator.
	*/
	protected PuInteger m_numSteps;

	/** 
	 * Parameter to choose in which step the elements are selected for 
	 * starting the generation of integral lines. If 1 then every 
	 * element is used. If 2 then every second is used and so on.
	 */
	protected PuInteger m_whichElements;

	/** Polygon set holding the computed integral lines.
	*/
	protected PgPolygonSet m_lines = null;

	/** Element set on which the original vector field is defined on.
	*/
	protected PgElementSet m_elemset = null;

	private PsActionSupport m_actionSupport = new PsActionSupport();

	/** Switch to use a fast computation with a first order integrator. If this
	* flag is set, an Euler integrator is used. If this flag is not set, the
	* classic Runge-Kutta method is used with second order.
	*/
	protected boolean m_bFast = false;

	/**
	 * Switch for backward integration.
	 */
	protected boolean m_bBackward = false;

	/**
	 * Switch to restrict the number of lines per element.
	 */
	protected boolean m_bLimitNumLinesPerElement = false;

	/**
	 * Parameter to define the maximal number of integral lines per element.
	 */
	protected PuInteger m_maxNumLinesPerElement;

	/** Switch to not consider the vector field direction if set to true.
	*/
	protected boolean m_bIgnoreDir = false;


	/**
	* Constructor.
	*/
	public PwIntegralLineSet() {
		super(PsConfig.getMessage(51067));
		setModal(false);
		m_vfIndex 	= new PuInteger(PsConfig.getMessage(54096), null);
		m_stepsize 	= new PuDouble(PsConfig.getMessage(54097), null);
		m_numSteps 	= new PuInteger(PsConfig.getMessage(54098), null);
		m_whichElements = new PuInteger(PsConfig.getMessage(54099), null);
		m_maxNumLinesPerElement = new PuInteger(PsConfig.getMessage(54300), null);
		// If this constructor is called by a derived class, the init()
		// is responsibility of the derived class.
		if(getClass()==PwIntegralLineSet.class)	this.init();
	}

	/**
	 * Initialize.
	 */
	public void init() {
		super.init();
		m_vfIndex.setDefBounds(0,0,1,2);
		m_vfIndex.setDefValue(0);
		m_vfIndex.init();
		// Update bounds of m_vfIndex on associated element set if set explicitly
		// before.
		if( m_elemset != null) update(m_elemset);
		m_stepsize.setDefBounds(0.001, 1., 0.01, 0.1);
		m_stepsize.setDefValue(0.4);
		m_stepsize.init();
		m_numSteps.setDefBounds(1,200,1,25);
		m_numSteps.setDefValue(20);
		m_numSteps.init();
		m_whichElements.setDefBounds(1,1000,1,10);
		m_whichElements.setDefValue(1);
		m_whichElements.init();
		m_maxNumLinesPerElement.setDefBounds(1,1000,1,5);
		m_maxNumLinesPerElement.setDefValue(3);
		m_maxNumLinesPerElement.init();
		removeIntegralLines();
	}

	//////////////////////////////////////////////////////////////////
	// setGeometry

	/**
	* Set an element set from which selection events will be used.
	*/
	public void setGeometry(PgGeometry geom) {
		if(!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no PgElementSet");
			return;
		}
		PgElementSet elemset = (PgElementSet)geom;
		if(elemset.getDimOfElements() != 3) {
			PsDebug.warning("Geometry is not triangulated - aborted.");
			return;
		}
		if(m_elemset != null) { removeGeometry(); }
		super.setGeometry(elemset);
		m_elemset	= elemset;
		if(m_elemset!=null) {
			m_elemset.addUpdateListener(this);
			update(m_elemset);
		}
	}

	public void removeGeometry() {
		m_elemset.removeUpdateListener(this);
		m_elemset = null;
		super.removeGeometry();
	}

	//////////////////////////////////////////////////////////////////
	// setDisplay

	/**
	* Associate it with a new display.
	*/
	public void setDisplay(PvDisplayIf display) {
		if(m_display != null && m_lines != null)
			m_display.removeGeometry(m_lines);
		super.setDisplay(display);
		if(m_display != null && m_lines != null)
			m_display.addGeometry(m_lines);
	}

	//////////////////////////////////////////////////////////////////
	// update

	/**
	* Gets triggered when queried geometry has changed.
	* @param c PsObject, which caused the update.
	*/
	public boolean update(Object c) {
		if(c == null) return true;
		if(c == m_elemset) {
			// Modify bounds of m_vfIndex.
			int np = m_elemset.getNumVectorFields();
			if( np > 0) {
				m_vfIndex.setBounds(1, np, 1, 2);
				m_vfIndex.update(m_vfIndex);
			} else {
				m_vfIndex.setBounds(0, 0, 1, 2);
				m_vfIndex.setValue(0);
				m_vfIndex.update(m_vfIndex);
			}
			return super.update(null);
		} else return super.update(c);
	}

	/**
	* Set step size of integration routine.
	*/
	public void setStepSize(double stepsize) {m_stepsize.setValue(stepsize);}

	/**
	* Set use of first or second order integration.
	* @param bFast use fast first order integration, if set to true.
	*/
	public void setFast(boolean bFast) {
		m_bFast = bFast;
		update(this);
	}
	public boolean getFast() { return m_bFast; }

	/**
	 * Enable or disable backward integration which integrates the vector
	 * field in both directions.
	 * @param bit true if to be used
	 */
	public void setBackwardIntegration(boolean bit) {
		m_bBackward = bit;
		update(this);
	}

	public boolean getBackwardIntegration() { return m_bBackward; }

	/**
	 * Switches the limitation of the number of lines per element Off /On.
	 * @param bLimit true if to be limited, false must not be limited
	 */
	public void setLimitNumLinesPerElement(boolean bLimit) {
		m_bLimitNumLinesPerElement = bLimit;
		update(this);
	}


	public boolean getLimitNumLinesPerElement() {
		return m_bLimitNumLinesPerElement;
	}

	/**
	 * Set maximal number of lines per element.
	 */
	public void setMaxNumLinesPerElement(int num) {
		if( num < 0) num = 0;
		if( m_maxNumLinesPerElement.getMax() < num) {
			m_maxNumLinesPerElement.setBounds(
				m_maxNumLinesPerElement.getMin(), num
			);
		}
		if( m_maxNumLinesPerElement.getMin() > num) {
			m_maxNumLinesPerElement.setBounds(
				num, m_maxNumLinesPerElement.getMax()
			);
		}
		m_maxNumLinesPerElement.setValue(num);
		m_maxNumLinesPerElement.update(null);
	}
	public int getMaxNumLinesPerElement() {
		return m_maxNumLinesPerElement.getValue();
	}


	public void setIgnoreDirection(boolean bIgnore) {
		m_bIgnoreDir = bIgnore;
		update(this);
	}
	public boolean getIgnoreDirection() { return m_bIgnoreDir; }

	public double getStepSize() {return m_stepsize.getValue();}

	/**
	* Set number of integration steps.
	*/
	public void setNumSteps(int numSteps) {m_numSteps.setValue(numSteps);}
	public int getNumSteps() {return m_numSteps.getValue();}


	/**
	* Choose a vector field for computation of integral lines. This method
	* gets pushed into PuInteger.m_value of vfIndex, which has an internal 
	* addressing of every value  starting with one. This method addresses
	* starting with zero. 
	* @param vfIndex index of vector field starting with zero.
	*/
	public void setVectorFieldIndex(int vfIndex) {
		m_vfIndex.setValue(vfIndex+1);
	}

	/**
	 * Return currently used index of vector field
	 * starting from zero.
	 */
	public int getVectorFieldIndex() { return m_vfIndex.getValue()-1; }


	/**
	* Compute set of integral lines according to current parameter setting.
	*/
	public void makeIntegralLines() {
		if(m_elemset == null) {
			PsDebug.warning("no geometry, use setGeometry(...).");
			return;
		}
		if( !(	m_vfIndex.getValue() > 0 &&
				m_vfIndex.getValue() <= m_elemset.getNumVectorFields() )
		) {
			PsDebug.warning("no valid vector field selected");
			return;
		}
		boolean bNew = m_lines == null;
		PgVectorField vf = m_elemset.getVectorField(m_vfIndex.getValue()-1);
		double minStepDistance 	= m_stepsize.getValue();
		int maxNumSteps 		= m_numSteps.getValue();
		int elementStep			= m_whichElements.getValue();
		int[] countPerElement 	= null;
		int maxPerElement		= -1;
		if( m_bLimitNumLinesPerElement) {
			countPerElement 		= new int[m_elemset.getNumElements()];
			maxPerElement			= m_maxNumLinesPerElement.getValue();
		}
		m_lines = makeIntegralLines(	m_elemset, vf,	m_lines,
										minStepDistance,
										maxNumSteps,
										elementStep,
										m_bFast,
										m_bIgnoreDir,
										m_bBackward,
										maxPerElement,
										countPerElement
		);
		if( bNew && m_lines != null && m_display != null)
			m_display.addGeometry(m_lines);
		if( m_lines != null) m_lines.update(m_lines);
	}

	public PgPolygonSet getIntegralLines() { return m_lines; }

	/**
	* Remove and delete all integral line elements from display.
	*/
	public void removeIntegralLines() {
		if(m_lines != null) {
			if(m_display!=null) {
				m_display.removeGeometry(m_lines);
				m_display.update(null);
			}
			m_lines = null;
		}
	}

	/**
	 * Add an action listener.
	 */
	public void addActionListener(ActionListener l) { 
		m_actionSupport.addActionListener(l);
	}

	public void removeActionListener(ActionListener l) { 
		m_actionSupport.removeActionListener(l);
	}

	protected void fireAction(ActionEvent e) {
		m_actionSupport.fireAction(e);
	}

	/**
	* Called if user presses "Cancel".
	*/
	public void cancel() {
		removeIntegralLines();
		super.cancel();
	}

	//////////////////////////////////////////////////////////////////
	// makeIntegralLinesList

	public static PgPolygonSet makeIntegralLines(
			PgElementSet elemset,
			PgVectorField vf,
			PgPolygonSet lines,
			double minStepDistance,
			int maxNumSteps) {
		return makeIntegralLines(	elemset, vf, lines,
									minStepDistance,
									maxNumSteps,
									1,		// elementStep,
									false,	// firstOrder,
									false,	// ignoreDir
									false,	// bBackward
									-1,		// maxPerElement
									null	// countPerElement,
		);
	}

	/**
	 * Make set of integral lines from the given vector field. Each line is
	 * created starting at an element of the given element set.
	 * The parameter <code>elementStep</code> allows to select only every
	 * <code>elementStep</code>th element as starting element of an integral
	 * line.
	 */
	public static PgPolygonSet makeIntegralLines(
			PgElementSet elemset,
			PgVectorField vf,
			PgPolygonSet lines,
			double minStepDistance,
			int maxNumSteps,
			int elementStep
	) {
		return makeIntegralLines(	elemset, vf, lines,
									minStepDistance,
									maxNumSteps,
									elementStep,
									false,	// firstOrder
									false,	// ignoreDir
									false,	// bBackward
									-1,		// maxPerElement
									null	// countPerElement
		);
	}

	/**
	 * Compute a set of integral lines based on a Runge-Kutta
	 * method. With the elementStep the number of converted elements is 
	 * determined. elementStep=1 indicates full conversion of the whole 
	 * elementset.
	 * @param elemset       input element set
	 * @param vector_field  input vector field
	 * @param pp            the returned integral line set 
	 * @param minStepDistance    the step distance for the Runge-Kutta method
	 * @param maxNumSteps   number of integration steps of each line
	 * @param elementStep   In this number of steps the elements are selected
	 * @param firstOrder    Switch 1st. order / 2nd. order integration 
	 * @param bIgnoreDir    Switch: Ignore direction of vector field 
	 * @param bBackward		perform backward integration
	 * @param maxPerElement max. number of lines traced back to each cell
	 * @param countPerElement   Array of ints with recorded number of lines per 
	 * 							element with intial bary.
	 * @return set of integral lines
	 */
	public static PgPolygonSet makeIntegralLines(
								PgElementSet elemset,
								PgVectorField vector_field,
								PgPolygonSet pp,
								double minStepDistance,
								int maxNumSteps,
								int elementStep,
								boolean firstOrder,
								boolean bIgnoreDir,
								boolean bBackward,
								int maxPerElement,
								int[] countPerElement
	) {
		int j,k;

		// check input
		if(elemset==null) {
			PsDebug.warning("missing geometry");
			return null;
		}
		if(elemset.getDimOfElements()!=3) {
			PsDebug.warning("geometry is not triangulated");
		}
		if(vector_field==null) {
			PsDebug.warning("missing vector field");
			return null;
		}

		int dim = elemset.getDimOfVertices();

		if(pp == null) {
			pp = new PgPolygonSet(dim);
			pp.setName(PsConfig.getMessage(45017)+" "+vector_field.getName()+
						" ["+PsObject.getNumObjects()+"]");
			pp.setGlobalPolygonSize(1.0);
		}
		 // reset geometry
		int ne = elemset.getNumElements();

		pp.setNumVertices(0);
		pp.setNumPolygons(0);
		pp.showVertices(false);

		// initialize solution
		PdBary bary0 = new PdBary(1./3., 1./3., 1./3.);
		PnGeodesicRK rk ;

		// Base type 0: vector field defined on vertices.
		if( vector_field.getBasedOn() == 0) {
			if( bIgnoreDir) {
				rk = new PnVertexRKIgnoreDirection(elemset);
				((PnVertexRKIgnoreDirection)rk).setVectorField(vector_field);
			} else {
				rk = new PnVertexRK(elemset);
				((PnVertexRK)rk).setVectorField(vector_field);
			}
		} else {
			rk = new PnElementRK(elemset);
			((PnElementRK)rk).setVectorField(vector_field);
		}
		rk.setFirstOrder(firstOrder);

		if( maxPerElement > 0 && countPerElement == null) {
			countPerElement = new int[ne];
		}

		PiVector indices_list;
		PiVector indices_back = null;
		PgPolygonOnElementSet line_dep, line_back = null;
		PdBary[] lineptsb;
		PdBary[] linedep_b = null;

		line_dep = new PgPolygonOnElementSet(elemset);
		int nvdep, nvback = 0;
		int vertCount = 0, l;
		if( bBackward)
			line_back = new PgPolygonOnElementSet(elemset);
		
		for(j=0; j<ne; j+=elementStep) {
			// compute brute force the resulting geometry as
			// defined on respect elements.
			rk.solve(line_dep, j, bary0, minStepDistance, maxNumSteps);
			line_dep.computeVertices();

			lineptsb = line_dep.getVertexBary();
			nvdep = line_dep.getNumVertices();
			l = nvdep;

			indices_list = new PiVector(0);


			if( bBackward) {
				rk.setInvertDirection(true);
				rk.solve(line_back, j, bary0, minStepDistance, maxNumSteps);
				line_back.computeVertices();
				rk.setInvertDirection(false);
				linedep_b = line_back.getVertexBary();
				nvback = line_back.getNumVertices();
				if( nvback > l) l = nvback;
				indices_back = new PiVector(0);
			}

			for(k=0; k<l; k++){
				if( k < nvdep) {
					pp.addVertex( (line_dep.getVertex(k)));
					int elem = lineptsb[k].m_elementInd;
					indices_list.addEntry(vertCount++);
					if( maxPerElement > 0) {
						if( k==0 || (lineptsb[k-1].m_elementInd != elem)) {
							if( countPerElement[elem] >= maxPerElement) {
								vertCount --;
								pp.setNumVertices( pp.getNumVertices() -1);
								indices_list.setSize(indices_list.getSize()-1);
								nvdep = -1;
							} else {
								countPerElement[elem] ++;
							}
						}
					}
				}
				if( bBackward && k < nvback) {
					pp.addVertex( (line_back.getVertex(k)));
					int elem = linedep_b[k].m_elementInd;
					indices_back.addEntry(vertCount++);
					if( maxPerElement > 0) {
						if( k==0 || (linedep_b[k-1].m_elementInd != elem)) {
							if( k==0 && nvdep!=-1) {
								// Start point already counted by the forward line.
							} else if( countPerElement[elem] >= maxPerElement) {
								vertCount --;
								pp.setNumVertices( pp.getNumVertices() -1);
								indices_back.setSize(indices_back.getSize()-1);
								nvback = -1;
							} else {
								countPerElement[elem] ++;
							}
						}
					}
				}
			}
			if( bBackward && indices_back.getSize() > 1) {
				// Append the forward indices to the reversed
				// indices of the backward traced geometry.
				indices_back.invert();
				int s = indices_back.getSize()-1;
				int m = indices_list.getSize();
				indices_back.setSize( s+m);
				for( k=0; k<m;k++) {
					indices_back.m_data[s+k] = indices_list.m_data[k];
				}
				indices_list.setSize(s+m);
				indices_list.copy(indices_back);
			}

			if(indices_list.getSize()>1)
				pp.addPolygon(indices_list);
		}
		pp.removeUnusedVertices();
		return pp;
   }
}
