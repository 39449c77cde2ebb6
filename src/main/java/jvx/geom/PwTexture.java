/*
 * Assigns per-element texture coordinates to element sets and can lay out every triangle of a set
 * in a pixel image for burning. The static methods give each element fixed polygon coordinates,
 * stripes from vertex distances to tagged vertices, or coordinates encoding one or two vertex data
 * fields relative to thresholds. Each of them calls assureElementTextures before writing
 * coordinates and turns element texture display on at the end. burn needs a geometry stored by
 * setGeometry and an attached display; it reads the controller size, lets makeElementTextureCoords
 * pack all triangles into rows, and installs an image of the returned pixel size. The packing
 * sorts triangles by height and fills each row from a top and a bottom line, with newRow fixing
 * each row's height.
 */
package jvx.geom;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgTexture;
import jv.number.PuInteger;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.objectGui.PsImage;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuMath;
import jv.viewer.PvDisplay;

import jvx.project.PjWorkshop;

/**
 * Workshop for textures.
 */

public class PwTexture extends PjWorkshop {
	/**
	 * Image paths are appended to the install base, or to the code base when the install base is
	 * empty; the square image is used by makePatchTexture for every element set whose elements are
	 * not triangles.
	 */
	public static String m_defQuadTexture = "images/jvTextureSquareOpaque_sgl.gif";
	public static String m_defTriTexture = "images/jvTextureTriangleOpaque_med.jpg";
	/**
	 * Shared by makeDijkstraTexture and the single-field makeThresholdTexture, both of which map
	 * their data to the vertical texture coordinate.
	 */
	public static String m_defDijkstraTexture = "images/jvTextureDijkstra.gif";
	/**
	 * Stored by setGeometry, already triangulated there when needed; burn only warns and returns
	 * while it is null.
	 */
	protected PgElementSet m_geom;
	/**
	 * Controller for line integral convolution (LIC) texture size.
	 */
	protected PuInteger m_LICSize;
	protected Dimension m_textureSize = new Dimension(0, 0);
	/** Vertical gap between rows of the texture layout. */
	private static int VGAP = 8;

//-----------------------------------------------------------------------------
// Constructors
//-----------------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public PwTexture() {
		super(PsConfig.getMessage(51050));
		// The controller exists before init runs so that init can change its defaults; update
		// receives it as the event when its value changes.
		m_LICSize = new PuInteger(PsConfig.getMessage(54110), this);
		// If we are in the class itself initialization can be done,
		// otherwise the sub class must initialize itself.
		if (getClass() == PwTexture.class)
			init();
	}

//-----------------------------------------------------------------------------
// Public Methods
//-----------------------------------------------------------------------------

	/**
	 * Initialize the default values.
	 */
	public void init() {
		// The parent initialises first; the controller defaults are then changed to bounds 10 to
		// 500 and value 40, and only after that is the controller initialised so it takes the new
		// default.
		super.init();
		// change defaults of the controller
		m_LICSize.setDefBounds(10, 500, 5, 50);
		m_LICSize.setDefValue(40);
		// init controller after changing defaults
		m_LICSize.init();

	}

	/**
	 * Set geometry to work on.
	 */
	public void setGeometry(PgElementSet geom) {
		super.setGeometry(geom);
		// Only triangles are kept: any other element dimension is triangulated in place, which
		// changes the caller's geometry before it is stored.
		if (geom.getDimOfElements() != 3) {
			PsDebug.warning("geometry must be a triangulation");
			PgElementSet.triangulate(geom);
		}
		m_geom = geom;
	}

//-----------------------------------------------------------------------------
// Event Methods
//-----------------------------------------------------------------------------

	/**
	 * Update called from outside.
	 */
	public boolean update(Object event) {
		// Controller changes are consumed here without further work, since the size is read only
		// when burn runs; every other event, including null, reaches the parent.
		if (event == null)
			super.update(null);
		else if (event == m_LICSize) {
			return true;
		}
		return super.update(event);
	}

