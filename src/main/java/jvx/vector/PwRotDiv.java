package jvx.vector;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import jv.geom.PgEdgeStar;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgTexture;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.objectGui.PsScanline;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.geom.PgVertexStar;
import jvx.geom.PwBary;
import jvx.project.PjWorkshop;

/**
 * Compute rotation and divergence of fields.
 */
public class PwRotDiv extends   PjWorkshop {

// Instance Variables:
//--------------------

	/**
	 * Color for negative values.
	 */
	protected PdColor		m_neg;
	
	/**
	 * Color for zero values.
	 */
	protected PdColor		m_zer;
	
	/**
	 * Color for positive values.
	 */
	protected PdColor		m_pos;
	
	/**
	 * Color the existing texture instead of creating a new one?
	 */
	protected boolean m_bUseExistentTexture = false;
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Types of the fields.
	 * Vertex-based rotation calculated over regular star.
	 */
	public final static int			VERTEX_ROTATION	= 0;

	/**
	 * Types of the fields.
	 * Area weighted vertex-based rotation calculated over regular star.
	 */
	public final static int			VERTEX_ROTATION_AREA	= 1;

	/**
	 * Types of the fields.
	 * Edge-based rotation.
	 */
	public final static int			EDGE_ROTATION	= 2;

	/**
	 * Types of the fields.
	 * Area weighted edge-based rotation.
	 */
	public final static int			EDGE_ROTATION_AREA	= 3;
	
	/**
	 * Types of the fields.
	 * Vertex-based divergence calculated over regular star.
	 */
	public final static int			VERTEX_DIVERGENCE	= 4;

	/**
	 * Types of the fields.
	 * Area weighted vertex-based divergence calculated over regular star.
	 */
	public final static int			VERTEX_DIVERGENCE_AREA = 5;
	
	/**
	 * Types of the fields.
	 * Edge-based divergence.
	 */
	public final static int			EDGE_DIVERGENCE = 6;
	
	/**
	 * Types of the fields.
	 * Area weighted edge-based divergence.
	 */
	public final static int			EDGE_DIVERGENCE_AREA = 7;
	
	/**
	 * Types of the fields.
	 * Vertex-based rotation calculated over regular star.
	 * Boundary contributions at boundary vertices are omitted.
	 */
	public final static int			VERTEX_ROTATION_NOGAUSS = 8;
	
	/**
	 * Types of the fields.
	 * Vertex-based divergence calculated over regular star.
	 * Boundary contributions at boundary vertices are omitted.
	 */
	public final static int			VERTEX_DIVERGENCE_NOGAUSS = 9;

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Element set for which operators are calculated.
	 */
	protected 	PgElementSet	m_elemset = null;
	
	/**
	 * Index of the vector field used for calculation.
	 */
	protected 	PuInteger			m_vecindex;
	
	/**
	 * Middle value of the blend function.
	 */
	protected 	PuDouble			m_middle;
	
	/**
	 * Extension of blend function.
	 */
	protected 	PuDouble			m_extension;
	
	/**
	 * Computed scalar field.
	 */
	protected 	PdVector[]		m_scalarField;
	
	/**
	 * Type of the field.
	 */
	protected int m_fieldType;

///////////////////////////////////////////////////////////////////////////
// PConstructors:
//---------------

	/**
	 * Create empty module.
	 */
	public	PwRotDiv							 (){

		super(PsConfig.getMessage(48022));
				
		m_vecindex 	= new PuInteger(
									PsConfig.getMessage(54312),
									this);
		m_vecindex.setDefBounds		(0,0,0,0);
		m_vecindex.setDefValue		(0);
		m_vecindex.init();
		
		m_neg = new PdColor(PsConfig.getMessage(54313), null);
		m_neg.setColor(Color.red);

		m_zer = new PdColor(PsConfig.getMessage(54314), null);
		m_zer.setColor(Color.white);
				
		m_pos = new PdColor(PsConfig.getMessage(54315), null);
		m_pos.setColor(Color.green);
		
		m_middle = new PuDouble(PsConfig.getMessage(54316), null);
		m_middle.setDefBounds		(-10., 10., .1, 0.5);
		m_middle.setDefValue		(0.);
		
		m_extension = new PuDouble(PsConfig.getMessage(54317),null);
		m_extension.setDefBounds	(0., 10., .1, 0.5);
		m_extension.setDefValue		(3.);
		
		if (getClass() == PwRotDiv.class)init();			
	}

	/**
	 * Initialize the workshop before work starts.
	 */
	public 	void init							 (){
		m_middle.init();
		m_extension.init();
	}

///////////////////////////////////////////////////////////////////////////
// Methods
//------------

	/**
	 * Set surface.
	 */
	public	void setGeometry					 (PgGeometry geom){
		if (!(geom instanceof PgElementSet)) {	
			PsDebug.warning("argument 'geom' is no element set");
			return;
		}
		PgPointSet pset = (PgElementSet) geom;
		int nvf = pset.getNumVectorFields();
		if (nvf<=0) {	
			PsDebug.warning("argument 'geom' has no vector field");
			return;
		}
		
		int i;
		for (i=0; i<nvf; i++){
			PgVectorField vf = pset.getVectorField(i);
			if (vf.getBasedOn() == 1)	// element based
				break;   // from loop
		}
		if (i>=nvf) {	// not compatible element set
			PsDebug.warning("argument 'geom' has no element based vector field");
			return;
		}
		
		super.setGeometry(geom);
		m_elemset = (PgElementSet)geom;
		
		// Does the element set have texture data?
		if (m_elemset.hasElementTextures()) {
			
			// Color the existing texture
			m_bUseExistentTexture = true;
		} else {
			m_bUseExistentTexture = false;
		}
		
		updateFromElementSet();
		m_vecindex.setDefValue(i+1);
		m_vecindex.setValue(i+1);
		setFieldType(VERTEX_ROTATION);
	}

	/**
	 * Adjust the bounds of the vector field index to the number of vector fields of the element set.
	 */
	protected void updateFromElementSet() {
		m_vecindex.setDefBounds		(1,((PgPointSet) m_elemset).getNumVectorFields(),1,2);
		m_vecindex.setDefValue		(1);
		m_vecindex.init();
	}
	
