package jvx.geom;

import java.awt.Color;

import jv.function.PuFunction;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.vecmath.P_Vector;
import jv.vecmath.PdBary;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.numeric.PnRootFinder;
import jvx.project.PjWorkshop;

/**
 * Clip a geometry at a level function defined by user on vertices. Elements
 * lying entirely in the kept region stay unchanged. Elements lying partly in
 * the kept region are cut into a polygon using new cut vertices on their edges.
 * Elements lying entirely in the removed region are deleted.
 */

public class PwClip extends PjWorkshop {

	protected PgElementSet m_geom;
	protected PuFunction m_function;
	protected PuDouble m_level;
	protected String m_defaultFunction = "u*u+v*v+w*w";
	protected boolean m_bPositive;

	/**
	 * Constructor
	 */
	public PwClip() {
		super(PsConfig.getMessage(48006));
		m_function = new PuFunction(3, 1);
		m_function.setVariables(new String[] { "u", "v", "w" });
		m_function.setParent(this);
		m_function.setName(PsConfig.getMessage(45005));
		m_level = new PuDouble(PsConfig.getMessage(54059), this);
		if (this.getClass() == (pwClipClass == null
				? (pwClipClass = classForName("jvx.geom.PwClip")) : pwClipClass)) init();
	}

    /**
     * Init Workshop.
     */
    public void init() {
        super.init();
        m_function.setExpression(m_defaultFunction);
        m_level.setDefBounds(0, 10, 0.1, 1);
        m_level.setDefValue(1.);
        m_level.init();
        if (m_geom != null) computeBounds();
    }


    public void setGeometry(PgGeometry geom) {
		super.setGeometry(geom);
		m_geom = (PgElementSet)geom;
		if (m_geomSave == null)
			m_geomSave = (PgGeometry)m_geom.clone();
		int dim = geom.getDimOfVertices();
		m_function.setNumVariables(dim);
		if (dim == 4) {
			m_function.setVariables(new String[]{
				"u0", "u1", "u2", "u3"});
				setFunction("u0*u0+u1*u1+u2*u2+u3*u3");
		} else 
		if (dim == 3) {
			m_function.setVariables(new String[]{
				"u", "v", "w"});
				setFunction("u*u+v*v+w*w");
		} else
		if (dim == 2) {
			m_function.setVariables(new String[]{
				"u", "v"});
				setFunction("u*u+v*v");
		} else
		if (dim == 1) {
			m_function.setVariables(new String[]{
				"u"});
				setFunction("u");
		} else {
			PsDebug.warning("void dimension of geometry, dim = "+String.valueOf(dim));
		}
	}

	/**
	 * Get function expression.
	 */
	public String getFunction() {
		if (m_function.getNumFunctions() == 0) return null;
		return m_function.getExpression();	
	}

	/**
	 * Function property.
	 */
	public void setFunction(String function) {
        m_defaultFunction = new String(function);
		m_function.setExpression(m_defaultFunction);
		computeBounds();
	}


	/**
	 * Get Level property.
	 */
	public double getLevel() {
		return m_level.getValue();
	}

	/**
	 * Set Level property.
	 */
	public void setLevel(double level) {
		m_level.setValue(level);
	}

	/**
	 * Set Positive Property.
	 */
	public void setEnabledPositive(boolean enable) {
		m_bPositive = enable;
	}

	/**
	 * Get Positive Property.
	 */
	public boolean isEnabledPositive() {
		return m_bPositive;
	}

  	/** 
 	 * Internal notification
 	 */
 	public boolean update(Object event) {
  		if (event == this) {
  			clipAtFunction();
  			return super.update(this);
		}
  		if (event == m_level) {
  			clipAtFunction();
  			return super.update(this);
		}
  		if (event == m_function) {
  			computeBounds();
  			clipAtFunction();
  			return super.update(this);
		}
		return super.update(event);
	}

	/** 
 	 * Adapt level bounds.
 	 */
 	private void computeBounds() {
 		double alpha = (m_level.getValue() - m_level.getMin())/(m_level.getMax()-m_level.getMin());
		if (m_geom == null) return;
		int num = ((PgPointSet)m_geomSave).getNumVertices();
		if (num < 1) return; 
		double min = Double.MAX_VALUE;
		double max = Double.NEGATIVE_INFINITY;
		double val;
		PdVector[] v = ((PgPointSet)m_geomSave).getVertices();
		for (int i=0; i<num; i++) {
			val = m_function.eval(0, v[i].m_data);
			if (val < min) min = val;
			if (val > max) max = val;
		}
		// Tuning.
		if (max - min < 1e-10) { max += 1.; min -= 1.; }
		m_level.setBounds(min, max, (max-min)/100., (max-min)/10.);
		m_level.setValue(min + alpha*(max-min));
	}


