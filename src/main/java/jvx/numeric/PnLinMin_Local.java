/*
 * Minimizes a PnFunction along the line x0 + s*d: mnbrak brackets a minimum in s, dbrent narrows
 * that bracket using function values and directional derivatives, and dlinmin chains the two and
 * moves the point. The fields m_ax to m_fc carry mnbrak's bracket into dbrent, and m_xmin carries
 * dbrent's abscissa back to dlinmin. Every evaluation writes the shared scratch vectors m_xt and
 * m_df, so setDim must have set the dimension before any call, and calls on one instance must not
 * overlap.
 */
package jvx.numeric;

import jv.object.PsDebug;
import jv.vecmath.PdVector;
import jv.vecmath.PuMath;

final class PnLinMin_Local
{
	/**
	 * ITMAX caps dbrent's iterations; ZEPS is added to the tolerance so a minimum at s=0 still
	 * gets a nonzero tolerance.
	 */
	protected static double ITMAX=100.0;
	protected static double ZEPS=1.0e-14;
	/**
	 * GLIMIT lets mnbrak's parabolic step reach at most 100 bracket widths beyond m_cx; TINY keeps
	 * the parabola's denominator away from zero.
	 */
	protected static double GLIMIT = 100.0;
	protected static double TINY = 1.0e-14;
	
	/**
	 * Dimension for which arrays were created.
	 */
	protected int m_dim;
	/**
	 * Gradient at the evaluation point.
	 */
	protected PdVector m_df;
	/**
	 * Point where given function is evaluated.
	 */
	protected PdVector m_xt;
	/**
	 * Important result after dbrent() called.
	 */
	protected double m_xmin;
	
	/**
	 * After mnbrak's loop ends, m_fb is no larger than m_fa or m_fc, so m_bx lies inside a
	 * bracketed minimum.
	 */
	protected double m_ax, m_bx, m_cx;
	protected double m_fa, m_fb, m_fc;

	//////////////////////////////////////////////////////////////////////
	//construction
	//////////////////////////////////////////////////////////////////////

	public PnLinMin_Local()
	{
		super();
		m_xt = new PdVector();
		m_df = new PdVector();
	}

	//////////////////////////////////////////////////////////////////////
	//utilities
	//////////////////////////////////////////////////////////////////////

	/**
	 * called by minimizing functions to set dimension for working vectors.
	 */
	protected void setDim(int dim) 
	{
		// The vectors are only resized when the dimension changes.
		if (m_dim == dim) 
			return;
		m_dim = dim;
		m_xt.setSize(m_dim);
		m_df.setSize(m_dim);
	}

	/**
	 * Returns function value of P0 + xi*U. 
	 */
	protected double f1dim(double x,PdVector p, PdVector xi, PnFunction fp) 
	{
		for (int j=0; j<m_dim; j++) 
			m_xt.m_data[j]=p.m_data[j]+x*xi.m_data[j];
		return fp.eval(m_xt);
	}

		
	/**
	 * Returns derivative of P0 + xi*U. 
	 */
	protected double df1dim(double x, PdVector p, PdVector xi, PnFunction fp) 
	{
		for (int j=0; j<m_dim; j++) 
			m_xt.m_data[j]=p.m_data[j]+x*xi.m_data[j];
		// Directional derivative is gradient dot xi: a gradient of (1,2) with xi=(3,0) gives 3.
		fp.evalGradient(m_xt, m_df);
		double df1=0.0;
		for (int j=0; j<m_dim; j++) 
			df1 += m_df.m_data[j]*xi.m_data[j];
		return df1;
	}

	//////////////////////////////////////////////////////////////////////
	//implementation
	//////////////////////////////////////////////////////////////////////

