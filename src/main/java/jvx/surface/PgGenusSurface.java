/*
 * Builds a mesh, mostly of quadrangles, for a slab with holes, where the genus parameter sets the
 * hole count and the holes sit either in a row along x or around a circle, and rebuilds it
 * whenever one of its parameters changes. The constructor creates the parameter objects, init
 * gives them bounds and defaults and builds the first mesh, and update reacts to parameter events
 * by recomputing and, when enabled, refitting the displays. computeSurface reads the parameters,
 * sizes the vertex and element arrays, fills coordinates and faces hole by hole, then builds
 * neighbours and normals. setOrderingOfHoles switches the layout and toggles which parameters can
 * be edited.
 */
package jvx.surface;

import java.util.Enumeration;

import jv.geom.PgElementSet;
import jv.geom.PuCleanMesh;
import jv.number.PuDouble;
import jv.number.PuInteger;
import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.project.PvDisplayIf;
import jv.vecmath.PiVector;

/**
 *  This class implements rectangles in 3D with holes, similar
 *  to objects of genus >0.
 *  0 < holeBySize, ySizeOfHole <1
 */

public class PgGenusSurface extends PgElementSet {

	/**
	 * Different types of hole ordering.
	 */
	 public static int TYPE_HOLES_IN_A_ROW = 0; //(std., parameter: xSize)
	 /**
	  * In computeSurface the circle layout is used only for genus 3 or more; with fewer holes the
	  * row geometry is built even when this type is set.
	  */
	 public static int TYPE_HOLES_ON_A_CIRCLE = 1; //(parameter: radius)

	/**
	 * Number of holes (default 3):
	 */
	 protected PuInteger m_genus;

	/* Size of the surface is given by:
	 * x-coord ranges from 0 to xSize,
	 * y-coord ranges from 0 to ySize,
	 * z-coord ranges from 0 to zSize.
	 * (default: 5 x 5/genus x 5/(3*genus))
	 */
	 protected PuDouble m_xSize;
	 /**
	  * Read only by the row layout.
	  */
	 protected PuDouble m_ySize;
	 /**
	  * Slab thickness; both layouts put bottom vertices at z = 0 and top vertices at z = zSize.
	  */
	 protected PuDouble m_zSize;
	
	/**
	 * Size of the holes in x- and y-direction, relative to
	 * the space available for each hole.
	 * (default: 0.35)
	 */
	 protected PuDouble m_holeBySize;
     /**
      * Despite the name, the code places each hole from h to 1-h of its cell in that direction, so
      * larger values give smaller holes: 0.35 leaves a hole 30% of the cell wide. The hole keeps
      * positive width only while h is below 0.5, which the init bounds of 0.49 respect.
      */
     protected PuDouble m_ySizeOfHole;

	/**
	 * Radius of the surface and the inner and outer border
	 * of the holes in case of TYPE_HOLES_ON_A_CIRCLE.
	 *
	 * The borders are taken relative to the radius of 
	 * the surface. (Parameters are between 0 and 1)
	 */
	 protected PuDouble m_radius;
	 /**
	  * The circle layout places each hole radially from m_radius1 * m_radius to m_radius2 *
	  * m_radius; with the defaults 0.3, 0.5 and radius 5, that is 1.5 to 2.5.
	  */
	 protected PuDouble m_radius1;
	 protected PuDouble m_radius2;
	
	
	
	/**
	 * Ordering of the holes.
	 * Default is TYPE_HOLES_IN_A_ROW.
	 */
	protected int m_type;
	
	/**
	 * Ratio of x-size to number of holes. Used to rescale the
	 * x-size when the number of holes changes, and updated when
	 * the x-size is changed in case of TYPE_HOLES_IN_A_ROW. 
	 */
	protected double m_oldQuot;
	
	
	/**
	 * default values.
	 */
	protected int m_defGenus;
	protected double m_defxSize;
	protected double m_defHoleBySize;
	protected double m_defYSizeOfHole;
	/**
	 * When true, update calls fitSurface after each rebuild so that every display refits the new
	 * geometry.
	 */
	protected boolean m_bfitSurface;
		
