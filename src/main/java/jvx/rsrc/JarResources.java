/*
 * Loads each non-directory entry of a Jar (zip) archive, read from a local file path or a URL,
 * into a table of name to bytes when the object is constructed; getResource then only looks
 * entries up. getImageFromArchive builds an image from one entry and keeps it in a static cache
 * shared by all callers, keyed by entry name alone, not by archive. main reports whether a named
 * entry exists and its length.
 */
package jvx.rsrc;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jv.object.PsConfig;
import jv.object.PsDebug;
import jv.objectGui.PsImage;

/**
 * JarResources reads all of the resources from a Jar archive.
 */
public final class JarResources {

	// debugging methods and variables
	public boolean m_bDebugOn = false;

	// internal variables
	private Hashtable m_htJarContents;
	private String m_jarFileName;
	private boolean m_bIsApplication;
	/**
	 * Created lazily on the first successful image load; a hit skips reading the archive.
	 */
	private static Hashtable m_hashImage;

	public JarResources(String jarFileName) {
		this(jarFileName, true);
	}

	public JarResources(String jarFileName, boolean isApplication) {
		m_jarFileName = jarFileName;
		m_bIsApplication = isApplication;
		m_htJarContents = new Hashtable();
		// Loading finishes inside the constructor; errors are printed, not thrown, so a failed
		// archive yields an object whose table holds only the entries read before the failure.
		init();
	}

	public byte[] getResource(String name) {
		// Returns null for unknown names and for directory entries, which are never stored.
		return (byte[]) m_htJarContents.get(name);
	}

	private void init() {
		BufferedInputStream bis = null;
		try {
			if (m_bIsApplication) {
				FileInputStream fis = new FileInputStream(m_jarFileName);
				bis = new BufferedInputStream(fis);
			} else {
				URL url = new URL(m_jarFileName);
				bis = new BufferedInputStream(url.openStream());
			}
			ZipInputStream zis = new ZipInputStream(bis);
			ZipEntry ze = null;
			int size = zis.available();
			if (m_bDebugOn) {
				System.out.println("available " + size);
			}
			
			// Nothing readable, leave the contents empty.
			if ( size < 0) return;
			
			// The buffer b is reused across entries and keeps any size it has grown to.
			int blockSize = 10000;
			int rb = Math.min(size, blockSize);
			byte[] b = new byte[rb];

			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}
				if (m_bDebugOn) {
					System.out.println("ze.getName()=" + ze.getName() + "," + "getSize()=" + ze.getSize());
				}
				int rbytes = 0;
				int read = 0;
				// Read the entry, enlarging the buffer whenever it is full.
				while ((read = zis.read(b, rbytes, rb - rbytes)) != -1) {
					rbytes += read;
					// When the buffer is full it grows by blockSize, keeping the bytes read so
					// far; e.g. with rb=10000 filled, b becomes 20000 long and the next read
					// continues at offset 10000.
					if (rbytes == rb) {
						byte[] old = b;
						b = new byte[rb + blockSize];
						System.arraycopy(old, 0, b, 0, rb);
						rb += blockSize;
					}
				}
				// Copies an exact-length slice so the stored array is not the reused buffer and
				// has no trailing bytes.
				byte[] c = new byte[rbytes];
				System.arraycopy(b, 0, c, 0, rbytes);
				m_htJarContents.put(ze.getName(), c);
				if (m_bDebugOn) {
					System.out.println(ze.getName() + "  " + "rb=" + rbytes + ",size=" + rbytes + ",csize=" + ze.getCompressedSize());
				}
			}
		} catch (NullPointerException e) {
			// A NullPointerException ends loading with only this message, keeping entries already
			// stored.
			System.out.println("done.");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void main(String args[]) {
		if (args.length != 2) {
			System.err.println("usage: java JarResources <jar file name> " + "<resource name>");
			System.exit(1);
		}
		JarResources jr = new JarResources(args[0]);
		byte[] buffer = jr.getResource(args[1]);
		if (buffer == null) {
			System.out.println("Could not find " + args[1] + ".");
		} else {
			System.out.println("Found " + args[1] + " (length=" + buffer.length + ").");
		}
	}

	/**
	 * Loads an image from a Jar archive, caching loaded images by file name.
	 */
	public static PsImage getImageFromArchive(String file, String jarFile) {
		JarResources jarResource = null;
		byte[] buffer = null;
		if (m_hashImage != null) {
			PsImage image = (PsImage) m_hashImage.get(file);
			if (image != null) {
				PsDebug.message("Image taken from hashtable, image = " + file, false);
				return image;
			}
		}
		PsDebug.message("Second attempt: reading Jar file directly", false);
		PsImage image;
		try {
			// An application reads the jar as a file path; otherwise the jar name is appended to
			// the code base to form a URL.
			if (PsConfig.isApplication()) {
				jarResource = new JarResources(jarFile);
			} else {
				String url = PsConfig.getCodeBase();
				jarResource = new JarResources(url + jarFile, false);
			}
			buffer = jarResource.getResource(file);
			if (buffer == null) {
				PsDebug.warning("failed to create blob for image = " + file);
				// A missing entry returns an image built from the name alone, and it is not
				// cached.
				return new PsImage(file);
			}
			Toolkit tk = Toolkit.getDefaultToolkit();
			Image img = tk.createImage(buffer);
			image = new PsImage(img, "ColorPicker");
			if (!image.loadImage()) {
				PsDebug.warning("failed to load image = " + file);
				// A load failure returns null without caching, so a later call reads the archive
				// again.
				return null;
			}
		} catch (Exception e) {
			PsDebug.warning("exception during loading of image = " + file);
			return null;
		}
		// Only images that loaded successfully reach the cache.
		if (m_hashImage == null) {
			m_hashImage = new Hashtable();
		}
		m_hashImage.put(file, image);
		return image;
	}
}
