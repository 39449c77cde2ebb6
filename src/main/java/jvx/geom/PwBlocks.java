package jvx.geom;

import java.awt.Color;
import java.awt.Image;
import java.util.Random;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgTexture;
import jv.geom.PuCleanMesh;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.objectGui.PsImage;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/*****************************************************************************************
 * PwBlocks transforms a triangulated element set into a set of cubic blocks.
 * First, edges of the mesh whose vertices lie more than one grid field apart are split.
 * Then the vertices of the mesh are located in the grid fields of an
 * imagined Cartesian block system. 
 * Each used block is replaced by a cube.
 * Faces of the cubes are colored and textured with one of 5 colors
 * and one of 6 different pattern orientations.
 */

public class PwBlocks extends PjWorkshop {

	static public final Color COLOR_TABLE[] = {
		new Color(29, 36, 47),
		new Color(56, 107, 184),
		new Color(195, 61, 62),
		new Color(250, 249, 245),
		new Color(250, 215, 75)
	};
	static private final double[][] Y_COORDS = {				// Used in order to place right pattern in and on blocks
		{0.7, 0.3 }, {0.7, 0.3 }, {0.7, 0.3 }, {0.7, 0.3 }, {0.3, 0.0}, {1.0, 0.7 } 
	};
	
		// Default Blocks
	public static String 			m_defBlocks 	= "images/jvTextureBlocks.jpg";

	private PdVector	m_cubeSize;

	private PdVector	m_min;

	private int			m_dim;

	private int[]		m_discr;
	
	private Random 		m_random;
	
	/**
	* Constructor for PwBlocks.
	*/
	public PwBlocks() {
		super(PsConfig.getMessage(51064));
		if (getClass() == PwBlocks.class) init();
	}

	public void setGeometry(PgElementSet geom) {
		super.setGeometry(geom);
		m_random = new Random();
		m_dim = m_geom.getDimOfVertices();
		m_discr = new int[m_dim];
		for (int i = 0; i < m_dim; i++) {
			m_discr[i] = 10;
		}
	}

	/**
	* Set discretization for all directions to given value.
	*/
	public void setDiscr(int discr) {
		if (discr < 1) {
			PsDebug.warning("discretization out of range = " + discr);
			return;
		}
		for (int i = 0; i < m_dim; i++) {
			m_discr[i] = discr;
		}
	}

	/**
	* Set discretization.
	*/
	public void setDiscr(int dim, int discr) {
		if (dim >= m_dim || discr < 1) {
			PsDebug.warning("parameter out of range");
			return;
		}
		m_discr[dim] = discr;
	}

	public void reset() {
		PdVector[] bounds = m_geom.getBounds(); // determine min,max of
													// geometry
		m_min = bounds[0]; // only min is required
		m_cubeSize = new PdVector(m_dim);
		for (int i = 0; i < m_dim; i++) {
			m_cubeSize.m_data[i] = (bounds[1].m_data[i] - m_min.m_data[i]) / m_discr[i];
		}
	}

