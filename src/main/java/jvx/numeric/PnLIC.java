package jvx.numeric;

import jv.geom.PgElementSet;
import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.objectGui.PsScanline;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PwBary;
import jvx.geom.PwTexture;

public class PnLIC {

	protected PgElementSet m_geom; //texure space geometry
	protected int m_maxhits = 3;    //maximal number of hits of a pixel
	protected PnGeodesicRK m_rk;      // runge kutta algorithm + direction field
	protected double m_integralh = 1.0; //step size of runge kutta

	protected int m_width;   // size of the target window
	protected int m_height;
	protected int[] m_pix;   //target window
	protected PdVector[][] m_texCoords;
	protected double m_steplen; // length of the steps taken by the runge kutta algorithm
	protected int m_kernelwidth = 100; //this can have quite an effect on the result (for very small windows)
	protected int m_minKernel = 1;
	protected double m_kernelwidthWorld = 1.0;
	protected double m_minKernelWorld = 0.0;

	protected float m_coarseness = 1.0f;  // coarseness of the noise (zoom into the bitmap)
	protected PnNoise m_noise = new PnNoise(); // the noise image

	//the integral along a curve is the sum over a polygon along that curve
	private PgPolygonOnElementSet m_poly;   // polygon used to integrate over the noise map
	private PiVector m_evalelem;      // 3 arrays needed to feed the polygon with properties...
	private PdVector[] m_evalbary;
	private int m_evalsize; // ..its initial length
	private PiVector m_evalx; // results have to be stored in 2 vectors 
	private PiVector m_evaly;
	private PdVector m_noiseCol;  // and this one
	private PiVector m_kernelW;  // the sizes of the single integrals

	private int m_nextKernelW;
	private int m_nextPolySize; // holds the value returned by ploy.eval
	private boolean m_bNextEdgeReached;
	private double m_kernelFac;

	/**
	 * This parameter is needed to limit the maximal number of runge kutta steps
	 * in one step of the LIC.
	 */
	private final static int m_maxIter = 30;

	// starting point of the integration
	private PdBary m_point = new PdBary(3);

	// texture coordinates of the current problem
	private PdVector m_texPoint = new PdVector(2);
	private PdBary m_eval = new PdBary(3);
	private PdVector[] m_coord;

	//*********************************************************************
	// Constructors 
	//*********************************************************************

	public PnLIC() {
		m_poly = new PgPolygonOnElementSet(3);
	}

	public PnLIC(PgElementSet geom) {
		this();
		setGeometry(geom);
	}

	public PnLIC(PgElementSet geom, int size, PnGeodesicRK rk) {
		this(geom);
		setRungeKutta(rk);
		setSize(size);
	}

	// this geometry is a threedimensional geometry
	public void setGeometry(PgElementSet geom) {
		if (geom.getDimOfElements() != 3) {
			PsDebug.warning("geometry must be a triangulation");
			PgElementSet.triangulate(geom);
		}
		m_geom = geom;
		m_poly.setGeometry(m_geom);
	}

	// creates the texture coordinates and the size of the arrays
	public void setSize(int newSize) {
		double[] res;
		res = PwTexture.makeElementTextureCoords(m_geom, newSize);
		m_texCoords = m_geom.getElementTextures();
		if (res[0] < 1e-10) {
			// something is wrong
			return;
		}
		m_steplen = 1.0 / res[0];
		m_width = (int) res[1];
		m_height = (int) res[2];
		if (m_pix != null && m_pix.length == m_width * m_height) {
			reset();
		}

		/** fix the size of the arrays */
		m_evalsize = (m_width + m_height) / 2;
		m_evalbary = new PdVector[3];
		for (int i = 0; i < 3; i++) {
			m_evalbary[i] = new PdVector(m_evalsize);
		}
		m_evalelem = new PiVector(m_evalsize);
		m_evalx = new PiVector(m_evalsize);
		m_evaly = new PiVector(m_evalsize);
		m_kernelW = new PiVector(m_evalsize);
		m_noiseCol = new PdVector(m_evalsize);
	}

	// sets the pointer to the Geodesic RK algorithm
	public void setRungeKutta(PnGeodesicRK rk) {
		m_rk = rk;
	}

	// returns the size of the texture
	public int getTextureWidth() {
		return m_width;
	}

	public int getTextureHeight() {
		return m_height;
	}

