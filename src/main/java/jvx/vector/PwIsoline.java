package jvx.vector;

import java.util.Enumeration;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.geom.PuCleanMesh;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PwCleanMesh;
import jvx.project.PjWorkshop;

/**
* PwIsoline demonstrates how the finite element mesh structure can be used for 
* computing isolines. 
* The underlying geometry must be a triangulation and carry a vector field with 1D 
* data, which is used as scalar function.
* The level hypersurfaces are computed as PgPolygonSet and stored in the field
* m_isolines of this PwIsoline.<br>
* The algorithm is correctly detecting isomaximal and isominimal triangles. It is
* therefore the tool of choice for pure triangle meshes. The vertices of the 
* isolines are interpolated linearly along the edges.
*/
public class PwIsoline extends PjWorkshop {

	public final static int RANGE_MAJOR = 0;	/* tic at central value only    */
	public final static int RANGE_LOWER = 1;	/* tic every discretiz. below center*/
	public final static int RANGE_HIGHER= 2;	/* tic every discretiz. above center*/
	public final static int RANGE_FULL  = 3;	/* tic every discretization     */

	/**
	 * Geometry to compute curves on. The geometry must carry a scalar vector field!
	 * If the underlying data is not a triangular mesh it will be triangulated!
	 */
	protected	PgElementSet	m_geomBase;

	/**
	 * Geometry containing the isolines computed.
	 */
	protected	PgPolygonSet	m_isolines;
	
	/** 
	 * Min Value for the slide bars.
	 */
	protected PuDouble		m_minLevel;

	/** 
	 * Max Value for the slide bars.
	 */
	protected PuDouble		m_maxLevel;

	/** 
	 * Main Level (this is a desired isolevel mainly used for inspection)
	 */
	protected PuDouble		m_mainLevel;

	/** 
	 * Slide bar for detecting discretization.
	 */
	protected PuDouble		m_discr;

	/**
	 * Scalar data of m_geomBase.
	 */
	protected	PdVector	m_scalar;

	/**
	 * PdVector containing the desired levels for detecting isolines.
	 */	
	protected	PdVector	m_level;

	protected int	m_range;

