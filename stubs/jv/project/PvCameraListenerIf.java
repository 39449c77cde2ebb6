/* Stand-in for the core library's (jv.*) interface of camera listeners; written from jvx's implementers. */
package jv.project;

/** Receives the changes of a camera: a pick when the user starts moving it, drags while moving. */
public interface PvCameraListenerIf {
	void pickCamera(PvCameraEvent event);
	void dragCamera(PvCameraEvent event);
}
