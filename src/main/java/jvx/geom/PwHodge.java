package jvx.geom;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Insets;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.project.PvViewerIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvDisplay;

import jvx.numeric.PnEnergy;
import jvx.numeric.PnEnergyMinimizer;
import jvx.numeric.PnHodgeU;
import jvx.numeric.PnHodgeW;
import jvx.project.PjWorkshop;
import jvx.surface.PgSurfaceGraph;

/**
 * <pre style="font-family: Fixedsys, monospace;
 * 		font-size: 10pt;
 *		border: 1px solid lightgray; padding: 5px; margin 10px;">
 * A workshop for Hodge Decomposition on triangulated 2-manifolds.
 * <u>Sample:</u>
 * <pre> 
 *	< PwHodge >
 *		< PgElementSet >
 *		< PnEnergyMinimizer >
 *			< PnHodgeU >
 *		</ PnEnergyMinimizer >
 *		< PnEnergyMinimizer >
 *			< PnHodgeW >
 *		</ PnEnergyMinimizer >
 *		< PgVectorField >
 *	</ PwHodge >
 * </pre>
 * 
 * </pre>
 *
 * @see        PjWorkshop
 * @see        PnHodgeU
 * @see        PnHodgeW
 */
public class PwHodge extends PjWorkshop {
	// State
	/**
	 * Number of loops for minimization in each iteration of partial
	 * minimizations.
	 */
	private static final int M_NUM_LOOPS = 1;
	
	/**
	 * Dimension of the domain.
	 */
	protected int m_dimOfDomain	= -1;
	
	/**
	 * Simplicial complex serving as domain.
	 */
	protected PgElementSet m_domain	= null;
	
	/**
	 * Replicas of domain to hold the various decomposition components
	 * 0-2.
	 */
	protected PgElementSet[] m_decDomain = null;
	
	/**
	 * Vector field to process.
	 */
	protected PgVectorField m_vf		= null;
	
	// Rotation free part.

	/**
	 * Minimizer which performs the minimization for rotation free energy.
	 */
	protected PnEnergyMinimizer m_diriU;
	
	/**
	 * Potential u of the rotation free part.
	 */
	protected PgElementSet m_u;
	
	/**
	 * Height function corresponding to u.
	 */
	protected PgSurfaceGraph m_uGraph;
	
	/**
	 * Gradient of u.
	 */
	protected PgVectorField m_gradU;
	
	// Divergence free part.
	
	/**
	 * Minimizer performing the minimization of divergence free energy.
	 */
	protected PnEnergyMinimizer m_diriW;

	/**
	 * Function w for defining a divergence free vector field.
	 */
	protected PgElementSet m_w;
	
	/**
	 * Graph of function w.
	 */
	protected PgSurfaceGraph m_wGraph;
	
	/**
	 * Jacobi gradient of function w.
	 */
	protected PgVectorField m_coGradW;
	
	// Harmonic part = vf - gradU - coGradW.
	/**
	 * Field of harmonic components of decomposition.
	 */
	protected PgVectorField m_v;
	
	// User defined parameters.
	/**
	 * Index of vector field in decomposition.
	 */
	protected PuInteger m_selectedVF;
	/**
	 * Number of vector fields available in triangulation.
	 */
	protected int m_numVF = 0;
	
	/**
	 * Flag to specify zero boundary condition of u at siloutte of triangulation.
	 */
	protected boolean m_bZeroBoundsU	= false;
	/**
	 * Flag to specify zero boundary condition of w at siloutte of triangulation.
	 */
	protected boolean m_bZeroBoundsW	= false;
	
	// Energies used.
	/**
	 * Energy of the rotation free part.
	 */
	protected PnHodgeU m_hodgeUEnergy;
	/**
	 * Energy of the divergence free part.
	 */
	protected PnHodgeW m_hodgeWEnergy;
	
	/**
	 * Flag indicating whether minimization starts automatically when
	 * the vector field changes.
	 */
	protected boolean m_bAutoUpdate = false;
	
	// State flags on what is computed.
	private boolean m_bUComputed		= false;
	private boolean m_bWComputed		= false;
	private boolean m_bLock				= false;
	private boolean m_bMinimizing		= false;
	private boolean m_bFirstTime		= true;
	
	//<visualization>
	// Windows on screen.
	/**
	 * Displays 0-1 for potentials u and w with their singularities,
	 * display 2 for the harmonic component.
	 */
	protected PvDisplayIf[] m_display;	
	protected Frame[]		m_frames;
	
	/**
	 * Singular points of the rotation part.
	 */
	protected PgPolygonSet	m_rotSing;
	
	/**
	 * Singular points of the divergence part.
	 */
	protected PgPolygonSet	m_divSing;
	
	/**
	 * Geometry holding icons of rotation singularities.
	 */
	protected PgPolygonSet	m_rotIcon;
	
	/**
	 * Geometry holding icons of divergence singularities.
	 */
	protected PgPolygonSet	m_divIcon;
	
	/**
	 * Vortex directions.
	 */
	protected PgVectorField	m_rotDir1;
	
	/**
	 * Field of one direction of divergence singularity.
	 */
	protected PgVectorField	m_divDir1;
	
	/**
	 * Second vortex direction.
	 */
	protected PgVectorField	m_rotDir2;
	
	/**
	 * Second field of divergence singularity.
	 */
	protected PgVectorField m_divDir2;
	
	/**
	 * Height offset of graphs applied for isometric triangulations.
	 */
	protected PuDouble		m_offset;
	
	/**
	 * Scaling applied to heights of graphs.
	 */
	protected PuDouble		m_scale;
	
	/**
	 * Scaling of singular emblems.
	 */
	protected PuDouble		m_scaleEmblem;
	//</visualization>
	
