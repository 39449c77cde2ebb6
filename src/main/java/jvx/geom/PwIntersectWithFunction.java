package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PuCleanMesh;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.numeric.PnRootFinder;

/**
 *  Class to intersect elementSet with a codomain-plane of function.
 *  The class divides an element set into two element sets, where
 *  vertices off the level are put to the respective side.
 *  If an element is intersected by the level, the element can be divided into
 *  two elements separated by a new generated polygon set.
 *  Elements intersected by the level are also possible to be exclusively
 *  assigned to one surface.
 */
public class	PwIntersectWithFunction
extends			PwIntersectElementSet
{
	/** Function to play with. */
	protected PuFunction		m_function;
	/** Level from which on function values are shown. */
	protected PuDouble			m_level;
	/** Default function expression. */
	protected String m_defaultFunction = new String("u*u+v*v+w*w");	

	/** Optional vertex data for alternative control. */
	protected PdVector 			m_vertexData;	

	public 	static final int	FUNCTION	= 0;
	public 	static final int	DATA		= 1;	
	
	/** Mode defines if one is working with function or with vertex data. */
	protected int				m_mode	= FUNCTION;

	/** Vector defining normal to construct level set from data. */
	protected PdVector			m_normal;
		
	
		
/**
 * Construct empty ElementSet.
 */
public	PwIntersectWithFunction() { 
	super(PsConfig.getMessage(48006));
	// Initialize a jvx.function function with 3 variables with 1 result.
	m_function	= new PuFunction(3, 1);
	// Set variables;
	m_function.setVariables(new String[] { "u", "v", "w" });
	// Initialize a function "r^2".
	m_function.setExpression(m_defaultFunction);
	m_function.setParent(this);
	m_function.setName(PsConfig.getMessage(45005));

	m_level	= new PuDouble(PsConfig.getMessage(54059), this);
	m_level.setDefBounds(0.0, 10.0, 0.1, 1.0);
	m_level.setDefValue(1.0);
	m_level.init();
	
	// For DividePolygon:
	m_bFractionize	= new boolean[1];
	m_bCutElements	= new boolean[1];
	m_bFractionize[0]= false;
	m_bCutElements[0]= true;

	// Cancel Lists:
	m_cancelUpdateList= new Vector();
	m_cancelRemoveList= new Vector();

	// Default normal is the z-vector, i.e., function over xy-Plane.
	m_normal		= new PdVector(0., 0., 1.);

	if (getClass() == PwIntersectWithFunction.class)
		init();	
}
/**
 * Set the geometry on which this jvx.window is to work.
 */
public void	setGeometry(PgGeometry geom) {
	super.setGeometry(geom);
	if(m_geomSave == null) {
		m_geomSave = (PgGeometry)m_geom.clone();
	}
	int dim = m_geom.getDimOfVertices();
	m_function.setNumVariables(dim);
	if(dim == 4) {
		m_function.setVariables(new String[] { "u0", "u1", "u2", "u3" });
		m_function.setExpression("u0*u0+u1*u1+u2*u2+u3*u3");
	}
	else if(dim == 3) {
		m_function.setVariables(new String[] { "u", "v", "w" });
		m_function.setExpression("u*u+v*v+w*w");
	}
	else if(dim == 2) {
		m_function.setVariables(new String[] { "u", "v" });
		m_function.setExpression("u*u+v*v");
	}
	else if(dim == 1) {
		m_function.setVariables(new String[] { "u" });
		m_function.setExpression("u");
	}
	else {
		PsDebug.warning("void dimension of geometry, dim = " + dim);
		return;
	}
	computeBounds();
}
/**
 * Set mode, if the jvx.window works with function or optional vertex data.
 */
public void	setMode(int mode) {
	m_mode = mode;
	computeBounds();
}
/**
 * Get mode, if the jvx.window works with function or optional vertex data.
 */
public int	getMode() {
	return m_mode;
}
/**
 * Get function expression.
 */
public String	getFunction() {
	if (m_function.getNumFunctions() == 0)
    		return null;
    else
    	  return m_function.getExpression();
}

/**
 * Set function expression.
 */
 
 
  public void	setFunction(String function) {
  m_defaultFunction = new String(function);
	m_function.setExpression(m_defaultFunction);
	computeBounds();
}
/**
 * Set optional vertex data vector.
 */
public void	setScalarData(PdVector vData) {
	m_vertexData = vData;
	computeBounds();
}

/**
 * Get level value.
 */
public double	getLevel() {
	return m_level.getValue();
}
/**
 * Set level value.
 */
public void		setLevel(double level) {
	m_level.setValue(level);
}
/**
 * Update is recalled on all objects which had called addUpdate(this).
 */
public boolean	update(Object event) {
	if (event == this) {
		intersect();
		return super.update(this);
	}
	if (event == m_level) {
		intersect();
		return super.update(this);
	}
	if (event == m_function) {
		computeBounds();
		intersect();
		return super.update(this);
	}
	else
	return super.update(event);
}
/** 
 * Compute minimum and maximum values of arithmentic expression.
 */
private void		computeBounds() {
	double value = m_level.getValue();
	double relValue = (value - m_level.getMin())/(m_level.getMax() - m_level.getMin());
	if (m_geom == null)
		return;
	int numVertices = ((PgPointSet)m_geomSave).getNumVertices();
	if (numVertices < 1)
		return;
	double min = Double.MAX_VALUE;
	double max = Double.NEGATIVE_INFINITY;
	double fct;
	if (m_mode == FUNCTION) {
		PdVector[] vertices	= ((PgPointSet)m_geomSave).getVertices();	
		for (int i=0; i<numVertices; i++) {
			fct		= m_function.eval(0, vertices[i].m_data);
			if (fct < min) 
				min 	= fct;
			if (fct > max)
				max 	= fct;
		}	
		if (max - min < 1.e-10) {
			max		+= 1.;
			min		-= 1.;
		}
	}
	else {
		max 	= 1.;
		min		= -1.;
	}
	m_level.setBounds(min, max, (max-min)/100., (max-min)/10.);
	m_level.setValue(min + relValue*(max-min));

}
/**
 * Intersect geometry and function-plane.
 */
public void	intersect() {
	if (m_mode == FUNCTION)
		intersectWithFunction();
	else
		intersectWithPdVector();	
}
/**
 * Intersect geometry and function-plane.
 */
public void	intersectWithFunction() {
	if (m_elSet == null) {
		m_elSet = new PgElementSet[1];
		m_elSet[0]= (PgElementSet)m_geom;
	}
	m_elSet[0].copy(m_geomSave);
	reset();
	intersectWithFunction(m_level.getValue());
	m_geom.copy(m_elSet[0]);
}
/**
 * Intersect geometry and level set of vertex data.
 */
public void	intersectWithPdVector() {
	if (m_elSet == null) {
		m_elSet = new PgElementSet[1];
		m_elSet[0]= (PgElementSet)m_geom;
	}
	m_elSet[0].copy(m_geomSave);
	reset();
	intersectWithPdVector(m_level.getValue());
	m_geom.copy(m_elSet[0]);
}
/**
 * Compute scalar product of vertex normals with given vector, which 
 * is considered to be the normal to a level set.
 */
public void		computeVertexDataFromNormal() {
	// Get vertices and vertex normals.
	PgElementSet geom = (PgElementSet)m_geom;
	if (!geom.hasVertexNormals())
		geom.makeVertexNormals();
	int nv				= geom.getNumVertices();
	
	// Allocate vertex data if not existing.
	if (m_vertexData == null || m_vertexData.getSize() != nv)
		m_vertexData	= new PdVector(nv);
		
	// Normalize input vector.
	PdVector normal		= PdVector.copyNew(m_normal);
	boolean status		= normal.normalize();
	if (!status)
		return;

	// Compute scalar products.	
	for (int i=0; i<nv; i++) {
		m_vertexData.m_data[i] = PdVector.dot(normal, geom.getVertexNormal(i));
	}	
}
/**
 * Split action at function isolines.
 * Divide elements policy is applied. 
 */
public PgElementSet		splitAtFunction() {
	intersectWithFunction();
	PgElementSet polySet = splitFunctionIntersectedGeometry();
	polySet.setName(m_geom.getName() + " +");
	m_geom.setName(m_geom.getName() + " -");
	return polySet;	
}
/**
 * Split action at data isolines.
 * Divide elements policy is applied. 
 */
public PgElementSet	splitAtPdVector() {
	intersectWithPdVector();
	PgElementSet polySet = splitDataIntersectedGeometry();
	polySet.setName(m_geom.getName()+" +");
	m_geom.setName(m_geom.getName()+" -");
	return polySet;	
}
/**
 * Clip geometry at the level, if requested only the part above the level is kept.
 */
public void		clip(boolean bKeepInside) {
	if (m_mode == FUNCTION)
		clipAtFunction(bKeepInside);
	else
		clipAtPdVector(bKeepInside);	
}
/**
 * Clip geometry at the function level, if requested only the part above the level is kept.
 */
public void		clipAtFunction(boolean bKeepInside) {
	intersectWithFunction();	
	PgElementSet polySet = splitFunctionIntersectedGeometry();	
	if (bKeepInside) {
		if (polySet != null)
			m_geom.copy(polySet);
		else {
			((PgElementSet)m_geom).setNumElements(0);
			((PgElementSet)m_geom).setNumVertices(0);
		}
	}
}
/**
 * Clip geometry at the data level, if requested only the part above the level is kept.
 */
public void		clipAtPdVector(boolean bKeepInside) {
	intersectWithPdVector();	
	PgElementSet polySet = splitDataIntersectedGeometry();	
	if (bKeepInside) {
		if (polySet != null)
			m_geom.copy(polySet);
		else {
			((PgElementSet)m_geom).setNumElements(0);
			((PgElementSet)m_geom).setNumVertices(0);
		}		
	}
}
/**
 * Split intersected mesh into two parts, are the two geometries are
 * intersected by polygon set.
 */
protected PgElementSet	splitIntersectedGeometry() {
	if (m_mode == FUNCTION)
		return splitFunctionIntersectedGeometry();
	else 
		return splitDataIntersectedGeometry();
}
/**
 * Split intersected mesh into two parts, are the two geometries are
 * intersected by polygon set.
 */
protected PgElementSet	splitFunctionIntersectedGeometry() {
	PgElementSet geom 	= (PgElementSet)m_geom;
	if (m_bFractionize[0] == false)
		PwCleanMesh.cutAlongPolygonSet(geom, m_polygonSet);
	int nv				= geom.getNumVertices();
	PdVector[] vertices	= geom.getVertices();
	boolean[] tag		= new boolean[nv];
	double value		= m_level.getValue();	
	// Tag vertices below the level.
	for (int i=0; i<nv; i++) {
		tag[i] 	= ((m_function.eval(0, vertices[i].m_data) - value) < -1.e-10);
	}
	return splitGeometry(geom, tag);
}
/**
 * Split intersected mesh into two parts, are the two geometries are
 * intersected by polygon set.
 */
protected PgElementSet	splitDataIntersectedGeometry() {
	PgElementSet geom 	= (PgElementSet)m_geom;
	if (m_bFractionize[0] == false)
		PwCleanMesh.cutAlongPolygonSet(geom, m_polygonSet);
	int nv				= geom.getNumVertices();
	boolean[] tag		= new boolean[nv];
	double value		= m_level.getValue();	
	// Tag vertices below the level.
	for (int i=0; i<m_vertexData.getSize(); i++) {
		tag[i] 	= ((m_vertexData.m_data[i] - value) < -1.e-10);
	}
	for (int i=m_vertexData.getSize(); i<nv; i++) {
		tag[i] 	= false;
	}
	return splitGeometry(geom, tag);
}
/**
 * Split intersected mesh into two parts, are the two geometries are
 * intersected by polygon set.
 */
protected PgElementSet	splitGeometry(PgElementSet geom, boolean[] tag) {
	int numPositive		= 0;
	// Tag elements which have at least one tagged vertex.
	PiVector[] elements	= geom.getElements();
	int ne 				= geom.getNumElements();
	boolean[] tag2		= new boolean[ne];
	for (int i=0; i<ne; i++) {
		int esize	= elements[i].getSize();
		tag2[i]	= false;
		for (int j=0; j<esize; j++) {
			if (tag[elements[i].m_data[j]]) {
				tag2[i]= true;
				numPositive++;
				break;
			}
		}
	}

	PgElementSet polySet = (PgElementSet)geom.clone();
	// Mark elements to be removed from either geometry.
	for (int i=0; i<ne; i++) {
		if (tag2[i]) {
			polySet.setTagElement(i, 2);
		}
		else
			geom.setTagElement(i, 2);
	}
	geom.removeMarkedElements();   
	geom.removeUnusedVertices();
  	PwBoundary.makeBoundary(geom);
	polySet.removeMarkedElements();
	polySet.removeUnusedVertices();
  	PwBoundary.makeBoundary(polySet);
	return polySet;		
}	
/**
 * Intersect.
 */
public void	intersect(double level) {
	if (m_mode == FUNCTION)
		intersectWithFunction(level);
	else
		intersectWithPdVector(level);
}

/**
 * Intersect geometry with function level.
 */
protected  void  intersectWithFunction(double level) {
	PdVector fct 		= new PdVector(3);
	PdVector[] pp 		= new PdVector[3];		
	PiVector elem;
	int count = m_subElements[0].size();	
	for (m_currentIndex[0]=0; m_currentIndex[0]<count; m_currentIndex[0]++) {
		int positives=0,negatives=0,zeros=0;
		elem 		= (PiVector)m_subElements[0].elementAt(m_currentIndex[0]);
		for (int i=0;i<3; i++) {	
			pp[i]	= (PdVector)m_vertices[0].elementAt(elem.m_data[i]);
			fct.m_data[i] = m_function.eval(0, pp[i].m_data) - level;
			if (fct.m_data[i] > 1.e-10) positives++;
			else if (fct.m_data[i]<-1.e-10) negatives++;
			else {zeros++; fct.m_data[i]=0.0;}
		}
		
		if ((zeros==3) || (negatives==3) || (positives==3) ||
			  (((zeros==1) && ((negatives==2) || (positives==2))))) 
			// no event
			continue;
		// cut element into two, keep polygon line as a new element
		if (zeros==2) {
			// two points are on the level, get the point off the level
			int 		in;
			if		(fct.m_data[0] != 0.0) 
						in = 0;
			else if	(fct.m_data[1] != 0.0) 
						in = 1;
			else		in = 2;

			// Cut element is allowed.
			if (m_bCutElements[0]) {
				divideElement(0, in);
				m_polygonSetXEdges[0].addElement(new PiVector(
						elem.m_data[(in+1)%3],
						elem.m_data[(in+2)%3]));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
					new PiVector(addPolygonSetVertex(pp[(in+1)%3]),
								 addPolygonSetVertex(pp[(in+2)%3])));			
							
			}
		}
		else if (zeros==1) {
			int In;

			// get point on the level
			if		(fct.m_data[0] == 0.0) 
					In = 0;
			else if	(fct.m_data[1] == 0.0) 
					In = 1;
			else		In = 2;

			double[] val	= PnRootFinder.findValue(m_function, pp[(In+2)%3].m_data, pp[(In+1)%3].m_data, level);
			PdVector vf		= new PdVector(val);
			
			// Cut element is allowed.
			if (m_bCutElements[0]) {
				int i1 = addVertex(0, elem.m_data[(In+1)%3],
								     elem.m_data[(In+2)%3], vf); 
				divideIntoTwo(0, i1, In);		
				m_polygonSetXEdges[0].addElement(new PiVector(elem.m_data[In], i1));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
					new PiVector(addPolygonSetVertex(pp[In]),
								 addPolygonSetVertex(vf)));			
			}
		}	
		else if (positives==1){  
			int In;

			// get point above the level
			if (fct.m_data[0] > 0.0) In = 0;
			else if (fct.m_data[1] > 0.0) In = 1;
			else In = 2;

			// First Point;
			double[] val	= PnRootFinder.findValue(m_function, pp[In].m_data, pp[(In+1)%3].m_data, level);
			PdVector vf		= new PdVector(val);
			// Second Point.
			double[] val2	= PnRootFinder.findValue(m_function, pp[In].m_data, pp[(In+2)%3].m_data, level);
			PdVector vf2	= new PdVector(val2);		
			// Cut element is allowed.
			if (m_bCutElements[0]) {
				int i0 = addVertex(0, elem.m_data[In],
									     elem.m_data[(In+1)%3], vf); 
				int i1 = addVertex(0, elem.m_data[In],
									     elem.m_data[(In+2)%3], vf2); 
				divideIntoThree(0, i0, i1, In);
				m_polygonSetXEdges[0].addElement(new PiVector(i0, i1));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
						new PiVector(addPolygonSetVertex(vf),
									 addPolygonSetVertex(vf2)));			
				
			}
		}
		else  { 
			int In;

			// get point below the level
			if (fct.m_data[0]<0.0) In=0;
			else if(fct.m_data[1]<0.0) In=1;
			else In=2;

			// First Point;
			double[] val	= PnRootFinder.findValue(m_function, pp[In].m_data, pp[(In+1)%3].m_data, level);
			PdVector vf  	= new PdVector(val);
			// Second Point;
			double[] val2	= PnRootFinder.findValue(m_function, pp[In].m_data, pp[(In+2)%3].m_data, level);
			PdVector vf2	= new PdVector(val2);
			// Cut element is allowed.
			if (m_bCutElements[0]) {
				int i0 = addVertex(0, elem.m_data[In],
									     elem.m_data[(In+1)%3], vf);
				int i1 = addVertex(0, elem.m_data[In],
									     elem.m_data[(In+2)%3], vf2); 
				divideIntoThree(0, i0, i1, In);
				m_polygonSetXEdges[0].addElement(new PiVector(i0, i1));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
						new PiVector(addPolygonSetVertex(vf),
									 addPolygonSetVertex(vf2)));			
				
			}
		}	
	}
	// Insertion is finished, make sure polygon set is according to the element set.
	if (m_bCutElements[0]) {
		conformize(0);
		int nxe	= m_polygonSetXEdges[0].size();
		m_polygonSet.setNumPolygons(nxe);
		for (int i=0; i<nxe; i++) {
			m_polygonSet.setPolygon(i, (PiVector)m_polygonSetXEdges[0].elementAt(i));
		}
		((PgPointSet)m_polygonSet).setNumVertices(((PgPointSet)m_elSet[0]).getNumVertices());
		((PgPointSet)m_polygonSet).setVertices((PdVector[])((PgPointSet)m_elSet[0]).getVertices().clone());
	}
	else {
		int nl = m_polygonSetEdges.size();
		m_polygonSet.setNumPolygons(nl);
		int nv = m_polygonSetVertices.size();
		((PgPointSet)m_polygonSet).setNumVertices(nv);
		for (int i=0; i<nv; i++) {
			((PgPointSet)m_polygonSet).setVertex(i, (PdVector)m_polygonSetVertices.elementAt(i));   	
		}		
		for (int i=0; i<nl; i++) {
			m_polygonSet.setPolygon(i, (PiVector)m_polygonSetEdges.elementAt(i));
		}
		PuCleanMesh.identifyVertices(m_polygonSet, 1.e-10);
	}
	m_polygonSet.setGlobalPolygonColor(new Color(255,0,0));
	((PgPointSet)m_polygonSet).showVertices(false);	
}
/**
 * Intersect geometry with level of vertex data.
 */