	 /**
	  * Each parameter gets a label from PsConfig and this object as owner; update identifies
	  * events by comparing them against these parameter objects.
	  */
	 public PgGenusSurface() {
	 	super(3);
		setTag(10);
		m_defGenus = 3;
		m_defxSize = 5.;
		m_defHoleBySize = 0.35;
		m_defYSizeOfHole = 0.35;
		// Spacing per hole along x, 5 / 3 ≈ 1.667 with the defaults; update multiplies it by a new
		// genus to rescale the x-size.
		m_oldQuot = m_defxSize / m_defGenus;
		
		m_type = TYPE_HOLES_IN_A_ROW;
		
		m_genus = new PuInteger (PsConfig.getMessage(54341),this);
		
		m_holeBySize = new PuDouble (PsConfig.getMessage(54498),this);
                m_ySizeOfHole = new PuDouble(PsConfig.getMessage(54499),this);

		m_xSize = new PuDouble (PsConfig.getMessage(54342),this);
		m_ySize = new PuDouble (PsConfig.getMessage(54285),this);
		m_zSize = new PuDouble (PsConfig.getMessage(54286),this);
		
		m_radius = new PuDouble (PsConfig.getMessage(54399),this);
		m_radius1 = new PuDouble (PsConfig.getMessage(54400),this);
		m_radius2 = new PuDouble (PsConfig.getMessage(54401),this);
		
		// init runs only for this exact class, so a subclass constructor must call init itself
		// once its own setup is done.
		if(getClass() == PgGenusSurface.class)
			init();
	 }
	 
	 public void init() {
	 	super.init();
		m_bfitSurface = false;
		// Genus is bounded to 1..10, so computeSurface never sees more than ten holes from the
		// panel.
		m_genus.setDefBounds(1, 10, 1, 2);
		m_genus.setDefValue(3);
		m_genus.init();
		
		m_holeBySize.setDefBounds(0.01, 0.49, 0.01, 0.1);
		m_holeBySize.setDefValue(m_defHoleBySize);
		m_holeBySize.init();

                  m_ySizeOfHole.setDefBounds(0.01, 0.49, 0.01, 0.1);
                  m_ySizeOfHole.setDefValue(m_defYSizeOfHole);
                  m_ySizeOfHole.init();
		
		m_xSize.setDefBounds(0,20, 0.1,0.5);
		m_xSize.setDefValue(m_defxSize);
		m_xSize.init();

		m_ySize.setDefBounds(0.,10.,0.1,0.5);	
		// The default y-size is 5/genus rounded to one decimal: round(10 / 3 * 5) = round(16.67) =
		// 17, giving 1.7.
		m_ySize.setDefValue( Math.round( 10 / (double) m_defGenus* m_defxSize ) / 10.); 
		m_ySize.init();
		
		m_zSize.setDefBounds(0,10, 0.1,0.5);
		// The default z-size is 5/(3*genus) rounded to one decimal: round(5.56) = 6, giving 0.6.
		m_zSize.setDefValue( Math.round( 10 / (double) m_defGenus / 3* m_defxSize ) / 10.);
		m_zSize.init();
			
		m_radius.setDefBounds(0,20,0.1,1.0);
		// The default circle radius equals the default x-size, 5.
		m_radius.setDefValue(m_defxSize);
		m_radius.init();
		
		m_radius1.setDefBounds(0,1,0.01,0.1);
		m_radius1.setDefValue(0.3);
		m_radius1.init();
		
		m_radius2.setDefBounds(0,1,0.01,0.1);
		m_radius2.setDefValue(0.5);
		m_radius2.init();
		
		// This call must come after every parameter is initialised, because it toggles their
		// enabled state and builds the surface from their values.
		setOrderingOfHoles(TYPE_HOLES_IN_A_ROW);
		
		computeSurface();
		if (m_bfitSurface) {
		    fitSurface();
		}
	 }
	 
