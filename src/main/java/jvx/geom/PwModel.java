/*
 * Applies one selectable modeling operation to a PgElementSet, controlled by a single slider
 * parameter. compute always restores the geometry from m_geomSave first, then runs the operation
 * chosen by m_modelingType with that type's stored parameter. update reacts to slider moves by
 * storing the value in the current type's field and recomputing. setModelingType swaps the
 * slider's bounds and value between types. The static shrink and stellate rewrite the set in
 * place, carrying along textures, colors and vector fields.
 */
package jvx.geom;

import java.awt.Color;
import java.util.Vector;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.geom.PuCleanMesh;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
*		Workshop applying modeling operations to an element set. 
*/

public class PwModel extends PjWorkshop {

	// constants
	public static final int SHRINK		  		= 0;
	/**
	 * Type codes from SHRINK (0) to RHOMBIFICATE (7) stored in m_modelingType; update, compute and
	 * setModelingType each dispatch on them with their own if/else chain, so a new code needs a
	 * branch in all three.
	 */
	public static final int TRUNCATE	  		= 1;
	public static final int STELLATE	  		= 2;
	public static final int TRUNCATEFILL  		= 3;
	public static final int PUNCH		  		= 4;
	public static final int EXTRUDE		  		= 5;
	public static final int EXTRUDE_SYMMETRIC 	= 6;	
	public static final int RHOMBIFICATE 		= 7;	

	// Input:
	protected PgElementSet		m_elementSet;
	/**
	 * The one slider shared by all modeling types; setModelingType reloads its bounds and value
	 * whenever the type changes.
	 */
	protected PuDouble	     	m_parameter;

	protected int 				m_modelingType;
	/**
	 * Shared by TRUNCATE and TRUNCATEFILL, so both types always show the same slider value.
	 */
	protected double			m_parameterTrunc;
	protected double			m_parameterShrink;
	protected double			m_parameterStellate;
	protected double			m_parameterPunch;
	protected double			m_parameterExtrude;
	protected double			m_parameterExtrudeSymm;
	protected double			m_parameterRhombificate;
		
	/**
	 * Per-type slider ranges. setModelingType copies the slider's current min and max back into
	 * the leaving type's pair, so bounds changed on the slider survive a switch to another type
	 * and back.
	 */
	protected double			m_truncParamLowerBound, m_truncParamUpperBound;
	protected double			m_shrinkParamLowerBound, m_shrinkParamUpperBound;
	protected double			m_stellateParamLowerBound, m_stellateParamUpperBound;
	protected double			m_punchParamLowerBound, m_punchParamUpperBound;
	protected double			m_extrudeParamLowerBound, m_extrudeParamUpperBound;
	protected double			m_extrudeSymmParamLowerBound, m_extrudeSymmParamUpperBound;
	protected double			m_rhombificateParamLowerBound, m_rhombificateParamUpperBound;

	/**
	 * When false, compute only restores the saved geometry and applies no operation.
	 */
	private boolean 			m_bApplyModeling = true;

	private static final boolean m_bExtrudePlanar = false;


/**
* Apply modeling to element set.
*/
	public PwModel(PgElementSet set) {
		// this() builds the slider and sets defaults; reset then pushes the current type's bounds
		// into the slider and computes once.
		this();
		setGeometry(set);
		reset();
	}
	
	
	public PwModel() {
		super(PsConfig.getMessage(51068));
		m_parameter	= new PuDouble(PsConfig.getMessage(54120), this);
		// init runs here only for an exact PwModel; for a subclass instance it is skipped and left
		// to the subclass.
		if (getClass() == PwModel.class)
		init();
	}

	/**
	* initializing fields 
	*/
	public void init() {
		// Default type is SHRINK, which is why the slider below is set up with the shrink bounds
		// and value.
		m_modelingType			= SHRINK;
		m_parameterTrunc 		= 0.3;
		m_parameterShrink 		= 0.9;
		m_parameterStellate 	= 1.0;
		m_parameterPunch 		= 0.6;
		m_parameterExtrude 		= 1.0;
		m_parameterExtrudeSymm 	= 1.0;
		m_parameterRhombificate = 0.5;

		// parameter ranges
		m_truncParamLowerBound 			= 0.01;
		m_truncParamUpperBound 			= 0.49;
		m_shrinkParamLowerBound 		= 0.0;
		m_shrinkParamUpperBound 		= 1.0;
		m_stellateParamLowerBound 		= -3.0;
		m_stellateParamUpperBound 		= 3.0;
		m_punchParamLowerBound 			= 0.0;
		m_punchParamUpperBound 			= 1.0;
		m_extrudeParamLowerBound 		= 0.0;
		m_extrudeParamUpperBound 		= 1.0;
		m_extrudeSymmParamLowerBound	= 0.0;
		m_extrudeSymmParamUpperBound	= 1.0;
		m_rhombificateParamLowerBound	= 0.01;
		m_rhombificateParamUpperBound	= 0.99;
	    // parameter
	    m_parameter.setDefBounds(m_shrinkParamLowerBound, m_shrinkParamUpperBound, 0.01, 0.05);
		m_parameter.setDefValue(m_parameterShrink);
		m_parameter.init();
	}
	
	/** 
	 * Reset everything.
	 */
	public void reset() {
		super.reset();
		// Passing the current type makes setModelingType write the slider's bounds into this
		// type's fields and then load them back with the stored parameter value.
		setModelingType(m_modelingType);
		compute();
		update(null);
	}


/**
*	Update method called by umbrella.
* @param event object which wants to update.
*/
	public boolean update(Object event) {
		// The element set changed. If this workshop sent the update itself, it is ignored so that
		// its own result does not retrigger compute.
		if(event == m_elementSet) {
			if (isUpdateSender()){
				return true;
			}
			setGeometry(m_elementSet);
			compute();
			update(null);
			return true;
		}
		if (event == m_parameter) {
			// Store the slider value only in the field of the active type, so each type keeps its
			// own value when switching back and forth.
			m_elementSet.copy(m_geomSave);

			if (m_modelingType == TRUNCATEFILL ) {
				m_parameterTrunc = m_parameter.getValue();
			}
			else if (m_modelingType == TRUNCATE) {
				m_parameterTrunc = m_parameter.getValue();
			}
			else if (m_modelingType == SHRINK) {
				m_parameterShrink = m_parameter.getValue();
			}
			else if (m_modelingType == STELLATE) {
				m_parameterStellate = m_parameter.getValue();
			}
			else if (m_modelingType == PUNCH) {
				m_parameterPunch = m_parameter.getValue();
			}
			else if (m_modelingType == EXTRUDE) {
				m_parameterExtrude = m_parameter.getValue();
			}
			else if (m_modelingType == EXTRUDE_SYMMETRIC) {
				m_parameterExtrudeSymm = m_parameter.getValue();
			}
			else if (m_modelingType == RHOMBIFICATE) {
				m_parameterRhombificate = m_parameter.getValue();
			}
			compute();
			update(null);
			return true;
		}
		return super.update(event);
	}

/**
*	Compute.
* Restore the saved geometry and apply the selected modeling operation.
*/
	public boolean compute() {

		if (m_elementSet == null){ 
			PsDebug.warning("missing geometry.");
			return false;
		}
		// Restoring first makes the parameter act on the original rather than on the last result.
		// Without it, two shrinks by 0.9 would compound to 0.81.
		m_elementSet.copy(m_geomSave);
		if (m_bApplyModeling == false) {
			return true;
		} 
		
		if (m_modelingType == TRUNCATEFILL ) {
			truncate(m_elementSet, m_parameterTrunc, true);
		}
		else if (m_modelingType == TRUNCATE) {
			truncate(m_elementSet, m_parameterTrunc, false);
		}	
		else if (m_modelingType == SHRINK) {
			shrink(m_elementSet, m_parameterShrink);
		}
		else if (m_modelingType == STELLATE) {
			stellate(m_elementSet, m_parameterStellate);
		}
		else if (m_modelingType == PUNCH) {
			punch(m_elementSet, m_parameterPunch);
		}
		else if (m_modelingType == EXTRUDE) {
			extrude(m_elementSet, m_parameterExtrude, false);
		}
		else if (m_modelingType == EXTRUDE_SYMMETRIC) {
			extrude(m_elementSet, m_parameterExtrudeSymm, true);
		}
		else if (m_modelingType == RHOMBIFICATE) {
			rhombificate(m_elementSet, m_parameterRhombificate);
		}

		return true;
	}

/**
*	Set the input geometry.
*/
	public void setGeometry(PgGeometry geom) {
		super.setGeometry(geom);
		// Throws ClassCastException for any geometry that is not a PgElementSet.
		m_elementSet = (PgElementSet)geom;
	}
	
	public void setElementSet(PgElementSet set) {
		setGeometry(set);
	};
	
	public int getModelingType() {
		return m_modelingType;
	}
	
	/**
	 * Order matters: the slider bounds are saved under the old m_modelingType before it is
	 * overwritten at the end. An unknown code matches no branch, leaves the slider as it was, and
	 * makes compute apply nothing.
	 */
	public void setModelingType(int modelingType) {
		
		// first set correct bounds;
		if (m_modelingType == TRUNCATEFILL) {
			m_truncParamUpperBound = m_parameter.getMax();
			m_truncParamLowerBound = m_parameter.getMin();
		} 
		else if (m_modelingType == TRUNCATE) {
			m_truncParamUpperBound = m_parameter.getMax();
			m_truncParamLowerBound = m_parameter.getMin();
		} else if (m_modelingType == SHRINK) {
			m_shrinkParamUpperBound = m_parameter.getMax();
			m_shrinkParamLowerBound = m_parameter.getMin();
		} else if (m_modelingType == STELLATE) {
			m_stellateParamUpperBound = m_parameter.getMax();
			m_stellateParamLowerBound = m_parameter.getMin();
		} else if (m_modelingType == PUNCH) {
			m_punchParamUpperBound = m_parameter.getMax();
			m_punchParamLowerBound = m_parameter.getMin();
		} else if (m_modelingType == EXTRUDE) {
			m_extrudeParamUpperBound = m_parameter.getMax();
			m_extrudeParamLowerBound = m_parameter.getMin();
		} else if (m_modelingType == EXTRUDE_SYMMETRIC) {
			m_extrudeSymmParamUpperBound = m_parameter.getMax();
			m_extrudeSymmParamLowerBound = m_parameter.getMin();
		} else if (m_modelingType == RHOMBIFICATE) {
			m_rhombificateParamUpperBound = m_parameter.getMax();
			m_rhombificateParamLowerBound = m_parameter.getMin();
		} 

		
		// Load the new type's range and its remembered value into the slider.
		if (modelingType == TRUNCATEFILL) {
			m_parameter.setBounds(m_truncParamLowerBound, m_truncParamUpperBound);
			m_parameter.setValue(m_parameterTrunc);
		} 
		else if (modelingType == TRUNCATE) {
			m_parameter.setBounds(m_truncParamLowerBound, m_truncParamUpperBound);
			m_parameter.setValue(m_parameterTrunc);
		}
		else if (modelingType == SHRINK) {
			m_parameter.setBounds(m_shrinkParamLowerBound, m_shrinkParamUpperBound);
			m_parameter.setValue(m_parameterShrink);
		} 
		else if (modelingType == STELLATE) {
			m_parameter.setBounds(m_stellateParamLowerBound, m_stellateParamUpperBound);
			m_parameter.setValue(m_parameterStellate);
		} 
		else if (modelingType == PUNCH) {
			m_parameter.setBounds(m_punchParamLowerBound, m_punchParamUpperBound);
			m_parameter.setValue(m_parameterPunch);
		} 
		else if (modelingType == EXTRUDE) {
			m_parameter.setBounds(m_extrudeParamLowerBound, m_extrudeParamUpperBound);
			m_parameter.setValue(m_parameterExtrude);
		} 
		else if (modelingType == EXTRUDE_SYMMETRIC) {
			m_parameter.setBounds(m_extrudeSymmParamLowerBound, m_extrudeSymmParamUpperBound);
			m_parameter.setValue(m_parameterExtrudeSymm);
		} 
		else if (modelingType == RHOMBIFICATE) {
			m_parameter.setBounds(m_rhombificateParamLowerBound, m_rhombificateParamUpperBound);
			m_parameter.setValue(m_parameterRhombificate);
		} 
		// Assigned last, because the save step above must still see the previous type.
		m_modelingType = modelingType;
	}
	
	public void setEnabledModeling(boolean bEnabled) {
		m_bApplyModeling = bEnabled;
	}
	
	public boolean isEnabledModeling() {
		return m_bApplyModeling;
	}
	
	// ---------------------------------------------------------------
	// actions
	// ---------------------------------------------------------------

/**
* Compute a shrinked element set for the given parameter factor. 
*/
	public static void shrink(PgElementSet set, double paramFactor) {

		// Gives each element its own copy of every corner and moves it toward the element centroid
		// as f*v + (1-f)*c. With vertex (0,0), centroid (1,1) and f = 0.9, the corner moves to
		// (0.1,0.1); f = 1 keeps it and f = 0 collapses the element to its centroid.
		int numVert = set.getNumVertices();
		PdVector centroid = new PdVector(set.getDimOfVertices());
		double paramFactorInv = 1.0 - paramFactor;
		
		// initialize numEdgesLinked
		PiVector numEdgesLinked = new PiVector(set.getNumVertices());
		
		PiVector[] elems	= set.getElements();
		int 	numElems	= set.getNumElements();
		boolean bVertexColors = set.hasVertexColors();
		
		// Each used vertex with k incident elements keeps its slot and gains k-1 copies, so the
		// total is corners plus unused vertices. Two quads sharing an edge give 6 vertices and 8
		// corners, hence 8 vertices: the two shared vertices gain one copy each.
		int numVertNew = set.getNumUnusedVertices();
		
		// count new vertices
		for (int i = 0; i < numElems; ++i) {
			int elemDim = elems[i].getSize();
			for (int j = 0; j < elemDim; ++j) {
				numVertNew++;
				// Counts how many element corners reference each vertex; the three loops below
				// decrement copies of this count to decide where each copy goes.
				numEdgesLinked.m_data[elems[i].m_data[j]]++;
			}	
		}
		// enlarge vert array
		set.setNumVertices(numVertNew);
		
		// compute new element textures if available
		if (set.hasElementTextures()) {		
			double blendFactor0;
			double blendFactor1;
			// For factors above 1 the texture is left unblended, while positions are still
			// extrapolated.
			if (paramFactor > 1.0) {
				blendFactor0 = 1.0;
				blendFactor1 = 0.0;
			} 
			else {
				blendFactor0 = paramFactor;
				blendFactor1 = paramFactorInv;
			}

			PdVector[][] elemTextures	= set.getElementTextures();
			// Element textures are already stored per corner, so they are only blended and never
			// duplicated.
			PdVector[][] elemTexturesNew= new PdVector[set.getNumElements()][];

			PdVector texCentroid= new PdVector(set.getDimOfTextures());
			
			for (int i = 0; i < numElems; ++i) {

				// compute centroid texture
				texCentroid.copy(elemTextures[i][0]);
				int elemDim = elems[i].getSize();
				for (int j = 1; j < elemDim; ++j) {
					texCentroid.add(elemTextures[i][j]);
				}
				texCentroid.multScalar(1.0/elemDim);
				elemTexturesNew[i]	= new PdVector[elemDim];
				
				for (int j = 0; j < elemDim; ++j) {
					// linear interpolate between vertex and centroid
					elemTexturesNew[i][j] = PdVector.blendNew(blendFactor0, elemTextures[i][j], 
															  blendFactor1, texCentroid);
				}
			}
			set.setElementTextures(elemTexturesNew);
		}			
	
		// compute new vert textures if available
		if (set.hasVertexTextures()) {		
			double blendFactor0;
			double blendFactor1;
			if (paramFactor > 1.0) {
				blendFactor0 = 1.0;
				blendFactor1 = 0.0;
			} 
			else {
				blendFactor0 = paramFactor;
				blendFactor1 = paramFactorInv;
			}

			PdVector[] vertTextures = set.getVertexTextures();
			PdVector[] vertTexturesNew = new PdVector[numVertNew];

			PdVector texCentroid= new PdVector(set.getDimOfTextures());
			
			// New entries start at numVert and follow the same element and corner order as the
			// position loop, with a fresh copy of the counts. This keeps the k-th new texture at
			// the same index as the k-th new vertex.
			int idxVertex = numVert;
			PiVector numEdgesLinked2 = PiVector.copyNew(numEdgesLinked);
			for (int i = 0; i < numElems; ++i) {

				// compute centroid texture
				PgGeometry.getCenterOfElement(texCentroid, vertTextures, elems[i].m_data);

				int elemDim = elems[i].getSize();
				for (int j = 0; j < elemDim; ++j) {
					// take the index of the linked vertex
					int idx = elems[i].m_data[j];
					if (numEdgesLinked2.m_data[idx] > 1) {
						// there are more than one edge left going to this vertex;
						// we need to create another point in vertex set
						numEdgesLinked2.m_data[idx]--;

						// linear interpolate between vertex and centroid
						vertTexturesNew[idxVertex] = PdVector.blendNew(blendFactor0, vertTextures[idx], 
																	   blendFactor1, texCentroid);
						idxVertex++;
					} 
					else {
						// this vertex is linked already to one element or more elements that where 
						// already processed so we are secure to take the original index
						// (linear interpolate between vertex and centroid)
						vertTexturesNew[idx] = PdVector.blendNew(blendFactor0, vertTextures[idx], 
																 blendFactor1, texCentroid);
					}	
				}
			}
			set.setVertexTextures(vertTexturesNew);
		}	
	
		PgVectorField vectorField;
		int numVectorFields = set.getNumVectorFields();
		for (int j = 0; j < numVectorFields; ++j) {
			// Only fields with getBasedOn() == 0 are duplicated per vertex; other fields keep
			// their count, because the number of elements does not change.
			if (set.getVectorField(j).getBasedOn() == 0) {
				vectorField = set.getVectorField(j);
				PdVector[] vectors = vectorField.getVectors();
				PdVector[] vectorsNew = new PdVector[numVertNew];

				int idxVertex = numVert;
				PiVector numEdgesLinked2 = PiVector.copyNew(numEdgesLinked);
				for (int i = 0; i < numElems; ++i) {
					int elemDim = elems[i].getSize();
							
					for (int k = 0; k < elemDim; ++k) {
						// take the index of the linked vertex
						int idx = elems[i].m_data[k];
						if (numEdgesLinked2.m_data[idx] > 1) {
							// there are more than one edge left going to this vertex;
							// we need to create another point in vertex set
							numEdgesLinked2.m_data[idx]--;

							// copy the vector of the original vertex
							vectorsNew[idxVertex] = PdVector.copyNew(vectors[idx]);
							idxVertex++;
						} 
						else {
							// this vertex is linked already to one element or more elements that where 
							// already processed so we are secure to take the original index
							vectorsNew[idx] = PdVector.copyNew(vectors[idx]);
						}	
					}
				}
				vectorField.setNumVectors(numVertNew);
				vectorField.setVectors(vectorsNew);
			}
		}
	
		// move the vertices to its new place
		for (int i = 0; i < numElems; ++i) {
			// While a vertex still has later uses, only copies are written, and its original slot
			// is moved in place only on its last use. That happens after this centroid is taken,
			// so every centroid reads unmoved positions.
			PgGeometry.getCenterOfElement(centroid, set.getVertices(), elems[i].m_data);
			int elemDim = elems[i].getSize();
			
			for (int j = 0; j < elemDim; ++j) {
				// take the index of the linked vertex
				int idx = elems[i].m_data[j];	
				if (numEdgesLinked.m_data[idx] > 1) {
					// there are more than one edge left going to this vertex;
					// we need to create another point in vertex set
					numEdgesLinked.m_data[idx]--;

					// linear interpolate between vertex and centroid
					set.getVertex(numVert).blend(paramFactor, set.getVertex(idx), paramFactorInv, centroid);
					if (bVertexColors) {
						set.setVertexColor(numVert, set.getVertexColor(idx));
					}
					// Point this corner at its private copy so neighbouring elements no longer
					// share it.
					elems[i].m_data[j] = numVert;
					numVert++;
				} 
				else {
					// this vertex is linked already to one element or more elements that where 
					// already processed so we are secure to take the original index
					// (linear interpolate between vertex and centroid)
					set.getVertex(idx).blend(paramFactor, set.getVertex(idx), paramFactorInv, centroid);
				}	
			}
		}

		// removing boundaries
		if (set.hasBoundary()) {
			// The old boundary polygons are dropped rather than rebuilt for the split elements.
			set.removeBoundaries();
		}
		// The connectivity changed, so normals and neighbour information are rebuilt from scratch.
		set.makeElementNormals();
		set.makeVertexNormals();
		set.makeNeighbour();
	}