	/**
 	 * Perform clipping for actual function and current level.
 	 */
	public void clipAtFunction() {
		clipAtFunction(m_level.getValue());
	}

	/**
 	 * Perform clipping for actual function and given level.
 	 * Textures are handled.
 	 */
	public void clipAtFunction(double level) {
		PgElementSet geomIn = (PgElementSet)m_geomSave;
		int dim = geomIn.getDimOfVertices();
		// origin geometry.
		PdVector[] vertsIn = ((PgPointSet)geomIn).getVertices();
		PiVector[] eleIn = geomIn.getElements();
		PiVector[] neighboursIn = geomIn.getNeighbours();
		PdVector[][] texcIn = geomIn.getElementTextures();
		// result geometry.
		if (m_geom == null) m_geom = new PgElementSet(dim);
		m_geom.copy(geomIn);
		int numElem = geomIn.getNumElements();
		int numVert = ((PgPointSet)geomIn).getNumVertices();

		// Evalution of cornerhits and cut vertices not so easy being the
		// same for neighbored elements.  Store on first of both elem.
		int[][] cornerHits = new int[numElem][];
		for (int ie=0; ie<numElem; ie++) {
			cornerHits[ie] = new int[eleIn[ie].getSize()];
		}
		int totalHits=0;
		for (int ie=0; ie<numElem; ie++) {
			int dimE = eleIn[ie].getSize();
			for (int j=0; j<dimE; j++) {				 
				if (neighboursIn[ie].m_data[j] > ie) continue;
				cornerHits[ie][j] = totalHits++;
				if (neighboursIn[ie].m_data[j] == -1) continue;
				int ine = (int)neighboursIn[ie].m_data[j];
				int k = geomIn.getOppVertexLocInd(ie, j);
				cornerHits[ine][k] = cornerHits[ie][j];
			}
		}

		int numCutVert=0;			// Actual number of cut vertices.
		int startIndex = -1;	// start index of cut vertices.
		int[] cutVertIn  = new int[totalHits];			// vertex indices of cut vertices in result.
		PdVector[] vertsOut = new PdVector[totalHits];	// coordinates of cut vertices.
		
		// Colors of result.
		Color[] colorsOut = null;
		if (((PgPointSet)m_geom).hasVertexColors())
			colorsOut = new Color[totalHits];

		// Normals of result.
		PdVector[] normalsOut = null;
		if (((PgPointSet)m_geom).hasVertexNormals())
			normalsOut = new PdVector[totalHits];
	
		// Texture coordinates of result.
		PdVector[] texcOut = null;
		if (((PgPointSet)m_geom).hasVertexTextures())
			texcOut = new PdVector[totalHits];

		// Element specific texture coordinates of result.
		PdVector[] texcElem = null;
		boolean hasElemTextures = m_geom.hasElementTextures();
		// vertex based vectors of new produced cut vertices.
		PdVector[][] texcVecFieldVec = null;
		
		// Vector fields handling.
		boolean basedOnElement=false;
		boolean basedOnVertex=false;
		int numVectorFields = ((PgPointSet)m_geom).getNumVectorFields();
		if (numVectorFields > 0) {
			texcVecFieldVec = new PdVector[numVectorFields][];
			for (int f=0; f<numVectorFields; f++) {
				PgVectorField field = ((PgPointSet)m_geom).getVectorField(f);
				// 1: based on elements, 0: based on vertices.
				if (field.getBasedOn() == 1)
					basedOnElement = true;
				else if (field.getBasedOn() == 0) {
					basedOnVertex = true;
					texcVecFieldVec[f] = new PdVector[totalHits];
				}
			}
		}

		// Compute barycentric coordinates for texture mapping.
		PdBary b3 = new PdBary(2);
		
		// Loop over all points of geom and evaluate level function.
		double[] res = new double[1];
		for (int iv=0; iv<numVert; iv++) {
			m_function.eval(res, ((PgPointSet)m_geom).getVertex(iv).m_data);
			if (	(res[0] < level && m_bPositive)
				||	(res[0] > level && !m_bPositive)) {
				((PgPointSet)m_geom).setTagVertex(iv, 2);
			}
		}
		
		// Loop over all elements.
		PiVector cutVert = new PiVector();
		for (int ie=0; ie<numElem; ie++) {
			PiVector elem = eleIn[ie];
			int dimE = elem.getSize();
			if (cutVert.getSize() < dimE*2) cutVert.setSize(dimE*2);
			if (hasElemTextures) {
				texcElem = PdVector.realloc(texcElem, dimE*2, ((PgPointSet)m_geom).getDimOfTextures());
			}
			int num=0;
			for (int j=0; j<dimE; j++) {
				int corner 		= cornerHits[ie][j];
				int index 		= elem.getEntry(j);
				int iprev 		= (dimE + j - 1) % dimE;
				int inext 		= (j + 1) % dimE;
				int ivprev 		= elem.getEntry(iprev);
				int ivnext 		= elem.getEntry(inext);
				PdVector v0 	= vertsIn[index];
				if (!((PgPointSet)m_geom).hasTagVertex(index, 2)) {
					if (hasElemTextures) {
						texcElem[num].copyArray(texcIn[ie][j]);
					}
					cutVert.setEntry(num++, index);					
					continue;
				}

				// Vertex at (ie,iv1) gets tagged.
				((P_Vector)((PgPointSet)m_geom).getVertex(index)).setTag(2);

				// Get neighbor vertices and check, which produce a cutpoint.
				PdVector vprev 	= ((PgPointSet)geomIn).getVertex(ivprev);
				PdVector vnext 	= ((PgPointSet)geomIn).getVertex(ivnext);
				if (!((PgPointSet)m_geom).hasTagVertex(ivprev, 2)) {
					int cp = cornerHits[ie][(dimE + j - 2) % dimE];
					if (vertsOut[cp] == null) {
						vertsOut[cp] = new PdVector(dim);
						cutVertIn[cp] = numVert+numCutVert;
						numCutVert++;
						vertsOut[cp].set(PnRootFinder.findValue(m_function, vprev.m_data, v0.m_data, level));
						PdBary.getBary(b3, vertsOut[cp], v0, vprev);
						if (colorsOut != null) {
							// Interpolate Color
							colorsOut[cp] = PdColor.blend(b3.m_data[0], 
								((PgPointSet)m_geom).getVertexColor(index), b3.m_data[1], 
								((PgPointSet)m_geom).getVertexColor(ivprev));
						}
						if (normalsOut != null) {
							// Interpolate Normal vector
							normalsOut[cp] = PdVector.blendNew(b3.m_data[0], 
								((PgPointSet)m_geom).getVertexNormal(index), b3.m_data[1], 
								((PgPointSet)m_geom).getVertexNormal(ivprev));
						}
						if (texcOut != null) {
							// Interpolate parametric coordinates
							texcOut[cp] = PdVector.blendNew(b3.m_data[0], 
								((PgPointSet)m_geom).getVertexTexture(index), b3.m_data[1], 
								((PgPointSet)m_geom).getVertexTexture(ivprev));
						}
						// Vector fields.
						if (basedOnVertex) {
							// There are vectors based on vertices.
							for (int f=0; f<numVectorFields; f++) {
								// Check fields.
								PgVectorField field = ((PgPointSet)m_geom).getVectorField(f);
								if (field.getBasedOn()==0) {
									texcVecFieldVec[f][cp] = 
										PdVector.blendNew(	b3.m_data[0], 
															field.getVector(index), b3.m_data[1], 
															field.getVector(ivprev));
								}
							}
						}
					}
					// Finished vertice part, become texcoords
					if (hasElemTextures) {
						PdBary.getBary(b3, vertsOut[cp], v0, vprev);
						texcElem[num] = PdVector.blendNew(b3.m_data[0], 
							texcIn[ie][j], b3.m_data[1], 
							texcIn[ie][iprev]);
					}
					cutVert.setEntry(num++, cutVertIn[cp]);
				}
				if (!((PgPointSet)m_geom).hasTagVertex(ivnext, 2)) {
					int cp = cornerHits[ie][(dimE + j - 1) % dimE];
					if (vertsOut[cp] == null) {
						vertsOut[cp] = new PdVector(dim);
						cutVertIn[cp] = numVert+numCutVert;
						numCutVert++;
						vertsOut[cp].set(PnRootFinder.findValue(m_function, vnext.m_data, v0.m_data, level));
						PdBary.getBary(b3, vertsOut[cp], v0, vnext);
						if (colorsOut != null) {
							// Interpolate Color
							colorsOut[cp] = PdColor.blend(b3.m_data[0], 
								((PgPointSet)m_geom).getVertexColor(index), b3.m_data[1], 
								((PgPointSet)m_geom).getVertexColor(ivnext));
						}
						if (normalsOut != null) {
							// Interpolate Normal vector
							normalsOut[cp] = PdVector.blendNew(b3.m_data[0], 
								((PgPointSet)m_geom).getVertexNormal(index), b3.m_data[1], 
								((PgPointSet)m_geom).getVertexNormal(ivnext));
						}
						if (texcOut != null) {
							// Interpolate parametric coordinates
							texcOut[cp] = PdVector.blendNew(b3.m_data[0], 
								((PgPointSet)m_geom).getVertexTexture(index), b3.m_data[1], 
								((PgPointSet)m_geom).getVertexTexture(ivnext));
						}
						// Vector fields.
						if (basedOnVertex) {
							// There are vectors based on vertices.
							for (int f=0; f<numVectorFields; f++) {
								// Check fields.
								PgVectorField field = ((PgPointSet)m_geom).getVectorField(f);
								if (field.getBasedOn()==0) {
									texcVecFieldVec[f][cp] = 
										PdVector.blendNew(	b3.m_data[0], field.getVector(index), 
															b3.m_data[1], field.getVector(ivnext));
								}
							}
						}
					}
					// Finished vertice part, become texcoords
					if (hasElemTextures) {
						PdBary.getBary(b3, vertsOut[cp], v0, vnext);
						texcElem[num] = PdVector.blendNew(b3.m_data[0], 
							texcIn[ie][j], b3.m_data[1], 
							texcIn[ie][inext]);
					}
					cutVert.setEntry(num++, cutVertIn[cp]);
				}
			}
			if (num < 3) { ((P_Vector)m_geom.getElement(ie)).setTag(2); continue; }
			PiVector elemOut = m_geom.getElement(ie);
			if (elemOut.getSize() != num) 
				m_geom.setDimOfElement(ie, num);
			for (int i=0; i<num; i++)
				elemOut.setEntry(i, cutVert.getEntry(i));
			if (hasElemTextures) {
				PdVector[][] ttmp = m_geom.getElementTextures();
				for (int i=0; i<num; i++)
					ttmp[ie][i].copyArray(texcElem[i]);
			}
		}
		// Insert cut vertices.
		((PgPointSet)m_geom).setNumVertices(numVert + numCutVert);
		for (int i=0; i<totalHits; i++) {
			if (vertsOut[i] == null) continue;
			int index = cutVertIn[i];
			((PgPointSet)m_geom).setVertex(								index, vertsOut[i]);
			if (colorsOut != null)	((PgPointSet)m_geom).setVertexColor(index, colorsOut[i]);
			if (normalsOut != null)	((PgPointSet)m_geom).setVertexNormal(index, normalsOut[i]);
			if (texcOut != null)	((PgPointSet)m_geom).setVertexTexture(index, texcOut[i]);
		}
		if (basedOnElement || basedOnVertex) {
			PgVectorField field;
			for (int f=0; f<numVectorFields; f++) {
				field = ((PgPointSet)m_geom).getVectorField(f);
				if (field.getBasedOn()==1)
					field.setNumVectors(m_geom.getNumElements());
				else					
					field.setNumVectors(((PgPointSet)m_geom).getNumVertices());
			}
			// Vector fields
			for (int i=0; i<totalHits; i++) {
				if (vertsOut[i] == null) continue;
				int index = cutVertIn[i];
				for (int f=0; f<numVectorFields; f++) {
					field = ((PgPointSet)m_geom).getVectorField(f);
					if (field.getBasedOn()==0) {
						field.setVector(index, texcVecFieldVec[f][i]);
					}
				}
			}
		}
		
		m_geom.removeMarkedElements();
		m_geom.removeUnusedVertices();
		m_geom.makeNeighbour();
		return;
	}

    /**
     * Default class creation.
     * @param class_name  name of the class that shall be created.
     */
	static Class classForName(String class_name) {
		try {
			return Class.forName(class_name);
		} catch (ClassNotFoundException e) {
			throw new  NoClassDefFoundError(e.getMessage());
		}
	}

	/** 
 	 * Class used for intantiation.
 	 */
 	static Class pwClipClass;

}