	 /**
	   * Utitilty for forcing a hard update such
	   * that the geometry fits in all views.
	   */
	  protected void fitSurface() {
	        // m_displayList can be null, for example when the geometry is not shown; in that case
	        // nothing is fitted.
	        if (m_displayList != null) {
	            Enumeration displays = m_displayList.elements();
	            while (displays.hasMoreElements()) {
	                ((PvDisplayIf) displays.nextElement()).fit();
	            }
	        }
	    }
	 /**
	  * Listen to updates of the parameters and handle the updates.
	  */
	  public boolean update(Object event) {

		// Events from size or genus parameters land here, while events from hole-shape parameters
		// go to the next branch.
		if ( event == m_genus || event == m_xSize || event == m_zSize || event == m_ySize ) {
			int hn = m_genus.getValue();
			// In the row layout a genus change keeps the per-hole spacing: with a spacing of
			// 1.667, going to 4 holes sets the x-size to 6.667. updatePanels refreshes the x-size
			// controls to show it.
			if ( event == m_genus && m_type == TYPE_HOLES_IN_A_ROW ) {
				m_xSize.setValue( m_oldQuot * ((double) hn));
				m_xSize.updatePanels( m_xSize );
				}
			// A manual x-size change in row mode redefines the spacing, so a later genus change
			// scales from the new value.
			if ( event == m_xSize  && m_type == TYPE_HOLES_IN_A_ROW )
				m_oldQuot = m_xSize.getValue() / ( (double) hn); 
			
			computeSurface();
			// Passing this object as the event matches neither branch here, so it reaches the
			// superclass update and reports the changed geometry.
			update(this);
			if (m_bfitSurface) {
			    fitSurface();
			}
			return true;
		}
		
		
		// These parameters change only hole shape or circle radii, so no x-size rescaling is
		// needed.
		if (event == m_holeBySize || event == m_ySizeOfHole || 
		    event == m_radius || event == m_radius1 || event == m_radius2) {
			computeSurface();                 
			update(this);
			if (m_bfitSurface) {
			   fitSurface();
			}
			return true;
		}
		
		// Any other event is left to the superclass.
		return super.update(event);
	}
	
	/**
	 * Set and get-routines
	 */
	 public void setXSize(double xSize) {
	 	m_xSize.setValue(xSize);
	 }
	 
	 public double getXSize() {
	 	return m_xSize.getValue();
	 }
	 
	 public void setYSize(double ySize) {
	 	m_ySize.setValue(ySize);
	 }
	 
	 public double getYSize() {
	 	return m_ySize.getValue();
	 }
	 
	 public void setZSize(double zSize) {
	 	m_zSize.setValue(zSize);
	 }
	
	 public double getZSize() {
	 	return m_zSize.getValue();
	 }
	
	 public void setGenus(int genus) {
	 	m_genus.setValue(genus);
	 }
	 
	 public int getGenus() {
		return m_genus.getValue();
	 }
	
	 public void setRadiusOfSurface(double radius) {
	 	m_radius.setValue(radius);
	}
	
	public double getRadiusOfSurface() {
		return m_radius.getValue();
	}
	
	/**
	 * Sets both the x and the y hole fraction to the same value.
	 */
	public void setSizeOfHoles(double size) 
		{ m_holeBySize.setValue(size); m_ySizeOfHole.setValue(size); }
	
	/**
	 * Returns only the x fraction; the y fraction can differ after setYSizeOfHoles.
	 */
	public double getSizeOfHoles() {
		return m_holeBySize.getValue();
	}

        public void setXSizeOfHoles(double size)
                { m_holeBySize.setValue(size); }

        public double getXSizeOfHoles() {
                return m_holeBySize.getValue();
        }

        public void setYSizeOfHoles(double size)
                { m_ySizeOfHole.setValue(size); }

