/*
 * Builds a 3D graph from a 2D grid domain and a function. Each domain vertex is fed to the
 * function, and the result is scaled and shifted. The domain coordinates plus that height become
 * this element set's vertices. The domain, the image surface, the function and the two sliders all
 * report changes through update, which funnels them into a self-update. The self-update recomputes
 * vertices, syncs visibility and colors, and refreshes a ring of wall quads joining each domain
 * boundary point at height zero to the graph above it. setSurfaces must succeed before the vertex
 * arrays are used, since it fixes how coordinates are split between domain and surface.
 */
package jvx.surface;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PvDisplayIf;
import jv.vecmath.PdVector;

/** 
 * Graph of a function over a planar domain, with optional walls.
 */

public class PgGraph extends PgElementSet {
	
    /**
     * Count of leading vertex coordinates taken from the domain; m_dimOfSurface counts the
     * trailing ones. Both are set in setSurfaces, where their sum must equal the embedding
     * dimension (2 + 1 = 3 by default).
     */
    protected int				m_dimOfDomain;
    protected int				m_dimOfSurface;

    protected PgDomain			m_domain;
    /**
     * Wall geometry. The first half of its vertices lies on the domain boundary at height zero,
     * the second half on the graph above, and each quad joins neighbours in both halves.
     */
    protected PgElementSet		m_walls;
    protected PgElementSet		m_surface;
    protected PuFunction		m_function;

    protected boolean			m_bShowDomain;
    protected boolean			m_bShowWalls;
    /**
     * When true, the self-update copies this graph's vertex and element colors onto the domain.
     */
    protected boolean			m_bSynchronize;
    protected PuDouble			m_scalingFactor;
    protected PuDouble			m_offset;

    /**
     * Set while this object itself calls update on the domain or the walls. A notification echoed
     * back to this listener then returns at once instead of recursing.
     */
    protected boolean			m_bIsUpdateSender = false;
    
    /**
     *  Standard constructor.
     */
    public PgGraph(int dim) {
		this();
    }
    
    /**
     *  Standard constructor.
     */
    public PgGraph() {
		super(3);
		
		// Initialize default values.
		m_bShowDomain = true;
		m_bShowWalls = true;
		m_bSynchronize = false;
		m_walls = new PgElementSet(3); 
		m_walls.setName("Wall of Graph");
		// Visibility starts opposite to the flag, so the first update(this) sees a mismatch and
		// adds the walls to every display.
		m_walls.setVisible(!m_bShowWalls);
		m_walls.setDimOfElements(4);
		m_walls.setGlobalElementColor(new Color(255, 255, 180));
		m_walls.showElements(false);

		setTag(10);
		
        // Instantiate UI components.
		m_scalingFactor = new PuDouble(PsConfig.getMessage(54225), this);
		m_offset = new PuDouble(PsConfig.getMessage(54009), this);

        // At this point m_domain and m_surface are still null. init's setSurfaces(null, null)
        // therefore changes nothing and its compute returns early, so only the slider setup takes
        // effect here.
        if( this.getClass() == PgGraph.class) {
			init();
		}
		
		PgDomain domain = new PgDomain(2);
		// Same inverted start as the walls, so the first self-update adds the domain to the
		// displays.
		domain.setVisible(!m_bShowDomain);
		domain.setName("Domain of Graph");
		domain.setDimOfElements(4);
		domain.setGlobalElementColor(new Color(192, 140, 0));
		PgDomainDescr descr = domain.getDescr();
		descr.setMaxSize(-10,-10, 10, 10);
		descr.setSize(-3,-3, 3, 3);
		descr.setDiscrBounds(2,2, 50, 50);
		descr.setDiscr(15,15);
		domain.compute();
		m_domain = domain;

		// One coordinate per surface vertex, so 2 domain coordinates plus 1 height match the
		// dimension 3 checked by setSurfaces. The vertex count is set first because setSurfaces
		// rejects sets of unequal size.
		PgElementSet surface = new PgElementSet(1);
		surface.setName("Graph");
		surface.setNumVertices(m_domain.getNumVertices());
		surface.copyElementSet(domain);
		// Also sizes this set and the walls, and copies the domain connectivity.
		setSurfaces(m_domain, surface);

		// Two variables and one output, matching the domain and surface dimensions; setFunction
		// enforces the output count.
		m_function = new PuFunction(2, 1);
		m_function.setParent(this);
		m_function.setName("Graph");
		m_function.setVariables(new String[]{"u", "v"});
		m_function.setExpression("2.+sin(u)*cos(v)");
		m_function.init();
		// Evaluates the default expression; at (u, v) = (0, 0) the height is 2 + sin(0)*cos(0) =
		// 2.
		compute();
    }
    
