/*
 * Reads a BD text stream into macro patches and merges them into one element set. parse fills the
 * header fields, a table of vertices with three integer type values each, and one PgMacroPatch per
 * patch holding its vertex indices, line and subdivision counts and boundary shape bits.
 * readElementSet then has each patch build its own element set and merges them into the first, and
 * read wraps that single merged set as PgJvxSrc. getPatch and getSpecializedGeometries only return
 * data after a parse has run. Every token in parse is fetched through nextToken, which hides line
 * ends.
 */
package jvx.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;

import jv.geom.PgElementSet;
import jv.loader.PgAbstractLoader;
import jv.object.PsDebug;
import jv.project.PgGeometryIf;
import jv.project.PgJvxSrc;
import jv.rsrc.PsJavaView;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * This class can be used to import a geometry from a filled BufferedReader.
 * Import of BD format. 
 */

public final class PgBdLoader extends PgAbstractLoader
{
	protected String		m_task;
    protected int			m_startFrame;
    protected int			m_endFrame;
    protected int			m_numIntegerParms;
    protected int			m_numDoubleParms;
    protected int			m_numPatches;
    protected int			m_numVertices;
	/**
	 * Coordinates of every vertex in file order; parse passes this same array reference, and the
	 * matching type array, to every patch.
	 */
	protected PdVector[]	m_vertex;
	protected PiVector[]	m_vertexType;
	/**
	 * Holds one merged element set after a successful readElementSet; read sets it to null when
	 * parsing fails.
	 */
	protected PgElementSet[]m_elemArr;
    /**
     * Allocated as soon as the patch count is read, so if parse fails later some entries remain
     * null.
     */
    protected PgMacroPatch[]m_patch;

public PgBdLoader() {};

/**
* Get the specialized (BD) geometry vector.
* @return	geometry vector.
*/
public PgGeometryIf[] getSpecializedGeometries() {
	// Null until read or readElementSet has succeeded.
	return m_elemArr;
}


public int getNumPatches() {
	return m_numPatches;
}

public PgMacroPatch getPatch(int pInd) {
	if(m_patch==null) {
		PsDebug.warning("m_Patch==null");
		return null;
	}	
	// Rejects negative indices and indices past the patches allocated by the last parse.
	if(pInd<0 || m_patch.length<=pInd) {
		PsDebug.warning("index out of range");
		return null;
	}		
	return m_patch[pInd];
}


/**
 * Parses a BufferedReader and returns an array of geometries.
 * @return 		array of geometries, or null on failure.
 */
public PgJvxSrc[] read(BufferedReader br) {
	// readElementSet replaces m_elemArr by a new one-element array, so on success geoArr always
	// has length one.
	m_elemArr=this.readElementSet(br);

	if(m_elemArr==null) {
		PsDebug.warning("error during parsing.");
		return null;
	}	
	PgJvxSrc[] geoArr = new PgJvxSrc[m_elemArr.length];
	for(int i=0; i<m_elemArr.length; i++) 
		  geoArr[i] = m_elemArr[i].getJvx(); 
	return geoArr;
} 

public PgElementSet[] readElementSet(BufferedReader br) {

	if(br == null) {
		PsDebug.warning("missing reader");
		return null;
	}

	if(!parse(br)) {
		PsDebug.warning("error during parsing of reader");
		return null;
	}
	
	// build geometry and merge
	PgElementSet 	g0,g=null;
	int				numPatches = getNumPatches();
	// The first built set becomes g and every later one is merged into it; with a patch count of
	// zero g stays null and the loop is skipped.
	for(int i=0; i<numPatches; i++) {
	    g0 = getPatch(i).buildElementSet(null);
	    if ((numPatches) == 1 || i==0) {
	        g = g0;
	    } else {
	        g.merge(g0);
	    }
	}
	if(g==null) {
		PsDebug.warning("no patches found");
		return null;
	}
	g.close();
 	
    // Element normals are computed only when the global auto-normals flag is on.
    if(PsJavaView.m_bAutoNormals) g.makeElementNormals();

	// wrap result in an array
	m_elemArr = new PgElementSet[1];
	m_elemArr[0] = g;
	return m_elemArr;
}

/**
 * Skips line ends and unidentified tokens and returns the type of the next token.
 * @param st StreamTokenizer meant to be a parser.
 * @return token.
 */
private int nextToken(StreamTokenizer st) throws IOException {

	// Line ends are skipped, so values may wrap across lines freely; any other token type, such as
	// a quoted string under the tokenizer defaults, is warned about and skipped.
	while (true) {
		int x = st.nextToken();
		switch(x){
		case StreamTokenizer.TT_EOL:{
			break;
		}
		case StreamTokenizer.TT_EOF:{// OK, try to break
			return StreamTokenizer.TT_EOF;
		}
		case StreamTokenizer.TT_WORD:{
			return StreamTokenizer.TT_WORD;
		}
		case StreamTokenizer.TT_NUMBER:{
			return StreamTokenizer.TT_NUMBER;
		}
		default:{
			PsDebug.warning("token not identified");
			}
		}
	}
}



/**
 * Parser for input from given BufferedReader.
 * @param input BufferedReader of character input stream.
 * @return 		true/false depending on success of parsing 
 */
protected boolean parse(BufferedReader input) {

	if(input==null) {
		PsDebug.warning("missing argumnt");
		return false;
	}

        // Besides the defaults, ';' is whitespace and '#' starts a comment running to the end of
        // the line, so either may separate or annotate values anywhere.
        StreamTokenizer st = new StreamTokenizer(input);
        st.whitespaceChars(';',';');
        st.eolIsSignificant(true);
		st.commentChar('#');
        try {
			// read m_task 
			if(nextToken(st) != StreamTokenizer.TT_WORD) {
				PsDebug.warning("failed reading m_task");
				return false;
			}
			// The task must be a word token; a leading number makes parsing fail.
			m_task=new String(st.sval);

			// read m_startFrame 
			if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("failed reading m_startFrame");
				return false;
			}
			// Numbers arrive as doubles and are truncated toward zero, so 2.7 becomes frame 2.
			m_startFrame=(int)st.nval;
			// read m_endFrame
			if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("failed reading m_endFrame");
				return false;
			}
			m_endFrame=(int)st.nval;
			// read m_numIntegerParms
			if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("failed reading m_numIntegerParms");
				return false;
			}
			m_numIntegerParms=(int)st.nval;
			// read m_numDoubleParms
			if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("failed reading m_numDoubleParms");
				return false;
			}
			m_numDoubleParms=(int)st.nval;
			// read m_numPatches
			if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("failed reading numPatches");
				return false;
			}			
			m_numPatches=(int)st.nval;
			m_patch=new PgMacroPatch[m_numPatches];
			// read m_numVertices
			if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("Number expected");
				return false;
			}
			this.m_numVertices=(int)st.nval;
			m_vertexType=new PiVector[m_numVertices];
			m_vertex=new PdVector[m_numVertices];
			// Each vertex record is six numbers: three integer type values followed by three
			// coordinates.
			for (int i=0;i<m_numVertices;i++) {
				m_vertexType[i]  = new PiVector(3);
				m_vertex[i] = new PdVector(3);
				for (int j=0;j<3;j++) {	
					// read m_vertexType
					if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
						PsDebug.warning("failed reading m_vertexType["+i+"]."+"m_data["+j+"]");
						return false;}
					this.m_vertexType[i].m_data[j]=(int)st.nval;
				}
				for (int l=0;l<3;l++) {	
					// read m_vertex
					if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
						PsDebug.warning("failed reading m_vertex["+i+"]."+"m_data["+l+"]");
						return false;}
					this.m_vertex[i].m_data[l]= st.nval;
				}
			}
			for (int k=0;k<m_numPatches;k++) {
				// Each patch receives references to the shared vertex and type tables before its
				// own data is read.
				this.m_patch[k]=new PgMacroPatch(3);
				this.m_patch[k].setVertexType(m_vertexType);
				this.m_patch[k].setVertex(m_vertex);
				// read Orientation
				if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("error reading orientation in patch["+k+"]");
					return false;}
				this.m_patch[k].setOrientation((int)st.nval);
				// read bndType
				if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("error reading bndType in patch["+k+"]");
					return false;}
				this.m_patch[k].setBndType((int)st.nval);
				// read patchLength
				if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("error reading patchLength in patch["+k+"]");
					return false;}
				// The patch length fixes how many vertex indices follow, since the loop bound
				// reads it back via getNumVertices.
				m_patch[k].setNumVertices((int)st.nval);
				for (int m=0;m<this.m_patch[k].getNumVertices();m++) {
					// read Element
					if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
						PsDebug.warning("error reading element["+m+"] in patch["+k+"]");
						return false;}
					this.m_patch[k].m_element.m_data[m]=(int)st.nval;
				}
				// read numULines
				if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("error reading numULines in patch["+k+"]");
					return false;}
				this.m_patch[k].m_numULines=(int)st.nval;
				// read numVLines
				if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("error reading numVLines in patch["+k+"]");
					return false;}
				this.m_patch[k].m_numVLines=(int)st.nval;
				// read numUSubs
				if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("error reading numUSubs in patch["+k+"]");
					return false;}
				this.m_patch[k].m_numUSubs=(int)st.nval;
				// read numVSubs
				if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("error reading numVSubs in patch["+k+"]");
					return false;}
				this.m_patch[k].m_numVSubs=(int)st.nval;
				// Only boundary type 1 reads shape data per patch vertex; any other type gives
				// every vertex the same fixed bit pattern and consumes no tokens.
				if (this.m_patch[k].getBndType()==1) {
					for(int n=0;n<m_patch[k].getNumVertices();n++) {
						// read Shape
						if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
							PsDebug.warning("error reading bndShape["+n+"]["+0+"] in patch["+k+"]");
							return false;}
						// Shape wandeln
						String stnval = Integer.toString((int)st.nval);
						int shalch;
						try {
							shalch    = Integer.parseInt(stnval,8);
						} catch (NumberFormatException nfe) {
							PsDebug.warning("invalid bndShape["+n+"] in patch["+k+"]");
							return false;
						}
						String str    = Integer.toBinaryString(shalch);
						int ml     = str.length();
						// Bits are written from the lowest binary digit upwards and only up to the
						// length of the binary string; higher bits are not touched.
						for(int o=0;o<ml;o++) {
							if(str.charAt(ml-1-o)=='1') m_patch[k].m_bndShapeBits[n].set(o);
							else m_patch[k].m_bndShapeBits[n].clear(o);
						}
						// read Extra
						if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
							PsDebug.warning("error reading bndShape["+n+"]["+0+"] in patch["+k+"]");
							return false;}
						m_patch[k].m_bndShape[n].m_data[0]=(int)st.nval;
						// The Extra value always goes to slot 0; slots 1 and 2 follow only when
						// bit 7 is clear or bit 5 is set, so octal 200 reads no more values while
						// octal 240 reads two.
						if (!m_patch[k].m_bndShapeBits[n].get(7) || (m_patch[k].m_bndShapeBits[n].get(7) && m_patch[k].m_bndShapeBits[n].get(5)==true)) {	
							for(int p=1;p<3;p++) {
								// read Shape
								if(nextToken(st) != StreamTokenizer.TT_NUMBER) {
									PsDebug.warning("error reading bndShape["+n+"]["+p+"] in patch["+k+"]");
									return false;}
								m_patch[k].m_bndShape[n].m_data[p]=(int)st.nval;
							}
						}
					}
				}
				else {
					for(int n=0;n<m_patch[k].getNumVertices();n++) {
						String stnval = Integer.toString(220);
						int shalch    = Integer.parseInt(stnval,8);
						String str    = Integer.toBinaryString(shalch);
						int ml     = str.length();
						for(int o=0;o<ml;o++) {
							if(str.charAt(ml-1-o)=='1') m_patch[k].m_bndShapeBits[n].set(o);
							else m_patch[k].m_bndShapeBits[n].clear(o);
						}
					}
				}
			}
        } catch (IOException e) {
            // Only I/O errors are caught here; the report names the tokenizer's current line and
            // last token.
            PsDebug.warning("Exception thrown = " + e.toString() + "\n\t"
				+ "parsing broke abnormally in line=" + st.lineno() + ",\n\t"
				+ "reading st.sval=" + st.sval + ",\n\t" 
                + "st.ttype=" + st.ttype );
			return false;
        }
        return true;
}
}
