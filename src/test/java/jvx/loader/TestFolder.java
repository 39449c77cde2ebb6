package jvx.loader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/** Temporary folder of a test, into which it writes its small input files. */
public class TestFolder extends TemporaryFolder {
	/** Write the text to a new file of the given name; return its path. */
	public String file(String name, String text) throws IOException {
		File f = newFile(name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}
	/** Write the bytes to a new file of the given name; return its path. */
	public String file(String name, byte[] data) throws IOException {
		File f = newFile(name);
		Files.write(f.toPath(), data);
		return f.getPath();
	}
}
