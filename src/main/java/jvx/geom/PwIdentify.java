package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PuCleanMesh;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;

import jvx.project.PjWorkshop;

/**
* The class PwIdentify is a workshop to identify vertices, elements and
* points sets in geometries.
*/

public class PwIdentify extends PjWorkshop {

	/**
	* Constructor for PwIdentify.
	*/
	public PwIdentify()	{
		super(PsConfig.getMessage(51066));
		if (this.getClass() == PwIdentify.class)
			init();
	}

	/**
	* A method that is called to reset the geometry to initial state.
	*/
	public void reset() {
		super.reset();
		m_geom.copy(m_geomSave);
		update(this);
	}

	/**
	* Cleaning up when closing the geometry frame.
	* Remove mark between vertices of coinciding points.
	*/
	public void close() {
		removeMarks(m_geom);
		update(this);
		super.close();
	}

	/**
	* OK is pressed.
	*/
	public void ok () {
		close();
	}
	
	// Flat Regions related methods  ***************************************
	
	protected int markFlatEdges(double eps) {
		if (!(m_geom instanceof PgElementSet)) {
			PsDebug.warning("geometry must be an element set");
			return -1;
		}
		return markFlatEdges((PgElementSet)m_geom, eps);
	}

	
	/** Tags pairs of neighbouring elements whose normals differ by at most eps */
	public static int markFlatEdges(PgElementSet eset, double eps) {
		if (eset==null) return 0;
		// remove existing tags
		removeMarks(eset);
		int elemSize, nbrElemInd;
		int nEle= eset.getNumElements();
		PiVector[] elems= eset.getElements(); 
		PiVector[] neigh= eset.getNeighbours();
		if (!eset.hasElementNormals()) eset.makeElementNormals();
		PdVector[] normals= eset.getElementNormals();
		
		// build translation matrix for tagged elements
		PiVector transMat= new PiVector(nEle);
		for (int i=0; i<nEle; ++i) transMat.setEntry(i, i);
		for (int el=0; el<nEle; ++el) {
			if (!eset.hasTagElement(el, 2)) {
				elemSize=elems[el].getSize();
				for (int neigh_offset=0; neigh_offset<elemSize; ++neigh_offset) {
					nbrElemInd= neigh[el].getEntry(neigh_offset);
					if (nbrElemInd<el || eset.hasTagElement(nbrElemInd, 2)) continue;
					double dphi= Math.abs(PdVector.angle(normals[el], normals[nbrElemInd]));
					if (dphi>eps) continue; 
					eset.setTagElement(el, 1);
					eset.setTagElement(nbrElemInd, 1);
					eset.setTagElement(nbrElemInd, 2);
					break;
				}	
			}
		}
		int ntags=0;
		for (int el=0; el<nEle; ++el) {
			if (eset.hasTagElement(el, 2)) {
				eset.clearTagElement(el, 2);
				++ntags;
			}
		}
		return ntags;
	}
	
	
	/** Removes 'flat' edges, transforming neighbor elements into polygonal ones */
	protected int identifyFlatEdges(double eps) {
		if (!(m_geom instanceof PgElementSet)) {
			PsDebug.warning("geometry must be an element set");
			return -1;
		}
		return identifyFlatEdges((PgElementSet)m_geom, eps);
	}


