/*
 * Encodes a message, with its headers, attachment metadata and attachment bytes, onto an object
 * stream, and decodes that stream back into a message whose attachments are files on local disk.
 * marshal writes, in order, the message id, the header count and name/value pairs, and the
 * attachment count; for each attachment it writes the id, name, length, last-modified time,
 * checksum, header count and pairs, then the raw file bytes unless the attachment is marked as a
 * reference. unmarshal reads the same fields in the same order, so both sides must stay in step
 * field by field. The registry, checksum resolver and buffer size are shared by both directions,
 * and the registry must be set through init or its setter before unmarshal meets an attachment
 * that carries bytes.
 */
package kr.co.zalsatix.msi.protocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;

import kr.co.zalsatix.msi.Attachment;
import kr.co.zalsatix.msi.ChecksumResolver;
import kr.co.zalsatix.msi.DocumentMessage;
import kr.co.zalsatix.msi.FileAttachment;
import kr.co.zalsatix.msi.IOExceptionWithCause;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.MessageConstants;
import kr.co.zalsatix.msi.NoneContentsAttachment;
import kr.co.zalsatix.msi.context.EngineContext;
import kr.co.zalsatix.msi.context.MessageListener;
import kr.co.zalsatix.msi.registry.AttachmentReference;
import kr.co.zalsatix.msi.registry.AttachmentReferenceRegistry;
import kr.co.zalsatix.msi.registry.MessageRegistryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 메시지와 첨부의 메타 정보를 프로토콜에 따라 인코딩/디코딩하는 구현 클래스
 * 메시지와 첨부의 값을 기록/복원한다.
 *
 */
public class DefaultMessageProtocol extends SerializationMessageProtocol {
	/**
	 * Chunk size in bytes for copying attachment bytes, 16 KiB, used until setBufferSize is given
	 * a positive value.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 16384;
	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Gives unmarshal the local file path for each incoming attachment that carries bytes, and
	 * drops that entry again when the checksum does not match.
	 */
	private AttachmentReferenceRegistry attachmentReferenceRegistry;
	/**
	 * Handed to every attachment that unmarshal builds; a received file's checksum is computed
	 * through it and compared with the sender's checksum.
	 */
	private ChecksumResolver checksumResolver;

    private int bufferSize = DEFAULT_BUFFER_SIZE;


    @PostConstruct
    public void init(EngineContext context) {
		// Takes the registry from the engine context attribute, replacing any value given earlier
		// through the setter.
		this.attachmentReferenceRegistry = context.getAttribute(MessageConstants.ATTACHMENT_REFERENCE_REGISTRY, AttachmentReferenceRegistry.class);
	}

	public void setAttachmentReferenceRegistry(AttachmentReferenceRegistry attachmentReferenceRegistry) {
		this.attachmentReferenceRegistry = attachmentReferenceRegistry;
	}

	public void setChecksumResolver(ChecksumResolver checksumResolver) {
		this.checksumResolver = checksumResolver;
	}

	public void setBufferSize(int bufferSize) {
		// Zero or negative values are ignored and the previous size stays, so setBufferSize(0)
		// leaves 16384.
		if(bufferSize > 0) {
			this.bufferSize = bufferSize;
		}
	}