	/**
	 * Set the type of the field.
	 * @param fieldType int
	 */
	public void setFieldType(int fieldType) {
		switch (fieldType) {
		case VERTEX_ROTATION:
			{
				PdVector vector = getVertexRotation(m_elemset,  m_vecindex.getValue()-1, null);
				m_scalarField = scalarFromVertexToElementBased(m_elemset, vector);
				break;
			}
		case VERTEX_ROTATION_AREA:
			{
				PdVector vector = getVertexRotation(m_elemset, m_vecindex.getValue()-1, null, true, false);
				m_scalarField = scalarFromVertexToElementBased(m_elemset, vector);
				break;
			}
		case VERTEX_ROTATION_NOGAUSS:
			{
				PdVector vector = getVertexRotation(m_elemset, m_vecindex.getValue()-1, null, false, true);
				m_scalarField = scalarFromVertexToElementBased(m_elemset, vector);
				break;
			}
		case VERTEX_DIVERGENCE:
			{
				PdVector vector = getVertexDivergence(m_elemset, m_vecindex.getValue()-1, null);
				m_scalarField = scalarFromVertexToElementBased(m_elemset, vector);
				break;
			}
		case VERTEX_DIVERGENCE_AREA:
			{
				PdVector vector = getVertexDivergence(m_elemset, m_vecindex.getValue()-1, null, true, false);
				m_scalarField = scalarFromVertexToElementBased(m_elemset, vector);
				break;
			}
		case VERTEX_DIVERGENCE_NOGAUSS:
			{
				PdVector vector = getVertexDivergence(m_elemset, m_vecindex.getValue()-1, null, false, true);
				m_scalarField = scalarFromVertexToElementBased(m_elemset, vector);
				break;
			}
			case EDGE_ROTATION:
				m_scalarField = getEdgeRotation(m_elemset, m_vecindex.getValue()-1, null);
				break;
			case EDGE_ROTATION_AREA:
				m_scalarField = getEdgeRotation(m_elemset,  m_vecindex.getValue()-1, null, true, false);
				break;
			case EDGE_DIVERGENCE:
				m_scalarField = getEdgeDivergence(m_elemset, m_vecindex.getValue()-1, null);
				break;
			case EDGE_DIVERGENCE_AREA:
				m_scalarField = getEdgeDivergence(m_elemset,  m_vecindex.getValue()-1, null, true, false);
				break;
			default:
				PsDebug.warning("wrong 'fieldType'="+fieldType+", use constants from PwRotDiv.");
				return;
		} // end of switch
		m_fieldType = fieldType;
		
		update(this);
	}

	/**
	 * Return the type of the field.
	 * @return int
	 */
	public int getFieldType() {
		return m_fieldType;
	}

	public double getMaximumValue() {
		if (m_scalarField==null)
			return 0;
		double ret = Double.NEGATIVE_INFINITY;
		for (int i=0; i<m_scalarField.length; ++i) {
			double d = m_scalarField[i].max();
			if (d>ret)
				ret = d;
		}
		return ret;
	}

	public double getMinimumValue() {
		if (m_scalarField==null)
			return 0;
		double ret = Double.POSITIVE_INFINITY;
		for (int i=0; i<m_scalarField.length; ++i) {
			double d = m_scalarField[i].min();
			if (d<ret)
				ret = d;
		}
		return ret;
	}
	
	public void makeTexture() {
		if (m_scalarField==null)
			return;
		switch (m_fieldType) {
			case VERTEX_ROTATION:
			case VERTEX_ROTATION_NOGAUSS:
			case EDGE_ROTATION:
			case EDGE_ROTATION_AREA:
			case VERTEX_DIVERGENCE:
			case VERTEX_DIVERGENCE_NOGAUSS:
			case EDGE_DIVERGENCE:
			case EDGE_DIVERGENCE_AREA:
			case VERTEX_ROTATION_AREA:
			case VERTEX_DIVERGENCE_AREA:
				if (m_bUseExistentTexture) {
					colorTextureFromScalarField(m_elemset, m_neg.getColor(), m_zer.getColor(), 
																		m_pos.getColor(), m_middle.getValue(), 
																		m_extension.getValue(), m_scalarField);
				}
				else {
					makeTextureFromScalarField(m_elemset, m_neg.getColor(), m_zer.getColor(), 
																		m_pos.getColor(), m_middle.getValue(), 
																		m_extension.getValue(), m_scalarField);
				}
				break;
			default:
				PsDebug.warning("wrong 'fieldType'="+m_fieldType+", use constants from PwRotDiv.");
				break;
		}
	}

	/**
	 * Set a flag if the existing texture should be colored.
	 * Texture points must already exist for this to work.
	 * @param useExistentTexture boolean
	 */
	public void setColorExistentTexture(boolean useExistentTexture) {
		m_bUseExistentTexture = useExistentTexture;
	}

	/**
	 * Return a flag if the existing texture should be colored.
	 * @return boolean
	 */
	public boolean getColorExistentTexture() {
		return m_bUseExistentTexture;
	}
	
	/**
	 * Make element set and element textures visible.
	 */
	protected void makeEverythingVisible(){
		m_elemset.showElements(true);
		m_elemset.showElementTexture(true);
		m_elemset.update(null);
	}

	/**
	 * Make vertex colors of 'surface' to show rotation of vector field at surface with
	 * index 'fieldIndex'.
	 * @param surface jv.geom.PgElementSet
	 * @param fieldIndex int
	 */
	protected static void makeVertexColorFromRotation (PgElementSet surface, int fieldIndex, Color neg, Color zer, Color pos) {
		PdVector vec = getVertexRotation(surface, fieldIndex, null);
		if (vec == null)	
			return;
		double m=Math.abs(vec.max());
		double mm=Math.abs(vec.min());
		if (mm > m)
			m = mm;
		int rneg = neg.getRed();
		int gneg = neg.getGreen();
		int bneg = neg.getBlue();
		int rzer = zer.getRed();
		int gzer = zer.getGreen();
		int bzer = zer.getBlue();
		int rpos = pos.getRed();
		int gpos = pos.getGreen();
		int bpos = pos.getBlue();
		
		((PgPointSet) surface).showVertexColors(true);
		int size = vec.getSize();
		for (int i = 0; i < size; i++) {
			double d = vec.getEntry(i);
			double t = Math.abs(d)/m;
			double it= 1.


 - t;
			if (d < 0)
				((PgPointSet) surface).setVertexColor(i,
					new Color(	(int)(rneg*t+rzer*it),
								(int)(gneg*t+gzer*it),
								(int)(bneg*t+bzer*it)));
			else
				((PgPointSet) surface).setVertexColor(i,
					new Color(	(int)(rpos*t+rzer*it),
								(int)(gpos*t+gzer*it),
								(int)(bpos*t+bzer*it)));
		} // end of for loop
	}

