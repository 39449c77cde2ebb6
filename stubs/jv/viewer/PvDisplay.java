/* Stand-in for the host's 3D display: a flat drawing of the geometries projected on the x-y plane, with picks, vertex drags and keys; no camera, lighting, depth or texture. */
package jv.viewer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgPolygonSet;
import jv.geom.PgTexture;
import jv.object.PsUpdateIf;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvCameraIf;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.project.PvViewerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Draws the visible geometries flat, projected on the x-y plane and fitted to the canvas:
 * elements filled in their element colours, or the mean of their vertex colours where the set
 * shows elements from vertex colours (else light grey), tagged elements (tag 1) in the mark colour
 * where the set shows them, edges, polygons, vertices and element names or vertex labels where the
 * geometry shows indices. A mouse press sends a pick event with the geometry, element and vertex
 * under the pointer to the pick listeners, a drag sends drag events. A press on a vertex of the
 * selected geometry outside its elements takes that vertex: it is sent as pickVertex, and a drag
 * moves it in the x-y plane, updates the geometry and sends dragVertex.
 */
public class PvDisplay extends Canvas implements PvDisplayIf {
	private static final Color ELEMENT_COLOR = new Color(210, 210, 210);
	/** Colour of tagged elements. */
	private static final Color MARK_COLOR = new Color(255, 0, 0);
	/** Tag of a marked element, and tag of the vertex taken by a press while the mouse is down. */
	private static final int TAG_MARK = 1, TAG_PICKED = 11;
	private final Vector<PgGeometry> m_geometries = new Vector<>();
	private final Vector<PvPickListenerIf> m_pickListener = new Vector<>();
	private PgGeometry m_selected;
	private PsUpdateIf m_parent;
	private PvViewerIf m_viewer;
	private final PvCamera m_camera = new PvCamera();
	private int m_majorMode;
	private String m_sceneTitle;
	private boolean m_bZBuffer;
	/** False while painting is switched off by setPaintTag(1, false). */
	private boolean m_bPaint = true;
	/** Current projection: screen = offset + scale * (x, -y). */
	private double m_scale = 1., m_offX, m_offY;
	/** Geometry and index of the vertex being dragged, null while none; the projection stays meanwhile. */
	private PgPointSet m_dragSet;
	private int m_dragInd;

