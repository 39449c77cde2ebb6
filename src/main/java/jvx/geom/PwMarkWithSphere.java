package jvx.geom;

import java.util.Enumeration;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.number.PdVector_IP;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Workshop to mark the vertices of a PgPointSet geometry that lie inside a sphere.
 * If the geometry is of type PgElementSet, PgPolygonSet or PgPolygon then the
 * elements whose vertices are all marked can be marked as well.
 */

public class
	PwMarkWithSphere
		extends		PjWorkshop
		implements	PvPickListenerIf{

	/**
	 * Radius of Sphere to mark vertices.
	 */
	protected	PuDouble		m_Radius	=
			new PuDouble(PsConfig.getMessage(54308), this);
	
	protected	PdVector		m_centerOfSphere;
	protected	PdVector_IP		m_center_IP;
	
	protected	boolean			m_bInvertMarks;
	protected	boolean			m_bMarkElem;
	protected	boolean			m_bAddToSelection;
	
		
	// Geometry whose vertices are marked.
	protected	PgPointSet		m_geom;
	
	protected	PgPolygon		m_circle;
	protected	int				m_numVertOfCircle;

	protected	PdVector		m_normal;
	protected	boolean			m_bVisCircle;
	
	// Numbers of normals to average.
	protected	int				m_numOfAverages;
	// Place to hold last values of normals.
	protected	PdVector[]		m_listOfNormals;
	// Current Index to place next normal vector in.
	protected	int				m_currNormalsInd;

	// variable to represent a 3D basis of a sphere.
	private		PdVector[]		sphereBasis;

/**
 * PwMarkWithSphere Constructor.
 */



public PwMarkWithSphere() {
    super(PsConfig.getMessage(48017));
    if (getClass() == PwMarkWithSphere.class) 
    	init();

  }

/**
 * PwMarkWithSphere Initialisation.
 */
  public void init() {
  	super.init();
	m_bVisCircle	= false;

	m_Radius.setDefBounds(0.,10., 0.1, 1.);
	m_Radius.setDefValue(1.);
	m_Radius.init();
	
	m_bInvertMarks	= false;
	m_bMarkElem		= false;
	m_bAddToSelection	= false;
	
	m_centerOfSphere	= new PdVector();
	m_center_IP			= new PdVector_IP();
	m_center_IP.setParent(this);
	m_center_IP.setTitle(PsConfig.getMessage(48018));

	m_circle	= new PgPolygon(3);
	m_numVertOfCircle	= 32;
	m_circle.setNumVertices(m_numVertOfCircle);
	m_circle.setClosed(true);
	m_circle.showVertices(false);

	m_circle.setName(PsConfig.getMessage(45057));

	// init normal vector data.
	m_numOfAverages	= 10;
	m_currNormalsInd	= 0;
	m_listOfNormals	= PdVector.realloc(null, m_numOfAverages, 0);
  }
/**
 * Register this Workshop as PickListener at the specified Display.
 */
  public void setDisplay(PvDisplayIf display){
	super.setDisplay(display);
	if(m_display!=null){
		m_display.addPickListener(this);
		m_normal	= m_display.getCamera().getViewDir();
	}
  }
/**
 * Set the geometry to mark and add the circle to its displays.
 */
  public void setGeometry(PgPointSet geom){
	m_geom	= geom;
	m_centerOfSphere.setSize(3);
	m_centerOfSphere.copyArray(
			m_geom.getVertex((int)(geom.getNumVertices()*Math.random())) );
	m_center_IP.setVector(m_centerOfSphere);

	// Add the circle to each Display.
	m_displayList = ((PgGeometry)m_geom).getDisplayList();
	Enumeration e = m_displayList.elements();
	while (e.hasMoreElements()) {
		((PvDisplayIf)e.nextElement()).addGeometry(m_circle);
	}
	// Compute good default value for the radius.
	double diam = ((PgGeometry)m_geom).getDiameter();
	m_Radius.setBounds(0., diam, diam /100., diam /10.);
	m_Radius.setValue( diam /4.);
	m_Radius.update(m_Radius);
	// init normal vector data.
	int dimVertices = m_geom.getDimOfVertices();
	for( int i=0;i<m_numOfAverages; i++){
		m_listOfNormals[i].setSize(dimVertices);
	}
  }

/**
 * Update whenever something changed.
 */
public boolean update(Object event) {
	if (event == m_Radius) {
		markVertices();

		computeCircle(m_normal, m_numVertOfCircle);
		m_circle.update(m_circle);
		m_geom.update(m_geom);
		return true;
	}
	else if (event == m_center_IP) {
		markVertices();
		// get normal from display.
		if( m_display != null ){
			m_normal = m_display.getCamera().getViewDir();
		}else{
			// no display, use a default direction.
			m_normal = new PdVector(0.,0.,1.);
		}
		computeCircle(m_normal, m_numVertOfCircle);
		m_circle.update(m_circle);
		m_geom.update(m_geom);
		return true;
	}
	return super.update(event);
}
/**
 * Cancel current processing.
 */
  public void cancel(){
	int numVertices = m_geom.getNumVertices();
	PdVector vertices[] = m_geom.getVertices();
	P_Vector v;
	for(int i=0;i<numVertices;i++){
		v = (P_Vector)vertices[i];
		v.clearTag(1);
	}
	markElementsFromVertices();
	m_geom.update(m_geom);

	close();
  }

/**
 * Deregister this Workshop from the PickEvent.
 */
  public void close() {
	m_display.removePickListener(this);
	
	// Remove the circle from each display in which it was added.
	Enumeration e = m_displayList.elements();
	while (e.hasMoreElements()) {
		PvDisplayIf display = (PvDisplayIf)e.nextElement();
		display.removeGeometry(m_circle);
		display.update(display);
	}
	super.close();
  }

/**
 * Sample Vertices that are inside the sphere specifiedby the center of sphere 
 * and m_Radius.
 */
  public void markVertices(){
	int numVertices = m_geom.getNumVertices();
	
	int dimVert	=((PgGeometry)m_geom).getDimOfVertices();

	double radius = m_Radius.getValue();
	radius *= radius;
	double distance = 0.;

	if( m_bInvertMarks ) invertMarks(); // reset marks.
	
	// Local variables.
	PdVector v;
	P_Vector Pv;

	for(int i=0;i<numVertices;i++){
		v	= m_geom.getVertex(i);
		
		if( !m_bAddToSelection ){
			Pv	= (P_Vector)v;
			Pv.clearTag(1); // remove previous marks.
		}else{
			Pv	= (P_Vector)v;
			if(Pv.hasTag(1)){
				continue;
			}
		}

		for(int k=0; k<dimVert; k++){
			distance += (v.m_data[k]-m_centerOfSphere.m_data[k])*
						(v.m_data[k]-m_centerOfSphere.m_data[k]);
		}
		if(distance <=radius) Pv.setTag(1);

		distance = 0.;
	}

	if( m_bInvertMarks ) invertMarks(); // reset marks.
	if( m_bMarkElem )	markElementsFromVertices();
  }

/**
 * Invert the marks of all vertices.
 */
  protected void invertMarks(){
	// invert all marks this turns off or on marking vertices on the outside.
	int numVertices = m_geom.getNumVertices();
	for(int i=0;i<numVertices;i++){
		P_Vector Pv	= (P_Vector)m_geom.getVertex(i);
		if(Pv.hasTag(1)){
			Pv.clearTag(1);
		}else{
			Pv.setTag(1);
		}
	}
  }
/**
 * If elements are to be marked too. This invokes sampling of the elements. An
 * element is marked if and only if all vertices are marked.
 */
  protected void markElementsFromVertices(){
	// Update Elements when applicable.
	if ( m_geom instanceof PgElementSet){
		PgElementSet eSet = (PgElementSet)m_geom;
		int numElements = eSet.getNumElements();
		boolean bAllMarked	= true;
		P_Vector Pv;
		PiVector elements[] = eSet.getElements();
		PdVector vertices[] = eSet.getVertices();
		int sizeElem;
		
		for(int i=0;i<numElements; i++){
			sizeElem = elements[i].getSize();
			for(int j=0; j<sizeElem; j++){
				Pv	= (P_Vector) vertices[elements[i].m_data[j]];
				if(!Pv.hasTag(1)){
					bAllMarked	= false;
					break;
				}
			}
			if(bAllMarked){
				Pv = (P_Vector)elements[i]; Pv.setTag(1);
			}else{
				Pv = (P_Vector)elements[i]; Pv.clearTag(1);
				bAllMarked = true;
			}
		}
	} else if( m_geom instanceof PgPolygonSet ){
		PgPolygonSet polySet = (PgPolygonSet)m_geom;
		int numPoly = ((PgPolygonSet)m_geom).getNumPolygons();
		boolean bMark		= true;
		P_Vector Pv;
		PiVector polyList[] = polySet.getPolygons();
		PdVector vertices[] = polySet.getVertices();
		int sizePoly;
		
		for(int i=0; i<numPoly; i++){
			sizePoly = polyList[i].getSize();
			for(int j=0; j<sizePoly; j++){
				Pv	= (P_Vector) vertices[polyList[i].m_data[j]];
				if(!Pv.hasTag(1)){
					bMark	= false;
					break;
				}
			}
			if(bMark){
				Pv = (P_Vector)polyList[i]; Pv.setTag(1);
			}else{
				Pv = (P_Vector)polyList[i]; Pv.clearTag(1);
				bMark = true;
			}
		}
	}else if( m_geom instanceof PgPolygon ){
		PgPolygon polySet = (PgPolygon)m_geom;
		int numEdges = polySet.getNumEdges();

		P_Vector Pv;
		PiVector edges[] = polySet.getEdges();
		PdVector vertices[] = polySet.getVertices();

		for(int i=0;i<numEdges;i++){
			if( edges[i]==null || edges[i].getSize() < 2) continue;
			
			if( ((P_Vector)vertices[edges[i].m_data[0]]).hasTag(1) &&
				((P_Vector)vertices[edges[i].m_data[1]]).hasTag(1)
			){
				Pv = (P_Vector)edges[i]; Pv.setTag(1);
			}else{
				Pv = (P_Vector)edges[i]; Pv.clearTag(1);
			}
		}
	}else{
		PsDebug.warning("Cannot mark Elements/Polygons "+
						((PsObject)m_geom).getName()+" "+
						"is not a PgElementSet, PgPolygonSet or PgPolygon.");
		return;
	}
  }

/**
 * Method to refresh circle in currently visible 3D system.
 */
  protected void computeCircle( PdVector n, int numVert){
	
	if( n==null || n.getSize() != 3 ){
		n	= new PdVector(0.,0.,1. );
	}
	if( n.length() < 1.e-10 ){
		// == 0. don't compute anything.
		m_circle.setNumVertices(0);
		m_circle.update(m_circle);
		return;
	}else{
		PdVector x1	= PdVector.normalToVectorNew(n);
		PdVector x2	= PdVector.crossNew(n,x1);
		double radius = m_Radius.getValue();

		x1.setLength(radius);
		x2.setLength(radius);

		double rads = 2.*Math.PI/(double)numVert;

		int i;
		if( m_bVisCircle ){
			int numVertOfCircle = ((PgPointSet)m_circle).getNumVertices();
			if( numVertOfCircle != numVert){
				m_circle.setNumVertices(numVert);
			}
			PdVector[] xc	= ((PgPointSet)m_circle).getVertices();
			for(i=0;i<numVert;i++){
				xc[i].blend(Math.cos(rads*i),x1,
						Math.sin(rads*i),x2);
				xc[i].add(m_centerOfSphere);
			}
		} else {
			int numVertOfCircle = ((PgPointSet)m_circle).getNumVertices();
			if( numVertOfCircle != 3*numVert){
				m_circle.setNumVertices(3*numVert);
			}
			PdVector[] xc	= ((PgPointSet)m_circle).getVertices();
			PdVector x3		= (PdVector)n.clone();
			x3.setLength(radius);

			// three great circles of the sphere joined into one polygon.
			int k = 0;
			int nQuart = numVert/4;
			for(i = 0; i < nQuart; i++){
				xc[k].blend(Math.cos(rads*i),x1,
						Math.sin(rads*i),x2);
				xc[k++].add(m_centerOfSphere);
			}
			for(i = 0; i < numVert; i++){
				xc[k].blend(Math.cos(rads*i),x2,
						Math.sin(rads*i),x3);
				xc[k++].add(m_centerOfSphere);
			}
			for(i = nQuart; i < numVert; i++){
				xc[k].blend(Math.cos(rads*i),x1,
						Math.sin(rads*i),x2);
				xc[k++].add(m_centerOfSphere);
			}
			for(i = 0; i < numVert; i++){
				xc[k].blend(Math.cos(rads*i),x1,
						Math.sin(rads*i),x3);
				xc[k++].add(m_centerOfSphere); }
		}
	}
  }
/**
 * Method to compute three great circles of the sphere, oriented along the
 * given normal.
 */
  protected void computeSphere( PdVector n, int numVert ){
	
	int numVertOfSphere = ((PgPointSet)m_circle).getNumVertices();
	if( numVertOfSphere != 3*numVert){
		m_circle.setNumVertices(3*numVert);
	}
	
	if( sphereBasis == null){
		sphereBasis = PdVector.realloc( null,
					3, ((PgGeometry)m_geom).getDimOfVertices() );
	}
	double radius	= m_Radius.getValue();
	sphereBasis[0].copyArray(n);
	sphereBasis[0].setLength(radius);
	sphereBasis[1].normalToVector(n);
	sphereBasis[1].setLength(radius);
	sphereBasis[2].cross(sphereBasis[0],sphereBasis[1]);
	sphereBasis[2].setLength(radius);


	double rads = 2.*Math.PI/(double)numVert;

	int i, k;
	PdVector[] xc	= ((PgPointSet)m_circle).getVertices();

	// three great circles of the sphere joined into one polygon.
	k = 0;
	int nQuart = numVert/4;
	for(i = 0; i < nQuart; i++){
		xc[k].blend(Math.cos(rads*i), sphereBasis[1],
				Math.sin(rads*i), sphereBasis[2]);
		xc[k++].add(m_centerOfSphere);
	}
	for(i = 0; i < numVert; i++){
		xc[k].blend(Math.cos(rads*i), sphereBasis[2],
				Math.sin(rads*i), sphereBasis[0]);
		xc[k++].add(m_centerOfSphere);
	}
	for(i = nQuart; i < numVert; i++){
		xc[k].blend(Math.cos(rads*i), sphereBasis[1],
				Math.sin(rads*i), sphereBasis[2]);
		xc[k++].add(m_centerOfSphere);
	}
	for(i = 0; i < numVert; i++){
		xc[k].blend(Math.cos(rads*i), sphereBasis[1],
				Math.sin(rads*i), sphereBasis[0]);
		xc[k++].add(m_centerOfSphere);
	}
  }
/**
 * Method to return name.
 */
  public String getName(){
	return super.getName();
  }

  protected static void removeMarks(PgElementSet curve){
	int numElements = curve.getNumElements();
	P_Vector Pv;
	PiVector[] elements = curve.getElements();
	for(int i=0;i<numElements;i++){
		Pv	= (P_Vector) elements[i];
		Pv.clearTag(1);
	}
  }
  
  
/**
 * Set the radius of the geometry.
 *
 * @param rad double radius.
 */
  public void setRadius(double rad){
	this.m_Radius.setValue(rad);
	this.m_Radius.updatePanels(this.m_Radius);
  }
  
/**
 * Set center of the geometry.
 *
 * @param cen PdVector centre of geometry.
 */
  public void setCenter(PdVector cen){
	m_centerOfSphere.m_data[0] = cen.m_data[0];
	m_centerOfSphere.m_data[1] = cen.m_data[1];
	m_centerOfSphere.m_data[2] = cen.m_data[2];
	m_center_IP.update(m_centerOfSphere);
  }

/**
 * Set invert marks.
 *
 * @param bInvert boolean to invert current marks.
 */
  public void setInvertMarks(boolean bInvert){
	m_bInvertMarks = bInvert;
  }

/**
 * Does nothing.
 *
 * @param bMarkE unused.
 */
  public void setMarkElements(boolean bMarkE){
  }


  public void selectGeometry(PgGeometryIf geom) {
  }

  public void pickDisplay(PvPickEvent e) {
  }
  
  public void dragDisplay(PvPickEvent e) {
	pickDisplay(e);
  }

  public void pickInitial(PvPickEvent e) {
	PgGeometryIf geom = e.getGeometry();
	if( geom == m_circle )
		return;
	if( geom != null && geom instanceof PgPointSet ){ 
		m_geom = (PgPointSet)geom;
	}
	int sizeCenter = m_centerOfSphere.getSize();
	int dimVert	= m_geom.getDimOfVertices();

	PdVector v = e.getVertex();
	if( v.getSize() < sizeCenter ){
		int vsize = v.getSize();
		for(int i=0;i<vsize;i++){
			m_centerOfSphere.m_data[i] = v.m_data[i];
		}
		for(int i=vsize;i<sizeCenter;i++){
			m_centerOfSphere.m_data[i] = 0.;
		}
	}else{
		for(int i=0;i<sizeCenter;i++){
			m_centerOfSphere.m_data[i] = v.m_data[i];
		}
	}
	m_center_IP.update(m_centerOfSphere);

	// Set marks on vertices.
	markVertices();

	// Set normal of initial vertex.
	// Average the normals of the neighbouring elements if available.
	 
	PgElementSet elemSet = null;
	if( m_geom instanceof PgElementSet && dimVert == 3 ){
		elemSet = (PgElementSet)m_geom;
	}
	if( elemSet != null && elemSet.getNeighbours()!=null &&
												elemSet.hasElementNormals() &&
												e.getNormal()!=null && e.getElementInd()>=0){
		PiVector nb = elemSet.getNeighbour(e.getElementInd());
		m_normal = e.getNormal();
		int numNbrs = nb.getSize();
		PdVector elNormal;
		for(int i=0;i<numNbrs;i++){
			elNormal = elemSet.getElementNormal(nb.m_data[i]);
			if( elNormal == null )
				continue;
			m_normal.add(elNormal);
		}
		m_normal.normalize();			
	}else{
		m_normal = null;
		// get normal from display.
		if( m_display != null ){
			m_normal = m_display.getCamera().getViewDir();
		}else{
			m_normal = e.getNormal();
		}
		if( m_normal == null || m_normal.length() < 1.e-10 ||
									m_normal.getSize() < 3 ){
			// no usable normal, make up one.
			m_normal = new PdVector(0.,0.,1.);
		}
	}
	m_listOfNormals[m_currNormalsInd].copyArray(m_normal);

	// average with the previously stored normals.
	int indf = (m_currNormalsInd + 1)%m_numOfAverages;
	while(indf != m_currNormalsInd){
		m_normal.add( m_listOfNormals[indf] );
		indf = (indf + 1)%m_numOfAverages;
	}
	
	m_currNormalsInd = (m_currNormalsInd+1)%m_numOfAverages;
	m_normal.normalize();
	// draw circle
	computeCircle(m_normal, m_numVertOfCircle);
	m_circle.update(m_circle);
	// update geometry.
	m_geom.update(m_geom);
  }
  
  public void dragInitial(PvPickEvent e) {
	pickInitial(e);
  }

  public void pickVertex(PgGeometryIf geom, int indVertex, PdVector v) {
  }
  
  public void dragVertex(PgGeometryIf geom, int indVertex, PdVector v) {
  }
  
  public void markVertices(PvPickEvent e) {
  }
  
  public void unmarkVertices(PvPickEvent e) {
  }

}
