/*
 * Wraps a native RAR library that is loaded when the class initializes. open passes the path given
 * at construction, and the count, entry and extract calls then work by entry index, with getEntry
 * filling a rarEntry. Each native call holds this object's lock, so calls on one instance run one
 * at a time.
 */
package com.renvirix.compress;

public class jnirar {

	private String mFilepath;

	static
	{
        try {
            // A load failure is only printed, so later native calls would throw
            // UnsatisfiedLinkError.
            System.loadLibrary("unrar_jni");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	public jnirar(String filepath)
	{
		mFilepath = filepath;
	}
	
	public int open()
	{
		int rc = -1;
		// A null or empty path returns -1 without calling native code.
		if (mFilepath == null || mFilepath.length() == 0)
		{
			return rc;
		}

		synchronized (this) 
		{
			rc = rar_open(mFilepath);
		}
		
		return rc;
	}

	public void close()
	{
		synchronized (this) 
		{
			rar_close();
		}
	}
	
	public int getCount()
	{
		int rc = 0;
		synchronized (this) 
		{
			rc = rar_getcount();
		}	
		return rc;
	}

	public rarEntry getEntry(int index)
	{
		rarEntry entry = new rarEntry();
		
		synchronized (this) 
		{
			int rc = rar_getentry(index, entry);
			// A native result of 0 gives null rather than an unfilled entry.
			if (rc == 0)
			{
				entry = null;
			}
		}

		return entry;
	}

	public boolean getExtractedFile(int index, String sourcefile, String targetfile)
	{
		boolean rc = true;
		
		synchronized (this) 
		{		
			if (rar_extractfile(index, sourcefile, targetfile) != 1)
		    {
		    	rc = false;
		    }
		}
		
		return rc;
	}

	//////////////////////////////////////////////////////////////////////////
	// internal JNI method
	private native int rar_open(String filename);
	private native void rar_close();
	private native int rar_getcount();
	private native int rar_getentry(int index, Object obj);
	private native int rar_extractfile(int index, String sourcefile, String targetfile);
}
