/*
 * Reads VRML 1.0 and 2.0 text into JavaView geometries and writes geometries back as VRML 2.0.
 * parse checks the header, makes the tokenizer return numbers as words, and lets parseSFNode
 * dispatch each node by keyword to a node parser. Geometry parsers register each PgJvxSrc in
 * m_geometries; light, camera and info parsers fill m_displayOption. Per-parse state, such as DEF
 * names and the 1.0 material, points and colors left by earlier sibling nodes, lives in fields, so
 * parse is synchronized and drops the tables at the end. write emits Shape nodes via drawShape,
 * inside a Transform when a model matrix is set.
 */
package jvx.loader;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jv.geom.PgElementSet;
import jv.loader.PgAbstractLoader;
import jv.loader.PvDisplayOption;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PgJvxSrc;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuReflect;

import jvx.geom.PwPlatonic;

/** 
 * Loader and reader for Vrml (WRL) files.
 */
public final class PgWrlLoader extends PgAbstractLoader {

	/** 
	 * List of possible values for normal binding.
	 * According to the following table in the VRML specification:
	 * <pre>
	 * Value            Description
	 * ---------------------------------------------------------------------------
	 * DEFAULT          Default binding for this shape. Equivalent to PER VERTEX.
	 * OVERALL          There is one normal for the entire object.
	 * PER_PART         There is one normal for each primitive.
	 * PER_PART_INDEXED Each primitive has a normal with an index into an array.
	 * PER_FACE         Each face has a normal.
	 * PER_FACE_INDEXED Each face has a normal with an index into an array.
	 * PER_VERTEX       Each vertex has its own normal.
	 * PER_VERTEX_INDEXED
	 *                  Each vertex has a normal with an index into an array.
	 * ---------------------------------------------------------------------------
	 * </pre>
	 */
	private static final int DEFAULT = 0;
	/**
	 * Only m_normalBinding stores these codes. parseIndexedFaceSet treats PER_VERTEX and
	 * PER_VERTEX_INDEXED as per-vertex normals and every other code, DEFAULT included, as per-face
	 * normals.
	 */
	private static final int OVERALL = 1;
	private static final int PER_VERTEX = 2;
	private static final int PER_VERTEX_INDEXED = 3;
	private static final int PER_FACE = 4;
	private static final int PER_FACE_INDEXED = 5;
	private static final int PER_PART = 6;
	private static final int PER_PART_INDEXED = 7;

	/**
	 * Values of the VRML 1.0 ShapeHints node.
	 */
	private static final int UNKNOWN_ORDERING = 20;
	/**
	 * parseShapeHints only records these codes in its returned table; none of them changes the
	 * geometry built afterwards.
	 */
	private static final int CLOCKWISE = 21;
	private static final int COUNTERCLOCKWISE = 22;
	private static final int UNKNOWN_SHAPE_TYPE = 23;
	private static final int SOLID = 24;
	private static final int CONVEX = 26;

	/**
	 * True while parsing input in VRML 1.0 format.
	 */
	private boolean m_bVRML_1_MODE  = false;

	/**
	 * Symbolic name of current node.
	 */
	protected String m_currentName;

	/**
	 * Current RGB triple for the color of a node.
	 */
	private Color	m_colorDiffuse;
	/**
	 * Set by parseMaterial. In 1.0 mode assignVRML1Globals and the geometry parsers read them. The
	 * emissive color serves as a global color only when no diffuse color is set, and
	 * parseSeparator resets diffuse to white and emissive and specular to null.
	 */
	private Color	m_colorEmissive;
	private Color	m_colorSpecular;

    /**
	 * Current Double value of material shininess.
	 */
	private Double	m_shininess;

	/**
	 * Current Double value (which lies between 0 and 1) of material
	 * transparency.
	 */
	private Double	m_transparency;

	/**
	 * Current array of vertices.
	 */
	private PdVector[]	m_vertex;

	/**
	 * Current array of colors for the current node (VRML 1.0 format).
	 */
	private Color[]	m_color;

	/**
	 * Current normal binding (VRML 1.0 format).
	 */
	private int m_normalBinding = PER_VERTEX_INDEXED;

	/**
	 * Current crease angle given by a ShapeHints node (VRML 1.0 format).
	 */
	private double m_creaseAngle = 0.0;

	/**
	 * Nodes named with DEF, looked up by USE.
	 */
	private Hashtable m_namedItems;

	/**
	 * Parsed geometries, each keyed by itself since they may have no name.
	 */
	private Hashtable m_geometries;

	// ----------------------------------------------------------------------
	// Functions for parsing and reading from BufferedReader
	// ----------------------------------------------------------------------

	/**
	 * Main method for parsing and reading from BufferedReader.
	 */
	public PgJvxSrc[] read(BufferedReader reader){
		// A null reader is rejected before any parse state is touched. Otherwise the result is
		// exactly what parse returns.
		if(reader == null){
			PsDebug.warning("missing buffered reader");
			return null;
		}
		PgJvxSrc[] geomList = parse(reader);
		// parse also returns null for a well-formed stream that produced no geometry, so a file
		// holding only lights or cameras also reaches this warning.
		if(geomList == null){
			PsDebug.warning("error when parsing reader");
			return null;
		}
		return geomList;
	}

	/**
	 * The main parser of this reader. It expects to have a VRML stream
	 * reader not InputStream.
	 */
	protected synchronized PgJvxSrc[] parse(BufferedReader br){

		String line;

		// Read the first line of the stream and test, if it an VRML stream.
		try {
			// Only the first line is checked, and only its prefix. A V1.0 header switches on 1.0
			// mode. Any other #VRML header is parsed with the 2.0 node set alone.
			line = br.readLine();
			if (line == null || ! line.startsWith("#VRML")) {
				PsDebug.warning("not a a VRML stream");
				return null;
			}
			if (line.startsWith("#VRML V1.0")) {
				PsDebug.warning("Parsing of VRML 1.0 format not fully supported.");
				m_bVRML_1_MODE = true;
			}
		} catch (IOException e) {
			PsDebug.warning("Failed to parse header of VRML reader");
			return null;
		}

		// By default the tokenizer parses numbers itself. The ordinaryChar calls for digits, '-',
		// '+' and '.' clear that numeric handling, and the wordChars calls below add those
		// characters back as word characters. A number such as -1.5e3 therefore arrives as one
		// TT_WORD token, which the parse helpers convert with PuDouble or Integer.
		StreamTokenizer tokenizer = new StreamTokenizer(br);
		tokenizer.eolIsSignificant(false);
		tokenizer.commentChar('#');
		tokenizer.ordinaryChar('\"');
		tokenizer.ordinaryChar('-');
		tokenizer.ordinaryChar('+');
		tokenizer.ordinaryChar('.');
		tokenizer.ordinaryChars('0', '0');
		tokenizer.ordinaryChars('1', '9');
		tokenizer.wordChars('^', '^');
		tokenizer.wordChars('&', '&');
		tokenizer.wordChars('$', '$');
		tokenizer.wordChars('(', '(');
		tokenizer.wordChars(')', ')');
		tokenizer.wordChars('~', '~');
		tokenizer.wordChars('@', '@');
		tokenizer.wordChars('-', '-');
		tokenizer.wordChars('+', '+');
		tokenizer.wordChars('*', '*');
		tokenizer.wordChars('0', '0');
		tokenizer.wordChars('1', '9');
		tokenizer.wordChars('.', '.');
		tokenizer.wordChars(',', ',');
		tokenizer.wordChars(';', ';');
		tokenizer.wordChars('_', '_');
		tokenizer.wordChars(':', ':');
		// Comma was first made a word character and is overridden here as whitespace, so the
		// separators in lists like 0 0 0, 1 0 0 vanish. Brackets and braces stay ordinary
		// one-character tokens, and node parsers use them as list and node terminators.
		tokenizer.whitespaceChars(',', ',');
		tokenizer.whitespaceChars('=', '=');

		// These tables are fresh for each call. parseSFNode fills m_namedItems on DEF and reads it
		// on USE, and every geometry parser adds its result to m_geometries.
		m_namedItems   = new Hashtable();
        m_geometries   = new Hashtable();

		// Initialize global variables if VRML 1.0 input.
		if (m_bVRML_1_MODE) {
			// This is the VRML 1.0 default material. Until a Material node sets another diffuse
			// color, assignVRML1Globals gives each geometry a white global color.
			m_colorDiffuse	= Color.white;
		}

		// The table of top-level nodes returned here is ignored. The result is carried only by
		// m_geometries, plus whatever the node parsers put into m_displayOption.
		parseVrml(tokenizer, null);

		PgJvxSrc[] geomList = null;
		// Hashtable enumeration order is unspecified, so the array need not follow the order of
		// nodes in the file. With no geometry, geomList stays null.
		if (m_geometries.size() > 0){
			geomList = new PgJvxSrc[m_geometries.size()];
			int i=0;
			for( Enumeration e = m_geometries.elements(); e.hasMoreElements(); ){
				PgJvxSrc src = (PgJvxSrc)e.nextElement();
				geomList[i++] = src;
			}
		}
		
		// Releasing both tables means the next call starts with no DEF names and no geometries
		// left over from this stream.
		m_namedItems  = null; 
		m_geometries  = null;
		
		// Cleanup global variables if VRML 1.0 input.
		if (m_bVRML_1_MODE) {
			// Only these four 1.0 fields are cleared here. Specular color, shininess,
			// transparency, normal binding and crease angle keep their last values unless a
			// Separator reset them.
			m_bVRML_1_MODE = false;
			m_vertex	= null;
			m_color		= null;
			m_colorDiffuse	= null;
			m_colorEmissive	= null;
		}

		return geomList;

	}

	/**
	 * Parses a set of VRML nodes. Return a hash table of such
	 * nodes, keyed by their VRML type.
	 * @param tok StreamTokenizer
	 * @param nodeTable  not used
	 */
	private Hashtable parseVrml(StreamTokenizer tok,Hashtable nodeTable){
		Hashtable nextNode;
		// Each top-level node is stored under its VRML type name, so a later node of the same type
		// replaces an earlier one in this table. Geometries are not lost this way, because they
		// live in m_geometries.
		Hashtable rootNode = new Hashtable();
		try{
			for ( boolean l=true; l; ){
				switch( tok.nextToken() ){

					case StreamTokenizer.TT_WORD:
						// The word is pushed back because parseSFNode reads the node keyword
						// itself, including a leading DEF, USE, PROTO or ROUTE.
						tok.pushBack();
						nextNode = parseSFNode(tok);
						if (nextNode != null) {
							String type = (String)nextNode.get("vrmlType");
							if (type != null)
								rootNode.put(type, nextNode);
							else
								PsDebug.warning("missing vrml type.");
						}
						continue;

					case StreamTokenizer.TT_EOF:
						l = false;
						break;

					// Any top-level token that is not a word, such as a stray brace, aborts the
					// loop. The catch below returns null, but geometries already in m_geometries
					// still reach the result of parse.
					default:
						 throw new IOException(tok.toString());
				}
			}
		}catch (IOException e) {
			PsDebug.warning(e, "Parsing broke abnormally\n\tIOException thrown e = "+e);
			return null;
		}
		return rootNode;
	}

	/**
	 * VRML generic string parsing into String[] structure.
	 * If multiple strings are allowed they are given in square brackets.
	 * @exception java.io.IOException
	 */
	private static String[] parseMFString(StreamTokenizer tok)
		throws IOException{

		int ttype;
		Vector tmpVec;
		boolean multiple		= false;

		// Making '"' a quote character lets the tokenizer return a whole quoted text as one token,
		// with ttype '"' and the text in sval. It is made ordinary again before a normal return.
		tok.quoteChar('\"');
		ttype = tok.nextToken();
		// A leading '[' marks a list. Without one, a single quoted string is expected, though the
		// loop below still takes any quoted strings that directly follow it.
		if (ttype != '[') {
			tok.pushBack();
		} else {
			multiple = true;
		}

		tmpVec = new Vector();

		// Collect all strings
		tok.nextToken();
		// Empty strings are dropped, so [ "" ] yields an empty array rather than one empty entry.
		if (tok.ttype == '\"') {
			if (tok.sval != null && !"".equals(tok.sval))
				tmpVec.addElement(tok.sval);
		} else {
			throw new IOException("missing quotes around first string.");
		}

		while (tok.nextToken() == '\"') {
			if (tok.sval != null && !"".equals(tok.sval))
				tmpVec.addElement(tok.sval);
		}
		// The first token that is not a quoted string is pushed back; for a list it is the closing
		// ']', which the next statement consumes.
		tok.pushBack();

		if (multiple)
			ttype = tok.nextToken();

		tok.ordinaryChar('\"');

		//fill output array and return to caller
		int nbStrings = tmpVec.size();
		if (nbStrings == 0)
			return new String[0];

		String[] list = new String[nbStrings];
		for (int i = 0; i < nbStrings; i++) {
			list[i] = (String)tmpVec.elementAt(i);
		}
		return list;
	}

	/** 
	 * Read in a quoted String.
	 * @exception java.io.IOException
	 */
	private static  String parseString(StreamTokenizer tok)
		throws IOException{

		String	name;
		int 	ttype;			// token type

		// The same quote switching as in parseMFString applies. Exactly one quoted token is
		// required, and anything else throws, which ends the whole parse.
		tok.quoteChar('\"');
		ttype = tok.nextToken();	// expecting a quoted string

		if (ttype == '\"') {
			name = tok.sval;
		} else {
			throw new IOException("missing quotes around string.");
		}
		tok.ordinaryChar('\"');

		return name;
	}

	/**
	 * Read in a word.
	 * @exception java.io.IOException
	 */
	private static  String parseWord(StreamTokenizer tok)
		throws IOException{

		String name     =     null;		// default object name
		int    ttype    =    0;		// token type

		// On any non-word token, null is returned without a pushBack, so that token is consumed.
		// Node parsers rely on this: the closing '}' of a node ends their field loop and is used
		// up in the process.
		if( (ttype=tok.nextToken()) == StreamTokenizer.TT_WORD ){
			name  = tok.sval;
		}
		else {
			return null;
		}
		return name;
	}

	/**
	 * Read in a boolean.
	 * @exception java.io.IOException
	 */
	private static Boolean parseBoolean(StreamTokenizer tok)
		throws IOException {
		Boolean val;
		// Any word other than TRUE, in any letter case, gives FALSE. A non-word token gives null
		// and is consumed.
		if ((tok.nextToken()) == StreamTokenizer.TT_WORD) {
			val = (tok.sval == null ||
			!tok.sval.equalsIgnoreCase("true") ? Boolean.FALSE :
			Boolean.TRUE);
		} else {
			return null;
		}
		return val;
	}


	/**
	 * Read in a Double.
	 * @exception java.io.IOException
	 */
	private static Double parseDouble(StreamTokenizer tok)
		throws IOException{
		Double val;
		// Numbers arrive as word tokens because numeric parsing is switched off in the tokenizer.
		// A non-word token gives null and is consumed, not pushed back.
		if ((tok.nextToken()) == StreamTokenizer.TT_WORD) {
			val = new Double(PuDouble.parseDouble(tok.sval));
		} else {
			return null;
		}
		return val;
	}

	/**
	 * Read in an Integer.
	 * @exception java.io.IOException
	 */
	private static Integer parseInteger(StreamTokenizer tok)
		throws IOException{
		Integer val;
		int ttype;
		ttype = tok.nextToken();
		// Only decimal values are accepted here; unlike parseIntegerArray, there is no hexadecimal
		// form. A word that is not an integer is logged and yields null.
		if (ttype == StreamTokenizer.TT_WORD) {
			try{
				val = new Integer(Integer.parseInt(tok.sval));
			}catch( NumberFormatException e ){
				PsDebug.warning("wrong format in integer string = "+tok.sval);
				return null;
			}
		} else {
			return null;
		}
		return val;
	}


	/**
	 * Read in a Color.
	 * @exception java.io.IOException
	 * @return RGB color as interpreted on a screen
	 */
	private static Color parseColor(StreamTokenizer tok)
		throws IOException{

		int size = 3;
		float tmpColor[] = new float[size];

		// Exactly three components are read. They must lie in [0,1] for the float Color
		// constructor; for example, 0.5 0.25 1 gives the integer channels 128, 64, 255. The first
		// non-word token, such as a closing ']', is consumed and makes the result null.
		for( int i=0; i < size; i++ ) {
			if( (tok.nextToken()) == StreamTokenizer.TT_WORD ){
				tmpColor[i] = (float)PuDouble.parseDouble(tok.sval);
			}
			else {
				return null;
			}
		}
		return new Color(tmpColor[0], tmpColor[1], tmpColor[2]);
	}

	/** 
	 * Read in a PdVector with at most size entries.
	 * @exception java.io.IOException
	 */
	private static PdVector parsePdVector(StreamTokenizer tok, int size)
		throws IOException{

		// This fixed-length read serves 3D points, 2D texture coordinates and 4-entry axis-angle
		// rotations. Null means either a non-word token (consumed) or a bad number.
		// parseVertexArray uses that null as its end-of-list signal.
		PdVector val = new PdVector(size);

		try{
			for( int i=0; i < size; i++ ){
				if( (tok.nextToken()) == StreamTokenizer.TT_WORD ){
					val.setEntry(i, PuDouble.parseDouble(tok.sval));
				}
				else {
					return null;
				}
			}
		}catch( NumberFormatException e ){
			PsDebug.warning("wrong format in double string = "+tok.sval);
			return null;
		}

		return val;
	}

	/** 
	 * Read in a dynamically sized PdVector. For floats only.
	 * @exception java.io.IOException
	 */
	private static PdVector parsePdVector(StreamTokenizer tok)
		throws IOException{

		PdVector val 	 =  new PdVector();
		int		nbEntries = 0;

		try{
			while( (tok.nextToken()) == StreamTokenizer.TT_WORD ){
				double tmpDouble = PuDouble.parseDouble(tok.sval);
				val.setEntry(nbEntries++, tmpDouble);
			}
			// The first non-word token, normally the closing ']', is pushed back so that the
			// caller consumes it. setSize then trims the vector to the count actually read.
			tok.pushBack();
			// An empty list gives null. parseElevationGrid treats this as a failed node and
			// returns null itself.
			if (nbEntries == 0)
				return null;
			val.setSize(nbEntries);
		}catch( NumberFormatException e ){
			PsDebug.warning("wrong format in double string = "+tok.sval);
			return null;
		}

		return val;
	}

	/**
	 * Read in an array of size values. Values starting with "0x"
	 * are read as hexadecimal numbers.
	 * @exception java.io.IOException
	 */
	private static PiVector parseIntegerArray(StreamTokenizer tok, int size)
		throws IOException{

		// Exactly size integers are read. If the list closes early, the closing ']' is consumed
		// and null is returned.
		PiVector val 	 =	new PiVector(size);

		try{
			for( int i=0; i < size; i++ ){
				if( (tok.nextToken()) == StreamTokenizer.TT_WORD ){
					// A word whose second character is 'x' is read as hexadecimal from its third
					// character on. For example, 0x1F gives 31.
					if( tok.sval.length() > 1 && tok.sval.charAt(1) == 'x' )
						val.setEntry(i, Integer.parseInt(tok.sval.substring(2),16) );
					else
						val.setEntry(i, Integer.parseInt(tok.sval));
				}
				else {
					return null;
				}
			}
		}catch( NumberFormatException e ){
			PsDebug.warning("wrong format in integer string = "+tok.sval);
			return null;
		}

		return val;
	}

