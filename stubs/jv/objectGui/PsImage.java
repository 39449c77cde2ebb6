/* Stand-in for the core library's (jv.*) image loading; written from jvx's callers. */
package jv.objectGui;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import jv.object.PsDebug;

/** An image with its name: a file name, a URL or a resource on the class path. */
public class PsImage {
	protected String m_name;
	protected Image m_image;

	/** Image to be read from the name by loadImage(). */
	public PsImage(String name) {
		m_name = name;
	}
	/** Image made already, e.g. from bytes; loadImage() waits until it is complete. */
	public PsImage(Image image, String name) {
		m_image = image;
		m_name = name;
	}

	public String getName() { return m_name; }
	/** The image, or null if it was not loaded. */
	public Image getImage() { return m_image; }

	/** Read the image if not done yet and wait until it is complete; false if that failed. */
	public boolean loadImage() {
		if (m_image == null)
			m_image = getImage(m_name);
		return loadImage(null, m_image);
	}

	/** Read the image of a file name, URL or class path resource; null if there is none that can be read. */
	public static Image getImage(String name) {
		if (name == null || name.isEmpty())
			return null;
		try {
			File file = new File(name);
			if (file.isFile())
				return ImageIO.read(file);
			URL url = null;
			if (name.indexOf(':') > 1) {
				try {
					url = new URL(name);
				} catch (IOException e) {
					url = null;
				}
			}
			if (url == null)
				url = PsImage.class.getClassLoader().getResource(name.startsWith("/") ? name.substring(1) : name);
			if (url != null)
				return ImageIO.read(url);
		} catch (IOException e) {
			PsDebug.warning("could not read image " + name + ": " + e);
			return null;
		}
		PsDebug.warning("image not found: " + name);
		return null;
	}

	/** Wait until the image is complete; false if there is none or it has errors. */
	public static boolean loadImage(Component comp, Image image) {
		if (image == null)
			return false;
		MediaTracker tracker = new MediaTracker(comp != null ? comp : new Canvas());
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			return false;
		}
		return !tracker.isErrorID(0);
	}
}