	/**
	 * Replaces every element by a fan of triangles around a new apex vertex at its centroid,
	 * shifted along the element normal by paramFactor. A quad becomes 4 triangles that all share
	 * one new vertex.
	 */
	public static void stellate(PgElementSet set, double paramFactor) {
		int numNewElems = 0;
		int numElems 	= set.getNumElements();
		int numVert 	= set.getNumVertices();
		int idxVertex   = numVert;
		int idxElement 	= 0;
		// Private copies of the elements, because the set's elements are replaced by triangles
		// further down.
		PiVector[] elems = new PiVector[numElems];
		for (int i = 0; i < numElems; i++) {
			elems[i] = PiVector.copyNew(set.getElement(i));
		}	
		
		boolean bElemNormals = set.hasElementNormals();
		if (!bElemNormals) {
			// If normals cannot be made, bElemNormals stays false and the apexes remain exactly at
			// the centroids.
			bElemNormals = set.makeElementNormals();
		}
		PdVector[] elemNormals = set.getElementNormals();
		
		// enlarge vertex array
		set.setNumVertices(numElems + numVert);

		
		// compute new vert textures if available
		if (set.hasVertexTextures()) {		
			PdVector[] vertTextures	= set.getVertexTextures();
			PdVector[] vertTexturesNew	= new PdVector[numElems + numVert];
			
			for (int i = 0; i < numVert; i++) {
				vertTexturesNew[i] = vertTextures[i];
			}
			
			for (int i = 0; i < numElems; ++i) {	
				// compute centroid texture
				vertTexturesNew[numVert+i] = PdVector.copyNew(vertTextures[elems[i].m_data[0]]);
				int elemDim = elems[i].getSize();
				for (int j = 1; j < elemDim; ++j) {
					vertTexturesNew[numVert + i].add(vertTextures[elems[i].m_data[j]]);
				}
				vertTexturesNew[numVert + i].multScalar(1.0/elemDim);
			}
			set.setVertexTextures(vertTexturesNew);
		}

	
		for (int i = 0; i < numElems; ++i) {
			// One triangle per corner: two quads and a triangle give 4 + 4 + 3 = 11 new elements.
			numNewElems += elems[i].m_data.length; 
		}
		
		int numVectorFields = set.getNumVectorFields();
		PdVector[][] vectors = new PdVector[numVectorFields][];
		PgVectorField vectorField;
		
		for (int i = 0; i < numVectorFields; ++i) {
			vectorField = set.getVectorField(i);
			if (vectorField.getBasedOn() == 1) {
				// Element-based vectors are saved before resizing, so the loop at the end can copy
				// each old element's vector onto all of its triangles.
				vectors[i] = PdVector.copyNew(vectorField.getVectors(), numElems);
				vectorField.setNumVectors(numNewElems);
			} 
			else {
				vectorField.setNumVectors(numElems + numVert);	
			} 
		}
		
		boolean bVertexColors = set.hasVertexColors();
		
		PiVector[] elemsNew	= new PiVector[numNewElems];

		for (int i = 0; i < numElems; ++i) {
			// The centroid is written directly into the apex vertex object returned by getVertex;
			// it is never stored back separately.
			PdVector centroid = set.getVertex(idxVertex);
			
			PgGeometry.getCenterOfElement(centroid, 
										  set.getVertices(), 
										  elems[i].m_data);
			
			// take care of normal in order to offset 'middle point'
			if (bElemNormals) {
				// The shift is paramFactor times the element normal; with the default range of -3
				// to 3 the apex can move to either side.
				centroid.blendBase(centroid, paramFactor, elemNormals[i]);
			}
			
			// create new elems with 3 vertices
			int cornerCount = elems[i].m_data.length;
			for (int j = 0; j < cornerCount; j++) {
				elemsNew[idxElement] = new PiVector(3);
				elemsNew[idxElement].m_data[0] = idxVertex;
				elemsNew[idxElement].m_data[1] = elems[i].m_data[j];
				// The triangle (apex, v_j, v_j+1) keeps the direction of the original edge, and
				// the modulo closes the fan from the last corner back to the first.
				elemsNew[idxElement].m_data[2] = elems[i].m_data[(j+1)%cornerCount];
				idxElement++;
			}
			int red		= 0;
			int green 	= 0;
			int blue	= 0;
			if (bVertexColors) {
				for (int j=0; j < cornerCount; j++) {
					red 	+= set.getVertexColor(elems[i].m_data[j]).getRed();
					green 	+= set.getVertexColor(elems[i].m_data[j]).getGreen();
					blue 	+= set.getVertexColor(elems[i].m_data[j]).getBlue();
				}
				// Integer averaging truncates; for corner reds 255, 0 and 0 the apex red is 85.
				red 	= (int)((red	)/cornerCount);
				green 	= (int)((green  )/cornerCount);
				blue 	= (int)((blue	)/cornerCount);
				set.setVertexColor(idxVertex, new Color(red, green, blue));
			}
		
			// vector fields
			PdVector vecElem;
			for (int j = 0; j < numVectorFields; ++j) {
				vectorField = set.getVectorField(j);
				if (vectorField.getBasedOn() == 0) {
					vecElem = PdVector.copyNew(vectorField.getVector(elems[i].m_data[0]));
					for (int k = 1; k < cornerCount; ++k) {
						vecElem.add(vectorField.getVector(elems[i].m_data[k]));
					}
					vecElem.multScalar(1.0 / cornerCount);
					// Vertex-based vectors at the apex are the average of the element's corner
					// vectors.
					vectorField.setVector(idxVertex, vecElem);
				}
			}	
			idxVertex++;
		}
		
		if (set.hasElementTextures()) {		
			PdVector[][] elemTextures	= set.getElementTextures();
			PdVector[][] elemTexturesNew	= new PdVector[numNewElems][];

			int 	idxElement2	= 0;
			
			int dimOfTextures	= set.getDimOfTextures();

			for (int i = 0; i < numElems; ++i) {
				
				PdVector centroid = new PdVector(dimOfTextures);
				
				// compute centroid texture
				centroid.copy(elemTextures[i][0]);
				// The corner count is taken from the texture array and must match the element's
				// size for the indices to line up with elemsNew.
				int cornerCount = elemTextures[i].length;
				for (int j = 1; j < cornerCount; ++j) {
					centroid.add(elemTextures[i][j]);
				}
				centroid.multScalar(1.0/cornerCount);

				// create new elems with 3 vertices
				for (int j = 0; j < cornerCount; j++) {
					elemTexturesNew[idxElement2]	= new PdVector[3];
					elemTexturesNew[idxElement2][0] = new PdVector(dimOfTextures);
					elemTexturesNew[idxElement2][0].copy(centroid);
	
					elemTexturesNew[idxElement2][1] = new PdVector(dimOfTextures);
					elemTexturesNew[idxElement2][1].copy(elemTextures[i][j]);
					
					elemTexturesNew[idxElement2][2] = new PdVector(dimOfTextures);
					elemTexturesNew[idxElement2][2].copy(elemTextures[i][(j+1)%cornerCount]);
					idxElement2++;
				}
			}
			// The element count and size are set before the triangles are stored into the set.
			set.setNumElements(numNewElems);
			set.setDimOfElements(3);
			for (int i = 0; i < numNewElems; i++) {
				set.setElement(i, elemsNew[i]);
			}	
			set.setElementTextures(elemTexturesNew);
		} 
		else { 		
			set.setNumElements(numNewElems);
			set.setDimOfElements(3);
			for (int i = 0; i < numNewElems; i++) {
				set.setElement(i, elemsNew[i]);
			}
		}
		// set element colors
		int count = numNewElems - 1;
		if (set.hasElementColors()) {
			for (int i = numElems - 1; i >= 0; i--) { 
				for (int j = elems[i].getSize() - 1; j >= 0; j--) {
					set.setElementColor(count, set.getElementColor(i));// color of element i
					count--;
				}
			}	
		}
		// set element back colors
		count = numNewElems - 1;
		if (set.hasElementBackColors()) {
			for (int i = numElems - 1; i >= 0; i--) {
				for (int j = elems[i].getSize() - 1; j >= 0; j--) {
					set.setElementBackColor(count, set.getElementBackColor(i));// color of element i
					count--;
				}
			}	
		}		
		
		// set vector field
		for (int j = 0; j < numVectorFields; ++j) {
			vectorField = set.getVectorField(j);
			if (vectorField.getBasedOn() == 1) {
				count = numNewElems - 1;
				for (int i = numElems - 1; i >= 0; i--) {
					for (int k = elems[i].getSize() - 1; k >= 0; k--) {
						// Uses the saved copy in vectors, since the field itself was already
						// resized to numNewElems.
						vectorField.setVector(count, vectors[j][i]);// vector of element i
						count--;
					}
				}
			}
		}		

		// if previous geometry has boundary data, update it or remove it if that fails
		set.makeNeighbour();
		if (set.hasBoundary()) {
			PgBndPolygon[] bnd = set.getBoundaries();
			boolean status = true;
			for(int i=0; i < bnd.length; ++i) {
				status = status && bnd[i].makeElementInd();
				if (status == false) {
					set.removeBoundaries();
					break;
				}
			}
		}
		// Normals are recomputed for the new triangles and the moved apexes.
		set.makeElementNormals();
		set.makeVertexNormals();
	}

