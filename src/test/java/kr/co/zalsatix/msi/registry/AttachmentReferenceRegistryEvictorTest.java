/*
 * Runs an AttachmentReferenceRegistryEvictor over a file registry with four cases: a current
 * reference, one backdated past the outdated limit, one whose file was deleted, and a file in the
 * attachment directory with no reference. After a run, only the current reference and its file
 * remain. Once the evictor is closed, a new unregistered file is left alone.
 */
package kr.co.zalsatix.msi.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import kr.co.zalsatix.msi.FileAttachment;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttachmentReferenceRegistryEvictorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FileAttachment attachment(String name) throws Exception {
		File file = folder.newFile(name);
		FileUtils.writeStringToFile(file, name, "UTF-8");
		return new FileAttachment(file);
	}

	private static void waitFor(File file, boolean exists) throws InterruptedException {
		// Polls every 100 ms for at most 50 rounds, about five seconds, and returns on timeout
		// without failing; the assertions after it catch that case.
		for (int i = 0; i < 50 && file.exists() != exists; i++)
			Thread.sleep(100);
	}

	@Test
	public void removesOutdatedMissingAndUnknownFilesUntilClosed() throws Exception {
		SimpleAttachmentReferenceSaveStrategy strategy = new SimpleAttachmentReferenceSaveStrategy();
		strategy.setRootDirectory(folder.newFolder("attachments"));
		FileAttachmentReferenceRegistry registry = new FileAttachmentReferenceRegistry(strategy);
		FileAttachment kept = attachment("kept.txt");
		FileAttachment outdated = attachment("outdated.txt");
		FileAttachment missing = attachment("missing.txt");
		File keptFile = new File(registry.putAttachmentReference(kept).getReference());
		AttachmentReference old = registry.putAttachmentReference(outdated);
		// 3 × 24 × 3600 × 1000 = 259,200,000 ms, three days back, checked against the limit of 2
		// given to setDeleteOutdated below.
		old.setCreatedOn(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		File outdatedFile = new File(old.getReference());
		assertTrue(new File(registry.putAttachmentReference(missing).getReference()).delete());
		// Created through the strategy but never registered, so no reference points at it.
		File unknown = strategy.createNewFile();

		AttachmentReferenceRegistryEvictor evictor = new AttachmentReferenceRegistryEvictor();
		evictor.setAttachmentReferenceRegistry(registry);
		evictor.setInterval(1);
		evictor.setDeleteOutdated(2);
		evictor.setDeleteNotExists(true);
		evictor.setDeleteUnknowns(true);
		evictor.start();
		// Only the unknown file's removal is awaited; the checks on the other entries assume the
		// same run handled them.
		waitFor(unknown, false);
		evictor.close();

		assertFalse(unknown.exists());
		assertFalse(outdatedFile.exists());
		assertNull(registry.getAttachmentReference(outdated));
		assertNull(registry.getAttachmentReference(missing));
		assertNotNull(registry.getAttachmentReference(kept));
		assertTrue(keptFile.exists());
		assertEquals(1, registry.getAttachmentReferences().size());

		File later = strategy.createNewFile();
		// The file must still exist after 1.5 s, which shows close stopped further runs.
		Thread.sleep(1500);
		assertTrue(later.exists());
	}
}