	// used to vary the pattern, has to be a value between 0 and 1
	public boolean setCoarseness(double coarseness) {
		if (coarseness < 0. || coarseness > 1.) {
			return false;
		}
		m_coarseness = (float) (1. - coarseness);
		return true;
	}

	public double getCoarseness() {
		return 1. - m_coarseness;
	}

	public boolean setConvolutionWidth(int width) {
		if (width < 1) {
			return false;
		}
		m_kernelwidth = width;
		return true;
	}

	public int getConvolutionWidth() {
		return m_kernelwidth;
	}

	public boolean setWorldConvolutionWidth(double width) {
		m_kernelwidthWorld = width;
		if (width < 0.) {
			return false;
		}
		return true;
	}

	public double getWorldConvolutionWidth() {
		return m_kernelwidthWorld;
	}

	public boolean setMinConvolutionWidth(int width) {
		if (width < 1 || width > m_kernelwidth) {
			return false;
		}
		m_minKernel = width;
		return true;
	}

	public int getMinConvolutionWidth() {
		return m_minKernel;
	}

	public void setStepSize(double width) {
		m_integralh = width;
	}

	public double getStepSize() {
		return m_integralh;
	}

	// computes the LIC for all pixels of one element
	public void makeElement(int element) {
		int elem = element;
		PdVector[] coord = m_texCoords[elem];
		if (coord[0].m_data[0] == coord[1].m_data[0] && coord[0].m_data[0] == coord[2].m_data[0]
			&& coord[0].m_data[1] == coord[1].m_data[1] && coord[0].m_data[1] == coord[2].m_data[1]) {
			// if the texture triangle has zero size, we can do nothing for him. skip all this
			return;
		}
		if (m_pix == null || m_pix.length != m_width * m_height) {
			m_pix = new int[m_width * m_height];
		}

		//for every pixel of the element take its barycentric coordinates as the
		//starting point and perform the runge kutta algorithm. The integral along
		//the curve is the average of the noise values over a kernel of varying width.

		if (m_kernelwidthWorld >= 0) {
			m_kernelwidth = (int) (m_kernelwidthWorld / m_steplen);
		}
		m_kernelFac = m_steplen / m_integralh * (m_kernelwidth - m_minKernel);
		int size = m_evalx.getSize();
		PsScanline sc = new PsScanline();

		sc.makeScanlines(
			(int) (coord[0].m_data[0] * (m_width - 1)),
			(int) ((1.0 - coord[0].m_data[1]) * (m_height - 1)),
			(int) (coord[1].m_data[0] * (m_width - 1)),
			(int) ((1.0 - coord[1].m_data[1]) * (m_height - 1)),
			(int) (coord[2].m_data[0] * (m_width - 1)),
			(int) ((1.0 - coord[2].m_data[1]) * (m_height - 1)));
		for (int Zeilennummer = 0; Zeilennummer < sc.m_length; Zeilennummer++) {
			// Scanzeilen a<=e
			int a = sc.m_xa[Zeilennummer];
			int e = sc.m_xe[Zeilennummer];
			int y = Zeilennummer + sc.m_ymin;
			int steps = e - a;
			float aPosx = sc.m_aAnteile[0][Zeilennummer]; // start position of the scanline
			float aPosy = sc.m_aAnteile[1][Zeilennummer];
			float aPosz = sc.m_aAnteile[2][Zeilennummer];
			float stepx = (sc.m_eAnteile[0][Zeilennummer] - aPosx) / steps; // increase for every pixel in the scanline
			float stepy = (sc.m_eAnteile[1][Zeilennummer] - aPosy) / steps;
			float stepz = (sc.m_eAnteile[2][Zeilennummer] - aPosz) / steps;
			for (int x = a; x <= e; x++) {
				if (x + y * m_width < 0 || x + y * m_width >= m_pix.length) {
					// you should not be here
					System.err.println("OUCH!");
				}
				if ((m_pix[x + y * m_width] >> 24) <= m_maxhits) {
					//in this element we start with the point
					// (aPosx, aPosy, aPosz) and follow the geodesic line.
					m_point.m_data[0] = aPosx;
					m_point.m_data[1] = aPosy;
					m_point.m_data[2] = aPosz;

					for (int i = 0; i < 3; i++) {
						if (m_point.m_data[i] < 0.) {
							m_point.m_data[i] = 0.;
							m_point.validate();
						}
					}

					m_rk.prepareSolve(m_poly, elem, m_point, m_integralh);
					int poly_size;
					int kernelw;
					boolean edgeReached;
					boolean tooManyHits = false;
					int hits = 0;
					int pos = 0, e_pos = 0;
					float integrant;

					makeNextStep();
					do {
						poly_size = m_nextPolySize;
						kernelw = m_nextKernelW;
						edgeReached = m_bNextEdgeReached;

						/**
						 * this parameter is to avoid the redimensioning of the
						 * arrays
						 */
						if (size < e_pos + poly_size + 1) {
							if (m_evalsize > poly_size + 1) {
								size += m_evalsize;
							} else {
								size += (poly_size + 1);
							}
							m_evalx.setSize(size);
							m_evaly.setSize(size);
							m_kernelW.setSize(size);
							m_noiseCol.setSize(size);
						}

						int end = e_pos + poly_size;
						for (int j = e_pos; j < end; j++) {
							makeEvalXY(j - e_pos, j);
							float noise_tmp = m_noise.intNoise(m_coarseness * m_evalx.m_data[j],
								m_coarseness * m_evaly.m_data[j]);
							m_noiseCol.m_data[j] = noise_tmp;
						}
						makeNextStep();
						// kernel width is interpolated linearly between the current and the next step
						float kernel_inc = (float) (m_nextKernelW - kernelw) / poly_size;
						float tmp_kernel = kernelw;
						for (int j = 0; j < poly_size; j++) {
							m_kernelW.m_data[e_pos] = (int) tmp_kernel;
							tmp_kernel += kernel_inc;
							e_pos++;
						}
						kernelw = m_kernelW.m_data[pos];

						// go through the points whose kernel is complete and sum them up
						while (pos < e_pos && e_pos - pos >= kernelw) {
							int k = m_evalx.m_data[pos] + m_evaly.m_data[pos] * m_width;
							if ((m_pix[k] >> 24) > m_maxhits) {
								if (hits > m_maxhits) {
									tooManyHits = true;
									break;
								}
								hits++;
							}

							integrant = 0;//sum an integral up
							for (int i = pos; i < pos + kernelw; i++) {
								integrant += m_noiseCol.m_data[i];
							}

							int value = 0x1000000 + (int) (integrant / kernelw);
							m_pix[k] += value;
							if (pos == 0 && (m_evalx.m_data[0] != x || m_evaly.m_data[0] != y)) {
								int k1 = y * m_width + x;
								m_pix[k1] += value;
							}
							pos++;
							if (m_kernelW.m_data.length <= pos) {
								System.err.println("brrR");
							}
							kernelw = m_kernelW.m_data[pos];
						}
						if (!edgeReached && !tooManyHits) {
							continue;
						}
						if (edgeReached) {
							// the curve ends, finish the remaining points with wrapped kernels
							for (; pos < e_pos; pos++) {
								int k = m_evalx.m_data[pos] + m_evaly.m_data[pos] * m_width;
								int tmpw = m_kernelW.m_data[pos];
								integrant = 0;
								for (int i = pos; i < pos + tmpw; i++) {
									integrant += m_noiseCol.m_data[i % e_pos];
								}
								int value = 0x1000000 + (int) (integrant / tmpw);
								m_pix[k] += value;
								if (pos == 0 && (m_evalx.m_data[0] != x || m_evaly.m_data[0] != y)) {
									int k1 = y * m_width + x;
									m_pix[k1] += value;
								}
							}
						}
						break;
					} while (true);
				}
				aPosx += stepx;
				aPosy += stepy;
				aPosz += stepz;
			}

			// draw an outline around the orignal triangle
			int y2 = y * m_width;
			for (int i = 1; i <= 2; i++) {
				if (a - i >= 0) {
					m_pix[y2 + a - i] += m_pix[y2 + a];
				}
				if (e + i < m_width) {
					m_pix[y2 + e + i] += m_pix[y2 + e];
				}
			}
		}
		// draw an outline around the orignal triangle
		if (sc.m_length >= 1) {

			int y = sc.m_length + sc.m_ymin;
			int tmpA = sc.m_xa[sc.m_length - 1];
			int tmpE = sc.m_xe[sc.m_length - 1];
			if (y < m_height) {
				for (int i = tmpA - 2; i <= tmpE + 2; i++) {
					if (i >= 0 && i < m_width) {
						m_pix[y * m_width + i] += m_pix[(y - 1) * m_width + i];
					}
				}
			}
			y = sc.m_ymin - 1;

			tmpA = sc.m_xa[0];
			tmpE = sc.m_xe[0];
			if (y >= 0) {
				for (int i = tmpA - 2; i <= tmpE + 2; i++) {
					if (i >= 0 && i < m_width) {
						m_pix[y * m_width + i] += m_pix[(y + 1) * m_width + i];
					}
				}
			}
		}		//if

	}

