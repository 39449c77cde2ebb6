package jvx.loader;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.Date;

import jv.loader.PgAbstractLoader;
import jv.loader.PgLoaderIf;
import jv.loader.PvDisplayOption;
import jv.number.PdColor;
import jv.number.PuDouble;
import jv.number.PuString;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.object.PsUtil;
import jv.project.PgGeometry;
import jv.project.PgJvxSrc;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** 
 * Loader for OFF (Object File Format) created by Geomview.
 */

public final class PgOffLoader extends PgAbstractLoader {

	/** To serialize a new line. */
	private static final String StrNL ="\n";

	/** Read an Object File Format from file.
	  * @param Filename name of source file.
	  * @return array with one element 
	  */
	public static PgJvxSrc[] read(String Filename) {
		BufferedReader  reader= PsUtil.open(Filename);
		if (reader == null) {
			PsDebug.warning("could not open = "+Filename);
			return null;
		}
		PgJvxSrc[] sources;
		try {
			sources= (new PgOffLoader()).read(reader);
		} finally {
			try {	
			reader.close();
			} catch (IOException e) {}
		}
		if (sources != null && sources.length > 0 && sources[0] != null) {
			if (sources.length==1) {
				sources[0].setName(PsUtil.getFileBaseName(Filename));
			} else {
				for (int i=0; i<sources.length; i++) {
					sources[i].setName(PsUtil.getFileBaseName(Filename)+"["+i+"]");
				}
			}
		}
		return sources;
  }

	/** Read an Object File Format from reader.
	  * @param reader reader with source file.
	  * @return array with one element 
	  */
	public PgJvxSrc[] read(BufferedReader reader) {
		if (reader == null) {
			PsDebug.warning("missing reader");
			return null;
		}
		PgJvxSrc source = parse(reader);
		if (source == null) {
			PsDebug.warning("error during parsing of reader");
			return null;
		}
		geomInitType(source);
		PgJvxSrc[] geoms={source};
		return geoms;
	}

	/** Initialize geometry.
	  * @param geom PgJvxSrc whose/one of Vertices/Egdes/Triangles 
	  *        should be switched on.
	  */	
	private void geomInitType(PgJvxSrc geom) {
		switch (((PgGeometry)geom).getType()) {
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
		}
	}

	/** Parse Tokenizer.
	  * @param reader BufferedReader to be read,
	  * @return Element as PgGeometry or null, in case of error.
	  */
	protected PgJvxSrc parse(BufferedReader reader) {
		StreamTokenizer tokenizer= new StreamTokenizer(reader);
		tokenizer.eolIsSignificant(false);
		tokenizer.ordinaryChars('/','/');
		tokenizer.whitespaceChars(';',';');
		tokenizer.commentChar('#');
		// parse OFF
		return parseGeom(tokenizer);
	}

	/** Parse geometry information.
	  * @param t StreamTokenizer to be read,
	  * @return Element as PgGeometry or null, in case of error.
	  */
	private PgJvxSrc parseGeom(StreamTokenizer t) {
		try {
			while (true) {
				switch (t.nextToken()) {
				case StreamTokenizer.TT_WORD:
					if (t.sval.endsWith("OFF")) {
						return parseOff(t);
					} else if (t.sval.endsWith("VECT")) {
						return parseVect(t);
					} else if (t.sval.endsWith("LIST")) {
						return parseList(t);
					} else if (t.sval.endsWith("INST")) {
						return parseInst(t);
					}
				break;
				case StreamTokenizer.TT_NUMBER:
					// the tokenizer reads 4OFF as the number 4 and the word OFF
					if (t.nval == 4) {
						if (t.nextToken() == StreamTokenizer.TT_WORD && t.sval.endsWith("OFF")) {
							t.sval = "4"+t.sval;
							return parseOff(t);
						}
						t.pushBack();
					}
				break;
				case StreamTokenizer.TT_EOF:
					PsDebug.warning("could not find magic keyword OFF");
					return null;
				default:
				} // end switch
			} // end while
		} catch (IOException e) {
			PsDebug.warning("Exception thrown in line="+t.lineno()
			+", Exception = "+e);
			return null;
		}
	}
	
