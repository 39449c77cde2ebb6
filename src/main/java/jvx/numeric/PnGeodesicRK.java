/*
 * Traces a curve on a triangle mesh by integrating a direction field given per element in
 * barycentric coordinates, using either one Euler sample or four Runge–Kutta stages per step.
 * Subclasses supply the field through the abstract eval; computeDirection combines samples into
 * one step vector, and m_exp walks that vector along a straightest geodesic across elements.
 * Callers either use a solve overload, or call prepareSolve once and then nextStep repeatedly,
 * which appends each walked segment to the output polygon. m_bGeometryChanged is handed to the
 * PwBary helpers and cleared after the first norm computed following setGeometry.
 */
package jvx.numeric;

import jv.geom.PgElementSet;
import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;

import jvx.geom.PgPolygonOnElementSet;
import jvx.geom.PwBary;

public abstract class PnGeodesicRK extends PsObject {

	/**
	 * Lengths below this count as zero: they stop nextStep and send a Runge–Kutta stage down the
	 * stationary branch.
	 */
	private static final double kEpsilon = 1.0e-10;
	
	protected PgElementSet m_geom;
	protected boolean      m_bFirstOrder    	= false;
	protected boolean 	 m_bGeometryChanged	= false;

	private PgPolygonOnElementSet m_geod;
	private PdBary                m_pos;
	private int                   m_elem;
	private PgPolygonOnElementSet m_outpoly;

	protected PdBaryDir             m_dir;
	protected double                m_h;

	protected double                m_lastLength = 0.0;

	protected boolean				  m_bInvert = false;
	
	protected PnStraightestGeodesic m_exp;

	/**
	 * Scratch objects reused by every computeDirection call.
	 */
	private PdBaryDir             k_i = new PdBaryDir( 3 );
	private PdBary				 inner = new PdBary( 3 );
	private PdBaryDir			transformedDir = new PdBaryDir( 3 );
	private PdBaryDir             value = new PdBaryDir( 3 );
	
	/**
	 * Stage s samples the field after walking h*stageFactors[s] along the previous stage vector;
	 * the weights sum to 1, so a constant field k gives dir = h*k.
	 */
	static final double []stageFactors = { 1, 0.5, 0.5, 1 };
	static final double []stageWeights = { 1./6., 1./3., 1./3., 1./6. };

	public PnGeodesicRK( PgElementSet geom ) {
		setGeometry( geom );
		m_pos = new PdBary( 3 );
		m_dir = new PdBaryDir( 3 );
	}

    public void setGeometry( PgElementSet geom ) {
		m_geom = geom;
		m_bGeometryChanged = true;
		m_geod = new PgPolygonOnElementSet( m_geom );
		m_exp   = new PnStraightestGeodesic( m_geom, true );
	}

    public void setFirstOrder( boolean firstOrder ) {
		m_bFirstOrder = firstOrder;
	}

    public void setFourthOrder( boolean fourthOrder ) {
		m_bFirstOrder = !fourthOrder;
	}

	/**
	 * Stops at the first nextStep that returns false, so fewer than numSteps segments may be
	 * added.
	 */
	public void solve( PgPolygonOnElementSet geod, int elem, PdBary start, double h, int numSteps ) {

		if( !prepareSolve( geod, elem, start, h ) ) { 
			return;
		}

		while( numSteps-- > 0 ) {
			if( !nextStep() ) {
				return;
			}
		}
	}
	
	private void computeDirection( PdBary pos, PdBaryDir dir, double h ) {
		
		if( m_bFirstOrder ) {
			eval( pos.m_elementInd, pos, dir );
			dir.multScalar( h );
			return;
		}
		  
		// runge kutta of order 4:
		// c = { 0, 0.5, 0.5, 1 }
		// b = { 1/6 2/6 2/6 1/6 }
		// a = { 0.5 0 0  0.5 0 0 1 0 0 }

		eval( pos.m_elementInd, pos, k_i );
		// dir starts as h/6 times k1 and later stages are added with blendBase, giving h times the
		// weighted sum of all stage vectors.
		dir.multScalar( k_i, h*stageWeights[0] );
		double lengthOfK_i = PwBary.norm( m_geom, pos.m_elementInd, k_i, m_bGeometryChanged );
		m_bGeometryChanged = false;
		
		for( int stage = 1; stage < 4; stage++ ) {
			// A near-zero stage vector is not walked; the field is resampled at pos itself.
			if( lengthOfK_i < kEpsilon ) {
				// just eval at new location (don't go anywhere, we're stationary)
				eval( pos.m_elementInd, pos, k_i );
				lengthOfK_i = PwBary.norm( m_geom, pos.m_elementInd, k_i, m_bGeometryChanged );
				dir.blendBase( dir, h*stageWeights[stage], k_i );
				continue;
			} 
			
			// Stage 1 walks h/2 along k1; the walk writes its end point to inner and the arriving
			// direction back into transformedDir.
			transformedDir.multScalar( k_i, h*stageFactors[stage] );
			// walk along the straightest geodesic to the intermediate stage position
			m_exp.eval( pos, transformedDir, inner, transformedDir );
			if( inner.m_elementInd == pos.m_elementInd ) {
				// still in the start element: evaluate directly
				eval( inner.m_elementInd, inner, k_i );
				lengthOfK_i = PwBary.norm( m_geom, inner.m_elementInd, k_i, m_bGeometryChanged );
			} else {
				// compute new gradient
				eval( inner.m_elementInd, inner, value );
				double vLength = PwBary.norm( m_geom, inner.m_elementInd, value, m_bGeometryChanged );
				if( vLength > kEpsilon ) {
				    // need to rotate k_i in pos.elementIndex
					double angle = PwBary.getOrientedAngle( m_geom, inner.m_elementInd, transformedDir, value, m_bGeometryChanged );
					if( angle != Double.NEGATIVE_INFINITY ) {
						PwBary.rotateInElement( m_geom, pos.m_elementInd, k_i, angle, k_i, m_bGeometryChanged );
					}
					k_i.multScalar( vLength/lengthOfK_i );
					lengthOfK_i = vLength;
				} else {
					// A vanishing sample zeroes this stage and makes the next stage take the
					// stationary branch.
					k_i.setZero();
					lengthOfK_i = 0.0;
				}
			}
			// end current geodesic RK stage: accumulate direction
			dir.blendBase( dir, h*stageWeights[stage], k_i );
		}
	}

