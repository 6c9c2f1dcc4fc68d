/*
 * Wraps a java.security MessageDigest behind the ChecksumResolver operations. Callers feed bytes
 * through the update methods, read the result with getChecksum, and call reset to start over. Only
 * the algorithm name is serialized; the digest is rebuilt from that name on deserialization, so
 * bytes fed before serialization do not carry over. The nested subclasses fix the name to MD5,
 * SHA-1 or SHA-256.
 */
package kr.co.zalsatix.msi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kr.co.zalsatix.msi.util.Hashsum;

/**
 * Abstract class providing functionality to calculate checksums using any
 * digest algorithm supported by <code>java.security</code> package.
 * 
 */
public abstract class DigestChecksumResolver implements ChecksumResolver {

	private static final long serialVersionUID = -3415817554322470782L;

	private String algorithm;
	/**
	 * MessageDigest is not Serializable, so it is kept out of the stream and recreated by
	 * readObject.
	 */
	private transient MessageDigest messageDigest;

	public DigestChecksumResolver(String algorithm)
			throws NoSuchAlgorithmException {
		this.algorithm = algorithm;
		messageDigest = MessageDigest.getInstance(algorithm);
	}

	/**
	 * The name is read from the digest so that a serialized copy can recreate the same kind of
	 * digest.
	 */
	public DigestChecksumResolver(MessageDigest messageDigest) {
		this.algorithm = messageDigest.getAlgorithm();
		this.messageDigest = messageDigest;
	}

	public String getChecksum() {
		return new Hashsum(messageDigest).getHashsum();
	}

	public void reset() {
		messageDigest.reset();
	}

	/**
	 * Only the low eight bits of b are used; for example, 0x1FF is fed as 0xFF.
	 */
	public void update(int b) {
		messageDigest.update((byte) b);
	}

	public void update(byte[] b, int off, int len) {
		messageDigest.update(b, off, len);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException, NoSuchAlgorithmException {
		algorithm = (String) in.readObject();
		// A fresh digest starts empty, whatever state the original held.
		messageDigest = MessageDigest.getInstance(algorithm);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(algorithm);
	}

	public static class MD5ChecksumResolver extends DigestChecksumResolver {
		private static final long serialVersionUID = -7227220815484919000L;

		public MD5ChecksumResolver() throws NoSuchAlgorithmException {
			super("MD5");
		}
	}

	public static class SHA1ChecksumResolver extends DigestChecksumResolver {
		private static final long serialVersionUID = -2547404025789949391L;

		public SHA1ChecksumResolver() throws NoSuchAlgorithmException {
			super("SHA-1");
		}
	}

	public static class SHA256ChecksumResolver extends DigestChecksumResolver {
		private static final long serialVersionUID = 980481904481961881L;

		public SHA256ChecksumResolver() throws NoSuchAlgorithmException {
			super("SHA-256");
		}
	}
}