	/*
	 * Cuts every corner off a polygonal surface in place: each vertex is replaced by new points placed
	 * a fraction of the way along its incident edges. Every original element keeps its index but gets
	 * twice as many corners, and with the boundary option each vertex also becomes a new cap element.
	 * The single static method walks the elements and builds each vertex's star once, on first visit.
	 * It fills parallel arrays for points, vertex colors, vertex textures, element colors and vector
	 * fields, all indexed by a running new-vertex counter. Only after all stars are processed are
	 * these arrays written back, boundaries rebuilt or dropped, and normals and neighbours recomputed,
	 * so the original elements and neighbours stay readable throughout the walk.
	 */
	/**
	 * Replaces the contents of set by its truncation. ratio is the fraction of each edge cut off
	 * at each end, so with ratio 0.25 a new point on edge v-w sits at 0.75*v + 0.25*w.
	 * withBoundary adds one cap element per original vertex and rebuilds boundary polygons through
	 * the new vertices; without it, boundaries are removed.
	 */
	public static void truncate(PgElementSet set, double ratio, boolean withBoundary) {
		// Reused for every vertex: each makeVertexStar call refills it with the elements around
		// one vertex, that vertex's local index in each element, and the link vertices read below.
		PgVertexStar star = new PgVertexStar();
		// the complement of ratio:
		double complement = 1.0 - ratio;
		// Holds the index of current new element to make, new elements follow the original ones:
		int elemMakeInd = set.getNumElements();
		// Holds the index of current vertex to be made:
		int vertMakeInd = 0;
		// number of (new) vertices to make
		int numVertices;
		// the number of elements in original element set:
		int numE = set.getNumElements();
		// the elements and neighbors:
		PiVector[] elements = set.getElements();
		// Original connectivity is read from these arrays during the whole walk; the set's own
		// elements are overwritten only at the end, after which neighbours are rebuilt.
		PiVector[] neighbors = set.getNeighbours();
		boolean isVertexColor = ((PgPointSet) set).hasVertexColors();
		boolean isVertexTex = ((PgPointSet) set).hasVertexTextures();
		boolean isElemTex = set.hasElementTextures();
		boolean isElementColor = set.hasElementColors();
		boolean isElementBackColor = set.hasElementBackColors();
		int numVectorFields = ((PgPointSet) set).getNumVectorFields();
		// Marks vertices that keep an unmoved copy of themselves in the result: the first and last
		// vertex index of every boundary polygon. Entries stay false without withBoundary.
		boolean oldV[] = new boolean[((PgPointSet) set).getNumVertices()];
		// will old vertices be present in the truncated set?
		if (withBoundary) {
			for (int i = 0; i < ((PgPointSet) set).getNumVertices(); i++) {
				oldV[i] = false;
			}  // for
			if (set.hasBoundary()) {
				PgBndPolygon[] bnds = set.getBoundaries();
				for (int j = 0; j < bnds.length; j++) {
					// Both ends of each boundary polygon are marked; if a polygon ends on its
					// start vertex, both writes hit the same entry.
					oldV[bnds[j].getVertexInd().m_data[0]] = true;
					oldV[bnds[j].getVertexInd().m_data[bnds[j].getVertexInd().getSize() - 1]] = true;
				}  // for
			} // if
		}  // if
		   // the new elements:
		PiVector[] newE;
		int n;
		if (withBoundary) {
			// One slot per original element, which keep their indices, plus with withBoundary one
			// cap slot per original vertex; for example, 4 triangles on 4 vertices give 8 slots.
			n = set.getNumElements() + ((PgPointSet) set).getNumVertices();
		}
		else {
			n = set.getNumElements();
		}
		newE = new PiVector[n];
		// the old element textures:
		PdVector elemTextsN[][];
		// the new element textures:
		PdVector elemTexts[][] = new PdVector[n][];
		if (isElemTex == true) {
			elemTextsN = set.getElementTextures();
			// compute element textures based on corner midpoints of elements
			// as new element textures:
			int m;
			numE = set.getNumElements();
			for (int i = 0; i < numE; i++) {
				PdVector[] et = elemTextsN[i];
				m = et.length;
				// Two points of each point of et:
				elemTexts[i] = new PdVector[2 * m];
				for (int j = 0; j < m; j++) {
					// Corner j of the old texture polygon becomes new texture corners 2j (toward
					// corner j-1) and 2j+1 (toward corner j+1), the same slot layout used for
					// element vertices below. For a triangle, j=2 writes slots 5 (near et[2]) and
					// 0 (near et[0], through the modulo), so all six slots are filled.
					elemTexts[i][2 * j + 1] = PdVector.blendNew(complement, et[j], ratio, et[(j + 1) % m]);
					elemTexts[i][(2 * j + 2) % (2 * m)] = PdVector.blendNew(ratio, et[j], complement, et[(j + 1) % m]);
				}  // for
			}  // for
		}  // if 
		   // check whether colors of elements need to be copied:
		Color col[] = new Color[n];
		// Original element colors go into the first numE slots; cap slots are filled later with
		// averages. The back-color pass below uses the same layout.
		if (isElementColor == true) {
			numE = set.getNumElements();
			for (int i = 0; i < numE; i++) {
				col[i] = set.getElementColor(i);
			}  // for
		}  // if
		Color backCol[] = new Color[n];
		if (isElementBackColor == true) {
			numE = set.getNumElements();
			for (int i = 0; i < numE; i++) {
				backCol[i] = set.getElementBackColor(i);
			}  // for
		}  // if
		// Counts how many element corners reference each vertex; a count of 1 means the vertex
		// lies in a single element, and the boundary rebuild tests this count.
		PiVector vertUse = new PiVector(((PgPointSet) set).getNumVertices());
		// Compute number of vertices in resulting set:
		numVertices = set.getNumUnusedVertices();
		// Counts one new point per element corner plus one per boundary edge. A closed star of k
		// elements needs k points and an open star of k elements needs k+1, and the boundary-edge
		// term supplies those extra points across the mesh.
		for (int i = 0; i < set.getNumElements(); i++) {
			for (int j = 0; j < elements[i].m_data.length; j++) {
				numVertices++;
				if (neighbors[i].m_data[j] == -1) { // boundary
					numVertices++;
				} // if
				vertUse.m_data[elements[i].m_data[j]]++;
			}  // for
		}  // for 
		for (int i = 0; i < ((PgPointSet) set).getNumVertices(); i++) {
			// With withBoundary, each vertex used by one element or marked in oldV gets one more
			// slot, which holds an unmoved copy of the original vertex placed right after its
			// star's cut points.
			if (withBoundary && (vertUse.m_data[i] == 1 || oldV[i])) {
				numVertices++;
			} // if
		} // for
		  // the new points:
		PdVector newPoints[] = new PdVector[numVertices];
		// the new vertex colors, if set has vertex colors:
		Color newVertexColor[] = new Color[numVertices];
		// the new vertex textures, if set has vertex textures:
		PdVector newVertexTextures[] = new PdVector[numVertices];
		// old textures:
		PdVector vertexTex[] = set.getVertexTextures();
		// New vector fields:
		PdVector vfNew[][] = new PdVector[numVectorFields][];
		// Create new vector fields based on old vertices and elements:
		for (int i = 0; i < numVectorFields; i++) {
			PgVectorField vf = ((PgPointSet) set).getVectorField(i);
			// Element-based fields get n slots: the existing vectors are copied into the first
			// slots and cap slots are averaged during the walk. Vertex-based fields get
			// numVertices slots, filled as points are made.
			if (vf.getBasedOn() == 1) {
				// based on elements:
				vfNew[i] = new PdVector[n];
				numE = vf.getNumVectors();
				for (int k = 0; k < numE; k++) {
					vfNew[i][k] = PdVector.copyNew(vf.getVector(k));
				} // for
			}
			else {
				// based on vertices:
				vfNew[i] = new PdVector[numVertices];
			} // else
		} // for all vector fields
		  // compute reordering and textures and colors for elements:
		int d = ((PgPointSet) set).getDimOfTextures();
		int incidentV;
		int lineEnd;
		int dim = ((PgPointSet) set).getNumVertices();
		// Ensures each vertex's star is processed once even though the vertex appears in several
		// elements. Visit order follows the first element and corner that mention the vertex, and
		// this fixes the order of the new vertex indices and of the cap elements.
		boolean marked[] = new boolean[dim];
		// Mark all vertices as not visited:
		for (int i = 0; i < dim; i++) {
			marked[i] = false;
		}  // for
		numE = set.getNumElements();
		int indV;
		for (int i = 0; i < numE; i++) {
			indV = elements[i].getSize();
			for (int j = 0; j < indV; j++) {
				incidentV = elements[i].m_data[j];
				// check if vertex is already considered
				if (marked[incidentV] == false) {
					// mark vertex as reached:
					marked[incidentV] = true;
					// Builds the star starting from element i; lineEnd is the number of link
					// vertices, which equals the number of star elements for a closed star and is
					// one more for an open star.
					star.makeVertexStar(set, incidentV, i);
					lineEnd = star.getLink().getSize();
					// 2) Make new element in the case of a boundary and check if it had been
					// considered before:
					// if vertex had not been considered before and is a boundary vertex and
					// has been visited by more then 2 elements make new element: 
					if (withBoundary) {
						// Caps reference the new vertices this star is about to receive, starting
						// at vertMakeInd, so they are made before vertMakeInd advances. With oldV
						// set, the cap gets one more corner: the unmoved copy appended after the
						// star's points.
						if (lineEnd > 2) {
							if (oldV[incidentV] == true) {
								newE[elemMakeInd] = new PiVector(lineEnd + 1);
								for (int k = 0; k < lineEnd + 1; k++) {
									newE[elemMakeInd].m_data[k] = vertMakeInd + k;
								} // for
								if (isElemTex == true) {
									elemTexts[elemMakeInd] = PdVector.realloc(null, lineEnd + 1, d);
								} // if
								elemMakeInd++;
							}
							else {
								newE[elemMakeInd] = new PiVector(lineEnd);
								for (int k = 0; k < lineEnd; k++) {
									newE[elemMakeInd].m_data[k] = vertMakeInd + k;
								} // for
								if (isElemTex == true) {
									elemTexts[elemMakeInd] = PdVector.realloc(null, lineEnd, d);
								} // if
								elemMakeInd++;
							} // else
						}
						else {
							// A star with at most two link vertices still gets a triangle: slots 0
							// and 1 are the two cut points and slot 2 is the next index, which
							// holds the copied original vertex when lineEnd is 2.
							newE[elemMakeInd] = new PiVector(3);
							newE[elemMakeInd].m_data[0] = vertMakeInd;
							newE[elemMakeInd].m_data[1] = vertMakeInd + 1;
							newE[elemMakeInd].m_data[2] = vertMakeInd + 2;
							if (isElemTex == true) {
								elemTexts[elemMakeInd] = PdVector.realloc(null, 3, d);
							} // if
							elemMakeInd++;
						} // else 

						// copy element color to new element if elements have colors:
						if (isElementColor) {
							// The cap was just stored at elemMakeInd-1. Its color is the
							// per-channel integer average over the star's elements; for example,
							// reds 255 and 0 give 127 because the division truncates.
							PiVector adjE = star.getElement();
							int red = 0;
							int green = 0;
							int blue = 0;
							int s = adjE.getSize();
							for (int k = 0; k < s; k++) {
								Color c = set.getElementColor(adjE.m_data[k]);
								red += c.getRed();
								green += c.getGreen();
								blue += c.getBlue();
							} // for
							red /= s;
							green /= s;
							blue /= s;
							// new truncated element gets average colors:
							col[elemMakeInd - 1] = new Color(red, green, blue);
						} // if

						// copy element backside color to new element if elements have colors:
						if (isElementBackColor) {
							PiVector adjE = star.getElement();
							int red = 0;
							int green = 0;
							int blue = 0;
							int s = adjE.getSize();
							for (int k = 0; k < s; k++) {
								Color c = set.getElementBackColor(adjE.m_data[k]);
								red += c.getRed();
								green += c.getGreen();
								blue += c.getBlue();
							} // for
							red /= s;
							green /= s;
							blue /= s;
							// new truncated element gets average colors:
							backCol[elemMakeInd - 1] = new Color(red, green, blue);
						} // if

						// Copy element based vector field to truncated element:													
						for (int k = 0; k < numVectorFields; k++) {
							PgVectorField vf = ((PgPointSet) set).getVectorField(k);
							if (vf.getBasedOn() == 1) {
								// when vectorfield is on elements then aisn't on vertices:
								PiVector adjE = star.getElement();
								// new average:
								int s = adjE.getSize();
								// The cap's vector is the mean of the star elements' vectors. The
								// first vector is copied so that add and multScalar do not change
								// the field's stored vector.
								PdVector newV = PdVector.copyNew(vf.getVector(adjE.m_data[0]));
								for (int l = 1; l < s; l++) {
									newV.add(vf.getVector(adjE.m_data[l]));
								} // for
								newV.multScalar(1.0 / s);
								vfNew[k][elemMakeInd - 1] = newV;
							} // if
						} // for
					} // if
					  // Make new vertex for every star ele of this vertex:
					PiVector adjE = star.getElement();
					PiVector adjVIndex = star.getVertexLocInd();
					int id;
					int neighInd;
					// reverse is reset for every vertex and stays false for the first star
					// element, so that element fixes the orientation the later ones are compared
					// against.
					boolean reverse = false;
					int lastId;
					int locVertInd;
					// Closed star: star element k lies between link vertices k and k+1, so it
					// receives new points k and (k+1) mod lineEnd; with lineEnd 5, element 4 gets
					// points 4 and 0.
					if (star.isClosed() == true) {
						// Given vertex is not on the boundary: 
						for (int k = 0; k < lineEnd; k++) {
							// this determines how must be mapped or connected newVertices to 
							// new vertices
							id = adjE.m_data[k];
							// locVertInd is the vertex's corner index inside element id; the
							// truncated element stores that corner's two cut points at
							// 2*locVertInd and 2*locVertInd+1.
							locVertInd = adjVIndex.m_data[k];

							// 1.) Do book keeping on newE: find out if we must connect the
							// newVertices incident to a newelement clockwise or anticlockwise by looking
							// at the neighbors from a triangle in the star of the vertex:
							if (newE[id] == null) {
								// make new element if not yet present:
								newE[id] = new PiVector(2 * elements[id].m_data.length);
							} // if
							if (k > 0) {
								// test if adjE.m_data[k-1] is a neighbor of id and not
								// jumping over the vertex
								lastId = adjE.m_data[k - 1];
								PiVector neighbors_idV = neighbors[id];
								int nsize = neighbors_idV.getSize();
								// Element id's neighbour at index locVertInd-1, wrapped, is
								// compared with the previous star element. When they match, the
								// two are walked in the same sense and the point order is kept;
								// otherwise it is swapped. With nsize 3 and locVertInd 0, index 2
								// is read.
								neighInd = neighbors_idV.m_data[(locVertInd - 1 + nsize) % (nsize)];
								if (neighInd == lastId) {
									// incident triangle with last id is oriented in the same direction
									reverse = false;
								}
								else {
									reverse = true;
								}  // else
							}  // if
							// Slot 2*loc+1 gets point k and slot 2*loc gets the following point,
							// or the other way round, so that consecutive slots of the doubled
							// element follow its outline.
							if (reverse == false) {
								// neighbour for incoming id is id+1:
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd] = vertMakeInd + (k + 1) % (lineEnd);
							}  // if
							else {
								// neighbour for incoming id is id-1:
								newE[id].m_data[2 * locVertInd] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + (k + 1) % (lineEnd);
							}  // else
							   // 2.) Find the new points:
							newPoints[vertMakeInd + k] = PdVector.blendNew(complement, ((PgPointSet) set).getVertex(incidentV), ratio, ((PgPointSet) set).getVertex(star.getLink().m_data[k]));

							// 3.) Find new colors of vertices:
							if (isVertexColor) {
								// Vertex colors, textures and vertex-based field vectors are
								// blended with the same weights as the point, so every attribute
								// sits at the same fraction along the edge.
								newVertexColor[vertMakeInd + k] = PdColor.blend(complement, ((PgPointSet) set).getVertexColor(incidentV), ratio, ((PgPointSet) set).getVertexColor(star.getLink().m_data[k]));
							} // if

							// 4.) Find new textures:
							if (isVertexTex) {
								newVertexTextures[vertMakeInd + k] = PdVector.blendNew(complement, vertexTex[incidentV], ratio, vertexTex[star.getLink().m_data[k]]);
							} // if

							// 5.) Copy vector field based on vertices:
							for (int l = 0; l < numVectorFields; l++) {
								PgVectorField vf = ((PgPointSet) set).getVectorField(l);
								if (vf.getBasedOn() == 0) {
									// copy vector of old vertices
									// vector copying and averaging:
									vfNew[l][vertMakeInd + k] = PdVector.blendNew(complement, vf.getVector(incidentV), ratio, vf.getVector(star.getLink().m_data[k]));
								} // if
							} // for
							
						} // ~ closed vertex star
						// update index of vertices:
						vertMakeInd += lineEnd; // lineEnd equals elements because star is closed
					}
					else {
						// incident vertex is on the boundary:
						for (int k = 0; k < lineEnd - 1; k++) {
							// this determines how must be mapped or connected newVertices to 
							// new vertices
							id = adjE.m_data[k];
							// Open star: lineEnd-1 elements share lineEnd link vertices, so
							// element k gets points k and k+1 with no wrap-around; the point for
							// the last link vertex is made after the loop.
							locVertInd = adjVIndex.m_data[k];
							// 1.) Do book keeping on newE: find out if we must connect the
							// newVertices incident to a newelement clockwise or anticlockwise by looking
							// at the neighbors from a triangle in the star of the vertex:
							if (newE[id] == null) {
								// make new element if not yet present:
								newE[id] = new PiVector(2 * elements[id].m_data.length);
							} // if
							// The first element has no predecessor, so it is compared with the
							// next one instead and the meaning of a match is inverted. With
							// lineEnd 2 the star has one element and reverse stays false.
							if (k == 0 && lineEnd > 2) {
								// test if adjE.m_data[1] is a neighbor of id and not
								// jumping over the vertex
								lastId = adjE.m_data[1];
								PiVector neighbors_idV = neighbors[id];
								int nsize = neighbors_idV.getSize();
								neighInd = neighbors_idV.m_data[(locVertInd - 1 + nsize) % (nsize)];
								if (neighInd == lastId) {
									// incident triangle with last id is oriented in the same direction
									reverse = true;
								}
								else {
									reverse = false;
								}  // else
							} // if
							if (k > 0) {
								// test if adjE.m_data[k-1] is a neighbor of id and not
								// jumping over the vertex
								lastId = adjE.m_data[k - 1];
								PiVector neighbors_idV = neighbors[id];
								int nsize = neighbors_idV.getSize();
								neighInd = neighbors_idV.m_data[(locVertInd - 1 + nsize) % (nsize)];
								if (neighInd == lastId) {
									// incident triangle with last id is oriented in the same direction
									reverse = false;
								}
								else {
									reverse = true;
								}  // else
							} // if
							if (reverse == false) {
								// neighbour for incoming id is id+1:
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd] = vertMakeInd + k + 1;
							}
							else {
								// neighbour for incoming id is id-1:
								newE[id].m_data[2 * locVertInd] = vertMakeInd + k;
								newE[id].m_data[2 * locVertInd + 1] = vertMakeInd + k + 1;
							} // else
							  // 2.) Find the new points:
							newPoints[vertMakeInd + k] = PdVector.blendNew(complement, ((PgPointSet) set).getVertex(incidentV), ratio, ((PgPointSet) set).getVertex(star.getLink().m_data[k]));

							// 3.) Find new colors of vertices:
							if (isVertexColor) {
								newVertexColor[vertMakeInd + k] = PdColor.blend(complement, ((PgPointSet) set).getVertexColor(incidentV), ratio, ((PgPointSet) set).getVertexColor(star.getLink().m_data[k]));
							} // if

							// 4.) Find new textures:
							if (isVertexTex) {
								newVertexTextures[vertMakeInd + k] = PdVector.blendNew(complement, vertexTex[incidentV], ratio, vertexTex[star.getLink().m_data[k]]);
							} // if

							// 5.) Copy vector field based on vertices:
							for (int l = 0; l < numVectorFields; l++) {
								PgVectorField vf = ((PgPointSet) set).getVectorField(l);
								if (vf.getBasedOn() == 0) {
									// copy vector of old vertices
									// vector copying and averaging:
									vfNew[l][vertMakeInd + k] = PdVector.blendNew(complement, vf.getVector(incidentV), ratio, vf.getVector(star.getLink().m_data[k]));
								} // if
							} // for

						} // ~ open vertex star
						
						// treat the vertex of star that hasn't been treated yet:
						newPoints[vertMakeInd + lineEnd - 1] = PdVector.blendNew(complement, ((PgPointSet) set).getVertex(incidentV), ratio, ((PgPointSet) set).getVertex(star.getLink().m_data[lineEnd - 1]));
						// 3.) Find new colors of vertices:
						if (isVertexColor) {
							// The last link vertex belongs to no loop iteration, so its point and
							// attributes are made here at index vertMakeInd+lineEnd-1.
							newVertexColor[vertMakeInd + lineEnd - 1] = PdColor.blend(complement, ((PgPointSet) set).getVertexColor(incidentV), ratio, ((PgPointSet) set).getVertexColor(star.getLink().m_data[lineEnd - 1]));
						}  // if
						   // 4.) Find new textures:
						if (isVertexTex) {
							newVertexTextures[vertMakeInd + lineEnd - 1] = PdVector.blendNew(complement, vertexTex[incidentV], ratio, vertexTex[star.getLink().m_data[lineEnd - 1]]);
						}  // if
						   // 5.) Copy vector field based on vertices:
						for (int l = 0; l < numVectorFields; l++) {
							PgVectorField vf = ((PgPointSet) set).getVectorField(l);
							if (vf.getBasedOn() == 0) {
								// copy vector of old vertices
								// vector copying and averaging:
								vfNew[l][vertMakeInd + lineEnd - 1] = PdVector.blendNew(complement, vf.getVector(incidentV), ratio, vf.getVector(star.getLink().m_data[lineEnd - 1]));
							} // if
						} // for
						// After the lineEnd cut points, the optional unmoved copy takes the next
						// index. Its condition corresponds to the extra count made earlier: a
						// single-element open star has lineEnd 2 and vertUse 1.
						vertMakeInd += lineEnd;
						// make vertex colinear with boundary:
						if (withBoundary && (lineEnd == 2 || oldV[incidentV] == true)) {
							// incidentV is a vertex of the boundary we duplicate the vertex,
							// if it also appears in a boundary element:
							newPoints[vertMakeInd] = PdVector.copyNew(((PgPointSet) set).getVertex(incidentV));
							// copy color:
							if (isVertexColor) {
								newVertexColor[vertMakeInd] = ((PgPointSet) set).getVertexColor(incidentV);
							} // if
							// copy textures:
							if (isVertexTex) {
								newVertexTextures[vertMakeInd] = PdVector.copyNew(vertexTex[incidentV]);
							} // if
							// copy vector field:
							for (int l = 0; l < numVectorFields; l++) {
								PgVectorField vf = ((PgPointSet) set).getVectorField(l);
								if (vf.getBasedOn() == 0) {
									// copy vector of old vertices
									vfNew[l][vertMakeInd] = PdVector.copyNew(vf.getVector(incidentV));
								} // if
							} // for
							  // increase counter for vertices:
							vertMakeInd++;
						} // if
					}  // else
				} // if ( marked[..])
			} // for all adjacent elements
		} // for all elements

		  // truncate the boundaries:
		boolean hasBnds = set.hasBoundary();
		if (hasBnds) {
			if (withBoundary) {
				PgBndPolygon[] bnds = set.getBoundaries();
				numE = set.getNumElements();
				for (int bi = 0; bi < bnds.length; bi++) {
					// for all boundaries make new boundary polygon consisting of:
					// innerelement, vertex, outerelement:
					PgBndPolygon bnd = bnds[bi];
					int nv = ((PgPointSet) bnd).getNumVertices();
					PiVector newF = new PiVector(3 * nv);
					PiVector ia;
					int iele = 1;
					// Each new boundary polygon starts at the last corner of the cap for its first
					// vertex, which is the copied original vertex when that vertex is marked in
					// oldV. The cap is looked up at numE plus the vertex index.
					newF.m_data[0] = newE[numE + bnd.getVertexInd().m_data[0]].m_data[newE[numE + bnd.getVertexInd().m_data[0]].getSize() - 1];
					int ev;
					PiVector b;
					// Each boundary edge j contributes the two cut points that lie on it, read
					// from the truncated element ev that contains the edge.
					for (int j = 0; j < nv - 1; j++) {
						// search index of element and make triangle for it:
						ev = bnd.getElementInd().m_data[j];
						// make triangle:
						// find corresponding edge:
						int va = -1;
						int vb = -1;
						b = set.getElement(ev);
						int s = b.getSize();
						for (int k = 0; k < s; k++) {
							if (b.m_data[k] == bnd.getVertexInd().m_data[j]) {
								va = k;
							} // if
							if (b.m_data[k] == bnd.getVertexInd().m_data[j + 1]) {
								vb = k;
							} // if
						} // for
						ia = newE[ev];
						// If vb follows va in ev's corner order, the points on edge va-vb are slot
						// 2va+1 (after corner va) and slot 2vb (before corner vb); otherwise slots
						// 2va and 2vb+1 are used. For example, in a triangle with va 0 and vb 1
						// the slots are 1 and 2.
						if ((va + 1) % s == vb) {
							newF.m_data[iele] = ia.m_data[2 * va + 1]; iele++;
							newF.m_data[iele] = ia.m_data[2 * vb]; iele++;
						}
						else {
							newF.m_data[iele] = ia.m_data[2 * va]; iele++;
							newF.m_data[iele] = ia.m_data[2 * vb + 1]; iele++;
						}  // else
						   // this is for boundary points:
						if (vertUse.m_data[bnd.getVertexInd().m_data[j]] == 1) {
							// For a vertex used by one element, except at the first edge and the
							// one before last, the third corner of the next vertex's cap is
							// inserted as well; newF was sized 3*nv to leave room for these
							// extras.
							if (j == nv - 2 || j == 0) {
								continue;
							} // if
							  // we need another triangle , his corresponds to the old vertex index of bnd
							newF.m_data[iele] = newE[numE + bnd.getVertexInd().m_data[j + 1]].m_data[2]; iele++;
						} // if
					} // for
					// Closes the polygon with the last corner of the last vertex's cap; setSize
					// then trims newF to the entries actually written before it replaces the
					// polygon's indices.
					b = newE[numE + bnd.getVertexInd().m_data[nv - 1]];
					newF.m_data[iele] = b.m_data[b.getSize() - 1]; iele++;
					// crop the size of newF to current indices:
					newF.setSize(iele);
					((PgPolygon)bnd).setNumVertices(iele);
					bnd.getVertexInd().copy(newF);
				} // bnds
			} // ~ with boundary
			else {
				// truncate boundary informations from element set:
				set.removeBoundaries();
			} // if ( withBoundary)
		}  // if (hasBoundary)
		// Without caps, every element just doubles its corner count, so triangles become hexagons
		// and dimension 3 becomes 6. With caps, or when the set has no fixed dimension, the
		// dimension is marked -1.
		if (set.getDimOfElements() > -1 && withBoundary == false) {
			// option is avalilable only for no boundary situation because boundarys get
			// truncated and collapsed
			set.setDimOfElements(2 * set.getDimOfElements());
		}  // if
		else {
			set.setDimOfElements(-1);
		}   // else

		// set the vertex and element data of vertex set:
		((PgPointSet) set).setNumVertices(numVertices);
		// The set is resized before vertices and elements are written. Elements are copied slot by
		// slot into fresh vectors because their lengths differ from the old ones.
		set.setNumElements(n);
		// copy elements again, size of elements is dynamic!:
		PiVector[] e = set.getElements();
		for (int i = 0; i < n; i++) {
			// copy new Elements in old location:
			e[i] = new PiVector(newE[i].m_data.length);
			for (int k = 0; k < newE[i].m_data.length; k++) {
				e[i].m_data[k] = newE[i].m_data[k];
			}  // for
		}  // for
		if (isElementColor) {
			for (int i = 0; i < n; i++) {
				set.setElementColor(i, col[i]);
			} // for
		} // if
		if (isElementBackColor) {
			for (int i = 0; i < n; i++) {
				set.setElementBackColor(i, backCol[i]);
			} // for
		} // if
		// Vertex colors are set one by one after the resize, while vertex textures replace the
		// texture array as a whole.
		if (isVertexColor) {
			for (int i = 0; i < numVertices; i++) {
				((PgPointSet) set).setVertexColor(i, newVertexColor[i]);
			} // for
		} // if
		if (isVertexTex) {
			((PgPointSet) set).setVertexTextures(newVertexTextures);
		} // if

		// Set new vector fields, either based on vertices or elements:
		for (int i = 0; i < numVectorFields; i++) {
			// Each field is resized to match what it is based on, vertices or elements, before the
			// vector array built during the walk is installed.
			PgVectorField vf = ((PgPointSet) set).getVectorField(i);
			if (vf.getBasedOn() == 0) {
				vf.setNumVectors(numVertices);
			} // if
			else {
				// vector field is based on elements:
				vf.setNumVectors(n);
			}
			vf.setVectors(vfNew[i]);
		} // for

		// set the vertex data:
		for (int i = 0; i < ((PgPointSet) set).getNumVertices(); i++) {
			((PgPointSet) set).getVertex(i).copy(newPoints[i]);
		} // for
		if (isElemTex == true) {
			set.setElementTextures(elemTexts);
		} // if
		// Normals and neighbours are recomputed from the new elements. The boundary check below
		// runs after makeNeighbour, and if any polygon's element indices cannot be made, all
		// boundaries are removed.
		set.makeElementNormals();
		set.makeVertexNormals();
		set.makeNeighbour();
		if (withBoundary && set.hasBoundary()) {
			PgBndPolygon[] bnds = set.getBoundaries();
			for (int i = 0; i < bnds.length; i++) {
				if (bnds[i].makeElementInd() == false) {
					set.removeBoundaries();
					break;
				} // if || no satisfactory ElemInd found for this polygon
			} // for
		} // if
	}  // truncate


	/*
	 * Replaces a polygonal element set in place by a finer mesh made of three kinds of faces. Each old
	 * element is shrunk toward its barycenter, each old vertex gets one face joining the shrunk
	 * corners around it, and each old edge gets one quad joining the corners on both of its sides. A
	 * pass over the vertices numbers the new corner vertices and records, per edge, the corners and
	 * elements on either side in the shared links table. A pass over the elements then places the
	 * corners and blends their attributes, and a pass over links places boundary vertices and emits
	 * the edge quads. Geometry, attributes, boundaries, normals and neighbours are written back only
	 * at the end, because every pass still reads the old data.
	 */
	///////////////////////////////////////////////////////////////////////
	// OTHER EXTERNAL METHODS
	//
	
	/** Rhombificates the surface.
   * @param f fraction of midpoint inside the quad
    */
    
	public static void rhombificate(PgElementSet geom, double f) {	
		PgVertexStar   vstar       = new PgVertexStar(); 
		int            nelements_old = geom.getNumElements();
		int            nvertices_old = geom.getNumVertices();
		PiVector[]     elements_old  = geom.getElements();
		PdVector[]     vertices_old  = geom.getVertices();
		boolean        vcf           = geom.hasVertexColors();
		boolean        vtf           = geom.hasVertexTextures();
		boolean        etf           = geom.hasElementTextures();
		boolean        ecf           = geom.hasElementColors();
		boolean        ebf           = geom.hasElementBackColors();
		int nelements_new=0, nvertices_new=0;
		// isbv is true only for the first and last vertex index of each boundary polygon; such a
		// vertex keeps its old position and its face gets one more slot than an ordinary boundary
		// vertex.
		boolean[] isbv=new boolean[nvertices_old];
		// marks the first and the last vertex of each boundary
		for (int i=0; i<nvertices_old; i++) isbv[i]=false;
		if (geom.hasBoundary()){
			PgBndPolygon[] bnds=geom.getBoundaries();
			for (int j=0; j<bnds.length; j++) {
			  isbv[bnds[j].getVertexInd().m_data[0]]=true;
			  isbv[bnds[j].getVertexInd().
				m_data[((PgPointSet)bnds[j]).getNumVertices()-1]]=true;
				}
		}
		// for every vertex links[v_0][i] = [v_1, new vertices and adjacent elements on both sides of the edge]
		PiVector[][]   links         = new PiVector[nvertices_old][];
		// count the new vertices and elements
		for (int vn=0; vn<nvertices_old; vn++) {
		  // A vertex with isbv set keeps its own index as an extra face vertex, so it needs one
		  // vertex beyond those counted per corner and per boundary edge below.
		  if (isbv[vn]) nvertices_new++;
		}
		// One appended face per old vertex; the loop below adds one quad per edge.
		nelements_new = nelements_old+nvertices_old;
		for (int en = 0; en < nelements_old; en++){
		   PiVector nbrs =geom.getNeighbour(en);
		   int nb = nbrs.getSize();
		   for (int nn = 0; nn< nb; nn++){
			 // for every neighbour
			  if (nbrs.m_data[nn]<en) nelements_new++;
			  // A boundary edge gets two extra vertices, one near each of its ends.
			  if (nbrs.m_data[nn]==-1) nvertices_new+=2;
		   }
		   // nb is used here as the element's corner count, giving one corner vertex per corner.
		   nvertices_new += nb;
		}
		// allocate the new arrays
		PdVector[]  vertices_new         = new PdVector [nvertices_new];
		PiVector[]  elements_new         = new PiVector [nelements_new];
		// Old elements keep their indices, so their colors go to the same slots; the appended
		// faces and quads are filled by the later passes.
		Color[]     element_colors_new   = new Color[nelements_new];
		if (ecf) {
		   for (int j=0; j<nelements_old; j++) element_colors_new[j]=geom.getElementColor(j);
		}
		Color[]     element_backcolors_new   = new Color[nelements_new];
		if (ebf) {
		   for (int j=0; j<nelements_old; j++) element_backcolors_new[j]=geom.getElementBackColor(j);
		}
		int numVectorFields = ((PgPointSet)geom).getNumVectorFields();
		PdVector[][] vectors_new = new PdVector[numVectorFields][];
		for (int j = 0; j < numVectorFields; j++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
			// Element-based fields keep old vectors at the same indices; vertex-based fields start
			// empty and are filled by the vertex, element and edge passes.
			if (vf.getBasedOn() == 1){ // element based
				vectors_new[j] = new PdVector[nelements_new];
				for (int i = 0; i < nelements_old; i++)
					vectors_new[j][i] = PdVector.copyNew(vf.getVector(i));
			}
			else {
				vectors_new[j]   = new PdVector [nvertices_new];
			}
		}
		Color[]     vertex_colors_new    = new Color [nvertices_new];
		PdVector[]	vertex_textures_new  = new PdVector [nvertices_new];
		// prepare elements: number of vertices of each element
		for (int en=0; en<nelements_old; en++){
		  int size=elements_old[en].getSize();
		  // Each old element keeps its corner count, but its entries are overwritten by the vertex
		  // pass with new corner indices.
		  elements_new[en]=new PiVector(size);
		}
		// v0_new hands out vertex indices after the old range, and el_new hands out slots for
		// appended faces in the order they are built.
		int v0_new=nvertices_old, el_new=nelements_old;
		// Build the new elements and the new vertices
		PiVector vert2el_old=new PiVector(nvertices_old);
		// Walking elements backwards leaves, for each vertex, the lowest-indexed element
		// containing it, which is the start element given to makeVertexStar.
		for (int i=nelements_old-1; i>=0; i--) {
		  int size=elements_old[i].getSize();
		  for (int j=0; j<size; j++) {
			vert2el_old.m_data[elements_old[i].m_data[j]]=i;
		  }
		}
		// Take care of the vertices first and build the elements for the new vertices
		for (int vn=0; vn< nvertices_old; vn++){
			// construct star
			vstar.makeVertexStar(geom,vn, vert2el_old.m_data[vn]);
			// el_ind[j] is the j-th element around vn, vertloc_ind[j] is vn's local position in
			// it, and link_ind lists the neighbouring vertices: size+1 of them for an open star,
			// size for a closed one.
			PiVector el_ind = vstar.getElement();
			PiVector link_ind = vstar.getLink();
		  PiVector vertloc_ind = vstar.getVertexLocInd();
			int size = vstar.getSize();
			PiVector v = null;
			if (!vstar.isClosed()){
			   if (isbv[vn]) { // vertex is the first or last vertex of a boundary
				  // For a boundary endpoint, v[0] is vn, v[1] and v[size+2] are the extra vertices
				  // of its two boundary edges, and v[2..size+1] are its corners; with size 2 the
				  // face is vn, extra, corner, corner, extra.
				  v = new PiVector(size+3);
				  v.m_data[0] = vn;
				  // The endpoint keeps its old coordinates, texture and vertex-based vectors,
				  // copied here, because no later pass writes this index.
				  vertices_new[vn] =PdVector.copyNew(vertices_old[vn]);
				  for (int j = 1; j < size+3; j++) v.m_data[j] = v0_new++;
				  for (int j = 0; j < size; j++){
					 elements_new[el_ind.m_data[j]].m_data[vertloc_ind.m_data[j]] = v.m_data[j+2];
				  }
				  // fill in the information for the vertices
				  int numb = 0;
				  // Only edges to higher-indexed neighbours get an entry in links[vn], so each
				  // edge is owned by its lower end.
				  for (int j = 0; j < size+1; j++)
					 if (link_ind.m_data[j] > vn) numb ++;
				  links[vn] = new PiVector [numb];
				  int k = 0;
				  for (int j = 0; j < size+1; j++){
					 int vind = link_ind.m_data[j];
					 if (vind > vn) {
						// Slot 0 is the far vertex, slots 1-4 are the corner and element on each
						// side as seen from vn, and slots 5-8 are filled later from the far end.
						links[vn][k] = new PiVector (9);
						links[vn][k].m_data[0] = vind;
						links[vn][k].m_data[1] = v.m_data[j+1];
						// j 0 and j size are the open star's boundary edges, which have no element
						// on their outer side, so -1 marks that side.
						if (j == 0)
						   links[vn][k].m_data[2] = -1;
						else
						   links[vn][k].m_data[2] = el_ind.m_data[j-1];
						links[vn][k].m_data[3] = v.m_data[j+2];
						if (j == size)
						   links[vn][k].m_data[4] = -1;
						else
						   links[vn][k].m_data[4] = el_ind.m_data[j];
						k++;
					 }
					 else {
						// find the entry for vn in the link of vind
						int s = links[vind].length;
						for (int el = 0; el < s; el++){
						   if (links[vind][el].m_data[0] == vn){
						links[vind][el].m_data[5] = v.m_data[j+1];
						if (j == 0)
						   links[vind][el].m_data[6] = -1;
						else
						   links[vind][el].m_data[6] = el_ind.m_data[j-1];
						links[vind][el].m_data[7] = v.m_data[j+2];
						if (j == size)
						   links[vind][el].m_data[8] = -1;
						else
						   links[vind][el].m_data[8] = el_ind.m_data[j];
						   }
						}
					 }
				  }
				  if (vtf){
					  vertex_textures_new[vn] = geom.getVertexTexture(vn);
				  }
				  for (int j = 0; j < numVectorFields; j++){
					PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
					if (vf.getBasedOn() == 0) // vertex based
						vectors_new[j][vn] = PdVector.copyNew(vf.getVector(vn));
				  }
			   }
			   else { // vertex is an ordinary boundary vertex
				  // For an ordinary boundary vertex, vn's own index is reused as the extra vertex
				  // of the first boundary edge, v[size+1] serves the last one, and v[1..size] are
				  // the corners.
				  v = new PiVector(size+2);
				  v.m_data[0] = vn;
				  for (int j = 1; j < size+2; j++) v.m_data[j] = v0_new++;
				  for (int j = 0; j < size; j++){
					 elements_new[el_ind.m_data[j]].m_data[vertloc_ind.m_data[j]] = v.m_data[j+1];
				  }
				  int numb = 0;
				  for (int j = 0; j < size+1; j++)
					 if (link_ind.m_data[j] > vn) numb ++;
				  links[vn] = new PiVector [numb];
				  int k = 0;
				  for (int j = 0; j < size+1; j++){
					 int vind = link_ind.m_data[j];
					 if (vind > vn) {
						links[vn][k] = new PiVector (9);
						links[vn][k].m_data[0] = vind;
						links[vn][k].m_data[1] = v.m_data[j];
						if (j == 0)
						   links[vn][k].m_data[2] = -1;
						else
						   links[vn][k].m_data[2] = el_ind.m_data[j-1];
						links[vn][k].m_data[3] = v.m_data[j+1];
						if (j == size)
						   links[vn][k].m_data[4] = -1;
						else
						   links[vn][k].m_data[4] = el_ind.m_data[j];
						k++;
					 }
					 else {
						// find the entry for vn in the link of vind
						int s = links[vind].length;
						for (int el = 0; el < s; el++){
						   if (links[vind][el].m_data[0] == vn){
						links[vind][el].m_data[5] = v.m_data[j];
						if (j == 0)
						   links[vind][el].m_data[6] = -1;
						else
						   links[vind][el].m_data[6] = el_ind.m_data[j-1];
						links[vind][el].m_data[7] = v.m_data[j+1];
						if (j == size)
						   links[vind][el].m_data[8] = -1;
						else
						   links[vind][el].m_data[8] = el_ind.m_data[j];
						   }
						}
					 }
				  }
			   }
			}
			else { // this is an inner vertex
			   // For an inner vertex, vn's index is reused as the corner in el_ind[0], so only
			   // size-1 new indices are needed.
			   v = new PiVector(size);
			   v.m_data[0] = vn;
			   for (int j = 1; j < size; j++) v.m_data[j] = v0_new++;
			   int numb = 0;
			   for (int j = 0; j < size; j++){
					 elements_new[el_ind.m_data[j]].m_data[vertloc_ind.m_data[j]] = v.m_data[j];
					 if (link_ind.m_data[j] > vn) numb ++;
			   }
			   links[vn] = new PiVector [numb];
			   int k = 0;
			   for (int j = 0; j < size; j++){
					 int vind = link_ind.m_data[j];
					 if (vind > vn) {
						   links[vn][k] = new PiVector (9);
						   links[vn][k].m_data[0] = vind;
						   // The edge to link_ind[j] lies between elements j-1 and j, taken
						   // cyclically; with size 5 and j 0 the first side is v[4] in el_ind[4].
						   links[vn][k].m_data[1] = v.m_data[(size+j-1)%size];
						   links[vn][k].m_data[2] = el_ind.m_data[(size+j-1)%size];
						   links[vn][k].m_data[3] = v.m_data[j];
						   links[vn][k].m_data[4] = el_ind.m_data[j];
						  k++;
					 }
					 else {
						   // find the entry for vn in the link of vind
						  int s = links[vind].length;
						   for (int el = 0; el < s; el++){
						  if (links[vind][el].m_data[0] == vn){
							   links[vind][el].m_data[5] = v.m_data[(size+j-1)%size];
							   links[vind][el].m_data[6] = el_ind.m_data[(size+j-1)%size];
							   links[vind][el].m_data[7] = v.m_data[j];
							   links[vind][el].m_data[8] = el_ind.m_data[j];
						  }
						   }
					 }
			   }
			}
		   // The vertex face takes the next appended slot, and its color is the integer mean of
		   // the adjacent element colors, so reds 100 and 201 give 150.
		   elements_new[el_new] = v;
			if (ecf){
			int r=0, g=0, b=0;
			for (int j = 0; j < size; j++){
			   Color coljk = geom.getElementColor(el_ind.m_data[j]);
			   r+= coljk.getRed();
			   g+= coljk.getGreen();
			   b+= coljk.getBlue();
			}
			element_colors_new[el_new] = new Color(r/size,g/size,b/size);
			}
			if (ebf){
				int r=0, g=0, b=0;
				for (int j = 0; j < size; j++){
				   Color nbcoljk = geom.getElementBackColor(el_ind.m_data[j]);
				   r+= nbcoljk.getRed();
				   g+= nbcoljk.getGreen();
				   b+= nbcoljk.getBlue();
				}
				element_backcolors_new[el_new] = new Color(r/size,g/size,b/size);
				}

			for (int j = 0; j < numVectorFields; j++){
				PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
				if (vf.getBasedOn() == 1){ // element based
					// Element-based vectors of the vertex face are the mean of the vectors of the
					// elements around vn.
					PdVector temp = PdVector.copyNew(vf.getVector(el_ind.m_data[0]));
					for (int i = 1; i < size; i++)
						temp.add(vf.getVector(el_ind.m_data[i]));
					temp.multScalar(1./size);
					vectors_new[j][el_new] = temp;
				}
			}
		   el_new++;
		}
		// handle the midpoints and set up the new quads except for the barycenters of quads
		for (int eln=0; eln<nelements_old; eln++){
		  PiVector el_old = elements_old[eln];
		  PiVector el_new_ref = elements_new[eln];
		  int size = el_old.getSize();
		  PdVector[]  neighb_v = new PdVector[size];
		  PdVector[] mid_v    = new PdVector[size];
		  PdVector coeff_new   = new PdVector(size);
		  // coeff_new[0] weights a corner's own vertex and coeff_new[k] each other vertex, so each
		  // corner ends at (1-f)·p_j + f·barycenter; for a quad with f 0.5 the weights are 0.625
		  // and three times 0.125, which sum to 1.
		  coeff_new.m_data[0]  = 1-f*((size-1.)/size);
		  for (int j=0; j<size; j++) {
			 neighb_v[j]  = vertices_old[el_old.m_data[j]];
			 mid_v[j]     = PdVector.copyNew(neighb_v[j]);
			 mid_v[j].multScalar(coeff_new.m_data[0]);
			 // The scaled vector is stored before the blending loop below, which updates the same
			 // object in place, so the stored corner ends blended.
			 vertices_new[el_new_ref.m_data[j]]=mid_v[j];
		  }
		  for (int k=1; k<size; k++){
			 coeff_new.m_data[k] = f * 1./size;
			 // Each corner aa receives coeff_new[k] times the vertex k steps further around the
			 // element.
			 for (int aa=0; aa<size; aa++) mid_v[aa].blendBase(mid_v[aa],coeff_new.m_data[k],neighb_v[(aa+k)%size]);
		  }
		  if (vcf){
		PdVector sr = new PdVector(size);
		PdVector sg = new PdVector(size);
		PdVector sb = new PdVector(size);
		for (int k=0; k<size;k++){
			Color colk = ((PgPointSet)geom).getVertexColor(el_old.m_data[k]);
			double r=colk.getRed(), g=colk.getGreen(), b=colk.getBlue();
			for (int j=0; j<size; j++){
			   // (j-k+size)%size is the step from corner k to corner j, so colors get the same
			   // weights as positions; the components are truncated to int.
			   sr.m_data[j] +=r*coeff_new.m_data[(j-k+size)%size];
			   sg.m_data[j] +=g*coeff_new.m_data[(j-k+size)%size];
			   sb.m_data[j] +=b*coeff_new.m_data[(j-k+size)%size];
			}
		 }
		 for (int j=0; j<size;j++){
			vertex_colors_new[el_new_ref.m_data[j]]=new Color((int)sr.m_data[j],(int)sg.m_data[j],(int)sb.m_data[j]);
		 }
		  }
		  for (int j = 0; j < numVectorFields; j++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(j);
			// Vertex-based vectors of the corners are blended with the same weights as the
			// positions.
			if (vf.getBasedOn() == 0){ // vertex based
				PdVector[] origvf = new PdVector[size];
				PdVector[] newvf  = new PdVector[size];
				for (int k=0; k<size; k++) {
					origvf[k] = vf.getVector(el_old.m_data[k]);
					newvf [k] = PdVector.copyNew(origvf[k]);
					newvf[k].multScalar(coeff_new.m_data[0]);
					vectors_new[j][el_new_ref.m_data[k]]=newvf[k];
				}
				for (int k=1; k<size; k++) {
				   for (int aa=0; aa<size; aa++) newvf[aa].blendBase(newvf[aa],coeff_new.m_data[k],origvf[(aa+k)%size]);
			 	}
			}
		}

		  if (vtf){
		 PdVector[] neighbor_t=new PdVector[size];
		 for (int k=0; k<size;k++) neighbor_t[k]=geom.getVertexTextures()[el_old.m_data[k]];
		 PdVector[] mid_t=new PdVector[size];
		 for (int k=0; k<size;k++) {
			mid_t[k]=PdVector.copyNew(neighbor_t[k]);
			mid_t[k].multScalar(coeff_new.m_data[0]);
			vertex_textures_new[el_new_ref.m_data[k]]=mid_t[k];
		 }
		 for (int k=1; k<size; k++){
			for (int aa=0; aa<size;aa++){
			   mid_t[aa].blendBase(mid_t[aa],coeff_new.m_data[k],neighbor_t[(aa+k)%size]);
			}
		 }
		  }

		  // Element textures hold one coordinate per corner; they are shrunk with the same weights
		  // and written back to the old element, whose index and corner count are unchanged.
		  if (etf) {
		 PdVector[] el_texture=geom.getElementTexture(eln);
		 PdVector[] newetexture=new PdVector[size];
		 for (int k=0; k<size; k++) {
			newetexture[k]=PdVector.copyNew(el_texture[k]);
			newetexture[k].multScalar(coeff_new.m_data[0]);
		 }
		 for (int k=1; k<size;k++){
			for (int aa=0; aa<size;aa++){
			   newetexture[aa].blendBase(newetexture[aa], coeff_new.m_data[k], el_texture[(aa+k)%size]);
			}
		 }
		 geom.setElementTexture(eln,newetexture);
		  }
		}

	// Handle the boundary edges and build the quads of the edges
		for (int vn=0; vn<nvertices_old; vn++) {
		// Each old edge appears in exactly one links entry, so this loop emits one quad per edge,
		// which matches the count made earlier.
		int nl=links[vn].length;
		for (int j=0; j<nl; j++){
		   PiVector link = links[vn][j];
		   // Only boundary edges have extra vertices, and this block places them.
		   if (link.m_data[2] == -1 || link.m_data[4] == -1) {
		   PdVector neighb_v     = vertices_old[vn];
		   PdVector neighb_sub   = PdVector.subNew(vertices_old[link.m_data[0]],neighb_v);
		   double normal = 1.;
		   int[] neighb_sub_2 = new int[2];
		   // take care of the halfedges
		   PdVector coeff = new PdVector(2);
		   if (link.m_data[2] == -1) {
			 // The extra vertex has no object at this point, so one is made by copying the corner
			 // on the other side; its coordinates are overwritten just below.
			 vertices_new[link.m_data[1]] = PdVector.copyNew(vertices_new[link.m_data[3]]);
			 neighb_sub_2[0]=link.m_data[1];
		   }
		   else {
			 vertices_new[link.m_data[3]] = PdVector.copyNew(vertices_new[link.m_data[1]]);
			 neighb_sub_2[0]=link.m_data[3];
		   }
		   if (link.m_data[6] == -1) {
			 vertices_new[link.m_data[5]] = PdVector.copyNew(vertices_new[link.m_data[7]]);
			 neighb_sub_2[1]=link.m_data[5];
		   }
		   else {
			 vertices_new[link.m_data[7]] = PdVector.copyNew(vertices_new[link.m_data[5]]);
		  neighb_sub_2[1]=link.m_data[7];
		   }
		   // neighb_sub_2[0] belongs to vn's end and [1] to vind's end, placed at fractions f/2
		   // and 1-f/2 of the edge from vn; with f 0.5 that is a quarter and three quarters of the
		   // way.
		   coeff.m_data[0] = 0.5*f;
		   coeff.m_data[1] = 1-0.5*f;
		   for (int k = 0; k < 2; k++){
			  vertices_new[neighb_sub_2[k]].copy(neighb_sub);
			  vertices_new[neighb_sub_2[k]].multScalar(coeff.m_data[k]);
			  vertices_new[neighb_sub_2[k]].add(neighb_v);
		   }
		   // figure out the colours
		   if (vcf){
		 Color vcol=(((PgPointSet)geom).getVertexColor(vn));
		 Color lcol=(((PgPointSet)geom).getVertexColor(link.m_data[0]));
		 for (int k=0; k<2; k++){
		   // Colors, vectors and textures of the extra vertices are interpolated along the edge
		   // with the same fractions.
		   double r= vcol.getRed()*(1-coeff.m_data[k]/normal)+ lcol.getRed()*coeff.m_data[k]/normal;
		   double g= vcol.getGreen()*(1-coeff.m_data[k]/normal)+ lcol.getGreen()*coeff.m_data[k]/normal;
		   double b= vcol.getBlue()*(1-coeff.m_data[k]/normal)+ lcol.getBlue()*coeff.m_data[k]/normal;
		   vertex_colors_new[neighb_sub_2[k]]= new Color((int)r,(int)g,(int)b);
		 }
		   }
		   // vector fields
		   for (int k = 0; k < numVectorFields; k++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(k);
			if (vf.getBasedOn() == 0){ // vertex based
				PdVector vvn = vf.getVector(vn);
				PdVector link_va = vf.getVector(link.m_data[0]);
				for (int m = 0; m < 2; m++){
					vectors_new[k][neighb_sub_2[m]] =
						PdVector.blendNew(1-coeff.m_data[m]/normal, vvn, coeff.m_data[m]/normal, link_va);
				}
			}
		}
		   // vertex textures
		   if (vtf){
		 PdVector neighb_v_t=geom.getVertexTextures()[vn];
		 PdVector neighb_link_t=geom.getVertexTextures()[link.m_data[0]];
		 for (int k=0; k<2; k++){
		   vertex_textures_new[neighb_sub_2[k]]=PdVector.blendNew(1-coeff.m_data[k]/normal, neighb_v_t, coeff.m_data[k]/normal,
																					 neighb_link_t);
		 }
		   }
		   }
		   // take care of the quad itself
		   PiVector el_new_t = new PiVector(4);
		   // The quad runs from vn's corner in the slot-4 element to vn's corner in the slot-2
		   // element, and then to vind's two corners. vind's corner that lies in the slot-2
		   // element is placed third; this is slot 5 when slot 6 equals slot 2, and slot 7
		   // otherwise.
		   el_new_t.m_data[0] = link.m_data[3];
		   el_new_t.m_data[1] = link.m_data[1];
		   if (link.m_data[2]==link.m_data[6]){
			 el_new_t.m_data[2] = link.m_data[5];
			 el_new_t.m_data[3] = link.m_data[7];
		   }
		   else {
			 el_new_t.m_data[2] = link.m_data[7];
			 el_new_t.m_data[3] = link.m_data[5];
		   }
		   elements_new[el_new] = el_new_t;
		   // colour
		   if (ecf){
		 int r=0,g=0,b=0;
		 int cn = 0;
		 for (int k=0; k<2; k++){
		   // Only sides with an element contribute, so a boundary edge quad takes the color of its
		   // single element.
		   if (link.m_data[2+2*k]!=-1){
		 Color cl_e = geom.getElementColor(link.m_data[2+2*k]);
		 r+=cl_e.getRed();
		 g+=cl_e.getGreen();
		 b+=cl_e.getBlue();
		 cn++;
		   }
		 }
		 element_colors_new[el_new]=new Color(r/cn, g/cn, b/cn);
	   }
		   if (ebf) {
			 int r=0,g=0,b=0;
			 int cn = 0;
			 for (int k=0;k<2;k++){
			   if (link.m_data[2+2*k]!=-1) {
				 Color cl_e = geom.getElementBackColor(link.m_data[2+2*k]);
				 r+= cl_e.getRed();
				 g+= cl_e.getGreen();
				 b+= cl_e.getBlue();
				 cn++;
				}
			}
			   element_backcolors_new[el_new] = new Color(r/cn,g/cn,b/cn);
		   }

		   for (int k = 0; k < numVectorFields; k++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(k);
			if (vf.getBasedOn() == 1){ // element based
					// Element-based vectors of the quad are the mean over the one or two elements
					// beside the edge.
					PdVector temp = new PdVector(vf.getDimOfVectors());
					int nn = 0;
					for (int l = 0; l < 2; l++)
						if (link.m_data[2+2*l] != -1) {
							temp.add(vf.getVector(link.m_data[2+2*l]));
							nn++;
						}
					temp.multScalar(1./nn);
					vectors_new[k][el_new] = temp;
				}
		}
		   el_new++;
		}
		}
		// now complete the refinement
		((PgPointSet)geom).setNumVertices(nvertices_new);
		((PgPointSet)geom).setVertices(vertices_new);
		// Connectivity is replaced only now, because every earlier pass read the old elements and
		// vertices.
		geom.setNumElements(nelements_new);
		geom.setElements(elements_new);
		// set field data
	
		if (etf) {
		// Faces and quads appended after nelements_old get textures from assureElementTextures,
		// which are set to zero here; the old elements already received shrunk textures.
		geom.assureElementTextures();
		PdVector[][] eltexturesnew=geom.getElementTextures();
		for (int eln=nelements_old;eln<nelements_new; eln++){
		  int sizen=eltexturesnew[eln].length;
		  for (int k=0; k< sizen; k++){
			eltexturesnew[eln][k].setConstant(0);
		  }
		}
	  }
	
	if (ecf) {
		for (int j=0;j<nelements_new;j++) geom.setElementColor(j,element_colors_new[j]);
	}

	if (ebf) {
		for (int j=0; j<nelements_new; j++) {
			geom.setElementBackColor(j,element_backcolors_new[j]);
		}
	}
	
	if (vcf) {
		for (int j=0; j<nvertices_new; j++){
		   ((PgPointSet)geom).setVertexColor(j,vertex_colors_new[j]);
		}
	}
	
		if (vtf){
		   ((PgPointSet)geom).setVertexTextures(vertex_textures_new);
		}
		// Each field is resized to the count that matches what it is based on before its new
		// vectors are set.
		for (int k = 0; k < numVectorFields; k++){
			PgVectorField vf = ((PgPointSet)geom).getVectorField(k);
			if (vf.getBasedOn() == 1) // element based
				vf.setNumVectors(nelements_new);
			else
				vf.setNumVectors(nvertices_new);
			vf.setVectors(vectors_new[k]);
		}
			
		// Handle the boundaries
		if (geom.hasBoundary()){
		   PgBndPolygon[] bnds_old = geom.getBoundaries();
		   for (int j = 0; j < bnds_old.length; j++){
			  PiVector v = bnds_old[j].getVertexInd();
			  int size_old = ((PgPointSet)bnds_old[j]).getNumVertices();
			  // A boundary of n vertices becomes 2n: its endpoints are kept, and the edge from
			  // position k-1 to k is replaced by its extra vertex near v1 at 2k-1 and its extra
			  // vertex near v2 at 2k; n 3 gives positions 0 to 5.
			  PiVector v_new = new PiVector ((size_old*2));
			  v_new.m_data[0] = v.m_data[0];
			  v_new.m_data[((size_old)*2)-1] = v.m_data[size_old-1];
			  for (int k = 1; k < size_old; k ++){
				 int v_left = -1, v_right = -1;
				 int v1 = v.m_data[k-1], v2 = v.m_data[k];
				  // The edge's entry is stored at its lower index, so both the list searched and
				  // which side counts as left or right depend on the order of v1 and v2.
				  if (v1 < v2){
					 PiVector[] l_vect = links[v1];
					 int s = l_vect.length;
					 for (int i = 0; i < s; i++){
						if (l_vect[i].m_data[0] == v2){
					   // The extra vertex on each end is the one on the side whose element is -1.
					   if (l_vect[i].m_data[2]==-1)	 v_left = l_vect[i].m_data[1];
					   else   v_left= l_vect[i].m_data[3];
					   if (l_vect[i].m_data[6]==-1) v_right=l_vect[i].m_data[5];
					   else    v_right=l_vect[i].m_data[7];
					 }
					 }
				  } else {
					 PiVector[] l_vect = links[v2];
					 int s = l_vect.length;
					 for (int i = 0; i < s; i++){
						if (l_vect[i].m_data[0] == v1){
					   if (l_vect[i].m_data[2]==-1) v_right=l_vect[i].m_data[1];
					   else    v_right=l_vect[i].m_data[3];
					   if (l_vect[i].m_data[6]==-1)  v_left=l_vect[i].m_data[5];
					   else  v_left=l_vect[i].m_data[7];
					 }
					 }
				  }
				  v_new.m_data[(2*k)-1] = v_left;
				  v_new.m_data[2*k] = v_right;
			  }
			  ((PgPolygon)bnds_old[j]).setNumVertices(size_old*2);
			  bnds_old[j].getVertexInd().copy(v_new);
		   }
		   // now we have to correct neighbor references on the boundaries
		   for (int j = 0; j < bnds_old.length; j++)
		   if (!(bnds_old[j].makeElementInd())) {
					 // If makeElementInd fails for any boundary, all boundaries are removed and
					 // the remaining ones are not processed.
					 geom.removeBoundaries();
				  break;
				}
		}
		// Normals are recomputed only where the geometry already had them, and neighbours are
		// always rebuilt because the connectivity changed.
		if (geom.hasElementNormals()) geom.makeElementNormals();
		if (((PgPointSet)geom).hasVertexNormals()) geom.makeVertexNormals();
		geom.makeNeighbour();

  }


	/*
	 * Replaces a polygonal element set in place with its snub truncation. Every corner of every old
	 * element becomes its own vertex, pulled toward the element's other vertices by weights built from
	 * depth and sharp. Every old vertex becomes a new face through the corners around it, and every
	 * old edge becomes two triangles. snubTruncate runs several passes over shared arrays: it marks
	 * boundary endpoints, counts the output, walks each vertex star in ascending order to number new
	 * vertices and fill faceRecord, places corners element by element, then turns each face record
	 * into triangles. Colors, textures and vector fields follow through the same weights or averages
	 * before the set is overwritten and its boundaries, normals and neighbours are rebuilt.
	 */
	
	
	
	/**
		Snub truncates element set.
		@param  set     PgElementSet geometry to be truncated
		@param  depth   how deep to be truncated
		@param  sharp   sharpness of the snub
	**/
	
	public static void snubTruncate ( PgElementSet set,
										 double depth,
										 double sharp ) {
		// One star object is reused for every vertex; each makeVertexStar call refills it, so its
		// getters are read again inside every iteration.
		PgVertexStar stern = new PgVertexStar();                 //  star of vertex
		int oldNumElements = set.getNumElements();   
		int oldNumVertices = ((PgPointSet)set).getNumVertices();
		// Old elements and vertices are held here because the set is overwritten only at the end,
		// and every pass below reads the old geometry through these arrays or through set getters.
		PiVector[] oldElements = set.getElements();		
		PdVector[] oldVertices = ((PgPointSet)set).getVertices();		
		// Attribute flags are sampled once; each one decides whether that attribute is rebuilt in
		// the passes below and written back at the end.
		boolean vertexColorsflag = ((PgPointSet)set).hasVertexColors();	
		boolean vertexTexturesflag = ((PgPointSet)set).hasVertexTextures();
		boolean elementTexturesflag = set.hasElementTextures();
		boolean elementColorsflag = set.hasElementColors();
		boolean elementBackColorsflag = set.hasElementBackColors();


		// Only the first and last vertex of each boundary polygon get flagged; other vertices with
		// an open star fall into the interior open-star branch further down.
		boolean[] onBdryVertex = new boolean[oldNumVertices];
		PiVector[][] faceRecord = new PiVector[oldNumVertices][];     
		//   faceRecord[i][j] is the jth face record of vertex i.
		//   faceRecord[i][j][0]  = index of neighbor vertex opposite
		//   faceRecord[i][j][1], [3], [5], [7] = new edge vertices of the face,
		//   faceRecord[i][j][2], [4], [6], [8] = old elements next to them, or -1 on the boundary.
		//   The face becomes two new triangles, [3],[1],[5] and [3],[5],[7],
		//   or [3],[1],[7] and [3],[7],[5].
		//     
		int newNumVertices = 0;    //   snub vertices +  edge vertices + middle vertices
		// For two triangles sharing one edge (4 vertices, 5 edges) this ends as 2 + 4 + 2*5 = 16
		// elements once step 1 has added the edge triangles.
		int newNumElements = oldNumElements+oldNumVertices;   //   old elements + vertex faces
		
		//   0.            hit boundary
		
		for (int i=0; i<oldNumVertices; i++) {
			onBdryVertex[i] = false;
		}
		// Without boundaries no vertex is flagged, and any open star is handled as an interior
		// open star.
		if (set.hasBoundary()) {                
			PgBndPolygon[] bdry = set.getBoundaries();
			for (int i=0; i < bdry.length; i++) {
				onBdryVertex[bdry[i].getVertexInd().m_data[0]]=true;
				onBdryVertex[bdry[i].getVertexInd().m_data[((PgPointSet) bdry[i]).getNumVertices() - 1]] = true;
			}
		}
		
		
		//    1.            count new elements
		
		for (int i = 0; i<oldNumVertices;i++) {
			// Each flagged endpoint adds one vertex to the count.
			if (onBdryVertex[i])  newNumVertices++;
		}
		for (int i=0; i<oldNumElements;i++) {
			PiVector el = set.getNeighbour(i);
			int oldSize = el.getSize();
			for (int j=0;j<oldSize;j++) {
				// el.m_data[j] is the neighbour across side j or -1. Counting only neighbours
				// below i visits each interior edge once, from its higher-numbered element.
				// Because -1 is below every index, each boundary side also counts once, so every
				// old edge adds two triangles.
				if(el.m_data[j]<i) newNumElements+=2;
				// Each boundary side adds two vertices, the ones later placed on that old edge.
				if (el.m_data[j]==-1) newNumVertices+=2;   
			}
		 // Every corner of every old element becomes its own new vertex.
		 newNumVertices+=oldSize;
		}
		
		//    2.            elements, vertices, and colors
		
		PdVector[] newVertices = new PdVector[newNumVertices];
		// Layout: indices below oldNumElements keep the old elements with new corner indices, then
		// one face per old vertex in vertex order, then two triangles per edge; elementPtr walks
		// this layout.
		PiVector[] newElements = new PiVector[newNumElements];
		Color[] newElementColors = new Color[newNumElements];
		if(elementColorsflag) {
			// Old element colors keep their indices; the slots of new faces and triangles are
			// filled later by averaging.
			for (int i=0;i<oldNumElements;i++)  newElementColors[i] = set.getElementColor(i);
		}
		Color[] newElementBackColors = new Color[newNumElements];
		if(elementBackColorsflag) {
			for(int i=0;i<oldNumElements;i++) newElementBackColors[i] = set.getElementBackColor(i);
		}

		int oldVectorCount = ((PgPointSet)set).getNumVectorFields();
		int oldVectorBase;
		// Each newField[i] is sized by what field i is based on. Element-based fields take their
		// old vectors now; vertex-based ones start empty and are filled as new vertices get
		// positions.
		PdVector[][] newField = new PdVector[oldVectorCount][];
		for (int i=0;i<oldVectorCount;i++) {
			PgVectorField field = ((PgPointSet)set).getVectorField(i);
			oldVectorBase = field.getBasedOn();
			if(oldVectorBase==1) {             // element based
				newField[i]=new PdVector[newNumElements];
				for (int j=0;j<oldNumElements;j++) {
						newField[i][j]=PdVector.copyNew(field.getVector(j));
				}
			}
			else {
				newField[i]=new PdVector[newNumVertices];
			}
		}

		
		
		// Entries not assigned later stay null; these arrays are written back only when the
		// matching flag is set.
		Color[] newVertexColors = new Color[newNumVertices];
		PdVector[] newVertexTextures = new PdVector[newNumVertices];
		
		for (int i=0; i<oldNumElements;i++) {
			// Old elements keep their size; each corner is filled during the vertex loop with that
			// corner's new vertex index.
			newElements[i] = new PiVector(oldElements[i].getSize());
		}
		
		// New vertex indices start after the old ones, and each vertex's face takes a contiguous
		// run. Index i itself is reused as slot 0 of vertex i's face.
		int vertexPtr = oldNumVertices;
		int elementPtr = oldNumElements;
		
		// for each vertex, the first element containing it
		PiVector firstElement = new PiVector(oldNumVertices);
		// Walking from the last element down leaves, for each vertex, the lowest-numbered element
		// that contains it, which seeds the star walk.
		for (int i = oldNumElements-1; i>=0; i--) {
			int oldElSize=oldElements[i].getSize();
			for (int j=0;j<oldElSize;j++) firstElement.m_data[oldElements[i].m_data[j]] = i;
		}
		// Order matters: a face record for an edge is created by its lower-numbered endpoint and
		// completed by the higher one. Completion relies on faceRecord[vi] already existing for
		// every vi below i.
		for (int i=0; i < oldNumVertices; i++) {
		
			//   stern is the stern of the vertex i
			//   sternElement   is the vector of flag elements
			//   sternLink      is the vector of flag vertices
			//   sternElement[j-1] is on the right and sternElement[j] is on the left of sternLink[j]
			
			stern.makeVertexStar(set, i, firstElement.m_data[i]);
		
			PiVector sternElement, sternLink, sternLocInd;
			int sternSize;
				
			sternElement = stern.getElement();
			sternLink = stern.getLink();
			sternLocInd = stern.getVertexLocInd();
			// A closed star has as many link vertices as elements. An open star's link holds
			// sternSize+1 vertices, which is why the open branches loop with j up to sternSize
			// inclusive.
			sternSize = stern.getSize();   
			PiVector edgeVertex;
			
			//--------- 3. ------ insert new vertices to the element list
			
				
		
			if (stern.isClosed()) {
		
				// The face of a closed-star vertex has one slot per surrounding element; slot 0
				// reuses index i, so only sternSize-1 new indices are taken.
				edgeVertex = new PiVector(sternSize);
		
				edgeVertex.m_data[0] = i;
				for (int j=1; j<sternSize; j++) {
					edgeVertex.m_data[j] = vertexPtr;
					vertexPtr++;
				}
		
				//   for each flag (sternElement[ii], sternLocInd[ii], sternLink[ii]), from ii = 0 to sternSize-1,
				//   there is an edge vertex on the right of the flag, (namely, edgeVertex[ii]),
				//   but not on the left of the flag.
				//   -----------------
				//   There are sternSize flags around vertex i.
				//   copy vertices from edgeVertex into the element list
				int numEdges = 0;	
				for (int j=0; j<sternSize; j++) {
					// The corner of element sternElement[j] at vertex i now refers to
					// edgeVertex[j], so that corner and slot j of vertex i's face are the same new
					// vertex.
					newElements[sternElement.m_data[j]].m_data[sternLocInd.m_data[j]] = edgeVertex.m_data[j];
					// Only edges to higher-numbered link vertices get a record here; the count
					// sizes faceRecord[i].
					if (sternLink.m_data[j]>i) numEdges++;
				}
		
		
				//  temporarily label the new edge vertices, and the new triangles for future instruction
						
				faceRecord[i] = new PiVector[numEdges];
				// numEdges is reused as the insertion index into faceRecord[i].
				numEdges = 0; 
				for (int j=0; j<sternSize; j++) {
		
					//    #          i             j        j-1         j          j-1         k
					//    #         ___           ___      ___         ___        ___        ____
					//    #        |   |         |   |    |   |       |   |      |   |      |   |
					//    #        |___|         |___|    |___|       |___|      |___|      |___|
								
					int link = sternLink.m_data[j];
					if (link > i) {
		
						//   the face between vertex i and sternLink[j] does not exist yet.
						//   create a face record.
								
						faceRecord[i][numEdges] = new PiVector(9);
		
						faceRecord[i][numEdges].m_data[0] = link;
							
						// (sternSize+j-1)%sternSize wraps to the flag on the right; with sternSize
						// 5, j = 0 gives 4, the last element around the closed star.
						faceRecord[i][numEdges].m_data[1] = edgeVertex.m_data[(sternSize+j-1)%sternSize];
						faceRecord[i][numEdges].m_data[2] = sternElement.m_data[(sternSize+j-1)%sternSize];
						faceRecord[i][numEdges].m_data[3] = edgeVertex.m_data[j];
						faceRecord[i][numEdges].m_data[4] = sternElement.m_data[j];
							
						numEdges++;
		
					}
					else {   
		
						/*   (link <= i).  The face between vertex i and sternLink[j]
									 has been created by the previous vertex sternLink[j]. 
									 See what the link of vertex sternLink[j] is.
									 link = (vi+1) (vi)           vi = sternLink[j]
									 ____            
									 |    /
									 |   /  
									 |  /
									 | /     
									 |/ edgeVertex[j]
								(vi_1) X - - - - -
									 | \         
									 |  \       
									 |   \ 
									 |    \        
									 |_____\
							   elementBefore  sternElement[j-1]
						*/
								
						int vi = sternLink.m_data[j];
									
						// Completes the record that vertex vi made for edge (vi, i), matching on
						// slot 0 == i; if no record matches, nothing is written.
						int ln1 = faceRecord[vi].length;int m;
						for (m = 0; m<ln1; m++) 
							if (faceRecord[vi][m].m_data[0] == i) {
								// From this side the two corners beside the shared edge fill slots
								// 5 to 8, so the record ends up holding all four corners around
								// the edge.
								faceRecord[vi][m].m_data[5] = edgeVertex.m_data[(sternSize+j-1)%sternSize];
								faceRecord[vi][m].m_data[6] = sternElement.m_data[(sternSize+j-1)%sternSize];
								faceRecord[vi][m].m_data[7] = edgeVertex.m_data[j];
								faceRecord[vi][m].m_data[8] = sternElement.m_data[j];
							}
						   
					} 
		
				}  // for each edge of the star 
		
			}    // if the star is closed
		
			// 	3b.    The vertex is on the boundary of the polygon.
		
			else if (onBdryVertex[i]) {
		
		
				// An endpoint's face has the reused index i plus sternSize+2 new slots. Corners
				// occupy edgeVertex[2] to edgeVertex[sternSize+1], and edgeVertex[1] and
				// edgeVertex[sternSize+2] sit beside the two boundary edges.
				edgeVertex = new PiVector(sternSize+3);
		
				edgeVertex.m_data[0] = i;
				// Vertex i keeps its old position; it is not a corner of any element, so the
				// corner pass never overwrites it.
				newVertices[i] = PdVector.copyNew(oldVertices[i]);
		
				for (int j=1; j<sternSize+3; j++) {
					edgeVertex.m_data[j] = vertexPtr;
					vertexPtr++;
				}
		
				for (int j=0; j<sternSize; j++) {
					newElements[sternElement.m_data[j]].m_data[sternLocInd.m_data[j]] = edgeVertex.m_data[j+2];
				}
		
		
				//  temporarily label the new edge vertices, and the new triangles for future instruction
						
				int numEdges = 0; 
				// An open star has sternSize+1 link vertices, so edges are counted over j =
				// 0..sternSize.
				for (int j=0; j<sternSize+1; j++) {
					if (sternLink.m_data[j]>i) numEdges++;
				}
				faceRecord[i] = new PiVector[numEdges];
		
				numEdges = 0; 
				for (int j=0; j<sternSize+1; j++) {               // the face between stern[j] and stern[j+1]
		
					//    #                 j    stern[j+1]                       j
					//    #                 j        j                           j
					//    #                ___      ___                         ___  
					//    #               |   |    |   |                       |   | boundary edge
					//    #               |___|    |___|                       |___| 
							
					int link = sternLink.m_data[j];
					if (link > i) {
							
						//   the face between vertex i and sternLink[j] does not exist yet.
		
						faceRecord[i][numEdges] = new PiVector(9);
		
						faceRecord[i][numEdges].m_data[0] = link;
							
						faceRecord[i][numEdges].m_data[1] = edgeVertex.m_data[j+1];
						// -1 marks a side with no element; the boundary-edge pass looks for it to
						// put the missing vertex on the old edge.
						if (j==0) faceRecord[i][numEdges].m_data[2] = -1;   // there is no triangle on the left
						else		faceRecord[i][numEdges].m_data[2] = sternElement.m_data[j-1];
		
						faceRecord[i][numEdges].m_data[3] = edgeVertex.m_data[j+2];
						// For j == sternSize, slot 3 is the extra vertex edgeVertex[sternSize+2]
						// and no element lies on that side.
						if (j==sternSize) 	faceRecord[i][numEdges].m_data[4] = -1;
						else faceRecord[i][numEdges].m_data[4] = sternElement.m_data[j];
							
						numEdges++;
		
					}
					
					else {   
		
						//   (link <= i).  The face between vertex i and sternLink[j]
						//   has been created by the previous vertex sternLink[j]. 
						//   See what the link of vertex sternLink[j] is.
									
						int vi = sternLink.m_data[j];
									
						int ln1 = faceRecord[vi].length;int m;
						for (m = 0; m<ln1; m++) 
							if (faceRecord[vi][m].m_data[0] == i) {
								faceRecord[vi][m].m_data[5] = edgeVertex.m_data[j+1];
								if (j==0)faceRecord[vi][m].m_data[6] = -1;
								else faceRecord[vi][m].m_data[6] = sternElement.m_data[(sternSize+j-1)%sternSize];
								faceRecord[vi][m].m_data[7] = edgeVertex.m_data[j+2];
								if (j==sternSize) faceRecord[vi][m].m_data[8] = -1;
								else faceRecord[vi][m].m_data[8] = sternElement.m_data[j];	
							}

						   
					} 
		
				}  // for each edge of the star 
		
				// Only for endpoints is the texture and vertex-based vector data of vertex i
				// carried over unchanged, matching its kept position.
				if (vertexTexturesflag) newVertexTextures[i]=
											((PgPointSet)set).getVertexTexture(i);
				if (oldVectorCount>0) {										
					for (int j=0;j<oldVectorCount;j++) {
						PgVectorField field = ((PgPointSet)set).getVectorField(j);
						oldVectorBase = field.getBasedOn();
						if (oldVectorBase==0) {             // vertex based
							newField[j][i] = PdVector.copyNew(field.getVector(i));
						}
					}	
				}											
											    
		
			}		    // if onBdryVertex[i]
		
			//  ------------------------------  
			//  ------------------------------  
			//  -------- 4 ----------------- inner vertex with open star
		
			else {
			
				// An interior open-star vertex reuses index i as slot 0 and adds one extra slot at
				// the end, with corners in edgeVertex[1] to edgeVertex[sternSize]. Here index i
				// itself lies beside the first boundary edge, so the boundary-edge pass gives it a
				// new position on that edge.
				edgeVertex = new PiVector(sternSize+2);
		
				edgeVertex.m_data[0] = i;
		
				for (int j=1; j<sternSize+2; j++) {
					edgeVertex.m_data[j] = vertexPtr;
					vertexPtr++;
				}
		
				for (int j=0; j<sternSize; j++) {
					newElements[sternElement.m_data[j]].m_data[sternLocInd.m_data[j]] = edgeVertex.m_data[j+1];
				}
		
		
				int numEdges = 0; 
				for (int j=0; j<sternSize+1; j++) {
					if (sternLink.m_data[j]>i) numEdges++;
				}
				faceRecord[i] = new PiVector[numEdges];
		
				numEdges = 0; 
				for (int j=0; j<sternSize+1; j++) {               // the face between stern[j] and stern[j+1]
			
					//       #         i      j-1        j
					//    #         ___      ___
					//    #        |   |    |   |
					//    #        |___|    |___|
							
					int link = sternLink.m_data[j];
					if (link > i) {
						//   the face between vertex i and sternLink[j] does not exist yet.
							
						faceRecord[i][numEdges] = new PiVector(9);
						faceRecord[i][numEdges].m_data[0] = link;
							
						// For j = 0 this is index i itself, paired with -1 in slot 2.
						faceRecord[i][numEdges].m_data[1] = edgeVertex.m_data[j];
						if (j==0) faceRecord[i][numEdges].m_data[2] = -1;
						else faceRecord[i][numEdges].m_data[2] = sternElement.m_data[j-1];
		
						faceRecord[i][numEdges].m_data[3] = edgeVertex.m_data[j+1];
						if (j==sternSize) faceRecord[i][numEdges].m_data[4] = -1;
						else faceRecord[i][numEdges].m_data[4] = sternElement.m_data[j];
							
						numEdges++;
		
					}
		
					else {       //  (link <= i).  The face between vertex i and sternLink[j]
								 //  has been created by the previous vertex sternLink[j]. 
								 //  See what the link of vertex sternLink[j] is.
								 	
						int vi = sternLink.m_data[j];
		
						int ln1 = faceRecord[vi].length;int m;
						for (m = 0; m<ln1; m++) 
							if (faceRecord[vi][m].m_data[0] == i) {
								faceRecord[vi][m].m_data[5] = edgeVertex.m_data[j];
								if (j==0) faceRecord[vi][m].m_data[6] = -1;
								else faceRecord[vi][m].m_data[6] = sternElement.m_data[j-1];
								faceRecord[vi][m].m_data[7] = edgeVertex.m_data[j+1];
								if (j==sternSize) faceRecord[vi][m].m_data[8] = -1;
								else faceRecord[vi][m].m_data[8] = sternElement.m_data[j];	
							}
							
		
					} 			// if the face has been created
		
				}  				// for each edge of the star 
				
			}                	// if it is not on the boundary
		
			// The filled edgeVertex becomes vertex i's new face in the next slot after the old
			// elements.
			newElements[elementPtr] = edgeVertex;
			if (elementColorsflag) {

				int red=0;
				int green=0;
				int blue=0;
				for (int j=0;j<sternSize;j++) {
					Color polycolor = set.getElementColor(sternElement.m_data[j]);

					red+=polycolor.getRed();
					green+=polycolor.getGreen();
					blue+=polycolor.getBlue();

				}
				// The face color is the integer average of the star's element colors; (255,0,0)
				// and (0,0,255) give (127,0,127).
				newElementColors[elementPtr] = 
					new Color(red/sternSize,green/sternSize,blue/sternSize);
			}

			if (elementBackColorsflag) {

				int red=0;
				int green=0;
				int blue=0;
				for (int j=0;j<sternSize;j++) {
					Color polycolor = set.getElementBackColor(sternElement.m_data[j]);

					red+=polycolor.getRed();
					green+=polycolor.getGreen();
					blue+=polycolor.getBlue();

				}
				newElementBackColors[elementPtr] = 
					new Color(red/sternSize,green/sternSize,blue/sternSize);
			}

			if (oldVectorCount>0) {										
				for (int j=0;j<oldVectorCount;j++) {
					PgVectorField field = ((PgPointSet)set).getVectorField(j);
					oldVectorBase = field.getBasedOn();
					if (oldVectorBase==1) {             // element based
						// Element-based vectors of the new face are the mean over all elements of
						// the star.
						PdVector sum=PdVector.copyNew(field.getVector(sternElement.m_data[0]));
						for (int k=1;k<sternSize;k++) {
							sum.add(field.getVector(sternElement.m_data[k]));
						}
						sum.multScalar((double)(1.) / sternSize);
						newField[j][elementPtr] = sum;
					}
				}	
			}
								
			elementPtr++;
		
		}      //  for each vertex i = 0,...,oldNumVertices-1
		
		//  -----------------------------------------
		//                completed element, (edge )vertices, color list
		//  -----------------------------------------
		
		
		//  ------------   vertices of the snubtruncate
		
		for (int i =0; i<oldNumElements; i++) {
			PiVector oldElement = oldElements[i];
			PiVector newElement = newElements[i];
			int oldSize = oldElement.getSize(); 
			PdVector[] oldVec = new PdVector[oldSize];
			PdVector[] newVec = new PdVector[oldSize];
			PdVector angles = new PdVector(oldSize);
			
			// Corner k becomes the sum over j of angles[j] times the vertex j steps further around
			// the element. The weights add up to (1-depth)(1-sharp) + (1-depth)sharp + n*depth/n =
			// 1. With n=4, depth 0.4 and sharp 0.25 they are 0.55, 0.25, 0.1, 0.1. Depth 0 with
			// sharp 0 keeps each corner on its old vertex; depth 1 moves every corner to the
			// centroid.
			angles.m_data[0]=(1.-depth)*(1.-sharp) + 
								depth*1./oldSize;
			for (int j=0;j<oldSize;j++) {                     // first iteration
				oldVec[j]=oldVertices[oldElement.m_data[j]];
				newVec[j]=PdVector.copyNew(oldVec[j]);
				newVec[j].multScalar(angles.m_data[0]);
				// The scaled vector is stored at once and the passes below update the same object,
				// so newVertices ends with the finished corner.
				newVertices[newElement.m_data[j]] = newVec[j];
			}
			
			for (int j=1; j<oldSize; j++) {                     // from second to finish
				if (j==1) angles.m_data[j]=(1.-depth)*(sharp) + 
											depth*1./oldSize;
				else      angles.m_data[j]=depth*1./oldSize;
	
				for (int k=0;k<oldSize;k++) {
					// (k+j)%oldSize walks around the element from corner k, so every corner uses
					// the same weight sequence rotated to start at itself.
					newVec[k].blendBase(newVec[k],angles.m_data[j], oldVec[(k+j)%oldSize]); 
				}
			} 
			
			
			if (vertexColorsflag) {
	//  blend vertex colors with the same weights
				   
				PdVector rcolor = new PdVector(oldSize);
				PdVector gcolor = new PdVector(oldSize);
				PdVector bcolor = new PdVector(oldSize);
				
				for (int j=0;j<oldSize;j++) {
		
					Color polycolor = 
						((PgPointSet)set).getVertexColor(oldElement.m_data[j]);
				
					double r = polycolor.getRed();
					double g = polycolor.getGreen();
					double b = polycolor.getBlue();
					
					for (int k=0;k<oldSize;k++) {
						// Corner k gets vertex j's color with weight angles[(j-k) mod oldSize];
						// channels are summed per corner and truncated to int when the Color is
						// built.
						rcolor.m_data[k]+=r*
							angles.m_data[(j-k+oldSize)%oldSize];
						gcolor.m_data[k]+=g*
							angles.m_data[(j-k+oldSize)%oldSize];
						bcolor.m_data[k]+=b*
							angles.m_data[(j-k+oldSize)%oldSize];
						
					}
				}	   
				   
				for (int j=0;j<oldSize;j++) {

					newVertexColors[newElement.m_data[j]] = 
										new Color((int)rcolor.m_data[j], 
													(int)gcolor.m_data[j], 
													(int)bcolor.m_data[j]);
				}
		
			}
			if (oldVectorCount>0) {								
				for (int j=0;j<oldVectorCount;j++) {
					PgVectorField field = ((PgPointSet)set).getVectorField(j);
					oldVectorBase = field.getBasedOn();
					if (oldVectorBase==0) {             // vertex based
						// Vertex-based vectors at the corners use the same weights and the same
						// rotation as the positions.
						PdVector[] oldVec1 = new PdVector[oldSize];
						PdVector[] newVec1 = new PdVector[oldSize];
						for (int k=0;k<oldSize;k++) {
							oldVec1[k]=field.getVector(oldElement.m_data[k]);
							newVec1[k]=PdVector.copyNew(oldVec1[k]);
							newVec1[k].multScalar(angles.m_data[0]);
							newField[j][newElement.m_data[k]] = newVec1[k];
						}
						for (int k=1; k<oldSize; k++) {                     // from second to finish
							for (int l=0;l<oldSize;l++) {
								newVec1[l].blendBase(newVec1[l],angles.m_data[k], oldVec1[(l+k)%oldSize]); 
							}
						} 
					}
				}	
			}
								
			if (vertexTexturesflag) {
				PdVector[] oldVec2 = new PdVector[oldSize];
				for (int k=0;k<oldSize;k++) {
					// Vertex textures of the corners are combined exactly like the positions.
					oldVec2[k]=set.getVertexTextures()[oldElement.m_data[k]];
				}
				PdVector[] newVec2 = new PdVector[oldSize];
				for (int k=0;k<oldSize;k++) {
					newVec2[k]=PdVector.copyNew(oldVec2[k]);
					newVec2[k].multScalar(angles.m_data[0]);
					newVertexTextures[newElement.m_data[k]] = newVec2[k];
				}
				for (int k=1; k<oldSize; k++) {                     // from second to finish
					for (int l=0;l<oldSize;l++) {
						newVec2[l].blendBase(newVec2[l],angles.m_data[k], 
											oldVec2[(l+k)%oldSize]); 
					}
				} 
			}
			
			if (elementTexturesflag) {
				// Textures of old element i are blended among its own corners and written back
				// before the element count changes, while old indices still address them.
				PdVector[] oldVec3 = set.getElementTexture(i);
				PdVector[] newVec3 = new PdVector[oldSize];
				for (int k=0;k<oldSize;k++) {
					newVec3[k]=PdVector.copyNew(oldVec3[k]);
					newVec3[k].multScalar(angles.m_data[0]);
				}
				for (int k=1; k<oldSize; k++) {                     // from second to finish
					for (int l=0;l<oldSize;l++) {
						newVec3[l].blendBase(newVec3[l],angles.m_data[k], 
											oldVec3[(l+k)%oldSize]); 
					}
				} 
				set.setElementTexture(i,newVec3);
			}
		}   
		
		//  ---------    two new triangles on each old edge
		//   #    on boundary edges, the new edge vertices missing an element are
		//   #    placed on the old edge between vertex ii and its neighbor.
		//   -------------------------
		
		for (int ii =0; ii<oldNumVertices; ii++) {
			// Each record holds four corner vertices around one old edge, plus the elements beside
			// them or -1, and yields two triangles.
			int s = faceRecord[ii].length;
			for (int jj=0; jj<s; jj++) { 
						
				PiVector rec = faceRecord[ii][jj];
		
				// A -1 in slot 2 or 4 marks a boundary edge. The corner slot without an element
				// has no position yet, so both vertices without an element are placed on the old
				// edge.
				if (rec.m_data[2]==-1 || rec.m_data[4]==-1) {
							
					//       Writing rule:    ii-->0;   rec.m_data[0]-->1 
					//  
					//  move the two vertices to vertex[ii] + sharpsVec[k]*(vertex[rec.m_data[0]]-vertex[ii])
		
					PdVector center = oldVertices[ii];
					PdVector side = PdVector.subNew(oldVertices[rec.m_data[0]], center);
		
					// fac stays 1, so the divisions by fac below leave the fractions unchanged.
					double fac = 1.;
					PiVector vInd = new PiVector(2);
					
					if (rec.m_data[2]==-1) {
						// Filling the empty slot from its sibling gives it a vector that the loop
						// below overwrites; the copied value does not survive.
						newVertices[rec.m_data[1]]=PdVector.copyNew(newVertices[rec.m_data[3]]); 
						vInd.m_data[0] = rec.m_data[1];
						
					}
					else {
						newVertices[rec.m_data[3]]=PdVector.copyNew(newVertices[rec.m_data[1]]);
						vInd.m_data[0] = rec.m_data[3];
						}
							
					if (rec.m_data[6]==-1) {
						newVertices[rec.m_data[5]]=PdVector.copyNew(newVertices[rec.m_data[7]]);
						vInd.m_data[1] = rec.m_data[5];
						}
					else {newVertices[rec.m_data[7]]=PdVector.copyNew(newVertices[rec.m_data[5]]);
						vInd.m_data[1] = rec.m_data[7];
						}
		
							
					// The placed vertices lie at fractions t0 and t1 of the way from vertex ii
					// toward its neighbour; with depth 0.4 and sharp 0.25, t0 = 0.2 + 0.15 = 0.35
					// and t1 = 0.8.
					PdVector sharpsVec = new PdVector(2);
					sharpsVec.m_data[0] = 0.5*depth+sharp*(1-depth);
					sharpsVec.m_data[1] = 1.-0.5*depth;

					
					for (int k=0;k<2;k++) {
						newVertices[vInd.m_data[k]].copy(side);
						newVertices[vInd.m_data[k]].multScalar(sharpsVec.m_data[k]);
						newVertices[vInd.m_data[k]].add(center);
					}
					
					//				alpha blended vertex color
					
					if (vertexColorsflag) {
						// Colors, vertex-based vectors and textures of the placed vertices are
						// blended linearly between the two old endpoints with the same fractions.
						Color cc0 = ((PgPointSet)set).getVertexColor(ii);
						Color cc2 = ((PgPointSet)set).getVertexColor(rec.m_data[0]);
						for (int k=0;k<2;k++) {
							double r = cc0.getRed()*
									(1.-sharpsVec.m_data[k]/fac) + 
									cc2.getRed()*sharpsVec.m_data[k]/fac;
							double g = cc0.getGreen()*
									(1.-sharpsVec.m_data[k]/fac) + 
									cc2.getGreen()*sharpsVec.m_data[k]/fac;
							double b = cc0.getBlue()*
									(1.-sharpsVec.m_data[k]/fac) + 
									cc2.getBlue()*sharpsVec.m_data[k]/fac;
									
							newVertexColors[vInd.m_data[k]] = 
										new Color((int)r, (int)g, (int)b);
						}
		
					}
					if (oldVectorCount>0) {										
						for (int j=0;j<oldVectorCount;j++) {
							PgVectorField field = ((PgPointSet)set).getVectorField(j);
							oldVectorBase = field.getBasedOn();
							if (oldVectorBase==0) {             // vertex based
								PdVector v0 = field.getVector(ii);
								PdVector v2 = field.getVector(rec.m_data[0]);
								for (int k=0;k<2;k++) {
									newField[j][vInd.m_data[k]] = 
										PdVector.blendNew(1.-sharpsVec.m_data[k]/fac,v0, 
												sharpsVec.m_data[k]/fac, v2);								
								}
							}
						}	
					}
					if (vertexTexturesflag) {
						PdVector v0 = set.getVertexTextures()[ii];
						PdVector v2 = set.getVertexTextures()[rec.m_data[0]];
						for (int k=0;k<2;k++) {
							newVertexTextures[vInd.m_data[k]] = 
								PdVector.blendNew(1.-sharpsVec.m_data[k]/fac,v0, sharpsVec.m_data[k]/fac, v2);								
						}
					}
		
				}
		
		
				// ----------------------------------------------
						
				PiVector f0 = new PiVector(3);
				PiVector f1 = new PiVector(3);
				f0.m_data[0] = rec.m_data[3];
				f0.m_data[1] = rec.m_data[1];
				// When the element beside [1] is also the element beside [5], those two corners
				// lie on the same side of the edge, so the quadrilateral is split along [3]-[5].
				// Otherwise [1] shares its element with [7] and the split runs along [3]-[7].
				if (rec.m_data[2]==rec.m_data[6]) { 
					f0.m_data[2]=rec.m_data[5];
					f1.m_data[0]=rec.m_data[3];  
					f1.m_data[1]=rec.m_data[5];
					f1.m_data[2]=rec.m_data[7]; 
				}
				else {
					f0.m_data[2]=rec.m_data[7];
					f1.m_data[0]=rec.m_data[3];  
					f1.m_data[1]=rec.m_data[7];
					f1.m_data[2]=rec.m_data[5]; 
					}
						
				
				// Triangles take consecutive slots after the vertex faces; step 1 reserved two per
				// edge, and each edge gets one record, from its lower endpoint.
				newElements[elementPtr] = f0;
				newElements[elementPtr+1] = f1;		
				
				if (elementColorsflag) {
					int rr=0;
					int gg=0;
					int bb=0;
					int kk=0;			
					Color polycolor;
					for (int k=0;k<2;k++) {
						// Slots 2 and 4 name the elements beside the edge. A -1 side is skipped
						// and kk counts the rest, so a boundary edge takes its single element's
						// color.
						if (rec.m_data[2+2*k]!=-1) {
							polycolor=set.getElementColor
														(rec.m_data[2+2*k]);
							rr+=polycolor.getRed();
							gg+=polycolor.getGreen();
							bb+=polycolor.getBlue();
							kk++;
						}
					}
					polycolor = new Color(rr/kk,gg/kk,bb/kk);
					newElementColors[elementPtr]= polycolor;
					newElementColors[elementPtr+1] = polycolor;	
						
				}
				if (elementBackColorsflag) {
					int rr=0;
					int gg=0;
					int bb=0;
					int kk=0;			
					Color polycolor;
					for (int k=0;k<2;k++) {
						if (rec.m_data[2+2*k]!=-1) {
							polycolor=set.getElementBackColor
														(rec.m_data[2+2*k]);
							rr+=polycolor.getRed();
							gg+=polycolor.getGreen();
							bb+=polycolor.getBlue();
							kk++;
						}
					}
					polycolor = new Color(rr/kk,gg/kk,bb/kk);
					newElementBackColors[elementPtr]= polycolor;
					newElementBackColors[elementPtr+1] = polycolor;	
						
				}

				if (oldVectorCount>0) {										
					for (int j=0;j<oldVectorCount;j++) {
						PgVectorField field = ((PgPointSet)set).getVectorField(j);
						oldVectorBase = field.getBasedOn();
						if (oldVectorBase==1) {             // element based
							// Element-based vectors of both triangles are the mean over the one or
							// two elements beside the edge, with -1 sides skipped.
							PdVector sum=new PdVector(field.getDimOfVectors());
							int kk=0;
							for (int k=0;k<2;k++) {
								if (rec.m_data[2+2*k]!=-1) {
									sum.add(field.getVector(rec.m_data[2+2*k]));
									kk++;
								}
							}
							sum.multScalar((double)(1.) / kk);
							newField[j][elementPtr] = sum;
							newField[j][elementPtr+1] = sum;
						}
					}	
				}
								
				elementPtr+=2;
			}
		}
			
		
		((PgPointSet)set).setNumVertices(newNumVertices);	
		((PgPointSet)set).setVertices(newVertices);
		// The set is rewritten only after every pass, because all passes above read old elements,
		// colors, textures and fields from it.
		set.setNumElements(newNumElements);		
		set.setElements(newElements);
		if (elementTexturesflag) {								
			// Element textures are resized to the new count; old elements keep the blended
			// textures set earlier, and every face and triangle added after them gets zero
			// textures.
			set.assureElementTextures();
			PdVector[][] newVec4 = set.getElementTextures();
			for (int k=oldNumElements;k<newNumElements;k++) {
				int k1 = newVec4[k].length;
				for (int k2=0;k2<k1;k2++) {
					newVec4[k][k2].setConstant(0.);
				}
			}	
			
		}
		
		// Colors are written after setNumElements, so indices up to newNumElements are in range.
		if(elementColorsflag) {
			for (int i=0;i<newNumElements;i++) {
				set.setElementColor(i,newElementColors[i]);
			}	
		}
		if(elementBackColorsflag) {
			for (int i=0;i<newNumElements;i++) {

				set.setElementBackColor(i,newElementBackColors[i]);
			}	
		}
		if (vertexColorsflag) {
			for (int i=0;i<newNumVertices;i++) {
				((PgPointSet)set).setVertexColor(i,newVertexColors[i]);
			}	
		}
		
		if (vertexTexturesflag) {										
			((PgPointSet)set).setVertexTextures(newVertexTextures);
		}
		// Each field is resized to the new count of what it is based on before its rebuilt vectors
		// are installed.
		for (int i=0;i<oldVectorCount;i++) {
			PgVectorField field = ((PgPointSet)set).getVectorField(i);
			oldVectorBase = field.getBasedOn();
			if (oldVectorBase==1) {             // element based
				field.setNumVectors(newNumElements);
			}
			else {field.setNumVectors(newNumVertices);}
			field.setVectors(newField[i]);
		}	
		
		//------ remove old boundaries, rebuild normals and neighbours
		if (set.hasBoundary()) {set.removeBoundaries();}
		if (set.hasElementNormals()) {set.makeElementNormals();}
		if (((PgPointSet)set).hasVertexNormals()) {set.makeVertexNormals();}
		
		set.makeNeighbour();
		
	}


	/*
	 * Replaces a polygonal mesh in place with its rhombi truncation and carries every attribute along.
	 * The new mesh has three blocks of faces. Each original face is shrunk and keeps its index. Each
	 * original vertex becomes a face whose index is offset by the old face count. Each original edge
	 * becomes a quad. A counting pass first sizes every array. One loop over faces then creates the
	 * shrunk faces and their vertices, and the vertex faces reuse those vertices. The quads come last,
	 * because they look up positions inside both earlier blocks. The geometry is reset only after all
	 * arrays are filled, so every getter before that point still reads the old mesh.
	 */
	
