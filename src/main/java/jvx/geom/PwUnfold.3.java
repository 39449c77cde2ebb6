/*
 * Builds quadrilateral splices for a mesh that has been cut open and laid flat: every edge that
 * had a neighbour in the saved mesh m_geomSave but has none in the working mesh m_geom gets one
 * quad in m_splice. computeSplices first counts the cut edges and their mean length, then sums the
 * surface angle around every vertex, then places each quad in the xy plane beside one copy of its
 * edge, narrowing the slanted sides to fit the angles free at both endpoints. transformSplice then
 * moves the finished quads with m_trafo and m_trans so they follow a chosen element of the saved
 * mesh. normalOfElement computes a face normal of m_geom using two scratch vector fields.
 */
package jvx.geom;

import jv.anim.PsTimeListenerIf;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;
import jvx.project.PjWorkshop;

public class PwUnfold extends PjWorkshop implements PsTimeListenerIf, Runnable {

    /**
     * Working mesh, where cut edges have neighbour -1; its element numbering must match
     * m_geomSave's, because computeSplices reads both neighbour tables with the same element and
     * edge indices.
     */
    protected PgElementSet m_geom;
    /**
     * Uncut mesh: its neighbour table tells which edges were once shared, its element
     * m_fixedElement supplies the anchor for transformSplice, and its centre of gravity supplies
     * the z of every splice vertex.
     */
    protected PgElementSet m_geomSave;
    /**
     * Together with m_isFlat and m_bFixElem, this gates transformSplice; all three must be true
     * for it to move anything.
     */
    protected boolean m_showSplice;
    protected boolean m_isFlat;
    /**
     * One quad per cut edge, splice k owning vertices 4k to 4k+3; computeSplices resizes and
     * overwrites it completely.
     */
    protected PgElementSet m_splice;
    protected boolean m_bFixElem;
    /**
     * -1 means no element is chosen, and transformSplice does nothing until this is at least 0.
     */
    protected int m_fixedElement = -1;

    /**
     * Example: on an edge from x=0 to x=8 the base corners sit at 1 and 7; with no clamping fA = h
     * / (h / SPLICES_SECOND) = 0.325, so the top corners sit at 2.6 and 5.4, a tenth of the edge
     * away from it.
     */
    protected static double SPLICES_FIRST = 1. / 8.; // position of the splice
                                                      // corners along the edge
    protected static double SPLICES_SECOND = 13. / 40.; // run of the slanted
                                                         // splice sides
    protected static double SPLICES_THIRD = 1. / 10.; // height of the splices
                                                      // perp. to the edge
    private static boolean m_bFixedSpliceSize = true;

    /**
     * One flag per splice, indexed by splice number (s_curr / 4 in computeSplices); true puts the
     * quad on the neighbour's copy of the cut edge instead of element ei's copy.
     */
    private boolean[] m_bFlipSplice; // flip splices?
    /**
     * With m_trans, defines the map of transformSplice: each splice vertex v becomes m_trafo times
     * (v - m_trans), plus the anchor vertex.
     */
    private PdMatrix m_trafo;
    private PdVector m_trans;
    /**
     * Scratch edge vectors for normalOfElement; they must hold at least three components before it
     * runs, since it writes into them without allocating.
     */
    private PdVector m_helpEdge1;
    private PdVector m_helpEdge2;

    /**
     * Moves every splice vertex in place, so calling it twice applies the map twice; it belongs
     * after computeSplices has rebuilt the vertices. Unless all gating flags are set, m_trafo
     * exists and an element is fixed, m_splice is left untouched.
     */
    private void transformSplice() {
        PdVector[] newVerts;
        PdVector fixedVert = null;
        PdVector dummy = new PdVector(3);
        int i, dim;

        if (m_isFlat && m_showSplice && m_bFixElem && m_trafo != null && m_fixedElement >= 0) {
            newVerts = ((PgPointSet) m_splice).getVertices();
            // The anchor is the first vertex of the fixed element in the saved mesh, not in the
            // working mesh.
            fixedVert = ((PgPointSet) m_geomSave).getVertex(m_geomSave.getElement(m_fixedElement).m_data[0]);

            dim = ((PgPointSet) m_splice).getNumVertices();
            for (i = 0; i < dim; i++) {
                newVerts[i].sub(m_trans);
                // The product is taken from a separate copy, so the vertex being written is never
                // also the input of the multiplication.
                dummy.copyArray(newVerts[i]);
                newVerts[i].leftMultMatrix(m_trafo, dummy);
                newVerts[i].add(fixedVert);
            }
        }
    }

