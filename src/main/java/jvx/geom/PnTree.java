package jvx.geom;

import java.util.BitSet;
import java.util.Vector;

import jv.geom.PgPointSet;
import jv.project.PgGeometry;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

public class PnTree {
	/*
	 * Container for objects Tree algorithmn
	 * split = BndBox.
	 * Methods to add, remove elements. An element could be points, line, facets(triangle,quad) etc. 
	 */

	/** 
	 * Dynamic positioning system for N-objects <br>
	 * This class implements a set theoritic relational data structure for trees.<br>
	 * It contains an array of hierachial tree positions for a number of geometries.<br>
	 * This makes it possible to determine on which sub branch an object happens to be.<br>
	 * Each position is described by a boolean array, which indicates if an object
	 * is positioned on the left side, or on the right side of the tree on each level.<br>
	 */
	 
	/** Input points. */
	protected PgPointSet[]	m_pointSet;
	
	protected Vector[] m_position;
	
	protected PdVector m_bndBoxMin;
	
	protected PdVector m_bndBoxMax;
	
	protected int m_dim;
				
	protected boolean [] m_bUseVector;
	
	protected Vector [] m_vertex;
		
	/** Constructor for one point set. */
	public PnTree(PgPointSet pset) {
		this(new PgPointSet[] {pset});
	}
	
	/** Constructor for two point sets. */
	public PnTree(PgPointSet psetA, PgPointSet psetB) {
		this(new PgPointSet[] {psetA, psetB});
	}
	
	/** Constructor. */
	public PnTree(PgPointSet[] psets) {
		m_pointSet=psets;
		computeBndBox();
		int size=psets.length;
		m_position=new Vector[size];
		m_bUseVector=new boolean[size];
		m_vertex=new Vector[size];
		for ( int i=0; i<size; i++){
			m_position[i]=new Vector();
			m_bUseVector[i]=false;
		}
	}


	private void computeBndBox() {
		int sizeLoc=m_pointSet.length;
		PdVector[] loc1=new PdVector[sizeLoc];
		PdVector[] loc2=new PdVector[sizeLoc];
		m_dim=0;
		for ( int i=0; i<sizeLoc; i++ ) {
			if ( ((PgGeometry)m_pointSet[i]).getDimOfVertices()>m_dim )
				m_dim=((PgGeometry)m_pointSet[i]).getDimOfVertices();
		}
		for ( int i=0; i<sizeLoc; i++) {			
			PdVector[] locb=m_pointSet[i].getAmbientBounds();
			if  (locb!=null) {
				locb[0].setSize(m_dim);
				locb[1].setSize(m_dim);
				loc1[i]=locb[0];
				loc2[i]=locb[1];
			
			}
		}

		m_bndBoxMin=new PdVector(m_dim);
		m_bndBoxMax=new PdVector(m_dim);
		PdVector.min(m_bndBoxMin,loc1,sizeLoc);
		PdVector.max(m_bndBoxMax,loc2,sizeLoc);
	}

	/** Assigns a vertex vector used instead of the vertices of the point set; null disables it. */	

	//use vectors if you want to give a limited number of points.
	public void setVertices(int SetId, Vector vtx){
		if ( vtx!=null ){
			m_vertex[SetId]=vtx;
			m_bUseVector[SetId]=true;
		}
		else
			m_bUseVector[SetId]=false;
	}

	public void setElements(PiVector[] indArr,int size) {
		m_position[0].removeAllElements();
		for (int i=0; i<size;i++){
			m_position[0].addElement(computePosition(0,indArr[i]));
		}
	}
	
	public void setElements(int SetId, PiVector[] indArr,int size) {
		m_position[SetId].removeAllElements();
		for (int i=0; i<size;i++){
			m_position[SetId].addElement(computePosition(SetId,indArr[i]));	
		}
	}
	
	public void setElement(int ind, PiVector vec) {
		if ( m_position[0].size()>ind )
			m_position[0].setElementAt(computePosition(0,vec),ind);
		else
			m_position[0].addElement(computePosition(0,vec));
	}
	
	public void setElement(int SetId,int ind, PiVector vec) {
		if ( m_position[SetId].size()>ind )
			m_position[SetId].setElementAt(computePosition(SetId,vec),ind);
		else
			m_position[SetId].addElement(computePosition(SetId,vec));
	}
	
	public void addElement( PiVector vec ) {
		 m_position[0].addElement(computePosition(0,vec));
	}
	
	public void addElement(int SetId, PiVector vec ) {
		 m_position[SetId].addElement(computePosition(SetId,vec));
	}
	
	public void removeElement(int ind) {
         m_position[0].removeElementAt(ind);
	}
	
	
	public void removeElement(int SetId, int ind) {
         m_position[SetId].removeElementAt(ind);
	}
	
