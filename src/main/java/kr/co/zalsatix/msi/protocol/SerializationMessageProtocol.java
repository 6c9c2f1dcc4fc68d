package kr.co.zalsatix.msi.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import kr.co.zalsatix.msi.IOExceptionWithCause;
import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.context.MessageListener;

/**
 * 메시지와 첨부의 메타 정보를 객체 직렬화({@link ObjectOutputStream}/{@link ObjectInputStream})를 통해 인코딩/디코딩하는 구현 클래스의 추상 부모 클래스
 *
 */
public abstract class SerializationMessageProtocol implements MessageProtocol {

    /* (non-Javadoc)
     * @see kr.co.zalsatix.msi.protocol.MessageProtocol#writeMessage(kr.co.zalsatix.msi.Message, java.io.OutputStream, kr.co.zalsatix.msi.context.MessageListener)
     */
    public void writeMessage(Message message, OutputStream out, MessageListener messageListener)
            throws IOException {
        // Buffers the caller's stream unless it is already buffered. A new ObjectOutputStream
        // writes its stream header at construction, so every message carries its own header.
        // readMessage builds a matching new reader per message.
        int bufferSize = 8192;
        if (!(out instanceof BufferedOutputStream)) {
            out = new BufferedOutputStream(out, bufferSize);
        }
        ObjectOutputStream oout = new ObjectOutputStream(out);
        try {
            marshal(message, oout, messageListener);
        } finally {
            // Flushing in finally pushes buffered bytes out even when marshal fails. The caller's
            // stream stays open for further use.
            oout.flush();
            // DO NOT close original stream
        }
    }

    /* (non-Javadoc)
     * @see kr.co.zalsatix.msi.protocol.MessageProtocol#readMessage(java.io.InputStream, kr.co.zalsatix.msi.context.MessageListener)
     */
    public Message readMessage(InputStream in, MessageListener messageListener)
            throws IOException {
        int bufferSize = 8192;
        // BufferedInputStream may read ahead past the end of this message. Bytes that follow in
        // the stream can end up held in this wrapper unless the caller passes a
        // BufferedInputStream.
        if (!(in instanceof BufferedInputStream)) {
            in = new BufferedInputStream(in, bufferSize);
        }
        // DO NOT close original stream
        ObjectInputStream oin = new MessageObjectInputStream(in);
        // ClassNotFoundException is wrapped because readMessage may only throw IOException.
        try {
            return unmarshal(oin, messageListener);
        } catch(ClassNotFoundException e) {
            throw new IOExceptionWithCause(e);
        }
    }

    /**
     * Write mesage and each attachments's protocol infos.
     *
     * @param message the message instance for writing into output stream
     * @param out output stream for writing protocol infos and attachments
     * @param messageListener message watching listener for bandwidth calculating or progress notifying
     * @throws IOException
     */
    public abstract void marshal(Message message, ObjectOutputStream out, MessageListener messageListener)
        throws IOException;

    /**
     * Read message and each attachments's protocol infos from stream.
     *
     * @param in io stream for reading protocol infos and attachments
     * @param messageListener message watching listener for bandwidth calculating or progress notifying
     * @return the message instance for reading from input stream.
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public abstract Message unmarshal(ObjectInputStream in, MessageListener messageListener)
        throws IOException, ClassNotFoundException;
}
