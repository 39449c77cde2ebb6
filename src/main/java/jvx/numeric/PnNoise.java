package jvx.numeric;

/**
 * Class to compute noise function values. A preComputation option has been added
 * to fill in a table with all needed noise funtion values. There are intNoise and
 * float Noise functions and you may switch between them to speedup the compute time.
 * Noise is computed with the getPreComputedNoise(x, y) method. Note that possibly
 * a re-computation of the noise table is only performed with preComputeNoise(...).
 */

public class PnNoise {

    private static final int TABSIZE=256;
    private float   m_gradTab[]  = new float[TABSIZE * 2];
    private float   m_valueTab[] = new float[TABSIZE];
    private int     m_perm[]     = new int[TABSIZE];
    private int     m_byteValueTab[] = new int[TABSIZE];

    // The 2 dim table to pre compute noise has to be initialized.
    public int [][] m_preComputedNoise = null;

    private double  m_coarseness = -1;
    private int     m_xmin = -1;
    private int     m_ymin = -1;
    private int     m_xmax = -1;
    private int     m_ymax = -1;

 public PnNoise() { // Constructor
	int		i;
	float	a;

     for (i = 0; i < TABSIZE; i++) {
        m_perm[i] = (int) (Math.random()*(TABSIZE-1)+0.5);
     }
     for (i = 0; i < TABSIZE; i++)
        m_valueTab[i] = ((float)Math.random()*2-1);

     for (i = 0; i < TABSIZE; i++) {
	a = (float)(Math.PI*2*Math.random());
	m_gradTab[i*2] = (float)Math.cos(a);
	m_gradTab[i*2+1] = (float)Math.sin(a);
     }

     for (i = 0; i < TABSIZE; i++) {
        m_byteValueTab[i] = (int) (Math.random()*(TABSIZE-1)+0.5);
     }
 }

    // One set of functions with float number noise.

 protected int index(int x, int y)
 {
     return m_perm[(x+m_perm[y])%TABSIZE];
 }

 protected  float glattice(int x, int y, float dx, float dy)
 {
     int i = index(x, y) * 2;
     float [] gradient = m_gradTab; 
     return (gradient[i] * dx + gradient[i+1] * dy);
 }

 protected  float smoothstep(float t)   { return (t*t*(3.0f - 2.0f * t)); }

 public float noise(float x, float y)
 {
     while (x < 0)
         x += (TABSIZE-1);
     while (y < 0)
         y += (TABSIZE-1);

     // Grid coordinate for interpolation.
     int ix = (int) x;
     int iy = (int) y;
     float fracx = x - ix;
     float fmfx = fracx - 1.0f;

     float fracy = y - iy;
     float fmfy = fracy - 1.0f;

     ix %= (TABSIZE-1);
     iy %= (TABSIZE-1);

     // Gradient values at grid point.
     float u = glattice(ix, iy, fracx, fracy);
     float v = glattice(ix+1, iy, fmfx, fracy);
     float p = u + smoothstep(fracx) * (v-u);

     u = glattice(ix, iy+1, fracx, fmfy);
     v = glattice(ix+1, iy+1, fmfx, fmfy);
     float q = u + smoothstep(fracx) * (v-u);

     float s = p + smoothstep(fracy) * (q-p);

     // Value noise.
     u = m_valueTab[index(ix, iy)];
     v = m_valueTab[index(ix+1, iy)];
     p = u + smoothstep(fracx) * (v-u);

     u = m_valueTab[index(ix, iy+1)];
     v = m_valueTab[index(ix+1, iy+1)];
     q = u + smoothstep(fracx) * (v-u);

     return (s + 2*(p+smoothstep(fracy)*(q-p)))/3.0f;
 }

public int         intNoise(double x, double y)
{
    while (x < 0) {
       x += (TABSIZE);
    }
    while (y < 0) {
       y += (TABSIZE);
    }
    int ix = (int) x;
    int iy = (int) y;

    double fracx = x - ix;
    double oneMinusFracx = 1.0 - fracx;

    double fracy = y - iy;
    double oneMinusFracy = 1.0 - fracy;

    ix %= (TABSIZE);
    iy %= (TABSIZE);

    return (int) (
     oneMinusFracy * (oneMinusFracx * m_perm[(ix + m_perm[iy]) % TABSIZE] +
                         fracx     * m_perm[(ix + 1 + m_perm[iy]) % TABSIZE]) +
     fracy         * (oneMinusFracx * m_perm[(ix + m_perm[(iy + 1) % TABSIZE]) % TABSIZE] +
                         fracx     * m_perm[(ix + 1 + m_perm[(iy + 1) % TABSIZE]) % TABSIZE])
	);
}

public void preComputeNoise(double coarseness, int xmin, int ymin, int xmax, int ymax) {

   if ((m_preComputedNoise != null) &&
       (xmin == this.m_xmin) &&
       (ymin == this.m_ymin) &&
       (xmax == this.m_xmax) &&
       (ymax == this.m_ymax) &&
       (coarseness == this.m_coarseness)) {
      // The very same values have already been pre-computed. Return.
       return;
   }
   // Everything needs to be redefined.
   // Store new parameters.
   this.m_xmin       = xmin;
   this.m_ymin       = ymin;
   this.m_xmax       = xmax;
   this.m_ymax       = ymax;
   this.m_coarseness = coarseness;

   int xsize = xmax - xmin + 1;
   int ysize = ymax - ymin + 1;
   m_preComputedNoise = new int[xsize][ysize];

   double x, y;
   int i, j;
   y = ymin * coarseness;
   x = xmin * coarseness;
   for( j = 0; j < ysize; j++ ){
	x = xmin * coarseness;
	for( i = 0; i < xsize; i++ ){
	    m_preComputedNoise[i][j] = (int) ((noise((float)x, (float)y)+1)*255/2);
	    x += coarseness;
	}
	y += coarseness;
   }
}

public int getPreComputedNoise(int x, int y) {
   if ((x >= this.m_xmin) && (x <= this.m_xmax) &&
       (y >= this.m_ymin) && (y <= this.m_ymax)) {
       	// The table is stored relative to the lower bounds.
       	return  this.m_preComputedNoise[x - this.m_xmin][y - this.m_ymin];
   } else {
       	return (int) ((noise((float)(x * this.m_coarseness), (float)(y * this.m_coarseness))+1)*255/2);
   }
}

}