	//for every set that is maintained by the pntree class, we could add any of its elements
	private boolean[][] computePosition(int SetId, PiVector vec) {
		PgPointSet locg=m_pointSet[SetId];
		int sizel=vec.getSize();
		PdVector[] points= new PdVector[sizel];
		if ( m_bUseVector[SetId] ) {
			for (int i=0;i<sizel;i++){
				points[i]=(PdVector)m_vertex[SetId].elementAt(vec.m_data[i]);
			}
		}
		else {
			for (int i=0; i<sizel; i++){
				points[i]= locg.getVertex(vec.m_data[i]);
			}
		}
		for (int i=0; i<sizel; i++){
			if ( points[i].getSize()<m_dim ) {
				points[i]=PdVector.copyNew(points[i]);
				points[i].setSize(m_dim);
			}
		}
		BitSet[] LR=new BitSet[m_dim];//left vs right
		for ( int i=0; i<m_dim; i++ )
			LR[i]= new BitSet();
		if ( sizel==1 ){
			boolean [][] retloc=new boolean[m_dim][1];
			for ( int i=0; i<m_dim; i++ )
				retloc[i][0]=true;
			return retloc;
		}
		double testTol=0;
		double locdist;
		for ( int i=1; i<sizel; i++ ){
			locdist=PdVector.sqrDist(points[0],points[i]);
			if ( locdist > testTol )
				testTol=locdist;
		}
		//if all points are concident
		if ( testTol==0 ){
			boolean [][] retloc=new boolean[m_dim][1];
			for ( int i=0; i<m_dim; i++ )
				retloc[i][0]=true;
			return retloc;
		}
			
		PdVector pt1=PdVector.copyNew(m_bndBoxMin);
		PdVector pt2=PdVector.copyNew(m_bndBoxMax);
		boolean walkOut=true;//false once the element no longer fits into one half box
		boolean[] LRlevel=new boolean[m_dim];
		int levels=0;
		while ( walkOut ) {
			PdVector centre= PdVector.blendNew(0.5,pt1, 0.5,pt2);
			//try halfs		
			for ( int j=0; j<m_dim; j++ ) {
				if ( points[0].m_data[j] > centre.m_data[j] ) {
					LRlevel[j]=true;
					pt1.m_data[j]=centre.m_data[j];
				}
				else {
					LRlevel[j]=false;
					pt2.m_data[j]=centre.m_data[j];								
				}
			}
			for ( int i=1; i<sizel; i++ ){
				for ( int k=0; k<m_dim; k++ ) {
					if ( points[i].m_data[k] > pt2.m_data[k] || points[i].m_data[k] < pt1.m_data[k]) {
						walkOut=false;
					}
				}
			}
			if ( walkOut){
				for (int i=0;i< m_dim; i++) {
					
					if ( LRlevel[i]==true ) {
						LR[i].set(levels);
					}
					else {
						LR[i].clear(levels);
					}
				}
				levels++;
			}
		}
		boolean[][] retVals= new boolean[m_dim] [levels+1];
		//initializing same value
		for (int i=0; i<m_dim; i++)
			retVals[i][0]=true;
		//now to initialize the actual values.
		for (int i=0; i<levels; i++) {
			for (int j=0; j<m_dim; j++)
				retVals[j][i+1]=LR[j].get(i);
		}
		return retVals;
	}


	//compare the positions of two elements on their common levels

	public boolean  compare( int idx1, int idx2){
		boolean[][] loc1=(boolean[][])m_position[0].elementAt(idx1);
		boolean[][] loc2=(boolean[][])m_position[0].elementAt(idx2);
		int sizl=loc1[0].length;
		int sizl2=loc2[0].length;
		if ( sizl<sizl2 )
			sizl2=sizl;
		for ( int i=0; i<sizl2; i++ ){
			for ( int k=0; k<m_dim; k++ ) {
				if ( loc1[k][i]!=loc2[k][i])
					return false;
			}
		}
		return true;
	}	
	
	public boolean  compare( int SetId1, int idx1,int SetId2,int idx2){
		boolean[][] loc1=(boolean[][])m_position[SetId1].elementAt(idx1);
		boolean[][] loc2=(boolean[][])m_position[SetId2].elementAt(idx2);
		int sizl=loc1[0].length;
		int sizl2=loc2[0].length;
		if ( sizl<sizl2 )
			sizl2=sizl;
		for ( int i=0; i<sizl2; i++ ){
			for ( int k=0; k<m_dim; k++ ) {
				if ( loc1[k][i]!=loc2[k][i])
					return false;
			}
		}
		return true;
	}
};