	/** Removes 'flat' edges, transforming neighbor elements into polygonal ones */
	public static int identifyFlatEdges(PgElementSet eset, double eps) {
		if (eset==null) return 0;
		// remove existing tags
		removeMarks(eset);
		int i, k;
		int elemSize, neighSize, nbrVertLocInd, nbrElemInd;
		int nEle= eset.getNumElements();
		PiVector[] elems= eset.getElements(); 
		PiVector[] neigh= eset.getNeighbours();
		if (!eset.hasElementNormals()) eset.makeElementNormals();
		PdVector[] normals= eset.getElementNormals();
		// build translation matrix for tagged elements
		PiVector transMat= new PiVector(nEle);
		for (i=0; i<nEle; ++i) transMat.setEntry(i, i);
		for (int el=0; el<nEle; ++el) {
			if (!eset.hasTagElement(el, 2)) {
				elemSize=elems[el].getSize();
				for (int neigh_offset=0; neigh_offset<elemSize; ++neigh_offset) {
					nbrElemInd= neigh[el].getEntry(neigh_offset);
					if (nbrElemInd<el || eset.hasTagElement(nbrElemInd, 2)) continue;
					double dphi= Math.abs(PdVector.angle(normals[el], normals[nbrElemInd]));
					if (dphi>eps) continue; 
					// Eps is okay; now try merging
					nbrVertLocInd= eset.getOppVertexLocInd(el, neigh_offset);
					neighSize= elems[nbrElemInd].getSize();
					int newEleSize= elemSize+ neighSize-2;
					PiVector newElem= new PiVector(newEleSize);
					PiVector newNeigh= new PiVector(newEleSize);
					boolean changed= true;
					if (changed) {
						for (k=0; k<elemSize; ++k) {
							int offset= (neigh_offset+2+k)%elemSize;
							newElem.setEntry(k, elems[el].getEntry(offset));
							newNeigh.setEntry(k, neigh[el].getEntry(offset));
						}
						for (k=0; k<neighSize-2; ++k) {
							int offsetNbr= (nbrVertLocInd+3+k)%neighSize;
							newElem.setEntry(k+elemSize, elems[nbrElemInd].getEntry(offsetNbr));
							offsetNbr= (nbrVertLocInd+1+k)%neighSize;
							newNeigh.setEntry(k+elemSize-2, neigh[nbrElemInd].getEntry(offsetNbr));
						}
						int offset= (nbrVertLocInd-1+neighSize)%neighSize;
						newNeigh.setEntry(newEleSize-2, neigh[nbrElemInd].getEntry(offset));
						offset= (neigh_offset+1)%elemSize;
						newNeigh.setEntry(newEleSize-1, neigh[el].getEntry(offset));
					}
					eset.setElement(el, newElem);
					transMat.setEntry(nbrElemInd, el);
					eset.setNeighbour(el, newNeigh);
					eset.setTagElement(nbrElemInd, 2);
					break;
				}	
			}
		}
		// translate neighbors
		int ndel=0;
		for (int el=0; el<nEle; ++el) {
			if (eset.hasTagElement(el, 2)) {
				neigh[el].setConstant(-1);
				++ndel;
			} else {
				int size= elems[el].getSize();
				for (k=0; k<size; ++k) {
					int nbr= neigh[el].getEntry(k);
					if (nbr!=-1) {
						neigh[el].setEntry(k, transMat.getEntry(nbr));
					}
				}
			}
		}
		// finish up
		eset.removeMarkedElements();
		eset.assureDimOfElements();
		return ndel;
	}