	/** 
	 * Function evaluated at xNew = x0 + s * d.
	 */
	public double dlinmin(double eps, PdVector x0, PdVector d, PnFunction fp) 
	{
		// Bracketing starts at s=0, which is x0 itself, and s=1, the full step d.
		mnbrak(0.0,1.0, x0,d, fp);
		double fret=dbrent(m_ax, m_bx, m_cx, eps, x0, d, fp);
		// d and x0 are both changed in place: with m_xmin=0.5 and d=(2,0), d becomes (1,0) and x0
		// moves by (1,0).
		for (int j=0; j<m_dim; j++) 
		{
			d.m_data[j] *= m_xmin;
			x0.m_data[j] += d.m_data[j];
		}	
		return fret;
	}

	/**
	 * Brent's line minimization using derivatives within the bracket [ax, cx];
	 * stores the abscissa of the minimum in m_xmin and returns the minimal value.
	 */
	protected double dbrent(double ax,double bx,double cx,double eps,
		PdVector p,PdVector xi,PnFunction fp) 
	{
		int iter;
		double a,b,d=0,d1,d2,du,dv,dw,dx,e=0;
		double fu,fv,fw,fx,olde,tol1,tol2,u,u1,u2,v,w,x,xm;
		a=(ax < cx ? ax : cx);
		b=(ax > cx ? ax : cx);
		x=w=v=bx;
		fw=fv=fx=f1dim(x,p,xi,fp);
		dw=dv=dx=df1dim(x,p,xi,fp);

		for (iter=0;iter<ITMAX;iter++) 
		{
			// A function that reports itself not evaluable stops the search at the best point so
			// far.
			if (!fp.isEvaluable()) {
				m_xmin=x;
				return fx;
			}
			xm=0.5*(a+b);
			// With eps=1e-6 and x=2, tol1 is about 2e-6.
			tol1=eps*Math.abs(x)+ZEPS;
			tol2=2.0*tol1;
			// Stops once x is within tol2 of the midpoint, allowing for half the bracket width.
			if (Math.abs(x-xm) <= (tol2-0.5*(b-a))) 
			{
				m_xmin=x;
				return fx;
			}
			if (Math.abs(e) > tol1) 
			{
				d1=2.0*(b-a);
				d2=d1;
				if (dw != dx) 
					d1=(w-x)*dx/(dx-dw);
				if (dv != dx) 
					d2=(v-x)*dx/(dx-dv);
				u1=x+d1;
				u2=x+d2;
				// A secant step is accepted only if it lands strictly inside (a,b) and moves
				// against the derivative's sign, that is, downhill.
				boolean ok1 = ((a-u1)*(u1-b) > 0.0) && (dx*d1 <= 0.0);
				boolean ok2 = ((a-u2)*(u2-b) > 0.0) && (dx*d2 <= 0.0);
				olde=e;
				e=d;
				if (!ok1 && !ok2) 
				{
					// Without a usable secant step, the code bisects into the half of the bracket
					// where the derivative points downhill.
					if (dx >= 0.0) 
						e=a-x;
					else 
						e=b-x;
					d=0.5*e;
				} 
				else 
				{
					if (ok1 && ok2)
						d = (Math.abs(d1)<Math.abs(d2)) ? d1 : d2;
					else 
					{
						if (ok1) 
							d=d1;
						else 
							d=d2;
					}
					// The step must be under half the step before last, otherwise bisect, so the
					// search keeps shrinking.
					if (Math.abs(d) <= Math.abs(0.5*olde)) 
					{
						u=x+d;
						if ((u-a)<tol2 || (b-u)<tol2) 
							d=PuMath.sign(tol1,xm-x);
					} 
					else 
					{
						if (dx >= 0.0) 
							e=a-x;
						else 
							e=b-x;
						d=0.5*e;
					}
				}
			} 
			else 
			{
				if (dx >= 0.0) 
					e=a-x;
				else 
					e=b-x;
				d=0.5*e;
			}
			if (Math.abs(d) >= tol1) 
			{
				u=x+d;
				fu=f1dim(u,p,xi,fp);
			} 
			else 
			{
				// The step is at least tol1 so a new point is evaluated; if that is worse, x is
				// taken as the minimum.
				u=x+PuMath.sign(tol1,d);
				fu=f1dim(u,p,xi,fp);
				if (fu > fx) 
				{
					m_xmin=x;
					return fx;
				}
			}
			du=df1dim(u,p,xi,fp);
			// x holds the best point, w the second best, and v the previous w.
			if (fu <= fx) 
			{
				if (u >= x) 
					a=x; 
				else 
					b=x;
				v=w; w=x; x=u;
				dv=dw; dw=dx; dx=du;
				fv=fw; fw=fx; fx=fu;
			}
			else 
			{
				if (u < x) 
					a=u; 
				else 
					b=u;
				if (fu <= fw || w == x) 
				{
					v=w;
					w=u;
					dv=dw;
					dw=du;
					fv=fw;
					fw=fu;
				} 
				else if (fu <= fv || v == x || v == w) 
				{
					v=u;
					dv=du;
					fv=fu;
				}
			}
		}
		PsDebug.warning("Too many iterations=" + (iter + 1) + " in routine DBRENT");
		m_xmin=x;
		return fx;
	}

