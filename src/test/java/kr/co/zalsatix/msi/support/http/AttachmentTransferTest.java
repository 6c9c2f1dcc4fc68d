/*
 * Sends messages with attachments between a test client and the server that ExchangeTestSupport
 * starts, then checks what each side stores. Uploads must arrive byte for byte with matching
 * checksums, and a forged checksum is refused. When one side's registry already holds the first
 * part of a file, a resumable transfer must move only the rest; this is measured through the byte
 * counts the test server records per exchange. A download may only serve a file that belongs to
 * the message's own session.
 */
package kr.co.zalsatix.msi.support.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageException;
import kr.co.zalsatix.msi.registry.AttachmentReference;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;
import kr.co.zalsatix.msi.support.MsiPropertyUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

public class AttachmentTransferTest extends ExchangeTestSupport {

	/**
	 * With HELD bytes already on the receiving side, the resumable tests allow no exchange above
	 * 300000 - 250000 + 10000 = 60000 bytes, far below the 300000 a full transfer would need.
	 */
	private static final int SIZE = 300000;
	private static final int HELD = 250000;

	@Before
	public void clearRecords() {
		TestServers.TRAFFIC.clear();
		TestPerformer.REPLIES_SENT.clear();
		TestPerformer.SEND_FAILURES.clear();
	}

