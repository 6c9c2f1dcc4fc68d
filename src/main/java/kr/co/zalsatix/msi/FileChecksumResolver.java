package kr.co.zalsatix.msi;

import java.io.File;
import java.io.IOException;

/**
 * 파일을 직접 읽어 checksum 을 계산하는 {@link ChecksumResolver}
 */
public interface FileChecksumResolver extends ChecksumResolver {
	String getChecksum(File file) throws IOException;
}
