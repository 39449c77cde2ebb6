package jvx.geom;

import java.awt.Color;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Tubular surface obtained from a curve. All operations connected with the
 * computation of the surface from the curve are implemented in a user
 * transparent way. In a first step the tubular surface is built of the curve
 * which may be a frame on a curve, coming from a PgPolygon, or a set of frames
 * on a polygonSet. In a next step the user can select a PgElementSet to use the
 * PgTube as a data class for edges of a surface.
 * <p>
 * The number of faces (discr) and the thickness of the tubular surface are
 * parameters. The number of arrows at open ends can be selected as showArrows.
 * The length of the arrows and the thickness can be changed with the
 * parameters.
 * <p>
 * This object may be added as an update listener to get notified of changes in
 * the PgTube. To generate a PgTube call <code>generateTube()</code>.
 */
public class PgTube extends PgElementSet  {

	/**
	 * Enabled flag. False leads to disabled parameters in panel.
	 */
	protected boolean				m_bEnabled;

	/**
	 * The element set to use the PgTube from.
	 */
	protected PgElementSet			m_elementSet;

	/**
	 * The polygon to build the tubular surface on.
	 */
	protected PgPolygon 			m_polygon;

	/**
	 * The polygonSet to build the tubular surface on. Parts of the surface will
	 * be computed only for non degenerated polygons of the polygonSet. A
	 * polygon is degenerated if its vertices are all identical up to the first
	 * one.
	 */
	protected PgPolygonSet			m_polygonSet;

	/**
	 * Flags of the polygons of the polygonSet which are not degenerated.
	 */
	protected boolean[]				m_bNotDegenerated;

	/**
	 * The frames to build the tubular surface on. The first frame lies at the
	 * beginning of the edge, the second frame in between and so on.
	 */
	protected int					m_numFrames;
	protected PgFrame[]				m_frame;

	/**
	 * The discretization of the tubular surface.
	 */
	protected PuInteger 			m_discr;
	private int						m_defDiscr 			= 5;
	private int[]					m_defDiscrBounds 	= {1, 20, 1, 2};

	/**
	 * The thickness of the tubular surface.
	 */
	protected PuDouble 				m_thickness;
	private double					m_defThick 			= 0.5;
	private double[]				m_defThickBounds 	= {0.01, 5, 0.1, 1};

	/**
	 * The thickness of the arrows at the open ends of the tubular surface. The
	 * factor is expressed in percent relative to the thickness.
	 */
	protected PuDouble 				m_arrowThickness;
	private double					m_defArrThick 		= 180;
	private double[]				m_defArrThickBounds = {100, 300, 5, 10};

	/**
	 * The length of the arrows at the open ends of the tubular surface. The
	 * length is expressed in percent relative to the thickness.
	 */
	protected PuDouble 				m_arrowLength;
	private double					m_defArrLen 		= 125;
	private double[]				m_defArrLenBounds 	= {50, 300, 5, 10};

	/**
	 * Flag to decide, if arrows are to be shown at open end of tubular surface.
	 */
	protected boolean				m_bShowStartArrow;
	protected boolean				m_bShowEndArrow;

	/**
	 * The Induce colors flag indicates, whether we want to use the colors from
	 * the PgPolygon resp. from PgPolygonSet as edge colors. A value of false in
	 * PsGeometry will set all elements to default color.
	 */
	protected boolean				m_bInduceColors;

	// Tag to allow browsing the arrow panel.
    protected boolean				m_bEnabledArrowPanel;

	public boolean isEnabledStartArrow() {
		return m_bShowStartArrow;
	}