	/** Parse list of geometries.
	  * @param t StreamTokenizer to be read,
	  * @return Element as PgGeometry or null, in case of error.
	  */
	private PgJvxSrc parseList(StreamTokenizer t) {
		// each part of the list stands in braces
		PgJvxSrc list = null;
		try {
			while (t.nextToken() != StreamTokenizer.TT_EOF) {
				if (t.ttype != '{')
					continue;
				PgJvxSrc part = parseGeom(t);
				if (part == null)
					return null;
				list = (list == null) ? part : append(list, part);
			}
		} catch (IOException e) {
			PsDebug.warning("Exception thrown in line="+t.lineno()
			+", Exception = "+e);
			return null;
		}
		if (list == null)
			PsDebug.warning("missing parts of LIST");
		return list;
	}

	/** Append vertices and elements of a part to a geometry.
	  * @return the geometry with the part.
	  */
	private PgJvxSrc append(PgJvxSrc geom, PgJvxSrc part) {
		int nv = geom.getNumVertices();
		int ne = geom.getNumElements();
		Color[] colors = geom.getElementColors();
		Color[] partColors = part.getElementColors();
		geom.setNumVertices(nv+part.getNumVertices());
		for (int i=0; i<part.getNumVertices(); i++)
			geom.setVertex(nv+i, part.getVertex(i));
		geom.setNumElements(ne+part.getNumElements());
		PiVector[] elements = geom.getElements();
		for (int i=0; i<part.getNumElements(); i++) {
			PiVector el = part.getElements()[i];
			elements[ne+i].setSize(el.getSize());
			for (int k=0; k<el.getSize(); k++)
				elements[ne+i].m_data[k] = nv+el.m_data[k];
		}
		if (colors != null || partColors != null) {
			Color[] all = new Color[ne+part.getNumElements()];
			for (int i=0; i<all.length; i++) {
				Color[] c = (i < ne) ? colors : partColors;
				int ind = (i < ne) ? i : i-ne;
				all[i] = (c != null) ? c[ind] : Color.white;
			}
			geom.setElementColors(all);
			geom.showElementColors(true);
		}
		return geom;
	}

	/** Parse list of vectors.
	  * @param t StreamTokenizer to be read,
	  * @return Element as PgGeometry or null, in case of error.
	  */
	private PgJvxSrc parseVect(StreamTokenizer t) {
		PsDebug.warning("method parseVect not implemented yet, "
											+"send your geometry to JavaView authors.");
		return null;
	}

	/** Parse List of transformed geometries.
	  * @param t StreamTokenizer to be read,
	  * @return Element as PgGeometry or null, in case of error.
	  */
	private PgJvxSrc parseInst(StreamTokenizer t) {
		PgJvxSrc geometry=null;
		PdMatrix matrix  =null;
		try {
			while (true) {
				switch (t.nextToken()) {
				case StreamTokenizer.TT_WORD:
					if (t.sval.equals("geom")) {
						geometry= parseGeom(t);
					} else if (t.sval.equals("transform")) {
						matrix= new PdMatrix(4);
						for (int i = 0; i < 4 ; i++) {
							for (int j = 0; j < 4 ; j++) {
								matrix.m_data[j][i] = PuDouble.parseDouble(t);
							}
						}
						super.m_displayOption= new PvDisplayOption();
						super.m_displayOption.setCameraMatrix(0, matrix);
					} else {
						PsDebug.warning("identifier \"geom\" or \"transform\" expected in Inst");
						return null;
					}
					if (geometry != null && matrix != null) {
						return geometry;
					}
				break;
				default:
					if (t.ttype == StreamTokenizer.TT_EOF && geometry != null) {
						return geometry;
					}
					PsDebug.warning("identifier \"geom\" or \"transform\" expected in Inst");
					return null;
				} // end switch
			} // end while
		} catch (IOException e) {
			PsDebug.warning("Exception thrown in line="+t.lineno()
			+", Exception = "+e);
			return null;
		}	
	}