//-----------------------------------------------------------------------------
// Static Methods
//-----------------------------------------------------------------------------

	public static void makePatchTexture(PgElementSet geom) {
		// A texture is created only when the geometry has none; an existing texture and its image
		// are kept and only the coordinates below are rewritten.
		if (((PgPointSet) geom).getTexture() == null) {
			PgTexture texture = new PgTexture();
			String base = PsConfig.getInstBase();
			if (PuString.isEmpty(base))
				base = PsConfig.getCodeBase();
			String imgFile;
			if (geom.getDimOfElements() == 3)
				imgFile = base + m_defTriTexture;
			else
				imgFile = base + m_defQuadTexture;
			texture.setImageName(imgFile);
			PsImage imgGui = new PsImage(imgFile);
			imgGui.loadImage();
			Image img = imgGui.getImage();
			// If loading fails the texture keeps the image name but receives no image.
			if (img != null) {
				texture.setImage(img);
			}
			((PgPointSet) geom).setTexture(texture);
		}
		// The per-element coordinate arrays must exist, sized to each element's vertices, before
		// they are written; every element gets the same coordinates, so each shows the whole
		// image.
		geom.assureElementTextures();
		PdVector[][] textures = geom.getElementTextures();
		int eNum = geom.getNumElements();
		// Cases 3 to 8 place the vertices of a polygon inside the unit square, e.g. a hexagon gets
		// (0.25,0), (0.75,0), (1,0.5), (0.75,1), (0.25,1), (0,0.5).
		switch (geom.getDimOfElements()) {
			case 3:
				for (int i = 0; i < eNum; i++) {
					textures[i][0].set(0.0, 0.0);
					textures[i][1].set(1.0, 0.0);
					textures[i][2].set(0.5, 1.0);
				}
				break;
			case 4:
				for (int i = 0; i < eNum; i++) {
					textures[i][0].set(1.0, 0.0);
					textures[i][1].set(0.0, 0.0);
					textures[i][2].set(0.0, 1.0);
					textures[i][3].set(1.0, 1.0);
				}
				break;
			case 5:
				for (int i = 0; i < eNum; i++) {
					textures[i][0].set(0.3, 0.0);
					textures[i][1].set(0.6, 0.0);
					textures[i][2].set(1.0, 0.6);
					textures[i][3].set(0.5, 1.0);
					textures[i][4].set(0.0, 0.6);
				}
				break;
			case 6:
				for (int i = 0; i < eNum; i++) {
					textures[i][0].set(0.25, 0.0);
					textures[i][1].set(0.75, 0.0);
					textures[i][2].set(1.0, 0.5);
					textures[i][3].set(0.75, 1.0);
					textures[i][4].set(0.25, 1.0);
					textures[i][5].set(0.0, 0.5);
				}
				break;
			case 8:
				for (int i = 0; i < eNum; i++) {
					textures[i][0].set(0.3, 0.0);
					textures[i][1].set(0.6, 0.0);
					textures[i][2].set(1.0, 0.3);
					textures[i][3].set(1.0, 0.6);
					textures[i][4].set(0.6, 1.0);
					textures[i][5].set(0.3, 1.0);
					textures[i][6].set(0.0, 0.6);
					textures[i][7].set(0.0, 0.3);
				}
				break;
			// Any other common dimension, such as 7 or a mixed set, is handled per element:
			// triangles get three corners of the square, elements with four or more vertices get
			// the four corners on their first four vertices with the rest left as they were, and
			// smaller elements are untouched.
			default:
				for (int i = 0; i < eNum; i++) {
					int pNum = geom.getDimOfElement(i);
					if (pNum >= 3) {
						if (pNum == 3) {
							textures[i][0].set(1.0, 0.0);
							textures[i][1].set(0.0, 0.0);
							textures[i][2].set(0.0, 1.0);
						} else {
							textures[i][0].set(1.0, 0.0);
							textures[i][1].set(0.0, 0.0);
							textures[i][2].set(0.0, 1.0);
							textures[i][3].set(1.0, 1.0);
						}
					}
				}
				break;
		}
		geom.showElementTexture(true);
	}

	/**
	 * Non-triangle sets are triangulated in place, because the loop below reads exactly three
	 * vertices per element.
	 */
	public static void makeDijkstraTexture(PgElementSet geom) {
		if (geom.getDimOfElements() != 3)
			PgElementSet.triangulate(geom);

		// An existing texture object is reused, but its image name is always replaced by the
		// stripe image.
		PgTexture texture = ((PgPointSet) geom).getTexture();
		if (texture == null) {
			texture = new PgTexture();
		}
		String base = PsConfig.getInstBase();
		if (PuString.isEmpty(base))
			base = PsConfig.getCodeBase();
		String imageName = base + m_defDijkstraTexture;
		texture.setImageName(imageName);
		PsImage imgGui = new PsImage(imageName);
		imgGui.loadImage();
		Image img = imgGui.getImage();
		if (img != null) {
			texture.setImage(img);
		}
		((PgPointSet) geom).setTexture(texture);
		geom.assureElementTextures();

		int numE = geom.getNumElements();
		int numP = ((PgPointSet) geom).getNumVertices();
		int i;

		// collect all marked vertices
		int numM = 0;
		// Vertices carrying tag 1 become the start vertices of the distance computation; without
		// any such tag vertex 0 is used alone.
		for (i = 0; i < numP; i++)
			if (((PgPointSet) geom).hasTagVertex(i, 1))
				numM++;
		PiVector starts = new PiVector();
		if (numM == 0) {
			// only take one vertex
			starts.setSize(1);
			starts.m_data[0] = 0;
		} else {
			starts.setSize(numM);
			int s = 0;
			for (i = 0; i < numP; i++)
				if (((PgPointSet) geom).hasTagVertex(i, 1)) {
					starts.m_data[s] = i;
					s++;
				}
		}

		// calculate distance function at each vertex
		PdVector[][] textures = geom.getElementTextures();
		// The result holds one integer distance per vertex, indexed by vertex number.
		PiVector dist = PwGeodesic.getDijkstraDistance(geom, starts);

		// loop through all elements
		for (i = 0; i < numE; i++) {
			PiVector vIdx = geom.getElement(i);

			// look for min,max,other
			int min = 0, max, other;
			// Only the smallest distance is searched; max and other are just the next two vertices
			// in cyclic order, not sorted. E.g. distances (4,3,4) give min=1, max=2, other=0.
			if (dist.m_data[vIdx.m_data[1]] < dist.m_data[vIdx.m_data[min]])
				min = 1;
			if (dist.m_data[vIdx.m_data[2]] < dist.m_data[vIdx.m_data[min]])
				min = 2;
			max = (min + 1) % 3;
			other = (min + 2) % 3;

			// Vertices sharing the minimum distance go to y=0 and the rest to y=1, so the vertical
			// texture direction follows increasing distance; when all three are equal the triangle
			// is squeezed to a sliver of height 0.01 along y=0.
			if (dist.m_data[vIdx.m_data[max]] == dist.m_data[vIdx.m_data[min]]
				&& dist.m_data[vIdx.m_data[other]] == dist.m_data[vIdx.m_data[min]]) {
				// all points are minimum: degenerate triangle
				textures[i][min].set(0.0, 0.0);
				textures[i][max].set(0.5, 0.01);
				textures[i][other].set(1.0, 0.0);
			} else if (dist.m_data[vIdx.m_data[max]] == dist.m_data[vIdx.m_data[min]]) {
				// max-min-edge is on constant stripe
				textures[i][min].set(0.0, 0.0);
				textures[i][max].set(1.0, 0.0);
				textures[i][other].set(0.5, 1.0);
			} else if (dist.m_data[vIdx.m_data[other]] == dist.m_data[vIdx.m_data[min]]) {
				// min-other-edge is on constant stripe
				textures[i][min].set(0.0, 0.0);
				textures[i][max].set(0.5, 1.0);
				textures[i][other].set(1.0, 0.0);
			} else {
				textures[i][min].set(0.5, 0.0);
				textures[i][max].set(1.0, 1.0);
				textures[i][other].set(0.0, 1.0);
			}
		}
		geom.showElementTexture(true);
	}

	/**
	 * A data vector whose size differs from the vertex count leaves the geometry unchanged with a
	 * warning.
	 */
	public static void makeThresholdTexture(PgElementSet geom, PdVector data, double threshold) {
		// make sure that data array is valid.
		int numP = ((PgPointSet) geom).getNumVertices();
		if (data.getSize() != numP) {
			PsDebug.warning("Size of data does not fit to the geometry.");
			return;
		}
		// An existing texture object is reused; its image is replaced by the stripe image.
		PgTexture texture = ((PgPointSet) geom).getTexture();
		if (texture == null) {
			texture = new PgTexture();
		}
		String base = PsConfig.getInstBase();
		if (PuString.isEmpty(base))
			base = PsConfig.getCodeBase();
		String imageName = base + m_defDijkstraTexture;
		texture.setImageName(imageName);
		PsImage imgGui = new PsImage(imageName);
		imgGui.loadImage();
		Image img = imgGui.getImage();
		if (img != null) {
			texture.setImage(img);
		}
		((PgPointSet) geom).setTexture(texture);
		geom.assureElementTextures();

		int i, k;
		int numE = geom.getNumElements();
		PiVector vIdx;
		PdVector[][] textures = geom.getElementTextures();

		// loop through all elements
		for (i = 0; i < numE; i++) {
			vIdx = geom.getElement(i);
			// x runs from 0 to 1 across the element's vertices in index order, e.g. 0, 0.5 and 1
			// for a triangle.
			int dim = vIdx.getSize();
			double scale = 1.;
			double maxDist = 0.;

			// look for max distance to threshold
			for (k = 0; k < dim; k++) {
				if (Math.abs(data.m_data[vIdx.m_data[k]] - threshold) > maxDist)
					maxDist = Math.abs(data.m_data[vIdx.m_data[k]] - threshold);
			}
			// The power-of-two scale puts the largest deviation from the threshold between 0.25
			// and 0.5, keeping every y in [0,1]; e.g. deviations 0.1 and -0.05 give scale 4 and y
			// values 0.9 and 0.3. If all vertices equal the threshold, scale stays 1 and every y
			// is 0.5. Since each element has its own scale, only the threshold level y=0.5 lines
			// up across shared edges.
			if (maxDist != 0) {
				while (maxDist * scale < 0.25)
					scale *= 2.;
				while (maxDist * scale > 0.5)
					scale *= 0.5;
			}

			// set texture values.
			for (k = 0; k < dim; k++) {
				textures[i][k].set(1.0 * k / (dim - 1.),
					0.5 + scale * (data.m_data[vIdx.m_data[k]] - threshold));
			}
		}
		geom.showElementTexture(true);
	}

	/**
	 * One field with one threshold is delegated to the single-field version; any other count than
	 * two of each, or a size mismatch, leaves the geometry unchanged with a warning.
	 */
	public static void makeThresholdTexture(PgElementSet geom, PdVector[] data, double[] threshold) {
		if (data.length == 1 && threshold.length == 1) {
			makeThresholdTexture(geom, data[0], threshold[0]);
			return;
		}
		if (data.length != 2 || threshold.length != 2) {
			PsDebug.warning("Wrong size of data array.");
			return;
		}
		int numP = ((PgPointSet) geom).getNumVertices();
		if (data[0].getSize() != numP || data[1].getSize() != numP) {
			PsDebug.warning("Size of data does not fit to the geometry.");
			return;
		}
		// This variant loads no image: a new texture stays without one, and an existing texture
		// keeps its own.
		PgTexture texture = ((PgPointSet) geom).getTexture();
		if (texture == null) {
			texture = new PgTexture();
		}
		((PgPointSet) geom).setTexture(texture);
		geom.assureElementTextures();

		int i, j, k;
		int numE = geom.getNumElements();
		PiVector vIdx;
		PdVector[][] textures = geom.getElementTextures();
		double[] scale = new double[2];
		double[] maxDist = new double[2];

		// loop through all elements
		for (i = 0; i < numE; i++) {
			vIdx = geom.getElement(i);
			int dim = vIdx.getSize();
			// Each field gets its own power-of-two scale as in the single-field version, and the
			// two fields become x and y, so the threshold pair lands on (0.5,0.5) in every
			// element.
			for (j = 0; j < 2; j++) {
				scale[j] = 1.;
				maxDist[j] = 0.;

				// look for max distance to threshold
				for (k = 0; k < dim; k++) {
					if (Math.abs(data[j].m_data[vIdx.m_data[k]] - threshold[j]) > maxDist[j])
						maxDist[j] = Math.abs(data[j].m_data[vIdx.m_data[k]] - threshold[j]);
				}
				if (maxDist[j] != 0) {
					while (maxDist[j] * scale[j] < 0.25)
						scale[j] *= 2.;
					while (maxDist[j] * scale[j] > 0.5)
						scale[j] *= 0.5;
				}
			}

			// set texture values.
			for (k = 0; k < dim; k++) {
				textures[i][k].set(0.5 + scale[0] * (data[0].m_data[vIdx.m_data[k]] - threshold[0]),
					0.5 + scale[1] * (data[1].m_data[vIdx.m_data[k]] - threshold[1]));
			}
		}
		geom.showElementTexture(true);
	}

	public int getLicSize() {
		return m_LICSize.getValue();
	}