	public void solve( PdBary pos, double h, int numSteps, PdBary res ) {
		// Zero or negative numSteps leaves res untouched; a walk code other than 1 ends the loop
		// early.
		if( numSteps <= 0 ) return;

		computeDirection( pos, m_dir, h );

		if( m_exp.eval( pos, m_dir, res, m_dir ) != 1 ) {
			return;
		}

		numSteps--;
		while( numSteps-- > 0 ) {
			computeDirection( res, m_dir, h );
			if( m_exp.eval( res, m_dir, res, m_dir ) != 1 ) {
				return;
			}
		}
	}

	public void solve( PdBary pos, double h, PdBary res ) {
		computeDirection( pos, m_dir, h );
		m_exp.eval( pos, m_dir, res );
	}
	
	public boolean prepareSolve( PgPolygonOnElementSet geod, int elem, PdBary pos, double h ) {
		
		if( geod == null ) {
			PsDebug.warning( "Missing output polygon." );
			return false;		
		}

		if( pos == null ) {
			PsDebug.warning( "Missing initial coordinates." );
			return false;		
		}

		if( m_geom == null ) {
			PsDebug.warning( "Missing geometry." );
			return false;		
		}
		
		if( elem < 0 || elem >= m_geom.getNumElements() ){
			PsDebug.warning( "Invalid initial element." );
			return false;
		}
				
		// Both polygons end with one vertex, the start point stored only in m_outpoly; m_dir is
		// zeroed for the first step.
		m_elem = elem;
		m_outpoly = geod;
		m_outpoly.setNumVertices(1);
		m_outpoly.setVertexBary( 0, elem, pos );
		m_outpoly.setNumVertices(100);
		m_outpoly.setNumVertices(1);
		m_geod.setNumVertices(1);
		m_geod.setNumVertices(100);
		m_geod.setNumVertices(1);
		m_h= h;
		m_dir.setZero();
		
		return true;
	}
	
	/**
	 * Moves the polygon's last vertex into m_geod as the walk start, walks m_dir into m_geod, then
	 * copies the walked points back from that last index on: 5 vertices plus a 4-point walk give
	 * 8.
	 */
	public boolean nextStep() {

		int numGeod = m_outpoly.getNumVertices();
		m_pos = m_geod.swap( m_outpoly, 0, numGeod-1, 1 );

		computeDirection( m_pos, m_dir, m_h );

		int fcode = m_exp.eval( m_pos, m_dir, m_geod, m_dir ); 

		int numNewGeod = m_geod.getNumVertices();
		m_outpoly.setNumVertices( numGeod-1 + numNewGeod );
		m_pos = m_outpoly.swap( m_geod, numGeod-1, 0, numNewGeod );
		m_elem = m_pos.m_elementInd;
		m_lastLength = PwBary.norm( m_geom, m_elem, m_dir, m_bGeometryChanged );
		m_bGeometryChanged = false;
		// False when the walk added no point, its code is not 1, or the step length fell below
		// kEpsilon.
		return numNewGeod > 1 && fcode == 1 && m_lastLength > kEpsilon;
	}

	public abstract void eval( int elemIndex, PdBary pos, PdBaryDir dir );

	public PdBaryDir eval( int elemIndex, PdBary pos ) {
	    PdBaryDir dir = new PdBaryDir( 3 );
	    eval( elemIndex, pos, dir );
	    return dir;
	}

	public double getStepLength() {

		return m_lastLength;
	}

	/**
	 * Indicate if direction should be inverted.
	 * Default: false.
	 * @param flag boolean flag.
	 */
	public void setInvertDirection(boolean flag) {
		m_bInvert = flag;
	}

	/**
	 * Indicate if direction is inverted.
	 * @return boolean flag.
	 */
	public boolean getInvertDirection() {
		return m_bInvert;
	}

}