	public PvDisplay() {
		setBackground(Color.white);
		setPreferredSize(new Dimension(500, 500));
		setFocusable(true);
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				requestFocus();
				pick(e.getX(), e.getY(), false);
			}
			public void mouseDragged(MouseEvent e) {
				pick(e.getX(), e.getY(), true);
			}
			public void mouseReleased(MouseEvent e) {
				if (m_dragSet != null && m_dragInd < m_dragSet.getNumVertices())
					m_dragSet.clearTagVertex(m_dragInd, TAG_PICKED);
				m_dragSet = null;
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public PsUpdateIf getFather() { return m_parent; }
	public void setParent(PsUpdateIf parent) { m_parent = parent; }
	/** Any update repaints the display. */
	public boolean update(Object event) {
		repaint();
		return true;
	}

	public boolean addGeometry(PgGeometryIf geom) {
		if (!(geom instanceof PgGeometry) || m_geometries.contains(geom))
			return false;
		m_geometries.add((PgGeometry) geom);
		((PgGeometry) geom).addDisplay(this);
		if (m_selected == null)
			m_selected = (PgGeometry) geom;
		repaint();
		return true;
	}
	public boolean removeGeometry(PgGeometryIf geom) {
		if (!m_geometries.remove(geom))
			return false;
		((PgGeometry) geom).removeDisplay(this);
		if (m_selected == geom)
			m_selected = m_geometries.isEmpty() ? null : m_geometries.lastElement();
		repaint();
		return true;
	}
	public boolean containsGeometry(PgGeometryIf geom) { return m_geometries.contains(geom); }
	public void selectGeometry(PgGeometryIf geom) {
		if (m_geometries.contains(geom))
			m_selected = (PgGeometry) geom;
	}
	public PgGeometryIf getSelectedGeometry() { return m_selected; }
	public PgGeometryIf[] getGeometries() { return m_geometries.toArray(new PgGeometryIf[0]); }
	public PgGeometryIf[] getVisibleGeometries() {
		Vector<PgGeometryIf> v = new Vector<>();
		for (PgGeometry g : m_geometries)
			if (g.isVisible())
				v.add(g);
		return v.toArray(new PgGeometryIf[0]);
	}

	public void addPickListener(PvPickListenerIf l) {
		if (l != null && !m_pickListener.contains(l))
			m_pickListener.add(l);
	}
	public void removePickListener(PvPickListenerIf l) { m_pickListener.remove(l); }
	/** The listener's picks come first. */
	public void requestPickFocus(PvPickListenerIf l) {
		m_pickListener.remove(l);
		m_pickListener.add(0, l);
	}
	public void releasePickFocus() {}

	public int getMajorMode() { return m_majorMode; }
	public void setMajorMode(int mode) { m_majorMode = mode; }
	public String getSceneTitle() { return m_sceneTitle; }
	public void setSceneTitle(String title) { m_sceneTitle = title; }
	public PvCameraIf getCamera() { return m_camera; }
	public PvViewerIf getViewer() { return m_viewer; }
	public void setViewer(PvViewerIf viewer) { m_viewer = viewer; }
	public Frame getFrame() {
		java.awt.Container c = getParent();
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		return (Frame) c;
	}
	public void setBackgroundColor(Color color) { setBackground(color); }
	public void setEnabledZBuffer(boolean flag) { m_bZBuffer = flag; }
	/** Show the geometries, background and title of this display in the other display too. */
	public void configure(PvDisplay display) {
		display.setBackground(getBackground());
		display.setSceneTitle(m_sceneTitle);
		for (PgGeometry g : m_geometries)
			display.addGeometry(g);
	}
	/** Switch painting on or off; tag 1 is the painting of the display. */
	public void setPaintTag(long tag, boolean flag) {
		if (tag == 1L)
			m_bPaint = flag;
	}
	/**
	 * Transformation from the display's view to the world; the flat display looks down the z-axis
	 * with x to the right and y up, so it is the identity for every kind.
	 */
	public PdMatrix getTransMatrix(int kind) {
		PdMatrix m = new PdMatrix(4);
		m.setIdentity();
		return m;
	}
	/**
	 * Paint the element colours of each shown element set that has a texture and element texture
	 * coordinates into a new texture image of the same size.
	 */
	public void burn() {
		for (PgGeometry g : m_geometries) {
			if (!(g instanceof PgElementSet))
				continue;
			PgElementSet es = (PgElementSet) g;
			PgTexture tex = es.getTexture();
			PdVector[][] coords = es.getElementTextures();
			if (tex == null || tex.getImage() == null || coords == null)
				continue;
			int w = tex.getImage().getWidth(null), h = tex.getImage().getHeight(null);
			if (w <= 0 || h <= 0)
				continue;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics gr = img.getGraphics();
			Color[] colors = es.getElementColors();
			for (int i = 0; i < es.getNumElements() && i < coords.length; i++) {
				if (coords[i] == null)
					continue;
				Polygon p = new Polygon();
				for (PdVector t : coords[i])
					p.addPoint((int) Math.round(t.m_data[0] * (w - 1)), (int) Math.round((1. - t.m_data[1]) * (h - 1)));
				gr.setColor(colors != null && i < colors.length && colors[i] != null ? colors[i] : es.getGlobalElementColor());
				gr.fillPolygon(p);
			}
			tex.setImage(img);
		}
		repaint();
	}
	/** The drawing is fitted to the canvas at each paint. */
	public void fit() { repaint(); }

	/** Fit the x-y bounds of the visible geometries into a canvas of the given size. */
	private void computeProjection(int w, int h) {
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (PgGeometry g : m_geometries) {
			if (!g.isVisible() || !(g instanceof PgPointSet))
				continue;
			PgPointSet ps = (PgPointSet) g;
			for (int i = 0; i < ps.getNumVertices(); i++) {
				double x = x(ps.getVertex(i)), y = y(ps.getVertex(i));
				xmin = Math.min(xmin, x); xmax = Math.max(xmax, x);
				ymin = Math.min(ymin, y); ymax = Math.max(ymax, y);
			}
		}
		if (xmin > xmax) {
			m_scale = 1.; m_offX = w / 2.; m_offY = h / 2.;
			return;
		}
		double size = Math.max(Math.max(xmax - xmin, ymax - ymin), 1e-10);
		m_scale = .85 * Math.min(w, h) / size;
		m_offX = w / 2. - m_scale * (xmin + xmax) / 2.;
		m_offY = h / 2. + m_scale * (ymin + ymax) / 2.;
	}
	private static double x(PdVector v) { return v.getSize() > 0 ? v.m_data[0] : 0.; }
	private static double y(PdVector v) { return v.getSize() > 1 ? v.m_data[1] : 0.; }
	private int sx(PdVector v) { return (int) Math.round(m_offX + m_scale * x(v)); }
	private int sy(PdVector v) { return (int) Math.round(m_offY - m_scale * y(v)); }

	private Polygon screenPolygon(PgPointSet ps, PiVector ind) {
		Polygon p = new Polygon();
		for (int k = 0; k < ind.getSize(); k++) {
			PdVector v = ps.getVertex(ind.m_data[k]);
			if (v != null)
				p.addPoint(sx(v), sy(v));
		}
		return p;
	}

	public void update(Graphics g) { paint(g); }
	public void paint(Graphics g) {
		if (!m_bPaint)
			return;
		Image buf = createImage(Math.max(1, getWidth()), Math.max(1, getHeight()));
		paintDisplay(buf.getGraphics(), getWidth(), getHeight());
		g.drawImage(buf, 0, 0, null);
	}
	/** Image of the display of the given size. */
	public BufferedImage getImage(int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		paintDisplay(img.getGraphics(), width, height);
		return img;
	}
	private void paintDisplay(Graphics g, int w, int h) {
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);
		if (m_dragSet == null)
			computeProjection(w, h);
		for (PgGeometry geom : m_geometries)
			if (geom.isVisible() && geom instanceof PgPointSet)
				paintGeometry(g, (PgPointSet) geom);
		if (m_sceneTitle != null) {
			g.setColor(Color.black);
			g.drawString(m_sceneTitle, 5, 15);
		}
	}
	private void paintGeometry(Graphics g, PgPointSet ps) {
		if (ps instanceof PgElementSet) {
			PgElementSet es = (PgElementSet) ps;
			Color[] colors = es.isShowingElementColors() ? es.getElementColors() : null;
			Color[] vcolors = es.isShowingElementFromVertexColors() ? es.getVertexColors() : null;
			for (int i = 0; i < es.getNumElements(); i++) {
				Polygon p = screenPolygon(es, es.getElement(i));
				if (es.isShowingElements()) {
					if (es.isShowingTaggedElements() && es.hasTagElement(i, TAG_MARK))
						g.setColor(MARK_COLOR);
					else if (vcolors != null)
						g.setColor(meanColor(vcolors, es.getElement(i)));
					else
						g.setColor(colors != null && i < colors.length && colors[i] != null ? colors[i] : ELEMENT_COLOR);
					g.fillPolygon(p);
				}
				if (es.isShowingEdges()) {
					g.setColor(Color.black);
					g.drawPolygon(p);
				}
			}
		} else if (ps instanceof PgPolygonSet) {
			PgPolygonSet pset = (PgPolygonSet) ps;
			Color[] colors = pset.isShowingPolygonColors() ? pset.getPolygonColors() : null;
			for (int i = 0; i < pset.getNumPolygons(); i++) {
				Polygon p = screenPolygon(pset, pset.getPolygon(i));
				g.setColor(colors != null && i < colors.length && colors[i] != null ? colors[i] : pset.getGlobalPolygonColor());
				g.drawPolyline(p.xpoints, p.ypoints, p.npoints);
			}
		} else if (ps instanceof PgPolygon) {
			PgPolygon pol = (PgPolygon) ps;
			Polygon p = new Polygon();
			for (int i = 0; i < pol.getNumVertices(); i++)
				p.addPoint(sx(pol.getVertex(i)), sy(pol.getVertex(i)));
			g.setColor(Color.blue);
			if (pol.isClosed())
				g.drawPolygon(p);
			else
				g.drawPolyline(p.xpoints, p.ypoints, p.npoints);
		}
		Color[] vcolors = ps.isShowingVertexColors() ? ps.getVertexColors() : null;
		for (int i = 0; i < ps.getNumVertices(); i++) {
			PdVector v = ps.getVertex(i);
			if (ps.isShowingVertices()) {
				g.setColor(vcolors != null && i < vcolors.length && vcolors[i] != null ? vcolors[i] : ps.getGlobalVertexColor());
				g.fillRect(sx(v) - 2, sy(v) - 2, 5, 5);
			}
			if (ps.isShowingVertexLabels() || ps.isShowingIndices() && !(ps instanceof PgElementSet)) {
				g.setColor(Color.red);
				g.drawString(v.getName() != null ? v.getName() : String.valueOf(i), sx(v) + 3, sy(v) - 3);
			}
		}
		if (ps instanceof PgElementSet && ps.isShowingIndices()) {
			PgElementSet es = (PgElementSet) ps;
			g.setColor(Color.black);
			for (int i = 0; i < es.getNumElements(); i++) {
				PiVector e = es.getElement(i);
				String label = e.getName() != null ? e.getName() : String.valueOf(i);
				Polygon p = screenPolygon(es, e);
				if (label.length() == 0 || p.npoints == 0)
					continue;
				java.awt.Rectangle b = p.getBounds();
				g.drawString(label, b.x + b.width / 2 - 3 * label.length(), b.y + b.height / 2 + 5);
			}
		}
	}