	/**
	 * Make a color-texture of 'surface' to show rotation of vector field at surface with
	 * index 'fieldIndex'.
	 * @param surface jv.geom.PgElementSet
	 * @param fieldIndex int
	 */
	protected static void makeTextureFromVertexRotation(PgElementSet surface, int fieldIndex, Color neg, Color zer, Color pos, double middle, double extension) {
		
		if (surface.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return;
		}

		PdVector vec = getVertexRotation(surface, fieldIndex, null);
		if (vec == null)	
			return;
		
		PdVector[] vector = scalarFromVertexToElementBased(surface, vec);
		makeTextureFromScalarField(surface, neg, zer, pos, middle, extension,vector);
	}
	
	/**
	 * Copy vertex based scalar values to the corners of each element.
	 */
	private static PdVector[] scalarFromVertexToElementBased(PgElementSet surface, PdVector vec) {
		if (vec==null)
			return null;
		int size  = surface.getNumElements();
		PdVector[] vector= new PdVector[size];
		PiVector[] elements = surface.getElements();
		for (int i=0; i<size; i++) {
			vector[i] = new PdVector(3);
			for (int j=0; j<3; ++j)
				vector[i].setEntry(j, vec.getEntry(elements[i].getEntry(j)));
		}
		return vector;
	}

	/**
	 * Make a color-texture of 'surface' to show rotation of vector field at surface with
	 * index 'fieldIndex'.
	 * @param surface jv.geom.PgElementSet
	 * @param fieldIndex int
	 */
	protected static void makeTextureFromEdgeRotation(PgElementSet surface, int fieldIndex, Color neg, Color zer, Color pos, double middle, double extension) {
		
		if (surface.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return;
		}

		PdVector[] vector = getEdgeRotation(surface, fieldIndex, null);
		if (vector == null)	
			return;
	
		makeTextureFromScalarField(surface, neg, zer, pos, middle, extension, vector);
	}
	
	/**
	 * Make a color-texture of 'surface' to show divergence of vector field at surface with
	 * index 'fieldIndex'.
	 * @param surface jv.geom.PgElementSet
	 * @param fieldIndex int
	 */
	protected static void makeTextureFromVertexDivergence(PgElementSet surface, int fieldIndex, Color neg, Color zer, Color pos, double middle, double extension) {
		
		if (surface.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return;
		}

		PdVector vec = getVertexDivergence(surface, fieldIndex, null);
		if (vec == null)	
			return;
		PdVector[] vector = scalarFromVertexToElementBased(surface, vec);
		makeTextureFromScalarField(surface, neg, zer, pos, middle, extension, vector);
	}
	
	/**
	 * Sets the element texture.
	 * @param neg		Color of values less than middle-extension
	 * @param zer		Color of values around middle
	 * @param pos		Color of values larger middle+extension
	 */
	private static void makeTextureFromScalarField(PgElementSet surface, Color neg, Color zer, Color pos, double middle, double extension, PdVector[] vector) {
		int size = surface.getNumElements();
		double t;
		PgTexture tex = new PgTexture();

		int[] param = new int[2*512-2];   // 256+255
		double r = neg.getRed();
		double g = neg.getGreen();
		double b = neg.getBlue();
		double dr = (zer.getRed()-r)/255;
		double dg = (zer.getGreen()-g)/255;
		double db = (zer.getBlue()-b)/255;
		int pos0 = 0;
		int i;
		for (i=0; i<256; i++) {
			int image = 0xff000000 
							+ ((int)r<<16) 
							+ ((int)g<<8)
							+ (int)b;
			param[pos0] = image;
			pos0++;
			param[pos0] = image;   // add double lines for better blending
			pos0++;
			r += dr;
			g += dg;
			b += db;
		}
		dr = (pos.getRed()
					-r)/255;
		dg = (pos.getGreen()-g)/255;
		db = (pos.getBlue()-b)/255;

		// start from 1, so that zer appears also in middle of texture image
		for (i=1; i<256; i++) {
			r += dr;
			g += dg;
			b += db;
			int image = 0xff000000 
							+ ((int)r<<16) 
							+ ((int)g<<8)
							+ (int)b;
			param[pos0] = image;
			pos0++;
			param[pos0] = image;   // add double lines for better blending
			pos0++;
		}
		
		tex.setImage(Toolkit.getDefaultToolkit().createImage(
						new MemoryImageSource(2,511,param,0,2)));
						

		PdVector[][] elementTextures = new PdVector[size][3];
		for (i = 0; i < size; i++) {
			double pos1 = 0.;
			for (int j=0; j<3; j++) {
				t = vector[i].getEntry(j)-middle;
				t = .5+t*.5/extension;
				t = 1.- t;			// make texture coordinate vertical
				elementTextures[i][j] = 
								new PdVector(pos1, Math.max(0., Math.min(1., t)));
				pos1 += .5;
			}
		}
		surface.setDimOfTextures(2);
		surface.assureElementTextures();
		surface.setElementTextures(elementTextures);
		surface.setTexture(tex);
	}