    /**
     *  Initialize sliders, function and surfaces.
     */
    public void init() {
		super.init();
		
		m_scalingFactor.setDefBounds(0., 5., 0.1, 1.);
		m_scalingFactor.setDefValue(1.);
		m_scalingFactor.init();
		m_offset.setDefBounds(-5., 5., 0.1, 1.);
		m_offset.setDefValue(0.);
		m_offset.init();
		if (m_function != null) { 
			m_function.init();
		}
		// Re-registers as listener of the current domain and surface and rebuilds sizes and
		// connectivity before recomputing.
		setSurfaces(m_domain, m_surface);
		compute();
    }
    
    /**
     *  Clone this object.
     * @return cloned object.
     */
    public Object clone() {
		PgGraph p = (PgGraph)super.clone();
		if (p==null) {
			return null;
		}
		if (m_domain != null) { 
			// The cloned domain may still list the original graph as a listener. The listener is
			// swapped so domain events reach the clone.
			p.m_domain = (PgDomain)m_domain.clone();
			if (p.m_domain.hasUpdateListener(this)) {
				p.m_domain.removeUpdateListener(this);
				p.m_domain.addUpdateListener(p);
			}
		}
		if (m_walls != null) { 
			p.m_walls = (PgElementSet)m_walls.clone();
		}
		if (m_surface != null) { 
			p.m_surface = (PgElementSet)m_surface.clone();
			if (p.m_surface.hasUpdateListener(this)) {
				p.m_surface.removeUpdateListener(this);
				p.m_surface.addUpdateListener(p);
			}
		}
		if (m_function != null) { 
			// Reparented so that function changes notify the clone rather than the original; the
			// sliders below are handled the same way.
			p.m_function = (PuFunction)m_function.clone();
			p.m_function.setParent(p);
		}
		p.m_offset = (PuDouble)m_offset.clone();
		p.m_offset.setParent(p);
		p.m_scalingFactor = (PuDouble)m_scalingFactor.clone();
		p.m_scalingFactor.setParent(p);
		return p;
    }
    
    /** 
     * Copies the content of object 'o' into this object.
     * @param o original object to be copied.
     */
    public void copy(PsObject o) {
		super.copy(o);
		if ( (o instanceof PgGraph) == false) {
			return;
		}
		PgGraph p = (PgGraph)o;
		// Content is copied into this object's existing parts rather than taking over references.
		// A part that is null on either side is left untouched.
		if (m_domain != null && p.m_domain != null) { 
			m_domain.copy(p.m_domain);
		}
		if (m_walls != null && p.m_walls != null) { 
			m_walls.copy(p.m_walls);
		}
		if (m_surface != null && p.m_surface != null) { 
			m_surface.copy(p.m_surface);
		}
		if (m_function != null && p.m_function != null) { 
			m_function.copy(p.m_function);
		}
		m_dimOfDomain 	= p.m_dimOfDomain;
		m_dimOfSurface 	= p.m_dimOfSurface;
		m_bShowDomain 	= p.m_bShowDomain;
		m_bShowWalls 	= p.m_bShowWalls;
		m_bSynchronize 	= p.m_bSynchronize;
		m_offset.copy(p.m_offset);
		m_scalingFactor.copy(p.m_scalingFactor);
    }
    
    /**
     *  Returns a string describing this object.
     */
    public String toString() {
		StringBuffer sb= new StringBuffer("");
		sb.append(super.toString());
		sb.append("\t ******* PgGraph *********\n");
		if (m_domain == null) { 
			sb.append("\t m_domain    = null\n");
		}
		else { 
			sb.append(m_domain.toString());
		}
		if (m_surface == null) { 
			sb.append("\t m_surface    = null\n");
		}
		else { 
			sb.append(m_surface.toString());
		}
		if (m_function == null) { 
			sb.append("\t m_function    = null\n");
		}
		else { 
			sb.append(m_function.toString());
		}
		return sb.toString();
    }
    