	private int m_detectionFlag = 0;
	public static int DETECT_SINKS_SOURCES = 1;
	public static int DETECT_VORTICES = 2;
	public static int DETECT_SADDLES = 4;

/**
 * Stops the minimization
 */
public void stop() {
	// Both minimizers are stopped without a null check, so this is only valid after construction,
	// which always creates m_diriU and m_diriW.
	m_diriU.stop();
	m_diriW.stop();
	m_bMinimizing = false;
}
/**
 * Flag true processes the u graph into the divergence features (m_divSing, m_divIcon), false
 * processes the w graph into the rotation features.
 */
protected void computeFeatures(boolean comp1) {
	if(comp1) {
		computeFeatures(m_uGraph, m_decDomain[0], m_divSing, m_divIcon,
    	        m_divDir1, m_divDir2, true, m_detectionFlag);
	}	else {
		computeFeatures(m_wGraph, m_decDomain[1], m_rotSing, m_rotIcon,
	        m_rotDir1, m_rotDir2, false, m_detectionFlag);
	}
}
/**
 * Computes features (singular points and their icons) consisting of all points 
 * having a maximum, having a minimum and of all points which are no maximum
 * and minimum in the function modelled by the heights of the graph.
 * @param graph element set whose last coordinate will be used as function values.
 * @param domain element set whose vertex list will be used for connectivity.
 * @param singularities singularity points.
 * @param icons icon polygons.
 * @param dir1 first direction at singularities.
 * @param dir2 second direction at singularities.
 * @param isU flag indicating whether features corresponding to potential u
 *    or w are computed.
 * @param detectionFlag combination of DETECT_* flags.
 */
private void computeFeatures(PgElementSet graph, PgElementSet domain,
		PgPolygonSet singularities, PgPolygonSet icons,
		PgVectorField dir1, PgVectorField dir2, boolean isU, int detectionFlag) {
	// Sinks and sources are searched only on u and vortices only on w, while saddles are searched
	// on both whenever DETECT_SADDLES is set.
	boolean ds_sources = (isU && (DETECT_SINKS_SOURCES & detectionFlag) != 0);
	boolean votices = (!isU && (DETECT_VORTICES & detectionFlag) != 0);
	boolean detectPoints = ds_sources || votices;
	boolean detectOthers = (DETECT_SADDLES & detectionFlag) != 0;
	
	// With none of the relevant flags set, the old singularity geometry is left as it was.
	if (!(detectPoints || detectOthers))
		return;
	
	int i, j;
	// The function value is read from index c1, the vertex dimension of the domain, which is the
	// extra height coordinate of the graph.
	int c1 = ((PgGeometry)domain).getDimOfVertices();
	PdVector graphVtx[] = ((PgPointSet)graph).getVertices();
	PdVector domVtx[] = ((PgPointSet)domain).getVertices();
	int numVtx			= ((PgPointSet)domain).getNumVertices();

	// Make copy of 3rd coordinates.
	PdVector origCoord3 = new PdVector(numVtx);
	// This copy of the heights is never read below; the heights are restored from vtxCoordCopy
	// instead.
	for(int k=0; k<numVtx; k++)
		origCoord3.m_data[k] = graphVtx[k].m_data[c1];
	
	// Initialization.
	PgVertexStar vStar = new PgVertexStar();
	int next, last;
	double len, fA=0, fB=0, fC=0;
	PiVector ellipPoly = new PiVector();
	PdBaryDir deBary = new PdBaryDir(3);
	PdBaryDir baryDir = new PdBaryDir(3);
	PdVector dist = new PdVector(c1);
	PdVector dim1 = new PdVector(c1+1);
	PdVector ux = new PdVector(c1+1);
	PdVector rotUx = new PdVector(c1+1);
	// The icon set is emptied on every call, so icons always describe only the current
	// singularities.
	icons.setNumPolygons(0);
	((PgPointSet)icons).setNumVertices(0);
	((PgPointSet)icons).showVertices(false);
	icons.showPolygonColors(true);
	PdVector normalSum = new PdVector(c1+1);
	PdVector pa = new PdVector(c1+1);
	PdVector pb = new PdVector(c1+1);
	
	// Compute singular points of triangulation.
	PiVector[] singularInd = computeSingularities(graph, singularities, 
			dim1, detectPoints, detectOthers);
	// singLen counts only the singularities kept by the detection flags, so it sizes editBary and
	// initEdge.
	int singLen = singularInd[0].getSize();
	
	// Remove old vector fields in sigularities.
	((PgPointSet)singularities).removeAllVectorFields();
	((PgPointSet)graph).removeAllVectorFields();
	// Fill with vector.
	dir1.setGeometry(singularities);
	dir2.setGeometry(singularities);
	// Each kept singularity owns two vertices (2*i and 2*i+1), so the direction fields hold twice
	// as many vectors as there are singularities.
	int vtxLen = dir1.getNumVectors();
	// Every vector is zeroed first, so the base vertex 2*i always keeps a zero vector and only
	// slot 2*i+1 gets a direction below.
	dim1.setConstant(0.);
	for(j=0; j<vtxLen; j++) {
		dir1.setVector(j, dim1);
		dir2.setVector(j, dim1);
	}
	
	// This normal field is attached to the graph by computeLaplacianNormalDiscrete and is then
	// hidden.
	PgVectorField xiL = new PgVectorField(3);
	((P_Vector)rotUx).setName("laplacian discrete");
    // Compute sum of normals of star.
	computeLaplacianNormalDiscrete(graph, xiL, vStar, 
			dim1, ux, normalSum, pa, pb);
	
	int k;
	PdVector eig1 = new PdVector(2);
	PdVector eig2 = new PdVector(2);
	PdVector temp2 = new PdVector(2);
	// Backup location of indices of initial point of eigenvectors at each 
	// singularity on first and second location.
	PdBaryDir[][] editBary = new PdBaryDir[2][singLen];
	// editBary and initEdge are filled for each singularity but are not read later in this method.
	int[][] initEdge = new int[2][singLen];
	// Compute sum of euclidian normals of surface mesh.
	PdVector vtxNormFree[] = ((PgPointSet)graph).getVertexNormals();
	// Get a copy of positions so that we can restore the heights.
	PdVector vtxCoordCopy[] = PdVector.copyNew(graphVtx, numVtx);
	// Scale heights down by some factor to allow intersection of EV
	// ellipses for neighbouring singular points.
	double eigScale = .0001;
	// The heights are squashed, for example by a factor 0.0001 so that 2.0 becomes 0.0002, before
	// the star geometry is measured. The direction lengths are later divided by eigScale, and all
	// heights are restored after the loop.
	for (i=0; i<numVtx; i++)
		graphVtx[i].m_data[c1] *= eigScale;
	// Compute angle difference.
	for(i=0; i<singLen; i++) {
	  // k is current singularity.
	  k = singularInd[0].m_data[i];
	  // Create star of vertex.
	  vStar.makeVertexStar(domain, singularInd[0].m_data[i], -1);
      // The link is taken as a cyclic ring, with next and last pointing at the neighbours after
      // and before index j.
      PiVector links = vStar.getLink();
	  vtxLen = links.getSize();
	  // m11, m12 and m22 build up the symmetric 2x2 moment matrix of this vertex.
	  double m11=0, m12=0, m22 = 0;
	  PdVector vtxAngle = new PdVector(vStar.getSize());
	  // sumAngle is the total angle of the star. Each vertex angle divided by it gives its share
	  // of a full 2*pi turn.
	  double sumAngle = PwBary.getVertexAngles(vStar, graph, vtxAngle);
	    
	  // Start with angle 90 degree.
	  double phi = Math.PI/2;
	  rotUx.setConstant(0.0);
	  
	  // Sum up rotated vectors of the star.
	  next = 1; last = vtxLen-1;
		// The first pass only adds up the averaged rotated vectors into rotUx, which gives the
		// normal direction used in the second pass.
		for(j=0; j<vtxLen; j++) {
		  // Rotate by 90 degees.
		  rotate90(graphVtx[k],
		      		 graphVtx[links.m_data[j]], 
		      		 graphVtx[links.m_data[next]], 
		      		 pa, dim1, ux);
		  rotate90(graphVtx[k], 
		             graphVtx[links.m_data[j]], 
		             graphVtx[links.m_data[last]], 
		             pb, dim1, ux);
		  // Average both rotations.
		  ux.add(pa,pb);
	      ux.multScalar(0.5);

	      rotUx.add(ux);	      
	      
	      next++; last++;
		  if (next == vtxLen)
			next = 0;
		  if (last == vtxLen)
		    last = 0;
		}
		
	  // The ring pointers are reset because the second pass walks the same link again from the
	  // start.
	  next = 1; last = vtxLen-1;

	  // Compute second moment matrix:
	  for(j=0; j<vtxLen; j++) {
	    rotate90(graphVtx[k], 
			            graphVtx[links.m_data[j]], 
			            graphVtx[links.m_data[next]], 
			            pa, dim1, ux);
	    rotate90(graphVtx[k], 
		         	      graphVtx[links.m_data[j]], 
			              graphVtx[links.m_data[last]], 
		         	      pb, dim1, ux);
	    // Average both rotations.
	    ux.add(pa, pb);
	    ux.multScalar(0.5);
	      
	    // The length is taken before normalize, so fC weights the unit direction by the original
	    // length.
	    len = ux.length();
	    ux.normalize();
	    
	    // Compute normal direction by normalizing the sum.
	    dim1.copyArray(rotUx);
	    dim1.normalize();
	    
	    // Reverse normal if opposite to vertex normal.
	    if((c1 == 2) && (vtxNormFree != null)) {
		  if(PdVector.dot(dim1, vtxNormFree[k]) < 0)
		    dim1.multScalar(-1);
		}
	    fC = len * PdVector.dot(ux, dim1);
	    
	    double cosin = Math.cos(phi);
	    double sinin = Math.sin(phi);
	    // Accumulate entries of second moment matrix.
	    m11 += cosin * cosin * fC;
	    m12 += sinin * cosin * fC;
	    m22 += sinin * sinin * fC;
	    
	    // Increase angle phi.
	    phi = phi + ((vtxAngle.m_data[j]/sumAngle)*2.*Math.PI);
	    
	    next++; last++;
		if (next == vtxLen)
		  next = 0;
		if (last == vtxLen)
		  last = 0;
	  }
	    
	  // eig1 and eig2 come back scaled by their eigenvalues, so len1 and len2 are the magnitudes
	  // of those eigenvalues.
	  compute2DEV(m11, m12, m22, dist, eig1, eig2);
	  double len1 = eig1.length();
	  double len2 = eig2.length();
	    
	  // For w features with a type above 1 (saddles), the axes are replaced by the two
	  // combinations eig1 plus or minus sqrt(|len2/len1|)*eig2.
	  if ((!isU) && (singularInd[1].m_data[i]>1)) {// If rotation and only saddles,
		eig1.normalize();
		eig2.normalize();
		    
	    temp2.copy(eig1);
	    eig1.blend(Math.sqrt(Math.abs(len2 / len1)), temp2, 1, eig2);
	    // eig2 is copied before it goes into blend, so the blend reads its old value while writing
	    // into it.
	    eig2.blend(-Math.sqrt(Math.abs(len2 / len1)), temp2, 1, PdVector.copyNew(eig2));
	  }
	    
	  // Uni-form eigen vectors.
	  eig1.normalize();
	  eig2.normalize();
	    
	  double eigAngle, angleToEV2;
	  eigAngle=0; angleToEV2=0;	    
	  // computing of the angle in respect to the first point
	  if (eig1.m_data[0] <= 1)
	    angleToEV2 = Math.acos(eig1.m_data[0]);
	  // acos only returns angles in [0, pi]. A negative y turns this into 2*pi minus the angle, so
	  // the result lies in [0, 2*pi).
	  if (eig1.m_data[1] < 0)
	    angleToEV2 = -angleToEV2 + (2*Math.PI);
	    eigAngle = angleToEV2;

	    
	  //we are using only the first point which correspond to the 
	  //last of the ring
	  int localtIndex = vStar.getVertexLocInd().m_data[0];
	  // The start direction is the triangle edge opposite local index plus 2, taken modulo 3, in
	  // the first element of the star.
	  deBary.copyArray(PdBaryDir.TRIANGLE_EDGE[(localtIndex + 2)%3]);
	  
	  // The direction is turned by eigAngle around the vertex. The element it ends in is returned
	  // and is used to convert the barycentric direction.
	  int elemInit = PwBary.rotateAtVertex(graph, 
	      		vStar.getElement().m_data[0], localtIndex, 
	      		deBary, baryDir, new PdBary(3), eigAngle);
	  
	  PiVector thisElem = graph.getElement(elemInit);	    
	    //store the rotated direction
	  PdBaryDir.getVector(dist, baryDir, 
			  			domVtx[thisElem.m_data[0]],
			  			domVtx[thisElem.m_data[1]],
			  			domVtx[thisElem.m_data[2]]);	  
	  dim1.copy(dist);
	  // Scale direction by eigen value and undo height scaling.
	  dim1.multScalar(Math.sqrt(Math.abs(len1)*m_scaleEmblem.getValue()) / 
			  dim1.length() / eigScale);
	  // Only slot 2*i+1, the vertex lying on the domain plane, gets the direction.
	  dir1.setVector(2*i+1, dim1);
	    
	  editBary[0][i] = PdBaryDir.copyNew(baryDir);
	  initEdge[0][i] = elemInit;
	    
	  // for the second
	  eigAngle=0; angleToEV2=0;	    
	  //computing of the angle in respect to the first point
	  if (eig2.m_data[0] <= 1)
	    angleToEV2 = Math.acos(eig2.m_data[0]);
	  if (eig2.m_data[1] < 0)
	    angleToEV2 = -angleToEV2 + (2*Math.PI);
	  eigAngle = angleToEV2;
	    
	  localtIndex = vStar.getVertexLocInd().m_data[0];
	  deBary.copyArray(PdBaryDir.TRIANGLE_EDGE[(localtIndex + 2)%3]);
	  
	  elemInit = PwBary.rotateAtVertex(graph, vStar.getElement().m_data[0], 
	      			localtIndex, deBary, baryDir,  new PdBary(3), eigAngle);
	    
	  thisElem = graph.getElement(elemInit);
	  PdBaryDir.getVector(
	      dist, baryDir, 
	      domVtx[thisElem.m_data[0]],
	      domVtx[thisElem.m_data[1]],
	      domVtx[thisElem.m_data[2]]);
	 // Create direction of EV.
	  dim1.copy(dist);
	  dim1.multScalar(Math.sqrt(Math.abs(len2)*m_scaleEmblem.getValue()) / 
			  dim1.length() / eigScale);
	  dir2.setVector(2*i+1, dim1);

	  // Set icon (only for 2 dimensional domains).
	  if(c1<3) {
		int type = singularInd[1].m_data[i];
		// Only extrema get icons: -1 for a minimum, 1 for a maximum, and 0 is also allowed.
		if(type <= 1) {
			// Add icon.
			dist.copyArray(domVtx[k]);
			// Scale icon by eigen values.
			eig1.copy(dir1.getVector(2*i + 1));
			eig2.copy(dir2.getVector(2*i + 1));
			// Boost icons with zero eigen value.
			double l1 = eig1.length();
			double l2 = eig2.length();
			// The shorter axis is multiplied by (long/short)^2. For lengths 4 and 1 the short axis
			// becomes 16, so an axis with a near-zero eigenvalue can still be seen. If either
			// length is 1e-10 or less, nothing is changed.
			if ((l1>1.e-10) && (l2>1.e-10)) {
				if (l1 > l2)
					eig2.multScalar((l1*l1)/(l2*l2));
				else
					eig1.multScalar((l2*l2)/(l1*l1));
			}
			// temp2 is used here only as scratch storage for the ellipse points.
			addEllipse(icons, ellipPoly, domVtx[k], eig1, eig2, temp2, type);
		}
	  }
	}	// For all singular vertices.
		    
	// Copy back height data.
	PdVector.copy(graphVtx, 0, vtxCoordCopy, 0, numVtx);

	((PgPointSet)singularities).addVectorField(dir1);
	((PgPointSet)singularities).addVectorField(dir2);
	((PgPointSet)singularities).setGlobalVectorColor(Color.red);
	((PgPointSet)singularities).setGlobalVectorSize(3.0);
	((PgPointSet)singularities).showVectorArrows(true);
	return;
}
/**
 * Returns rotation free potential u.
 * @return potential u.
 */
public PgElementSet getPotentialU() {
	return m_u;
}
/**
 * Computes 2D eigen value/vector from matrix [m_11, m_12; m_12, m_22].
 * Handles positive, negative and vanishing cases.
 * @param m_11 input entry of second moment matrix.
 * @param m_12 input entry of second moment matrix.
 * @param m_22 input entry of second moment matrix.
 * @param x scratch vector, not modified.
 * @param evx output major eigen vector scaled by its eigen value.
 * @param evy output minor eigen vector scaled by its eigen value.
 */
private static void compute2DEV(double m_11, double m_12, double m_22,
			PdVector x, PdVector evx, PdVector evy) {
	// Distinguish some cases:
	double p, q, temp;
	// If the off-diagonal entry is close to zero, the matrix is taken as diagonal. This also
	// avoids dividing by m_12 below.
	if (Math.abs(m_12) < 1.e-10) {
		// Diagonal matrix.
		if (Math.abs(m_11) >= Math.abs(m_22)) {
			evx.set(m_11, 0); evy.set(0, m_22);
		} else {
			evx.set(0, m_22); evy.set(m_11, 0);
		}
	} else {
		// The eigenvalues are p plus or minus sqrt(p^2 - det). For example [2,1;1,2] gives p = 2
		// and q = 1, so the eigenvalues are 3 and 1.
		p = (m_11 + m_22) / 2;
		q = p*p - m_11*m_22 + m_12*m_12;
		// A negative discriminant can only come from rounding for a symmetric matrix, so it is
		// clamped to zero.
		if (q<0) q = 0; else q = Math.sqrt(q);
		temp = p + q;
		q = p - q;
		// Always sort descending by magnitude.
		if (Math.abs(temp) < Math.abs(q)) {
			p = temp; temp = q; q = p;
		}
		// The eigenvector for eigenvalue t is (-(m22-t)/m12, 1). For the example above this is
		// (1,1) for 3 and (1,-1) for 1.
		evx.set(-(m_22-temp)/m_12, 1);
		evy.set(1, -(m_11-q)/m_12);
		evx.normalize();
		// The unit vector is multiplied by the signed eigenvalue, so its length is the
		// eigenvalue's magnitude and a negative value flips its direction.
		evx.multScalar(temp);
		evy.normalize();
		evy.multScalar(q);
	}
}
/**
 * Setting up automatic minimization on changes of the vector field.
 * @param theAutoUpdate boolean - theAutoUpdate = true-->minimize automatically
 */
public void setAutoUpdate(boolean theAutoUpdate) {
	m_bAutoUpdate = theAutoUpdate;
}
/**
 * Getting the returnValue - AutoUpdate value
 * @return theAutoUpdate boolean - value for AutoUpdate
 */
public boolean getAutoUpdate() {
	return m_bAutoUpdate;
}
/**
 * Computes and sets the gradient of the rotation free part.
 * The computation is performed based on the discrete gradients of the
 * hat function basis.
 */
protected void computeGradient() {
	// The gradients of the hat functions come from the u energy. Until they exist, nothing is
	// computed and m_gradU is left unchanged.
	PdVector[][] gradFi = ((PnHodgeU)m_diriU.getEnergy()).getGradFi();
	if(gradFi==null) return;

	int numElem = m_domain.getNumElements();
	PiVector elem[] = m_domain.getElements();
	PdVector der[] = ((PgPointSet)m_u).getVertices();
	m_gradU.setNumVectors(numElem);
	PdVector gradient[] = m_gradU.getVectors();
	try {
	for(int i=0; i<numElem; i++) {
		gradient[i].setConstant(0.);
		// Only 3 local vertices are read per element, which assumes a triangle domain;
		// setVectorField makes sure of this.
		for(int j=0; j<3; j++) {
			// It is important to go through the local vertices to keep sign.
			int vInd = elem[i].m_data[j];
			// The sum runs over only m_dimOfDomain components. Any other components stay 0.
			for(int k=0; k<m_dimOfDomain; k++)
				gradient[i].m_data[k] += der[vInd].m_data[0] * gradFi[i][j].m_data[k];
		}
	}
	}catch(NullPointerException ex) { PsDebug.warning("Calculation aborted "+ex.toString());}
}
/**
 * Computes and sets the co-gradient of the divergence free part.
 * The computation is performed based on the rotated discrete gradients of the
 * hat function basis.
 */
protected void computeJGradient() {
	// This is the same as computeGradient, but it uses the rotated gradients of the w energy.
	PdVector[][] gradFi = ((PnHodgeW)m_diriW.getEnergy()).getJGradFi();
	if(gradFi==null) return;

	int numElem = m_domain.getNumElements();
	PiVector elem[] = m_domain.getElements();
	PdVector der[] = ((PgPointSet)m_w).getVertices();
	m_coGradW.setNumVectors(numElem);
	PdVector gradient[] = m_coGradW.getVectors();
	try {
	for(int i=0; i<numElem; i++) {
		gradient[i].setConstant(0.);
		for(int j=0; j<3; j++) {
			// It is important to go through the local vertices to keep sign.
			int vInd = elem[i].m_data[j];
			for(int k=0; k<m_dimOfDomain; k++)
				gradient[i].m_data[k] += der[vInd].m_data[0] * gradFi[i][j].m_data[k];
		}
	}
	}catch(NullPointerException ex) { PsDebug.warning("Calculation aborted "+ex.toString());}
}
/**
 * Computes and sets the harmonic part.
 */
protected void computeHarmonic() {
	int numElem = m_domain.getNumElements();
	m_v.setNumVectors(numElem);
	PdVector harmonicVF[] = m_v.getVectors();
	try {
	// Harmonic = vf - grad u - J grad w, worked out per element. It needs both parts to have been
	// computed for the same element count.
	for(int i=0; i<numElem; i++) {
		// Gradient part is stored in gradient, divergence in jacobi.
		harmonicVF[i].sub(m_vf.getVector(i), m_gradU.getVector(i));
		harmonicVF[i].sub(m_coGradW.getVector(i));
	}
	}catch(NullPointerException ex) { PsDebug.warning("Calculation aborted "+ex.toString());}
}
/**
 * Sets whether boundary dofs of potential w shall have zero values.
 * @param theZeroBoundsW boundary values for w are zero.
 */
public void setZeroBoundsW(boolean theZeroBoundsW) {
	m_bZeroBoundsW = theZeroBoundsW;
    ((PnEnergy)m_hodgeWEnergy).setZeroGradientAtBounds(m_bZeroBoundsW);
    // When zero boundaries are switched off, w keeps its current values as the starting point.
    if(theZeroBoundsW) {
	    int numVtx = ((PgPointSet)m_w).getNumVertices();
	    for(int i=0; i<numVtx; i++)
	    	((PgPointSet)m_w).setVertex(i, 0.);
    }
    // The minimizer is handed the surface and energy again so that it uses the changed boundary
    // setting and the reset values.
    m_diriW.setSurface(m_domain, m_w);
    m_diriW.setEnergy(m_hodgeWEnergy);
}
/**
 * Returns whether boundary dofs of potential w shall have zero values.
 * @return boundary values for w are zero.
 */
public boolean getZeroBoundsW() {
	return m_bZeroBoundsW;
}
/**
 * Creates a point set of all critical points of a triangulation
 * (maximum, minimum and saddles) with respect to its last coordinate.
 * @param surf triangulation whose last coordinate is tested.
 * @param minColor color of minima.
 * @param midColor color of saddle points.
 * @param maxColor color of maxima.
 * @param tolerance minimum height difference to neighbours.
 * @return point set of critical points, or null if surf is less than 3D.
 */
protected static PgPointSet createPointSetFromZMaxMinCrit(PgElementSet surf,
	Color minColor, Color midColor, Color maxColor, double tolerance) {
	int d = ((PgGeometry)surf).getDimOfVertices();
	// Return if domain not at least 3D.
	if(d<3) return null;
	PgPointSet graphVF = new PgPointSet(((PgGeometry)surf).getDimOfVertices());
	((PgGeometry)graphVF).setModelMatrix(((PgGeometry)surf).getModelMatrix());
	graphVF.assureVertexColors();
	graphVF.showVertexColors(true);
	((PsObject)graphVF).setName(PsConfig.getMessage(45016) + " " + 
			((PsObject)surf).getName());
	// Get singular points.
	PdVector[] svtx = ((PgPointSet)surf).getVertices();
	PdVector gv = new PdVector(((PgGeometry)surf).getDimOfVertices());
	// Type encoded as follows: 1 means maximum, -1 means minimum,
	// higher numbers count sign changes around the vertex.
	PiVector[] singularInd = getZMaxMinCrit(surf, tolerance);
	int singLen = singularInd[0].getSize();
	for(int i=0; i<singLen; i++) {
		gv.copy(svtx[singularInd[0].m_data[i]]);
		if(singularInd[1].m_data[i]==1) {
			((P_Vector)gv).setName(" +");
			graphVF.addVertex(gv);
			// Colors are set at index i, which matches the index of the new vertex only if graphVF
			// was empty before, as it is here.
			graphVF.setVertexColor(i, maxColor);
		} else if(singularInd[1].m_data[i] == -1) {
			((P_Vector)gv).setName(" -");
			graphVF.addVertex(gv);
			graphVF.setVertexColor(i, minColor);
		} else {
			((P_Vector)gv).setName(" " + singularInd[1].m_data[i]);
			graphVF.addVertex(gv);
			graphVF.setVertexColor(i, midColor);
		}
	}
	return graphVF;
}
/**
 * Returns all critical points of a triangulation with respect to its
 * last coordinate.
 * @param thisSurf element set whose last coordinate is tested for
 *    individual star vertices.
 * @param tolerance minimum distance between last coordinate of center 
 *    vertex and vertices of the star to enforce a topologic sign.
 * @return PiVector array of size 2. The first contains indices of singular
 *    vertices, the latter contains type 1 for maximum, -1 for minimum,
 *    otherwise the number of sign changes.
 */
protected static PiVector[] getZMaxMinCrit(PgElementSet thisSurf, double tolerance) {
	int dimension = ((PgGeometry)thisSurf).getDimOfVertices();
	// Return if domain not at least 3D.
	if(dimension < 3)
		return null;
	int c1 = dimension - 1;
	int lVtx = ((PgPointSet)thisSurf).getNumVertices();
	PiVector mX = new PiVector();
	PiVector mY = new PiVector();
	PgVertexStar vStar = new PgVertexStar();
	PdVector U[] = ((PgPointSet)thisSurf).getVertices();

	int vertCount = 0;
	// Optimize search for elements at a vertex
	int[] verts = new int[lVtx];
	// The -1 marks a vertex that belongs to no element. Such a vertex is passed as the start
	// element to makeVertexStar.
	for (int i = 0; i < verts.length; i++) {
		verts[i] = -1;
	} 
	PiVector[] elements = thisSurf.getElements();
	int lElt = thisSurf.getNumElements();
	// Each vertex keeps the last element that contains it, which gives makeVertexStar a starting
	// element without having to search.
	for (int i = 0; i < lElt; i++) {
		int l2 = elements[i].getSize();
		for (int j = 0; j < l2; j++) 
			verts[elements[i].m_data[j]] = i;
	}
	for (int i=0; i<lVtx; i++) {
		vStar.makeVertexStar(thisSurf, i, verts[i]);
		PiVector link = vStar.getLink();

		// Boundary vertices are skipped, since their link is not a closed ring.
		if (vStar.isClosed()) {
			boolean up = true, down = true;
			int type = 0;
			// Neighbours within the tolerance of the centre height count as neither up nor down,
			// so flat stretches do not add sign changes.
			double cmpVal = U[i].getEntry(c1);
			double offsetUp = cmpVal + tolerance;
			double offsetDown = cmpVal - tolerance;
			int l = link.getSize();
			double value;
			// Keep previous direction up or down.
			int prevDir = 0;
			// A vertex is reported as a saddle only when its height crosses the centre height 3 or
			// more times.
			int maxCrossFold = 3;
			int startCross = 0;
			for (int j=0; j<l; j++) {
				value = U[link.getEntry(j)].getEntry(c1);
				// Test if candidate is maximum or minimum.
				if(value > offsetDown)	down = false;
				if(value < offsetUp )	up = false;
				// Compute signed direction changes.
				if (value > offsetUp && prevDir < 0) {
					type++;
					prevDir = 1;
				} else if (value < offsetDown && prevDir > 0) {
					type++;
					prevDir = -1;
				} else if (prevDir == 0) {
					// Take sign of first vertex outside the tolerance band.
					if (value > offsetUp)
						prevDir = 1;
					else if (value < offsetDown)
						prevDir = -1;
					// Remember sign.
					startCross = prevDir;
				}
			}
			// If first value was different, count another type since loop ended.
			if(startCross != prevDir)
				type++;
			// Add candidate with type 1 for maximum, -1 for minimum.
			if (down || up || type >= maxCrossFold) {
				// mX holds the vertex indices and mY their types: 1 for a maximum, -1 for a
				// minimum, otherwise the number of crossings.
				mX.addEntry(i);
				if (down)
					mY.addEntry(1);
				else if (up)
					mY.addEntry(-1);
				else
					mY.addEntry(type);
				// vertCount is counted up but never returned.
				vertCount++;
			}
		}
	}
	// Copy resulting data to singularInd.
	PiVector[] singularInd = new PiVector[2];
	singularInd[0] = mX;
	singularInd[1] = mY;
	return singularInd;
}
/**
 * Returns whether a decomposition has been completed.
 */
protected boolean alreadyGotSomething() {
	// This is false until the first full decomposition has finished, and it becomes false again
	// when setVectorField is called.
	if(m_bFirstTime) return false;
	else			return true;
}
/**
 * Completes Hodge Decomposition and finishes computation.
 */
private void completeDecomposition() {
	// Compute harmonic component from other two parts.
	computeHarmonic();
	// The flags are only cleared after both parts are done, so a new minimize call is refused
	// until then.
	m_bMinimizing = false;
	m_bFirstTime = false;
}
/**
 * Makes sure that displays and frames are allocated.
 */
private boolean allocateDisplays() {
	// Displays are only created once. Once display 0 exists, all three are taken to exist.
	if(m_display[0]==null) {
		int i,x,y,dx,dy;
		PvViewerIf viewer = getViewer();
		if(viewer==null) {
			PsDebug.warning("workshop needs viewer to open displays (use setViewer)");
			return false;
		}
		m_display[0] = viewer.newDisplay(PsConfig.getMessage(54079), true);
		m_display[1] = viewer.newDisplay(PsConfig.getMessage(54080), true);
		m_display[2] = viewer.newDisplay(PsConfig.getMessage(54081), true);
		// Arrange frames side by side, initially hidden.
		dx=350; dy=270;
		m_frames = new Frame[3];
		for(i=0; i<3; i++) {
			m_frames[i]=m_display[i].getFrame();
			// With three frames placed in one row, x is 10, 360 and 710, and y is always 10.
			x=(i%3)*dx+10;
			y=(i/3)*dy+10;
 			m_frames[i].setBounds(x,y,dx,dy);
 			m_frames[i].setVisible(false);
		}
	}
	return true;
}
	/**
	 * Returns rotation free vector field gradFU.
	 * @return m_gradU
	 */
	public PgVectorField getRotationFree() {
		return m_gradU;
	}
	/**
	 * Returns divergence free vector field CoGradW.
	 * @return m_coGradW
	 */
	public PgVectorField getDivergenceFree() {
		return m_coGradW;
	}
	