	/**
	 * Colors an existent texture of 'surface' according to the given element based scalar field.
	 * @param surface jv.geom.PgElementSet
	 */
	public static void colorTextureFromScalarField(PgElementSet surface, Color neg, Color zer, Color pos, double middle, double extension, PdVector[] vector) {

		String errMsg = "Could not fetch texture image";
		PgTexture tex = surface.getTexture();
		if (tex == null)
		{
			PsDebug.warning(errMsg);
			return;
		}
		
		Image i1 = tex.getImage();
		MediaTracker tracker = new MediaTracker (new Panel());
		tracker.addImage (i1, 0);

		try
		{
			tracker.waitForAll();
		}
		catch (InterruptedException e)
		{
			PsDebug.warning(errMsg + ": " + e);
			return;
		}
		
		// Grab the image
		int w = i1.getWidth (null);
		int h = i1.getHeight (null);
		int[] pixels = new int[w*h];
		int paintStart = 0;
		PixelGrabber pg = new PixelGrabber (i1, 0,0, w,h, pixels, paintStart, w);
		try
		{
			pg.grabPixels();
		}
		catch (InterruptedException e)
		{
			PsDebug.warning(errMsg + ": " + e);
			return;
		}
		
		// *** Color the fetched image according to the specified colors ***
		
		//"Interpolated" corresponds to the colors at the corners of a 
		//triangle in float formatting. 
		float[][] interpolated = new float[3][3];

		// Number of elements
		int size = surface.getNumElements();
		
		PsScanline scanline = new PsScanline();
		double aAnteile[] = new double[3];
		double eAnteile[] = new double[3];

		for (int i = 0; i < size; i++) {

			for (int j=0; j<3; j++)
			{
				//t is abs(value-middle)/extension
				double t = vector[i].getEntry(j)-middle;
				t = java.lang.Math.min(java.lang.Math.abs(t)/extension, 1.0);
				double it = 1. - t;

				if (middle > vector[i].getEntry(j))
				{
					double Red   = t*neg.getRed()   + it*zer.getRed();
					double Green = t*neg.getGreen() + it*zer.getGreen();
					double Blue  = t*neg.getBlue()  + it*zer.getBlue();
					
					interpolated[j][0] = (float)java.lang.Math.min(Red/255., 1.0);
					interpolated[j][1] = (float)java.lang.Math.min(Green/255., 1.0);
					interpolated[j][2] = (float)java.lang.Math.min(Blue/255., 1.0);
				}
				else
				{
					double Red   = t*pos.getRed()   + it*zer.getRed();
					double Green = t*pos.getGreen() + it*zer.getGreen();
					double Blue  = t*pos.getBlue()  + it*zer.getBlue();

					interpolated[j][0] = (float)java.lang.Math.min(Red/255., 1.0);
					interpolated[j][1] = (float)java.lang.Math.min(Green/255., 1.0);
					interpolated[j][2] = (float)java.lang.Math.min(Blue/255., 1.0);
				}
			} // end of for (corners)

			PdVector[] textureCoords = surface.getElementTexture(i);

			int texBorX, texBorY;
			texBorX = 0;

			int xa = (int)(textureCoords[texBorX].m_data[0]*(w-1));
			int xe = (int)(textureCoords[texBorX+1].m_data[0]*(w-1));
			int xf = (int)(textureCoords[texBorX+2].m_data[0]*(w-1));

			texBorY = 0;

			int ya = (int)((1.-textureCoords[texBorY].m_data[1])*(h-1));
			int ye = (int)((1.-textureCoords[texBorY+1].m_data[1])*(h-1));
			int yf = (int)((1.-textureCoords[texBorY+2].m_data[1])*(h-1));

			//Make the boundaries of the colors corresponding to the triangle's vertices clear
			// "make scanlines" between the texture vertices and write them into a 2D-array.
			// Subsequently fill the lines with constant colors

			scanline.makeScanlines(xa, ya, xe, ye, xf, yf);

			int pos0 = scanline.m_ymin;
			int startWert = 0, endWert = scanline.m_length;
			
			for (int k = startWert; k < endWert; k++)
			{
				int pixNr = pos0*w+scanline.m_xa[k];
				
				//"Anteil" denotes the factor with which the RGB-colors are to be 
				//multiplied. The sum of the factors is always 1..

				double Anteil = 0., EAnteil = 0.;
				aAnteile[0] = scanline.m_aAnteile[0][k];
				aAnteile[1] = scanline.m_aAnteile[1][k];
				aAnteile[2] = scanline.m_aAnteile[2][k];

				// Similarly for the factors with which the RGB-colors at the end
				// of a scanline are to be multiplied
				eAnteile[0] = scanline.m_eAnteile[0][k];
				eAnteile[1] = scanline.m_eAnteile[1][k];
				eAnteile[2] = scanline.m_eAnteile[2][k];


				// Differences with which A-parts converge to the E-parts
				double ABisE0 = eAnteile[0] - aAnteile[0];
				double ABisE1 = eAnteile[1] - aAnteile[1];
				double ABisE2 = eAnteile[2] - aAnteile[2];

				if (scanline.m_xe[k] > scanline.m_xa[k])
				{
					// Step-width for the change of the specific Anteile. If "step-width"
					// is bigger than 1, take care that there is a smooth transition
					ABisE0 /= (double)(scanline.m_xe[k]-scanline.m_xa[k]);
					ABisE1 /= (double)(scanline.m_xe[k]-scanline.m_xa[k]);
					ABisE2 /= (double)(scanline.m_xe[k]-scanline.m_xa[k]);
				}

				Anteil = aAnteile[0]; 
				EAnteil = aAnteile[1];
				double DAn = aAnteile[2];
				for (int xi = scanline.m_xa[k]; xi <= scanline.m_xe[k]; xi++)
				{
					// Brightness of the original texture at the current pixel
					int pixel = pixels[pixNr];
					double iMax = java.lang.Math.max(java.lang.Math.max((pixel&0x00ff0000) >> 16,
																		(pixel&0x0000ff00) >> 8),
																		pixel&0x000000ff);
					
					//Calculate the interpolated RGB-colors at the current pixel,
					//restricted to be at most 255
					double rRed, rGreen, rBlue;

					rRed = java.lang.Math.min((interpolated[0][0]*Anteil + interpolated[1][0]*EAnteil + interpolated[2][0]*DAn)*255., 255.);
					rGreen = java.lang.Math.min((interpolated[0][1]*Anteil + interpolated[1][1]*EAnteil + interpolated[2][1]*DAn)*255., 255.);
					rBlue = java.lang.Math.min((interpolated[0][2]*Anteil + interpolated[1][2]*EAnteil + interpolated[2][2]*DAn)*255., 255.);
					
					// scale the new color to the brightness of the original pixel
					double f = iMax/java.lang.Math.max(rRed, java.lang.Math.max(rGreen, rBlue));
					
					// write the result into the pixel
					pixels[pixNr] = (pixel&0xff000000) 
											+ ((int)(f*rRed)<<16) 
											+ ((int)(f*rGreen)<<8) 
											+ (int)(f*rBlue);

					pixNr++;
					//Calculate the differences between the values at the next pixel
					Anteil += ABisE0;
					EAnteil += ABisE1;
					DAn += ABisE2;
				} // end of for (texture x-coordinates)


				// extend the scanlines with double lines to avoid the white lines in the surface
				int pixY = pos0*w;
				for (int l=1; l<=2; l++) {
					// border of x-coords
					if (scanline.m_xa[k]-l >= 0)
						pixels[pixY+scanline.m_xa[k]-l] = pixels[pixY+scanline.m_xa[k]];
					if (scanline.m_xe[k]+l < w)
						pixels[pixY+scanline.m_xe[k]+l] = pixels[pixY+scanline.m_xe[k]];
				}
					
				pos0++;
			} // end of for (texture y-coordinates)

			// extend the end of the scanlines with the last row
			if (scanline.m_length >= 1)
			{
				int y = scanline.m_ymin+scanline.m_length;
				// If the scanline-array denotes a line within the texture field
				if (y < h)
				{
					for (int x = scanline.m_xa[scanline.m_length-1] -2; x <= scanline.m_xe[scanline.m_length-1]+2; x++)
					{
						if ((x >= 0) && (x < w)) {
							pixels[y*w+x] = pixels[(y-1)*w+x];
						}
					}
				}
				y = scanline.m_ymin-1;
				if (y >= 0)
				{
					for (int x = scanline.m_xa[0] -2; x <= scanline.m_xe[0]+2; x++)
					{
						if ((x >= 0) && (x < w)) {
							pixels[y*w+x] = pixels[(y+1)*w+x];
						}
					}
				}
			}
			
		} // end of for (elements)

		// write the image to the PgTexture
		
		tex.setImage(Toolkit.getDefaultToolkit().createImage(
						new MemoryImageSource(w,h,pixels,0,w)));
		
		surface.setTexture(tex);

	} // end of colorTextureFromScalarField()
	
