/*
 * Keeps a table of attachment references keyed by attachment id in a concurrent map, saved as one
 * Java-serialized object in a "reference" directory under the save strategy's root. The
 * constructor loads that file if it exists, or else creates it and writes an empty table. Methods
 * that change the map call commit afterwards, which rewrites the whole file.
 * putAttachmentReference gets a new file from the save strategy and records its canonical path.
 * moveAttachmentReferencePath moves that file and stores the new path, and
 * removeAttachmentReference drops the entry and deletes its file.
 */
package kr.co.zalsatix.msi.registry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.IOExceptionWithCause;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileAttachmentReferenceRegistry implements AttachmentReferenceRegistry {
	private static final String REFERENCE_TABLE_NAME = "references.dat";
	
	private final Log logger = LogFactory.getLog(this.getClass());

	private String serverId;
	
	private File tableFile;
	private ConcurrentMap<String, AttachmentReference> referenceTable;
	
	private AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy;
	
	public FileAttachmentReferenceRegistry(AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy) throws IOException {
		// Passes a null server id, so every reference created through this instance carries a null
		// server id.
		this(attachmentReferenceSaveStrategy, null);
	}
	
	@SuppressWarnings("unchecked")
	public FileAttachmentReferenceRegistry(AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy, String serverId) throws IOException {
		this.attachmentReferenceSaveStrategy = attachmentReferenceSaveStrategy;
		
		this.serverId = serverId;
		
		File tableDirectory = new File(attachmentReferenceSaveStrategy.getRootDirectory(), "reference");
		FileUtils.forceMkdir(tableDirectory);
		
		this.tableFile = new File(tableDirectory, REFERENCE_TABLE_NAME);
		if (tableFile.exists()) {
			ObjectInputStream in = null;
			FileInputStream fin = null;
			try {
				int bufferSize = 8192;
				fin = new FileInputStream(tableFile);
				in = new ObjectInputStream(new BufferedInputStream(fin, bufferSize));
				
				// The file holds the whole map as written by commit, and the unchecked cast relies
				// on that; an object of another type fails here with ClassCastException.
				referenceTable = (ConcurrentMap<String, AttachmentReference>)in.readObject();
				logger.debug("attachment reference table loaded from file: " + tableFile);
			} catch(ClassNotFoundException e) {
				throw new IOExceptionWithCause(e);
			} finally {
				// Closing the ObjectInputStream also closes the wrapped FileInputStream, so fin is
				// closed directly only when building the object stream failed.
				try {if (in != null) in.close(); else if (fin != null) fin.close();} catch(IOException e) {}
			}
		} else {
			if (!tableFile.createNewFile()) {
				throw new IOException("Could not create file: " + tableFile);
			}
			
			referenceTable = new ConcurrentHashMap<String, AttachmentReference>();
			// Writes the empty map at once, so the file is never left at zero bytes, which a later
			// readObject could not parse.
			commit();
			logger.debug("attachment reference table create to file: " + tableFile);
		}
	}
	
	@Override
	public File getRootDirectory() {
		return attachmentReferenceSaveStrategy.getRootDirectory();
	}

	@Override
	public Collection<AttachmentReference> getAttachmentReferences() throws MessageRegistryException {
		// Returns a copy, so later changes to the table do not show in the returned collection.
		return new ArrayList<AttachmentReference>(referenceTable.values());
	}

	@Override
	public AttachmentReference getAttachmentReference(Attachment attachment) throws MessageRegistryException {
		return referenceTable.get(attachment.getAttachmentId());
	}

	@Override
	public AttachmentReference getAttachmentReferenceByFilePath(String path) throws MessageRegistryException {
		if (path == null)
			return null;
		
		// Linear scan using exact string equality against the stored canonical path, so a relative
		// or differently spelled path finds nothing; if two entries share a path, the first one
		// met wins.
		for (AttachmentReference reference : referenceTable.values()) {
			if (path.equals(reference.getReference())) {
				return reference;
			}
		}
		
		return null;
	}

	@Override
	public void moveAttachmentReferencePath(String sourcePath, String targetPath) throws MessageRegistryException {
		if (targetPath == null)
			throw new MessageRegistryException("No target file path");
		
		AttachmentReference reference = getAttachmentReferenceByFilePath(sourcePath);
		if (reference == null) {
			throw new MessageRegistryException("No registered attachment reference : source = " + sourcePath);
		}
		
		File refFile = new File(reference.getReference());
		if (!refFile.exists()) {
			throw new MessageRegistryException("Could not find source attachment reference : reference = " + reference.getReference());
		}
		
		File target = new File(targetPath);
		try {
			// Clears any existing file at the target first, because moveFile fails when the
			// destination already exists.
			FileUtils.deleteQuietly(target);
			
			FileUtils.moveFile(refFile, target);
			
			// Stores the canonical form so that later path lookups match the same form put
			// records.
			reference.setReference(target.getCanonicalPath());
			
			commit();
		} catch(IOException e) {
			throw new MessageRegistryException("Could not move attachment reference : reference = " + reference.getReference() + ", destination = " + target);
		}
	}

	@Override
	public synchronized AttachmentReference putAttachmentReference(Attachment attachment) throws MessageRegistryException {
		String attachmentId = attachment.getAttachmentId();
		
		AttachmentReference reference;
		// The method is synchronized, so the check and the insert cannot interleave with another
		// put; an id that already exists returns the stored reference as it is, without a commit.
		if (!referenceTable.containsKey(attachmentId)) {
			reference = new AttachmentReference();
			
			try {
				reference.setAttachmentId(attachmentId);
				reference.setName(attachment.getName());
				reference.setChecksum(attachment.getChecksum());
				reference.setLastModified(attachment.lastModified());
				reference.setUserId(attachment.getHeader("userId", String.class));
				
				File referenceFile = attachmentReferenceSaveStrategy.createNewFile();
				reference.setReference(referenceFile.getCanonicalPath());
			} catch(IOException e) {
				throw new MessageRegistryException("Could not create new file", e);
			}
			reference.setServerId(serverId);
			
			// The entry goes into the map before commit, so the written file includes it.
			referenceTable.put(attachmentId, reference);
			
			try {
				commit();
			} catch(IOException e) {
				throw new MessageRegistryException("commit failure to put attachment reference: id = " + attachment.getAttachmentId(), e);
			}
		} else {
			reference = referenceTable.get(attachmentId);
		}

		return reference;
	}

	@Override
	public AttachmentReference removeAttachmentReference(String attachmentId) throws MessageRegistryException {
		AttachmentReference reference = referenceTable.remove(attachmentId);
		if (reference != null) {
			try {
				// Commit runs before the file is deleted; if commit fails, the entry is restored
				// and the file is left in place, and a failed delete only skips the log line.
				commit();
				
				File file = new File(reference.getReference());
				if (file.delete()) {
					logger.info(file + " deleted");
				}
			} catch(IOException e) {
				referenceTable.put(attachmentId, reference);
				throw new MessageRegistryException("commit failure to put attachment reference: id = " + attachmentId, e);
			}
		}
		
		return reference;
	}
	
	/**
	 * Truncates tableFile and writes the whole map again; it is synchronized on this instance, so
	 * two commits never write the file at the same time.
	 */
	private synchronized void commit() throws IOException {
		ObjectOutputStream out = null;

		try {
			int bufferSize = 8192;
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tableFile), bufferSize));
			out.writeObject(referenceTable);
			out.flush();
		} finally {
			try {if (out != null) out.close();} catch(IOException e) {}
		}
	}
}