	public int[][] blocks() {
		PgElementSet mesh = (PgElementSet) m_geom;

		// Triangulate
		if (mesh.getDimOfElements() != 3) {
			PgElementSet.triangulate(mesh);
		}

		int nbVert 		= ((PgPointSet) mesh).getNumVertices(); // Vertices of mesh
		int nbElem 		= mesh.getNumElements();				// Elements of mesh
		int vertex2;
		boolean flag; 
		
		Vector		vertices 		= new Vector(); 
		Vector		vertCoords		= new Vector();
		for (int i = 0; i < nbVert; i++) {							// Vertices
			vertices.addElement(m_geom.getVertex(i));
			vertCoords.addElement(getIntCoordinates(((PgPointSet) mesh).getVertex(i)));
		}
		
		Vector		elements 		= new Vector();			// Elements + Neighbours, Vector for later modification
		Vector		neighbours  	= new Vector();
		for (int i = 0; i < nbElem; i++) {
			elements.addElement(mesh.getElement(i));
			neighbours.addElement(mesh.getNeighbour(i));
		}
		 
		int counter		= 0;
		int vertex1		= vertices.size();	// Index of the next new vertex
		int commonNew	= -1;
		boolean reversed	= false;
		// Iterate through elements in elementSet, a split element is tested again
		while (counter < elements.size()) {
			boolean split = false;
			PiVector element 	= (PiVector)elements.elementAt(counter);
			// Test element for edges whose vertices lie more than one block apart
			for (int i = 0; i < 3; i++) {
				flag = false;
				for (int d = 0; d < m_dim; d++) {
					if (1 < Math.abs(((int[])vertCoords.elementAt(element.m_data[(i + 1) % 3]))[d] - ((int[])vertCoords.elementAt(element.m_data[(i + 2) % 3]))[d])) {
						flag = true;			// Edge too long -> split!
						break;
					}					
				}
				if (flag) {
					// Element and neighbour element 
					PiVector neighbour = (PiVector)neighbours.elementAt(counter);
				
					// Insert new vertex in the middle of the edge
					vertices.addElement(PdVector.blendNew(0.5, (PdVector)vertices.elementAt(element.m_data[(i + 1) % 3]), 0.5, (PdVector)vertices.elementAt(element.m_data[(i + 2) % 3])));
					vertCoords.addElement(getIntCoordinates((PdVector)vertices.elementAt(vertex1))); 
					
					// Neighbour element across the split edge
					vertex2 = neighbour.m_data[i];
					// Split element into two elements				
					PiVector tempElem 	= (PiVector)element.clone();
					PiVector tempNb 	= (PiVector)neighbour.clone();
					for (int j = 0; j < 3; j++) {
						tempElem.m_data[j] = element.m_data[(j + i + 1) % 3];
						tempNb.m_data[j] = neighbour.m_data[(j + i + 1) % 3];
					}
					
					for (int j = 0; j < 2; j++) {
						neighbour.m_data[j] = tempNb.m_data[j + 1];
						element.m_data[j + 1] = tempElem.m_data[(j + 2) % 3];
					}
					neighbour.m_data[2] = nbElem;
					tempElem.m_data[0] = element.m_data[0] = vertex1;
					tempNb.m_data[1] = counter;
										
					// Modify neighbours of others
					if (tempNb.m_data[0] != -1) {
						PiVector neighbour3 = (PiVector)neighbours.elementAt(tempNb.m_data[0]);
						for (int j = 0; j < 3; j++) {
							if (neighbour3.m_data[j] == counter) {
								neighbour3.m_data[j] = nbElem; 
							}
						}
					}
										
					// Save new elements
					elements.addElement(tempElem);
					neighbours.addElement(tempNb);
					
					// If the element isn't a boundary element, split the neighbour element too
					if (vertex2 != -1) {
						PiVector nbNeighbours	= (PiVector)neighbours.elementAt(vertex2);
						PiVector nbElement		= (PiVector)elements.elementAt(vertex2);
						// Find the common edge in the neighbour element and its orientation
						for (int j = 0; j < 3; j++) {
							if (nbNeighbours.m_data[j] == counter) {
								if ((nbElement.m_data[(j + 1) % 3] == element.m_data[2]
									&& nbElement.m_data[(j + 2) % 3] == tempElem.m_data[1]) 
									|| (nbElement.m_data[(j + 1) % 3] == tempElem.m_data[1] 
									&& nbElement.m_data[(j + 2) % 3] == element.m_data[2])) {
										commonNew = j;
										if (nbElement.m_data[(j + 1) % 3] == element.m_data[2]
											&& nbElement.m_data[(j + 2) % 3] == tempElem.m_data[1])
											reversed = false;
										else										
											reversed = true;
									break;
									}
							}
						}
						PiVector tempNbElem	= (PiVector)nbElement.clone();
						PiVector tempNbNb	= (PiVector)nbNeighbours.clone();
						if (reversed) {
							for (int j = 0; j < 3; j++) { // Rotate arrays
								tempNbElem.m_data[j] = nbElement.m_data[(j + commonNew + 2) % 3];
								tempNbNb.m_data[j] = nbNeighbours.m_data[(j + commonNew + 2) % 3];
							}
						
							for (int j = 0; j < 2; j++) {
								nbNeighbours.m_data[(j + 2) % 3] = tempNbNb.m_data[j + 1];
								nbElement.m_data[j + 1] = tempNbElem.m_data[j];
							}
	
							nbNeighbours.m_data[1] = nbElem + 1;
							tempNbNb.m_data[2] = vertex2;
							tempNbNb.m_data[1] = nbElem;
							
						} else { 
							for (int j = 0; j < 3; j++) { // Rotate arrays
								tempNbElem.m_data[j] = nbElement.m_data[(j + commonNew + 1) % 3];
								tempNbNb.m_data[j] = nbNeighbours.m_data[(j + commonNew + 1) % 3];
							}
							for (int j = 0; j < 2; j++) {
								nbNeighbours.m_data[j] = tempNbNb.m_data[j + 1];
								nbElement.m_data[j + 1] = tempNbElem.m_data[(j + 2) % 3];
							}
	
							nbNeighbours.m_data[2] = nbElem + 1; 
							tempNbNb.m_data[1] = vertex2;
							tempNbNb.m_data[2] = nbElem;
						}
						
						if (tempNbNb.m_data[0] != -1) {
							PiVector neighbour2 = (PiVector)neighbours.elementAt(tempNbNb.m_data[0]);
							for (int j = 0; j < 3; j++) {
								if (neighbour2.m_data[j] == vertex2) {
									neighbour2.m_data[j] = nbElem + 1;
								}
							}
						}
						nbElement.m_data[0] = vertex1;
						tempNbElem.m_data[0] = vertex1;
	
						elements.addElement(tempNbElem);
						neighbours.addElement(tempNbNb);
						nbElem++;
						
						// Connect new element to the new neighbour element
						tempNb.m_data[2] = nbElem;
						
					}
					nbElem++;
					split = true;
					vertex1++;
				}
			}
			if (!split) {
				counter++;
			}
		}
		
		nbVert = vertCoords.size();
		((PgPointSet) mesh).setNumVertices(nbVert);
		for (int i = 0; i < nbVert; i++) {
			mesh.setVertex(i, getVertexFromInt((int[])vertCoords.elementAt(i)));
		}
		nbElem = elements.size();
		mesh.setNumElements(nbElem);
		PiVector[] elems 		= new PiVector[nbElem];
		PiVector[] nbs 			= new PiVector[nbElem];
		for (int i = 0; i < nbElem; i++) {
			elems[i] 		= (PiVector)elements.elementAt(i);
			nbs[i] 			= (PiVector)neighbours.elementAt(i);
		}		
		mesh.setElements(elems);
		mesh.setNeighbours(nbs);
		int[][] intCoord = new int[nbVert][];
		for (int i = 0; i < nbVert; i++) {
			intCoord[i] = (int[])vertCoords.elementAt(i);
		}
		
		makeCubes(intCoord);
		return intCoord;
	}