	/**
	 * Create a pointset with extremal and saddle points of the last vertex coordinate.
	 * @param surface jv.geom.PgElementSet
	 * @param eps double tolerance when comparing neighbouring vertices
	 */
	protected static PgPointSet createPointSetFromZMaxMinCrit(
						PgElementSet surface, 
						Color above, Color mixed, Color below,
						double eps) {
		if (surface.getDimOfVertices()<3)
			return null;
		int axcheck = surface.getDimOfVertices()-1;
		PgPointSet set = new PgPointSet(surface.getDimOfVertices());
		set.setModelMatrix(surface.getModelMatrix());
		set.assureVertexColors();
		set.showVertexColors(true);
		set.setName(PsConfig.getMessage(45058)+surface.getName());
		
		int nv = surface.getNumVertices();
		surface.assureVertexColors();
		PgVertexStar star = new PgVertexStar();
		PdVector[] verts = surface.getVertices();
		int addPos = 0;
		PdVector vp = new PdVector(surface.getDimOfVertices());
		for (int i=0; i<nv; ++i) {
			if (i==97)
				System.err.println("");
			
			star.makeVertexStar(surface, i, -1);
			PiVector link = star.getLink();
			if (!star.isClosed()) {
				// can not check
				continue;
			}
			double vk = verts[i].getEntry(axcheck);
			double vm = vk-eps;
			double vp0 = vk+eps;
			int nk = link.getSize();
			boolean allAbove = true;
			boolean allBelow = true;
			int nc = 0;
			int pos = 0;
			int firstpos = 0;
			for (int k=0; k<nk; ++k){
				double vkn = verts[link.getEntry(k)].getEntry(axcheck);
				if (vkn>vm)
					allAbove = false;
				if (vkn<vp0)
					allBelow = false;

				if (vkn>vp0 && pos<0) {
					// changed to plateau above eps
					++nc;
					pos = 1;
				}
				else if (vkn<vm && pos>0) {
					// changed to plateau below eps
					++nc;
					pos = -1;
				}
				else if (pos==0){
					if (vkn>vp0)
						pos = 1;
					else if (vkn<vm)
						pos = -1;
					firstpos = pos;
				}
			} // end of loop k
			
			int nmin = 3;
			if (firstpos!=pos) {
				// changed as last value
				nc++;
			}
			if (allAbove || allBelow || nc>=nmin) {
				vp.copy(verts[i]);
				if (allAbove)
					vp.setName(" +");
				else if (allBelow)
					vp.setName(" -");
				else
					vp.setName(" "+nc);
				set.addVertex(vp);
				++addPos;
			} // end of if

			if (allAbove)
				set.setVertexColor(addPos-1, below);
			else if (allBelow)
				set.setVertexColor(addPos-1, above);
			else if (nc>=nmin) {
				set.setVertexColor(addPos-1, mixed);
				set.setVertex(addPos-1, vp);
			}
			
		} // end of for(i) loop
		
		return set;
	}

///////////////////////////////////////////////////////////////////////////