protected void	intersectWithPdVector(double level) {
	// Compute vertex data by scalar product.
	computeVertexDataFromNormal();
	Vector vf		= new Vector();
	int nv	= ((PgPointSet)m_elSet[0]).getNumVertices();
	for (int i=0; i<nv; i++)
		vf.addElement(new PdVector(m_vertexData.m_data[i]));
	
	PdVector fct 	= new PdVector(3);
	PiVector elem;
	int count = m_subElements[0].size();	
	for (m_currentIndex[0]=0; m_currentIndex[0]<count; 
		 m_currentIndex[0]++) {
		int positives=0,negatives=0,zeros=0;
		elem 		= (PiVector)m_subElements[0].elementAt(m_currentIndex[0]);
		for(int i=0;i<3;i++) {
			fct.m_data[i] = ((PdVector)vf.elementAt(elem.m_data[i])).m_data[0] - level;
			if (fct.m_data[i] > 1.e-10) positives++;
			else if (fct.m_data[i]<-1.e-10) negatives++;
			else {zeros++; fct.m_data[i]=0.;}
		}
		
		if (zeros==3 || negatives==3 || positives==3 ||
			   ((zeros==1) && ((negatives==2) || (positives==2)))) 
		   ;
		else if (zeros==2) { 
			// two points are on polygon - divide element into two
			int in;	
			if 		(fct.m_data[0] != 0.) 
				in = 0;
			else if	(fct.m_data[1] != 0.) 
				in = 1;
			else	in = 2;
			// Cut element is allowed.
			if (m_bCutElements[0]) {
				divideElement(0, in);
				m_polygonSetXEdges[0].addElement(
					new PiVector(elem.m_data[(in+1)%3],
								 elem.m_data[(in+2)%3]));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
					new PiVector(addPolygonSetVertex(((PdVector)m_vertices[0].elementAt(elem.m_data[(in+1)%3]))),
								 addPolygonSetVertex(((PdVector)m_vertices[0].elementAt(elem.m_data[(in+2)%3])))));			
			}
		}
		else if (zeros==1) { 
			int In;
			if		(fct.m_data[0] == 0.) 
				In = 0;
			else if	(fct.m_data[1] == 0.) 
				In = 1;
			else	In = 2;
			double t = (fct.m_data[(In+1)%3]-fct.m_data[(In+2)%3]);
			PdVector vf1   = PdVector.blendNew( 
					 fct.m_data[(In+1)%3]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[(In+2)%3])),
					-fct.m_data[(In+2)%3]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[(In+1)%3])));
			// Cut element is allowed.
			if (m_bCutElements[0]) {
				int i1 = addVertex(0, elem.m_data[(In+1)%3], 
									 elem.m_data[(In+2)%3], vf1); 
				if (i1>=vf.size())
					vf.addElement(new PdVector(level));
				divideIntoTwo(0, i1, In);
				m_polygonSetXEdges[0].addElement(new PiVector(elem.m_data[In],i1));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
						new PiVector(addPolygonSetVertex(((PdVector)m_vertices[0].elementAt(elem.m_data[In]))), 
									 addPolygonSetVertex(vf1)));			
			}
		} 
		else if (positives==1){  
// two Points on Edge
			int In;
// get point above the level
			if   (fct.m_data[0] > 0.) In=0;
			else if(fct.m_data[1] > 0.) In=1;
			else In=2;

			// First Point;
			double t = fct.m_data[In] - fct.m_data[(In+1)%3];
			PdVector vf1  = PdVector.blendNew(
					 fct.m_data[In]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[(In+1)%3])),
					-fct.m_data[(In+1)%3]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[In])));
			// Second Point;
			t 	= fct.m_data[In] - fct.m_data[(In+2)%3];
			PdVector vf2 = PdVector.blendNew(
					 fct.m_data[In]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[(In+2)%3])),
					-fct.m_data[(In+2)%3]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[In])));		
			// Cut element is allowed.
			if (m_bCutElements[0]) {
				int i0 = addVertex(0, elem.m_data[In], 
									     elem.m_data[(In+1)%3], vf1); 
				if (i0>=vf.size())
					vf.addElement(new PdVector(level));
				int i1 = addVertex(0, elem.m_data[In], 
									     elem.m_data[(In+2)%3], vf2); 
				if (i1>=vf.size())
					vf.addElement(new PdVector(level));				
				divideIntoThree(0, i0, i1, In);
				m_polygonSetXEdges[0].addElement(new PiVector(i0, i1));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
						new PiVector(addPolygonSetVertex(vf1),
									 addPolygonSetVertex(vf2)));			
			}

		}
		else  { 
			// two Points on Edge
			int In;
			// get point below the level
			if   (fct.m_data[0]<0.) In=0;
			else if(fct.m_data[1]<0.) In=1;
			else In=2;

			// First Point;
			double t = fct.m_data[In] - fct.m_data[(In+1)%3];
			PdVector vf1  = PdVector.blendNew(
					 fct.m_data[In]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[(In+1)%3])),
					-fct.m_data[(In+1)%3]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[In])));
	
			// Second Point;
			t 	= fct.m_data[In] - fct.m_data[(In+2)%3];
			PdVector vf2 = PdVector.blendNew(
					 fct.m_data[In]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[(In+2)%3])),
					-fct.m_data[(In+2)%3]/t,
					 ((PdVector)m_vertices[0].elementAt(elem.m_data[In])));		
			// Cut element is allowed.
			if (m_bCutElements[0]) {
				int i0 = addVertex(0, elem.m_data[In],
									     elem.m_data[(In+1)%3], vf1);
				if (i0>=vf.size())
					vf.addElement(new PdVector(level));
				int i1 = addVertex(0, elem.m_data[In],
									     elem.m_data[(In+2)%3], vf2); 
				if (i1>=vf.size())
					vf.addElement(new PdVector(level));
				divideIntoThree(0, i0, i1, In);
				m_polygonSetXEdges[0].addElement(new PiVector(i0, i1));
			}
			// Cut element is not allowed.
			else {
				m_polygonSetEdges.addElement(
						new PiVector(addPolygonSetVertex(vf1),
									 addPolygonSetVertex(vf2)));			
			}	
		}
	}	
	if (m_bCutElements[0]) {
		conformize(0);
		int nxe	= m_polygonSetXEdges[0].size();
		m_polygonSet.setNumPolygons(nxe);
		for (int i=0; i<nxe; i++)
			m_polygonSet.setPolygon(i, (PiVector)m_polygonSetXEdges[0].elementAt(i));
		((PgPointSet)m_polygonSet).setNumVertices(((PgPointSet)m_elSet[0]).getNumVertices());
		((PgPointSet)m_polygonSet).setVertices((PdVector[])((PgPointSet)m_elSet[0]).getVertices().clone());
	}
	else {
		int nl = m_polygonSetEdges.size();
		m_polygonSet.setNumPolygons(nl);
		int npv = m_polygonSetVertices.size();
		((PgPointSet)m_polygonSet).setNumVertices(npv);
		for (int i=0; i<npv; i++) {
			((PgPointSet)m_polygonSet).setVertex(i, (PdVector)m_polygonSetVertices.elementAt(i));   	
		}		
		for (int i=0; i<nl; i++) {
			m_polygonSet.setPolygon(i, (PiVector)m_polygonSetEdges.elementAt(i));
		}
		PuCleanMesh.identifyVertices(m_polygonSet, 1.e-10);
	}	
	m_polygonSet.setGlobalPolygonColor(new Color(255,0,0));
	((PgPointSet)m_polygonSet).showVertices(false);

	// At the end resize m_vertexData, new vertices lie on the level.
	int nvNew	= ((PgPointSet)m_elSet[0]).getNumVertices();
	m_vertexData.setSize(nvNew);
	for (int i=nv; i<nvNew; i++) {
		m_vertexData.m_data[i] = level;
	}
}
} // class PwIntersectWithFunction
