/*
 * Reads text files made of keywords and numbered records (vertices, edges, faces) into one
 * PgJvxSrc geometry, and writes a geometry back out in the same format. read() calls parse(),
 * which tokenizes the stream line by line and fills instance vectors and counters, each indexed by
 * record number minus one. read() then copies those values into a new geometry and sets display
 * flags through geomInitType. write() emits a comment header and dimension keywords, tags boundary
 * vertices, and then hands vertices and faces to writeVertices and writeElements. Parse state
 * lives in instance fields that are reset at the start of each parse, so concurrent calls on one
 * instance would share these fields.
 */
package jvx.loader;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import jv.loader.PgAbstractLoader;
import jv.loader.PgLoader;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.project.PgGeometry;
import jv.project.PgJvxSrc;
import jv.vecmath.P_Vector;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * Loader to read Surface Evolver FE files and write FE files.
 */
public final class PgFeLoader extends PgAbstractLoader {

	// ///////////////////////////////////////////////////////////////////////////
	// INSTANCE VARIABLES //
	// ///////////////////////////////////////////////////////////////////////////
	private static final int MESH_EDGE = 1;
	/**
	 * MESH_EDGE is the default, where face records list signed edge numbers. The
	 * SIMPLEX_REPRESENTATION keyword switches to this value, where face records list vertex
	 * numbers directly.
	 */
	private static final int MESH_SIMPLEX = 2;
	/**
	 * Item modes decide what kind of record a line starting with a number is. They are set by the
	 * section keywords vertices, edges, faces and bodies.
	 */
	private static final int ITEM_MODE_NONE = 1;
	private static final int ITEM_MODE_VERTEX = 2;
	private static final int ITEM_MODE_EDGE = 3;
	private static final int ITEM_MODE_FACE = 4;
	private static final int ITEM_MODE_BODY = 5;

	/**
	 * Passed to setType and to geomInitType. parse sets it to 33 and then adjusts it from
	 * SURFACE_DIMENSION, STRING or SOAPFILM.
	 */
	protected int m_meshType;
	protected int m_meshRepresentation;

	/**
	 * parse resets this to 3, and SPACE_DIMENSION may override it; each vertex record must then
	 * supply exactly this many coordinates.
	 */
	protected int m_dimOfVertices = -1;
	protected int m_numVertices = 0;
	/**
	 * Sparse by record number: slot k-1 holds the vertex numbered k, so gaps in the numbering
	 * leave null slots.
	 */
	protected Vector m_vVertex;

	protected int m_numEdges = 0;
	protected Vector m_vEdge;
	/**
	 * Stays null unless some edge record carries a color. It is indexed like m_vEdge, with null
	 * slots for uncolored edges.
	 */
	protected Vector m_vEdgeColor;

	/**
	 * Becomes -1 once faces of different sizes have been read.
	 */
	protected int m_dimOfElements = -1;
	protected int m_numElements = 0;
	protected Vector m_vElement;

	protected int m_numTetras = 0;
	protected Vector m_vTetra;
	protected boolean m_bLinear = false;

	/**
	 * These keep their initial values unless the SCALE, TOTAL_TIME or VIEW_MATRIX keywords appear.
	 */
	protected double m_scale = 1.0;
	protected double m_totalTime = -1.0;
	protected PdMatrix m_viewMat = null;