	/**
	 * Compute the rotation of an element based vector field at the given vertices.
	 * @return PdVector field containing for each given vertex index rotation value.
	 * @param set jv.geom.PgElementSet surface.
	 * @param index of vector field.
	 * @param vector containing vertex indices with field values to be calculated.
	 * @param result for returned values. If 'result' is not long enough it is enlarged.
	 **/
	public static	PdVector getVertexRotation	(PgElementSet			set,
													int						index,
													PiVector					vector,
													PdVector					result
												) {
		if (set == null) {													
			PsDebug.warning("missing argument 'surface'");
			return null;
		}
		if (set.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return null;
		}

		if ((set.getNumVectorFields() <= index) || (index<0)){
			PsDebug.warning("non-existent vector field index="+index);
			return null;
		}
		
		PgVectorField field = set.getVectorField(index);
		if (field.getBasedOn()!=1) {	// not element based
			PsDebug.warning("not element based vector field index="+index);
			return null;
		}
		if (vector==null) {	// no vertices to check
			PsDebug.warning("missing vertex indices");
			return null;
		}
		int size = vector.getSize();
		if (result==null)
			result = new PdVector(size);
		if (result.getSize() < size) {
			result.setSize(size);
		}

		PgVertexStar vst = new PgVertexStar();
		double s = 0.;
		PdVector e1 = new PdVector(set.getDimOfVertices());
		PdVector[] verts = set.getVertices();
		PiVector[] els = set.getElements();
		
		for (int i = 0; i < size; i++) {
			
			s = 0.;
			
			// Calculate and analyze vertex-star at vertex with index vector[i]
			// allow also triangles which are closed twice
			vst.makeVertexStar(set, vector.getEntry(i), -1);
			PiVector vel = vst.getElement();
			PiVector vvi = vst.getVertexLocInd();
			int nt = vel.getSize();
			
			int eli;   	// index of current element
			int evi;		// local index of current vertex in currentElement

			for (int j = 0; j < nt; j++)
			{
				evi = vvi.getEntry(j);
				eli = vel.getEntry(j);
				
				e1.sub (		verts[els[eli].getEntry((evi+2)%3)],
									verts[els[eli].getEntry((evi+1)%3)]);
				s += PdVector.dot (e1,field.getVector(eli));

			} // end of for (triangles)

			if (!vst.isClosed())
			{
				// Add the rotation obtained from the triangle cut by the boundary
				eli = vel.getEntry(0);		// get first triangle
				evi = vvi.getEntry(0);		// local index of current vertex in currentElement
				e1.sub (		verts[els[eli].getEntry((evi+1)%3)],
									verts[vector.getEntry(i)]);
				s += PdVector.dot (e1,field.getVector(eli));
				
				eli = vel.getEntry(nt-1);	// get last triangle
				evi = vvi.getEntry(nt-1);	// local index of current vertex in currentElement
				e1.sub (		verts[vector.getEntry(i)],
									verts[els[eli].getEntry((evi+2)%3)]);
				s += PdVector.dot (e1,field.getVector(eli));
			}

			result.setEntry(i, s);
		}
		return result;	
	}

	/**
	 * Compute the rotation of an element based vector field at all vertices.
	 * @return PdVector field containing for each vertex rotation value.
	 * @param set jv.geom.PgElementSet surface.
	 * @param index of vector field.
	 * @param result for returned values. If 'result' is not long enough it is enlarged.
	 **/
	public static	PdVector getVertexRotation	(PgElementSet			set,
													int						index,
													PdVector					result
												) {
		return getVertexRotation(set, index, result, false, false);
	}

	/**
	 * Compute the rotation of an element based vector field at all vertices.
	 * If 'areaWeighted' the value at a vertex is divided by the area of its vertex star.
	 * @return PdVector field containing for each vertex rotation value.
	 * @param set jv.geom.PgElementSet surface.
	 * @param index of vector field.
	 * @param result is PdVector which is filled with the calculated values.
	 * @param areaWeighted boolean
	 * @param skipBoundary boolean 'true' means that the boundary contributions at boundary vertices are omitted.
	 **/
	public static	PdVector getVertexRotation	(PgElementSet			set,
													int						index,
													PdVector					result,
													boolean				areaWeighted,
													boolean				skipBoundary
												) {
		if (set == null) {										
			PsDebug.warning("missing argument 'surface'");
			return null;
		}
		if (set.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return null;
		}
		if ((set.getNumVectorFields() <= index) || (index<0)){
			PsDebug.warning("non-existent vector field index="+index);
			return null;
		}
		
		PgVectorField field = set.getVectorField(index);
		if (field.getBasedOn()!=1) {	// not element based
			PsDebug.warning("not element based vector field index="+index);
			return null;
		}
		int size = set.getNumVertices();
		if (result==null)
			result = new PdVector(size);
		if (result.getSize() < size) {
			result.setSize(size);
		}

		PgVertexStar vst = new PgVertexStar();
		double s = 0., a = 0.;
		PdVector e1 = new PdVector(set.getDimOfVertices());
		PdVector[] verts = set.getVertices();
		PiVector[] els = set.getElements();
		
		for (int i = 0; i < size; i++) {
			
			s = 0.; a = 0.;
			
			// Calculate and analyze vertex-star at vertex with index i
			// allow also triangles which are closed twice
			vst.makeVertexStar(set, i, -1);
			PiVector vel = vst.getElement();
			PiVector vvi = vst.getVertexLocInd();
			int nt = vel.getSize();
			
			int eli;   	// index of current element
			int evi;		// local index of current vertex in currentElement

			for (int j = 0; j < nt; j++)
			{
				evi = vvi.getEntry(j);
				eli = vel.getEntry(j);
				if (areaWeighted)
					a += set.getAreaOfElement(eli);
				e1.sub (		verts[els[eli].getEntry((evi+2)%3)],
									verts[els[eli].getEntry((evi+1)%3)]);
				s += PdVector.dot (e1,field.getVector(eli));

			} // end of for (triangles)

			if (!vst.isClosed()&&!skipBoundary)
			{
				// Add the rotation obtained from the triangle cut by the boundary
				eli = vel.getEntry(0);		// get first triangle
				evi = vvi.getEntry(0);		// local index of current vertex in currentElement
				e1.sub (		verts[els[eli].getEntry((evi+1)%3)],
									verts[i]);
				s += PdVector.dot (e1,field.getVector(eli));
				
				eli = vel.getEntry(nt-1);	// get last triangle
				evi = vvi.getEntry(nt-1);	// local index of current vertex in currentElement
				e1.sub (		verts[i],
									verts[els[eli].getEntry((evi+2)%3)]);
				s += PdVector.dot (e1,field.getVector(eli));
			}

			if (areaWeighted)
				result.setEntry(i, s/a);
			else
				result.setEntry(i, s);
		}
		return result;	
	}

	/**
	 * Compute the edge based rotation of an element based vector field.
	 * @return PdVector field containing for each element rotation value.
	 * @param set jv.geom.PgElementSet surface.
	 * @param index of vector field.
	 * @param result for returned values. If 'result' does not have one entry per element it is replaced.
	 **/
	public static	PdVector[] getEdgeRotation	(PgElementSet			set,
													int						index,
													PdVector[]					result
												) {
		return getEdgeRotation(set, index, result, false, false);
	}