    /**
     * Receive update events, last step in communication chain.
     * @param event source sending the update.
     */
    public boolean update(Object event) {
		if (m_bIsUpdateSender) {
			return true;
		}
		// A null event goes straight to the superclass without recomputation.
		if (event == null) { 
			return super.update((Object)null);
		}
		// Every event from the parts ends here. The order is: sync colors, reconcile visibility,
		// notify the domain if anything changed, recompute, refresh the walls, then let the
		// superclass handle the event.
		if (event == this) { 
			boolean any = false;
			if (m_bSynchronize) { 
				if (hasVertexColors()) { 
					m_domain.setVertexColors(getVertexColors());
					m_domain.showVertexColors(isShowingVertexColors());
					any = true;
				}
				if (hasElementColors()) { 
					m_domain.setElementColors(getElementColors());
					m_domain.showElementColors(isShowingElementColors());
					any = true;
				}
			}
			// Add or remove the walls in all displays if visibility changed.
			if (m_bShowWalls != m_walls.isVisible()) {
				// A mismatch between flag and visibility is the only trigger. setShowingWalls just
				// stores the flag, so the walls are added to or removed from each display here.
				m_walls.setVisible(m_bShowWalls);
				Vector displays = getDisplayList();
				if (displays!= null) {
					for (Enumeration en= displays.elements(); en != null && en.hasMoreElements(); ) {
						PvDisplayIf d = (PvDisplayIf)en.nextElement();
						if (m_bShowWalls) {
							d.addGeometry(m_walls);
						}
						else {
							d.removeGeometry(m_walls);
						}
					}
				}
			}
			// Add or remove the domain in all displays if visibility changed.
			if (m_domain != null) { 
				if (m_bShowDomain != m_domain.isVisible()) {
					// The domain's display membership is reconciled the same way, and the change
					// also marks it for the notification below.
					m_domain.setVisible(m_bShowDomain);
					Vector displays = getDisplayList();
					if (displays!= null) {
						for (Enumeration en= displays.elements(); en != null && en.hasMoreElements(); ) {
							PvDisplayIf d = (PvDisplayIf)en.nextElement();
							if (m_bShowDomain) {
								d.addGeometry(m_domain);
							}
							else {
								d.removeGeometry(m_domain);
							}
						}
					}
					any = true;
				}
			}
			if (any) { 
				// Guarded so the domain's notification back to its listeners does not re-enter
				// this method.
				m_bIsUpdateSender = true;
				m_domain.update(m_domain);
				m_bIsUpdateSender = false;
			}
			// Heights are recomputed on every self-update, even one caused only by a visibility
			// change.
			compute();
			if (m_bShowWalls) {
				m_bIsUpdateSender = true;
				m_walls.update(m_walls);
				m_bIsUpdateSender = false;
			}
			return super.update(event);
		}
		else if (event == m_domain) { 
			// The domain may have changed resolution. The surface is resized and takes the
			// domain's elements, then this set is resized, which also rebuilds the wall quads,
			// before connectivity is copied and everything recomputed.
			if (m_surface != null) { 
				if (m_surface.getNumVertices() != m_domain.getNumVertices()) {
					m_surface.setNumVertices(m_domain.getNumVertices());
				}
				m_surface.copyElementSet(m_domain);
			}		
			// Copy reduced domain into embedded geometry
			if (getNumVertices() != m_domain.getNumVertices()) { 
				setNumVertices(m_domain.getNumVertices());
			}
			// Copy domain topology if present.
			copyConnectivity(m_domain);
			return update(this);
		}
		else if (event == m_surface) { 
			// Vertices are rebuilt from the changed surface; the self-update then runs compute,
			// which evaluates the function over the domain again.
			makeVertices();
			return update(this);
		}
		else if (event == m_function) { 
			// Function and slider changes need nothing beyond a full self-update.
			return update(this);
		}
		else if (event == m_scalingFactor) { 
			return update(this);
		}
		else if (event == m_offset) { 
			return update(this);
		}
		return super.update(event);
    }
    
