/*
 * Repairs and edits polygonal meshes held as PgElementSet, both as an interactive workshop and as
 * a set of static topology operations. start() can merge the display's other visible geometries
 * into the workshop mesh. It then runs cleanMesh's selected steps in a fixed order and can replace
 * the mesh on screen by its connected components. The static methods rewrite element vertex lists
 * and the parallel neighbour vectors in place: neighbour entry j of an element lies across the
 * edge from its vertex j+1 to vertex j+2, and -1 marks a boundary edge. Many of them read tag 1 as
 * a selection and use tag 2 to mark items for a later removeMarkedElements or removeMarkedVertices
 * call.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Random;
import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgEdgeStar;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.geom.PgVectorField;
import jv.geom.PuCleanMesh;
import jv.number.PdColor;
import jv.number.PuBoolean;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.vecmath.P_Vector;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * Extends PjWorkshop, whose m_display and m_geomSave are used below; the static methods cannot
 * touch instance state and can be called without a workshop.
 */
public class PwCleanMesh extends PjWorkshop {

	/**
	 * The mesh edited by start(), reset() and the instance helpers; it is set only through
	 * setGeometry, so it is either null or an element set.
	 */
	protected PgElementSet m_geom = null;

	/**
	 * Switches that start() reads when it runs. init() assigns their defaults: merging visible
	 * geometries and overlap removal start off, and the other steps start on.
	 */
	protected PuBoolean m_mergeVisible = new PuBoolean("Merge visible");
    protected PuBoolean m_identifyVertices = new PuBoolean("Identify nearby vertices");
    protected PuBoolean m_triangulate = new PuBoolean("Triangulate");
	protected PuBoolean m_removeDegeneratedElements = new PuBoolean("Remove (combinatorically) degenerated elements");
	protected PuBoolean m_removeDuplicateElements = new PuBoolean("Remove duplicate elements");
	protected PuBoolean m_removeUnusedVertices = new PuBoolean("Remove unused vertices");
	protected PuBoolean m_makeManifold = new PuBoolean("Make manifold");
	protected PuBoolean m_removeOverlaps = new PuBoolean("Remove overlaps");
	protected PuBoolean m_splitToComponents = new PuBoolean("Split into connected components");
	/**
	 * Minimum number of elements a connected component needs to be put back into the display after
	 * splitting. init() sets bounds 0 to 10 and a default of 0, so by default every component is
	 * kept.
	 */
	protected PuInteger m_removeSmallComponents;

	/**
	 * Registering for the split switch lets update() enable or disable the size threshold whenever
	 * splitting is toggled.
	 */
	public PwCleanMesh(String name) {
        super(name);
        m_splitToComponents.addUpdateListener(this);
        m_removeSmallComponents = new PuInteger(" ");
		// init() runs here only when the runtime class is exactly PwCleanMesh, so a subclass does
		// not get the defaults applied by this constructor.
		if (this.getClass() == PwCleanMesh.class)
			init();
    }
    
    public PwCleanMesh (String name, PgElementSet geom){
		this(name);
		setGeometry(geom);
    }
    
    /**
     * Restores each switch to its default; super.init() comes first so the workshop base state is
     * set before the controls.
     */
    public void init() {
    	super.init();
    	m_mergeVisible.setDefState(false);
    	m_mergeVisible.init();
        m_identifyVertices.setDefState(true);
        m_identifyVertices.init();
        m_triangulate.setDefState(true);
        m_triangulate.init();
    	m_removeDegeneratedElements.setDefState(true);
    	m_removeDegeneratedElements.init();
    	m_removeDuplicateElements.setDefState(true);
    	m_removeDuplicateElements.init();
    	m_removeUnusedVertices.setDefState(true);
    	m_removeUnusedVertices.init();
    	m_makeManifold.setDefState(true);
    	m_makeManifold.init();
    	m_removeOverlaps.setDefState(false);
    	m_removeOverlaps.init();
    	m_splitToComponents.setDefState(true);
    	m_splitToComponents.init();
        m_removeSmallComponents.setDefBounds(0, 10, 1, 1);
        m_removeSmallComponents.setDefValue(0);
        m_removeSmallComponents.init();
    }

    /**
     * A null or non-element geometry only logs a warning; the previous geometry and m_geom stay as
     * they were.
     */
    public void setGeometry(PgGeometry geom) {
        if (geom == null || !(geom instanceof PgElementSet)) {
            PsDebug.warning("Geom is not an PgElementSet.");
            return;
        }
        super.setGeometry(geom);
        m_geom = (PgElementSet) geom;
    }

    public void setDisplay(PvDisplayIf display) {
    	super.setDisplay(display);
    }

    /**
     * Restores the mesh from m_geomSave by copying into the existing object, so holders of m_geom
     * keep the same instance. Nothing happens when no geometry or backup exists.
     */
    public void reset() {
		super.reset();
		if (m_geom == null || m_geomSave == null)
		    return;
		m_geom.copy(m_geomSave);
    	// update(this) is not the split-switch event, so it is forwarded to the base class.
    	update(this);
    }

    /**
     * Only the split switch is consumed here; every other event goes to the base class.
     */
    public boolean update(Object event) {
        if (event == m_splitToComponents) {
        	m_removeSmallComponents.setEnabled(m_splitToComponents.getState());
            return true;
        }
        return super.update(event);
    }

    public String getName() {
        return("MeshCleaner workshop");
    }

    /**
     * Merging comes first so the cleaning steps see the combined mesh, and splitting comes last so
     * the components reflect the repaired connectivity.
     */
    public void start() {
		if(m_mergeVisible.getState()){
			// Each visible geometry other than the workshop mesh is merged into it and taken off
			// the display.
			PgGeometryIf[] geoms = m_display.getGeometries();
			int num = geoms.length;
			for (int i=0; i<num; i++){
				if((geoms[i]).isVisible() && (geoms[i]!=m_geom)){
					m_geom.merge(geoms[i]);
					m_display.removeGeometry(geoms[i]);
				}
			}
		}
		cleanMesh(m_geom, m_identifyVertices.getState(),  m_triangulate.getState(),
			m_removeDegeneratedElements.getState(), m_removeDuplicateElements.getState(), 
			m_removeUnusedVertices.getState(), m_makeManifold.getState(), 
			m_removeOverlaps.getState());
		if ((m_splitToComponents.getState())) {
			int minSize = m_removeSmallComponents.getValue();
			// With one component the array holds m_geom itself; with an empty mesh the array is
			// empty, and then nothing is added back after the removal below.
			PgElementSet[] parts = splitIntoComponents(m_geom);
			// The mesh is removed before the parts are added. When there is only one component,
			// the mesh returns to the display only if it reaches minSize; for example, a 2-element
			// mesh with minSize 3 disappears from view.
			m_display.removeGeometry(m_geom);
			int num = parts.length;
			for (int i=0; i<num; i++){
				// Components below the threshold are simply not added to the display.
				if(parts[i].getNumElements()>=minSize)
					m_display.addGeometry(parts[i]);
			}
		}

		m_display.update(m_display);
		m_geom.update(m_geom);
    }

	/**
	 * Each enabled step runs on the same mesh in this order: merge nearby vertices, triangulate,
	 * drop combinatorially degenerate elements, drop duplicate elements, drop unreferenced
	 * vertices, then make the mesh manifold. Earlier steps create cases that later ones remove;
	 * for instance, merging vertices can give an element two equal indices, which the degenerate
	 * step then drops.
	 */
	public static void cleanMesh(
		PgElementSet mesh,
		boolean identifyVertices,
		boolean triangulate,
		boolean removeDegen,
		boolean removeDupl,
		boolean removeUnused,
		boolean makeManifold,
		boolean removeOverl
	) {
		if ((identifyVertices))
		    PuCleanMesh.identifyVertices(mesh);
		if ((triangulate))
		   	PgElementSet.triangulate(mesh);
		if ((removeDegen))
		    PuCleanMesh.removeDegenerateElements(mesh);
		if ((removeDupl)) 
			PwCleanMesh.identifyEqualElements(mesh);
		if ((removeUnused)) {
			mesh.removeUnusedVertices();
		}
		if ((makeManifold)) 
			PwCleanMesh.makeManifold(mesh);
		if ((removeOverl))
		    PsDebug.warning("Remove overlaps is not implemented yet");
		return;
	}

	/**
	 * Forwards to PwIdentify with the same arguments and returns its int result unchanged; the
	 * static wrappers below, down to removeDegenerateElements, likewise forward to PwIdentify or
	 * PuCleanMesh.
	 */
	public static int markFlatEdges(PgElementSet geom, double tol) {
		return PwIdentify.markFlatEdges(geom, tol);
	}
	
	public static int identifyFlatEdges(PgElementSet geom, double tol) {
		return PwIdentify.identifyFlatEdges(geom, tol);
	}
	
	public static int identifyFlatRegions(PgElementSet geom, double tol) {
		return PwIdentify.identifyFlatRegions(geom, tol);
	}

	public static int markFlatRegions(PgElementSet geom, double tol) {
		return PwIdentify.markFlatRegions(geom, tol);
	}

	public static int identifyVertices(PgPointSet pointSet, double epsilon) {
		return PuCleanMesh.identifyVertices(pointSet, epsilon);
	}

	/**
	 * Instance form of markVertices acting on m_geom.
	 */
	public void markVertices (double tol) {
		markVertices(m_geom, tol);
	}

	public static void markVertices(PgPointSet pointSet, double epsilon){
		PwIdentify.markVertices(pointSet, epsilon);
	}

	public void removeMarks() {
		removeMarks(m_geom);
	}

	public static void removeMarks(PgGeometry geom) {
		PwIdentify.removeMarks(geom);
	}

	public static void removeDegenerateElements(PgElementSet elemSet) {
		PuCleanMesh.removeDegenerateElements(elemSet);
	}