	private void makeNextStep() {
		int bPolyFree = 0;
		int actPoly = m_poly.getNumVertices() - 1;
		m_poly.swap(0, actPoly); // the last vertex becomes the start of the next polygon
		((PgPolygon) m_poly).setNumVertices(1);
		double stepl = 0;
		m_bNextEdgeReached = false;
		while ((!m_bNextEdgeReached) && (stepl < m_steplen)) {
			bPolyFree++;
			if (!m_rk.nextStep() || bPolyFree >= m_maxIter) {
				m_bNextEdgeReached = true;
			}
			stepl += m_rk.getStepLength();
		}

		m_nextPolySize = m_poly.eval(m_evalbary, m_evalelem, m_steplen);
		m_nextKernelW = (int) (m_kernelFac * m_nextPolySize / bPolyFree + m_minKernel);
		if (m_nextPolySize <= 1) {
			m_nextKernelW = 1;
			if (m_nextPolySize < 1) {
				m_nextPolySize++;
			}
		}
	}

	// transforms the evaluated barycentric point num into pixel coordinates at n_pos
	private void makeEvalXY(int num, int n_pos) {
		int elem = m_evalelem.m_data[num];
		m_coord = m_texCoords[elem];
		for (int i = 0; i < 3; i++) {
			m_eval.m_data[i] = m_evalbary[i].m_data[num];
		}
		m_eval.getVertex(m_texPoint, m_coord[0], m_coord[1], m_coord[2]);
		m_evalx.m_data[n_pos] = (int) (m_texPoint.m_data[0] * (m_width - 1 - 0.98) + 0.99);
		m_evaly.m_data[n_pos] = (int) ((1. - m_texPoint.m_data[1]) * (m_height - 1 - 0.98) + 0.99);
	}

