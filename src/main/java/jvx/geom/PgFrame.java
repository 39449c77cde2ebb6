package jvx.geom;

import jv.object.PsDebug;
import jv.object.PsObject;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;
import jv.vecmath.PuReflect;

/**
 * A Euclidean frame in R^3 consists mainly of a base point and three
 * orthogonal vectors.
 */
public class PgFrame extends PsObject {

	public PdVector base;
    public PdVector e1;
    public PdVector e2;
    public PdVector e3;

    /**
     * Reallocate the array of frames to required size.
     * @param frames current array of frames 
     * @param capacity new capacity of array
     * @return the new reallocated frame array
     */
    public static PgFrame[] realloc(PgFrame[] frames, int capacity, int dim) {
        if (frames == null || frames.length != capacity) {
            PgFrame[] newFrames = new PgFrame[capacity];
            int num = 0;
            if (frames == null)
                num = 0;
            else
                num = Math.min(frames.length, capacity);
            for (int i = 0; i < num; i++)
                newFrames[i] = frames[i];
            for (int i = num; i < capacity; i++)
                newFrames[i] = new PgFrame(dim);
            return newFrames;        
        }
        else 
            return frames;
    }

    public void init() {
        super.init();
        base = new PdVector(3);
        e1 = new PdVector(3);
        e2 = new PdVector(3);
        e3 = new PdVector(3);
    }

    public PgFrame(int dim) {
        if (getClass() == jvx.geom.PgFrame.class) {
            init();
        }
    }

    public void copy(PgFrame frame) {
        if (frame == null) {
            PsDebug.warning("missing argument");
            return;
        }
        base.copy(frame.base);
        e1.copy(frame.e1);
        e2.copy(frame.e2);
        e3.copy(frame.e3);
    }

    public void copyVectors(PgFrame frame) {
        if (frame == null) {
            PsDebug.warning("missing argument");
            return;
        }
        e1.copy(frame.e1);
        e2.copy(frame.e2);
        e3.copy(frame.e3);
    }
    
    public void leftMultMatrix(PdMatrix m) {
        if (m == null) {
            PsDebug.warning("missing arg");
            return;
        }
        e1.leftMultMatrix(m);
        e2.leftMultMatrix(m);
        e3.leftMultMatrix(m);
    }

    public void leftMultMatrix(PdMatrix m, PgFrame frame) {
        if (m == null || frame == null) {
            PsDebug.warning("missing arg");
            return;
        }
        e1.leftMultMatrix(m, frame.e1);
        e2.leftMultMatrix(m, frame.e2);
        e3.leftMultMatrix(m, frame.e3);
    }

    public boolean blend(double l1, PgFrame f1, double l2, PgFrame f2) {
        if (f1 == null || f2 == null) {
            PsDebug.warning("missing arg");
            return false;
        }
        if (Math.abs(l1) < 1e-10)
            l1 = 0.;
        if (Math.abs(l2) < 1e-10)
            l2 = 0.;
            
        base.blend(l1, f1.base, l2, f2.base);
        e1.blend(l1, f1.e1, l2, f2.e1);
        e2.blend(l1, f1.e2, l2, f2.e2);
        e3.blend(l1, f1.e3, l2, f2.e3);
        e1.normalize();
        e2.normalize();
        e3.normalize();
        return true;
    }
    
    /**
     * Generate a parallel transport frame by performing a rotation of frame1
     * to fit frame2.
     * Mixture of moving frame and normal frame.
     * This version does not conserve the length of the frame vector (because of e3).
     */
    public void parallelTranslate(PgFrame frame1, PgFrame frame2, PdVector p2, PdVector tangent2) {
        frame2.base.copy(p2);
        base.copy(p2);
        
        // determine rotation.
        double degree = PdVector.angle(frame1.e1,tangent2);

        // prevent rotation of identity frames.
        if (Math.abs(degree) < 179.999 && Math.abs(degree) > 0.001) {
            // degrees to radians
            double radians = degree * 0.017453292519943295;

            // rotate around the normal between the two vectors to get the shortest arc.
            PdVector axis = new PdVector(3);
            axis.cross(frame1.e1, tangent2);
            axis.normalize();
            PdMatrix m = new PdMatrix(3);
            boolean ok = PuReflect.makeRotation(m, axis, radians/2.0);
            if (!ok)
            	return;

            frame2.leftMultMatrix(m, frame1);
            this.leftMultMatrix(m, frame2);

            // now move the frame2 by a correction that moves frame2 into tangent space
            // of p1.
            PdMatrix mt = new PdMatrix(3);
            PdMatrix pin = new PdMatrix(3);
            // scale is [1,1,1/cos]
            mt.setIdentity();
            mt.m_data[2][2] = 1./Math.cos(radians/2.);
            pin.setRow(0, frame2.e1);
            pin.setRow(1, axis);
			PdVector out = new PdVector(3);
			out.cross(axis, frame2.e1);
            pin.setRow(2, out);
            mt.rightMult(pin);
            pin.transpose();
            mt.leftMult(pin);
            frame2.leftMultMatrix(mt);
        } else {
            frame2.copyVectors(frame1);
            this.copyVectors(frame1);
        }
    }
    
    /**
     * Generate a parallel transport frame by performing a rotation of frame1
     * to fit frame2.
     * Should Generate a parallel translate frame.
     */
    public void parallelTranslateConstantLength(PgFrame frame1, PgFrame frame2, PdVector q, PdVector tangent2) {
        frame2.base.copy(q);
        base.copy(q);
        
        // determine rotation.
        double degree = PdVector.angle(frame1.e1,tangent2);
        
        // prevent rotation of identity frames.
        if (!(Math.abs(degree) < 179.999 && Math.abs(degree) > 0.001)) {
            frame2.copyVectors(frame1);
            copyVectors(frame1);
            return;
        }
        
        // rotate around the normal between the two vectors to get the shortest arc.
        PdVector axis = new PdVector(3);
        axis.cross(frame1.e1, tangent2);
        axis.normalize();
        PdMatrix m = new PdMatrix(3);
        boolean ok = PuReflect.makeRotation(m, axis, degree * 0.017453292519943295 / 2.0);
        if (!ok)
        	return;

        frame2.leftMultMatrix(m, frame1);
        leftMultMatrix(m, frame2);
    }
    
	public PdVector getBase() {
		return base;
	}

	public void setBase(PdVector value) {
		if (value != null)
			base.copy(value);
	}

	public PdVector getE1() {
		return e1;
	}

	public void setE1(PdVector value) {
		if (value != null)
			e1.copy(value);
	}

	public PdVector getE2() {
		return e2;
	}

	public void setE2(PdVector value) {
		if (value != null)
			e2.copy(value);
	}

	public PdVector getE3() {
		return e3;
	}

	public void setE3(PdVector value) {
		if (value != null)
			e3.copy(value);
	}
    
}
