/*
 * Checks the checksum resolvers and file attachments against fixed hex digests of the bytes "abc".
 * Each digest resolver is run directly and again after a Java serialization round trip. File
 * attachments are compared with Hashsum over the same file. A last test lets an attachment's
 * checksum string be garbage-collected, then expects a new attachment with the same id to still
 * give the right value.
 */
package kr.co.zalsatix.msi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kr.co.zalsatix.msi.util.Hashsum;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChecksumTest {

	/**
	 * US-ASCII makes the three bytes the same whatever the platform charset is.
	 */
	private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
	private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
	/** The SHA-256 of "zero 5\n", which begins with a zero. */
	private static final String SHA256_ZERO = "07f7e4273a4753828c1bac31a1b838a9798da41b4d38751bd8fb5e3c7d7d8028";

	/** A resolver built from a digest that is given to it. */
	private static class GivenDigestResolver extends DigestChecksumResolver {
		private static final long serialVersionUID = 1L;

		/**
		 * The digest instance is built here and handed to the superclass. Serializing this
		 * resolver therefore covers one built from a caller's MessageDigest, not only the named
		 * subclasses.
		 */
		GivenDigestResolver() throws Exception {
			super(MessageDigest.getInstance("SHA-256"));
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String checksum(ChecksumResolver resolver) {
		// reset comes first so a resolver that was already used, or was just read back, starts
		// from no input. The two updates then feed "ab" from the array (offset 0, length 2) and
		// "c" as a single byte, and together they must give the digest of "abc".
		resolver.reset();
		resolver.update(ABC, 0, 2);
		resolver.update('c');
		return resolver.getChecksum();
	}

	private static ChecksumResolver copy(ChecksumResolver resolver) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(resolver);
		out.close();
		// The copy is read back with a plain ObjectInputStream, so its state comes only from what
		// the resolver writes when serialized.
		return (ChecksumResolver) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void digestResolversGiveKnownChecksumsAlsoWhenSerialized() throws Exception {
		ChecksumResolver md5 = new DigestChecksumResolver.MD5ChecksumResolver();
		ChecksumResolver sha1 = new DigestChecksumResolver.SHA1ChecksumResolver();
		ChecksumResolver sha256 = new DigestChecksumResolver.SHA256ChecksumResolver();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", checksum(md5));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", checksum(sha1));
		assertEquals(SHA256_ABC, checksum(sha256));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", checksum(copy(md5)));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", checksum(copy(sha1)));
		assertEquals(SHA256_ABC, checksum(copy(sha256)));
		assertEquals(SHA256_ABC, checksum(copy(new GivenDigestResolver())));
	}

	@Test
	public void fileAttachmentChecksumIsTheFilesHashsum() throws Exception {
		File file = folder.newFile("abc.txt");
		FileUtils.writeByteArrayToFile(file, ABC);
		FileAttachment attachment = new FileAttachment(file);
		assertEquals(SHA256_ABC, attachment.getChecksum());
		assertEquals(Hashsum.hashsumFrom(file, "SHA-256"), attachment.getChecksum());
		assertEquals(SHA256_ABC, Hashsum.hashsumFrom(new ByteArrayInputStream(ABC), "SHA-256"));
		// Two attachments for the same file get equal ids, so the id follows from the file and is
		// not new for each instance.
		assertEquals(attachment.getAttachmentId(), new FileAttachment(file).getAttachmentId());
		File zero = folder.newFile("zero.txt");
		FileUtils.writeStringToFile(zero, "zero 5\n", "US-ASCII");
		// A digest that begins with zero checks that the hex text keeps all 64 digits; a
		// conversion that drops leading zeros would give 63 and fail.
		assertEquals(SHA256_ZERO, new FileAttachment(zero).getChecksum());
		assertEquals(SHA256_ZERO, Hashsum.hashsumFrom(zero, "SHA-256"));

		Hashsum hashsum = new Hashsum("SHA-256");
		hashsum.update(ABC, 0, ABC.length);
		// BigInteger.longValue keeps the low 64 bits, so getValue must equal the last 16 hex
		// digits of the digest, read as a signed long.
		assertEquals(new BigInteger(SHA256_ABC, 16).longValue(), hashsum.getValue());
	}

	@Test
	public void fileAttachmentChecksumIsCalculatedAgainOnceTheCachedOneIsCollected() throws Exception {
		File file = folder.newFile("again.txt");
		FileUtils.writeByteArrayToFile(file, ABC);
		FileAttachment first = new FileAttachment(file);
		// Only a weak reference is kept, so once first is dropped the collector may clear the
		// string if nothing else holds it.
		WeakReference<String> cached = new WeakReference<String>(first.getChecksum());
		String id = first.getAttachmentId();
		first = null;
		// Runs up to 100 rounds of System.gc() plus a 10 ms sleep, about one second, and stops as
		// soon as the string is cleared.
		for (int i = 0; cached.get() != null && i < 100; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(cached.get());
		FileAttachment again = new FileAttachment(file, file.getName());
		// The new attachment takes the old id, whose earlier checksum string is gone. Its checksum
		// must still be the SHA-256 of the file.
		again.setAttachmentId(id);
		assertEquals(SHA256_ABC, again.getChecksum());
	}
}
