/*
 * Resolves and caches the attachment objects an EngineContext needs: the root directory, the save
 * strategy that writes under it, and the attachment reference registry built from that strategy.
 * Each step reads an attribute already stored on the context, or reads properties when that
 * attribute is absent. The directory and the registry are then stored as attributes so later calls
 * reuse them. Building a registry calls the strategy getter, which calls the directory getter, so
 * it also creates the directory on disk.
 */
package kr.co.zalsatix.msi.support;

import java.io.File;
import java.io.IOException;

import javax.management.ReflectionException;
import javax.sql.DataSource;

import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.AttachmentReferenceSaveStrategy;
import kr.co.zalsatix.msi.registry.DataSourceAttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.FileAttachmentReferenceRegistry;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Declared abstract and holding only static methods, so callers use it without creating instances.
 */
public abstract class MsiPropertyUtils {
	private static final Logger logger = Logger.getLogger(MsiPropertyUtils.class);

	/**
	 * The same key serves as both the property name and the attribute name. After the first
	 * successful call, the cached File is returned without reading the property or touching the
	 * disk again.
	 */
	public static File getAttachmentDirectory(EngineContext context) {
		if (context.containsAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY_DIRECTORY)) {
			return context.getAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY_DIRECTORY, File.class);
		}
		
		String directory = context.getProperty(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY_DIRECTORY);
		// No default directory exists, so a missing property makes directory resolution fail.
		if (directory == null) {
			throw new IllegalStateException("No defined directory which uses file attachment reference registry: property = attachment.directory");
		}
		
		File dir = new File(directory);
		try {
			// forceMkdir creates any missing parent directories. It throws IOException if the path
			// exists as a regular file or cannot be created, and that is rethrown here as
			// IllegalStateException.
			FileUtils.forceMkdir(dir);
		} catch (IOException e) {
			throw new IllegalStateException("Could not create directory: " + dir, e);
		}
		// Caching here makes the check at the top of this method return early on every later call
		// for this context.
		context.setAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY_DIRECTORY, dir);
		
		return dir;
	}
	
	/**
	 * Unlike the directory, the strategy is not cached, so each call instantiates a new one. The
	 * class name comes from the property, or from the default constant when the property is unset.
	 */
	public static AttachmentReferenceSaveStrategy getAttachmentReferenceSaveStrategy(EngineContext context) throws ReflectionException, IOException {
		String attachmentReferenceSaveStrategyClassName =
			context.getProperty(MessageConstants.ATTACHMENT_REFERENCE_SAVE_STRATEGY, MessageConstants.DEFAULT_ATTACHMENT_REFERENCE_SAVE_STRATEGY);
		
		AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy = context.instantiate(attachmentReferenceSaveStrategyClassName,
				AttachmentReferenceSaveStrategy.class);
		
		// The root directory is resolved after instantiation, so a missing directory property
		// fails here even when the strategy class loaded fine.
		File rootDirectory = getAttachmentDirectory(context);
		attachmentReferenceSaveStrategy.setRootDirectory(rootDirectory);
		
		return attachmentReferenceSaveStrategy;
	}
	
	/**
	 * Returns the registry cached on the context, or builds one from the registry-type property
	 * and caches it.
	 */
	public static AttachmentReferenceRegistry getAttachmentReferenceRegistry(EngineContext engineContext) {
		AttachmentReferenceRegistry attachmentReferenceRegistry = engineContext.getAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY,
				AttachmentReferenceRegistry.class);

		if (attachmentReferenceRegistry == null) {
			String attachmentRegistryType = engineContext.getProperty(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY_TYPE);
			// -1 stands for an absent property and falls through to the file-based default. A
			// non-numeric value throws NumberFormatException out of this method unwrapped.
			int type = -1;
			if (attachmentRegistryType != null) {
				type = Integer.parseInt(attachmentRegistryType);
			}

			// Only the data-source type constant selects the database-backed registry. Every other
			// number, including -1, gets the file-based one.
			switch (type) {
			case MessageConstants.DATESOURCE_ATTACHMENT_REFERENCE_REGISTRY_TYPE:
				try {
					// The DataSource comes from a context attribute rather than a property, so it
					// must already be stored on the context.
					DataSource dataSource = engineContext.getAttribute(MessageConstants.DATASOURCE, DataSource.class);
					AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy = getAttachmentReferenceSaveStrategy(engineContext);
					String serverId  = engineContext.getProperty(MessageConstants.SERVER_ID_PROPERTY);
					attachmentReferenceRegistry = new DataSourceAttachmentReferenceRegistry(
							dataSource, attachmentReferenceSaveStrategy, serverId);
					logger.info("Use data source based attachment reference registry: base directory = "
							+ attachmentReferenceRegistry.getRootDirectory());
				} catch (Exception e) {
					throw new IllegalStateException("Could not create data source attachment reference registry", e);
				}
				break;
			default:
				try {
					AttachmentReferenceSaveStrategy attachmentReferenceSaveStrategy = getAttachmentReferenceSaveStrategy(engineContext);
					String serverId  = engineContext.getProperty(MessageConstants.SERVER_ID_PROPERTY);
					attachmentReferenceRegistry = new FileAttachmentReferenceRegistry(
							attachmentReferenceSaveStrategy, serverId);
					logger.info("Use file based attachment reference registry: base directory = "
							+ attachmentReferenceRegistry.getRootDirectory());
				} catch (Exception e) {
					throw new IllegalStateException("Could not create file attachment reference registry",	e);
				}
				break;
			}

			// Stored under the same key that DefaultHttpMessageSender tasks read, so those tasks
			// see this instance.
			engineContext.setAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY, attachmentReferenceRegistry);
		}

		return attachmentReferenceRegistry;
	}	
}