/**
 * Rhombi truncate given geometry. Rhombi will be generated from every edge 
 * and every vertex. Corners of rhombi are shifted towards their centroid, 
 * determined by 'shrink', shrink=0 -&gt; no shrink, shrink=1 -&gt; centroids.
 * 
 * @param geom     geometry to be modified.
 * @param shrink   amount of shrinkage towards centroid of rhombus, 0 to 1.
 * @param ratio    relative position of the new vertices along each original edge, 0 to 1.
 **/
public static void rhombiTruncate(PgElementSet geom, double shrink, double ratio ) {
	
	// pre-clean geometry
	geom.removeUnusedVertices();

	
	// declare some vars
	PdVector vert[], vertTex[];
	PdVector oldVert[];
	// The two weights always sum to one, so each blend stays on the segment. For example, ratio
	// 0.25 gives weights 0.25 and 0.75.
	double complement = 1.0-ratio;	
	Color vertColor[], faceColor[], faceBackColor[];
	PdVector[][] faceTexture;
	PgVectorField[] vectorField;
	PdVector vertTexCentroid, vertCentroid, faceTexCentroid;
	PdVector vectBaseElementCentroid[];
	int numVert, numElem, numOldElem, numOldVert;
	// These old arrays and counts stay valid for the whole method, because geom is not modified
	// until the reset block at the end.
	numOldElem = geom.getNumElements();
	numOldVert = geom.getNumVertices();
	oldVert = geom.getVertices();
	PiVector oldElem[], elem[];
	oldElem = geom.getElements();
	PiVector oldElemNeighbour[];
	oldElemNeighbour = geom.getNeighbours();
	boolean hasVertexColors = geom.hasVertexColors();
	boolean hasFaceColors   = geom.hasElementColors();	
	boolean hasFaceBackColors   = geom.hasElementBackColors();	
	boolean hasVertexTextures = geom.hasVertexTextures();
	boolean hasFaceTextures   = geom.hasElementTextures();
	int numFieldsVertexBased = geom.getNumVectorFields();
	int iVert = 0;
	int iElem = 0;
	int iOrigElem = 0;
	numVert = 0;
	// The element array is laid out in blocks: [0, numOldElem) holds the shrunk faces,
	// [numOldElem, numOldElem+numOldVert) holds the vertex faces, and the edge quads follow. The
	// quads are added to this count in the counting loop below.
	numElem = numOldElem + numOldVert;
	PgVertexStar star;
	// A single star object is rebuilt for each vertex, so its getters only describe the most
	// recent makeVertexStar call.
	star = new PgVertexStar();
	
	// First, get number of vertices.
	for (int i = 0; i<numOldElem; i++ ) {
		// Every corner of a face contributes two new vertices, one on each edge slot, so a
		// triangle adds 6.
		numVert+=2*oldElem[i].getSize();
	}
	
	// Now, mark all vertices which are at boundaries 
	boolean [] onBoundary = new boolean [numOldVert];
	// The visited array serves two passes. Here it makes sure each vertex star is built only once
	// while counting. It is then cleared and reused so that each vertex face is built exactly
	// once.
	boolean [] visited = new boolean [numOldVert];
	for (int i = 0; i<numOldVert; i++) {
	  onBoundary[i] = false;
	  visited[i] = false;
	}
	
	if (geom.hasBoundary()) {
	    PgBndPolygon bnd[] = geom.getBoundaries();
	    for (int i = 0; i<bnd.length; i++) {
	      // Only the first and last vertex index of each boundary polygon are flagged here. Other
	      // boundary vertices are caught by the star test below.
	      onBoundary[ bnd[i].getVertexInd().m_data[0] ] = true;
	      onBoundary[ bnd[i].getVertexInd().m_data[bnd[i].getVertexInd().getSize()-1] ] = true;
	    }
	}
		
  // Number of edges at vertices: Count
	for (int i = 0; i<numOldElem; i++ ) {
	  int nLocVert = oldElem[i].getSize();
	  for (int j = 0; j<nLocVert; j++) {
	    // Each neighbour slot holding -1 adds two more vertices, which the open-star vertex faces
	    // consume later.
	    if (oldElemNeighbour[i].m_data[j]==-1) numVert += 2;   // 2 for + and - side
	    // Since -1 is below every face index, a boundary edge is always counted. A shared edge is
	    // counted once, by the face with the larger index.
	    if (oldElemNeighbour[i].m_data[j]<i) numElem += 1; // for the inner quads
	    if ( !visited[ oldElem[i].m_data[j] ] ) {
	      star.makeVertexStar( geom, oldElem[i].m_data[j], i);
	      // A vertex whose star holds a single face is also flagged, and it then receives the
	      // extra copied-vertex corner.
	      if ( star.getElement().getSize() == 1) onBoundary[ oldElem[i].m_data[j] ] = true;
	      visited[ oldElem[i].m_data[j] ] = true;
	    }
	  }
	}
  // The construction loop relies on visited starting all false again.
  for (int i = 0; i<numOldVert; i++) visited[i] = false; 
  // Number of edges at vertices: Add
  for (int i = 0; i<numOldVert; i++) {
    // Each flagged vertex adds one vertex: the copy of the original point placed in its vertex
    // face.
    if (onBoundary[i]) numVert +=1;
  }
  
	// Create arrays for new vertices, elements.
	vert = new PdVector[numVert];
	elem = new PiVector[numElem];
	vertColor = null;
	// Attribute arrays stay null when the input lacks that attribute, and every later write is
	// guarded by the same flag.
	if( hasVertexColors) vertColor = new Color[numVert];
	vertTex   = null;
	if( hasVertexTextures) vertTex = new PdVector[numVert];
	faceColor = null;
	if( hasFaceColors) {
		faceColor = new Color[numElem];
		for( int i=0; i<numOldElem; i++) {
			// The shrunk faces keep their original index, so their colors are copied directly. The
			// remaining entries are filled later.
			faceColor[i] = geom.getElementColor(i);
		}
	}
	faceBackColor = null;
	if( hasFaceBackColors) {
		faceBackColor = new Color[numElem];
		for( int i=0; i<numOldElem; i++) {
			faceBackColor[i] = geom.getElementBackColor(i);
		}
	}
	faceTexture = null;
	if( hasFaceTextures) {
		// Only the outer array is allocated here. Each face gets its own row once its corner count
		// is known.
		faceTexture = new PdVector[numElem][];
	}
	vectorField = new PgVectorField[numFieldsVertexBased];
	for(int i=0; i<numFieldsVertexBased; i++) {
	  // A field based on 0 gets one vector per new vertex. Any other field is sized by the new
	  // element count.
	  if (geom.getVectorField(i).getBasedOn() == 0){	// vertex based
	    vectorField[i] = new PgVectorField(0);
	    vectorField[i].setNumVectors(numVert);	    
	  }
	  else {												// element based
	    vectorField[i] = new PgVectorField(1);
	    vectorField[i].setNumVectors(numElem);
	  }
	}
	
	// Get centroid of vectorfield vectors at each base point.
	vectBaseElementCentroid = new PdVector[numFieldsVertexBased];
  	for(int i=0; i<numFieldsVertexBased; i++) {
  	  // Each field has one scratch vector of its own dimension, and it is overwritten for every
  	  // face.
  	  vectBaseElementCentroid[i] = new PdVector( geom.getVectorField(i).getDimOfVectors() );
  	}
	
	// Loop over all original elements and vertices.
	int l1, l2, l3;										// Indices of local vertices.
	iVert = 0;
	// New quads are appended after the shrunk-face and vertex-face blocks.
	iElem = numOldElem+numOldVert;
	vertCentroid = new PdVector( ((PgGeometry)geom).getDimOfVertices() );
	faceTexCentroid = new PdVector( ((PgPointSet)geom).getDimOfTextures() );
	vertTexCentroid = new PdVector( ((PgPointSet)geom).getDimOfTextures() );	
	for ( iOrigElem=0; iOrigElem<numOldElem; iOrigElem++){
		int nLocVert	= oldElem[iOrigElem].getSize();
		// Edge i from corner i to corner i+1 owns slots 2i and 2i+1 of the shrunk face.
		elem[iOrigElem] = new PiVector(2*nLocVert);	// Two vertices per edge.
		vertCentroid.copy( oldVert[ oldElem[iOrigElem].m_data[0] ] );
    	for ( int i=1; i<nLocVert; i++){
    		vertCentroid.add(oldVert[ oldElem[iOrigElem].m_data[i] ] );
    	}
    	// The plain average of the face's corners; every shrink blend below pulls toward it.
    	vertCentroid.multScalar(1.0/nLocVert);
    	if( hasVertexTextures) {
    		vertTexCentroid.copy( ((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[0] ));
    		for ( int i=1; i<nLocVert; i++){
        		vertTexCentroid.add(((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[i] ));
        	}
    		vertTexCentroid.multScalar(1.0/nLocVert);
		}
    	if( hasFaceTextures) {
    		faceTexCentroid.copy( geom.getElementTexture(iOrigElem)[0] );
    		for ( int i=1; i<nLocVert; i++){
        		faceTexCentroid.add(geom.getElementTexture(iOrigElem)[i] );
        	}
    		faceTexCentroid.multScalar(1.0/nLocVert);
    		faceTexture[iOrigElem] = new PdVector[2*nLocVert];	    		
		}
    	
    	for ( int i=0; i<numFieldsVertexBased; i++ ){
    	  if (vectorField[i].getBasedOn() == 0 ) {
      	    vectBaseElementCentroid[i].copy( geom.getVectorField(i).getVector( oldElem[iOrigElem].m_data[0] ) );
      		for ( int j=1; j<nLocVert; j++){
      		  vectBaseElementCentroid[i].add( geom.getVectorField(i).getVector( oldElem[iOrigElem].m_data[j] ) );
      		}
      		vectBaseElementCentroid[i].multScalar(1.0/nLocVert);
    	  }
      	  else vectorField[i].setVector(iOrigElem, PdVector.copyNew(geom.getVectorField(i).getVector(iOrigElem)));
    	}
    	    	  
		for ( int i=0; i<nLocVert; i++ ) {
			l1 = i*2;
			l2 = l1+1;
			elem[iOrigElem].m_data[l1] = iVert;
			elem[iOrigElem].m_data[l2] = iVert+1;
			
			// Slot 2i lies near corner i. With ratio 0.25 it is 0.25·v(i+1)+0.75·v(i), and slot
			// 2i+1 is the mirror point 0.75·v(i+1)+0.25·v(i).
			vert[iVert] = PdVector.blendNew( ratio, oldVert[oldElem[iOrigElem].m_data[(i+1)%nLocVert]], complement,	oldVert[oldElem[iOrigElem].m_data[i]] );
			vert[iVert+1] = PdVector.blendNew( complement, oldVert[oldElem[iOrigElem].m_data[(i+1)%nLocVert]], ratio,	oldVert[oldElem[iOrigElem].m_data[i]] );

			// Blending toward the centroid with weight shrink: 0 leaves the point unchanged, 0.5
			// moves it halfway, and 1 collapses all corners onto the centroid.
			vert[iVert].blend( 1-shrink, vert[iVert], shrink, vertCentroid );
			vert[iVert+1].blend( 1-shrink, vert[iVert+1], shrink, vertCentroid );

			if( hasVertexColors) {
				// Each new vertex takes the color of the original corner it lies closest to when
				// ratio is below one half.
				vertColor[iVert]   =   ((PgPointSet)geom).getVertexColor( oldElem[iOrigElem].m_data[i] );
				vertColor[iVert+1] =   ((PgPointSet)geom).getVertexColor( oldElem[iOrigElem].m_data[(i+1)%nLocVert] );		
			}
			if( hasVertexTextures) {
				// Texture coordinates get the same edge weights and the same shrink as the
				// positions, so the texture follows the geometry.
				vertTex[iVert] = PdVector.blendNew( ratio, ((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[(i+1)%nLocVert]), complement, 
						((PgPointSet)geom).getVertexTexture( oldElem[iOrigElem].m_data[i] )	);
				vertTex[iVert+1] = PdVector.blendNew( complement,   ((PgPointSet)geom).getVertexTexture(oldElem[iOrigElem].m_data[(i+1)%nLocVert]),	ratio, 
						((PgPointSet)geom).getVertexTexture( oldElem[iOrigElem].m_data[i] )	);
			
				
				vertTex[iVert].blend(   1-shrink, vertTex[iVert],   shrink,  vertTexCentroid );
				vertTex[iVert+1].blend( 1-shrink, vertTex[iVert+1], shrink, vertTexCentroid );
			}
			if( hasFaceTextures) {
				// Element textures are taken per corner of this face, so they are interpolated
				// from the face's own texture rows, not from shared vertex data.
				faceTexture[iOrigElem][l1] = PdVector.blendNew(ratio, geom.getElementTexture(iOrigElem)[(i+1)%nLocVert], complement, 
						geom.getElementTexture(iOrigElem)[i]);
				faceTexture[iOrigElem][l2] = PdVector.blendNew(complement, geom.getElementTexture(iOrigElem)[(i+1)%nLocVert], ratio, 
						geom.getElementTexture(iOrigElem)[i]	);
				
				faceTexture[iOrigElem][l1].blend( 1-shrink, faceTexture[iOrigElem][l1], shrink, faceTexCentroid );
				faceTexture[iOrigElem][l2].blend( 1-shrink, faceTexture[iOrigElem][l2], shrink, faceTexCentroid );
			}
			

        	for ( int j=0; j<numFieldsVertexBased; j++ ){
        	  if (vectorField[j].getBasedOn() == 0){
        		  vectorField[j].setVector(iVert, 
                    PdVector.blendNew(ratio, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[(i+1)%nLocVert]), 
                        complement, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[i]))
            			);
        		  vectorField[j].setVector(iVert+1, PdVector.blendNew(complement, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[(i+1)%nLocVert]), 
        				  ratio, ((PgPointSet)geom).getVectorField(j).getVector( oldElem[iOrigElem].m_data[i])));
        		  
        		  // The same shrink toward the per-face centroid of the field vectors is applied,
        		  // mirroring the position update.
        		  vectorField[j].setVector(iVert, PdVector.blendNew(1-shrink, vectorField[j].getVector(iVert), shrink, vectBaseElementCentroid[j]));
        		  vectorField[j].setVector(iVert+1, PdVector.blendNew(1-shrink, vectorField[j].getVector(iVert+1), shrink, vectBaseElementCentroid[j]));
                    
        	  }
        	}
			// Two vertices are consumed per edge, so after this loop iVert equals the sum of
			// 2·size over all faces.
			iVert+=2;
		}
	}
	
	// Now add face and one vertex for each original vertex
	for ( iOrigElem=0; iOrigElem<numOldElem; iOrigElem++){
	  int nLocVert	= oldElem[iOrigElem].getSize();
	  for ( int iLocVert = 0; iLocVert<nLocVert; iLocVert++ ) {
	    int iOrigVert = oldElem[iOrigElem].m_data[iLocVert];
	    // A vertex is met once from every incident face, but its face is built only on the first
	    // visit.
	    if ( !visited[iOrigVert] ){
	      star.makeVertexStar( geom, iOrigVert, iOrigElem);	      
	      PiVector linkStar = star.getLink();
	      int vertStarSize = linkStar.getSize();
	      
	      // The vertex face gets two corners per link entry, plus one for the copied original
	      // vertex when the vertex is flagged.
	      if (onBoundary[iOrigVert]) elem[numOldElem+iOrigVert] = new PiVector(2*vertStarSize+1);
	      else elem[numOldElem+iOrigVert] = new PiVector(2*vertStarSize);
	      	      	      	     
	      if( hasFaceTextures) {
	        if (onBoundary[iOrigVert]) {
	          // The texture rows of vertex faces are only allocated with the texture dimension,
	          // never interpolated.
	          faceTexture[numOldElem+ iOrigVert] =  new PdVector[2*vertStarSize+1];
	          for( int ll=0; ll<2*vertStarSize+1; ll++) {
	            faceTexture[numOldElem+ iOrigVert][ll] = new PdVector( (((PgPointSet)geom).getDimOfTextures()) );
	          }
	        }
	        else {
	          faceTexture[numOldElem+ iOrigVert] =  new PdVector[2*vertStarSize];
	          for( int ll=0; ll<2*vertStarSize; ll++) {
	            faceTexture[numOldElem+ iOrigVert][ll] = new PdVector( (((PgPointSet)geom).getDimOfTextures()) );
	          }
	        }
			} // if hasFaceTextures
			
	      PiVector starElements  = star.getElement();
	      PiVector starVertLoc   = star.getVertexLocInd();
	      int starSize = starElements.getSize();	
	        
	      for ( int iStarElem=0; iStarElem<starSize; iStarElem++){
	        int nLocalVerticesOfElem = oldElem[starElements.m_data[iStarElem]].getSize();
	        // The check tests whether the link neighbour is the corner that follows the vertex in
	        // that face. The answer decides which of the face's two nearby new vertices comes
	        // first, so that all vertex faces share one orientation.
	        if ( linkStar.m_data[iStarElem] == oldElem[starElements.m_data[iStarElem] ].m_data[(starVertLoc.m_data[iStarElem]+1)%nLocalVerticesOfElem ] ){
	          // In the star face, slot 2·loc lies on the edge leaving the vertex, and slot
	          // (2·loc−1) mod 2n lies on the edge entering it. For example, loc 1 in a quad (n 4)
	          // gives slots 2 and 1.
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2]   = elem[ starElements.m_data[iStarElem] ].m_data[ starVertLoc.m_data[iStarElem]*2 ];
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2+1] = elem[ starElements.m_data[iStarElem] ].m_data[ (starVertLoc.m_data[iStarElem]*2+2*nLocalVerticesOfElem-1)%(2*nLocalVerticesOfElem)];
	        }
	        else {
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2+1] = elem[ starElements.m_data[iStarElem] ].m_data[ starVertLoc.m_data[iStarElem]*2 ];
	          elem[numOldElem+iOrigVert].m_data[iStarElem*2]   = elem[ starElements.m_data[iStarElem] ].m_data[ (starVertLoc.m_data[iStarElem]*2+2*nLocalVerticesOfElem-1)%(2*nLocalVerticesOfElem)];
	        }
			  	        
	      }
	    
	      // For an open star no face covers the first or last link edge, so extra corners are
	      // placed on those boundary edges.
	      if (!star.isClosed()) {
	        // The weights sum to one. For example, ratio 0.25 and shrink 0.5 give 0.375 on the
	        // link vertex and 0.625 on the original vertex. Here shrink moves the point toward the
	        // edge midpoint, not toward a face centroid.
	        if( hasVertexColors) vertColor[iVert] = PdColor.blend(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVertexColor( linkStar.m_data[starSize] ), complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVertexColor( iOrigVert ));
	        vert[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, oldVert[ linkStar.m_data[starSize] ], complement*(1-shrink)+shrink*0.5, oldVert[iOrigVert]);    
	        elem[numOldElem+iOrigVert].m_data[2*starSize] = iVert;
	        
	        if( hasVertexTextures) {
	          vertTex[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( linkStar.m_data[starSize] ), complement*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( iOrigVert ));    
	        }
	        for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
	          if (vectorField[jj].getBasedOn() == 0 ) {
	            vectorField[jj].setVector(iVert, PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( linkStar.m_data[starSize]), 
			      complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector(iOrigVert))	);  
	          }
	        }
	        iVert++;
	        
	        //Add auxiliary point for first edge of open orbit here
	        if (onBoundary[iOrigVert]) {
	          // The flagged vertex itself becomes a corner, so the vertex face reaches the
	          // original boundary point.
	          vert[iVert] =  PdVector.copyNew(oldVert[iOrigVert]);
	          elem[numOldElem+iOrigVert].m_data[2*starSize+1] = iVert;	          
	          if( hasVertexColors) {
	            vertColor[iVert] =   ((PgPointSet)geom).getVertexColor( iOrigVert );
	          }
	          
	          if( hasVertexTextures) vertTex[iVert] = PdVector.copyNew(((PgPointSet)geom).getVertexTexture( iOrigVert ));
	          
	          for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
  	            if (vectorField[jj].getBasedOn() == 0 ) {
  	              vectorField[jj].setVector(iVert, ((PgPointSet)geom).getVectorField(jj).getVector(iOrigVert));  
  	            }
  	          }
  	          iVert++;
  	          // This closing corner lies on the edge toward link entry 0, and it ends the polygon
  	          // after the copied vertex.
  	          if( hasVertexColors) vertColor[iVert] = PdColor.blend(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVertexColor( linkStar.m_data[0] ), complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVertexColor( iOrigVert ));
  	          vert[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, oldVert[ linkStar.m_data[0] ],
		        complement*(1-shrink)+shrink*0.5, oldVert[iOrigVert]);   
  	          elem[numOldElem+iOrigVert].m_data[2*starSize+2] = iVert; 	          
  	          if( hasVertexTextures) vertTex[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( linkStar.m_data[0] ), complement*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( iOrigVert ));      
  	          for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
              	if (vectorField[jj].getBasedOn() == 0 ) {
              	  vectorField[jj].setVector(iVert, PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( linkStar.m_data[0] ), 
              		complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( iOrigVert ))	);
              	}
              }       	          
  	          iVert++;
  	        }
	        else{
	          // For an open star that is not flagged, the face is closed directly between the edge
	          // toward link entry starSize and the edge toward link entry 0.
	          if( hasVertexColors) vertColor[iVert] = PdColor.blend(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVertexColor( linkStar.m_data[0] ), complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVertexColor( iOrigVert ));
	          vert[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, oldVert[ linkStar.m_data[0] ],
			        complement*(1-shrink)+shrink*0.5, oldVert[iOrigVert]);   
	          elem[numOldElem+iOrigVert].m_data[2*starSize+1] = iVert; 
	          
	          if( hasVertexTextures) vertTex[iVert] = PdVector.blendNew(ratio*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( linkStar.m_data[0] ), complement*(1-shrink)+shrink*0.5,  ((PgPointSet)geom).getVertexTexture( iOrigVert ));      
	          
	          for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
              	if (vectorField[jj].getBasedOn() == 0 ) {
              	  vectorField[jj].setVector(iVert, PdVector.blendNew(ratio*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( linkStar.m_data[0] ), 
              		complement*(1-shrink)+shrink*0.5, ((PgPointSet)geom).getVectorField(jj).getVector( iOrigVert ))	);
              	}
              }
	          iVert++;
	        }
	      }
	      
	      // The vertex is marked only after its face is complete, so that later faces sharing the
	      // vertex skip it.
	      visited[iOrigVert] = true;
	    
	      if( hasFaceColors) {
	        Color col;
	        int r = 0; int g = 0; int b= 0;
	        for ( int iStarElem=0; iStarElem<starSize; iStarElem++){
	          col = geom.getElementColor( starElements.m_data[iStarElem] );
	          r += col.getRed();
	          g += col.getGreen();
	          b += col.getBlue();
	        }
	        // The color is an integer mean of the RGB values of the star faces, and alpha is not
	        // carried over. For example, red (255,0,0) and blue (0,0,255) give (127,0,127).
	        faceColor[numOldElem + iOrigVert] = new Color( r/starSize, g/starSize, b/starSize);
			    
		  }
	      
	      if( hasFaceBackColors) {
	        Color col;
	        int r = 0; int g = 0; int b= 0;
	        for ( int iStarElem=0; iStarElem<starSize; iStarElem++){
	          col = geom.getElementBackColor( starElements.m_data[iStarElem] );
	          r += col.getRed();
	          g += col.getGreen();
	          b += col.getBlue();
	        }
	        faceBackColor[numOldElem + iOrigVert] = new Color( r/starSize, g/starSize, b/starSize);
			    
		  }
	      
	      for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
          	if (vectorField[jj].getBasedOn() == 1 ) {
          	  // An element-based vector on a vertex face is the mean of the vectors of the faces
          	  // around that vertex.
          	  vectorField[jj].setVector(iOrigVert+numOldElem, PdVector.copyNew( ((PgPointSet)geom).getVectorField(jj).getVector(starElements.m_data[0]) ) );
        	  for ( int iStarElem=1; iStarElem<starSize; iStarElem++){
        	    vectorField[jj].getVector(iOrigVert+numOldElem).add( ((PgPointSet)geom).getVectorField(jj).getVector(starElements.m_data[iStarElem]) );
        	  }
        	  vectorField[jj].getVector(iOrigVert+numOldElem).multScalar(1.0/starSize);
          	}
      	}
	    } // if visited
	  } // for iLocVert
	  
	} // for original elements 
	

	
		
	// Add inner quads. Loop over all original edges, find inner 
	// quad and add.
	for ( iOrigElem=0; iOrigElem<numOldElem; iOrigElem++){
	  int nLocVert	= oldElem[iOrigElem].getSize();
    	for ( int i=0; i<nLocVert; i++){
    	  l2 = oldElem[iOrigElem].m_data[i];
		  // Slot i−1 of the neighbour list is taken as the face across edge l2–l3. A shared edge
		  // is skipped by the lower-index face, so only the higher one builds its quad.
		  if ( oldElemNeighbour[iOrigElem].m_data[ (i+nLocVert-1)%nLocVert] > iOrigElem ) continue;	  
		  elem[iElem] = new PiVector(4);
		  l3 = oldElem[iOrigElem].m_data[(i+1)%nLocVert];
		  
		  // Find neighboring vertices for this inner quadrangle.
		  // First go around l3.

		  int iLoc = elem[numOldElem+l3].getIndexOf( elem[iOrigElem].m_data[ 2*i+1] );
		  int l3Size = elem[numOldElem+l3].getSize();
		  // If the next corner in the vertex face is this face's own slot on the following edge,
		  // the across-edge corner is the previous one. Otherwise it is the next one.
		  if ( elem[numOldElem+l3].m_data[(iLoc+1)%l3Size] == elem[iOrigElem].m_data[ (2*i+2)%(2*nLocVert) ] ) {
		    elem[iElem].m_data[0] = elem[numOldElem+l3].m_data[(iLoc-1+l3Size)%l3Size];
		  }
		  else {	  
		    elem[iElem].m_data[0] = elem[numOldElem+l3].m_data[(iLoc+1)%l3Size];
		  }
		  
		  // Corners 1 and 2 are this face's two new vertices on the edge, taken in reverse, so the
		  // quad runs opposite to the shrunk face along their shared side.
		  elem[iElem].m_data[1] = elem[iOrigElem].m_data[2*i+1];
		  elem[iElem].m_data[2] = elem[iOrigElem].m_data[2*i];
		  
		  // Go around l2.
		  iLoc =  elem[numOldElem+l2].getIndexOf( elem[iOrigElem].m_data[2*i] );
		  l3Size = elem[numOldElem+l2].getSize();
		  if ( elem[numOldElem+l2].m_data[(iLoc+1)%l3Size] == elem[iOrigElem].m_data[ (2*i+2*nLocVert-1)%(2*nLocVert) ] ) {
		    elem[iElem].m_data[3] = elem[numOldElem+l2].m_data[(iLoc-1+l3Size)%l3Size];
		  }
		  else {
		    elem[iElem].m_data[3] = elem[numOldElem+l2].m_data[(iLoc+1)%l3Size];
		  }
		  
		  if( hasFaceColors) {
		  	// On a boundary edge only one face touches the quad, so its color is copied. Otherwise
		  	// the colors of the two faces are mixed equally.
		  	if( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] == -1 ) {
		  		faceColor[iElem] = geom.getElementColor(iOrigElem);
		  	}
		  	else {
		  		faceColor[iElem] = PdColor.blend( 0.5, geom.getElementColor(iOrigElem), 0.5, 
		  				geom.getElementColor(oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] ));
		  	}
		  }
		  
		  if( hasFaceBackColors) {
			  if( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] == -1 ) {
			    faceBackColor[iElem] = geom.getElementBackColor(iOrigElem);
			     	 }
			     	 else {
			    faceBackColor[iElem] = PdColor.blend( 0.5, geom.getElementBackColor(iOrigElem), 0.5, 
			    		geom.getElementBackColor(oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert]) );
			     	 }
		  }
		  
	        for ( int jj=0; jj<numFieldsVertexBased; jj++ ) {
             	if (vectorField[jj].getBasedOn() == 1 ) {
             	  if( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] == -1 ) {
             	      // Element vectors for quads follow the same rule as colors: they are copied
             	      // on a boundary edge and averaged between the two faces otherwise.
             	      vectorField[jj].setVector(iElem, PdVector.copyNew(((PgPointSet)geom).getVectorField(jj).getVector(iOrigElem) ) );

             	  }
             	  else {
             		  vectorField[jj].setVector(iElem, PdVector.blendNew(0.5 , ((PgPointSet)geom).getVectorField(jj).getVector(iOrigElem), 
	           	  		0.5,  ((PgPointSet)geom).getVectorField(jj).getVector( oldElemNeighbour[iOrigElem].m_data[ (i-1+nLocVert)%nLocVert] ) ) );
             	  }
             	}
            }

		  if( hasFaceTextures) {
		    // Quad texture rows are only allocated with four entries, like the vertex faces.
		    faceTexture[iElem] =  new PdVector[4];
		    for( int ll=0; ll<4; ll++) {
		      faceTexture[iElem][ll] = new PdVector( (((PgPointSet)geom).getDimOfTextures()) );
		    }
		  }
		      			  
		  iElem++;
		}
	}
	

	
	// Reset geometry.
	((PgPointSet)geom).setNumVertices(numVert);
	((PgPointSet)geom).setVertices(vert);
	geom.setNumElements(numElem);
	geom.setElements(elem);
	// Neighbours are rebuilt from the new element array, so this call must come after setElements.
	geom.makeNeighbour();
	if( hasVertexColors) {
		((PgPointSet)geom).setVertexColors(vertColor);
	}
	if( hasVertexTextures) {
		((PgPointSet)geom).setVertexTextures(vertTex);
	}
	if( hasFaceColors) {
		geom.setElementColors(faceColor);
	}
	
	if( hasFaceBackColors) {
		geom.setElementBackColors(faceBackColor);
	}
	
	if( hasFaceTextures) {	
		geom.setElementTextures(faceTexture);
	}
	
	// The old boundary polygons refer to the old vertex indices, so they are removed.
	if(geom.getBoundaries() != null)
        geom.removeBoundaries();
	
	((PgPointSet)geom).removeAllVectorFields();
	for(int j=0; j<numFieldsVertexBased; j++){
	  vectorField[j].setGeometry(geom);
  	  ((PgPointSet)geom).addVectorField(vectorField[j]);
	}
	// Normals are recomputed last, from the final vertices and elements.
	geom.makeVertexNormals();
	geom.makeElementNormals();
  }


	/*
	 * Two static in-place operations on a PgElementSet. punch replaces every polygon with a ring of
	 * quadrilaterals joining it to an inset copy. It appends the new vertices after the old ones and
	 * carries vector fields, colors and textures over to the new vertices and quads. dual swaps the
	 * roles of vertices and elements: each old element becomes a dual vertex at its centroid, and each
	 * old vertex becomes a dual polygon. Extra dual vertices are added for boundary edges and for
	 * corners that close open stars, and per-vertex and per-element attributes trade places. Both
	 * methods end by refreshing derived data such as neighbours, normals or boundaries.
	 */
	/**
	* Replaces each element by a ring of quadrilaterals which connect the
	* element with a copy of it, blended towards the element center by the
	* given ratio. The original element itself is removed.
	*/
	public static void punch(PgElementSet polset, double ratio) {

		// Each inset point is ratio times the original point plus oneMinusRatio times the element
		// center; with ratio 0.8, vertex (1,0) and center (0,0) this gives (0.8,0).
		double oneMinusRatio = 1.0 - ratio;
		int numElements = polset.getNumElements();
		int numVertices = polset.getNumVertices();
		int elem;

		// punchElems holds the original element index lists; every later loop reads these lists,
		// even after the set's own elements are replaced.
		PiVector punchElems[] = new PiVector[numElements];
		for (elem = 0; elem < punchElems.length; elem++) {
			punchElems[elem] = PiVector.copyNew(polset.getElement(elem));
		}
		PdVector vertices[] = polset.getVertices();

		// Set sufficient size for vertices and elements.
		int numNewVertices = 0;
		// An element with k corners adds k inset vertices and k quads. For a cube of 6 quads this
		// gives 24 new vertices, 8+24=32 vertices and 24 elements in total.
		for (elem = 0; elem < punchElems.length; elem++) {
			numNewVertices += punchElems[elem].getSize();
		}
		int newNumVertices = numVertices + numNewVertices;
		// The original elements are dropped, so the element count equals the number of new
		// vertices, one quad per original edge.
		int newNumElements = numNewVertices;
		PiVector newElements[] = new PiVector[newNumElements];


		// Take care of vectorfields of graph.
		int numVectorFields = polset.getNumVectorFields();
		PdVector vectorFieldVectors[][] = new PdVector[numVectorFields][];
		for (int i = 0; i < numVectorFields; i++) {
			PgVectorField vectorField = polset.getVectorField(i);
			PdVector vfVectors[] = vectorField.getVectors();
			// A basedOn value of 1 is handled as element based: each of the k quads made from an
			// element receives that element's vector, in the same order as newElements.
			if (vectorField.getBasedOn() == 1) {
				// Vector field based on elements.
				int count = 0;
				vectorFieldVectors[i] = new PdVector[numNewVertices];
				for (elem = 0; elem < punchElems.length; elem++) {
					int size = punchElems[elem].getSize();
					for (int n = 0; n < size; n++) {
						vectorFieldVectors[i][count] = PdVector.copyNew(vfVectors[elem]);
						count++;
					}
				}
			}
			else {
				// Vector field based on vertices.
				PdVector newVector = new PdVector(vectorField.getDimOfVectors());
				// The original vectors keep indices below numVertices. The blended ones start at
				// numVertices and advance exactly like count in the vertex loop below, so field
				// index and vertex index stay aligned.
				int count = numVertices;
				vectorFieldVectors[i] = new PdVector[newNumVertices];
				// Copy all originals.
				for (elem = 0; elem < numVertices; elem++) {
					vectorFieldVectors[i][elem] = PdVector.copyNew(vectorField.getVector(elem));
				}
				// Create blend vectors for new ones.
				for (elem = 0; elem < punchElems.length; elem++) {
					// The field is blended like the positions: the center is taken over the
					// element's vertex vectors, then mixed with each corner's vector.
					PgGeometry.getCenterOfElement(newVector, vfVectors, punchElems[elem].m_data);
					int size = punchElems[elem].getSize();
					for (int n = 0; n < size; n++) {
						vectorFieldVectors[i][count+n] = PdVector.blendNew(ratio, vfVectors[punchElems[elem].m_data[n]],
							oneMinusRatio, newVector);
					}
					count += size;
				}
			}
		}
		// Take care of vertices and elements.
		polset.setNumVertices(newNumVertices);

		// newVertex is reused as the center buffer for every element; it is refilled by
		// getCenterOfElement before each element's corners are blended.
		PdVector newVertex = new PdVector(polset.getDimOfVertices());
		int count = numVertices;
		int elemIndex = 0;
		// The set must already hold newNumVertices before setVertex writes indices at numVertices
		// and above. count marks the first inset vertex of the current element.
		for (elem = 0; elem < punchElems.length; elem++) {
			PgGeometry.getCenterOfElement(newVertex, vertices, punchElems[elem].m_data);
			int size = punchElems[elem].getSize();
			for (int n = 0; n < size; n++) {
				polset.setVertex(count+n, PdVector.blendNew(ratio, vertices[punchElems[elem].m_data[n]],
					oneMinusRatio, newVertex));
				// Each quad runs along the original edge n→n+1, then back along the inset edge.
				// For triangle (a,b,c) with count 10, n=0 gives (a,b,11,10) and n=2 gives
				// (c,a,10,12).
				newElements[elemIndex] = new PiVector(punchElems[elem].m_data[n],
					punchElems[elem].m_data[(n+1)%size], count+(n+1)%size, count+n);
				elemIndex++;
			}
			count += size;
		}
		// Take care of vertex colors.
		if (polset.hasVertexColors()) {
			count = numVertices;
			for (elem = 0; elem < punchElems.length; elem++) {
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					// Each inset vertex takes the color of the original corner it was blended
					// from.
					polset.setVertexColor(count, polset.getVertexColor(punchElems[elem].m_data[n]));
					count++;
				}
			}
		}
		// Take care of vertex textures.
		if (polset.hasVertexTextures()) {
			// When ratio exceeds 1, texture weights use its reciprocal so they stay within [0,1].
			// Ratio 2 gives r1=0.5, r2=0.5, while ratio 0.8 gives 0.8 and 0.2.
			double r1,r2;
			if (ratio > 1.0) {
				r1 = 1.0/ratio;
				r2 = 1.0 - r1;
			}
			else {
				r1 = ratio;
				r2 = oneMinusRatio;
			}
			PdVector vertexTextures[] = polset.getVertexTextures();
			PdVector newVector = new PdVector(polset.getDimOfTextures());
			count = numVertices;
			for (elem = 0; elem < punchElems.length; elem++) {
				PgGeometry.getCenterOfElement(newVector, vertexTextures, punchElems[elem].m_data);
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					vertexTextures[count+n] = PdVector.blendNew(r1,vertexTextures[punchElems[elem].m_data[n]],
						r2, newVector);
				}
				count += size;
			}
		}
		// Take care of element textures.
		elemIndex = 0;
		if (polset.hasElementTextures()) {
			double r1,r2;
			if (ratio > 1.0) {
				r1 = 1.0/ratio;
				r2 = 1.0 - r1;
			}
			else {
				r1 = ratio;
				r2 = oneMinusRatio;
			}
			PdVector elementTextures[][] = polset.getElementTextures();
			PdVector newElementTextures[][] = new PdVector[newNumElements][];
			PdVector newVector = new PdVector(polset.getDimOfTextures());
			for (elem = 0; elem < punchElems.length; elem++) {
				// Center of the element's texture coordinates.
				newVector.copy(elementTextures[elem][0]);
				int size = punchElems[elem].getSize();
				for (int n = 1; n < size; n++) {
					newVector.add(elementTextures[elem][n]);
				}
				newVector.multScalar(1.0/size);
				for (int n = 0; n < size; n++) {
					newElementTextures[elemIndex] = new PdVector[4];
					// Corners 0 and 1 sit on original vertices and corners 2 and 3 on inset ones,
					// matching newElements. When ratio exceeds 1, the blended coordinates go on
					// the original corners and the element's own coordinates on the inset corners.
					if (ratio > 1.0) {
						newElementTextures[elemIndex][0] = PdVector.blendNew(r1,elementTextures[elem][n], r2, newVector);
						newElementTextures[elemIndex][1] = PdVector.blendNew(r1,elementTextures[elem][(n+1)%size],
							r2, newVector);
						newElementTextures[elemIndex][2] = PdVector.copyNew(elementTextures[elem][(n+1)%size]);
						newElementTextures[elemIndex][3] = PdVector.copyNew(elementTextures[elem][n]);
					} else {
						newElementTextures[elemIndex][0] = PdVector.copyNew(elementTextures[elem][n]);
						newElementTextures[elemIndex][1] = PdVector.copyNew(elementTextures[elem][(n+1)%size]);
						newElementTextures[elemIndex][2] = PdVector.blendNew(r1,elementTextures[elem][(n+1)%size],
							r2, newVector);
						newElementTextures[elemIndex][3] = PdVector.blendNew(r1,elementTextures[elem][n], r2, newVector);
					}
					elemIndex++;
				}
			}
			// Both branches switch to quads and install newElements; the textured branch also
			// installs the per-quad textures built above.
			polset.setDimOfElements(4);
			polset.setNumElements(newNumElements);
			polset.setElements(newElements);
			polset.setElementTextures(newElementTextures);
		} else {
			polset.setDimOfElements(4);
			polset.setNumElements(newNumElements);
			polset.setElements(newElements);
		}
		// Put in modified vectofields.
		for (int i = 0; i < numVectorFields; i++) {
			PgVectorField vectorField = polset.getVectorField(i);
			if (vectorField.getBasedOn() == 1) {
				vectorField.setNumVectors(newNumElements);
			}
			else {
				vectorField.setNumVectors(newNumVertices);
			}
			vectorField.setVectors(vectorFieldVectors[i]);
		}
		// Element colors: make new colorfield.
		if (polset.hasElementColors()) {
			// Colors are filled from the end because every new index is at least the old element
			// index. Going forward, for two triangles, element 0 would overwrite index 1 before
			// element 1's color was read. Backward, element 1 fills 5,4,3 and element 0 then fills
			// 2,1,0.
			count = newNumElements-1;
			for (elem = punchElems.length-1; elem >= 0; elem--) {
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					polset.setElementColor(count, polset.getElementColor(elem));
					count--;
				}
			}
		}
		// Element colors on back side: make new colorfield.
		if (polset.hasElementBackColors()) {
			count = newNumElements-1;
			for (elem = punchElems.length-1; elem >= 0; elem--) {
				int size = punchElems[elem].getSize();
				for (int n = 0; n < size; n++) {
					polset.setElementBackColor(count, polset.getElementBackColor(elem));
					count--;
				}
			}
		}

		// Neighbours and normals are rebuilt from the new connectivity.
		polset.makeNeighbour();
		polset.makeElementNormals();
		polset.makeVertexNormals();
		// Rebuild element indices of boundaries, drop them if this fails.
		if (polset.hasBoundary()) {
			PgBndPolygon bnd[] = polset.getBoundaries();
			for (int i = 0; i < bnd.length; i++) {
				boolean res = bnd[i].makeElementInd();
				if (res == false) {
					polset.removeBoundaries();
					return;
				}
			}
		}
	}

	/**
	* Makes a dual of the object.
	*/
	public static void dual(PgElementSet elems) {
		// After cleaning, each vertex has a single fan of elements, and only then are the counts
		// read.
		elems.removeUnusedVertices();
		PuCleanMesh.removeDegenerateElements(elems);
		PwCleanMesh.splitNonManifoldVertices(elems);

		int numVertices = elems.getNumVertices();
		int numElements = elems.getNumElements();
		PiVector this_elements[] = elems.getElements();
		PiVector this_neighbours[] = elems.getNeighbours();

		Vector faceList = null;
		PiVector star, link, newStar, elem, faceElem, bndElem;
		PiVector polys[], polysneigh[];
		int ind1, numEdges, numStarElements, i, k, m, a, b, n, s, e, newVertex;

		// Create a new list with the new elements.
		faceList = new Vector();
		for (e = 0; e < numElements; e++)
			faceList.addElement(new PiVector());
		newVertex = numElements;
		// polys[v] is the dual polygon of old vertex v, listing adjacent elements, which are dual
		// vertex indices; polysneigh[v] holds its neighbour polygons.
		polys = new PiVector[numVertices]; // this will be the new elements
		polysneigh = new PiVector[numVertices]; // neighbours of the new elements

		// tagged guarantees that each vertex's star is built only once, from the first element
		// that contains it.
		boolean tagged[] = new boolean[numVertices];
		for (n = 0; n < numVertices; n++) tagged[n] = false;

		// Tag bit 1 first marks the end vertices of open boundaries; the same bit is cleared on
		// every vertex at the end.
		for (n = 0; n < numVertices; n++) {
			elems.clearTagVertex(n, 1);
		}
		// Tag both end vertices of boundaries which are not closed.
		if (elems.hasBoundary()) {
			PgBndPolygon boundaries[] = elems.getBoundaries();
			int numBoundaries = elems.getNumBoundaries();
			for (int bnd = 0; bnd < numBoundaries; bnd++) {
				int numBndVertices = boundaries[bnd].getNumVertices();
				int lastInd = boundaries[bnd].getVertexInd().m_data[numBndVertices-1];
				int firstInd = boundaries[bnd].getVertexInd().m_data[0];

				if (lastInd != firstInd) {
					elems.setTagVertex(boundaries[bnd].getVertexInd().m_data[numBndVertices-1], 1);
					elems.setTagVertex(boundaries[bnd].getVertexInd().m_data[0], 1);
				}
			}
		}
		PgVertexStar vertexStar = new PgVertexStar();
		for (e = 0; e < numElements; e++) {
			elem = this_elements[e]; // elem knows the number of edges
			numEdges = elem.getSize(); // tells number of neighbours
			((PiVector) faceList.elementAt(e)).setSize(numEdges);
			((PiVector) faceList.elementAt(e)).copy(elem);
			for (n = 0; n < numEdges; n++) {
				ind1 = elem.m_data[n];
				if (!tagged[ind1]) {
					// create the vertex star
					vertexStar.makeVertexStar(elems, elem.m_data[n], e);
					if (vertexStar.isClosed()) {
						polys[ind1] = PiVector.copyNew( vertexStar.getElement());
						polysneigh[ind1] = new PiVector( polys[ind1].getSize());
					}
					else {
						// vertex is on boundary
						star = vertexStar.getElement();
						numStarElements = vertexStar.getSize()+2;
						polys[ind1] = new PiVector(numStarElements);
						polysneigh[ind1] = new PiVector(numStarElements);
						for (i = 0; i < numStarElements-2; i++)
							polys[ind1].m_data[i+1] = star.m_data[i];
						link = vertexStar.getLink(); // border : store encoded end vertices of the link
						polys[ind1].m_data[0] = -1-link.m_data[0];
						polys[ind1].m_data[numStarElements-1] = -1-link.m_data[numStarElements-2];
						// Slot numStarElements-2 is set to -1 as an initial no-neighbour marker.
						polysneigh[ind1].m_data[numStarElements-2] = -1; // may have no neighbours
					}
					tagged[ind1] = true;
				}
			}

			for (n = 0; n < numEdges; n++) {
				// Edge n lies between corners n+1 and n+2, and each interior edge is handled once,
				// from its lower-numbered element. The slot k where e and m follow each other in a
				// star is the dual edge between them, so its neighbour is the other corner's dual
				// polygon.
				if ((m = this_neighbours[e].m_data[n]) > e) { // neighbour not treated
					// store the neighbour across the edge in the star of vertex n+1
					newStar = polys[elem.m_data[(n+1)%numEdges]];
					numStarElements = newStar.getSize();
					for (k = 0; k < numStarElements; k++) {
						if ((newStar.m_data[(k+1)%numStarElements] == e &&
							newStar.m_data[(k+2)%numStarElements] == m) ||
							(newStar.m_data[(k+2)%numStarElements] == e &&
							newStar.m_data[(k+1)%numStarElements] == m)) {
							polysneigh[elem.m_data[(n+1)%numEdges]].m_data[k] = elem.m_data[(n+2)%numEdges];
							break;
						}
					}
					// and in the star of vertex n+2
					newStar = polys[elem.m_data[(n+2)%numEdges]];
					numStarElements = newStar.getSize();
					for (k = 0; k < numStarElements; k++) {
						if ((newStar.m_data[(k+1)%numStarElements] == e &&
							newStar.m_data[(k+2)%numStarElements] == m) ||
							(newStar.m_data[(k+2)%numStarElements] == e &&
							newStar.m_data[(k+1)%numStarElements] == m)) {
							polysneigh[elem.m_data[(n+2)%numEdges]].m_data[k] = elem.m_data[(n+1)%numEdges];
							break;
						}
					}
				}
				// A boundary edge gets a new dual vertex recorded as (a,b,e). In each endpoint's
				// star, the encoded end equal to -1 minus the other endpoint is replaced by
				// newVertex, and the neighbour slot beside it is set.
				if (this_neighbours[e].m_data[n] == -1) { // boundary edge
					faceList.addElement(new PiVector(elem.m_data[(n+1)%numEdges],
						elem.m_data[(n+2)%numEdges],e));
					newStar = polys[elem.m_data[(n+1)%numEdges]];
					numStarElements = newStar.getSize();
					if (newStar.m_data[0] ==
						-1 - elem.m_data[(n+2)%numEdges]) {
						newStar.m_data[0] = newVertex;
						polysneigh[elem.m_data[(n+1)%numEdges]].m_data[numStarElements-1] =
							elem.m_data[(n+2)%numEdges];
					}
					else {
						newStar.m_data[numStarElements-1] = newVertex;
						polysneigh[elem.m_data[(n+1)%numEdges]].m_data[numStarElements-3] =
							elem.m_data[(n+2)%numEdges];
					}
					newStar = polys[elem.m_data[(n+2)%numEdges]];
					numStarElements = newStar.getSize();
				if (newStar.m_data[0] ==
						-1 - elem.m_data[(n+1)%numEdges]) {
						newStar.m_data[0] = newVertex;
						polysneigh[elem.m_data[(n+2)%numEdges]].m_data[numStarElements-1] =
							elem.m_data[(n+1)%numEdges];
					}
					else {
						newStar.m_data[numStarElements-1] = newVertex;
						polysneigh[elem.m_data[(n+2)%numEdges]].m_data[numStarElements-3] =
							elem.m_data[(n+1)%numEdges];
					}

					++newVertex;
				}
			}
		}
		// Stars that are still open get one more dual vertex appended, and neighbour entries shift
		// so -1 sits at s-2. The condition covers a vertex with a single element, where slot 1 is
		// still -1, and the tagged ends of open boundaries.
		for (n = 0; n < numVertices; n++) {
			if (((polysneigh[n]).getSize() == 3 && polysneigh[n].m_data[1] == -1)
				|| elems.hasTagVertex(n, 1)) { // vertexstar on border -> close it
				s = polys[n].getSize()+1;
					polys[n].setSize(s);
				polys[n].m_data[s-1] = newVertex;
					polysneigh[n].setSize(s);
				polysneigh[n].m_data[s-1] = polysneigh[n].m_data[s-2];
				polysneigh[n].m_data[s-2] = -1;
				// i and k are the dual vertices at the two open ends. The endpoint shared by their
				// edges becomes the corner: edges (3,5) and (5,9) give 5.
				i = polys[n].m_data[0];
				k = polys[n].m_data[s-2];
				a = ((PiVector) faceList.elementAt(i)).m_data[0];
				b = ((PiVector) faceList.elementAt(i)).m_data[1];
				m = ((PiVector) faceList.elementAt(k)).m_data[0];
				e = ((PiVector) faceList.elementAt(k)).m_data[1];

				if (a == m || a == e)
					s = a;
				else
					s = b;
				faceList.addElement(new PiVector(s,((PiVector) faceList.elementAt(i)).m_data[2]));
				++newVertex;
			}
		}

		// create vertices
		PdVector vertices[] = elems.getVertices();
		// Dual vertices are element centroids, then midpoints for three-entry records and copies
		// of the corner vertex for two-entry records.
		PdVector dualvertices[] = new PdVector[newVertex];

		for (i = 0; i < numElements; i++) {
			faceElem = (PiVector) faceList.elementAt(i);
			numEdges = faceElem.getSize();
			// create midpoint the hard way
			dualvertices[i] = PdVector.copyNew(vertices[faceElem.m_data[0]]);
			for (k = 1; k < numEdges; k++)
				dualvertices[i].add(vertices[faceElem.m_data[k]]);
			dualvertices[i].multScalar(1.0/(double) numEdges);
		}

		for (i = numElements; i < newVertex; i++) {
			bndElem = ((PiVector) faceList.elementAt(i));
			if (bndElem.getSize() == 3) {
				dualvertices[i] = PdVector.blendNew(
					0.5, vertices[bndElem.m_data[0]],
					0.5, vertices[bndElem.m_data[1]]);
			}
			else {
				dualvertices[i] = PdVector.copyNew( vertices[bndElem.m_data[0]]);
			}
		}
		// Read vertex colors.
		Color oldVertexColors[] = null;
		// Old attributes are read before the rebuild because roles swap: vertex data will become
		// element data and vice versa.
		boolean oldHasVertexColors = elems.hasVertexColors();
		boolean oldShowVertexColors = elems.isShowingVertexColors();
		if (oldHasVertexColors) {
			oldVertexColors = elems.getVertexColors();
		}
		// Read element colors.
		Color oldFaceColors[] = null;
		boolean oldHasElementColors = elems.hasElementColors();
		boolean oldShowElementColors = elems.isShowingElementColors();
		if (oldHasElementColors) {
			oldFaceColors = new Color[newVertex];
			// Each extra dual vertex takes the color of the element stored in its record, at index
			// 2 for edge records and index 1 for corner records.
			for (int m1 = 0; m1 < numElements; m1++) oldFaceColors[m1] = elems.getElementColor(m1);
			for (int m1 = numElements; m1 < newVertex; m1++) {
				bndElem = ((PiVector) faceList.elementAt(m1));
				if (bndElem.getSize() == 3) {
					oldFaceColors[m1] = elems.getElementColor(bndElem.m_data[2]);
				}
				else {
					oldFaceColors[m1] = elems.getElementColor(bndElem.m_data[1]);
				}
			}
		}
		// Read vertex normals.
		PdVector oldVertexNormals[] = null;
		boolean oldHasVertexNormals = ((PgPointSet)elems).hasVertexNormals();
		boolean oldShowVertexNormals = ((PgPointSet)elems).isShowingVertexNormals();
		if (oldHasVertexNormals) {
			oldVertexNormals = ((PgPointSet)elems).getVertexNormals();
		}
		// Read element normals.
		PdVector oldFaceNormals[] = null;
		boolean oldHasElementNormals = elems.hasElementNormals();
		boolean oldShowElementNormals = elems.isShowingElementNormals();
		if (oldHasElementNormals) {
			// Face normals get one buffer per dual vertex, sized by the vertex dimension, and are
			// filled like the colors.
			oldFaceNormals = PdVector.realloc(null, newVertex, ((PgGeometry)elems).getDimOfVertices());
			for (int m1 = 0; m1 < numElements; m1++) oldFaceNormals[m1].copyArray(elems.getElementNormal(m1));
			for (int m1 = numElements; m1 < newVertex; m1++) {
				bndElem = ((PiVector) faceList.elementAt(m1));
				if (bndElem.getSize() == 3) {
					oldFaceNormals[m1].copyArray(elems.getElementNormal(bndElem.m_data[2]));
				}
				else {
					oldFaceNormals[m1].copyArray(elems.getElementNormal(bndElem.m_data[1]));
				}
			}
		}
		//
		// Set new vertex textures (averaged from the old vertex textures)
		//
		boolean oldHasVertexTextures = false;
		boolean oldShowVertexTextures = false;
		PdVector vertexTextures[] = null;
		// New vertex textures are derived exactly like positions: centroids, midpoints, or copies.
		if (((PgPointSet)elems).hasVertexTextures()) {
			oldHasVertexTextures = true;
			oldShowVertexTextures = ((PgPointSet)elems).isShowingVertexTexture();
			vertexTextures = new PdVector[newVertex];
			PdVector elementTextures[] = elems.getVertexTextures();

			for (i = 0; i < numElements; i++) {
				faceElem = (PiVector) faceList.elementAt(i);
				numEdges = faceElem.getSize();
				// create midpoint the hard way
				vertexTextures[i] = PdVector.copyNew(elementTextures[faceElem.m_data[0]]);
				for (k = 1; k < numEdges; k++)
					vertexTextures[i].add(elementTextures[faceElem.m_data[k]]);
				vertexTextures[i].multScalar(1.0/(double) numEdges);
			}
			for (i = numElements; i < newVertex; i++) {
				bndElem = ((PiVector) faceList.elementAt(i));
				if (bndElem.getSize() == 3) {
					vertexTextures[i] = PdVector.blendNew(
						0.5, elementTextures[bndElem.m_data[0]],
						0.5, elementTextures[bndElem.m_data[1]]);
				}
				else {
					vertexTextures[i] = PdVector.copyNew(elementTextures[bndElem.m_data[0]]);
				}
			}
		}
		// Element textures have no mapping onto the dual and are removed.
		if (elems.hasElementTextures()) {
			// Element textures are removed.
			elems.setElementTextures((PdVector[][]) null);
		}
		elems.showElementTexture(false);

		/*
		* Take care of vector fields: element based fields become vertex based
		* and vice versa.
		*/
		int numVectorFields = ((PgPointSet)elems).getNumVectorFields();
		for (int i1 = 0; i1 < numVectorFields; i1++) {
			PgVectorField vectorField = ((PgPointSet)elems).getVectorField(i1);
			// Element-based fields become vertex based and are extended to the extra dual vertices
			// from the record's element. Vertex-based fields become element based without change,
			// since dual polygon v belongs to old vertex v.
			if (vectorField.getBasedOn() == 1) {
				vectorField.setBasedOn(0);
				vectorField.setNumVectors(newVertex);
				for (int m1 = numElements; m1 < newVertex; m1++) {
					bndElem = ((PiVector) faceList.elementAt(m1));
					if (bndElem.getSize() == 3) {
						vectorField.setVector(m1, PdVector.copyNew( vectorField.getVector(bndElem.m_data[2])));
					}
					else {
						vectorField.setVector(m1, PdVector.copyNew( vectorField.getVector(bndElem.m_data[1])));
					}
				}
			}
			else {
				vectorField.setBasedOn(1);
			}
		}
		//
		// Modify vertices and elements.
		//
		((PgPointSet)elems).setNumVertices(newVertex);
		((PgPointSet)elems).setVertices(dualvertices);
		elems.setNumElements(numVertices);
		elems.setElements(polys);
		elems.assureDimOfElements();
		elems.setNeighbours(polysneigh);
		// Set Flag on doublepolys.
		for (int el = numElements; el < newVertex; el++) {
			if (((PiVector) faceList.elementAt(el)).getSize() == 2) {
				// Double polygon: set mark.
				((PgPointSet)elems).setTagVertex(el, 1);
			}
		}
		// Make boundary for new object.
		if (elems.hasBoundary()) PwBoundary.makeBoundary(elems);
		// Remove flags from all vertices.
		for (n = 0; n < newVertex; n++) {
			((PgPointSet)elems).clearTagVertex(n, 1);
		}
		// Old vertex normals become element normals and old element normals become vertex normals,
		// and the show flags follow the same swap.
		if (oldHasVertexNormals) {
			elems.setElementNormals(oldVertexNormals);
		}
		else elems.setElementNormals(null);
		elems.showElementNormals(oldShowVertexNormals);
		if (oldHasElementNormals) {
			((PgPointSet)elems).setVertexNormals(oldFaceNormals);
		}
		else ((PgPointSet)elems).setVertexNormals(null);
		((PgPointSet)elems).showVertexNormals(oldShowElementNormals);
		if (oldHasVertexColors) {
			elems.setElementColors(oldVertexColors);
		}
		else elems.setElementColors(null);
		elems.showElementColors(oldShowVertexColors);
		// Back colors have no counterpart on the dual and are dropped.
		elems.showElementBackColors(false);
		elems.setElementBackColors(null);
		if (oldHasElementColors) {
			((PgPointSet)elems).setVertexColors(oldFaceColors);
		}
		else ((PgPointSet)elems).setVertexColors(null);
		((PgPointSet)elems).showVertexColors(oldShowElementColors);
		// Vertex textures are installed only when the original set had them.
		if (oldHasVertexTextures) {
			((PgPointSet)elems).setVertexTextures(vertexTextures);
			elems.showVertexTexture(oldShowVertexTextures);
		}
	}


	/*
	 * Thickens a surface mesh in place into a closed shell. extrude doubles the vertex list, with one
	 * copy shifted along the vertex normals, and lays out the elements in three blocks. The originals
	 * stay at 0..m-1, reversed copies on the second vertex layer go at m..2m-1, and one quadrilateral
	 * per boundary edge starts at 2m. Neighbour links are rebuilt for all three blocks. Colours,
	 * textures and vector fields of the new items are copied from their source vertex or element, and
	 * normals are recomputed at the end.
	 */
	/**
	 * Extrudes with the original surface kept as the back layer and the front layer moved by depth
	 * along the normals.
	 */
	public static void extrude(PgElementSet geom, double depth) {
		extrude(geom, depth, false);
	}
	
	public static void extrude(PgElementSet geomold, double depth, boolean bCullBack) {
				
		int dim = geomold.getDimOfElements();		
		// elements that are not quadrilaterals get a variable dimension
		if (dim != 4) {			 
			geomold.setDimOfElements(-1);
		}		
		PgPointSet pointSet = (PgPointSet) geomold;
		
		int i;
		int nTmpVertices = pointSet.getNumVertices();
		int nTmpElements = geomold.getNumElements();
		int nFinalElements = 2*nTmpElements;
		int nFinalVertices = 2*nTmpVertices;
		
		Vector elems = new Vector();
		Vector nbrs = new Vector();
		PiVector edgeNew = new PiVector(nTmpVertices);
		// Holds, per vertex, the index in elems of a side quad already made at that vertex whose
		// neighbour slot still waits for its partner; -1 means none is pending.
		edgeNew.setConstant(-1);
		
		// Vertex normals give the offset direction for every new vertex, so they must exist before
		// positions change.
		if (!pointSet.hasVertexNormals()) {
			geomold.makeVertexNormals();
		}
		// The vertex arrays are grown first so that indices i + nTmpVertices can be written.
		pointSet.setNumVertices(nFinalVertices);
		for (i = 0; i < nTmpVertices; i++) {
			// With bCullBack the new back vertex is v - depth*normal and v moves to v +
			// depth*normal, giving a shell 2*depth thick centred on the input. Otherwise the back
			// vertex takes the input position and the front one moves by depth.
			if (bCullBack) {
				pointSet.setVertex(i + nTmpVertices, 
					PdVector.blendNew(1., pointSet.getVertex(i), -1*depth, 
						   pointSet.getVertexNormal(i)));
				pointSet.getVertex(i).blendBase(pointSet.getVertex(i), 
							depth, pointSet.getVertexNormal(i));
			} else {
				pointSet.setVertex(i + nTmpVertices, pointSet.getVertex(i));
				pointSet.setVertex(i, 
					PdVector.blendNew(1., pointSet.getVertex(i + nTmpVertices), 
						   depth, pointSet.getVertexNormal(i)));
			}
		}
		PiVector elem, nbr, tmpelem, tmpnbr;
		int k;
		for (i = 0; i < nTmpElements; i++) {
			nbr = geomold.getNeighbour(i);
			int lm = nbr.getSize();			
			for (k = 0; k < lm; k++) {
				// boundary edge: change neighbours and create a new side element
				if (nbr.m_data[k] == -1) {
					// The boundary edge opposite vertex k now links to the side quad about to be
					// appended, whose final index is nFinalElements.
					nbr.m_data[k] = nFinalElements;
					elem = geomold.getElement(i);
					elems.addElement(new PiVector(
						 elem.m_data[(k + 2) % lm],
						 elem.m_data[(k + 1) % lm],
						 elem.m_data[(k + 1) % lm] + nTmpVertices,
						 elem.m_data[(k + 2) % lm] + nTmpVertices));
					// Slot 3 is always the source element i and slot 1 its back copy; slots 0 and
					// 2 are the neighbouring side quads, filled from edgeNew or patched later.
					nbrs.addElement(new PiVector(edgeNew.m_data[elem.m_data[(k + 1) % lm]] + 2 * nTmpElements,
								i + nTmpElements, 
								edgeNew.m_data[elem.m_data[(k + 2) % lm]] + 2 * nTmpElements, 
								i));								
					for (int j = 1; j < 3; j++) {
						// because every edge is adjacent to only 2 faces, we only have
						// to fill the fields twice with a well defined value						
						if (edgeNew.m_data[elem.m_data[(k + j) % lm]] == -1) {
							// Example: with two triangles (m = 2), the first side quad has index 4
							// and is stored here as 4 - 2*2 = 0, its position in elems.
							edgeNew.m_data[elem.m_data[(k + j) % lm]] = 
										  nFinalElements - 2 * nTmpElements;														
						} else {
							// A second side quad meets this vertex, so the earlier quad's waiting
							// slot is pointed at the current quad and the vertex is cleared.
							PiVector nb = (PiVector)nbrs.elementAt(edgeNew.m_data[elem.m_data[(k + j) % lm]]);
							if (((PiVector)elems.elementAt(edgeNew.m_data[elem.m_data[(k + j) % lm]])).m_data[0] == elem.m_data[(k + j) % lm]) {
								nb.m_data[2] = nFinalElements;
							}	else {
									nb.m_data[0] = nFinalElements;
								}
							edgeNew.m_data[elem.m_data[(k + j) % lm]] =  -1;
						}
					}
					nFinalElements++;				
				}
			}
		}
		
		// nFinalElements is now 2m plus the number of boundary edges.
		geomold.setNumElements(nFinalElements);

		// set color and textures of new vertices
		if (pointSet.hasVertexColors()) {
			for (i = 0; i < nTmpVertices; i++) {
				pointSet.setVertexColor(i + nTmpVertices, pointSet.getVertexColor(i));
			}
		}
		if (pointSet.hasVertexTextures()) {
			for (i = 0; i < nTmpVertices; i++) {
				pointSet.setVertexTexture(i + nTmpVertices, PdVector.copyNew(pointSet.getVertexTexture(i)));
			}
		}
		
		int ind2, ind3, size;
		PiVector[] nbrs2 = geomold.getNeighbours();
		
		for (i = 0; i < nTmpElements; i++) {
			elem = geomold.getElement(i);
			nbr = geomold.getNeighbour(i);
			size = elem.getSize();
			tmpelem = new PiVector(size);
			tmpnbr = new PiVector(size);
			for (k = 1; k <= size; k++) {
				tmpelem.m_data[size - k] = elem.m_data[k - 1] + nTmpVertices;
				// Links below m point to input elements and shift to their back copies; larger
				// values are side quads set above and stay as they are.
				if (nbr.m_data[k - 1] < nTmpElements) {
					// Reversing the vertex order also moves each neighbour slot: for a triangle,
					// slot 0 goes to 2, 1 to 1 and 2 to 0.
					tmpnbr.m_data[(2 * size - k - 3) % size] = nbr.m_data[k - 1] + nTmpElements;
				} else {
					tmpnbr.m_data[(2 * size - k - 3) % size] = nbr.m_data[k - 1];
				}
			}
			geomold.setElement(i + nTmpElements, tmpelem);
			
			nbrs2[i + nTmpElements] =  tmpnbr;
		}
		// Side quads are written only after the back copies because both blocks read the first m
		// elements.
		for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
			geomold.setElement(i + 2 * nTmpElements, (PiVector)elems.elementAt(i));
			nbrs2[i +  2 * nTmpElements] = (PiVector)nbrs.elementAt(i);
		}

		// set color of new elements
		if (geomold.hasElementColors()) {
			for (i = 0; i < nTmpElements; i++) {
				geomold.setElementColor(i + nTmpElements, 
									   geomold.getElementColor(i));
			}
			
			for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
				geomold.setElementColor(i + 2 * nTmpElements, 
								  geomold.getElementColor(nbrs2[i + 2 * nTmpElements].m_data[3]));
			}
		}
		if (geomold.hasElementBackColors()) {
			for (i = 0; i < nTmpElements; i++) {
				geomold.setElementBackColor(i + nTmpElements, 
									   geomold.getElementBackColor(i));
			}
			
			for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
				geomold.setElementBackColor(i + 2 * nTmpElements, 
								  geomold.getElementBackColor(nbrs2[i + 2 * nTmpElements].m_data[3]));
			}
		}
		// set textures of new elements
		if (geomold.hasElementTextures()) {
			 
			int lm;
			PdVector[][] onetex = geomold.getElementTextures();
			for (i = 0; i < nTmpElements; i++) {
				lm = geomold.getElement(i).getSize();
				PdVector[] newTex = new PdVector[lm];
				for (k = 1; k <= lm; k++) {
					newTex[lm - k] = PdVector.copyNew(onetex[i][k - 1]);
				}
				geomold.setElementTexture(i + nTmpElements, newTex);
			}
			
			for (i = 0; i < nFinalElements - 2 * nTmpElements; i++) {
				PdVector[] newTex = new PdVector[4];
				// The corners come from the source element's textures at offsets +2 and +1 from
				// ind2, and the top and bottom layers share the same coordinates.
				ind2 = geomold.getOppVertexLocInd(i + 2 * nTmpElements, 3);
				ind3 = geomold.getNeighbour(i + 2 * nTmpElements).m_data[3];
				lm = geomold.getElement(ind3).getSize();
				newTex[0] = PdVector.copyNew(onetex[ind3][(ind2 + 2) % lm]);
				newTex[1] = PdVector.copyNew(onetex[ind3][(ind2 + 1) % lm]);
				newTex[2] = PdVector.copyNew(onetex[ind3][(ind2 + 1) % lm]);
				newTex[3] = PdVector.copyNew(onetex[ind3][(ind2 + 2) % lm]);
				geomold.setElementTexture(i + 2 * nTmpElements, newTex);
			}
		}
				
		int nVectorFields = pointSet.getNumVectorFields();
		PgVectorField field;
		for (i = 0; i < nVectorFields; i++) {
			field = pointSet.getVectorField(i);
			// 0: field based on vertices, 1: field based on elements
			if (field.getBasedOn() == 0) {
				field.setNumVectors(2 * nTmpVertices);
				for (k = 0; k < nTmpVertices; k++) {
					field.setVector(k + nTmpVertices, PdVector.copyNew(field.getVector(k)));
				}
			} else if (field.getBasedOn() == 1) {
				field.setNumVectors(nFinalElements);
				for (k = 0; k < nTmpElements; k++) {
					field.setVector(k + nTmpElements, PdVector.copyNew(field.getVector(k)));
				}
				for (k = 0; k < nFinalElements - 2 * nTmpElements; k++) {
					field.setVector(k + 2 * nTmpElements, 
						PdVector.copyNew(field.getVector(geomold.getNeighbour(k + 2 * nTmpElements).m_data[3])));
				}
			}		
		}

		// Positions and elements changed, so both kinds of normal are rebuilt.
		geomold.makeVertexNormals();
		geomold.makeElementNormals();
		
		return;
	}
	
	// Loads a class by name, rethrowing a missing class as an error
	static Class class$(String name) {
		Class c;
		try {
			c = Class.forName(name);
		} catch (ClassNotFoundException x) {
			// Turns the checked exception into an error so callers need not declare it.
			throw new NoClassDefFoundError(x.getMessage());
		}
		return c;
	}

}