	// ///////////////////////////////////////////////////////////////////////////
	// METHODS FOR READING //
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Read in project from reader.
	 */
	public PgJvxSrc[] read(BufferedReader read) {
		// A null reader gives null, not an empty array.
		if (read == null) {
			PsDebug.warning("missing reader");
			return null;
		}
		PgJvxSrc pro = new PgJvxSrc();

		// On failure no partially filled geometry is returned.
		boolean success = parse(read, pro);
		if (!success) {
			PsDebug.warning("error during parsing of reader");
			return null;
		}
		((PgGeometry) pro).setType(m_meshType);
		// Copying stops at whichever runs out first, the parsed record count or the vector's
		// slots.
		if (m_numVertices > 0) {
			pro.setDimOfVertices(m_dimOfVertices);
			pro.setNumVertices(m_numVertices);
			PdVector[] vertices = pro.getVertices();
			int i = 0;
			Enumeration en = m_vVertex.elements();
			while (i < m_numVertices && en.hasMoreElements())
				vertices[i++].copy((PdVector) en.nextElement());

		}
		// Each edge becomes a two-index polygon.
		if (m_numEdges > 0) {
			pro.setDimOfPolygons(2);
			pro.setNumPolygons(m_numEdges);
			PiVector[] polygons = pro.getPolygons();
			int i = 0;
			Enumeration en = m_vEdge.elements();
			while (i < m_numEdges && en.hasMoreElements())
				polygons[i++].copy((PiVector) en.nextElement());
			// may be set coloring
			if (m_vEdgeColor != null) {
				// Makes sure the color array exists before it is filled slot by slot.
				pro.assurePolygonColors();
				Color[] eColors = pro.getPolygonColors();
				i = 0;
				en = m_vEdgeColor.elements();
				while (i < m_numEdges && en.hasMoreElements()) {
					Color color = (Color) en.nextElement();
					// Edges without a color record get the geometry's global polygon color, so the
					// array ends with no null entries.
					if (color != null)
						eColors[i++] = color;
					else
						eColors[i++] = pro.getGlobalPolygonColor();
				}
				pro.setPolygonColors(eColors);
				pro.showPolygonColors(true);
			}
		}
		if (m_numElements > 0) {
			// The value may be -1 when faces of mixed size were read; it is passed on as it is.
			pro.setDimOfElements(m_dimOfElements);
			pro.setNumElements(m_numElements);
			PiVector[] elements = pro.getElements();
			int i = 0;
			Enumeration en = m_vElement.elements();
			while (i < m_numElements && en.hasMoreElements())
				elements[i++].copy((PiVector) en.nextElement());
		}
		// Runs after the data is set, because the flags depend on the type chosen during parsing.
		geomInitType(pro);
		return new PgJvxSrc[] { (pro) };
	}

