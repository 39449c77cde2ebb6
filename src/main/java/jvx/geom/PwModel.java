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

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgVectorField;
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

}
