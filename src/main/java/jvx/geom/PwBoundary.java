package jvx.geom;

import jv.geom.PgBndConstraint;
import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/** 
 * Workshop to extract the true boundary of a PgElementSet and create constraints 
 */
public class PwBoundary extends PjWorkshop  {
	/**
	 * Geometry if used in workshop mode.
	 */	
	protected 	PgElementSet 			m_elemSet;	
	protected 	PuDouble  		 		m_cornerAngle;
	protected 	double              	m_defCornerAngle;
	protected 	boolean			 		m_bMakeBoundaryConstraints;
	
	protected 	PuDouble 		 		m_lineTol 		= new PuDouble(PsConfig.getMessage(54045), this);
	protected 	double 			 		m_defLineTol 	= 0.001;
	protected 	PuDouble 		 		m_planeTol 		= new PuDouble(PsConfig.getMessage(54046), this);
	protected 	double 			 		m_defPlaneTol 	= 0.001;

	
	
/**
 * Call constructor of ParentClass and Initialize dialog.
 */
public PwBoundary() {
	super( PsConfig.getMessage(51065));
	m_cornerAngle = new PuDouble(PsConfig.getMessage(54047), this);
	m_defCornerAngle = 120.; // 120 degrees
	if (this.getClass() == PwBoundary.class) {
		init();
	}
}
/** 
 * Initialize the workshop.
 */
public void init() {
	super.init();
	setEnabledMakeConstraints(true);
	m_lineTol.setDefBounds( 0.0, 100.*m_defLineTol, 1.*m_defLineTol, 10.*m_defLineTol);
	m_lineTol.setDefValue( m_defLineTol);
	m_lineTol.init();
	
	m_planeTol.setDefBounds( 0.0, 100.*m_defPlaneTol, 1.*m_defPlaneTol, 10.*m_defPlaneTol);
	m_planeTol.setDefValue( m_defPlaneTol);
	m_planeTol.init();

	m_cornerAngle.setDefBounds( 0.,200.,1.,10.);
	m_cornerAngle.setDefValue( m_defCornerAngle);
	m_cornerAngle.init();
	
}
/**
 * Reset: set m_geom back to the saved copy m_geomSave and update. 
 */
public void reset() {
	super.reset();
	m_geom.copy(m_geomSave); // Reset geom to original.
	update(this);
}
/** 
 * Quit the workshop and remove the marks generated for the boundary
 */
public void close() {
	setUpdateSender( true);
	PwIdentify.removeMarks(m_geom);
	m_geom.update(m_geom);
	setUpdateSender( false);
	super.close();
}
/**
 * Perform the operation and close the workshop.
 */
public void ok() {
	makeBoundary();
	if (m_bMakeBoundaryConstraints) makeBoundaryConstraints();
	close();
}
/** 
 * Handle updates from the workshop, its geometry and its parameters.
 * @param 	source 	object containing changes.
 */
public boolean update(Object source) 
{	
	if( source == this )
	{
		setUpdateSender( true);
		PwIdentify.removeMarks(m_elemSet);
		PwCleanMesh.markCornerVertices( m_elemSet, m_cornerAngle.getValue());
		m_elemSet.update( m_elemSet);
		setUpdateSender( false);
		return super.update( null);
	}
	if (source == m_elemSet)
	{
		// Ignore updates sent by ourselves or while modal.
		if (isUpdateSender()) return true;
		if (isModal() == true) return true;
		// Otherwise attach to the actual geometry.
		setGeometry(m_elemSet);
		return true;
	}
	if( source == m_lineTol) return true;
	if( source == m_planeTol) return true;
	if( source == m_cornerAngle) return update(this);
	return super.update( source);
}
/** 
 * Set a geometry to the algorithm. 
 * Subclasses overwrite to observe specific geometry type.
 * @param 	geom 	new geometry.
 */
public void setGeometry(PgGeometry geom) {
	if (!(geom instanceof PgElementSet)) {
		PsDebug.warning("workshop requires instance of PgElementSet.");
		return;
	}
	super.setGeometry(geom);
	m_elemSet = (PgElementSet)geom;
	update(this);
}
/**
 * Removes the boundary if already there
 */
public void removeBoundary() {
	if (m_elemSet == null)
		return;
	if (m_elemSet.hasBoundary() == true)
		m_elemSet.removeBoundaries();
}
/**
 * Compute the boundary polygons of the element set
 */
public void makeBoundary() {
	if (m_elemSet == null)
		return;
	makeBoundary(m_elemSet);
}
///////////////////////// Getters and Setters ///////////////////////////
/** Return corner angle
 */
public double getCornerAngle() {
	return m_cornerAngle.getValue();
}
/** Set corner angle
 */
public void setCornerAngle(double angle) {
	m_cornerAngle.setValue(angle);
}
/** Return tolerance for lines
 */
public double getLineTol(){
	return m_lineTol.getValue();
}
/** Set tolerance for lines
 */ 
public void setLineTol(double tol){
	m_lineTol.setValue(tol);
}
/** Return tolerance for planes
 */
public double getPlaneTol(){
	return m_planeTol.getValue();
}
/** Set tolerance for planes
 */
public void setPlaneTol(double tol) {
	m_planeTol.setValue(tol);
}

////
// statics
public static void makeBoundary(	PgElementSet elemSet) {
	if( elemSet.hasBoundary())
		elemSet.removeBoundaries();
	int			numVert = ((PgPointSet)elemSet).getNumVertices();
	if (numVert < 1)
		return;
	
	PiVector[] elemInd		= elemSet.getElements();
	PiVector[] neighInd 	= elemSet.getNeighbours();
	int[]		elem;
	int[]		neigh;
	int			numElem = elemSet.getNumElements();
	int 		numBoundaryEdges = 0;
	
	// Loop through all elements and count 
	for (int i=0; i < numElem; ++i) {
		int size = elemInd[i].getSize();
		neigh = neighInd[i].m_data;
		for (int j=0; j < size; ++j)
			if (neigh[j] == -1)
				++numBoundaryEdges;
	}
	
	if (numBoundaryEdges == 0) {
		elemSet.setBoundary(new PgBndPolygon[0]);
		return;
	}
	
	// Build a polygon set of the boundary
	int spaceDim = ((PgGeometry)elemSet).getDimOfVertices();
	PgPolygonSet bnd = new PgPolygonSet(spaceDim);
	bnd.setNumVertices(numVert);
	bnd.setVertices(((PgPointSet)elemSet).getVertices());
	bnd.setNumPolygons(numBoundaryEdges);
	int curPolygon = 0;
	for (int i=0; i < numElem; ++i) {
		int size = elemInd[i].getSize();
		neigh = neighInd[i].m_data;
		elem = elemInd[i].m_data;
		for (int j=0; j < size; ++j)
			if (neigh[j] == -1)
				bnd.setPolygon( curPolygon++, elem[(j+1)%size], elem[(j+2)%size]);
	}
	// Join all polygon if possible
	PwCleanMesh.joinPolygons(bnd);
	numBoundaryEdges = bnd.getNumPolygons();

	PgBndPolygon[] boundary = new PgBndPolygon[numBoundaryEdges];
	for( int i = 0; i < numBoundaryEdges; i++){
		boundary[i] = new PgBndPolygon( spaceDim);
		boundary[i].setName(PsConfig.getMessage(true,45000, "Boundary") + " " + String.valueOf( i));
		PiVector vInd = bnd.getPolygon(i);
		boundary[i].setNumVertices(vInd.getSize());
		boundary[i].setGeometry( elemSet);
		boundary[i].getVertexInd().copy(vInd);
		boundary[i].makeElementInd();
		boundary[i].setClosed(bnd.isClosed(i));
	}
	elemSet.setBoundary(boundary);
}
///////////// CONSTRAINT INITIALISATION STUFF //////////////////////
public boolean isEnabledMakeConstraints() {
	return m_bMakeBoundaryConstraints;
}
public void setEnabledMakeConstraints(boolean make) {
	m_bMakeBoundaryConstraints = make;
}
/**
 * Make boundary constraints of the underlying elementSet
 */
public void makeBoundaryConstraints() {
	//check the geometry
	PgElementSet	geom = (PgElementSet)m_geom;
	if (geom.hasBoundary() == false)
		PsDebug.warning("Missing Boundary");
	PgBndPolygon[] bnds = geom.getBoundaries();
	// loop through all boundaries to find boundary shapes
	for (int i=0; i<bnds.length; ++i) {
		makeBoundaryConstraint(geom, i, m_lineTol.getValue(), m_planeTol.getValue());	
	}
	
	// Build collinear tangent directions for plane boundary constraints
	int i,j;
	for (i=0; i<bnds.length; ++i) {
		PgBndConstraint b1 = bnds[i].getBndConstraint();
		if (b1 == null)
			continue;
		if (!b1.hasShape(5)) // plane
			continue;
		
		int bnd1NumVert = ((PgPointSet)bnds[i]).getNumVertices();
		PiVector bnd1Ind = bnds[i].getVertexInd();
		int bnd1BeginInd = bnd1Ind.getEntry(0);
		int bnd1EndInd = bnd1Ind.getEntry(bnd1NumVert - 1);
		
		if (bnd1BeginInd == bnd1EndInd) {
			// bnd is closed, we can't set any tangents
			b1.m_startDir = null;
			b1.m_endDir = null;
			continue;
		}
		
		
		for (j=0; j<bnds.length; ++j) {
			if (i == j)
				continue;
			PgBndConstraint b2 = bnds[j].getBndConstraint();
			if (b2 == null)
				continue;
			if (!b2.hasShape(5)) // plane
				continue;
			
			// The two constraints i and j are plane constraints
			// find out if they are connected by comparing indices
			int bnd2NumVert = ((PgPointSet)bnds[j]).getNumVertices();
			PiVector bnd2Ind = bnds[j].getVertexInd();
			
			// get a dir perpendicular to both directions
			PdVector dir = PdVector.crossNew(b1.m_dir, b2.m_dir);
			dir.normalize();
			
			if (bnd1BeginInd == bnd2Ind.getEntry(0)) {
				b1.m_startDir = (PdVector)dir.clone();
				b2.m_startDir = (PdVector)dir.clone();
			} else if (bnd1BeginInd == bnd2Ind.getEntry(bnd2NumVert-1)){
				b1.m_startDir = (PdVector)dir.clone();
				b2.m_endDir = (PdVector)dir.clone();
			} else if (bnd1EndInd == bnd2Ind.getEntry(0)) {
				b1.m_endDir = (PdVector)dir.clone();
				b2.m_startDir = (PdVector)dir.clone();
			} else if (bnd1EndInd == bnd2Ind.getEntry(bnd2NumVert-1)) {
				b1.m_endDir = (PdVector)dir.clone();
				b2.m_endDir = (PdVector)dir.clone();
			}
			
		}
	}
		
}
/**
 * 	Finds out if the boundary polygon bnd is a line and if it is a plane.
 *  Creates a constraints depending on the shape
 *
 *  @param geom the geometry for which the constraint is created
 *  @param bndIndex Index of boundary in geom
 *  @param lineTol Error tolerance for line
 *  @param planeTol Error tolerance for plane
 */
public static void makeBoundaryConstraint(
		PgElementSet geom,
		int bndIndex,
		double lineTol,
		double planeTol)
{
	if (geom.hasBoundary() == false) {
		PsDebug.warning("Missing Boundary");
		return;
	}

	PgBndPolygon bndPoly[] = geom.getBoundaries();
	if (bndPoly.length - 1 < bndIndex) {
		PsDebug.warning("bndIndex to high");
		return;
	}


	
	PgBndPolygon poly = bndPoly[bndIndex];
	// Check if boundary is a line
	PiVector vInd = poly.getVertexInd();
	int numV = ((PgPointSet)poly).getNumVertices();
	PdVector v[] = ((PgPointSet)geom).getVertices();


	if (numV < 2)
		return;
	double polyLength = PdVector.dist(v[vInd.m_data[0]], v[vInd.m_data[numV-1]]);
	boolean bIsLine = true;
	if (polyLength > 1E-10) {
		for (int i=1; i<numV-1; ++i) {
			// Check for every point, if it lies in the close range of the line
			double nearToStart_d = PdVector.dist( v[vInd.m_data[0]], v[vInd.m_data[i]]);
			double nearToEnd_d = PdVector.dist( v[vInd.m_data[numV-1]], v[vInd.m_data[i]]);
			
			if (nearToStart_d > polyLength) {
				// Point lies beyond the end: check triangle inequality with given tolerance
				if ( ( polyLength + nearToEnd_d ) / nearToStart_d > ( 1. + lineTol))
					bIsLine = false;
	        } else if (nearToEnd_d > polyLength) {
				// Point lies beyond the start: check triangle inequality with given tolerance
				if ( ( polyLength + nearToStart_d ) / nearToEnd_d > ( 1. + lineTol))
					bIsLine = false;
	        } else {
				// Check if triangle inequality holds with given tolerance
				if ( ( nearToEnd_d + nearToStart_d ) / polyLength > ( 1. + lineTol))
					bIsLine = false;
			}
		}
	} else {
		bIsLine = false;
	}
	
	if (bIsLine) {
		PgBndConstraint constraint = new PgBndConstraint(((PgGeometry)geom).getDimOfVertices());
		constraint.setShape(4); // line
		constraint.m_start.copy(v[vInd.m_data[0]]);
		constraint.m_end.copy(v[vInd.m_data[numV-1]]);
		constraint.m_dir.sub( v[vInd.m_data[numV-1]], v[vInd.m_data[0]]);
		constraint.m_dir.normalize();
		bndPoly[bndIndex].setBndConstraint(constraint);
		
		return;
	}
	// Now check if it is a plane
	// find 3 non-collinear points
	if (numV < 3)
		return;
	
	PdVector normal = new PdVector(3);
	PdVector startPoint = new PdVector(3);
	boolean bValidNormal = false;
	
	PdVector edge1 = new PdVector(3);
	PdVector edge2 = new PdVector(3);
	PdVector dir3 = new PdVector(3);
	PdVector dir2 = new PdVector(3);
	PdVector start = new PdVector(3);
	PdVector end = new PdVector(3);
	
	for (int i=0; i<numV-2; ++i) {
		for (int j=i+1; j<numV-1; ++j) {
			
			for (int k=numV-1; k>j; --k) {
					edge1.sub(v[vInd.m_data[j]], v[vInd.m_data[i]]);
					edge2.sub(v[vInd.m_data[k]], v[vInd.m_data[i]]);
					normal.cross(edge1, edge2);
					if (!(normal.normalize()))
						continue;
					
					// Find point on plane u = v1 + a*edge1 + b*dir2 (a = 0)
					// dir2 has to lie within the plane of v1,v2,v3
					// edge2 = edge1*b + dir2*c and dir2*dir1 = 0
					// => b = (edge2*dir1)/(edge1*dir1)
	
					// we use dir3 as temporary vector
					dir3.cross(normal, edge1);
					dir3.normalize();
					dir2.copy(edge2);
					dir2.normalize();
					
					start.blend( 0.5, v[vInd.m_data[j]],0.5 ,v[vInd.m_data[i]]);
					end.blend( 0.5, v[vInd.m_data[k]],0.5 ,v[vInd.m_data[i]]);
			
					double b = PdVector.dotDir(dir2, end, start) / PdVector.dot(dir3, dir2);
					dir3.multScalar(b);
					startPoint.add(start, dir3);
					bValidNormal = true;
				break;
			}
			if (bValidNormal)
				break;
		}
		
		if (bValidNormal)
			break;
	}

	boolean isPlane = false;
	
	if (bValidNormal) {
		isPlane = true;
		for (int i=1; i<numV; ++i) {
			// test if (v[i] - v[0]) * normal vanishes
			edge1.sub( v[vInd.m_data[i]], v[vInd.m_data[0]]);
			double planeDistTest = Math.abs(PdVector.dot(edge1,normal));
			if (planeDistTest > planeTol) {
				isPlane = false;
				break;
			}
		}
	}

	if (isPlane == false) {
		
		PgBndConstraint constraint = new PgBndConstraint(((PgGeometry)geom).getDimOfVertices());
		constraint.setShape(3); // neither line nor plane
		bndPoly[bndIndex].setBndConstraint(constraint);

		return;
	}
	PgBndConstraint constraint = new PgBndConstraint(((PgGeometry)geom).getDimOfVertices());
	constraint.setShape(5); // plane

	constraint.m_start.copy(v[vInd.m_data[0]]);
	constraint.m_end.copy(v[vInd.m_data[numV-1]]);
	constraint.m_dir.copy(normal);

	bndPoly[bndIndex].setBndConstraint(constraint);
}

	static Class class$ (String name) {
		try  {
			return Class.forName( name);
		} catch( ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage());
		}
	}


}