	/**
	 * Create Polygons of Cubes
	 */
	private void makeCubes(int[][] vertCoords) {
		if (m_dim != 3) {
			PsDebug.warning(new StringBuffer().append("dimension of vertices must be 3, m_dim = ").append(m_dim).toString());
			return;
		}
		boolean[][][] block = getUsedBlocks(vertCoords);
		Vector points = new Vector();
		Vector index  = new Vector();
		Vector info   = new Vector();
		int nbVert = 0;
		int[][][] colorIndex = new int[m_discr[0]+1][m_discr[1]+1][m_discr[2]+1];
		// Init
		for (int x = 0; x < m_discr[0]+1; x++) {
			for (int y = 0; y < m_discr[1]+1; y++) {
				for (int z = 0; z < m_discr[2]+1; z++) {
					colorIndex[x][y][z] = -1;
				}
			}
		}
		
		for (int x = 0; x <= m_discr[0]; x++) {
			for (int y = 0; y <= m_discr[1]; y++) {
				for (int z = 0; z <= m_discr[2]; z++) {
					if (block[x][y][z]) {
						nbVert = points.size();
						for (int i = 0; i < 2; i++) {
							for (int j = 0; j < 2; j++) {
								for (int k = 0; k < 2; k++) {
									points.addElement(new PdVector(m_min.m_data[0] + m_cubeSize.m_data[0] * (x-0.5+i),
									                m_min.m_data[1] + m_cubeSize.m_data[1] * (y-0.5+j),
									                m_min.m_data[2] + m_cubeSize.m_data[2] * (z-0.5+k)));
								}
							}
						}
						if ((x == 0) || (!block[x-1][y][z])) {
							index.addElement(new PiVector(nbVert+0, nbVert+1, nbVert+3, nbVert+2));
							info.addElement(new PiVector(x, y, z, 0));
						}
						if ((x == m_discr[0]) || (!block[x+1][y][z])) {
							index.addElement(new PiVector(nbVert+4, nbVert+6, nbVert+7, nbVert+5));
							info.addElement(new PiVector(x, y, z, 1));
						}
						if ((y == 0) || (!block[x][y-1][z])) {
							index.addElement(new PiVector(nbVert+0, nbVert+4, nbVert+5, nbVert+1));
							info.addElement(new PiVector(x, y, z, 2));
						}
						if ((y == m_discr[1]) || (!block[x][y+1][z])) {
							index.addElement(new PiVector(nbVert+2, nbVert+3, nbVert+7, nbVert+6));
							info.addElement(new PiVector(x, y, z, 3));
						}
						if ((z == 0) || (!block[x][y][z-1])) {
							index.addElement(new PiVector(nbVert+0, nbVert+2, nbVert+6, nbVert+4));
							info.addElement(new PiVector(x, y, z, 4));
						}
						if ((z == m_discr[2]) || (!block[x][y][z+1])) {
							index.addElement(new PiVector(nbVert+1, nbVert+5, nbVert+7, nbVert+3));
							info.addElement(new PiVector(x, y, z, 5));
						}						
						// Color index
						if (x == 0) { // x-plane
							if (y == 0) {
								colorIndex[x][y][z] = randomColor(-1, -1);// First color, no concrete basis
							} else {
								colorIndex[x][y][z] = randomColor(colorIndex[x][y-1][z], -1);
							}
						} else { // x != 0 > x-1 exists
							if (y == 0) { // x-plane -> x-1
								colorIndex[x][y][z] = randomColor(colorIndex[x-1][y][z], -1);
							} else { // y != 0, x != 0
								if (colorIndex[x-1][y][z] == -1) {
									colorIndex[x][y][z] = randomColor(colorIndex[x][y-1][z], -1);
								} else {
									if (colorIndex[x][y-1][z] == -1) {
										colorIndex[x][y][z] = randomColor(colorIndex[x-1][y][z], -1);
									} else { // Both colorIndices exist -> more weigth for stable colors
										if (z % 2 == 0) { // even z, weight x-1
											colorIndex[x][y][z] = randomColor(colorIndex[x-1][y][z], colorIndex[x][y-1][z]);
										} else {
											colorIndex[x][y][z] = randomColor(colorIndex[x][y-1][z], colorIndex[x-1][y][z]);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		PgElementSet mesh = (PgElementSet) m_geom;
		int nbVerts = points.size(); 
		int nbElems = index.size();
		// Store geometry
		((PgPointSet) mesh).setNumVertices(nbVerts);
		for (int i = 0; i < nbVerts; i++) {
			((PgPointSet) mesh).setVertex(i, (PdVector)points.elementAt(i));
		}
		mesh.setNumElements(nbElems);
		mesh.setDimOfElements(4);
		mesh.assureElementColors();
		mesh.assureElementTextures();

		// Create and assign texture.

		PgTexture texture = new PgTexture();
		String codeBase = PsConfig.getInstBase();
		if (PuString.isEmpty(codeBase)) codeBase = PsConfig.getCodeBase();
		texture.setImageName(codeBase + m_defBlocks);
		Image textureImage = PsImage.getImage(texture.getImageName());
		if (!PsImage.loadImage(PsConfig.getFrame(), textureImage)) {
			PsDebug.warning("failed loading image = " + texture.getImageName());
		}
		texture.setImage(textureImage);
		if (textureImage == null) {
			PsDebug.warning("loading default texture failed, use texture panel.");
		}
		((PgPointSet) mesh).setTexture(texture);
		
		// Assign texture to geometry
		
		for (int i = 0; i < nbElems; i++) {
			mesh.setElement(i, (PiVector)index.elementAt(i));
			
			int x = ((PiVector)info.elementAt(i)).m_data[0];
			int y = ((PiVector)info.elementAt(i)).m_data[1];
			int z = ((PiVector)info.elementAt(i)).m_data[2];
			mesh.setElementColor(i, COLOR_TABLE[colorIndex[x][y][z]]);
			int g = ((PiVector)info.elementAt(i)).m_data[3];
			double[] u = Y_COORDS[g];
			double r = 0.2 * colorIndex[x][y][z];
			mesh.setElementTexture(i, new PdVector[] { new PdVector(r, u[0]), new PdVector(r, u[1]), new PdVector(r + 0.2, u[1]), new PdVector(r + 0.2, u[0])});
		}
		mesh.showElementTexture(true);
		mesh.showElementColors(true);
		mesh.makeNeighbour();
		if (mesh.hasElementNormals()) mesh.makeElementNormals();
		if (((PgPointSet) mesh).hasVertexNormals()) mesh.makeVertexNormals();
	
		// get rid of duplicate vertices
		PuCleanMesh.identifyVertices(mesh, 1.0e-10);
	}

	/**
	 * Mark all grid blocks which are touched by the elements of the mesh.
	 */
	public boolean[][][] getUsedBlocks(int[][] vertCoords) {
		boolean[][][] block = new boolean[m_discr[0] + 1][m_discr[1] + 1][m_discr[2] + 1];
		PgElementSet mesh = (PgElementSet) m_geom;
		int nbElems = mesh.getNumElements();
		
		int[][] tCoords = new int[3][];
		int[] block2 = new int[3];
		int[][] rCoords = new int[3][];
		boolean[][][] rBlock = new boolean[2][2][2];
		
		for (int i = 0; i < nbElems; i++) {
			PiVector elem = mesh.getElement(i);
			// Base block, mean of integer vertex coordinates, for relative coordinates later
			// All relative vertex coordinates are 0 or 1
			for (int j = 0; j < 3; j ++) {
				block2[j] = 0;
			}
			for (int j = 0; j < 3; j++) {
				tCoords[j] = vertCoords[elem.m_data[j]];
				rCoords[j] = new int[3];
				for (int k = 0; k < 3; k++) {
					block2[k] += tCoords[j][k];
				}
			}
			// Compute relative perturbations
			for (int j = 0; j < 3; j++) {
				block2[j] /= 3;
				for (int k = 0; k < 3; k++) {
					rCoords[k][j] = tCoords[k][j] - block2[j];
				}
			}
			// Compute relative block from perturbations
			for (int si = 0; si < 2; si++) {
				for (int sj = 0; sj < 2; sj++) {
					for (int sk = 0; sk < 2; sk++) {
						rBlock[si][sj][sk] = false;
					}
				}
			}
			for (int j = 0; j < 3; j++) {
				rBlock[rCoords[j][0]][rCoords[j][1]][rCoords[j][2]] = true;
			}
			// Translate relative block onto base block to get a reasonable block-set
			for (int si = 0; si < 2; si++) {
				for (int sj = 0; sj < 2; sj++) {
					for (int sk = 0; sk < 2; sk++) {
						if (rBlock[si][sj][sk]) {
							block[block2[0] + si][block2[1] + sj][block2[2] + sk] = true;
						}
					}
				}
			}
		}
		return block;
	}
	
	private int[] getIntCoordinates(PdVector vertex) {
		PdVector point = PdVector.subNew(vertex, m_min);
		int[] intCoord = new int[m_dim];
		for (int i = 0; i < m_dim; i++) {
				while (m_cubeSize.m_data[i] * (intCoord[i] + 0.5) < point.m_data[i]) intCoord[i]++;
		}
		return intCoord;
	}


	private PdVector getVertexFromInt(int[] intCoord) {
		PdVector vertex = new PdVector(m_dim);
		for (int i = 0; i < m_dim; i++) {
			vertex.m_data[i] = m_min.m_data[i] + intCoord[i] * m_cubeSize.m_data[i];
		}
		return vertex;
	}
	
	private int randomColor(int first, int second) {
		int max = COLOR_TABLE.length;
		int result = 	 Math.abs(m_random.nextInt()) % max;
		
		if (second != -1) {
			if (Math.abs(m_random.nextInt()) % 20 < 1) result = second; // Rarely take the color of the second neighbour
		}
		if (first != -1) {
			if (Math.abs(m_random.nextInt()) % 2 < 1) result = first; // Often take the color of the first neighbour
		}
		return result;
	}
}
