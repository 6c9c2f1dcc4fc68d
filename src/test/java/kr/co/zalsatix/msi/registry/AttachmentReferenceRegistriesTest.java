/*
 * Checks the two attachment reference registries inside a temporary folder. The file-based one
 * keeps every reference in a single table under its root. Each step is therefore checked again
 * through a new registry instance that reads that table: storing, lookup by attachment and by
 * path, moving the data file and removing it. The simple one writes a ".ref" file per attachment
 * id beside the data file, removes only the exact id, and refuses an id that would leave its
 * directory.
 */
package kr.co.zalsatix.msi.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.NoneContentsAttachment;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttachmentReferenceRegistriesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileAttachment attachment() throws Exception {
		// TemporaryFolder.newFile fails when the name already exists, so this helper can run only
		// once per test.
		File file = folder.newFile("original.txt");
		FileUtils.writeStringToFile(file, "original", "UTF-8");
		return new FileAttachment(file);
	}

	@Test
	public void fileRegistryKeepsItsTableAcrossInstances() throws Exception {
		SimpleAttachmentReferenceSaveStrategy strategy = new SimpleAttachmentReferenceSaveStrategy();
		File root = new File(folder.getRoot(), "attachments");
		strategy.setRootDirectory(root);
		FileAttachment attachment = attachment();
		// The server id "A" is given only here. The registry built below without one still reads
		// "A" back, so the id is stored with the reference.
		AttachmentReference reference = new FileAttachmentReferenceRegistry(strategy, "A").putAttachmentReference(attachment);
		// The data file is placed directly in the canonical root, while the table sits in its
		// "reference" subdirectory.
		assertEquals(root.getCanonicalFile(), new File(reference.getReference()).getParentFile());
		assertTrue(new File(root, "reference/references.dat").isFile());

		FileAttachmentReferenceRegistry registry = new FileAttachmentReferenceRegistry(strategy);
		AttachmentReference read = registry.getAttachmentReference(attachment);
		assertEquals(attachment.getAttachmentId(), read.getAttachmentId());
		assertEquals("original.txt", read.getName());
		assertEquals(attachment.getChecksum(), read.getChecksum());
		assertEquals("A", read.getServerId());
		assertEquals(reference.getReference(), read.getReference());
		assertEquals(read.getAttachmentId(), registry.getAttachmentReferenceByFilePath(read.getReference()).getAttachmentId());
		// Putting the same attachment again returns the existing path instead of a second file.
		assertEquals(reference.getReference(), registry.putAttachmentReference(attachment).getReference());

		File target = new File(folder.getRoot(), "moved.txt");
		registry.moveAttachmentReferencePath(reference.getReference(), target.getPath());
		assertTrue(target.exists());
		assertFalse(new File(reference.getReference()).exists());
		// A fresh registry sees the canonical target path, so the move was written to the table
		// and not only held in memory.
		assertEquals(target.getCanonicalPath(), new FileAttachmentReferenceRegistry(strategy).getAttachmentReference(attachment).getReference());

		assertEquals(attachment.getAttachmentId(), registry.removeAttachmentReference(attachment.getAttachmentId()).getAttachmentId());
		// Removing the reference also deletes the data file at its moved location.
		assertFalse(target.exists());
		assertNull(new FileAttachmentReferenceRegistry(strategy).getAttachmentReference(attachment));
		try {
			// The old path is no longer registered, so the move throws MessageRegistryException.
			registry.moveAttachmentReferencePath(reference.getReference(), target.getPath());
			fail();
		} catch (MessageRegistryException expected) {
		}
	}

	@Test
	public void simpleRegistryKeepsOneFilePerReference() throws Exception {
		SimpleAttachmentReferenceRegistry registry = new SimpleAttachmentReferenceRegistry();
		File root = folder.newFolder("simple");
		registry.setDirectory(root);
		FileAttachment attachment = attachment();
		AttachmentReference reference = registry.putAttachmentReference(attachment);
		String id = attachment.getAttachmentId();
		assertEquals(new File(root, id).getCanonicalPath(), reference.getReference());
		assertTrue(new File(root, id + ".ref").isFile());
		assertEquals(attachment.getChecksum(), registry.getAttachmentReference(attachment).getChecksum());
		assertEquals(id, registry.getAttachmentReferenceByFilePath(reference.getReference()).getAttachmentId());
		assertEquals(1, registry.getAttachmentReferences().size());
		NoneContentsAttachment other = new NoneContentsAttachment();
		// This id starts with the first one, so the check that its ".ref" file survives shows that
		// removal matches the whole id, not a prefix.
		other.setAttachmentId(id + "-other");
		registry.putAttachmentReference(other);

		assertEquals(id, registry.removeAttachmentReference(id).getAttachmentId());
		assertFalse(new File(root, id + ".ref").exists());
		assertNull(registry.getAttachmentReference(attachment));
		assertTrue(new File(root, id + "-other.ref").isFile());

		reference = registry.putAttachmentReference(attachment);
		// Content is written at the reference path so the move below has data to carry; the target
		// must then hold exactly this text.
		FileUtils.writeStringToFile(new File(reference.getReference()), "received", "UTF-8");
		File target = new File(folder.getRoot(), "moved.txt");
		registry.moveAttachmentReferencePath(reference.getReference(), target.getPath());
		assertEquals("received", FileUtils.readFileToString(target, "UTF-8"));
		// After the move, the directory keeps just two entries, and the other attachment's
		// reference is still readable.
		assertEquals(2, root.list().length);
		assertEquals(id + "-other", registry.getAttachmentReference(other).getAttachmentId());

		NoneContentsAttachment escaping = new NoneContentsAttachment();
		// An id with "../" would resolve outside root. The put must throw, and no "escaped.ref"
		// may appear beside root.
		escaping.setAttachmentId("../escaped");
		try {
			registry.putAttachmentReference(escaping);
			fail();
		} catch (MessageRegistryException expected) {
		}
		assertFalse(new File(folder.getRoot(), "escaped.ref").exists());
	}
}
