/*
 * Periodically sweeps the attachment reference registry on its own thread. Each sweep drops
 * entries older than a day count or whose file is gone, and deletes plain files in the registry's
 * root directory that no entry points to. init pulls the registry and the interval from the engine
 * context and starts the thread; the delete flags and day count come only from setters. run
 * repeats one sweep per interval until close sets the shared close flag and wakes the sleeping
 * thread through this object's monitor.
 */
package kr.co.zalsatix.msi.registry;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.support.MsiPropertyUtils;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 일정 주기로 {@link kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry} 에 등록된 첨부파일 참조 객체를 확인하여 삭제 기준에 해당하는 객체를 삭제한다.
 * <p>
 * 설정 항목은 다음과 같다. 
 * <ul>
 * 	<li>interval: 체크 주기를 seconds 단위로 설정한다. interval이 0 이하이면 작업을 시작하지 않는다. </li>
 * 	<li>deleteNotExists: true인 경우 레지스트리에 등록되었지만 실제 존재하지 않는 첨부파일 참조를 삭제한다. </li>
 * 	<li>deleteUnknowns: true인 경우 루트 디렉토리에 있지만 레지스트리에 등록되지 않은 파일을 삭제한다. </li>
 * 	<li>deleteOutdated: 0보다 크면 지정한 일수보다 오래 전에 생성된 첨부파일 참조를 삭제한다. </li>
 * </ul>
 * </p>
 */
public class AttachmentReferenceRegistryEvictor implements Runnable {

	private Logger logger = Logger.getLogger(getClass());
	
	/** 체크 주기(초) */
	private int interval;
	
	/** 레지스트리에 등록되었지만 실제 존재하지 않는 첨부파일 삭제여부 */
	private boolean deleteNotExitsts;
	
	/** 레지스트리에 등록되지 않은 첨부파일 삭제여부 */
	private boolean deleteUnknowns;
	
	/** 유효기간(일) */
	private int outdate;
	
	/** 첨부파일 참조 레지스트리 */
	private AttachmentReferenceRegistry attachmentReferenceRegistry;
	
	/**
	 * Written by close and read by the sweep thread; the loop checks it before each sweep and
	 * again, under the monitor, just before waiting.
	 */
	private volatile boolean close;

	/**
	 * Overwrites any registry or interval set through setters, then starts the thread at once; the
	 * delete flags and day count are read afresh on each sweep, so values set after this only
	 * affect sweeps that begin later.
	 */
	@PostConstruct
	public void init(EngineContext context) {
		this.attachmentReferenceRegistry = MsiPropertyUtils.getAttachmentReferenceRegistry(context);
		this.interval = context.getIntegerProperty(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY_EVICTOR_INTERVAL, MessageConstants.DEFAULT_ATTACHMENT_REFERENCE_REGISTRY_EVICTOR_INTERVAL);
		start();
	}
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void setDeleteNotExists(boolean deleteNotExitsts) {
		this.deleteNotExitsts = deleteNotExitsts;
	}
	
	public void setDeleteUnknowns(boolean deleteUnknowns) {
		this.deleteUnknowns = deleteUnknowns;
	}

	public void setDeleteOutdated(int outdate) {
		this.outdate = outdate;
	}

	public void setAttachmentReferenceRegistry(AttachmentReferenceRegistry attachmentReferenceRegistry) {
		this.attachmentReferenceRegistry = attachmentReferenceRegistry;
	}

	public void start() {
		// An interval of zero or less leaves the evictor idle; each call that passes this check
		// starts its own thread running run.
		if(interval > 0) {
			logger.debug("Attachment Reference Registry Evictor will work every " + interval + " seconds");
			(new Thread(this)).start();
		}
	}

