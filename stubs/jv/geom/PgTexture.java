/* Stand-in for the core library's (jv.*) texture of a geometry: an image and the name it was loaded from; written from jvx's callers. */
package jv.geom;

import java.awt.Image;

import jv.object.PsObject;

/** Texture image of a geometry, with the name (file or URL) of the image. */
public class PgTexture extends PsObject {
	protected String m_imageName;
	protected Image m_image;

	public String getImageName() { return m_imageName; }
	public void setImageName(String name) { m_imageName = name; }
	public Image getImage() { return m_image; }
	public void setImage(Image image) { m_image = image; }
}