	private File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes the content the same for a given size.
		new Random(size).nextBytes(bytes);
		File file = folder.newFile(name);
		FileUtils.writeByteArrayToFile(file, bytes);
		return file;
	}

	/** Registers the file's attachment and writes the first bytes of the file to its reference, as an interrupted transfer leaves it. */
	private static void hold(AttachmentReferenceRegistry registry, File file, int length) throws Exception {
		AttachmentReference reference = registry.putAttachmentReference(new FileAttachment(file));
		// Writes bytes 0 to length - 1 of the file, for example the first 250000 of 300000.
		FileUtils.writeByteArrayToFile(new File(reference.getReference()),
				FileUtils.readFileToByteArray(file), 0, length);
	}

	/** The most bytes read from a request or written to a response of the next exchanges. */
	private static long largestTransfer(int requests) throws Exception {
		long largest = 0;
		for (int i = 0; i < requests; i++) {
			// Each entry carries two byte counts, and the larger over all polled entries is kept;
			// each poll waits up to five seconds.
			long[] traffic = TestServers.TRAFFIC.poll(5, TimeUnit.SECONDS);
			largest = Math.max(largest, Math.max(traffic[0], traffic[1]));
		}
		return largest;
	}

	@Test
	public void storesUploadedAttachmentsAndChecksThem() throws Exception {
		FileAttachment first = new FileAttachment(file("first.bin", 70000));
		FileAttachment second = new FileAttachment(file("second.bin", 1000));
		Message in = routed("test");
		in.addAttachment(first);
		in.addAttachment(second);
		Message out = TestServers.send(client, endpoint, in, null).getOut();
		// The test route answers with each attachment's checksum under a header named after that
		// attachment.
		assertEquals(first.getChecksum(), out.getHeader("first.bin"));
		assertEquals(second.getChecksum(), out.getHeader("second.bin"));
		AttachmentReference reference = MsiPropertyUtils.getAttachmentReferenceRegistry(TestServers.engineContext(server)).getAttachmentReference(first);
		assertArrayEquals(FileUtils.readFileToByteArray(first.getFile()),
				FileUtils.readFileToByteArray(new File(reference.getReference())));
	}

	@Test
	public void refusesAnAttachmentWhoseChecksumDoesNotMatch() throws Exception {
		// The third argument is a checksum that does not match the file, so the server refuses the
		// message while reading it and stores no reference.
		FileAttachment attachment = new FileAttachment(file("forged.bin", 1000), "forged.bin", "123abc");
		Message in = routed("test");
		in.addAttachment(attachment);
		try {
			TestServers.send(client, endpoint, in, null);
			fail();
		} catch (MessageException expected) {
			assertTrue(expected.getMessage().contains("Message read error"));
		}
		assertNull(MsiPropertyUtils.getAttachmentReferenceRegistry(TestServers.engineContext(server)).getAttachmentReference(attachment));
	}

	@Test
	public void resumableUploadSendsOnlyWhatTheServerLacks() throws Exception {
		File file = file("resumed.bin", SIZE);
		// The server's registry holds the first 250000 bytes before the upload starts.
		hold(MsiPropertyUtils.getAttachmentReferenceRegistry(TestServers.engineContext(server)), file, HELD);
		FileAttachment attachment = new FileAttachment(file);
		attachment.setResumable(true);
		Message in = routed("test");
		in.addAttachment(attachment);
		Message out = TestServers.send(client, endpoint, in, null).getOut();
		assertEquals(attachment.getChecksum(), out.getHeader("resumed.bin"));
		assertTrue(largestTransfer(2) < SIZE - HELD + 10000);
	}

	@Test
	public void downloadsAResumableReplyAttachment() throws Exception {
		File file = file("reply.bin", 5000);
		Message in = routed("test");
		// The "download" header names a file that the route sends back as a reply attachment.
		in.setHeader("download", file.getPath());
		Message out = TestServers.send(client, endpoint, in, null).getOut();
		Attachment attachment = out.getAttachments().iterator().next();
		assertEquals("reply.bin", attachment.getName());
		assertArrayEquals(FileUtils.readFileToByteArray(file), FileUtils.readFileToByteArray(attachment.getFile()));
		assertEquals(in.getMessageId(), TestPerformer.REPLIES_SENT.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void resumableDownloadStartsFromTheClientsOffset() throws Exception {
		File file = file("held.bin", SIZE);
		// This time the client's registry holds the first part, so only the remaining bytes should
		// cross.
		hold(MsiPropertyUtils.getAttachmentReferenceRegistry(client), file, HELD);
		Message in = routed("test");
		in.setHeader("download", file.getPath());
		Message out = TestServers.send(client, endpoint, in, null).getOut();
		Attachment attachment = out.getAttachments().iterator().next();
		assertArrayEquals(FileUtils.readFileToByteArray(file), FileUtils.readFileToByteArray(attachment.getFile()));
		assertTrue(largestTransfer(2) < SIZE - HELD + 10000);
	}

	@Test
	public void downloadOfAnAttachmentTheClientHoldsWhollyKeepsItsLastModified() throws Exception {
		File file = file("whole.bin", 5000);
		// A fixed timestamp, different from when the file is written here. The check below can
		// then tell whether the client's file carries the source's lastModified.
		file.setLastModified(1000000000000L);
		hold(MsiPropertyUtils.getAttachmentReferenceRegistry(client), file, 5000);
		Message in = routed("test");
		in.setHeader("download", file.getPath());
		Attachment attachment = TestServers.send(client, endpoint, in, null).getOut().getAttachments().iterator().next();
		assertArrayEquals(FileUtils.readFileToByteArray(file), FileUtils.readFileToByteArray(attachment.getFile()));
		assertEquals(file.lastModified(), attachment.lastModified());
	}

	@Test
	public void refusesAnAttachmentRequestForAPathOutsideItsSession() throws Exception {
		File secret = file("secret.bin", 1000);
		Message in = routed("test");
		in.setHeader("download", file("download.bin", 1000).getPath());
		// The first reply is read to its end, so this exchange and its session for download.bin
		// are complete before the next request.
		IOUtils.toByteArray(TestServers.post(endpoint, in).getInputStream());
		// This is an attachment request under the same message id, for a file the message never
		// named.
		InputStream reply = TestServers.post(endpoint, TestServers.attachmentRequest(in.getMessageId(), secret)).getInputStream();
		assertEquals(0, IOUtils.toByteArray(reply).length);
		// The server answers with an empty body and reports the reason through SEND_FAILURES.
		assertTrue(TestPerformer.SEND_FAILURES.poll(5, TimeUnit.SECONDS).getCause().getMessage().contains("not in the message session"));
	}
}
