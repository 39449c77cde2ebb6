package jvx.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import jv.loader.PgAbstractLoader;
import jv.object.PsDebug;
import jv.project.PgJvxSrc;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/**
 * This class can be used to import a geometry from an .ans file.
 * <p>
 * If the first line starts with the keyword COM, nodes are read from the block following
 * the NBLOCK keyword, and each 8-node element of the subsequent connectivity block is split
 * into up to six tetrahedra, skipping degenerate ones.
 * Otherwise, a node list following the NODE keyword is read.
 */
public final class PgAnsLoader extends PgAbstractLoader
{
/**
 * Buffer for current input line.
 */
	protected String m_line;
/**
 * Index of current input line (for debug output only).
 */
	protected int m_lineInd = -1;

/**
 * Reads geometry from given BufferedReader and returns a PgJvxSrc array.
 * @param br BufferedReader of character input stream.
 * @return PgJvxSrc[] geometry, or null on failure.
 */
public PgJvxSrc[] read(BufferedReader br) {

	if(br == null) {
		PsDebug.warning("missing reader");
		return null;
	}
	PgJvxSrc geom = new PgJvxSrc();
	geom.setType(34); // default.

	try {
		if(!parse(br, geom)) {
			PsDebug.warning("error during parsing of reader");
			return null;
		}
	} catch(IOException e) {
		PsDebug.warning("exception during parsing of reader");
		e.printStackTrace();
		return null;
	}
	geomInitType(geom);
	PgJvxSrc[] geoArr = new PgJvxSrc[1];
	geoArr[0] = geom;
	return geoArr;
}

/**
 * Initialize display attributes according to geometry type.
 */
private static void geomInitType(PgJvxSrc geom) {
	switch(geom.getType()) {
	case 30:
		geom.showVertices(true);
		break;
		
	case 32:		
		geom.showVertices(true);
		geom.showPolygons(true);
		geom.showEdges(true);
		break;
		
	case 33:
		geom.showEdges(true);
		geom.showElements(true);
		break;
		
	case 34:
		geom.showEdges(true);
		geom.showElements(true);
		break;
	}
}

/**
 * Read a line from the input specified by the BufferedReader, 
 * and return a StreamTokenizer.
 * @param br BufferedReader of character input stream.
 * @return StreamTokenizer treating '/' and ',' as whitespace, or null at end of input.
 */
private StreamTokenizer readLine(BufferedReader br) throws IOException {
	
	m_lineInd++;
	m_line = br.readLine();
	if(m_line==null) return null;
	StreamTokenizer st = new StreamTokenizer(new StringReader(m_line));
	st.whitespaceChars('/','/');
	st.whitespaceChars(',',',');
	st.wordChars('+','+'); // exponents as E+02
	st.eolIsSignificant(true);
	return st;
}

/**
 * Parser for input from given BufferedReader.
 * @param br BufferedReader of character input stream.
 * @param g PgJvxSrc where to store result.
 */
protected boolean parse(BufferedReader br, PgJvxSrc g) throws IOException {
	
	StreamTokenizer  st = readLine(br);
	if(st==null) {
		PsDebug.warning("error in header parsing.");
		return false;
	}        
        
// ----- First investigate, if there is a #COM section.        
        
	st.nextToken();       // read keyword #COM.
	if("COM".equals(st.sval)) { // This geometry is point/simplex set.
	
		int			numElements		= 6, dimElements = 4;
    	Vector 		nodeList 		= new Vector();
		Vector 		simplexList 	= new Vector();
		int[]		elementIndex 	= new int[16];
		int[][]		Element 		= new int[numElements][4];
		boolean		flag			= false;
		
		while(!flag) {
			st = readLine(br);
			if(st==null) return false;
			while (st.nextToken() != StreamTokenizer.TT_EOF) {
				// ---- check on NBLOCK keyword ----
				if(st.ttype==StreamTokenizer.TT_WORD 
				&& "NBLOCK".equals(st.sval)) {
					flag = true;
					break;
				} 
			}
		}
		st = readLine(br); // skip line following the NBLOCK keyword.
                String largeLine, largeLine2;
                boolean moreNodes = true;
                
                try {
                    while(moreNodes) {
                        st = readLine(br);       // read next node line.
                        if (st.nextToken() == StreamTokenizer.TT_WORD) { // Next block found
                                st.pushBack();               // start preparing next while-Loop 
                                moreNodes = false;    // by scanning block switch.
                    } else {
                        int 	size = 8, wi = 16, nrNodes= 3;
                        String	nNodes, xValue;
                        nNodes 				= this.m_line.substring(0,size).trim();
                        Integer.parseInt(nNodes); // checks format of node number
                        PdVector 	Vertex 		= new PdVector(nrNodes);
                        int 	nrChar 		= this.m_line.length();
                        int 	start 		= size*3, stop;
                    
						for(int j=0;((j<nrNodes)&&(nrChar > start));j++) {
							stop = start + wi;
							xValue = this.m_line.substring(start,stop).trim();
							Vertex.m_data[j] = Double.valueOf(xValue).doubleValue();
							start += wi;
						}
						nodeList.addElement(Vertex);
                    }
                }
                } catch (NumberFormatException e) {
                PsDebug.warning("error at line = "+ m_lineInd + "\n\t"
                    + "dump of currently scanned string: " + this.m_line + "\n\t"
                    + "number format error in vertex list");
                    return false;
                } catch (StringIndexOutOfBoundsException e) {
                    PsDebug.warning("error at line = "+ m_lineInd + "\n\t"
                        + "dump of currently scanned string: " + this.m_line + "\n\t"
                        + "string index out of bounds error in vertex list");
                        return false;
                }
                    flag = true;
                    st = readLine(br);
                    st = readLine(br);
                try {
                    while(flag)  {
                        st = readLine(br);
                        if(st == null) break;
                        int token =  st.nextToken();
                        if(token == StreamTokenizer.TT_WORD) { // next block started ?
                                st.pushBack();                         // Backup to 
                                flag = false;                          // rescan it.
                                break;
                        } else if (token == StreamTokenizer.TT_NUMBER && st.nval == -1) {
                                flag = false;
                                break;
                        }
                        // an element record spans two lines
                        largeLine = this.m_line;
                        st = readLine(br);
                        largeLine2 = largeLine +this.m_line;
                        int size = 7, nrNodes = 16, start = 27-nrNodes-1;
                        String nNodes, nElements;
                              start *=size;
                        nElements = largeLine2.substring(start,start+size).trim();
                        Integer.parseInt(nElements); // checks format of element number
                        for(int j=0;j<nrNodes;j++) {
                          start += size;
                          nNodes = largeLine2.substring(start,start+size).trim();
                          elementIndex[j] = Integer.parseInt(nNodes) -1;
                        }
                        Element[0][0] = elementIndex[3];
                        Element[0][1] = elementIndex[0];
                        Element[0][2] = elementIndex[4];
                        Element[0][3] = elementIndex[5];
                        Element[1][0] = elementIndex[3];
                        Element[1][1] = elementIndex[2];
                        Element[1][2] = elementIndex[1];
                        Element[1][3] = elementIndex[5];
                        Element[2][0] = elementIndex[3];
                        Element[2][1] = elementIndex[7];
                        Element[2][2] = elementIndex[6];
                        Element[2][3] = elementIndex[5];
                        Element[3][0] = elementIndex[1];
                        Element[3][1] = elementIndex[0];
                        Element[3][2] = elementIndex[3];
                        Element[3][3] = elementIndex[5];
                        Element[4][0] = elementIndex[6];
                        Element[4][1] = elementIndex[2];
                        Element[4][2] = elementIndex[3];
                        Element[4][3] = elementIndex[5];
                        Element[5][0] = elementIndex[4];
                        Element[5][1] = elementIndex[7];
                        Element[5][2] = elementIndex[3];
                        Element[5][3] = elementIndex[5];
						boolean notSimplex = false;
                        for(int j=0;j<numElements;j++) {
                            for(int k=0;k<dimElements;k++) {
                                for(int l=k+1;l<dimElements;l++) {
                                    if(Element[j][k]==Element[j][l]) 
                                        notSimplex=true;
                                }
                            }
							if(!notSimplex) {
								PiVector       mySimplex = new PiVector(Element[j]);
								simplexList.addElement(mySimplex);
							} else notSimplex = false;
                            
                        }

                    }
                } catch (NumberFormatException e) {
                    PsDebug.warning("error at line = "+ m_lineInd + "\n\t"
                        + "dump of currently scanned string: " + this.m_line + "\n\t"
                        + "number format error in conncetivity list");
                    return false;
                } catch (StringIndexOutOfBoundsException e) {
                    PsDebug.warning("error at line = "+ m_lineInd + "\n\t"
                        + "dump of currently scanned string: " + this.m_line + "\n\t"
                        + "string index out of bounds error in conncetivity list");
                    return false;
                }
		
                
// store vertex list ------------------------------------------

		int numVertices = nodeList.size();
		if(numVertices==0) return false;
        g.setDimOfVertices(3);
        g.setNumVertices(numVertices);

        int      vInd   = 0;
        Enumeration   eument = nodeList.elements(); 
        while (eument.hasMoreElements()) {
            g.setVertex(vInd++,(PdVector)eument.nextElement());
        }	
					
// store tetrahedra list ----------------------------------------

		int numTriangles = simplexList.size();
		if(numTriangles==0)	return false;
		g.setDimOfElements(dimElements);
		g.setNumElements(numTriangles);

		int 	tInd   = 0;
		eument = simplexList.elements(); 
		while (eument.hasMoreElements()) {
			g.setElement(tInd++,(PiVector)eument.nextElement());
		}

		return true;
	}

// ----- No COM section: read node list following the NODE keyword.

	int		dim			= 0;
	Vector	nodeList	= new Vector();
	st = readLine(br);
	while(st != null && (st.nextToken() != StreamTokenizer.TT_WORD || !"NODE".equals(st.sval)))
		st = readLine(br);
	if(st == null) return false;
	// remaining words of the NODE line determine the dimension of vertices
	while(st.nextToken() == StreamTokenizer.TT_WORD)
		dim++;
	while((st = readLine(br)) != null) {
		if(st.nextToken() == StreamTokenizer.TT_NUMBER) {
			int			nodeInd	= (int)st.nval - 1;
			if(nodeInd < 0) {
				PsDebug.warning("error at node "+(nodeInd+1));
				continue;
			}
			PdVector	Vertex	= new PdVector(dim);
			for(int j=0;j<dim;j++) {
				if(st.nextToken() == StreamTokenizer.TT_NUMBER) {
					Vertex.setEntry(j, st.nval);
				} else if(j > 0) {
					// a word token scales the previous entry
					j--;
					Vertex.setEntry(j, Vertex.getEntry(j)*Double.valueOf("1."+st.sval).doubleValue());
				} else {
					PsDebug.warning("error at node "+(nodeInd+1));
				}
			}
			// a word token after the last entry scales it
			if(dim > 0 && st.nextToken() == StreamTokenizer.TT_WORD)
				Vertex.setEntry(dim-1, Vertex.getEntry(dim-1)*Double.valueOf("1."+st.sval).doubleValue());
			if(nodeInd >= nodeList.size())
				nodeList.setSize(nodeInd+1);
			nodeList.setElementAt(Vertex, nodeInd);
		}
	}
	if(nodeList.size()==0) return false;
	g.setType(30); // a node list is a point set
	int numVertices = nodeList.size();
	g.setDimOfVertices(dim);
	g.setNumVertices(numVertices);

	int			vInd	= 0;
	Enumeration	eument	= nodeList.elements();
	while (eument.hasMoreElements()) {
		PdVector Vertex = (PdVector)eument.nextElement();
		if(Vertex == null) { // node index missing in file
			Vertex = new PdVector(dim);
			Vertex.setConstant(Double.NaN);
		}
		g.setVertex(vInd++, Vertex);
	}
	return true;
}
}
