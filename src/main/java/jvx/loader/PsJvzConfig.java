package jvx.loader;

import jv.object.PsObject;

/** 
 * Global configurations for jvz file writer and loader.
 * This stores variables for customization of saving jvz.
 */

public class PsJvzConfig extends PsObject {
	// Some constants.
	public static final int RESOLUTION_AUTOMATIC	 =  -1;
	public static final int RESOLUTION_LOSSLESS	   =   0;
	public static final int RESOLUTION_MEDIUM		   =  12;
	public static final int RESOLUTION_HIGH		     =  16;
	public static final int RESOLUTION_INVISIBLE   =  20;
	public static final int RESOLUTION_FLOAT	     =  24;
	public static final int RESOLUTION_OVERKILL    =  32;
	public static final int RESOLUTION_DOUBLE      =  52;
	public static final boolean bSHOW_TIMINGS      =  false;

	/** Bits of precision of READ/WRITE files. */
	protected static int m_doubleResolution= RESOLUTION_AUTOMATIC;

	/** true stores vertex indices. */
	protected static boolean m_bStoreVertexIndices	= false;

	/** true stores vertex color option if existent. */
	protected static boolean m_bStoreVertexColors	= true;

	/** store local vertex indices for polygons */
	protected static boolean m_bStoreLocalIndex	= false;

	/** true stores vertex normals option if existent. */
	protected static boolean m_bStoreVertexNormals	= true;

	/** true stores vertex textures option if existent. */
	protected static boolean m_bStoreVertexTextures	= true;

	/** true stores vertex VF data. */
	protected static boolean m_bStoreVertexVF		= true;

	/** true stores element indices. */
	protected static boolean m_bStoreElementIndices	= false;

	/** true stores element color option if existent. */
	protected static boolean m_bStoreElementColors	= true;

	/** true stores element back color option if existent. */
	protected static boolean m_bStoreElementBackColors	= true;

	/** true stores element normals option if existent. */
	protected static boolean m_bStoreElementNormals	= true;

	/** true stores element textures option if existent. */
	protected static boolean m_bStoreElementTextures	= true;

	/** true stores element VF data. */
	protected static boolean m_bStoreElementVF	     = true;

	/** Constructor. */
	public PsJvzConfig() {
		if (getClass()==PsJvzConfig.class) init();
	}

	/** Initialize. */
	public void init() {
		super.init();
	}

	/** Set resolution used to write double arrays. */
	public static void setDoubleResolution(int res) {m_doubleResolution= res;}

	/** Get resolution used to write double arrays. */
	public static int getDoubleResolution() { return m_doubleResolution;}
	
	/** Set Flag to store vertex indices. */
	public static void setStoreVertexIndices(boolean bFlag) {
		m_bStoreVertexIndices=bFlag;
	}

	/** Get Flag to store vertex indices. */
	public static boolean getStoreVertexIndices() {
		return m_bStoreVertexIndices;
	}
	
	/** Set Flag to store vertex colors. */
	public static void setStoreVertexColors(boolean bFlag) {
		m_bStoreVertexColors=bFlag;
	}

	/** Get Flag to store vertex colors. */
	public static boolean getStoreVertexColors() {
		return m_bStoreVertexColors;
	}
	
	/** Set Flag to store vertex normals. */
	public static void setStoreVertexNormals(boolean bFlag) {
		m_bStoreVertexNormals=bFlag;
	}

	/** Get Flag to store vertex normals. */
	public static boolean getStoreVertexNormals() {
		return m_bStoreVertexNormals;
	}

	/** Set Flag to store vertex textures. */
	public static void setStoreVertexTextures(boolean bFlag) {
		m_bStoreVertexTextures=bFlag;
	}

	/** Get Flag to store vertex textures. */
	public static boolean getStoreVertexTextures() {
		return m_bStoreVertexTextures;
	}

	/** Set Flag to store vertex VF data. */
	public static void setStoreVertexVF(boolean bFlag) {
		m_bStoreVertexVF=bFlag;
	}

	/** Get Flag to store vertex VF data. */
	public static boolean getStoreVertexVF() {
		return m_bStoreVertexVF;
	}

	/** Set Flag to store element indices. */
	public static void setStoreElementIndices(boolean bFlag) {
		m_bStoreElementIndices=bFlag;
	}

	/** Get Flag to store element indices. */
	public static boolean getStoreElementIndices() {
		return m_bStoreElementIndices;
	}

	/** Set Flag to store local vertex index of a triangle/quad. */
	public static void setStoreLocalIndex(boolean bFlag) {
		m_bStoreLocalIndex=bFlag;
	}

	/** Get Flag to store local vertex index of a triangle/quad. */
	public static boolean getStoreLocalIndex() {
		return m_bStoreLocalIndex;
	}

	/** Set Flag to store element colors. */
	public static void setStoreElementColors(boolean bFlag) {
		m_bStoreElementColors=bFlag;
	}

	/** Get Flag to store element colors. */
	public static boolean getStoreElementColors() {
		return m_bStoreElementColors;
	}

	/** Set Flag to store back faces element colors. */
	public static void setStoreElementBackColors(boolean bFlag) {
		m_bStoreElementBackColors=bFlag;
	}

	/** Get Flag to store back face element colors. */
	public static boolean getStoreElementBackColors() {
		return m_bStoreElementBackColors;
	}

	/** Set Flag to store element normals. */
	public static void setStoreElementNormals(boolean bFlag) {
		m_bStoreElementNormals=bFlag;
	}

	/** Get Flag to store element normals. */
	public static boolean getStoreElementNormals() {
		return m_bStoreElementNormals;
	}

	/** Set Flag to store element textures. */
	public static void setStoreElementTextures(boolean bFlag) {
		m_bStoreElementTextures=bFlag;
	}

	/** Get Flag to store element textures. */
	public static boolean getStoreElementTextures() {
		return m_bStoreElementTextures;
	}

	/** Set Flag to store element VF data. */
	public static void setStoreElementVF(boolean bFlag) {
		m_bStoreElementVF=bFlag;
	}

	/** Get Flag to store element VF data. */
	public static boolean getStoreElementVF() {
		return m_bStoreElementVF;
	}

}
