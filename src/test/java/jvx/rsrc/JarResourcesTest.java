/*
 * Writes a small jar into a temporary folder, holding a directory entry, a 25000-byte entry and a
 * five-byte entry. It then checks that JarResources returns the stored bytes of each file entry
 * and null for the directory entry. It also checks that its main method prints one found or
 * not-found line per call.
 */
package jvx.rsrc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Entries of a jar read by JarResources and reported by its main method. */
public class JarResourcesTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void readsAndReportsEntries() throws IOException {
		byte[] big = new byte[25000];
		// The bytes follow a repeating but non-uniform pattern, with i*7 wrapping modulo 256, so
		// any shifted or truncated content fails the array comparison.
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i * 7);
		File jar = m_folder.newFile("t.jar");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			zip.putNextEntry(new ZipEntry("jvx/rsrc/"));
			zip.putNextEntry(new ZipEntry("jvx/rsrc/big.bin"));
			zip.write(big);
			zip.putNextEntry(new ZipEntry("small.txt"));
			zip.write("hello".getBytes());
		}
		JarResources jr = new JarResources(jar.getPath());
		assertArrayEquals(big, jr.getResource("jvx/rsrc/big.bin"));
		assertArrayEquals("hello".getBytes(), jr.getResource("small.txt"));
		assertNull(jr.getResource("jvx/rsrc/"));

		// System.out is replaced by a buffer so the printed lines can be compared, and the finally
		// block puts it back even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			JarResources.main(new String[] {jar.getPath(), "jvx/rsrc/big.bin"});
			JarResources.main(new String[] {jar.getPath(), "missing.txt"});
		} finally {
			System.setOut(out);
		}
		// The expected text ends each line with the platform separator, so the comparison holds on
		// any operating system.
		String nl = System.lineSeparator();
		assertEquals("Found jvx/rsrc/big.bin (length=25000)." + nl + "Could not find missing.txt." + nl, text.toString());
	}
}
