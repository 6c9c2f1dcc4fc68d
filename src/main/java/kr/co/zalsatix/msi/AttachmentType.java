/*
 * Kinds of attachment; FILE is the only constant, and FileAttachment returns it.
 */
package kr.co.zalsatix.msi;

public enum AttachmentType {
	FILE;	
}
