/*
 * Reads and writes STL triangle meshes. The text reader tokenizes the input in parse, which
 * gathers vertices, per-facet vertex index lists, facet normals and the solid name into instance
 * fields. read(BufferedReader) then copies that state into a single PgJvxSrc.
 * read(DataInputStream) decodes the binary form directly: an 80-byte header, a little-endian facet
 * count and 50-byte facet records. write emits the text form for the first geometry in an array
 * with type code 33 and 3D vertices; because parse state lives in fields, one loader instance
 * handles one read at a time.
 */
package jvx.loader;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.Vector;

import jv.loader.PgAbstractLoader;
import jv.number.PuDouble;
import jv.number.PuString;
import jv.object.PsDebug;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public final class PgStlLoader extends PgAbstractLoader {

    /** Number of read vertices. */
    protected int m_numVertices = 0;
    /** Number of read elements. */
    protected int m_numElements = 0;
    /** Number of read element normals. */
    protected int m_numElementNormals = 0;
    /** Parsed vertices. */
    protected Vector m_vVertex;
    /** Dimension of elements. */
    protected int m_dimOfElements = -1;
    /** Parsed elements. */
    protected Vector m_vElement;
    /**
     * Unit-length facet normals, one per "normal" keyword inside a facet; read attaches them only
     * when their count equals the facet count.
     */
    protected Vector m_vElementNormal;
    /**
     * Text following "solid" on its line; it stays unset if no solid line appears, and read skips
     * naming when it is empty.
     */
    protected String m_name;

/**
 * Parse given input file.
 */
protected boolean parse(BufferedReader br) {
	// Vertex indices of the facet being read. The array starts with 200 slots and doubles when
	// full, and only the first numElVert entries are valid.
	int[] pivec = new int[200];
	m_vVertex	 = new Vector();
	m_vElement	 = new Vector();
	m_vElementNormal = new Vector();

	StreamTokenizer st = new StreamTokenizer(br);
	st.eolIsSignificant(true);	// Facilitate parsing. Make sure we get newline returned.	
	st.ordinaryChars('/', '/');
	st.ordinaryChars('_', '_');
	st.ordinaryChar('-');		// Needed for negative numbers.
	st.ordinaryChar('+');		// Needed for positive numbers with explicit plus sign.
	st.ordinaryChar('.');		// Needed for positive numbers starting with dot.
	st.ordinaryChars('0', '0');	// Not in numbers so we can parse them as words too.
	st.ordinaryChars('1', '9');	// Not in numbers so we can parse them as words too.
	st.wordChars('^', '^');
	st.wordChars('&', '&');
	st.wordChars('$', '$');
	st.wordChars('(', '(');
	st.wordChars(')', ')');
	st.wordChars('~', '~');
	st.wordChars('@', '@');
	st.wordChars('-', '-');
	st.wordChars('+', '+');
	st.wordChars('*', '*');
	// Digits, sign and dot were made ordinary above, which drops StreamTokenizer's number parsing.
	// Making them word characters here means a coordinate such as -1.5e3 arrives as one TT_WORD
	// string.
	st.wordChars('0', '0');
	st.wordChars('1', '9');
	st.wordChars('.', '.');
	st.wordChars(',', ',');
	st.wordChars(';', ';');
	st.wordChars('_', '_');
	st.wordChars(':', ':');
	st.wordChars('_', '_');
	// Everything from '#' to the end of the line is skipped.
	st.commentChar('#');

	// elementFrame is true between facet and endfacet. outerLoop is true between outer/loop and
	// endloop, and vertex keywords are accepted only while it is set.
	boolean elementFrame = false;
	boolean outerLoop = false;
	int numElVert = 0;
	m_numVertices = 0;
	m_numElementNormals = 0;
	m_numElements = 0;
	try {
		int data;
		while (true) {
			data = st.nextToken();
			switch (data) {
				case StreamTokenizer.TT_EOF:
					return true;
				case StreamTokenizer.TT_WORD:
					// Each vertex keyword creates a new vertex even when its coordinates repeat
					// earlier ones. The three following tokens are taken as coordinates, and the
					// new index is recorded for the current facet.
					if (outerLoop && "vertex".equals(st.sval)) {
						PdVector v = new PdVector(3);
						int p = 0;
						do {
							st.nextToken();
							v.m_data[p] = PuDouble.parseDouble(st.sval);
						} while (++p<3);
						m_vVertex.addElement(v);
						if (numElVert == pivec.length) {
							int[] larger = new int[2*pivec.length];
							System.arraycopy(pivec, 0, larger, 0, numElVert);
							pivec = larger;
						}
						pivec[numElVert++] = m_numVertices++;
						continue;
					}
					// *** element normal
					if (elementFrame && "normal".equals(st.sval)) {
						PdVector v = new PdVector(3);
						int p = 0;
						do {
							st.nextToken();
							v.m_data[p] = PuDouble.parseDouble(st.sval);
						} while (++p<3);
						// Normalized here, so a file normal of (0,0,2) is stored as (0,0,1).
						v.normalize();
						m_vElementNormal.addElement(v);
						m_numElementNormals++;
						continue;
					}
					if (!elementFrame && "facet".equals(st.sval)) {
						elementFrame = true;
						continue;
					}
					// For a facet with vertices 0, 1 and 2, the collected indices become the
					// PiVector [0,1,2], and numElVert is reset so the next facet starts empty. A
					// facet with no vertices ends the parse through the catch block.
					if (elementFrame && "endfacet".equals(st.sval)) {
						elementFrame = false;
						if (numElVert > 0) {
							m_numElements++;
							PiVector elVec = new PiVector(numElVert);
							elVec.copy(pivec, numElVert);
							numElVert = 0;
							m_vElement.addElement(elVec);
							continue;
						} else
							throw new IOException("face with no vertex");
					}
					if (elementFrame && "outer".equals(st.sval)) {
						outerLoop = true;
						continue;
					}
					// "outer loop" arrives as two words, and each one sets outerLoop.
					if (elementFrame && "loop".equals(st.sval)) {
						outerLoop = true;
						continue;
					}
					if (elementFrame && "endloop".equals(st.sval)) {
						outerLoop = false;
						continue;
					}

					// For the line "solid my part", the first token "my" is read while space is
					// whitespace. Space then becomes a word character, so the next token is "
					// part" and the name becomes "my part". Space is restored to whitespace at the
					// end of the line, so later coordinates split again.
					if ("solid".equals(st.sval)) {
						//prepare for name read
						m_name = "";

						//loop on name read
						if (st.nextToken() != StreamTokenizer.TT_EOL) {
							st.ordinaryChar(' ');
							st.wordChars(' ', ' ');

							while (true) {
								if (st.sval != null)
									m_name += st.sval;
								else
									if (st.ttype == '\\') m_name += "\\";
							
								//try to read more
								int nextT = st.nextToken();
								
								//if it's the end of line, then break
								if (nextT == StreamTokenizer.TT_EOL || nextT == StreamTokenizer.TT_EOF) {
									st.whitespaceChars(' ', ' ');
									break;
								}
							}
						}
						
						continue;
					}
					// Anything after endsolid on its line, such as the name, is discarded.
					if ("endsolid".equals(st.sval)) {
					
						//move to the EOL character
						int nextT = st.nextToken();
						
						//skip rest of line
						while (!(nextT == StreamTokenizer.TT_EOL || nextT == StreamTokenizer.TT_EOF)) {
							nextT = st.nextToken();
						}
						
						continue;
					}

					//support for trailing 'end solid'
					if ("end".equals(st.sval)) {
						
						PsDebug.warning("Found stl file with trailing 'end solid', still continue parsing.");
					
						//move to the EOL character
						int nextT = st.nextToken();
						
						//skip rest of line
						while (!(nextT == StreamTokenizer.TT_EOL || nextT == StreamTokenizer.TT_EOF)) {
							nextT = st.nextToken();
						}
						
						continue;
					}

					// Any other word, such as a misspelled keyword, aborts the parse; the catch
					// logs the line number and parse returns false.
					throw new IOException("Unknown token = " +  st.sval);

				case StreamTokenizer.TT_EOL:
					continue;
				// Characters that are neither word nor whitespace characters, such as a quote or
				// '!', arrive here.
				default:
					throw new IOException("unknown token type = " + st.ttype);
			}
		}

	} catch (IOException ioe) {
		PsDebug.warning("Exception thrown = " + ioe.toString()
							+ "\n\tparsing broke abnormally"
							+ " in line=" + st.lineno()
							+ ",\n\treading st.sval=" + st.sval
							+ ",\n\tst.ttype=" + st.ttype);
	}
	// Reached only through the catch; a successful parse returns true at end of input.
	return false;
}
/**
 * Constructor of simple stl loader.
 */
public PgStlLoader() {
	m_bIsEnabledOptimization = true;
}
//	*************************************
//  	Read
//	*************************************
/**
 * Read object parsed with associated buffered reader.
 * @param br buffered reader providing input stream (character stream).
 */
public PgJvxSrc[] read(BufferedReader br) {
	if (br == null) {
		PsDebug.warning("missing reader");
		return null;
	}
	// A failed parse yields null rather than a partial geometry.
	boolean success = parse(br);
	if (!success) {
		PsDebug.warning("error during parsing of reader");
		return null;
	}
	PgJvxSrc geom = new PgJvxSrc();
	geom.setEnabledInstanceSharing(true);

	if (!PuString.isEmpty(m_name))
		geom.setName(m_name);

	geom.setType(33);

	// *** vertices
	int nv = m_numVertices;
	if (nv > 0) {
		// The vertex dimension is taken from the first vertex, and parse creates every vertex with
		// size 3.
		geom.setDimOfVertices(((PdVector) m_vVertex.elementAt(0)).getSize());
		geom.setNumVertices(nv);
		PdVector[] vert = new PdVector[nv];
		m_vVertex.copyInto(vert);
		geom.setVertices(vert);
		// Dropping the lists after copying them into arrays releases the parse state.
		m_vVertex = null;
	}

	// *** triangles
	int nt = m_numElements;
	if (nt > 0) {
		geom.setDimOfElements(m_dimOfElements);
		geom.setNumElements(nt);
		PiVector[] elem = new PiVector[nt];
		m_vElement.copyInto(elem);
		geom.setElements(elem);
		m_vElement = null;
	}

	// *** element normals
	if (nt > 0 && m_numElementNormals == nt) {
		PdVector[] enor = new PdVector[nt];
		m_vElementNormal.copyInto(enor);
		geom.setElementNormals(enor);
		m_vElementNormal = null;
	}
	geom.showEdges(true);
	geom.showElements(true);
	geom.setEnabledInstanceSharing(false);
	return new PgJvxSrc[]{geom};
}

public PgJvxSrc[] read(DataInputStream dis) {

	PgJvxSrc[] tris = null;
	try {
		byte[] bhead = new byte[80];
		
		dis.readFully(bhead);

		tris = new PgJvxSrc[1];
		tris[0]	= new PgJvxSrc();
		PgJvxSrc geom = tris[0];
		geom.setType(33);

		int i;
		// The six & terms give 1 only when the header starts with "COLOR=".
		boolean solidColorCommand =
		(1
			& (bhead[0] == 'C' ? 1 : 0)
			& (bhead[1] == 'O' ? 1 : 0)
			& (bhead[2] == 'L' ? 1 : 0)
			& (bhead[3] == 'O' ? 1 : 0)
			& (bhead[4] == 'R' ? 1 : 0)
			& (bhead[5] == '=' ? 1 : 0))
			!= 0;

		if (solidColorCommand) {

			// Adding 256 and taking the remainder maps signed bytes to 0..255, so a byte of -1
			// becomes 255.
			Color color =
				new Color(
					(bhead[6] + 256) % 256,
					(bhead[7] + 256) % 256,
					(bhead[8] + 256) % 256);
			
			geom.setGlobalElementColor(color);
		}

		int i0, i1, i2, i3;

		// number of facets, stored little endian
		int[] count = new int[4];
		i = 0;
		do {
			// count fills in reverse order. Bytes read as 02 01 00 00 give count {0,0,1,2} and
			// facn 0x0102 = 258.
			count[3 - i] = dis.read();
		} while (++i < 4);

		i0 = count[0];
		i1 = count[1];
		i2 = count[2];
		i3 = count[3];

		int facn = (i0 << 24) + (i1 << 16) + (i2 << 8) + i3;
		// The upper bound keeps facn*3, the vertex count, within int range.
		if (facn < 0 || facn > Integer.MAX_VALUE / 3)
			throw new IOException("invalid number of facets = " + facn);

		// read all facet records before allocating the geometry
		Vector facets = new Vector();
		// All records are read first, so a stream shorter than facn records fails with an
		// exception before the geometry is sized.
		while (facets.size() < facn) {
			byte[] record = new byte[50];
			dis.readFully(record);
			facets.addElement(record);
		}

		int f = 0;
		int		cnt = 0;
		geom.setNumVertices(facn * 3);
		geom.setNumElements(facn);
		geom.assureElementNormals();
		PdVector []vert = geom.getVertices();
		PiVector []elem = geom.getElements();
		PdVector []nor = geom.getElementNormals();
		while (f < facn) {
			byte[] buffer = (byte[]) facets.elementAt(f);
			i = 0;
			do {
				// Binary normals are stored exactly as read, without normalizing.
				nor[f].m_data[i] = arr2float(buffer,i*4);
			} while (++i < 3);
			
			elem[f] = new PiVector(3);

			int j = 0;
			do {
				i = 0;
				do {
					// Each 50-byte record holds the normal at bytes 0-11 and three vertices at 12,
					// 24 and 36, each made of three 4-byte floats. For j=2, i=2 the offset is
					// 36+8=44. The last two bytes of each record are not read.
					vert[cnt].m_data[i] = arr2float(buffer,(j + 1) * 12 + i * 4);
				} while (++i < 3);
				// Vertices are not shared between facets: facet f uses indices 3f, 3f+1 and 3f+2.
				elem[f].m_data[j] = cnt;
				cnt++;
			} while (++j < 3);
			f++;
		}
		
		if(facn > 0)
			geom.setDimOfVertices(geom.getVertex(0).getSize());
		else
			geom.setDimOfVertices(3);
		
		geom.setVisible(true);
		geom.setElementNormals(nor);

	}catch (Exception e){
		e.printStackTrace();
		PsDebug.warning("Error while reading file.");
		return null;
	}
		
	return tris;
}
/**
 * Assembles the four bytes at start as little-endian IEEE-754 bits, so bytes 00 00 80 3F give
 * 0x3F800000, which is 1.0f.
 */
private static float arr2float(byte [] arr, int start) {
    int i = 0;
    int len = 4;
    int cnt = 0;
    byte[] tmp = new byte[len];
    for (i = start; i < (start + len); i++) {
        tmp[cnt] = arr[i];
        cnt++;
    }
    int accum = 0;
    i = 0;
    for ( int shiftBy = 0; shiftBy < 32; shiftBy += 8 ) {
        accum |= (tmp[i] & 0xff) << shiftBy;
        i++;
    }
    Float fl = Float.intBitsToFloat(accum);
    return fl.floatValue();
}	
public boolean write(Writer writer, PgJvxSrc geom[]) throws IOException {

	if (geom == null || geom.length==0 || geom[0]==null) {
		PsDebug.warning("missing geometry");
		return false;
	}
	
	boolean gotOne = false;
	
	PgJvxSrc curGeom = null;
	
	for (int i=0;i<geom.length;i++) {
		curGeom = geom[i];
		
		// Only the first geometry with type 33 and three-dimensional vertices is written; any
		// others are ignored.
		if ((curGeom.getType() == 33 &&	curGeom.getDimOfVertices() == 3)) {
			gotOne = true;
			break;
		}
	}
	
	if (!gotOne) {
		PsDebug.warning("geometry array did not contain a 3D element set, STL export failed.");
		return false;
	}
	
	writer.write("solid " + curGeom.getName() + "\n");
	
	PdVector[] var	= curGeom.getVertices();
	PiVector[] fia	= curGeom.getElements();
	PdVector[] nor	= curGeom.getElementNormals();
	
	String s1 = "\t";
	String s2 = s1 + s1;
	String s3 = s2 + s1;
	
	for (int i=0,n=curGeom.getNumElements();i<n;i++) {
		writer.write(s1+"facet");
	
		// The normal is written only when present for this facet; otherwise the facet line carries
		// none.
		if (nor!=null && nor[i]!=null) {
			String s = PuString.toString(nor[i].m_data, true, false);
			writer.write(" normal "+s);
		}
		writer.write("\n");
		writer.write(s2+"outer loop\n");
		
		// Every index of the element is written, so the output has one vertex line per element
		// entry.
		for (int j=0,m=fia[i].getSize();j<m;j++) {
			String s = PuString.toString(var[fia[i].m_data[j]].m_data, true, false);
			writer.write(s3 + "vertex " + s + "\n");
		}
		
		writer.write(s2+"endloop\n");
		writer.write(s1+"endfacet\n");
	}
	
	writer.write("endsolid " + curGeom.getName());
	return true;
}

/**
 * Writes the bits of f as four little-endian bytes at start, the reverse of arr2float. Nothing is
 * written unless arr has at least start+4 bytes.
 */
private static void float2arr(float f, byte []arr, int start) {
    int len = 4;
    int i=0;
    if (arr.length <= (start+(len-1))) return ;
    int accum = Float.floatToIntBits(f);
    for ( int shiftBy = 0; shiftBy < 4; shiftBy++ ) {
        // For negative bit patterns the remainder is negative, but byteValue keeps the same low
        // eight bits, and the arithmetic shift leaves the lower bytes intact.
        arr[start+i] = (new Integer((int)(accum % 256))).byteValue();
        accum = accum >> 8;
        i++;
    }
}
}