	/** Parse Object File Format.
	  * @param t StreamTokenizer to be read,
	  * @return Element as PgGeometry or null, in case of error.
	  */
	private PgJvxSrc parseOff(StreamTokenizer t) {
		double aCoord[]={0,0,0,0};		// array of coordinates the coords of a vertex
		int aIndex[]   =new int[200];	// array of indices e.g. the vertex indices of a face
		try {
			int iDimension			=3;
			// create geometry
			PgJvxSrc geometry= new PgJvxSrc();
			((PgGeometry)geometry).setType(33);

			// interpret types
			boolean ST = false;
			boolean C  = false;
			boolean N  = false;
			boolean _4 = false;
			boolean n  = false;
			String key = t.sval;
			if (key.startsWith("ST")) {
				ST = true;
				key= key.substring(2);
			}
			if (key.startsWith("C")) {
				C = true;
				key= key.substring(1);
			}
			if (key.startsWith("N")) {
				N = true;
				key= key.substring(1);
			}
			if (key.startsWith("4")) {
				_4 = true;
				key= key.substring(1);
			}
			if (key.startsWith("n")) {
				n = true;
			}

			// get dimension of vertices
			if (n) {
				t.nextToken();
				if (t.ttype != StreamTokenizer.TT_NUMBER) {
					PsDebug.warning("missing dim of vertices=" +t.lineno());
					return null;
				} else {
					iDimension= (int)t.nval;
				}
			}
			if (_4) {
				iDimension++;
			}
			if (iDimension < 1) {
				PsDebug.warning("invalid dim of vertices=" +t.lineno());
				return null;
			}
			if (iDimension > aCoord.length) {
				aCoord = new double[iDimension];
			}

			// get number of vertices
			t.nextToken();
			if (t.ttype != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("missing number of vertices=" +t.lineno());
				return null;
			} else if (t.nval < 0) {
				PsDebug.warning("invalid number of vertices=" +t.lineno());
				return null;
			} else {
				geometry.setDimOfVertices(_4 ? iDimension-1 : iDimension);
				geometry.setNumVertices((int)t.nval);
			}
			
			// get number of elements
			t.nextToken();
			if (t.ttype != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("missing number of elements=" +t.lineno());
				return null;
			} else if (t.nval < 0) {
				PsDebug.warning("invalid number of elements=" +t.lineno());
				return null;
			} else {
				geometry.setDimOfElements(-1);
				geometry.setNumElements((int)t.nval);
			}

			// get number of edges
			double transp=-1;
			int normalDim =3; // save valid values here.
			int textureDim=2;
			t.nextToken();
			if (t.ttype != StreamTokenizer.TT_NUMBER) {
				PsDebug.warning("missing number of edges=" +t.lineno());
				return null;
			}
			int nnumVertices	= geometry.getNumVertices();
			PdVector vertices[]= geometry.getVertices();
			Color	   vcolors[]  = null;
			PdVector vnormals[] = null;
			PdVector vtcoords[] = null;
      if (C ) { 
      	geometry.assureVertexColors();
      	vcolors= new Color[nnumVertices];
      }
      if (N ) { 
      	geometry.assureVertexNormals();
      	vnormals= geometry.getVertexNormals();
      }
      if (ST) {
      	geometry.assureVertexTextures();
      	vtcoords= geometry.getVertexTextures();
      }

			// read vertices
			t.eolIsSignificant(true);
			int count=0;
			for (int i=0; i<nnumVertices; i++) {				
				// read coordinates
				for (int k=0; k<iDimension; k++) {
					aCoord[k]= PuDouble.parseDouble(t);
				}
				if (_4) {
					for (int k=0; k<iDimension-1; k++) {
						aCoord[k] /= aCoord[iDimension-1];
					}
					vertices[i].set(aCoord,iDimension-1);
				} else {
					vertices[i].set(aCoord,iDimension);
				}
				
				// read normals
				if (N) {
					for (int k=0; k<normalDim; k++) {
						aCoord[k]= PuDouble.parseDouble(t);
					}
					vnormals[i].set(aCoord,normalDim);
				}

				// read colors
				if (C) {
					for (int k=0; k<3; k++) {
						aCoord[k]= PuDouble.parseDouble(t);
						if (aCoord[k] > 1) {
							aCoord[k] /= 255.f;
						}
					}
					vcolors[i]= new Color((float)aCoord[0], (float)aCoord[1], (float)aCoord[2]);

					// read opacity after color
					t.nextToken();
					if (t.ttype == StreamTokenizer.TT_NUMBER) {
						t.pushBack();
						transp = PuDouble.parseDouble(t);
					}
				}
			
				// read texture coordinates
				if (ST) {
					for (int k=0; k<textureDim; k++) {
						aCoord[k]= PuDouble.parseDouble(t);
					}
					vtcoords[i].set(aCoord,textureDim);
				}
				
			}
			t.eolIsSignificant(false);
			
			if (vcolors != null) {
				geometry.setVertexColors(vcolors);
				geometry.showVertexColors(true);
			}
			if (vnormals != null) {
				geometry.setVertexNormals(vnormals);
			}
			if (vtcoords != null) {
				geometry.setVertexTextures(vtcoords);
				geometry.showVertexTexture(true);
			}

			// read elements
			int nnumElements     =geometry.getNumElements();
			PiVector elements[]   =geometry.getElements();
			Color faceColors[]=null; 
			t.eolIsSignificant(true);
			for (int i=0; i<nnumElements; i++) {
				// read number of NumElementVertices
				t.nextToken();
				if (t.ttype == StreamTokenizer.TT_EOF) {
					PsDebug.warning("premature end of file");
					return null;
				} else if (t.ttype == StreamTokenizer.TT_EOL) {
					// empty line, read the same element again
					i--;
					continue;
				} else if (t.ttype == StreamTokenizer.TT_NUMBER) {
					int nNumElVer=(int)t.nval;
					if (nNumElVer < 0) {
						PsDebug.warning("invalid size of face["+i+"] at line="+t.lineno());
						return null;
					}
					// read vertex indices
					for (int k=0; k<nNumElVer; k++) {
						t.nextToken();
						if (t.ttype == StreamTokenizer.TT_EOF) {
							PsDebug.warning("premature end of file");
							return null;
						}
						if (k >= aIndex.length) {
							int[] grown = new int[Math.max(2*aIndex.length, k+1)];
							System.arraycopy(aIndex, 0, grown, 0, aIndex.length);
							aIndex = grown;
						}
						aIndex[k]= (int)t.nval;
					}
					elements[i].setSize(nNumElVer);
					elements[i].set(aIndex,nNumElVer);
				} else {
					PsDebug.warning("missing size of face["+i+"] at line="+t.lineno());
					return null;
				}

				// read colors
				t.nextToken();
				if (t.ttype == StreamTokenizer.TT_EOL) {
					if (faceColors != null) {
						faceColors[i]= Color.white;
					}
					continue;
				}
				t.pushBack();
				aCoord[0]= PuDouble.parseDouble(t);
				t.nextToken();
				if (t.ttype == StreamTokenizer.TT_EOL) {
					if (faceColors != null) {
						faceColors[i]= Color.white;
					}
					continue;
				}
				if (faceColors == null) {
					faceColors= new Color[nnumElements];
  				for (int k=0; k<i; k++) {
  					faceColors[k]= Color.white;
  				}
				}
				t.pushBack();

				for (int k=1; k<3; k++) {
					aCoord[k]= PuDouble.parseDouble(t);
				}

				// scale color components given in 0..255 to 0..1
				for (int k=0; k<3; k++) {
					if (aCoord[k] > 1) {
						aCoord[k] /= 255.f;
					}
				}
				faceColors[i]= new Color((float)aCoord[0], (float)aCoord[1], (float)aCoord[2]);

				// read opacity after color
				t.nextToken();
				if (t.ttype != StreamTokenizer.TT_EOL) {
					t.pushBack();
					transp = PuDouble.parseDouble(t);
				}
			}
			t.eolIsSignificant(false);
			
			if (faceColors != null) {
				geometry.setElementColors(faceColors);
				geometry.showElementColors(true);
			} else if (vcolors != null) {
				geometry.showElementColors(true);
				geometry.showElementFromVertexColors(true);
				geometry.showSmoothElementColors(true);
			}

			if (transp != -1) {
				if (transp > 1) {
					transp /= 255.f;
				}
				geometry.setTransparency(1.0-transp);
				geometry.showTransparency(true);
			}
			return geometry;
		} catch (IOException e) {
			PsDebug.warning("Exception thrown in line="+t.lineno()
			+", Exception = "+e);
			return null;
		}
	}

