package kr.co.zalsatix.msi.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.zalsatix.msi.Message;
import kr.co.zalsatix.msi.context.MessageListener;

/**
 * 메시지와 첨부의 메타 정보를 프로토콜에 따라 인코딩/디코딩하는 인터페이스
 *
 *
 */
public interface MessageProtocol {

    /**
     * Write mesage and each attachments's protocol infos.
     *
     * @param message the message instance for writing into output stream
     * @param out output stream for writing protocol infos and attachments
     * @param messageListener message watching listener for bandwidth calculating or progress notifying
     * @throws IOException
     */
    public void writeMessage(Message message, OutputStream out, MessageListener messageListener)
        throws IOException;

    /**
     * Read message and each attachments's protocol infos from stream.
     *
     * @param in io stream for reading protocol infos and attachments
     * @param messageListener message watching listener for bandwidth calculating or progress notifying
     * @return the message instance for reading from input stream.
     * @throws IOException
     */
    public Message readMessage(InputStream in, MessageListener messageListener)
        throws IOException;
}