	/** Replaces the star of each interior vertex with small Gauss curvature by the polygon of its link */
	protected int identifyFlatRegions(double eps) {
		if (!(m_geom instanceof PgElementSet)) {
			PsDebug.warning("geometry must be an element set");
			return -1;
		}
		
		return identifyFlatRegions((PgElementSet)m_geom, eps);
	}
	/** Replaces the star of each interior vertex with small Gauss curvature by the polygon of its link */
	public static int identifyFlatRegions(PgElementSet eset, double eps) {

		if (eset == null)
			return 0;

		if (eset.getDimOfElements() != 3) {
			PsDebug.error("Geometry must be triangulated");
			return 0;
		}

		int numVert = ((PgPointSet)eset).getNumVertices();
		int nEle= eset.getNumElements();
		PiVector[] elems= eset.getElements();
		PiVector[] neigh= eset.getNeighbours();
		PiVector[] links= new PiVector[nEle];
		int stamp = 1; // stamp of visited vertices
		int vstamp = 0; // base stamp value
		PiVector vertexStamps= new PiVector(numVert);
		vertexStamps.setConstant(vstamp);
		PiVector elementTranslation= new PiVector(nEle);
		for (int i=0;i<nEle;i++)
			elementTranslation.setEntry(i, i);

		// Get curvature
		PdVector gc = new PdVector(numVert);
		
		PwCurvature.getGaussCurvature(eset, gc);
		
		// go through elements
		PgVertexStar vstar= new PgVertexStar();
		for (int el= 0; el < nEle; ++el) {
			if (eset.hasTagElement(el, 2)) continue;  // we can forget elements tagged for deletion
			int size= elems[el].getSize();
			// go through element vertices
			for (int offset= 0; offset < size; ++offset) {
				if (neigh[el].getEntry((offset-2+size)%size)==-1) continue;
				if (neigh[el].getEntry((offset-1+size)%size)==-1) continue;
				int pInd= elems[el].getEntry(offset);			
				// have we been here before?  
				if (vertexStamps.getEntry(pInd)==stamp) continue;
				// Search vertex neighborhood
				vstar.makeVertexStar(eset, pInd, el);
				if (!vstar.isClosed())  // ignore vertices on boundary
					continue;
				if (Math.abs(gc.getEntry(pInd))>eps)
					continue;
				// If necessary, check here for merge criterion
				links[el]= (PiVector)vstar.getLink().clone();
				// mark this vertex and all link vertices as visited
				for (int i=0; i<links[el].getSize(); ++i) 
					vertexStamps.setEntry(links[el].getEntry(i), stamp);
				vertexStamps.setEntry(pInd, stamp);
				PiVector eleFan= vstar.getElement();
				int eleSize= eleFan.getSize();
				for (int i= 0; i < eleSize; ++i) {
					int k = eleFan.getEntry(i);
					eset.setTagElement(k, 2);
					elementTranslation.setEntry(k, el);
				}
				eset.clearTagElement(el, 2);  // avoid deletion of central elements				
				break;			
			}
		}	// next element
		eset.setDimOfElements(-1);
		// we have everything, now replace elements & find number of elements to be deleted
		int ndel=0;
		for (int el=0; el<nEle; ++el) {
			if (eset.hasTagElement(el, 2)) {
				++ndel;
			}
			else {
				int size= elems[el].getSize();
				for (int k=0; k<size; ++k) {
					int neigh_offset=neigh[el].getEntry(k);
					if (neigh_offset!=-1) {
						neigh_offset= elementTranslation.getEntry(neigh_offset);
						neigh[el].setEntry(k, neigh_offset);
					}
				}
				if (links[el]!=null) {
					eset.setElement(el, links[el]);
				}
			}
		}
		// finish up
		eset.removeMarkedElements();
		eset.assureDimOfElements();
		eset.makeNeighbour();
		return ndel;
	}


	/** Identifies 'flat' vertex neighborhoods via tags*/
	protected int markFlatRegions(double eps) {
		if (!(m_geom instanceof PgElementSet)) {
			PsDebug.warning("geometry must be an element set");
			return -1;
		}
		return markFlatRegions((PgElementSet)m_geom, eps);
	}


	/** Identifies 'flat' vertex neighborhoods via tags*/
	public static int markFlatRegions(PgElementSet eset, double eps) {
		
		if (eset == null)
			return 0;
		// first remove existing tags
		removeMarks(eset);

		int numVert = ((PgPointSet)eset).getNumVertices();
		int nEle= eset.getNumElements();
		PiVector[] elems= eset.getElements();
		PiVector[] neigh= eset.getNeighbours();
		PiVector[] links= new PiVector[nEle];
		int stamp = 1; // stamp of visited vertices
		int vstamp = 0; // base stamp value
		PiVector vertexStamps= new PiVector(numVert);
		vertexStamps.setConstant(vstamp);

		
		// Get curvature
		PdVector gc = new PdVector(numVert);
		
		PwCurvature.getGaussCurvature(eset, gc);
		
		// go through elements
		PgVertexStar vstar= new PgVertexStar();
		for (int el= 0; el < nEle; ++el) {
			if (eset.hasTagElement(el, 2)) continue;  // we can forget elements tagged for deletion
			int size= elems[el].getSize();
			// go through element vertices
			for (int offset= 0; offset < size; ++offset) {
				if (neigh[el].getEntry((offset-2+size)%size)==-1) continue;
				if (neigh[el].getEntry((offset-1+size)%size)==-1) continue;
				int pInd= elems[el].getEntry(offset);			
				// have we been here before?  
				if (vertexStamps.getEntry(pInd)==stamp) continue;
				// Search vertex neighborhood
				vstar.makeVertexStar(eset, pInd, el);
				if (!vstar.isClosed())  // ignore vertices on boundary
					continue;
				if (Math.abs(gc.getEntry(pInd))>eps)
					continue;
				((PgPointSet)eset).setTagVertex(pInd, 1);
				// If necessary, check here for merge criterion
				links[el]= vstar.getLink();
				// mark this vertex and all link vertices as visited
				for (int i=0; i<links[el].getSize(); ++i) 
					vertexStamps.setEntry(links[el].getEntry(i), stamp);
				vertexStamps.setEntry(pInd, stamp);
				PiVector eleFan= vstar.getElement();
				int eleSize= eleFan.getSize();
				for (int i= 0; i < eleSize; ++i) {
					int k = eleFan.getEntry(i);
					eset.setTagElement(k, 2);
					eset.setTagElement(k, 1);
				}
				eset.clearTagElement(el, 2);  // avoid deletion of central elements
				eset.clearTagElement(el, 1);				
				break;			
			}
		}	// next element
		int ndel=0;
		for (int el=0; el<nEle; ++el) {
			if (eset.hasTagElement(el, 2)) {
				eset.clearTagElement(el, 2);
				++ndel;
			}
		}
		return ndel;
	}