	/* (non-Javadoc)
	 * @see kr.co.zalsatix.msi.protocol.SerializationMessageProtocol#marshal(kr.co.zalsatix.msi.Message, java.io.ObjectOutputStream, kr.co.zalsatix.msi.context.MessageListener)
	 */
	@Override
	public void marshal(Message message, ObjectOutputStream out, MessageListener messageListener)
			throws IOException {
		logger.trace("enter marshal(Message, ObjectOutputStream)");

		// write message id
		String messageId = message.getMessageId();
		// No field tags are written, so every read in unmarshal must mirror this write order
		// exactly.
		out.writeObject(messageId);
		logger.trace("write message id = " + messageId);

		// write message header
		Map<String, Object> headers = message.getHeaders();
		int headerSize = headers.size();

		// The count goes first so the reader knows how many name/value pairs follow.
		out.writeInt(headerSize);
		logger.trace("write header size = " + headerSize);
		for(Iterator<Entry<String, Object>> it = headers.entrySet().iterator(); it.hasNext(); ) {
			Entry<String, Object> header = it.next();
			String name = header.getKey();
			out.writeObject(name);
			logger.trace("write header name = " + name);
			Object value = header.getValue();
			// Values go through writeObject, so each one must be Serializable or
			// ObjectOutputStream fails.
			out.writeObject(value);
			logger.trace("write header value = " + value);
		}

		// write message attachments
		Collection<Attachment> attachments = message.getAttachments();
		int attachmentSize = attachments.size();

		out.writeInt(attachmentSize);
		logger.trace("write attachment size = " + attachmentSize);
		for(Iterator<Attachment> it = attachments.iterator(); it.hasNext(); ) {
			Attachment attachment = it.next();

			String attachmentId = attachment.getAttachmentId();
			out.writeObject(attachmentId);
			logger.trace("write attachment id = " + attachmentId);

			final String name = attachment.getName();
			out.writeObject(name);
			logger.trace("write attachment name = " + name);
			// This is the full file length, even when only the part after the offset is sent; the
			// receiver uses it to work out how many bytes follow.
			final long length = attachment.length();
			out.writeLong(length);
			logger.trace("write attachment length = " + length);
			long lastModified = attachment.lastModified();
			out.writeLong(lastModified);
			logger.trace("write attachment last modified = " + lastModified);
			String checksum = attachment.getChecksum();
			out.writeObject(checksum);
			logger.trace("write attachment checksum = " + checksum);

			Map<String, Object> attachmentHeaders = attachment.getHeaders();
			int attachmentHeaderSize = attachmentHeaders.size();

			out.writeInt(attachmentHeaderSize);
			logger.trace("write attachment header size = " + attachmentHeaderSize);
			for(Iterator<Entry<String, Object>> itt = attachmentHeaders.entrySet().iterator(); itt.hasNext(); ) {
				Entry<String, Object> header = itt.next();
				String attachmentHeaderName = header.getKey();
				out.writeObject(attachmentHeaderName);
				logger.trace("write attachment header name = " + attachmentHeaderName);
				Object attachmentHeaderValue = header.getValue();
				out.writeObject(attachmentHeaderValue);
				logger.trace("write attachment header value = " + attachmentHeaderValue);
			}


			// A reference attachment sends metadata only, and no bytes follow for it; unmarshal
			// makes the same check so both sides agree on the stream layout.
			boolean attachmentReference = attachment.getHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, Boolean.class, false);

			if(!attachmentReference) {
				// The offset header marks where sending resumes; bytes before it are skipped, so a
				// length of 1000 with offset 400 sends 600 bytes.
				final long offset = attachment.getHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER, Long.class);
				final RandomAccessFile raf = new RandomAccessFile(attachment.getFile(), "r");
				raf.seek(offset);
				logger.trace("write attachment: offset = " + offset);

				// Counts bytes read from the file so the progress timer can report offset plus
				// bytes sent so far.
				final CountingInputStream in = new CountingInputStream(Channels.newInputStream(raf.getChannel()));
				Timer timer = null;
				if(messageListener != null) {
					// A background timer reports progress right away and then every 250 ms; it is
					// cancelled in the finally block on both success and failure.
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							messageListener.onSending(name, offset + in.getByteCount(), length);
						}
					}, 0L, 250L);
				}
				try {
					byte[] buffer = new byte[bufferSize];
					int read = 0;

					// Copies from the offset to the end of the file in bufferSize chunks;
					// readFully fills each chunk, so only the last one can be short.
					while((read = readFully(in, buffer, 0, bufferSize)) != -1) {
						out.write(buffer, 0, read);
					}
					out.flush();
					raf.close();
				} catch(Throwable t) {
					raf.close();
					logger.warn("Exception occurs while " + attachmentId + " saving: offset = " + (offset + in.getByteCount()));
					if(t instanceof IOException) {
						throw (IOException)t;
					} else {
						throw new IOExceptionWithCause(t);
					}
				} finally {
					if(timer != null) {
						timer.cancel();
					}
				}
				// After the timer stops, a final length/length event tells the listener the
				// attachment is complete.
				if(messageListener != null) {
					messageListener.onSending(name, length, length);
				}
				logger.info(attachmentId + " writing completely finished.");
			}
		}
		logger.trace("leave marshal(Message, ObjectOutputStream)");
	}

	/* (non-Javadoc)
	 * @see kr.co.zalsatix.msi.protocol.SerializationMessageProtocol#unmarshal(java.io.ObjectInputStream, kr.co.zalsatix.msi.context.MessageListener)
	 */
	@Override
	public Message unmarshal(ObjectInputStream in,
			MessageListener messageListener) throws IOException, ClassNotFoundException {
		logger.trace("enter unmarshal(ObjectInputStream)");

		String messageId = (String)in.readObject();
		logger.trace("read message id = " + messageId);

		Message message = new DocumentMessage(messageId);

		int headerSize = in.readInt();
		logger.trace("read header size = " + headerSize);
		for(int i=0; i<headerSize; i++) {
			String name = (String)in.readObject();
			logger.trace("read header name = " + name);
			Object value = in.readObject();
			logger.trace("read header value = " + value);

			message.setHeader(name, value);
		}

		int attachmentSize = in.readInt();
		logger.trace("read attachment size = " + attachmentSize);
		for(int i=0; i<attachmentSize; i++) {
			// Holds the decoded metadata until the local file is ready; its headers are later
			// copied onto the FileAttachment.
			NoneContentsAttachment attachment = new NoneContentsAttachment();

			String attachmentId = (String)in.readObject();
			logger.trace("read attachment id = " + attachmentId);
			attachment.setAttachmentId(attachmentId);
			final String name = (String)in.readObject();
			logger.trace("read attachment name = " + name);
			attachment.setName(name);
			final long length = in.readLong();
			logger.trace("read attachment length = " + length);
			attachment.setLength(length);
			final long lastModified = in.readLong();
			logger.trace("read attachment last modified = " + lastModified);
			attachment.setLastModified(lastModified);
			String checksum = (String)in.readObject();
			logger.trace("read attachment checksum = " + checksum);
			attachment.setChecksum(checksum);

			int attachmentHeaderSize = in.readInt();
			logger.trace("read attachment header size = " + attachmentHeaderSize);
			for(int ii=0; ii<attachmentHeaderSize; ii++) {
				String attachmentHeaderName = (String)in.readObject();
				logger.trace("read attachment header name = " + attachmentHeaderName);
				Object attachmentHeaderValue = in.readObject();
				logger.trace("read attachment header value = " + attachmentHeaderValue);

				attachment.setHeader(attachmentHeaderName, attachmentHeaderValue);
			}

			// A reference attachment has no bytes in the stream, so it is added with metadata
			// only; reading bytes here would consume the next attachment's fields.
			boolean attachmentReference = attachment.getHeader(MessageConstants.ATTACHMENT_REFERENCE_HEADER, Boolean.class, false);

			// skip other peer read/write
			if(attachmentReference) {
				attachment.setChecksumResolver(checksumResolver);
				message.addAttachment(attachment);
				continue;
			}

			// The offset header is removed so it is not copied onto the final attachment; when it
			// is absent the offset is 0.
			Object offsetObj = attachment.removeHeader(MessageConstants.ATTACHMENT_OFFSET_HEADER);
			final long offset = offsetObj != null ? (Long)offsetObj : 0L;
			logger.trace(attachmentId + " offset = " + offset);

			AttachmentReference reference = null;
			try {
				// The registry decides which local file receives the bytes; its failure is turned
				// into an IOException naming the attachment id.
				reference = attachmentReferenceRegistry.putAttachmentReference(attachment);
			} catch (MessageRegistryException e) {
				throw new IOExceptionWithCause("Could not found matched attachment reference: attachment id = " + attachment.getAttachmentId(), e);
			}
			File file = new File(reference.getReference());
			// An empty file is created when none exists, so the RandomAccessFile below can open it
			// and seek to the offset.
			if(!file.exists()) {
				logger.trace(attachmentId + " reference file touches: " + file);
				FileUtils.touch(file);
			} else {
				logger.trace(attachmentId + " reference file already exists: " + file);
			}

			// Bytes that follow in the stream; for example, a length of 1000 with offset 400 gives
			// 600 bytes written from position 400. When the result is zero or less, nothing is
			// read and the existing file is accepted with the sender's checksum.
			final long len = length - offset;
			FileAttachment fileAttachment = null;
			if(len > 0L) {
				final RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.seek(offset);
				FileChannel fc = raf.getChannel();

				final CountingOutputStream out = new CountingOutputStream(Channels.newOutputStream(fc));
				Timer timer = null;
				if(messageListener != null) {
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							messageListener.onReceiving(name, offset + out.getByteCount(), length);
						}
					}, 0L, 250L);
				}
				try {
					byte[] buffer = new byte[bufferSize];
					int read = 0;

					// Each read is capped at the bytes still expected so the next object in the
					// stream is not consumed; for example, len 20000 with a 16384 buffer reads
					// 16384 and then 3616. An early end of stream just ends the loop.
					for(long l=len; l>0; l -= read) {
						read = readFully(in, buffer, 0, (int)Math.min(bufferSize, l));
						if(read == -1) {
							break;
						}
						out.write(buffer, 0, read);
					}
					out.flush();
					raf.close();
					logger.info(attachmentId + " reading completely finished.");
					if(messageListener != null) {
						messageListener.onReceiving(name, length, length);
					}
				} catch(Throwable t) {
					raf.close();
					// The current file length is logged as the position reached, which lets a
					// later transfer resume from there.
					logger.warn("Exception occurs while " + attachmentId + " saving: offset = " + file.length());
					if(t instanceof IOException) {
						throw (IOException)t;
					} else {
						throw new IOExceptionWithCause(t);
					}
				} finally {
					if(timer != null) {
						timer.cancel();
					}
				}

				fileAttachment = new FileAttachment(file, name);
				fileAttachment.setChecksumResolver(checksumResolver);

				// The checksum is computed over the whole local file, including bytes from earlier
				// partial transfers, and compared with the one the sender wrote.
				String refChecksum = fileAttachment.getChecksum();
				if(!checksum.equals(refChecksum)) {
					logger.info(file + " is invalid. not matched: " + checksum + " != " + refChecksum);
					// remove registered attachment
					try {
						// The registry entry is dropped before throwing, so the mismatched file is
						// no longer registered for this attachment id.
						attachmentReferenceRegistry.removeAttachmentReference(attachmentId);
					} catch (MessageRegistryException e) {
						throw new IOExceptionWithCause("Could not remove attachment reference: attachment id = " + attachmentId, e);
					}
					throw new IOException("Invalid attachment checksum: calculated checksum = " + refChecksum);
				}
				logger.info(file + " is valid.");
			} else {
				logger.info(file + " is already exists");
				// Nothing was transferred, so the checksum sent by the peer is stored as given,
				// without computing one.
				fileAttachment = new FileAttachment(file, name, checksum);
				fileAttachment.setChecksumResolver(checksumResolver);
				if(messageListener != null) {
					messageListener.onReceiving(name, length, length);
				}
			}

			// Gives the local file the sender's last-modified time.
			file.setLastModified(lastModified);
			// Carries the remaining headers, now without the offset, over to the attachment that
			// is added to the message.
			for(Iterator<Entry<String, Object>> it = attachment.getHeaders().entrySet().iterator(); it.hasNext(); ) {
				Entry<String, Object> entry = it.next();
				fileAttachment.setHeader(entry.getKey(), entry.getValue());
			}
			message.addAttachment(fileAttachment);
		}
		logger.trace("leave unmarshal(ObjectInputStream)");
		return message;
	}

	/**
	 * Reads until len bytes are read or the stream ends.
	 * Returns the number of bytes read, or -1 if the stream ended before any byte was read.
	 */
	private int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int read = 0;
		int n;
		// InputStream.read may return fewer bytes than asked, so the loop keeps reading; asking
		// for 100 and getting 60 then 40 returns 100, and an end of stream after 60 returns 60.
		for(; len > 0; len -= n) {
			n = in.read(b, off, len);
			if(n < 0) {
				return read > 0 ? read : -1;
			}
			read += n;
			off += n;
		}
		return read;
	}

}
