/*
 * Common read view of an archive entry, with a one-way corrupted flag.
 */
package com.renvirix.compress;

public interface IEntryInfo {
	Object getInstance();

	String getFileName();

	String getOriginFileName();

	int getFileIndex();

	boolean isFolder();

	boolean isCorrupted();

	void setCorrupted();
}