	// Identify vertex methods *******************************************
	
	/** Identify vertices which coincide */
	protected int identifyVertices(double eps) {
		return PuCleanMesh.identifyVertices((PgPointSet)m_geom, eps, true);
	}

	/** Marks vertices which coincide */
	public void markVertices(double eps) {
		// Mark vertex pairs which coincide within epsilon.
		markVertices((PgPointSet)m_geom, eps);
	}

	/** Marks vertices which coincide */
	public static void markVertices(PgPointSet pset, double eps) {
		
		// no need to do anything if no list of vertices
		if ((pset == null) || (pset.getNumVertices() == 0)) return;		
		PdVector[] bnds= pset.getAmbientBounds();
		if (bnds==null) return;
		
		int vDim = ((PgGeometry)pset).getDimOfVertices(); 
		int numVert = pset.getNumVertices(); 
		PdVector[] vert = pset.getVertices();

		int mapFrom[] = new int[numVert];
		int sort_ind[] = new int[numVert];

		// Project all points onto the diagonal direction of the bounding box.
		double value[] = new double[numVert];
		PdVector dir = PdVector.subNew(bnds[1], bnds[0]);
		dir.setLength(1.);

		int i, j, jmin, k;

		for (i=0; i<numVert; i++) {
			mapFrom[i] = i;
			value[i] = PdVector.dot(dir, vert[i]);
		}

		PuMath.heapsort(numVert, value, sort_ind);


		for (i=0; i<numVert; i++) {
			if (mapFrom[sort_ind[i]] != sort_ind[i]) continue;
			jmin = i+1;
			for (j = jmin; j<numVert; j++) {
				if (value[sort_ind[j]] > value[sort_ind[i]] + eps) break;
				for (k=0; k<vDim; k++) {
					if (Math.abs(vert[sort_ind[i]].m_data[k] - vert[sort_ind[j]].m_data[k]) > eps) break;
				}
				if (k==vDim) mapFrom[sort_ind[j]]=sort_ind[i];
			}
		}


	removeMarks(pset);
	for (i=0; i<numVert; i++) {
		if (mapFrom[i]!=i) {
			  pset.setTagVertex(i, 1);
			  pset.setTagVertex(mapFrom[i], 1);
		}
	}
	
	}

	
	
	// Other methods *******************************************
	
	/**
	* A method that is called to remove tags between identified vertices.
	* All tags for identified vertices are removed.
	*/
	public void removeMarks() {
		removeMarks(m_geom);
	}
 
	/**
	* Removes the marks of all vertices and elements of a geometry.
	* @param geom geometry with vertices.
	*/
	public static void removeMarks(PgGeometry geom) {
		if (geom == null) return;
		if (geom instanceof PgPointSet) {
			PgPointSet pset= (PgPointSet) geom;
			int numVert= pset.getNumVertices();
			for (int i=0; i<numVert; i++) {
                           pset.clearTagVertex(i, 1);
			}
		}

		if (geom instanceof PgElementSet) {
			PgElementSet eset= (PgElementSet) geom;
			int nEle= eset.getNumElements();
			for (int i=0; i<nEle; i++) {
				eset.clearTagElement(i, 2);
				eset.clearTagElement(i, 1);
			}
		}

	}

	/**
	* Loads a class by name.
	*/
	static Class class$(String className) {
		try { return Class.forName(className); }
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