	/** Writer.
	  * @param writer Writer file header to be written.
	  * @param geoms element geometries to be written.
	  * @return true if write was ok.
	  */
	 public boolean write(Writer writer, PgJvxSrc[] geoms)
																	 throws IOException {
    String str = "";
		if (geoms == null || geoms.length == 0 || geoms[0] == null) {
			PsDebug.warning("missing geometry");
			return false;
		}
		PgJvxSrc oneGeom= geoms[0];
		if (((PgGeometry)oneGeom).getType() != 33) {
			PsDebug.warning("geometry is not an element set");
			return false;
		}
      
		// gather necessary informations about geometry and set length vectors
		Color		vcolors[]	=	oneGeom.getVertexColors();
		if (vcolors != null) {
			str = str + "C";
		}
		PdVector vnormals[]= oneGeom.getVertexNormals();
		if (vnormals != null) {
			str = str + "N";
		}
		Color  fcolors[]	=	oneGeom.getElementColors();
		int	nnumVertices =	oneGeom.getNumVertices();
		int	nnumElements =	oneGeom.getNumElements();
	
		// Write header and file name
		writer.write("# Produced with JavaView v."+PsConfig.getVersion() +StrNL);
		writer.write("# JavaView is " +PsConfig.getCopyright() +", " 
			+ PsConfig.getHomepage() +StrNL);
		writer.write("# by " +PsConfig.getAuthors() +StrNL);
		writer.write("#     File Format = GeomView OFF" +StrNL);
		writer.write("#     Date        = " +(new Date()).toString() +StrNL);
		writer.write("#     Scene Title = " +((PgGeometry)oneGeom).getTitle() +StrNL);
		writer.write("#" +StrNL);
		writer.write("#     Geometry    = " +((PsObject)oneGeom).getName() +StrNL);
		writer.write("#     Number of Vertices = " +nnumVertices +StrNL);
		writer.write("#     Number of Elements = " +nnumElements +StrNL);
		
		// Additional data present
		if (vcolors != null) {
			writer.write("#     Additional: Vertex Colors" +StrNL);
		}
		if (vnormals != null) {
			writer.write("#     Additional: Vertex Normals" +StrNL);
		}
		if (fcolors != null) {
			writer.write("#     Additional: Element Colors" +StrNL);
		}
		
		writer.write("#" +StrNL);
		writer.write("# End of Header" +StrNL);

		writer.write(str+"OFF" +StrNL);

		writer.write(String.valueOf(oneGeom.getNumVertices()+" "
			+ oneGeom.getNumElements()+" 0" +StrNL));

    boolean bShowTransparency = oneGeom.isShowingTransparency();
    double transparency = oneGeom.getTransparency();

		// write vertices attributes coordinates and/or color
		if (nnumVertices > 0) {	
      writer.write(	PgOffLoader.writeVertices(nnumVertices,oneGeom.getVertices(),
			  vcolors, vnormals, bShowTransparency, transparency));
		}

		// write elements and element colors
		if (nnumElements > 0) {	
        writer.write(	PgOffLoader.writeElements(nnumElements, oneGeom.getElements(), 
												fcolors, bShowTransparency, transparency));
		}
		return true;
	}

