package jvx.numeric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jv.geom.PgElementSet;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

/** N2: stiffness and mass matrices of a triangulated square. */
public class PnStiffMatrixTest {

	/** Unit square with n x n vertices, each cell cut into two triangles. */
	static PgElementSet square(int n) {
		PgElementSet geom = new PgElementSet(3);
		geom.setName("square");
		geom.setNumVertices(n * n);
		for (int j = 0; j < n; j++)
			for (int i = 0; i < n; i++)
				geom.setVertex(i + n * j, i / (n - 1.), j / (n - 1.), 0.);
		geom.setDimOfElements(3);
		geom.setNumElements(2 * (n - 1) * (n - 1));
		int e = 0;
		for (int j = 0; j < n - 1; j++)
			for (int i = 0; i < n - 1; i++) {
				int a = i + n * j, b = a + 1, c = b + n, d = a + n;
				geom.setElement(e++, new PiVector(a, b, c));
				geom.setElement(e++, new PiVector(a, c, d));
			}
		geom.makeNeighbour();
		return geom;
	}

	@Test
	public void stiffnessIsSymmetricWithZeroRowSumsAndMassSumsToArea() {
		PgElementSet geom = square(3);
		PnStiffDiriConforming stiff = new PnStiffDiriConforming(geom);
		PnMassMatrix mass = new PnMassMatrix(geom);
		PnMassMatrix lumped = new PnMassMatrix(geom, true);
		double massSum = 0, lumpedSum = 0;
		for (int i = 0; i < 9; i++) {
			double rowSum = 0;
			for (int j = 0; j < 9; j++) {
				assertEquals(stiff.getEntry(i, j), stiff.getEntry(j, i), 1e-14);
				assertEquals(mass.getEntry(i, j), mass.getEntry(j, i), 1e-14);
				rowSum += stiff.getEntry(i, j);
				massSum += mass.getEntry(i, j);
				lumpedSum += lumped.getEntry(i, j);
			}
			assertEquals(0, rowSum, 1e-14);
		}
		assertEquals(1, massSum, 1e-14);
		assertEquals(1, lumpedSum, 1e-14);
		// Right triangles: the cotangent weights give the five point stencil (halved).
		assertEquals(2, stiff.getEntry(4, 4), 1e-12);
		assertEquals(-0.5, stiff.getEntry(4, 1), 1e-12);
		assertEquals(0, stiff.getEntry(4, 0), 1e-12);

		// Applying the inverse mass matrix undoes the mass matrix, for both kinds.
		PdVector v = new PdVector(9);
		for (int i = 0; i < 9; i++)
			v.m_data[i] = Math.sin(i);
		for (PnMassMatrix m : new PnMassMatrix[] { mass, lumped }) {
			PdVector mv = PnSparseMatrix.rightMultVector(m, v, null);
			m.multInvMassMatrix(mv);
			for (int i = 0; i < 9; i++)
				assertEquals(v.m_data[i], mv.m_data[i], 1e-8);
		}
	}

	@Test
	public void matricesFollowMovedVerticesAndIgnoreOtherMeshes() {
		PgElementSet geom = square(3);
		PnStiffDiriConforming stiff = new PnStiffDiriConforming(geom);
		PnMassMatrix mass = new PnMassMatrix(geom);
		// Stretch the square to twice its width: the area doubles.
		for (int i = 0; i < 9; i++)
			geom.getVertex(i).m_data[0] *= 2;
		stiff.init(geom);
		mass.init(geom);
		double massSum = 0;
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				massSum += mass.getEntry(i, j);
		assertEquals(2, massSum, 1e-14);
		double before = stiff.getEntry(4, 4);
		// A mesh of another size leaves the matrices as they are.
		PgElementSet other = square(4);
		stiff.init(other);
		mass.init(other);
		assertEquals(before, stiff.getEntry(4, 4), 0);
		massSum = 0;
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				massSum += mass.getEntry(i, j);
		assertEquals(2, massSum, 1e-14);
	}

	@Test
	public void nearlyFlatTrianglesAreTakenAsEquilateral() {
		PgElementSet geom = square(3);
		// The centre almost on the bottom edge's midpoint: the short edge leaves two triangles
		// with an angle near zero, whose cotangent would swamp the matrix.
		geom.getVertex(4).set(0.5, 1e-7, 0.);
		PnStiffDiriConforming stiff = new PnStiffDiriConforming(geom);
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 9; j++)
				assertTrue(Math.abs(stiff.getEntry(i, j)) < 10);
	}
}