	/**
	 * Read in a dynamically sized PiVector.
	 * Read until the endmark -1 is found.
	 * @exception java.io.IOException
	 */
	private static PiVector parsePiVector(StreamTokenizer tok, int size)
		throws IOException{

		// Collects the indices of one face or polyline. The initial size is only a starting
		// length; setSize trims the result to the entries read.
		PiVector val 	 =  new PiVector(size);
		int nbEntries = 0;

		try{
			// VRML ends each face with -1. Example: the words 0 1 2 -1 3 4 5 -1 give [0 1 2] on
			// the first call, with the -1 consumed, and [3 4 5] on the next call.
			while( (tok.nextToken()) == StreamTokenizer.TT_WORD ){
				int tmpInteger = Integer.parseInt(tok.sval);
				if (tmpInteger == -1) {	// end marker found, forget rest
					val.setSize(nbEntries);
					return val;
				}
				val.setEntry(nbEntries++, tmpInteger);
			}
			// A non-word token with nothing collected, normally the list's ']', returns null. That
			// null ends parseElementArray's loop, and the bracket is consumed here rather than
			// pushed back.
			if (nbEntries == 0)
				return null;
			// A last face without a trailing -1 is still returned. The bracket is pushed back so
			// that the next call sees it and returns null.
			tok.pushBack();
			val.setSize(nbEntries);
		}catch( NumberFormatException e ){
			PsDebug.warning("wrong format in integer string = "+tok.sval);
			return null;
		}

		return val;
	}

	/**
	 * Read in a VRML point array.
	 * @exception java.io.IOException
	 */
	private static PdVector[] parseVertexArray(StreamTokenizer tok, int size)
		throws IOException{

		PdVector tmpV;
		int nbVertices			= 0;
		Vector tmpList		= null;
		PdVector tmpList1[] = null;

		// Only the field names point and vector are accepted; any other token throws with the
		// tokenizer state as its message.
		tok.nextToken();
		if (tok.sval != null && (tok.sval.equals("point") || tok.sval.equals("vector"))) {
			// Skip opening '['
			tok.nextToken();
			// The opening '[' was skipped without a check. Vectors are then read in groups of size
			// until parsePdVector returns null on the closing ']', which consumes it. Example:
			// point [ 0 0 0, 1 0 0 ] gives two vectors, and a trailing incomplete group is
			// discarded.
			tmpList	= new Vector();
			while( (tmpV = parsePdVector(tok, size)) != null ){
				tmpList.addElement(tmpV);
			}
			nbVertices = tmpList.size();
			// An empty list returns null, which parseCoordinate, parseNormal and
			// parseTextureCoordinate pass on as a failed node.
			if( nbVertices != 0 ){
				tmpList1 = new PdVector[nbVertices];
				for( int j=0; j<nbVertices; j++ ){
					tmpList1[j] = (PdVector)tmpList.elementAt(j);
				}
			}
			return tmpList1;
		}
		throw new IOException(tok.toString());
	}

	/**
	 * Read in either a single color value or a multiple field color.
	 * Return as an array.
	 * @exception java.io.IOException
	 */
	private static Color[] parseMFColor(StreamTokenizer tok)
		throws IOException{

		Color	tmpColor;
		int	nbColors   =  0;
		Vector tmpList    = null;
		Color  tmpList1[] = null;

		// Both a bare triple r g b and a bracketed list [ r g b, r g b ] are accepted. Either form
		// gives an array, the bare form one of length one.
		if( (tok.nextToken()) != '[' ){
			tok.pushBack();
			tmpColor = parseColor(tok);
			if (tmpColor == null)
				return null;
			tmpList1 = new Color[1];
			tmpList1[0] = tmpColor;
			return tmpList1;
		}
		else {
			tmpList = new Vector();
			tmpList1 = null;
			// parseColor returns null on the closing ']' and consumes it, which ends the loop. An
			// empty list returns null.
			while( (tmpColor = parseColor(tok)) != null ){
				nbColors++;
				tmpList.addElement(tmpColor);
			}
			nbColors = tmpList.size();
			if( nbColors == 0 )
				return null;

			tmpList1 = new Color[nbColors];

			for( int j=0; j<nbColors; j++ ){
				tmpList1[j] = (Color)tmpList.elementAt(j);
			}
			return tmpList1;
		}
	}

	/**
	 * Parse an element array (VRML face, line and point sets have them).
	 * Return a dynamically size array of dynamically sized element arrays.
	 * @exception java.io.IOException
	 */
	private static PiVector[] parseElementArray(StreamTokenizer tok)
		throws IOException{

		PiVector tmpIdx;
		int nbIdx			= 0;
		Vector tmpList		= null;
		PiVector tmpList1[] = null;

		// This skips the opening '[' without checking it. Example: [ 0 1 2 -1 2 3 0 -1 ] gives two
		// PiVectors, [0 1 2] and [2 3 0].
		tok.nextToken();

		tmpList = new Vector();
		tmpList1 = null;
		while( (tmpIdx = parsePiVector(tok, 4)) != null ){
			nbIdx++;
			tmpList.addElement(tmpIdx);
		}
		nbIdx = tmpList.size();
		// No faces gives null, so coordIndex [ ] leaves the geometry without elements and produces
		// the missing element warning.
		if( nbIdx == 0 )
			return null;
		tmpList1 = new PiVector[nbIdx];
		for( int j=0; j<nbIdx; j++ ){
			tmpList1[j] = (PiVector)tmpList.elementAt(j);
		}
		return tmpList1;
	}

	/**
	 * Check that the first num entries of an index vector lie in [0, length).
	 */
	private static boolean isInRange(PiVector idx, int num, int length) {
		// Checks the first num entries against [0,length). The geometry parsers call this before
		// indexing color, normal and texture arrays, so a bad index yields a warning instead of an
		// array exception. Example: entries 0 2 5 with length 5 fail on 5. The caller must ensure
		// that num does not exceed the vector's size.
		for( int i=0; i<num; i++ ){
			int v = idx.m_data[i];
			if( v < 0 || v >= length )
				return false;
		}
		return true;
	}

	/**
	 * Check that all entries of the first num index vectors lie in [0, length).
	 */
	private static boolean isInRange(PiVector[] idx, int num, int length) {
		// A null face among the first num also fails. Each face is checked over its full size, not
		// just over num entries.
		for( int i=0; i<num; i++ ){
			if( idx[i] == null || !isInRange(idx[i], idx[i].getSize(), length) )
				return false;
		}
		return true;
	}

	// ----------------------------------------------------------------------
	// Functions for parsing VRML nodes
	// ----------------------------------------------------------------------

