/*
 * Adapts a standard ZipEntry to IEntryInfo and adds a corrupted flag; the entry name serves as
 * both the current and the original file name.
 */
package com.renvirix.compress;

import java.util.zip.ZipEntry;

public class zipEntryEx extends ZipEntry implements IEntryInfo{
	private boolean corrupted = false;		// 文件是否损坏

	public zipEntryEx(String name) 
	{
		super(name);
	}
	
	public zipEntryEx(ZipEntry entry) {
		super(entry);
	}

	@Override
	public String getFileName() {
		return getName();
	}

	@Override
	public Object getInstance() {
		return this;
	}

	@Override
	public int getFileIndex() {
		// No per-entry index is tracked, so every entry reports 0.
		return 0;
	}

	@Override
	public boolean isFolder() {
		return isDirectory();
	}

	@Override
	public String getOriginFileName() {
		return getName();
	}

	@Override
	public boolean isCorrupted() {
		return corrupted;
	}
	
	@Override
	public void setCorrupted() {
		corrupted = true;
	}
}
