/*
 * Holds metadata for one RAR entry, filled through its setters, and exposes it through IEntryInfo.
 * setName depends on call order: the index and attribute must be set before it. Once an index
 * exists, a file's name is replaced by a generated one, while the given name is kept as the
 * original name.
 */
package com.renvirix.compress;

public class rarEntry implements IEntryInfo{
	private static final String TAG = "rarEntry";
	private String name;
	private String originname;
	private String comment;
	private int index = -1;
	private long time = -1;
	private long crc = -1;
	private long size = -1;
	private long csize = -1;
	private int method = -1;
	private int attrb = -1; // 可通过此字段判断是否目录
	private byte[] extra;
	private boolean corrupted = false;		// 文件是否损坏
	
	public void setIndex(int idx){
		index = idx;
	}
	
	public int getIndex(){
		return  index;
	}
	
	/**
	 * 设置文件名时，若已设置index且不是目录，则按第index个文件进行改名处理
	 * @param s 文件名
	 */
	public void setName(String s){
		originname = s;
		if (index == -1) {
			name = s;
		} else {
			boolean isfile = true;
			// Bit 0x10 marks a directory, and an attribute still at -1 counts as a file here.
			if (attrb != -1 && (attrb & 0x10) != 0) {
				isfile = false;
			}
			if (isfile) {
				// The extension is taken from the last path segment only; none gives an empty one.
				String file=s.substring(s.lastIndexOf("/")+1);
				String str=file.lastIndexOf(".") < 0 ? "" : file.substring(file.lastIndexOf(".")+1);
				// For example, index 3 with "dir/page.jpg" gives "rar_comic_3.jpg", and a name
				// with no dot gives "rar_comic_3.".
				name = String.format("%s_comic_%d.%s", "rar", index, str);
			} else {
				name = s;
			}
		}
	}
	
	public String getName(){
		return name;
	}
	
	public void setAttrb(int a)
	{
		attrb = a;
	}
	
	public void setSize(int s){
		size = s;
	}
	
	public long getSize(){
		return size;
	}
	
	public void setCompressedSize(int s){
		csize = s;
	}
	
	public long getCompressedSize(){
		return csize;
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
		return getIndex();
	}

	@Override
	public boolean isFolder() {
		return ((attrb & 0x10) != 0);
	}

	@Override
	public String getOriginFileName() {
		return originname;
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
