package jvx.geom;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.object.PsConfig;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.viewer.PvDisplay;

import jvx.project.PjWorkshop;

/** 
 * Workshop for explosion animation.
 */
public class PwExplode extends PjWorkshop implements PsTimeListenerIf {

/**
 * Animation.
 */
	public PsAnimation m_anim;

/**
 * Normal direction for explosion.
 */
	private PdVector []m_expDirection;

/**
 * Element centers of pieces.
 */
	private PdVector []m_elCenter;

/**
 * Initial speed of each piece.
 */
	private PdVector m_initialSpeed;
	
/**
 * Rotation speed.
 */
	private PdVector m_rotation;

/**
 * direction 1 and 2 of rotation (coordinate system).
 */
	private  PdVector []m_direction1, m_direction2, m_rotationAxis;

/**
 * relative coordinates.
 */
	private PdVector []m_relCoord;

/**
 * Maximal initial speed of pieces.
 */
	private double m_speed;

/**
 * Gravity.
 */
	private double m_gravity		= 0.00981;
	
/**
 * Rotation speed. 
 */
	private double m_rotationSpeed;

/**
 * How much the normal directions are disturbed by random direction of pieces. 
 */
	private double m_normalAberration = 0.05;
	
/**
 * Diameter of geometry to explode.
 */
	private double m_geomSize;

/**
 *  Time after which pieces are inside floor. 
 */
	private double m_insideTime = 50.0;
	
/**
 * Constructor for PwExplode.
 */
    public PwExplode() {
        super(PsConfig.getMessage(48016));
        m_anim = new PsAnimation();
        m_anim.setName(PsConfig.getMessage( 48003));
		m_anim.setRepeat(0);
		m_anim.setSpeedType(0);
		m_anim.addTimeListener(this);
		m_anim.setTimeInterval(0., 50., 1., 5.);
    }

	public void reset() {
		super.reset();
		// copy original geometry.
		m_geom.copy( m_geomSave);
		
		// Size dependent speed.
		m_geomSize 	= m_geom.getDiameter();
		m_speed 	= 0.2*m_geomSize;
		m_gravity	= 0.00981; 
		// Compute inside time.
		PvDisplay display = (PvDisplay) getDisplay();
		if( display!= null) {
			PdMatrix matrix	= new PdMatrix(4);
			matrix 			= display.getTransMatrix(128);
			PdVector vec	= new PdVector(0.,-1.,0.,0.);
			vec.leftMultMatrix(matrix);
			PdVector dir 	= new PdVector(vec.m_data[ 0], vec.m_data[ 1], vec.m_data[ 2]);
			double diff		= 10*dir.length();
			double t1		= m_speed/(m_gravity*m_geomSize);
			m_insideTime	= t1+ Math.sqrt ( t1*t1+ 2*diff/(m_gravity*m_geomSize) );
		}
		
		m_rotationSpeed = 0.5;
		// Hide boundaries and separate elements into pieces.
		PgElementSet part = (PgElementSet) m_geom;
		part.showBoundaries( false);
		PwModel.shrink( part, 1.);
		part.makeElementNormals();
		int i, j, numEl = part.getNumElements();
		m_expDirection = new PdVector[ numEl];
		PdVector vec = new PdVector(3);
		PdVector nor;
		for( i=0; i<numEl; i++) {
			do {
				vec.m_data[ 0] = Math.random();
				vec.m_data[ 1] = Math.random();
				vec.m_data[ 2] = Math.random();
				
			} while( vec.sqrLength() < 0.01);
			vec.normalize();
			nor = part.getElementNormal( i);
			m_expDirection[ i] = PdVector.blendNew( 1.-m_normalAberration, nor, m_normalAberration, vec);
		}
		m_elCenter = new PdVector[numEl];
		m_initialSpeed = new PdVector( numEl);
		m_rotation = new PdVector( numEl);
		m_rotationAxis= new PdVector[ numEl];
		m_direction1 = new PdVector[numEl];
		m_direction2 = new PdVector[numEl];
		m_relCoord = new PdVector[((PgPointSet)m_geom).getNumVertices()];
		PdVector vec1 = new PdVector(3);
		for( i=0; i<numEl; i++) {
			m_initialSpeed.m_data[i] 	= m_speed*Math.random();
			m_rotation.m_data[i] 		= m_rotationSpeed*Math.random();
			m_elCenter[i] = new PdVector(3);
			m_elCenter[i].setConstant(0.);
			PiVector vind = part.getElement(i);
			for (j = 0; j < vind.getSize(); j++)
				m_elCenter[i].add( ((PgPointSet)m_geom).getVertex(vind.m_data[j]));
			m_elCenter[i].multScalar( 1./vind.getSize());
			// generate a local coordinate system
			m_rotationAxis[i] = new PdVector(3);
			do {
				m_rotationAxis[i].m_data[0] = Math.random();
				m_rotationAxis[i].m_data[1] = Math.random();
				m_rotationAxis[i].m_data[2] = Math.random();
			} while( m_rotationAxis[i].sqrLength() < 0.01);
			m_rotationAxis[i].normalize();
			m_direction1[i] = PdVector.normalToVectorNew(m_rotationAxis[i]);
			m_direction2[i] =PdVector.crossNew(m_rotationAxis[i], m_direction1[i]);
			for (j = 0; j < vind.getSize(); j++) {
				int vertInd = vind.m_data[j];
				vec1 = PdVector.subNew( ((PgPointSet)m_geom).getVertex(vertInd), m_elCenter[i]);
				m_relCoord[ vertInd] = new PdVector(3); // local coordinates.
				m_relCoord[ vertInd].m_data[0] = PdVector.dot( vec1, m_rotationAxis[i]);
				m_relCoord[ vertInd].m_data[1] = PdVector.dot( vec1, m_direction1[i]);
				m_relCoord[ vertInd].m_data[2] = PdVector.dot( vec1, m_direction2[i]);
			}
		}
	}
	