	/**
	 * Compute the edge based rotation of an element based vector field.
	 * If 'areaWeighted' the value at an edge is divided by the area of its adjacent elements.
	 * @return PdVector field containing for each element rotation value.
	 * @param set jv.geom.PgElementSet surface.
	 * @param index of vector field.
	 * @param result for returned values. If 'result' does not have one entry per element it is replaced.
	 * @param areaWeighted boolean
	 * @param includeBoundary boolean 'true' means that values are also calculated on boundary edges.
	 **/
	public static	PdVector[] getEdgeRotation	(PgElementSet			set,
													int						index,
													PdVector[]					result,
													boolean				areaWeighted,
													boolean				includeBoundary
												) {
		if (set == null) {									
			PsDebug.warning("missing argument 'surface'");
			return null;
		}
		if (set.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return null;
		}
		if ((set.getNumVectorFields() <= index) || (index<0)){
			PsDebug.warning("non-existent vector field index="+index);
			return null;
		}
		
		PgVectorField field = set.getVectorField(index);
		if (field.getBasedOn()!=1) {	// not element based
			PsDebug.warning("not element based vector field index="+index);
			return null;
		}
		int size = set.getNumElements();
		if (result==null || result.length != size)
			result = new PdVector[size];
		PdVector e1 = new PdVector(set.getDimOfVertices());
		int nt;

		PgEdgeStar[] stars = set.makeEdgeStars();
		PiVector[] els = set.getElements();
		PdVector[] verts = set.getVertices();
		int[] els1 = new int[2];
		int[] vei  = new int[2];
		for (int i = 0; i < stars.length; i++) {
			
			nt = stars[i].getValence();

			// Calculate and analyze edge-star at edge with index i
			double a = 0.;
			double rot = 0.;
			for (int j = 0; j < 2 && j < nt; j++)
			{
				els1[j] = stars[i].getElementInd(j);
				vei[j] = stars[i].getNeighbourLocInd(j);
				if (areaWeighted)		
					a += set.getAreaOfElement(els1[j]);
				if (nt!=1 || includeBoundary) {
					e1.sub (	verts
														[els[els1[j]].
																							getEntry((vei[j]+2)%3)
														],
														verts[els[els1[j]]
																						.getEntry((vei[j]+1)%3)
																		]			);
					rot -= PdVector.dot (e1,field.getVector(els1[j])); 
				}
			}

			for (int j = 0; j < 2 && j < nt; j++)
			{
				if (result[els1[j]] == null)
					result[els1[j]] = new PdVector(3);
				if (areaWeighted)
					result[els1[j]].setEntry(vei[j], rot/a);
				else
					result[els1[j]].setEntry(vei[j], rot);
			}
		}	// end of for (i)

		// Assign corresponding entries
		double a, b, c;
		for (int i = 0; i < size; i++) {
			a = result[i].getEntry(0);
			b = result[i].getEntry(1);
			c = result[i].getEntry(2);
			result[i].setEntry(0, b+c-a);
			result[i].setEntry(1, a+c-b);
			result[i].setEntry(2, a+b-c);
		}
				
		return result;
	}
	
	/**
	 * Compute the divergence of an element based vector field at all vertices.
	 * @return PdVector field containing for each vertex divergence value.
	 * @param set jv.geom.PgElementSet surface.
	 * @param index of vector field.
	 * @param result is PdVector which is filled with the calculated values.
	 **/
	public static	PdVector getVertexDivergence	(PgElementSet			set,
													int						index,
													PdVector					result
												) {
		return getVertexDivergence(set, index, result, false, false);
	}

	/**
	 * Compute the divergence of an element based vector field at all vertices.
	 * If 'areaWeighted' the value at a vertex is divided by the area of its vertex star.
	 * @return PdVector field containing for each vertex divergence value.
	 * @param set jv.geom.PgElementSet surface.
	 * @param index of vector field.
	 * @param result is PdVector which is filled with the calculated values.
	 * @param areaWeighted boolean
	 * @param skipBoundary boolean	'true' means that the boundary contributions at boundary vertices are omitted.
	 **/
	public static	PdVector getVertexDivergence(PgElementSet			set,
													int						index,
													PdVector					result,
													boolean				areaWeighted,
													boolean				skipBoundary
												) {
		if (set == null) {													
			PsDebug.warning("missing argument 'surface'");
			return null;
		}
		if (set.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return null;
		}

		if ((set.getNumVectorFields() <= index) || (index<0)){
			PsDebug.warning("non-existent vector field index="+index);
			return null;
		}
		
		PgVectorField field = set.getVectorField(index);
		if (field.getBasedOn()!=1) {	// not element based
			PsDebug.warning("not element based vector field index="+index);
			return null;
		}
		int size = set.getNumVertices();
		if (result==null)
			result = new PdVector(size);
		if (result.getSize() < size) {
			result.setSize(size);
		}
		
		PgVertexStar vst = new PgVertexStar();
		double s = 0., a = 0.;
		PdVector e1 = new PdVector(set.getDimOfVertices());

		boolean	firstCall = true;
		PdBaryDir	bary = new PdBaryDir (3);

		PdVector[] verts = set.getVertices();
		PiVector[] els = set.getElements();

		for (int i = 0; i < size; i++) {
			
			s = 0.; a = 0.;	

			// Calculate and analyze vertex-star at vertex with index i
			// allow also triangles which are closed twice
			vst.makeVertexStar(set, i, -1);
			
			PiVector vel = vst.getElement();
			PiVector vvi = vst.getVertexLocInd();
			int nt = vel.getSize();
			
			int eli;   	// index of current element
			int evi;		// local index of current vertex in currentElement

			for (int j = 0; j < nt; j++)
			{
				evi = vvi.getEntry(j);
				eli = vel.getEntry(j);

				// At first we calculate the opposed edges with respect to the current vertex
				bary.copyArray(PdBaryDir.TRIANGLE_EDGE[evi]);	// original edge number corresponds to original vertex-number
			
				PwBary.rotateInElement (set, eli, bary, -.5*Math.PI, bary, firstCall);

				firstCall = false;
				PdBaryDir.getVector (e1, bary, verts[els[eli].getEntry(0)],
																			verts[els[eli].getEntry(1)],
																			verts[els[eli].getEntry(2)]);

				s += PdVector.dot (e1,field.getVector(eli));
				if (areaWeighted) {
					a += set.getAreaOfElement(eli);
				}
			}
			
			// If the vertex lies on the boundary, we have to consider the triangle cut by the boundary separately
			if (!vst.isClosed()&&!skipBoundary)
			{
				// Add the divergence obtained from the triangle cut by the boundary
				
				// Add the divergence obtained from the first triangle
				eli = vel.getEntry(0);		// get first triangle
				evi = vvi.getEntry(0);		// local index of current vertex in currentElement

				// Again, we calculate the opposed edge with respect to the current vertex
				// But here we have to construct the edge seperately
				bary.m_data[evi] = -1.;
				bary.m_data[(evi+2)%3] = 0.; bary.m_data[(evi+1)%3] = 1.;
				
				PwBary.rotateInElement (set, eli, bary, -.5*Math.PI, bary, firstCall);
				
				PdBaryDir.getVector (e1, bary, verts[els[eli].getEntry(0)],
																			verts[els[eli].getEntry(1)],
																			verts[els[eli].getEntry(2)]);

				s += PdVector.dot (e1,field.getVector(eli));

				// Get last triangle
				eli = vel.getEntry (nt-1);	
				evi = vvi.getEntry (nt-1);	// local index of current vertex in currentElement

				// Again, we calculate the opposed edge with respect to the current vertex
				// But here we have to construct the edge seperately
				bary.m_data[evi] = 1.;
				bary.m_data[(evi+2)%3] = -1.; bary.m_data[(evi+1)%3] = 0.;
				
				PwBary.rotateInElement (set, eli, bary, -.5*Math.PI, bary, firstCall);
				
				PdBaryDir.getVector (e1, bary, verts[els[eli].getEntry(0)],
																			verts[els[eli].getEntry(1)],
																			verts[els[eli].getEntry(2)]);

				s += PdVector.dot (e1,field.getVector(eli));
			} // end of if the vertex lies on the boundary

			if (areaWeighted)
				result.setEntry(i, s/a);
			else
				result.setEntry(i, s);
		}
		
		return result;	
	}