    /**
     * Set the number of vertices and rebuild the wall elements.
     * @param size new number of vertices.
     **/
    public void setNumVertices(int size) {
		super.setNumVertices(size);
		
		// walls
		if (m_walls != null) { 
			// m_domain must be set, since the wall count comes from its grid lines. For a 15 by 15
			// grid, numWalls = 2*(15+15) - 4 = 56 boundary points, giving 112 wall vertices and 56
			// quads.
			PgDomainDescr d= m_domain.getDescr();
			int numWalls= 2*(d.getNumULines() + d.getNumVLines()) - 4;
			m_walls.setNumVertices(2*numWalls);
			m_walls.setNumElements(numWalls);
			for(int k=0; k< numWalls-1; k++) {
				// Quad k joins lower points k and k+1 with upper points k+numWalls and
				// k+numWalls+1. Lower vertices occupy 0..numWalls-1 and upper ones
				// numWalls..2*numWalls-1.
				m_walls.setElement(k, k, k +numWalls, k+numWalls+1, k+1);
			}
			// The last quad closes the ring; with 56 walls it is (55, 111, 56, 0).
			m_walls.setElement(numWalls-1, numWalls-1, numWalls-1 +numWalls, numWalls, 0);
		}
    }
    
    /**
     * Get combined domain information.
     */
    public PgDomain getDomain() {
		if (m_domain == null) return null;
		// Writes the first m_dimOfDomain coordinates of each graph vertex back into the domain
		// before returning it.
		PdVector verticesD[]= m_domain.getVertices();
		for (int i= 0; i<m_numVertices; i++) {
			for (int k= 0; k<m_dimOfDomain; k++) {
				verticesD[i].m_data[k]= m_vertex[i].m_data[k];
			}
		}
		return m_domain;
    }
	    
    /**
     * Get combined surface information.
     */
    public PgElementSet getSurface() {
		if (m_surface == null) return null;
		// The trailing coordinates written back already include scaling and offset. With scale 2,
		// offset 1 and function value 3, the surface vertex becomes 7.
		PdVector verticesS[]= m_surface.getVertices();
		for (int i= 0; i<m_numVertices; i++) {
			for (int k= 0; k<m_dimOfSurface; k++) {
				verticesS[i].m_data[k]= m_vertex[i].m_data[m_dimOfDomain+k];
			}
		}
		return m_surface;
    }
	    
    /**
     *  Set new domain and surface element sets.
     * @param domain new domain.
     * @param surface new surface.
     */
    public void setSurfaces(PgDomain domain, PgElementSet surface) {
		// Passing both as null detaches this object from the current domain and surface and clears
		// them.
		if ((domain == null) && (surface == null)) {
			if (m_domain != null) {
				m_domain.removeUpdateListener(this);
				m_domain= null;
			}
			if (m_surface != null) {
				m_surface.removeUpdateListener(this);
				m_surface= null;
			}
			return;
		}

		// Check for arguments.
		if (domain == null) { 
			PsDebug.warning("missing domain");
			return;
		}
		if (surface == null) {
			PsDebug.warning("missing image surface");
			return;
		}
		
		// Check for dimensions.
		if ((domain.getDimOfVertices() + surface.getDimOfVertices()) != m_dim) {
				
			// Reached when the coordinate split does not fill the embedding dimension; the default
			// 2 + 1 = 3 passes.
			PsDebug.warning("Sum of vertex dimension of domain and surface " +
				"unequal to m_dim");
			return;
		}
		// Counts must match because domain vertex i is paired with surface vertex i. On any failed
		// check the previous domain and surface stay registered.
		if (domain.getNumVertices() != surface.getNumVertices()) {
				
			PsDebug.warning("new domain and surface differ in number of vertices." +
				"\n\tdomain  = " + domain.getName() +
				" numVertices = " + domain.getNumVertices() + 
				"\n\tsurface = " + surface.getName() +
				" numVertices = " + surface.getNumVertices());
			return;
		}

		// copy arguments
		m_domain= domain;
		m_domain.addUpdateListener(this);
		m_dimOfDomain= m_domain.getDimOfVertices();
		m_surface= surface;
		m_surface.addUpdateListener(this);
		m_dimOfSurface= m_surface.getDimOfVertices();
		
		// Copy reduced domain into embedded geometry
		setNumVertices(m_domain.getNumVertices());
		
		// Copy domain topology if present.
		copyConnectivity(m_domain);
    }
    
    /**
     *  Get function defining the graph.
     *  @return graph function.
     */
    public PuFunction getFunction() {
		return m_function;
    }
    