	/** Does this animator have an animation?
	  */
	public boolean hasAnimation() { return true; }
		
	/** Set Animation of animator.
	  *
	  * @param anim Animation
	  */
	public void setAnimation(PsAnimation anim) { m_anim = anim; }
		
	/** Return the animation of this animator.
	  *
	  * @return Animation
	  */
	public PsAnimation getAnimation() { return m_anim; }

	/** Accessor for speed.
	  */
	public void  setSpeed(double speed) { m_speed = speed;}
	public double getSpeed() { return m_speed; }
	/** Accessor for gravity.
	  */
	public void  setGravity(double grav) { m_gravity = grav;}
	public double getGravity() { return m_gravity; }
	/** Accessor for rotation speed.
	  */
	public void setRotationSpeed(double rot) { m_rotationSpeed = rot;}
	public double getRotationSpeed() { return m_rotationSpeed; }

	/** Retrieve the name of this object.
	 * @return name of this object 
	  */
	public String getName() {
		return PsConfig.getMessage( 48004);
	}

	/** Step through time.
	  */
	public boolean setTime(PsTimeEvent evt) {
		return setTime( evt.getTime());
	}
	
	public boolean setTime(double time) {
		time *= (m_insideTime/50.);
		// Move all parts.
		int i, j, numEl = ((PgElementSet)m_geom).getNumElements();
		PdVector normal;
		PvDisplay display = (PvDisplay) getDisplay();
		PdMatrix matrix	= new PdMatrix(4);
		matrix = display.getTransMatrix(128);
		PdVector down	= new PdVector( 0,-1,0,0);
		down.leftMultMatrix(matrix);
		normal = new PdVector(down.m_data[ 0], down.m_data[ 1], down.m_data[ 2]);
		normal.normalize();
		normal.multScalar( m_geomSize);
		int dim = 3;
		PdVector center = new PdVector( dim);
		PdVector move   = new PdVector( dim);
		for( i=0; i<numEl; i++) {
			// Compute center.
			move.blendBase( m_elCenter[i], time*m_initialSpeed.m_data[i], m_expDirection[i]);
			move.blendBase( move, m_gravity*time*time/2., normal);
			// Rotate around center.
			PiVector vInd = ((PgElementSet)m_geom).getElement(i);
			int num = vInd.getSize();
			double angle = m_rotation.m_data[i]*time;
			double cosAngle = Math.cos( angle);
			double sinAngle = Math.sin( angle);
			for( j=0; j<num; j++) {
				int v = vInd.m_data[j];
				center.blendBase( move, m_relCoord[v].m_data[0], m_rotationAxis[i]);
				double d1 = m_relCoord[v].m_data[1];
				double d2 = m_relCoord[v].m_data[2];
				center.blendBase( center, cosAngle*d1 - sinAngle*d2, m_direction1[i]);
				center.blendBase( center, sinAngle*d1 + cosAngle*d2, m_direction2[i]);
				// Move point.
				m_geom.setVertex( v, center);
			}
		}
		boolean ok = m_geom.update(m_geom);
		return ok;
	}
	
	/** Stop activity. Stop thread.
	  */
	public void cancel() {
		m_anim.stop();
		super.cancel();
	}
	
	/** Close workshop and release resources.
	  * Invoked when workshop is closed.
	  * Stop Animation timer if running.
	  * Please override to release any resources allocated which are not
	  * released automatically by the Java Virtual Machine.
	  */
	public void close() {
		m_anim.stop();
		m_anim.removeTimeListener( this);
		super.close();
	}

}