	/**
	 * Compute the edge based divergence of an element based vector field.
	 * @return PdVector field containing for each element divergence value.
	 * @param surface jv.geom.PgElementSet surface.
	 * @param fieldIndex int
	 **/
	public static	PdVector[] getEdgeDivergence(PgElementSet surface,
													int fieldIndex,
													PdVector[] result
											) {
		return getEdgeDivergence(surface, fieldIndex, result, false, false);
	}

	/**
	 * Analog for getEdgeRotation.
	 * @return PdVector field containing for each element divergence value.
	 * @param surface jv.geom.PgElementSet surface.
	 * @param fieldIndex int
	 * @param areaWeighted boolean
	 * @param includeBoundary boolean 'true' means that values are also calculated on boundary edges.
	 **/
	public static	PdVector[] getEdgeDivergence(PgElementSet surface, int fieldIndex, PdVector[] result, boolean areaWeighted, boolean includeBoundary) {
		if (surface == null) {										
			PsDebug.warning("missing argument 'surface'");
			return null;
		}
		if (surface.getDimOfElements()!=3) {
			PsDebug.warning("'surface' not triangulated");
			return null;
		}
		if ((surface.getNumVectorFields() <= fieldIndex)||(fieldIndex<0)){
			PsDebug.warning("non-existent vector field index="+fieldIndex);
			return null;
		}
		
		PgVectorField field = surface.getVectorField(fieldIndex);
		if (field.getBasedOn()!=1) {	// not element based
			PsDebug.warning("not element based vector field index="+fieldIndex);
			return null;
		}
		
		int size = surface.getNumElements();
		if (result==null || result.length != size) {
			result = new PdVector[size];
		}

		PgEdgeStar[] stars = surface.makeEdgeStars();
		PdVector e1 = new PdVector(surface.getDimOfVertices());
		int nt;

		boolean	firstCall = true;
		PdBaryDir	bary = null;

		PiVector[] els = surface.getElements();
		PdVector[] verts = surface.getVertices();

		int[] els1 = new int[2];
		int[] vei  = new int[2];

		for (int i = 0; i < stars.length; i++) {
			
			nt = stars[i].getValence();
			
			// Calculate and analyze edge-star at edge with index i
			double a = 0., rot = 0.;
			for (int j = 0; j < 2 && j < nt; j++)
			{
				els1[j] = stars[i].getElementInd(j);
				vei [j] = stars[i].getNeighbourLocInd(j);

				if (areaWeighted) {
					a += surface.getAreaOfElement(els1[j]);
				}
				
				if (nt>1 || includeBoundary) {

					if (bary==null) {
						bary = new PdBaryDir(3);
					}
					
					// calculate opposed edge with respect to the current vertex
					bary.copyArray(PdBaryDir.TRIANGLE_EDGE[vei[j]]);	// original edge number corresponds to original vertex-number

					PwBary.rotateInElement (surface, els1[j], bary, -.5*Math.PI, bary, firstCall);

					firstCall = false;
					PdBaryDir.getVector (e1, bary, verts[els[els1[j]].getEntry(0)],
																				verts[els[els1[j]].getEntry(1)],
																				verts[els[els1[j]].getEntry(2)]);
				
					rot += PdVector.dot (e1,field.getVector(els1[j])); 
				}
			} // end of for (neighbouring elements)

			for (int j = 0; j < 2 && j < nt; j++)
			{
				if (result[els1[j]] == null)
					result[els1[j]] = new PdVector(3);
				if (areaWeighted)
					result[els1[j]].setEntry(vei[j], rot/a);
				else
					result[els1[j]].setEntry(vei[j], rot);
			}
		} // end of for (edges)

		// Assign corresponding entries
		double a, b, c;
		for (int i = 0; i < size; i++)
		{
			a = result[i].getEntry(0);
			b = result[i].getEntry(1);
			c = result[i].getEntry(2);
			result[i].setEntry(0, b+c-a);
			result[i].setEntry(1, a+c-b);
			result[i].setEntry(2, a+b-c);
		} // end of for  (elements)
				
		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Additional update routine.
	 * @return boolean true if messages should be send.
	 * @param event Object field that has changed.
	 */
	public 	boolean update						 (Object event){
		if (event == m_vecindex) {
			setFieldType(getFieldType());
			return super.update(null);
		}

		// Call inherited update routine.
		return super.update(event);									
	}
}