	/**
	 * Remove polygonSet.
	 */
	public void removePolygonSet() {
		if (m_polygonSet==null) {
			return;
		}
		((PsObject)m_polygonSet).removeUpdateListener(this);
		m_polygonSet = null;
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param defArrLen
	 *            The length of the arrows.  
	 */
	public void setDefArrowLength(double defArrLen) {
		m_defArrLen = defArrLen;
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param defArrThick
	 *            The thickness of the arrows.  
	 */
	public void setDefArrowThickness(double defArrThick) {
		m_defArrThick = defArrThick;
	}

	/**
	 * Generate frames on a polygonSet.
	 * 
	 * @return returns the frames.
	 */
	public PgFrame[] generatePolygonSetFrames() {
		if (m_polygonSet==null) {
			PsDebug.warning("missing polygonSet");
			return null; 
		}
		int i, j, numPolys = m_polygonSet.getNumPolygons();
		int index, size, count;
		boolean closed;

		// Allocate space for frames.
		m_numFrames = 0;
		for (i=0; i<numPolys; i++) {
			size = m_polygonSet.getPolygon(i).getSize();
			m_numFrames += size;
		}
		m_frame = PgFrame.realloc(m_frame, m_numFrames, m_dim);

		index = 0;
		m_bNotDegenerated = new boolean[numPolys];
		// This calculation is pretty much like the one for only one polygon.
		for (i=0; i<numPolys; i++) {
			PiVector polygon = m_polygonSet.getPolygon(i);
			size = polygon.getSize();
			count = size;
			// Check if polyon is closed.
			closed = false;
			// A polygon whose first and last index coincide is treated as closed, so its last
			// frame returns to the start vertex.
			if (polygon.m_data[0]==polygon.m_data[size-1]) {
				closed = true;
			}

			PdVector normal = new PdVector(m_dim);
			double length;
			PgFrame frame1 = new PgFrame(m_dim);
			PgFrame frame2 = new PgFrame(m_dim);

			PdVector[] vertices = ((PgPointSet)m_polygonSet).getVertices(); 
			// Build the first frame.
			length = 0;
			// Skip leading zero-length edges; the first edge of non-zero length defines the
			// tangent e1 of the start frame.
			for (j=1; j<size; j++) {
				normal.sub(vertices[polygon.m_data[j]], vertices[polygon.m_data[j-1]]);
				length = normal.length();  
				// Try next point, if first length is zero.
				if (length>0) {
					break;
				}
			}
			// All vertices coincide with the first one: this polygon gets no frames, its frame
			// count is subtracted again and it is flagged degenerated so later color and arrow
			// passes skip it.
			if (length==0) {
				m_numFrames -= count;
				m_bNotDegenerated[i] = false;
				// The frame array is shrunk right away; index is not advanced, so the next polygon
				// writes its frames where this one would have been.
				m_frame = PgFrame.realloc( m_frame, m_numFrames, m_dim);
				continue;
			} else {
				m_bNotDegenerated[i] = true;
			}

			frame1.e1.copy(normal);
			frame1.e1.normalize();
			// e2 is any unit vector normal to e1, and e3 completes the right-handed frame, so the
			// start frame is orthonormal.
			frame1.e2.normalToVector(frame1.e1);
			frame1.e3.cross(frame1.e1, frame1.e2);
			frame1.base.copy(vertices[polygon.m_data[0]]);

			// Copy frame to first frame of this polygon.
			m_frame[index].copy(frame1);

			// Compute the first part of the frames.
			int ind;
			for (j=1; j<count-1; j++) {
				// The modulo only matters for the last step of a closed polygon, where the next
				// vertex wraps to the start.
				ind = (j+1)%size;
				normal.sub(vertices[polygon.m_data[ind]], vertices[polygon.m_data[j]]);
				// Each frame is parallel translated from the previous one, which keeps the tube
				// free of twist between consecutive frames.
				frame2.parallelTranslate(frame1, m_frame[index+j], vertices[polygon.m_data[j]], normal);
				// Switch frames.
				frame1.copy(frame2);
			}

			// Complete the closed orbit.
			if (closed) {
				// Parallel translate last frame to start point.
				frame2.parallelTranslate(frame1, m_frame[index+count-1], vertices[polygon.m_data[0]], m_frame[index].e1);

				// For a closed polygon the start frame is translated back along the last non-zero
				// edge, so start and end frames can be compared in the same plane.
				frame1.copy(m_frame[index]);
				// Find the last edge of non-zero length.
				for (j=count-1; j>0; j--) {
					normal.sub(vertices[polygon.m_data[j]], vertices[polygon.m_data[j-1]]);
					if(normal.length()>0) {
						break;
					}
				}
	
				// Parallel translate the frame from new start point.
				frame2.parallelTranslate(frame1, m_frame[index], vertices[polygon.m_data[0]], normal);
				// Check angle between start and end and add opposite rotation.
				PdVector normal1, normal2;
				// The two frames differ by a rotation around the final tangent; crossing e2 with
				// that tangent yields vectors whose oriented angle measures the rotation.
				normal1 = PdVector.crossNew(m_frame[index].e2, normal);
				normal2 = PdVector.crossNew(m_frame[index+count-1].e2, normal);

				// If e2 is parallel to the tangent the cross product is zero and cannot be
				// normalized, so e3 is used instead.
				if (!normal1.normalize()) {
					normal1 = PdVector.crossNew(m_frame[index].e3, normal);
					normal2 = PdVector.crossNew(m_frame[index+count-1].e3, normal);
				}

				// Measure angle from normal1 to normal2 along normal and divide by number of rotations.
				double angle = PdVector.angleWithOrientation(normal1, normal2, normal)/(count-1);

				// Build rotated frames.
				for (j=1; j<count; j++) {
					// Rotate e2 and e3 by j*angle within the normal plane; the last frame then
					// matches the first and the closed tube has no seam.
					double cosA = Math.cos(j*angle);
					double sinA = Math.sin(j*angle);
					PdVector n2 = PdVector.blendNew( cosA, m_frame[index+j].e2, - sinA, m_frame[index+j].e3);
					PdVector n3 = PdVector.blendNew( sinA, m_frame[index+j].e2,   cosA, m_frame[index+j].e3);  
					m_frame[index+j].e2 = n2;
					m_frame[index+j].e3 = n3;
				}
			} else {
				// Finish the last frame of this polygon.
				frame1.base.copy(vertices[polygon.m_data[count-1]]);
				m_frame[index+count-1].copy(frame1);
			}

			// Frames of all polygons lie back to back in m_frame; index is the first frame of the
			// next polygon.
			index += count;
		}
		return m_frame;
	}
	
	/**
	 * Gets activated automatically be changes in the PgPolygon, PgPolygonSet,
	 * PgElementSet, PuDouble and PuInteger. User can call it
	 * explicitely to trigger new computation from changes in the frames.
	 * 
	 * @param event
	 *            The object which has changed.
	 */
	public boolean update(Object event) {
		// Only a change of the element set or of the source curves regenerates the frames;
		// parameter changes merely rebuild the surface from the existing frames.
		if (event != null && event == m_elementSet) {
			computeTube();
			return super.update(this);
		} else
		if (event != null && event == m_polygon) {
			generateFrames();
			computeTube();
			return super.update(this);
		} 
		if (event != null && event == m_polygonSet) {
			generatePolygonSetFrames();
			computeTube();
			return super.update(this);
		}
		// Parameter events are compared by identity only, which also matches a null event if a
		// parameter were null.
		if (event==m_discr) {
			computeTube();
			return super.update(this);
		}
		if (event==m_thickness) {
			computeTube();
			return super.update(this);
		}
		if (event==m_arrowThickness) {
			computeTube();
			return super.update(this);
		}
		if (event==m_arrowLength) {
			computeTube();
			return super.update(this);
		}
		// Any other event is passed on unchanged to the superclass.
		return super.update(event);
	}

	/**
	 * Get discretization.
	 * @return m_discr dynamic interval for discretisation.
	 */
	public PuInteger getDiscr() {
		return m_discr;
	}

	/**
	 * Set discretization.
	 * @param discr value to the discretization.
	 */
	public void setDiscr( int discr) {
		m_discr.setValue( discr);
	}

	/**
	 * Get flag of activated color inducing.
	 * @return true if the colors are to induced color otherwise false.
	 */
	public boolean isEnabledInduceColors () {
		return m_bInduceColors;
	}
	/**
	 * Generates the tubular surface from the polygon, polygonSet or the frames.
	 */
	public void generateTube() {

		// Check if availability of required information.
		if (m_polygon==null && m_polygonSet==null) {
			PsDebug.warning("missing polygon resp. polygonSet");
			return; 
		}
		if (m_polygon!=null && ((PgGeometry)m_polygon).getDimOfVertices() != 3) {
			PsDebug.warning("dimension of polygon must be 3, no tube computed.");
			return;
		}
		if (m_polygonSet!=null && ((PgGeometry)m_polygonSet).getDimOfVertices() != 3) {
			PsDebug.warning("dimension of polygonSet must be 3, no tube computed.");
			return;
		}

		double thickness = m_thickness.getValue(); 
		int discr = m_discr.getValue();
		int i, j, k;

		// Allocate vertex and normal space.
		setNumVertices(m_numFrames*discr);
		assureVertexNormals();

		// Set up sine table of vertices.
		int index = 0;
		double[] cosT = new double[discr]; 
		double[] sinT = new double[discr]; 
		// Ring vertices are spaced evenly on the full circle; for discr 5 the step is 72 degrees.
		double step = 2*Math.PI/discr;

		for (i=0; i<discr; i++) {
			double angle = step*i;
			cosT[i] = Math.cos(angle);
			sinT[i] = Math.sin(angle);
		}

		// Build vertices from frames.
		for (i=0; i<m_numFrames; i++) {
			// Generate vertex and normal.
			for (j=0; j<discr; j++) {
				// The vertex normal is the unit direction in the e2/e3 plane, and the vertex lies
				// at distance thickness from the frame base along it.
				m_vertexNormal[index].blend( cosT[j], m_frame[i].e2, sinT[j], m_frame[i].e3);
				m_vertex[index].blend(1, m_frame[i].base, thickness, m_vertexNormal[index]);
				index++;
			}
		}

		// Build the connectivity.
		makeCylinderConn(m_numFrames, discr);

		// Add arrows if billboards are to be shown.
		// Check if degenerated. Only add, if normally computed.
		if (m_bShowStartArrow && (m_polygonSet==null || (m_polygonSet.getNumPolygons()>0 && m_bNotDegenerated[0]))) {
			addArrow(0, -1, 0);
		}
		// Check if degenerated. Only add, if normally computed.
		if (m_bShowEndArrow && (m_polygonSet==null || (m_polygonSet.getNumPolygons()>0 && m_bNotDegenerated[m_polygonSet.getNumPolygons()-1]))) {
			// The polyInd argument selects the color: for a polygon the last edge (numFrames-2),
			// for a polygonSet the last polygon.
			addArrow(m_numFrames-1, 1, m_polygonSet==null?m_numFrames-2:m_polygonSet.getNumPolygons()-1);
		}

		if (m_polygon!=null && (m_bShowStartArrow || m_bShowEndArrow)) { 
			// Recompute neighbour information if we want arrows.
			makeNeighbour();
		}

		if (m_polygon!=null && m_bInduceColors) {
			// Copy global edge color and copy edge colors into element colors.
			setGlobalElementColor(m_polygon.getGlobalEdgeColor());
			if (m_polygon.hasEdgeColors()) {
				assureElementColors();
				Color[] edgeColors = m_polygon.getEdgeColors();
				index = 0;
				// Elements are laid out edge by edge with discr quads per edge, so edge i colors
				// the block starting at i*discr.
				for (i=0; i<m_numFrames-1; i++) {
					for (j=0; j<discr; j++) {
						setElementColor(index, edgeColors[i]);
						index++;
					}
				}
			}
			showElementColors(m_polygon.isShowingEdgeColors());
			showSmoothElementColors(m_polygon.isShowingSmoothEdgeColors());
		}
		if (m_polygonSet!=null) {
			int numPolys = m_polygonSet.getNumPolygons();
			int index2, size;
			index = 0;
			index2 = 0;
			if (m_polygonSet.hasPolygonColors() && m_bInduceColors) {
				assureElementColors();
				if (m_polygonSet.isShowingPolygonColors()) {
					showElementColors(true);
				} else {
					showElementColors(false);
				}
			}
			// Copy colors and arrows from the polygons.
			for (i=0; i<numPolys-1; i++) {
				size = m_polygonSet.getPolygon(i).getSize();
				// Do not use colored information from polygons which have not been generated.
				if (m_bNotDegenerated[i]==false ) {
					continue;
				}
				// Mark the elements joining this polygon with the next one for removal.
				for (j=0; j<discr; j++) {
					// The cylinder connectivity runs through all frames, so the ring of elements
					// from the last frame of one polygon to the first of the next is tagged and
					// removed later.
					setTagElement(index+(size-1)*discr+j, 2);
				}
				// Keep track of actual number of frames (equal since not degenerated, otherwise incremented).
				index2+=size;
				if (m_bShowEndArrow) {
					addArrow(index2-1, 1, i);
				}
				if (m_bNotDegenerated[i+1] && m_bShowStartArrow) {
					addArrow(index2, -1, i+1);
				}
				if (m_polygonSet.hasPolygonColors() && m_bInduceColors) {
					for (j=0; j<discr; j++) {
						for (k=0; k<size-1; k++) {
							setElementColor(index+k*discr+j, m_polygonSet.getPolygonColor(i));
						}
					}
				}
				index += size*discr;
			}
			if (m_polygonSet.hasPolygonColors() && m_bInduceColors) {
				size = m_polygonSet.getPolygon(numPolys-1).getSize();
				for (j=0; j<discr; j++) {
					for (k=0; k<size-1; k++) {
						setElementColor(index+k*discr+j, m_polygonSet.getPolygonColor(numPolys-1));
					}
				}
			}
			// Recompute neighbour information if we want arrows.
			if (m_bShowStartArrow || m_bShowEndArrow) {
				 makeNeighbour();
			}
			// Removal comes after arrows and colors, because those use element indices that are
			// only valid before the joining elements are removed.
			removeMarkedElements();
		}
		makeElementNormals();
	}

	/**
	 * Set flag which decides, if an arrow is to be shown at the end.
	 */
	public void setEnabledEndArrow(boolean show) {
		m_bShowEndArrow = show;
	}

	/**
	 * Set the polygon to compute the tubular surface on.
	 */
	public void setPolygon(PgPolygon polygon) {
		if (polygon==null) {
			PsDebug.warning("missing polygon");
			return;
		}
		if (m_polygon == polygon) {
			return;
		}
		removePolygon();
		m_polygon = polygon;
		((PsObject)m_polygon).addUpdateListener(this);
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param min
	 *            The minimal length of an arrow.
	 * @param max
	 *            The maximal length of an arrow.
	 * @param fine
	 *            The fine step size for a change in length of an arrow.
	 * @param coarse
	 *            The coarse step size for a change in length of an arrow.
	 */
	public void setDefArrowLengthBounds(
		double min,
		double max,
		double fine,
		double coarse) {
			m_defArrLenBounds[0] = min;
			m_defArrLenBounds[1] = max;
			m_defArrLenBounds[2] = fine;
			m_defArrLenBounds[3] = coarse;
	}

	/**
	 * Get a copy of this tube.
	 */
	public Object clone() {
		// Source objects are attached through the setters so the clone is registered as update
		// listener on them.
		PgTube csg = (PgTube)super.clone();
		if (csg == null)
			return null;
		if (m_elementSet != null) {
			csg.m_elementSet = null;
			csg.setElementSet(m_elementSet);
		}
		if (m_polygon != null) {
			csg.m_polygon = null;
			csg.setPolygon(m_polygon);
		}
		if (m_polygonSet != null) {
			csg.m_polygonSet = null;
			csg.setPolygonSet(m_polygonSet);
		}
		// Parameters are cloned so the copy does not share them with this tube.
		csg.m_discr = (PuInteger)m_discr.clone();
		csg.m_thickness = (PuDouble)m_thickness.clone();
		csg.m_arrowLength = (PuDouble)m_arrowLength.clone();
		csg.m_arrowThickness = (PuDouble)m_arrowThickness.clone();
		csg.m_defDiscrBounds = m_defDiscrBounds.clone();
		csg.m_defThickBounds = m_defThickBounds.clone();
		csg.m_defArrThickBounds = m_defArrThickBounds.clone();
		csg.m_defArrLenBounds = m_defArrLenBounds.clone();
		return csg;
	}

	/**
	 * Remove elementSet.
	 */
	public void removeElementSet() {
		if (m_elementSet==null) {
			return;
		}
		((PsObject)m_elementSet).removeUpdateListener(this);
		m_elementSet = null;
	}

	/**
	 * Set the polygonSet to compute the tubular surface on.
	 */
	public void setPolygonSet(PgPolygonSet polygonSet) {
		if (polygonSet==null) {
			PsDebug.warning("missing polygonSet");
			return;
		}
		if (m_polygonSet == polygonSet) {
			return;
		}
		removePolygonSet();
		m_polygonSet = polygonSet;
		((PsObject)m_polygonSet).addUpdateListener(this);
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param discr
	 *            The discretization of the tubular surface.
	 */
	public void setDefDiscr(int discr) {
		m_defDiscr = discr;
	}

	/**
	 * Remove polygon.
	 */
	public void removePolygon() {
		if (m_polygon==null) {
			return;
		}
		((PsObject)m_polygon).removeUpdateListener(this);
		m_polygon = null;
	}

	/**
	 * Get thickness.
	 */
	public PuDouble getThickness() {
		return m_thickness;
	}

	/**
	 * Set thickness.
	 * @param thickness double value of the thickness.
	 */
	public void setThickness( double thickness) {
		m_thickness.setValue( thickness);
	}

	/**
	 * Get flag for enabling panel.
	 * @return m_bEnabled
	 */
	public boolean isEnabled() {
		return m_bEnabled;
	}

	/**
	 * Set flag of activated color inducing.
	 * @param activate flag to activate.
	 */
	public void setEnabledInduceColors(boolean activate) {
		// Set and activate elementColors.
		if (m_bInduceColors==activate) {
			return;
		}
		m_bInduceColors = activate;
		// Turning induction off drops vertex and element colors so the default color is shown
		// again.
		if (activate==false) {
			removeVertexColors();
			removeElementColors();
		}
		showElementColors(activate);
	}

	/**
	 * Constructor.
	 * 
	 * @param dim
	 *            Dimension of space to work in.
	 */
	public PgTube( int dim) {
		super(dim);
		if (dim != 3) {
			PsDebug.warning("dimension of tube must be 3.");
		}
		setTag(7);
		m_discr  			= new PuInteger(PsConfig.getMessage(54003), this);
		m_thickness 		= new PuDouble(PsConfig.getMessage(54004), this);
		m_arrowThickness	= new PuDouble(PsConfig.getMessage(54196), this);
		m_arrowLength		= new PuDouble(PsConfig.getMessage(54221), this);
		m_bEnabled			= true;
		m_bEnabledArrowPanel= false;
		m_bShowStartArrow 	= false;
		m_bShowEndArrow 	= false;
		m_bInduceColors		= false;
		// Initialize only for this class itself, not for subclasses.
		if (this.getClass() == PgTube.class) {
			init();
		}
	}

	/**
	 * Computes tube depending on its origin.
	 */
	public void computeTube() {
		// Case polygon.
		if (m_polygon!=null) {
			// Without return, a tube with both a polygon and a polygonSet is generated twice.
			generateTube();
			return;
		}
		// Case polygonSet.
		if (m_polygonSet!=null) {
			generateTube();
			return;
		}
		// Case elementSet.
		if (m_elementSet!=null) {
			generateThickEdges();
			return;
		}
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param min
	 *            The minimal discretisation of the tubular surface.
	 * @param max
	 *            The maximal discretisation of the tubular surface.
	 * @param fine
	 *            The fine step size for a change in discretisation.
	 * @param coarse
	 *            The coarse step size for a change in discretisation.
	 */
	public void setDefDiscrBounds(
		int min,
		int max,
		int fine,
		int coarse) {
			m_defDiscrBounds[0] = min;
			m_defDiscrBounds[1] = max;
			m_defDiscrBounds[2] = fine;
			m_defDiscrBounds[3] = coarse;
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param min
	 *            The minimal thickness of an arrow.
	 * @param max
	 *            The maximal thickness of an arrow.
	 * @param fine
	 *            The fine step size for a change in thickness of an arrow.
	 * @param coarse
	 *            The coarse step size for a change in thickness of an arrow.
	 */
	public void setDefArrowThicknessBounds(
		double min,
		double max,
		double fine,
		double coarse) {
			m_defArrThickBounds[0] = min;
			m_defArrThickBounds[1] = max;
			m_defArrThickBounds[2] = fine;
			m_defArrThickBounds[3] = coarse;
	}

	/**
	 * Set element set to use, if we have selected a PgElementSet as tube
	 * frame for tube computation.
	 */
	public void setElementSet(PgElementSet elementSet) {
		if (elementSet==null) {
			PsDebug.warning("missing elementSet");
			return;
		}
		if (m_elementSet == elementSet) {
			return;
		}
		removeElementSet();
		m_elementSet = elementSet;
		((PsObject)m_elementSet).addUpdateListener(this);
	}

	/**
	 * Sets or resets the flag for activation of the arrow panel in browser.
	 */
	public void setEnabledArrowPanel(boolean flag) {
		m_bEnabledArrowPanel = flag;
	}

	/**
	 * Get arrow length.
	 */
	public PuDouble getArrowLength() {
		return m_arrowLength;
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param defThick
	 *            The thickness of the tubular surface.  
	 */
	public void setDefThickness(double defThick) {
		m_defThick = defThick;
	}

	/**
	 * Set arrow length.
	 */
	public void setArrowLength( double length) {
		m_arrowLength.setValue( length);
	}
/**
 * Generate frames on a polygon.
 * @return frame array reference.
 */
	public PgFrame[] generateFrames() {
		if (m_polygon==null) {
			PsDebug.warning("missing polygon");
			return null;
		}
		if ( ((PgGeometry)m_polygon).getDimOfVertices() != 3) {
			PsDebug.warning("dimension of polygon must be 3, no tube computed.");
			return null;
		}

		int i, numPoints = ((PgPointSet)m_polygon).getNumVertices();

		// Allocate space for frames.
		m_numFrames = numPoints;
		// A closed polygon gets one extra frame that repeats the start vertex, closing the tube.
		if (m_polygon.isClosed()) {
			m_numFrames++;
		}
		m_frame = PgFrame.realloc( m_frame, m_numFrames, m_dim);

		PdVector normal = new PdVector(m_dim);
		double length;
		PgFrame frame1 = new PgFrame(m_dim);
		PgFrame frame2 = new PgFrame(m_dim);

		PdVector[] vertex = ((PgPointSet)m_polygon).getVertices(); 
		// Build the first frame.
		length = 0;
		for (i=1; i<numPoints; i++) {
			normal.sub(vertex[i], vertex[i-1]);
			length  = normal.length();
			if (length>0) {
				break;
			}
		}
		// All vertices coincide: no start tangent exists, and null is returned with the frames
		// left allocated but unset.
		if (length==0) {
			return null;
		}
		frame1.e1.copy(normal);
		frame1.e1.normalize();
		frame1.e2.normalToVector(frame1.e1);
		frame1.e3.cross(frame1.e1, frame1.e2);
		frame1.base.copy(vertex[0]);

		m_frame[0].copy(frame1);

		// Compute the first part of the frames.
		for (i=1; i<m_numFrames-1; i++) {
			normal.sub(vertex[(i+1)%numPoints], vertex[i]);
			frame2.parallelTranslate( frame1, m_frame[i], vertex[i], normal);
			frame1.copy(frame2);
		}
		// Complete the closed orbit.
		if (m_polygon.isClosed()) {
			// Parallel translate last to first frame.
			frame2.parallelTranslate(	frame1, m_frame[m_numFrames-1],
								vertex[0], m_frame[0].e1);

			frame1.copy(m_frame[0]);

			// Find the last edge of non-zero length.
			for (i=numPoints; i>0; i--) {
				normal.sub(vertex[i%numPoints], vertex[i-1]);
				if (normal.length()>0) {
					break;
				}
			}
			frame2.parallelTranslate(	frame1, m_frame[0], vertex[0], normal);

			// Check angle between start and end and add opposite rotation.
			PdVector normal1, normal2;
			normal1 = PdVector.crossNew(m_frame[0].e2, normal);
			normal2 = PdVector.crossNew(m_frame[m_numFrames-1].e2, normal);
			if (!normal1.normalize()) {
				normal1 = PdVector.crossNew(m_frame[0].e3, normal);
				normal2 = PdVector.crossNew(m_frame[m_numFrames-1].e3, normal);
			}

			double angle = PdVector.angleWithOrientation(normal1, normal2, normal) /(m_numFrames-1);

			for (i=1; i<m_numFrames; i++) {
				double cosA = Math.cos(i*angle);
				double sinA = Math.sin(i*angle);
				PdVector n2 = PdVector.blendNew( cosA, m_frame[i].e2, -sinA, m_frame[i].e3);
				PdVector n3 = PdVector.blendNew( sinA, m_frame[i].e2,  cosA, m_frame[i].e3);  
				m_frame[i].e2 = n2;
				m_frame[i].e3 = n3;
			}
		} else {
			// Finish frame1.
			frame1.base.copy(vertex[(m_numFrames-1)%numPoints]);
			m_frame[m_numFrames-1].copy(frame1);
		}
		return m_frame;
	}

	/**
	 * Set the default parameters of the tube, wrapper for "init".
	 * 
	 * @param min
	 *            The minimal thickness of the tubular surface.
	 * @param max
	 *            The maximal thickness of the tubular surface.
	 * @param fine
	 *            The fine step size for a change in thickness.
	 * @param coarse
	 *            The coarse step size for a change in thickness.
	 */
	public void setDefThicknessBounds(
		double min,
		double max,
		double fine,
		double coarse) {
			m_defThickBounds[0] = min;
			m_defThickBounds[1] = max;
			m_defThickBounds[2] = fine;
			m_defThickBounds[3] = coarse;
	}

/**
 * Sets the arrow billboard visible in the surface.
 * @param start flag for start.
 */
	public void setEnabledStartArrow(boolean start) {
		m_bShowStartArrow = start;
	}

	/**
 	 * Initializes the tubular surface.
 	*/
	public void init()	{
		super.init();
		m_discr.setDefBounds(	m_defDiscrBounds[0], m_defDiscrBounds[1], 
								m_defDiscrBounds[2], m_defDiscrBounds[3]);
		m_discr.setDefValue(m_defDiscr);
		m_discr.init();
		
		m_thickness.setDefBounds(	m_defThickBounds[0], m_defThickBounds[1], 
									m_defThickBounds[2], m_defThickBounds[3]);
		m_thickness.setDefValue(m_defThick);
		m_thickness.init();

		m_arrowThickness.setDefBounds(	m_defArrThickBounds[0], m_defArrThickBounds[1], 
										m_defArrThickBounds[2], m_defArrThickBounds[3]);
		m_arrowThickness.setDefValue(m_defArrThick);
		m_arrowThickness.init();

		m_arrowLength.setDefBounds(	m_defArrLenBounds[0], m_defArrLenBounds[1], 
									m_defArrLenBounds[2], m_defArrLenBounds[3]);
		m_arrowLength.setDefValue(m_defArrLen);
		m_arrowLength.init();

		m_bNotDegenerated = new boolean[0];

		// Init structure by calling update.
		if (m_polygon!=null) {
			update(m_polygon);
			return;
		} else if (m_elementSet!=null) {
			update(m_elementSet);
			return;
		} else if (m_polygonSet!=null) {
			update(m_polygonSet);
			return;
		}
		m_frame = null;
		m_numFrames = 0;
	}

	/**
	 * Set enabled flag. 
	 */
	public void setEnabled( boolean flag) {
		if (m_bEnabled==flag) {
			return;
		}
		m_bEnabled= flag;
		m_discr.setEnabled(flag);
		m_thickness.setEnabled(flag);
		m_arrowThickness.setEnabled(flag);
		m_arrowLength.setEnabled(flag);
	}

	/**
	 * Gets the flag to control visibility of the arrow panel.
	 */
	public boolean isEnabledArrowPanel() {
		return m_bEnabledArrowPanel;
	}
/**
 * Gets the flag to enable end arrow.
 */
	public boolean isEnabledEndArrow() {
		return m_bShowEndArrow;
	}

	/**
	 * Add an billboard of the tube at an open end as arrow.
	 * 
	 * @param indFrame
	 *            The frame index of the arrow base. An old frame is used.
	 * @param dir
	 *            Flag to decide, if arrow points into beginning or end of tube.
	 * @param polyInd
	 *            Index of the polygon resp. edge whose color is used.
	 */
	private void addArrow(int indFrame, int dir, int polyInd) {
		// The dimension is set to -1 because arrow triangles are mixed with quads.
		if (getDimOfElements()!=-1) {
			setDimOfElements(-1);
		}
		// offset is the first vertex of the ring of frame indFrame, e.g. frame 3 with discr 5
		// starts at vertex 15.
		int index = getNumVertices(), offset = indFrame*m_discr.getValue();
		int firstVertex = index;
		int i, discr = m_discr.getValue();
		// Arrow thickness is a percentage of the tube thickness: 0.5 with 180 percent gives 0.9.
		double thickness = m_thickness.getValue()*m_arrowThickness.getValue()/100;

		setNumVertices(index+discr+1);
		assureVertexNormals();	

		// Compute billboard.
		for (i=0; i<discr; i++, index++) {
			// The arrow rim reuses the radial directions of the ring vertices at indFrame, scaled
			// to the arrow thickness.
			m_vertex[index].blend(1, m_frame[indFrame].base, thickness, m_vertexNormal[offset+i]);
			m_vertexNormal[index].copy(m_vertexNormal[offset+i]);
		}
 
		// Compute billboard tip.
		m_vertex[index].blend(1, m_frame[indFrame].base, dir*2*thickness*m_arrowLength.getValue()/100, m_frame[indFrame].e1);
		m_vertexNormal[index].copy(m_frame[indFrame].base);
		m_vertexNormal[index].multScalar(-1);

		// Append the billboard connectivity.
		int firstElem = getNumElements();
		int indexElem = firstElem;

		// Each arrow adds discr quads joining the tube ring to the rim and discr triangles from
		// the rim to the tip.
		setNumElements(firstElem+2*discr);

		for (i=0; i<discr; i++, indexElem++) {
			//Flat element first.
			super.m_element[indexElem].setSize(4);
			super.m_element[indexElem].set(offset+i, offset+(i+1)%discr, firstVertex+(i+1)%discr, firstVertex+i);
			// Triangle second
			super.m_element[indexElem+discr].setSize(3);
			super.m_element[indexElem+discr].set( firstVertex+i, firstVertex+(i+1)%discr, firstVertex+discr);

			// Invert order to get orientation right at start.
			if (dir>0) { 
				super.m_element[indexElem].invert();
				super.m_element[indexElem+discr].invert();
			}
		}
		if (m_polygonSet!=null && m_polygonSet.hasPolygonColors() && m_bInduceColors) {
				// Set element to same color as PolygonSet.
			for (i=firstElem+2*discr-1; i>=firstElem; i--) {
				setElementColor(i, m_polygonSet.getPolygonColor(polyInd));
			}
		}
		if (m_polygon!=null && m_polygon.hasEdgeColors() && m_bInduceColors) {
				// Set element to same color as the polygon edge.
				for (i=firstElem+2*discr-1; i>=firstElem; i--) {
					setElementColor(i, m_polygon.getEdgeColors()[polyInd]);
				}
		}
	}

	/**
	 * Generates the thick edges of a surface. Creates a thick tube around every
	 * edge of the surface given by the element set. All parameters have to be
	 * set before. The result will be stored in "this".
	 */
	public void generateThickEdges() {
		// Do nothing if no surface.
		if (m_elementSet==null) {
			PsDebug.warning("missing elementSet"); 
			return;
		}
		int i, j;
		PgElementSet surface = m_elementSet;
		if ( ((PgGeometry)surface).getDimOfVertices () != 3) {
			PsDebug.warning("dimension of surface must be 3, no thick edges computed.");
			return;
		}
		int numFaces = surface.getNumElements();
		if (numFaces==0) {
			PsDebug.warning("missing elements in surface, no thick edges computed.");
			return;
		}

		int numNodes 		= ((PgPointSet)surface).getNumVertices();
		PdVector[] nodes 	= ((PgPointSet)surface).getVertices();
		PiVector[] faces 	= surface.getElements();
		PdVector[] normals 	= null;

		if (((PgPointSet)surface).hasVertexNormals()) {
			normals = ((PgPointSet)surface).getVertexNormals();
		} else {
			// Normals are computed temporarily and removed again; the local array reference keeps
			// them available here.
			surface.makeVertexNormals();
			normals = ((PgPointSet)surface).getVertexNormals();
			((PgPointSet)surface).removeVertexNormals();
		}

		int nodeInd;
		double thickness 	= m_thickness.getValue(); 
		int discr 			= m_discr.getValue();

		// Temporary variables.
		PdVector e3 		= new PdVector(3);
		PdVector normal 	= new PdVector(3);
		PdVector vec1 		= new PdVector(3);
		PdVector vec2 		= new PdVector(3);
		PdVector planeNormal = new PdVector(3);
		PdVector line 		= new PdVector(3);

		// Re-allocate the structures for the thick edges
		int numVert = 2*numNodes;
		int numEdge = 0; 

		for (i=0; i<numFaces; i++) {
			numEdge += faces[i].getSize()*discr;
		}

		// Allocate vertices.
		setNumVertices(numVert+numEdge);
		assureVertexNormals();	

		// Generate the nodes of the outer surface of the tubes.
		int v1, v2, v3, v4;
		double angle1, angle2;
		for (i=0; i<numNodes; i++) {
			v1 = i + numNodes; 
			normal = normals[i];
			nodeInd = i;

			// Add a new node for both ends of the tube.
			m_vertexNormal[nodeInd].copyArray(normal);
			m_vertexNormal[v1].copyArray(normal);  
			m_vertexNormal[v1].multScalar(-1);

			m_vertex[nodeInd].blendBase(nodes[i], thickness, normal);  
			m_vertex[v1].blendBase(nodes[i], -thickness, normal);
		}

		// Set up sine table of vertices.
		double[] sin = new double[discr]; 
		double[] cos = new double[discr]; 
		// Edge vertices sample the open half circle between both node offsets: discr 5 gives steps
		// of 30 degrees, excluding 0 and 180.
		double step = Math.PI/(1+discr);

		for(i=0; i<discr; i++) {
			angle1 = step*(i+1);
			cos[i] = Math.cos( angle1 );
			sin[i] = Math.sin( angle1 );
		}

		int edgeInd = numVert;  
		int size;

		for (i=0; i<numFaces; i++) {
			size = faces[i].getSize();
			// Generate the tube around the nodes of the face.
			for (j=0; j<size; j++) {
				v1 = faces[i].m_data[j];
				v2 = faces[i].m_data[(j+1)%size];
				// Search for next vertex.
				vec1.sub(nodes[faces[i].m_data[(j+2)%size]], nodes[v2]);
				vec1.normalize();
				vec2.sub(nodes[v1], nodes[v2]);
				vec2.normalize();
				// The normal of the plane through the two adjacent edges at v2 is flipped so it
				// agrees with the surface normal there.
				planeNormal.cross(vec2, vec1);
				planeNormal.setLength(1.);

				double length = PdVector.dot(normals[v2], planeNormal); 
				if (length< 0) {
					planeNormal.multScalar(-1);
					length=-length;
				}

				line.add(vec1, vec2);

				angle2 = PdVector.angle(vec1, vec2);

				// At an angle of almost 180 degrees the plane normal comes from the surface normal
				// and the bisecting direction is perpendicular to the edge within that plane.
				if (Math.abs(angle2)>180-1.e-3) {
					planeNormal.blend(1., normals[v2], -PdVector.dot(normals[v2], vec1), vec1);
					planeNormal.normalize();
					line.cross(planeNormal, vec1);
					length = PdVector.dot(normals[v2], planeNormal);
				}

				double fak = 1.;
				if (Math.abs(angle2)>1.e-10) {
					// The bisector is stretched by 1/sin of the half angle, converted to radians.
					fak = 1/(Math.sin(angle2/2*Math.PI/180));
				}
				line.setLength(1*fak);
				angle2 = Math.atan(PdVector.dot(normals[v2], line)/length/line.sqrLength());
				for (int k=0; k<discr; k++, edgeInd++) {
					// Add point over the middle point of the edge.
					angle1 =  step*(k+1);
					cos[k] = Math.cos(angle2+angle1);
					sin[k] = Math.sin(angle2+angle1);

					e3.blend( cos[k], planeNormal, sin[k], line);  
					m_vertex[edgeInd].blendBase(nodes[v2], thickness, e3);
				}
				// Move the node of the face and its opposite node along the bisecting direction.
				e3.blend( Math.cos(angle2), planeNormal, Math.sin(angle2), line);  
				m_vertex[v2].blendBase(nodes[v2], thickness, e3);
				m_vertex[v2+numNodes].blendBase(nodes[v2], -thickness, e3);
			}
		}

		// Append the tube connectivity.
		int quads = 0;
		// Number of triangle stripes.
		for (i=0; i<numFaces; i++) {
			// Each face edge gets discr+1 quads around its half tube.
			quads += (discr+1)*faces[i].getSize();
		}

		setNumElements( quads);

		setDimOfElements( 4);

		if (m_bInduceColors) {
			// Copy global edge and element color into element color.
			setGlobalElementBackColor(m_elementSet.getGlobalElementBackColor());
			setGlobalElementColor(m_elementSet.getGlobalElementColor());

			if (((PgPointSet)m_elementSet).hasVertexColors()) {
				// Blend the colors of the edge vertices.
				Color[] colors = new Color[quads]; 
				int elementInd=0;
				for (i=0; i<numFaces; i++) {
					size = faces[i].getSize();
					for (j=0; j<size; j++) {
						for (int k=0; k<discr+1; k++) {
							// Each edge's quads take the mean color of the two vertices following
							// the edge start.
							colors[elementInd] = PdColor.blend(	0.5, ((PgPointSet)m_elementSet).getVertexColor(faces[i].m_data[(j+1)%size]), 
																0.5, ((PgPointSet)m_elementSet).getVertexColor(faces[i].m_data[(j+2)%size]));
							elementInd++;
						}
					}
				}

				setElementColors(colors);
				showElementColors(true);
			}
			// Copy the element colors of the surface.
			else if (m_elementSet.hasElementColors()) {
				Color[] colors = new Color[quads];
				int elementInd=0; 
				for (i=0; i<numFaces; i++) {
					size = faces[i].getSize();
					for (j=0; j<size; j++) {
						for (int k=0; k<discr+1; k++) {
							colors[elementInd] = m_elementSet.getElementColor( i);
							elementInd++;
						}
					}
				}
				setElementColors(colors);
				showElementColors(true);
			}
		}

		v1 = 0;
		nodeInd = numVert;
		for (i=0; i<numFaces; i++) {
			size = faces[i].getSize();
			// Generate polygons at the tube.
			v4 = nodeInd;
			// All but the last edge of a face link to the next edge's vertices; the last edge
			// wraps back to v4, the first edge vertex of the face.
			for (j=0; j<size-1; j++) {
				v2 = faces[i].m_data[(j+1)%size];
				v3 = faces[i].m_data[(j+2)%size];
				m_element[v1].m_data[0] = v2; 
				m_element[v1].m_data[1] = v3; 
				m_element[v1].m_data[2] = nodeInd+discr; 
				m_element[v1].m_data[3] = nodeInd;
				nodeInd++;
				v1++;
				// Add node to polygons.
				for (int k=0; k<discr-1; k++) {
					m_element[v1].m_data[0] = nodeInd-1; 
					m_element[v1].m_data[1] = nodeInd+discr-1; 
					m_element[v1].m_data[2] = nodeInd+discr; 
					m_element[v1].m_data[3] = nodeInd;
					nodeInd++;
					v1++;
				}
				m_element[v1].m_data[0] = nodeInd-1; 
				m_element[v1].m_data[1] = nodeInd+discr-1; 
				m_element[v1].m_data[2] = v3+numNodes; 
				m_element[v1].m_data[3] = v2+numNodes;

				v1++;
			}
			// Generate last polygon at the tube.
			v2 = faces[i].m_data[(j+1)%size];
			v3 = faces[i].m_data[(j+2)%size];

			m_element[v1].m_data[0] = v2; 
			m_element[v1].m_data[1] = v3; 
			m_element[v1].m_data[2] = v4; 
			m_element[v1].m_data[3] = nodeInd;

			nodeInd++;
			v1++;
			v4++;
			// Add node to polygons of dart.
			for (int k=0; k<discr-1; k++) {
				m_element[v1].m_data[0] = nodeInd-1; 
				m_element[v1].m_data[1] = v4-1; 
				m_element[v1].m_data[2] = v4; 
				m_element[v1].m_data[3] = nodeInd;
				nodeInd++;
				v1++;
				v4++;
			}
			m_element[v1].m_data[0] = nodeInd-1; 
			m_element[v1].m_data[1] = v4-1; 
			m_element[v1].m_data[2] = v3+numNodes; 
			m_element[v1].m_data[3] = v2+numNodes;
			v1++;
		}

		// Generate neighbours of elements and normals.
		makeNeighbour();
		makeElementNormals(); 
		makeVertexNormals();
	}

	/**
	 * Get arrow thickness.
	 */
	public PuDouble getArrowThickness() {
		return m_arrowThickness;
	}

	/**
	 * Set arrow thickness.
	 */
	public void setArrowThickness( double thickness) {
		m_arrowThickness.setValue( thickness);
	}

}
