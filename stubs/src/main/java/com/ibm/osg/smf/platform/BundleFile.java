package com.ibm.osg.smf.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the bundle file class of the original OSGi framework, which cannot be had: only
 * what the device agent calls. A bundle file is read as a jar; an entry gives its input stream.
 */
public abstract class BundleFile {

	public abstract Entry getEntry(String path) throws IOException;

	public abstract void close() throws IOException;

	/** One entry of a bundle file. */
	public interface Entry {
		InputStream getInputStream() throws IOException;
	}

	/** A bundle file kept as a jar file on disk. */
	public static class File extends BundleFile {
		private final ZipFile zip;

		public File(java.io.File file) throws IOException {
			zip = new ZipFile(file);
		}

		public Entry getEntry(String path) {
			final ZipEntry entry = zip.getEntry(path);
			return entry == null ? null : new Entry() {
				public InputStream getInputStream() throws IOException {
					return zip.getInputStream(entry);
				}
			};
		}

		public void close() throws IOException {
			zip.close();
		}
	}
}
