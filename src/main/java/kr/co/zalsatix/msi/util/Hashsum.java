/*
 * Adapts a MessageDigest to the Checksum interface and adds helpers that digest a whole stream or
 * file into a zero-padded lowercase hex string. A digest is either created by algorithm name or
 * wrapped as given. getValue and getHashsum both finish the digest, which also resets it, so only
 * the first of them called after updates reflects the data fed in.
 */
package kr.co.zalsatix.msi.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Checksum;

/**
 * {@link MessageDigest} 기반으로 스트림/파일 단위 sum 값을 만든다.
 * 다이제스트 값은 BigInteger를 이용해 16진수 문자열이나 long 값으로 변환한다.
 */
public class Hashsum implements Checksum {

	private MessageDigest digest;
	

	public Hashsum(String algorithm)
			throws NoSuchAlgorithmException {
		
		this.digest = MessageDigest.getInstance(algorithm); 
	}
	
	
	public Hashsum(MessageDigest digest) {
		
		this.digest = digest;
	}

	public void update(int b) {
		// Only the low 8 bits of the int are hashed.
		digest.update((byte) b);
	}

	
	public void update(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	
	public void reset() {
		digest.reset();
	}

	
	public long getValue() {
		byte[] hash = digest.digest();
		// Reads the digest as an unsigned number and keeps its low 64 bits; for a 16-byte digest,
		// these are the last 8 bytes.
		return (new BigInteger(1, hash)).longValue();
	}

	
	public String getHashsum() {
		
		byte[] hash = digest.digest();
		// The width is two hex digits per digest byte, so leading zero bytes survive; a 20-byte
		// digest uses "%040x".
		return String.format("%0" + (hash.length * 2) + "x", new BigInteger(1, hash));
	}


	/**
	 * inputstream의 sum값을 얻어낸다.
	 */
	public static String hashsumFrom(InputStream in, String algorithm)
			throws NoSuchAlgorithmException, IOException {
		
		if (in == null) {
			throw new NullPointerException();
		}
		final int bufferSize = 8 * 1024;

		// The stream is read to its end but not closed; the caller owns it, unlike in the File
		// variant.
		if (!(in instanceof BufferedInputStream)) {
			in = new BufferedInputStream(in, bufferSize);
		}
		Hashsum hashsum = new Hashsum(algorithm);

		byte[] buf = new byte[bufferSize];
		int read = 0;
		while ((read = in.read(buf)) != -1) {
			hashsum.update(buf, 0, read);
		}
		return hashsum.getHashsum();
	}


	/**
	 * 파일의 sum값을 얻어낸다.
	 */
	public static String hashsumFrom(File file, String algorithm)
			throws NoSuchAlgorithmException, IOException {
		
		final int bufferSize = 8 * 1024;
		BufferedInputStream in = new BufferedInputStream(
				new FileInputStream(file), bufferSize);
		try {
			return hashsumFrom(in, algorithm);
		} finally {
			in.close();
		}
	}
	
}