    /**
     * Two passes over the same edge test keep the splice count, the flag array and the written
     * quads in step: pass one sizes m_splice and finds the mean cut length, pass two writes four
     * vertices per cut edge in the same order, so quad k matches the k-th cut edge.
     */
    private void computeSplices() {
        PdVector[] vertices, spliceVerts;
        PiVector[] elems, neighbours, neighboursSave;
        PiVector el;
        double b, fA, fB, h, angA, angB, dist, sum, meanLength;
        PdVector e0, n, DAB, tmp, elementNormal;
        int i, k, sz, elSize, starElSize, loc, vi, ei, s_curr, baseNr, flipped, eA, eB, first, starSize,
                numVertices;
        PgVertexStar v_star;
        PiVector starElems, locInd;
        PdVector vertexAngle;
        double angleWithOrientation, a_neg, b_neg, x0, x1, y0, y1;

        i = 0;
        meanLength = 0.;
        neighbours = m_geom.getNeighbours();
        neighboursSave = m_geomSave.getNeighbours();
        elems = m_geom.getElements();
        for (ei = 0, sz = m_geom.getNumElements(); ei < sz; ei++) {
            for (vi = 0, elSize = elems[ei].getSize(); vi < elSize; vi++) {
                // Edge vi joins local vertices vi+1 and vi+2, as the length below shows; it counts
                // only from the lower-numbered of its two original elements, so each cut is
                // counted once, and original boundary edges (neighbour -1) never pass ei < -1.
                if (ei < neighboursSave[ei].m_data[vi] && neighbours[ei].m_data[vi] == -1) {
                    i++;
                    if (m_bFixedSpliceSize) {
                        // the edge to subdivide
                        meanLength += PdVector.dist(((PgPointSet) m_geom).getVertex(elems[ei].m_data[(vi + 1) % elSize]),
                                ((PgPointSet) m_geom).getVertex(elems[ei].m_data[(vi + 2) % elSize]));
                    }
                }
            }
        }
        // With no cut edges this is 0/0, giving NaN, and m_splice is emptied; the NaN is never
        // read because the placement loop then finds no edge.
        meanLength /= i;
        m_splice.setNumElements(i);
        ((PgPointSet) m_splice).setNumVertices(4 * i);

        // Flags survive recomputation only while the number of cut edges stays the same; otherwise
        // all splices return to the unflipped side.
        if (m_bFlipSplice == null || m_bFlipSplice.length != i) {
            m_bFlipSplice = new boolean[i];
            for (i = 0; i < m_bFlipSplice.length; i++) {
                m_bFlipSplice[i] = false;
            }
        }
        s_curr = 0;
        tmp = new PdVector(3);
        // Only x and y are computed from here on, so every splice vertex lies in the plane z = the
        // saved mesh's centre-of-gravity z.
        tmp.m_data[2] = ((PgPointSet) m_geomSave).getCenterOfGravity().m_data[2];
        PiVector[] neighboursCur = m_geom.getNeighbours();
        PiVector[] neighboursOld = m_geomSave.getNeighbours();
        vertices = ((PgPointSet) m_geom).getVertices();
        spliceVerts = ((PgPointSet) m_splice).getVertices();
        elems = m_geom.getElements();

        first = -1;

        numVertices = ((PgPointSet) m_geom).getNumVertices();

        // compute surface angle at each vertex
        vertexAngle = new PdVector(numVertices);
        // -1 marks a vertex not yet visited, so each vertex star is walked once although the
        // vertex appears in several elements.
        vertexAngle.setConstant(-1.);
        v_star = new PgVertexStar();
        for (ei = 0, sz = m_geom.getNumElements(); ei < sz; ei++) {
            for (vi = 0, elSize = elems[ei].getSize(); vi < elSize; vi++) {
                if (vertexAngle.m_data[elems[ei].m_data[vi]] < 0.) {
                    vertexAngle.m_data[elems[ei].m_data[vi]] = 0.;
                    v_star.makeVertexStar(m_geom, elems[ei].m_data[vi], ei);
                    starSize = v_star.getSize();
                    starElems = v_star.getElement();
                    locInd = v_star.getVertexLocInd();
                    for (i = 0; i < starSize; i++) {
                        // test each element
                        el = m_geom.getElement(starElems.m_data[i]);
                        starElSize = el.getSize();
                        loc = locInd.m_data[i];
                        e0 = PdVector.subNew(((PgPointSet) m_geom).getVertex(el.m_data[(loc + starElSize - 1) % starElSize]),
                                ((PgPointSet) m_geom).getVertex(el.m_data[loc]));
                        n = m_geom.getElementNormal(starElems.m_data[i]);
                        // Angle at the star vertex between the edge to the next and the edge to
                        // the previous vertex, measured about the element normal and wrapped into
                        // [0, 2π); the sum is the total surface angle at the vertex, e.g. 2π
                        // inside an unbroken flat region.
                        angleWithOrientation = PdVector.angleWithOrientation(
                                PdVector.subNew(((PgPointSet) m_geom).getVertex(el.m_data[(loc + 1) % starElSize]),
                                        ((PgPointSet) m_geom).getVertex(el.m_data[loc])),
                                e0, n);
                        if (angleWithOrientation < 0) {
                            angleWithOrientation += 2 * Math.PI;
                        }
                        vertexAngle.m_data[elems[ei].m_data[vi]] += angleWithOrientation;
                    }
                }
            }
        }

        eA = -1;
        eB = -1;
        b = -1.;
        angB = -1.;

        for (ei = 0, sz = m_geom.getNumElements(); ei < sz; ei++) {
            for (vi = 0, elSize = elems[ei].getSize(); vi < elSize; vi++) {
                if (ei < neighboursOld[ei].m_data[vi] && neighboursCur[ei].m_data[vi] == -1) {
                    // edge that has been cut open
                    loc = m_geomSave.getOppVertexLocInd(ei, vi);
                    flipped = 0;
                    // Set when, in the saved mesh, the neighbour lists the shared edge in the
                    // opposite order to ei; the branches below then swap which corner angle
                    // becomes a_neg, so a_neg always belongs to endpoint eA and b_neg to eB.
                    if (m_geomSave.getElement(neighboursOld[ei].m_data[vi]).m_data[(loc + 1)
                            % elems[neighboursOld[ei].m_data[vi]].getSize()] == (m_geomSave.getElement(ei)
                                    .m_data[(vi + 2) % elems[ei].getSize()])) {
                        flipped = 1;
                    }
                    // Flipped quad: placed on the neighbour's edge copy, with corner angles
                    // measured in element ei on the other side of the cut.
                    if (m_bFlipSplice[s_curr / 4]) {
                        elementNormal = m_geom.getElementNormal(neighboursOld[ei].m_data[vi]);
                        x0 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[0];
                        y0 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[1];
                        x1 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[0];
                        y1 = vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()]].m_data[1];
                        eA = elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()];
                        eB = elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                % elems[neighboursOld[ei].m_data[vi]].getSize()];
                        if (flipped != 0) {
                            // Corner angles of ei at the two edge endpoints, each between the edge
                            // itself and the element's adjacent side; for a triangle vi+3 wraps
                            // back to vi.
                            b_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[vi]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                            a_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 3) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                        } else {
                            a_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[vi]],
                                            vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                            b_neg = PdVector.angleWithOrientation(
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 3) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    PdVector.subNew(vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]],
                                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]),
                                    m_geom.getElementNormal(ei));
                        }
                    } else {
                        // Unflipped quad: placed on ei's edge copy, with corner angles measured in
                        // the original neighbour.
                        elementNormal = m_geom.getElementNormal(ei);
                        x0 = vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]].m_data[0];
                        y0 = vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]].m_data[1];
                        x1 = vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]].m_data[0];
                        y1 = vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]].m_data[1];
                        eA = elems[ei].m_data[(vi + 1) % elems[ei].getSize()];
                        eB = elems[ei].m_data[(vi + 2) % elems[ei].getSize()];
                        if (flipped != 0) {
                            b_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[loc]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                            a_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 3)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                        } else {
                            a_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[loc]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                            b_neg = PdVector.angleWithOrientation(PdVector.subNew(
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 3)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                    vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    PdVector.subNew(vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 1)
                                            % elems[neighboursOld[ei].m_data[vi]].getSize()]],
                                            vertices[elems[neighboursOld[ei].m_data[vi]].m_data[(loc + 2)
                                                    % elems[neighboursOld[ei].m_data[vi]].getSize()]]),
                                    m_geom.getElementNormal(neighboursOld[ei].m_data[vi]));
                        }
                    }
                    // Wrapped into [0, 2π) so the degree clamps below compare against positive
                    // angles.
                    if (a_neg < 0.) {
                        a_neg += 2 * Math.PI;
                    }
                    if (b_neg < 0.) {
                        b_neg += 2 * Math.PI;
                    }
                    // Base corners at SPLICES_FIRST from each end, the one near (x0, y0) written
                    // first.
                    tmp.m_data[0] = x0 * (1. - SPLICES_FIRST) + x1 * SPLICES_FIRST;
                    tmp.m_data[1] = y0 * (1. - SPLICES_FIRST) + y1 * SPLICES_FIRST;
                    spliceVerts[s_curr++].copyArray(tmp);
                    tmp.m_data[0] = x0 * SPLICES_FIRST + x1 * (1. - SPLICES_FIRST);
                    tmp.m_data[1] = y0 * SPLICES_FIRST + y1 * (1. - SPLICES_FIRST);
                    spliceVerts[s_curr++].copyArray(tmp);

                    // Length of ei's copy of the edge, used even for a flipped quad.
                    dist = PdVector.dist(vertices[elems[ei].m_data[(vi + 1) % elems[ei].getSize()]],
                            vertices[elems[ei].m_data[(vi + 2) % elems[ei].getSize()]]);
                    // h is relative to this edge, because the offsets below scale the unnormalised
                    // edge vector; with meanLength 2 and dist 4, h = 0.05 and the absolute height
                    // is 0.05 × 4 = 0.2, the same tenth of the mean for every quad. Near-zero
                    // edges fall back to a tenth of their own length.
                    if (m_bFixedSpliceSize && (dist > 0.0000000001)) {
                        h = meanLength * SPLICES_THIRD / dist;
                    } else {
                        h = SPLICES_THIRD;
                    }

                    // Slant angle of the sides in degrees: atan(h / SPLICES_SECOND), about 17.1°
                    // for h = 0.1; 90° when SPLICES_SECOND is zero.
                    angA = 90.;
                    if (SPLICES_SECOND != 0.) {
                        angA = 180. / Math.PI * Math.atan(h / SPLICES_SECOND);
                    }
                    angB = angA;
                    // Each slant may not exceed the opposite face's corner angle at its endpoint,
                    // nor the free angle 360° minus that vertex's summed surface angle; a smaller
                    // angle pushes the top corner further along the edge.
                    if (angA > 180. / Math.PI * a_neg) {
                        angA = 180. / Math.PI * a_neg;
                    }
                    if (angB > 180. / Math.PI * b_neg) {
                        angB = 180. / Math.PI * b_neg;
                    }
                    if (angA > 360. - 180. / Math.PI * vertexAngle.m_data[eA]) {
                        angA = 360. - 180. / Math.PI * vertexAngle.m_data[eA];
                    }
                    if (angB > 360. - 180. / Math.PI * vertexAngle.m_data[eB]) {
                        angB = 360. - 180. / Math.PI * vertexAngle.m_data[eB];
                    }
                    // Run of each slanted side as a fraction of the edge; unclamped this equals
                    // SPLICES_SECOND.
                    fA = h / Math.tan(Math.PI / 180. * angA);
                    fB = h / Math.tan(Math.PI / 180. * angB);
                    // If the two runs would make the top corners pass each other, both and the
                    // height are divided by their sum: fA = fB = 0.6 become 0.5 each, and h
                    // shrinks by 1.2.
                    if ((fA + fB) > 1.) {
                        sum = fA + fB;
                        fA /= sum;
                        fB /= sum;
                        h /= sum;
                    }

                    // n is the edge turned a right angle clockwise; the quad rises on the side
                    // where DAB × elementNormal points, which for an element counterclockwise
                    // about its normal is outside that element.
                    DAB = new PdVector(x1 - x0, y1 - y0, 0.);
                    n = new PdVector(y1 - y0, -x1 + x0, 0.);
                    if (PdVector.dot(PdVector.crossNew(DAB, elementNormal), n) > 0) {
                        // Top corners in the order near (x1, y1), then near (x0, y0), so the four
                        // vertices of a splice run around the quad without crossing.
                        tmp.m_data[0] = (-y0 + y1) * h + x0 * fB + x1 * (1 - fB);
                        tmp.m_data[1] = (x0 - x1) * h + y0 * fB + y1 * (1 - fB);
                        spliceVerts[s_curr++].copyArray(tmp);
                        tmp.m_data[0] = (-y0 + y1) * h + x0 * (1 - fA) + x1 * fA;
                        tmp.m_data[1] = (x0 - x1) * h + y0 * (1 - fA) + y1 * fA;
                        spliceVerts[s_curr++].copyArray(tmp);
                    } else {
                        tmp.m_data[0] = (y0 - y1) * h + x0 * fB + x1 * (1 - fB);
                        tmp.m_data[1] = (-x0 + x1) * h + y0 * fB + y1 * (1 - fB);
                        spliceVerts[s_curr++].copyArray(tmp);
                        tmp.m_data[0] = (y0 - y1) * h + x0 * (1 - fA) + x1 * fA;
                        tmp.m_data[1] = (-x0 + x1) * h + y0 * (1 - fA) + y1 * fA;
                        spliceVerts[s_curr++].copyArray(tmp);
                    }
                }
            }
        }
        // Element k joins vertices 4k to 4k+3 in the order they were written above.
        for (k = 0, sz = m_splice.getNumElements(); k < sz; k++) {
            baseNr = 4 * k;
            m_splice.setElement(k, baseNr, baseNr + 1, baseNr + 2, baseNr + 3);
        }
        // Normals are rebuilt because every vertex position has changed.
        m_splice.makeVertexNormals();
        m_splice.makeElementNormals();
    }

    /**
     * Both unfold and refold call flatten, with 1.0 and 0.0 as the two end values.
     */
    public void unfold() {
        flatten(1.0);
    }

    public void refold() {
        flatten(0.0);
    }

    /**
     * Overwrites normal with the unit normal of element elem of m_geom, built from cross products
     * of the two edges leaving a vertex, the edge to the previous vertex first.
     */
    private void normalOfElement(int elem, PdVector normal) {
        PdVector[] vertices;
        int i, length;
        PiVector element;
        element = m_geom.getElement(elem);
        vertices = ((PgPointSet) m_geom).getVertices();
        normal.setConstant(0);

        length = element.m_data.length;
        // For vertices (0,0,0), (1,0,0), (0,1,0) in that order, the edges (-1,0,0) and (-1,1,0)
        // give (0,0,-1).
        if (length == 3) { // if the element is a triangle
            m_helpEdge1.sub(vertices[element.m_data[0]], vertices[element.m_data[1]]);
            m_helpEdge2.sub(vertices[element.m_data[2]], vertices[element.m_data[1]]);
            normal.m_data[0] += m_helpEdge1.m_data[1] * m_helpEdge2.m_data[2]
                    - m_helpEdge1.m_data[2] * m_helpEdge2.m_data[1];
            normal.m_data[1] += -m_helpEdge1.m_data[0] * m_helpEdge2.m_data[2]
                    + m_helpEdge1.m_data[2] * m_helpEdge2.m_data[0];
            normal.m_data[2] += m_helpEdge1.m_data[0] * m_helpEdge2.m_data[1]
                    - m_helpEdge1.m_data[1] * m_helpEdge2.m_data[0];
        } else {
            // Sums the same cross product at every corner, so all corners contribute and for a
            // planar polygon they add along one direction.
            for (i = 0; i < length; i++) {
                m_helpEdge1.sub(vertices[element.m_data[i]], vertices[element.m_data[(i + 1) % length]]);
                m_helpEdge2.sub(vertices[element.m_data[(i + 2) % length]], vertices[element.m_data[(i + 1) % length]]);
                normal.m_data[0] += m_helpEdge1.m_data[1] * m_helpEdge2.m_data[2]
                        - m_helpEdge1.m_data[2] * m_helpEdge2.m_data[1];
                normal.m_data[1] += -m_helpEdge1.m_data[0] * m_helpEdge2.m_data[2]
                        + m_helpEdge1.m_data[2] * m_helpEdge2.m_data[0];
                normal.m_data[2] += m_helpEdge1.m_data[0] * m_helpEdge2.m_data[1]
                        - m_helpEdge1.m_data[1] * m_helpEdge2.m_data[0];
            }
        }

        // Only the direction is kept; the summed length, which grows with the element's size, is
        // discarded.
        normal.normalize();
    }

}
