/* Stand-in for the core library's (jv.*) interface of a display's camera; written from jvx's callers. */
package jv.project;

import jv.vecmath.PdVector;

/** Camera of a display: the point looked at, the view direction and the up vector; its changes go to its listeners. */
public interface PvCameraIf {
	PdVector getInterest();
	void setInterest(PdVector interest);
	PdVector getViewDir();
	void setViewDir(PdVector dir);
	PdVector getUpVector();
	void setUpVector(PdVector up);
	void addCameraListener(PvCameraListenerIf listener);
	void removeCameraListener(PvCameraListenerIf listener);
}