	public int[] getPixArray(int[] pix) {
		return getPixArray(pix, 10);
	}

	public int[] getPixArray(int[] pix, double steepness) {
		if (m_pix == null) {
			return null;
		}
		if (pix == null) {
			pix = new int[m_pix.length];
		}
		int length = m_pix.length;
		if (length > pix.length) {
			length = pix.length;
		}
		int[] tab = new int[256];
		for (int i = 0; i < 256; i++) {
			tab[i] = (int) (256. / (1. + Math.exp((-steepness) * (i - 128.) / 256.)));
		}

		for (int i = 0; i < length; i++) {
			// get alpha and color
			int alpha = (m_pix[i] >> 24) & 0xff;
			int col = (m_pix[i] & 0xffffff);
			if (alpha != 0) {
				col = col / alpha;
			}
			if (col >= 255) {
				col = 255;
			} else {
				if (col != 0) {
					col = tab[col];
				}
			}
			pix[i] = -16777216 + (col << 16) + (col << 8) + col;
		}
		return pix;
	}

	/** Produce the LIC. */
	public void makeLIC() {
		reset();
		for (int i = m_geom.getNumElements() - 1; i >= 0; i--) {
			makeElement(i);
		}
	}

	// clears the target window
	public void reset() {
		if (m_pix == null) {
			return;
		}
		for (int i = m_pix.length - 1; i >= 0; i--) {
			m_pix[i] = 0;
		}
	}

	/** produce the LIC with faster steps/intervals.
	 * First prepare data structure, then produce the LIC.
	 */
	public void makeFastLIC() {
		reset();

		int nElements = m_geom.getNumElements();
		// local buffers to store intermediate results for speeding up a bit

		// store directions to avoid multiple calculations of direction vectors.
		PdVector[] vectors = new PdVector[nElements];
		PdBaryDir[] newBary = new PdBaryDir[nElements];
		double[] norms = new double[nElements];
		PdVector[] corners = new PdVector[3 * nElements];
		boolean[] computedDirection = new boolean[nElements];
		boolean[] computedCorners = new boolean[nElements];
		for (int i = 0; i < nElements; i++) {
			computedDirection[i] = false;
			computedCorners[i] = false;
		}

		for (int i = nElements - 1; i >= 0; i--) {
			makeFastElement(i, vectors, newBary, norms, corners, computedDirection, computedCorners);
		}
	}

