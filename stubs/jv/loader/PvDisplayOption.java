/* Stand-in for the core library's (jv.*) display options read from or written to a file; written from jvx's callers. */
package jv.loader;

import java.awt.Color;
import java.util.Arrays;

import jv.project.PvCameraIf;
import jv.project.PvDisplayIf;
import jv.rsrc.PsAuthorInfo;
import jv.vecmath.PdMatrix;
import jv.vecmath.PdVector;

/**
 * Options of a display stored with a model: its title, abstract and author, the background colour,
 * the lighting model, and lists of cameras and lights.
 */
public class PvDisplayOption {
	/** A camera of the display. */
	private static class Camera {
		String m_name;
		int m_projection;
		PdVector m_interest = new PdVector(3);
		PdVector m_position = new PdVector(0., 0., 1.);
		double m_fieldOfView;
		double m_roll;
		PdMatrix m_matrix;
	}
	/** A light of the display. */
	private static class Light {
		String m_name;
		int m_type;
		double m_intensity = 1.;
		Color m_color = Color.white;
		PdVector m_interest = new PdVector(3);
		PdVector m_position = new PdVector(0., 0., 1.);
		boolean m_bSwitchedOn = true;
		double m_falloff;
		double m_angle;
		double m_corona;
	}

	private String m_title;
	private String m_abstract;
	private PsAuthorInfo m_authorInfo;
	private Color m_backgroundColor;
	private int m_lightingModel;
	private Camera[] m_camera = new Camera[0];
	private Light[] m_light = new Light[0];

	public String getTitle() { return m_title; }
	public void setTitle(String title) { m_title = title; }
	public String getAbstract() { return m_abstract; }
	public void setAbstract(String text) { m_abstract = text; }
	public PsAuthorInfo getAuthorInfo() { return m_authorInfo; }
	public void setAuthorInfo(PsAuthorInfo info) { m_authorInfo = info; }
	public Color getBackgroundColor() { return m_backgroundColor; }
	public void setBackgroundColor(Color color) { m_backgroundColor = color; }
	/** Lighting model of the display, 1 for shaded. */
	public int getLightingModel() { return m_lightingModel; }
	public void setLightingModel(int model) { m_lightingModel = model; }

	/** Take the title and the camera of a display as the first camera. */
	public void setOptions(PvDisplayIf display) {
		if (display == null)
			return;
		m_title = display.getSceneTitle();
		PvCameraIf cam = display.getCamera();
		if (cam == null || cam.getInterest() == null || cam.getViewDir() == null)
			return;
		if (getNumCameras() == 0)
			setNumCameras(1);
		setCameraInterest(0, cam.getInterest());
		setCameraPosition(0, PdVector.subNew(cam.getInterest(), cam.getViewDir()));
	}

	// Cameras
	public int getNumCameras() { return m_camera.length; }
	/** Set the number of cameras, keeping the existing ones. */
	public void setNumCameras(int num) {
		int old = m_camera.length;
		m_camera = Arrays.copyOf(m_camera, Math.max(num, 0));
		for (int i = old; i < m_camera.length; i++)
			m_camera[i] = new Camera();
	}
	private Camera camera(int ind) {
		if (ind >= m_camera.length)
			setNumCameras(ind + 1);
		return m_camera[ind];
	}
	/** Set the matrix of the camera with the given index, adding cameras as needed. */
	public void setCameraMatrix(int ind, PdMatrix matrix) { camera(ind).m_matrix = matrix; }
	public PdMatrix getCameraMatrix(int ind) { return camera(ind).m_matrix; }
	public void setCameraName(int ind, String name) { camera(ind).m_name = name; }
	/** Projection of the camera: 0 perspective, 1 orthographic. */
	public void setCameraProjection(int ind, int projection) { camera(ind).m_projection = projection; }
	public void setCameraInterest(int ind, PdVector interest) { camera(ind).m_interest = copy(interest); }
	public PdVector getCameraInterest(int ind) { return camera(ind).m_interest; }
	public void setCameraPosition(int ind, PdVector position) { camera(ind).m_position = copy(position); }
	public PdVector getCameraPosition(int ind) { return camera(ind).m_position; }
	public void setCameraFieldOfView(int ind, double angle) { camera(ind).m_fieldOfView = angle; }
	public void setCameraRoll(int ind, double roll) { camera(ind).m_roll = roll; }

	// Lights
	public int getNumLights() { return m_light.length; }
	/** Set the number of lights, keeping the existing ones. */
	public void setNumLights(int num) {
		int old = m_light.length;
		m_light = Arrays.copyOf(m_light, Math.max(num, 0));
		for (int i = old; i < m_light.length; i++)
			m_light[i] = new Light();
	}
	private Light light(int ind) {
		if (ind >= m_light.length)
			setNumLights(ind + 1);
		return m_light[ind];
	}
	public void setLightName(int ind, String name) { light(ind).m_name = name; }
	/** Type of the light, e.g. 3 spot light, 5 head light. */
	public void setLightType(int ind, int type) { light(ind).m_type = type; }
	public int getLightType(int ind) { return light(ind).m_type; }
	public void setLightIntensity(int ind, double intensity) { light(ind).m_intensity = intensity; }
	public void setLightColor(int ind, Color color) { light(ind).m_color = color; }
	public void setLightInterest(int ind, PdVector interest) { light(ind).m_interest = copy(interest); }
	public PdVector getLightInterest(int ind) { return light(ind).m_interest; }
	public void setLightPosition(int ind, PdVector position) { light(ind).m_position = copy(position); }
	public PdVector getLightPosition(int ind) { return light(ind).m_position; }
	public void setLightSwitchedOn(int ind, boolean flag) { light(ind).m_bSwitchedOn = flag; }
	public boolean isLightSwitchedOn(int ind) { return light(ind).m_bSwitchedOn; }
	public void setLightFalloff(int ind, double falloff) { light(ind).m_falloff = falloff; }
	public void setLightAngle(int ind, double angle) { light(ind).m_angle = angle; }
	public void setLightCorona(int ind, double corona) { light(ind).m_corona = corona; }

	private static PdVector copy(PdVector v) {
		return v == null ? null : (PdVector) v.clone();
	}
}
