/* Stand-in for the core library's (jv.*) geometric helpers on vectors; written from jvx's callers. */
package jv.vecmath;

/** Static geometric helpers on vectors. */
public final class PuVectorGeom {
	private PuVectorGeom() {}

	/**
	 * Cotangents of the angles of the triangle a, b, c at a, b and c.
	 * Returns false if the triangle is degenerate (the cotangents are then set to zero).
	 */
	public static boolean ctg(double[] ctg, PdVector a, PdVector b, PdVector c) {
		boolean ok = true;
		PdVector[] v = {a, b, c};
		for (int i = 0; i < 3; i++) {
			PdVector u = PdVector.subNew(v[(i + 1) % 3], v[i]);
			PdVector w = PdVector.subNew(v[(i + 2) % 3], v[i]);
			double uw = u.dot(w);
			double sin2 = u.sqrLength() * w.sqrLength() - uw * uw;
			if (sin2 <= 0.) {
				ctg[i] = 0.;
				ok = false;
			} else
				ctg[i] = uw / Math.sqrt(sin2);
		}
		return ok;
	}
	/** Signed distance of p to the plane through q with the given normal. */
	public static double distOfPointToPlane(PdVector p, PdVector q, PdVector normal) {
		double l = normal.length();
		if (l == 0.)
			return p.dist(q);
		return PdVector.dotDir(normal, p, q) / l;
	}
	/** Remove from v its component along the normal, projecting it onto the plane orthogonal to it. */
	public static void projectOntoPlane(PdVector v, PdVector normal) {
		v.orthogonalize(normal);
	}
	/** res = p rotated by angle (radians) around the axis through the origin; res may be p. */
	public static void rotatePointAroundVector(PdVector res, PdVector p, PdVector axis, double angle) {
		PdMatrix m = new PdMatrix(3);
		if (!PuReflect.makeRotation(m, axis, angle)) {
			res.copyArray(p);
			return;
		}
		res.leftMultMatrix(m, p);
	}
	/**
	 * res = point at parameter t in [0,1] on the circular arc around the axis through center with
	 * direction dir, from v0 towards v1 turning positively around dir. The arc lies in the plane of
	 * v0 orthogonal to the axis; the radius changes linearly from that of v0 to that of v1.
	 */
	public static void evalCircle(PdVector res, PdVector center, PdVector dir, PdVector v0, PdVector v1, double t) {
		evalArc(res, center, dir, v0, v1, t, false);
	}
	/**
	 * res = point at parameter t in [0,1] on the helix around the axis through center with direction
	 * dir, from v0 to v1 turning positively around dir: angle, radius and height along the axis change
	 * linearly.
	 */
	public static void evalHelix(PdVector res, PdVector center, PdVector dir, PdVector v0, PdVector v1, double t) {
		evalArc(res, center, dir, v0, v1, t, true);
	}
	private static void evalArc(PdVector res, PdVector center, PdVector dir, PdVector v0, PdVector v1, double t,
		boolean bHelix) {
		PdVector axis = PdVector.copyNew(dir);
		if (!axis.normalize()) {
			res.blend(1. - t, v0, t, v1);
			return;
		}
		PdVector r0 = PdVector.subNew(v0, center);
		PdVector r1 = PdVector.subNew(v1, center);
		double h0 = r0.dot(axis), h1 = r1.dot(axis);
		r0.orthogonalize(axis);
		r1.orthogonalize(axis);
		double l0 = r0.length(), l1 = r1.length();
		double angle = 0.;
		if (l0 > 0. && l1 > 0.) {
			angle = PdVector.angleWithOrientation(r0, r1, axis);
			if (angle < 0.)
				angle += 2. * Math.PI;
		}
		PdVector r = new PdVector(3);
		rotatePointAroundVector(r, r0, axis, t * angle);
		if (l0 > 0.)
			r.multScalar(((1. - t) * l0 + t * l1) / l0);
		double h = bHelix ? (1. - t) * h0 + t * h1 : h0;
		res.add(center, r);
		res.add(h, axis);
	}
}
