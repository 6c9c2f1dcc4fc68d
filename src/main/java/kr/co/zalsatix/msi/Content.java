package kr.co.zalsatix.msi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface to provide means of getting input and output stream on arbitrary
 * resource.
 * 
 */
public interface Content {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;
}