    /**
     *  Set function defining the graph.
     *  @param function new graph function.
     */
    public boolean setFunction(PuFunction function) {
		// Check for arguments.
		if (function == null) { 
			PsDebug.warning("missing argument function.");
			return false;
		}
		// The output count must equal the surface dimension, 1 by default, since each evaluation
		// fills one surface vertex.
		if (function.getNumFunctions() != m_dimOfSurface) {
			PsDebug.warning("number of functions unequal to m_dim" +
				"\n\tnumFunctions = " + function.getNumFunctions() + 
				" != " + m_dimOfSurface);
			return false;
		}
				
		if (m_function != null) { 
			// Copying into the existing function keeps its parent link to this graph; a clone is
			// made only when there is none.
			m_function.copy(function);
		}
		else { 
			m_function = (PuFunction)function.clone();	
			m_function.setParent(this);
		}
		return true;
    }
    
    /**
     *  Get synchronize mode for domain.
     */
	public boolean isEnabledSynchronization() {
		return m_bSynchronize;
	}
    
    /**
     *  Enable synchronizing of colors of graph and domain.
     */
	public void setEnabledSynchronization(boolean bState) {
		m_bSynchronize = bState;
	}
    
    /**
     *  True if domain is shown.
     */
	public boolean isShowingDomain() {
		return m_bShowDomain;
	}

    /**
     *  Show domain component.
     */
	public void setShowingDomain(boolean bState) {
		// Only stores the flag; the displays change on the next update(this).
		m_bShowDomain = bState;
	}
    
    /**
     *  True if the walls are shown.
     */
	public boolean isShowingWalls() {
		return m_bShowWalls;
	}

    /**
     *  Show walls.
     */
	public void setShowingWalls(boolean bState) {
		// Only stores the flag; the walls are added or removed on the next update(this).
		m_bShowWalls = bState;
	}
    
    /**
     *  Get UI for offset.
     */
	public PuDouble getOffsetSlider() {
		return m_offset;
	}

    /**
     *  Get offset.
     */
	public double getOffset() {
		return m_offset.getValue();
	}

    /**
     *  Set offset.
     */
	public void setOffset(double offset) {
		m_offset.setValue(offset);
	}
    
    /**
     *  Get scaling factor.
     */
	public double getScalingFactor() {
		return m_scalingFactor.getValue();
	}

    /**
     *  Set scaling factor.
     */
	public void setScalingFactor(double scale) {
		m_scalingFactor.setValue(scale);
	}
    
    /**
     *  Compute surface points from domain points .
     */
	public void makeSurface() {
		if (m_domain == null) { 
			return;
		}
		if (m_surface == null) { 
			return;
		}
		if (m_function == null) { 
			return;
		}
		if (m_domain.getNumVertices() != m_surface.getNumVertices()) {
			PsDebug.warning("domain and surface differ in numVertices."	+
					"\n\tdomain  = " + m_domain.getName() + 
					" numVertices = " + m_domain.getNumVertices() + 
					"\n\tsurface = " + m_surface.getName() + 
					" numVertices = " + m_surface.getNumVertices());
			return;
		}
		// Compute surface from domain.
		PdVector verticesD[]= m_domain.getVertices();
		PdVector verticesS[]= m_surface.getVertices();
		// Loops over this set's vertex count, which setNumVertices keeps equal to the domain's.
		// Each surface vertex receives the function value at the matching domain point.
		for (int i= 0; i<m_numVertices; i++) {
			m_function.eval(verticesS[i].m_data, verticesD[i].m_data);
		}
	}