	/**
	 * Brackets a minimum along xi starting from ax and bx; the bracket is
	 * stored in m_ax, m_bx, m_cx with function values m_fa, m_fb, m_fc.
	 */
	public void mnbrak(double ax, double bx, PdVector p, PdVector xi, PnFunction fp) 
	{

		double ulim,u,r,q,fu,dum;
		m_ax=ax;
		m_bx=bx;
		m_fa=f1dim(m_ax, p, xi, fp);
		m_fb=f1dim(m_bx, p, xi, fp);
		// The swap makes the move from m_ax to m_bx downhill.
		if (m_fb > m_fa) 
		{
			dum=m_ax; m_ax=m_bx; m_bx=dum;
			dum=m_fb; m_fb=m_fa; m_fa=dum;
		}
		// 1.618... is the golden ratio; each default step grows the interval by it.
		m_cx=m_bx+1.618033988749895*(m_bx-m_ax);
		m_fc=f1dim(m_cx, p, xi, fp);
		while (m_fb > m_fc) 
		{
			r=(m_bx-m_ax)*(m_fb-m_fc);
			q=(m_bx-m_cx)*(m_fb-m_fa);
			// u is the vertex of the parabola through the three points.
			u=m_bx-((m_bx-m_cx)*q-(m_bx-m_ax)*r)/
				(2.0*PuMath.sign(Math.max(Math.abs(q-r),TINY),q-r));
			ulim=m_bx+GLIMIT*(m_cx-m_bx);
			// When u lies between m_bx and m_cx, a better fu or a worse one closes the bracket
			// right away.
			if ((m_bx-u)*(u-m_cx) > 0.0) 
			{
				fu=f1dim(u, p, xi, fp);
				if (fu < m_fc) 
				{
					m_ax=m_bx;
					m_bx=u;
					m_fa=m_fb;
					m_fb=fu;
					return;
				} 
				else if (fu > m_fb) 
				{
					m_cx=u;
					m_fc=fu;
					return;
				}
				u=m_cx+1.618033988749895*(m_cx-m_bx);
				fu=f1dim(u, p, xi, fp);
			} 
			else if ((m_cx-u)*(u-ulim) > 0.0) 
			{
				fu=f1dim(u, p, xi, fp);
				if (fu < m_fc) 
				{
					m_bx=m_cx;
					m_cx=u;
					u=m_cx+1.618033988749895*(m_cx-m_bx);
					m_fb=m_fc;
					m_fc=fu;
					fu=f1dim(u, p, xi, fp);
				}
			} 
			else if ((u-ulim)*(ulim-m_cx) >= 0.0) 
			{
				u=ulim;
				fu=f1dim(u, p, xi, fp);
			} 
			else
			{
				u=m_cx+1.618033988749895*(m_cx-m_bx);
				fu=f1dim(u, p, xi, fp);
			}
			m_ax=m_bx;
			m_bx=m_cx;
			m_cx=u;
			m_fa=m_fb;
			m_fb=m_fc;
			m_fc=fu;
		}
	}
}
