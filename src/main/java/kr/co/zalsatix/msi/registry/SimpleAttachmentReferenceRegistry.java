package kr.co.zalsatix.msi.registry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kr.co.zalsatix.msi.Attachment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stores no state in memory. Each attachment has a serialized "<id>.ref" file and a data file
 * "<id>" in directory. setDirectory must be called before any other method.
 */
public class SimpleAttachmentReferenceRegistry implements AttachmentReferenceRegistry {
	private File directory;
	
	public SimpleAttachmentReferenceRegistry() {
		
	}
	
	public void setDirectory(File directory) throws IOException {
		this.directory = directory;
		// Creates missing parent directories. It throws if the path exists as a regular file.
		FileUtils.forceMkdir(directory);
	}
	
	@Override
	public File getRootDirectory() {
		return directory;
	}

	@Override
	public AttachmentReference getAttachmentReference(Attachment attachment) throws MessageRegistryException {
		String attachmentId = attachment.getAttachmentId();
		File attachmentReferenceFile = resolveFile(attachmentId + ".ref");
		return attachmentReferenceFile.exists() ? 
				readAttachmentReference(attachmentReferenceFile, false) : 
					null;
	}
	
	@Override
	public AttachmentReference getAttachmentReferenceByFilePath(String path) throws MessageRegistryException {
		if (path == null)
			return null;
		
		File pathFile = new File(path);
		// Only the last name element of path is used as the id, so any path ending in the same
		// name finds the same reference.
		String attachmentId = pathFile.getName();
		File attachmentReferenceFile = new File(directory, attachmentId + ".ref");
		
		return attachmentReferenceFile.exists() ? 
				readAttachmentReference(attachmentReferenceFile, false) : 
					null;
	}