        public double getYSizeOfHoles() {
                return m_ySizeOfHole.getValue();
        }
	
	public void setInnerBorderOfHoles(double border) {
		m_radius1.setValue(border);
	}
	
	public double getInnerBorderOfHoles() {
		return m_radius1.getValue();
	}
	
	public void setOuterBorderOfHoles(double border) {
		m_radius2.setValue(border);
	}

public double getOuterBorderOfHoles() {
	return m_radius2.getValue();
}
	  
	/**
	* Set/get-routines concerning the ordering and the distribution
	* of the holes.
	*/
	public void setOrderingOfHoles(int ordering) {
		// The row layout reads the three sizes and both hole fractions, so those are enabled and
		// the circle radii are disabled.
		if ( ordering == TYPE_HOLES_IN_A_ROW ) {
			m_type = TYPE_HOLES_IN_A_ROW;
			if ( !m_xSize.isEnabled() ) m_xSize.setEnabled(true);
			if ( !m_ySize.isEnabled() ) m_ySize.setEnabled(true);
			if ( !m_zSize.isEnabled() ) m_zSize.setEnabled(true);
			if ( !m_holeBySize.isEnabled() ) m_holeBySize.setEnabled(true);
                  if( !m_ySizeOfHole.isEnabled() ) m_ySizeOfHole.setEnabled(true);
			if ( m_radius.isEnabled() ) m_radius.setEnabled(false);
			if ( m_radius1.isEnabled() ) m_radius1.setEnabled(false);
			if ( m_radius2.isEnabled() ) m_radius2.setEnabled(false);
			computeSurface();
			return;
		} else if ( ordering == TYPE_HOLES_ON_A_CIRCLE ) {
			// The circle layout reads the thickness and the three radius parameters, so the
			// row-only sizes and hole fractions are disabled.
			m_type = TYPE_HOLES_ON_A_CIRCLE;
			if ( m_xSize.isEnabled() ) m_xSize.setEnabled(false);
			if ( m_ySize.isEnabled() ) m_ySize.setEnabled(false);
			if ( !m_zSize.isEnabled() ) m_zSize.setEnabled(true);
			if ( m_holeBySize.isEnabled() ) m_holeBySize.setEnabled(false);
                  if( m_ySizeOfHole.isEnabled() ) m_ySizeOfHole.setEnabled(false);
			if ( !m_radius.isEnabled() ) m_radius.setEnabled(true);
			if ( !m_radius1.isEnabled() ) m_radius1.setEnabled(true);
			if ( !m_radius2.isEnabled() ) m_radius2.setEnabled(true); 
			computeSurface();
			return;
		} 
		// For an unknown value m_type keeps its old layout and the mesh is not rebuilt.
		PsDebug.warning("Cannot set order of holes, unknown ordering." );
		return;
	}
	 
	 /**
	  * Returns m_type, which changes only through setOrderingOfHoles with a known value.
	  */
	 public int getOderingOfHoles() {
	 	return m_type;
	 }
	 	