	// ///////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS //
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Fancy visualisation options.
	 */
	private static void geomInitType(PgJvxSrc pro) {
		// Types without a case, for example 34 from SURFACE_DIMENSION 3, keep the geometry's
		// default display flags.
		switch (((PgGeometry) pro).getType()) {
		case 30:
			pro.showVertices(true);
			break;
		case 32:
			pro.showVertices(false);
			pro.showPolygons(true);
			pro.showEdges(true);
			break;
		case 33:
			pro.showEdges(true);
			pro.showElements(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Parsing stream tokenizer.
	 * 
	 * @return true on success
	 */
	protected boolean parse(BufferedReader read, PgJvxSrc pro) {
		// tmpDouble holds one vertex's coordinates, and tmpInt holds one face's indices, up to 200
		// of them.
		int bufSize = 4;
		double[] tmpDouble = new double[bufSize];
		int tmpInt[] = new int[bufSize * 50];

		// The most recently created record; the fixed and nodisplay keywords tag this object.
		P_Vector curItem = null;
		int curItemIndex = 0;

		// New vectors on every call, so a second parse does not append to the results of the
		// first.
		m_vVertex = new Vector();
		m_vEdge = new Vector();
		m_vEdgeColor = null;
		m_vElement = new Vector();
		m_vTetra = new Vector();

		int maxVertexIndex = 0, maxEdgeIndex = 0, maxElementIndex = 0;
		m_dimOfVertices = 3;
		m_meshType = 33;
		m_meshRepresentation = MESH_EDGE;
		m_numVertices = 0;
		m_numEdges = 0;
		m_numElements = 0;
		m_numTetras = 0;
		curItem = null;
		// newItem is true at the start of each line, so only a number at a line start begins a
		// record. Setting end leaves the loop.
		boolean end = false, newItem = true;
		int itemMode = ITEM_MODE_NONE;

		StreamTokenizer st = new StreamTokenizer(read);
		st.eolIsSignificant(true); // read \n explicitly and not skip it

		// Letting underscores into words keeps keywords such as SPACE_DIMENSION as single tokens.
		st.wordChars('_', '_');
		// Colons are dropped like spaces, so a number followed by a colon still reads as a plain
		// number.
		st.whitespaceChars(':', ':');
		// for ignoring comments:
		st.commentChar('/');
		// Text from '/' or '#' to the end of the line is skipped, which also skips the "//" header
		// lines that write() produces.
		st.commentChar('#');

		try {
			do {
				// Keywords are matched ignoring case, and unrecognised words are ignored.
				switch (st.nextToken()) {

				case StreamTokenizer.TT_WORD:
					// Face records check this flag one by one, so SIMPLEX_REPRESENTATION must come
					// before the faces section to take effect.
					if ("SIMPLEX_REPRESENTATION".equalsIgnoreCase(st.sval)) {
						m_meshRepresentation = MESH_SIMPLEX;
					} else if ("SPACE_DIMENSION".equalsIgnoreCase(st.sval)) {
						// A non-number token after SPACE_DIMENSION is consumed and dropped.
						if (st.nextToken() == StreamTokenizer.TT_NUMBER)
							m_dimOfVertices = (int) st.nval;
						break;
					} else if ("SURFACE_DIMENSION".equalsIgnoreCase(st.sval)) {
						if (st.nextToken() == StreamTokenizer.TT_NUMBER) {
							// 1 gives type 32; 2 gives 33 with three-vertex elements; 3 gives 34
							// with four-vertex elements; any other number gives 30.
							switch ((int) st.nval) {
							case 1:
								m_meshType = 32;
								break;
							case 2:
								m_meshType = 33;
								m_dimOfElements = 3;
								break;
							case 3:
								m_meshType = 34;
								m_dimOfElements = 4;
								break;
							default:
								m_meshType = 30;
								break;
							}
						}
						break;
					} else if ("STRING".equalsIgnoreCase(st.sval)) {
						m_meshType = 32;
						break;
					} else if ("SOAPFILM".equalsIgnoreCase(st.sval)) {
						m_meshType = 33;
						// The element size is set only if SIMPLEX_REPRESENTATION was already read,
						// so keyword order matters here.
						if (m_meshRepresentation == MESH_SIMPLEX)
							m_dimOfElements = 3;
						break;
					} else if ("fixed".equalsIgnoreCase(st.sval) && (curItem != null)) {
						// Tag 3 is the same tag that writeVertices turns back into the word
						// "fixed".
						curItem.setTag(3);
						break;
					} else if ("vertices".equalsIgnoreCase(st.sval)) {
						itemMode = ITEM_MODE_VERTEX;
						break;
					} else if ("edges".equalsIgnoreCase(st.sval)) {
						itemMode = ITEM_MODE_EDGE;
						break;
					} else if ("faces".equalsIgnoreCase(st.sval)) {
						itemMode = ITEM_MODE_FACE;
						break;
					} else if ("bodies".equalsIgnoreCase(st.sval)) {
						itemMode = ITEM_MODE_BODY;
						break;
					} else if ("boundary".equalsIgnoreCase(st.sval)) {
						// boundary, tension and wrap each consume exactly one following token.
						st.nextToken();
						break;
					} else if ("read".equalsIgnoreCase(st.sval)) {
						// read in another file, cancel parsing
						end = true;
						break;
					} else if ("tension".equalsIgnoreCase(st.sval)) {
						st.nextToken();
						break;
					} else if ("wrap".equalsIgnoreCase(st.sval)) {
						st.nextToken();
						break;
					} else if ("bare".equalsIgnoreCase(st.sval)) {
						break;
					} else if ("nodisplay".equalsIgnoreCase(st.sval)) {
						curItem.setTag(15);
						break;
					} else if ("constraints".equalsIgnoreCase(st.sval)) {
						// Skips every number that follows. pushBack returns the first non-number,
						// often the end of line, to the main loop so newItem can be reset.
						while (st.nextToken() == StreamTokenizer.TT_NUMBER) {
							// skip constraint numbers
						}
						st.pushBack();
						break;
					} else if ("volume".equalsIgnoreCase(st.sval)) {
						// volume, area and length each read one number through
						// PuDouble.parseDouble and discard it.
						PuDouble.parseDouble(st);
						break;
					} else if ("area".equalsIgnoreCase(st.sval)) {
						PuDouble.parseDouble(st);
						break;
					} else if ("length".equalsIgnoreCase(st.sval)) {
						PuDouble.parseDouble(st);
						break;
					} else if ("CONSTRAINT".equalsIgnoreCase(st.sval)) {
						// Whole-line directives are skipped through PgLoader.parseEndOfLine.
						PgLoader.parseEndOfLine(st);
						break;
					} else if ("CONSTRAINT_TOLERANCE".equalsIgnoreCase(st.sval)) {
						PuDouble.parseDouble(st);
						break;
					} else if ("define".equalsIgnoreCase(st.sval)) {
						PgLoader.parseEndOfLine(st);
						break;
					} else if ("color".equalsIgnoreCase(st.sval)) {
						// Only a word token is used, looked up as a color name, and it is stored
						// only while in edge mode, at the current record's slot.
						if (st.nextToken() == StreamTokenizer.TT_WORD) {
							Color tmpColor = PdColor.getColorFromName(st.sval);
							switch (itemMode) {
							case ITEM_MODE_EDGE:
								if (m_vEdgeColor == null) {
									m_vEdgeColor = new Vector<Object>(curItemIndex + 1);
								}
								if (m_vEdgeColor.size() < curItemIndex + 1)
									m_vEdgeColor.setSize(Math.max(curItemIndex + 1, 2 * m_vEdgeColor.size()));
								m_vEdgeColor.setElementAt(tmpColor, curItemIndex);
								break;
							default:
								break;
							}
						}
						break;
					} else if ("FUNCTION".equalsIgnoreCase(st.sval)) {
						PgLoader.parseEndOfLine(st);
						break;
					} else if ("LINEAR".equalsIgnoreCase(st.sval)) {
						m_bLinear = true;
						break;
					} else if ("PARAMETER".equalsIgnoreCase(st.sval)) {
						PgLoader.parseEndOfLine(st);
						break;
					} else if ("QUANTITY".equalsIgnoreCase(st.sval)) {
						PgLoader.parseEndOfLine(st);
						break;
					} else if ("QUANTITIY".equalsIgnoreCase(st.sval)) {
						// A second spelling of the keyword, handled the same way.
						PgLoader.parseEndOfLine(st);
						break;
					} else if ("SCALE".equalsIgnoreCase(st.sval)) {
						m_scale = PuDouble.parseDouble(st);
						break;
					} else if ("SCALE_LIMIT".equalsIgnoreCase(st.sval)) {
						PuDouble.parseDouble(st);
						break;
					} else if ("TOTAL_TIME".equalsIgnoreCase(st.sval)) {
						m_totalTime = PuDouble.parseDouble(st);
						break;
					} else if ("VIEW_MATRIX".equalsIgnoreCase(st.sval)) {
						m_viewMat = new PdMatrix(4);
						// Sixteen numbers are read row by row into a 4x4 matrix.
						for (int row = 0; row < 4; row++) {
							for (int col = 0; col < 4; col++) {
								m_viewMat.setEntry(row, col, PuDouble.parseDouble(st));
							}
						}
						break;
					} else if ("ZOOM_VERTEX".equalsIgnoreCase(st.sval)) {
						PuDouble.parseDouble(st);
						break;
					}
					// Unrecognised words end up here with no effect.
					break;
				case StreamTokenizer.TT_NUMBER:
					// ignore numbers except at start of record
					if (!newItem)
						continue;
					// number was numbering the element in m_vertices
					// read in rest of line
					curItemIndex = (int) st.nval - 1;

					// The current section decides how the rest of the line is read.
					switch (itemMode) {
					case ITEM_MODE_VERTEX:
						// read in the coordinates of the vertex
						int ncoords = 0;
						// Reads exactly m_dimOfVertices numbers into the temporary buffer.
						for (int i = 0; i < m_dimOfVertices; i++) {
							tmpDouble[i] = PuDouble.parseDouble(st);
							ncoords++;
						}
						if (ncoords == m_dimOfVertices) {
							m_numVertices++;
							PdVector vertex =new PdVector( m_dimOfVertices);
							vertex.copy( tmpDouble,m_dimOfVertices);
							// Same sparse growth as for colors: record 5 lands in slot 4, and the
							// vector is padded with nulls if needed.
							if (m_vVertex.size() < curItemIndex + 1)
								m_vVertex.setSize(Math.max(curItemIndex + 1, 2 * m_vVertex.size()));
							maxVertexIndex = Math.max(maxVertexIndex, curItemIndex);
							m_vVertex.setElementAt(vertex, curItemIndex);
							curItem = vertex;
						}
						else {
							curItem = null;
							PsDebug.warning("vertex with wrong number of coords in line=" + st.lineno());
						}
						// Whatever remains on the line is handed to PgLoader.parseEndOfLine.
						PgLoader.parseEndOfLine( st);
						break;
					case ITEM_MODE_EDGE:
						// read in the two vertex indices of the edge
						int vert1 = -1, vert2 = -1;
						// The next two numbers are 1-based vertex numbers and are shifted to
						// 0-based. If either is missing, the record is dropped with a warning.
						if (st.nextToken() == StreamTokenizer.TT_NUMBER)
							vert1 = (int) st.nval - 1;
						if (st.nextToken() == StreamTokenizer.TT_NUMBER)
							vert2 = (int) st.nval - 1;
						if (vert1 == -1 || vert2 == -1) {
							PsDebug.warning("edge with void vertex index in line=" + st.lineno());
							break;
						}
						m_numEdges++;
						PiVector vects = new PiVector(vert1, vert2);
						m_vEdge.addElement(vects);
						if (m_vEdge.size() < curItemIndex + 1)
							m_vEdge.setSize(Math.max(curItemIndex + 1, 2 * m_vEdge.size()));
						maxEdgeIndex = Math.max(maxEdgeIndex, curItemIndex);
						m_vEdge.setElementAt(vects, curItemIndex);
						curItem = vects;
						// Clearing newItem stops later numbers on the same line from being taken
						// as new records.
						newItem = false;
						break;
					case ITEM_MODE_FACE:
						// read in the vertex or signed edge indices of the element
						int index = 0;
						// Collects numbers until the first non-number. In simplex representation
						// they become 0-based vertex indices; in edge representation they stay
						// signed 1-based edge numbers.
						while (st.nextToken() == StreamTokenizer.TT_NUMBER) {
							tmpInt[index] = (int) st.nval;
							if (m_meshRepresentation != MESH_EDGE)
								tmpInt[index]--;
							index++;
						}
						st.pushBack(); // read \n explicitly, so put it back
						// a face without indices ends parsing
						if (index == 0) {
							PsDebug.warning("element with missing vertex index in line=" + st.lineno());
							return true;
						}
						vects = new PiVector(index);
						// Each signed edge gives one face vertex: a positive number takes the
						// edge's first vertex, a negative one its second. For "-3", where edge 3
						// is stored as (4,7), the vertex taken is 7.
						if (m_meshRepresentation == MESH_EDGE) {
							// negative edge index means edge is traversed backwards
							for (int i = 0; i < index; i++) {
								PiVector edge = (PiVector) m_vEdge.elementAt(Math.abs(tmpInt[i]) - 1);
								if (tmpInt[i] > 0) {
									vects.m_data[i] = edge.m_data[0];
								} else {
									vects.m_data[i] = edge.m_data[1];
								}
							}
						} else {
							vects.copy(tmpInt, index);
						}
						if (m_vElement.size() < curItemIndex + 1)
							m_vElement.setSize(Math.max(curItemIndex + 1, 2 * m_vElement.size()));
						maxElementIndex = Math.max(maxElementIndex, curItemIndex);
						m_vElement.setElementAt(vects, curItemIndex);
						curItem = vects;
						// maintain dim of elements
						if (m_numElements == 0)
							m_dimOfElements = vects.getSize();
						else if (m_dimOfElements != vects.getSize())
							m_dimOfElements = -1;
						m_numElements++;
						newItem = false;
						break;

					// Body records are read past without storing anything.
					case ITEM_MODE_BODY:
						break;
					default:
						// A number at the start of a line before any section keyword only produces
						// a warning.
						PsDebug.warning("found number without being in mode, line=" + st.lineno());
					}
					break;
				case StreamTokenizer.TT_EOF:
					end = true;
					break;
				case StreamTokenizer.TT_EOL:
					// The end of a line lets the next leading number start a new record.
					newItem = true;
					break;
				default:
					// Other token kinds, such as quoted strings or single characters, are warned
					// about and skipped.
					PsDebug.warning("parsing broke abnormally in line=" + st.lineno()
							+ " reading st.sval=" + st.sval + ", st.ttype=" + st.ttype);
					break;
				}
				if (end)
					break;
			} while (true);
		} catch (Exception ex) {
			// Any exception is logged with its line number and turns into false, which read
			// reports as null.
			PsDebug.warning("Exception thrown in line=" + st.lineno() + ", Exception = "
					+ ex);
			return false;
		}
		// Also reached when the "read" keyword stops parsing early.
		return true;

	}

	// ///////////////////////////////////////////////////////////////////////////
	// METHODS FOR WRITING //
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Save geometry to file.
	 */
	public boolean write(java.io.Writer write, PgJvxSrc[] pro) throws IOException {
		// Only the first geometry of the array is written.
		if (pro == null || pro.length == 0 || pro[0] == null) {
			PsDebug.warning("missing geometry");
			return false;
		}
		PgJvxSrc geom = pro[0];

		// write message

		write.write("// Produced with JavaView v." + PsConfig.getVersion() + "\n");
		// Every header line starts with "//", which parse treats as a comment when the file is
		// read back.
		write.write("// JavaView is " + PsConfig.getCopyright() + ", "
				+ PsConfig.getHomepage() + "\n");
		write.write("// by " + PsConfig.getAuthors() + "\n");
		write.write("//     File Format = Surface Evolver FE" + "\n");
		write.write("//     Date        = " + (new Date()).toString() + "\n");
		write.write("//     Scene Title = " + ((PgGeometry) geom).getTitle() + "\n");
		write.write("//" + "\n");
		write.write("//     Geometry    = " + ((PsObject) geom).getName() + "\n");
		int ver_count = geom.getNumVertices();
		write.write("//     Number of Vertices = " + ver_count + "\n");
		int elem_count = geom.getNumElements();
		if (elem_count > 0)
			write.write("//     Number of Elements = " + elem_count + "\n");
		if (geom.getVertexNormals() != null)
			write.write("//     Additional: Vertex Normals" + "\n");
		write.write("//" + "\n");
		write.write("// End of Header" + "\n");

		// write the dimension
		int dim = ((PgGeometry) geom).getDimOfSimplex();
		// Simplex dimension 0 or 1 writes STRING, 2 writes SOAPFILM, and anything above 2 writes
		// SURFACE_DIMENSION; a negative value writes no dimension keyword.
		if (dim == 0 || dim == 1)
			write.write("STRING\n");
		else if (dim == 2)
			write.write("SOAPFILM\n");
		else if (dim > 2) {
			write.write("SURFACE_DIMENSION " + dim + "\n");
		}
		write.write("SPACE_DIMENSION " + ((PgGeometry) geom).getDimOfVertices() + "\n");
		// Output always uses simplex representation, so faces are written as vertex numbers rather
		// than edges.
		write.write("SIMPLEX_REPRESENTATION" + "\n");

		PdVector[] vertices = geom.getVertices();
		PiVector[] elements = geom.getElements();
		PiVector[] neighs = geom.getNeighbours();
		// find boundary, tag vertices on boundary
		if (neighs != null)
			for (int i = 0; i < elem_count; i++) {
				int size = elements[i].getSize();
				for (int j = 0; j < size; j++) {
					if (neighs[i].m_data[j] < 0) {
						((P_Vector) vertices[elements[i].m_data[(j + 1) % size]]).setTag(3);
						((P_Vector) vertices[elements[i].m_data[(j + 2) % size]]).setTag(3);
					}
				}
			}

		// Writing stops at the first helper that fails, after the header has already been written.
		if (!writeVertices(write, ver_count, vertices))
			return false;
		// Faces are optional; a geometry with only vertices writes just the vertices section.
		if (elem_count > 0 && !writeElements(write, elem_count, elements))
			return false;

		return true;

	}

	// ///////////////////////////////////////////////////////////////////////////
	// HELPER METHODS FOR WRITING //
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * Write vertices in storeFormat.
	 *
	 * @param write
	 *            output stream
	 * @param count
	 *            number of vertices to write.
	 * @param vertices
	 *            array of vertices.
	 * @return true on success
	 */
	protected static boolean writeVertices(Writer write, int count, PdVector[] vertices)
			throws IOException {
		// Invalid input returns false before anything is written.
		if (count <= 0 || vertices == null || count > vertices.length)
			return false;
		write.write("vertices" + "\n");
		for (int i = 0; i < count; i++) {
			if (vertices[i] == null || vertices[i].m_data.length == 0) {
				PsDebug.warning("missing vertex, ind = " + i);
				return false;
			}
			// Numbers are 1-based, which matches how parse subtracts one from each record number.
			write.write(String.valueOf(i + 1) + " "
					+ PuString.toString(vertices[i].m_data));
			// Tag 3 comes from the boundary pass in write() or from a parsed "fixed" keyword.
			boolean fixed = ((P_Vector) vertices[i]).hasTag(3);
			if (fixed)
				write.write("  fixed");
			write.write("\n");
		}
		return true;
	}

	/**
	 * Write elements in storeFormat.
	 *
	 * @param write
	 *            output stream
	 * @param count
	 *            number of elements to write.
	 * @param elements
	 *            array of elements.
	 * @return true on success
	 */
	protected static boolean writeElements(Writer write, int count, PiVector[] elements)
			throws IOException {
		// Invalid input returns false before the "faces" line is written.
		if (count <= 0 || elements == null || count > elements.length)
			return false;
		write.write("faces" + "\n");
		boolean errorWritten = false;
		for (int i = 0; i < count; i++) {
			if (elements[i] == null || elements[i].m_data.length == 0) {
				PsDebug.warning("missing element, ind = " + i);
				return false;
			}
			// A face that does not have three entries is warned about only once, yet every face is
			// still written.
			if (!errorWritten && elements[i].m_data.length != 3) {
				PsDebug.warning("element[" + i + "] is not a simplex"
						+ " as required in SIMPLEX_REPRESENTATION");
				errorWritten = true;
			}
			write.write(String.valueOf(i + 1));
			for (int j = 0; j < elements[i].m_data.length; j++)
				write.write(" " + (elements[i].m_data[j] + 1));
			write.write("\n");
		}
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////
	// END OF CLASS //
	// ///////////////////////////////////////////////////////////////////////////

}
