/* Stand-in for the core library's (jv.*) helpers for rotations and affine maps; written from jvx's callers. */
package jv.vecmath;

/**
 * Static helpers making rotation matrices and affine maps. Angles are in radians. Affine maps of
 * three-space are homogeneous 4x4 matrices acting on column vectors (x,y,z,1): the linear part is
 * the upper left 3x3 block, the translation the last column.
 */
public final class PuReflect {
	private PuReflect() {}

	/**
	 * Set the upper left 3x3 block of m to the rotation by angle around the axis (right hand rule),
	 * the rest to the identity; m gets at least size 3. Returns false if the axis vanishes.
	 */
	public static boolean makeRotation(PdMatrix m, PdVector axis, double angle) {
		PdVector a = PdVector.copyNew(axis);
		a.setSize(3);
		if (!a.normalize())
			return false;
		if (m.getISize() < 3 || m.getJSize() < 3)
			m.setSize(Math.max(3, m.getISize()));
		m.setIdentity();
		double x = a.m_data[0], y = a.m_data[1], z = a.m_data[2];
		double c = Math.cos(angle), s = Math.sin(angle), t = 1. - c;
		double[][] d = m.m_data;
		d[0][0] = t * x * x + c;     d[0][1] = t * x * y - s * z; d[0][2] = t * x * z + s * y;
		d[1][0] = t * x * y + s * z; d[1][1] = t * y * y + c;     d[1][2] = t * y * z - s * x;
		d[2][0] = t * x * z - s * y; d[2][1] = t * y * z + s * x; d[2][2] = t * z * z + c;
		return true;
	}
	/**
	 * Set m to the 4x4 affine rotation by angle around the line through base with direction dir.
	 * A vanishing direction gives the identity. Returns m.
	 */
	public static PdMatrix rotateLine(PdMatrix m, PdVector base, PdVector dir, double angle) {
		m.setSize(4);
		if (!makeRotation(m, dir, angle)) {
			m.setIdentity();
			return m;
		}
		// x -> R(x-b)+b, translation b - R b
		for (int i = 0; i < 3; i++) {
			double t = base.m_data[i];
			for (int j = 0; j < 3; j++)
				t -= m.m_data[i][j] * base.m_data[j];
			m.m_data[i][3] = t;
		}
		return m;
	}
	/** New 4x4 affine rotation by angle around the line through base with direction dir. */
	public static PdMatrix rotateLine(PdVector base, PdVector dir, double angle) {
		return rotateLine(new PdMatrix(4), base, dir, angle);
	}
	/** New 4x4 affine translation by the vector. */
	public static PdMatrix translate(PdVector t) {
		PdMatrix m = new PdMatrix(4);
		m.setIdentity();
		for (int i = 0; i < Math.min(3, t.getSize()); i++)
			m.m_data[i][3] = t.m_data[i];
		return m;
	}
	/** New 4x4 affine scaling with the entries of the vector along the axes. */
	public static PdMatrix scale(PdVector s) {
		PdMatrix m = new PdMatrix(4);
		m.setIdentity();
		for (int i = 0; i < Math.min(3, s.getSize()); i++)
			m.m_data[i][i] = s.m_data[i];
		return m;
	}
	/**
	 * Angle (radians, in [0, pi]) of the rotation given by the upper left 3x3 block of m;
	 * its unit axis is written into axis (the x-axis if the angle vanishes).
	 */
	public static Double getRotation(PdMatrix m, PdVector axis) {
		double[][] d = m.m_data;
		double cos = (d[0][0] + d[1][1] + d[2][2] - 1.) / 2.;
		double angle = Math.acos(Math.max(-1., Math.min(1., cos)));
		axis.setSize(3);
		axis.set(d[2][1] - d[1][2], d[0][2] - d[2][0], d[1][0] - d[0][1]);
		if (angle > Math.PI - 1.E-6 || axis.length() < 1.E-12) {
			// symmetric case: axis from the largest diagonal entry of (R+I)/2 = a a^T
			int k = 0;
			for (int i = 1; i < 3; i++)
				if (d[i][i] > d[k][k])
					k = i;
			for (int i = 0; i < 3; i++)
				axis.m_data[i] = (d[i][k] + d[k][i]) / 2. + (i == k ? 1. : 0.);
		}
		if (!axis.normalize()) {
			axis.set(1., 0., 0.);
			return Double.valueOf(0.);
		}
		if (angle < 1.E-12)
			axis.set(1., 0., 0.);
		return Double.valueOf(angle);
	}
}