	// Event handling.
	/**
	 * Processes events sent by components.
	 * @param event update event.
	 */
	public boolean update(Object event) {
		// Events sent while this workshop is itself notifying are passed upward unchanged, which
		// breaks update loops.
		if (event == null || isUpdateSender())
			return super.update(null);
			
		// update(this) pushes the new results out to every dependent geometry while the sender
		// flag is set, so their echoes are ignored.
		if(event==this) {		
			setUpdateSender(true);
			// Geometry changed, commit this to displays.
			if (m_uGraph != null)
				m_uGraph.update(m_u);
			if (m_wGraph != null)
				m_wGraph.update(m_w);
			for(int i=0; i<3; i++) {	
				if (m_decDomain[i] != null)
					m_decDomain[i].update(null);
			}
			if (m_divSing != null)
				m_divSing.update(null);
			if (m_divIcon != null)
				m_divIcon.update(null);
			if (m_rotSing != null)
				m_rotSing.update(null);
			if (m_rotIcon != null)
				m_rotIcon.update(null);
			setUpdateSender(false);
		} else if (event == m_diriU) {
			// Partial updates during minimization are ignored. Work is only done once the
			// minimizer has stopped.
			if (m_diriU.isStopped()) {

				computeGradient();
				computeFeatures( true);
				m_bUComputed = true;
				// Wait for second part to finish.
				if (m_bWComputed) {
					completeDecomposition();
					update(this);
				}
			}
			return true;
		} else if (event == m_diriW) {
			if (m_diriW.isStopped()) {

				computeJGradient();
				computeFeatures(false);
				m_bWComputed = true;
				// Wait for first part to finish.
				if (m_bUComputed) {
					completeDecomposition();
					update(this);
				}
			}
			return true;
		} else if(event==m_domain) {
			int numVF = ((PgPointSet)m_domain).getNumVectorFields();
			if(m_numVF!=numVF) {
				m_numVF = numVF;
				// If the number of fields changed, the selector bounds are reset. With no fields
				// left, the selector goes to 0.
				m_selectedVF.setBounds(1, m_numVF, 1, 2);
				if(m_numVF<1) m_selectedVF.setValue(0);
				m_selectedVF.update(null);
			}
			// Pass this information on to other components.
			return super.update(null);
		} else if(event==m_vf) {
			// Try updating in case we are in auto mode.
			if(m_bAutoUpdate)
				minimize();
			// Pass this information on to other components.
			return super.update(null);
		} else if(event==m_selectedVF) {			
			// Switch vector field and update.
			setVectorField(m_domain, m_selectedVF.getValue()-1);
			// Try updating.
			if(m_bAutoUpdate)
				minimize();
			// Pass this information on to other components.
			return super.update(null);
		} else if(event==m_offset) {
			if (m_uGraph != null) {
				m_uGraph.setOffset(m_offset.getValue());
				m_uGraph.update(m_uGraph);				
			}
			if (m_wGraph != null) {
				m_wGraph.setOffset(m_offset.getValue());
				m_wGraph.update(m_wGraph);				
			}
			// Pass this information on to other components.
			return super.update(null);
		} else if(event==m_scale) {
			if (m_uGraph != null) {
				m_uGraph.setScalingFactor(m_scale.getValue());
				m_uGraph.update(m_uGraph);
			}
			if (m_wGraph != null) {
				m_wGraph.setScalingFactor(m_scale.getValue());
				m_wGraph.update(m_wGraph);
			}
			// Pass this information on to other components.
			return super.update(null);
		} else if(event==m_uGraph) {
			// Moving the graph changes the heights, so the features must be recomputed. Before the
			// first result there is nothing to recompute.
			if(alreadyGotSomething()) {
				// Update and compute computed on all displays.
				computeFeatures(true);
				setUpdateSender(true);
				m_divSing.update(null);
				m_divIcon.update(null);
				m_decDomain[0].update(null);
				setUpdateSender(false);
			}
			// Fit display to fill the area fully.
			m_display[0].fit();		
			// Pass this information on to other components.
			return super.update(null);
		} else if(event==m_wGraph) {
			if(alreadyGotSomething()) {
				// Update and compute computed on all displays.
				computeFeatures(false);
				setUpdateSender(true);
				m_rotSing.update(null);
				m_rotIcon.update(null);
				m_decDomain[1].update(null);
				setUpdateSender(false);
			}
			// Fit display to fill the area fully.
			m_display[1].fit();		
			// Pass this information on to other components.
			return super.update(null);
		} else if(event==m_scaleEmblem) {
			if(alreadyGotSomething()) {
				// Update and compute computed on all displays.
				computeFeatures(true);
				computeFeatures(false);
				setUpdateSender(true);
				m_divSing.update(null);
				m_divIcon.update(null);
				m_rotSing.update(null);
				m_rotIcon.update(null);
				m_decDomain[0].update(null);
				m_decDomain[1].update(null);
				setUpdateSender(false);
			}
			// Fit display to fill the area fully.
			m_display[0].fit();		
			m_display[1].fit();		
			// Pass this information on to other components.
			return super.update(null);
		}

		return super.update(event);
	}
	/**
	 * Returns the graph of function w of the
	 * Hodge Decomposition of a triangulation.
	 * @return graph of w.
	 */
	public PgSurfaceGraph getWGraph() {
		return m_wGraph;
	}
	/**
	 * Specifies dimension of display.
	 * @param i display is window m_frames[i].
	 * @param x width.
	 * @param y height.
	 */
	public void setDisplaySize(int i, int x, int y) {
		// Without a viewer the frames cannot be created, so nothing is resized.
		if(!allocateDisplays()) return;
	    Insets ins = m_frames[i].getInsets();
    	m_frames[i].setSize(x + ins.left + ins.right, y + ins.top + ins.bottom);	    
	}
	/**
	 * Starts the minimization of both potentials <i>u, w</i> of the
	 * Hodge Decomposition of the current vector field.
	 */
	public void minimize() {
		if ((m_domain == null) || (m_vf == null)) {
			PsDebug.warning("No domain or vector field.");
			return;
		}
		// m_bLock is set while setVectorField rebuilds its objects, so a minimize from an event
		// cannot run on half-built state.
		if (m_bLock)
			return;
		if (m_bMinimizing)
			return;
		m_bMinimizing = true;
		m_bUComputed = false;
		m_bWComputed = false;
		// Both minimizers are started one after the other. update() handles their stop events in
		// either order.
		m_diriU.minimize();
		m_diriW.minimize();
	}
	/**
	 * Sets visibility of singular vector compoenents.
	 * @param i 0 for divergence, 1 for rotation 
	 * @param flag set visible or not
	 */
	public void setVisibleFeat(int i, boolean flag) {
		if (i == 0) {
			((PgGeometry)m_divSing).setVisible(flag);
			((PgGeometry)m_divIcon).setVisible(flag);
			setUpdateSender(true);
			m_divSing.update(null);
			m_divIcon.update(null);
			setUpdateSender(false);
		} else if (i == 1) {
			((PgGeometry)m_rotSing).setVisible(flag);
			((PgGeometry)m_rotIcon).setVisible(flag);
			setUpdateSender(true);
			m_rotSing.update(null);
			m_rotIcon.update(null);
			setUpdateSender(false);
		}
	}
	/**
	 * Returns visibility of singular vector field.
	 * @param i 0 for divergence, 1 for rotation 
	 * @return true for visible.
	 */
	public boolean getVisibleFeat(int i) {
		if (i == 0) {
			return ((PgGeometry)m_divSing).isVisible();
		} else if (i == 1) {
			return ((PgGeometry)m_rotSing).isVisible();
		}
		return false;
	}
	/** 
	 * Computes a vector in the plane of triangle (x1 x2 x3) from the
	 *    edges at x1, weighted by the cotangents of the angles.
	 * @param x1 first point of vector triangle.
	 * @param x2 second point of vector triangle.
	 * @param x3 third point of vector triangle.
	 * @param da result vector, may be null.
	 * @param temp optional temp which may be null.
	 * @param temp2 second optinal temp which may be null.
	 * @return result vector.
	 */
	private PdVector rotate90(
			PdVector x1, PdVector x2, PdVector x3,
		    PdVector da, PdVector temp, PdVector temp2) {
		// The cotangent weights come from PdVector.angle, which returns degrees and is converted
		// to radians here.
		double angle1, angle2;
		int dim = x1.getSize();
		if(da==null) da = new PdVector(dim);
		if(temp==null) temp = new PdVector(dim);
		if(temp2==null) temp2 = new PdVector(dim);
		
		temp.sub(x3,x2);	//edge
		temp2.sub(x3,x1); //temp2 = d0
		da.sub(x2,x1); //dirs=da
		
		// Compute angle between vertices.
		angle1 = PdVector.angle(temp2, da)*Math.PI/(double)180;
		da.multScalar(-1);
		// Compute angle.
		angle2 = PdVector.angle(temp, da)*Math.PI/(double)180;
		
		// Weight edges by cotangents.
		temp.multScalar(Math.cos(angle1)/Math.sin(angle1));	
		temp2.multScalar(Math.cos(angle2)/Math.sin(angle2));			
		// da = temp + temp2;
		da.add(temp,temp2);
		
		// Return new rotated vector.
		return da;
	}
/**
 * Decides if point y is inside a given polygon in 2D.
 * Algorithm is based on racing a line from the point in +x direction, counting
 * intersections with polygon edges with an even/odd rule. An odd count
 * means inside, an even count outside of polygon.
 * @param set polygon list of vertices and definition.
 * @param polygonNo index of polygon to be tested.
 * @param y test point.
 * @return true if point is inside polygon.
 */
protected static boolean inside2D(PgPolygonSet set, int polygonNo, PdVector y) {
	// If this polygon is not closed, leave.
	if(!set.isClosed(polygonNo))
		return false;
	
	// Count Intersections.
	int cut = 0;
	int dimOfVtx	= ((PgGeometry)set).getDimOfVertices();	
	PdVector[] pVtcs = ((PgPointSet)set).getVertices();
	PiVector poly = set.getPolygon(polygonNo);
	int lVtcs = poly.getSize();
	PdVector a = new PdVector(dimOfVtx);
	PdVector b = new PdVector(dimOfVtx);
	// The polygon is treated as closed, with its last index repeating the first. So the loop
	// covers lVtcs-1 edges and ip1 wraps to 0 on the last edge.
	for(int i=0; i<lVtcs-1; i++) {		
		// Check edge a,b.
		int ip1 = i+1;
		if(ip1>=lVtcs-1) ip1-=(lVtcs-1);
		a.copyArray(pVtcs[poly.m_data[i]]);
		b.copyArray(pVtcs[poly.m_data[ip1]]);
		// No intersection with edge possible.
		if(a.m_data[0] < y.m_data[0] && b.m_data[0] < y.m_data[0])
			continue;
		// Skip edges below y
		if(a.m_data[1] < y.m_data[1] && b.m_data[1] < y.m_data[1])
			continue;
		// Skip edges above y
		if(a.m_data[1] > y.m_data[1] &&	b.m_data[1] > y.m_data[1])
			continue;
		// Test for y intersection.
		if((b.m_data[0] - (b.m_data[1]-y.m_data[1])/(b.m_data[1]-a.m_data[1])*(b.m_data[0]-a.m_data[0])) < y.m_data[0])
			continue;
		// Intersection right of y.
		cut++;
	}
	if(cut%2==0) return false;
	return true;
}
	/**
	 * Tests if the point idx[pos] of indSet lies inside polygon set2Test
	 * of set while none of the other points of idx does.
	 * @param set polygon set to test against. 
	 * @param set2Test index of polygon in set.
	 * @param indSet geometry holding the points.
	 * @param idx list of points indices to test.
	 * @param pos index of the point which must be inside.
	 * @return true if only point idx[pos] is inside the polygon.
	 */
	protected static boolean isOk2D(PgPolygonSet set, 
			int set2Test, PgElementSet indSet, PiVector idx, int pos) {
		// Compute vertex in plane containing current index.
		PdVector y = ((PgPointSet)indSet).getVertex(idx.m_data[pos]);
		if(!inside2D(set, set2Test, y)) return false;
		// Test anyway if other points inside too.
		int lVtcs = idx.getSize();
		for(int k=0; k<lVtcs; k++) {
			if(k==pos) continue;
			if(inside2D(set, set2Test, ((PgPointSet)indSet).getVertex(idx.m_data[k]))) return false;
		}
		return true;
	}
	