	public void run() {
		while(!isClosed()) {
			Date current = new Date(System.currentTimeMillis());
			logger.debug("Attachment Reference Evictor running on " + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(current));
			// Stays null when the registry lookup fails, which skips every check, the unknown-file
			// sweep included, until the next cycle.
			Collection<AttachmentReference> references = null;
			try {
				references = this.attachmentReferenceRegistry.getAttachmentReferences();
			} catch(MessageRegistryException exception) {
				logger.error("Could not get attachment reference list from registry", exception);
			}
			
			// Cutoff is now minus outdate days: with outdate 7 at 12:00 on the 10th, entries
			// created before 12:00 on the 3rd are removed; zero or less turns the age check off.
			Date outdate = null;
			if(this.outdate > 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, -this.outdate);
				outdate = calendar.getTime();
			}
			
			if(references != null) {
				logger.trace("Located Attachment Reference Size: " + references.size());
				Iterator<AttachmentReference> it = references.iterator();
				while(it.hasNext()) {
					AttachmentReference reference = it.next();
					String attachmentId = reference.getAttachmentId();
					if(outdate != null) {
						// getCreatedOn is treated as epoch milliseconds.
						Date createdOn = new Date(reference.getCreatedOn());
						if(createdOn.before(outdate)) {
							if(logger.isDebugEnabled()) {
								DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								logger.debug(attachmentId + " is outdated from " + formatter.format(outdate) + ". it created on " + formatter.format(createdOn));								
							}
							try {
								this.attachmentReferenceRegistry.removeAttachmentReference(attachmentId);
							} catch (MessageRegistryException exception) {
								logger.error("Could not remove attachment reference: attachment id = " + attachmentId, exception);
							}
							// Dropped from the local collection even when the registry removal
							// failed, and continue skips the existence check for an entry already
							// handled.
							it.remove();
							continue;
						}
					} 
					
					if(deleteNotExitsts) {
						// getReference is used as the path of the stored file.
						File file = new File(reference.getReference());
						if(!file.exists()) {
							logger.debug(file + " is located in registry, but it isn't exists");
							try {
								this.attachmentReferenceRegistry.removeAttachmentReference(attachmentId);
							} catch (MessageRegistryException exception) {
								logger.error("Could not remove attachment reference: attachment id = " + attachmentId, exception);
							}
							it.remove();							
						}
					}
				}
				
				if(deleteUnknowns) {
					File directory = this.attachmentReferenceRegistry.getRootDirectory();
					// Only direct children of the root are examined; listFiles gives null when the
					// root is not a readable directory, which becomes an empty list here.
					File[] files = directory.listFiles();
					List<File> evictionTargets = Arrays.asList(files != null ? files : new File[]{});
					Iterator<File> ft = evictionTargets.iterator();
					while(ft.hasNext()) {
						File file = ft.next();
						// Directories are never deleted by this sweep.
						if(!file.isFile()) {
							continue;
						}
						try { 
							// A file counts as known only if the registry matches its canonical
							// path, so entries stored under another form of the same path make the
							// file look unknown and get it deleted.
							AttachmentReference reference = this.attachmentReferenceRegistry.getAttachmentReferenceByFilePath(file.getCanonicalPath());
							if(reference == null) {
								logger.debug(file + " is exists, but it isn't located in registry");
								if(FileUtils.deleteQuietly(file)) {
									logger.trace(file + " is removed");
								}
							}
						} catch(MessageRegistryException exception) {
							logger.error("Could not find attachment reference by file: " + file, exception);
						} catch (IOException exception) {
							logger.error("Could not get file canonical path: " + file, exception);
						}
					}
				}
			}

			if(!isClosed()) {
				Calendar cal = Calendar.getInstance();					
				cal.add(Calendar.SECOND, interval);
				logger.debug("Attachment Reference Evictor next working time: " + (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(cal.getTime()));
				try {
					// Testing close inside the lock means a notify sent between isClosed and wait
					// is not missed, which would otherwise cost a full interval; interval 60 gives
					// a 60000 ms wait that close cuts short.
					synchronized(this) {
						if(!close) wait(interval * 1000);
					}
				} catch (InterruptedException e) {
					// An interrupt ends the loop for good, the same as close.
					break;
				}
			}
		}
		logger.debug("Attachment Reference Evictor shutdowned");
	}

	private synchronized boolean isClosed() {
		return close;
	}

	@PreDestroy
	public synchronized void close() throws Exception {
		// Repeated calls return early; notify wakes the sweep thread if it is waiting so it sees
		// the flag and exits.
		if(close)
			return;
		close = true;
		notify();
	}

}