	public void makeFastElement(
		int element,
		PdVector[] vectors,
		PdBaryDir[] newBary,
		double[] norms,
		PdVector[] corners,
		boolean[] computedDirection,
		boolean[] computedCorners) {

		// for speeding up
		PiVector[] neighbours = m_geom.getNeighbours();

		PdVector[] coord = m_texCoords[element];
		if (coord[0].m_data[0] == coord[1].m_data[0] && coord[0].m_data[0] == coord[2].m_data[0]
			&& coord[0].m_data[1] == coord[1].m_data[1] && coord[0].m_data[1] == coord[2].m_data[1]) {
			//if the texture triangle has zero size, we can do nothing about him. Skip all this.
			return;
		}
		if (m_pix == null || m_pix.length != m_width * m_height) {
			m_pix = new int[m_width * m_height];
		}

		// make precomputed noise basing on current coarseness
		m_noise.preComputeNoise(m_coarseness, 0, 0, m_width - 1, m_height - 1);

		PsScanline sc = new PsScanline();

		// to speed up a little, we cache already calculated values
		// First calculate the scanlines of the element.
		int cornerIndex = 3 * element;

		if (corners[cornerIndex] == null || (!computedCorners[element])) {
			// not generated yet, or not up-to-date, -> recompute cache!!!
			if (corners[cornerIndex] == null) {
				// not allcated yet -> allocate!
				corners[cornerIndex] = new PdVector(2);
				corners[cornerIndex + 1] = new PdVector(2);
				corners[cornerIndex + 2] = new PdVector(2);
			}

			coord = m_texCoords[element]; // new texture coordinates

			corners[cornerIndex].set(
				// first corner
				(int) (coord[0].m_data[0] * (m_width - 1)),
				(int) ((1.0 - coord[0].m_data[1]) * (m_height - 1)));
			corners[cornerIndex + 1].set(
				// second corner
				(int) (coord[1].m_data[0] * (m_width - 1)),
				(int) ((1.0 - coord[1].m_data[1]) * (m_height - 1)));
			corners[cornerIndex + 2].set(
				// third corner
				(int) (coord[2].m_data[0] * (m_width - 1)),
				(int) ((1.0 - coord[2].m_data[1]) * (m_height - 1)));
			computedCorners[element] = true;

		}

		sc.makeScanlines(
			// make scanlines
			(int) corners[cornerIndex].m_data[0],
			(int) corners[cornerIndex].m_data[1],
			(int) corners[cornerIndex + 1].m_data[0],
			(int) corners[cornerIndex + 1].m_data[1],
			(int) corners[cornerIndex + 2].m_data[0],
			(int) corners[cornerIndex + 2].m_data[1]);

		if (m_kernelwidthWorld < 0) { // set kernel width in world coordinates
			m_kernelwidthWorld = m_steplen * m_kernelwidth;
		}

		double[] bcoord = new double[3];
		double[] ncoord = new double[3];

		double[] dirArray = null, baryArray = null;
		int[] neighbArray = null;

		double direcFactor = m_integralh * 10.; // factor to amplify the direction

		int localTexIndex = 0;
		int localShape = 0;
		int currentElement = -1;// compute direction and store it in this element
		int lastElement = -2; // element whose direction is currently used
		int cacheIndex = -1;

		double distance = 0.; // distance travelled in one step

		double tolerance = 1e-10;
		double antiTolerance = -tolerance;
		boolean zeroDirection = false;

		int y = sc.m_ymin;
		int baseIndex = sc.m_ymin * m_width; // index in the picture

		for (int length = 0; length < sc.m_length; length++) {

			// Scanlines a<=b
			int tmpA = sc.m_xa[length];
			int b = sc.m_xe[length];
			int steps = b - tmpA;
			// start position of the scanline
			double ma_bary0 = sc.m_aAnteile[0][length];
			double ma_bary1 = sc.m_aAnteile[1][length];
			double ma_bary2 = sc.m_aAnteile[2][length];
			// increase for every pixel in the scanline
			double stepx = (sc.m_eAnteile[0][length] - ma_bary0) / steps;
			double stepy = (sc.m_eAnteile[1][length] - ma_bary1) / steps;
			double stepz = (sc.m_eAnteile[2][length] - ma_bary2) / steps;

			// starting left of the current scanline
			int pos = baseIndex + tmpA;

			for (int index = tmpA; index <= b; index++) {
				// position of the traced point in pixel coordinates
				double posY = y;
				double posX = index;
				// add the pixel itself
				int integrant = m_noise.getPreComputedNoise((int) posX, (int) posY);
				int nrSamples = 1; // number of samples taken to integrate the darkness of the pixel
				double distTravelled = 0;
				// initialize integration procedure
				if (currentElement != element) {
					// reset direction for new element
					lastElement = -1;
					currentElement = element;
				}
				bcoord[0] = ma_bary0;
				bcoord[1] = ma_bary1;
				bcoord[2] = ma_bary2;
				int fromElement = -1;

				while (distTravelled < m_kernelwidthWorld) {

					// compute direction and projection
					if (lastElement != currentElement) {
						// direction for current element not yet used
						lastElement = currentElement;
						if (vectors[lastElement] == null || (!computedDirection[lastElement])) {
							//compute direction
							if (newBary[lastElement] == null) {
								newBary[lastElement] = new PdBaryDir(3);
							}
							m_rk.eval(
								currentElement,
								PdBary.TRIANGLE_CENTER, // compute direction at barycentric center
								newBary[lastElement]);

							cornerIndex = 3 * lastElement;
							vectors[lastElement] =
								PdBaryDir.getVector(
									vectors[lastElement],
									newBary[lastElement],
									corners[cornerIndex], // first corner
									corners[cornerIndex + 1], // second corner
									corners[cornerIndex + 2]);
							norms[currentElement] = PwBary.norm(
								m_geom,
								lastElement,
								newBary[lastElement],
								false);

							if (norms[lastElement] < tolerance && norms[lastElement] > antiTolerance) { //norm=0
								vectors[lastElement].m_data[0] = 0.;
								vectors[lastElement].m_data[1] = 0.;

								newBary[lastElement].m_data[0] = 0.;
								newBary[lastElement].m_data[1] = 0.;
								newBary[lastElement].m_data[2] = 0.;
							} else {
								vectors[lastElement].multScalar(
									(direcFactor * m_steplen) / norms[lastElement]);
								newBary[lastElement].multScalar(
									(direcFactor * m_steplen) / norms[lastElement]);
							}
							computedDirection[lastElement] = true;
						}

						dirArray = vectors[lastElement].m_data;
						baryArray = newBary[lastElement].m_data;
						neighbArray = neighbours[currentElement].m_data;
						if (dirArray[0] < tolerance
							&& dirArray[0] > antiTolerance
							&& dirArray[1] < tolerance
							&& dirArray[1] > antiTolerance) {
							// Direction is zero, stop tracing
							zeroDirection = true;
							break;
						}
						zeroDirection = false;
						distance = (direcFactor * m_steplen) / norms[lastElement];
					}
					if (zeroDirection) {
						break;
					}

					posX += dirArray[0];
					posY += dirArray[1];

					bcoord[0] += baryArray[0];
					bcoord[1] += baryArray[1];
					bcoord[2] += baryArray[2];

					// get next noise point
					integrant += m_noise.getPreComputedNoise((int) posX, (int) posY);
					nrSamples++;
					distTravelled = distTravelled + distance;

					// Check if we are inside the element
					int nearTriEdge = -1; //inside the element!
					if (bcoord[0] < 0) { // The point is going beyond the edge #0
						nearTriEdge = 0;
					} else if (bcoord[1] < 0) { // The point is going beyond the edge #1
						nearTriEdge = 1;
					} else if (bcoord[2] < 0) { // The point is going beyond the edge #2
						nearTriEdge = 2;
					}

					if (nearTriEdge != -1 && neighbArray[nearTriEdge] != -1 && neighbArray[nearTriEdge] != fromElement) {
						// Continue computation in the adjacent element
						fromElement = currentElement;
						currentElement =
							neighbArray[nearTriEdge]; // advance to neighbouring element

						neighbArray = neighbours[currentElement].m_data;

						if (baryArray[nearTriEdge] >= tolerance
							|| baryArray[nearTriEdge] <= antiTolerance) {
							double t = bcoord[nearTriEdge] / baryArray[nearTriEdge];
							bcoord[0] -= baryArray[0] * t;
							bcoord[1] -= baryArray[1] * t;
							bcoord[2] -= baryArray[2] * t;
							distTravelled -= m_steplen / norms[lastElement] * t / 2.;
						}

						int match;
						for (match = 0; match < 3 && neighbours[currentElement].m_data[match] != lastElement; match++) {
						}

						ncoord[match] = 0; //calculate the new barycentercoords.
						ncoord[(match + 1) % 3] =
							bcoord[(nearTriEdge + 2) % 3];
						ncoord[(match + 2) % 3] =
							bcoord[(nearTriEdge + 1) % 3];

						double sum = ncoord[0] + ncoord[1] + ncoord[2];
						bcoord[0] = ncoord[0] / sum;
						bcoord[1] = ncoord[1] / sum;
						bcoord[2] = ncoord[2] / sum;

						int neighbIndex = 3 * currentElement;
						if (corners[neighbIndex] == null || (!computedCorners[currentElement])) {
							if (corners[neighbIndex] == null) {
								corners[neighbIndex] = new PdVector(2);
								corners[neighbIndex + 1] = new PdVector(2);
								corners[neighbIndex + 2] = new PdVector(2);
							}
							PdVector[] ncorner = m_texCoords[currentElement];
							corners[neighbIndex].set(
								(int) Math.round(ncorner[0].m_data[0] * (m_width - 1 - 0.98) + 0.49),
								(int) Math.round((1.0 - ncorner[0].m_data[1]) * (m_height - 1 - 0.98) + 0.49));
							corners[neighbIndex + 1].set(
								(int) Math.round(ncorner[1].m_data[0] * (m_width - 1 - 0.98) + 0.49),
								(int) Math.round((1.0 - ncorner[1].m_data[1]) * (m_height - 1 - 0.98) + 0.49));
							corners[neighbIndex + 2].set(
								(int) Math.round(ncorner[2].m_data[0] * (m_width - 1 - 0.98) + 0.49),
								(int) Math.round((1.0 - ncorner[2].m_data[1]) * (m_height - 1 - 0.98) + 0.49));
						}
						// position in pixel coordinates of the new element
						posX = bcoord[0] * corners[neighbIndex].m_data[0] + bcoord[1] * corners[neighbIndex + 1].m_data[0]
							+ bcoord[2] * corners[neighbIndex + 2].m_data[0];
						posY = bcoord[0] * corners[neighbIndex].m_data[1] + bcoord[1] * corners[neighbIndex + 1].m_data[1]
							+ bcoord[2] * corners[neighbIndex + 2].m_data[1];
					}

				} // concrete position (inner fieldline)

				// the noise for the concrete pixel is averaged
				integrant /= nrSamples;

				// Initially pos=baseIndex+a
				m_pix[pos] = 0x1000000 + integrant;
				pos++;
				ma_bary0 += stepx;
				ma_bary1 += stepy;
				ma_bary2 += stepz;

			} // concrete pixel (on scanline)

			// draw an orignal outline around the orignal triangle
			for (int i = 1; i <= 2; i++) {
				if (tmpA - i >= 0) {
					m_pix[baseIndex + tmpA - i] = m_pix[baseIndex + tmpA];
				}
				if (b + i < m_width) {
					m_pix[baseIndex + b + i] = m_pix[baseIndex + b];
				}
			}
			y++;
			baseIndex += m_width;
		} // scanline (consecutive scanlines)

		// draw an orignal outline around the orignal triangle  
		if (sc.m_length >= 1) {

			y = sc.m_length + sc.m_ymin;
			if (y < m_height) {
				int tmpA = sc.m_xa[sc.m_length - 1];
				int b = sc.m_xe[sc.m_length - 1];
				for (int i = tmpA - 2; i <= b + 2; i++) {
					if (i >= 0 && i < m_width) {
						m_pix[y * m_width + i] += m_pix[(y - 1) * m_width + i];
					}
				}
			}

			y = sc.m_ymin - 1;

			if (y >= 0) {
				int tmpA = sc.m_xa[0];
				int b = sc.m_xe[0];
				for (int i = tmpA - 2; i <= b + 2; i++) {
					if (i >= 0 && i < m_width) {
						m_pix[y * m_width + i] += m_pix[(y + 1) * m_width + i];
					}
				}
			}
		}  // if
	}


}