	// Geometry handling.
/**
 * Adds an ellipse polygon to a polygon set.
 * @param set modified polygon set.
 * @param polygon indices to points of single polygon.
 * @param C center.
 * @param F1 first axis length vector.
 * @param F2 second axis length vector.
 * @param dist temporary vector.
 * @param type indicating topological singularity type (-1: minimum, 1: maximum, otherwise saddle)
 */
private void addEllipse(PgPolygonSet set, PiVector polygon, PdVector C, 
		PdVector F1, PdVector F2, PdVector dist, int type) {
	// Number of segments of the ellipse.
	int noSegs = 40;
	int noSegs1 = noSegs + 1;
	int i, next, ind;
	// New vertices are added after any existing ones, so the ellipse indices start at the current
	// vertex count.
	ind = ((PgPointSet)set).getNumVertices();	// For indices.
	// Add major polygon.
	polygon.setSize(noSegs1);
	// There are noSegs+1 points running from 0 to 2*pi inclusive, so the first and last points
	// coincide and close the ring.
	for (i=0; i<noSegs1; i++) {
		polygon.m_data[i] = ind++;
		// The angle is i*pi/20. With 40 segments each step is 9 degrees.
		double index = (double)(i*Math.PI)/(double)(noSegs/2);
		double ci = Math.cos(index);
		double si = Math.sin(index);
		dist.m_data[0] = C.m_data[0] + ci*F1.m_data[0] + si*F2.m_data[0];
		dist.m_data[1] = C.m_data[1] + ci*F1.m_data[1] + si*F2.m_data[1];
		((PgPointSet)set).addVertex(dist);
	}
	set.addPolygon(polygon);

	// Add cross lines.
	polygon.setSize(2);
	// After the loop, ind-1 is the last point (angle 2*pi). Going back 20 gives the point at angle
	// pi, and going back 10 and 30 gives the points at 3*pi/2 and pi/2. These make two diameters
	// along the axes.
	polygon.m_data[0] = ind-1; polygon.m_data[1] = ind-1 - noSegs/2;
	set.addPolygon(polygon);
	polygon.m_data[0] = ind-1 - noSegs/4; polygon.m_data[1] = ind-1 - 3*noSegs/4;
	set.addPolygon(polygon);
	Color iCol = Color.black;
	if (type == -1)
		iCol = Color.red;
	else if(type==1)
		iCol = Color.green;
	// The last three polygons are the ellipse and its two cross lines. Black marks saddles, red
	// marks minima and green marks maxima.
	set.setPolygonColor(set.getNumPolygons()-3, iCol);
	set.setPolygonColor(set.getNumPolygons()-2, iCol);
	set.setPolygonColor(set.getNumPolygons()-1, iCol);
	return;
}
	// Get/set methods.
	/**
	 * Returns requested display.
	 * @return computed displays and frames.
	 */
	public PvDisplayIf getDisplay(int i) {
		allocateDisplays();
		return m_display[i];
	}
	/**
	 * Closes and disposes workshop.
	 */
	public void close() {
		// Listeners are removed before the viewer check, so even a workshop without a viewer lets
		// go of its domain.
		removeGeometry();
		PvViewerIf viewer = getViewer();
		if(viewer==null) {
			PsDebug.warning("workshop needs viewer to close displays (use setViewer)");
			return;
		}
		int i;
		for(i=0; i<3; i++) {
			if(m_display[i] != null && viewer != null) {
				((PvDisplay)m_display[i]).getFrame().setVisible (false ); 
				viewer .   removeDisplay ( m_display [i ]   );
				m_display [i ]  =  null;
			}
		}
		super.close();
	}
	/**
	 * Sets visibility of a given graph.
	 * @param i 0 for u, 1 for w graph
	 * @param flag set visible or not
	 */
	public void setVisibleGraph(int i, boolean flag) {
		if (i == 0) {
			((PgGeometry)m_uGraph).setVisible(flag);
			setUpdateSender(true);
			m_uGraph.update(null);
			setUpdateSender(false);
		} else if (i == 1) {
			((PgGeometry)m_wGraph).setVisible(flag);
			setUpdateSender(true);
			m_wGraph.update(null);
			setUpdateSender(false);
		} else {
			throw new ArrayIndexOutOfBoundsException("index = " + i);
		}	
	}
	/**
	 * Returns visibility of a given graph.
	 * @param i 0 for u, 1 for w graph
	 * @return true if graph is displayed.
	 */
	public boolean getVisibleGraph(int i) {
		if (i == 0) {
			return ((PgGeometry)m_uGraph).isVisible();
		} else if (i == 1) {
			return ((PgGeometry)m_wGraph).isVisible();
		}
		throw new ArrayIndexOutOfBoundsException("index = " + i);
	}
	/**
	 * Returns divergence free potential w.
	 * @return potential w.
	 */
	public PgElementSet getPotentialW() {
		return m_w;
	}
	/**
	 * Reset is not implemented for this workshop.
	 */
	public void reset() {
	}
	/**
	 * Sets whether boundary dofs of potential u shall have zero values.
	 * @param theZeroBoudsU boundary values for u are zero.
	 */
	public void setZeroBoundsU(boolean theZeroBoudsU) {
		m_bZeroBoundsU = theZeroBoudsU;
        ((PnEnergy)m_hodgeUEnergy).setZeroGradientAtBounds(m_bZeroBoundsU);
	    // Unlike setZeroBoundsW, u is reset to zero in every case.
	    int numVtx = ((PgPointSet)m_u).getNumVertices();
	    for(int i=0; i<numVtx; i++)
	    	((PgPointSet)m_u).setVertex(i,0.);
	    m_diriU.setSurface(m_domain, m_u);
	    m_diriU.setEnergy(m_hodgeUEnergy);
	}
	/**
	 * Returns whether boundary dofs of potential u shall have zero values.
	 * @return boundary values for u are zero.
	 */
	public boolean getZeroBoundsU() {
		return m_bZeroBoundsU;
	}
	/**
	 * Workshop for Hodge Decomposition of a vector field on a polygonal
	 * surface mesh. The inputs are a vector field and a domain, the result are
	 * three vector fields describing its pieces 0-2.
	 */
	public PwHodge() {
		super(PsConfig.getMessage(51021));

		//input data
		m_u			= new PgElementSet(1);
		((PsObject)m_u).setName("u");
		m_diriU		= new PnEnergyMinimizer();
		((PsObject)m_diriU).setName("u " + PsConfig.getMessage(45010));
		((PsObject)m_diriU).setParent(this);
		m_w 		= new PgElementSet(1);
		((PsObject)m_w).setName("w");
		m_diriW		= new PnEnergyMinimizer();
		((PsObject)m_diriW).setName("w " + PsConfig.getMessage(45010));
		((PsObject)m_diriW).setParent(this);
		
		m_decDomain	= new PgElementSet[3];
		//user defined
		m_display    = new PvDisplayIf[3];
		m_selectedVF = new PuInteger(PsConfig.getMessage(54078), this);
		m_offset     = new PuDouble(PsConfig.getMessage(54419), this);
		m_scale      = new PuDouble(PsConfig.getMessage(54420), this);
		m_scaleEmblem = new PuDouble(PsConfig.getMessage(54421), this);

		// init is only run for this exact class, so that subclasses can set up their own state
		// before calling init.
		if(getClass()==PwHodge.class)
		init();
	}
	/** 
	 * Sets visibility of a given domain component (0-2).
	 * @param i component number.
	 * @param flag set visible or not
	 */
	public void setVisibleComponent(int i, boolean flag) {
		((PgGeometry)m_decDomain[i]).setVisible(flag);
		setUpdateSender(true);
		m_decDomain[i].update(null);
		setUpdateSender(false);
	}
	/**
	 * Returns state of a given domain component (0-2).
	 * @param i component number
	 * @return true if component is visible
	 */
	public boolean getVisibleComponent(int i) {
		return ((PgGeometry)m_decDomain[i]).isVisible();
	}
	/** 
	 * Computes a discrete normal at each interior vertex of a triangulation
	 * from the rotated edges of its vertex star and adds the resulting
	 * vertex based field to the triangulation.
	 * @param triangulation normal values are located at triangulation vertices
	 * @param normalField field of computed normalized vectors.
	 * @param vStar vertex star reused for all vertices.
	 * @param temp temporary storage.
	 * @param average temporary storage for averaged rotations.
	 * @param result storage for summed normal of a vertex.
	 * @param rot1 storage for first rotation.
	 * @param rot2 storage for second rotation.
	 */
	private void computeLaplacianNormalDiscrete(PgElementSet triangulation, PgVectorField normalField,
			PgVertexStar vStar, PdVector temp, PdVector average, PdVector result, PdVector rot1, PdVector rot2) {

		// Compute per-vertex normal for laplacian matrix.

    PdVector[] trgPnt = ((PgPointSet)triangulation).getVertices();
    int len = ((PgPointSet)triangulation).getNumVertices();
    // Add vector field to geometry.
	normalField.setBasedOn(0);
    normalField.setGeometry(triangulation);

    int next_p,last,vLen, i, j;
    for (i=0; i<len; i++) {
    // Skip vertices at boundary.
    vStar.makeVertexStar(triangulation, i, -1);
    // Boundary vertices get no value here and keep whatever vector the field already held.
    if(vStar.isClosed()) {
      PiVector links = vStar.getLink();
      vLen = links.getSize();

      // Account for previous and next point in link.
      next_p = 1; last = vLen-1;
      result.setConstant(0.);
    	
      for(j=0; j<vLen; j++) {
        // Rotate by 90 degrees.
        rotate90(trgPnt[i], trgPnt[links.m_data[j]], 
    	    	 trgPnt[links.m_data[next_p]], rot1, temp, average);
        rotate90(trgPnt[i], trgPnt[links.m_data[j]],
    		     trgPnt[links.m_data[last]], rot2, temp, average);
        // Average both rotations.
        average.add(rot1,rot2);
        average.multScalar(0.5);
        result.add(average);
            
        next_p++; last++;
        if (next_p == vLen)
          next_p = 0;
        if (last == vLen)
          last = 0;
      }

      double max = result.length();
      // Sums with a length of 1e-10 or less are not normalized, which avoids dividing by zero.
      if(max>1.e-10) result.multScalar(1./max);
      normalField.setVector(i, result);
    }
    }

    // Add vector field to geometry.
    normalField.setGeometry(triangulation);
    ((PgPointSet)triangulation).addVectorField(normalField);
    ((PgGeometry)normalField).setVisible(false);
    ((PgPointSet)triangulation).setGlobalVectorSize(3.0);
    ((PgPointSet)triangulation).showVectorArrows(true);
    return;
  }
	/**
	 * Specifies size of icons to be created at singular points of vector 
	 * field.
	 * @param s scaling factor.
	 */
	public void setIconScale(double s) {
		m_scaleEmblem.setValue(s);
	}
	/**
	 * Specifies triangulation to add and make active Hodge Decomposition
	 * Workshop on.
	 * @param theDomain triangulation carrying the vector field.
	 * @param thePolyVF index of vector field component which is to be
	 *    decomposed.
	 */
	public void setVectorField(PgElementSet theDomain, int thePolyVF) {
		// Check setGeometry arguments
		if(theDomain==null) { 
			PsDebug.warning("Missing surface."); return;
		}
		// The decomposition code indexes three vertices per element, so only triangulations are
		// accepted.
		if(theDomain.getDimOfElements()!=3) { 
			PsDebug.warning("Domain is no triangulation."); return;			
		}
		if(((PgPointSet)theDomain).getNumVectorFields() <= thePolyVF 
				|| thePolyVF < 0) {
			PsDebug.warning("Wrong vector field, index=" + thePolyVF + "."); return;
		}
		// 1: element based.
		if(((PgPointSet)theDomain).getVectorField(thePolyVF).getBasedOn()!=1) {
			PsDebug.warning("Field parameter not element based."); return;
		}
		// The running minimization is stopped and m_bLock is set, so no events are handled while
		// the objects are replaced.
		stop();
		m_bLock = true;
		m_bFirstTime = true;
		
		// Initalize displays.
		if(!allocateDisplays()) return;
		int i = 0;
     	do {
			// The old geometries are removed from the displays before they are replaced. Before
			// the first call they are null.
			m_display[i].removeGeometry(m_decDomain[i]);
		} while(++i<3);
		m_display[0].removeGeometry(m_uGraph);
		m_display[1].removeGeometry(m_wGraph);
		m_display[0].removeGeometry(m_divSing);
		m_display[1].removeGeometry(m_rotSing);
		m_display[0].removeGeometry(m_divIcon);
		m_display[1].removeGeometry(m_rotIcon);

		// Remove old domain if necessary.
		if(m_domain!=null && ((PsObject)m_domain).hasUpdateListener(this)) ((PsObject)m_domain).removeUpdateListener(this);
		if(m_vf!=null && ((PsObject)m_vf).hasUpdateListener(this)) ((PsObject)m_vf).removeUpdateListener(this);
		
		// Add new domain and vector field.
		m_dimOfDomain = ((PgGeometry)theDomain).getDimOfVertices();
		m_domain = theDomain;
		if(!((PsObject)m_domain).hasUpdateListener(this)) ((PsObject)m_domain).addUpdateListener(this);
		m_vf = ((PgPointSet)m_domain).getVectorField(thePolyVF);
		if(!((PsObject)m_vf).hasUpdateListener(this)) ((PsObject)m_vf).addUpdateListener(this);

		// Update parameters.
		m_numVF = ((PgPointSet)m_domain).getNumVectorFields();
		m_selectedVF.setBounds(1, m_numVF, 1, 2);
		m_selectedVF.setValue(thePolyVF+1);
		
		// Create energy sources for both parts.
	    m_hodgeUEnergy = new PnHodgeU();
	    m_hodgeUEnergy.setVectorField(m_vf);		
	    ((PnEnergy)m_hodgeUEnergy).setZeroGradientAtBounds(m_bZeroBoundsU);
	    
	    ((PgPointSet)m_u).setNumVertices(((PgPointSet)m_domain).getNumVertices());
            // u gets the domain's connectivity and its own vertex count, so it can hold one scalar
            // per domain vertex.
            m_u.copyElementSet(m_domain);
	    m_diriU.setSurface(m_domain, m_u);	    
	    m_diriU.setEnergy(m_hodgeUEnergy);
	    // Domain updates are switched off in the minimizers; u and w are reported through the
	    // graphs set up below.
	    m_diriU.enableUpdateDomain(false);
	    m_diriU.setNumLoops(M_NUM_LOOPS);
		m_gradU = new PgVectorField(m_dimOfDomain);
		m_gradU.setBasedOn(1);
		((PsObject)m_gradU).setName(PsConfig.getMessage(45011)+" u");
		
	    ((PgPointSet)m_w).setNumVertices(((PgPointSet)m_domain).getNumVertices());
            m_w.copyElementSet(m_domain);
	    m_hodgeWEnergy = new PnHodgeW();
	    m_hodgeWEnergy.setVectorField(m_vf);		
	    ((PnEnergy)m_hodgeWEnergy).setZeroGradientAtBounds(m_bZeroBoundsW);
	    
	    m_diriW.setSurface(m_domain, m_w);
	    m_diriW.setEnergy(m_hodgeWEnergy);
	    m_diriW.enableUpdateDomain(false);
	    m_diriW.setNumLoops(M_NUM_LOOPS);
		m_coGradW = new PgVectorField(m_dimOfDomain);
		m_coGradW.setBasedOn(1);
		((PsObject)m_coGradW).setName(PsConfig.getMessage(45013)+" w");

		m_v = new PgVectorField(m_dimOfDomain);
		m_v.setBasedOn(1);
		((PsObject)m_v).setName(PsConfig.getMessage(45014)+" v");
		
		// Create three copies of domain to display the three components.
		int j=0;
		do {
			m_decDomain[j] = new PgElementSet(m_dimOfDomain);
			((PsObject)m_decDomain[j]).setName(PsConfig.getMessage(45015)+" "+j);
			// Each copy keeps the domain geometry but loses the original fields and gets only its
			// own component: 0 gets grad u, 1 gets J grad w, 2 gets the harmonic part.
			m_decDomain[j].copy(m_domain);
			((PgPointSet)m_decDomain[j]).removeAllVectorFields();
			m_decDomain[j].showElements(false);
			m_decDomain[j].showEdges(false);
			// Create vector fields to display corresponding vf.
			((PgPointSet)m_decDomain[j]).showVectorArrows(true);
			((PgPointSet)m_decDomain[j]).setGlobalVectorColor(Color.black);
			switch(j) {
			case 0:
				((PgPointSet)m_decDomain[0]).addVectorField(m_gradU);
				m_gradU.setGeometry(m_decDomain[0]);
				break;
			case 1:
				((PgPointSet)m_decDomain[1]).addVectorField(m_coGradW);
				m_coGradW.setGeometry(m_decDomain[1]);
				break;
			case 2:
				((PgPointSet)m_decDomain[2]).addVectorField(m_v);
				m_v.setGeometry(m_decDomain[2]);
				break;
			default:
				break;
			}
			m_display[j].addGeometry(m_decDomain[j]);
			m_display[j].fit();
		} while(++j<3);

		// Create height graph for u and w.
		m_uGraph = new PgSurfaceGraph(m_dimOfDomain+1);
		((PsObject)m_uGraph).setName(PsConfig.getMessage(45012)+" u");
		// Listen to changes of this graph in order to update.
		((PsObject)m_uGraph).addUpdateListener(this);
		// The u graph is built on the copy m_decDomain[0], so features for u use that copy's
		// connectivity.
		m_uGraph.setSurfaces(m_decDomain[0],m_u);
		// Surfaces with more than 2 coordinates show the potential as normal displacement. Planar
		// ones are shown as a height field lifted by 4.
		if(m_dimOfDomain>2) m_uGraph.showAsNormalVariation(true);
		else				m_uGraph.setOffset(4.);
		((PgPointSet)m_uGraph).showTransparency(true);
		
		m_wGraph = new PgSurfaceGraph(m_dimOfDomain+1);
		((PsObject)m_wGraph).setName(PsConfig.getMessage(45012)+" w");
		// Listen to changes of this graph in order to update.
		((PsObject)m_wGraph).addUpdateListener(this);
		m_wGraph.setSurfaces(m_decDomain[1],m_w);
		if(m_dimOfDomain>2) m_wGraph.showAsNormalVariation(true);
		else				m_wGraph.setOffset(4.);
		((PgPointSet)m_wGraph).showTransparency(true);

		m_display[0].addGeometry(m_uGraph);
		m_display[1].addGeometry(m_wGraph);
		
		// Set decomposed geometries invisible.
		((PgGeometry)m_uGraph).setVisible(false);
		((PgGeometry)m_wGraph).setVisible(false);
		int k=0;
		do {
			((PgGeometry)m_decDomain[k]).setVisible(false);
		} while(++k<3);

	    // Create display domain for singular point visualization.
		m_rotSing = new PgPolygonSet(m_dimOfDomain+1);
		((PsObject)m_rotSing).setName(PsConfig.getMessage(45060));
		((PgGeometry)m_rotSing).setVisible(false);
		m_divSing = new PgPolygonSet(m_dimOfDomain+1);
		((PsObject)m_divSing).setName(PsConfig.getMessage(45061));
		((PgGeometry)m_divSing).setVisible(false);
		// Two direction fields each for vector field components.
		m_rotDir1 = new PgVectorField(m_dimOfDomain+1);
		((PsObject)m_rotDir1).setName(PsConfig.getMessage(45062));
		m_rotDir1.setBasedOn(0);
		m_divDir1 = new PgVectorField(m_dimOfDomain+1);
		((PsObject)m_divDir1).setName(PsConfig.getMessage(45063));
		m_divDir1.setBasedOn(0);
		m_rotDir2 = new PgVectorField(m_dimOfDomain+1);
		((PsObject)m_rotDir2).setName(PsConfig.getMessage(45064));
		m_rotDir2.setBasedOn(0);
		m_divDir2 = new PgVectorField(m_dimOfDomain+1);
		((PsObject)m_divDir2).setName(PsConfig.getMessage(45065));
		m_divDir2.setBasedOn(0);
		// Set of polygons to cover iconized singular points.
		m_rotIcon = new PgPolygonSet(m_dimOfDomain);
		((PsObject)m_rotIcon).setName(PsConfig.getMessage(45066));
		((PgGeometry)m_rotIcon).setVisible(false);
		m_divIcon = new PgPolygonSet(m_dimOfDomain);
		((PsObject)m_divIcon).setName(PsConfig.getMessage(45067));
		((PgGeometry)m_divIcon).setVisible(false);
		m_display[0].addGeometry(m_divSing);
		m_display[0].addGeometry(m_divIcon);
		m_display[1].addGeometry(m_rotSing);
		m_display[1].addGeometry(m_rotIcon);
		
		m_display[0].fit();
		m_display[1].fit();

		// The lock is only released after every object exists, and minimize is then allowed again.
		m_bLock = false;
	}
	