    /**
     *  Compute vertices and normals from surface and domain points.
     */
	public void makeVertices() {
		if (m_domain == null) { 
			return;
		}
		if (m_surface == null) { 
			return;
		}
		if (m_domain.getNumVertices() != m_surface.getNumVertices()) {
			PsDebug.warning("domain and surface differ in numVertices." +
				"\n\tdomain  = " + m_domain.getName() +
					" numVertices = " + m_domain.getNumVertices() + 
					"\n\tsurface = " + m_surface.getName() + 
					" numVertices = " + m_surface.getNumVertices());
			return;
		}
		PdVector verticesD[]= m_domain.getVertices();
		PdVector verticesS[]= m_surface.getVertices();
		// Example: domain point (1, 2), surface value 0.5, scale 2 and offset 1 give vertex (1, 2,
		// 2*0.5+1) = (1, 2, 2).
		double scale= m_scalingFactor.getValue();
		double offset= m_offset.getValue();
		for (int i= 0; i< m_numVertices; i++) {
			for (int k= 0; k< m_dimOfDomain; k++) {
				m_vertex[i].m_data[k]= verticesD[i].m_data[k];
			}
			for (int k= 0; k< m_dimOfSurface; k++) {
				m_vertex[i].m_data[m_dimOfDomain+k]= scale*verticesS[i].m_data[k] + offset;
			}
		}
		// Normals are rebuilt from the new vertices before the walls copy them.
		makeVertexNormals();
		makeElementNormals();
		
		// Rebuild the wall surface.
		if (m_walls != null) { 
			// Walks the boundary once, with ids following u*numVertV + v. The walk goes down the
			// first column, along the last row, back up the last column, then back along the first
			// row. For 15 by 15 the sides start at 0, 210, 224 and 14, each giving 14 points, 56
			// in total to match numWalls.
			int numVertU= m_domain.getDescr().getNumULines();
			int numVertV= m_domain.getDescr().getNumVLines();
			int ip =0;
			int id =0;
			for (int i= 0; i< numVertU-1; i++) {
				setWallVertex(ip++, id);
				id += numVertV;
			}
			id= (numVertU-1)*numVertV;
			for (int i= 0; i< numVertV-1; i++) {
				setWallVertex(ip++, id);
				id++;
			}
			id= numVertU*numVertV-1;
			for (int i= 0; i< numVertU-1; i++) {
				setWallVertex(ip++, id);
				id -= numVertV;
			}
			id= numVertV-1;
			for (int i= 0; i< numVertV-1; i++) {
				setWallVertex(ip++, id);
				id--;
			}
		}
	}

	private void setWallVertex(int ip, int id) {
		// Lower wall vertex ip gets the domain point at height 0. The upper one, at numWalls + ip,
		// copies the full graph vertex, so each wall spans from the base plane to the graph.
		PdVector verticesD[]= m_domain.getVertices();
		PdVector verticesWall[]= m_walls.getVertices();
		// Set domain vertex.
		for (int k= 0; k< m_dimOfDomain; k++) {
			verticesWall[ip].m_data[k]= verticesD[id].m_data[k];
		}
		// Set surface vertex to zero.
		for (int k= 0; k< m_dimOfSurface; k++) {
			verticesWall[ip].m_data[m_dimOfDomain+k]= 0; 
		}
		// Set upper wall vertex to the graph vertex.
		verticesWall[m_walls.getNumVertices()/2+ip].copyArray(m_vertex[id]);
	}
	    
    /**
     * Set one vertex of the current surface.
     * @param index specifies which vertex
     * @param vi array containing vertex coordinates.
     **/
    public boolean setSurfaceVertex(int index, PdVector vi) {
		// Error checking.
		if ((index < 0 || index > m_numVertices-1)) {
			// Accepts indices 0 to m_numVertices-1.
			PsDebug.warning("index=" + index + " out of range");
			return false;
		}
		if (vi == null) {
			PsDebug.warning("missing argument");
			return false;
		}
		if (vi.getSize() != m_dimOfSurface) {
			PsDebug.warning("vertex size does not match dimOfSurface.");
			return false;
		}
		PdVector verticesS[]= m_surface.getVertices();
		// Copy surface part into new position.
		for ( int i= m_dimOfDomain; i<m_dim; i++){
			// Only the trailing coordinates change. With dimensions 2 and 1 the loop runs once,
			// for i = 2, writing vi[0] unscaled to the surface and to graph coordinate 2;
			// makeVertices applies scale and offset later.
			verticesS[index].m_data[i-m_dimOfDomain]= vi.m_data[i-m_dimOfDomain];
			m_vertex[index].m_data[i]= vi.m_data[i-m_dimOfDomain];
		}
		return true;
	}
    
    /**
     *  Compute surface points from domain points and 
     *  compute vertices and normals from surface and domain points.
     */
	public void compute() {
		// makeSurface runs first because makeVertices reads the surface values it fills.
		makeSurface();
		makeVertices();
	}
}