	protected boolean		m_bIsShowingElements= false;
	protected boolean		m_bIsShowingEdges	= false;

/**
* Constructor.
*/
public PwIsoline() {

	super(PsConfig.getMessage(54514));

	m_isolines = new PgPolygonSet();
	m_minLevel = new PuDouble(PsConfig.getMessage(54515),this);
	m_maxLevel = new PuDouble(PsConfig.getMessage(54516),this);
	m_mainLevel= new PuDouble(PsConfig.getMessage(54517),this);
	m_discr	   = new PuDouble(PsConfig.getMessage(54097),this);
	m_level	   = new PdVector();
	m_scalar   = new PdVector();

	if (getClass() == PwIsoline.class)
		init();	
}

/**
* Initialize this workshop.
*/
public void init() {

	super.init();

	m_mainLevel.init();
	m_range= RANGE_MAJOR;
	m_minLevel.setDefBounds(0,10,0.1, 1);
	m_minLevel.setDefValue(0.5);
	m_minLevel.init();
	m_maxLevel.setDefBounds(0,10,0.1, 1);
	m_maxLevel.setDefValue(0.5);
	m_maxLevel.init();
	m_mainLevel.setDefBounds(0,10,0.1, 1);
	m_mainLevel.setDefValue(0.5);
	m_mainLevel.init();
	m_discr.setDefBounds(0,10,0.1, 1);
	m_discr.setDefValue(0.5);
	m_discr.init();
	
}

/**
* Reset computations.
*/
public void reset() {
	
	super.reset();

	if (m_geomBase != null && m_geomSave != null)
		m_geomBase.copy(m_geomSave);

	setGeometry(m_geomBase);
}

/**
* Update method of the workshop.
* @param event model that caused the update
*/
public boolean update (Object event) {

	if (event == m_geomBase){
		if (isUpdateSender())
			return true;
		if (isModal())
			return true;
		setGeometry(m_geomBase);
		return true;
	}

	if (event == this)								
		return super.update(this);

	if (event == m_minLevel || event == m_maxLevel){
			computeLevels();
			makeIsolines();
			return super.update(this);
	}

	if (event == m_mainLevel)	{
			computeLevels();
			makeIsolines();
			return super.update(this);
	}

	if (event == m_discr)	{
			computeLevels();
			makeIsolines();
			return super.update(this);
	}

	return super.update(event);
}

/**
* Set the base geometry and create the geometry for the isolines on it.
* @param geom geometry which contains the vector field used to
* compute isolines.
*/
public void setGeometry(PgGeometry geom) {

	boolean bNewGeom = (geom != m_geomBase);
	super.setGeometry(geom);
	m_geomBase = (PgElementSet)geom;

/**
 * Store the status of the display: don't want to loose it forever!
 */
	if (bNewGeom) {
		m_bIsShowingEdges	 = m_geomBase.isShowingEdges();
		m_bIsShowingElements = m_geomBase.isShowingElements();
	}

	if ( m_geomBase.getDimOfElements() != 3){
			PsDebug.warning("geometry must be a triangulation");
			PgElementSet.triangulate(m_geomBase);
	}

/**
 * Now retrieve the underlying scalar data to work on.
 */
	int 		nVFields= ((PgPointSet)m_geomBase).getNumVectorFields();

	if (nVFields == 0) {
		PsDebug.warning("geometry has no vector field");
		return;
	}

	PgVectorField  vfield = null;

	for (int i= 0; i < nVFields; i++){
		vfield = ((PgPointSet)m_geomBase).getVectorField(i);
		if (vfield.getDimOfVectors() == 1)
			break;
	}

	if (vfield == null || vfield.getDimOfVectors() != 1) {
		PsDebug.warning("geometry has no scalar field");
		return;
	}

/**
 * Hide the elements and show the edges of the base geometry.
 */
	m_geomBase.showElements(false);
	m_geomBase.showEdges(true);
	int numV= ((PgPointSet)m_geomBase).getNumVertices();
	m_scalar.setSize(numV);
	double value;
	for (int i = 0; i < numV; i++){
		value = vfield.getVector(i).getEntry(0);
		m_scalar.setEntry(i, value);
	}

	double min = m_scalar.min();
	double max = m_scalar.max();

/**
 * Min, Max and Discr initialize to give fair initial bounds for the sliding bars.
 */
	m_discr.setBounds (0, (max-min)/2, (max-min)/100, (max-min)/25); 
	m_discr.setValue((max-min)/10);
	m_discr.update(m_discr);

	m_minLevel.setBounds (min, max, (max-min)/100, (max-min)/25); 
	m_minLevel.setValue(min);
	m_minLevel.update(m_minLevel);
	m_maxLevel.setBounds (min, max, (max-min)/100, (max-min)/25); 
	m_maxLevel.setValue(max);
	m_maxLevel.update(m_maxLevel);
	m_mainLevel.setBounds(min, max, (max-min)/100, (max-min)/25); 
	m_mainLevel.setValue((min+max)/2);
	m_mainLevel.update(m_mainLevel);

/**
 * That's should do it for the beginning, now get the curves out and recompute them
 * if the parameters change.
 */
	computeLevels();
	
	int		Spaced= ((PgGeometry)m_geomBase).getDimOfVertices();
	
	m_isolines.setDimOfVertices(Spaced);
	makeIsolines();

/**
 * Finally put the computed hyperSurfaces into the display.
 */	
	Enumeration denu = ((PgGeometry)m_geomBase).getDisplayList().elements();

	while (denu.hasMoreElements()) {
		PvDisplayIf origDisp = (PvDisplayIf)denu.nextElement();
		if( !((PvDisplayIf)origDisp).containsGeometry(m_isolines))
			((PvDisplayIf)origDisp).addGeometry(m_isolines);
	}

}

/**
* Cancel the process.
*/
public void cancel() {

	PvDisplayIf pdi;

	m_geomBase.showElements( m_bIsShowingElements);
	m_geomBase.showEdges(m_bIsShowingEdges);

	if (m_isolines != null) {

/**
 * Remove the isolines from all displays of the base geometry.
 */
		Enumeration denu = ((PgGeometry)m_geomBase).getDisplayList().elements();
		while(denu.hasMoreElements()) {
			pdi = (PvDisplayIf)denu.nextElement();
			if (pdi.containsGeometry(m_isolines))
				pdi.removeGeometry(m_isolines);
			pdi.update(pdi);
		}
	}
	super.cancel();
}

/**
* Get the levels defining the isolines.
* @return PdVector containing the levels.
*/
public PdVector getLevels() {return m_level;}
/**
* Set the levels of the isolines.
*/
public void setLevels(PdVector level) {
	if(level == null)
		return;
	m_level.copy(level);
}

public int getRangeType()				{ return m_range; }
public void setRangeType( int value)	{ m_range= value; }

/*
 * Here is the magic: given some vital settings, the level sets are computed.
 */	
protected void computeLevels() {

	double level, min, max, increment, discr;

	level= m_mainLevel.getValue();

	if(m_range == RANGE_MAJOR) {
		m_level.setSize(1);
		m_level.setEntry(0,level);
		return;
	}

	min		= m_minLevel.getValue();
	max		= m_maxLevel.getValue();;
	discr	= m_discr.getValue();
	int n;

	switch(m_range) {
	case RANGE_LOWER:
		n = (int) Math.ceil((level-min)/discr) +1;	
		if (n <= 0)
			return;
		m_level.setSize(n);
		increment= min;
		for( int i = 0; i < n - 1; i++) {
			m_level.m_data[i]= increment;
			increment+= discr;
		}
		m_level.m_data[n-1] = level;
		break;
	case RANGE_HIGHER:
		increment= min + (int)Math.ceil((level-min)/discr) * discr;
		n = (int) Math.ceil((max-increment)/discr) + 2;
		if (n <= 0)
			return;
		m_level.setSize(n);
		for( int i = 1; i < n; i++) {
			m_level.m_data[i]= increment;
			increment+= discr;
		}
		m_level.m_data[0] = level;
		m_level.m_data[n-1]= max;

		break;
	case RANGE_FULL:
		if (discr <= 0)
			return;
		n = (int) Math.ceil((max-min)/discr);
		if (n <= 0)
			return;
		m_level.setSize(n);
		increment= min;
		for( int i = 0; i < n; i++) {
			m_level.m_data[i]= increment;
			increment+= discr;
		}
		break;
	default: break;
	}
}

/**
 * Calculate the isolines for m_geomBase.
 */
public void makeIsolines() {

	makeIsolines(m_geomBase, m_level, m_isolines, m_scalar);

	m_isolines.update(m_isolines);
}

/**
 * Static function calculating isolines. For every element there will be done a cycle
 * over the levels.
 */
public static PgPolygonSet makeIsolines (PgElementSet geom, PdVector level, PgPolygonSet isoline, PdVector scalar) {

	if( geom.getDimOfElements() != 3) { return isoline; }

	if( scalar.m_data.length < geom.getNumVertices()) {
		PsDebug.warning("Given PdVector does not contain a fuction value for each vertex of the given geometry.");
		return isoline;
	}

	if ( isoline == null)
		isoline = new PgPolygonSet(geom.getDimOfVertices());
	else {
		isoline.setNumPolygons(0);
		isoline.setNumVertices(0);
	}

	if( level == null) {
		PsDebug.warning("No value to compute the isolines specified.");
		return isoline;
	}

	int			nEl	   = geom.getNumElements();
	PiVector	el[]   = geom.getElements();
	PdVector	pos[]  = geom.getVertices();
	PiVector	poly   = new PiVector(2);
	double		val;
	int			n;
	int			maxI, minI, idx1, idx2;
	int			nVetxIdx = 0;
	double		weight;
	int			vetxIdx[] = new int[3];
	int			vetxSeq[] = new int[3];

	for( int i = 0; i < nEl; i++) {

		maxI= 2;
		minI= 0;
		for( int j = 1; j < 3; j++) {
			if ( scalar.m_data[el[i].m_data[   2-j]] > scalar.m_data[el[i].m_data[maxI]])
				maxI= 2-j;
			if ( scalar.m_data[el[i].m_data[    j  ]] < scalar.m_data[el[i].m_data[minI]])
				minI=   j;
		}

		if ((( scalar.m_data[el[i].m_data[minI]] > level.getLastEntry())	||
			 ( scalar.m_data[el[i].m_data[maxI]] < level.getFirstEntry()))		) {
				continue;
		}

		idx1= level.indexOfValueInOrdering(scalar.m_data[el[i].m_data[minI]]);
		idx2= level.indexOfValueInOrdering(scalar.m_data[el[i].m_data[maxI]]);
		if ( idx1 == -1 )
			idx1= 0;
		n = isoline.getNumPolygons();
		if ( isoline.getMaxNumPolygons() < (n + idx2-idx1+1)) {
			isoline.setNumPolygons(2*isoline.getMaxNumPolygons());
			isoline.setNumPolygons(n);
		}

		n = ((PgPointSet)isoline).getNumVertices();
		if ( ((PgPointSet)isoline).getMaxNumVertices() < (n + 2*(idx2-idx1+1))) {
			((PgPointSet)isoline).setNumVertices(2*((PgPointSet)isoline).getMaxNumVertices());
			((PgPointSet)isoline).setNumVertices(n);
		}

		for ( int k = idx1; k <= idx2; k++) {

			val = level.m_data[k];

/**
 * Any value between these two must have crossed the edges.
 */
			nVetxIdx = 0;
			for( int j = 0; j < 3; j++ ) {
				if ( val == scalar.m_data[el[i].m_data[j]]) {
					vetxIdx[nVetxIdx] = el[i].m_data[j];
					vetxSeq[nVetxIdx] = j;
					nVetxIdx++;
				}
			}			
			switch( nVetxIdx ) {
			case 1: {
/**
 * We have found exactly one vetex that touches the desired level value.
 * There are 2 possibilities to be checked:
 * 1.	Both neighboring vertices in the element are above or below: the isoline
 *		is a single point.
 * 2.	One neighboring vertex is above and the other is below: the isoline
 *		crosses the opposite edge.
 */
					int nb1 = el[i].m_data[(vetxSeq[0]+1)%3];
					int nb2 = el[i].m_data[(vetxSeq[0]+2)%3];
					if((scalar.m_data[ nb1] < scalar.m_data[vetxIdx[ 0 ]] &&
						scalar.m_data[ nb2] < scalar.m_data[vetxIdx[ 0 ]]   ) ||
					   (scalar.m_data[ nb1] > scalar.m_data[vetxIdx[ 0 ]] &&
						scalar.m_data[ nb2] > scalar.m_data[vetxIdx[ 0 ]]   )   ) {
						poly.setSize(1); poly.m_data[ 0 ] = ((PgPointSet)isoline).addVertex(pos[ vetxIdx[ 0 ]]);
						isoline.addPolygon( poly );
						poly.setSize(2);
					}
					else {
						poly.m_data[ 0 ] = ((PgPointSet)isoline).addVertex(pos[ vetxIdx[0] ]);
						weight = (val - scalar.m_data[nb1])/(scalar.m_data[nb2] - scalar.m_data[nb1]);						
						poly.m_data[ 1 ] = ((PgPointSet)isoline).addVertex(PdVector.blendNew(weight, pos[nb2], 1-weight, pos[nb1]));
						isoline.addPolygon( poly );
					}
					break; 
				}
			case 2: {
/**
 * We have found exactly two vetices that touch the desired level value, they are
 * connected by a curve-segment. That's easy!
 */
					for(int q= 0; q < 2; q++)					
						poly.m_data[q] = ((PgPointSet)isoline).addVertex(pos[vetxIdx[q]]);


					isoline.addPolygon( poly );
					break;
				}
			case 3: {
/**
 * All three vertices lie on the level: the whole triangle boundary is added as a
 * closed polygon. This might cause difficulties in other algorithms that connect
 * polygon curves together.
 */
					poly.setSize(3);
					for(int q= 0; q < 3; q++)
						poly.m_data[q] = ((PgPointSet)isoline).addVertex(pos[el[i].m_data[q]]);

					isoline.setClosed(isoline.addPolygon( poly ), true);

					poly.setSize(2);
					break;
				}
			default:
/**
 * No vertex lies on the level: the level-curve either misses this element or
 * crosses two of its edges, in which case a segment is added.
 */
				nVetxIdx = 0;
				for( int j = 0; j < 3; j++ ) {
					int next= (j+1)%3;
					if ((( scalar.m_data[el[i].m_data[ j]] < val) && ( scalar.m_data[el[i].m_data[next]] > val)) ||
						(( scalar.m_data[el[i].m_data[ j]] > val) && ( scalar.m_data[el[i].m_data[next]] < val)) ) {
						weight = (val - scalar.m_data[el[i].m_data[j]])/(scalar.m_data[el[i].m_data[next]] - scalar.m_data[el[i].m_data[j]]);
						poly.m_data[nVetxIdx] = ((PgPointSet)isoline).addVertex(PdVector.blendNew(weight, pos[el[i].m_data[next]], 1-weight, pos[el[i].m_data[j]]));
						nVetxIdx++;
					}
				}
				if( nVetxIdx == 2)
					isoline.addPolygon( poly );
				break;
			}

		}
	}

/**
 * Now finally sort the curve properly: retrieve single polygons and incidences.
 */
	PuCleanMesh.identifyVertices(isoline, 1.e-10);
	PwCleanMesh.joinPolygons(isoline);

	return isoline;
}

/**
 * Render all given vertex positions as strings representing the given functionvalues.
 */
protected void showFunctionAsVertexLabels (boolean status) {

	int numV = ((PgPointSet)m_geomBase).getNumVertices();
	PdVector      vtex[] = ((PgPointSet)m_geomBase).getVertices();
	if ( status ) {
		for( int i = 0; i < numV; i++ ) {
			((P_Vector)vtex[i]).setName(Double.toString(m_scalar.getEntry(i)));
		}
	}
	else {
		for( int i = 0; i < numV; i++ ) {
			((P_Vector)vtex[i]).setName(Integer.toString(i));
		}
	}
	((PgPointSet)m_geomBase).showVertices(status);
	((PgPointSet)m_geomBase).showVertexLabels(true);
}

}
