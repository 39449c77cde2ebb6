/*
 * Replaces a polygonal element set in place by a finer mesh made of three kinds of faces. Each old
 * element is shrunk toward its barycenter, each old vertex gets one face joining the shrunk
 * corners around it, and each old edge gets one quad joining the corners on both of its sides. A
 * pass over the vertices numbers the new corner vertices and records, per edge, the corners and
 * elements on either side in the shared links table. A pass over the elements then places the
 * corners and blends their attributes, and a pass over links places boundary vertices and emits
 * the edge quads. Geometry, attributes, boundaries, normals and neighbours are written back only
 * at the end, because every pass still reads the old data.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
* class PwModel: provides functions on models such as subdivision etc.
*/
 
 
public class PwModel extends PjWorkshop{

	///////////////////////////////////////////////////////////////////////
	// OTHER EXTERNAL METHODS
	//
	
	/** Rhombificates the surface.
   * @param f fraction of midpoint inside the quad
    */
    
	public static void rhombificate(PgElementSet geom, double f) {	
		PgVertexStar   vstar       = new PgVertexStar(); 
		int            nelements_old = geom.getNumElements();
		int            nvertices_old = geom.getNumVertices();
		PiVector[]     elements_old  = geom.getElements();
		PdVector[]     vertices_old  = geom.getVertices();
		boolean        vcf           = geom.hasVertexColors();
		boolean        vtf           = geom.hasVertexTextures();
		boolean        etf           = geom.hasElementTextures();
		boolean        ecf           = geom.hasElementColors();
		boolean        ebf           = geom.hasElementBackColors();
		int nelements_new=0, nvertices_new=0;
		// isbv is true only for the first and last vertex index of each boundary polygon; such a
		// vertex keeps its old position and its face gets one more slot than an ordinary boundary
		// vertex.
		boolean[] isbv=new boolean[nvertices_old];
		// marks the first and the last vertex of each boundary
		for (int i=0; i<nvertices_old; i++) isbv[i]=false;
		if (geom.hasBoundary()){
			PgBndPolygon[] bnds=geom.getBoundaries();
			for (int j=0; j<bnds.length; j++) {
			  isbv[bnds[j].getVertexInd().m_data[0]]=true;
			  isbv[bnds[j].getVertexInd().
				m_data[((PgPointSet)bnds[j]).getNumVertices()-1]]=true;
				}
		}
		// for every vertex links[v_0][i] = [v_1, new vertices and adjacent elements on both sides of the edge]
		PiVector[][]   links         = new PiVector[nvertices_old][];
		// count the new vertices and elements
		for (int vn=0; vn<nvertices_old; vn++) {
		  // A vertex with isbv set keeps its own index as an extra face vertex, so it needs one
		  // vertex beyond those counted per corner and per boundary edge below.
		  if (isbv[vn]) nvertices_new++;
		}
		// One appended face per old vertex; the loop below adds one quad per edge.
		nelements_new = nelements_old+nvertices_old;
		for (int en = 0; en < nelements_old; en++){
		   PiVector nbrs =geom.getNeighbour(en);
		   int nb = nbrs.getSize();
		   for (int nn = 0; nn< nb; nn++){
			 // for every neighbour
			  if (nbrs.m_data[nn]<en) nelements_new++;
			  // A boundary edge gets two extra vertices, one near each of its ends.
			  if (nbrs.m_data[nn]==-1) nvertices_new+=2;
		   }
		   // nb is used here as the element's corner count, giving one corner vertex per corner.
		   nvertices_new += nb;
		}
		// allocate the new arrays
		PdVector[]  vertices_new         = new PdVector [nvertices_new];
		PiVector[]  elements_new         = new PiVector [nelements_new];
		// Old elements keep their indices, so their colors go to the same slots; the appended
		// faces and quads are filled by the later passes.
		Color[]     element_colors_new   = new Color[nelements_new];
		if (ecf) {
		   for (int j=0; j<nelements_old; j++) element_colors_new[j]=geom.getElementColor(j);
		}
		Color[]     element_backcolors_new   = new Color[nelements_new];
		if (ebf) {
		   for (int j=0; j<nelements_old; j++) element_backcolors_new[j]=geom.getElementBackColor(j);
		}
		int numVectorFields = ((PgPointSet)geom).getNumVectorFields();
		PdVector[][] vectors_new = new PdVector[numVectorFields][];
		for (int j = 0; j < numVectorFields; j++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
			// Element-based fields keep old vectors at the same indices; vertex-based fields start
			// empty and are filled by the vertex, element and edge passes.
			if (vf.getBasedOn() == 1){ // element based
				vectors_new[j] = new PdVector[nelements_new];
				for (int i = 0; i < nelements_old; i++)
					vectors_new[j][i] = PdVector.copyNew(vf.getVector(i));
			}
			else {
				vectors_new[j]   = new PdVector [nvertices_new];
			}
		}
		Color[]     vertex_colors_new    = new Color [nvertices_new];
		PdVector[]	vertex_textures_new  = new PdVector [nvertices_new];
		// prepare elements: number of vertices of each element
		for (int en=0; en<nelements_old; en++){
		  int size=elements_old[en].getSize();
		  // Each old element keeps its corner count, but its entries are overwritten by the vertex
		  // pass with new corner indices.
		  elements_new[en]=new PiVector(size);
		}
		// v0_new hands out vertex indices after the old range, and el_new hands out slots for
		// appended faces in the order they are built.
		int v0_new=nvertices_old, el_new=nelements_old;
		// Build the new elements and the new vertices
		PiVector vert2el_old=new PiVector(nvertices_old);
		// Walking elements backwards leaves, for each vertex, the lowest-indexed element
		// containing it, which is the start element given to makeVertexStar.
		for (int i=nelements_old-1; i>=0; i--) {
		  int size=elements_old[i].getSize();
		  for (int j=0; j<size; j++) {
			vert2el_old.m_data[elements_old[i].m_data[j]]=i;
		  }
		}
		// Take care of the vertices first and build the elements for the new vertices
		for (int vn=0; vn< nvertices_old; vn++){
			// construct star
			vstar.makeVertexStar(geom,vn, vert2el_old.m_data[vn]);
			// el_ind[j] is the j-th element around vn, vertloc_ind[j] is vn's local position in
			// it, and link_ind lists the neighbouring vertices: size+1 of them for an open star,
			// size for a closed one.
			PiVector el_ind = vstar.getElement();
			PiVector link_ind = vstar.getLink();
		  PiVector vertloc_ind = vstar.getVertexLocInd();
			int size = vstar.getSize();
			PiVector v = null;
			if (!vstar.isClosed()){
			   if (isbv[vn]) { // vertex is the first or last vertex of a boundary
				  // For a boundary endpoint, v[0] is vn, v[1] and v[size+2] are the extra vertices
				  // of its two boundary edges, and v[2..size+1] are its corners; with size 2 the
				  // face is vn, extra, corner, corner, extra.
				  v = new PiVector(size+3);
				  v.m_data[0] = vn;
				  // The endpoint keeps its old coordinates, texture and vertex-based vectors,
				  // copied here, because no later pass writes this index.
				  vertices_new[vn] =PdVector.copyNew(vertices_old[vn]);
				  for (int j = 1; j < size+3; j++) v.m_data[j] = v0_new++;
				  for (int j = 0; j < size; j++){
					 elements_new[el_ind.m_data[j]].m_data[vertloc_ind.m_data[j]] = v.m_data[j+2];
				  }
				  // fill in the information for the vertices
				  int numb = 0;
				  // Only edges to higher-indexed neighbours get an entry in links[vn], so each
				  // edge is owned by its lower end.
				  for (int j = 0; j < size+1; j++)
					 if (link_ind.m_data[j] > vn) numb ++;
				  links[vn] = new PiVector [numb];
				  int k = 0;
				  for (int j = 0; j < size+1; j++){
					 int vind = link_ind.m_data[j];
					 if (vind > vn) {
						// Slot 0 is the far vertex, slots 1-4 are the corner and element on each
						// side as seen from vn, and slots 5-8 are filled later from the far end.
						links[vn][k] = new PiVector (9);
						links[vn][k].m_data[0] = vind;
						links[vn][k].m_data[1] = v.m_data[j+1];
						// j 0 and j size are the open star's boundary edges, which have no element
						// on their outer side, so -1 marks that side.
						if (j == 0)
						   links[vn][k].m_data[2] = -1;
						else
						   links[vn][k].m_data[2] = el_ind.m_data[j-1];
						links[vn][k].m_data[3] = v.m_data[j+2];
						if (j == size)
						   links[vn][k].m_data[4] = -1;
						else
						   links[vn][k].m_data[4] = el_ind.m_data[j];
						k++;
					 }
					 else {
						// find the entry for vn in the link of vind
						int s = links[vind].length;
						for (int el = 0; el < s; el++){
						   if (links[vind][el].m_data[0] == vn){
						links[vind][el].m_data[5] = v.m_data[j+1];
						if (j == 0)
						   links[vind][el].m_data[6] = -1;
						else
						   links[vind][el].m_data[6] = el_ind.m_data[j-1];
						links[vind][el].m_data[7] = v.m_data[j+2];
						if (j == size)
						   links[vind][el].m_data[8] = -1;
						else
						   links[vind][el].m_data[8] = el_ind.m_data[j];
						   }
						}
					 }
				  }
				  if (vtf){
					  vertex_textures_new[vn] = geom.getVertexTexture(vn);
				  }
				  for (int j = 0; j < numVectorFields; j++){
					PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
					if (vf.getBasedOn() == 0) // vertex based
						vectors_new[j][vn] = PdVector.copyNew(vf.getVector(vn));
				  }
			   }
			   else { // vertex is an ordinary boundary vertex
				  // For an ordinary boundary vertex, vn's own index is reused as the extra vertex
				  // of the first boundary edge, v[size+1] serves the last one, and v[1..size] are
				  // the corners.
				  v = new PiVector(size+2);
				  v.m_data[0] = vn;
				  for (int j = 1; j < size+2; j++) v.m_data[j] = v0_new++;
				  for (int j = 0; j < size; j++){
					 elements_new[el_ind.m_data[j]].m_data[vertloc_ind.m_data[j]] = v.m_data[j+1];
				  }
				  int numb = 0;
				  for (int j = 0; j < size+1; j++)
					 if (link_ind.m_data[j] > vn) numb ++;
				  links[vn] = new PiVector [numb];
				  int k = 0;
				  for (int j = 0; j < size+1; j++){
					 int vind = link_ind.m_data[j];
					 if (vind > vn) {
						links[vn][k] = new PiVector (9);
						links[vn][k].m_data[0] = vind;
						links[vn][k].m_data[1] = v.m_data[j];
						if (j == 0)
						   links[vn][k].m_data[2] = -1;
						else
						   links[vn][k].m_data[2] = el_ind.m_data[j-1];
						links[vn][k].m_data[3] = v.m_data[j+1];
						if (j == size)
						   links[vn][k].m_data[4] = -1;
						else
						   links[vn][k].m_data[4] = el_ind.m_data[j];
						k++;
					 }
					 else {
						// find the entry for vn in the link of vind
						int s = links[vind].length;
						for (int el = 0; el < s; el++){
						   if (links[vind][el].m_data[0] == vn){
						links[vind][el].m_data[5] = v.m_data[j];
						if (j == 0)
						   links[vind][el].m_data[6] = -1;
						else
						   links[vind][el].m_data[6] = el_ind.m_data[j-1];
						links[vind][el].m_data[7] = v.m_data[j+1];
						if (j == size)
						   links[vind][el].m_data[8] = -1;
						else
						   links[vind][el].m_data[8] = el_ind.m_data[j];
						   }
						}
					 }
				  }
			   }
			}
			else { // this is an inner vertex
			   // For an inner vertex, vn's index is reused as the corner in el_ind[0], so only
			   // size-1 new indices are needed.
			   v = new PiVector(size);
			   v.m_data[0] = vn;
			   for (int j = 1; j < size; j++) v.m_data[j] = v0_new++;
			   int numb = 0;
			   for (int j = 0; j < size; j++){
					 elements_new[el_ind.m_data[j]].m_data[vertloc_ind.m_data[j]] = v.m_data[j];
					 if (link_ind.m_data[j] > vn) numb ++;
			   }
			   links[vn] = new PiVector [numb];
			   int k = 0;
			   for (int j = 0; j < size; j++){
					 int vind = link_ind.m_data[j];
					 if (vind > vn) {
						   links[vn][k] = new PiVector (9);
						   links[vn][k].m_data[0] = vind;
						   // The edge to link_ind[j] lies between elements j-1 and j, taken
						   // cyclically; with size 5 and j 0 the first side is v[4] in el_ind[4].
						   links[vn][k].m_data[1] = v.m_data[(size+j-1)%size];
						   links[vn][k].m_data[2] = el_ind.m_data[(size+j-1)%size];
						   links[vn][k].m_data[3] = v.m_data[j];
						   links[vn][k].m_data[4] = el_ind.m_data[j];
						  k++;
					 }
					 else {
						   // find the entry for vn in the link of vind
						  int s = links[vind].length;
						   for (int el = 0; el < s; el++){
						  if (links[vind][el].m_data[0] == vn){
							   links[vind][el].m_data[5] = v.m_data[(size+j-1)%size];
							   links[vind][el].m_data[6] = el_ind.m_data[(size+j-1)%size];
							   links[vind][el].m_data[7] = v.m_data[j];
							   links[vind][el].m_data[8] = el_ind.m_data[j];
						  }
						   }
					 }
			   }
			}
		   // The vertex face takes the next appended slot, and its color is the integer mean of
		   // the adjacent element colors, so reds 100 and 201 give 150.
		   elements_new[el_new] = v;
			if (ecf){
			int r=0, g=0, b=0;
			for (int j = 0; j < size; j++){
			   Color coljk = geom.getElementColor(el_ind.m_data[j]);
			   r+= coljk.getRed();
			   g+= coljk.getGreen();
			   b+= coljk.getBlue();
			}
			element_colors_new[el_new] = new Color(r/size,g/size,b/size);
			}
			if (ebf){
				int r=0, g=0, b=0;
				for (int j = 0; j < size; j++){
				   Color nbcoljk = geom.getElementBackColor(el_ind.m_data[j]);
				   r+= nbcoljk.getRed();
				   g+= nbcoljk.getGreen();
				   b+= nbcoljk.getBlue();
				}
				element_backcolors_new[el_new] = new Color(r/size,g/size,b/size);
				}

			for (int j = 0; j < numVectorFields; j++){
				PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
				if (vf.getBasedOn() == 1){ // element based
					// Element-based vectors of the vertex face are the mean of the vectors of the
					// elements around vn.
					PdVector temp = PdVector.copyNew(vf.getVector(el_ind.m_data[0]));
					for (int i = 1; i < size; i++)
						temp.add(vf.getVector(el_ind.m_data[i]));
					temp.multScalar(1./size);
					vectors_new[j][el_new] = temp;
				}
			}
		   el_new++;
		}
		// handle the midpoints and set up the new quads except for the barycenters of quads
		for (int eln=0; eln<nelements_old; eln++){
		  PiVector el_old = elements_old[eln];
		  PiVector el_new_ref = elements_new[eln];
		  int size = el_old.getSize();
		  PdVector[]  neighb_v = new PdVector[size];
		  PdVector[] mid_v    = new PdVector[size];
		  PdVector coeff_new   = new PdVector(size);
		  // coeff_new[0] weights a corner's own vertex and coeff_new[k] each other vertex, so each
		  // corner ends at (1-f)·p_j + f·barycenter; for a quad with f 0.5 the weights are 0.625
		  // and three times 0.125, which sum to 1.
		  coeff_new.m_data[0]  = 1-f*((size-1.)/size);
		  for (int j=0; j<size; j++) {
			 neighb_v[j]  = vertices_old[el_old.m_data[j]];
			 mid_v[j]     = PdVector.copyNew(neighb_v[j]);
			 mid_v[j].multScalar(coeff_new.m_data[0]);
			 // The scaled vector is stored before the blending loop below, which updates the same
			 // object in place, so the stored corner ends blended.
			 vertices_new[el_new_ref.m_data[j]]=mid_v[j];
		  }
		  for (int k=1; k<size; k++){
			 coeff_new.m_data[k] = f * 1./size;
			 // Each corner aa receives coeff_new[k] times the vertex k steps further around the
			 // element.
			 for (int aa=0; aa<size; aa++) mid_v[aa].blendBase(mid_v[aa],coeff_new.m_data[k],neighb_v[(aa+k)%size]);
		  }
		  if (vcf){
		PdVector sr = new PdVector(size);
		PdVector sg = new PdVector(size);
		PdVector sb = new PdVector(size);
		for (int k=0; k<size;k++){
			Color colk = ((PgPointSet)geom).getVertexColor(el_old.m_data[k]);
			double r=colk.getRed(), g=colk.getGreen(), b=colk.getBlue();
			for (int j=0; j<size; j++){
			   // (j-k+size)%size is the step from corner k to corner j, so colors get the same
			   // weights as positions; the components are truncated to int.
			   sr.m_data[j] +=r*coeff_new.m_data[(j-k+size)%size];
			   sg.m_data[j] +=g*coeff_new.m_data[(j-k+size)%size];
			   sb.m_data[j] +=b*coeff_new.m_data[(j-k+size)%size];
			}
		 }
		 for (int j=0; j<size;j++){
			vertex_colors_new[el_new_ref.m_data[j]]=new Color((int)sr.m_data[j],(int)sg.m_data[j],(int)sb.m_data[j]);
		 }
		  }
		  for (int j = 0; j < numVectorFields; j++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
			// Vertex-based vectors of the corners are blended with the same weights as the
			// positions.
			if (vf.getBasedOn() == 0){ // vertex based
				PdVector[] origvf = new PdVector[size];
				PdVector[] newvf  = new PdVector[size];
				for (int k=0; k<size; k++) {
					origvf[k] = vf.getVector(el_old.m_data[k]);
					newvf [k] = PdVector.copyNew(origvf[k]);
					newvf[k].multScalar(coeff_new.m_data[0]);
					vectors_new[j][el_new_ref.m_data[k]]=newvf[k];
				}
				for (int k=1; k<size; k++) {
				   for (int aa=0; aa<size; aa++) newvf[aa].blendBase(newvf[aa],coeff_new.m_data[k],origvf[(aa+k)%size]);
			 	}
			}
		}

		  if (vtf){
		 PdVector[] neighbor_t=new PdVector[size];
		 for (int k=0; k<size;k++) neighbor_t[k]=geom.getVertexTextures()[el_old.m_data[k]];
		 PdVector[] mid_t=new PdVector[size];
		 for (int k=0; k<size;k++) {
			mid_t[k]=PdVector.copyNew(neighbor_t[k]);
			mid_t[k].multScalar(coeff_new.m_data[0]);
			vertex_textures_new[el_new_ref.m_data[k]]=mid_t[k];
		 }
		 for (int k=1; k<size; k++){
			for (int aa=0; aa<size;aa++){
			   mid_t[aa].blendBase(mid_t[aa],coeff_new.m_data[k],neighbor_t[(aa+k)%size]);
			}
		 }
		  }

		  // Element textures hold one coordinate per corner; they are shrunk with the same weights
		  // and written back to the old element, whose index and corner count are unchanged.
		  if (etf) {
		 PdVector[] el_texture=geom.getElementTexture(eln);
		 PdVector[] newetexture=new PdVector[size];
		 for (int k=0; k<size; k++) {
			newetexture[k]=PdVector.copyNew(el_texture[k]);
			newetexture[k].multScalar(coeff_new.m_data[0]);
		 }
		 for (int k=1; k<size;k++){
			for (int aa=0; aa<size;aa++){
			   newetexture[aa].blendBase(newetexture[aa], coeff_new.m_data[k], el_texture[(aa+k)%size]);
			}
		 }
		 geom.setElementTexture(eln,newetexture);
		  }
		}

	// Handle the boundary edges and build the quads of the edges
		for (int vn=0; vn<nvertices_old; vn++) {
		// Each old edge appears in exactly one links entry, so this loop emits one quad per edge,
		// which matches the count made earlier.
		int nl=links[vn].length;
		for (int j=0; j<nl; j++){
		   PiVector link = links[vn][j];
		   // Only boundary edges have extra vertices, and this block places them.
		   if (link.m_data[2] == -1 || link.m_data[4] == -1) {
		   PdVector neighb_v     = vertices_old[vn];
		   PdVector neighb_sub   = PdVector.subNew(vertices_old[link.m_data[0]],neighb_v);
		   double normal = 1.;
		   int[] neighb_sub_2 = new int[2];
		   // take care of the halfedges
		   PdVector coeff = new PdVector(2);
		   if (link.m_data[2] == -1) {
			 // The extra vertex has no object at this point, so one is made by copying the corner
			 // on the other side; its coordinates are overwritten just below.
			 vertices_new[link.m_data[1]] = PdVector.copyNew(vertices_new[link.m_data[3]]);
			 neighb_sub_2[0]=link.m_data[1];
		   }
		   else {
			 vertices_new[link.m_data[3]] = PdVector.copyNew(vertices_new[link.m_data[1]]);
			 neighb_sub_2[0]=link.m_data[3];
		   }
		   if (link.m_data[6] == -1) {
			 vertices_new[link.m_data[5]] = PdVector.copyNew(vertices_new[link.m_data[7]]);
			 neighb_sub_2[1]=link.m_data[5];
		   }
		   else {
			 vertices_new[link.m_data[7]] = PdVector.copyNew(vertices_new[link.m_data[5]]);
		  neighb_sub_2[1]=link.m_data[7];
		   }
		   // neighb_sub_2[0] belongs to vn's end and [1] to vind's end, placed at fractions f/2
		   // and 1-f/2 of the edge from vn; with f 0.5 that is a quarter and three quarters of the
		   // way.
		   coeff.m_data[0] = 0.5*f;
		   coeff.m_data[1] = 1-0.5*f;
		   for (int k = 0; k < 2; k++){
			  vertices_new[neighb_sub_2[k]].copy(neighb_sub);
			  vertices_new[neighb_sub_2[k]].multScalar(coeff.m_data[k]);
			  vertices_new[neighb_sub_2[k]].add(neighb_v);
		   }
		   // figure out the colours
		   if (vcf){
		 Color vcol=(((PgPointSet)geom).getVertexColor(vn));
		 Color lcol=(((PgPointSet)geom).getVertexColor(link.m_data[0]));
		 for (int k=0; k<2; k++){
		   // Colors, vectors and textures of the extra vertices are interpolated along the edge
		   // with the same fractions.
		   double r= vcol.getRed()*(1-coeff.m_data[k]/normal)+ lcol.getRed()*coeff.m_data[k]/normal;
		   double g= vcol.getGreen()*(1-coeff.m_data[k]/normal)+ lcol.getGreen()*coeff.m_data[k]/normal;
		   double b= vcol.getBlue()*(1-coeff.m_data[k]/normal)+ lcol.getBlue()*coeff.m_data[k]/normal;
		   vertex_colors_new[neighb_sub_2[k]]= new Color((int)r,(int)g,(int)b);
		 }
		   }
		   // vector fields
		   for (int k = 0; k < numVectorFields; k++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(k);
			if (vf.getBasedOn() == 0){ // vertex based
				PdVector vvn = vf.getVector(vn);
				PdVector link_va = vf.getVector(link.m_data[0]);
				for (int m = 0; m < 2; m++){
					vectors_new[k][neighb_sub_2[m]] =
						PdVector.blendNew(1-coeff.m_data[m]/normal, vvn, coeff.m_data[m]/normal, link_va);
				}
			}
		}
		   // vertex textures
		   if (vtf){
		 PdVector neighb_v_t=geom.getVertexTextures()[vn];
		 PdVector neighb_link_t=geom.getVertexTextures()[link.m_data[0]];
		 for (int k=0; k<2; k++){
		   vertex_textures_new[neighb_sub_2[k]]=PdVector.blendNew(1-coeff.m_data[k]/normal, neighb_v_t, coeff.m_data[k]/normal,
																					 neighb_link_t);
		 }
		   }
		   }
		   // take care of the quad itself
		   PiVector el_new_t = new PiVector(4);
		   // The quad runs from vn's corner in the slot-4 element to vn's corner in the slot-2
		   // element, and then to vind's two corners. vind's corner that lies in the slot-2
		   // element is placed third; this is slot 5 when slot 6 equals slot 2, and slot 7
		   // otherwise.
		   el_new_t.m_data[0] = link.m_data[3];
		   el_new_t.m_data[1] = link.m_data[1];
		   if (link.m_data[2]==link.m_data[6]){
			 el_new_t.m_data[2] = link.m_data[5];
			 el_new_t.m_data[3] = link.m_data[7];
		   }
		   else {
			 el_new_t.m_data[2] = link.m_data[7];
			 el_new_t.m_data[3] = link.m_data[5];
		   }
		   elements_new[el_new] = el_new_t;
		   // colour
		   if (ecf){
		 int r=0,g=0,b=0;
		 int cn = 0;
		 for (int k=0; k<2; k++){
		   // Only sides with an element contribute, so a boundary edge quad takes the color of its
		   // single element.
		   if (link.m_data[2+2*k]!=-1){
		 Color cl_e = geom.getElementColor(link.m_data[2+2*k]);
		 r+=cl_e.getRed();
		 g+=cl_e.getGreen();
		 b+=cl_e.getBlue();
		 cn++;
		   }
		 }
		 element_colors_new[el_new]=new Color(r/cn, g/cn, b/cn);
	   }
		   if (ebf) {
			 int r=0,g=0,b=0;
			 int cn = 0;
			 for (int k=0;k<2;k++){
			   if (link.m_data[2+2*k]!=-1) {
				 Color cl_e = geom.getElementBackColor(link.m_data[2+2*k]);
				 r+= cl_e.getRed();
				 g+= cl_e.getGreen();
				 b+= cl_e.getBlue();
				 cn++;
				}
			}
			   element_backcolors_new[el_new] = new Color(r/cn,g/cn,b/cn);
		   }

		   for (int k = 0; k < numVectorFields; k++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(k);
			if (vf.getBasedOn() == 1){ // element based
					// Element-based vectors of the quad are the mean over the one or two elements
					// beside the edge.
					PdVector temp = new PdVector(vf.getDimOfVectors());
					int nn = 0;
					for (int l = 0; l < 2; l++)
						if (link.m_data[2+2*l] != -1) {
							temp.add(vf.getVector(link.m_data[2+2*l]));
							nn++;
						}
					temp.multScalar(1./nn);
					vectors_new[k][el_new] = temp;
				}
		}
		   el_new++;
		}
		}
		// now complete the refinement
		((PgPointSet)geom).setNumVertices(nvertices_new);
		((PgPointSet)geom).setVertices(vertices_new);
		// Connectivity is replaced only now, because every earlier pass read the old elements and
		// vertices.
		geom.setNumElements(nelements_new);
		geom.setElements(elements_new);
		// set field data
	
		if (etf) {
		// Faces and quads appended after nelements_old get textures from assureElementTextures,
		// which are set to zero here; the old elements already received shrunk textures.
		geom.assureElementTextures();
		PdVector[][] eltexturesnew=geom.getElementTextures();
		for (int eln=nelements_old;eln<nelements_new; eln++){
		  int sizen=eltexturesnew[eln].length;
		  for (int k=0; k< sizen; k++){
			eltexturesnew[eln][k].setConstant(0);
		  }
		}
	  }
	
	if (ecf) {
		for (int j=0;j<nelements_new;j++) geom.setElementColor(j,element_colors_new[j]);
	}

	if (ebf) {
		for (int j=0; j<nelements_new; j++) {
			geom.setElementBackColor(j,element_backcolors_new[j]);
		}
	}
	
	if (vcf) {
		for (int j=0; j<nvertices_new; j++){
		   ((PgPointSet)geom).setVertexColor(j,vertex_colors_new[j]);
		}
	}
	
		if (vtf){
		   ((PgPointSet)geom).setVertexTextures(vertex_textures_new);
		}
		// Each field is resized to the count that matches what it is based on before its new
		// vectors are set.
		for (int k = 0; k < numVectorFields; k++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(k);
			if (vf.getBasedOn() == 1) // element based
				vf.setNumVectors(nelements_new);
			else
				vf.setNumVectors(nvertices_new);
			vf.setVectors(vectors_new[k]);
		}
			
		// Handle the boundaries
		if (geom.hasBoundary()){
		   PgBndPolygon[] bnds_old = geom.getBoundaries();
		   for (int j = 0; j < bnds_old.length; j++){
			  PiVector v = bnds_old[j].getVertexInd();
			  int size_old = ((PgPointSet)bnds_old[j]).getNumVertices();
			  // A boundary of n vertices becomes 2n: its endpoints are kept, and the edge from
			  // position k-1 to k is replaced by its extra vertex near v1 at 2k-1 and its extra
			  // vertex near v2 at 2k; n 3 gives positions 0 to 5.
			  PiVector v_new = new PiVector ((size_old*2));
			  v_new.m_data[0] = v.m_data[0];
			  v_new.m_data[((size_old)*2)-1] = v.m_data[size_old-1];
			  for (int k = 1; k < size_old; k ++){
				 int v_left = -1, v_right = -1;
				 int v1 = v.m_data[k-1], v2 = v.m_data[k];
				  // The edge's entry is stored at its lower index, so both the list searched and
				  // which side counts as left or right depend on the order of v1 and v2.
				  if (v1 < v2){
					 PiVector[] l_vect = links[v1];
					 int s = l_vect.length;
					 for (int i = 0; i < s; i++){
						if (l_vect[i].m_data[0] == v2){
					   // The extra vertex on each end is the one on the side whose element is -1.
					   if (l_vect[i].m_data[2]==-1)	 v_left = l_vect[i].m_data[1];
					   else   v_left= l_vect[i].m_data[3];
					   if (l_vect[i].m_data[6]==-1) v_right=l_vect[i].m_data[5];
					   else    v_right=l_vect[i].m_data[7];
					 }
					 }
				  } else {
					 PiVector[] l_vect = links[v2];
					 int s = l_vect.length;
					 for (int i = 0; i < s; i++){
						if (l_vect[i].m_data[0] == v1){
					   if (l_vect[i].m_data[2]==-1) v_right=l_vect[i].m_data[1];
					   else    v_right=l_vect[i].m_data[3];
					   if (l_vect[i].m_data[6]==-1)  v_left=l_vect[i].m_data[5];
					   else  v_left=l_vect[i].m_data[7];
					 }
					 }
				  }
				  v_new.m_data[(2*k)-1] = v_left;
				  v_new.m_data[2*k] = v_right;
			  }
			  ((PgPolygon)bnds_old[j]).setNumVertices(size_old*2);
			  bnds_old[j].getVertexInd().copy(v_new);
		   }
		   // now we have to correct neighbor references on the boundaries
		   for (int j = 0; j < bnds_old.length; j++)
		   if (!(bnds_old[j].makeElementInd())) {
					 // If makeElementInd fails for any boundary, all boundaries are removed and
					 // the remaining ones are not processed.
					 geom.removeBoundaries();
				  break;
				}
		}
		// Normals are recomputed only where the geometry already had them, and neighbours are
		// always rebuilt because the connectivity changed.
		if (geom.hasElementNormals()) geom.makeElementNormals();
		if (((PgPointSet)geom).hasVertexNormals()) geom.makeVertexNormals();
		geom.makeNeighbour();

  }

}