	/**
	 * Removes all geometries and listeners from computing.
	 */
	public void removeGeometry() {
		if(m_domain != null)
			((PsObject)m_domain).removeUpdateListener(this);
		if(m_vf != null)
			((PsObject)m_vf).removeUpdateListener(this);
		m_domain=null;
		super.removeGeometry();
	}
	
	/**
	 * Computes singular points of a triangulation based on critical points of
	 * the scalar last vector component.
	 * @param domain element set whose last coordinate will be used as function values.
	 * @param singularities polygon set receiving the critical points.
	 * @param scratch temp storage.
	 * @param detectPoints boolean if maxima and minima should be found.
	 * @param detectOthers boolean if saddle points should be found.
	 * @return indices and types of critical points in domain.
	 */
	private PiVector[] computeSingularities(PgElementSet domain, 
			PgPolygonSet singularities, PdVector scratch, boolean detectPoints, 
			boolean detectOthers) {
		PdVector singVtx[] = ((PgPointSet)domain).getVertices();
		double tol = 1e-10;
		// Find critical points.
		PiVector[] singularInd = getZMaxMinCrit(domain, tol);
		int singLen = singularInd[0].getSize();
		PiVector[] singularIndReduced= new PiVector[2];
		singularIndReduced[0] = new PiVector(singLen);
		singularIndReduced[1] = new PiVector(singLen);
		int vCount = 0;
		
		((PgPointSet) singularities).setNumVertices(singLen*2);
		singularities.setNumPolygons(singLen);
		singularities.assurePolygonColors();
		((PgPointSet) singularities).assureVertexColors();
		((PgPointSet) singularities).setGlobalVertexSize(3.0);
		((PgPointSet) singularities).showVertexColors(true);
		singularities.showPolygonColors(true);
		((PgPointSet) singularities).showVertexLabels(true);
		for(int i=0; i<singLen; i++) {
			// Vertex type is either min (-1) or max (+1),
			// otherwise its saddle type representing number of direction changes
			// in the fan of triangles to be tested.
			String label;
			Color color; 

			// Match color to vertex type.
			if (singularInd[1].m_data[i] == -1) {
				if (!detectPoints)
					continue;
				color = Color.red;
				label = " -";
			} else if (singularInd[1].m_data[i] == 1) {
				if (!detectPoints)
					continue;
				color = Color.green;
				label = " +";
			} else {
				if (!detectOthers)
					continue;
				color = Color.blue;
				label = " " + singularInd[1].m_data[i];
			}
			
			singularities.setPolygonColor(vCount, color);
			((PgPointSet) singularities).setVertexColor(2*vCount, color);
			((PgPointSet) singularities).setVertexColor(2*vCount+1, color);
			
			scratch.copyArray(singVtx[singularInd[0].m_data[i]]);
			((P_Vector) scratch).setName(label);
			((PgPointSet) singularities).setVertex(2*vCount, scratch);
			scratch.setEntry(scratch.getSize()-1, 0);
			((PgPointSet) singularities).setVertex(2*vCount+1, scratch);
			singularities.setPolygon(vCount, new PiVector(2*vCount, 2*vCount+1));
    
			singularIndReduced[0].m_data[vCount] = singularInd[0].m_data[i];
			singularIndReduced[1].m_data[vCount] = singularInd[1].m_data[i];
		    vCount++;
		}
		// Candidates the flags skipped leave unused slots, so the sizes are trimmed down to
		// vCount.
		singularities.setNumPolygons(vCount);
		((PgPointSet) singularities).setNumVertices(2*vCount);
		singularIndReduced[0].setSize(vCount);
		singularIndReduced[1].setSize(vCount);
		return singularIndReduced;
	}
	/**
	 * Sets whether boundary dofs of potentials shall have zero values.
	 * @param theZeroBounds boundary values for u and w are zero.
	 */
	public void setZeroBounds(boolean theZeroBounds) {
		m_bZeroBoundsU = theZeroBounds;
		m_bZeroBoundsW = m_bZeroBoundsU;
        ((PnEnergy)m_hodgeUEnergy).setZeroGradientAtBounds(m_bZeroBoundsU);
        ((PnEnergy)m_hodgeWEnergy).setZeroGradientAtBounds(m_bZeroBoundsU);
	    int numVtx = ((PgPointSet)m_u).getNumVertices();
	    for(int i=0; i<numVtx; i++)
	    	((PgPointSet)m_u).setVertex(i,0.);
	    m_diriU.setSurface(m_domain, m_u);
	    m_diriU.setEnergy(m_hodgeUEnergy);

	    int numVtxW = ((PgPointSet)m_w).getNumVertices();
	    for(int i=0; i<numVtxW; i++)
	    	((PgPointSet)m_w).setVertex(i,0.);
	    m_diriW.setSurface(m_domain, m_w);
	    m_diriW.setEnergy(m_hodgeWEnergy);
	}
	/**
	 * Returns the computed harmonic part.
	 * @return harmonic vector field v.
	 */
	public PgVectorField getHarmonic() {
		return m_v;
	}
	/**
	 * @return true if currently computing.
	 */
	protected boolean isMinimizing() {
		return m_bMinimizing;
	}
	/**
	 * Sets geometry to have Hodge decomposition for.
	 * @param geom geometry which must be a PgElementSet having an element based vector field.
	 */
	public void setGeometry(PgGeometry geom) {
		// Check given geometry.
		if(!(geom instanceof PgElementSet)) {
			PsDebug.warning("argument geom is no PgElementSet"); 
			return;
		}
		PgElementSet elemSet = (PgElementSet)geom;
		if(((PgPointSet)elemSet).getNumVectorFields() <= 0) {
			PsDebug.warning("argument geom has no vector field"); 
			return;
		}
		int i=0;
		// Picks the first element-based field. Vertex-based fields are skipped.
		do {
			if(((PgPointSet)elemSet).getVectorField(i).getBasedOn()==1)
				break;
		}	while(++i<((PgPointSet)elemSet).getNumVectorFields());
		if(i>=((PgPointSet)elemSet).getNumVectorFields()) {
			PsDebug.warning("argument geom has no element based vector field");
			return;
		}
		
        // Check successful. Set geometry.
		setVectorField(elemSet,i);
		super.setGeometry(geom);
	}
	/**
	 * Returns the index of the current vector field on the underlying triangulation.
	 * @return -1 if no vector field is currently available.
	 */
	public int getVectorFieldIndex() {
		if(m_vf==null || m_domain==null) return -1;
		return ((PgPointSet)m_domain).getIndexOfVectorField(m_vf);
	}
	/**
	 * Opens or closes second level display.
	 * @param frameId index 0 refering potential u, 1 refering potential w, 2 refering harmonic display.
	 * @param displayState true for frame visible.
	 * @requires allocateDisplays() has been called (is called by setVectorField).
	 */
	public void setDisplayVisibility(int frameId, boolean displayState) {
		if(displayState) {
			m_frames[frameId].setVisible(true);
			m_display[frameId].update(m_display[frameId]);
			m_display[frameId].fit();
			m_frames[frameId].toFront();
		} else {
			m_frames[frameId].setVisible(false);
			// Hiding a frame also disposes it. Showing it again relies on AWT being able to make
			// it displayable once more.
			m_frames[frameId].dispose();
		}
	}
	/**
	 * Fetches visibility state of second level display.
	 * @param frameId index 0 refering potential u, 1 refering potential w, 2 refering harmonic display.
	 * @return displayState true if display and frame is visible.
	 */
	public boolean getDisplayVisibility(int frameId) {
		return m_frames[frameId].isVisible();
	}
	/**
	 * Returns the graph of the potential u of the Hodge Decomposition
	 * of a triangulation M in 2D or 3D.
	 * @return graph of potential u.
	 */
	public PgSurfaceGraph getUGraph() {
		return m_uGraph;
	}
	/**
	 * Initalizes defaults values for PwHodge
	 */
	public void init() {
		m_selectedVF.setDefBounds(1, m_numVF, 1, 2);
		// This runs from the constructor while m_numVF is still 0, so the default selection is 0.
		m_selectedVF.setDefValue(m_numVF);
		m_selectedVF.init();
		m_offset.setDefBounds(-50, 50, 1, 5);
		m_offset.setDefValue(4.);
		m_offset.init();
		m_scale.setDefBounds(0, 10, .001, .5);
		m_scale.setDefValue(1);
		m_scale.init();
		m_scaleEmblem.setDefBounds(0, 10, .1, .5);
		m_scaleEmblem.setDefValue(1);
		m_scaleEmblem.init();
		super.init();
	}

	public void setDetectionFlags(int detectionFlags) {
		m_detectionFlag = detectionFlags;
	}
	
	public int getDetectionFlags() {
		return m_detectionFlag;
	}
}