	/**
	 * Returns true on the first element with fewer than three vertices or with an edge shorter
	 * than 1e-10; otherwise false, and false for null.
	 */
	public static boolean isDegenerated(PgElementSet elemSet) {
		if(elemSet==null)  return false;
		PiVector[] el = elemSet.getElements();	
		PiVector[] nb = elemSet.getNeighbours();
		PdVector[] vec = ((PgPointSet)elemSet).getVertices();
		int num = elemSet.getNumElements();
		int size, ind;
		for(int i=0; i<num; i++){
			size = el[i].getSize();
			if(size<3)  return true;
			int[] ell = el[i].m_data;
			for(int j=0; j<size; j++){
				// By the neighbour convention, entry j-1 lies across the edge from vertex j to
				// j+1, so this is the element sharing the edge being tested.
				ind = nb[i].m_data[(j+size-1)%size];
				// An interior edge is measured only from the higher-indexed of its two elements,
				// so each is tested once. Boundary edges have neighbour -1, which is below every
				// index, so they are always tested. Example: element 5 sharing an edge with
				// element 2 tests it, while element 2 skips it.
				if(ind<i){
					if(PdVector.dist(vec[ell[j]], vec[ell[(j+1)%size]])<1.E-10)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collapses every element edge shorter than delta. The edge's second vertex v1 is replaced by
	 * the first, v0, in the elements of v1's star built from the current element, and v1 gets tag
	 * 2. After the sweep, marked vertices are removed and the degenerate elements the collapses
	 * produced are dropped.
	 */
	public static void collapseEdges(PgElementSet elemSet, double delta) {
		if(elemSet==null)  return;
		// Squaring once lets the loop compare squared distances without roots; delta 0.01 gives a
		// threshold of 1e-4.
		double sqrDelta = delta * delta;
		PiVector[] eei = elemSet.getElements();
		PdVector[] vec = ((PgPointSet)elemSet).getVertices();
		PgVertexStar vs = new PgVertexStar();
		int num = elemSet.getNumElements();
		int v0, v1;
		PiVector tmp;
		boolean any=false;
		for(int i=0; i<num; i++){
			int size = eei[i].getSize();
			for(int j=0; j<size; j++){
				v0 = eei[i].m_data[j];
				v1 = eei[i].m_data[(j+1)%size];
				// An edge whose ends are already equal, for example after an earlier collapse in
				// this sweep, is skipped.
				if(v0!=v1){
					if(PdVector.sqrDist(vec[v0], vec[v1])<sqrDelta){
						any = true;
						((PgPointSet)elemSet).setTagVertex(v1, 2);
						vs.makeVertexStar(elemSet, v1, i);
						tmp = vs.getElement();
						int s = tmp.getSize();
						for (int k=0; k<s; k++){
							eei[tmp.m_data[k]].changeValue(v1, v0);
						}
					}
				}
			}
		}
		// The removal passes run only when at least one edge was collapsed, so a mesh without
		// short edges is left untouched.
		if(any){
			elemSet.removeMarkedVertices();
			removeDegenerateElements(elemSet);
		}
	}
	
	/**
	 * Removes elements that repeat another element's vertex cycle in either direction, rebuilds
	 * the neighbour table and returns the array from removeMarkedElements. Any element that
	 * already carries tag 2 on entry is skipped in comparisons and also removed. Returns null for
	 * a null mesh.
	 */
	public static int[] identifyEqualElements(
		PgElementSet geom
		)
	{
		if(geom==null) return null;
		PiVector[] eei = geom.getElements();
		int numver = ((PgPointSet)geom).getNumVertices();
		int num = geom.getNumElements();
		// elements sorted by their smallest vertex index
		PiVector[] versor = new PiVector[numver];
		int size, i, c, j, k, l, ind, mink, minl1, minl;
		// Each element is filed under its smallest vertex index, so two equal cycles always land
		// in the same bucket; buckets grow by one entry per element.
		for(i=0; i<num; i++){
			size = eei[i].getSize();
			ind = eei[i].m_data[0];
			for(j=1; j<size; j++)
				if (eei[i].m_data[j]<ind){
					ind = eei[i].m_data[j];
				}
			if(versor[ind]==null){
				versor[ind] = new PiVector(0);
			}
			c = versor[ind].getSize();
			versor[ind].setSize(c+1);
			versor[ind].m_data[c] = i;
		}
		PiVector tmp,tmp1;
		// Within a bucket every pair is compared once; the earlier entry is kept and the later
		// duplicate gets tag 2.
		for(j=0; j<numver; j++){
			if(versor[j]!=null){
				size = versor[j].getSize();
				for(k=0;k<size-1; k++){
					ind = versor[j].m_data[k];
					if(!geom.hasTagElement(ind, 2)){
						for(l=k+1; l<size; l++){
							minl1 = versor[j].m_data[l];
							if(!geom.hasTagElement(minl1, 2)){
								tmp = eei[ind]; tmp1=eei[minl1];
								c = tmp.getSize();
								// Only elements of equal size can be equal; both cycles are then
								// aligned at the bucket vertex j, which both contain.
								if(c==tmp1.getSize()){
									mink = -1;
									minl = -1;
									for(int m=0; m<c; m++){
										if(tmp.m_data[m]==j) mink = m;
										if(tmp1.m_data[m]==j) minl = m;
									}
									boolean equal=true;
									// Compares the cycles read in the same direction first and, if
									// that fails, with the second read backwards. Example: [4,1,7]
									// and [7,1,4] align at vertex 1. Forward reading gives 7
									// against 4 and fails; backward reading matches 7 and 4, so
									// the second element is tagged.
									for(int m=1; m<c; m++){
										if(tmp.m_data[(m+mink)%c]!=tmp1.m_data[(m+minl)%c]){
											equal=false;
											break;
										}
									}
									if(!equal){
										equal = true;
										for(int m=1; m<c; m++){
											if(tmp.m_data[(m+mink)%c]!=tmp1.m_data[(minl+c-m)%c]){
												equal = false;
												break;
											}
										}
									}
									if(equal) geom.setTagElement(minl1, 2);
								}
							}
						}
					}
				}
			}
		}
		// Neighbours are rebuilt because removing elements changes element indices.
		int[] field = geom.removeMarkedElements();
		geom.makeNeighbour();
		return field;
	}

	/**
	 * Same as makeOrientation, but the success flag is dropped.
	 */
	public static void orientate(PgElementSet geom) {
		makeOrientation(geom);
	}

	/**
	 * Walks breadth-first over the neighbour table so that neighbouring elements traverse their
	 * shared edges in opposite directions. From the lowest unvisited element, each newly reached
	 * neighbour that runs the shared edge the same way is inverted, along with its neighbour
	 * vector, edge indices, edge-star local indices, element normal and element texture. Each
	 * element is decided once, on first visit. Returns false only when no neighbour table exists;
	 * fewer than two elements count as oriented.
	 */
	public static boolean makeOrientation (PgElementSet geom) {
		int num = geom.getNumElements();
		if(num<2)  return true;

		PiVector[] nb = geom.getNeighbours();
		if (nb==null){
			return false;
		}

		PiVector[] eei = geom.getElements();
		
		PdVector[] ntxtel[] = null;
		PiVector[] eed = null;
		PdVector[] elno = null;
		PgEdgeStar[] eestar = null;
	
		if (geom.isEnabledEdges()) {
			eed = geom.getElementEdges();
			eestar = geom.getEdgeStars();
		}
		if (geom.hasElementNormals())
			elno = geom.getElementNormals();
		
		if (geom.hasElementTextures())
			ntxtel = geom.getElementTextures();

		int ele, nbr;
		PgEdgeStar [] estar = eestar;
		int bas = 0;
		// que holds visited elements in visiting order; start and stop delimit the part of it that
		// belongs to the current component.
		int [] que = new int[num];
		boolean [] done = new boolean[num];
		int start = 0;
		int stop = 0;
		while (bas<num-1) {
			done[bas] = true;
			que[stop] = bas;
			stop++;
			for(int j=start; j<stop; j++){
				ele = que[j];
				PiVector actual = eei[ele];
				int actsize = actual.getSize();
				for (int k=0; k<actsize; k++) {
					nbr = nb[ele].m_data[k];
					if (nbr!=-1 && !done[nbr]) {
						int e = actual.m_data[(k+1)%actsize];
						int f = actual.m_data[(k+2)%actsize];
						PiVector neigh = eei[nbr];
						int nsize = neigh.getSize();
						int neighInd = neigh.getIndexOf(e);
						// neighbour traverses the common edge in the same direction
						if (neigh.m_data[(neighInd+1)%nsize]==f) {
							eei[nbr].invert();
							// Inverting and shifting the neighbour vector keeps entry j across the
							// edge after vertex j. For a quad [a,b,c,d] with neighbours
							// [n0,n1,n2,n3], the reversed [d,c,b,a] needs [n0,n3,n2,n1].
							nb[nbr].invert();
							nb[nbr].shift(-3);
							if (eed!=null) {
								eed[nbr].invert();
								eed[nbr].shift(-3);
							}
							if(estar!=null){
								for (int m=0; m<nsize; m++){
									PgEdgeStar star = estar[eed[nbr].m_data[m]];
									int pos = 0;
									for (pos=0; pos<star.getValence(); pos++) {
										if (star.getElementInd(pos)==nbr) break;
									}
									int old = star.getNeighbourLocInd()[pos];
									// Maps the element's local index in the edge star to its
									// reversed position. For a triangle, 0, 1, 2 become 2, 1, 0;
									// for a quad, 0, 1, 2, 3 become 0, 3, 2, 1, matching the
									// neighbour remap above.
									int now = (2*nsize-1-old-3)%nsize;
									star.getNeighbourLocInd()[pos] = now;
								}
							}
							if (elno!=null) {
								elno[nbr].multScalar(-1.0);
							}
							if (ntxtel!=null) {
								P_Vector.invert(ntxtel[nbr], nsize);
							}
						}
						// The neighbour is marked done and queued whether or not it was inverted,
						// so it is never flipped a second time.
						done[nbr] = true;
						que[stop] = nbr;
						stop++;
					}
				}
			}
			// The next component's queue segment begins where this one ended; bas then advances to
			// the next unvisited element.
			start = stop;
			while(bas<num-1 && done[bas]) bas++;
		}
		// Vertex normals depend on element orientation, so existing ones are recomputed.
		if (((PgPointSet)geom).hasVertexNormals()){
			geom.makeVertexNormals();
		}
		return(true);
	}

	/**
	 * Checks, without changing the mesh, whether every element can be given a side so that all
	 * neighbours agree. A breadth-first walk gives each newly reached neighbour the same side when
	 * the shared edge runs in opposite directions in the two elements, and the opposite side
	 * otherwise. A visited neighbour whose side contradicts this makes the method return false. No
	 * neighbour table returns false; fewer than two elements return true.
	 */
	public static boolean isOrientatable (PgElementSet geom) {
		int num = geom.getNumElements();
 		if(num<2)  return true;

		PiVector[] nb = geom.getNeighbours();
		if (nb==null){
			return false;
		}

		int maxSize = num;
		boolean[] done = new boolean[maxSize];
		boolean[] side = new boolean[maxSize];
		int ele = 0;
		PiVector[] eei = geom.getElements();
		int [] que = new int[maxSize];
		for(int j=0; j<maxSize; j++){
			que[j] = -1;
		}
		int stop = 0;
		que[stop] = 0;
		stop++;
		done[0] = true;
		side[0] =  true;
		int k=0;
		for (int i=0; i<maxSize-1; i++) {
			ele = que[i];
			// A -1 slot means the current component's queue is exhausted, so the first unvisited
			// element from k onward starts a new component on side true.
			if (ele==-1){
				// start a new component with the first unvisited element
				for (int j=k; j<maxSize; j++){
					if (!done[j]) {
						k = j+1;
						ele = j;
						que[i] = ele;
						stop++;
						side[ele] = true;
						done[ele]= true;
						break;
					}
				}
			}
			PiVector actual = eei[ele];
			int actsize = actual.getSize();
			for (int l=0; l<actsize; l++) {
				int nbr = nb[ele].m_data[l];
				if (nbr!=-1) {
					int opp = geom.getOppVertexLocInd(ele, l);
					PiVector neigh = eei[nbr];
					int nsize = neigh.getSize();
					boolean ok;
					// The shared edge is read in nbr at positions opp+2 and opp+1, so consistent
					// orientation means it is reversed there. Example: [1,2,3] with l=0 shares
					// edge 2 to 3; for nbr [3,2,4] with opp=2, vertex 2 sits at opp+2 and vertex 3
					// at opp+1, so ok is true.
					if(eei[ele].m_data[(l+1)%actsize] == eei[nbr].m_data[(opp+2)%nsize]){
						if(eei[ele].m_data[(l+2)%actsize] == eei[nbr].m_data[(opp+1)%nsize])
							ok  = true;
						else
							ok  = false;
					}
					else
						ok  = false;
					if (!done[nbr]) {
						que[stop] = nbr;
						done[nbr] = true;
						stop++;
						if (ok) {
							side[nbr] = side[ele];
						} else {
							side[nbr] = !side[ele];
						}
					} else {
						// For an already visited neighbour, ok must agree with whether the two
						// sides are equal; a mismatch means no consistent orientation exists.
						if (ok != (side[ele]==side[nbr])) {
							return false;
						}
					}
				}
			}
		}
		return (true);
	}

	public static int getNumComponents(PgElementSet geom){
		return computeConnectivityComponents(geom, null);
	}

	/**
	 * Labels elements by connected component through shared edges and returns the number of
	 * components. compInd, when given, is grown to the element count and filled with labels
	 * numbered in order of each component's lowest element index. Example: elements 0 and 1
	 * adjacent and 2 isolated give labels 0,0,1 and a result of 2. Without a neighbour table every
	 * element is its own component; with zero or one element the result is the element count.
	 */
	public static int computeConnectivityComponents(PgElementSet geom, PiVector compInd){
		int numelem=geom.getNumElements();
		if( compInd!=null && compInd.getSize() < numelem)
			compInd.setSize(numelem);
		if(numelem<=1){ 
			if( compInd !=null && numelem==1) 
				compInd.setEntry(0, 0);
			return(numelem);
		}
		
		PiVector[] el_el = geom.getNeighbours();
		if(el_el==null) {
			if(compInd!=null){
				for(int i=0; i<numelem; i++)
					compInd.m_data[i]=i;
			}
			return(numelem);
		}
		int [] que = new int[numelem];
		boolean[] done =  new boolean[numelem];
		int current;

		int numcomp=0;
		int nbel;
		int indque=0;
		int n_regel=0;
		int insert=0;
		int base=0;
		int actel;

		do {
			if( compInd!=null)
				compInd.m_data[base]=numcomp;
			done[base]=true;
			que[insert]=base;
			insert++;

			// The queue is shared across components, with indque continuing from where the
			// previous component stopped, so each element is queued exactly once.
			while(indque<insert){
				current=que[indque];
				indque++;
				// The element's own size bounds the neighbour entries read, so polygons of any
				// size are handled.
				n_regel=geom.getDimOfElement(current);
				PiVector el_elcur=el_el[current];
				for(int j=0; j<n_regel; j++) {
					nbel=el_elcur.m_data[j];
					if(nbel!=-1 && !done[nbel]) {
						if(compInd != null)
							compInd.m_data[nbel]=numcomp;
						done[nbel]=true;
						que[insert]=nbel;
						insert++;
					}	
				}
			}
			numcomp++;

			// Every element before base is already done, so the search for the next seed starts at
			// base; reaching numelem ends the do-loop.
			for(actel=base; actel<numelem; actel++){
				if(!done[actel])
					break;
			}
			base=actel;
		} while(actel<numelem);

		return (numcomp);
	}
	
	/**
	 * Moves the elements carrying tag 1 into a new element set, named after the original plus
	 * "-s", and returns it. Selected elements also get tag 2 and are removed from the original
	 * after copying; elements that already had tag 2 are removed too. Tags 1 and 2 are cleared in
	 * the copy.
	 */
	public static PgElementSet splitBySelection(PgElementSet geom) {
		int numel = geom.getNumElements();
		int ind = 0;
		int i;
		PiVector select = new PiVector(numel);
		for (i=0; i<numel; i++) {
			if (geom.hasTagElement(i, 1)) {
				geom.setTagElement(i, 2);
				select.setEntry(ind, i);
				ind++;
			}
		}
		select.setSize(ind);
		PgElementSet newSet = new PgElementSet(((PgGeometry)geom).getDimOfVertices());
		newSet.setName(geom.getName()+"-s");
		// The copy must be taken before removeMarkedElements, because select holds indices into
		// the unmodified original.
		newSet.copySelect(geom,select);
		for(i=0; i<ind; i++){
			newSet.clearTagElement(i, 1);
			newSet.clearTagElement(i, 2);
		}
		geom.removeMarkedElements();
		return(newSet);
	}

	/**
	 * Returns one element set per connected component. With a single component the array holds the
	 * input object itself. Otherwise the input is left unchanged, and each part is a new set named
	 * with the original name, message 45003 and its component number. An empty mesh yields an
	 * empty array.
	 */
	public static PgElementSet [] splitIntoComponents(PgElementSet geom) {
		int numel = geom.getNumElements();
		int i, k, m;
		PiVector compInd = new PiVector(numel);
		int numComp = computeConnectivityComponents(geom, compInd);
		
		PgElementSet [] parts = new PgElementSet[numComp];
		if(numComp==1){
			parts[0]=geom;
			return(parts);
		}
		
		int [] size = new int[numComp];
		
		// size[c] counts the elements labelled c, so select can be sized exactly before each copy.
		for (i=0; i<numel; i++){
			size[compInd.getEntry(i)]++;
		}
		PiVector select = new PiVector();
		for (i=0; i<numComp; i++){
			parts[i] = new PgElementSet(((PgGeometry)geom).getDimOfVertices());
			parts[i].setName(geom.getName()+" "+PsConfig.getMessage(45003)+" "+i);
			select.setSize(size[i]);
			m=0;
			for (k=0; k<numel; k++){
				if(compInd.m_data[k]==i){
					select.setEntry(m, k);
					m++;
				}
			}	
			parts[i].copySelect(geom,select);
		}
		return(parts);
	}

	/**
	 * Rebuilds the polygon set into maximal chains: polygons meeting at vertices are joined, and
	 * chains break only at vertices whose degree is not two or that carry tag 1. An undirected
	 * vertex adjacency is built from all polygon edges; each edge is counted once and carries the
	 * colour of the first polygon that used it. Edges are consumed by setting both adjacency
	 * entries to -1 as they are walked. Example: [0,1], [1,2], [2,3] become [0,1,2,3], and a
	 * triangle of three segments 0-1-2-0 becomes [0,1,2,0].
	 */
	public static void joinPolygons(
		PgPolygonSet polySet
	) {
		int numver = ((PgPointSet)polySet).getNumVertices();
		int numpoly = polySet.getNumPolygons();
		int i, j, k, l, size;
		// vertex-to-vertex adjacency built from the polygon edges
		PiVector[] vver = PiVector.realloc(null, numver, 0);
		Color[][] vcol = new Color[numver][];
		if(polySet.hasPolygonColors()){
			for(i=0; i<numver; i++)
				vcol[i] = new Color[0];
		}
		int versiz;
		for(i=0; i<numpoly; i++){
			PiVector tmp = polySet.getPolygon(i);
			size = tmp.getSize();
			for(j=1; j<size; j++){
				k = tmp.m_data[j-1];
				l = tmp.m_data[j];
				// Repeated consecutive indices form no edge. Checking only k's list suffices
				// because every edge is added to both lists together.
				if(k!=l){
					PiVector tmpk = vver[k];
					PiVector tmpl = vver[l];
					boolean alreadyInLink = false;
					int ksiz = tmpk.getSize();
					int lsiz = tmpl.getSize();
					for(int m=0; m<ksiz; m++){
						if(tmpk.m_data[m]==l) {
							alreadyInLink = true;
						}
					}
					if(!alreadyInLink){
						tmpk.setSize(ksiz+1);
						tmpk.m_data[ksiz] = l;
						tmpl.setSize(lsiz+1);
						tmpl.m_data[lsiz] = k;
						if(polySet.hasPolygonColors()){
							vcol[k] = PdColor.realloc(vcol[k], ksiz+1);
							vcol[l] = PdColor.realloc(vcol[l], lsiz+1);
							vcol[k][ksiz] = polySet.getPolygonColor(i);
							vcol[l][lsiz] = polySet.getPolygonColor(i);
						}
					}
				}
			}
		}
		
		PiVector tmpv, tmpl;
		PiVector neighs;
		int neighind, curv, nexv, nsiz;
		Vector veve = new Vector();
		Vector colors  = new Vector();
		// open chains starting at branch points, end points or marked vertices
		for(i=0; i<numver; i++){
			tmpv = vver[i];
			versiz = tmpv.getSize();
			// && binds before ||, so a chain starts at any vertex whose degree is neither 0 nor 2,
			// or at any tagged vertex whatever its degree.
			if(versiz!=2 && versiz!=0 || ((PgPointSet)polySet).hasTagVertex(i, 1)){
				for(j=0; j<versiz; j++){
					if(tmpv.m_data[j]==-1){
						continue;
					}
					nexv = tmpv.m_data[j];
					tmpl = new PiVector(i, nexv);
					if (polySet.hasPolygonColors()){
						colors.addElement(vcol[i][j]);
					}
					int insert = 2;
					curv = i;
					neighs = vver[nexv];
					// The edge just taken is consumed at both ends, so it is not walked again from
					// nexv's side.
					tmpv.m_data[j] = -1;
					nsiz = neighs.getSize();
					for(k=0; k<nsiz; k++)
						if(neighs.m_data[k]==curv)
							neighs.m_data[k]=-1;
					
					// The walk continues through untagged vertices of degree two, taking whichever
					// of their two entries is still unused. It stops at a branch point, an end
					// point or a tagged vertex.
					while(nsiz==2 && !((PgPointSet)polySet).hasTagVertex(nexv, 1)) {
						curv = nexv;
						tmpl.setSize(insert+1);
						neighind = neighs.m_data[0];
						if(neighind==-1){
							nexv = neighs.m_data[1];
							neighs.m_data[1]=-1;
						}
						else {
							nexv = neighs.m_data[0];
							neighs.m_data[0]=-1;
						}
						tmpl.m_data[insert] = nexv;
						insert++;
						neighs = vver[nexv];
						nsiz = neighs.getSize();
						for(k=0; k<nsiz; k++)
							if(neighs.m_data[k]==curv)
								neighs.m_data[k]=-1;
					}
					veve.addElement(tmpl);
				}
			}
		}

		// remaining closed loops
		for(i=0; i<numver; i++){
			// Only cycles made entirely of untagged degree-two vertices are left. Each starts at
			// its lowest-index vertex and runs until it returns there, so the start vertex is
			// repeated at the end.
			tmpv = vver[i];
			versiz = tmpv.getSize();
			if(versiz==2){
				for(j=0; j<versiz; j++){
					if(tmpv.m_data[j]==-1){
						continue;
					}
					nexv = tmpv.m_data[j];
					tmpl = new PiVector(i, nexv);
					if (polySet.hasPolygonColors()){
						colors.addElement(vcol[i][j]);
					}
					int insert = 2;
					curv = i;
					neighs = vver[nexv];
					tmpv.m_data[j] = -1;
					nsiz = neighs.getSize();
					for(k=0; k<nsiz; k++)
						if(neighs.m_data[k]==curv)
							neighs.m_data[k]=-1;
					
					while(nexv!=i) {
						curv = nexv;
						tmpl.setSize(insert+1);
						neighind = neighs.m_data[0];
						if(neighind==-1){
							nexv = neighs.m_data[1];
							neighs.m_data[1]=-1;
						}
						else {
							nexv = neighs.m_data[0];
							neighs.m_data[0]=-1;
						}
						tmpl.m_data[insert] = nexv;
						insert++;
						neighs = vver[nexv];
						nsiz = neighs.getSize();
						for(k=0; k<nsiz; k++)
							if(neighs.m_data[k]==curv)
								neighs.m_data[k]=-1;
					}
					veve.addElement(tmpl);
				}
			}
		}

		// colors holds one entry per chain, pushed in the same order as veve, so index i matches
		// polygon i.
		int numNew = veve.size();
		polySet.setNumPolygons(numNew);
		polySet.removeMarkedPolygons();
		for(i=0; i<numNew; i++){
			polySet.setPolygon(i, (PiVector)veve.elementAt(i));
		}
		if(polySet.hasPolygonColors()){
			for(i=0; i<numNew; i++){
				polySet.setPolygonColor(i, (Color)colors.elementAt(i));
			}
		}
	}

	/**
	 * Counts vertices whose star, built from the first element where they occur, holds fewer
	 * elements than the vertex has element corners in the whole mesh. valence counts those corners
	 * per vertex, and each vertex is checked only once.
	 */
	public static int getNumNonManifoldVertices(PgElementSet geom) {
		int numelem = geom.getNumElements();
		int numvert = ((PgPointSet)geom).getNumVertices();
		PgVertexStar vstar = new PgVertexStar();
		PiVector valence = new PiVector(numvert);
		int i, j, k;
		PiVector [] tmp = geom.getElements();
		for (i=0; i<numelem; i++) {
			j = tmp[i].getSize();
			for (k=0; k<j; k++) {
				valence.m_data[tmp[i].m_data[k]]++;
			}
		}
		int count = 0;
		boolean [] done = new boolean[numvert];
		int actvert;
		for (i=0; i<numelem; i++) {
			j = tmp[i].getSize();
			for (k=0; k<j; k++) {
				actvert = tmp[i].m_data[k];
				if(done[actvert]) continue;
				vstar.makeVertexStar(geom, actvert, i);
				if (vstar.getElement().getSize()<valence.m_data[actvert]) 
					count++;
				done[actvert] = true;
			}
		}
		return(count);
	}

	/**
	 * Degenerate elements are removed before edge splitting. The neighbour table is rebuilt after
	 * splitting because elements changed size. Vertex splitting then uses the rebuilt neighbours,
	 * and neighbourhood degenerations left by these steps are resolved last by central splits.
	 */
	public static void makeManifold(PgElementSet geom) {
		PuCleanMesh.removeDegenerateElements(geom);
		removeNonManifoldEdges(geom);
		geom.makeNeighbour();
		splitNonManifoldVertices(geom);
		removeNeighbourhoodDegenerations(geom);
	}

	/**
	 * Gives each star around a vertex its own vertex, with one star keeping the original index.
	 * When a vertex's star from the current element is smaller than its remaining corner count,
	 * the star's elements are renumbered to a new vertex. The new vertex copies the original's
	 * position, normal, colour, texture and vertex-based vector-field values. Returns a vector
	 * mapping each vertex index to the original it was copied from; originals map to themselves.
	 */
	public static PiVector splitNonManifoldVertices(PgElementSet geom){
		int numelem = geom.getNumElements();
		int numvert = ((PgPointSet)geom).getNumVertices();
		int numvert_orig = numvert;
		PgVertexStar vstar = new PgVertexStar();
		PiVector valence = new PiVector(numvert);
		int i, j, k;
		PiVector [] tmp = geom.getElements();
		PiVector tmp2, tmpel;
		for (i=0; i<numelem; i++) {
			j = tmp[i].getSize();
			for (k=0; k<j; k++) {
				valence.m_data[tmp[i].m_data[k]]++;
			}
		}
		boolean [] done = new boolean[numvert];
		int actvert;
		int vertsize;
		PiVector headInd = new PiVector(numvert);
		for(i=0; i<numvert; i++) headInd.m_data[i] = i;
		int size;
		for (i=0; i<numelem; i++) {
			j = tmp[i].getSize();
			for (k=0; k<j; k++) {
				actvert = tmp[i].m_data[k];
				// Indices at or above numvert_orig are copies made by this call and are never
				// split again.
				if(actvert >= numvert_orig) continue;
				if(done[actvert]) continue;
				vstar.makeVertexStar(geom, actvert, i);
				tmp2 = vstar.getElement();
				vertsize = tmp2.getSize();
				// Example: vertex 7 whose elements form stars of 3 and 2 has valence 5. The star
				// met first is renamed to a new vertex and the valence drops to 2. When the other
				// star is met, 2 is not less than 2, so it keeps index 7 and the vertex is marked
				// done.
				if (vertsize<valence.m_data[actvert]) {
					// the star does not contain all elements at this vertex: give it a new copy of the vertex
					int it = 0;
					for (it=0; it<vertsize; it++) {
						tmpel = tmp[tmp2.m_data[it]];
						size = tmpel.getSize();
						for (int m=0; m<size; m++) {
 							if (tmpel.m_data[m]==actvert) {
								tmpel.m_data[m] = numvert;
							}
						}
					}
					valence.m_data[actvert] -= vertsize;
					((PgPointSet)geom).addVertex(PdVector.copyNew(((PgPointSet)geom).getVertex(actvert)));
					headInd.addEntry(actvert);
					if (((PgPointSet)geom).hasVertexNormals()) {
						((PgPointSet)geom).setVertexNormal(numvert, PdVector.copyNew(((PgPointSet)geom).getVertexNormal(actvert)));
					}	
					if (((PgPointSet)geom).hasVertexColors()) {
						((PgPointSet)geom).setVertexColor(numvert, ((PgPointSet)geom).getVertexColor(actvert));
					}	
					if (((PgPointSet)geom).hasVertexTextures()) {
						geom.getVertexTextures()[numvert] = PdVector.copyNew(geom.getVertexTextures()[actvert]);
					}	
					if (((PgPointSet)geom).getNumVectorFields() > 0){
						PgVectorField onevf;
						int numVecFld = ((PgPointSet)geom).getNumVectorFields();
						for (int vf = 0; vf < numVecFld; vf++){
							onevf = ((PgPointSet)geom).getVectorField(vf);
							if (onevf.getBasedOn() == 0){
								onevf.setNumVectors(numvert+1);
								onevf.setVector(numvert, PdVector.copyNew(onevf.getVector(actvert)));
							}
						}
					}
					// For an open star, boundary-polygon entries next to the star's first and last
					// element that name the old vertex are moved to the copy, so boundary polygons
					// follow the split.
					if(!vstar.isClosed() && geom.hasBoundary()){
						PgBndPolygon [] boundaries = geom.getBoundaries();
						int numBnd = geom.getNumBoundaries();
						int elemiBeg = tmp2.m_data[0];
						int elemiEnd = tmp2.m_data[vertsize-1];
						for(int l=0; l<numBnd; l++){
							int bsiz = ((PgPointSet)boundaries[l]).getNumVertices();
							PiVector bel = boundaries[l].getElementInd();
							PiVector bve = boundaries[l].getVertexInd();
							for (int m=0; m<bsiz-1; m++){
								if((bel.m_data[m]==elemiBeg)||(bel.m_data[m]==elemiEnd)){
									if(bve.m_data[m]==actvert)
										bve.m_data[m]=numvert;
									if(bve.m_data[m+1]==actvert)
										bve.m_data[m+1]=numvert;
								}
							}
						}
					}	
					numvert++;
					// Re-reads the same corner, which now holds the new index; the numvert_orig
					// check skips it, so the loop moves on without splitting the copy.
					k--;
				} else if(actvert < numvert_orig){
					done[actvert] = true;
				}
			}
		}
		return headInd;
	}

	public void markBoundaryEndPoints () {
		markBoundaryEndPoints(m_geom);
	}

	/**
	 * Clears tag 1 on every vertex, then tags the first and last vertex of each non-empty boundary
	 * polygon. A mesh without boundary ends with no vertex tagged.
	 */
	public static void markBoundaryEndPoints(PgElementSet geom) {
		int numver = ((PgPointSet)geom).getNumVertices();
		int i;
		for (i=0; i<numver; i++) {
			((PgPointSet)geom).clearTagVertex(i, 1);
		}
		if (!geom.hasBoundary()) return;

		PgBndPolygon [] boundaries = geom.getBoundaries();
		int numBnd = boundaries.length;
		PiVector indLoc;
		for (i=0; i<numBnd; i++) {
			indLoc = boundaries[i].getVertexInd();
			int size = ((PgPointSet)boundaries[i]).getNumVertices();
			if(size <= 0) continue;
			((PgPointSet)geom).setTagVertex(indLoc.m_data[0], 1);
			((PgPointSet)geom).setTagVertex(indLoc.m_data[size-1], 1);
		}
	}

	public void markCornerVertices (double tol) {
		markCornerVertices(m_geom, tol);
	}

	/**
	 * Puts tag 1 on boundary vertices whose summed corner angle is below epsilon or above 360
	 * minus epsilon. Existing tags are not cleared. Example: with epsilon 10, a boundary vertex
	 * with angle sum 355 is tagged and one with 180 is not.
	 */
	public static void markCornerVertices(PgElementSet geom, double epsilon) {
		PdVector angleSum = new PdVector (((PgPointSet)geom).getNumVertices());
		int numver = ((PgPointSet)geom).getNumVertices();
		boolean [] boundaryVertex = new boolean[numver];
		int numpoly = geom.getNumElements();
		int	i, j, dim;
		PiVector poly, neig;
		PdVector vi, vj, vk;
		for (i=0; i<numpoly; i++) {
			poly = geom.getElement(i);
			neig = geom.getNeighbour(i);
			dim = poly.getSize();
			for (j=0; j<dim; j++){
				vi = ((PgPointSet)geom).getVertex(poly.m_data[j]);
				vj = ((PgPointSet)geom).getVertex(poly.m_data[(j+1)%dim]);
				vk = ((PgPointSet)geom).getVertex(poly.m_data[(j+2)%dim]);
				// The corner at vertex j+1 lies between its edges to j and j+2, so each element
				// adds one angle to each of its vertices.
				angleSum.m_data[poly.m_data[(j+1)%dim]] += PdVector.angle(vj, vi, vk);
				// Entry j is across the edge from vertex j+1 to j+2; with no neighbour there, both
				// ends are boundary vertices.
				if (neig.m_data[j]==-1){
					boundaryVertex[poly.m_data[(j+1)%dim]] = true;
					boundaryVertex[poly.m_data[(j+2)%dim]] = true;
				}
			}
		}
		for (i=0; i<numver; i++){
			if(boundaryVertex[i]){
				if((angleSum.m_data[i]>=epsilon)&&(360.-angleSum.m_data[i])>=epsilon)
					continue;
				((PgPointSet)geom).setTagVertex(i, 1);
			}
		}
	}

	/**
	 * A triangle mesh, or one with vertices of dimension at most 2, counts as planar at once.
	 * Otherwise, for each element with more than three vertices, the unit direction from vertex 0
	 * to each of vertices 1 to size-2 is dotted with the element normal; any absolute value above
	 * tol returns false. Element normals are created on the mesh if it has none.
	 */
	public static boolean hasPlanarElements(PgElementSet psp, double tol) {
		if(psp.getDimOfElements() == 3) return true;
		if(((PgGeometry)psp).getDimOfVertices()<=2)  return true;
		PdVector [] vec = ((PgPointSet)psp).getVertices();
		PiVector [] eei = psp.getElements();
		PdVector v1 = new PdVector(3);
		if (!psp.hasElementNormals())
			psp.makeElementNormals();
		PdVector [] vun = psp.getElementNormals();
		int num = psp.getNumElements();
		for(int j=0; j<num; j++){
			int size = eei[j].getSize();
			if(size>3)
				for(int i=1; i<size-1; i++){
					v1.sub(vec[eei[j].m_data[i]], vec[eei[j].m_data[0]]);
					v1.normalize();
					if(Math.abs(v1.dot(vun[j]))>tol)
						return false;
				}
		}	
		return true;
	}

	public static PgPolygonSet getParameterLines(PgElementSet geomSet) {
		return PwParameterLines.getParameterLines(geomSet);
	}

	public static void refineParameterLines(PgElementSet geomSet, int divisions) {
		PwParameterLines.refineParameterLines(geomSet, divisions);
	}

	/**
	 * Cuts the mesh open along the polygons of polySet, whose indices refer to the mesh's
	 * vertices; the work is done on a clone, so polySet itself is not changed. First, every
	 * interior vertex of each cut polygon is duplicated, and the elements on one side of the
	 * polygon receive the copy. Then each polygon end vertex is split into one vertex per sector
	 * the cuts divide its star into. New vertices copy colour, normal, texture and vertex-based
	 * vector fields. Finally neighbours and boundaries are rebuilt and tag 1 is cleared on all
	 * vertices.
	 */
	public static void cutAlongPolygonSet(
		PgElementSet geomSet,
		PgPolygonSet polySet
	) {
		if( geomSet==null || polySet==null ) {
			PsDebug.warning(PsConfig.getMessage(65000));
			return;
		}
		int numpoly_orig = polySet.getNumPolygons();
		if(numpoly_orig==0) return;
		PgPolygonSet polySetClone = (PgPolygonSet)polySet.clone();
		// number of vertices added by the cut
		int numAdded = 0;
		// number of polygons appended to the clone
		int numAddedPoly = 0;
		int i, j, l, m, n, size, dim;

		Vector v = new Vector();
		boolean hasVertexColors = ((PgPointSet)geomSet).hasVertexColors();
		Vector vertexColors = new Vector();
		boolean hasVertexNormals = ((PgPointSet)geomSet).hasVertexNormals();
		Vector vertexNormals = new Vector();
		boolean hasVertexTextures = ((PgPointSet)geomSet).hasVertexTextures();
		Vector vecVertexTextures = new Vector();
		int numVecField = ((PgPointSet)geomSet).getNumVectorFields();
		Vector [] vecVectorField = new Vector[numVecField];
		boolean [] isVertexBasedVField = new boolean[numVecField];
		for(m=0; m<numVecField; m++){
			isVertexBasedVField[m] = (((PgPointSet)geomSet).getVectorField(m).getBasedOn() == 0);
			if (isVertexBasedVField[m]){
				vecVectorField[m] = (new Vector());
			}
		}
		PiVector actPoly, newPoly;
		int numel = geomSet.getNumElements();
		int numvert = ((PgPointSet)geomSet).getNumVertices();
		PiVector[] eei = geomSet.getElements();
		// cutUse counts polygon edge ends per vertex, so it is non-zero for vertices on a cut
		// edge. Interior vertices are reset to zero once duplicated, leaving the end vertices for
		// the second pass.
		PiVector cutUse = new PiVector(numvert);
		for(i=0; i<numpoly_orig; i++){
			actPoly = polySetClone.getPolygon(i);
			size = actPoly.getSize();
			for (j=1; j<size; j++) {
				cutUse.m_data[actPoly.m_data[j-1]]++;
				cutUse.m_data[actPoly.m_data[j]]++;
			}
		}

		PgVertexStar vStar = new PgVertexStar();
		// Stars are recorded before any element is edited, because later renumbering would change
		// what makeVertexStar finds.
		PiVector [] vertexStar = new PiVector[numvert];
		boolean [] starClosed = new boolean[numvert];
		boolean [] doneVertex = new boolean[numvert];
		for(i=0; i<numel; i++){
			size = eei[i].getSize();
			for(j=0; j<size; j++) {
				if (!doneVertex[eei[i].m_data[j]]){
					doneVertex[eei[i].m_data[j]] = true;
					if(cutUse.m_data[eei[i].m_data[j]]>0){
						vStar.makeVertexStar(geomSet, eei[i].m_data[j], i);
						vertexStar[eei[i].m_data[j]] = PiVector.copyNew(vStar.getElement());
						starClosed[eei[i].m_data[j]] = vStar.isClosed();
					}
				}
			}
		}
		PiVector [] neighbours = geomSet.getNeighbours();

		// duplicate the interior vertices of each cut polygon
		for(i=0; i<numpoly_orig; i++)
		{
			actPoly = polySetClone.getPolygon(i);
			newPoly = PiVector.copyNew(actPoly);
			size = actPoly.getSize();
			// Polygons of two vertices have no interior vertex and are handled only by the
			// end-vertex pass.
			if (size > 2){
				// actIndA and actIndB are the previous cut vertex as seen from the copy side and
				// from the original side; at the first interior vertex both are the polygon's
				// first vertex.
				int actIndB = actPoly.m_data[0];
				int actIndA = actPoly.m_data[0];
				int nextInd = actPoly.m_data[1];
				int nNextInd = actPoly.m_data[2];
				int ii;
				for (j=1; j<size-1; j++){
					PiVector use = vertexStar[nextInd];
					int useSize = use.getSize();
					// elements of the star that receive the new vertex
					boolean [] where = new boolean[useSize];
					int useIndA = -1, locInd = -1;
					for(l=0; l<useSize; l++){
						PiVector actEle = eei[use.m_data[l]];
						dim = actEle.getSize();
						for(m=0; m<dim; m++){
							if(actEle.m_data[m]==actIndA){
								useIndA = l; locInd = m;
							}
						}
					}
					PiVector actUse = eei[use.m_data[useIndA]];
					PiVector neighUse = neighbours[use.m_data[useIndA]];
					dim = actUse.getSize();
					int useIndB;
					// Picks the star neighbour on the far side of the cut from the element holding
					// the previous cut vertex, so walk B starts opposite walk A.
					if(actUse.m_data[(locInd-1+dim)%dim]==nextInd){
						if(use.m_data[(useIndA+1)%useSize]==neighUse.m_data[(locInd-2+dim)%dim])
							useIndB = (useIndA+1)%useSize;
						else
							useIndB = (useIndA-1+useSize)%useSize;
					}
					else if(use.m_data[(useIndA+1)%useSize]==neighUse.m_data[(locInd-1+dim)%dim])
						useIndB = (useIndA+1)%useSize;
					else
						useIndB = (useIndA-1+useSize)%useSize;

					boolean stopA = false, stopB = false;
					// Walk A moves around the star of nextInd from element to neighbouring
					// element, marking each one for the new vertex. It stops at the next cut
					// vertex or at a boundary where no neighbour continues.
					while(!stopA && actIndA!=nNextInd){
						where[useIndA] = true;
						actUse = eei[use.m_data[useIndA]];
						neighUse = neighbours[use.m_data[useIndA]];
						dim = actUse.getSize();
						for (ii=0; ii<dim; ii++)
							if(actUse.m_data[ii]==actIndA) locInd = ii;
						if(actUse.m_data[(locInd-1+dim)%dim]==nextInd){
							if(use.m_data[(useIndA+1)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
								useIndA = (useIndA+1)%useSize;
							else if(use.m_data[(useIndA-1+useSize)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
								useIndA = (useIndA-1+useSize)%useSize;
							else
								stopA = true;
							actIndA = actUse.m_data[(locInd-2+dim)%dim];
						}
						else {
							if(use.m_data[(useIndA+1)%useSize]==neighUse.m_data[locInd])
								useIndA = (useIndA+1)%useSize;
							else if(use.m_data[(useIndA-1+useSize)%useSize]==neighUse.m_data[locInd])
								useIndA = (useIndA-1+useSize)%useSize;
							else
								stopA = true;
							actIndA = actUse.m_data[(locInd+2)%dim];
						}
					}
					// Walk B goes the other way and unmarks elements, so elements on the far side
					// keep the original vertex.
					while(!stopB && actIndB!=nNextInd){
						where[useIndB] = false;
						actUse = eei[use.m_data[useIndB]];
						neighUse = neighbours[use.m_data[useIndB]];
						dim = actUse.getSize();
						for (ii=0; ii<dim; ii++)
							if(actUse.m_data[ii]==actIndB) locInd = ii;
						if(actUse.m_data[(locInd-1+dim)%dim]==nextInd){
							if(use.m_data[(useIndB+1)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
								useIndB = (useIndB+1)%useSize;
							else if(use.m_data[(useIndB-1+useSize)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
								useIndB = (useIndB-1+useSize)%useSize;
							else
								stopB = true;
							actIndB = actUse.m_data[(locInd-2+dim)%dim];
						}
						else {
							if(use.m_data[(useIndB+1)%useSize]==neighUse.m_data[locInd])
								useIndB = (useIndB+1)%useSize;
							else if(use.m_data[(useIndB-1+useSize)%useSize]==neighUse.m_data[locInd])
								useIndB = (useIndB-1+useSize)%useSize;
							else
								stopB = true;
							actIndB = actUse.m_data[(locInd+2)%dim];
						}
					}
					// When one walk ended at a boundary, the other continues to the boundary too,
					// giving the elements it passes the side of the walk that stopped.
					if(stopB){
						while(!stopA){
							where[useIndA] = false;
							actUse = eei[use.m_data[useIndA]];
							neighUse = neighbours[use.m_data[useIndA]];
							dim = actUse.getSize();
							for (ii=0; ii<dim; ii++)
								if(actUse.m_data[ii]==actIndA) locInd = ii;
							if(actUse.m_data[(locInd-1+dim)%dim]==nextInd){
								if(use.m_data[(useIndA+1)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
									useIndA = (useIndA+1)%useSize;
								else if(use.m_data[(useIndA-1+useSize)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
									useIndA = (useIndA-1+useSize)%useSize;
								else
									stopA = true;
								actIndA = actUse.m_data[(locInd-2+dim)%dim];
							}
							else {
								if(use.m_data[(useIndA+1)%useSize]==neighUse.m_data[locInd])
									useIndA = (useIndA+1)%useSize;
								else if(use.m_data[(useIndA-1+useSize)%useSize]==neighUse.m_data[locInd])
									useIndA = (useIndA-1+useSize)%useSize;
								else
									stopA = true;
								actIndA = actUse.m_data[(locInd+2)%dim];
							}
						}
					}
					else if(stopA){
						while(!stopB){
							where[useIndB] = true;
							actUse = eei[use.m_data[useIndB]];
							neighUse = neighbours[use.m_data[useIndB]];
							dim = actUse.getSize();
							for (ii=0; ii<dim; ii++)
								if(actUse.m_data[ii]==actIndB) locInd = ii;
							if(actUse.m_data[(locInd-1+dim)%dim]==nextInd){
								if(use.m_data[(useIndB+1)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
									useIndB = (useIndB+1)%useSize;
								else if(use.m_data[(useIndB-1+useSize)%useSize]==neighUse.m_data[(locInd-3+dim)%dim])
									useIndB = (useIndB-1+useSize)%useSize;
								else
									stopB = true;
								actIndB = actUse.m_data[(locInd-2+dim)%dim];
							}
							else {
								if(use.m_data[(useIndB+1)%useSize]==neighUse.m_data[locInd])
									useIndB = (useIndB+1)%useSize;
								else if(use.m_data[(useIndB-1+useSize)%useSize]==neighUse.m_data[locInd])
									useIndB = (useIndB-1+useSize)%useSize;
								else
									stopB = true;
								actIndB = actUse.m_data[(locInd+2)%dim];
							}
						}
					}
					int nindj = actPoly.m_data[j];
					// The copy index is the next free one after the original vertices and the
					// copies already queued; its position and attributes are only collected here
					// and are written after the loop.
					int nnEleInd = numvert+numAdded;
					numAdded++;
					v.addElement(PdVector.copyNew(((PgPointSet)geomSet).getVertex(nindj)));
					if (hasVertexColors) {
						vertexColors.addElement(((PgPointSet)geomSet).getVertexColor(nindj));
					}	
					if (hasVertexNormals) {
						vertexNormals.addElement(((PgPointSet)geomSet).getVertexNormal(nindj).clone());
					}	
					if (hasVertexTextures) {
						vecVertexTextures.addElement(PdVector.copyNew(((PgPointSet)geomSet).getVertexTexture(nindj)));
					}
					for (m=0; m<numVecField; m++) {
						if (isVertexBasedVField[m]){
							vecVectorField[m].addElement(PdVector.copyNew(((PgPointSet)geomSet).getVectorField(m).getVector(nindj)));
						}
					}
					newPoly.m_data[j] = nnEleInd;
					cutUse.m_data[nextInd]=0;
					for (l=0; l<useSize; l++)
						if(where[l])
							eei[use.m_data[l]].changeValue(nextInd, nnEleInd);
					// The window moves one step along the polygon; the previous vertex is now the
					// copy on side A and the original on side B.
					nextInd = nNextInd;
					if (j < size-2)
						nNextInd = actPoly.m_data[j+2];
					actIndB = nindj;
					actIndA = nnEleInd;
				}
			}
			// A two-vertex polygon whose ends both carry tag 14 is kept only when its second
			// vertex occurs exactly twice among the elements around the first. Every other polygon
			// is appended to the clone with its renumbered interior vertices.
			if (newPoly.getSize() == 2 && ((PgPointSet)geomSet).hasTagVertex(newPoly.m_data[0], 14) &&
			((PgPointSet)geomSet).hasTagVertex(newPoly.m_data[1], 14)) {
				PiVector use = vertexStar[newPoly.m_data[0]];
				int useSize = use.getSize();
				int count = 0;
				for(l=0; l<useSize; l++){
					PiVector actEle = eei[use.m_data[l]];
					dim = actEle.getSize();
					for(m=0; m<dim; m++)
						if(actEle.m_data[m]==newPoly.m_data[1]) count++;
				}
				if(count==2){
					polySetClone.setNumPolygons(numpoly_orig+numAddedPoly+1);
					polySetClone.setPolygon(numpoly_orig+numAddedPoly, newPoly);
					numAddedPoly++;
				}
			}
			else {
				polySetClone.setNumPolygons(numpoly_orig+numAddedPoly+1);
				polySetClone.setPolygon(numpoly_orig+numAddedPoly, newPoly);
				numAddedPoly++;
			}
		}

		int numpoly = polySetClone.getNumPolygons();
		PiVector [] neweve = polySetClone.getPolygons();
		// The first and last vertex of each boundary get tag 1; these tags are cleared again at
		// the end.
		if (geomSet.hasBoundary()) {
			PgBndPolygon [] boundaries = geomSet.getBoundaries();
			PiVector inda;
			int num;
			for (PgBndPolygon bnd : boundaries) {
				inda = bnd.getVertexInd();
				num = inda.getSize();
				((PgPointSet)geomSet).setTagVertex(inda.m_data[0], 1);
				((PgPointSet)geomSet).setTagVertex(inda.m_data[num-1], 1);
			}
		}

		((PgPointSet)geomSet).setNumVertices(numvert+numAdded);
		for (n = 0; n<numAdded; n++){
			((PgPointSet)geomSet).setVertex(numvert+n, (PdVector)v.elementAt(n));
		}

		// split the end vertices of the cut polygons
		for(j=0; j<numvert; j++){
			if (cutUse.m_data[j]>0){
				PiVector star = vertexStar[j];
				size = star.getSize();
				PiVector facInd = new PiVector(size);
				// per star element: polygon end attached before and after the vertex
				PiVector alreadyCut = new PiVector(2*size);
				alreadyCut.setConstant(-1);
				boolean [] first = new boolean[numpoly];
				boolean [] last = new boolean[numpoly];
				for(l=0; l<size; l++){
					PiVector actEle = eei[star.m_data[l]];
					dim = actEle.getSize();
					for(n=0; n<dim; n++){
						if(actEle.m_data[n]==j){
							boolean foundPrev = false;
							boolean foundNext = false;
							facInd.m_data[l] = n;
							for(m=0; m<numpoly; m++){
								if(!first[m] && neweve[m].m_data[0]==j){
									if(!foundPrev && actEle.m_data[(n-1+dim)%dim]==neweve[m].m_data[1]){
										first[m] = true;
										alreadyCut.m_data[2*l] = 2*m;
										foundPrev = true;
									}
									else if(!foundNext && actEle.m_data[(n+1)%dim]==neweve[m].m_data[1]){
										first[m] = true;
										alreadyCut.m_data[2*l+1] = 2*m;
										foundNext = true;
									}
								}
								if(!last[m]){
									int faInd = neweve[m].getSize()-2;
									if(neweve[m].m_data[faInd+1]==j){
										if(!foundPrev && actEle.m_data[(n-1+dim)%dim]==neweve[m].m_data[faInd]){
											last[m] = true;
											alreadyCut.m_data[2*l] = 2*m+1;
											foundPrev = true;
										}
										else if(!foundNext && actEle.m_data[(n+1)%dim]==neweve[m].m_data[faInd]){
											last[m] = true;
											alreadyCut.m_data[2*l+1] = 2*m+1;
											foundNext = true;
										}
									}
								}
							}
						}
					}
				}
				int startEle = 0;
				boolean cutOpen;
				// In a closed star, counting starts at an element with a cut on its side, so the
				// walk below begins at a sector boundary.
				if(starClosed[j]){
					for(; alreadyCut.m_data[2*startEle]==-1 || alreadyCut.m_data[2*startEle+1]==-1; startEle++){
						if(alreadyCut.m_data[2*startEle]!=-1){
							PiVector ele0 = eei[star.m_data[startEle]];
							int s0 = ele0.getSize();
							PiVector ele1 = eei[star.m_data[(startEle+1)%size]];
							int s1 = ele1.getSize();
							if(ele0.m_data[(facInd.m_data[startEle]+1)%s0]==ele1.m_data[(facInd.m_data[(startEle+1)%size]+1)%s1]
								|| ele0.m_data[(facInd.m_data[startEle]+1)%s0]==ele1.m_data[(facInd.m_data[(startEle+1)%size]-1+s1)%s1])
								break;
						}
						if(alreadyCut.m_data[2*startEle+1]!=-1){
							PiVector ele0 = eei[star.m_data[startEle]];
							int s0 = ele0.getSize();
							PiVector ele1 = eei[star.m_data[(startEle+1)%size]];
							int s1 = ele1.getSize();
							if(ele0.m_data[(facInd.m_data[startEle]-1+s0)%s0]==ele1.m_data[(facInd.m_data[(startEle+1)%size]+1)%s1]
								|| ele0.m_data[(facInd.m_data[startEle]-1+s0)%s0]==ele1.m_data[(facInd.m_data[(startEle+1)%size]-1+s1)%s1])
								break;
						}
					}
					cutOpen = true;
				}
				else {
					// In an open star the walk starts at element 0, and whether it starts inside a
					// cut depends on which side of element 0 is the boundary.
					PiVector nb0 = neighbours[star.m_data[0]];
					int s0 = nb0.getSize();
					if(nb0.m_data[(facInd.m_data[0]-1+s0)%s0]==-1)
						cutOpen = alreadyCut.m_data[1]!=-1;
					else
						cutOpen = alreadyCut.m_data[0]!=-1;
					startEle = 0;
				}
				int numComp = 0;
				PiVector compPerEle = new PiVector(size);
				// numComp counts sectors while walking around the star; compPerEle records the
				// sector of each star element.
				for(i=0; i<size; i++){
					int e = (i+startEle)%size;
					compPerEle.m_data[e] = numComp;
					if(cutOpen){
						if(alreadyCut.m_data[2*e]!=-1 && alreadyCut.m_data[2*e+1]!=-1)
							numComp++;
						else
							cutOpen = false;
					}
					else if(alreadyCut.m_data[2*e]!=-1 || alreadyCut.m_data[2*e+1]!=-1){
						cutOpen = true;
						numComp++;
					}
				}
				// In an open star, a sector not closed by a cut at the last element is counted
				// here, and at least one sector always exists.
				if(!starClosed[j]){
					PiVector lastNb = neighbours[star.m_data[size-1]];
					int lastSiz = lastNb.getSize();
					if(lastNb.m_data[(facInd.m_data[size-1]-1+lastSiz)%lastSiz]==-1){
						if(alreadyCut.m_data[2*size-1]==-1 && lastNb.m_data[(facInd.m_data[size-1]-2+lastSiz)%lastSiz]!=-1)
							numComp++;
					}
					else if(alreadyCut.m_data[2*size-2]==-1)
						numComp++;
					if(numComp==0) numComp=1;
				}
				PiVector compVert = new PiVector(numComp);
				compVert.m_data[0] = j;
				// Sector 0 keeps the original vertex; each further sector gets a new vertex from
				// addVertex, with its attributes queued for the final copy loop.
				for(i=1; i<numComp; i++){
					compVert.m_data[i] = ((PgPointSet)geomSet).addVertex(PdVector.copyNew(((PgPointSet)geomSet).getVertex(j)));
					numAdded++;
					if (hasVertexColors) {
						vertexColors.addElement(((PgPointSet)geomSet).getVertexColor(j));
					}	
					if (hasVertexNormals) {
						vertexNormals.addElement(((PgPointSet)geomSet).getVertexNormal(j).clone());
					}	
					if (hasVertexTextures) {
						vecVertexTextures.addElement(PdVector.copyNew(((PgPointSet)geomSet).getVertexTexture(j)));
					}	
					for (n=0; n<numVecField; n++) {
						if (isVertexBasedVField[n]){
							vecVectorField[n].addElement(PdVector.copyNew(((PgPointSet)geomSet).getVectorField(n).getVector(j)));
						}
					}
				}
				if(!((PgPointSet)geomSet).hasTagVertex(j, 14) || numComp!=1){
					for(i=0; i<numComp; i++)
						((PgPointSet)geomSet).setTagVertex(compVert.m_data[i], 1);
				}
				// Every star element, and every polygon end attached to it, is renumbered to its
				// sector's vertex, so cut polygons stay attached to the split mesh.
				for(i=0; i<size; i++){
					int newInd = compVert.m_data[compPerEle.m_data[i]];
					eei[star.m_data[i]].m_data[facInd.m_data[i]] = newInd;
					if(alreadyCut.m_data[2*i]!=-1){
						int cutEnd = alreadyCut.m_data[2*i];
						PiVector cutPoly = polySetClone.getPolygon(cutEnd/2);
						if(cutEnd%2==0)
							cutPoly.m_data[0] = newInd;
						else
							cutPoly.m_data[cutPoly.getSize()-1] = newInd;
					}
					if(alreadyCut.m_data[2*i+1]!=-1){
						int cutEnd = alreadyCut.m_data[2*i+1];
						PiVector cutPoly = polySetClone.getPolygon(cutEnd/2);
						if(cutEnd%2==0)
							cutPoly.m_data[0] = newInd;
						else
							cutPoly.m_data[cutPoly.getSize()-1] = newInd;
					}
				}
			}
		}
		// The queued attribute lists hold first the interior copies and then the end copies, in
		// index order, so entry j belongs to vertex numvert+j.
		for(j=0; j<numAdded; j++){
			if (hasVertexColors) {
				((PgPointSet)geomSet).setVertexColor(numvert+j, (Color)vertexColors.elementAt(j));
			}	
			if (hasVertexNormals) {
				((PgPointSet)geomSet).setVertexNormal(numvert+j, (PdVector)vertexNormals.elementAt(j));
			}	
			if (hasVertexTextures) {
				((PgPointSet)geomSet).setVertexTexture(numvert+j, (PdVector)vecVertexTextures.elementAt(j));
			}	
		}
		for (m=0; m<numVecField; m++) {
			if (isVertexBasedVField[m]){
				((PgPointSet)geomSet).getVectorField(m).setNumVectors(numAdded+numvert);
				for(j=0; j<numAdded; j++){
					((PgPointSet)geomSet).getVectorField(m).setVector(numvert+j, (PdVector)vecVectorField[m].elementAt(j));
				}
			}
		}

		// Neighbours and boundaries are derived from scratch because both cut passes changed
		// element vertices.
		geomSet.setElements(eei);
		geomSet.makeNeighbour();
		if (geomSet.hasBoundary()) {
			geomSet.removeBoundaries();
		}
		PwBoundary.makeBoundary(geomSet);
		numvert = ((PgPointSet)geomSet).getNumVertices();
		for(j=0; j<numvert; j++) {
			((PgPointSet)geomSet).clearTagVertex(j, 1);
		}
	}

	/**
	 * Fills holes with triangles. Boundary polygons, built if missing, are copied into a polygon
	 * set that shares the mesh's vertex array, joined into chains by joinPolygons and
	 * triangulated, and the triangles are appended as elements. Neighbours of the new triangles
	 * are derived from edge stars. Each new triangle is then turned to agree with an already
	 * settled neighbour. When there are no boundary polygons, no elements are added.
	 */
	public static void closeHoles(PgElementSet geomSet) {
		if (!geomSet.checkNeighbour(false)) 
			geomSet.makeNeighbour();
		PgBndPolygon [] bnds = geomSet.getBoundaries();
		if (bnds == null) {
			PwBoundary.makeBoundary(geomSet);
			bnds = geomSet.getBoundaries();
		}
		PgPolygonSet pgps = new PgPolygonSet();
		((PgPointSet)pgps).setNumVertices(((PgPointSet)geomSet).getNumVertices());
		((PgPointSet)pgps).setVertices(((PgPointSet)geomSet).getVertices());
		int num = bnds.length;
		if(num==0)  return;
		pgps.setNumPolygons(num);
		for (int i=0; i<num; i++) {
			pgps.setPolygon(i, bnds[i].getVertexInd());
		}
		PwCleanMesh.joinPolygons(pgps);
		PiVector [] tri = pgps.triangulate();
		int numNew = tri.length;		
		int numel = geomSet.getNumElements();
		geomSet.setNumElements(numel+numNew);
		// The element dimension is set to -1 unless the mesh already holds only triangles
		// (dimension 3), because the new triangles may differ in size from the existing elements.
		if (geomSet.getDimOfElements() != 3)
			geomSet.setDimOfElements(-1);
		for (int i=0; i<numNew; i++) {
			geomSet.setElement(numel+i, tri[i]);
		}
		geomSet.removeBoundaries();
		
		PiVector [] nb = new PiVector[numel+numNew];
		int i;
		for(i=0; i<numel; i++)
			nb[i] = geomSet.getNeighbour(i);
		// New triangles start with no neighbours; the edge-star pass below fills their entries.
		for(i=numel; i<numel+numNew;i++)
			nb[i] = new PiVector(-1,-1,-1);
		geomSet.setNeighbours(nb);
		PiVector tmn;
		PgEdgeStar [] estar = geomSet.makeEdgeStars();
		int [] ind;
		int val;
		for (i=0; i<estar.length; i++) {
			ind = estar[i].getElementInd();
			if (ind==null) continue;
			val = estar[i].getValence();
			// Valence-one edges are boundary, and valence-two edges link their two elements both
			// ways. At higher valence, elements whose entry across the edge is still -1 are paired
			// in star order, and a leftover odd one stays -1.
			if (val==1) {
				tmn = geomSet.getNeighbour(ind[0]);
				tmn.setEntry(estar[i].getNeighbourLocInd(0), -1);
			} else {
				if (val==2) {
					tmn = geomSet.getNeighbour(ind[0]);
					tmn.setEntry(estar[i].getNeighbourLocInd(0), ind[1]);
					tmn = geomSet.getNeighbour(ind[1]);
					tmn.setEntry(estar[i].getNeighbourLocInd(1), ind[0]);
	
				} else {
					if (val > 2) {
						int k, actind = -1;
						for(k=0; k<val; k++) {
							tmn = geomSet.getNeighbour(ind[k]);
							if (tmn.m_data[estar[i].getNeighbourLocInd(k)] ==-1) {
								if (actind == -1){
									actind = k;
								} else {
									tmn = geomSet.getNeighbour(ind[actind]);
									tmn.setEntry(estar[i].getNeighbourLocInd(actind), ind[k]);
									tmn = geomSet.getNeighbour(ind[k]);
									tmn.setEntry(estar[i].getNeighbourLocInd(k), ind[actind]);
									actind = -1;
								}
							}
						}
						if(actind != -1){
							tmn = geomSet.getNeighbour(ind[actind]);
							tmn.setEntry(estar[i].getNeighbourLocInd(actind), -1);
						}
					}
				}
			}
		}
		// marks new triangles whose orientation is not yet adjusted
		for (i=numel; i<numel+numNew; i++)
			geomSet.setTagElement(i, 1);
		
		// Repeats until a full sweep settles no further triangle. A triangle is settled once it
		// has a neighbour that is an old element or an already settled triangle; triangles never
		// connected to a settled one keep tag 1.
		boolean change = true;
		PiVector actTri, actNei, adjTri;
		while(change){
			change = false;
			for (i=numel; i<numel+numNew; i++)
				if(geomSet.hasTagElement(i, 1)){
					actNei = geomSet.getNeighbour(i);
					for(int act=0; act<3; act++){
						if(((actNei.m_data[act]!=-1)&&(!geomSet.hasTagElement(actNei.m_data[act], 1)))||(actNei.m_data[act]<numel && actNei.m_data[act]!=-1)){
							actTri = geomSet.getElement(i);
							adjTri = geomSet.getElement(actNei.m_data[act]);
							val = adjTri.getSize();
							// The shared edge runs from act+1 to act+2 here and from opp+1 to
							// opp+2 in the neighbour; equal starting vertices mean the same
							// direction, so the triangle is turned.
							if (actTri.m_data[(act+1)%3]==adjTri.m_data[(geomSet.getOppVertexLocInd(i, act)+1)%val]){
								// Swapping vertices 1 and 2 of [a,b,c] gives [a,c,b]. The
								// neighbour across b,c stays at entry 0 while those across c,a and
								// a,b trade places, hence the matching swap of neighbour entries 1
								// and 2.
								int tmpInd = actTri.m_data[2];
								actTri.m_data[2] = actTri.m_data[1];
								actTri.m_data[1] = tmpInd; 
								tmpInd = actNei.m_data[2];
								actNei.m_data[2] = actNei.m_data[1];
								actNei.m_data[1] = tmpInd; 
							}
							geomSet.clearTagElement(i, 1);
							change = true;
							break;
						}
					}
				}
		}
		if (((PgPointSet)geomSet).hasVertexNormals()) {
			geomSet.makeVertexNormals();
		}
		if (geomSet.hasElementNormals()) {
			geomSet.makeElementNormals();
		}
	}

	/**
	 * Counts edges of freshly built edge stars that belong to more than two elements.
	 */
	public static int getNumNonManifoldEdges(PgElementSet geom) {
		PgEdgeStar [] estar = geom.makeEdgeStars();
		int numedg = estar.length;
		int count = 0;
		for (int i=0; i<numedg; i++) {
			if (estar[i].getValence() > 2){
				count++;
			}
		}
		return(count);
	}

	/**
	 * Separates the elements meeting at an edge used by three or more of them. Each such element
	 * gets a new vertex at the edge midpoint inserted into that edge. Two elements that are mutual
	 * neighbours across the edge share one midpoint and stay linked; other links across the edge
	 * become -1. Grown elements are then cut back: some by central splits, the rest by
	 * splitElement from the new vertex to the vertex halfway round. Midpoints get blended colour,
	 * texture and vertex-based vector-field values.
	 */
	public static void removeNonManifoldEdges(PgElementSet geom) {
		PgEdgeStar [] estar = geom.makeEdgeStars();

		int numedg, i, j, k, l, n, size, val;

		numedg = estar.length;
		if (geom.isEnabledEdges())
			numedg = geom.getNumEdgeStars();

		int ver_ind, i1, ver_orig;
		int elInd, actInd;
		PiVector actEle, tmp, tmrer, tmpel;
		int numvert, numelem;
		ver_orig = numvert = ((PgPointSet)geom).getNumVertices();
		boolean makeneigh = false;
		if (geom.getNeighbours() != null) 
			makeneigh = true;
		boolean eltext = geom.hasElementTextures();
		boolean vrtext = ((PgPointSet)geom).hasVertexTextures();
		boolean vrcolor = ((PgPointSet)geom).hasVertexColors();
		int numVecFld = ((PgPointSet)geom).getNumVectorFields();
		
		for (i=0; i<numedg; i++) {
			val =estar[i].getValence(); 
			if (val < 3)  continue;
			// new vertex index per element of the edge star
			int [] numVN = new int[val];
			// local index of the edge in each element
			int [] vnFIJ = new int[val];
			int numNew = 0;
			for (k=0; k<val; k++) {
				numVN[k] = -1;
			}
			for (k=0; k<val; k++) {
				j = numVN[k];	 
				// An element already given a midpoint through its partner is skipped.
				if(j!=-1) continue;
				vnFIJ[k] = -1;
				elInd = estar[i].getElementInd(k);
				actEle = geom.getElement(elInd);
				numelem = actEle.getSize();
				for (l=0; l<numelem; l++) {
					if ((actEle.m_data[(l+1)%numelem]==estar[i].getVertexInd(0)
					&& actEle.m_data[(l+2)%numelem]==estar[i].getVertexInd(1)) 
					|| (actEle.m_data[(l+1)%numelem]==estar[i].getVertexInd(1)
					&& actEle.m_data[(l+2)%numelem]==estar[i].getVertexInd(0))
					) {
						vnFIJ[k] = l;
						break;
					}
				}
				if (makeneigh) {
					actInd = -1;
					if (vnFIJ[k]!=-1) {
						actInd = geom.getNeighbour(elInd).m_data[vnFIJ[k]];
					} else {
						PsDebug.warning("RemoveNonManifoldEdges error: Local Index not found!");
					}
					int nLoc = -1;
					if (actInd!=-1) {
						actEle = geom.getElement(actInd);
						numelem = actEle.getSize();
						for (l=0; l<numelem; l++) {
							if ((actEle.m_data[(l+1)%numelem]==estar[i].getVertexInd(0)
							 &&actEle.m_data[(l+2)%numelem]==estar[i].getVertexInd(1)) 
							 ||(actEle.m_data[(l+1)%numelem]==estar[i].getVertexInd(1)
							 &&actEle.m_data[(l+2)%numelem]==estar[i].getVertexInd(0))
							 ) 
							{
								nLoc = l;
								break;
							}
						}
					}
					// The neighbour across the edge is also in this star and points back, so both
					// get the same midpoint index and keep their link.
					if ((actInd != -1)&&(nLoc != -1)&&(geom.getNeighbour(actInd).m_data[nLoc]==elInd)) {
						int m = -1;
						for (n=0; n<val; n++) {
							if (estar[i].getElementInd(n)==actInd) {
								m = n;
							}
						}
						numVN[m] = numvert+numNew;
						vnFIJ[m] = nLoc;
					} else {
						geom.getNeighbour(elInd).m_data[vnFIJ[k]] = -1;
					}
				}
				numVN[k] = numvert+numNew;
				numNew++;
			}

			((PgPointSet)geom).setNumVertices(numvert+numNew);
			for (n=numvert; n<numvert+numNew; n++) {
				((PgPointSet)geom).setVertex(n, PdVector.blendNew(0.5,
					((PgPointSet)geom).getVertex(estar[i].getVertexInd(0)),
					0.5,
					((PgPointSet)geom).getVertex(estar[i].getVertexInd(1))
					)
				);
				if (vrcolor)
					((PgPointSet)geom).setVertexColor(n, PdColor.blend(0.5,  
					((PgPointSet)geom).getVertexColor(estar[i].getVertexInd(0)),
					0.5,
					((PgPointSet)geom).getVertexColor(estar[i].getVertexInd(1))
					));	
				if (vrtext)
					((PgPointSet)geom).setVertexTexture(n, PdVector.blendNew(0.5, 
					((PgPointSet)geom).getVertexTexture(estar[i].getVertexInd(0)), 0.5,
					((PgPointSet)geom).getVertexTexture(estar[i].getVertexInd(1))));	
				for (int vf = 0; vf < numVecFld; vf++){
					if (((PgPointSet)geom).getVectorField(vf).getBasedOn() == 0)
						((PgPointSet)geom).getVectorField(vf).setVector(n,
					PdVector.blendNew(0.5, ((PgPointSet)geom).getVectorField(vf).getVector(estar[i].getVertexInd(0)), 0.5,
					((PgPointSet)geom).getVectorField(vf).getVector(estar[i].getVertexInd(1))));
				}
			}

			for (k=0; k<val; k++) {
				ver_ind = numVN[k];
				elInd = estar[i].getElementInd(k);
				tmpel = geom.getElement(elInd);
				if (makeneigh) {
					tmrer = PiVector.copyNew(geom.getNeighbour(elInd));
				} else {
					tmrer = null;
				}	 
				size = tmpel.getSize();
				i1 = size;
				tmp = new PiVector(i1+1);
				// Inserts the midpoint between local positions vnFIJ+1 and vnFIJ+2. Example:
				// [a,b,c] with vnFIJ 0 and midpoint v becomes [a,b,v,c].
				tmp.m_data[(vnFIJ[k]+2)%(i1+1)] = ver_ind;
				for (l=0; l<size; l++) {
					tmp.m_data[(vnFIJ[k]+3+l)%(i1+1)] = tmpel.m_data[(vnFIJ[k]+2+l)%size];
				}
				geom.setElement(elInd, tmp);
				if (tmrer != null) {
					// The old neighbour across the split edge is written to both halves of it; for
					// [a,b,v,c] built from neighbours [n0,n1,n2] the result is [n0,n0,n1,n2].
					tmp = new PiVector(i1+1);
					tmp.m_data[vnFIJ[k]] = tmrer.m_data[vnFIJ[k]];
					for (l=0; l<size; l++) {
						tmp.m_data[(vnFIJ[k]+1+l)%(i1+1)] = tmrer.m_data[(vnFIJ[k]+l)%size];
					}
					geom.setNeighbour(elInd, tmp);
				} 
				if (eltext) {
					PdVector [] tx = new PdVector[i1+1];
					tx[(vnFIJ[k]+2)%(i1+1)] = PdVector.blendNew(0.5, 
						geom.getElementTexture(elInd)[(vnFIJ[k]+1)%size], 0.5, 
						geom.getElementTexture(elInd)[(vnFIJ[k]+2)%size]);	
					for (l=0; l<size; l++) {
						tx[(vnFIJ[k]+3+l)%(i1+1)] = geom.getElementTexture(elInd)[(vnFIJ[k]+2+l)%size];
					}
					geom.setElementTexture(elInd, tx);
				}
			}
			numvert += numNew;
		}

		// Without any new vertex no element changed, so the splitting passes are skipped.
		if (numvert == ver_orig) return;

		numelem = geom.getNumElements();
		PiVector neigh;
		// numelem is read once, so elements appended by centralSplit in this pass are not visited
		// again.
		for(i=0; i<numelem; i++){
			tmp = geom.getElement(i);
			size = tmp.getSize();
			int neededSplit = 0;
			int start = -1;
			for(j=0; j<size; j++){
				if(tmp.m_data[j]>=ver_orig){
					neededSplit++;  start = j;
				}
			}
			if(neededSplit!=0){
				// Elements with several new vertices are split centrally. An element with one new
				// vertex is split centrally only when the neighbour before that vertex has at most
				// one new vertex and the vertices halfway round both elements coincide.
				if(neededSplit > 1){
					centralSplit(geom, i);
				} else {
					int neighbour = -1;
					if (makeneigh) {
						neighbour =	geom.getNeighbour(i).m_data[(start+size-1)%size];
					}	
					if(neighbour != -1){
						int nsize, nNeededSplit=0, startLoc = -1;
						neigh = geom.getElement(neighbour);
						nsize = neigh.getSize();
						for(j=0; j<nsize; j++){
							if(neigh.m_data[j]>=ver_orig){
								nNeededSplit++;  startLoc = j;
							}
						}
						if((nNeededSplit<=1) && (tmp.m_data[(start+size/2)%size] == neigh.m_data[(startLoc+nsize/2)%nsize])){
							centralSplit(geom, i);
						} 
					}
				}
			}		
		}

		for(i=0; i<numelem; i++){
			tmp = geom.getElement(i);
			size = tmp.getSize();
			int start = -1;
			for(j=0; j<size; j++){
				if(tmp.m_data[j]>=ver_orig){
					start = j;
				}
			}
			if(start != -1){
				// Triangles with a new vertex stay as they are. Larger elements are cut from the
				// new vertex to the vertex half the size further on. Example: [a,b,v,c] with v at
				// 2 is cut from 2 to 0 into [v,c,a] and [a,b,v].
				if(size == 3)
					continue;
				splitElement(geom, i, start, (start+(int)(size/2))%size);
			}		
		}
		// Element sizes may have changed, so the mesh's element dimension is brought in line.
		geom.assureDimOfElements();
	}

	public static int removeNeighbourhoodDegenerations(PgElementSet geom) {
		return removeNeighbourhoodDegenerations(geom, true);
	}

	public static int getNumNeighbourhoodDegenerations(PgElementSet geom) {
		return removeNeighbourhoodDegenerations(geom, false);
	}
	
	/**
	 * Marks every pair of elements in a vertex star whose number of shared vertices differs from
	 * the expected one. Elements next to each other in the star, including first and last in a
	 * closed star, should share two vertices; all other pairs should share one. Returns the count
	 * of marked elements, and with reallyDo each marked element is split centrally. Without a
	 * neighbour table it returns 0.
	 */
	private static int removeNeighbourhoodDegenerations(PgElementSet geom, boolean reallyDo) {
		if (geom.getNeighbours() == null) 
			return 0;

		PgVertexStar vs = new PgVertexStar();
		int num = ((PgPointSet)geom).getNumVertices();
		int numel = geom.getNumElements();
		boolean [] worked = new boolean[num];
		boolean [] modified = new boolean[numel];
		PiVector actel, nexel, tell, rays;
		int size, nsize, rsize, star;
		for (int i=0; i<numel; i++) {
			tell = geom.getElement(i);
			size = tell.getSize();
			for (int k=0; k<size; k++) {
				if(worked[tell.m_data[k]])  continue;
				int orig = tell.m_data[k];
				vs.makeVertexStar(geom, orig, i);
				star = vs.getSize();
				// A single-element star has no pairs.
				if(star==1) continue; 
				rays = vs.getElement();
				for(int s=0; s<star-1; s++){
					actel = geom.getElement(rays.m_data[s]);
					rsize = actel.getSize();
					for(int p=s+1; p<star; p++){
						nexel = geom.getElement(rays.m_data[p]);
						nsize = nexel.getSize();
						// expected number of common vertices minus the actual number
						int isNeighbour = 1;
						// Example: in a closed star of four elements, elements 0 and 2 should
						// share only the centre; if they also share a link vertex, the count
						// reaches -1 and both are marked.
						if((p-s==1) || (vs.isClosed() && (s==0)&&(p==star-1)))
							isNeighbour++;

						for(int q=0; q<rsize; q++){
							for(int l=0; l<nsize; l++){
								if(actel.m_data[q]==nexel.m_data[l])
									isNeighbour--;
							}
						}

						if(isNeighbour!=0){
							modified[rays.m_data[s]] = true;
							modified[rays.m_data[p]] = true;
						}
					}
				}
				// Each vertex's star is examined once, from the first element where it occurs.
				worked[orig] = true;
			}
		}
		int numbourhoodDegeneration = 0;
		for (int i=0; i<numel; i++)  if (modified[i]) {
			numbourhoodDegeneration++;
			if (reallyDo)
				centralSplit(geom, i);
		}	
		if (reallyDo) {
			geom.assureDimOfElements();
		}	
		return numbourhoodDegeneration;
	}

	/**
	 * Splits each non-triangle element once, along a diagonal between its first pair of
	 * non-adjacent vertices carrying tag 1. Positions 0 and size-1 are adjacent around the cycle
	 * and are skipped. A triangle mesh returns at once. Split-off parts are appended beyond numel
	 * and are not visited again in this call.
	 */
	public static void splitElementsByVertexSelection(PgElementSet geom) {
		if(geom.getDimOfElements()==3)  return;
		int numel = geom.getNumElements();
		PiVector actel;
		int size;
		boolean foundS;

		for(int e=0; e<numel; e++){
		    actel = geom.getElement(e);
		    size = actel.getSize();
		    if(size<4)  continue;
		    foundS = false;
		    for(int k=0; k<size-2; k++) {
			if(((PgPointSet)geom).hasTagVertex(actel.m_data[k], 1)){
			    for(int l=k+2; l<size; l++)
				if(((PgPointSet)geom).hasTagVertex(actel.m_data[l], 1)){
				    if((k==0)&&(l==size-1)) continue;
				    splitElement(geom, e, k, l, false);
				    foundS = true;
				    break;
				}
			    if(foundS)  break;
			}
		    }
		}
		geom.assureDimOfElements();
	}

	public static void splitElement(PgElementSet geom, int elem, int k, int l) {
		splitElement(geom, elem, k, l, false);
	}		

	/**
	 * Splits element elem along the diagonal from local vertex k to l. The part from k to l
	 * replaces elem, and the part from l back to k is appended as a new element. Example:
	 * [a,b,c,d,e] with k=1 and l=3 gives [b,c,d] and [d,e,a,b]. With open set, the two parts are
	 * not linked across the diagonal. Equal or adjacent indices return without change, and
	 * out-of-range ones only warn. Element colours, back colours, normals, element-based vector
	 * fields and element textures are carried over.
	 */
	public static void splitElement(PgElementSet geom, int elem, int k, int l, boolean open) {
		boolean makeneigh = false;
		int numel = geom.getNumElements();
		if (geom.getNeighbours() != null) 
			makeneigh = true;
		PiVector actel = geom.getElement(elem);
		int size = actel.getSize();
		if(k<0 || k>=size || l<0 || l>=size ){
			PsDebug.warning("Cut index out of range");
			return;
		}
		if(Math.abs(k-l)<=1 || Math.abs(k-l)==(size-1))  return;
		PiVector [] newel = new PiVector[2];
		PiVector neighb = null;
		if (makeneigh) {
			neighb = PiVector.copyNew(geom.getNeighbour(elem));
		}	
		PdVector [] tmtxel = null;
		if (geom.hasElementTextures()) {
			tmtxel = PdVector.copyNew(geom.getElementTexture(elem));
		}	
		int [] newSize = new int[2];
		newSize[0] = (l-k+size)%size+1;
		newSize[1] = (k-l+size)%size+1;
		int s, t;
		
		for(int j=0; j<2; j++){
			newel[j] = new PiVector(newSize[j]);
		}
		for(int j=0; j<newSize[0]; j++){
			newel[0].m_data[j] = actel.m_data[(k+j)%size];
		}
		for(int j=0; j<newSize[1]; j++){
			newel[1].m_data[j] = actel.m_data[(l+j)%size];
		}

		geom.setElement(elem, newel[0]);
		geom.setNumElements(numel+1);
		geom.setElement(numel, newel[1]);
		
		if (neighb != null) {
			PiVector [] newneigh = new PiVector[2];
			for(s=0; s<2; s++){
				newneigh[s] = new PiVector(newSize[s]);
			}

			for(s=0; s<newSize[0]-1; s++){
				// Each entry keeps the old neighbour across the same outer edge; the diagonal,
				// from the last vertex back to the first, sits at entry newSize-2.
				newneigh[0].m_data[(s+newSize[0]-1)%newSize[0]] = neighb.m_data[(k+(s-1)+size)%size];
			}
			newneigh[0].m_data[newSize[0]-2] = open ? -1 : numel;
			for(s=0; s<newSize[1]-1; s++){
				newneigh[1].m_data[(s+newSize[1]-1)%newSize[1]] = neighb.m_data[(l+(s-1)+size)%size];
				// Neighbours of the appended part that pointed at elem across one of its outer
				// edges are redirected to the new element index.
				if(neighb.m_data[(l+(s-1)+size)%size]!=-1){
					PiVector neigh = geom.getNeighbour(neighb.m_data[(l+(s-1)+size)%size]);
					PiVector nel = geom.getElement(neighb.m_data[(l+(s-1)+size)%size]);
					int nelSize = nel.getSize();
					for (t=0; t<nelSize; t++)
						if((neigh.m_data[t]==elem) && ((nel.m_data[(t+1)%nelSize]==newel[1].m_data[s]
						&& nel.m_data[(t+2)%nelSize]==newel[1].m_data[s+1])
						|| (nel.m_data[(t+1)%nelSize]==newel[1].m_data[s+1]
						&& nel.m_data[(t+2)%nelSize]==newel[1].m_data[s])))
							neigh.m_data[t] = numel;
				}
			}
			newneigh[1].m_data[newSize[1]-2] = open ? -1 : elem;
			geom.setNeighbour(elem, newneigh[0]);
			geom.setNeighbour(numel, newneigh[1]);
		}

		for(int j=0; j<((PgPointSet)geom).getNumVectorFields(); j++) {
			PgVectorField onevf = ((PgPointSet)geom).getVectorField(j);
			if (onevf.getBasedOn() == 1) {
				onevf.setVector(numel, PdVector.copyNew(onevf.getVector(elem)));
			}	
		}
		if (geom.hasElementColors()) {
			geom.setElementColor(numel, geom.getElementColor(elem));
		}	
		if (geom.hasElementBackColors()) {
			geom.setElementBackColor(numel, geom.getElementBackColor(elem));
		}	
		if (tmtxel != null) {
			PdVector [][] newtex = new PdVector[2][];
			for(s=0; s<2; s++){
				newtex[s] = new PdVector[newSize[s]];
			}
			for(s=0; s<newSize[0]; s++){
				newtex[0][s] = tmtxel[(k+s)%size];
			}
			for(s=0; s<newSize[1]; s++){
				newtex[1][s] = PdVector.copyNew(tmtxel[(l+s)%size]);
			}
			geom.setElementTexture(elem, newtex[0]);
			geom.setElementTexture(numel, newtex[1]);
		}	
		if (geom.hasElementNormals()) {
			geom.setElementNormal(numel, PdVector.copyNew(geom.getElementNormal(elem)));
		}	
		return;
	}		

	/**
	 * numel is read once, so triangles appended by centralSplit are not split again; normals are
	 * rebuilt and the element dimension updated once at the end.
	 */
	public static void centralSplitSelectedElements(PgElementSet geom) {
		int numel = geom.getNumElements();
		for(int i=0; i<numel; i++){
			if (geom.hasTagElement(i, 1))
				centralSplit(geom, i);
		}
		if (geom.hasElementNormals()) {
			geom.makeElementNormals();
		}	
		if (((PgPointSet)geom).hasVertexNormals()) {
			geom.makeVertexNormals();
		}	
		geom.assureDimOfElements();
	}		
	
	/**
	 * Replaces element elem by a fan of triangles [centre, v_k, v_k+1] around a new vertex at the
	 * average of its vertices. The first triangle keeps index elem; the others are appended from
	 * numel onward. Elements with fewer than three vertices, or an index past the end, are left
	 * unchanged. The centre's colour, texture and vertex-based vector values are averages; element
	 * colours, back colours and element-based vectors are copied to the new triangles.
	 */
	public static void centralSplit(PgElementSet geom, int elem) {
		int numel = geom.getNumElements();
		if(elem > numel-1) return;
		int numver = ((PgPointSet)geom).getNumVertices();
		PiVector actel = geom.getElement(elem);
		PiVector neighb = null;
		if (geom.getNeighbours() != null) 
			neighb = PiVector.copyNew(geom.getNeighbour(elem));
		PdVector [] tmtxel = null;
		if (geom.hasElementTextures()) {
			tmtxel = PdVector.copyNew(geom.getElementTexture(elem));
		}	
		int k, l, t;
		int size;
		size = actel.getSize();
		if(size<3)  return;
		PiVector [] newel = new PiVector[size];
		PdVector cen = PdVector.copyNew(((PgPointSet)geom).getVertex(actel.m_data[0]));
		for(k=1; k<size; k++){
			 cen.add(((PgPointSet)geom).getVertex(actel.m_data[k]));
		}
		cen.multScalar(1./((double)size));
		((PgPointSet)geom).addVertex(cen);
		if (((PgPointSet)geom).hasVertexColors()) {
			Color col;
			int r=0, g=0, b=0;
			int rgb;
			for(k=0; k<size; k++){
				col = ((PgPointSet)geom).getVertexColor(actel.m_data[k]);
				rgb = col.getRGB();
				r += (rgb>>16)&0xff;
				g += (rgb>>8)&0xff;
				b += rgb&0xff;
			}
			// Integer division truncates: red channels 10 and 11 average to 10.
			r = r/size;
			g = g/size;
			b = b/size;
			col = new Color(r, g, b);
			((PgPointSet)geom).setVertexColor(numver, col);
		}	
		if (((PgPointSet)geom).hasVertexTextures()) {
			PdVector texCen = PdVector.copyNew(((PgPointSet)geom).getVertexTexture(actel.m_data[0]));
			for(k=1; k<size; k++){
				 texCen.add(((PgPointSet)geom).getVertexTexture(actel.m_data[k]));
			}
			texCen.multScalar(1./((double)size));
			((PgPointSet)geom).setVertexTexture(numver, texCen);
		}	
		for(k=0; k<size; k++){
			newel[k] = new PiVector(numver, actel.m_data[k], actel.m_data[(k+1)%size]);
		}
		geom.setElement(elem, newel[0]);
		geom.setNumElements(numel+size-1);
		for(k=1; k<size; k++){
			geom.setElement(numel+k-1, newel[k]);
		}
		
		if (neighb != null) {
			// Triangle k lies across its edge v_k to v_k+1 from the old neighbour at entry k-1.
			// Its other two entries name the next and previous triangles of the fan, which have
			// index elem for k=0 and numel+k-1 otherwise.
			PiVector [] newneigh = PiVector.realloc(null, size, 3);
 			PiVector neigh, nel;
			newneigh[0].set(neighb.m_data[size-1], numel, numel+size-2);
			newneigh[1].set(neighb.m_data[0], numel+1, elem);
			newneigh[size-1].set(neighb.m_data[size-2], elem, numel+size-3);
			for(k=2; k<size-1; k++){
				newneigh[k].set(neighb.m_data[(k+size-1)%size], numel+k, numel+k-2);
			}
			geom.setNeighbour(elem, newneigh[0]);
			for(k=1; k<size; k++){
				geom.setNeighbour(numel+k-1, newneigh[k]);
				// Outer neighbours that pointed at elem across the edge now owned by triangle k
				// are redirected to it.
				if(neighb.m_data[(k+size-1)%size]!=-1){
					nel = geom.getElement(neighb.m_data[(k+size-1)%size]);
					neigh = geom.getNeighbour(neighb.m_data[(k+size-1)%size]);
					int nelSize = nel.getSize();
					for (t=0; t<nelSize; t++)
						if((neigh.m_data[t]==elem) && ((nel.m_data[(t+1)%nelSize]==newel[k].m_data[1]
						&& nel.m_data[(t+2)%nelSize]==newel[k].m_data[2])
						|| (nel.m_data[(t+1)%nelSize]==newel[k].m_data[2]
						&& nel.m_data[(t+2)%nelSize]==newel[k].m_data[1])))
							neigh.m_data[t] = numel+k-1;
				}
			}
		}

		for(k=0; k<((PgPointSet)geom).getNumVectorFields(); k++) {
			PgVectorField onevf = ((PgPointSet)geom).getVectorField(k);
			if (onevf.getBasedOn() == 0) {
				PdVector wert = PdVector.copyNew(onevf.getVector(actel.m_data[0]));
				for(l=1; l<size; l++){
					wert.add(onevf.getVector(actel.m_data[l]));
				}
				wert.multScalar(1.0/size);
				onevf.setVector(numver, wert);
			}	
			if (onevf.getBasedOn() == 1) {
				for(l=1; l<size; l++){
					onevf.setVector(numel+l-1, PdVector.copyNew(onevf.getVector(elem)));
				}
			}	
		}

		if (geom.hasElementColors()) {
			for(k=1; k<size; k++){
				geom.setElementColor(numel+k-1, geom.getElementColor(elem));
			}
		}	
		if (geom.hasElementBackColors()) {
			for(k=1; k<size; k++){
				geom.setElementBackColor(numel+k-1, geom.getElementBackColor(elem));
			}
		}	

		if (tmtxel != null) {
			int texdim = ((PgPointSet)geom).getDimOfTextures();
			// Each triangle's texture corners are the average of the element's texture corners,
			// followed by its two original corners.
			PdVector [][] newtex = PdVector.alloc(size, 3, texdim);
			PdVector pwer  = new PdVector(texdim);
			 
			for(k=0; k<size; k++){
				pwer.add(tmtxel[k]);
			}
			pwer.multScalar(1./((double)size));
			for(k=0; k<size; k++){
				newtex[k][0].copy(pwer);
				newtex[k][1].copy(tmtxel[k]);
				newtex[k][2].copy(tmtxel[(k+1)%size]);
			}
			geom.setElementTexture(elem, newtex[0]);
			for(k=1; k<size; k++){
				geom.setElementTexture(numel+k-1, newtex[k]);
			}
		}	
	}		

	/**
	 * Returns true only for a mesh with no degenerate elements, no non-manifold edges, a valid
	 * neighbour table, no non-manifold vertices and no neighbourhood degenerations; each non-zero
	 * count is printed when reportErrors is set. The vertex and neighbourhood counts are skipped
	 * only when the neighbour check fails and errors are reported. The result is false whenever
	 * that check fails.
	 */
	public static boolean checkManifold(PgElementSet geom, boolean reportErrors) {
		int val =0, nonManiVert =0, badNeigh = 0;
		int numDegenVec = PuCleanMesh.getNumDegenerateElements(geom);

		if (numDegenVec > 0 && reportErrors) {
			PsDebug.message("Degenerate Elements: "+numDegenVec);
		}
		val = getNumNonManifoldEdges(geom);
		if (val > 0 && reportErrors) {
			PsDebug.message("Non-Manifold edges: "+val);
		}
		boolean bdata = geom.checkNeighbour(false);
		if (!bdata && reportErrors) {
			PsDebug.message("Neighbourhood information is not correct.");
		} else {
			nonManiVert = getNumNonManifoldVertices(geom);
			if (nonManiVert > 0 && reportErrors) {
				PsDebug.message("Non-Manifold Vertices: "+nonManiVert);
			}
			badNeigh = getNumNeighbourhoodDegenerations(geom);
			if (badNeigh > 0 && reportErrors) {
				PsDebug.message("Bad Neighbourhood Situations: "+badNeigh);
			}
		}

		if(reportErrors && bdata && ((numDegenVec + val + nonManiVert + badNeigh)==0) )
			PsDebug.message("Geometry is manifold.");
		return (bdata && ((numDegenVec + val + nonManiVert + badNeigh)==0));
	}

	public static boolean removeHangingNodes(PgElementSet geom) {
		return removeHangingNodes(geom, 5., true);
	}

	/**
	 * Handles vertices that lie on a boundary edge of another element. For each element corner
	 * next to a boundary edge, the ends of the vertex star's link are examined. If they coincide,
	 * the two boundary edges are glued by linking the elements as neighbours. Otherwise, if both
	 * boundary edges leave the vertex within tolAngle degrees, the nearer far vertex is inserted
	 * into the longer edge's element. That element is split from it when spl is set and linked
	 * across the new edge. Returns whether any vertex was inserted.
	 */
	public static boolean removeHangingNodes(PgElementSet geom, double tolAngle, boolean spl) {
		// Comparing cosines avoids computing angles: 5 degrees gives tol of about 0.9962, so
		// directions with a larger dot product are within 5 degrees.
		double tol = Math.cos(tolAngle/180.*Math.PI);
		if (!geom.checkNeighbour(false)) 
			geom.makeNeighbour();
		PgVertexStar vstar = new PgVertexStar();
		int numel = geom.getNumElements();
		boolean removed = false;
		int i, j, size, rsize, result, star;
		PiVector actel, tnb, rel, rnb;
		for (i=0; i<numel; i++) {
			tnb = geom.getNeighbour(i);
			size = tnb.getSize();
			for (j=0; j<size; j++) {
				// Entries j and j+1 are the two edges at vertex j+2, so either one being -1 puts
				// that vertex on the boundary.
				if (tnb.m_data[j]==-1||tnb.m_data[(j+1)%size]==-1) {
					actel = geom.getElement(i);
					result = actel.m_data[(j+2)%size];
					vstar.makeVertexStar(geom, result, i);
					star = vstar.getSize();
					PiVector link = vstar.getLink();
					int lsize = link.getSize();
					if (lsize >= 2) {
						int val0 = link.m_data[0];
						int val1 = link.m_data[lsize-1];
						if (val0 == val1) {
							// boundary edges meet again: connect the two elements
							int vel = vstar.getElement().m_data[0];
							if (vel == i) {
								vel = vstar.getElement().m_data[star-1];
							}
							rel = geom.getElement(vel);
							rsize = rel.getSize();
							int ksize = -1;
							for (int k=0; k<rsize; k++) {
								if (rel.m_data[(k+1)%rsize]==result&&rel.m_data[(k+2)%rsize]==val0
								 || rel.m_data[(k+2)%rsize]==result&&rel.m_data[(k+1)%rsize]==val0) {
									ksize = k;
									break;
								}
							}
							geom.getNeighbour(vel).m_data[ksize] = i;
							if (actel.m_data[(j+1)%size] == val0) {
								tnb.m_data[j] = vel;
							} else {
								tnb.m_data[(j+1)%size] = vel;
							}
							continue;
						}
						PdVector dir0 = PdVector.subNew(((PgPointSet)geom).getVertex(val0),
							((PgPointSet)geom).getVertex(result));
						PdVector dir1 = PdVector.subNew(((PgPointSet)geom).getVertex(val1),
							((PgPointSet)geom).getVertex(result));
						double dot0 = dir0.sqrLength();
						double dot1 = dir1.sqrLength();
						dir0.normalize();
						dir1.normalize();
						if ((PdVector.dot(dir0, dir1))>tol) {
							removed = true;
							int actEl, comNode, opp, side;
							// The nearer far vertex becomes opp and is inserted into the element
							// holding the longer edge; with squared lengths 1 and 4, val0 is the
							// nearer one.
							if (dot0 < dot1) {
								actEl = vstar.getElement().m_data[star-1];
								comNode = vstar.getElement().m_data[0];
								opp = val0;
								side = val1;
							} else {
								actEl = vstar.getElement().m_data[0];
								comNode = vstar.getElement().m_data[star-1];
								opp = val1;
								side = val0;
							}
							PiVector tmEl = geom.getElement(actEl);
							PiVector tmNei = geom.getNeighbour(actEl);
							rsize = tmEl.getSize();
							rel = new PiVector(rsize+1);
							rnb = new PiVector(rsize+1);
							int oppLoc = -1;
							for (int ko=0; ko<rsize; ko++) {
								if((tmEl.m_data[ko%rsize]==result
								&&tmEl.m_data[(ko+1)%rsize]==side)
								 ||(tmEl.m_data[(ko+1)%rsize]==result
								&&tmEl.m_data[ko%rsize]==side)) {
									oppLoc = ko;
									break;
								}
							}
							// insert the hanging vertex into the edge of the neighbouring element
							for (int k=0; k<rsize; k++) {
								// Vertices up to oppLoc keep their positions and the rest shift by
								// one, opening slot oppLoc+1 for opp; neighbour entries shift the
								// same way from oppLoc on.
								if (k<=oppLoc) {
									rel.m_data[k] = tmEl.m_data[k];
								} else {
									rel.m_data[k+1] = tmEl.m_data[k];
								}	
								if (k<oppLoc) {
									rnb.m_data[k] = tmNei.m_data[k];
								} else {	
									rnb.m_data[k+1] = tmNei.m_data[k];
								}	
							}
							rel.m_data[oppLoc+1] = opp;
							rnb.m_data[oppLoc] = tmNei.m_data[(oppLoc+rsize-1)%rsize];
							if (geom.hasElementTextures()) {
								PdVector [] ntx = new PdVector[rsize+1];
								for (int k=0; k<rsize; k++) {
									if (k<=oppLoc) {
										ntx[k] = geom.getElementTexture(actEl)[k];
									} else {
										ntx[k+1] = geom.getElementTexture(actEl)[k];
									}	
								}
								ntx[oppLoc+1] = PdVector.blendNew(0.5, 
									geom.getElementTexture(actEl)[oppLoc], 0.5,
									geom.getElementTexture(actEl)[(oppLoc+1)%rsize]);
								geom.setElement(actEl, rel);
								geom.setNeighbour(actEl, rnb);
								geom.setElementTexture(actEl, ntx);
							} else {
								geom.setElement(actEl, rel);
								geom.setNeighbour(actEl, rnb);
							}
							
							// The enlarged element is split from the inserted vertex to the one
							// halfway round, so its far part is appended at index numel.
							if(spl)
								splitElement(geom, actEl, oppLoc+1, (oppLoc+1+(rsize+1)/2)%(rsize+1));

							rel = geom.getElement(comNode);
							rsize = rel.getSize();
							for (int kn=0; kn<rsize; kn++) {
								if (rel.m_data[(kn+1)%rsize]==result
								 && rel.m_data[(kn+2)%rsize]==opp
								|| rel.m_data[(kn+2)%rsize]==result
								 && rel.m_data[(kn+1)%rsize]==opp) {
									oppLoc = kn;
									break;
								}
							}
							rel = geom.getElement(actEl);
							rsize = rel.getSize();
							for (int kn=0; kn<rsize; kn++) {
								if (rel.m_data[(kn+1)%rsize]==result
								 && rel.m_data[(kn+2)%rsize]==opp
								|| rel.m_data[(kn+2)%rsize]==result
								 && rel.m_data[(kn+1)%rsize]==opp) {
									geom.getNeighbour(comNode).m_data[oppLoc] = actEl;
									geom.getNeighbour(actEl).m_data[kn] = comNode;
									break;
								}
							}
							if(spl){
								rel = geom.getElement(numel);
								rsize = rel.getSize();
								for (int kn=0; kn<rsize; kn++) {
									if (rel.m_data[(kn+1)%rsize]==result
									 && rel.m_data[(kn+2)%rsize]==opp
									|| rel.m_data[(kn+2)%rsize]==result
									 && rel.m_data[(kn+1)%rsize]==opp) {
										geom.getNeighbour(comNode).m_data[oppLoc] = numel;
										geom.getNeighbour(numel).m_data[kn] = comNode;
										break;
									}
								}
							}	
							// The element is visited again because its boundary edges changed;
							// numel grows with each split, so the appended element is visited too.
							i--;
							if(spl)
								numel++;
							break;
						}
					} 
				}
			}
		}
		geom.assureDimOfElements();
		return removed;
	}

	/**
	 * Needs a valid neighbour table and otherwise only warns. For each element with tag 1 and
	 * without tag 2, the edge to its first neighbour with tag 1 is collapsed without immediate
	 * removal, and both lose tag 1, so each pair collapses once. Elements left degenerate carry
	 * tag 2 and are removed together at the end, which keeps indices stable during the loop.
	 */
	public static void collapseEdgesBetweenSelectedElements(PgElementSet geom) {
		if (!geom.checkNeighbour(false)) {
			PsDebug.warning("Correct neighbourhood is missing");
			return;
		} else {
			PiVector [] neigh = geom.getNeighbours();
			int numel = geom.getNumElements();
			int i;
			for (i=0; i<numel; i++) {
				if (!geom.hasTagElement(i, 2)
					&& geom.hasTagElement(i, 1)
				) {
					PiVector neighElem = neigh[i];
					int numNeigh = neighElem.getSize();
					for(int j=0; j<numNeigh; j++){
						int neigIndex = neighElem.m_data[j];
						if(neigIndex<0) continue;
						if (geom.hasTagElement(neigIndex, 1)) {
							PwCleanMesh.collapseEdge(geom, i, j, false);
							geom.clearTagElement(i, 1);
							geom.clearTagElement(neigIndex, 1);
							break;
						}
					}
				}
			}
			geom.removeMarkedElements();
			geom.assureDimOfElements();
		}
	}

	public static int collapseEdge(PgElementSet geom, int elem, int locInd) {
		return collapseEdge(geom, elem, locInd, true);
	}

	/**
	 * Collapses the edge of elem across neighbour entry locInd, from vertex locInd+1 to locInd+2,
	 * and returns the surviving vertex index; it returns -1 when the mesh, index or neighbour
	 * table is missing. If exactly one end has tag 1, that end stays in place; otherwise the
	 * survivor moves to the midpoint. Triangles on the edge get tag 2, with their two other
	 * neighbours linked to each other; larger elements drop the repeated vertex. With colapse set,
	 * the removed vertex gets tag 2 and marked items are removed at once.
	 */
	protected static int collapseEdge(PgElementSet geom, int elem, int locInd, boolean colapse) {
		if(geom==null)  return -1;
		int numel = geom.getNumElements();
		if(elem<0 || elem>=numel) return -1;
		if(geom.getNeighbours()==null)  return -1;

		PiVector neighElem = geom.getNeighbour(elem);
		int oppLoc = -1;
		int actFace = neighElem.m_data[locInd];
		if(actFace!=-1){
			oppLoc = geom.getOppVertexLocInd(elem, locInd); 
		}

		PiVector actTri = geom.getElement(elem);
		int actSize = actTri.getSize();
		int actFaceSiz;
		int l, m;
		int [] target = new int[2];
		target[0] = actTri.m_data[(locInd+1)%actSize];
		target[1] = actTri.m_data[(locInd+2)%actSize];
		PiVector tmp;
		int vsize, ver;
		// a marked vertex stays in place, otherwise both collapse to the midpoint
		if(((PgPointSet)geom).hasTagVertex(target[1], 1) && !((PgPointSet)geom).hasTagVertex(target[0], 1)){
			ver = target[0];
			target[0] = target[1];
			target[1] = ver;
		}
		else if(((PgPointSet)geom).hasTagVertex(target[1], 1) || !((PgPointSet)geom).hasTagVertex(target[0], 1)) {
			((PgPointSet)geom).getVertex(target[0]).add(((PgPointSet)geom).getVertex(target[1]));
			((PgPointSet)geom).getVertex(target[0]).multScalar(.5);
		}
		PgVertexStar vstar = new PgVertexStar();
		vstar.makeVertexStar(geom, target[1], elem);
		vsize = vstar.getSize();
		for(l=0; l<vsize; l++){
			tmp = geom.getElement(vstar.getElement().m_data[l]);
			actFaceSiz = tmp.getSize();
			for(m=0; m<actFaceSiz; m++){
				if(tmp.m_data[m]==target[1]){
					tmp.m_data[m]=target[0];
				}
			}
		}
		if(colapse){
			((PgPointSet)geom).setTagVertex(target[1], 2);
		}
		PiVector [] elem_tori = null;
		PiVector [] neigh_tori = null;
		int [] locInd_tori = null;
		int [] face_tori = null;
		if(actFace==-1){
			elem_tori = new PiVector[1];
			neigh_tori = new PiVector[1];
			locInd_tori = new int[1];
			face_tori = new int[1];
		}
		else {
			elem_tori = new PiVector[2];
			neigh_tori = new PiVector[2];
			locInd_tori = new int[2];
			face_tori = new int[2];
		}
		elem_tori[0] = geom.getElement(elem);
		neigh_tori[0] = geom.getNeighbour(elem);
		locInd_tori[0] = elem;
		face_tori[0] = locInd;
		if(actFace!=-1){
			elem_tori[1] = geom.getElement(actFace);
			neigh_tori[1] = geom.getNeighbour(actFace);
			locInd_tori[1] = actFace;
			face_tori[1] = oppLoc;
		}
		for(l=0; l<elem_tori.length; l++){
			actSize = elem_tori[l].getSize();
			if(actSize==3){
				// The triangle's two other edges become one, so the neighbours across them are set
				// to point at each other in place of the collapsed triangle.
				if(neigh_tori[l].m_data[(face_tori[l]+1)%3]!=-1)
					(geom.getNeighbour(neigh_tori[l].m_data[(face_tori[l]+1)%3])).m_data[geom.getOppVertexLocInd(locInd_tori[l], (face_tori[l]+1)%3)] = neigh_tori[l].m_data[(face_tori[l]+2)%3];
				if(neigh_tori[l].m_data[(face_tori[l]+2)%3]!=-1)
					(geom.getNeighbour(neigh_tori[l].m_data[(face_tori[l]+2)%3])).m_data[geom.getOppVertexLocInd(locInd_tori[l], (face_tori[l]+2)%3)] = neigh_tori[l].m_data[(face_tori[l]+1)%3];
				geom.setTagElement(locInd_tori[l], 2);
			}
			else {
				PiVector new_elem_tori = new PiVector(actSize-1);
				PiVector new_neigh_tori = new PiVector(actSize-1);
				int i1, i2;
				PdVector[] txEl=new PdVector[actSize-1];
				boolean hasElTx= geom.hasElementTextures();
				if(hasElTx){
					PdVector t4EdgeVe = ((geom.getElementTexture(locInd_tori[l]))[(face_tori[l]+2)%actSize]);
					t4EdgeVe.add((geom.getElementTexture(locInd_tori[l]))[(face_tori[l]+1)%actSize]);
					t4EdgeVe.multScalar(.5);
					(geom.getElementTexture(locInd_tori[l]))[(face_tori[l]+1)%actSize].copy(t4EdgeVe);
				}
				for(i1=0,i2=0; i1<actSize; i1++){
					// The position where the edge shrank to two equal consecutive vertices is
					// skipped, so the element loses one vertex and the neighbour entry across the
					// vanished edge.
					if((elem_tori[l].m_data[(i1+1)%actSize]==target[0])&&(elem_tori[l].m_data[(i1+2)%actSize])==target[0]){
						continue;
					} 
					new_elem_tori.m_data[(i2+1)%(actSize-1)] = elem_tori[l].m_data[(i1+1)%actSize];
					new_neigh_tori.m_data[i2] = neigh_tori[l].m_data[i1];
					if(hasElTx)
						txEl[(i2+1)%(actSize-1)] = (geom.getElementTexture(locInd_tori[l]))[(i1+1)%actSize];
					i2++;
				} 
				geom.setElement(locInd_tori[l], new_elem_tori);
				geom.setNeighbour(locInd_tori[l], new_neigh_tori);
				if(hasElTx)
					geom.setElementTexture(locInd_tori[l], txEl);
				if (geom.getDimOfElements() != -1) {
					geom.setDimOfElements(-1);
				}	
 			}
		}
		if(colapse){
			geom.removeMarkedElements();
			geom.removeMarkedVertices();
			if (geom.getDimOfElements() != 3)
				geom.assureDimOfElements();
 		}
		return target[0];
	}

	public static void computeElementNormal(PgElementSet geom, int elInd) {
		geom.setElementNormal(elInd, 
			computeElementNormal(geom.getElementVertices(elInd))
		);
	}
	
	/**
	 * Averages, over the corners, the unit normals formed from the two edges meeting at each
	 * corner, skipping corners whose cross product cannot be normalised, and normalises the sum.
	 * Returns null for null input or fewer than three points; the result is a 3-vector.
	 */
	public static PdVector computeElementNormal(PdVector [] el) {
		if (el==null)  return null;
		int size = el.length;
		if(size<3) return null;
		PdVector 	normalvec = new PdVector(3);
		normalvec.setConstant(0.0);
		PdVector tmvec = new PdVector(3);
		PdVector vec = new PdVector(3);
		PdVector vecuu = new PdVector(3);
		for (int i=0; i<size; i++) {
			tmvec.sub(el[i], el[(i+1)%size]);
			vec.sub(el[(i+2)%size], el[(i+1)%size]);
			vecuu.cross(vec, tmvec);
			if (vecuu.normalize())
				normalvec.add(vecuu);
		}
		normalvec.normalize();
		return normalvec;
	}

	/**
	 * Splits each polygon at its vertex farthest from the segment between its end points, as long
	 * as that distance exceeds toleranz times the segment length. The tail from that vertex is
	 * appended as a new polygon with the same colour, normal and size; the head is cut to end at
	 * that vertex and examined again. Polygons appended here lie beyond the original count and are
	 * not examined. Example: toleranz 0.1, end points 10 apart and a farthest vertex 1.5 away lead
	 * to a split.
	 */
	public static void splitCurvedPolygons(PgPolygonSet polygons, double toleranz){
		int numpoly = polygons.getNumPolygons();
		int numadded_copy = numpoly;
		int i, j, bigInd;
		double bigka_copy = 0, ka=0, t = 0, length_copy = 0;
		PdVector au = new PdVector(((PgGeometry)polygons).getDimOfVertices());
		PdVector proj = new PdVector(((PgGeometry)polygons).getDimOfVertices());
		PdVector vu0;
		int vecveSi;
		PdVector Pt1, Pt2;
		PiVector actVec;
		i=0;
		while(i<numpoly){
			actVec = polygons.getPolygon(i);
			vecveSi = actVec.getSize();
			bigka_copy = 0;
			Pt1 = ((PgPointSet)polygons).getVertex(actVec.m_data[0]);
			Pt2 = ((PgPointSet)polygons).getVertex(actVec.m_data[vecveSi-1]);
			vu0 = PdVector.subNew(Pt2, Pt1);
			length_copy = vu0.length();
			vu0.normalize();
			bigInd = 0;
			// find the vertex farthest from the chord between the end points
			for(j=1; j<vecveSi-1; j++){
				au.sub(((PgPointSet)polygons).getVertex(actVec.m_data[j]), Pt1);
				proj.copy(vu0);
				t = PdVector.dot(vu0, au);
				// Vertices projecting before the start or past the end of the segment are measured
				// to the nearer end point; the others are measured perpendicular to the chord.
				if(t<0){
					ka = PdVector.dist(Pt1, ((PgPointSet)polygons).getVertex(actVec.m_data[j]));
				} 
				else if(t>length_copy){
					ka = PdVector.dist(Pt2, ((PgPointSet)polygons).getVertex(actVec.m_data[j]));
				} 
				else {
					proj.multScalar(-t);
					au.add(proj);
					ka = au.length();
				}
				if(ka>bigka_copy){
					bigka_copy = ka;
					bigInd = j;
 				}
			}
			if(bigka_copy>toleranz*length_copy){
				PiVector newVec = new PiVector(vecveSi-bigInd);
				for(int k=0; k<vecveSi-bigInd; k++){
					newVec.m_data[k] = actVec.m_data[k+bigInd];
				}	
				polygons.addPolygon(newVec);
				if(polygons.hasPolygonColors())
					polygons.setPolygonColor(numadded_copy, polygons.getPolygonColor(i));
				if(polygons.hasPolygonNormals())
					polygons.setPolygonNormal(numadded_copy, (PdVector)polygons.getPolygonNormal(i).clone());
				if(polygons.hasPolygonSizes()) {
					polygons.setPolygonSize(numadded_copy, polygons.getPolygonSize(i));
				}
				actVec.setSize(bigInd+1);
				numadded_copy++;
			}
			else i++;
		}
	}

	/**
	 * Needs a valid neighbour table and otherwise only warns. Each element with tag 1 flips its
	 * edge with its first neighbour that has tag 1, and both lose the tag. A flip is skipped when
	 * either edge end has a closed star of fewer than four elements, or when the element's vertex
	 * opposite the edge equals getOppVertexInd for that edge.
	 */
	public static void flipEdgesBetweenSelectedElements(PgElementSet geom) {
		if (!geom.checkNeighbour(false)) {
			PsDebug.warning("Correct neighbourhood is missing");
			return;
		} else {
			PiVector [] neigh = geom.getNeighbours();
			int numel = geom.getNumElements();
			PgVertexStar vstar = new PgVertexStar();
			for (int i=0; i<numel; i++) {
				if (geom.hasTagElement(i, 1)) {
					PiVector neighElem = neigh[i];
					int numNeigh = neighElem.getSize();
					for(int j=0; j<numNeigh; j++){
						int neigIndex = neighElem.m_data[j];
						if(neigIndex<0) continue;
						if (geom.hasTagElement(neigIndex, 1)) {
							PiVector fliparms = geom.getElement(i);
							int actSize = fliparms.getSize();
							vstar.makeVertexStar(geom, fliparms.m_data[(j+1)%actSize], i);
							if (vstar.isClosed() && vstar.getSize() < 4) continue;
							vstar.makeVertexStar(geom, fliparms.m_data[(j+2)%actSize], i);
							if (vstar.isClosed() && vstar.getSize() < 4) continue;
							if (fliparms.m_data[j] == geom.getOppVertexInd(i, j)) {
								continue;
							} 
							PwCleanMesh.flipEdge(geom, i, j);
							geom.clearTagElement(i, 1);
							geom.clearTagElement(neigIndex, 1);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces the edge shared by a triangle and its neighbour with the edge between the two
	 * opposite vertices, updating both elements and the neighbour links around them. Example:
	 * [p,a,b] and a neighbour [q,b,a] that runs the edge the other way become [p,q,b] and [q,p,a].
	 * Nothing happens without neighbours or across a boundary edge. Element normals are recomputed
	 * if present.
	 */
	public static void flipEdge(PgElementSet geom, int elementInd, int neighbourIndex) {
		PiVector neigh = geom.getNeighbour(elementInd);
		if(neigh == null)  return;
		int  actElInd = neigh.m_data[neighbourIndex];
		if(actElInd == -1)  return;
		PiVector actFace = geom.getElement(elementInd);
		int actSize = actFace.getSize();

		PiVector splitFace = geom.getElement(actElInd);
		int splitSiz = splitFace.getSize();
		
		int actOppIndex = geom.getOppVertexLocInd(elementInd, neighbourIndex);
		// true if the neighbour traverses the common edge in opposite direction
		boolean reversed = true;
		if(splitFace.m_data[(actOppIndex+1)%splitSiz] == actFace.m_data[(neighbourIndex+1)%actSize])
			reversed = false;

		int prevLoc = (neighbourIndex+actSize-1)%actSize;
		int prevNeigh = neigh.m_data[prevLoc];
		// The element across this triangle's edge before the flipped one now borders the neighbour
		// instead; the same is done below for the element across the neighbour's matching edge.
		if(prevNeigh!=-1)
			geom.getNeighbour(prevNeigh).setEntry(geom.getOppVertexLocInd(elementInd, prevLoc), actElInd);
		PiVector splitNeigh = geom.getNeighbour(actElInd);
		splitNeigh.m_data[actOppIndex] = neigh.m_data[prevLoc];
		neigh.m_data[prevLoc] = actElInd;

		int loc, actInd;
		if(reversed){
			loc = (actOppIndex+splitSiz-1)%splitSiz;
			actFace.m_data[(neighbourIndex+1)%actSize] = splitFace.m_data[actOppIndex];
			actInd = splitNeigh.m_data[loc];
			if(actInd!=-1)
				geom.getNeighbour(actInd).setEntry(geom.getOppVertexLocInd(actElInd, loc), elementInd);
			neigh.m_data[neighbourIndex] = splitNeigh.m_data[loc];
			splitNeigh.m_data[loc] = elementInd;
			splitFace.m_data[(actOppIndex+1)%splitSiz] = actFace.m_data[neighbourIndex];
		} else {
			loc = (actOppIndex+1)%splitSiz;
			actFace.m_data[(neighbourIndex+1)%actSize] = splitFace.m_data[(actOppIndex+3)%splitSiz];
			actInd = splitNeigh.m_data[loc];
			if(actInd!=-1)
				geom.getNeighbour(actInd).setEntry(geom.getOppVertexLocInd(actElInd, loc), elementInd);
			neigh.m_data[neighbourIndex] = splitNeigh.m_data[loc];
			splitNeigh.m_data[loc] = elementInd;
			splitFace.m_data[(actOppIndex+2)%splitSiz] = actFace.m_data[neighbourIndex];
		} 
		if (geom.hasElementNormals()) {
			computeElementNormal(geom, elementInd);
			computeElementNormal(geom, actElInd);
		}	
	}

	/**
	 * Needs a valid neighbour table and otherwise only warns. Each element with tag 1 absorbs its
	 * first neighbour with tag 1, skipping pairs where an edge end has a closed star of fewer than
	 * three elements. Absorbed elements get tag 2 and are removed at the end.
	 */
	public static void mergeSelectedElements(PgElementSet geom) {
		if (!geom.checkNeighbour(false)) {
			PsDebug.warning("Correct neighbourhood is missing");
			return;
		} else {
			PiVector [] neigh = geom.getNeighbours();
			int numel = geom.getNumElements();
			PgVertexStar vstar = new PgVertexStar();
			for (int i=0; i<numel; i++) {
				if (geom.hasTagElement(i, 1)) {
					PiVector neighElem = neigh[i];
					int numNeigh = neighElem.getSize();
					for(int j=0; j<numNeigh; j++){
						int neigIndex = neighElem.m_data[j];
						if(neigIndex<0) continue;
						if (geom.hasTagElement(neigIndex, 1)) {
							PiVector mergeparams = geom.getElement(i);
							int actSize = mergeparams.getSize();
							vstar.makeVertexStar(geom, mergeparams.m_data[(j+1)%actSize], i);
							if (vstar.isClosed() && vstar.getSize() < 3)
								continue;
							vstar.makeVertexStar(geom, mergeparams.m_data[(j+2)%actSize], i);
							if (vstar.isClosed() && vstar.getSize() < 3)
								continue;
							joinElements(geom, i, j);
							geom.clearTagElement(i, 1);
							geom.clearTagElement(neigIndex, 1);
							break;
						}
					}
				}
			}
		}
		geom.removeMarkedElements();
		geom.assureDimOfElements();
	}

	/**
	 * Merges the neighbour across entry neighbourInd into element actElInd, giving a polygon of
	 * actSize+splitSiz-2 vertices. The neighbour gets tag 2 for later removal, and the elements
	 * around it are relinked to actElInd. Example: [a,b,c] and its neighbour [c,b,d] across edge
	 * b,c give [c,a,b,d].
	 */
	public static void joinElements(PgElementSet geom, int actElInd, int neighbourInd) {
		PiVector actNeigh = geom.getNeighbour(actElInd);
		if(actNeigh == null)  return;
		int other = actNeigh.m_data[neighbourInd];
		if(other<0)  return;

		PiVector actFaceSim = geom.getElement(actElInd);
		int actSize = actFaceSim.getSize();
		int actOppIndex = geom.getOppVertexLocInd(actElInd, neighbourInd);
		// 1 if the neighbour traverses the common edge in opposite direction
		int sign = 1;
		PiVector splitFaceSim = geom.getElement(other);
		int splitSiz = splitFaceSim.getSize();
		// When the neighbour runs the shared edge the same way, its vertices are read backwards so
		// the merged cycle stays consistent.
		if(actFaceSim.m_data[(neighbourInd+1)%actSize] == splitFaceSim.m_data[(actOppIndex+1)%splitSiz])
			sign = 0;

		int newSize = actSize+splitSiz-2;
		PiVector newFaceInd = new PiVector(newSize);
		PiVector newFaceNeigh = new PiVector(newSize);
		
		for(int j=0; j<actSize-1; j++){
			newFaceInd.m_data[j] = actFaceSim.m_data[(neighbourInd+2+j)%actSize];
			newFaceNeigh.m_data[(j+newSize-1)%newSize] = actNeigh.m_data[(neighbourInd+1+j)%actSize]; 
		}
		PiVector otherNeigh = geom.getNeighbour(other);
		int locInd, splitNeigh;
		if(sign!=0){
			for(int s=0; s<splitSiz-1; s++){
				newFaceInd.m_data[actSize-1+s] = splitFaceSim.m_data[(actOppIndex+2+s)%splitSiz];
				locInd = (actOppIndex+1+s)%splitSiz;
				splitNeigh = otherNeigh.m_data[locInd]; 
				newFaceNeigh.m_data[(actSize-1+s+newSize-1)%newSize] = splitNeigh; 
				if(splitNeigh>-1)
					geom.getNeighbour(splitNeigh).setEntry(geom.getOppVertexLocInd(other, locInd), actElInd);
			}
		} else {
			for(int s=0; s<splitSiz-1; s++){
				newFaceInd.m_data[actSize-1+s] = splitFaceSim.m_data[(actOppIndex+1-s+splitSiz)%splitSiz];
				locInd = (actOppIndex-1-s+splitSiz)%splitSiz;
				splitNeigh = otherNeigh.m_data[locInd]; 
				newFaceNeigh.m_data[(actSize-1+s+newSize-1)%newSize] = splitNeigh; 
				if(splitNeigh>-1)
					geom.getNeighbour(splitNeigh).setEntry(geom.getOppVertexLocInd(other, locInd), actElInd);
			}
		}
		geom.setElement(actElInd, newFaceInd);
		geom.setNeighbour(actElInd, newFaceNeigh);
		geom.setTagElement(other, 2);
	}

	/**
	 * Each element with tag 1 is inverted independently and loses its tag; vertex normals are
	 * rebuilt once afterwards.
	 */
	public static void flipOrientationSelectedElements(PgElementSet geomSet) {
		int numel = geomSet.getNumElements();
		for (int i=0; i<numel; i++) {
			if (geomSet.hasTagElement(i, 1)) {
				flipOrientationOfElement(geomSet, i);
				geomSet.clearTagElement(i, 1);
			}
		}
		if (((PgPointSet)geomSet).hasVertexNormals())
			geomSet.makeVertexNormals();
	}

	/**
	 * Reverses one element's vertex order and remaps its neighbour and edge entries so each still
	 * lies across the same edge. Edge-star local indices are mapped as in makeOrientation, the
	 * element normal is negated and the element texture is reversed. Element indices do not
	 * change, so other elements' neighbour entries stay valid. The element must have a neighbour
	 * vector.
	 */
	public static void flipOrientationOfElement(PgElementSet geom, int elementInd) {
		PiVector actTri = geom.getElement(elementInd);
		actTri.invert();
		PiVector tNei = geom.getNeighbour(elementInd);
		tNei.invert();
		tNei.shift(-3);
		int actSiz = actTri.getSize();
		if(geom.isEnabledEdges()){
			PiVector oEledge = geom.getElementEdges()[elementInd];
			PgEdgeStar [] estar = geom.getEdgeStars();
			oEledge.invert();
			oEledge.shift(-3);
			int edgeInd, pos;
			for(int e=0; e<actSiz; e++){
				edgeInd = oEledge.m_data[e];
				PgEdgeStar edi = estar[edgeInd];
				for (pos=0; pos<edi.getValence(); pos++) {
					if(edi.getElementInd(pos) == elementInd)  break;
				}
				int offset = 2*actSiz-1;
				int actLocalInd = edi.getNeighbourLocInd()[pos];
				int nextLocalInd = (offset-actLocalInd-3)%actSiz;
				edi.getNeighbourLocInd()[pos] = nextLocalInd; 
			}
		}	
		if (geom.hasElementNormals()) 
			geom.getElementNormal(elementInd).multScalar(-1.0);
		if (geom.hasElementTextures()) {
			P_Vector.invert(geom.getElementTexture(elementInd), actSiz);
		}	
	}

	/**
	 * Rotates the star of each vertex with tag 1 once, reached through the first element where it
	 * occurs; the tag is cleared so later elements do not rotate it again.
	 */
	public static void rotateStarsSelectedVertices(PgElementSet geom) {
		int numel = geom.getNumElements();
		int size, index;
		PiVector actEl;
		for(int e=0; e<numel; e++){
			actEl = geom.getElement(e);
			size = actEl.getSize();
			for(int ii=0; ii<size; ii++){
				index = actEl.m_data[ii];
				if (((PgPointSet)geom).hasTagVertex(index, 1)) {
					rotateStar(geom, index, e);
					((PgPointSet)geom).clearTagVertex(index, 1);
					break;
				}
			}
		}
	}

	/**
	 * Turns the star of an interior vertex by one step. The outer vertices of every star element
	 * are replaced by the next vertices along the star's outer ring, and neighbour entries rotate
	 * the same way; for a fan of triangles, [v,r0,r1] becomes [v,r1,r2]. Boundary vertices only
	 * warn. If an outer vertex's closed star has fewer than three elements, the method warns and
	 * returns. This check runs while collecting, before any element is written, so the mesh stays
	 * unchanged.
	 */
	public static void rotateStar(PgElementSet geom, int vertInd, int actEleInd) {
		int d, m;
		PgVertexStar vstar = new PgVertexStar();
		vstar.makeVertexStar(geom, vertInd, actEleInd);
		if(!vstar.isClosed()){
			PsDebug.warning("Rotate star is only defined for interior vertices.");
			return;
		}
		int s = vstar.getSize();
		PiVector element = vstar.getElement();
		PiVector vertSEl = vstar.getVertexLocInd();
		// number of outer vertices of the star (with multiplicity)
		int oSize=0;
		// Each element contributes all its vertices except the centre and one ring vertex it
		// shares with the next element, so the ring has oSize entries counted with repetition.
		for(int i=0; i<s; i++){
			oSize += geom.getElement(element.m_data[i]).getSize()-2;
		}	
		PiVector actVer = new PiVector(oSize);
		PiVector actNei = new PiVector(oSize);
		PiVector resizeNei = new PiVector(oSize);
		PiVector oVertInd = new PiVector(oSize);
		PiVector [] par_ver = new PiVector[s];
		PiVector [] par_nei = new PiVector[s];
		int d0=0;
		PgVertexStar tmVertStar = new PgVertexStar();
		for(d=0; d<s; d++){
			PiVector tmEl = geom.getElement(element.m_data[d]);
			int dim = tmEl.getSize();
			par_ver[d]= new PiVector(dim);
			par_nei[d]= new PiVector(dim);
			if(d!=0 && tmEl.m_data[(vertSEl.m_data[d]+1)%dim]!=oVertInd.m_data[d0]){
				tmVertStar.makeVertexStar(geom, tmEl.m_data[(vertSEl.m_data[d]+dim-1)%dim], element.m_data[d]);
				if(tmVertStar.isClosed() && tmVertStar.getSize()<3){
					PsDebug.warning("Rotating star would generate a self-neighbouring element.");
					return;
				}
				for(m=0; m<dim-1; m++){
					oVertInd.m_data[d0%oSize] = tmEl.m_data[(vertSEl.m_data[d]+dim-1-m)%dim];
					par_ver[d].m_data[(vertSEl.m_data[d]+dim-1-m)%dim] = d0%oSize;
					if(m==dim-2)  break;
					actVer.m_data[d0] = element.m_data[d];
					par_nei[d].m_data[(vertSEl.m_data[d]+dim-3-m)%dim] = d0;
					actNei.m_data[d0] = (geom.getNeighbour(element.m_data[d])).m_data[(vertSEl.m_data[d]+dim-3-m)%dim];
					if(actNei.m_data[d0]<0)
						resizeNei.m_data[d0] = -1;
					else
						resizeNei.m_data[d0] = geom.getOppVertexLocInd(element.m_data[d], (vertSEl.m_data[d]+dim-3-m)%dim);
					d0++;
				}
			}
			else {
				tmVertStar.makeVertexStar(geom, tmEl.m_data[(vertSEl.m_data[d]+1)%dim], element.m_data[d]);
				if(tmVertStar.isClosed() && tmVertStar.getSize()<3){
					PsDebug.warning("Rotating star would generate a self-neighbouring element.");
					return;
				}
				for(m=0; m<dim-1; m++){
					oVertInd.m_data[d0%oSize] = tmEl.m_data[(vertSEl.m_data[d]+1+m)%dim];
					par_ver[d].m_data[(vertSEl.m_data[d]+1+m)%dim] = d0%oSize;
					if(m==dim-2)  break;
					actVer.m_data[d0] = element.m_data[d];
					par_nei[d].m_data[(vertSEl.m_data[d]+m)%dim] = d0;
					actNei.m_data[d0] = (geom.getNeighbour(element.m_data[d])).m_data[(vertSEl.m_data[d]+m)%dim];
					if(actNei.m_data[d0]<0)
						resizeNei.m_data[d0] = -1;
					else
						resizeNei.m_data[d0] = geom.getOppVertexLocInd(element.m_data[d], (vertSEl.m_data[d]+m)%dim);
					d0++;
				}
			}
		}
		// Second pass: every outer slot takes the ring entry one step further along, wrapping at
		// oSize.
		for(d=0; d<s; d++){
			PiVector tmEl = geom.getElement(element.m_data[d]);
			PiVector tmNei = geom.getNeighbour(element.m_data[d]);
			int dim = tmEl.getSize();
			for(m=0; m<dim-1; m++){
				tmEl.m_data[(vertSEl.m_data[d]+1+m)%dim] = oVertInd.m_data[(par_ver[d].m_data[(vertSEl.m_data[d]+1+m)%dim]+1)%oSize];
				if(m==dim-2) break;
				tmNei.m_data[(vertSEl.m_data[d]+m)%dim] = actNei.m_data[(par_nei[d].m_data[(vertSEl.m_data[d]+m)%dim]+1)%oSize];
			}
		}
		// Elements outside the star are given their new inner neighbour, the star element one step
		// back on the ring.
		for(int i=0; i<oSize; i++)
			if(actNei.m_data[i]>=0)
				geom.getNeighbour(actNei.m_data[i]).m_data[resizeNei.m_data[i]] = actVer.m_data[(i+oSize-1)%oSize];
	}

	/**
	 * For each element without tag 2, the first vertex that has tag 1 and not yet tag 2 is removed
	 * and its hole filled. removeVertexAndFill gives that vertex and the dropped triangles tag 2,
	 * which prevents repeats, and all marked items are removed at the end.
	 */
	public static void removeSelectedVerticesAndFill(PgElementSet geom) {
		int numel = geom.getNumElements();
		PiVector actel;
		int siz, n, orig;
		for(int e=0; e<numel; e++){
			if(geom.hasTagElement(e, 2)) continue;
			actel = geom.getElement(e);
			siz = actel.getSize();
			for(n=0; n<siz; n++){
				orig = actel.m_data[n];
				if (((PgPointSet)geom).hasTagVertex(orig, 2))
					continue;
				if (((PgPointSet)geom).hasTagVertex(orig, 1)){
					removeVertexAndFill(geom, orig, e);
					break;
				}
			}
		}
		geom.removeMarkedElements();
		geom.removeMarkedVertices();
		geom.assureDimOfElements();
	}
	
	/**
	 * Removes vertex orig from its star around elem and fills the gap with the star's link
	 * polygon, appended as a new element. Triangles in the star get tag 2, and their outer
	 * neighbour is linked to the new element. Larger elements drop the vertex and point to the new
	 * element across the new edge. The vertex gets tag 2; the caller must remove tagged elements
	 * and vertices.
	 */
	public static void removeVertexAndFill(PgElementSet geom, int orig, int elem) {
		int index, m;
		PgVertexStar vstar = new PgVertexStar();
		vstar.makeVertexStar(geom, orig, elem);
		int s = vstar.getSize();
		int numPoly = geom.getNumElements();
		PiVector link = vstar.getLink();
		int ls = link.getSize();
		PiVector actneigh = new PiVector(ls);
		// An open star's link leaves a boundary edge at the open side, which stays without a
		// neighbour.
		if(!vstar.isClosed())
			actneigh.m_data[ls-2] = -1;
		PiVector tme, tmn;
		PiVector fullel, nelel;
		int size, removedInd;
		for(int i=0; i<s; i++){
			elem = vstar.getElement().m_data[i];
			index = vstar.getVertexLocInd().m_data[i];
			tme = geom.getElement(elem);
			size = tme.getSize();
			if(size<=3){
				removedInd = (geom.getNeighbour(elem)).m_data[index];
				actneigh.m_data[(i+ls-1)%ls] = removedInd;
				if(removedInd!=-1)
					(geom.getNeighbour(removedInd)).m_data[geom.getOppVertexLocInd(elem, index)] = numPoly;
				geom.setTagElement(elem, 2);
			}
			else {
				geom.setDimOfElements(-1);
				actneigh.m_data[(i+ls-1)%ls] = elem;
				tmn = geom.getNeighbour(elem);
				// Example: quad [v,a,b,c] with neighbours [n0,n1,n2,n3] and v at position 0
				// becomes [a,b,c] with [n1, new, n0]. Edge b,c keeps n1, c,a is the new edge to
				// the fill, and a,b keeps n0.
				fullel = new PiVector(size-1);
				nelel =  new PiVector(size-1);
				for(m=0; m<size-1; m++){
					fullel.m_data[m] = tme.m_data[(index+1+m)%size];
					nelel.m_data[(m+size-2)%(size-1)] = tmn.m_data[(index+m)%size]; 
				}
				nelel.m_data[size-3] = numPoly;
				geom.setElement(elem, fullel);
				geom.setNeighbour(elem, nelel);
			}
		}
		((PgPointSet)geom).setTagVertex(orig, 2);
		geom.addElement(link);
		geom.setNeighbour(numPoly, actneigh);
		geom.assureDimOfElements();
	}

	/**
	 * Merges all vertices with tag 1 into the lowest-indexed one, which moves to their average
	 * position and loses its tag. The others get tag 2, are replaced in every element and removed.
	 * Fewer than two tagged vertices change nothing. Example: tagged vertices 3 at (0,0,0) and 8
	 * at (2,0,0) leave vertex 3 at (1,0,0).
	 */
	public static void identifyMarkedVertices(PgElementSet geom) {
		PiVector vi;
		int size;
		int numver = ((PgPointSet)geom).getNumVertices();
		int siz=0;
		for(int i=0; i<numver; i++)
			if(((PgPointSet)geom).hasTagVertex(i, 1))
				siz++;
		if(siz<2) return;
		int indi[] = new int[siz];
		int numIndi = 0;
		for(int j=0; j<numver; j++){
			if(((PgPointSet)geom).hasTagVertex(j, 1)){
				indi[numIndi] = j;
				numIndi ++;
				if (numIndi == 1) {
					((PgPointSet)geom).clearTagVertex(j, 1);
				} else {
					((PgPointSet)geom).getVertex(indi[0]).add(((PgPointSet)geom).getVertex(j));
					((PgPointSet)geom).setTagVertex(j, 2);
				}
			}
		}
		((PgPointSet)geom).getVertex(indi[0]).multScalar(1.0/numIndi);
		
		int numel = geom.getNumElements();
		for(int e=0; e<numel; e++){
			vi = geom.getElement(e);
			size = vi.getSize();
			for(int k=0; k<size; k++){
				for (int l=1; l<numIndi; l++) {
					if(vi.m_data[k] == indi[l]){
						vi.m_data[k] = indi[0];
					}
				}
			}
		}
		geom.removeMarkedVertices();
	}

	/**
	 * Gives each element a random cyclic shift and possibly a reversal of its vertex order,
	 * drawing a value from 0 to 2*size-1. A value of 0 leaves the element as it is, values below
	 * size rotate it, and larger values reverse it with an offset. The neighbour vector is rotated
	 * alongside, and on reversal offset by size-3 more, so entry j stays across the edge after
	 * vertex j. Element and vertex normals are rebuilt afterwards.
	 */
	public static void scrambleElements(PgElementSet geom) {
		PiVector resizeFaces = new PiVector();
		Random ro = new Random();
		PiVector actel, actnb;
		int numel = geom.getNumElements();
		int size, jneu, t;
		for(int e=0; e<numel; e++){
			actel = geom.getElement(e);
			actnb = geom.getNeighbour(e);
			size = actel.getSize();
			jneu = Math.abs(ro.nextInt())%(size*2);
			if(jneu !=	0){
				if(jneu < size){
					resizeFaces.setSize(size);
					resizeFaces.copy(actel);
					for(t=0; t<size; t++){
						actel.m_data[t] = resizeFaces.m_data[(t+jneu)%size];
					}
					resizeFaces.copy(actnb);
					for(t=0; t<size; t++){
						actnb.m_data[t] = resizeFaces.m_data[(t+jneu)%size];
					}
				}
				else {
					jneu = jneu - size;
					resizeFaces.setSize(size);
					resizeFaces.copy(actel);
					for(t=0; t<size; t++){
						actel.m_data[size-1-t] = resizeFaces.m_data[(t+jneu)%size];
					}
					resizeFaces.copy(actnb);
					for(t=0; t<size; t++){
						// Example: triangle [x,y,z] with neighbours [n0,n1,n2] and no offset
						// becomes [z,y,x] with [n2,n1,n0].
						actnb.m_data[size-1-t] = resizeFaces.m_data[(t+jneu+size-3)%size];
					}
				}
			}
		}
		geom.makeElementNormals();
		geom.makeVertexNormals();
	}

	/**
	 * Works on triangle meshes only and otherwise warns. For each triangle without tag 2, an angle
	 * above π minus minAngle triggers flipEdge with that angle's index as the neighbour index.
	 * Failing that, an angle below minAngle triggers collapseEdge without immediate removal.
	 * Angles are compared with Math.PI, so minAngle is in radians; minAngle 0.1 flips above about
	 * 3.04. With neighb false, tagged elements and unused vertices stay in the mesh.
	 */
	public static void removeSmallAngles(PgElementSet geom, double minAngle, boolean neighb) {
		if(geom.getDimOfElements() != 3){
			PsDebug.warning("Geometry not triangulated.");
			return;
		}
		
		int numel = geom.getNumElements();
		PiVector actel;
		double [] tmA;
		PdVector [] tmVe = ((PgPointSet)geom).getVertices();
		for(int e=0; e<numel; e++){
			if (geom.hasTagElement(e, 2)) 
				continue;
			actel = geom.getElement(e);
			tmA = new double[3];
			PdVector.angle(tmA, 
				new PdVector[]{ tmVe[actel.m_data[0]],
								tmVe[actel.m_data[1]],
								tmVe[actel.m_data[2]]
							 }
			);	
			// an obtuse angle is removed by flipping, otherwise a small angle by collapsing
			boolean flipped = false;
			for(int i=0; i<3; i++){
				if(tmA[i]>Math.PI-minAngle){
					flipEdge(geom, e, i);
					flipped = true;
					break;
				}
			}
			if(flipped)
				continue;
			for(int i=0; i<3; i++){
				if(tmA[i]<minAngle){
					collapseEdge(geom, e, i, false);
					break;
				}
			}
		}
		if(!neighb){
			return;
		}
		geom.removeMarkedElements();
		geom.removeUnusedVertices();
	}

	/**
	 * Replaces the polygon's vertices by num points spaced equally by arc length. A closed polygon
	 * uses spacing length/num and wraps back to vertex 0. An open one uses length/(num-1) and
	 * keeps its original last vertex as the final point. Fewer than two vertices only warn.
	 */
	public static void resamplePolygon(PgPolygon poly, int num){
		int oldNum = ((PgPointSet)poly).getNumVertices();
		if(oldNum<2) {
			PsDebug.warning("Polygon is too short for resampling.");
			return;
		}
		boolean closed = poly.isClosed();
		double length = poly.getLength();
		PdVector [] nvert = new PdVector[num];
		double summed = 0.;
		int numFree = num;
		double delLength;
		if(closed){
			delLength = length/num;
		}
		else {
			delLength = length/(num-1);
			nvert[num-1] = PdVector.copyNew(((PgPointSet)poly).getVertex(oldNum-1));
			numFree--;
		}
		int indact=0;
		nvert[0] = PdVector.copyNew(((PgPointSet)poly).getVertex(0));
		int s = 1;
		double actLength = PdVector.dist(((PgPointSet)poly).getVertex(1), ((PgPointSet)poly).getVertex(0));
		while(s<numFree){
			// The walk moves to the next segment while the target distance s*delLength lies beyond
			// the current segment's end, adding the covered length to summed.
			if(s*delLength>summed+actLength){
				summed += actLength;
				indact++;
				actLength = PdVector.dist(((PgPointSet)poly).getVertex((indact+1)%oldNum), ((PgPointSet)poly).getVertex(indact));
				continue;
			}
			// Interpolates linearly within the segment, weighting by the remaining and covered
			// fractions. Example: an open path with two segments of length 1 and num 3 has spacing
			// 1; s=1 lies at the end of the first segment, gets weights 0 and 1, and so lands on
			// vertex 1.
			nvert[s] = PdVector.blendNew((summed + actLength - s * delLength)/actLength, ((PgPointSet)poly).getVertex(indact), (s * delLength - summed)/actLength, ((PgPointSet)poly).getVertex((indact+1)%oldNum));
			s++;
		}
		poly.setNumVertices(num);
		((PgPointSet)poly).setVertices(nvert);
	}
}