	@Override
	public Collection<AttachmentReference> getAttachmentReferences() throws MessageRegistryException {
		List<AttachmentReference> attachmentReferences = new ArrayList<AttachmentReference>();
		
		final String refFileSuffix = ".ref";
		File[] attachmentReferenceFiles = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(refFileSuffix);
			}
		});
		
		if (attachmentReferenceFiles != null && attachmentReferenceFiles.length > 0) {
			for (File attachmentReferenceFile : attachmentReferenceFiles) {
				// One unreadable .ref file fails the whole listing.
				attachmentReferences.add(readAttachmentReference(attachmentReferenceFile, false));
			}
		}
		
		return attachmentReferences;
	}
	
	@Override
	public void moveAttachmentReferencePath(String sourcePath, String targetPath) throws MessageRegistryException {
		if (targetPath == null)
			throw new MessageRegistryException("No target file path");
		
		File sourceFile = new File(sourcePath);
		if (!sourceFile.exists()) {
			throw new MessageRegistryException("Could not find source attachment reference : reference = " + sourcePath);
		}
		
		try {
			File targetFile = new File(targetPath);
			FileUtils.deleteQuietly(targetFile);
			
			// The move is done first. The prefix delete then runs in the source's old directory,
			// so for source "abc" it removes "abc.ref" there and leaves the target's files alone.
			FileUtils.moveFile(sourceFile, targetFile);
			
			// delete all associated files of this attachment
			String sourceName = sourceFile.getName();
			File sourceParentFile = sourceFile.getParentFile();
			if (sourceParentFile != null && sourceParentFile.isDirectory()) {
				File[] deletedFiles = sourceParentFile.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(sourceName + ".");
					}
				});
				
				if (deletedFiles != null && deletedFiles.length > 0) {
					for (File deletedFile : deletedFiles) {
						FileUtils.deleteQuietly(deletedFile);
					}
				}
			}
		} catch(IOException e) {
			throw new MessageRegistryException("Could not move attachment reference : reference = " 
					+ sourcePath 
					+ ", destination = " + targetPath);
		}
	}

	@Override
	public AttachmentReference putAttachmentReference(Attachment attachment) throws MessageRegistryException {
		String attachmentId = attachment.getAttachmentId();
		
		AttachmentReference attachmentReference;
		
		File attachmentReferenceFile = resolveFile(attachmentId + ".ref");
		if (attachmentReferenceFile.exists()) {
			attachmentReference = readAttachmentReference(attachmentReferenceFile, false);
		} else {
			try {	
				attachmentReference = new AttachmentReference();
				attachmentReference.setAttachmentId(attachmentId);
				attachmentReference.setName(attachment.getName());
				attachmentReference.setChecksum(attachment.getChecksum());
				attachmentReference.setLastModified(attachment.lastModified());
				attachmentReference.setUserId(attachment.getHeader("userId", String.class));
				
				// Any existing data file is replaced by an empty one. The .ref is written last, so
				// a failure before it leaves no .ref behind.
				File attachmentFile = resolveFile(attachmentId);
				if (attachmentFile.exists()) {
					FileUtils.deleteQuietly(attachmentFile);
				}
				FileUtils.touch(attachmentFile);
				attachmentReference.setReference(attachmentFile.getCanonicalPath());
			} catch(IOException e) {
				throw new MessageRegistryException("Could not create attachment reference file: " + attachmentReferenceFile, e);
			}
			
			writeAttachmentReference(attachmentReferenceFile, attachmentReference);
		}
		
		return attachmentReference;
	}
	
	@Override
	public AttachmentReference removeAttachmentReference(String attachmentId) throws MessageRegistryException {
		File attachmentReferenceFile = resolveFile(attachmentId + ".ref");
		
		// The .ref file is read and deleted in one step. A missing or unreadable file throws here,
		// before any associated files are deleted.
		AttachmentReference attachmentReference = readAttachmentReference(attachmentReferenceFile, true);
		
		// delete all associated files of this attachment
		File[] deletedFiles = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(attachmentId + ".");
			}
		});
		
		if (deletedFiles != null && deletedFiles.length > 0) {
			for (File deletedFile : deletedFiles) {
				FileUtils.deleteQuietly(deletedFile);
			}
		}
		
		return attachmentReference;
	}

	/**
	 * Rejects names that resolve to directory itself or outside it. For example, "../x.ref" is
	 * rejected. Path.startsWith compares whole name elements, so /data2/x is not treated as under
	 * /data.
	 */
	private File resolveFile(String name) throws MessageRegistryException {
		File file = new File(directory, name);
		try {
			File base = directory.getCanonicalFile();
			File canonical = file.getCanonicalFile();
			if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath())) {
				throw new MessageRegistryException("Invalid attachment reference name: " + name);
			}
		} catch(IOException e) {
			throw new MessageRegistryException("Invalid attachment reference name: " + name, e);
		}
		return file;
	}

	private AttachmentReference readAttachmentReference(File attachmentReferenceFile, boolean delete) throws MessageRegistryException {
		ObjectInputStream in = null;
		FileInputStream fin = null;
		
		try {
			int bufferSize = 8192;
			fin = new FileInputStream(attachmentReferenceFile);
			in = new ObjectInputStream(new BufferedInputStream(fin, bufferSize));
			return (AttachmentReference)in.readObject();
		} catch(IOException e) {
			throw new MessageRegistryException("Could not read attachment reference file: " + attachmentReferenceFile, e);
		} catch(ClassNotFoundException e) {
			throw new MessageRegistryException("Invalid attachment reference file: " + attachmentReferenceFile, e);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(fin);
			
			// Runs whether or not the read succeeded, so a remove always drops the .ref file, even
			// an unreadable one.
			if (delete) {
				FileUtils.deleteQuietly(attachmentReferenceFile);
			}
		}
	}

	private void writeAttachmentReference(File attachmentReferenceFile, AttachmentReference attachmentReference) throws MessageRegistryException {
		ObjectOutputStream out = null;
		
		try {
			int bufferSize = 8192;
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(attachmentReferenceFile), bufferSize));
			out.writeObject(attachmentReference);
			out.flush();
		} catch(IOException e) {
			throw new MessageRegistryException("Could not write attachment reference file: " + attachmentReferenceFile, e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
}