	/**
	 * Parse the VRML nodes IndexedFaceSet, Coordinate, Color,
	 * ColorIndex, Normal, NormalIndex and TextureCoordinate.
	 * @exception java.io.IOException
	 */
	private Hashtable parseIndexedFaceSet(String currentName, StreamTokenizer tok)
		throws IOException{
		
		int							tmpInt;
		int                         i; 
		int                         j; 
		int                         k; 
		PgJvxSrc        			jvxobj         = null;

		PdVector[] 				coord		= null;	// Vertex coordinates
		PdVector[] 				normal		= null;	// Normal vector components
		Color[]	 				color		= null;	// Color values
		PiVector[]		 			coordIndex	= null;	// Coordinate Index
		PdVector[] 				texCoord	= null;	// Texture Coordinate values
		PiVector[] 				colorIndex	= null;	// Index into color array
		PiVector[] 				normalIndex	= null;	// Index into normal array
		PiVector[]		 			texCoordIndex	= null;	// Index into TextureCoord array
		Hashtable				tmpStack	= null;
		Color 					col[];
		int                     tmpIntField[] = new int[3]; 
		Boolean 				tmpBoolean;
		PdVector[] 				normals;
		PiVector[] 				element;
		double					creaseAngle;
		boolean					colorPerVertex;
		boolean					normalPerVertex;

		// nodeTable collects the parsed flags and, at the end, the built geometry under the key
		// geometry. parseShape looks for that key.
		Hashtable nodeTable = new Hashtable();

		// Initialize defaults
		creaseAngle				= 0.0;
		// These are the VRML 2.0 defaults: colors and normals per vertex, and crease angle 0.
		colorPerVertex			= true;
		normalPerVertex			= true;

		// Read opening '{' of IndexedFaceSet
		tok.nextToken();
		// parseSFNode pushed the keyword back, so it is read again here. The token after it is the
		// '{', consumed without a check.
		if( !"IndexedFaceSet".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();

		// Treat shorthand in VRML 1.0 format.
		if (m_bVRML_1_MODE) {
			// In 1.0 mode these settings come from earlier sibling nodes. A NormalBinding decides
			// whether normals are per vertex, and a nonzero ShapeHints crease angle is carried
			// over. A creaseAngle field inside this node still overrides both.
			normalPerVertex = (m_normalBinding == PER_VERTEX ||
				m_normalBinding == PER_VERTEX_INDEXED);
			if (m_creaseAngle != 0.0) creaseAngle = m_creaseAngle;
		}

		jvxobj	= new PgJvxSrc();
		// In 1.0 mode, an Info node without a DEF name leaves its string in m_currentName, and
		// assignVRML1Globals names the geometry with it and clears it. When this node has its own
		// DEF name, m_currentName is dropped first, so the DEF name is kept.
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if it is given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		// Type 33 marks a surface set. parseShape and createMaterial branch on this value to
		// choose diffuse rather than emissive material colors.
		jvxobj.setType(33);	// surface set
		jvxobj.showEdges(false);

		String tmpStr;
		// Parse IndexedFaceSet fields
		for ( boolean l=true; l; ) {

			// parseWord returns null at the node's closing '}' and consumes it, which ends the
			// field loop.
			tmpStr = parseWord(tok);
			if (tmpStr == null)
				break;

			if( tmpStr.equals("coord") ){
				// The coord field holds a nested Coordinate node, or a DEF or USE of one.
				// parseCoordinate stores its vectors under the key point.
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				coord = (PdVector[])tmpStack.get("point");
				tmpStack = null;
				continue;
			}
			if( tmpStr.equals("coordIndex") ){
				coordIndex	= parseElementArray(tok);
				continue;
			}
			if( tmpStr.equals("color") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				color = (Color[])tmpStack.get("color");
				tmpStack = null;
				continue;
			}
			if( tmpStr.equals("colorPerVertex") ){
				tmpBoolean = parseBoolean(tok);
				colorPerVertex	= tmpBoolean.booleanValue();
				nodeTable.put("colorPerVertex", tmpBoolean);
				continue;
			}
			if( tmpStr.equals("colorIndex") ){
				// How colorIndex is read depends on colorPerVertex as parsed so far. If colorIndex
				// comes before colorPerVertex FALSE in the file, it is still read as a list of -1
				// terminated faces.
				if (!colorPerVertex) {
					//it is index for the whole object faces
					colorIndex = PiVector.realloc(null, 1);
					// A per-face colorIndex is one flat list with one index per face. Its expected
					// length is the face count when coordIndex came first, otherwise 1000. The
					// nextToken calls on either side skip the '[' and ']'.
					tmpInt = 1000;
					if (coordIndex != null)
						tmpInt = coordIndex.length;
					tok.nextToken();
					colorIndex[0] = parseIntegerArray(tok, tmpInt);
					tok.nextToken();
				} else {
					colorIndex	= parseElementArray(tok);
				}
				continue;
			}
			if( tmpStr.equals("normal") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				normal = (PdVector[])tmpStack.get("vector");
				tmpStack = null;
				continue;
			}
			if( tmpStr.equals("normalPerVertex") ){
				tmpBoolean = parseBoolean(tok);
				normalPerVertex	= tmpBoolean.booleanValue();
				nodeTable.put("normalPerVertex", tmpBoolean);
				continue;
			}
			if( tmpStr.equals("normalIndex") ){
				// This uses the same flat per-face form as colorIndex, selected by normalPerVertex
				// as parsed so far.
				if (!normalPerVertex) {
					//it is index for the whole object faces
					normalIndex = PiVector.realloc(null, 1);
					tmpInt = 1000;
					if (coordIndex != null)
						tmpInt = coordIndex.length;
					tok.nextToken();
					normalIndex[0] = parseIntegerArray(tok, tmpInt);
					tok.nextToken();
				} else {
					normalIndex = parseElementArray(tok);
				}
				continue;
			}
			if( tmpStr.equals("texCoord") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				// Texture coordinates come from a TextureCoordinate node stored under the key
				// point. A node without that list makes the whole face set return null.
				texCoord = (PdVector[])tmpStack.get("point");
				tmpStack = null;
				if( texCoord == null  )
					return null;
				continue;
			}
			if( tmpStr.equals("texCoordIndex") ){
				texCoordIndex  = parseElementArray(tok);
				continue;
			}
			if( tmpStr.equals("ccw") ){
				nodeTable.put("ccw", parseBoolean(tok));
				continue;
			}
			if( tmpStr.equals("convex") ){
				nodeTable.put("convex", parseBoolean(tok));
				continue;
			}
			if( tmpStr.equals("creaseAngle") ){
				creaseAngle = parseDouble(tok).doubleValue();
				continue;
			}
			if( tmpStr.equals("solid") ){
				nodeTable.put("solid", parseBoolean(tok));
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			// Any field not handled above is pushed back and skipped by parseUnknown, which
			// consumes the field name and then tokens up to the matching close bracket.
			PgWrlLoader.parseUnknown(tok);
		}

		jvxobj.setCreaseAngle(creaseAngle);
		// In 1.0 mode, vertices come from the last Coordinate3 node and colors from the last Color
		// node. The coord, color and texture fields of this node are not used.
		if (m_bVRML_1_MODE) {
			if (m_vertex != null) {
				jvxobj.setNumVertices(m_vertex.length);
				jvxobj.setVertices(m_vertex);
			}
			if( coordIndex != null ){
				int numElem = coordIndex.length;
				jvxobj.setNumElements(numElem);
				jvxobj.setElements(coordIndex);
			}
			else {
				PsDebug.warning("missing element array");
			}
			if (m_color != null) {
				// The 1.0 color list is matched by length. Equal to the vertex count gives vertex
				// colors; otherwise, equal to the face count gives face colors. Example: 8
				// vertices, 6 faces and 6 colors give face colors. When both counts are equal,
				// vertex colors win.
				if (m_color.length == jvxobj.getNumVertices()) {
					jvxobj.setVertexColors(m_color);
					jvxobj.showVertexColors(true);
				} else if (m_color.length == jvxobj.getNumElements()) {
					jvxobj.setElementColors(m_color);
					jvxobj.showElementColors(true);
				} else {
					PsDebug.warning("length of color and vertex/element arrays differ");
				}
			} else if (m_colorDiffuse != null) {
				jvxobj.setGlobalElementColor(m_colorDiffuse);
			} else if (m_colorEmissive != null) {
				jvxobj.setGlobalElementColor(m_colorEmissive);
			}
		} else {
			if( coord != null ){
				jvxobj.setNumVertices(coord.length);
				jvxobj.setVertices(coord);
			}
			else {
				PsDebug.warning("missing vertex array");
			}
			if( coordIndex != null ){
				int numElem = coordIndex.length;
				jvxobj.setNumElements(numElem);
				jvxobj.setElements(coordIndex);
			}
			else {
				PsDebug.warning("missing element array");
			}
			// If colors are given (corresponding to VRML optional color node), take these.
			if( color != null ){
				int numElem = jvxobj.getNumElements();
				// Per-face colors: without colorIndex the list is taken in face order; with it,
				// face i gets color[colorIndex[0][i]]. Example: colors {red, blue} and colorIndex
				// [1 0 1] over three faces give blue, red, blue.
				if( !colorPerVertex ){
					// Color list is corresponding element.
					if( colorIndex == null ){
						jvxobj.setElementColors(color);
						jvxobj.showElementColors(true);
					}
					else {
						// The index list must have an entry for every face, and each entry must
						// lie inside the color array. Otherwise no face colors are set.
						if ((colorIndex[0] != null) &&
								(colorIndex[0].getSize() >= numElem) &&
								isInRange(colorIndex[0], numElem, color.length)) {
							col = new Color[numElem];
							for( i=0; i<numElem; i++ ){
								col[i] = color[colorIndex[0].m_data[i]];
							}
							jvxobj.setElementColors(col);
							jvxobj.showElementColors(true);
						} else {
							PsDebug.warning("colorIndex array missing or smaller than element array");
						}
					}
				}
				else {
					// Color list is per vertex.
					// In this case we calculate the color for each face from the color list given for
					// the points of this face.
					if( colorIndex != null ){
						// Per-vertex colors are looked up through colorIndex when it is given,
						// otherwise through coordIndex. Each index serves as both a vertex
						// position and a color position, so the range check below uses the smaller
						// of the vertex and color counts.
						element	= colorIndex;
					}
					else {
						element	= coordIndex;
					}
					int numVert = jvxobj.getNumVertices();

					if( element != null && element.length >= numElem &&
						isInRange(element, numElem, Math.min(numVert, color.length)) ){
						// colorPerVert accumulates RGB sums per vertex, and color2Vert counts how
						// many face corners touch each vertex, so vertex colors can be averaged
						// afterwards.
						PiVector colorPerVert[] = PiVector.realloc(null, numVert, 3);
						int color2Vert[] = new int[numVert];
						col = new Color[numElem];
						int[] tmpIntArr = null;
						int[] getRGB = new int[3];

						for( i=0; i<numElem; i++ ){
							// Clean color temporary storage
							for( j=0; j<3; j++ ){
								getRGB[j] = 0; 
							}	 
							int tmpEl =	element[i].getSize();
							for(j=0; j<tmpEl; j++ ){
								int jVert = element[i].m_data[j];
								color2Vert[jVert]++;
								// Color.getRGB packs alpha, red, green and blue into one int; the
								// shifts and masks extract the 0..255 channels.
								tmpInt = color[jVert].getRGB();
								tmpIntArr = colorPerVert[jVert].m_data;

								tmpIntField[0] = (tmpInt>>16) & 0xff;
								tmpIntField[1] = (tmpInt>> 8) & 0xff;
								tmpIntField[2] =  tmpInt      & 0xff;
								for( k=0; k<3; k++ ){
									tmpIntArr[k]+=tmpIntField[k];
									getRGB[k]+=tmpIntField[k];
								}
							}	 

							// Average color
							for( j=0; j<3; j++ ){
								// The integer division happens before 0.5 is added, so the mean is
								// floored, not rounded. Example: red values 255, 1, 0 on a
								// triangle sum to 256, and 256/3 = 85, giving 85.
								getRGB[j] = (int)(getRGB[j]/tmpEl + 0.5f); 
							}	 
							col[i] = new Color(getRGB[0], getRGB[1], getRGB[2]);
						}	 

						jvxobj.setElementColors(col);
						jvxobj.showElementColors(true);

						// Average the accumulated colors of each vertex.
						col = new Color[numVert];
						// Vertex colors are the mean of the corner colors seen at each vertex,
						// rounded half up; for example, 255 and 0 give 127.5 + 0.5, which is 128.
						// Vertices that no face touches keep a null entry.
						for( j=0; j<numVert; j++ ){
							if( color2Vert[j]!=0 ){
								tmpIntArr = colorPerVert[j].m_data;
								for(k=0; k<3; k++ ){
									tmpIntArr[k] =
									  (int)(tmpIntArr[k]/(float)color2Vert[j] + 0.5f);
								}	 
								col[j]= new Color(tmpIntArr[0], tmpIntArr[1], tmpIntArr[2]);
							}
						}	 
						jvxobj.setVertexColors(col);
					}
					else {
						PsDebug.warning("colorIndex array smaller than vertex array");
					}

					// If one color per vertex is given, use these colors directly.
					if( color.length == numVert ){
						// When the color list has exactly one entry per vertex, it replaces the
						// averaged vertex colors, and face colors are then shown derived from the
						// vertex colors.
						jvxobj.setVertexColors(color);
						jvxobj.showVertexColors(true);
						jvxobj.showSmoothElementColors(true);
						jvxobj.showElementFromVertexColors(true);
					}
				}
			}
			// Texture stuff comes here
			if( texCoord != null ){
				// Texture handling runs only in 2.0 mode.
				int numVert = jvxobj.getNumVertices();
				int numElem = jvxobj.getNumElements();

				// Without texCoordIndex, coordinates are taken per vertex and must cover every
				// vertex. With it, each face corner gets the referenced coordinate as an element
				// texture, which is checked for range first.
				if( texCoordIndex == null ){
					if( texCoord.length >= numVert ){
						jvxobj.setVertexTextures(texCoord);
						jvxobj.showVertexTexture(true);
					}
					else {
						PsDebug.warning("texCoord array smaller than number of vertices.");
					}
				}
				else {
					if( texCoordIndex.length >= numElem &&
						isInRange(texCoordIndex, numElem, texCoord.length) ){
						PdVector tex[][] = new PdVector[numElem][];
						for( i=0; i<numElem; i++ ){
							j = texCoordIndex[i].getSize();
							tex[i] = new PdVector[j];
							for( k=0; k<j; k++ ){
								tex[i][k] = texCoord[texCoordIndex[i].m_data[k]];
							}	 	 
						}	 
						jvxobj.setElementTextures(tex);
						jvxobj.showElementTexture(true);
					}
					else {
						PsDebug.warning("texCoordIndex array smaller than element array");
					}
				}
			}
		}

		if( normal != null ){
			// Do the same for normals as for colors.
			int numElem = jvxobj.getNumElements();
			// Per-face normals: with an index list, face i gets a copy of
			// normal[normalIndex[0][i]]; without one, the list is used in face order as given.
			if( !normalPerVertex ){
				if( normalIndex != null ){
					if( normalIndex[0] != null &&
						normalIndex[0].getSize() >= numElem &&
						isInRange(normalIndex[0], numElem, normal.length) ){
						normals = PdVector.realloc(null, numElem, 3);
						for( i=0; i<numElem; i++ ){
							normals[i].copyArray(normal[normalIndex[0].m_data[i]]);
						}
						// Set computed normals.
						jvxobj.setElementNormals(normals);
					}
					else {
						PsDebug.warning("normalIndex array missing or smaller than element array");
					}
				}
				else {
					jvxobj.setElementNormals(normal);
				}
			}
			else {
				// Per-vertex normals given with normalIndex are reduced to one normal per face:
				// the referenced normals of each face are summed and normalized. Example: corners
				// (0,0,1) and (0,1,0) sum to (0,1,1), about (0,0.707,0.707) once normalized.
				// Without an index, the list is set as vertex normals.
				if( normalIndex != null ){
					if( normalIndex.length >= numElem &&
						isInRange(normalIndex, numElem, normal.length) ){
						normals = PdVector.realloc(null, numElem, 3);
						// Sum up the vertex normals of each element.
						for( i=0; i<numElem; i++ ){
							tmpInt = normalIndex[i].getSize();
							for( j=0; j<tmpInt; j++ ){
								normals[i].add(normal[normalIndex[i].m_data[j]]);	
							}	 
							// Normalize result.
							normals[i].normalize();
						}	 
						jvxobj.setElementNormals(normals);
					}
					else {
						PsDebug.warning("normalIndex array smaller than element array");
					}
				}
				else {
					jvxobj.setVertexNormals(normal);
				}
			}
		}

		// Every face set parsed is registered, including ones nested in Switch, Transform or
		// grouping nodes, so all of them reach the result of parse.
		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML IndexedLineSet node
	 * @exception java.io.IOException
	 */
	private Hashtable parseIndexedLineSet(String currentName, StreamTokenizer tok)
		throws IOException{

		int				i;
		int				j;
		int				tmpInt;
		PgJvxSrc		jvxobj			= null;

		PdVector[]	coord		= null;	// Vertex coordinates
		Color[]	 	color		= null;	// Color values
		PiVector[]		coordIndex	= null;	// Coordinate Index
		PiVector[] 	colorIndex	= null;	// Index into color array
		Hashtable	tmpStack	= null;
		Color	 		col[];
		Boolean		tmpBoolean;
		boolean		colorPerVertex;

		Hashtable nodeTable = new Hashtable();

		// Initialize defaults
		colorPerVertex			= true;

		// Read opening '{' of IndexedLineSet
		tok.nextToken();
		if( !"IndexedLineSet".equals(tok.sval) )
			throw new IOException(tok.toString());
		// This consumes the '{' after the keyword without a check.
		tok.nextToken();		

		jvxobj	= new PgJvxSrc();
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		// Type 32 marks a polygon set. coordIndex lists become polylines, stored as polygons
		// rather than faces.
		jvxobj.setType(32);	// polygon set
		jvxobj.showEdges(true);
		jvxobj.showPolygons(true);


		String tmpStr;
		// Parse IndexedLineSet fields
		for ( boolean l=true; l; ) {
			tmpStr = parseWord(tok);
			if (tmpStr == null) 
				break;

			if( tmpStr.equals("coord") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				coord = (PdVector[])tmpStack.get("point");
				tmpStack = null;
				continue;
			}
			if( tmpStr.equals("coordIndex") ){
				coordIndex	= parseElementArray(tok);
				continue;
			}
			if( tmpStr.equals("color") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				color = (Color[])tmpStack.get("color");
				tmpStack = null;
				continue;
			}
			if( tmpStr.equals("colorPerVertex") ){
				tmpBoolean = parseBoolean(tok);
				colorPerVertex	= tmpBoolean.booleanValue();
				nodeTable.put("colorPerVertex", tmpBoolean);
				continue;
			}
			if( tmpStr.equals("colorIndex") ){
				// The same order dependence as in the face set applies: colorPerVertex FALSE must
				// come before colorIndex for the flat per-polyline form.
				if( !colorPerVertex ){				// it is index for the whole object faces
					colorIndex = PiVector.realloc(null, 1);
					tmpInt = 1000;
					if( coordIndex != null )
						tmpInt = coordIndex.length;
					tok.nextToken();
					colorIndex[0] = parseIntegerArray(tok, tmpInt);
					tok.nextToken();
				}
				else {
					colorIndex	= parseElementArray(tok);
				}
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		if (m_bVRML_1_MODE) {
			if (m_vertex != null) {
				jvxobj.setNumVertices(m_vertex.length);
				jvxobj.setVertices(m_vertex);
			}
			if( coordIndex != null ){
				int numPoly = coordIndex.length;
				jvxobj.setNumPolygons(numPoly);
				jvxobj.setPolygons(coordIndex);
			}
			else {
				PsDebug.warning("missing polygon array in IndexedFaceSet");
			}
			if (m_color != null) {
				// This matches lengths as the face set does, with polylines in place of faces:
				// vertex count first, then polyline count.
				if (m_color.length == jvxobj.getNumVertices()) {
					jvxobj.setVertexColors(m_color);
					jvxobj.showVertexColors(true);
				} else if (m_color.length == jvxobj.getNumPolygons()) {
					jvxobj.setPolygonColors(m_color);
					jvxobj.showPolygonColors(true);
				} else {
					PsDebug.warning("length of color and vertex/polygon arrays differ");
				}
			} else if (m_colorDiffuse != null) {
				jvxobj.setGlobalPolygonColor(m_colorDiffuse);
			} else if (m_colorEmissive != null) {
				jvxobj.setGlobalPolygonColor(m_colorEmissive);
			}
		} else {
			if( coord != null ){
				jvxobj.setNumVertices(coord.length);
				jvxobj.setVertices(coord);
			}
			else {
				PsDebug.warning("missing vertex array");
			}
			if( coordIndex != null ){
				int numPoly = coordIndex.length;
				jvxobj.setNumPolygons(numPoly);
				jvxobj.setPolygons(coordIndex);
			}
			else {
				PsDebug.warning("missing polygon array");
			}

			// If colors are given (corresponding to VRML optional color node), take these.
			if( color != null ){
				int numPoly = jvxobj.getNumPolygons();
				// Per-polyline colors follow the face set rules: direct order without an index,
				// and color[colorIndex[0][i]] with one.
				if( !colorPerVertex ){
					// Color list is corresponding to polygon.
					if( colorIndex == null ){
						jvxobj.setPolygonColors(color);
						jvxobj.showPolygonColors(true);
					}
					else {
						if ((colorIndex[0] != null) &&
								(colorIndex[0].getSize() >= numPoly) &&
								isInRange(colorIndex[0], numPoly, color.length) ){
							col = new Color[numPoly];
							for( i=0; i<numPoly; i++ ){
								col[i] = color[colorIndex[0].m_data[i]];
							}
							jvxobj.setPolygonColors(col);
							jvxobj.showPolygonColors(true);
						} else {
							PsDebug.warning("colorIndex array missing or smaller than polygon array");
						}
					}
				}
				else {
				    // Color list is per vertex.
				    if( colorIndex != null ){
					    // Per-vertex colors with an index list are averaged into one color per
					    // polyline. Channel sums are divided by count*255 to give floats in [0,1].
					    // Example: red (255,0,0) and blue (0,0,255) give (0.5,0,0.5).
					    if( colorIndex.length >= numPoly &&
							isInRange(colorIndex, numPoly, color.length) ){
						    // Average the colors of the vertices of each polygon.
						    col = new Color[numPoly];
						    for( i=0; i<numPoly; i++ ){
							    float tmpFloat0 = 0; 
							    float tmpFloat1 = 0; 
							    float tmpFloat2 = 0; 
							    int sizeI = colorIndex[i].getSize();
							    for( j=0; j<sizeI; j++ ){
								    tmpFloat0 += (float)
									    color[colorIndex[i].m_data[j]].getRed();
								    tmpFloat1 += (float)
									    color[colorIndex[i].m_data[j]].getGreen();
								    tmpFloat2 += (float)
									    color[colorIndex[i].m_data[j]].getBlue();
							    }	 
							    col[i]=new Color(tmpFloat0/(sizeI*255), tmpFloat1/(sizeI*255), tmpFloat2/(sizeI*255));
						    }	 
						    jvxobj.setPolygonColors(col);
						    jvxobj.showPolygonColors(true);
					    }
					    else {
						    PsDebug.warning("colorIndex array smaller than element array");
					    }
				    }
				    else {
					    // Without colorIndex the list is set as vertex colors directly, with no
					    // check of its length against the vertex count.
					    jvxobj.setVertexColors(color);
					    jvxobj.showVertexColors(true);
					    jvxobj.showSmoothElementColors(true);
					    jvxobj.showElementFromVertexColors(true);
				    }
			    }
		    }
	    }

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
    }

	/**
	 * Parse field/value pairs of a VRML PointSet node.
	 * @exception java.io.IOException
	 */
	private Hashtable parsePointSet(String currentName, StreamTokenizer tok)
		throws IOException{

		PgJvxSrc     jvxobj		= null;

		PdVector[] coord	=  null;	// Vertex coordinates
		Color[]	 color	=  null;	// Color values
		Hashtable tmpStack = null;

		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of PointSet
		tok.nextToken();
		if( !"PointSet".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse PointSet fields
		for ( boolean l = true; l; ) {
			// Track word and do appropriate processing.

			String tmpStr = parseWord(tok);
			if (tmpStr == null) 
				break;

			if( tmpStr.equals("coord") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				coord = (PdVector[])tmpStack.get("point");
				tmpStack = null;
				continue;
			}
			if( tmpStr.equals("color") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				color = (Color[])tmpStack.get("color");
				tmpStack = null;
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		// Unlike the other geometry parsers, the object is created after the fields are read.
		jvxobj = new PgJvxSrc();
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		jvxobj.setType(30);	// point set
		jvxobj.showVertices(true);

		// In 1.0 mode, the coord and color fields of this node are replaced by the last
		// Coordinate3 and Color nodes. The material colors become a global vertex color.
		if (m_bVRML_1_MODE) {
			coord = m_vertex;
			color = m_color;
			if (m_colorDiffuse != null) {
				jvxobj.setGlobalVertexColor(m_colorDiffuse);
			} else if (m_colorEmissive != null) {
				jvxobj.setGlobalVertexColor(m_colorEmissive);
			}
		}

		// Copy point coordinates into vertex array
		if( coord != null ){
			jvxobj.setNumVertices(coord.length);
			jvxobj.setVertices(coord);
		}
		else {
			PsDebug.warning("missing vertex array");
		}

		if( color != null ){
			// There must be at least one color per vertex; a longer list is passed on unchanged.
			if (color.length < jvxobj.getNumVertices()) {
				PsDebug.warning("color array smaller than vertex array");
			} else {
				jvxobj.setVertexColors(color);
				jvxobj.showVertexColors(true);
			}
		}

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML ElevationGrid node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseElevationGrid(String currentName, StreamTokenizer tok)
								  throws IOException{

		int			tmpInt;
		int			xGrid, zGrid;
		int			i, j, k;
		int			numElem;
		int			numVert;
		PgJvxSrc	jvxobj			= null;
		PgElementSet	theObject		= null;

		PdVector[]	coord		=  null;	// Texture coordinates
		PdVector[]	normal		=  null;	// Normal vector components
		Color[]	color		=  null;	// Color values
		PdVector  	vertCoord	=  null;	// Heights of the grid vertices

		double		xSpace, zSpace;

		Hashtable tmpStack = null;
		Boolean	tmpBoolean;
		boolean	colorPerVertex;
		boolean	normalPerVertex;

		Hashtable nodeTable = new Hashtable();

		// Initialize defaults
		colorPerVertex = true;
		normalPerVertex = true;
		// A zero dimension means unknown, so a height field seen before both dimensions takes a
		// list of any length.
		xGrid = 0;
		xSpace = 0;
		zGrid = 0;
		zSpace = 0;

		// Read opening '{' of ElevationGrid
		tok.nextToken();
		if( !"ElevationGrid".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse ElevationGrid fields
		for ( boolean l = true; l; ) {
			// Track word and do appropriate processing.
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;

			if( tmpStr.equals("color") ){
				tmpStack = parseSFNode(tok);
				if (tmpStack == null)
					return null;
				color = (Color[])tmpStack.get("color");
				tmpStack = null;
				continue;
		 	}
			if( tmpStr.equals("normal") ){
                tmpStack = parseSFNode(tok);
                if (tmpStack == null)
                    return null;
				normal = (PdVector[])tmpStack.get("vector");
				tmpStack = null;
				continue;
			}
			if( tmpStr.equals("texCoord") ){
                tmpStack = parseSFNode(tok);
                if (tmpStack == null)
                    return null;
				coord = (PdVector[])tmpStack.get("point");
				tmpStack = null;
				if( coord == null ){
					return null;
				}
				continue;
			}
			if( tmpStr.equals("height") ){
				// Read dynamically sized list if no x/zGrid is given.
				tok.nextToken();
				// The length of the height list depends on field order. If xDimension and
				// zDimension came first, exactly xDimension*zDimension values are read; otherwise
				// every value up to ']' is taken. The nextToken calls skip the '[' and the ']'.
				if( xGrid > 0  &&  zGrid > 0 ){	// Do fixed size list
					vertCoord= parsePdVector(tok, xGrid*zGrid);
				} else {	// Do dynamic list
					vertCoord= parsePdVector(tok);
				}
				tok.nextToken();
				if( vertCoord==null )
					return null;
				continue;
			}
			if( tmpStr.equals("ccw") ){
				nodeTable.put("ccw", parseBoolean(tok));
				continue;
			}
			if( tmpStr.equals("colorPerVertex") ){
				tmpBoolean = parseBoolean(tok);
				colorPerVertex = tmpBoolean.booleanValue();
				nodeTable.put("colorPerVertex", tmpBoolean);
				continue;
			}
			if( tmpStr.equals("creaseAngle") ){
				// The crease angle is read and dropped for grids.
				parseDouble(tok);
				continue;
			}
            if( tmpStr.equals("normalPerVertex") ){
                tmpBoolean = parseBoolean(tok);
                normalPerVertex = tmpBoolean.booleanValue();
                nodeTable.put("normalPerVertex", tmpBoolean);
                continue;
            }
            if( tmpStr.equals("solid") ){
                nodeTable.put("solid", parseBoolean(tok));
                continue;
            }
			if( tmpStr.equals("xDimension") ){
				// Get number of entries in regular 2D grid.
				xGrid = parseInteger(tok);
				continue;
			}
			if( tmpStr.equals("xSpacing") ){
				// Get distance between grid values.
				xSpace = parseDouble(tok);
				continue;
			}
			if( tmpStr.equals("zDimension") ){
				// Get number of entries in regular 2D grid.
				zGrid = parseInteger(tok);
				continue;
			}
			if( tmpStr.equals("zSpacing") ){
				// Get distance between grid values.
				zSpace = parseDouble(tok);
				continue;
			}
			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		// At least a 2 by 2 grid is needed to form one quad.
		if( xGrid < 2  ||  zGrid < 2  ){
			PsDebug.warning("dimension too small, no grid allocated");
			return null;
		}

		theObject = new PgElementSet(3);
		if (currentName != null) theObject.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals((PgElementSet) theObject);
		}

		theObject.setType(33);	// surface set

		// Vertex index tmpInt is k*xDimension + j, placed at x = xSpacing*j, y = height, z =
		// zSpacing*k. Example: xDimension 3 with both spacings 1 puts height entry 4 at (1, h4,
		// 1).
		numVert = xGrid*zGrid;
		theObject.setNumVertices(numVert);
		tmpInt = 0;
		for( k=0; k<zGrid; k++) {
			for( j=0; j<xGrid; j++) {
				theObject.setVertex(tmpInt, xSpace*j, vertCoord.getEntry(tmpInt), zSpace*k);
				tmpInt++;
			}
		}

		// A grid of x by z vertices has (x-1)*(z-1) quads; for example, 3 by 2 gives 2 faces.
		numElem = (xGrid-1)*(zGrid-1);
		theObject.setNumElements(numElem);
		theObject.setDimOfElements(4);
		theObject.showEdges(false);
		theObject.makeQuadrConn(zGrid, xGrid);

		if( color != null ){
			// Per-face colors are set in face order, with no length check.
			if( !colorPerVertex ){
				// Here we may directly set the color for each face.
				theObject.setElementColors(color);
				theObject.showElementColors(true);
			}
			else {
				// Vertex colors are set directly, and each quad also gets the mean of its four
				// corner colors.
				theObject.setVertexColors(color);
				theObject.showVertexColors(true);
				Color colorFace[];
				colorFace = new Color[numElem];
				float rgb[] = new float[3];	// Temporary storage for r, g, b
				int rgbInt[]= new int[3];
				int dimOfElements = 4;

				for (i=0; i<numElem; i++ ){
					// Clean color temporary storage
					for (j=0; j<3; j++){
						rgb[j] = 0;
					}

					PiVector colVertexFace = theObject.getElement(i);
					for( j=0; j<dimOfElements; j++ ){
						int jVert = colVertexFace.m_data[j];
						tmpInt = color[jVert].getRGB();
						rgbInt[0] = (tmpInt>>16) & 0xff;
						rgbInt[1] = (tmpInt>> 8) & 0xff;
						rgbInt[2] =  tmpInt      & 0xff;
						for( k=0; k<3; k++ ){
							rgb[k] += (float)rgbInt[k];
						}
					}

					// Average color
					for( j=0; j<3; j++ ){
						// Dividing the channel sums by 255*4 gives the mean as a float in [0,1].
						// Example: corner reds 255, 255, 0, 0 give 510/1020 = 0.5.
						rgb[j]/= (255*dimOfElements);
					}
					colorFace[i] = new Color(rgb[0], rgb[1], rgb[2]);
				}
				theObject.setElementColors(colorFace);
				theObject.showElementColors(true);
				theObject.showSmoothElementColors(true);
				theObject.showElementFromVertexColors(true);
			}
		}
		    
                
		if( normal != null) {
            // Normals are set without a count check against vertices or faces.
            if( normalPerVertex ){
                theObject.setVertexNormals(normal);
            }
            else {
                theObject.setElementNormals(normal);
            }
        }

		if( coord != null ){
			// Texture coordinates are taken per vertex only, and there must be at least one per
			// vertex.
			if( coord.length >= numVert){
				theObject.setVertexTextures(coord);
				theObject.showVertexTexture(true);
			}
			else {
				PsDebug.warning("texCoord array smaller than number of vertices.");
			}
		}

		// The element set is converted to PgJvxSrc form so it can be registered like the other
		// geometries.
		jvxobj = theObject.getJvx();

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML Box node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseBox(String currentName, StreamTokenizer tok)
		throws IOException{

		PdMatrix	m;
		// This is the VRML default Box size, 2 by 2 by 2, replaced as a whole by a size field.
		PdVector theSize = new PdVector(2.,2.,2.);
		PgJvxSrc		jvxobj;
		PwPlatonic		cube;
		PgElementSet	theElementSet;

		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of Box
		tok.nextToken();
		if( !"Box".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse Box fields
		for ( boolean l = true; l; ) {
			// Track word and do appropriate processing.
			String tmpStr = parseWord(tok);
	  		if (tmpStr == null) 
				break;
			if( tmpStr.equals("size") ){
				theSize = parsePdVector(tok, 3);
				nodeTable.put("size", theSize);
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		// The platonic solid of type 1 is a cube. It is computed first and then scaled on each
		// axis to the requested size.
		cube = new PwPlatonic();
		cube.setSolidType(1);	// cube
		cube.compute();
		theElementSet = (PgElementSet)cube.getGeometry();

		PdVector bbox[] = theElementSet.getBounds();

		// Always transform cube with current size vector.
		PdVector bboxSize = PdVector.subNew(bbox[1] , bbox[0]);
    	// Each diagonal entry is the requested size divided by the cube's bounding box extent.
    	// Example: an extent of 2 per axis and size 4 1 2 give factors 2, 0.5, 1.
    	m = new PdMatrix(4);
    	m.setIdentity();
    	for( int i=0; i<3; i++ ){
            m.setEntry(i, i, theSize.getEntry(i)/bboxSize.getEntry(i));
		}
		// The matrix is applied to the vertices and then removed, so the geometry carries no model
		// matrix. An enclosing Transform can then set its own.
		theElementSet.setModelMatrix(m);
		theElementSet.applyModelingMatrix();
		theElementSet.setModelMatrix(null);

		jvxobj = theElementSet.getJvx();
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		jvxobj.setType(33);	// surface set
		jvxobj.showEdges(false);

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML Cube node.
     * Compute geometry of cube.
	 * @exception java.io.IOException
	 */
	private Hashtable parseCube(String currentName, StreamTokenizer tok)
		throws IOException {

		PdMatrix	m;
        // The default is 2 by 2 by 2. width, height and depth replace the x, y and z entries one
        // at a time.
        PdVector theSize = new PdVector(2.,2.,2.);
		PgJvxSrc		jvxobj;
		PwPlatonic		cube;
		PgElementSet	theElementSet;

		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of Cube
		tok.nextToken();
		if( !"Cube".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse Cube fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;

			if( tmpStr.equals("width") ){
				Double width = parseDouble(tok);
                theSize.setEntry(0, width.doubleValue());
                nodeTable.put("width", width);
				continue;
			}
			if( tmpStr.equals("height") ){
				Double height = parseDouble(tok);
                theSize.setEntry(1, height.doubleValue());
                nodeTable.put("height", height);
				continue;
			}
			if( tmpStr.equals("depth") ){
				Double depth = parseDouble(tok);
                theSize.setEntry(2, depth.doubleValue());
                nodeTable.put("depth", depth);
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		// The size vector is applied to the cube by the same scaling as in parseBox.
		cube = new PwPlatonic();
		cube.setSolidType(1);	// cube
		cube.compute();
		theElementSet = (PgElementSet)cube.getGeometry();

		PdVector bbox[] = theElementSet.getBounds();

		// Always transform cube with current size vector.
		PdVector bboxSize = PdVector.subNew(bbox[1] , bbox[0]);
    	m = new PdMatrix(4);
    	m.setIdentity();
    	for( int i=0; i<3; i++ ){
            m.setEntry(i, i, theSize.getEntry(i)/bboxSize.getEntry(i));
		}
		theElementSet.setModelMatrix(m);
		theElementSet.applyModelingMatrix();
		theElementSet.setModelMatrix(null);

		jvxobj = theElementSet.getJvx();
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		jvxobj.setType(33);	// surface set
		jvxobj.showEdges(false);

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML Cone node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseCone(String currentName, StreamTokenizer tok)
		throws IOException {

		PgElementSet    coneBoot, coneSide;

		double			tmpDouble;

		PgJvxSrc		jvxobj;

		// These are the VRML defaults: bottom radius 1, height 2, side and bottom both present.
		// distU sets the radial resolution of side and disk.
		double			botRad	= 1.0;
		double			height	= 2.0;
		boolean			side	= true;
		boolean			bottom	= true;
		int				distU	= 17;	// Number of radial points

		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of Cone
		tok.nextToken();
		if( !"Cone".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse Cone fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
			if (tmpStr == null) 
				break;
			if( tmpStr.equals("bottomRadius") ){
				tmpDouble = parseDouble(tok).doubleValue();
				botRad = tmpDouble;
                nodeTable.put("bottomRadius", new Double(tmpDouble));
				continue;
			}
			if( tmpStr.equals("height") ){
				tmpDouble = parseDouble(tok).doubleValue();
				height = tmpDouble;
                nodeTable.put("height", new Double(tmpDouble));
				continue;
			}
			if( tmpStr.equals("side") ){
				Boolean v = parseBoolean(tok);
				side = v.booleanValue();
                nodeTable.put("side", v);
				continue;
			}
			if( tmpStr.equals("bottom") ){
				Boolean v = parseBoolean(tok);
				bottom = v.booleanValue();
                nodeTable.put("bottom", v);
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		// A cone with neither part returns a table without a geometry entry, and parseShape then
		// throws on the missing geometry.
		if(!side && !bottom) {
			PsDebug.warning("cone has no visible faces, no cone allocated.");
			return nodeTable;
		}

		PgElementSet theGeometry = null;

		if(side) {
			coneSide = new PgElementSet(3);

			coneSide.computeCone(distU, 2, botRad, height);
		}
		else
			coneSide = null;

		if(bottom) {
			coneBoot = new PgElementSet(3);

			coneBoot.computeDisk(2, distU, botRad);
			// The disk is flipped and then moved by half the height toward negative z to form the
			// base.
			coneBoot.flipOrientation();		// Flip orientation of the disk
			PdMatrix matrixJV = new PdMatrix(4);
			matrixJV.setIdentity();
			matrixJV.setEntry(2, 3, -height/2.0);	// Move along z axis
			coneBoot.setModelMatrix(matrixJV);
			coneBoot.applyModelingMatrix();	// Apply orientation matrix
			coneBoot.setModelMatrix(null);
		}
		else
			coneBoot = null;

		// Side and base are merged into one element set, and close makes their shared rim
		// connected.
		if(side && bottom) {
			theGeometry = coneSide;
			theGeometry.merge(coneBoot);
			theGeometry.close();	// Make side area disjoint in theGeometry.
		} else if(side) {
			theGeometry = coneSide;
		} else if(bottom) {
			theGeometry = coneBoot;
		}

		// The parts are built along the z axis. A rotation of -90 degrees about x maps (x,y,z) to
		// (x,z,-y), which puts the axis along y as VRML expects.
		PdMatrix matrixVRML = PuReflect.rotateLine(new PdVector(0., 0., 0.),
												new PdVector(1., 0., 0.),
												-0.5*Math.PI);
		theGeometry.setModelMatrix(matrixVRML);
		theGeometry.applyModelingMatrix();	// Apply orientation matrix
		theGeometry.setModelMatrix(null);

		jvxobj = theGeometry.getJvx();
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		jvxobj.setType(33);	// surface set
		jvxobj.showEdges(false);

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML Cylinder node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseCylinder(String currentName, StreamTokenizer tok)
		throws IOException {

		PgElementSet	        cylinTop, cylinBot, cylinSide;

		double					tmpDouble;

		PgJvxSrc				jvxobj;

		// These are the VRML defaults: radius 1, height 2, side, top and bottom all present.
		double					botRad = 1.0;
		double					height = 2.0;
		boolean					side   = true;
		boolean					bottom = true;
		boolean					top    = true;

		int						distU  = 17;		// Number of radial points

		Hashtable 				nodeTable = new Hashtable();

		// Read opening '{' of Cylinder
		tok.nextToken();
		if( !"Cylinder".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse Cylinder fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;
			if( tmpStr.equals("radius") ){
				tmpDouble = parseDouble(tok).doubleValue();
				botRad = tmpDouble;
                nodeTable.put("radius", new Double(tmpDouble));
				continue;
			}
			if( tmpStr.equals("height") ){
				tmpDouble = parseDouble(tok).doubleValue();
				height = tmpDouble;
                nodeTable.put("height", new Double(tmpDouble));
				continue;
			}
			if( tmpStr.equals("side") ){
				Boolean v = parseBoolean(tok);
				side = v.booleanValue();
                nodeTable.put("side", v);
				continue;
			}
			if( tmpStr.equals("bottom") ){
				Boolean v = parseBoolean(tok);
				bottom = v.booleanValue();
                nodeTable.put("bottom", v);
				continue;
			}
			if( tmpStr.equals("top") ){
				Boolean v = parseBoolean(tok);
				top = v.booleanValue();
                nodeTable.put("top", v);
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		// A cylinder with no part returns a table without a geometry entry, and parseShape then
		// throws.
		if(!side && !bottom && !top) {
			PsDebug.warning("cylinder has no visible faces, no cylinder allocated.");
			return nodeTable;
		}

		if(side) {
			cylinSide = new PgElementSet(3);

			cylinSide.computeCylinder(distU, 2, botRad, height);	
		}
		else
			cylinSide = null;

		if(bottom) {
			cylinBot = new PgElementSet(3);

			cylinBot.computeDisk(2, distU, botRad);
			cylinBot.flipOrientation();    	// Flip orientation of the disk
			PdMatrix matrixJV = new PdMatrix(4);
			matrixJV.setIdentity();
			matrixJV.setEntry(2, 3, -height/2.0);	// Move along z axis
			cylinBot.setModelMatrix(matrixJV);
			cylinBot.applyModelingMatrix();	// Apply orientation matrix
			cylinBot.setModelMatrix(null);
		}
		else
			cylinBot = null;

		if(top) {
			cylinTop = new PgElementSet(3);

			cylinTop.computeDisk(2, distU, botRad);
			PdMatrix matrixJV = new PdMatrix(4);
			matrixJV.setIdentity();
			// The top disk keeps its orientation and is moved by half the height toward positive
			// z. The bottom disk is flipped and moved the other way.
			matrixJV.setEntry(2, 3, height/2.0);
			cylinTop.setModelMatrix(matrixJV);
			cylinTop.applyModelingMatrix();	// Apply orientation matrix
			cylinTop.setModelMatrix(null);
		}
		else
			cylinTop = null;

		PgElementSet cylin;
		// The first present part collects the others by merging, in the order side, bottom, top.
		if(side) {
			cylin = cylinSide;
			if(bottom)
				cylin.merge(cylinBot);
			if(top)
				cylin.merge(cylinTop);
		} else {
			if(bottom) {
				cylin = cylinBot;
				if(top)
					cylin.merge(cylinTop);
			} else
				cylin = cylinTop;
		}
		// close runs for every combination, including a single part.
		cylin.close();

		// The same -90 degree rotation about x as in parseCone maps the z axis onto the y axis.
		PdMatrix matrixVRML = PuReflect.rotateLine(new PdVector(0., 0., 0.),
												new PdVector(1., 0., 0.),
												-0.5*Math.PI);
		cylin.setModelMatrix(matrixVRML);
		cylin.applyModelingMatrix();	// Apply orientation matrix
		cylin.setModelMatrix(null);

		jvxobj = cylin.getJvx();
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		jvxobj.setType(33);	// surface set
		jvxobj.showEdges(false);

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML Sphere node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseSphere(String currentName, StreamTokenizer tok)
		throws IOException {

		PgJvxSrc		        jvxobj;
		double					tmpDouble,  radius;
		PgElementSet			theElementSet;

		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of Sphere
		tok.nextToken();
		if( !"Sphere".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		radius = 1.0;
		// Parse Sphere fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;

			if( tmpStr.equals("radius") ){
				tmpDouble = parseDouble(tok).doubleValue();
				radius = tmpDouble;
                nodeTable.put("radius", new Double(tmpDouble));
				continue;
			}

			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		theElementSet = new PgElementSet(3);
	
		// The sphere is tessellated with fixed resolution arguments, whatever the radius.
		theElementSet.computeSphere(17, 9, radius);	

		jvxobj = theElementSet.getJvx();
		if (currentName != null) jvxobj.setName(currentName);
		if (m_bVRML_1_MODE) {
			// Fetch name passed via "Info" node if given.
			if (currentName != null) {
				m_currentName = null;
			}
			assignVRML1Globals(jvxobj);
		}

		jvxobj.setType(33);	// surface set
		jvxobj.showEdges(false);

		m_geometries.put(jvxobj, jvxobj);
		nodeTable.put("geometry",jvxobj);
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML 1.0 ShapeHints node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseShapeHints(StreamTokenizer tok)
		throws IOException {

		String 	val;
		Hashtable nodeTable = new Hashtable();
		Double tmpDouble;

		// Default values for vertexOrdering:
		int vertOrd  		= UNKNOWN_ORDERING;
        // Only creaseAngle affects later geometry, through m_creaseAngle, which
        // parseIndexedFaceSet reads in 1.0 mode. Ordering, shape type and face type are only
        // recorded.
        int shapeType 		= UNKNOWN_SHAPE_TYPE;
        int faceType  		= CONVEX;

		// Read opening '{' of ShapeHints
		tok.nextToken();
		if( !"ShapeHints".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse ShapeHints fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;
																	
			if( tmpStr.equals("vertexOrdering") ){
				val = parseWord(tok);	 
				// An unrecognised ordering word keeps UNKNOWN_ORDERING.
				if( "CLOCKWISE".equals(val) )  vertOrd = CLOCKWISE;
				else if( "COUNTERCLOCKWISE".equals(val) ) vertOrd = COUNTERCLOCKWISE;
                nodeTable.put("vertexOrdering", new Integer(vertOrd));
				continue;
			}
			if( tmpStr.equals("shapeType") ){
				val = parseWord(tok);	 
				if( "SOLID".equals(val) ) shapeType = SOLID;
                nodeTable.put("shapeType", new Integer(shapeType));
				continue;
			}
			if( tmpStr.equals("faceType") ){
				val = parseWord(tok);	 
				if( "CONVEX".equals(val) ) faceType = CONVEX;
                nodeTable.put("faceType", new Integer(faceType));
				continue;
			}
			if( tmpStr.equals("creaseAngle") ){
				tmpDouble = parseDouble(tok);
				m_creaseAngle = tmpDouble.doubleValue();
                nodeTable.put("creaseAngle", tmpDouble);
				continue;
			}
		}																	
		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML OrthographicCamera node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseOrthographicCamera(String currentName, StreamTokenizer tok)
		throws IOException {

		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of OrthographicCamera
		tok.nextToken();
		if( !"OrthographicCamera".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// The display option is created on first use. Cameras, lights, background and title from
		// all nodes then accumulate in this one object.
		if (super.m_displayOption == null)
			super.m_displayOption 	= new PvDisplayOption();

		// These are the VRML camera defaults: position (0,0,1) and no rotation.
		PdVector position = new PdVector(0., 0., 1.);
        PdMatrix orientation= new PdMatrix(4);
		orientation.setIdentity();

		// Parse OrthographicCamera fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;

			if( tmpStr.equals("position") ){
				position = parsePdVector(tok, 3);
                nodeTable.put("position", position);
				continue;
			}
			if( tmpStr.equals("orientation") ){
				// The axis x y z is read before the angle, following the VRML field layout of axis
				// first, then angle.
				boolean success = PuReflect.makeRotation(orientation, 
									parsePdVector(tok, 3), 
									parseDouble(tok).doubleValue());
				if (success)
                    nodeTable.put("rotation", orientation);
				continue;
			}
			if( tmpStr.equals("focalDistance") ){
				nodeTable.put("focalDistance", parseDouble(tok));
				continue;
			}
			if( tmpStr.equals("height") ){
				nodeTable.put("height", parseDouble(tok));
				continue;
			}
		}

		// Compute look at point etc...
		PdVector up=new PdVector(0.,1.,0.);
		PdVector dir=new PdVector(0.,0.,-1.);
		// The default up vector (0,1,0) and view direction (0,0,-1) are rotated by the
		// orientation. The interest point then lies one unit ahead of the position.
		up.leftMultMatrix(orientation);
		dir.leftMultMatrix(orientation);
		PdVector interest=PdVector.addNew(position,dir);
		// Roll is the signed angle, in degrees, from the rotated up vector to the z axis projected
		// orthogonally to the view direction.
		double roll=PdVector.angleWithOrientation(up,
			new PdVector(0.,0.,1.).orthogonalPart(null, dir), dir)*180./Math.PI;

		// Each camera node appends a new camera at index numCams, after any existing ones.
		int numCams				= super.m_displayOption.getNumCameras();
		super.m_displayOption.setNumCameras(numCams+1);

		if (currentName != null) {
			super.m_displayOption.setCameraName(numCams, currentName);
		}

		super.m_displayOption.setCameraProjection(numCams, 1);	// orthographic
		super.m_displayOption.setCameraInterest(numCams, interest);
		super.m_displayOption.setCameraPosition(numCams, position);
		// Projection 1 with a zero field of view marks this camera as orthographic; the height
		// field is only recorded.
		super.m_displayOption.setCameraFieldOfView(numCams, 0.);
		super.m_displayOption.setCameraRoll(numCams, roll);

		return nodeTable;
	}

	/**
	 * Parse field/value pairs of a VRML PerspectiveCamera node.
	 * @exception java.io.IOException
	 */
	private Hashtable parsePerspectiveCamera(String currentName, StreamTokenizer tok)
		throws IOException {

		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of PerspectiveCamera
		tok.nextToken();
		if( !"PerspectiveCamera".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		if (super.m_displayOption == null)
			super.m_displayOption 	= new PvDisplayOption();

		PdVector position = new PdVector(0., 0., 1.);
        // The look-at and roll derivation below is the same as for OrthographicCamera. The field
        // of view is fixed and does not depend on any field.
        PdMatrix orientation= new PdMatrix(3);
		orientation.setIdentity();

		// Parse PerspectiveCamera fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;

			if( tmpStr.equals("position") ){
				position = parsePdVector(tok, 3);
                nodeTable.put("position", position);
				continue;
			}
			if( tmpStr.equals("orientation") ){
				boolean success = PuReflect.makeRotation(orientation, 
									parsePdVector(tok, 3), 
									parseDouble(tok).doubleValue());
				if (success)
                    nodeTable.put("rotation", orientation);
				continue;
			}
			if( tmpStr.equals("focalDistance") ){
				nodeTable.put("focalDistance", parseDouble(tok));
				continue;
			}
			if( tmpStr.equals("height") ){
				nodeTable.put("height", parseDouble(tok));
				continue;
			}
		}

		// Compute look at point etc...
		PdVector up=new PdVector(0.,1.,0.);
		PdVector dir=new PdVector(0.,0.,-1.);
		up.leftMultMatrix(orientation);
		dir.leftMultMatrix(orientation);
		PdVector interest=PdVector.addNew(position,dir);
		double roll=PdVector.angleWithOrientation(up,
			new PdVector(0.,0.,1.).orthogonalPart(null, dir), dir)*180./Math.PI;

		int numCams				= super.m_displayOption.getNumCameras();
		super.m_displayOption.setNumCameras(numCams+1);

		if (currentName != null) {
			super.m_displayOption.setCameraName(numCams, currentName);
		}

		super.m_displayOption.setCameraProjection(numCams, 0);	// perspective
		super.m_displayOption.setCameraInterest(numCams, interest);
		super.m_displayOption.setCameraPosition(numCams, position);
		super.m_displayOption.setCameraFieldOfView(numCams, 0.5);
		super.m_displayOption.setCameraRoll(numCams, roll);
		return nodeTable;
	}

	/**
	 * Parse an VRML directional light node and put the information into m_displayOption.
	 * @exception java.io.IOException
	 */ 
	private Hashtable parseDirectionalLight(String currentName, StreamTokenizer tok)
		throws IOException{

		Double	tmpDouble;
		Color 	color;
		Boolean	tmpBoolean;
		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of DirectionalLight
		tok.nextToken();
		if( !"DirectionalLight".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		if (super.m_displayOption == null)
			super.m_displayOption 	= new PvDisplayOption();

		// The light is appended and given defaults before its fields are read, so each field
		// overwrites one default.
		int numLights			= super.m_displayOption.getNumLights();
		super.m_displayOption.setNumLights(numLights+1);

		if (currentName != null) {
			super.m_displayOption.setLightName(numLights, currentName);
		}

		super.m_displayOption.setLightType(numLights, 1);	// parallel light
		super.m_displayOption.setLightIntensity(numLights, 1.0);
		super.m_displayOption.setLightColor(numLights, Color.white);
		super.m_displayOption.setLightInterest(numLights, new PdVector(0., 0., 0.));
		super.m_displayOption.setLightPosition(numLights, new PdVector(0., 0., 1.));
		super.m_displayOption.setLightSwitchedOn(numLights, true);
		// Parse DirectionalLight fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
	  		if (tmpStr == null) 
				break;

			if( tmpStr.equals("ambientIntensity") ){
				// The value after ambientIntensity is not consumed here. The next parseWord reads
				// it as a word that matches no field, and it is ignored.
				continue;
			}
			if( tmpStr.equals("color") ){
				color = parseColor(tok);
				super.m_displayOption.setLightColor(numLights, color);
				nodeTable.put("color", color);
				continue;
			 }
			 if( tmpStr.equals("direction") ){
				PdVector direction = parsePdVector(tok, 3);
				// A zero direction cannot be normalized and leaves the default position.
				if (!direction.normalize()) {
					PsDebug.warning("normalization of light direction failed.");
					continue;
				}
				// A parallel light is stored as a position opposite its direction, with the
				// interest at the origin. Example: direction (0,0,-2) is stored as position
				// (0,0,1). The vector is then negated back for the node table.
				direction.multScalar(-1.);
				super.m_displayOption.setLightPosition(numLights, direction);
				direction.multScalar(-1.);
				nodeTable.put("direction", direction);
				continue;
			}
			if( tmpStr.equals("intensity") ){
				tmpDouble = parseDouble(tok);
				super.m_displayOption.setLightIntensity(numLights, tmpDouble.doubleValue());
                nodeTable.put("intensity", tmpDouble);
				continue;
			}
			if( tmpStr.equals("on") ){
				tmpBoolean = parseBoolean(tok);
				super.m_displayOption.setLightSwitchedOn(numLights, tmpBoolean.booleanValue());
                nodeTable.put("on", tmpBoolean);
				continue;
			}
		}

		// Any switched-on light selects the shaded lighting model for the whole display.
		if (super.m_displayOption.isLightSwitchedOn(numLights)) {
			super.m_displayOption.setLightingModel(1);	// shaded
		}

		return nodeTable;
	}

	/**
	 * Parse an VRML point light node and put the information into
	 * super.m_displayOption.
	 * @exception java.io.IOException
	 */
	private Hashtable parsePointLight(String currentName, StreamTokenizer tok)
		throws IOException {

		PdVector tmpVertex;
		Double	tmpDouble;
		Color 	color;
		Boolean	tmpBoolean;
		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of PointLight
		tok.nextToken();
		if( !"PointLight".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		if (super.m_displayOption == null)
			super.m_displayOption 	= new PvDisplayOption();

		int numLights			= super.m_displayOption.getNumLights();
		super.m_displayOption.setNumLights(numLights+1);

		if (currentName != null) {
			super.m_displayOption.setLightName(numLights, currentName);
		}

		super.m_displayOption.setLightType(numLights, 2);	// point light
		super.m_displayOption.setLightIntensity(numLights, 1.0);
		super.m_displayOption.setLightColor(numLights, Color.white);
		super.m_displayOption.setLightInterest(numLights, new PdVector(0., 0., 0.));
		// A point light starts at the origin; location moves it.
		super.m_displayOption.setLightPosition(numLights, new PdVector(0., 0., 0.));
		super.m_displayOption.setLightSwitchedOn(numLights, true);
		// radius replaces this falloff default.
		super.m_displayOption.setLightFalloff(numLights, 100.0);
		// Parse PointLight fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;

			if( tmpStr.equals("ambientIntensity") ){
				continue;
			}
			if( tmpStr.equals("color") ){
				color = parseColor(tok);
				super.m_displayOption.setLightColor(numLights, color);
				nodeTable.put("color", color);
				continue;
			}
			if( tmpStr.equals("intensity") ){
				tmpDouble = parseDouble(tok);
				super.m_displayOption.setLightIntensity(numLights, tmpDouble.doubleValue());
                nodeTable.put("intensity", tmpDouble);
				continue;
			}
			if( tmpStr.equals("location") ){
				tmpVertex = parsePdVector(tok, 3);
				super.m_displayOption.setLightPosition(numLights, tmpVertex);
				nodeTable.put("location", tmpVertex);
				continue;
			}
			if( tmpStr.equals("on") ){
				tmpBoolean = parseBoolean(tok);
				super.m_displayOption.setLightSwitchedOn(numLights, tmpBoolean.booleanValue());
                nodeTable.put("on", tmpBoolean);
				continue;
			}
			if( tmpStr.equals("radius") ){
				tmpDouble = parseDouble(tok);
				super.m_displayOption.setLightFalloff(numLights, tmpDouble.doubleValue());
                nodeTable.put("radius", tmpDouble);
				continue;
			}
		}

		if (super.m_displayOption.isLightSwitchedOn(numLights)) {
			super.m_displayOption.setLightingModel(1);	// shaded
		}

		return nodeTable;
	}

	/**
	 * Parse an VRML spot light node and put the information into
	 * super.m_displayOption.
	 * @exception java.io.IOException
	 */ 
	private Hashtable parseSpotLight(String currentName, StreamTokenizer tok)
		throws IOException {
		PdVector	tmpVertex;
		Double	tmpDouble;
		Color color;
		Boolean	tmpBoolean;
		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of SpotLight
		tok.nextToken();
		if( !"SpotLight".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		if (super.m_displayOption == null)
			super.m_displayOption 	= new PvDisplayOption();

		int numLights			= super.m_displayOption.getNumLights();
		super.m_displayOption.setNumLights(numLights+1);

		if (currentName != null) {
			super.m_displayOption.setLightName(numLights, currentName);
		}

		super.m_displayOption.setLightType(numLights, 3);	// spot light
		super.m_displayOption.setLightIntensity(numLights, 1.0);
		super.m_displayOption.setLightColor(numLights, Color.white);
		// beamWidth and cutOffAngle both set this one light angle, so whichever comes last in the
		// file wins.
		super.m_displayOption.setLightAngle(numLights, 0.5*Math.PI);
		super.m_displayOption.setLightCorona(numLights, 0.);
		super.m_displayOption.setLightInterest(numLights, new PdVector(0., 0.,-1.));
		super.m_displayOption.setLightPosition(numLights, new PdVector(0., 0., 0.));
		super.m_displayOption.setLightSwitchedOn(numLights, true);
		super.m_displayOption.setLightFalloff(numLights, 100.0);
		// Parse SpotLight fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;

			if( tmpStr.equals("ambientIntensity") ){
				continue;
			}
			if( tmpStr.equals("color") ){
				color = parseColor(tok);
				super.m_displayOption.setLightColor(numLights, color);
				nodeTable.put("color", color);
				continue;
			}
			if( tmpStr.equals("intensity") ){
				tmpDouble = parseDouble(tok);
				super.m_displayOption.setLightIntensity(numLights, tmpDouble.doubleValue());
                nodeTable.put("intensity", tmpDouble);
				continue;
			}
			if( tmpStr.equals("beamWidth") ){
				tmpDouble = parseDouble(tok);
				super.m_displayOption.setLightAngle(numLights, tmpDouble.doubleValue());
                nodeTable.put("beamWidth", tmpDouble);
				continue;
			}
			if( tmpStr.equals("cutOffAngle") ){
				tmpDouble = parseDouble(tok);
				super.m_displayOption.setLightAngle(numLights, tmpDouble.doubleValue());
                nodeTable.put("cutOffAngle", tmpDouble);
				continue;
			}
			if( tmpStr.equals("direction") ){
				PdVector direction = parsePdVector(tok, 3);
				if (!direction.normalize()) {
					PsDebug.warning("normalization of light direction failed.");
					continue;
				}
				// The interest is kept at position plus the unit direction. Example: the default
				// origin and direction (1,0,0) give interest (1,0,0).
				PdVector interest = PdVector.addNew(super.m_displayOption.getLightPosition(numLights), direction);
				super.m_displayOption.setLightInterest(numLights, interest);
				nodeTable.put("direction", direction);
				continue;
			}
			if( tmpStr.equals("location") ){
				// The offset from position to interest is preserved when the light moves.
				// Continuing the example, location (0,2,0) gives interest (1,2,0), whichever of
				// the two fields came first.
				PdVector dir = PdVector.subNew(super.m_displayOption.getLightInterest(numLights),
						super.m_displayOption.getLightPosition(numLights));
				tmpVertex = parsePdVector(tok, 3);
				super.m_displayOption.setLightPosition(numLights, tmpVertex);
				super.m_displayOption.setLightInterest(numLights, PdVector.addNew(tmpVertex, dir));
				nodeTable.put("location", tmpVertex);
				continue;
			}
			if( tmpStr.equals("on") ){
				tmpBoolean = parseBoolean(tok);
				super.m_displayOption.setLightSwitchedOn(numLights, tmpBoolean.booleanValue());
                nodeTable.put("on", tmpBoolean);
				continue;
			}
			if( tmpStr.equals("radius") ){
				tmpDouble = parseDouble(tok);
				super.m_displayOption.setLightFalloff(numLights, tmpDouble.doubleValue());
                nodeTable.put("radius", tmpDouble);
				continue;
			}
		}

		if (super.m_displayOption.isLightSwitchedOn(numLights)) {
			super.m_displayOption.setLightingModel(1);	// shaded
		}

		return nodeTable;
	}

	/**
	 * Parse an VRML background node and put the information into
	 * super.m_displayOption. Only the first sky color is used.
	 * @exception java.io.IOException
	 */
	private Hashtable parseBackground(StreamTokenizer tok)
		throws IOException {

		Color		color;
		Hashtable nodeTable = new Hashtable();

		// Read opening '{' of Background
		tok.nextToken();
		if( !"Background".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Black stays the background when no skyColor is given, and it is still written to the
		// display option.
		color					= Color.black;

		// Parse Background fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
			if (tmpStr == null) 
				break;

			if( tmpStr.equals("skyColor") ){
				Color tmpColors[] =	parseMFColor(tok);
				if (tmpColors != null && tmpColors.length > 0)
					color = tmpColors[0];
                nodeTable.put("skyColor", tmpColors);
				continue;
			}
			// Found unknown field, skip it
			tok.pushBack();
			PgWrlLoader.parseUnknown(tok);
		}

		if (super.m_displayOption == null)
			super.m_displayOption 	= new PvDisplayOption();

		super.m_displayOption.setBackgroundColor(color);

		return nodeTable;
	}

	/**
	 * Assign global color variables to current node
	 * (VRML 1.0 format compatibility).
	 */
	private void assignVRML1Globals(PgElementSet theObject) {
		//assign name
		if (m_currentName != null) {
			// This overload does not apply m_shininess; only the PgJvxSrc overload does.
			theObject.setName(m_currentName);
			m_currentName = null;
		}
		// Only handle diffuse color as current one so far.
		if (m_colorDiffuse != null)
			theObject.setGlobalElementColor(m_colorDiffuse);
		if (m_colorSpecular != null)
			theObject.setSpecularColor(m_colorSpecular);
		// Set transparency as well.
		if (m_transparency != null) {
			theObject.setTransparency(m_transparency.doubleValue());
			if (m_transparency.doubleValue() > 0.)
				theObject.showTransparency(true);
		}
	}

	/**
	 * Assign global color variables to current node
	 * (VRML 1.0 format compatibility).
	 */
	private void assignVRML1Globals(PgJvxSrc theObject) {
		//assign name
		if (m_currentName != null) {
			// The pending Info name is consumed here, so it names only the next geometry.
			theObject.setName(m_currentName);
			m_currentName = null;
		}
		// Only handle diffuse color as current one so far.
		if (m_colorDiffuse != null)
			theObject.setGlobalElementColor(m_colorDiffuse);
		if (m_colorSpecular != null)
			theObject.setSpecularColor(m_colorSpecular);
		// Set shininess and transparency as well.
		if (m_shininess != null)
			theObject.setShininess(m_shininess.doubleValue());
		// A transparency above 0 also switches transparency display on; a value of 0 sets it but
		// leaves display off.
		if (m_transparency != null) {
			theObject.setTransparency(m_transparency.doubleValue());
			if (m_transparency.doubleValue() > 0.)
				theObject.showTransparency(true);
		}
	}

	/**
	 * Parse an VRML material node. Store values as global values
	 * for later attachment to the subsequent geometry node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseMaterial(StreamTokenizer tok)
		throws IOException {

		// Values go both into the node table, which parseShape reads in 2.0 files, and into the
		// current material fields, which assignVRML1Globals reads in 1.0 files.
		Hashtable nodeTable= new Hashtable();
		// Read opening '{' of Material
		tok.nextToken();
		if( !"Material".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse Material fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
			if (tmpStr == null)
				break;

			if( tmpStr.equals("ambientIntensity") ){
				// ambientIntensity is recorded only; nothing applies it.
				nodeTable.put("ambientIntensity", parseDouble(tok));
				continue;
			}
			if( tmpStr.equals("diffuseColor") ){
				m_colorDiffuse	= parseColor(tok);
				nodeTable.put("diffuseColor", m_colorDiffuse);
				continue;
			}
			if( tmpStr.equals("emissiveColor") ){
				m_colorEmissive	= parseColor(tok);
				nodeTable.put("emissiveColor", m_colorEmissive);
				continue;
			}
			if( tmpStr.equals("shininess") ){
				m_shininess	= parseDouble(tok);
				nodeTable.put("shininess", m_shininess);
				continue;
			}
			if( tmpStr.equals("specularColor") ){
				m_colorSpecular	= parseColor(tok);
				nodeTable.put("specularColor", m_colorSpecular);
				continue;
			}
			if( tmpStr.equals("transparency") ){	// value lies between 0 and 1
				m_transparency	= parseDouble(tok);
				nodeTable.put("transparency", m_transparency);
				continue;
			}
		}
		return nodeTable;
	}

	/**
	 * Parse a VRML appearance node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseAppearance(StreamTokenizer tok)
		throws IOException {
		String		texture;
		Hashtable	nodeTable = null;
		Hashtable	matMap = null;
		String 		tmpStr;

		// Read opening '{' of Appearance
		tok.nextToken();
		if( !"Appearance".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Only material, texture and textureTransform are accepted. Any other field throws, which
		// ends the whole parse.
		nodeTable = new Hashtable();

		// Parse Appearance fields
		for ( boolean l = true; l; ) {
			tmpStr = parseWord(tok);
		  	if (tmpStr == null)
				break;

			if( tmpStr.equals("material") ){//parse nested material node
				matMap = parseSFNode(tok);
				if (matMap == null)
					throw new IOException();
				nodeTable.put("material", matMap);
				continue;
			}
			if( tmpStr.equals("texture") ){
				texture = parseTexImage(tok);
				if (texture == null)
					throw new IOException("parsing texture image failed");
				nodeTable.put("texture", texture);
				continue;
			}
			if( tmpStr.equals("textureTransform")){
				// The textureTransform node is skipped as a whole and nothing is stored for it.
				parseUnknown(tok);
				// currently not supported by JavaView
				continue;
			}

			// Found unknown field
			throw new IOException(tok.toString());
		}
		return nodeTable;
	}

	/**
	 * Parse image texture. Find name of image texture file, if needed.
	 * @exception java.io.IOException
	 */
	private static String parseTexImage(StreamTokenizer tok)
		throws IOException {
		String 	textureName = null;
        String[] fileList = null;

		// Read type of texture node
		tok.nextToken();

		// The word after texture must name one of three texture node types. Any other word,
		// including DEF or USE, throws.
		if( "ImageTexture".equals(tok.sval) ){
			// This skips the '{' of ImageTexture. The loop ends when parseWord consumes the
			// closing '}'.
			tok.nextToken();		
			// Parse ImageTexture fields
			for ( boolean l = true; l; ) {
				String tmpStr = parseWord(tok);
			  	if (tmpStr == null) 
					break;
				if( tmpStr.equals("url") ){// image file
					fileList = parseMFString(tok);
					continue;
				}
				if( tmpStr.equals("repeatS")){
				    parseBoolean(tok);
					// ignore currently at least
				    continue;
				}
				if( tmpStr.equals("repeatT")){
				    parseBoolean(tok);
					// ignore currently at least
				    continue;
				}

			}
			// Only the first url is returned, so alternative image names are dropped.
			if (fileList != null && fileList.length > 0)
				textureName = fileList[0];	// only first image is loaded.
		} else if( "MovieTexture".equals(tok.sval) ){
			// A movie or pixel texture returns null with its body unread, and parseAppearance then
			// throws.
			PsDebug.warning("movie texture not supported yet.");
			textureName = null;
		} else if( "PixelTexture".equals(tok.sval) ){
			PsDebug.warning("pixel texture not supported yet.");
			textureName = null;
		}  else {
			throw new IOException("failed parsing texture image");
		} 
		return textureName;
	}

	/**
	 * Parse a VRML Shape node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseShape(StreamTokenizer tok, Vector geomList)
								  throws IOException{

		PgJvxSrc			geom;
		Hashtable	geomHashtable	= null;
		Hashtable	appearanceHash	= null;
		Hashtable	nodeTable		= new Hashtable();

		// Read opening '{' of Shape
		tok.nextToken();
		if( !"Shape".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		// Parse Shape fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
			if (tmpStr == null)
				break;
			// Only appearance and geometry are accepted; any other Shape field throws.
			if( tmpStr.equals("appearance") ){//parse nested appearance node
				appearanceHash = parseSFNode(tok);
				if (appearanceHash == null)
					throw new IOException("failed parsing appearance");
				nodeTable.put("appearance", appearanceHash);
				continue;
			}
			if( tmpStr.equals("geometry") ){
				geomHashtable = parseSFNode(tok);
				// A geometry node that yields null, such as a skipped unknown node, is ignored. A
				// table without a geometry entry, such as a cone with no parts, throws below.
				if (geomHashtable == null)
					continue;
				nodeTable.put("geometry", geomHashtable);
				continue;
			}
			// Found unknown field
			throw new IOException(tok.toString());
		}

		// Set Geometry and attach appearance to it
		if(geomHashtable != null){
			geom = (PgJvxSrc)geomHashtable.get("geometry");
			if (geom == null)
				throw new IOException("failed parsing geometry");
			// Adding to geomList lets an enclosing Transform apply its matrix to this geometry. At
			// top level, geomList is null.
			if(geomList != null)
				geomList.addElement(geom);

			if(appearanceHash != null){
				Hashtable mat = (Hashtable)appearanceHash.get("material");
				// attach material
				if (mat != null) {
					Color diffuse = (Color)mat.get("diffuseColor");
					Color emission= (Color)mat.get("emissiveColor");
					Double shiny = (Double)mat.get("shininess");
					Color specular = (Color)mat.get("specularColor");
					Double transp = (Double)mat.get("transparency");

					// Material colors are mapped by geometry type: emissive color for point sets
					// and polygon sets, diffuse and specular colors for surface sets.
					if(geom.getType()==30) {	// point set
						if (emission != null) geom.setGlobalVertexColor(emission);
					} else 	if(geom.getType()==32) {	// polygon set
						if (emission != null) geom.setGlobalPolygonColor(emission);
					} else if(geom.getType()==33) {	// surface set
						if (diffuse != null) geom.setGlobalElementColor(diffuse);
						if (specular != null) geom.setSpecularColor(specular);
					}

					// Shininess and transparency apply to every geometry type.
					if (shiny != null) geom.setShininess((double)shiny.doubleValue());
					if (transp != null) {
						geom.setTransparency(transp.doubleValue());
                        if (transp.doubleValue() > 0.) geom.showTransparency(true);
					}
				}
				// attach texture
				String texture = (String)appearanceHash.get("texture");
				// Only the image name is attached; loading the image is left to the geometry.
				if (texture != null) 
					geom.setTextureImageName(texture);
				// attach textureTransform
				Hashtable textureTransformHash = (Hashtable)appearanceHash.get("textureTransform");
				if (textureTransformHash != null) {
					// currently not supported by JavaView
					PsDebug.warning("textureTransform not supported yet.");
				}
			}
		}
		return nodeTable;
	}

	/**
	 * Parse a VRML Switch node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseSwitch(StreamTokenizer tok, Vector geomList)
		throws IOException {

		Hashtable	tmpHash;
		Hashtable 	nodeTable = new Hashtable();
		String		tmpStr;
		int			nbChoices=0;

		// Read opening '{' of Switch
		tok.nextToken();
		if( !"Switch".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		for ( boolean l = true; l; ) {
			tmpStr = parseWord(tok);
		    if (tmpStr == null) 
				break;
			// choice is parsed with parseMFNode, so geometries in it reach geomList. All choices
			// are kept; whichChoice and whichChild are only recorded.
			if( tmpStr.equals("choice") ){
				nodeTable.put("choice", parseMFNode(tok, geomList));
				continue;
			}
			if( tmpStr.equals("whichChoice") ){
				nodeTable.put("whichChoice", parseInteger(tok));
				continue;
			}
			if( tmpStr.equals("whichChild") ){
				nodeTable.put("whichChild", parseInteger(tok));
				continue;
			}
			// Any other word is taken as the start of a node and stored as choice_0, choice_1 and
			// so on. These nodes are parsed without geomList, so an enclosing Transform does not
			// move them.
			tok.pushBack();
			tmpHash = parseSFNode(tok);
			if( tmpHash != null)
				nodeTable.put("choice_"+nbChoices++, tmpHash);
		}
		return nodeTable;
	}

	/**
	 * Parse multiple node or single node to a Hashtable and store Geometry to Vector.
	 * @exception java.io.IOException
	 */
	private Hashtable parseMFNode(StreamTokenizer tok, Vector geo)
		throws IOException{

		Hashtable tmpStack = new Hashtable();
		Hashtable tmpStack1;
		// bracketLevel lets this handle both forms. At level 0, one node is parsed and returned;
		// after '[', nodes are read until the matching ']'. Children of the same VRML type replace
		// each other in the table, but each geometry is still appended to geo.
		int	bracketLevel = 0;

		for ( ; ; ) {

			switch (tok.nextToken()) {

				case StreamTokenizer.TT_WORD:
					tok.pushBack();
					// Passing geo on lets Shape, Transform and grouping nodes append their
					// geometries to the caller's list.
					tmpStack1 = parseSFNode(tok, geo);
					if( tmpStack1 != null )
						tmpStack.put((String)tmpStack1.get("vrmlType"),tmpStack1);
					if (bracketLevel == 0)
						return tmpStack;
					continue;

				case '[':
					bracketLevel++;
					continue;

				case ']':
					bracketLevel--;
					if( bracketLevel == 0 )
						return tmpStack;
					continue;

				default:
					throw new IOException(tok.toString());
			}
		}
	}

	/**
	 * Parse single node to a Hashtable.
	 * @exception java.io.IOException
	 */
	private Hashtable parseSFNode(StreamTokenizer tok)
		throws IOException{
		// Nodes parsed through this overload pass no geometries up to an enclosing Transform. The
		// geometry parsers still register them in m_geometries.
		return parseSFNode(tok, null);
	}

	/**
	 * Parse single node to a Hashtable and store Geometry to Vector.
	 * @exception java.io.IOException
	 */
	private Hashtable parseSFNode(StreamTokenizer tok, Vector geo)
		throws IOException{

		String		key;
		String 		name1=null;
		String 		useName;
		Hashtable	string2Name;

		switch( tok.nextToken() ) {

			case StreamTokenizer.TT_WORD:

				key = tok.sval;

				// Discard DEF or USE keyword if given
				string2Name	= null;
				// For the form DEF name Type { ... }, the name is read and then the type word,
				// which is pushed back below so that the node parser can check it.
				if( key.equals("DEF") ){
					name1 = parseWord(tok);
					tok.nextToken();
					key = tok.sval;
				}
				else if( key.equals("PROTO") ){
					// A PROTO is not expanded. Its name is read, parseUnknown is called once for
					// each bracketed part, and null is returned so nothing is recorded.
					PsDebug.warning("identifier not supported, key = "+
						key+" (line = "+tok.lineno()+")");
					parseWord(tok);
					parseUnknown(tok);
					parseUnknown(tok);
					return null;
				}
				else if( key.equals("ROUTE") ){
					// ROUTE a.b TO c.d is read as three words after the keyword; '.' is a word
					// character, so a.b is one word.
					PsDebug.warning("identifier not supported, key = "+
						key+" (line = "+tok.lineno()+")");
					parseWord(tok);
					parseWord(tok);
					parseWord(tok);
					return null;
				}
				else if( key.equals("USE") ){
					// USE returns the very table stored by DEF and builds no new geometry. An
					// unknown name gives null with a warning.
					useName = parseWord(tok);
					if (useName != null)
						string2Name = (Hashtable)m_namedItems.get(useName);
					if (string2Name == null) {
						PsDebug.warning("named node not found in hashtable, name = "+
							useName+" (line = "+tok.lineno()+")");
					}
					return string2Name;
				}

				// Parse standard VRML node
				tok.pushBack();

				// Treat standard nodes.
				Hashtable nodeTable = null;
				// In 1.0 mode the 1.0 node names are tried first. When none matches, nodeCheck
				// becomes false and the 2.0 names below are tried too, so 1.0 files may also use
				// 2.0 nodes.
				boolean nodeCheck = m_bVRML_1_MODE;
				if (m_bVRML_1_MODE) {
					// try VRML 1.0 nodes
					if (key.equals("Separator")) {
						nodeTable = parseSeparator(tok);
					} else if (key.equals("Info")) { // Information node for comments.
						nodeTable = parseInfo(name1, tok);
					} else if (key.equals("NormalBinding")) {
						nodeTable = parseNormalBinding(tok);
					} else if (key.equals("Coordinate3")) {
						nodeTable = parseCoordinate(tok);
					} else if (key.equals("Cube")) {
						nodeTable = parseCube(name1, tok);
					} else if (key.equals("ShapeHints")) {
						nodeTable = parseShapeHints(tok);
					} else if (key.equals("OrthographicCamera")) { // parallel projection
						nodeTable = parseOrthographicCamera(name1, tok);
					} else if (key.equals("PerspectiveCamera")) { // perspective projection
						nodeTable = parsePerspectiveCamera(name1, tok);
					} else { // no VRML 1.0 keyword found
						nodeCheck = false;
					}
				}
				if (!nodeCheck) {
					if( key.equals("Appearance") ){
						nodeTable = parseAppearance(tok);
					} else if( key.equals("DirectionalLight") ){
						nodeTable = parseDirectionalLight(name1, tok);
					} else if( key.equals("PointLight") ){
						nodeTable = parsePointLight(name1, tok);
					} else if( key.equals("SpotLight") ){
						nodeTable = parseSpotLight(name1, tok);
					} else if( key.equals("Background") ){
						nodeTable = parseBackground(tok);
					} else if( key.equals("Material") ){
						nodeTable = parseMaterial(tok);
					} else if( key.equals("Shape") ){
						nodeTable = parseShape(tok, geo);
					} else if( key.equals("Switch") ){
						nodeTable = parseSwitch(tok, geo);
					} else if( key.equals("Anchor") ){
						nodeTable = parseAnchor(tok, geo);
					} else if( key.equals("Billboard") ){
						nodeTable = parseBillboard(tok, geo);
					} else if( key.equals("Collision") ){
						nodeTable = parseCollision(tok, geo);
					} else if( key.equals("Group") ){
						nodeTable = parseGroup(tok, geo);
					} else if( key.equals("Transform") ){ // Concatenates the current transformation matrix.
						nodeTable = parseTransform(tok, geo);
					} else if( key.equals("Color") ){// set color vector
						nodeTable = parseColorSet(tok);
					} else if( key.equals("Coordinate") ){
						nodeTable = parseCoordinate(tok);
					} else if( key.equals("Normal") ){
						nodeTable = parseNormal(tok);
					} else if( key.equals("TextureCoordinate") ){
						nodeTable = parseTextureCoordinate(tok);
					} else if( key.equals("WorldInfo") ){// set hashtable for object info
						nodeTable = parseWorldInfo(tok);
					} else if( key.equals("NavigationInfo") ){
						nodeTable = parseNavigationInfo(tok);
					} else if( key.equals("Viewpoint") ){// Change viewpoint.
						nodeTable = parseViewpoint(tok);
					} else if( key.equals("Box") ){
						nodeTable = parseBox(name1, tok);
					} else if( key.equals("Cone") ){
						nodeTable = parseCone(name1, tok);
					} else if( key.equals("Cylinder") ){
						nodeTable = parseCylinder(name1, tok);
					} else if( key.equals("ElevationGrid") ){
						nodeTable = parseElevationGrid(name1, tok);
					} else if( key.equals("IndexedFaceSet") ){
						nodeTable = parseIndexedFaceSet(name1, tok);
					} else if( key.equals("IndexedLineSet") ){
						nodeTable = parseIndexedLineSet(name1, tok);
					} else if( key.equals("PointSet") ){
						nodeTable = parsePointSet(name1, tok);
					} else if( key.equals("Sphere") ){
						nodeTable = parseSphere(name1, tok);
					} else {
						// Unknown node types are skipped to the end of their body, and nodeTable
						// stays null.
						parseUnknown(tok);
					}
				}
				if (nodeTable != null) {
					// Tagging with the type gives parseVrml, parseMFNode and parseSeparator their
					// key. A DEF name registers the table for later USE, replacing any earlier
					// node of the same name.
					nodeTable.put("vrmlType", key);
					if (name1 != null) 		// store named objects for the USE keyword
						m_namedItems.put(name1, nodeTable);
				}
				return nodeTable;

			default:
				throw new IOException(tok.toString());
		}
	}

	/**
	 * Store title from info node, if it is given. 
	 * @exception java.io.IOException
	 */
	private Hashtable parseInfo(String name, StreamTokenizer tok)
								  throws IOException{

		// Read opening '{' of Info
		tok.nextToken();
		if( !"Info".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();

		Hashtable nodeTable = new Hashtable();
		// Parse Info node
		for ( boolean l=true; l; ) {
			String tmpStr = parseWord(tok);
	    	if( tmpStr==null ) 
				break;
			
			// The Info string is used according to the node's DEF name: with no name it becomes
			// the pending name of the next geometry; BackgroundColor reads it as a color; Title
			// sets the display title; any other name discards it.
			if( tmpStr.equalsIgnoreCase("string") ) {
				String currentString = null;
				// Names are compared ignoring case, so DEF title also sets the title.
				if( name == null ) { // store string temporary if needed
					m_currentName = parseString(tok);
					continue;
				} else if( "BackgroundColor".equalsIgnoreCase(name) ) {
					// The quote characters are ordinary tokens here. These nextToken calls skip
					// them, so the quoted text "r g b" is read as three number words.
					tok.nextToken();
					Color col = parseColor(tok);
					tok.nextToken();
					if (super.m_displayOption == null)
						super.m_displayOption 	= new PvDisplayOption();
		            super.m_displayOption.setBackgroundColor(col);
				} else if( "Title".equalsIgnoreCase(name) ) {
					currentString = parseString(tok);
					if (super.m_displayOption == null)
						super.m_displayOption 	= new PvDisplayOption();
					super.m_displayOption.setTitle(currentString);
				} else { // skip rest of entry
					currentString = parseString(tok);
				}
				continue;
			} else { // skip rest of entry
				tok.pushBack();
				parseUnknown(tok);
			}
		}
		return nodeTable;
	}

	/**
	 * Parse NavigationInfo node. Add a head light and switch it on if requested. 
	 * @exception java.io.IOException
	 */
	private Hashtable parseNavigationInfo(StreamTokenizer tok)
		throws IOException{

		boolean headLight;
		// Read opening '{' of NavigationInfo
		tok.nextToken();
		if( !"NavigationInfo".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();

		PdVector pd;
		// VRML headlight defaults to TRUE, so a NavigationInfo without that field still adds a
		// head light.
		headLight = true;
		Hashtable nodeTable = new Hashtable();

		// Parse NavigationInfo node
		for ( boolean l=true; l; ) {
			String tmpStr = parseWord(tok);
	    	if( tmpStr==null )
				break;
			if( tmpStr.equals("avatarSize") ){
				// These nextToken calls skip the '[' and the ']' around the avatar size list.
				tok.nextToken();
				pd = parsePdVector(tok);
				pd.setLength(3.0);
				nodeTable.put("avatarSize", pd);
				tok.nextToken();
				continue;
			}
			if( tmpStr.equals("headlight") ){
				Boolean v = parseBoolean(tok);
				headLight = v.booleanValue();
                nodeTable.put("headlight", v);
				continue;
			}
			if( tmpStr.equals("speed") ){
				nodeTable.put("speed", parseDouble(tok));
				continue;
			}
			if( tmpStr.equals("type") ){
				String types[] = parseMFString(tok);
				nodeTable.put("type", types);
				continue;
			}
			if( tmpStr.equals("visibilityLimit") ){
				nodeTable.put("visibilityLimit", parseDouble(tok));
				continue;
			}
		}

		// set light for headlight
		if (headLight) {
			if (super.m_displayOption == null)
				super.m_displayOption = new PvDisplayOption();

			// The head light is appended after any lights defined so far; each NavigationInfo with
			// headlight on adds one more.
			int numLights = super.m_displayOption.getNumLights();
			super.m_displayOption.setNumLights(numLights+1);
            super.m_displayOption.setLightType(numLights, 5);	// head light
			super.m_displayOption.setLightIntensity(numLights, 0.8);
			super.m_displayOption.setLightColor(numLights, Color.white);
			super.m_displayOption.setLightSwitchedOn(numLights, true);
		}

		return nodeTable;
	}

	/**
	 * Parse Viewpoint node and add a camera.
	 * @exception java.io.IOException
	 */
	private Hashtable parseViewpoint(StreamTokenizer tok)
		throws IOException{

		// Read opening '{' of Viewpoint
		tok.nextToken();
		if( !"Viewpoint".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();		

		Hashtable nodeTable = new Hashtable();
		// init parameters
		double fieldOfView = 0.785398;
		// These are the VRML defaults for orientation and position; the description defaults to
		// empty.
		PdMatrix orien = new PdMatrix(3);
		orien.setIdentity();
		PdVector position = new PdVector(0., 0., 10.);
		String description = "";

		// Parse Viewpoint fields
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;
			if( tmpStr.equals("fieldOfView") ){
				Double v = parseDouble(tok);
				fieldOfView = v.doubleValue();
                nodeTable.put("fieldOfView", v);
				continue;
			}
			if( tmpStr.equals("jump") ){
				nodeTable.put("jump", parseBoolean(tok));
				continue;
			}
			if( tmpStr.equals("orientation") ){
				boolean success = PuReflect.makeRotation(orien,
									parsePdVector(tok, 3),
									parseDouble(tok).doubleValue());
				if (success)
                    nodeTable.put("rotation", orien);
				continue;
			}
			if( tmpStr.equals("position") ){
				position = parsePdVector(tok, 3);
                nodeTable.put("position", position);
				continue;
			}
			if( tmpStr.equals("description") ){
				description = parseString(tok);
                nodeTable.put("description", description);
				continue;
			}
		}

		// Compute parameters for camera
		PdVector up  = new PdVector(0., 1., 0.);	// up vector
		PdVector dir = new PdVector(0., 0., -1.);	// view direction
		// The look-at point and roll are derived as for the camera nodes, starting from up (0,1,0)
		// and direction (0,0,-1).
		up.leftMultMatrix(orien);
		dir.leftMultMatrix(orien);
		PdVector interest  = PdVector.addNew(position, dir);
		double roll = PdVector.angleWithOrientation(up, 
			new PdVector(0., 0., 1.).orthogonalPart(null, dir),
			dir) * 180./Math.PI;

		// Add a new camera.
		if (super.m_displayOption == null)
			super.m_displayOption = new PvDisplayOption();
		int numCam = super.m_displayOption.getNumCameras();
		super.m_displayOption.setNumCameras(numCam+1);

		super.m_displayOption.setCameraPosition(numCam, position);
		super.m_displayOption.setCameraInterest(numCam, interest);
		super.m_displayOption.setCameraRoll(numCam, roll);
		super.m_displayOption.setCameraFieldOfView(numCam, fieldOfView);
        super.m_displayOption.setCameraProjection(numCam, 0);	// perspective
		// The description, possibly empty, becomes the camera name.
		super.m_displayOption.setCameraName(numCam, description);
		
        return nodeTable;
	}

	/**
	 * Parse color node and store values.
	 * @exception java.io.IOException
	 */
	private Hashtable parseColorSet(StreamTokenizer tok)
		throws IOException{

		Color		col[];
		// Read opening '{' of Color
		tok.nextToken();
		if( !"Color".equals(tok.sval) )
			throw new IOException(tok.toString());
		// Now read color field   
		tok.nextToken();
		// The first nextToken skipped the '{' and this one skips the field name color; neither is
		// checked.
		tok.nextToken();	// contains "color"
		col = parseMFColor(tok);
		if (col == null) 
			return null;
                    
		// In 1.0 mode, the last Color node becomes the color list used by following geometries
		// until another one replaces it.
		if (m_bVRML_1_MODE)		// Store in m_color for IndexedFaceSet, PointSet.
			m_color = col;

		Hashtable nodeTable = new Hashtable();
		nodeTable.put("color", col);
		// If the list was closed by ']', the next token is the node's '}'.
		tok.nextToken();		// Read closing '}' of Color node
		return nodeTable;
	}
                
    /**
     * Parse coordinate node and store values.
     * There are two versions in VRML 1.0 and 2.0 format:
     * "Coordinate" and "Coordinate3".
     * @exception java.io.IOException
     */
    private Hashtable parseCoordinate(StreamTokenizer tok)
		throws IOException{

		PdVector		        coord[];
		// Read opening '{' of Coordinate
		tok.nextToken();
		// Both the 2.0 name Coordinate and the 1.0 name Coordinate3 are accepted; the body layout
		// is the same.
		if( !"Coordinate".equals(tok.sval) && !"Coordinate3".equals(tok.sval) )
			throw new IOException(tok.toString());
		// Now read point field   
		tok.nextToken();
		// The '{' was skipped above; parseVertexArray checks for the field name point itself.
		coord = parseVertexArray(tok, 3);
		if (coord == null) 
			return null;

		// In 1.0 mode, the last coordinate node supplies the vertices of every following geometry
		// until it is replaced.
		if (m_bVRML_1_MODE)		// Store in m_vertex for PointSet etc.
			m_vertex = coord;

		Hashtable nodeTable = new Hashtable();
		nodeTable.put("point", coord);
		tok.nextToken();		// Read closing '}'
		return nodeTable;
	}
                
    /**
     * Parse normal node and store normal vector components.
     * @exception java.io.IOException
     */
    private Hashtable parseNormal(StreamTokenizer tok)
		throws IOException{

		PdVector		        normal[];
		// Read opening '{'
		tok.nextToken();
		if( !"Normal".equals(tok.sval) )
			throw new IOException(tok.toString());
		// Now read vector field   
		tok.nextToken();
		// Normals use the same layout as coordinates, under the field name vector.
		normal = parseVertexArray(tok, 3);
		if (normal == null)
			return null;

		Hashtable nodeTable = new Hashtable();
		nodeTable.put("vector", normal);
		tok.nextToken();		// Read closing '}'
		return nodeTable;
	}

	/**
	 * Parse normalBinding node and store values.
	 * @exception java.io.IOException
	 */
	private Hashtable parseNormalBinding(StreamTokenizer tok)
		throws IOException{

		String		str;
		// Read opening '{'
		tok.nextToken();
		if( !"NormalBinding".equals(tok.sval) )
			throw new IOException(tok.toString());
		tok.nextToken();
		// The exact form NormalBinding { value NAME } is required; any other field name throws.
		if( !"value".equals(parseWord(tok)) )
			throw new IOException(tok.toString());
		// Now read normal binding field   
		str = parseWord(tok);
		if (str == null) 
			throw new IOException(tok.toString());
		// An unknown binding name keeps the previous binding, and that value is recorded.
		if (str.equals("OVERALL")) {
			m_normalBinding = OVERALL;
		} else if (str.equals("DEFAULT")) {
			m_normalBinding = DEFAULT;
		} else if (str.equals("PER_VERTEX")) {
			m_normalBinding = PER_VERTEX;
		} else if (str.equals("PER_VERTEX_INDEXED")) {
			m_normalBinding = PER_VERTEX_INDEXED;
		} else if (str.equals("PER_FACE")) {
			m_normalBinding = PER_FACE;
		} else if (str.equals("PER_FACE_INDEXED")) {
			m_normalBinding = PER_FACE_INDEXED;
		} else if (str.equals("PER_PART")) {
			m_normalBinding = PER_PART;
		} else if (str.equals("PER_PART_INDEXED")) {
			m_normalBinding = PER_PART_INDEXED;
		}
		Hashtable nodeTable = new Hashtable();
		nodeTable.put("normalBinding", new Integer(m_normalBinding));
		tok.nextToken();		// Read closing '}'
		return nodeTable;
	}
                
	/**
	 * Parse texture coordinate node and store values.
	 * @exception java.io.IOException
	 */
	private Hashtable parseTextureCoordinate(StreamTokenizer tok)
		throws IOException{

		PdVector		        coord[];
		// Read opening '{' of TextureCoordinate
		tok.nextToken();
		if( !"TextureCoordinate".equals(tok.sval) )
			throw new IOException(tok.toString());
		// Now read texture field   
		tok.nextToken();
		// Each texture coordinate has two entries.
		coord = parseVertexArray(tok, 2);
		if (coord == null) 
			return null;
		Hashtable nodeTable = new Hashtable();
		nodeTable.put("point", coord);
		tok.nextToken();		// Read closing '}' of TextureCoordinate
		return nodeTable;
	}

	/**
	 * Parse Transform node and store values.
	 * @exception java.io.IOException
	 */
	private Hashtable parseTransform(StreamTokenizer tok, Vector geomList)
		throws IOException{

		// Read opening '{' of Transform
		tok.nextToken();
		if( !"Transform".equals(tok.sval) )
			throw new IOException(tok.toString());

		// init parameters
		PdVector center, rotation, scale, scaleOrientation, translation;
		center=rotation=scale=scaleOrientation=translation=null;
		boolean transform=false;
		PdMatrix sc, centerTrans, rotationTrans, scaleTrans, soTrans,nsoTrans, ctransn;
		sc=centerTrans=rotationTrans=scaleTrans=soTrans=nsoTrans=ctransn=null;
		PdVector tmpVec;

		// declare children table
		Vector children = new Vector();

		String value;
		Hashtable nodeTable = new Hashtable();
		// The opening '{' is not skipped here, so it arrives as the first token of the loop and
		// raises nbBrackets to 1. The matching '}' brings the count back to 0.
		int nbBrackets = 0;

		// Parse Transform fields
		for ( ; ; ) 
		  	switch (tok.nextToken()) {

				case StreamTokenizer.TT_WORD:
					value = tok.sval;
					// Children geometries are collected in a local list, so the matrix can be
					// applied to them before they are passed up.
					if( value.equals("children") ){
						nodeTable.put("children", parseMFNode(tok, children));
						continue;
					}
					if( value.equals("center") ){
						center = parsePdVector(tok, 3);
						if (center != null) {
                            nodeTable.put("center", center);
							// Both translations, +center and -center, are kept, because the VRML
							// transform moves points by -center before scaling and rotating, then
							// back by +center.
							centerTrans = PuReflect.translate(center);
							center.multScalar(-1.);
							ctransn = PuReflect.translate(center);
							transform=true;
						}
						continue;
					}
					if( value.equals("rotation") ){
						rotation = parsePdVector(tok, 4);
						if (rotation != null) {
                            nodeTable.put("rotation", rotation);
                            PdVector l0=new PdVector(0., 0., 0.);
							// The fourth number is the angle; the vector is then cut to its three
							// axis entries.
							double angle = rotation.getEntry(3);
							rotation.setSize(3);
                            // make sure rotation is not undefined for bad values
                            if(Math.abs(angle)<1.e-10 &&
                                rotation.sqrLength()<1.e-10)rotation.m_data[0]=1.;
							// If both axis and angle are close to zero, axis (1,0,0) is used
							// instead, so the rotation stays a defined identity.
							rotationTrans = PuReflect.rotateLine(l0, 
								rotation, angle);
							transform = true;
						}
						continue;
					}
					if( value.equals("scale") ){
						scale = parsePdVector(tok, 3);
						if (scale != null) {
							scaleTrans = PuReflect.scale(scale);
                            nodeTable.put("scale", scale);
							transform = true;
						}
						continue;
					}
					if( value.equals("scaleOrientation") ){
						scaleOrientation = parsePdVector(tok, 4);
						if (scaleOrientation != null) {
                            nodeTable.put("scaleOrientation", scaleOrientation);
							PdVector l0=new PdVector(0., 0., 0.);
							// Rotations by the angle and by its negative are both kept, so scaling
							// can happen in the rotated frame and then be undone.
							soTrans = PuReflect.rotateLine(l0, 
							    scaleOrientation, scaleOrientation.getEntry(3));
							nsoTrans = PuReflect.rotateLine(l0, 
								scaleOrientation, -scaleOrientation.getEntry(3));
							transform = true;
						}
						continue;
					}
					if( value.equals("translation") ){
						translation = parsePdVector(tok, 3);
						if (translation != null) {
                            nodeTable.put("translation", translation);
							sc = PuReflect.translate(translation);
							transform = true;
						}
						continue;
					}
                    if( value.equals("bboxCenter") ){
                        tmpVec = parsePdVector(tok, 3);
                        if (tmpVec != null) {
                            nodeTable.put("bboxCenter", tmpVec);
                        }
                        continue;
                    }
                    if( value.equals("bboxSize") ){
                        tmpVec = parsePdVector(tok, 3);
                        if (tmpVec != null) {
                            nodeTable.put("bboxSize", tmpVec);
                        }
                        continue;
                    }
					// break leaves only the switch, so an unrecognised word is ignored and the
					// loop reads on.
					break;

				case '{':	// opening bracket for possible shape node
					nbBrackets++;
					continue;

				// Only the '}' that closes the Transform itself finishes the node. Deeper braces
				// are counted down and skipped.
				case '}':	// closing bracket for Transform
					nbBrackets--;
					if (nbBrackets > 0)
						continue;
					// The matrix is built as T*C*R*SR*S*(-SR)*(-C), each leftMult adding a factor
					// on the left. Example: center (1,0,0) and a 90 degree rotation about z map
					// (1,0,0) to itself.
					PdMatrix matrix = null;
					if(transform) {
						matrix = new PdMatrix(4);
						matrix.setIdentity();
						if( ctransn!=null )
							matrix.leftMult(ctransn);
						if( nsoTrans!=null )	// Inverse of scaling rotation
							matrix.leftMult(nsoTrans);
						if( scaleTrans!=null )
							matrix.leftMult(scaleTrans);
						if( soTrans!=null )		// Direct scaling rotation
							matrix.leftMult(soTrans);
						if( rotationTrans!=null )
							matrix.leftMult(rotationTrans);
						if( centerTrans!=null )
							matrix.leftMult(centerTrans);
						if( sc!=null )
							matrix.leftMult(sc);
						nodeTable.put("transform", matrix);
					}
					// Apply the matrix to the model matrix of each child geometry.
					if(transform) {
						for( Enumeration e = children.elements(); e.hasMoreElements(); ) {
							PgJvxSrc geo = (PgJvxSrc)e.nextElement();
							PdMatrix madd;
							// A child that already has a matrix from an inner Transform gets this
							// matrix multiplied on the left, so nested transforms compose as outer
							// times inner.
							if(geo.hasModelMatrix()) {
								madd = geo.getModelMatrix();
								madd.leftMult(matrix);
							} else				//if it does not have a matrix, just use the one from trans
								madd = matrix;
							geo.setModelMatrix(madd);
						}
					}
					//now copy all geometry elements from our children list to the upper list
					if( geomList!=null ) {
						// Children are passed up even without transform fields, so enclosing
						// Transforms see them too.
						for( Enumeration e = children.elements(); e.hasMoreElements(); ) {
							geomList.addElement((PgJvxSrc)e.nextElement());
						}
					}
					return nodeTable;
				default:
					throw new IOException(tok.toString());
			}
	}

	/**
	 * Parse Group node and store found geometries in geomList.
	 * @exception java.io.IOException
	 */
	private Hashtable parseGroup(StreamTokenizer tok, Vector geomList)
		throws IOException{

		// Read opening '{' of Group
		tok.nextToken();
		if( !"Group".equals(tok.sval) )
			throw new IOException(tok.toString());

		// Unlike in parseTransform, the '{' is checked here. A Group without one returns null with
		// the token consumed.
		if( tok.nextToken() != '{' )
			return null;

		// declare children table
		Vector children = new Vector();

		Hashtable nodeTable = new Hashtable();
		// Parse Group node
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;
			if( tmpStr.equals("children") ){
				// handle multiple nodes
				nodeTable.put("children",parseMFNode(tok,children));
				continue;
			}
            if( tmpStr.equals("bboxCenter") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxCenter", v);
                }
                continue;
            }
            if( tmpStr.equals("bboxSize") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxSize", v);
                }
                continue;
            }
            // A 1.0 Separator word found inside a Group is parsed directly.
            if( tmpStr.equals("Separator") ){
                tok.pushBack();
                Hashtable v = parseSeparator(tok);
                if (v != null) {
                    nodeTable.put("Separator", v);
                }
                continue;
            }
			// Any other word is parsed as a node and stored under that word, so a DEF node is
			// stored under DEF. Such nodes pass no geometries up to geomList.
			tok.pushBack();
			Hashtable tmpHash = parseSFNode(tok);
			if( tmpHash != null)
				nodeTable.put(tmpStr, tmpHash);
		}

		// A Group adds no matrix; its children simply move up to the caller's list.
		if( geomList != null ) {
			for( Enumeration e = children.elements(); e.hasMoreElements(); ) {
				geomList.addElement(e.nextElement());
			}
		}
		return nodeTable;
	}

	/**
	 * Parse Anchor node and store found geometries in geomList.
	 * @exception java.io.IOException
	 */
	private Hashtable parseAnchor(StreamTokenizer tok, Vector geomList)
		throws IOException{

		// Read opening '{' of Anchor
		tok.nextToken();
		if( !"Anchor".equals(tok.sval) )
			throw new IOException(tok.toString());

		// The same brace check and children handling as in parseGroup apply; description,
		// parameter and url are only recorded.
		if( tok.nextToken() != '{' )
			return null;

		// declare children table
		Vector children = new Vector();

		Hashtable nodeTable = new Hashtable();
		// Parse Anchor node
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
		  	if (tmpStr == null) 
				break;
			if( tmpStr.equals("children") ){
				// handle multiple nodes
				nodeTable.put("children",parseMFNode(tok,children));
				continue;
			}
            if( tmpStr.equals("description") ){
                String v = parseString(tok);
                if (v != null) {
                    nodeTable.put("description",v);
                }
                continue;
            }
            if( tmpStr.equals("parameter") ){
                // Only the first string of a parameter or url list is kept.
                String v[] = parseMFString(tok);
                if (v != null && v.length > 0 && v[0] != null) {
                    nodeTable.put("parameter",v[0]);
                }
                continue;
            }
            if( tmpStr.equals("url") ){
                String v[] = parseMFString(tok);
                if (v != null && v.length > 0 && v[0] != null) {
                    nodeTable.put("url",v[0]);
                }
                continue;
            }
            if( tmpStr.equals("bboxCenter") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxCenter", v);
                }
                continue;
            }
            if( tmpStr.equals("bboxSize") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxSize", v);
                }
                continue;
            }
			tok.pushBack();
			Hashtable tmpHash = parseSFNode(tok);
			if( tmpHash != null)
				nodeTable.put(tmpStr, tmpHash);
		}

		if( geomList != null ) {
			for( Enumeration e = children.elements(); e.hasMoreElements(); ) {
				geomList.addElement(e.nextElement());
			}
		}
		return nodeTable;
	}
        
	/**
	 * Parse Collision node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseCollision(StreamTokenizer tok, Vector geomList)
		throws IOException{

		// Read opening '{' of Collision
		tok.nextToken();
		if( !"Collision".equals(tok.sval) )
			throw new IOException(tok.toString());

		// Collision follows parseGroup; collide is only recorded.
		if( tok.nextToken() != '{' )
			return null;

		// declare children
		Vector children = new Vector();

		Hashtable nodeTable = new Hashtable();
		// Parse Collision node
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
	  		if (tmpStr == null) 
				break;
			if( tmpStr.equals("children") ){
				// handle multiple nodes
				nodeTable.put("children",parseMFNode(tok,children));
				continue;
			}
			if( tmpStr.equals("collide") ){
				Boolean v = parseBoolean(tok);
				if (v != null)
                    nodeTable.put("collide", v);
				continue;
			}
            if( tmpStr.equals("bboxCenter") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxCenter", v);
                }
                continue;
            }
            if( tmpStr.equals("bboxSize") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxSize", v);
                }
                continue;
            }
			tok.pushBack();
			Hashtable tmpHash = parseSFNode(tok);
			if( tmpHash != null)
				nodeTable.put(tmpStr, tmpHash);
		}

		if( geomList != null ) {
			for( Enumeration e = children.elements(); e.hasMoreElements(); ) {
				geomList.addElement(e.nextElement());
			}
		}
		return nodeTable;
	}

	/**
	 * Parse Billboard node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseBillboard(StreamTokenizer tok, Vector geomList)
		throws IOException{

		// Read opening '{' of Billboard
		tok.nextToken();
		if( !"Billboard".equals(tok.sval) )
			throw new IOException(tok.toString());

		// Billboard follows parseGroup; axisOfRotation is recorded but does not change any
		// geometry.
		if( tok.nextToken() != '{' )
			return null;

		// declare children
		Vector children = new Vector();

		Hashtable nodeTable = new Hashtable();
		// Parse Billboard node
		for ( boolean l = true; l; ) {
			String tmpStr = parseWord(tok);
	  		if (tmpStr == null) 
				break;
			if( tmpStr.equals("axisOfRotation") ){
				PdVector v =	parsePdVector(tok, 3);
				if (v != null)
                    nodeTable.put("axisOfRotation", v);
				continue;
			}
			if( tmpStr.equals("children") ){
				// handle multiple nodes
				nodeTable.put("children",parseMFNode(tok,children));
				continue;
			}
            if( tmpStr.equals("bboxCenter") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxCenter", v);
                }
                continue;
            }
            if( tmpStr.equals("bboxSize") ){
                PdVector v = parsePdVector(tok, 3);
                if (v != null) {
                    nodeTable.put("bboxSize", v);
                }
                continue;
            }
			tok.pushBack();
			Hashtable tmpHash = parseSFNode(tok);
			if( tmpHash != null)
				nodeTable.put(tmpStr, tmpHash);
		}

		if( geomList != null ) {
			for( Enumeration e = children.elements(); e.hasMoreElements(); ) {
				geomList.addElement(e.nextElement());
			}
		}
		return nodeTable;
	}
        
	/**
	 * Skip unknown identifier in stream until the bracket level
	 * of the node is closed again. Always returns null.
	 * @exception java.io.IOException
	 */
	private static Hashtable parseUnknown(StreamTokenizer tok)
								  throws IOException{

		// Print out keyword if it is not '{' after last parsing step.
		tok.nextToken();
		// The first token is the field or node name being skipped; it is consumed and reported.
		if (tok.sval != null) 
			PsDebug.warning(
			  "parsing not implemented of identifier = "+tok.sval+
			  " (line = "+tok.lineno()+")");

		// Skip until bracket level of unknown node is closed again.
		int numOpenNodes = 0;
		// The method counts '{' and '[' up and '}' and ']' down, and returns when a close brings
		// the count back to zero. Example: Foo { a [ 1 2 ] } is skipped whole.
		for ( boolean l=true; l; ) {
			switch( tok.nextToken() ){

				case '{':
				case '[':
					numOpenNodes++;
					continue;

				case '}':
				case ']':
					numOpenNodes--;
					if( numOpenNodes==0 )
						return null;
					continue;

				// End of file also ends the skip; a count that is not zero is then reported with
				// the line number.
				case StreamTokenizer.TT_EOF:
					l = false;
					break;
			}
		}
		if( numOpenNodes != 0 )
			PsDebug.warning(
			  "numOpenNodes = "+numOpenNodes+
			  "\n\tnum of lines  = "+tok.lineno());

		return null;
	}

	/**
	 * Parse Separator node in VRML 1.0 format.
	 * Resets the global material values at the end of the node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseSeparator(StreamTokenizer tok)
		throws IOException{

		// Read opening '{' of Separator
		tok.nextToken();
		if( !"Separator".equals(tok.sval) )
			throw new IOException(tok.toString());

		String key;
		Hashtable nodeTable = new Hashtable();
		// Parse Separator node
		tok.nextToken();
		for ( ; ; ) {
			// The '{' was skipped above. The loop ends on the first non-word token, normally the
			// Separator's closing '}', which is consumed.
			tok.nextToken();
			key = tok.sval;
			if (key == null) break;
			// renderCulling takes one word value, which is read and dropped.
			if( key.equals("renderCulling") ){
				parseWord(tok);
				continue;
			}
			// The word is pushed back so that parseSFNode can handle DEF and the node keyword.
			tok.pushBack();
			Hashtable tmpHash = parseSFNode(tok);
			if( tmpHash != null) {
                String type = (String)tmpHash.get("vrmlType");
                if (type != null)
                    nodeTable.put(type, tmpHash);
                else
                    PsDebug.warning("missing vrml type");
            }
		}

		// Reset global values.
		m_colorDiffuse	= Color.white;
		// Material, normal binding and crease angle go back to their defaults, not to the values
		// in force before the Separator opened. m_vertex and m_color are left as they are.
		m_colorEmissive	= null;
		m_colorSpecular	= null;
		m_shininess		= null;
		m_transparency	= null;
		m_normalBinding = PER_VERTEX_INDEXED;
		m_creaseAngle	= 0.0;
		return nodeTable;
	}

	/**
	 * Parse WorldInfo node.
	 * @exception java.io.IOException
	 */
	private Hashtable parseWorldInfo(StreamTokenizer tok)
		throws IOException{

		// Read opening '{' of WorldInfo
		tok.nextToken();
		if( !"WorldInfo".equals(tok.sval) )
			throw new IOException(tok.toString());

		Hashtable nodeTable = new Hashtable();
		// Parse WorldInfo fields
		String abstractText = null;
		String title = null;
		// This skips the '{'. A WorldInfo without info or title leaves the display option
		// unchanged.
		tok.nextToken();
		for ( boolean l=true; l; ) {
			String tmpStr = parseWord(tok);
		 	if (tmpStr == null)
				break;

			if( tmpStr.equals("info") ){
				String v[] = parseMFString(tok);
                if (v != null && v.length > 0) {
					// Several info strings are joined with newlines into one abstract text.
					abstractText = PuString.mergeStrings(v, "\n");
                    nodeTable.put("info", abstractText);
                }
				continue;
			}
			if( tmpStr.equals("title") ){
				title = parseString(tok);
				if (title != null)
                    nodeTable.put("title", title);
				continue;
			}
		}

		if (abstractText != null || title != null) {
			if (super.m_displayOption == null)
				super.m_displayOption 	= new PvDisplayOption();
			if (abstractText != null) 
				super.m_displayOption.setAbstract(abstractText);
			if (title != null) 
				super.m_displayOption.setTitle(title);
		}

		return nodeTable;
	}

    // ----------------------------------------------------------------------
	// Functions for writing to Writer
	// ----------------------------------------------------------------------

	/**
	 * Writes out VRML (WRL) file from a JavaView geometry.
	 */
	public boolean write(Writer writer, PgJvxSrc[] jvxSrcs) throws IOException {
		// Only the first entry must be non-null, and it supplies the scene title. Later null
		// entries are skipped in both loops.
		if(jvxSrcs == null || jvxSrcs.length == 0 || jvxSrcs[0] == null){
			PsDebug.warning("missing geometry");
	        return false;
	    }
		int i;

		// The header line is what parse checks on reading. Every other header line starts with
		// '#', which the tokenizer treats as a comment.
		writer.write("#VRML V2.0 utf8"+"\n");
		writer.write("# Produced with JavaView v."+PsConfig.getVersion()+"\n");
		writer.write("# JavaView is "+PsConfig.getCopyright()+", "+
									  PsConfig.getHomepage()+"\n"); 
		writer.write("# by "+PsConfig.getAuthors()+"\n");
		writer.write("#     File Format = WRL"+"\n");
		writer.write("#     Date        = "+(new Date().toString())+"\n");
		writer.write("#     Scene Title = "+jvxSrcs[0].getTitle()+"\n");
		writer.write("#"+"\n");
		// Counts are listed per geometry: polygons only for type 32 and elements only for type 33.
		for(i=0; i<jvxSrcs.length; i++) {
			if(jvxSrcs[i] == null)
				continue;
			writer.write("#     Geometry    = "+jvxSrcs[i].getName()+"\n");
			writer.write("#     Number of Vertices = "+jvxSrcs[i].getNumVertices()+"\n");
			if(jvxSrcs[i].getType() == 32)	// polygon set
				writer.write("#     Number of Polygons = "+jvxSrcs[i].getNumPolygons()+"\n");
			if(jvxSrcs[i].getType() == 33)	// surface set
				writer.write("#     Number of Elements = "+jvxSrcs[i].getNumElements()+"\n");
		}
		writer.write("#"+"\n"+"# End of Header"+"\n");

		// Default navigation info
			writer.write("NavigationInfo {"+"\n");
			// A fixed NavigationInfo with the head light on is written. Reading it back adds a
			// head light.
			writer.write("   headlight TRUE"+"\n");
			writer.write("   type      [ \"EXAMINE\", \"WALK\", \"ANY\" ]"+"\n");
			writer.write("}"+"\n");

		// All shapes go into one Group's children list, which the ']' and '}' at the end close.
		writer.write("Group {"+"\n"+"children ["+"\n");

		for(i=0; i<jvxSrcs.length; i++) {
			if(jvxSrcs[i] == null)
				continue;
			StringBuffer buffer = new StringBuffer("");
			// A geometry with a model matrix is wrapped in a Transform so that the matrix is kept
			// in the file.
			if( jvxSrcs[i].hasModelMatrix() ) {
				drawTransform(buffer, jvxSrcs[i]);
			} else {
				drawShape(buffer, jvxSrcs[i]);
			}
			writer.write(buffer.toString());
		}

		writer.write("]"+"\n");
		writer.write("}"+"\n");

		return true;
	}

	/**
	 * Writes out transform node if model matrix is given for
	 * current object.
	 */
	protected static void drawTransform(StringBuffer buffer, PgJvxSrc jvxSrc) {

		// The model matrix is split into rotation, uniform scale and translation, which are
		// written in the fields that parseTransform reads.
		buffer.append("Transform {"+"\n");

		// Decompose model matrix into translation vector, rotation axis/angle
		// and scale factor.
		PdMatrix theMap = jvxSrc.getModelMatrix();

		// Get uniform scale factor from the length of the first column.
        double scale = theMap.getColumn(0).length();

        // Copy translation vector out of transformation matrix.
        PdVector translation = theMap.getColumn(3);
        // The fourth column holds the translation; cutting it to three entries drops the
        // homogeneous component.
        translation.setSize(3);

		// Remove scaling from theMap.
		theMap.multScalar(1./scale);
        // After dividing by the scale, getRotation fills theAxis and returns the angle that is
        // written after the axis.
        PdVector theAxis = new PdVector(3);
        Double degrees = PuReflect.getRotation(theMap, theAxis);

		buffer.append("rotation    "+
						String.valueOf(theAxis.getEntry(0))+" "+
						String.valueOf(theAxis.getEntry(1))+" "+
						String.valueOf(theAxis.getEntry(2))+" "+
						String.valueOf(degrees.floatValue())+"\n");
		// Scale is space separated string with scale factors in x, y and z.
		String scal = String.valueOf((float)scale);
		// The scale is taken from the length of the first column and written for all three axes.
		// Example: a first column (0,2,0,0) gives 2 2 2.
		buffer.append("scale       "+scal+" "+scal+" "+scal+"\n");
		buffer.append("translation "+
						String.valueOf(translation.getEntry(0))+" "+
						String.valueOf(translation.getEntry(1))+" "+
						String.valueOf(translation.getEntry(2))+
						"\n");
		// The shape goes inside the Transform's children list.
		buffer.append("children [\n");
		drawShape(buffer, jvxSrc);
		buffer.append("]\n");
		buffer.append("}\n");
	}

    /**
     * Create shape node to add to transform node.
     */
    protected static void drawShape(StringBuffer buffer, PgJvxSrc jvxSrc) {

        buffer.append("Shape {\n");
        // The node is chosen by content: any elements give an IndexedFaceSet, otherwise any
        // polygons give an IndexedLineSet, otherwise a PointSet. The type code is not consulted
        // here.
        if(jvxSrc.getNumElements() > 0){
		    drawElementSet(buffer, jvxSrc);
		} else if(jvxSrc.getNumPolygons() > 0)  {
		    drawPolygonSet(buffer, jvxSrc);
	    } else {
		    drawPointSet(buffer, jvxSrc);
	    }
        // The appearance follows the geometry node inside the same Shape.
        createAppearance(buffer, jvxSrc);
		buffer.append("}\n");
    }

	private static void appendColor(StringBuffer buffer, Color color) {
		// A missing color is written as white.
		if (color == null) {
  			buffer.append("1 1 1");
		} else {
			buffer.append(PdColor.toStringAsFloat(color, " "));
		}
		buffer.append("\n");
		return;
	}

	/**
	 * Create appearance node to add to shape node.
	 */
	protected static void createAppearance(StringBuffer buffer,
											PgJvxSrc jvxSrc) {
		buffer.append("appearance Appearance {\n");

		createMaterial(buffer, jvxSrc);

		String texIm = jvxSrc.getTextureImageName();
		// The texture is written with repeat on in both directions, since only the image name is
		// stored on the geometry.
		if (texIm != null) {
			buffer.append("texture ImageTexture {\n");
			buffer.append(    "url     [ \""+texIm+"\" ]\n");
			buffer.append(    "repeatS TRUE\n");
			buffer.append(    "repeatT TRUE\n");
			buffer.append("}\n");
        }
		buffer.append("}\n");
		return;
	}

	/**
	 * Create material node to add to appearance node.
	 */
	protected static void createMaterial(StringBuffer buffer,
											PgJvxSrc jvxSrc) {
		buffer.append("material Material {\n");
		// This mirrors parseShape: point and polygon sets carry their global color as emissive,
		// surface sets as diffuse. Other types get a Material without a color.
		if (jvxSrc.getType() == 30) {	// point set
  			buffer.append("emissiveColor ");
  			appendColor(buffer, jvxSrc.getGlobalVertexColor());
		} else if (jvxSrc.getType() == 31 ||	// line set
			jvxSrc.getType() == 32) {	// polygon set
			buffer.append("emissiveColor ");
  			appendColor(buffer, jvxSrc.getGlobalPolygonColor());
		} else if (jvxSrc.getType() == 33) {	// surface set
			buffer.append("diffuseColor ");
  			appendColor(buffer, jvxSrc.getGlobalElementColor());
		}
		// default is opaque otherwise which is used, if not written
		if (jvxSrc.isShowingTransparency() &&
			jvxSrc.getTransparency() > 0.)
			buffer.append("transparency "+
				String.valueOf(jvxSrc.getTransparency()));
  		buffer.append("}\n");
		return;
	}

	/**
	 * Create normals to add to the current IndexedFaceSet.
	 */
	protected static void createNormals(StringBuffer buffer, int dimOfVertices, int numTuples, PdVector[] data) {
		buffer.append("normal Normal {\n"+"vector [\n");
		for (int i=0; i<numTuples; i++){ 
			double[] data_i = data[i].m_data;
			// Missing components are written as zeros, so every entry has three numbers; a higher
			// dimension writes only the first three. Example: dimension 2 with data (1,2) gives
			// 1.0 2.0 0.
			if (dimOfVertices < 1){
				buffer.append("0 0 0");
			} else {
				buffer.append((float)data_i[0]);
				buffer.append(" ");
				if (dimOfVertices < 2){
					buffer.append("0 0");
				} else {
					buffer.append((float)data_i[1]);
					buffer.append(" ");
					if (dimOfVertices < 3){
						buffer.append("0");
					}
					else {
						buffer.append((float)data_i[2]);
					}	 
				}	 
			}	 
			// Commas separate entries; the tokenizer treats them as whitespace when reading.
			if (i < numTuples-1)
				buffer.append(",");
			buffer.append("\n");
		}
		buffer.append("]\n");
		buffer.append("}\n");
		return;
	}

	/**
	 * Create colors to add to the current IndexedFaceSet.
	 */
	protected static void createColors(StringBuffer buffer, int numTuples, Color[] vertexColor) {
		buffer.append("color Color {\n"+"color [\n");
		for (int i=0; i<numTuples; i++){ 
			Color col = null;
			if (i < numTuples){
				col = vertexColor[i];
			}	 
			// A null color becomes white, and channels are written as fractions of 255. Example:
			// (255,128,0) gives 1.0 0.5019608 0.0.
			if (col == null) {
				buffer.append("1 1 1");
			} else {
				buffer.append(col.getRed  ()/255.f);
				buffer.append(" ");
				buffer.append(col.getGreen()/255.f);
				buffer.append(" ");
				buffer.append(col.getBlue ()/255.f);
			}	 
			if (i < numTuples-1)
				buffer.append(",");
			buffer.append("\n");
		}
		buffer.append("]\n");
		buffer.append("}\n");
		return;
	}

	/**
	 * Create coordinates to add to the current IndexedFaceSet.
	 */
	protected static void createCoord(StringBuffer buffer, int dimOfVertices, int numTuples, PdVector[] data) {
		buffer.append("coord Coordinate {\n"+"point [\n");
		for (int i=0; i<numTuples; i++){ 
			double[] data_i = data[i].m_data;
			// Coordinates are padded with zeros in the same way as in createNormals.
			if (dimOfVertices < 1){
				buffer.append("0 0 0");
			} else {
				buffer.append((float)data_i[0]);
				buffer.append(" ");
				if (dimOfVertices < 2){
					buffer.append("0 0");
				} else {
					buffer.append((float)data_i[1]);
					buffer.append(" ");
					if (dimOfVertices < 3){
						buffer.append("0");
					}
					else {
						buffer.append((float)data_i[2]);
					}	 
				}	 
			}	 
			if (i < numTuples-1)
				buffer.append(",");
			buffer.append("\n");
		}
		buffer.append("]\n");
		buffer.append("}\n");
		return;
	}

	/**
	 * Create texture coordinates from vector PdVector to add to
     * current IndexedFaceSet.
	 */
	protected static void createTextureCoord(StringBuffer buffer, int dimOfVertices, int numTuples, PdVector[] data){
			buffer.append("texCoord TextureCoordinate {\n"+"point [\n");
		for (int i=0; i<numTuples; i++){
			int len    = data[i].getSize();
			double[] data_i = data[i].m_data;
			// Every entry of each vector is written, whatever the dimension argument.
			for (int j=0; j<len; j++){
				buffer.append((float)data_i[j]);
				buffer.append(" ");
			}
			if (i < numTuples-1)
				buffer.append(",");
			buffer.append("\n");
		}
		buffer.append("]\n");
		buffer.append("}\n");
	}

	/**
	 * Create texture coordinates from two dimensional vector PdVector
     * to add to current IndexedFaceSet.
	 */
	protected static void createTextureCoord(StringBuffer buffer, int dimOfVertices, int numTuples, PdVector[][] data){
		buffer.append("texCoord TextureCoordinate {\n"+"point [\n");
		for (int i=0; i<numTuples; i++){
			// Per-face corner coordinates are flattened in face order, one point per corner, the
			// same order in which createTextureIdxCoord numbers them.
			for (int j=0; j<data[i].length; j++){
				int len    = data[i][j].getSize();
				double[] data_i = data[i][j].m_data;
				for (int k=0; k<len; k++){
					buffer.append((float)data_i[k]);
					buffer.append(" ");
				}
				// A comma goes after every point except the very last of the whole list.
				if (i != numTuples-1 || j != data[i].length-1)
					buffer.append(",");
				buffer.append("\n");
			}
		}
		buffer.append("]\n");
		buffer.append("}\n");
	}

	/**
	 * Create coordinate index to add to the current IndexedFaceSet.
     * Note that data is a dynamic array of PiVector's.
	 */
	protected static void createIdxCoord(StringBuffer buffer, int numPoints, PiVector[] data) {
		buffer.append("coordIndex [\n");
		int len;
		for (int i=0; i<numPoints; i++) {
			int[] dyn_data_i = data[i].m_data;
			len = dyn_data_i.length;
			for (int j=0; j<len; j++) {
				buffer.append(dyn_data_i[j]);
				// After every eleventh index a line break replaces the space, to keep long faces
				// readable.
				buffer.append((j<len-1 && j%11 == 10) ? "\n" : " ");
			}
			// Each face ends with -1, the terminator that parsePiVector uses to split faces.
			// Example: face [0 1 2] is written 0 1 2 -1.
			buffer.append("-1");
			if (i < numPoints-1)
				buffer.append(",");
			buffer.append("\n");
		}
		buffer.append("]\n");
	}

	/**
	 * Create texture coordinate index to add to the current IndexedFaceSet.
     * Generate a sequential list of integers starting at 0, one for each
     * vertex of each of the first numPoints elements.
	 */
	protected static void createTextureIdxCoord(StringBuffer buffer, int numPoints, PiVector[] dyn_data) {
		buffer.append("texCoordIndex [\n");
		int len;
		int cnt = 0;
		for (int i=0; i<numPoints; i++) {
 			int[] dyn_data_i = dyn_data[i].m_data;
			len = dyn_data_i.length;
			for (int j=0; j<len; j++) {
				// cnt runs across all faces. A triangle followed by a quad gives 0 1 2 -1 and 3 4
				// 5 6 -1, matching the flattened element textures.
				buffer.append(cnt++);
				buffer.append((j<len-1 && j%11 == 10) ? "\n" : " ");
			}
			buffer.append("-1");
			if (i < numPoints-1)
				buffer.append(",");
			buffer.append("\n");
		}
		buffer.append("]\n");
		return;
	}

    /** 
     * Draw a pointSet object without normals.
     */
    protected static void drawPointSet(StringBuffer buffer,
                                       PgJvxSrc jvxSrc) {
        buffer.append("geometry PointSet {\n");

		createCoord(buffer, ((PgGeometry)jvxSrc).getDimOfVertices(), jvxSrc.getNumVertices(), jvxSrc.getVertices());

		// Vertex colors are written only when present, with one entry per vertex.
		boolean showColorPerVertex = (jvxSrc.getVertexColors() != null ? true : false);
		if (showColorPerVertex) {
			createColors(buffer, jvxSrc.getNumVertices(), jvxSrc.getVertexColors());
		}
		buffer.append("}\n");
        return;
	}

    /**
	 * Draw a polygonSet.
     */
	protected static void drawPolygonSet( StringBuffer buffer,
										  PgJvxSrc jvxSrc) {

		buffer.append("geometry IndexedLineSet {\n");

		// Each entry corresponds to a point (vector).
		createCoord(buffer, ((PgGeometry)jvxSrc).getDimOfVertices(), jvxSrc.getNumVertices(), jvxSrc.getVertices());

		// Vertex colors come before the index list; with colorPerVertex TRUE below, a reader takes
		// them as per-vertex colors.
		if (jvxSrc.getVertexColors() != null) {
			createColors(buffer, jvxSrc.getNumVertices(), jvxSrc.getVertexColors());
		}

		createIdxCoord(buffer, jvxSrc.getNumPolygons(), jvxSrc.getPolygons());

		// The colorPerVertex flag is written only when polygon colors or smooth colors are shown.
		// Per-polyline colors follow the index list.
		if (jvxSrc.isShowingPolygonColors() ||
			jvxSrc.isShowingSmoothElementColors()) {
			if (jvxSrc.isShowingElementFromVertexColors()) {
				buffer.append("colorPerVertex TRUE\n");
			} else {
				buffer.append("colorPerVertex FALSE\n");
				createColors(buffer, jvxSrc.getNumPolygons(), jvxSrc.getPolygonColors());
			}
		}

        buffer.append("}\n");
    }

	/**
	 * Draw an elementSet.
	 */
	protected static void drawElementSet(StringBuffer buffer,
										 PgJvxSrc jvxSrc) {

		buffer.append("geometry IndexedFaceSet {\n");

		// If smoothLighting is active, creaseAngle is relevant.
		if (jvxSrc.isShowingSmoothLighting() ||
			jvxSrc.isShowingSmoothElementColors())
			buffer.append("creaseAngle "+jvxSrc.getCreaseAngle()+"\n");

		// solid FALSE tells a viewer to draw both sides of each face.
		buffer.append("solid FALSE\n");

		// Each entry corresponds to a point (vector).
		createCoord(buffer, ((PgGeometry)jvxSrc).getDimOfVertices(), jvxSrc.getNumVertices(), jvxSrc.getVertices());

		// Vertex colors are written only when face colors are derived from them, which pairs with
		// colorPerVertex TRUE below.
		if (jvxSrc.getVertexColors() != null &&
			jvxSrc.isShowingElementFromVertexColors()) {
			createColors(buffer, jvxSrc.getNumVertices(), jvxSrc.getVertexColors());
		}

		// Vertex normals take precedence over element normals; at most one normal list is written.
		if (jvxSrc.getVertexNormals() != null) {
			buffer.append("normalPerVertex TRUE\n");
			createNormals(buffer, ((PgGeometry)jvxSrc).getDimOfVertices(), jvxSrc.getNumVertices(), jvxSrc.getVertexNormals());
		} else if (jvxSrc.getElementNormals() != null) {
			buffer.append("normalPerVertex FALSE\n");
			createNormals(buffer, ((PgGeometry)jvxSrc).getDimOfVertices(), jvxSrc.getNumElements(), jvxSrc.getElementNormals());
		}

		// Vertex textures need no index list. Element textures are flattened, and the sequential
		// texCoordIndex written at the end refers to them.
		if (jvxSrc.getVertexTextures() != null) {
			createTextureCoord(buffer, jvxSrc.getDimOfTextures(), jvxSrc.getNumVertices(), jvxSrc.getVertexTextures());
		} else if (jvxSrc.getElementTextures() != null) {
			createTextureCoord(buffer, jvxSrc.getDimOfTextures(), jvxSrc.getNumElements(), jvxSrc.getElementTextures());
		}

		// Elements are written as -1 terminated faces, the form parseElementArray reads back.
		createIdxCoord(buffer, jvxSrc.getNumElements(), jvxSrc.getElements());

		if (jvxSrc.isShowingElementColors() ||
			jvxSrc.isShowingSmoothElementColors()) {
			// With colors derived from vertex colors, only the flag is written; otherwise one
			// color per element follows.
			if (jvxSrc.isShowingElementFromVertexColors()) {
				buffer.append("colorPerVertex TRUE\n");
			} else {
				buffer.append("colorPerVertex FALSE\n");
				createColors(buffer, jvxSrc.getNumElements(), jvxSrc.getElementColors());
			}
		}

		if (jvxSrc.getElementTextures() != null) {
			// The texture index matches the corner order of the element textures written above.
			createTextureIdxCoord(buffer, jvxSrc.getNumElements(), jvxSrc.getElements());
        }

        buffer.append("}\n");
    }

}
