/*
 * Performs one in-place step of Doo-Sabin subdivision on a polygonal element set, carrying element
 * and vertex colors, textures and vector fields along with the geometry. It first sizes the new
 * arrays from element, neighbour and boundary counts. It then walks each vertex star to number the
 * new vertices, build one face per old vertex and record, for each old edge, the new vertices and
 * elements on both its sides. A second pass places the new corners of every old element by
 * weighted averaging, and a third turns each edge record into a quad and moves boundary-side
 * vertices onto the old boundary edge. Finally the arrays are written back, boundary polygons are
 * rebuilt from the edge records, and normals and edge stars are recomputed where the set had them.
 */
package jvx.geom;

import java.awt.Color;

import jv.geom.PgBndPolygon;
import jv.geom.PgElementSet;
import jv.geom.PgPointSet;
import jv.geom.PgPolygon;
import jv.geom.PgVectorField;
import jv.number.PdColor;
import jv.vecmath.PdVector;
import jv.vecmath.PiVector;

import jvx.project.PjWorkshop;

/**
 * All work happens in the static method below, which keeps no state between calls.
 */
public class PwRefineElementSet extends PjWorkshop {
	/**
	 * Refines the element set by one step of Doo-Sabin subdivision.
	 * Each old element, vertex and edge gives one element of the refined set.
	 * @param set element set, refined in place.
	 */
	public static void refineDooSabin(PgElementSet set) {

		double m_tempd1, m_temp1, m_tempd2;
		int  m_tempi1, m_tempi2, m_tempi3, m_tempi4;
		int i, j, k, l, num, length;
		double  sqrdis;
		Color   col, run_color;
		PdVector v1,v2,v3;
		PiVector nei, vert_indices, vert_links, elem_indices, locind, vert_loc;
		int rev_indices_eb, rev_indices_ef;
		// One star object is reused for every vertex; makeVertexStar refills it on each pass of
		// the vertex loop.
		PgVertexStar pvs = new PgVertexStar();
		// Next free vertex index in the refined set. New vertices are numbered from num_vert
		// upwards, while slot 0 of each vertex face reuses the old index i.
		int num_red_vert = 0;
		
		int num_elems = set.getNumElements();
		int num_vert = ((PgPointSet)set).getNumVertices();
		PiVector elements[] = set.getElements();
		PdVector vertices[] = ((PgPointSet)set).getVertices();
		boolean vert_col = ((PgPointSet)set).hasVertexColors();
		boolean vert_t = ((PgPointSet)set).hasVertexTextures();
		boolean elem_t = set.hasElementTextures();
		boolean elem_col = set.hasElementColors();
		boolean elem_back_col = set.hasElementBackColors();
		Color[] bcol_v = new Color[2];
		PdVector[] tcol_ef = new PdVector[2];
		PdVector[] tcol_ev = new PdVector[2];
		
		//边界
		boolean[] BND = new boolean[num_vert];
		// Only the first and last vertex of each boundary polygon are marked. These endpoints keep
		// a copy of their original position in the refined set.
		if ( set.hasBoundary() ) {
			PgBndPolygon[] bnd_set = set.getBoundaries();
			for (j = 0; j < bnd_set.length; ++j) {
				BND[bnd_set[j].getVertexInd().m_data[0]] = true;
				BND[bnd_set[j].getVertexInd().m_data[((PgPointSet)bnd_set[j]).getNumVertices()-1]] = true;
			}
		}	
		
		// count the vertices and elements of the refined set
		int mem_per_bnd_v = 0;
		// Elements = old elements (shrunk in place) + one face per old vertex + one face per edge.
		// The loop counts an edge once, in the element whose neighbour there has a smaller index;
		// -1 is smaller than every i, so boundary edges count as well. A cube of 6 quads, 8
		// vertices and 12 edges gives 26.
		int mem_per_elem = num_elems+num_vert;
		j=0;
		for (i=0; i< num_vert; ++i) {
			if (BND[i]) {++j;}
		}
		// Vertices = one per element corner (the k sums), two per boundary edge (the -1
		// neighbours), plus one per marked endpoint. The cube gives 24 corners and nothing else.
		// This must equal the indices handed out in the star walk, or the arrays overflow.
		mem_per_bnd_v += j;
		for (i=0; i<num_elems; ++i) {
			nei = set.getNeighbour(i);
			k = nei.getSize();
			for (j=0; j< k; ++j) {
				if (nei.m_data[j]<i) {++mem_per_elem;}
				if (nei.m_data[j] == -1) {mem_per_bnd_v+=2;}
			}
			mem_per_bnd_v += k;
		}
		
		// dual_ev[v] holds each edge from v to a higher-index vertex as 9 ints. Slot 0 is the
		// other endpoint; slots 1-4 are the new vertex and element before, then after, the edge as
		// seen from v. Slots 5-8 are the same as seen from the other endpoint, and -1 marks a
		// missing element on a boundary.
		PiVector[][] dual_ev;
		dual_ev = new PiVector[num_vert][];
		
		PdVector[] vert = new PdVector[mem_per_bnd_v];
		PiVector[] elem = new PiVector[mem_per_elem];
		
        // The first num_elems slots keep the old colors, because element i stays element i as the
        // shrunken inner face; the remaining slots are filled later.
        Color[] new_elem_col_bd = new Color[mem_per_elem];
        if ( elem_col ) {
			for (i = 0; i<num_elems; ++i) {
				new_elem_col_bd[i] = set.getElementColor(i);					
			}
        }
		
        Color[] new_elem_back_col_bd = new Color[mem_per_elem];
        if ( elem_back_col ) {
    		for (i = 0; i<num_elems; ++i) {
    					new_elem_back_col_bd[i] = set.getElementBackColor(i);
    		}
        }
        
        int num_vf = ((PgPointSet)set).getNumVectorFields();
        PgVectorField field;
        PdVector[][] new_field = new PdVector[num_vf][];
        // Element-based fields copy the vectors of the old elements now, while vertex-based fields
        // get empty arrays that the later passes fill.
        for (i=0; i< num_vf; ++i) {
			field = ((PgPointSet)set).getVectorField(i);
			// based on 1: vectors per element, 0: vectors per vertex
			if (field.getBasedOn() == 1) {
				new_field[i] = new PdVector[mem_per_elem];
				for (j=0; j<num_elems; ++j) {
					new_field[i][j] = PdVector.copyNew(field.getVector(j));
				}
			} else {
					new_field[i] = new PdVector[mem_per_bnd_v];
			}
		}      	

        Color[] vert_col_bd = new Color[mem_per_bnd_v];
        PdVector[] t_bd = new PdVector[mem_per_bnd_v];
		// new elements of the same size as the old elements
		for (i=0; i<num_elems; ++i) {
			elem[i] = new PiVector(elements[i].getSize());
		}
		
		// f_ind[v] becomes the face of old vertex v and is stored as element num_elems+v.
		PiVector[] f_ind = new PiVector[num_vert];
		
		//level0
		num_red_vert = num_vert;
		// Runs through the appended elements: vertex faces first
		// (num_elems..num_elems+num_vert-1), then edge faces.
		int pc_ind_e_old = num_elems;
		PiVector atv_old = PgVertexStar.getElementPerVertex(set);
		// Vertices must be visited in increasing order. An edge record is created at its lower
		// endpoint and completed at the higher one, and the completion lookup into
		// dual_ev[m_tempi3] relies on m_tempi3 < i having been processed already.
		for (i=0; i<num_vert; ++i ) {
			pvs.makeVertexStar(set, i, atv_old.m_data[i]);
			vert_indices = pvs.getElement();
			vert_links = pvs.getLink();
			locind = pvs.getVertexLocInd();
			num = pvs.getSize();
			// In a closed star with num elements, link edge j lies between element j-1 and element
			// j (cyclically). New vertex f_ind[j] is i's corner inside element vert_indices[j].
			if ( pvs.isClosed() ) {
				f_ind[i] = new PiVector(num);
				f_ind[i].m_data[0] = i;
				for (j=1; j<num; ++j) {
								f_ind[i].m_data[j] = num_red_vert;
								++num_red_vert;
				}
				for (j=0; j<num; ++j) {
								// Every corner of every incident element gets its own new vertex,
								// which is what pulls the faces apart.
								elem[vert_indices.m_data[j]].m_data[locind.m_data[j]] = f_ind[i].m_data[j];
				}
				
				m_tempi2 = 0;
				for (j=0; j<num; ++j) {
							if ( vert_links.m_data[j]>i ) {++m_tempi2;}
				}
				dual_ev[i] = new PiVector[m_tempi2];
				
				m_tempi2 = 0;
				for (j=0; j<num; ++j) {
							m_tempi3 = vert_links.m_data[j];
							if ( m_tempi3>i ) {
								dual_ev[i][m_tempi2] = new PiVector(9);
								dual_ev[i][m_tempi2].m_data[0] = m_tempi3;
								// (num+j-1)%num wraps j=0 to the last element; for example, num=4
								// and j=0 read slot 3.
								dual_ev[i][m_tempi2].m_data[1] = f_ind[i].m_data[(num+j-1)%num];
								dual_ev[i][m_tempi2].m_data[2] = vert_indices.m_data[(num+j-1)%num];
								dual_ev[i][m_tempi2].m_data[3] = f_ind[i].m_data[j];
								dual_ev[i][m_tempi2].m_data[4] = vert_indices.m_data[j];
								m_tempi2++;
							} else {
								m_tempi4 = dual_ev[m_tempi3].length;
								for (k=0; k<m_tempi4; ++k) {
												if ( dual_ev[m_tempi3][k].m_data[0] == i ) {
													dual_ev[m_tempi3][k].m_data[5] = f_ind[i].m_data[(num+j-1)%num];
													dual_ev[m_tempi3][k].m_data[6] = vert_indices.m_data[(num+j-1)%num];
													dual_ev[m_tempi3][k].m_data[7] = f_ind[i].m_data[j];
													dual_ev[m_tempi3][k].m_data[8] = vert_indices.m_data[j];
												}
								}
							}
				}
			} else {
				// An open star's link has num+1 vertices, so the first and last edges are boundary
				// edges with one element. The extra f_ind slots hold the vertices that will sit on
				// those edges.
				if (BND[i]) {
					// Layout for a marked endpoint: slot 0 (i) keeps the old position, slots 1 and
					// num+2 lie on the two boundary edges, and slots 2..num+1 are corners. For
					// example, num=2 gives 5 entries.
					f_ind[i] = new PiVector(num+3);
					f_ind[i].m_data[0] = i;
					// Only here is a vertex taken over unchanged, and its texture and vertex-field
					// vectors are copied with it below.
					vert[i] = PdVector.copyNew(vertices[i]);
					for (j=1; j<(num+3); ++j) {
										f_ind[i].m_data[j] = num_red_vert;
										++num_red_vert;
					}
					for (j=0; j<num; ++j) {
									elem[vert_indices.m_data[j]].m_data[locind.m_data[j]] = f_ind[i].m_data[j+2];
					}
					
					m_tempi2 = 0;
					// Edge j lies between element j-1 and element j. At j==0 there is no previous
					// element and at j==num no next one, so those sides are stored as -1.
					for (j=0; j<(num+1); ++j) {
								if ( vert_links.m_data[j]>i ) {++m_tempi2;}
					}
					dual_ev[i] = new PiVector[m_tempi2];
					
					m_tempi2 = 0;
					for (j=0; j<(num+1); ++j) {
									m_tempi3 = vert_links.m_data[j];
									if ( m_tempi3>i ) {
													dual_ev[i][m_tempi2] = new PiVector(9);
													dual_ev[i][m_tempi2].m_data[0] = m_tempi3;
													dual_ev[i][m_tempi2].m_data[1] = f_ind[i].m_data[j+1];
													if ( j==0 ) {
														dual_ev[i][m_tempi2].m_data[2] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[2] = vert_indices.m_data[j-1];
													}
													dual_ev[i][m_tempi2].m_data[3] = f_ind[i].m_data[j+2];
													if ( j==num ) {
														dual_ev[i][m_tempi2].m_data[4] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[4] = vert_indices.m_data[j];
													}
													m_tempi2++;
									} else {
												m_tempi4 = dual_ev[m_tempi3].length;
												for (k=0; k<m_tempi4; ++k) {
													if ( dual_ev[m_tempi3][k].m_data[0] == i ) {
																dual_ev[m_tempi3][k].m_data[5] = f_ind[i].m_data[j+1];
																if ( j==0 ) {
																	dual_ev[m_tempi3][k].m_data[6] = -1;
																} else {
																	dual_ev[m_tempi3][k].m_data[6] = vert_indices.m_data[j-1];
																}
																dual_ev[m_tempi3][k].m_data[7] = f_ind[i].m_data[j+2];
																if ( j==num ) {
																	dual_ev[m_tempi3][k].m_data[8] = -1;
																} else {
																	dual_ev[m_tempi3][k].m_data[8] = vert_indices.m_data[j];
																}
													}
												}
									}
					}
					
					if ( vert_t ) {
								t_bd[i] = ((PgPointSet)set).getVertexTexture(i);
					}
					for (j=0; j<num_vf; ++j) {
								field = ((PgPointSet)set).getVectorField(j);
								if ( field.getBasedOn() == 0 ) {
									new_field[j][i] = PdVector.copyNew(field.getVector(i));
								}
					}
				} else {
					// For an unmarked boundary vertex, slot 0 (i) and slot num+1 lie on the
					// boundary edges and slots 1..num are corners. No vertex keeps the old
					// position, and vert[i] is set only by the boundary projection later.
					f_ind[i] = new PiVector(num+2);
					f_ind[i].m_data[0] = i;
					for (j=1; j<num+2; ++j) {
								f_ind[i].m_data[j] = num_red_vert;
								++num_red_vert;
					}
					for (j=0; j<num; ++j) {
									elem[vert_indices.m_data[j]].m_data[locind.m_data[j]] = f_ind[i].m_data[j+1];
					}

					m_tempi2 = 0;
					for (j=0; j<(num+1); ++j) {
									if ( vert_links.m_data[j]>i ) {++m_tempi2;}
					}
					dual_ev[i] = new PiVector[m_tempi2];
					
					m_tempi2 = 0;
					for (j=0; j<(num+1); ++j) {
									m_tempi3 = vert_links.m_data[j];
									if ( m_tempi3>i ) {
													dual_ev[i][m_tempi2] = new PiVector(9);
													dual_ev[i][m_tempi2].m_data[0] = m_tempi3;
													dual_ev[i][m_tempi2].m_data[1] = f_ind[i].m_data[j];
													if ( j == 0 ) {
														dual_ev[i][m_tempi2].m_data[2] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[2] = vert_indices.m_data[j-1];
													}
													dual_ev[i][m_tempi2].m_data[3] = f_ind[i].m_data[j+1];
													if ( j==num ) {
														dual_ev[i][m_tempi2].m_data[4] = -1;
													} else {
														dual_ev[i][m_tempi2].m_data[4] = vert_indices.m_data[j];
													}
													m_tempi2++;
									} else {
													m_tempi4 = dual_ev[m_tempi3].length;
													for (k=0; k<m_tempi4; ++k) {
																	if ( dual_ev[m_tempi3][k].m_data[0] == i ) {
																		dual_ev[m_tempi3][k].m_data[5] = f_ind[i].m_data[j];
																		if (j==0) {
																			dual_ev[m_tempi3][k].m_data[6] = -1;
																		} else {
																			dual_ev[m_tempi3][k].m_data[6] = vert_indices.m_data[j-1];
																		}
																		dual_ev[m_tempi3][k].m_data[7] = f_ind[i].m_data[j+1];
																		if (j==num) {
																			dual_ev[m_tempi3][k].m_data[8] = -1;
																		} else {
																			dual_ev[m_tempi3][k].m_data[8] = vert_indices.m_data[j];
																		}
																	}
													}
									}
					}
				}
			}	//pvs_closed

			// The vertex face is f_ind itself, so its corner order is the star order.
			elem[pc_ind_e_old] = f_ind[i];

			// Integer mean of the incident element colors, truncated; for example, reds 100 and 51
			// give 75.
			if (elem_col) {
				m_tempi1 = 0;
				m_tempi2 = 0;
				m_tempi3 = 0;
				for (j=0; j<num; ++j) {
					run_color = set.getElementColor(vert_indices.m_data[j]);
					m_tempi1 += run_color.getRed();
					m_tempi2 += run_color.getGreen();
					m_tempi3 += run_color.getBlue();
				}
				new_elem_col_bd[pc_ind_e_old] = new Color(m_tempi1/num,m_tempi2/num,m_tempi3/num);
			}
			if ( elem_back_col ) {
				m_tempi1 = 0;
				m_tempi2 = 0;
				m_tempi3 = 0;
				for (j=0; j<num; ++j) {
					run_color = set.getElementBackColor(vert_indices.m_data[j]);
					m_tempi1 += run_color.getRed();
					m_tempi2 += run_color.getGreen();
					m_tempi3 += run_color.getBlue();
				}
				new_elem_back_col_bd[pc_ind_e_old] = new Color(m_tempi1/num,m_tempi2/num,m_tempi3/num);
			}

			// Element-based vectors of the vertex face are the mean over the incident elements.
			for (j=0; j<num_vf; ++j) {
						field = ((PgPointSet)set).getVectorField(j);
						if ( field.getBasedOn() == 1 ) {
										v1 = PdVector.copyNew(field.getVector(vert_indices.m_data[0]));
										for (k=1; k<num; ++k) {
														v1.add(field.getVector(vert_indices.m_data[k]));
										}
										v1.multScalar(1.0/num);
										new_field[j][pc_ind_e_old] = v1;
						}
			}
			++pc_ind_e_old;
		}

		//level_n
		PiVector elem_nei;
		PdVector[] vert_new;
		PdVector[] vert_old;
		PdVector[] m_vert_v, m_vert_new;
		PdVector[] t, t_new;
		PdVector weight;
		PiVector pos;
		int num_elem_vert;
		for (i=0; i<num_elems; ++i) {	// new vertices as weighted averages of the element's vertices
			pos = elements[i];
			elem_nei = elem[i];
			num_elem_vert = pos.getSize();
			vert_old = new PdVector[num_elem_vert];
			vert_new = new PdVector[num_elem_vert];
			weight = new PdVector(num_elem_vert);
			// weight[0] = (n+5)/(4n) is for the corner itself, and weight[j] =
			// (3+2cos(2πj/n))/(4n) is for the corner j steps ahead; the weights sum to 1. For a
			// quad: 9/16, 3/16, 1/16, 3/16. For a triangle: 2/3, 1/6, 1/6.
			weight.m_data[0] = (double)(5.0+(double)num_elem_vert)/(double)(4.0*(double)num_elem_vert);
			for (j=0; j<num_elem_vert; ++j) {	//k=0
					vert_old[j] = vertices[pos.m_data[j]];
					vert_new[j] = PdVector.copyNew( vert_old[j]);
					vert_new[j].multScalar(weight.m_data[0]);
					// vert keeps the same object that blendBase keeps accumulating into below, so
					// the array ends up holding the finished sum without a second assignment.
					vert[elem_nei.m_data[j]] = vert_new[j];
			}
			for (j=1; j<num_elem_vert; ++j) {	//k_for
							weight.m_data[j] = (double)(3.0 + 2.0*Math.cos(2.0*Math.PI*(double)j/(double)num_elem_vert))/(double)(4.0*(double)num_elem_vert);
							for (k=0; k<num_elem_vert; ++k) {
										// After all j, new corner k is the sum over j of
										// weight[j]·old[(k+j)%n].
										vert_new[k].blendBase(vert_new[k],weight.m_data[j],vert_old[(k+j)%num_elem_vert]);
							}
			}//k_for_end
			if (vert_col) {
				PdVector v1r = new PdVector(num_elem_vert);
				PdVector v1g = new PdVector(num_elem_vert);
				PdVector v1b = new PdVector(num_elem_vert);
				for (j=0; j<num_elem_vert; ++j) {
					col = ((PgPointSet)set).getVertexColor(pos.m_data[j]);
					m_tempd1 = col.getRed();
					m_temp1 = col.getGreen();
					m_tempd2 = col.getBlue();
					for (k=0; k<num_elem_vert; ++k) {
						// The index is (k-j) mod n rather than (j-k). This gives the same result
						// because cos(2πj/n) = cos(2π(n-j)/n) makes the weights symmetric. The int
						// cast truncates each channel.
						v1r.m_data[k] += m_tempd1*weight.m_data[(k-j+num_elem_vert)%num_elem_vert];
						v1g.m_data[k] += m_temp1*weight.m_data[(k-j+num_elem_vert)%num_elem_vert];
						v1b.m_data[k] += m_tempd2*weight.m_data[(k-j+num_elem_vert)%num_elem_vert];
					}
				}
				for (j=0; j<num_elem_vert; ++j) {
					vert_col_bd[elem_nei.m_data[j]] = new Color((int)v1r.m_data[j],(int)v1g.m_data[j],(int)v1b.m_data[j]);
				}
			}
			for (j=0; j<num_vf; ++j) {
						field = ((PgPointSet)set).getVectorField(j);
						if ( field.getBasedOn() == 0 ) {
										m_vert_v = new PdVector[num_elem_vert];
									 	m_vert_new = new PdVector[num_elem_vert];
									 	for (k=0; k<num_elem_vert; ++k) {
														m_vert_v[k] = field.getVector(pos.m_data[k]);
														m_vert_new[k] = PdVector.copyNew( m_vert_v[k]);
														m_vert_new[k].multScalar( weight.m_data[0]);
														// Same store-then-accumulate pattern as the
														// positions, using the same weights.
														new_field[j][elem_nei.m_data[k]] = m_vert_new[k];
									 	}
									 	for (k=1; k<num_elem_vert; ++k) {
												for (l=0; l<num_elem_vert; ++l) {
													m_vert_new[l].blendBase( m_vert_new[l], weight.m_data[k], m_vert_v[(l+k)%num_elem_vert]);
												}
									 	}
						}
			}
			if (vert_t) {
				t = new PdVector[num_elem_vert];
				for (j=0; j<num_elem_vert; ++j) {
					t[j] = set.getVertexTextures()[pos.m_data[j]];
				}
				t_new = new PdVector[num_elem_vert];
				for (j=0; j<num_elem_vert; ++j) {
					t_new[j] = PdVector.copyNew(t[j]);
					t_new[j].multScalar(weight.m_data[0]);
					t_bd[elem_nei.m_data[j]] = t_new[j];
				}
				for (j=1; j<num_elem_vert; ++j) {
						for (k=0; k<num_elem_vert; ++k) {
								t_new[k].blendBase( t_new[k], weight.m_data[j], t[(k+j)%num_elem_vert]);
						}
				}
			}
			if (elem_t) {
				PdVector[] e_t = set.getElementTexture(i);
				PdVector[] e_t_new = new PdVector[num_elem_vert];
				for (j=0; j<num_elem_vert; ++j) {
					e_t_new[j] = PdVector.copyNew(e_t[j]);
					e_t_new[j].multScalar(weight.m_data[0]);
				}
				for (j=1; j<num_elem_vert; ++j) {
						for (k=0; k<num_elem_vert; ++k) {
							e_t_new[k].blendBase( e_t_new[k], weight.m_data[j], e_t[(k+j)%num_elem_vert]);
						}
				}
				// The old element's texture is replaced in place before the element array is
				// swapped. Appended faces get zero textures at the end.
				set.setElementTexture(i,e_t_new);
			}
		}//for i each elem3D
		
		//level_n+1
		PiVector elem_edge, e;
		// One record per old edge, kept under its lower endpoint.
		for (i=0; i<num_vert; ++i) {
					length = dual_ev[i].length;
					for (j=0; j<length; ++j) {
								elem_edge = dual_ev[i][j];
								// On a boundary edge each endpoint has one side without an
								// element. The new vertex on that side first copies the position
								// of the corner next to it, then is moved onto the edge.
								if ( (elem_edge.m_data[2] == -1) || (elem_edge.m_data[4] == -1) ) {
									v1 = new PdVector(2);
									vert_loc = new PiVector(2);
									if ( elem_edge.m_data[2] == -1 ) {
											vert[elem_edge.m_data[1]] = PdVector.copyNew(vert[elem_edge.m_data[3]]);
											vert_loc.m_data[0] = elem_edge.m_data[1];
									} else {
											vert[elem_edge.m_data[3]] = PdVector.copyNew(vert[elem_edge.m_data[1]]);
											vert_loc.m_data[0] = elem_edge.m_data[3];
									}
									
									if ( elem_edge.m_data[6] == -1 ) {
											vert[elem_edge.m_data[5]] = PdVector.copyNew(vert[elem_edge.m_data[7]]);
											vert_loc.m_data[1] = elem_edge.m_data[5];
									} else {
											vert[elem_edge.m_data[7]] = PdVector.copyNew(vert[elem_edge.m_data[5]]);
											vert_loc.m_data[1] = elem_edge.m_data[7];
									}
									v2 = vertices[i];
									v3 = vertices[elem_edge.m_data[0]];
									// project the new vertices onto the boundary edge
									for (k=0; k<2; ++k) {
										// The dot value divided by the squared edge length is the
										// parameter t. The vertex becomes (1-t)·v2 + t·v3, on the
										// line from old vertex i (t=0) to the other endpoint
										// (t=1); for example, t=0.25 lies a quarter of the way
										// from i.
										sqrdis = v2.sqrDist(v3);
										v1.m_data[k] = PdVector.dot(v2, vert[vert_loc.m_data[k]] ,v3)/sqrdis;
										vert[vert_loc.m_data[k]].blend( 1.0-v1.m_data[k], v2, v1.m_data[k], v3);
									}
									// Colors, vertex-based vectors and textures are interpolated
									// with the same t, so they stay consistent with the moved
									// positions.
									if ( vert_col ) {
											bcol_v[0] = ((PgPointSet)set).getVertexColor(i);
											bcol_v[1] = ((PgPointSet)set).getVertexColor(elem_edge.m_data[0]);
											for (k=0; k<2; ++k) {
												vert_col_bd[vert_loc.m_data[k]] = PdColor.blend(1.0-v1.m_data[k], bcol_v[0], v1.m_data[k], bcol_v[1]);
											}
									}
									for (k=0; k<num_vf; ++k) {
										field = ((PgPointSet)set).getVectorField(k);
										if (field.getBasedOn() == 0) {
											tcol_ef[0] = field.getVector(i);
											tcol_ef[1] = field.getVector(elem_edge.m_data[0]);
											for (l=0; l<2; ++l) {
													new_field[k][vert_loc.m_data[l]] = PdVector.blendNew( 1.0-v1.m_data[l], tcol_ef[0], v1.m_data[l], tcol_ef[1]);
											}
										}
									}
									if ( vert_t ) {
										tcol_ev[0] = set.getVertexTextures()[i];
										tcol_ev[1] = set.getVertexTextures()[elem_edge.m_data[0]];
										for (k=0; k<2; ++k) {
											t_bd[vert_loc.m_data[k]] = PdVector.blendNew( 1.0-v1.m_data[k], tcol_ev[0], v1.m_data[k], tcol_ev[1]);
										}
									}
								}
								
								// Edge face quad: i's two corners [3],[1], then the other
								// endpoint's two. If [2]==[6], both records name the same element
								// before the edge, so [5] shares an element with [1] and follows
								// it; otherwise the pair is swapped. Either way, consecutive
								// corners share an old element or an old vertex.
								e = new PiVector(4);
								e.m_data[0] = elem_edge.m_data[3];
								e.m_data[1] = elem_edge.m_data[1];
								if (elem_edge.m_data[2] == elem_edge.m_data[6]) {
									e.m_data[2] = elem_edge.m_data[5];
									e.m_data[3] = elem_edge.m_data[7];
								} else {
									e.m_data[2] = elem_edge.m_data[7];
									e.m_data[3] = elem_edge.m_data[5];
								}
								elem[pc_ind_e_old] = e;

					// Averaged only over the sides that have an element, so m_tempi4 is 1 on a
					// boundary edge and 2 inside.
					if ( elem_col ) {
						m_tempi1 = 0;
						m_tempi2 = 0;
						m_tempi3 = 0;
						m_tempi4 = 0;
						for (k=0; k<2; ++k) {
									if ( elem_edge.m_data[2+2*k] != -1 ) {
													run_color = set.getElementColor(elem_edge.m_data[2+2*k]);
													m_tempi1 += run_color.getRed();
													m_tempi2 += run_color.getGreen();
													m_tempi3 += run_color.getBlue();
													m_tempi4++;
									}
						}
						new_elem_col_bd[pc_ind_e_old] =  new Color(m_tempi1/m_tempi4,m_tempi2/m_tempi4,m_tempi3/m_tempi4);
					}

										if ( elem_back_col ) {
														m_tempi1 = 0;
														m_tempi2 = 0;
														m_tempi3 = 0;
														m_tempi4 = 0;
														for (k=0; k<2; ++k) {
																		if ( elem_edge.m_data[2+2*k] != -1 ) {
																						run_color = set.getElementBackColor(elem_edge.m_data[2+2*k]);
																						m_tempi1 += run_color.getRed();
																						m_tempi2 += run_color.getGreen();
																						m_tempi3 += run_color.getBlue();
																						m_tempi4++;
																		}
														}
														new_elem_back_col_bd[pc_ind_e_old] =  new Color(m_tempi1/m_tempi4,m_tempi2/m_tempi4,m_tempi3/m_tempi4);
										}

										for (k=0; k<num_vf; ++k) {
														field = ((PgPointSet)set).getVectorField(k);
														if ( field.getBasedOn() == 1 ) {
																		v1 = new PdVector(field.getDimOfVectors());
																		m_tempi4 = 0;
																		for (l=0; l<2; ++l) {
																						if ( elem_edge.m_data[2+2*l] != -1 ) {
																										v1.add(field.getVector(elem_edge.m_data[2+2*l]));
																										m_tempi4++;
																						}
																		}
																		v1.multScalar( 1.0/(double)m_tempi4);
																		new_field[k][pc_ind_e_old] = v1;
														}
										}
										// After the last edge, this index should reach
										// mem_per_elem when the counting pass matched.
										++pc_ind_e_old;
					}
		}
		
		// store the refined geometry in the set
		((PgPointSet)set).setNumVertices(mem_per_bnd_v);
		((PgPointSet)set).setVertices(vert);
		set.setNumElements(mem_per_elem);
		set.setElements(elem);
		// After assureElementTextures, every appended face (index num_elems and up) gets all
		// texture coordinates set to zero; only the inner faces keep the averaged textures.
		if ( elem_t ) {
			set.assureElementTextures();
			PdVector[][] elem_t_new = set.getElementTextures();
			for (i=num_elems; i<mem_per_elem; ++i) {
				m_tempi1 = elem_t_new[i].length;
				for (j=0; j<m_tempi1; ++j) {
					elem_t_new[i][j].setConstant(0.0);
				}
			}
		}
		
		
		if ( elem_col ) {
			// The first num_elems colors are the originals copied at the start; the rest are the
			// averages computed for vertex and edge faces.
			for (i=0; i<mem_per_elem; ++i) {
				set.setElementColor(i,new_elem_col_bd[i]);
			}
		}
		if ( elem_back_col ) {
			for (i=0; i<mem_per_elem; ++i) {
				set.setElementBackColor(i,new_elem_back_col_bd[i]);
			}
		}
		
		if ( vert_col ) {
				for (i=0; i<mem_per_bnd_v; ++i) {
						((PgPointSet)set).setVertexColor(i,vert_col_bd[i]);
				}
		}
		if ( vert_t ) {
			((PgPointSet)set).setVertexTextures(t_bd);
		}
		// Each field is resized to match its basis: elements for based-on 1, vertices otherwise.
		for (i=0; i<num_vf; ++i) {
			field = ((PgPointSet)set).getVectorField(i);
			if ( field.getBasedOn() == 1 ) {
							field.setNumVectors(mem_per_elem);
			} else {
							field.setNumVectors(mem_per_bnd_v);
			}
			field.setVectors(new_field[i]);
		}
		
		// Neighbours are rebuilt from the new elements before the boundary polygons are rebuilt.
		set.makeNeighbour();
		if ( set.hasBoundary() ) {
			PgBndPolygon[] bndpol_set = set.getBoundaries();
			PiVector[] dual_ev_temp_1;
			// A boundary polygon of k vertices becomes 2k indices. The endpoints stay at 0 and
			// 2k-1, and old edge (j-1, j) adds its new vertex near j-1 at 2j-1 and its new vertex
			// near j at 2j. For example, k=3 gives 6.
			for ( i = 0; i < bndpol_set.length; ++i ) {
					vert_indices = bndpol_set[i].getVertexInd();
					k = ((PgPointSet)bndpol_set[i]).getNumVertices();
					elem_indices = new PiVector(k*2);
					elem_indices.m_data[0] = vert_indices.m_data[0];
					elem_indices.m_data[k*2-1] = vert_indices.m_data[k-1];
					for (j=1; j<k; ++j) {
									rev_indices_eb = -1;
									rev_indices_ef = -1;
									m_tempi3 = vert_indices.m_data[j - 1];
									m_tempi4 = vert_indices.m_data[j];
									// The record lives under the lower index. The side whose
									// element entry is -1 names the vertex on the boundary edge,
									// and when j is the lower endpoint the roles of eb and ef
									// swap.
									if (m_tempi3 < m_tempi4) {
										dual_ev_temp_1 = dual_ev[m_tempi3];
										m_tempi2 = dual_ev_temp_1.length;
										for (l=0; l<m_tempi2; ++l) {
												if ( dual_ev_temp_1[l].m_data[0] == m_tempi4 ) {
													if ( dual_ev_temp_1[l].m_data[2] == -1 ) {
														rev_indices_eb = dual_ev_temp_1[l].m_data[1];
													} else {
														rev_indices_eb = dual_ev_temp_1[l].m_data[3];
													}
													if ( dual_ev_temp_1[l].m_data[6] == -1 ) {
														rev_indices_ef = dual_ev_temp_1[l].m_data[5];
													} else {
														rev_indices_ef = dual_ev_temp_1[l].m_data[7];
													}
												}
										}
									} else {
										dual_ev_temp_1 = dual_ev[m_tempi4];
										m_tempi2 = dual_ev_temp_1.length;
										for (l=0; l<m_tempi2; ++l) {
												if ( dual_ev_temp_1[l].m_data[0] == m_tempi3 ) {
													if ( dual_ev_temp_1[l].m_data[2] == -1 ) {
														rev_indices_ef = dual_ev_temp_1[l].m_data[1];
													} else {
														rev_indices_ef = dual_ev_temp_1[l].m_data[3];
													}
													if ( dual_ev_temp_1[l].m_data[6] == -1 ) {
														rev_indices_eb = dual_ev_temp_1[l].m_data[5];
													} else {
														rev_indices_eb = dual_ev_temp_1[l].m_data[7];
													}
												}
										}
									}
									elem_indices.m_data[2*j-1] = rev_indices_eb;
									elem_indices.m_data[2*j] = rev_indices_ef;
					}
					((PgPolygon)bndpol_set[i]).setNumVertices(k*2);
					bndpol_set[i].getVertexInd().copy(elem_indices);
			}
			for (i = 0; i < bndpol_set.length; ++i) {
					// If element indices cannot be built for any polygon, all boundaries are
					// dropped rather than left inconsistent.
					if (!bndpol_set[i].makeElementInd()) {
									set.removeBoundaries();
									break;
					}
			}
		}
		// Normals and edge stars are rebuilt only when the set already had them.
		if ( set.hasElementNormals() ) {
			set.makeElementNormals();
		}
		if ( ((PgPointSet)set).hasVertexNormals() ) {
			set.makeVertexNormals();
		}
		if ( set.isEnabledEdges() ) {
			set.makeEdgeStars();
		}
	}
}
