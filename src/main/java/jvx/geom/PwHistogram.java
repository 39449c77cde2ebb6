package jvx.geom;

import java.util.ArrayList;
import java.util.HashSet;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;

import jvx.number.PuHistogram;
import jvx.project.PjWorkshop;

/**
 * Workshop showing a histogram of a quantity of an element set: the lengths of its edges, the areas
 * or the angles of its elements, or the valences of its vertices.
 */
public class PwHistogram extends PjWorkshop {
	/** Names of the quantities, in the order of their indices. */
	private static final String[] QUANTITY = {"Edge Length", "Element Area", "Element Angle (degree)", "Vertex Valence"};
	private static final int EDGE_LENGTH = 0;
	private static final int ELEMENT_AREA = 1;
	private static final int ELEMENT_ANGLE = 2;
	private static final int VERTEX_VALENCE = 3;

	/** Element set whose quantity is counted. */
	protected PgElementSet m_elementSet;
	/** Histogram of the quantity. */
	protected PuHistogram m_histogram;
	/** Index of the quantity. */
	private int m_quantity = EDGE_LENGTH;

	public PwHistogram() {
		super("Histogram");
		m_histogram = new PuHistogram("Histogram", this);
		if (getClass() == PwHistogram.class)
			init();
	}

	/** Histogram of the edge lengths. */
	public void init() {
		super.init();
		m_quantity = EDGE_LENGTH;
		computeSamples();
	}

	/** Set the element set and count its edge lengths. */
	public void setGeometry(PgGeometry geom) {
		if (!(geom instanceof PgElementSet)) {
			PsDebug.warning("geometry is no PgElementSet");
			return;
		}
		super.setGeometry(geom);
		m_elementSet = (PgElementSet) geom;
		computeSamples();
	}

	/** The histogram of the quantity. */
	public PuHistogram getHistogram() {
		return m_histogram;
	}
	/** Names of the quantities that can be counted. */
	public String[] getQuantities() {
		return QUANTITY.clone();
	}
	/** Index of the counted quantity in getQuantities(). */
	public int getQuantity() {
		return m_quantity;
	}
	/** Count the quantity with the given index in getQuantities(). */
	public void setQuantity(int quantity) {
		if (quantity < 0 || quantity >= QUANTITY.length) {
			PsDebug.warning("unknown quantity = " + quantity);
			return;
		}
		m_quantity = quantity;
		computeSamples();
	}

	/** A change of the histogram's settings needs no change of the geometry. */
	public boolean update(Object event) {
		if (event == m_histogram)
			return true;
		return super.update(event);
	}

	/** Give the values of the quantity to the histogram and count them. */
	private void computeSamples() {
		if (m_elementSet == null)
			return;
		m_histogram.setXAxisLabel(QUANTITY[m_quantity]);
		m_histogram.setTitle(QUANTITY[m_quantity] + " of " + m_elementSet.getName());
		m_histogram.setSamples(samples());
		m_histogram.update(m_histogram);
	}

	/** Values of the quantity: one per edge, element, corner of an element, or vertex. */
	private PdVector samples() {
		PgElementSet es = m_elementSet;
		int ne = es.getNumElements(), nv = es.getNumVertices();
		PdVector res = new PdVector(0);
		switch (m_quantity) {
		case EDGE_LENGTH: {
			ArrayList<int[]> edges = edges();
			res.setSize(edges.size());
			for (int i = 0; i < edges.size(); i++)
				res.m_data[i] = es.getVertex(edges.get(i)[0]).dist(es.getVertex(edges.get(i)[1]));
			break;
		}
		case ELEMENT_AREA:
			res.setSize(ne);
			for (int e = 0; e < ne; e++)
				res.m_data[e] = es.getAreaOfElement(e);
			break;
		case ELEMENT_ANGLE: {
			res.setSize(es.getNumElementIndices());
			int ind = 0;
			for (int e = 0; e < ne; e++) {
				int[] el = es.getElement(e).m_data;
				int size = el.length;
				for (int k = 0; k < size; k++) {
					PdVector v = es.getVertex(el[k]);
					PdVector u = PdVector.subNew(es.getVertex(el[(k + size - 1) % size]), v);
					PdVector w = PdVector.subNew(es.getVertex(el[(k + 1) % size]), v);
					double lu = u.length(), lw = w.length();
					double c = lu > 0. && lw > 0. ? u.dot(w) / (lu * lw) : 1.;
					res.m_data[ind++] = Math.toDegrees(Math.acos(Math.max(-1., Math.min(1., c))));
				}
			}
			break;
		}
		case VERTEX_VALENCE:
			res.setSize(nv);
			for (int[] edge : edges()) {
				res.m_data[edge[0]]++;
				res.m_data[edge[1]]++;
			}
			break;
		default:
		}
		return res;
	}

	/** Edges of the elements, each once. */
	private ArrayList<int[]> edges() {
		int nv = m_elementSet.getNumVertices();
		HashSet<Long> keys = new HashSet<>();
		ArrayList<int[]> res = new ArrayList<>();
		for (int e = 0; e < m_elementSet.getNumElements(); e++) {
			int[] el = m_elementSet.getElement(e).m_data;
			int size = el.length;
			for (int k = 0; k < size; k++) {
				int a = el[k], b = el[(k + 1) % size];
				if (a != b && keys.add(Long.valueOf(Math.min(a, b) * (long) nv + Math.max(a, b))))
					res.add(new int[] {a, b});
			}
		}
		return res;
	}
}
