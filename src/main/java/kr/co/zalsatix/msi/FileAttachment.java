/*
 * Attachment backed by a File. Length and modification time are read from the file on each call,
 * and the name is too unless one was supplied. The checksum comes from the constructor if given,
 * then from a static cache shared by all instances and keyed by attachment id, and otherwise is
 * computed by streaming the file through the resolver. Every cache lookup and computation runs
 * under one static lock.
 */
package kr.co.zalsatix.msi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 파일 기반의 첨부 파일 
 *
 */
public class FileAttachment extends AttachmentSupport {

	private static final long serialVersionUID = -3884080064737893079L;
	private static Logger logger = Logger.getLogger(FileAttachment.class);
	private File file;
	private String name;
	private String checksum;
	private static Object checksumsLock = new Object();
	/**
	 * Weak keys and weak values, so a cached checksum can disappear once nothing else references
	 * it.
	 */
	private static Map<String, WeakReference<String>> checksums = new WeakHashMap<String, WeakReference<String>>();

	public FileAttachment(File file) {
		this(file, null);
	}

	public FileAttachment(File file, String name) {
		if (file == null)
			throw new NullPointerException();
		this.file = file;
		this.name = name;
	}

	public FileAttachment(File file, String name, String checksum) {
		if (file == null)
			throw new NullPointerException();
		this.file = file;
		this.name = name;
		this.checksum = checksum;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name != null ? name : file.getName();
	}

	public long length() {
		return file.length();
	}

	public long lastModified() {
		return file.lastModified();
	}

	public AttachmentType getType() {
		return AttachmentType.FILE;
	}

	public String getChecksum() throws IOException {
		return checksum != null ? checksum : calculateChecksum();
	}

	private String calculateChecksum() throws IOException {
		if (checksum == null)
			synchronized (checksumsLock) {
				// Reads the raw attachmentId field, so before an id has been assigned the lookup
				// uses the null key.
				WeakReference<String> ref = checksums.get(attachmentId);
				if (ref != null) {
					checksum = ref.get();
					if (checksum != null)
						return checksum;
				}
				if (checksum == null) {
					ChecksumResolver checksumResolver = getChecksumResolver();
					// Reset first, since the resolver instance is reused across calls and may keep
					// state from an earlier run.
					checksumResolver.reset();
					long start = 0;
					if (logger.isDebugEnabled()) {
						logger.debug("Calculating checksum: name = " + name);
						start = System.currentTimeMillis();
					}
					try {
						// A FileChecksumResolver reads the file itself; any other resolver is fed
						// the bytes in 8192-byte chunks.
						if (checksumResolver instanceof FileChecksumResolver)
							checksum = ((FileChecksumResolver) checksumResolver)
									.getChecksum(file);
						else {
							int bufferSize = 8192;
							InputStream in = new BufferedInputStream(
									new FileInputStream(file), bufferSize);
							try {
								byte[] buf = new byte[bufferSize];
								int read = 0;
								while ((read = in.read(buf)) != -1) {
									// Interruption is checked between chunks and aborts with
									// InterruptedIOException, which the catch below wraps.
									if (Thread.currentThread().isInterrupted())
										throw new InterruptedIOException();
									checksumResolver.update(buf, 0, read);
								}
								checksum = checksumResolver.getChecksum();
							} finally {
								IOUtils.closeQuietly(in);
							}
						}
					} catch (IOException e) {
						throw new IOExceptionWithCause(e);
					}
					// Storing calls getAttachmentId. Under the default strategy that calls
					// getChecksum, which returns the now-set checksum field, so there is no
					// recursion.
					checksums.put(getAttachmentId(), new WeakReference<String>(
							checksum));
					if (logger.isDebugEnabled())
						logger.debug("Calculated checksum['" + checksum
								+ "']: name = " + name + ", elapsed time = "
								+ (System.currentTimeMillis() - start) + " ms");
				}
			}
		return checksum;
	}
}
