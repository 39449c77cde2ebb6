/* Stand-in for the core library's (jv.*) event of a display's camera; written from jvx's callers. */
package jv.project;

import java.util.EventObject;

/** A change of a camera by the user, sent to the camera's listeners; its source is the camera. */
public class PvCameraEvent extends EventObject {
	public PvCameraEvent(PvCameraIf camera) {
		super(camera);
	}
}
