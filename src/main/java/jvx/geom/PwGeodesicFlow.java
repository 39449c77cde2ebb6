package jvx.geom;

import java.awt.Color;

import jv.anim.PsAnimation;
import jv.anim.PsTimeEvent;
import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.project.PgGeometryIf;
import jv.project.PvDisplayIf;
import jv.project.PvPickEvent;
import jv.project.PvPickListenerIf;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;

import jvx.numeric.PnStraightestGeodesic;
import jvx.project.PjWorkshop;

/**
 * Workshop emitting particles from a picked point which move along straightest geodesics.
 */
public class PwGeodesicFlow
		extends PjWorkshop
		implements PsTimeListenerIf, PvPickListenerIf {
	// DECLARATIONS
	//++++++++++++++++++++++++++++++++++++++++++++++
	/** Element set on which the particles are living */
	private PgElementSet m_elementSet = null;

	/** Animation object*/
	private PsAnimation m_animation = null;

	/** Spawn point */
	private PdBary m_spawnPoint = null;
	/** Length of first edge in spawn triangle */
	private double m_firstEdgeLength;

	/** Geodesic flow integrator */
  	private PnStraightestGeodesic m_exp = null;  

	/** List of wave particles */
	private PgPointSetOnElementSet m_particles = null;
	/** Age of particle */
	private double[] m_age;
/** Velocity of particle */
	private PdBaryDir[] m_velocity;
/** Flag enables hue colors */
	private boolean m_bSetHueColors = true;

	// GUI ELEMENTS
	//++++++++++++++++++++++++++++++++++++++++++++++
	/** Maximal number of particles emitted */
	protected PuInteger m_maxNumParticles;

	/** Velocity of particle */
	protected PuDouble m_speed;

	/** Max age of particle */
	protected PuDouble m_maxAge;

	/** Time interval between emitting two particles */
	protected PuDouble m_emitInterval;

	// STRINGS FOR INTERNATIONALIZATION
	//++++++++++++++++++++++++++++++++++++++++++++++
	private static String TITLE = "Geodesic Flow",
		NUMPARTICLES = "Number of Particles",
		SPEED = "Speed",
		LIFETIME = "Life Time",
		EMITINTERVAL="Emit Interval";

	// CONSTRUCTOR
	//++++++++++++++++++++++++++++++++++++++++++++++
	public PwGeodesicFlow() {
		super( TITLE);

		m_animation = new PsAnimation();
		m_animation.setName( "Animation");
		m_animation.setTimeInterval( 0.,40.,1.,2.);
		m_animation.setRepeat( 1);
		m_animation.addTimeListener( this);

		m_maxNumParticles = new PuInteger( NUMPARTICLES, this);
		m_speed = new PuDouble( SPEED, this);
		m_maxAge = new PuDouble( LIFETIME, this);
		m_emitInterval = new PuDouble( EMITINTERVAL, this);

		m_spawnPoint = new PdBary( 0, 1., 0., 0.);

		if ( getClass() == PwGeodesicFlow.class)
			init();
	}

	/** Initialize workshop */
	public void init() {
		m_maxNumParticles.setDefBounds( 100, 20000, 100, 2000);
		m_maxNumParticles.setDefValue( 5000);
		m_maxNumParticles.init();
		m_speed.setDefBounds( 0., 0.5, 0.001, 0.01);
		m_speed.setDefValue( 0.01);
		m_speed.init();
		m_maxAge.setDefBounds( 10., 100., 1., 10.);
		m_maxAge.setDefValue( 40);
		m_maxAge.init();
		m_emitInterval.setDefBounds(1.,10.,1., 10.);
		m_emitInterval.setDefValue( 4.);
		m_emitInterval.init();
		super.init();
	}

	/** Stop animation and remove listener. */
	public void ok() {
		m_animation.stop();
		m_animation.removeTimeListener( this);
		super.ok();
	}

	/** Stop animation and remove listener. */
	public void cancel() {
		m_animation.stop();
		m_animation.removeTimeListener( this);
		if( m_display != null) {
			if (m_particles != null)
				m_display.removeGeometry( m_particles);
		}
		super.cancel();
	}

	// PICKING / PICK LISTENER
	//++++++++++++++++++++++++++++++++++++++++++++++
	/** Attach this as pick listener to new display */
	public void setDisplay( PvDisplayIf display) {
		super.setDisplay( display);
		if ( m_display != null)
			m_display.addPickListener( this);
		if (m_particles != null && m_display != null) {
			m_display.addGeometry( m_particles);
		}
	}

	// Picking the spawn point of the particles and start the animation
	public void pickInitial( PvPickEvent ev) {
		if ( ev.getElementInd() < 0)
			return;
		if ( ev.getGeometry() == null)
			return;
		
		m_spawnPoint.copy( ev.getBary());
		m_firstEdgeLength = PwBary.norm( m_elementSet,m_spawnPoint.m_elementInd, PdBaryDir.TRIANGLE_EDGE[0],true);
		if ( m_firstEdgeLength < 1e-10)
			m_firstEdgeLength = 1.;

		m_animation.start();
	}

	public int initialize() {
		int tmpMax = getMaxNumParticles();
		// Set number of particles.
		int particlesPerTimeStep = (int)(tmpMax/Math.ceil( getMaxAge()/getEmitInterval()));
		m_particles.setNumVertices(tmpMax);
		if( m_bSetHueColors) {
			m_particles.assureVertexColors();
			m_particles.showVertexColors(true);
		}
			
		m_age = new double[ tmpMax];
		m_velocity = PdBaryDir.realloc(m_velocity, tmpMax,3);
		// Stagger the ages so that particles are emitted in waves.
		int j=0;
		double t= getMaxAge()-1;
		for (int i=0; i<tmpMax; i++){
			m_particles.setVertexBary(i,m_spawnPoint);
			if(++j>particlesPerTimeStep){
				j=0;
				t-=getEmitInterval();
			}
			m_age[i]=t;
		}

		return tmpMax;
	}// initialize

	// EVALUATION
	//++++++++++++++++++++++++++++++++++++++++++++++
	// Method setTime() is called by the animation listener.
	public boolean setTime( PsTimeEvent ev) {
		// Abort if there is no spawn point, this avoids problems during construction
		if ( m_spawnPoint == null)
			return super.update( this);

		// Store params locally
		double maxAge = getMaxAge();
		double speed = getSpeed();
		if ( speed < 1e-10) speed = 1e-10;
  		int maxNumParticles = getMaxNumParticles();

		// If number of particles has changed, re-initialize all particles,
		// and get new number of particles since it might have been
		// automatically reduced.
		int numParticles = m_particles.getNumVertices();
		if ( numParticles != maxNumParticles)
			numParticles = initialize();

		// For all particles...
		PdBary []particles = m_particles.getVertexBary();
		for ( int i = 0; i < numParticles; i++) {
			PdBary bary = particles[i];
			// Increase age
			m_age[i] += 1.;
			if (m_age[i] >= maxAge){
				m_age[i] = 0.;
				bary.copy( m_spawnPoint);
				m_velocity[i].copyArray(PdBaryDir.TRIANGLE_EDGE[0]);
				m_velocity[i].multScalar(speed/m_firstEdgeLength);
				double r = Math.random();
				if( m_bSetHueColors){
					m_particles.setVertexColor( i, Color.getHSBColor( (float) r, 1, 1));
				}
					
				PwBary.rotateInElement( m_elementSet, m_spawnPoint.m_elementInd,
										m_velocity[i],2*Math.PI*  r,m_velocity[i],false);
				
			}
			m_exp.eval(bary,m_velocity[i],bary,m_velocity[i]); 
		}// for all particles
		m_particles.computeVertices();
		m_particles.update(null);
		return true;
	} // setTime(...)

	// ANIMATION
	//++++++++++++++++++++++++++++++++++++++++++++++
	/** Accessor for animation.  */
	public void setAnimation( PsAnimation animation) {
		m_animation = animation;
	}
	
	/** This can manage an animation?.
	  */
	public boolean hasAnimation() {
		return m_animation != null;
	}
	
	/** Accessor for animation.
	  */
	public PsAnimation getAnimation() {
		return m_animation;
	}

	// PICK LISTENER
	//++++++++++++++++++++++++++++++++++++++++++++++
	// Dummy methods to satisfy interface
	public void markVertices( PvPickEvent pickEvent) {}
	public void selectGeometry( PgGeometryIf gm) {}
	public void pickVertex( PgGeometryIf gm, int vInd, PdVector vPos) {}
	public void pickDisplay( PvPickEvent evt) {}
	public void unmarkVertices( PvPickEvent pickEvent) {}
	public void dragVertex( PgGeometryIf gm, int vInd, PdVector vPos) {}
	public void dragDisplay( PvPickEvent evt) {}

	/** Enable moving the spawn point with drag */
	public void dragInitial( PvPickEvent ev) {
		pickInitial( ev);
	}

	// GUI ELEMENTS
	//++++++++++++++++++++++++++++++++++++++++++++++
	/** Initialize after geometry has been set */
	public void setGeometry( PgGeometry geom) {
		if ( ! ( geom instanceof PgElementSet)) {
			PsDebug.warning( "geometry is no PgElementSet");
			return;
		}
		m_elementSet = (PgElementSet) geom;
		super.setGeometry( geom);
		// Adopt interval bounds to bounding-box of set
		PdVector extent[] = geom.getBounds();
		double size = extent[1].dist( extent[0]) / 1000.;
		m_speed.setBounds( size, 100.*size, 2.*size, 10.*size);
		m_speed.setValue( 5.*size);

		m_exp= new PnStraightestGeodesic(m_elementSet);
		m_particles = new PgPointSetOnElementSet( m_elementSet);
		m_particles.setName( "Particles");
		m_particles.setGlobalVertexSize( getMaxNumParticles() < 30 ? 2.0 : 1.);
		m_particles.showVertexOutline( false);
		m_particles.showVertices( true);
		m_particles.setNumVertices( 0);
		m_particles.showVertexColors( true);
		m_particles.update( null);

		if( m_display != null) {
				m_display.addGeometry( m_particles);
		}
		
		if ( m_spawnPoint != null) {
			m_firstEdgeLength = PwBary.norm( m_elementSet,m_spawnPoint.m_elementInd, PdBaryDir.TRIANGLE_EDGE[0],true);
			if ( m_firstEdgeLength < 1e-10)
				m_firstEdgeLength = 1.;
		}
		super.update( this);
	}

	public void setEnabledHueColoring(boolean bHueColoring) {
		m_bSetHueColors = bHueColoring;
		if( m_bSetHueColors && m_particles != null){
			m_particles.assureVertexColors();
			m_particles.showVertexColors(true);
		}
	}

	/** Accessor for max number of particles.  */
	public int getMaxNumParticles() { return m_maxNumParticles.getValue();}
	public void setMaxNumParticles( int maxNumParticles) { m_maxNumParticles.setValue( maxNumParticles);}

	/** Accessor for max age a particle is before it jumps back to initial position  */
	public double getMaxAge() { return m_maxAge.getValue();}
	public void setMaxAge( double maxAge) { m_maxAge.setValue( maxAge);}
	
	/** Accessor for time interval between two emits of particles */
	public double getEmitInterval() { return m_emitInterval.getValue();}
	public void setEmitInterval( double emitInterval) { m_emitInterval.setValue( emitInterval);}

	/** Accessor for speed of particles */
	public double getSpeed() { return m_speed.getValue();}
	public void setSpeed( double speed) { m_speed.setValue( speed);}
	
	/** Update of value called by value.
	  * @param source Object which has done the update.
	  */
	public boolean update( Object source) {
		if ( source == m_maxNumParticles || source == m_speed)
			return true;
		else if( source == m_maxAge)
			initialize();
		else if ( source == m_emitInterval)
			initialize();
		else return super.update( source);
		return true;
	}
}