	/** write all vertices with associated attributes to String.
		* @param nnumVertices number of vertices
		* @param vertices array of vertex coordinates
		* @param vcolors array of vertex colors
		* @param vnormals: array of vertex normals
		* @param bShowTransparency Are transparency shown ?
		* @param transparency	transparency
		* @return string with vertex data or null
		*/
	protected static String writeVertices(int nnumVertices, 
																				PdVector vertices[], 
																				Color vcolors[], 
																				PdVector vnormals[],
																				boolean bShowTransparency, 
																				double transparency) {
    String help = " " + String.valueOf(1.0f - (float)transparency);
		if (nnumVertices <= 0 || vertices == null || nnumVertices > vertices.length) {
			return null;
		}
		StringBuffer b=new StringBuffer("");
		for (int i=0; i<nnumVertices; i++) {
			if (vertices[i] == null || vertices[i].getSize() == 0) {
				PsDebug.warning("missing vertex, ind = "+i);
				return null;
			}
			int sa= vertices[i].getSize();
			int s = Math.min(3,sa); // Maxlength 3
			for (int j=0; j<s; j++) {
				if (Math.abs(vertices[i].m_data[j])>1e-10) {
					b.append(" "+PuString.toString((float)vertices[i].m_data[j]));
				} else b.append(" 0.");
			}
			for (int j=s; j<3; j++) {
				b.append(" 0.");
			}
			if (vnormals != null) {
				int sn= vnormals[i].getSize();
				s = Math.min(3,sn); // Maxlength 3
				for (int j=0; j<s; j++) {
					if (Math.abs(vnormals[i].m_data[j])>1e-10) {
						b.append(" "+PuString.toString((float)vnormals[i].m_data[j]));
					} else b.append(" 0.");
				}
				for (int j=s; j<3; j++) {
					b.append(" 0.");
				}
			}
			if (vcolors != null) {
				b.append(" "+PdColor.toStringAsFloat(vcolors[i], " "));	
				if (bShowTransparency) {
					b.append(help);
				}
			}
			b.append(StrNL);
		}
		return b.toString();
	}

	/** Write all elements with associated attributes to String.
		* @param nnumElements number of elements
		* @param elements array of element index information
		* @param ecolors array of element colors
		* @param bShowTransparency Are transparency shown ?
		* @param transparency	transparency
		* @return string with vertex data or null
		*/
	protected static String writeElements(int nnumElements,
					  		   												PiVector elements[], 
																	  Color ecolors[], 
																		boolean bShowTransparency, 
																		double transparency) {
    String help = " " + String.valueOf(1.0f - (float)transparency);
		if (nnumElements <= 0 || elements == null || nnumElements > elements.length) {
			return null;
		}
		StringBuffer b=new StringBuffer("");
		for (int i=0; i<nnumElements; i++) {
			if (elements[i] == null) {
				PsDebug.warning("missing element, ind = "+i);
				return null;
			}
			b.append(String.valueOf(elements[i].getSize()));
			for (int j=0; j<elements[i].m_data.length; j++) {
				b.append(" "+String.valueOf(elements[i].m_data[j]));
			}
			if (ecolors != null) {
				b.append(" "+PdColor.toStringAsFloat(ecolors[i], " "));
				if (bShowTransparency) {
					b.append(help);
				}
			}
			b.append(StrNL);
		}
		return b.toString();
	}
}
