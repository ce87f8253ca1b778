package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A file whose bytes are copied to a stream, which stays open. */
public class FileSource {
	private final File file;

	private FileSource(File file) {
		this.file = file;
	}

	public static FileSource of(File file) {
		return new FileSource(file);
	}

	public void copyTo(OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
	}
}