//-----------------------------------------------------------------------------
// Class Methods
//-----------------------------------------------------------------------------

	/**
	 * Set Controller for line integral convolution (LIC) texture size.
	 */
	public void setLicSize(int size) {
		m_LICSize.setValue(size);
	}

	/**
	 * Requires a geometry from setGeometry and an attached display; either missing only produces a
	 * warning.
	 */
	public void burn() {
		if (m_geom == null) {
			PsDebug.warning("missing geometry");
			return;
		}
		PvDisplay display = (PvDisplay) getDisplay();
		if (display == null) {
			PsDebug.warning("missing display");
			return;
		}
		int licSize = m_LICSize.getValue();
		// The call rewrites the element texture coordinates of m_geom and returns the scale factor
		// and the image width and height in pixels; a factor near zero, as returned for a set
		// without elements, ends here before any texture is replaced.
		double[] sizeFac = makeElementTextureCoords(m_geom, licSize);
		if (sizeFac[0] < 1.e-10)
			return;
		int width = (int) sizeFac[1];
		int height = (int) sizeFac[2];
		// The new image has exactly the laid-out pixel size, with a scan line length equal to the
		// width, and replaces the geometry's texture.
		int[] pixels = new int[width * height];
		PgTexture texture = new PgTexture();
		texture.setImage(PsConfig.getFrame().createImage(
			new MemoryImageSource(width, height, pixels, 0, width)));
		((PgPointSet) m_geom).setTexture(texture);
		m_geom.showElementTexture(true);
		// The geometry is updated with its new texture before the display is asked to burn and
		// repaint.
		m_geom.update(m_geom);

		display.burn();
		display.repaint();
	}

	/**
	 * Shifts the texture coordinates of each element by an integer vector
	 * such that the center of the element's bounding box lies in [0,1)^2.
	 * 
	 * @param textures
	 *            array of texture coordinates to "compactify".
	 * 
	 */
	public static void compactPeriodicTextures(PdVector[][] textures) {
		if (textures == null) {
			PsDebug.warning("no texture");
			return;
		}
		PdVector maxP = new PdVector(2);
		PdVector minP = new PdVector(2);
		int i, j;
		for (i = 0; i < textures.length; i++) {
			// The bounds are reset for each element, so every element is shifted independently.
			maxP.setConstant(Double.NEGATIVE_INFINITY);
			minP.setConstant(Double.POSITIVE_INFINITY);
			for (j = 0; j < textures[i].length; j++) {
				maxP.m_data[0] = Math.max(maxP.m_data[0], textures[i][j].m_data[0]);
				maxP.m_data[1] = Math.max(maxP.m_data[1], textures[i][j].m_data[1]);
				minP.m_data[0] = Math.min(minP.m_data[0], textures[i][j].m_data[0]);
				minP.m_data[1] = Math.min(minP.m_data[1], textures[i][j].m_data[1]);
			}
			// The bounding box center is floored to an integer vector and subtracted from every
			// vertex, so coordinates only move by whole periods; e.g. a box from (2.2,-0.7) to
			// (3.4,-0.1) has center (2.8,-0.4), floored to (2,-1), and every vertex shifts by
			// (-2,1).
			maxP.add(minP);
			maxP.multScalar(0.5);
			maxP.m_data[0] = Math.floor(maxP.m_data[0]);
			maxP.m_data[1] = Math.floor(maxP.m_data[1]);
			for (j = 0; j < textures[i].length; j++)
				textures[i][j].sub(maxP);
		}
	}

	public static double[] makeElementTextureCoords(PgElementSet geom, int pixelSize) {
		((PgPointSet) geom).setDimOfTextures(2);
		geom.assureElementTextures();

		// An empty set returns factor, width and height all 0, which burn treats as nothing to lay
		// out.
		int numE = geom.getNumElements();
		int i, j;

		// deal with empty geometry: return 0-size
		if (numE == 0)
			return new double[] { 0., 0., 0. };


		// find longest edge
		double maxEdge = 0.;
		// Per element, max holds the local index j whose opposite edge, the direction (0,1,-1)
		// rotated to start at j, is longest; LHeight is the apex foot's distance along it, RHeight
		// the height over it, angleh and angleb its two base angles, and area half base times
		// height in pixels.
		double maxHeight = 0.;
		PiVector max = new PiVector(numE);
		PdVector longestEdge = new PdVector(numE);
		PdVector LHeight = new PdVector(numE);
		PdVector RHeight = new PdVector(numE);
		PdVector angleh = new PdVector(numE);
		PdVector angleb = new PdVector(numE);
		PdVector area = new PdVector(numE);
		PdBaryDir baryEdge = new PdBaryDir(3);	// work variable
		PdBaryDir baryDiff = new PdBaryDir(3);	// work variable

		for (i = 0; i < numE; i++) {
			max.m_data[i] = 0;
			longestEdge.m_data[i] = 0.;
			for (j = 0; j < 3; j++) {
				baryEdge.m_data[j] = 0.;
				baryEdge.m_data[(j + 1) % 3] = 1.;
				baryEdge.m_data[(j + 2) % 3] = -1.;
				double dd = PwBary.norm(geom, i, baryEdge, (j == 0));
				if (dd > longestEdge.m_data[i]) {
					max.m_data[i] = j;
					longestEdge.m_data[i] = dd;
				}
				if (dd > maxEdge)
					maxEdge = dd;
			}

			// find LHeight and RHeight
			int maxVert = max.m_data[i];
			baryEdge.m_data[maxVert] = 0.;
			baryEdge.m_data[(maxVert + 1) % 3] = 1.;
			baryEdge.m_data[(maxVert + 2) % 3] = -1.;
			// baryDiff runs from vertex maxVert+2 to vertex maxVert, so LHeight measures the apex
			// foot from the maxVert+2 end of the longest edge, in geometry units.
			baryDiff.m_data[maxVert] = 1.;
			baryDiff.m_data[(maxVert + 1) % 3] = 0.;
			baryDiff.m_data[(maxVert + 2) % 3] = -1.;
			// projection of the adjacent edge onto the longest edge
			LHeight.m_data[i] = PwBary.scalar(geom, i, baryEdge, baryDiff, false) / longestEdge.m_data[i];
			double bDD = PwBary.norm(geom, i, baryDiff, false);
			// The height follows by Pythagoras; rounding can make the square slightly negative, so
			// it is clamped to 0.
			bDD = bDD * bDD - LHeight.m_data[i] * LHeight.m_data[i];
			if (bDD < 0.)
				bDD = 0.;
			RHeight.m_data[i] = Math.sqrt(bDD);
			if (RHeight.m_data[i] > maxHeight)
				maxHeight = RHeight.m_data[i];
			// A projection below 1e-10 is recorded as a right angle instead of being divided by;
			// the other end is handled the same way.
			if (LHeight.m_data[i] < 1.e-10) {
				angleh.setEntry(i, Math.PI / 2.);
			} else {
				angleh.setEntry(i, Math.atan(RHeight.m_data[i] / LHeight.m_data[i]));
			}
			double bLHeight = longestEdge.m_data[i] - LHeight.m_data[i];
			if (bLHeight < 1.e-10) {
				angleb.setEntry(i, Math.PI / 2.);
			} else {
				angleb.setEntry(i, Math.atan(RHeight.m_data[i] / bLHeight));
			}
		}

		// scale to pixel units, the longest edge gets pixelSize pixels
		double factor = pixelSize / maxEdge;
		for (i = 0; i < numE; i++) {
			longestEdge.m_data[i] = Math.ceil(longestEdge.m_data[i] * factor);
			LHeight.m_data[i] = Math.ceil(LHeight.m_data[i] * factor);
			RHeight.m_data[i] = Math.ceil(RHeight.m_data[i] * factor);
			area.m_data[i] = longestEdge.m_data[i] * RHeight.m_data[i] / 2.;
		}

		// now sort elements by height
		int[] order = new int[numE];
		// After the reversal order descends by height, so newRow, which takes the first unplaced
		// element, opens each row with the tallest one left.
		PuMath.heapsort(numE, RHeight.m_data, order);
		// reverse the order
		int numE50 = numE / 2;
		for (i = 0; i < numE50; i++) {
			int ii = order[i];
			order[i] = order[numE - 1 - i];
			order[numE - 1 - i] = ii;
		}

		int width = 0; // maximal width of all finished rows
		int H = 0; // total height
		// Integer pixel positions per element vertex, x to the right and y downward from the image
		// top.
		PiVector[][] vTex = new PiVector[numE][3];
		// Each placed triangle is padded by hg/2, 6 pixels, on both sides.
		int hg = 12; // horizontal gap
		boolean elementLeft[] = new boolean[numE];
		int numLeft = numE;
		// size-0-triangles are not placed
		for (i = 0; i < numE; i++) {
			// Elements with zero pixel height or base get all three corners at pixel (0,0) and are
			// excluded from numLeft, so the layout loop never waits for them.
			if (RHeight.m_data[order[i]] < 1.e-10
				|| longestEdge.m_data[order[i]] < 1.e-10) {
				numLeft--;
				elementLeft[order[i]] = false;
				vTex[order[i]][0] = new PiVector(0, 0);
				vTex[order[i]][1] = new PiVector(0, 0);
				vTex[order[i]][2] = new PiVector(0, 0);
			} else
				elementLeft[order[i]] = true;
		}

		// find estimate of target row width
		double totalArea = 0.;
		// The first target row width is two thirds of the summed pixel bases; the bisection below
		// then moves it by halving steps until the summed height of the rows it would produce,
		// layerHeight, lies within a factor 1.5 of it, giving a roughly square image. E.g. bases
		// summing to 300 give a target of 200 and step 100; with a tallest height of 40, 200 > 60,
		// so the target drops to 100.
		for (i = 0; i < numE; i++)
			totalArea += 2. * longestEdge.m_data[i] / 3.;
		double width2 = totalArea / 2.;
		// When even the tallest element has near-zero height, the first estimate is kept.
		double layerHeight = RHeight.m_data[order[0]];
		if (layerHeight > 1.e-10) {
			while (totalArea > 1.5 * layerHeight || totalArea < layerHeight * 2. / 3.) {
				if (totalArea > 1.5 * layerHeight)
					totalArea -= width2;
				else
					totalArea += width2;
				width2 /= 2.;
				layerHeight = 0.;
				double theWidth = 0.;
				for (i = 0; i < numE; i++) {
					theWidth += 2. * longestEdge.m_data[order[i]] / 3.;
					if (theWidth > totalArea) {
						layerHeight += RHeight.m_data[order[i]];
						theWidth = 0.;
					}
				}
			}
		}

		// initialize row
		int rowTop = VGAP / 2; // y coord of the top line of the current row
		int edgeWidth = 0; // used width on the top line of the current row
		int baryWidth = 0; // used width on the bottom line of the current row
		// A row is as tall as its first element plus VGAP, with VGAP/2 above and below the
		// elements; H sums the row heights and ends as the image height.
		int currentRowHeight = newRow(elementLeft, RHeight, order, VGAP);
		H += currentRowHeight;

		// do the layout
		int maxViewCounts = 100;
		// Each row has a top line and a bottom line; edgeWidth and baryWidth are how far each is
		// filled. Each step adds one triangle to the shorter line: base on the bottom line with
		// apex up, or base on the top line with apex down.
		while (numLeft > 0) {
			// A row closes once either line passes the target width; its longer line may raise the
			// image width.
			if (edgeWidth > totalArea || baryWidth > totalArea) {
				// first finish current row
				if (edgeWidth > width)
					width = edgeWidth;
				if (baryWidth > width)
					width = baryWidth;

				// initialize new row
				rowTop = H + VGAP / 2;
				edgeWidth = 0;
				baryWidth = 0;
				currentRowHeight = newRow(elementLeft, RHeight, order, VGAP);
				H += currentRowHeight;
				continue;
			}
			// Usable height between the two lines, without the gap.
			int newRowHeight = currentRowHeight - VGAP;
			// angle is the slant of the free gap between the end of the bottom line and the end of
			// the top line over the row height; each candidate's base angles are compared with it.
			if (edgeWidth > baryWidth) {
				// put new block on the bottom line
				double angle = Math.atan((double) newRowHeight / (edgeWidth - baryWidth));
				// look for the block wasting least space
				double optimal = Double.MAX_VALUE;
				int picked = -1;
				boolean lOn_Bottom = false;
				int numViewed = 0;
				// Each candidate is tried in two mirrored orientations; neededSpace estimates the
				// row area consumed minus the triangle's own area, and the least waste wins, with
				// lOn_Bottom recording the chosen orientation.
				for (i = 0; i < numE; i++) {
					if (numViewed > maxViewCounts)
						break;
					int ii = order[i];
					if (!elementLeft[ii])
						continue;
					numViewed++;
					double neededSpace;
					if (angleb.m_data[ii] < angle) {
						int xEnd = (int) (baryWidth + hg + longestEdge.m_data[ii]
							- LHeight.m_data[ii] * newRowHeight / RHeight.m_data[ii]);
						if (xEnd <= edgeWidth) {
							neededSpace = newRowHeight * (hg + longestEdge.m_data[ii]) / 2. - area.m_data[ii];
						} else {
							neededSpace = newRowHeight
								* ((hg + longestEdge.m_data[ii] - xEnd + edgeWidth - 1.) / 2. + xEnd - edgeWidth + 1.)
								- area.m_data[ii];
						}
					} else {
						neededSpace = newRowHeight
							* (hg + (edgeWidth - baryWidth) * RHeight.m_data[ii] / newRowHeight + LHeight.m_data[ii])
							/ 2. - area.m_data[ii];
					}
					if (neededSpace < optimal) {
						optimal = neededSpace;
						picked = ii;
						lOn_Bottom = false;
					}
					if (angleh.m_data[ii] < angle) {
						int xEnd = (int) (baryWidth + hg + LHeight.m_data[ii] * newRowHeight / RHeight.m_data[ii]);
						if (xEnd <= edgeWidth) {
							neededSpace = newRowHeight * (hg + longestEdge.m_data[ii]) / 2. - area.m_data[ii];
						} else {
							neededSpace = newRowHeight
								* ((hg + longestEdge.m_data[ii] - xEnd + edgeWidth - 1.) / 2. + xEnd - edgeWidth + 1.)
								- area.m_data[ii];
						}
					} else {
						neededSpace = newRowHeight
							* (hg + (edgeWidth - baryWidth) * RHeight.m_data[ii] / newRowHeight + longestEdge.m_data[ii]
								- LHeight.m_data[ii]) / 2. - area.m_data[ii];
					}
					if (neededSpace < optimal) {
						optimal = neededSpace;
						picked = ii;
						lOn_Bottom = true;
					}
				}
				if (picked == -1)
					throw new IllegalStateException("OUCH!!!");
				// make the new block
				int n = max.m_data[picked];
				int nLeftP, nRightP;
				if (lOn_Bottom) {
					nLeftP = 2;
					nRightP = 1;
				} else {
					nLeftP = 1;
					nRightP = 2;
				}
				double thisLongestEdge;
				if (lOn_Bottom)
					thisLongestEdge = longestEdge.m_data[picked] - LHeight.m_data[picked];
				else
					thisLongestEdge = LHeight.m_data[picked];
				// The wide version starts the base right after the bottom line's end; otherwise
				// the whole triangle shifts right by the gap's width at the apex height, so the
				// apex clears the top line's end.
				if ((angleb.m_data[picked] < angle && !lOn_Bottom) || (angleh.m_data[picked] < angle && lOn_Bottom)) {
					// draw left wide version
					vTex[picked][(n + nLeftP) % 3] =
						new PiVector(baryWidth + hg / 2, newRowHeight + rowTop);
					vTex[picked][(n + nRightP) % 3] = new PiVector(
						baryWidth + hg / 2 + (int) longestEdge.m_data[picked],
						newRowHeight + rowTop);
					vTex[picked][n] = new PiVector(baryWidth + hg / 2 + (int) (longestEdge.m_data[picked] - thisLongestEdge),
						newRowHeight + rowTop - (int) RHeight.m_data[picked]);
				} else { //		draw square version
					vTex[picked][(n + nLeftP) % 3] = new PiVector((int) (baryWidth + hg / 2 + (edgeWidth - baryWidth)
						* RHeight.m_data[picked] / newRowHeight + thisLongestEdge
						- longestEdge.m_data[picked]), newRowHeight + rowTop);
					vTex[picked][(n + nRightP) % 3] = new PiVector((int) (baryWidth + hg / 2 + (edgeWidth - baryWidth)
						* RHeight.m_data[picked] / newRowHeight + thisLongestEdge), newRowHeight + rowTop);
					vTex[picked][n] = new PiVector((int) (baryWidth + hg / 2 + (edgeWidth - baryWidth)
						* RHeight.m_data[picked] / newRowHeight), newRowHeight + rowTop
						- (int) RHeight.m_data[picked]);
				}
				// correct the envelope
				edgeWidth = (int) Math.max(edgeWidth + hg / 2,
					vTex[picked][(n + nRightP) % 3].m_data[0] - thisLongestEdge * newRowHeight
						/ RHeight.m_data[picked] + hg / 2);
				baryWidth = vTex[picked][(n + nRightP) % 3].m_data[0] + hg / 2;
				// Both line ends now lie half a gap past the new triangle: the bottom line past
				// its base, the top line past where its right side reaches the row top, or just
				// half a gap further when that point lies before the old end.
				elementLeft[picked] = false;
				numLeft--;

			} else {
				// put new block on the top line
				double angle;
				// In this branch the bottom line is at least as long; equal ends give a vertical
				// gap, angle pi/2.
				if (baryWidth != edgeWidth)
					angle = Math.atan((double) newRowHeight / (baryWidth - edgeWidth));
				else
					angle = Math.PI / 2.;
				// look for the block wasting least space
				double optimal = Double.MAX_VALUE;
				int picked = -1;
				boolean lOn_Bottom = false;
				int numViewed = 0;
				// Mirror of the bottom-line search: the candidate hangs from the top line with its
				// apex pointing down, and the same waste estimate picks the element and
				// orientation.
				for (i = 0; i < numE; i++) {
					if (numViewed > maxViewCounts)
						break;
					int ii = order[i];
					if (!elementLeft[ii])
						continue;
					numViewed++;
					double neededSpace;
					if (angleh.m_data[ii] < angle) {
						int xEnd = (int) (edgeWidth + hg + longestEdge.m_data[ii]
							- (longestEdge.m_data[ii] - LHeight.m_data[ii]) * newRowHeight / RHeight.m_data[ii]);
						if (xEnd <= baryWidth) {
							neededSpace = newRowHeight * (hg + longestEdge.m_data[ii]) / 2. - area.m_data[ii];
						} else {
							neededSpace = newRowHeight
								* ((hg + longestEdge.m_data[ii] - xEnd + baryWidth - 1.) / 2. + xEnd - baryWidth + 1.)
								- area.m_data[ii];
						}
					} else {
						neededSpace = newRowHeight
							* (hg + (baryWidth - edgeWidth) * RHeight.m_data[ii] / newRowHeight + longestEdge.m_data[ii]
								- LHeight.m_data[ii]) / 2. - area.m_data[ii];
					}
					if (neededSpace < optimal) {
						optimal = neededSpace;
						picked = ii;
						lOn_Bottom = false;
					}
					if (angleb.m_data[ii] < angle) {
						int xEnd = (int) (baryWidth + hg + longestEdge.m_data[ii]
							- LHeight.m_data[ii] * newRowHeight / RHeight.m_data[ii]);
						if (xEnd <= edgeWidth) {
							neededSpace = newRowHeight * (hg + longestEdge.m_data[ii]) / 2. - area.m_data[ii];
						} else {
							neededSpace = newRowHeight
								* ((hg + longestEdge.m_data[ii] - xEnd + edgeWidth - 1.) / 2. + xEnd - edgeWidth + 1.)
								- area.m_data[ii];
						}
					} else {
						neededSpace = newRowHeight
							* (hg + (edgeWidth - baryWidth) * RHeight.m_data[ii] / newRowHeight + LHeight.m_data[ii])
							/ 2. - area.m_data[ii];
					}
					if (neededSpace < optimal) {
						optimal = neededSpace;
						picked = ii;
						lOn_Bottom = true;
					}
				}
				if (picked == -1)
					throw new IllegalStateException("OUCH (2)!!!");
				// make the new block
				int n = max.m_data[picked];
				int nLeftP, nRightP;
				double thisLongestEdge;
				if (lOn_Bottom) {
					nLeftP = 2;
					nRightP = 1;
				} else {
					nLeftP = 1;
					nRightP = 2;
				}
				if (lOn_Bottom)
					thisLongestEdge = longestEdge.m_data[picked] - LHeight.m_data[picked];
				else
					thisLongestEdge = LHeight.m_data[picked];
				// The wide version starts right after the top line's end; otherwise the triangle
				// shifts right by the gap's width at the apex depth.
				if ((angleh.m_data[picked] < angle && !lOn_Bottom) || (angleb.m_data[picked] < angle && lOn_Bottom)) {
					// draw left wide version
					vTex[picked][(n + nRightP) % 3] =
						new PiVector(edgeWidth + hg / 2, rowTop);
					vTex[picked][(n + nLeftP) % 3] = new PiVector(
						edgeWidth + hg / 2 + (int) longestEdge.m_data[picked],
						rowTop);
					vTex[picked][n] = new PiVector(edgeWidth + hg / 2 + (int) thisLongestEdge,
						rowTop + (int) RHeight.m_data[picked]);
				} else { //		draw square version
					vTex[picked][(n + nRightP) % 3] = new PiVector((int) (edgeWidth + hg / 2 + (baryWidth - edgeWidth)
						* RHeight.m_data[picked] / newRowHeight - thisLongestEdge), rowTop);
					vTex[picked][(n + nLeftP) % 3] = new PiVector((int) (edgeWidth + hg / 2 + (baryWidth - edgeWidth)
						* RHeight.m_data[picked] / newRowHeight - thisLongestEdge + longestEdge.m_data[picked]), rowTop);
					vTex[picked][n] = new PiVector((int) (edgeWidth + hg / 2 + (baryWidth - edgeWidth)
						* RHeight.m_data[picked] / newRowHeight), rowTop
						+ (int) RHeight.m_data[picked]);
				}
				// correct the envelope
				edgeWidth = vTex[picked][(n + nLeftP) % 3].m_data[0] + hg / 2;
				baryWidth = (int) Math.max(baryWidth + hg / 2,
					vTex[picked][(n + nLeftP) % 3].m_data[0] - (longestEdge.m_data[picked] - thisLongestEdge)
						* newRowHeight / RHeight.m_data[picked] + hg / 2);
				// Here the top line ends half a gap past the base, and the bottom line past where
				// the triangle's slanted side meets it.
				elementLeft[picked] = false;
				numLeft--;
			}
		}
		// include the last row in the total width
		if (edgeWidth > width)
			width = edgeWidth;
		if (baryWidth > width)
			width = baryWidth;

		// and now normalize the whole texture map
		double xWidth = 1. / width;
		double yHeight = 1. / H;
		PdVector[][] textures = new PdVector[numE][3];
		for (i = 0; i < numE; i++) {
			for (j = 0; j < 3; j++)
				textures[i][j] = new PdVector(
					vTex[i][j].m_data[0] * xWidth, 1. - vTex[i][j].m_data[1] * yHeight);
		}
		// Each element gets exactly three coordinates, replacing the arrays ensured at the start.
		geom.setElementTextures(textures);

		// return image parameter
		double[] params = new double[3];
		params[0] = factor;
		params[1] = width;
		params[2] = H;
		return params;
	}

	/**
	 * Returns the height of the first element in the given order which is not yet placed,
	 * increased by the gap.
	 */
	private static int newRow(boolean[] elementLeft, PdVector RHeight, int[] order, int gap) {
		double minHeight = 0.;
		int numE = elementLeft.length;
		int i;
		for (i = 0; i < numE; i++) {
			if (elementLeft[order[i]]) {
				break;
			}
		}
		// When every element is placed the row is only the gap tall; heights were already rounded
		// up to whole pixels, so the cast drops nothing.
		if (i == numE)
			return gap;
		return (int) RHeight.m_data[order[i]] + gap;
	}
}
