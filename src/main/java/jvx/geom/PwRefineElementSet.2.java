/*
 * Refines polygonal element sets in place, changing both the vertex list and the element topology.
 * Barycentric refinement turns each element with n corners into 2n triangles around its center,
 * with one new vertex at the midpoint of each edge. New vertices are appended in a fixed order:
 * first one center per element, then one midpoint per edge. Vertex colors, normals, textures and
 * vertex-based vector fields are extended in that same order. The instance methods record a method
 * code in the refine sequence and then run quadrisection or Catmull-Clark on the workshop
 * geometry.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * PwRefineElementSet is a workshop providing refinement schemes for element sets.
 */

public class PwRefineElementSet extends PjWorkshop {
	/** Sequence of applied refinement steps.*/
	protected PiVector m_refineSequence= new PiVector();
/**
 * Barycentric refinement, each element is split into two triangles per edge.
 */
public static void refineBarycentric( PgElementSet geometry)	{
	// Make sure neighbour information is available.
	if( geometry.checkNeighbour( false) == false)
		geometry.makeNeighbour();
	
	// The old element count is needed for the whole method, because the element count is replaced
	// by the number of sons near the end.
	int numElements = geometry.getNumElements();

	// Add some new vertices, initialize already.
	int nverts = geometry.getNumVertices();
	// elStart[ie] is the index of the first son of element ie, and its sons are stored one after
	// another. For example, a triangle followed by a quad gives elStart = {0, 6} and isort = 14.
	int[] elStart = new int[numElements];;
	int isort = 0;
	PiVector[] elements;
	elements = geometry.getElements();

	PiVector[] neighbours;
	neighbours = geometry.getNeighbours();

	// Room is made for the original vertices, one center per element and one midpoint per edge.
	// Each edge is counted once, which matches the single midpoint created per shared edge below.
	geometry.setNumVertices(nverts + numElements + geometry.getNumEdges());
	for( int ie=0; ie<numElements; ie++)	{
		int esize = elements[ie].getSize();
		elStart[ie] = isort;
		isort += 2*esize;
		// The center of element ie always goes to index nverts+ie.
		geometry.setVertex( nverts + ie, PgGeometry.getCenterOfElement( null, geometry.getVertices(), elements[ie].m_data));
		if( geometry.hasVertexColors())	{
			// The first two corner colors are blended with weight 1/esize each, and every further
			// corner adds another 1/esize, so the result is the plain average.
			Color col = PdColor.blend( 1.0/esize, geometry.getVertexColor( elements[ie].m_data[0]),
									   1.0/esize, geometry.getVertexColor( elements[ie].m_data[1]));
			for( int j=2; j<esize; j++)
				col = PdColor.blend( 1.0, col, 1.0/esize, geometry.getVertexColor( elements[ie].m_data[j]));
			geometry.setVertexColor( nverts + ie, col);
		}
		if( geometry.hasVertexNormals())	{
			// A new vector is built so that the averaging does not change the corner normal.
			PdVector vec = PdVector.copyNew( geometry.getVertexNormal( elements[ie].m_data[0]));
			for( int j=1; j<esize; j++)
				vec.add( geometry.getVertexNormal( elements[ie].m_data[j]));
			vec.multScalar( 1.0/esize);
			geometry.setVertexNormal( nverts + ie, vec);
		}
		if( geometry.hasVertexTextures())	{
			PdVector[] textures = geometry.getVertexTextures();
			// This texture entry is overwritten in place with the average of the corner textures.
			PdVector vec = textures[nverts + ie];
			vec.copy( textures[elements[ie].m_data[0]]);
			for( int j=1; j<esize; j++)
				vec.add( textures[elements[ie].m_data[j]]);
			vec.multScalar( 1.0/esize);
		}
		// Set values for vector fields.
		if( geometry.getNumVectorFields() > 0)	{
			int numFields= geometry.getNumVectorFields();
			for( int ifld=0; ifld<numFields; ifld++)	{
				PgVectorField field= geometry.getVectorField( ifld);
				if( field.getBasedOn() == 0) { // vertex based field
					// The field is grown one entry at a time, so index nverts+ie exists before it
					// is written.
					field.setNumVectors( nverts+ie+1);
					PdVector vec = PdVector.copyNew( field.getVector( elements[ie].m_data[0]));
					for( int j=1; j<esize; j++)
						vec.add( field.getVector( elements[ie].m_data[j]));
					vec.multScalar( 1.0/esize);
					field.setVector( nverts+ie, vec);
				}
			}
		}
	}

	// Both arrays are indexed by son number; a neighbour slot k holds the son across the edge
	// opposite local vertex k.
	PiVector[] elSons = new PiVector[isort];
	PiVector[] nbSons = new PiVector[isort];

	// The per-element attributes are taken before the element count changes, so the old values can
	// still be copied onto the sons afterwards.
	Color[] colors = geometry.getElementColors();
	Color[] backColors= geometry.getElementBackColors();
	PdVector[] normals = geometry.getElementNormals();
	PdVector[][] texture= new PdVector[0][];
	// Each boundary polygon is stretched from nvb to 2*nvb-1 entries. The old indices move to the
	// even slots, working from the end so that no entry is overwritten before it is moved. For
	// example, a,b,c becomes a,_,b,_,c, and the odd slots are later filled with midpoints.
	if( geometry.hasBoundary())	{
		PgBndPolygon[] bnd = geometry.getBoundaries();
		int nbnd = bnd.length;
		for( int ib=0; ib<nbnd; ib++) {
			int nvb = ((PgPointSet)bnd[ib]).getNumVertices();

			((PgPolygon)bnd[ib]).setNumVertices( 2*nvb-1);
			PiVector vinds = bnd[ib].getVertexInd();
			for( int j=nvb; j>0; j--)
				vinds.m_data[2*j-2] = vinds.m_data[j-1];
		}
	}
	if( geometry.hasElementTextures()) // rather new memory
		texture= new PdVector[isort][3];
	// ind is the next free midpoint index, just after all the centers.
	int ind = nverts+numElements;
	for( int ie=0; ie<numElements; ie++)	{
		int esize = elements[ie].getSize();
		int i1 = elStart[ie];
		// Edge j runs from local vertex j+1 to j+2. Son 2j is (center, v[j+1], midpoint) and son
		// 2j+1 is (center, midpoint, v[j+2]). Their inner neighbours are each other and the sons
		// of the next and previous edges. For j=0 the wrap gives 2*esize-1.
		for( int j=0; j<esize; j++)	{
			int i10 = 2*j;
			int i11 = 2*j+1;
			elSons[i1+i10] = new PiVector(3);
			nbSons[i1+i10] = new PiVector(3);
			elSons[i1+i10].m_data[0] = nverts+ie;
			elSons[i1+i10].m_data[1] = elements[ie].m_data[(j+1)%esize];
			nbSons[i1+i10].m_data[1] = i1+i11;
			nbSons[i1+i10].m_data[2] = i1+(i10-1+2*esize)%(2*esize);
			elSons[i1+i11] = new PiVector(3);
			nbSons[i1+i11] = new PiVector(3);
			elSons[i1+i11].m_data[0] = nverts+ie;
			elSons[i1+i11].m_data[2] = elements[ie].m_data[(j+2)%esize];
			nbSons[i1+i11].m_data[1] = i1+(i11+1)%(2*esize);
			nbSons[i1+i11].m_data[2] = i1+i10;
		}
		for( int j=0; j<esize; j++)	{
			// A shared edge is handled only by its higher-numbered element, so it gets exactly one
			// midpoint. A boundary edge has neighbour -1, which is below every ie, so it is always
			// handled.
			if( neighbours[ie].m_data[j] < ie)	{
				// Add new vertex at edge.
				geometry.setVertex( ind,
					PdVector.blendNew( 0.5, geometry.getVertex( elements[ie].m_data[(j+1)%esize]),
									   0.5, geometry.getVertex( elements[ie].m_data[(j+2)%esize])));
				if( geometry.hasVertexColors())	{
					geometry.setVertexColor( ind,
						PdColor.blend( 0.5, geometry.getVertexColor( elements[ie].m_data[(j+1)%esize]),
									   0.5, geometry.getVertexColor( elements[ie].m_data[(j+2)%esize])));
				}
				if( geometry.hasVertexNormals())	{
					geometry.setVertexNormal( ind,
						PdVector.blendNew( 0.5, geometry.getVertexNormal( elements[ie].m_data[(j+1)%esize]),
										   0.5, geometry.getVertexNormal( elements[ie].m_data[(j+2)%esize])));
				}
				if( geometry.hasVertexTextures())	{
					PdVector[] textures = geometry.getVertexTextures();
					textures[ind] =
						PdVector.blendNew( 0.5, textures[elements[ie].m_data[(j+1)%esize]],
										   0.5, textures[elements[ie].m_data[(j+2)%esize]]);
				}
				if( geometry.getNumVectorFields() > 0)	{
					int numFields= geometry.getNumVectorFields();
					for( int ifld=0; ifld<numFields; ifld++)	{
						PgVectorField field= geometry.getVectorField( ifld);
						if( field.getBasedOn() == 0) { // vertex based field
							field.setNumVectors( ind+1);
							PdVector vec =
								PdVector.blendNew( 0.5, field.getVector( elements[ie].m_data[(j+1)%esize]),
												   0.5, field.getVector( elements[ie].m_data[(j+2)%esize]));
							field.setVector( ind, vec);
						}
					}
				}
				int j10 = 2*j;
				int j11 = 2*j+1;
				elSons[i1+j10].m_data[2] = ind;
				elSons[i1+j11].m_data[1] = ind;
				// On a boundary edge the outer side of both sons has no neighbour. The midpoint
				// goes into the odd polygon slot between the edge's endpoints, whichever way the
				// polygon runs.
				if( neighbours[ie].m_data[j] == -1)	{
					nbSons[i1+j10].m_data[0] = -1;
					nbSons[i1+j11].m_data[0] = -1;
					// Enter vertex into PgPolygons.
					if( geometry.hasBoundary())	{
						PgBndPolygon[] bnd = geometry.getBoundaries();
						int nbnd = bnd.length;
						for( int ib=0; ib<nbnd; ib++) {
							// After stretching, (2*nvb-1)/2 equals nvb-1, which is the number of
							// segments; segment k runs from slot 2k to slot 2k+2.
							int nvb2 = ((PgPointSet)bnd[ib]).getNumVertices()/2;
							PiVector vinds = bnd[ib].getVertexInd();
							for( int k=0; k<nvb2; k++) {
								if( (vinds.m_data[2*k  ] ==  elements[ie].m_data[(j+1)%esize]) &&
									(vinds.m_data[2*k+2] ==  elements[ie].m_data[(j+2)%esize])  ||
									(vinds.m_data[2*k  ] ==  elements[ie].m_data[(j+2)%esize]) &&
									(vinds.m_data[2*k+2] ==  elements[ie].m_data[(j+1)%esize]))
									vinds.m_data[2*k+1] = ind;
							}
						}
					}
				} else {// Neighbor triangle "bd"
					int bd = neighbours[ie].m_data[j];
					int bdsize = elements[bd].getSize();
					// We rebuild corresponding vertex ind
					int lbd = geometry.getOppVertexLocInd( ie, j);
					int j20 = 2*lbd;
					int j21 = 2*lbd+1;
					int i2 = elStart[bd];
					elSons[i2+j20].m_data[2] = ind;
					elSons[i2+j21].m_data[1] = ind;
					// This test decides which sons of the two elements meet. If v[j+1] of ie is
					// v[lbd+2] of bd, the edge runs the other way in bd, so the even son of ie
					// meets the odd son of bd. Otherwise even meets even and odd meets odd.
					if( elements[ie].m_data[(j+1)%esize] == elements[bd].m_data[(lbd+2)%bdsize]) {
						nbSons[i1+j10].m_data[0] = i2+j21;
						nbSons[i1+j11].m_data[0] = i2+j20;
						nbSons[i2+j21].m_data[0] = i1+j10;
						nbSons[i2+j20].m_data[0] = i1+j11;
					} else {
						nbSons[i1+j10].m_data[0] = i2+j20;
						nbSons[i1+j11].m_data[0] = i2+j21;
						nbSons[i2+j20].m_data[0] = i1+j10;
						nbSons[i2+j21].m_data[0] = i1+j11;
					}
				}
				ind++;
			}
		}
		if( geometry.hasElementTextures())	{
			// project original texture on new texture positions
			PdVector[] otex = geometry.getElementTexture( ie);
			PdVector pp = PdVector.copyNew( otex[0]);
			for( int j=1; j<esize; j++)	{
				pp.add( otex[j]);
			}
			// The average of the corner texture coordinates becomes the center coordinate shared
			// by all 2*esize sons.
			pp.multScalar( 1./esize);
			int k;
			for( k=0; k<2*esize; k++)
				texture[elStart[ie]+k][0].copy( pp);
			for( k=0; k<esize; k++)	{
				PdVector p    = otex[k];
				PdVector pfwd = otex[(k+1)%esize];
				pp = PdVector.blendNew( .5, p, .5, pfwd);
				texture[elStart[ie]+2*k  ][1].copy( otex[k]);
				texture[elStart[ie]+2*k  ][2].copy( pp);
				texture[elStart[ie]+2*(k+1)][1].copy( pp);
				texture[elStart[ie]+2*(k+1)][2].copy( otex[k]);
			}
		}
	}
	// Set back fields.
	geometry.setNumElements( isort);
	if( geometry.hasElementColors()) {
		// The colors taken earlier are repeated on each of the element's 2*dim consecutive sons.
		for( int ie=numElements-1; ie>=0; ie--)	{
			int dim = 2*geometry.getDimOfElement( ie);
			for( int j=0; j<dim; j++)
				geometry.setElementColor( elStart[ie]+j, colors[ie]);
		}
	}
	if( geometry.hasElementBackColors()) {
		for( int ie=numElements-1; ie>=0; ie--)	{
			int dim = 2*geometry.getDimOfElement( ie);
			for( int j=0; j<dim; j++)
				geometry.setElementBackColor( elStart[ie]+j, backColors[ie]);
		}
	}
	if( geometry.hasElementNormals()) {
		for( int ie=numElements-1; ie>=0; ie--)	{
			int dim = 2*geometry.getDimOfElement( ie);
			for( int j=0; j<dim; j++)
				geometry.setElementNormal( elStart[ie]+j, normals[ie]);
		}
	}
	// Set values for vector fields.
	if( geometry.getNumVectorFields() > 0)	{
		int numFields= geometry.getNumVectorFields();
		for( int ifld=0; ifld<numFields; ifld++)	{
			PgVectorField field= geometry.getVectorField( ifld);
			// Each element vector is copied onto its sons. The outer loop runs from the last
			// element down, because sons of element i sit at indices at or above i, so lower
			// entries stay unread-but-intact. The inner loop writes backwards, so for element 0
			// its own entry is overwritten last.
			if( field.getBasedOn() == 1) { // element based field
				field.setNumVectors( isort);
				for( int i=numElements-1; i>=0; i--) {
					// The old element is still read here, because the new elements are only set
					// further down.
					int dim= geometry.getElement( i).getSize();
					dim*=2;
					for( int j=0; j<dim; j++) {
						PdVector vec= PdVector.copyNew( field.getVector( i));
						field.setVector( elStart[i]+dim-1-j, vec);
					}
				}
			}
		}
	}
	// All sons are triangles, so the elements and the neighbour arrays are replaced together.
	geometry.setDimOfElements( 3);
	geometry.setElements( elSons);
	geometry.setNeighbours( nbSons);
	if( geometry.hasBoundary()) {
		PgBndPolygon[] bnd= geometry.getBoundaries();
		for( int i=0; i<bnd.length; i++)
			 if( bnd[i].makeElementInd() == false) {
				 geometry.removeBoundaries();
				 break;
			 }
	}
	if( geometry.hasElementTextures() == true)
		geometry.setElementTextures( texture);
	if( geometry.isEnabledEdges())
		geometry.makeEdgeStars();
}

/**
 * Computes the butterfly point for the edge opposite loc0 in el0, shared with el1 at loc1. The
 * edge ends v3 and v4 weigh 1/2, the opposite corners v1 and v6 weigh 1/8, and the four wing
 * vertices weigh -1/16, so the weights sum to 1.
 */
private static PdVector schemeButterfly( int el0, int loc0, int el1, int loc1, PgElementSet geom)	{
	double   w[] = {-0.0625, 0.125, -0.0625, 0.5, 0.5, -0.0625, 0.125, -0.0625};
	int		 v[] 		 = new int[8];
	PiVector el0Verts	 = geom.getElement(el0);
	v[0]  = geom.getOppVertexInd(el0, (loc0+3-1)%3);
	v[1]  = el0Verts.m_data[loc0];
	v[2]  = geom.getOppVertexInd(el0, (loc0+1)%3);
	v[3]  = el0Verts.m_data[(loc0+1)%3];
	v[4]  = el0Verts.m_data[(loc0+3-1)%3];
	// A missing wing vertex (-1) is replaced by the opposite corner on the same side, which keeps
	// the sum of the weights at 1.
	if( v[0] == -1) v[0] = v[1];
	if( v[2] == -1) v[2] = v[1];
	v[5]  = geom.getOppVertexInd( el1, (loc1+1)%3);
	v[6]  = geom.getElement( el1).m_data[loc1];
	v[7]  = geom.getOppVertexInd( el1, (loc1+3-1)%3);
	if( v[5] == -1) v[5] = v[6];
	if( v[7] == -1) v[7] = v[6];
	PdVector pn = new PdVector( geom.getDimOfVertices());
	// pn starts at zero and adds one weighted vertex per step.
	for( int i=0; i<8; i++)	pn.blendBase( pn, w[i], geom.getVertex(v[i]));
	return pn;
}
/**
 * Use on a boundary the DLG scheme.
 */
private static PdVector schemeDlg( int el0, int loc0, PgElementSet geom)	{
	// The four-point weights sum to 1. v1 and v2 are the edge ends, and v0 and v3 are the next
	// vertices beyond them.
	double   w[] = {-0.0625, 0.5625, 0.5625, -0.0625};
	int		 v[] 		 = new int[4];
	PiVector el0Verts = geom.getElement( el0);
	v[1]	= el0Verts.m_data[(loc0+1)%3];
	v[2]	= el0Verts.m_data[(loc0+3-1)%3];
	boolean isSet= false;
	if( geom.hasBoundary()) {
		PgBndPolygon[] bnd= geom.getBoundaries();
		for( int i=0, n=bnd.length; i<n; i++) {
			PiVector vind= bnd[i].getVertexInd();
			int sz=((PgPointSet)bnd[i]).getNumVertices();
			for( int j=0; j<sz-1; j++) {
				if( ( vind.m_data[j  ] ==  v[1] &&
					  vind.m_data[j+1] ==  v[2]) ||
					( vind.m_data[j  ] == v[2] &&
					  vind.m_data[j+1] == v[1])) {
					isSet= true;
					// When the polygon runs from v1 to v2, v0 is the entry before and v3 the entry
					// after. Otherwise the two are swapped. At a polygon end the edge vertex
					// itself is reused.
					if( vind.m_data[j] == v[1]) {
						if( j > 0) v[0]= vind.m_data[j-1];
						else v[0]= v[1];
						if( j < sz-2) v[3]= vind.m_data[j+2];
						else v[3]= v[2];
					} else {
						if( j > 0) v[3]= vind.m_data[j-1];
						else v[3]= v[2];
						if( j < sz-2) v[0]= vind.m_data[j+2];
						else v[0]= v[1];
					}
				}
			}
		}
	}
	// The other end of v1's vertex star link, the one that is not v2, is used as the outer vertex;
	// the link has size+1 entries.
	if( isSet == false)	{ // edge not on a boundary polygon, use the vertex stars
		PgVertexStar vs= new PgVertexStar();
		vs.makeVertexStar( geom, v[1], el0);
		PiVector link_i = vs.getLink();
		int size_i = vs.getSize();
		if( link_i.m_data[0] == v[2]) 
			v[0]= link_i.m_data[size_i];
		else
			v[0]= link_i.m_data[0];
		vs.makeVertexStar( geom, v[2], el0);
		link_i = vs.getLink();
		size_i = vs.getSize();
		if( link_i.m_data[0] == v[1])	
			v[3]= link_i.m_data[size_i];
		else
			v[3]= link_i.m_data[0];
	}
	PdVector pn = new PdVector( geom.getDimOfVertices());
	for( int j=0; j<4; j++)	{
		pn.blendBase( pn, w[j], geom.getVertex(v[j]));
	}
	return pn;
}
//*****************************************************************************
// Quadrisection and Catmull-Clark subdivision.
//*****************************************************************************
/**
 * refineQuadrisection() performs 'Quadrisection' subdivision.
 */
public void refineQuadrisection() {
	// Code 4 records a quadrisection step.
	m_refineSequence.addEntry( 4);
	quadrisection( (PgElementSet)m_geom, 4);
}
/**
 * refineCatmullClark() performs 'CatmullClark' subdivision.
 */
public void refineCatmullClark() {
	// Code 5 records a Catmull-Clark step.
	m_refineSequence.addEntry( 5);
	quadrisection( (PgElementSet)m_geom, 5);
}
/**
 * quadrisection() performs one step 'quadrisection' subdivision (method 4)
 * or one step 'Catmull-Clark' subdivision (method 5).
 */
public static void quadrisection( PgElementSet geometry, int subdivMethod)	{
	// Any other method code only rebuilds normals and edge stars.
	if( subdivMethod == 4)
		quadrisection( geometry, true);
	if( subdivMethod == 5)	{
		PiVector[]  nbs;
		// Cleanup geometry.
		geometry.removeUnusedVertices();
		PiVector[] 		els = geometry.getElements();
		nbs = geometry.getNeighbours();
		int nverts = geometry.getNumVertices(); // point positions
		int nele   = geometry.getNumElements(); // elements 0-(nele-1)
		// New positions use the same layout: originals, face points at nverts+ie, then edge points
		// in element order, one per shared edge.
		PdVector[] vnew = new PdVector[nverts+nele+ geometry.getNumEdges()]; // the new vertices
		int ielVertStart = nverts;
		// find new element points
		for( int ie=0; ie<nele; ie++)
			vnew[ie+ielVertStart] = 
				PgGeometry.getCenterOfElement( null, geometry.getVertices(), els[ie].m_data);
		// find new edge points and interpolate corner points
		int inewv = ielVertStart+nele;
		for( int ie=0; ie<nele; ie++)	{
			int ne = els[ie].getSize();
			for( int j=0; j<ne; j++)	{
				int nb = nbs[ie].m_data[j];
				if( nb < ie) { // new edge point
					PdVector vj   = geometry.getVertex( els[ie].m_data[(j+1)%ne]);
					PdVector vjp1 = geometry.getVertex( els[ie].m_data[(j+2)%ne]);
					// An inner edge point averages the two edge ends and the two face points. For
					// example, ends (0,0) and (2,0) with face points (1,1) and (1,-1) give (1,0).
					// A boundary edge point is the plain midpoint.
					if( nb > -1)
						vnew[inewv] = PdVector.blendNew( 0.25, vj,
										0.25, vjp1,
										0.25, vnew[ielVertStart+ie],
										0.25, vnew[ielVertStart+nb]);
					else
						vnew[inewv] = PdVector.blendNew( .5, vj, .5, vjp1);
					inewv++;
				}
			}
		}
		// perform quadrisection first, then move
		quadrisection( geometry, false);
		PiVector[] elsnew = geometry.getElements();
		// move
		PgVertexStar vstar= new PgVertexStar();
		int nbound;
		// The first and last vertex of each boundary polygon are marked so that they stay fixed.
		boolean[] isbound= new boolean[nverts];

		if( geometry.hasBoundary()) {
			PgBndPolygon[] bnd= geometry.getBoundaries();
			for( int ib=0, nbnd= bnd.length; ib<nbnd; ib++) {
				nbound = ((PgPointSet)bnd[ib]).getNumVertices();
				PiVector vbound = bnd[ib].getVertexInd();
				isbound[vbound.m_data[0]       ]= true;
				isbound[vbound.m_data[nbound-1]]= true;
			}
		}
		// One element per vertex gives the starting element for its star.
		PiVector el4vert= PgVertexStar.getElementPerVertex( geometry);
		for( int iv=0; iv<nverts; iv++)	{
			vstar.makeVertexStar( geometry, iv, el4vert.m_data[iv]);
			PiVector link_i = vstar.getLink();
			vnew[iv] = geometry.getVertex( iv);
			int size_i= vstar.getSize();
			// For a closed star of valence n, the weights are (1-3/n) on the old point, 1/n² on
			// each face point and 2/n² on each edge point. With n=4 that is 0.25, 1/16 and 1/8,
			// which sum to 1.
			if( vstar.isClosed())  {
				double beta = 2./size_i;
				double gamma  = 1./size_i;
				PiVector ielm = vstar.getElement();
				PiVector vloc = vstar.getVertexLocInd();
				vnew[iv].multScalar( 1. - beta - gamma);
				for( int j2=0; j2<size_i; j2++)	{	
					int iel     = ielm.m_data[j2];
					int ival    = vloc.m_data[j2];
					// Slot (ival+2)%4 of a new quad is the corner across from iv, which is a face
					// point.
					vnew[iv].blend( 1., vnew[iv], 
							gamma/size_i, vnew[elsnew[iel].m_data[(ival+2)%4]],
							beta/size_i,  vnew[link_i.m_data[j2]]);
				}	
			} else {
				// Not closed, end points of boundary polygons are kept.
				if( (isbound[iv] == false ))	{
					// An open boundary vertex keeps half its weight and takes a quarter from each
					// of the two end vertices of its link.
					vnew[iv].blend( 0.5, vnew[iv],
									0.25, vnew[link_i.m_data[0]],
									0.25, vnew[link_i.m_data[size_i]]);
				}
			}
		}
		// The moved positions replace all vertices in one step.
		geometry.setVertices( vnew);
	}
	// Normals are rebuilt because positions or topology have changed.
	if( geometry.hasVertexNormals()) 
		geometry.makeVertexNormals();
	if( geometry.hasElementNormals()) 
		geometry.makeElementNormals();
	if( geometry.isEnabledEdges())
		geometry.makeEdgeStars();
}

} // public class