	/** Mean of the colours of the element's vertices; vertices without colour count light grey. */
	private static Color meanColor(Color[] vcolors, PiVector e) {
		int r = 0, g = 0, b = 0, n = Math.max(1, e.getSize());
		for (int k = 0; k < e.getSize(); k++) {
			int v = e.m_data[k];
			Color c = v < vcolors.length && vcolors[v] != null ? vcolors[v] : ELEMENT_COLOR;
			r += c.getRed(); g += c.getGreen(); b += c.getBlue();
		}
		return new Color(r / n, g / n, b / n);
	}

	/** Find what lies under the screen point and send it to the pick listeners; move a taken vertex. */
	private void pick(int px, int py, boolean drag) {
		if (drag && m_dragSet != null) {
			dragVertex(px, py);
			return;
		}
		m_dragSet = null;
		PvPickEvent event = null;
		for (int gi = m_geometries.size() - 1; gi >= 0 && event == null; gi--) {
			PgGeometry geom = m_geometries.get(gi);
			if (!geom.isVisible() || !(geom instanceof PgPointSet))
				continue;
			PgPointSet ps = (PgPointSet) geom;
			int vertexInd = -1;
			double best = 36.;
			for (int i = 0; i < ps.getNumVertices(); i++) {
				double dx = sx(ps.getVertex(i)) - px, dy = sy(ps.getVertex(i)) - py;
				if (dx * dx + dy * dy <= best) {
					best = dx * dx + dy * dy;
					vertexInd = i;
				}
			}
			int elementInd = -1;
			PdBary bary = null;
			if (ps instanceof PgElementSet) {
				PgElementSet es = (PgElementSet) ps;
				for (int i = es.getNumElements() - 1; i >= 0 && elementInd < 0; i--)
					if (screenPolygon(es, es.getElement(i)).contains(px, py)) {
						elementInd = i;
						bary = bary(es, i, px, py);
					}
			}
			if (vertexInd >= 0 || elementInd >= 0) {
				PdVector pos, normal = null;
				if (bary != null) {
					pos = new PdVector(ps.getDimOfVertices());
					PiVector e = ((PgElementSet) ps).getElement(elementInd);
					for (int k = 0; k < 3; k++)
						pos.blend(1., pos, bary.m_data[k], ps.getVertex(e.m_data[k]));
					if (ps.getDimOfVertices() == 3) {
						normal = PdVector.crossNew(PdVector.subNew(ps.getVertex(e.m_data[1]), ps.getVertex(e.m_data[0])),
							PdVector.subNew(ps.getVertex(e.m_data[2]), ps.getVertex(e.m_data[0])));
						normal.normalize();
					}
				} else
					pos = PdVector.copyNew(ps.getVertex(vertexInd));
				event = new PvPickEvent(geom, elementInd, vertexInd, pos, bary, normal);
			}
		}
		if (event == null)
			return;
		if (!drag && event.getGeometry() == m_selected && event.getElementInd() < 0) {
			m_dragSet = (PgPointSet) m_selected;
			m_dragInd = event.getVertexInd();
			m_dragSet.setTagVertex(m_dragInd, TAG_PICKED);
		}
		for (PvPickListenerIf l : m_pickListener.toArray(new PvPickListenerIf[0])) {
			if (drag)
				l.dragInitial(event);
			else
				l.pickInitial(event);
			if (!drag && m_dragSet != null)
				l.pickVertex(m_dragSet, m_dragInd, m_dragSet.getVertex(m_dragInd));
		}
	}
	/** Move the taken vertex to the screen point in the x-y plane, update its geometry and send the drag. */
	private void dragVertex(int px, int py) {
		if (m_dragInd >= m_dragSet.getNumVertices())
			return;
		PdVector v = m_dragSet.getVertex(m_dragInd);
		v.m_data[0] = (px - m_offX) / m_scale;
		if (v.getSize() > 1)
			v.m_data[1] = (m_offY - py) / m_scale;
		m_dragSet.update(m_dragSet);
		for (PvPickListenerIf l : m_pickListener.toArray(new PvPickListenerIf[0]))
			l.dragVertex(m_dragSet, m_dragInd, v);
	}
	/** Affine coordinates of the screen point with respect to the first three vertices of the element. */
	private PdBary bary(PgElementSet es, int ind, int px, int py) {
		PiVector e = es.getElement(ind);
		if (e.getSize() < 3)
			return null;
		PdVector a = es.getVertex(e.m_data[0]), b = es.getVertex(e.m_data[1]), c = es.getVertex(e.m_data[2]);
		double x0 = sx(a), y0 = sy(a), x1 = sx(b) - x0, y1 = sy(b) - y0, x2 = sx(c) - x0, y2 = sy(c) - y0;
		double det = x1 * y2 - x2 * y1;
		if (Math.abs(det) < 1e-12)
			return new PdBary(ind, 1., 0., 0.);
		double u = ((px - x0) * y2 - x2 * (py - y0)) / det, v = (x1 * (py - y0) - (px - x0) * y1) / det;
		return new PdBary(ind, 1. - u - v, u, v);
	}
}
