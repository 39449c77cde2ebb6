/*
 * Measures, rotates and projects points (PdBary) and directions (PdBaryDir) given in barycentric
 * coordinates on the triangles of a PgElementSet, and carries them across shared edges and around
 * vertex stars. The metric lives in scalar and norm. They derive a diagonal quadratic form from
 * one triangle's squared edge lengths and cache it in static fields keyed by geometry and element,
 * so nearly every other routine goes through them. A caller whose vertices moved must therefore
 * pass updateAll true once. Angle helpers feed the rotation routines, and computeNormals combines
 * these to build unit normals of a polygon lying on the mesh, which translatePolygonOnElementSet
 * then moves along straightest geodesics. The edge-relabelling and description helpers rewrite a
 * point on a vertex or edge in a neighbouring element so that two points can be compared in one
 * triangle.
 */
package jvx.geom;

import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.object.PsDebug;
import jv.project.PgGeometry;
import jv.vecmath.PdBary;
import jv.vecmath.PdBaryDir;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jv.vecmath.PuVectorGeom;

import jvx.numeric.PnStraightestGeodesic;

	/**
	 * Every method is static, and several write the static cache and scratch fields below, so a
	 * call's intermediate values are overwritten by the next call that touches the same field.
	 */
	public final class PwBary {

		/**
		 * Key of the metric cache together with m_prevElement; scalar and norm recompute m_xx,
		 * m_yy and m_zz whenever either differs from the arguments, with the geometry compared by
		 * reference.
		 */
		private static PgElementSet m_prevGeom = null;

		private static int m_prevElement = -1;

		/**
		 * Coefficients of the diagonal form for the cached triangle; m_xx equals the dot product
		 * of the two edge vectors leaving corner 0, and m_yy and m_zz the same for corners 1 and
		 * 2.
		 */
		private static double m_xx;

		private static double m_yy;

		private static double m_zz;

		/**
		 * Tolerance used throughout for degenerate lengths, near-zero coordinates and the vertex
		 * and edge tests.
		 */
		private static final double m_eps = 1.0E-10;

		/**
		 * Scratch directions: 1 and 2 for getVertexAngles, 3 and 4 for rotateInElement; reusing
		 * them avoids allocation but ties each to one call at a time.
		 */
		private static PdBaryDir m_tmpEdge1 = new PdBaryDir(3);

		private static PdBaryDir m_tmpEdge2 = new PdBaryDir(3);

		private static PdBaryDir m_tmpEdge3 = new PdBaryDir(3);

		private static PdBaryDir m_tmpEdge4 = new PdBaryDir(3);

		/**
		 * Edge vectors p1-p0 and p2-p0 in projectOntoElement; allocated on first use with that
		 * call's dimension and resized on every call.
		 */
		private static PdVector[] m_projVert = null;

		/**
		 * The input vector with its component along the element normal removed, in
		 * projectOntoElement.
		 */
		private static PdVector m_projN = new PdVector();

		/**
		 * Scratch of rotateAtVertex: corner angles and star of the pivot vertex, then the edge,
		 * helper and perpendicular directions of its local frame.
		 */
		private static PdVector m_rotVertAngles = new PdVector();

		private static PgVertexStar m_rotVertStar = new PgVertexStar();

		private static PdBaryDir m_rotVertEdge = new PdBaryDir(3);

		private static PdBaryDir m_rotVertHalf = new PdBaryDir(3);

		private static PdBaryDir m_rotVertNormal = new PdBaryDir(3);

		/**
		 * Scratch of getOrientedAngle: the unit reference edge, the two signed angles and the two
		 * input directions.
		 */
		private static PdBaryDir m_angleEdge = new PdBaryDir(3);

		private static double m_angleOriented[] = new double[2];

		private static PdBaryDir m_angleVectors[] = new PdBaryDir[2];

		private static final String errormsg = "Elements degenerated in element set.";

		/**
		 * Returns the inner product of two barycentric directions in element prevElement. For
		 * directions whose components sum to zero, the diagonal form equals the Euclidean dot
		 * product of the corresponding vectors. For x = y = (-1, 1, 0) it reduces to m_xx + m_yy =
		 * len[2], the squared length of edge v0v1. An invalid index logs a warning and yields 0.
		 */
		public static double scalar(PgElementSet prevGeom, int prevElement,
				PdBaryDir v1, PdBaryDir v2, boolean updateAll) {
			if (prevElement < 0 || prevElement >= prevGeom.getNumElements()) {
				PsDebug.warning("Not a valid element index " + prevElement + ".");
				return 0;
			}
			// The cache is keyed only by geometry reference and element index, so after vertices
			// of the same geometry move, updateAll true is needed to drop stale coefficients.
			if (updateAll || m_prevGeom != prevGeom || m_prevElement != prevElement) {
				PiVector e = prevGeom.getElement(prevElement);
				PdVector v[] = new PdVector[3];
				for(int i = 0; i < 3; i++)
					v[i] = ((PgPointSet) prevGeom).getVertex(e.m_data[i]);
				// len[k] becomes the squared length of the edge opposite corner k, summed over
				// every coordinate.
				double len[] = new double[3];
				len[0] = len[1] = len[2] = 0.0;
				int dim = v[0].getSize();
				for(int i = 0; i < dim; ++i) {
					double diff0 = v[1].m_data[i] - v[2].m_data[i];
					len[0] += diff0 * diff0;
					double diff1 = v[2].m_data[i] - v[0].m_data[i];
					len[1] += diff1 * diff1;
					double diff2 = v[0].m_data[i] - v[1].m_data[i];
					len[2] += diff2 * diff2;
				}
				// With c half the sum, c - len[k] is the dot product of the two edges at corner k
				// (law of cosines). For example, a right isosceles triangle with unit legs at
				// corner 0 has len = {2, 1, 1}, c = 2, m_xx = 0 and m_yy = m_zz = 1.
				double c = .5 * (len[0] + len[1] + len[2]);
				m_xx = c - len[0];
				m_yy = c - len[1];
				m_zz = c - len[2];
				m_prevGeom = prevGeom;
				m_prevElement = prevElement;
			}
			// Uses whatever coefficients are cached, so the result belongs to the element last
			// refreshed, which the check above makes this one.
			double x[] = v1.m_data;
			double y[] = v2.m_data;
			return x[0] * y[0] * m_xx + x[1] * y[1] * m_yy + x[2] * y[2] * m_zz;
		}

		/**
		 * Length of a barycentric direction in element prevElement, from the same cached form as
		 * scalar. The two share the cache, so a call to either primes the other for that element.
		 */
		public static double norm(PgElementSet prevGeom, int prevElement,
				PdBaryDir v1, boolean updateAll) {
			if (prevElement < 0 || prevElement >= prevGeom.getNumElements()) {
				PsDebug.warning("Not a valid element index " + prevElement + ".");
				return 0;
			}
			if (updateAll || m_prevGeom != prevGeom || m_prevElement != prevElement) {
				PiVector e = prevGeom.getElement(prevElement);
				double[] p0 = ((PgPointSet) prevGeom).getVertex(e.m_data[0]).m_data;
				double[] p1 = ((PgPointSet) prevGeom).getVertex(e.m_data[1]).m_data;
				double[] p2 = ((PgPointSet) prevGeom).getVertex(e.m_data[2]).m_data;
				double len[] = new double[3];
				len[0] = len[1] = len[2] = 0.0;
				// The coordinate count comes from getDimOfVertices here, while scalar takes it
				// from the first corner's size.
				int dim = ((PgGeometry) prevGeom).getDimOfVertices();
				for(int i = 0; i < dim; ++i) {
					double diff0 = p1[i] - p2[i];
					len[0] += diff0 * diff0;
					double diff1 = p2[i] - p0[i];
					len[1] += diff1 * diff1;
					double diff2 = p0[i] - p1[i];
					len[2] += diff2 * diff2;
				}
				double c = .5 * (len[0] + len[1] + len[2]);
				m_xx = c - len[0];
				m_yy = c - len[1];
				m_zz = c - len[2];
				m_prevGeom = prevGeom;
				m_prevElement = prevElement;
			}
			double x = v1.m_data[0];
			double y = v1.m_data[1];
			double z = v1.m_data[2];
			// A non-positive value, as rounding can give, is returned as 0 rather than passed to
			// sqrt.
			double arg = x * x * m_xx + y * y * m_yy + z * z * m_zz;
			return arg > 0 ? Math.sqrt(arg) : 0;
		}

		/**
		 * Fills angleList with the corner angle at the star's centre vertex for every element of
		 * the star and returns their sum. A closed star lying in a plane sums to 2*PI. The list is
		 * resized to the star size when its length differs.
		 */
		public static double getVertexAngles(PgVertexStar star, PgElementSet geom,
				PdVector angleList) {
			PiVector element = star.getElement();
			PiVector elemLocInd = star.getVertexLocInd();
			int num = element.m_data.length;
			if (angleList == null)
				angleList = new PdVector(num);
			else if (angleList.m_data == null || angleList.m_data.length != num)
				angleList.setSize(num);
			double sumAngle = 0;
			boolean updateAll = true;
			for(int i = 0; i < num; i++) {
				// vInd is the centre's local index in element i; edge 1 runs from it to the next
				// corner and edge 2 to the corner after, both as zero-sum directions.
				int vInd = elemLocInd.m_data[i];
				m_tmpEdge1.m_data[vInd] = -1;
				m_tmpEdge1.m_data[(vInd + 1) % 3] = 1;
				m_tmpEdge1.m_data[(vInd + 2) % 3] = 0;
				m_tmpEdge2.m_data[vInd] = -1;
				m_tmpEdge2.m_data[(vInd + 1) % 3] = 0;
				m_tmpEdge2.m_data[(vInd + 2) % 3] = 1;
				// The forced first refresh discards coefficients that may belong to the same index
				// of a changed geometry. Later elements refresh anyway because the index changes,
				// and the two norms below reuse the coefficients just computed.
				double sccp = scalar(geom, element.m_data[i], m_tmpEdge1, m_tmpEdge2, updateAll);
				updateAll = false;
				double norm1 = norm(geom, element.m_data[i], m_tmpEdge1, updateAll);
				double norm2 = norm(geom, element.m_data[i], m_tmpEdge2, updateAll);
				double cosVal = sccp / norm1 / norm2;
				// Rounding can push the ratio slightly past +-1, where acos would return NaN.
				if (cosVal > 1)
					cosVal = 1;
				else if (cosVal < -1)
					cosVal = -1;
				double curr = Math.acos(cosVal);
				angleList.m_data[i] = curr;
				sumAngle += curr;
			}
			return sumAngle;
		}

		/**
		 * Expresses vector, given in element elindex at corner vInd, in every element of that
		 * corner's vertex star, each copy placed by angle around the vertex. The star's elements
		 * and local corner indices go to eleIndexList and vIndexList, and entry j of the result
		 * belongs to star position j. Returns null on invalid input or degenerate edges, and zero
		 * directions when vector is shorter than m_eps.
		 */
		public static PdBaryDir[] getGeodRepresentation(PgElementSet geom,
				int elindex, PdBaryDir vector, int vInd, PiVector eleIndexList, PiVector vIndexList) {
			if (geom == null) {
				PsDebug.warning("Missing geometry.");
				return null;
			}
			if (vector == null || vector.getSize() != 3) {
				PsDebug.warning("Missing vector.");
				return null;
			}
			if (elindex < 0 || elindex >= geom.getNumElements()) {
				PsDebug.warning("Invalid element.");
				return null;
			}
			if (vInd < 0 || vInd >= 3) {
				PsDebug.warning("Invalid vertex.");
				return null;
			}
			PgVertexStar star = new PgVertexStar();
			star.makeVertexStar(geom, geom.getElement(elindex).m_data[vInd], elindex);
			eleIndexList.setSize(star.getElement().getSize());
			eleIndexList.copy(star.getElement());
			PdBaryDir[] rotVector = new PdBaryDir[star.getSize()];
			boolean updateAll = true;
			// Forces the cache onto elindex; later calls pass false because they either stay on
			// the cached element or switch element, which refreshes anyway.
			double n = norm(geom, elindex, vector, updateAll);
			updateAll = false;
			if (n < m_eps) {
				for(int i = 0; i < rotVector.length; i++)
					rotVector[i] = new PdBaryDir(0, 0, 0);
				return rotVector;
			}
			PdVector angles = new PdVector();
			double angleSum = getVertexAngles(star, geom, angles);
			// addAngle is the gap of an open star, the part of 2*PI its corners leave uncovered;
			// such a star's total is then taken as 2*PI.
			double addAngle = 2 * Math.PI - angleSum;
			if (!star.isClosed())
				angleSum = 2 * Math.PI;
			int ind1 = star.getFirstElemInd();
			// tmpEdge points from corner vInd+2 to corner vInd, and initAngle is measured from it.
			PdBaryDir tmpEdge = new PdBaryDir(3);
			tmpEdge.m_data[vInd] = 1;
			tmpEdge.m_data[(vInd + 1) % 3] = 0;
			tmpEdge.m_data[(vInd + 2) % 3] = -1;
			double cosAngleVal = scalar(geom, elindex, vector, tmpEdge, updateAll);
			cosAngleVal /= n;
			double tmpn = norm(geom, elindex, tmpEdge, updateAll);
			if (tmpn < m_eps) {
				PsDebug.warning("Edges degenerated in element set.");
				return null;
			}
			cosAngleVal /= tmpn;
			if (cosAngleVal > 1)
				cosAngleVal = 1;
			else if (cosAngleVal < -1)
				cosAngleVal = -1;
			double initAngle = Math.acos(cosAngleVal);
			// acos only yields 0..PI; a positive component toward corner vInd+1 marks the other
			// side of that edge, so the angle becomes its complement to 2*PI.
			if (vector.m_data[(vInd + 1) % 3] > 0)
				initAngle = 2 * Math.PI - initAngle;
			// Star position ind1 receives an unchanged copy of vector.
			rotVector[ind1] = new PdBaryDir(3);
			rotVector[ind1].copy(vector);
			vIndexList.setSize(star.getVertexLocInd().getSize());
			vIndexList.copy(star.getVertexLocInd());
			PdBaryDir v = new PdBaryDir(3);
			PdBaryDir u = new PdBaryDir(3);
			double sumA = 0;
			// Visits every other star position once, starting after ind1 and wrapping. For an open
			// star, i == size is the step across the boundary, so addAngle is added exactly there.
			for(int i = ind1 + 1; i < ind1 + star.getSize(); i++) {
				int j = i % star.getSize();
				if (!star.isClosed() && i == star.getSize())
					sumA += addAngle;
				int vInd1 = vIndexList.m_data[j];
				// A unit edge from the centre to the next corner, plus Gram-Schmidt on the edge to
				// the following corner, gives an orthonormal frame (tmpEdge, v) of element j.
				tmpEdge.m_data[vInd1] = -1;
				tmpEdge.m_data[(vInd1 + 1) % 3] = 1;
				tmpEdge.m_data[(vInd1 + 2) % 3] = 0;
				double norm1 = norm(geom, eleIndexList.m_data[j], tmpEdge, updateAll);
				if (norm1 < m_eps) {
					PsDebug.warning("Edges degenerated in element set.");
					return null;
				}
				tmpEdge.multScalar(1 / norm1);
				PdBaryDir v1 = new PdBaryDir(3);
				v1.m_data[vInd1] = -1;
				v1.m_data[(vInd1 + 1) % 3] = 0;
				v1.m_data[(vInd1 + 2) % 3] = 1;
				v.copy(tmpEdge);
				double sctmp = scalar(geom, eleIndexList.m_data[j], v1, tmpEdge,
						updateAll);
				v.multScalar(-1 * sctmp);
				v.m_data[0] += v1.m_data[0];
				v.m_data[1] += v1.m_data[1];
				v.m_data[2] += v1.m_data[2];
				double norm2 = norm(geom, eleIndexList.m_data[j], v, updateAll);
				if (Math.abs(norm2) < m_eps) {
					PsDebug.warning("Edges degenerated in geometry.");
					return null;
				}
				v.multScalar(1 / norm2);
				// Target angle in element j's frame: half the total minus the angles already
				// passed minus initAngle. For example, angleSum 2*PI, sumA 0 and initAngle PI/4
				// give 3*PI/4 from the element's first edge.
				double angle = angleSum / 2 - sumA - initAngle;
				rotVector[j] = new PdBaryDir(3);
				rotVector[j].copy(tmpEdge);
				rotVector[j].multScalar(Math.cos(angle));
				u.copy(v);
				u.multScalar(Math.sin(angle));
				rotVector[j].m_data[0] += u.m_data[0];
				rotVector[j].m_data[1] += u.m_data[1];
				rotVector[j].m_data[2] += u.m_data[2];
				// Combines the frame vectors by cos and sin of the angle into a unit direction,
				// then restores the input length n.
				rotVector[j].multScalar(n);
				sumA += angles.m_data[j];
			}
			return rotVector;
		}

		/**
		 * Represents vector in every element of the vertex star by rotating each element's first
		 * edge by the offsets from getTransRepresentationValues, rescaled to a 2*PI total, and
		 * scaling to the input's length. The lists come back rotated so that entry 0 is the star's
		 * first element. Returns null on invalid input.
		 */
		public static PdBaryDir[] getTransRepresentation(PgElementSet geom,
				int elindex, PdBaryDir vector, int vInd, PiVector eleIndexList, PiVector vIndexList) {
			if (geom == null) {
				PsDebug.warning("Missing geometry.");
				return null;
			}
			if (vector == null || vector.getSize() != 3) {
				PsDebug.warning("Missing vector.");
				return null;
			}
			if (elindex < 0 || elindex >= geom.getNumElements()) {
				PsDebug.warning("Invalid element.");
				return null;
			}
			if (vInd < 0 || vInd >= 3) {
				PsDebug.warning("Invalid vertex.");
				return null;
			}
			PdVector offset = new PdVector(1);
			double full2x = getTransRepresentationValues(geom, elindex, vector, vInd, eleIndexList, vIndexList, offset);
			// No forced refresh: getTransRepresentationValues last touched the cache on elindex,
			// so the coefficients are current.
			double n = norm(geom, elindex, vector, false);
			boolean updateAll = false;
			int lsize = eleIndexList.getSize();
			PdBaryDir[] rotVector = new PdBaryDir[lsize];
			PdBaryDir dir = new PdBaryDir(3);
			PdBaryDir tmpEdge = new PdBaryDir(3);
			for(int i = 0; i < lsize; i++) {
				int startTri = eleIndexList.getEntry(i);
				int startVert = vIndexList.getEntry(i);
				double relAng = offset.getEntry(i);
				// dir is the unit edge from startVert to its next corner and tmpEdge the edge to
				// the corner after, so half their oriented angle is half the corner angle. A
				// degenerate dir is only warned about and used unnormalised.
				dir.m_data[startVert] = -1.0;
				dir.m_data[(startVert + 1) % 3] = 1.0;
				dir.m_data[(startVert + 2) % 3] = 0.0;
				tmpEdge.m_data[startVert] = -1;
				tmpEdge.m_data[(startVert + 1) % 3] = 0;
				tmpEdge.m_data[(startVert + 2) % 3] = 1;
				double norm1 = norm(geom, startTri, dir, updateAll);
				if (norm1 < m_eps) {
					PsDebug.warning("Edges degenerated.");
				} else
					dir.multScalar(1.0 / norm1);
				double separation = getOrientedAngle(geom, startTri, dir, tmpEdge, false) / 2.0;
				double oldAngle = separation;
				// Rescales by 2*PI over the total. With full2x = 2*PI this reduces to newAngle =
				// -relAng; with full2x = PI, oldAngle 0.5 and relAng 1, it gives 0.5 - 2*1.5 =
				// -2.5.
				double newAngle = oldAngle - (2.0 * Math.PI / full2x) * (relAng + oldAngle);
				rotVector[i] = new PdBaryDir(3);
				rotateInElement(geom, startTri, dir, newAngle, rotVector[i], false);
				rotVector[i].multScalar(n);
			}
			return rotVector;
		}

		/**
		 * Builds the star at corner vInd of elindex and writes its elements and local corner
		 * indices so that the star's first element comes first. offset is filled per entry with
		 * the oriented angle of vector against the edge to corner vInd+2, plus the corner angles
		 * passed before it. Returns the total angle (2*PI for an open star), or 0.0 on invalid
		 * input. vInd must lie in 0..2.
		 */
		public static double getTransRepresentationValues(PgElementSet geom,
				int elindex, PdBaryDir vector, int vInd, PiVector eleIndexList, PiVector vIndexList, PdVector offset) {
			if (geom == null) {
				PsDebug.warning("Missing geometry.");
				return 0.0;
			}
			if (vector == null || vector.getSize() != 3) {
				PsDebug.warning("Missing vector.");
				return 0.0;
			}
			if (elindex < 0 || elindex >= geom.getNumElements()) {
				PsDebug.warning("Invalid element.");
				return 0.0;
			}
			PgVertexStar star = new PgVertexStar();
			star.makeVertexStar(geom, geom.getElement(elindex).m_data[vInd], elindex);
			int ind1 = star.getFirstElemInd();
			int lsize = star.getElement().getSize();
			vIndexList.setSize(lsize);
			eleIndexList.setSize(lsize);
			for(int i = 0; i < lsize; i++) {
				// Entry i holds star position (i + ind1) mod lsize, so entry 0 is position ind1.
				eleIndexList.setEntry(i, star.getElement().getEntry((i + ind1) % lsize));
				vIndexList.setEntry(i, star.getVertexLocInd().getEntry((i + ind1) % lsize));
			}
			PdVector angles = new PdVector();
			double angleSum = getVertexAngles(star, geom, angles);
			double addAngle = 2 * Math.PI - angleSum;
			if (!star.isClosed())
				angleSum = 2.0 * Math.PI;
			PdBaryDir fullEdge = new PdBaryDir(3);
			fullEdge.m_data[vInd] = -1.0;
			fullEdge.m_data[(vInd + 1) % 3] = 0.0;
			fullEdge.m_data[(vInd + 2) % 3] = 1.0;
			// area holds the oriented angle from vector to fullEdge, the edge from corner vInd to
			// corner vInd+2; a near-zero vector gets 0.
			double area = 0.0;
			boolean updateAll = true;
			double n = norm(geom, elindex, vector, updateAll);
			if (n < m_eps)
				area = 0.0;
			else
				area = getOrientedAngle(geom, elindex, vector, fullEdge, false);
			offset.setSize(lsize);
			// Entry 0 wraps: the total minus the first element's own corner, plus area. For
			// example, four corners of PI/2 and area 0.3 give offsets {2*PI - PI/2 + 0.3, 0.3, 0.3
			// + PI/2, 0.3 + PI}.
			offset.setEntry(0, angleSum - angles.m_data[ind1] + area);
			double newAngle = area;
			for(int i = ind1 + 1; i < ind1 + star.getSize(); i++) {
				int j = i % star.getSize();
				// In an open star, i == size is the crossing of the boundary, so the gap joins the
				// running offset.
				if (!star.isClosed() && i == star.getSize())
					newAngle += addAngle;
				offset.setEntry(i - ind1, newAngle);
				newAngle += angles.m_data[j];
			}
			return angleSum;
		}

		/**
		 * Represents vector in every star element by turning it into an ambient vector from
		 * elindex and projecting that into each other element's plane; star position ind1 keeps
		 * the input. The star's element and local corner lists are copied into eleIndexList and
		 * vIndexList.
		 */
		public static PdBaryDir[] getProjRepresentation(PgElementSet geom,
				int elindex, PdBaryDir vector, int vInd, PiVector eleIndexList, PiVector vIndexList) {
			if (geom == null) {
				PsDebug.warning("Missing geometry.");
				return null;
			}
			if (vector == null || vector.getSize() != 3) {
				PsDebug.warning("Missing vector.");
				return null;
			}
			if (elindex < 0 || elindex >= geom.getNumElements()) {
				PsDebug.warning("Invalid element.");
				return null;
			}
			if (vInd < 0 || vInd >= 3) {
				PsDebug.warning("Invalid vertex.");
				return null;
			}
			PgVertexStar star = new PgVertexStar();
			star.makeVertexStar(geom, geom.getElement(elindex).m_data[vInd], elindex);
			int ind1 = star.getFirstElemInd();
			eleIndexList.setSize(star.getElement().getSize());
			eleIndexList.copy(star.getElement());
			vIndexList.setSize(star.getVertexLocInd().getSize());
			vIndexList.copy(star.getVertexLocInd());
			PdBaryDir[] projVector = new PdBaryDir[star.getSize()];
			PiVector[] elements = geom.getElements();
			PdVector[] vert = ((PgPointSet) geom).getVertices();
			int dim = ((PgGeometry) geom).getDimOfVertices();
			PdVector gVector = new PdVector(dim);
			for(int i = 0; i < dim; i++)
				gVector.m_data[i] = 0.0;
			// gVector is the sum of vector[j] times corner j of elindex; for a zero-sum direction
			// this is the ambient vector it stands for.
			for(int i = 0; i < dim; i++)
				for(int j = 0; j < 3; j++)
					gVector.m_data[i] += vector.m_data[j] * vert[elements[elindex].m_data[j]].m_data[i];
			for(int i = 0; i < projVector.length; i++) {
				if (i == ind1) {
					projVector[i] = new PdBaryDir(3);
					projVector[i].copy(vector);
				} else {
					projVector[i] = new PdBaryDir(3);
					projectOntoElement(geom, eleIndexList.m_data[i], gVector, projVector[i]);
				}
			}
			return projVector;
		}

		/**
		 * Converts an ambient vector into a barycentric direction of element eleIndex, written to
		 * pointbary with that element index. In 3D its normal component is removed first, and the
		 * in-plane part is decomposed on e1 = p1 - p0 and e2 = p2 - p0 by Gram-Schmidt. Returns
		 * false after a warning for null arguments or a degenerate triangle.
		 */
		public static boolean projectOntoElement(PgElementSet geom, int eleIndex, PdVector vector,
				PdBaryDir pointbary) {
			if (geom == null) {
				PsDebug.warning("Missing geometry.");
				return false;
			}
			if (vector == null) {
				PsDebug.warning("Missing vector.");
				return false;
			}
			if (pointbary == null) {
				PsDebug.warning("Missing output variable.");
				return false;
			}
			PiVector[] e = geom.getElements();
			PdVector[] pw = ((PgPointSet) geom).getVertices();
			int dim = ((PgGeometry) geom).getDimOfVertices();
			// Allocated once with this call's dimension; the setSize calls below adapt the sizes
			// to the current vertices.
			if (m_projVert == null) {
				m_projVert = new PdVector[3];
				for(int i = 0; i < 3; i++)
					m_projVert[i] = new PdVector(dim);
			}
			for(int i = 0; i < 3; i++) {
				m_projVert[i].setSize(pw[e[eleIndex].m_data[i]].getSize());
				m_projVert[i].copy(pw[e[eleIndex].m_data[i]]);
			}
			m_projVert[1].sub(m_projVert[0]);
			m_projVert[2].sub(m_projVert[0]);
			m_projN.setSize(dim);
			for(int k = 0; k < dim; k++)
				m_projN.m_data[k] = 0;
			// In 3D the unit normal is the normalised cross product of the edges, and subtracting
			// the vector's normal component leaves its in-plane part. With fewer dimensions the
			// vector is used as it is.
			if (dim == 3) {
				m_projN.cross(m_projVert[1], m_projVert[2]);
				double l = m_projN.length();
				if (l < m_eps) {
					PsDebug.warning(errormsg);
					return false;
				}
				m_projN.multScalar(1 / l);
				double f = PdVector.dot(m_projN, vector);
				m_projN.multScalar(-f);
				m_projN.add(vector);
			} else if (dim < 3)
				m_projN.copy(vector);
			double d20 = m_projVert[1].sqrLength();
			if (d20 < m_eps) {
				PsDebug.warning(errormsg);
				return false;
			}
			// w is the e1 component of e2 and alpha the e1 component of the projected vector.
			// Subtracting w*e1 from e2 leaves its part perpendicular to e1, and beta is the
			// component along that part.
			double w = PdVector.dot(m_projVert[2], m_projVert[1]) / d20;
			double alpha = PdVector.dot(m_projN, m_projVert[1]) / d20;
			m_projVert[1].multScalar(-w);
			m_projVert[2].add(m_projVert[1]);
			double norm2Proj = m_projVert[2].sqrLength();
			if (norm2Proj < m_eps) {
				PsDebug.warning(errormsg);
				return false;
			}
			double beta = PdVector.dot(m_projN, m_projVert[2]) / norm2Proj;
			pointbary.setSize(3);
			pointbary.setElementInd(eleIndex);
			// The projected vector is alpha*e1 + beta*(e2 - w*e1) = (alpha - beta*w)*e1 + beta*e2.
			// Its p1 and p2 coefficients follow, and p0 gets minus their sum so the components sum
			// to zero.
			pointbary.m_data[0] = -alpha - beta + beta * w;
			pointbary.m_data[1] = alpha - beta * w;
			pointbary.m_data[2] = beta;
			return true;
		}

		/**
		 * Same computation using the element normal supplied by the geometry.
		 */
		public static PdBary projectOntoElement(PgElementSet geom, int eleIndex,
				PdVector vector, PdBary pointBary) {
			return projectOntoElement(geom, eleIndex, vector, geom
					.getElementNormal(eleIndex), pointBary);
		}

		/**
		 * Barycentric coordinates of point vector in triangle eleIndex. Each raw value is (vector
		 * - p[i+1]) dotted with normal x (p[i+2] - p[i+1]), twice the signed area of the
		 * sub-triangle opposite corner i measured along the normal; dividing by their sum
		 * normalises them. Returns null for a non-triangle, or when the sum is within m_eps of 0,
		 * as for a degenerate triangle. Indices are taken mod 3, so vertices are expected to be
		 * 3D.
		 */
		public static PdBary projectOntoElement(PgElementSet geom, int eleIndex,
				PdVector vector, PdVector normal, PdBary pointBary) {
			PiVector e = geom.getElement(eleIndex);
			if (e.getSize() != 3) {
				PsDebug.warning("Dimension of element must be 3.");
				return null;
			}
			if (pointBary == null)
				pointBary = new PdBary(3);
			else
				pointBary.setSize(3);
			int dim = ((PgGeometry) geom).getDimOfVertices();
			for(int i = 0; i < 3; i++) {
				PdVector comparePoint1 = ((PgPointSet) geom).getVertex(e.m_data[(i + 1) % 3]);
				PdVector comparePoint2 = ((PgPointSet) geom).getVertex(e.m_data[(i + 2) % 3]);
				pointBary.m_data[i] = 0.0;
				for(int j = 0; j < dim; ++j) {
					// The bracket is component j of normal x (comparePoint2 - comparePoint1).
					pointBary.m_data[i] += (vector.m_data[j] - comparePoint1.m_data[j])
							* (normal.m_data[(j + 1) % 3] * (comparePoint2.m_data[(j + 2) % 3] - comparePoint1.m_data[(j + 2) % 3])
									- normal.m_data[(j + 2) % 3] * (comparePoint2.m_data[(j + 1) % 3] - comparePoint1.m_data[(j + 1) % 3]));
				}
			}
			double sum = pointBary.m_data[0] + pointBary.m_data[1] + pointBary.m_data[2];
			if (!(sum <= m_eps && sum >= -m_eps)) {
				for(int i = 0; i < 3; i++)
					pointBary.m_data[i] /= sum;
				pointBary.setElementInd(eleIndex);
				return pointBary;
			}
			return null;
		}

		/**
		 * Puts bary on the edge opposite corner edgeIndex. That corner becomes 0, and the
		 * parameter var, divided by the squared edge length, splits the rest as 1 - var and var.
		 * var is not clamped, so the point may lie beyond the edge's ends. A degenerate edge
		 * leaves bary unchanged.
		 */
		public static void projectOntoElementEdge(PgElementSet geom, PdBary bary,
				int edgeIndex) {
			int iEdge = edgeIndex;
			int iEdge1 = (edgeIndex + 1) % 3;
			int iEdge2 = (edgeIndex + 2) % 3;
			PiVector e = geom.getElement(bary.getElementInd());
			PdVector p = ((PgPointSet) geom).getVertex(e.m_data[iEdge]);
			PdVector v1 = ((PgPointSet) geom).getVertex(e.m_data[iEdge1]);
			PdVector v2 = ((PgPointSet) geom).getVertex(e.m_data[iEdge2]);
			double dot = bary.m_data[iEdge] * PdVector.dot(v1, v2, p)
					+ bary.m_data[iEdge2] * PdVector.dot(v1, v2, v2);
			double norm2 = PdVector.sqrDist(v1, v2);
			if (norm2 <= m_eps) {
				PsDebug.warning("Degenerated triangle");
				return;
			}
			double var = dot / norm2;
			bary.m_data[iEdge] = 0.0;
			bary.m_data[iEdge1] = 1 - var;
			bary.m_data[iEdge2] = var;
		}

		/**
		 * Moves a point lying outside its triangle onto it; at least one coordinate must be
		 * negative, or the first loop runs below index 0. ind2 is the highest negative corner and
		 * ind1 the next lower one, or -1. After projecting onto the edge opposite ind2 and
		 * clamping, a second pass uses the edge opposite ind1 if the point landed on the third
		 * corner. For example, (-0.2, 1.5, -0.3) gives ind2 = 2 and ind1 = 0.
		 */
		public static void projectToInside(PgElementSet geom, PdBary bary) {
			int ind1, ind2;
			for(ind2 = 2; bary.m_data[ind2] >= 0; ind2--)
				;
			for(ind1 = ind2 - 1; ind1 != -1 && bary.m_data[ind1] >= 0; ind1--)
				;
			projectOntoElementEdge(geom, bary, ind2);
			bary.projectToInside();
			int iv = liesOnVertex(bary);
			if (ind1 != -1 && iv != -1 && iv != ind2 && iv != ind1) {
				projectOntoElementEdge(geom, bary, ind1);
				bary.projectToInside();
			}
		}

		/**
		 * Drops corner indOppVert and rescales the other two to sum 1, snapping a negative result
		 * to the opposite end. For example, (0.4, 0.3, 0.3) with indOppVert 0 gives (0, 0.5, 0.5).
		 * The other two coordinates must not sum to 0.
		 */
		public static void projectOntoElementEdge(int indOppVert, PdBary bary) {
			bary.m_data[indOppVert] = 0;
			int next = (indOppVert + 1) % 3;
			int prev = (indOppVert + 2) % 3;
			double fact = 1.0 / (bary.m_data[next] + bary.m_data[prev]);
			bary.m_data[next] *= fact;
			bary.m_data[prev] *= fact;
			if (bary.m_data[next] < 0) {
				bary.m_data[next] = 0;
				bary.m_data[prev] = 1;
			} else if (bary.m_data[prev] < 0) {
				bary.m_data[prev] = 0;
				bary.m_data[next] = 1;
			}
			bary.projectToInside();
		}

		/**
		 * Closest point of the element set to vector, returned in pointBary or a new one. Returns
		 * null only when no element gives a finite distance, as with an empty set.
		 */
		public static PdBary projectOntoElementSet(PgElementSet geom, PdVector vector,
				PdBary pointBary) {
			if (pointBary == null)
				pointBary = new PdBary(3);
			else
				pointBary.setSize(3);
			int num = geom.getNumElements();
			double bestDist = Double.POSITIVE_INFINITY;
			PdBary baryPos = new PdBary(3);
			PdVector infPoint = new PdVector(3);
			for(int i = 0; i < num; i++) {
				// The distance to an element's plane is a lower bound on the distance to its
				// triangle, so elements that cannot beat the best so far are skipped.
				double newDist = Math.abs(PuVectorGeom.distOfPointToPlane(vector, ((PgPointSet) geom).getVertex(geom
						.getElement(i).m_data[0]), geom.getElementNormal(i)));
				if (newDist >= bestDist)
					continue;
				projectOntoElement(geom, i, vector, baryPos);
				// Outside the triangle the plane distance is too small, so the clamped point is
				// rebuilt in space and its true distance used.
				if (!baryPos.isInside()) {
					baryPos.projectToInside();
					baryPos.getVertex(infPoint, ((PgPointSet) geom).getVertex(geom.getElement(i).m_data[0])
							, ((PgPointSet) geom).getVertex(geom.getElement(i).m_data[1]), ((PgPointSet) geom).getVertex(geom.getElement(i).m_data[2]));
					newDist = infPoint.dist(vector);
				}
				if (newDist < bestDist) {
					bestDist = newDist;
					pointBary.copy(baryPos);
				}
			}
			if (bestDist == Double.POSITIVE_INFINITY)
				return null;
			else
				return pointBary;
		}

		/**
		 * Closest point on a polygon's edges. Edge i runs from vertex i to vertex (i + 1) mod the
		 * vertex count held in dim, its segment coordinates are clamped, and the nearest edge
		 * wins. pointBary receives those coordinates with the edge index as element index. Returns
		 * the squared distance, or Double.MAX_VALUE when there are no edges.
		 */
		public static double projectOntoPolygon(PdVector vector, PgPolygon polygon,
				PdBary pointBary) {
			int nEdges = polygon.getNumEdges();
			int dim = ((PgPointSet) polygon).getNumVertices();
			double minSquDist = Double.MAX_VALUE;
			PdBary currBary = new PdBary(2);
			PdVector point = new PdVector(3);
			for(int i = 0; i < nEdges; i++) {
				int iEdge = (i + 1) % dim;
				PdVector v1 = ((PgPointSet) polygon).getVertex(i);
				PdVector v2 = ((PgPointSet) polygon).getVertex(iEdge);
				PdBary.getBary(currBary, vector, v1, v2);
				currBary.projectToInside();
				currBary.getVertex(point, v1, v2);
				double currDist = point.sqrDist(vector);
				if (currDist < minSquDist) {
					minSquDist = currDist;
					pointBary.copy(currBary);
					pointBary.setElementInd(i);
				}
			}
			return minSquDist;
		}

		/**
		 * Signed angle from v1 to v2 in element indEle, wrapped into [-PI, PI]. Each direction's
		 * acos angle to the unit edge (0, -1, 1), from corner 1 to corner 2, is negated when its
		 * corner-0 component is negative, that is when it points away from corner 0. Returns
		 * negative infinity after a warning for a degenerate edge or direction.
		 */
		public static double getOrientedAngle(PgElementSet geom, int indEle, PdBaryDir v1, PdBaryDir v2, boolean updateAll) {
			double norm1, ang, bias = Double.NEGATIVE_INFINITY;
			m_angleEdge.m_data[0] = 0;
			m_angleEdge.m_data[1] = -1;
			m_angleEdge.m_data[2] = 1;
			norm1 = norm(geom, indEle, m_angleEdge, updateAll);
			if (norm1 < m_eps) {
				PsDebug.warning("Edges degenerated.");
				return bias;
			}
			m_angleEdge.multScalar(1 / norm1);
			m_angleVectors[0] = v1;
			m_angleVectors[1] = v2;
			for(int i = 0; i < 2; i++) {
				// Only the first norm honours updateAll; afterwards the cache already holds
				// indEle.
				m_angleOriented[i] = scalar(geom, indEle, m_angleVectors[i], m_angleEdge, false);
				double normVec = norm(geom, indEle, m_angleVectors[i], false);
				if (normVec < m_eps) {
					PsDebug.warning("Vector degenerated no." + i + ".");
					if (m_angleVectors[i] != null)
						PsDebug.warning(m_angleVectors[i].toShortString());
					return bias;
				}
				m_angleOriented[i] /= normVec;
				if (m_angleOriented[i] > 1)
					m_angleOriented[i] = 1;
				else if (m_angleOriented[i] < -1)
					m_angleOriented[i] = -1;
				m_angleOriented[i] = Math.acos(m_angleOriented[i]);
				if (m_angleVectors[i].m_data[0] < 0)
					m_angleOriented[i] *= -1;
			}
			// For example, angles 0.5 and -2.9 differ by -3.4, which the loops lift to about 2.88.
			ang = m_angleOriented[1] - m_angleOriented[0];
			while (ang > Math.PI)
				ang -= 2 * Math.PI;
			while (ang < -Math.PI)
				ang += 2 * Math.PI;
			return ang;
		}

		/**
		 * Angle swept around the shared vertex from v1 in elem1 to v2 in elem2. It sums the part
		 * of elem1 from v1 to its edge, the corners of the star elements between, and the part of
		 * elem2 from its edge to v2, each part in [0, 2*PI). In an open star the pair is swapped
		 * when elem2 comes first and the result negated; otherwise it is scaled by 2*PI over the
		 * corner total. Returns 0.0 when an open star lacks either element.
		 */
		public static double getOrientedAngleAtVertex(PgElementSet geom, int elem1, PdBaryDir v1, int vert1, int elem2, PdBaryDir v2, int vert2, boolean updateAll) {
			boolean forward = true;
			PgVertexStar star = new PgVertexStar();
			star.makeVertexStar(geom, geom.getElement(elem1).getEntry(vert1), elem1);
			int size = star.getSize();
			PiVector element = star.getElement();
			int elem1yet = 0;
			// Only an open star has ends, so only there are the positions looked up; a closed star
			// starts the walk at position 0.
			if (!star.isClosed()) {
				int pos1 = -1;
				int pos2 = -1;
				for(int i = 0; i < size; i++)
					if (element.getEntry(i) == elem1)
						pos1 = i;
					else if (element.getEntry(i) == elem2)
						pos2 = i;
				if (pos1 == -1 || pos2 == -1) {
					PsDebug.warning("wrong elem indices");
					return 0.0;
				}
				if (pos2 < pos1) {
					forward = false;
					PdBaryDir tmp = v1;
					v1 = v2;
					v2 = tmp;
					int tmpEl = elem1;
					elem1 = elem2;
					elem2 = tmpEl;
					int tmpVe = vert1;
					vert1 = vert2;
					vert2 = tmpVe;
					elem1yet = pos2;
				} else
					elem1yet = pos1;
			}
			int i = elem1yet;
			PdVector vertexAngles = new PdVector();
			double totAngle = getVertexAngles(star, geom, vertexAngles);
			double angle = 0;
			PdBaryDir e = new PdBaryDir(3);
			e.copy(PdBaryDir.TRIANGLE_EDGE[(vert1 + 1) % 3]);
			e.multScalar(-1.0);
			double thisAngle = getOrientedAngle(geom, elem1, v1, e, updateAll);
			if (thisAngle < 0)
				thisAngle += 2 * Math.PI;
			angle += thisAngle;
			i++;
			// Adds the corners after elem1's position up to elem2; the walk stops at the last
			// position without wrapping.
			while (i < size) {
				if (element.getEntry(i) == elem2)
					break;
				angle += vertexAngles.getEntry(i);
				i++;
			}
			thisAngle = getOrientedAngle(geom, elem2, PdBaryDir.TRIANGLE_EDGE[(vert2 + 2) % 3], v2, false);
			if (thisAngle < 0)
				thisAngle += 2 * Math.PI;
			angle += thisAngle;
			// Maps the real total to a full turn; for example, a raw PI/2 at a vertex whose
			// corners sum to PI becomes PI.
			if (forward)
				angle *= 2 * Math.PI / totAngle;
			else
				angle *= -1;
			return angle;
		}

		/**
		 * Angle from v1 in elem1 to v2 in elem2 across a shared edge. It is the part in elem1 from
		 * v1 to the negated edge direction edge1, plus the part in elem2 from edge direction edge2
		 * to v2, each brought into [0, 2*PI).
		 */
		public static double getOrientedAngleAtEdge(PgElementSet geom, int elem1,
				PdBaryDir v1, int edge1, int elem2, PdBaryDir v2, int edge2, boolean updateAll) {
			double angle = 0;
			PdBaryDir edge = new PdBaryDir(3);
			edge.copy(PdBaryDir.TRIANGLE_EDGE[edge1]);
			edge.multScalar(-1.0);
			double thisAngle = getOrientedAngle(geom, elem1, v1, edge, updateAll);
			if (thisAngle < 0)
				thisAngle += 2 * Math.PI;
			angle += thisAngle;
			thisAngle = getOrientedAngle(geom, elem2, PdBaryDir.TRIANGLE_EDGE[edge2], v2, false);
			if (thisAngle < 0)
				thisAngle += 2 * Math.PI;
			angle += thisAngle;
			return angle;
		}

		/**
		 * Writes into v2 the direction v1 turned by angle inside element elem, with v1's length.
		 * The frame is u = v1/|v1| and w, the unit part of a triangle edge direction perpendicular
		 * to u, and the result is |v1|*(cos(angle)*u + sin(angle)*w). Invalid input or a
		 * degenerate vector only logs a warning and returns.
		 */
		public static void rotateInElement(PgElementSet geom, int elem, PdBaryDir v1, double angle, PdBaryDir v2, boolean updateAll) {
			if (geom == null) {
				PsDebug.warning("Missing geometry.");
				return;
			}
			if (elem < 0 || elem >= geom.getNumElements()) {
				PsDebug.warning("Wrong element index=" + elem);
				return;
			}
			if (v1 == null || v1.getSize() != 3) {
				PsDebug.warning("Wrong direction");
				return;
			}
			if (v2 == null) {
				PsDebug.warning("Missing output parameter");
				return;
			}
			// j is the smallest component below 1. For a direction summing to zero some component
			// is at most 0, so j is set, and that component's TRIANGLE_EDGE entry seeds w.
			int j = -1;
			double smallest = 1.0;
			for(int i = 0; i < 3; i++)
				if (v1.m_data[i] < smallest) {
					j = i;
					smallest = v1.m_data[i];
				}
			double n = norm(geom, elem, v1, updateAll);
			if (n < m_eps) {
				PsDebug.warning("Direction degenerated.");
				return;
			}
			// m_tmpEdge3 holds u; subtracting (u . edge) u from the edge in v2 leaves the
			// perpendicular, normalised below.
			m_tmpEdge3.copyArray(v1);
			v2.setSize(3);
			v2.copyArray(PdBaryDir.TRIANGLE_EDGE[j]);
			m_tmpEdge3.multScalar(1.0 / n);
			m_tmpEdge4.copyArray(m_tmpEdge3);
			double proj = scalar(geom, elem, m_tmpEdge3, v2, false);
			m_tmpEdge4.multScalar(-proj);
			for(int kc = 0; kc < 3; kc++)
				v2.m_data[kc] += m_tmpEdge4.m_data[kc];
			double n2 = norm(geom, elem, v2, false);
			if (n2 < m_eps) {
				PsDebug.warning("Edges degenerated.");
				return;
			}
			v2.multScalar(1.0 / n2);
			m_tmpEdge3.multScalar(Math.cos(angle));
			v2.multScalar(Math.sin(angle));
			for(int kc = 0; kc < 3; kc++)
				v2.m_data[kc] += m_tmpEdge3.m_data[kc];
			v2.multScalar(n);
		}

		/**
		 * Turns vectorDirection about corner vertexId of elementId by angle, read as a share of a
		 * full turn and scaled to the real corner total (2*PI for an open star). The star is
		 * walked from its first element, summing corners until the element holding the target
		 * angle is reached. There outDir gets the turned direction with the input's length,
		 * startBary gets the vertex corner, and that element is returned. Returns 0 on missing
		 * arguments, and -1 for degenerate edges or a target inside an open star's gap.
		 */
		public static int rotateAtVertex(PgElementSet geom, int elementId, int vertexId, PdBaryDir vectorDirection
				, PdBaryDir outDir, PdBary startBary, double angle) {
			if (geom == null) {
				PsDebug.warning("Missing geometry.");
				return 0;
			}
			if (elementId < 0 || elementId >= geom.getNumElements()) {
				PsDebug.warning("Wrong element index=" + elementId);
				return 0;
			}
			if (vectorDirection == null || vectorDirection.getSize() != 3) {
				PsDebug.warning("Wrong direction");
				return 0;
			}
			if (outDir == null) {
				PsDebug.warning("Missing output parameter");
				return 0;
			}
			m_rotVertStar.makeVertexStar(geom, geom.getElement(elementId).m_data[vertexId]
					, elementId);
			double angleSum = getVertexAngles(m_rotVertStar, geom, m_rotVertAngles);
			double knownIntegral = angleSum;
			if (!m_rotVertStar.isClosed())
				knownIntegral = 2 * Math.PI;
			while (angle < 0)
				angle += 2 * Math.PI;
			// For example, PI/2 at a closed vertex whose corners sum to 3*PI/2 becomes 3*PI/8.
			angle = knownIntegral / 2 / Math.PI * angle;
			int currStar = m_rotVertStar.getFirstElemInd();
			int vInd0 = m_rotVertStar.getVertexLocInd().m_data[currStar];
			int index0 = m_rotVertStar.getElement().m_data[currStar];
			// Edge from the centre to corner vInd0+2 of the first element; tmpAngle, the angle
			// from the vector to it, is the first stretch of the walk.
			m_rotVertEdge.m_data[vInd0] = -1.0;
			m_rotVertEdge.m_data[(vInd0 + 1) % 3] = 0.0;
			m_rotVertEdge.m_data[(vInd0 + 2) % 3] = 1.0;
			double nV = norm(geom, index0, vectorDirection, false);
			double cP = scalar(geom, index0, m_rotVertEdge, vectorDirection, false);
			double nA = norm(geom, index0, m_rotVertEdge, false);
			if (Math.abs(nA) < m_eps) {
				PsDebug.warning("Edges degenerated in geometry.");
				return -1;
			}
			if (Math.abs(nV) < m_eps) {
				PsDebug.warning("Dir degenerated.");
				return -1;
			}
			double cosf = cP / nA / nV;
			if (cosf < -1)
				cosf = -1;
			else if (cosf > 1)
				cosf = 1;
			double tmpAngle = Math.acos(cosf);
			double sumAngle = 0.0;
			// Advances while the next boundary lies before the target, with 1e-6 slack for
			// rounding. currStar may grow past the star size and is taken mod the size when
			// indexing.
			while ((tmpAngle + sumAngle) < angle - 0.000001) {
				currStar++;
				// In an open star, wrapping to position 0 crosses the gap; a target inside the gap
				// lies in no element.
				if (!m_rotVertStar.isClosed()
						&& (currStar % m_rotVertAngles.m_data.length == 0) && currStar > 0) {
					sumAngle = sumAngle + tmpAngle;
					double addAngle = 2 * Math.PI - angleSum;
					if (addAngle + sumAngle >= angle + 0.000001)
						return -1;
					else
						tmpAngle = Math.min(addAngle, angle - sumAngle);
				}
				sumAngle = sumAngle + tmpAngle;
				tmpAngle = m_rotVertAngles.m_data[currStar % m_rotVertAngles.m_data.length];
			}
			// Caps the target at the end of the element reached.
			if (tmpAngle + sumAngle < angle)
				angle = tmpAngle + sumAngle;
			int vInd2 = m_rotVertStar.getVertexLocInd().m_data[currStar % m_rotVertStar.getSize()];
			index0 = m_rotVertStar.getElement().m_data[currStar
					% m_rotVertAngles.m_data.length];
			// No step taken: the input is turned inside the first element by the remaining angle.
			if (currStar == m_rotVertStar.getFirstElemInd()) {
				outDir.setSize(3);
				rotateInElement(geom, index0, vectorDirection, angle - sumAngle, outDir, false);
			} else {
				// Otherwise the frame is the unit edge toward corner vInd2+1 and the unit
				// perpendicular built from the edge toward vInd2+2. The direction is placed at
				// angle - sumAngle from that edge.
				m_rotVertEdge.m_data[vInd2] = -1.0;
				m_rotVertEdge.m_data[(vInd2 + 1) % 3] = 1.0;
				m_rotVertEdge.m_data[(vInd2 + 2) % 3] = 0.0;
				nA = norm(geom, index0, m_rotVertEdge, false);
				if (Math.abs(nA) < m_eps) {
					PsDebug.warning("Edges degenerated in geometry.");
					return -1;
				}
				m_rotVertEdge.multScalar(1 / nA);
				m_rotVertHalf.m_data[vInd2] = -1.0;
				m_rotVertHalf.m_data[(vInd2 + 1) % 3] = 0.0;
				m_rotVertHalf.m_data[(vInd2 + 2) % 3] = 1.0;
				m_rotVertNormal.copy(m_rotVertEdge);
				double sctmp = scalar(geom, index0, m_rotVertHalf, m_rotVertEdge, false);
				m_rotVertNormal.multScalar(-1.0 * sctmp);
				for(int k = 0; k < 3; k++)
					m_rotVertNormal.m_data[k] += m_rotVertHalf.m_data[k];
				double nA2 = norm(geom, index0, m_rotVertNormal, false);
				if (Math.abs(nA2) < m_eps) {
					PsDebug.warning("Edges degenerated in geometry.");
					return -1;
				}
				m_rotVertNormal.multScalar(1 / nA2);
				outDir.copy(m_rotVertEdge);
				outDir.multScalar(Math.cos(angle - sumAngle));
				m_rotVertHalf.copy(m_rotVertNormal);
				m_rotVertHalf.multScalar(Math.sin(angle - sumAngle));
				for(int k = 0; k < 3; k++)
					outDir.m_data[k] += m_rotVertHalf.m_data[k];
				outDir.multScalar(nV);
			}
			// The start point is the pivot vertex, written in the returned element's coordinates.
			startBary.m_data[vInd2] = 1.0;
			startBary.m_data[(vInd2 + 1) % 3] = 0.0;
			startBary.m_data[(vInd2 + 2) % 3] = 0.0;
			return index0;
		}

		/**
		 * Turns v1 by angle about a point on edge vertexInd of elem, after bringing angle into [0,
		 * 2*PI]. initAngle is the angle from v1 to the negated edge direction; if the rest
		 * angleSup lies strictly between 0 and PI, the result belongs to the neighbour across that
		 * edge, otherwise it stays in elem. Returns the result's element, or -1 at a boundary or
		 * degenerate edge. For example, angle PI/2 with initAngle 0.4 leaves about 1.17, so the
		 * neighbour is used.
		 */
		public static int rotateAtEdge(PgElementSet geom, int elem, PdBaryDir v1
				, int vertexInd, PdBaryDir v2, PdBary startBary, double angle, boolean isLarge) {
			while (angle < 0)
				angle += 2 * Math.PI;
			while (angle > 2 * Math.PI)
				angle -= 2 * Math.PI;
			double angleSup = angle;
			PdBaryDir e = new PdBaryDir(3);
			e.copy(PdBaryDir.TRIANGLE_EDGE[vertexInd]);
			e.multScalar(-1.0);
			double initAngle = getOrientedAngle(geom, elem, v1, e, isLarge);
			if (initAngle < 0)
				initAngle += 2 * Math.PI;
			angleSup -= initAngle;
			if (angleSup > 0.0 && angleSup < Math.PI) {
				int currFace = geom.getNeighbour(elem).getEntry(vertexInd);
				if (currFace == -1)
					return -1;
				int dir = geom.getOppVertexLocInd(elem, vertexInd);
				// dir is the neighbour's local index of the corner opposite the shared edge. Its
				// edge direction is turned by angleSup and rescaled to v1's length, and startBary
				// is rewritten in the neighbour's coordinates.
				rotateInElement(geom, currFace, PdBaryDir.TRIANGLE_EDGE[dir], angleSup, v2, false);
				double norm2 = norm(geom, currFace, v2, false);
				if (norm2 < m_eps) {
					PsDebug.warning("degenerated edges");
					return -1;
				}
				v2.multScalar(1 / norm2);
				v2.multScalar(norm(geom, elem, v1, false));
				changeBarycentricOnEdge(startBary, vertexInd, dir);
				return currFace;
			}
			rotateInElement(geom, elem, v1, angle, v2, false);
			return elem;
		}

		/**
		 * True when a direction leaving corner startInd points into the triangle: non-positive at
		 * that corner and non-negative at the other two.
		 */
		public static boolean showsIntoElement(PdBaryDir v1, int startInd) {
			if (v1 == null || v1.getSize() != 3) {
				PsDebug.warning("wrong direction");
				return false;
			}
			return (v1.m_data[startInd] <= 0 &&
					v1.m_data[(startInd + 1) % 3] >= 0 &&
					v1.m_data[(startInd + 2) % 3] >= 0);
		}

		/**
		 * Index of the only coordinate outside [-m_eps, m_eps] when all others are near zero, else
		 * -1. For example, (0, 1, 1e-12) gives 1, while all-near-zero gives -1 because the count
		 * is then len, not len - 1.
		 */
		public static int liesOnVertex(PdBary baryPos) {
			if (baryPos == null) {
				PsDebug.warning("missing bary position");
				return -1;
			}
			int len = baryPos.getSize();
			int nbr = 0;
			int ind = -1;
			for(int i = len - 1; i >= 0; i--)
				if (baryPos.m_data[i] > m_eps || baryPos.m_data[i] < -m_eps)
					ind = i;
				else
					nbr++;
			if (nbr == len - 1)
				return ind;
			else
				return -1;
		}

		/**
		 * Index of the single near-zero coordinate, or -1 when none or several are near zero, so a
		 * point on a vertex does not count as on an edge.
		 */
		public static int liesOnEdge(PdBary baryPos) {
			if (baryPos == null) {
				PsDebug.warning("missing bary position");
				return -1;
			}
			int len = baryPos.getSize();
			int nbr = 0;
			int ind = -1;
			for(int i = len - 1; i >= 0; --i)
				if (Math.abs(baryPos.m_data[i]) < m_eps) {
					ind = i;
					nbr++;
				}
			if (nbr == 1)
				return ind;
			else
				return -1;
		}

		/**
		 * Smallest step lambda >= -m_eps at which pos + lambda*dir reaches a zero coordinate,
		 * looking only at decreasing components; positive infinity if none decreases. For example,
		 * pos (0.2, 0.5, 0.3) with dir (-1, 0.5, 0.5) gives 0.2.
		 */
		public static double computeLambda(PdBary pos, PdBaryDir dir) {
			int nbr = pos.getSize();
			double lambdaMin = Double.POSITIVE_INFINITY;
			for(int i = 0; i < nbr; i++) {
				if (!(dir.m_data[i] < 0))
					continue;
				double lambda = -pos.m_data[i] / dir.m_data[i];
				if (lambda >= -m_eps && lambda < lambdaMin)
					lambdaMin = lambda;
			}
			return lambdaMin;
		}

		/**
		 * First near-zero coordinate, without checking the others; callers test liesOnVertex
		 * beforehand, so this serves the edge case.
		 */
		public static int getEdgeIndex(PdBary bary) {
			int bEdge = -1;
			int nbr = bary.getSize();
			for(int i = 0; i < nbr; i++)
				if (bary.m_data[i] < m_eps && bary.m_data[i] > -m_eps) {
					bEdge = i;
					break;
				}
			return bEdge;
		}

		/**
		 * Unit normals of a polygon on the element set, one per vertex, as directions in the
		 * elements recorded in newElements. Tangents are differences of consecutive distinct
		 * vertices in a shared element. The first vertex turns its forward tangent by PI/2,
		 * interior ones by half the angle to the backward tangent, and the last turns its backward
		 * tangent by -PI/2. Coinciding vertices copy the normal. Returns null when neighbours
		 * share no element or all vertices coincide.
		 */
		public static PdBaryDir[] computeNormals(PgPolygonOnElementSet geom
				, PdBaryDir[] normals, PiVector newElements) {
			int numVertices = ((PgPointSet) geom).getNumVertices();
			// A normals array of the wrong length is replaced, so callers must use the returned
			// array.
			if (normals == null || normals.length != numVertices) {
				normals = new PdBaryDir[numVertices];
				for(int i = 0; i < numVertices; i++)
					normals[i] = new PdBaryDir(3);
			}
			if (newElements == null)
				newElements = new PiVector(numVertices);
			else if (newElements.getSize() != numVertices)
				newElements.setSize(numVertices);
			// Fewer than two vertices have no tangent: a single vertex gets a zero normal, and an
			// empty array is returned as it is.
			if (numVertices < 2) {
				if (numVertices == 1)
					normals[0].setZero();
				return normals;
			}
			PgElementSet baryCurve = geom.getGeometry();
			PdBary pos = new PdBary(3);
			PdBary prevPos = new PdBary(3);
			PdBary prevPrevPos = new PdBary(3);
			PdBary prevPrevPrevPos = new PdBary(3);
			PdBaryDir vect = new PdBaryDir(3);
			PdBaryDir prevVect = new PdBaryDir(3);
			int last = numVertices - 1;
			int currElem;
			int count0 = 0;
			double norm;
			// Searches for the first vertex not coinciding with vertex 0, taking the difference of
			// vertex count0 and vertex 0 in their common element; the first norm forces a cache
			// refresh.
			do {
				count0++;
				currElem = equalizeElementIndex(geom, 0, count0, pos, prevPos);
				vect.sub(prevPos, pos);
				if (currElem == -1) {
					PsDebug.warning("vertices must have common elements - "
							+ "wrong PgPolygonOnElementSet");
					return null;
				}
				norm = norm(baryCurve, currElem, vect, count0 == 1);
			} while ((count0 < (numVertices - 1)) && (norm < m_eps));
			if (norm < m_eps) {
				PsDebug.warning("polygon is degenerated to point");
				return null;
			}
			// The first normal is a quarter turn of the forward tangent, through the vertex star
			// or across the edge when vertex 0 lies there. If that fails, the turn is done inside
			// the current element.
			int bEdge;
			if ((bEdge = liesOnVertex(pos)) != -1) {
				int tmpEl = rotateAtVertex(baryCurve, currElem, bEdge, vect, normals[0], pos, Math.PI / 2);
				if (tmpEl < 0) {
					rotateInElement(baryCurve, currElem, vect, Math.PI / 2, normals[0], true);
					tmpEl = currElem;
				}
				newElements.setEntry(0, tmpEl);
			} else if ((bEdge = getEdgeIndex(pos)) != -1) {
				int tmpEl = rotateAtEdge(baryCurve, currElem, vect, bEdge, normals[0]
						, pos, Math.PI / 2, true);
				if (tmpEl < 0) {
					rotateInElement(baryCurve, currElem, vect, Math.PI / 2, normals[0], false);
					tmpEl = currElem;
				}
				newElements.setEntry(0, tmpEl);
			} else {
				rotateInElement(baryCurve, currElem, vect, Math.PI / 2, normals[0], true);
				newElements.setEntry(0, currElem);
			}
			// Vertices 1..count0-1 coincide with vertex 0 and share its normal.
			for(int i = 1; i < count0; i++) {
				newElements.setEntry(i, newElements.getEntry(0));
				normals[i].copy(normals[0]);
			}
			// Each pass handles vertex count0; following vertices coinciding with it get the same normal.
			int count1;
			for(; count0 < numVertices - 1; count0 = count1) {
				count1 = count0;
				double norm1;
				// count1 becomes the next vertex distinct from count0; if none remains, count0 is
				// the last distinct vertex and the loop ends with last set to it.
				do {
					count1++;
					currElem = equalizeElementIndex(geom, count0, count1, pos, prevPos);
					vect.sub(prevPos, pos);
					if (currElem == -1) {
						PsDebug.warning("vertices must have common elements - "
								+ "wrong PgPolygonOnElementSet");
						return null;
					}
					norm1 = norm(baryCurve, currElem, vect, count1 == 1);
				} while ((count1 < (numVertices - 1)) && (norm1 < m_eps));
				if (norm1 < m_eps) {
					last = count0;
					break;
				}
				// Backward tangent from vertex count0-1, which ends the previous group and so
				// differs from count0.
				int prevElem = equalizeElementIndex(geom, count0, count0 - 1, prevPrevPos, prevPrevPrevPos);
				prevVect.sub(prevPrevPrevPos, prevPrevPos);
				if (prevElem == -1) {
					PsDebug.warning("vertices must have common elements - "
							+ "wrong PgPolygonOnElementSet");
					return null;
				}
				double angle;
				// The normal bisects forward and backward tangent; on a straight stretch that
				// angle is PI, giving PI/2 as at the ends.
				if ((bEdge = liesOnVertex(pos)) != -1) {
					angle = getOrientedAngleAtVertex(baryCurve, currElem, vect, bEdge
							, prevElem, prevVect, liesOnVertex(prevPrevPos), false);
					int tmpEl = rotateAtVertex(baryCurve, currElem, bEdge, vect, normals[count0], pos, angle / 2);
					if (tmpEl < 0) {
						rotateInElement(baryCurve, currElem, vect, angle / 2, normals[count0], false);
						tmpEl = currElem;
					}
					newElements.setEntry(count0, tmpEl);
				}
				else if ((bEdge = getEdgeIndex(pos)) != -1) {
					angle = getOrientedAngleAtEdge(baryCurve, currElem, vect
							, bEdge, prevElem, prevVect, getEdgeIndex(prevPrevPos), false);
					int tmpEl = rotateAtEdge(baryCurve, currElem, vect, bEdge, normals[count0], pos, angle / 2, false);
					if (tmpEl < 0) {
						rotateInElement(baryCurve, currElem, vect, angle / 2, normals[count0], false);
						tmpEl = currElem;
					}
					newElements.setEntry(count0, tmpEl);
				} else {
					angle = getOrientedAngle(baryCurve, currElem, vect
							, prevVect, false);
					if (angle < 0)
						angle += 2 * Math.PI;
					rotateInElement(baryCurve, currElem, vect, angle / 2, normals[count0], false);
					newElements.setEntry(count0, currElem);
				}
				for(int i = count0 + 1; i < count1; i++) {
					newElements.setEntry(i, newElements.getEntry(count0));
					normals[i].copy(normals[count0]);
				}
			}
			// Backward tangent at the last distinct vertex, turned by -PI/2. In a plane, turning
			// -t by -PI/2 equals turning t by PI/2, so this matches the first vertex's side.
			currElem = equalizeElementIndex(geom, last, last - 1, pos, prevPos);
			vect.sub(prevPos, pos);
			if (currElem == -1) {
				PsDebug.warning("vertices must have common elements - "
						+ "wrong PgPolygonOnElementSet");
				return null;
			}
			if ((bEdge = liesOnVertex(pos)) != -1) {
				int tmpEl = rotateAtVertex(baryCurve, currElem, bEdge, vect, normals[last], pos, -Math.PI / 2);
				if (tmpEl < 0) {
					rotateInElement(baryCurve, currElem, vect, -Math.PI / 2, normals[last], false);
					tmpEl = currElem;
				}
				newElements.setEntry(last, tmpEl);
			}
			else if ((bEdge = getEdgeIndex(pos)) != -1) {
				int tmpEl = rotateAtEdge(baryCurve, currElem, vect, bEdge, normals[last], pos, -Math.PI / 2, false);
				if (tmpEl < 0) {
					rotateInElement(baryCurve, currElem, vect, -Math.PI / 2, normals[last], false);
					tmpEl = currElem;
				}
				newElements.setEntry(last, tmpEl);
			} else {
				rotateInElement(baryCurve, currElem, vect, -Math.PI / 2, normals[last], false);
				newElements.setEntry(last, currElem);
			}
			for(int j = last + 1; j < numVertices; j++) {
				newElements.setEntry(j, newElements.getEntry(last));
				normals[j].copy(normals[last]);
			}
			// Rotations keep the tangent's length, so each normal is divided by its own length in
			// its element; a zero normal is only reported.
			for(int j = 0; j < numVertices; j++) {
				norm = norm(baryCurve, newElements.getEntry(j), normals[j], false);
				if (norm < m_eps)
					PsDebug.warning("degenerated normal at position " + j);
				else
					normals[j].multScalar(1 / norm);
			}
			return normals;
		}

		/**
		 * Moves each polygon vertex along the straightest geodesic from its normal's element, with
		 * speed normals[i] times velocity[i], writing the result into the polygon's vertex
		 * entries. A vertex whose normal element is negative is skipped. If a position cannot be
		 * rewritten in the normal's element the method stops, and vertices already moved keep
		 * their new positions.
		 */
		public static void translatePolygonOnElementSet(PgPolygonOnElementSet polygon,
				PdBaryDir[] normals, PiVector correspondingNormalElements, PdVector velocity) {
			PgElementSet geom = polygon.getGeometry();
			PnStraightestGeodesic sg = new PnStraightestGeodesic(geom, false);
			int size = ((PgPointSet) polygon).getNumVertices();
			PdBary vertexBary[] = polygon.getVertexBary();
			PdBary pt = new PdBary(3);
			PdBaryDir speed = new PdBaryDir(3);
			for(int i = 0; i < size; i++) {
				int normalElem = correspondingNormalElements.getEntry(i);
				PdBary vertexBaryElem = vertexBary[i];
				// The normal lives in its own element, so the vertex is first rewritten there into
				// the scratch pt.
				if (normalElem != vertexBary[i].m_elementInd) {
					vertexBaryElem = pt;
					if (normalElem >= 0) {
						if (!transformBary(geom, vertexBary[i].m_elementInd,
								vertexBary[i], normalElem, vertexBaryElem)) {
							PsDebug.warning("incompatible vector field and polygon");
							return;
						}
					} else
						continue;
				}
				speed.multScalar(normals[i], velocity.getEntry(i));
				sg.eval(vertexBaryElem, speed, vertexBary[i]);
			}
		}

		/**
		 * Rewrites pwp1, a point of element eleindex1, into pwp2 in the coordinates of element
		 * eleindex2. A point on a vertex maps to that vertex's corner, and a point on an edge only
		 * to the neighbour across that edge. Interior points, negative indices and unrelated
		 * elements give false.
		 */
		public static boolean transformBary(PgElementSet geom, int eleindex1, PdBary pwp1,
				int eleindex2, PdBary pwp2) {
			if (eleindex2 < 0)
				return false;
			int bEdge = -1;
			if ((bEdge = liesOnVertex(pwp1)) != -1) {
				int globInd = geom.getElement(eleindex1).getEntry(bEdge);
				PiVector el = geom.getElement(eleindex2);
				if (el == null)
					return false;
				int dim = el.getSize();
				int ind = -1;
				for(int i = dim - 1; i >= 0; --i)
					if (el.getEntry(i) == globInd) {
						ind = i;
						break;
					}
				if (ind == -1)
					return false;
				// Copies the unit corner of eleindex2 holding the same global vertex.
				pwp2.copy(PdBary.TRIANGLE_VERTEX[ind]);
				return true;
			} else if ((bEdge = getEdgeIndex(pwp1)) != -1) {
				if (eleindex2 != geom.getNeighbour(eleindex1).getEntry(bEdge)) {
					return false;
				}
				pwp2.copy(pwp1);
				changeBarycentricOnEdge(pwp2, bEdge, geom.getOppVertexLocInd(eleindex1, bEdge));
				return true;
			}
			return false;
		}

		/**
		 * Finds an element containing polygon vertices count0 and count1, writes their coordinates
		 * in it into vect1 and vect2, and returns it, or -1. Each vertex offers candidates: the
		 * vertex star when on a mesh vertex, its element and the neighbour when on an edge, else
		 * its own element.
		 */
		public static int equalizeElementIndex(PgPolygonOnElementSet polygon
				, int count0, int count1, PdBary vect1, PdBary vect2) {
			PgElementSet geom = polygon.getGeometry();
			PiVector e[] = geom.getElements();
			PiVector neigh[] = geom.getNeighbours();
			int indexPoly[] = new int[2];
			indexPoly[0] = count0;
			indexPoly[1] = count1;
			PdBary[] vectors = new PdBary[2];
			vectors[0] = vect1;
			vectors[1] = vect2;
			PiVector[] movingIndex = new PiVector[2];
			PgVertexStar[] movingStars = new PgVertexStar[2];
			movingStars[0] = movingStars[1] = null;
			int[] movingRelType = new int[2];
			movingRelType[0] = movingRelType[1] = -1;
			for(int i = 0; i < 2; i++) {
				movingIndex[i] = new PiVector();
				int currIndex = polygon.getVertexElemInd(indexPoly[i]);
				PdBary currBary = polygon.getVertexBary(indexPoly[i]);
				int relPID;
				if ((relPID = liesOnVertex(currBary)) >= 0) {
					movingStars[i] = new PgVertexStar();
					movingStars[i].makeVertexStar(geom, e[currIndex].m_data[relPID], currIndex);
					movingIndex[i].setSize(movingStars[i].getSize());
					movingIndex[i].copyArray(movingStars[i].getElement());
				} else if ((movingRelType[i] = getEdgeIndex(currBary)) != -1) {
					movingIndex[i].setSize(2);
					movingIndex[i].m_data[0] = currIndex;
					// The neighbour is -1 at a boundary; the matching below ignores -1.
					movingIndex[i].m_data[1] = neigh[currIndex].m_data[movingRelType[i]];
				} else {
					movingIndex[i].setSize(1);
					movingIndex[i].m_data[0] = currIndex;
				}
			}
			int vertPos[] = { -1, -1 };
			int commonEle = -1;
			int num1 = movingIndex[0].getSize();
			int num2 = movingIndex[1].getSize();
			// The break only leaves the inner loop, so with several shared elements the one found
			// for the largest i is kept.
			for(int i = 0; i < num1; i++) {
				for(int j = 0; j < num2; j++) {
					if (movingIndex[0].m_data[i] == movingIndex[1].m_data[j]
							&& movingIndex[0].m_data[i] != -1) {
						vertPos[0] = i;
						vertPos[1] = j;
						commonEle = movingIndex[0].m_data[i];
						break;
					}
				}
			}
			if (commonEle < 0)
				return -1;
			// Position 0 keeps the stored coordinates, a star position maps to the shared vertex's
			// unit corner there, and the edge neighbour is reached by relabelling across the edge.
			for(int i = 0; i < 2; i++) {
				if (vertPos[i] == 0)
					vectors[i].copy(polygon.getVertexBary(indexPoly[i]));
				else if (movingStars[i] != null) {
					vectors[i].copy(PdBary.TRIANGLE_VERTEX[movingStars[i]
							.getVertexLocInd().getEntry(vertPos[i])]);
				} else {
					vectors[i].copy(polygon.getVertexBary(indexPoly[i]));
					changeBarycentricOnEdge(vectors[i], movingRelType[i]
							, geom.getOppVertexLocInd(polygon.getVertexElemInd(indexPoly[i])
									, movingRelType[i]));
				}
			}
			return commonEle;
		}

		/**
		 * Relabels a point on edge edge into the neighbour whose opposite corner has local index
		 * localVertexIndex, assuming the neighbour runs the edge in reverse order. Both values are
		 * read first because the index sets overlap. For example, edge 0 with (0, 0.3, 0.7) and
		 * localVertexIndex 2 gives (0.7, 0.3, 0).
		 */
		public static void changeBarycentricOnEdge(PdBary point, int edge, int localVertexIndex) {
			double nextBary = point.m_data[(edge + 1) % 3];
			double prevBary = point.m_data[(edge + 2) % 3];
			point.m_data[localVertexIndex] = 0.0;
			point.m_data[(localVertexIndex + 1) % 3] = prevBary;
			point.m_data[(localVertexIndex + 2) % 3] = nextBary;
		}

		/**
		 * Moves point across edge edge into the neighbour, putting each edge coordinate at the
		 * corner with the same global vertex, so no ordering is assumed. Returns the neighbour's
		 * opposite local corner, or -1 at a boundary with point unchanged.
		 */
		public static int changeBarycentricOnEdge(PgElementSet geom, PdBary point, int edge) {
			int currIndex = point.getElementInd();
			PiVector e = geom.getElement(currIndex);
			int noe1 = e.m_data[(edge + 1) % 3];
			int noe2 = e.m_data[(edge + 2) % 3];
			int adjTriangle = geom.getNeighbour(currIndex).m_data[edge];
			if (adjTriangle < 0)
				return -1;
			e = geom.getElement(adjTriangle);
			int elementVertexCorner1 = e.getIndexOf(noe1);
			int elementVertexCorner2 = e.getIndexOf(noe2);
			// The local indices sum to 3; for example, corners 2 and 0 leave 1.
			int v = 3 - elementVertexCorner1 - elementVertexCorner2;
			double c1 = point.m_data[(edge + 1) % 3];
			double c2 = point.m_data[(edge + 2) % 3];
			point.m_data[elementVertexCorner1] = c1;
			point.m_data[elementVertexCorner2] = c2;
			point.m_data[v] = 0.0;
			point.m_elementInd = adjTriangle;
			point.validate();
			return v;
		}

		/**
		 * Unfolds a direction across edge edge into the neighbour. Its ambient vector's
		 * orientation-aware angle to the edge vector from corner edge+1 to edge+2 is taken about
		 * the current normal and negated. The edge vector, scaled to the same length, is turned by
		 * that angle about the neighbour's normal and converted back to barycentric form. Returns
		 * false without an element index, at a boundary, or when that conversion fails.
		 */
		public static boolean changeBarycentricOnEdge(PgElementSet geom, PdBaryDir bdir, int edge) {
			PdVector tv = getVector(null, geom, bdir);
			int currIndex = bdir.getElementInd();
			if (currIndex < 0) {
				PsDebug.warning("No element index given");
				return false;
			}
			int adjTriangle = geom.getNeighbour(currIndex).m_data[edge];
			if (adjTriangle < 0)
				return false;
			PiVector e = geom.getElement(currIndex);
			int noe1 = e.m_data[(edge + 1) % 3];
			int noe2 = (edge + 2) % 3;
			PdVector p = ((PgPointSet) geom).getVertex(e.m_data[noe2]);
			PdVector v1 = PdVector.subNew(p, ((PgPointSet) geom).getVertex(noe1));
			v1.normalize();
			double angle = -PdVector.angleWithOrientation(tv, v1, geom.getElementNormal(currIndex));
			v1.multScalar(tv.length());
			PuVectorGeom.rotatePointAroundVector(v1, v1, geom.getElementNormal(adjTriangle), angle);
			return projectOntoElement(geom, adjTriangle, v1, bdir);
		}

		/**
		 * Lists every barycentric description of pos: one unit corner per star element when pos is
		 * within eps of a vertex, the original plus the neighbour's version when a coordinate is
		 * near 0, else one copy. At a boundary edge the second copy stays in the original element.
		 */
		public static PdBary[] getBaryDescriptions(PgElementSet geom, PdBary pos, double eps) {
			PdBary[] descr = null;
			int vind = pos.isOnVertex(eps);
			PgVertexStar vertStar = null;
			if (vind >= 0) {
				vertStar = new PgVertexStar();
				vertStar.makeVertexStar(geom, geom.getElement(pos.getElementInd()).m_data[vind], pos.getElementInd());
				PiVector elv = vertStar.getElement();
				PiVector locv = vertStar.getVertexLocInd();
				int size = locv.getSize();
				descr = new PdBary[size];
				for(int i = 0; i < size; i++)
					descr[i] = newVertexBary(elv.m_data[i], locv.m_data[i]);
			} else {
				int eind = -1;
				for(int i = 0; i < 3; i++) {
					if (Math.abs(pos.m_data[i]) < eps)
						eind = i;
				}
				if (eind < 0) {
					descr = new PdBary[1];
					descr[0] = new PdBary(3);
					descr[0].copy(pos);
				} else {
					descr = new PdBary[2];
					descr[0] = new PdBary(3);
					descr[0].copy(pos);
					descr[1] = new PdBary(3);
					descr[1].copy(pos);
					changeBarycentricOnEdge(geom, descr[1], eind);
				}
			}
			return descr;
		}

		/**
		 * Rewrites pos in place into element eleindex when it already lies there, on a vertex of
		 * eleindex, or on their shared edge; otherwise returns false with pos unchanged.
		 */
		public static boolean makeBaryDescription(PgElementSet geom, PdBary pos, int eleindex, double eps) {
			if (pos.getElementInd() == eleindex)
				return true;
			int vind = pos.isOnVertex(eps);
			if (vind >= 0) {
				int iv = geom.getElement(pos.getElementInd()).m_data[vind];
				vind = geom.getElement(eleindex).getIndexOf(iv);
				if (vind < 0) {
					return false;
				}
				pos.set(eleindex, 0, 0, 0);
				pos.m_data[vind] = 1.0;
				return true;
			} else {
				int eind = pos.isOnEdge(eps);
				if (eind >= 0) {
					vind = geom.getNeighbour(pos.getElementInd()).m_data[eind];
					if (vind != eleindex)
						return false;
					// Setting the near-zero coordinate to exactly 0 keeps the point on the edge
					// through the relabelling.
					pos.m_data[eind] = 0.0;
					changeBarycentricOnEdge(geom, pos, eind);
					return true;
				}
			}
			return false;
		}

		/**
		 * Brings pos1 and pos2 into one element, first trying pos2 into pos1's element, then pos1
		 * into pos2's, then both into any shared element. Returns false with both unchanged when
		 * none exists.
		 */
		public static boolean makeCommonBaryDescription(PgElementSet geom, PdBary pos1, PdBary pos2, double eps) {
			PdBary[] descr1 = getBaryDescriptions(geom, pos1, eps);
			PdBary[] descr2 = getBaryDescriptions(geom, pos2, eps);
			int len1 = descr1.length;
			int len2 = descr2.length;
			int i, j;
			int elind1 = pos1.getElementInd();
			for(j = 0; j < len2; j++)
				if (descr2[j].m_elementInd == elind1) {
					pos2.copy(descr2[j]);
					return true;
				}
			int elind2 = pos2.getElementInd();
			for(i = 0; i < len1; i++)
				if (descr1[i].m_elementInd == elind2) {
					pos1.copy(descr1[i]);
					return true;
				}
			for(i = 0; i < len1; i++)
				for(j = 0; j < len2; j++)
					if (descr1[i].m_elementInd == descr2[j].m_elementInd) {
						pos1.copy(descr1[i]);
						pos2.copy(descr2[j]);
						return true;
					}
			return false;
		}

		/**
		 * Ambient position of pwp from its element's corners; null after a warning for a bad index
		 * or a non-triangle.
		 */
		public static PdVector getVertex(PdVector pv, PgElementSet geom, PdBary pwp) {
			int indele = pwp.getElementInd();
			if (indele < 0 || indele >= geom.getNumElements()) {
				PsDebug.warning("Element index out of bounds.");
				return null;
			}
			PiVector e = geom.getElement(indele);
			if (e.getSize() != 3) {
				PsDebug.warning("Element is not a triangle.");
				return null;
			}
			return pwp.getVertex(pv, ((PgPointSet) geom).getVertex(e.m_data[0]), ((PgPointSet) geom).getVertex(e.m_data[1])
					, ((PgPointSet) geom).getVertex(e.m_data[2]));
		}

		/**
		 * Ambient position on polygon edge elementInd, between vertex edge and the next vertex,
		 * wrapping to 0 after the last.
		 */
		public static PdVector getVertex(PdVector pv, PgPolygon polygon, PdBary pos) {
			int edge = pos.getElementInd();
			if (edge < 0 || edge >= polygon.getNumEdges()) {
				PsDebug.warning("Edge index out of bounds.");
				return null;
			}
			int numVertices = ((PgPointSet) polygon).getNumVertices();
			if (numVertices < 2) {
				PsDebug.warning("Polygon has less than two vertices.");
				return null;
			}
			return pos.getVertex(pv, ((PgPointSet) polygon).getVertex(edge), ((PgPointSet) polygon).getVertex((edge + 1)
					% numVertices));
		}

		/**
		 * Ambient vector of a barycentric direction in its element; null after a warning for a bad
		 * index or a non-triangle.
		 */
		public static PdVector getVector(PdVector v, PgElementSet geom, PdBaryDir bdir) {
			int indele = bdir.getElementInd();
			if (indele < 0 || indele >= geom.getNumElements()) {
				PsDebug.warning("Element index out of bounds.");
				return null;
			}
			PiVector e = geom.getElement(indele);
			if (e.getSize() != 3) {
				PsDebug.warning("Element is not a triangle.");
				return null;
			}
			return PdBaryDir.getVector(v, bdir, ((PgPointSet) geom).getVertex(e.m_data[0]), ((PgPointSet) geom).getVertex(e.m_data[1])
					, ((PgPointSet) geom).getVertex(e.m_data[2]));
		}

		/**
		 * Unit corner vertexInd of elemIndex; entry 0 is cleared before vertexInd is set, so
		 * vertexInd 0 still ends at 1.
		 */
		public static PdBary newVertexBary(int elemIndex, int vertexInd) {
			PdBary newBary = new PdBary(3);
			newBary.setElementInd(elemIndex);
			newBary.m_data[0] = 0.0;
			newBary.m_data[vertexInd] = 1.0;
			return newBary;
		}


		/**
		 * p1 - p2 after both are rewritten in place into a common element; null when they share
		 * none, and a new vector when v_k is null.
		 */
		public static PdBaryDir subBary(PgElementSet geom, PdBary p1, PdBary p2, PdBaryDir v_k) {
			if (!makeCommonBaryDescription(geom, p1, p2, m_eps))
				return null;
			if (v_k == null)
				v_k = new PdBaryDir(p1.getSize());
			v_k.sub(p1, p2);
			return v_k;
		}

		/**
		 * Unit point at global vertex ind in element elemInd, or null when the element lacks that
		 * vertex.
		 */
		public static PdBary vertexToBary(PgElementSet geom, int ind, int elemInd) {
			PiVector e = geom.getElement(elemInd);
			int i = e.getIndexOf(ind);
			if (i < 0) {
				PsDebug.warning("Given element is not adjacent to vertex");
				return null;
			}
			PdBary value = new PdBary(3);
			value.set(elemInd, 0, 0, 0);
			value.m_data[i] = 1.0;
			return value;
		}

	}