	 /**
	  * Constructs the corresponding surface to the set parameters.
	  */
	  public void computeSurface() {
	  	final int genus = m_genus.getValue();
	  	// A genus of zero or less returns at once, leaving the previous mesh and its normals
	  	// unchanged.
	  	if ( genus <= 0 ) {
	  		return;
	  	}
	  	
	  	if ( m_type == TYPE_HOLES_IN_A_ROW || genus < 3 ) {
		  	/**
		  	* Holes in a row (also used for genus below 3):
		  	* genus n has 4+12*n vertices and
		  	* 2+14*n elements, which are quadrangles. 
		  	*/
		  	final int pointsOfHole = 12;
	  		// Genus 3 gives 40 vertices and 44 elements.
	  		setNumVertices( 4 + pointsOfHole * genus );
	  		final int elementsOfHole = 14;
	  		setNumElements( 2 + elementsOfHole * genus );
	  			  	
		  	// incx is the length along x of each hole's cell: 5 / 3 ≈ 1.667 by default.
		  	final double incx = ( 1. / genus ) * m_xSize.getValue();
		  	final double ySize = m_ySize.getValue();
		  	final double zSize = m_zSize.getValue();
		  	//points of the first and last line.
		  	for ( int i = 0; i < 4; i++ ) {
		  		// Vertices 0..3 form the x = 0 cross-section: i/2 selects y = 0 or ySize and i%2
		  		// selects z = 0 or zSize, giving (0,0,0), (0,0,z), (0,Y,0) and (0,Y,z).
		  		m_vertex[i].m_data[0] = 0;
		  		m_vertex[i].m_data[1] = ((double) (i/2))*ySize;
		  		m_vertex[i].m_data[2] = ((double) (i%2))*zSize;
		  	}
		  	
		  	// With the defaults, holeUp = 1.667 * 0.65 ≈ 1.083, so hole 0 spans x from 0.583 to
		  	// 1.083 inside its cell from 0 to 1.667. yholeUp = 0.65 * 1.7 = 1.105, so the hole
		  	// spans y from 0.595 to 1.105.
		  	final double holeUp = incx * ( 1-m_holeBySize.getValue() );
                        final double yholeUp = ( 1 - m_ySizeOfHole.getValue() ) * ySize;
		  	// Hole i owns vertices 4+12i..15+12i. Its last four, at x = incx*(i+1), form the right
		  	// cross-section of the cell, and they also serve as the left cross-section of hole
		  	// i+1. That is why the elements address the cell's left cross-section as 12i..12i+3.
		  	// Each pair of vertices shares x and y, the even one at z = 0 and the odd one at z =
		  	// zSize.
		  	for ( int i = 0; i < genus; i++ ) {
		  		//the x values.
		  		for( int j = 0; j < 4; j++)
		  			m_vertex[4+(pointsOfHole*i)+j].
		  				m_data[0] = incx * (i+1) - holeUp;
		  		// Vertices j 4..7 lie on the far x side of the hole, at incx*(i+1-h).
		  		for( int j = 4; j < 8; j++)
		  			m_vertex[4+(pointsOfHole*i)+j].
		  				m_data[0] = incx * i + holeUp;
		  		// Vertices j 8..11 form the full cross-section at the right end of the cell.
		  		for( int j = 8; j < 12; j++)
		  			m_vertex[4+(pointsOfHole*i)+j].
		  				m_data[0] = incx * (i+1);
		  		//the y values
		  		for( int j = 0; j < pointsOfHole; j++)
		  			switch( j >> 1 ) {
		  			// j>>1 picks each bottom/top pair. Pairs 0 and 2 lie on the near y side of the
		  			// hole, pairs 1 and 3 on the far y side, and pairs 4 and 5 on the outer walls
		  			// at y = 0 and y = ySize.
		  			case 0:
		  			case 2:
		  				m_vertex[4+(pointsOfHole*i)+j].
                                         	m_data[1] = ySize - yholeUp;
                                                break;
                                         case 1:
                                         case 3:
                                                m_vertex[4+(pointsOfHole*i)+j].
                                                	m_data[1] = yholeUp;
                                                     break;
                                         case 4:
                                                m_vertex[4+(pointsOfHole*i)+j].
                                                	m_data[1] = 0.0;
                                                     break;
                                         case 5:
                                                m_vertex[4+(pointsOfHole*i)+j].
                                                	m_data[1] = ySize;
                                         
         
		  			}
		  		
		  		//the z values
		  		for( int j = 0; j < pointsOfHole; j++)
		  			m_vertex[4+(pointsOfHole*i)+j].
		  				m_data[2] = ((double) (j%2))*zSize;
			
					
				//construction of the quadrangles.
				setElement( elementsOfHole * i, 
					0 + pointsOfHole * i, 12 + pointsOfHole * i,
					13 + pointsOfHole * i, 1 + pointsOfHole * i );
				// Elements 0 and 1 of each cell are the outer side walls at y = 0 and y = ySize,
				// running from the left cross-section 12i.. to the right one 12i+12...
				setElement( 1 + elementsOfHole * i, 
					2 + pointsOfHole * i, 3 + pointsOfHole * i,
					15 + pointsOfHole * i, 14 + pointsOfHole * i );
				// Elements 2 to 5 line the four walls of the hole itself.
				setElement( 2 + elementsOfHole * i, 
					4 + pointsOfHole * i, 5 + pointsOfHole * i,
					9 + pointsOfHole * i, 8 + pointsOfHole * i );
				setElement( 3 + elementsOfHole * i, 
					6 + pointsOfHole * i, 10 + pointsOfHole * i,
					11 + pointsOfHole * i, 7 + pointsOfHole * i );
				setElement( 4 + elementsOfHole * i, 
					4 + pointsOfHole * i, 6 + pointsOfHole * i,
					7 + pointsOfHole * i, 5 + pointsOfHole * i );
				setElement( 5 + elementsOfHole * i, 
					8 + pointsOfHole * i, 9 + pointsOfHole * i,
					11 + pointsOfHole * i, 10 + pointsOfHole * i );
				// Elements 6 to 9 are four trapezoids on the bottom face, each joining one outer
				// edge of the cell to the matching rim edge of the hole.
				setElement( 6 + elementsOfHole * i, 
					0 + pointsOfHole * i, 4 + pointsOfHole * i,
					8 + pointsOfHole * i, 12 + pointsOfHole * i );
				setElement( 7 + elementsOfHole * i, 
					12 + pointsOfHole * i, 8 + pointsOfHole * i,
					10 + pointsOfHole * i, 14 + pointsOfHole * i );
				setElement( 8 + elementsOfHole * i, 
					14 + pointsOfHole * i, 10 + pointsOfHole * i,
					6 + pointsOfHole * i, 2 + pointsOfHole * i );
				setElement( 9 + elementsOfHole * i, 
					2 + pointsOfHole * i, 6 + pointsOfHole * i,
					4 + pointsOfHole * i, 0 + pointsOfHole * i );
				// Elements 10 to 13 repeat the bottom ring on the top face using the odd (z =
				// zSize) vertices.
				setElement( 10 + elementsOfHole * i, 
					1 + pointsOfHole * i, 13 + pointsOfHole * i,
					9 + pointsOfHole * i, 5 + pointsOfHole * i );
				setElement( 11 + elementsOfHole * i, 
					13 + pointsOfHole * i, 15 + pointsOfHole * i,
					11 + pointsOfHole * i, 9 + pointsOfHole * i );
				setElement( 12 + elementsOfHole * i, 
					15 + pointsOfHole * i, 3 + pointsOfHole * i,
					7 + pointsOfHole * i, 11 + pointsOfHole * i );
				setElement( 13 + elementsOfHole * i, 
					3 + pointsOfHole * i, 1 + pointsOfHole * i,
					5 + pointsOfHole * i, 7 + pointsOfHole * i );
					
					
			}
			
			//construction of the surface quadrangles.	
			setElement( elementsOfHole * genus,
				 0, 1, 3, 2);
			// The element just above closes x = 0 with vertices 0..3. This one closes x = xSize
			// with the last cross-section 12*genus..12*genus+3, which is 36..39 for genus 3.
			setElement( 1 + elementsOfHole * genus,
				0 + pointsOfHole * genus, 2 + pointsOfHole * genus,
				3 + pointsOfHole * genus, 1 + pointsOfHole * genus );
		
			// Neighbour data is derived from the elements, so it must follow every setElement
			// call.
			makeNeighbour();
		
		} else if ( m_type == TYPE_HOLES_ON_A_CIRCLE ) {
			double radius =  m_radius.getValue();
			// Each hole takes three angular steps: for genus 3, alpha is 40°, and hole 0 uses 40°,
			// 80° and 120°.
			double alpha = 2*Math.PI/(3*genus);
			// The central solid region has a fixed radius of one tenth of the surface radius: 0.5
			// for radius 5.
			double holeButton = 0.1 * radius;
			//holeUp can be changed by the user:
			double holeUp = m_radius1.getValue() * radius;
			//distance of the outer boundaries of the holes from the center
			double boundary = m_radius2.getValue() * radius;
			double zSize = m_zSize.getValue();
			// Genus 3 gives 40 vertices and 41 elements. There are no end caps, because the ring
			// closes on itself.
			setNumVertices( 12*genus+4 );
			setNumElements( 2+13*genus );
			
			//center of the points (inside and outside)
			m_vertex[0].m_data[0] = 0.0;
			// Vertices 0..3 sit at angle 0 on the positive y axis, with 0 and 1 at the inner
			// radius and 2 and 3 at the outer radius.
			m_vertex[0].m_data[1] = holeButton;
			m_vertex[0].m_data[2] = 0.0;
			m_vertex[1].m_data[0] = 0.0;
			m_vertex[1].m_data[1] = holeButton;
			m_vertex[1].m_data[2] = zSize;
			
			m_vertex[2].m_data[0] = 0.0;
			m_vertex[2].m_data[1] = radius;
			m_vertex[2].m_data[2] = 0.0;
			m_vertex[3].m_data[0] = 0.0;
			m_vertex[3].m_data[1] = radius;
			m_vertex[3].m_data[2] = zSize;
			
			// Angles are measured from +y toward +x, because x uses sin and y uses cos. With the
			// defaults, vertex 4 lies at (1.5·sin 40°, 1.5·cos 40°) ≈ (0.96, 1.15, 0).
			for (int i = 0; i < genus; i++) {
				//first of the three angles belonging to this hole:
				double angle = 3*i + 1;
				double radiusX = Math.sin ( angle * alpha );
				double radiusY = Math.cos ( angle * alpha );
				//holeUp
				m_vertex[4+12*i].m_data[0] = radiusX * holeUp;
				m_vertex[4+12*i].m_data[1] = radiusY * holeUp;
				m_vertex[4+12*i].m_data[2] = 0.0;
				
				m_vertex[5+12*i].m_data[0] = radiusX * holeUp;
				m_vertex[5+12*i].m_data[1] = radiusY * holeUp;
				m_vertex[5+12*i].m_data[2] = zSize;
				//Boundary
				m_vertex[6+12*i].m_data[0] = radiusX * boundary;
				m_vertex[6+12*i].m_data[1] = radiusY * boundary;
				m_vertex[6+12*i].m_data[2] = 0.0;
				
				m_vertex[7+12*i].m_data[0] = radiusX * boundary;
				m_vertex[7+12*i].m_data[1] = radiusY * boundary;
				m_vertex[7+12*i].m_data[2] = zSize;
				
				angle++;
				radiusX = Math.sin ( angle * alpha );
				radiusY = Math.cos ( angle * alpha );
				//holeUp
				m_vertex[8+12*i].m_data[0] = radiusX * holeUp;
				m_vertex[8+12*i].m_data[1] = radiusY * holeUp;
				m_vertex[8+12*i].m_data[2] = 0.0;
				
				m_vertex[9+12*i].m_data[0] = radiusX * holeUp;
				m_vertex[9+12*i].m_data[1] = radiusY * holeUp;
				m_vertex[9+12*i].m_data[2] = zSize;
				//Boundary
				m_vertex[10+12*i].m_data[0] = radiusX * boundary;
				m_vertex[10+12*i].m_data[1] = radiusY * boundary;
				m_vertex[10+12*i].m_data[2] = 0.0;
				
				m_vertex[11+12*i].m_data[0] = radiusX * boundary;
				m_vertex[11+12*i].m_data[1] = radiusY * boundary;
				m_vertex[11+12*i].m_data[2] = zSize;
				
				angle++;
				radiusX = Math.sin ( angle * alpha );
				radiusY = Math.cos ( angle * alpha );
				//holeButton
				m_vertex[12+12*i].m_data[0] = radiusX * holeButton;
				m_vertex[12+12*i].m_data[1] = radiusY * holeButton;
				m_vertex[12+12*i].m_data[2] = 0.0;
				
				m_vertex[13+12*i].m_data[0] = radiusX * holeButton;
				m_vertex[13+12*i].m_data[1] = radiusY * holeButton;
				m_vertex[13+12*i].m_data[2] = zSize;
				
				// For the last hole the third angle is 3·genus·alpha = 2π, so vertices 12g..12g+3
				// land on vertices 0..3 up to rounding.
				m_vertex[14+12*i].m_data[0] = radiusX * radius;
				m_vertex[14+12*i].m_data[1] = radiusY * radius;
				m_vertex[14+12*i].m_data[2] = 0.0;
				
				m_vertex[15+12*i].m_data[0] = radiusX * radius;
				m_vertex[15+12*i].m_data[1] = radiusY * radius;
				m_vertex[15+12*i].m_data[2] = zSize;
				
				//each hole contains 13 elements:
				setElement( 13*i, 
					2+12*i, 3+12*i, 15+12*i, 14+12*i);
				// The element above is the outer rim wall between angles 3i·alpha and
				// (3i+3)·alpha. Elements 1 to 4 line the hole: the inner radius, the side at the
				// second angle, the outer boundary and the side at the first angle.
				setElement( 1+13*i, 
					4+12*i, 5+12*i, 9+12*i, 8+12*i );
				setElement( 2+13*i, 
					10+12*i, 8+12*i, 9+12*i, 11+12*i );
				setElement( 3+13*i, 
					10+12*i, 11+12*i, 7+12*i, 6+12*i );
				setElement( 4+13*i, 
					4+12*i, 6+12*i, 7+12*i, 5+12*i );
				// Elements 5 to 8 form the top ring around the hole and reach inward to the
				// central radius.
				setElement( 5+13*i, 
					1+12*i, 13+12*i, 9+12*i, 5+12*i );
				setElement( 6+13*i, 
					13+12*i, 15+12*i, 11+12*i, 9+12*i );
				setElement( 7+13*i, 
					15+12*i, 3+12*i, 7+12*i, 11+12*i );
				setElement( 8+13*i, 
					3+12*i, 1+12*i, 5+12*i, 7+12*i );
				// Elements 9 to 12 are the same ring on the bottom face.
				setElement( 9+13*i, 
					0+12*i, 4+12*i, 8+12*i, 12+12*i );
				setElement( 10+13*i, 
					12+12*i, 8+12*i, 10+12*i, 14+12*i );
				setElement( 11+13*i, 
					14+12*i, 10+12*i, 6+12*i, 2+12*i );
				setElement( 12+13*i, 
					2+12*i, 6+12*i, 4+12*i, 0+12*i );
			}
			
			//1st circle:
			PiVector circle = new PiVector( genus );
			// The polygon uses every third bottom vertex on the central radius: [0, 12, 24] for
			// genus 3, which closes the centre at z = 0.
			for (int i=0; i<genus; i++)
				circle.m_data[i] = 12*i;
			setElement( 13*genus, circle );
			
			//2nd circle:
			for (int i=genus-1; i>=0; i--) {
				// The top polygon lists its vertices in reverse, [25, 13, 1] for genus 3, so its
				// winding is opposite to the bottom one.
				circle.m_data[genus-1-i] = 12*i+1;
			}
			setElement( 13*genus+1, circle );
			
			// The following identifyVertices call merges vertices closer than 1E-10, which joins
			// the last hole's 12g..12g+3 to 0..3 and closes the ring.
			makeNeighbour();
			//merge vertices which lie at the same position.
			PuCleanMesh.identifyVertices(this,1E-10);
			
		}
	
		// Normals are rebuilt for both layouts after the topology is final.
		makeElementNormals();
		makeVertexNormals();
		
	} 

}
