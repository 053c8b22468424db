/*
 * Opens a comic source in the background and extracts single pages from it into a cache folder on
 * request. A caller picks ZIP, RAR or loose-image mode with openZip, openRar or openImage; each
 * starts its own AsyncTask that lists the image entries, sorts them by name without regard to
 * case, and reports each stage through fileCallbackListener, ending with ZIP_STATE_DONE and a
 * result code. Once isOpened() is true, extractItemByIndex writes one entry to a file named by
 * Utils.stringToHex of its name. deleteExtractFile, deleteExtractFolder and release remove those
 * cached files, and release also cancels any running open and closes the archive handles.
 */
package com.renvirix.comicviewer;

import android.os.AsyncTask;
import android.util.Log;

import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.subclass.Utils;
import com.renvirix.compress.IEntryInfo;
import com.renvirix.compress.jnirar;
import com.renvirix.compress.rarEntry;
import com.renvirix.compress.zipEntryEx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * One instance holds one open source at a time: mCompressType decides which task, list and archive
 * handle the public methods consult, so it must match the last open call.
 */
public class FileLibrary {
	private final String TAG = "FileLibrary";
	private final boolean LOG_DEBUG = false;
	
	public static final int COMPRESS_TYPE_ZIP = 0;
	public static final int COMPRESS_TYPE_IMAGE = 1;
	public static final int COMPRESS_TYPE_RAR = 2;

	
	/**
	 * Stage codes sent as the state argument of onStateChanged. The tasks send OPEN_READY, OPEN,
	 * OPEN_DONE (archives only), GET_INFO once per image found, SORT when the list is not empty,
	 * and finally DONE with a result code as the value.
	 */
	public static final int ZIP_OK = 0;
	public static final int ZIP_STATE_OPEN_READY = 0;
	public static final int ZIP_STATE_OPEN = 1;
	public static final int ZIP_STATE_OPEN_DONE = 2;
	public static final int ZIP_STATE_GET_INFO = 3;
	public static final int ZIP_STATE_SORT = 4;
	public static final int ZIP_STATE_DONE = 5;
	public static final int ZIP_STATE_EXTRACT_READY = 6;
	public static final int ZIP_STATE_EXTRACT_DONE = 7;
	/**
	 * Result codes passed as the value with ZIP_STATE_DONE. A task that returns before opening
	 * anything reports NOT_FOUND; a task that throws after that point keeps its initial result of
	 * ZIP_CANCEL.
	 */
	public static final int ZIP_NOT_FOUND = -100;
	public static final int ZIP_CANCEL = -101;
	public static final int ZIP_FAIL = -101;
	
	/**
	 * Archive entries for ZIP and RAR mode, cleared and refilled by the open task on its worker
	 * thread, then sorted, so list positions are sorted positions and not archive positions.
	 */
	private List<IEntryInfo> mEntryList = new ArrayList<IEntryInfo>();
	/**
	 * Full paths of image files next to the opened image, used only in image mode.
	 */
	private List<String> mImageList = new ArrayList<String>();

	private ZipFile mZipFile;
	private jnirar mRarFile;
    private String mCompressFilepath;
    
    private openZipProc mOpenZipTask = null;
    private openRarProc mOpenRarTask = null;
    private openImageProc mOpenImageTask = null;
    /**
     * Set by cancelOpen and reset by each task's onPreExecute; only the ZIP listing loop reads it.
     */
    private boolean mCancel;
    private boolean mIsOpened = false;
    private int mCompressType = COMPRESS_TYPE_ZIP;
    
    /**
     * Sorted position of the image that was opened, so the viewer can start there; it stays 0 when
     * no path matches.
     */
    private int mImageIndex;
    
	/**
	 * Orders entries by their original name without regard to case, so "P02.jpg" sorts after
	 * "p01.jpg" regardless of where each sits in the archive.
	 */
	private static final Comparator<IEntryInfo> sCompressComparator = new Comparator<IEntryInfo>() {
		@Override
		public int compare(IEntryInfo s1, IEntryInfo s2) {
			return s1.getOriginFileName().compareToIgnoreCase(s2.getOriginFileName());
		}
	};

    private static final Comparator<String> sImageComparator = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            return s1.compareToIgnoreCase(s2);
        }
    };


	/**
	 * Receives every stage and result code; progress, done and cancel calls arrive through
	 * AsyncTask callbacks on the main thread, while extract stages arrive on whatever thread calls
	 * extractItemByIndex.
	 */
	public static interface fileCallbackListener {
		void onStateChanged(int state, int value);
	}
	
	/**
	 * 8192-byte chunk size for copying a ZIP entry to disk.
	 */
	private final int OUTPUT_BUFFER_SIZE = 8 * 1024;
	private fileCallbackListener mCallbackListener = null;
	
	public void setFileCallbackListener(fileCallbackListener l) {
		mCallbackListener = l;
	}
	
    private String mExtractFolder;
    
	public FileLibrary() {
	    mExtractFolder = Utils.CACHE_FOLDER;
	}

	/**
	 * Teardown order matters: the running open is cancelled before its archive handle is closed
	 * and nulled, then the cached pages are removed and the instance is marked as not opened.
	 * Close failures are only printed, so the remaining steps still run.
	 */
	public void release() {
		if (isOpening()) {
			cancelOpen();
		}

		if (mZipFile != null) {
			try {
                mZipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
			mZipFile = null;
		}
		
		if (mRarFile != null) {
            try {
                mRarFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
		    mRarFile = null;
		}
       	deleteExtractFolder();
		close();
	}
	
	public void setCompressFilepath(String zipfilepath) {
		mCompressFilepath = zipfilepath;
	}
	
	public String getCompressFilepath() {
		return mCompressFilepath;
	}

	/**
	 * A null folder restores the default cache folder, so later extracts and deletes always have a
	 * target.
	 */
	public void setExtractFolder(String extractto) {
	    mExtractFolder = extractto;
	    if (mExtractFolder == null) mExtractFolder = Utils.CACHE_FOLDER;
	}
	
	public String getExtractFolder() {
	    return mExtractFolder;
	}

	/**
	 * A null path is ignored; while a task of the current type is still running, the path is
	 * stored but no new task starts. mCompressType is set before execute, so the task's
	 * onPreExecute clears the cache under ZIP rules.
	 */
	public void openZip(String filepath) {
		if (filepath != null) {
			mCompressFilepath = filepath;
			if (!isOpening()) {
				mCompressType = COMPRESS_TYPE_ZIP;
				mOpenZipTask = new openZipProc();
				mOpenZipTask.execute(mCompressFilepath);
			}
		}
	}

    public void openRar(String filepath) {
        if (filepath != null) {
            mCompressFilepath = filepath;
            if (!isOpening()) {
                mCompressType = COMPRESS_TYPE_RAR;
                mOpenRarTask = new openRarProc();
                mOpenRarTask.execute(mCompressFilepath);
            }
        }
    }

    /**
     * Image mode checks its own task directly. isOpening() only looks at the task for the current
     * mCompressType.
     */
    public void openImage(String filepath) {
        if (filepath != null) {
            mCompressFilepath = filepath;
            // Image mode checks its own task directly. isOpening() only looks at the task for the
            // current mCompressType.
            if (mOpenImageTask == null || mOpenImageTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                mCompressType = COMPRESS_TYPE_IMAGE;
                mOpenImageTask = new openImageProc();
                mOpenImageTask.execute(mCompressFilepath);
            }
        }
    }

    /**
     * Only clears the opened flag; archive handles and lists stay in place until release or the
     * next open.
     */
    public void close() {
		mIsOpened = false;
	}
	
	/**
	 * cancel(true) makes AsyncTask deliver onCancelled instead of onPostExecute, so listeners get
	 * ZIP_STATE_DONE with ZIP_CANCEL. mCancel also lets the ZIP listing loop stop between entries.
	 */
	public void cancelOpen() {
	    mCancel = true;
		if (mCompressType == COMPRESS_TYPE_ZIP) {
		    if (mOpenZipTask != null) mOpenZipTask.cancel(true);
		}
		else if (mCompressType == COMPRESS_TYPE_RAR) {
            if (mOpenRarTask != null) mOpenRarTask.cancel(true);
		}
        else if (mCompressType == COMPRESS_TYPE_IMAGE) {
            if (mOpenImageTask != null) mOpenImageTask.cancel(true);
        }
	}
	
	/**
	 * Answers only for the task that matches mCompressType; a task of another type may still be
	 * running. A task counts as opening until its status becomes FINISHED.
	 */
	public boolean isOpening() {
        if (mCompressType == COMPRESS_TYPE_ZIP) {
            return (mOpenZipTask != null && !mOpenZipTask.getStatus().equals(AsyncTask.Status.FINISHED));
        }
        else if (mCompressType == COMPRESS_TYPE_RAR) {
            return (mOpenRarTask != null && !mOpenRarTask.getStatus().equals(AsyncTask.Status.FINISHED));
        }
        else if (mCompressType == COMPRESS_TYPE_IMAGE) {
            return (mOpenImageTask != null && !mOpenImageTask.getStatus().equals(AsyncTask.Status.FINISHED));
        }
	    return false;
	}
	
    public boolean isOpened() {
        return mIsOpened;
    }
	
	/**
	 * Counts the list that belongs to the current mode, and is 0 until the open task adds entries.
	 */
	public int getItemCount() {
		int size = 0;
		if (mCompressType == COMPRESS_TYPE_ZIP || mCompressType == COMPRESS_TYPE_RAR) {
			size = mEntryList.size();
		}
		else if (mCompressType == COMPRESS_TYPE_IMAGE) {
		    size = mImageList.size();
		}
		return size;
	}
   
    /**
     * Image mode never reports corruption. For archives, an entry is marked corrupted after an
     * extract fails, so this reflects earlier extract attempts. An out-of-range pos throws from
     * List.get.
     */
    public boolean isCorrupted(int pos) {
    	boolean corrupted = false;
		if (mCompressType == COMPRESS_TYPE_ZIP || mCompressType == COMPRESS_TYPE_RAR) {
    		IEntryInfo entry = mEntryList.get(pos);
    		if (entry != null) {
    			corrupted = entry.isCorrupted();
    		}
    	}
    	return corrupted;
    }
    
    /**
     * Removes one cached page by rebuilding the same hex-encoded path that extractItemByIndex
     * wrote. It does nothing in image mode, since images are read in place, and does nothing for
     * an index outside the entry list.
     */
    public synchronized void deleteExtractFile(int index) {
        if (mCompressType == COMPRESS_TYPE_IMAGE || mExtractFolder == null) return;
        if (index < 0 || index >= mEntryList.size()) return;
        IEntryInfo entry;
        
        try {
        	entry = mEntryList.get(index);
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        	return;
        } catch (Exception e) {
        	e.printStackTrace();
        	return;
        }
        String name = entry.getFileName();
        name = Utils.stringToHex(name);
        String filepath = mExtractFolder + "/" + name;
		File file = new File(filepath);
		if (file.exists()) file.delete();
    }

    /**
     * Deletes the files directly inside the cache folder and then the folder itself. In image mode
     * it returns at once, which includes every openImageProc onPreExecute, since openImage sets
     * the type before starting the task.
     */
    public synchronized void deleteExtractFolder() {
        if (mCompressType == COMPRESS_TYPE_IMAGE || mExtractFolder == null) return;
		File folder = new File(mExtractFolder);
		File file;
		String [] filelist;
        try {
			filelist = folder.list();
			if (filelist != null) {
				for (String filename : filelist) {
					file = new File(mExtractFolder + "/" + filename);
					if (file.exists()) file.delete();
				}
				if (folder.exists()) folder.delete();
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
	/**
	 * Returns the path of the extracted file, or null when nothing usable was written. A null
	 * extractto falls back to mExtractFolder. It needs a finished open and a live handle for the
	 * current archive type; a negative index passes the size check but is caught when List.get
	 * throws. Being synchronized, it cannot interleave with the delete methods on this instance.
	 */
	public synchronized String extractItemByIndex(int index, String extractto) {
        String filepath = null;
		String folder = extractto;
		if (folder == null) {
		    folder = mExtractFolder;
		}
		if (folder == null) return filepath;
		if (!mIsOpened) return filepath;
		if (mCompressType == COMPRESS_TYPE_ZIP) {
            if (mZipFile == null) return filepath;
        }
		else if (mCompressType == COMPRESS_TYPE_RAR) {
            if (mRarFile == null) return filepath;
		}
		if (index >= mEntryList.size()) return filepath;
        try {
            File file = new File(folder);
            // Creates missing parent folders so the file written below has somewhere to go.
            if (!file.exists()) file.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            return filepath;
        }
		IEntryInfo entry;
		try {
	    	entry = mEntryList.get(index);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return filepath;
        } catch (Exception e) {
        	e.printStackTrace();
        	return filepath;
		}
		// READY is only sent once the entry is found; all later failures are caught, so DONE
		// always follows it.
		if (mCallbackListener != null) {
			mCallbackListener.onStateChanged(ZIP_STATE_EXTRACT_READY, 0);
		}
        
        String name = entry.getFileName();
        // The whole name goes through Utils.stringToHex, which encodes each '/', so
        // "comics/ch1/p01.jpg" and "extra/p01.jpg" map to different cache files.
        // deleteExtractFile and BaseImage build the same path, so the three must stay in step.
        name = Utils.stringToHex(name);
        filepath = folder + "/" + name;
		try {
			if (mCompressType == COMPRESS_TYPE_ZIP) {
	            // Any stale copy is removed first so the new bytes are not appended to or mixed
	            // with an older extract.
	            File file = new File(filepath);
	            if (file.exists()) file.delete();
	            file.createNewFile();
				writeFile(mZipFile.getInputStream((ZipEntry)entry.getInstance()), 
						new BufferedOutputStream(new FileOutputStream(file)));
			}
            else if (mCompressType == COMPRESS_TYPE_RAR) {
                File file = new File(filepath);
                if (file.exists()) file.delete();
                // The native extractor needs the entry's index inside the archive, not its
                // position in the sorted list.
                int rarIndex = entry.getFileIndex();
                if (!mRarFile.getExtractedFile(rarIndex, folder, filepath)) {
                    entry.setCorrupted();
                    filepath = null;
                }
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			entry.setCorrupted();
			filepath = null;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, String.format("### %s IOException ###", filepath));
			entry.setCorrupted();
			filepath = null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, String.format("### %s Exception ###", filepath));
			entry.setCorrupted();
			filepath = null;
		}
		// An extract that left no file or an empty one (length 0) counts as a failure; the empty
		// file is deleted so the next call starts fresh.
		if (filepath != null) {
		    File file = new File(filepath);
		    if (!file.exists()) {
		        filepath = null;
		    }
		    else if (file.length() < 1) {
                file.delete();
                filepath = null;		        
		    }
		}
		if (mCallbackListener != null) {
			mCallbackListener.onStateChanged(ZIP_STATE_EXTRACT_DONE, 0);
		}
		return filepath;
	}
	
	/**
	 * Copies until read returns -1, writing only the len bytes actually read, and closes both
	 * streams even when a read or write throws.
	 */
	private void writeFile(InputStream in, OutputStream out)  throws IOException {
		byte[] buffer = new byte[OUTPUT_BUFFER_SIZE];
		int len;
		
		try {
			while((len = in.read(buffer, 0, OUTPUT_BUFFER_SIZE)) > -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
		
	}
	
    /**
     * Lists the image entries of a ZIP file on a worker thread and fills mEntryList with
     * zipEntryEx wrappers that extractItemByIndex later opens.
     */
    private class openZipProc extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String filepath = params[0];
            publishProgress(ZIP_STATE_OPEN_READY, 0);
            if (filepath == null) {
                return ZIP_NOT_FOUND;
            }
            
            File file = new File(filepath);
            if (!file.exists()) {
                return ZIP_NOT_FOUND;
            }

            // Starts as ZIP_CANCEL so any exception after this point, including the cancel check,
            // returns it.
            int result = ZIP_CANCEL;
            try {
                publishProgress(ZIP_STATE_OPEN, 0);
                mEntryList.clear();
                // Any handle from a previous open is closed before the new one replaces it.
                if (mZipFile != null) {
                    try {
                        mZipFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        mZipFile = null;
                    }
                }
                mZipFile = new ZipFile(filepath);
                publishProgress(ZIP_STATE_OPEN_DONE, 0);
                
                Enumeration<? extends ZipEntry> entriesEnum = mZipFile.entries();
                while(entriesEnum.hasMoreElements()) {
				    // Cancellation is checked once per entry; throwing jumps to the generic catch
				    // below with result still ZIP_CANCEL.
				    if (mCancel) {
				        result = ZIP_CANCEL;
				        throw new Exception();
				    }
                    ZipEntry entry = entriesEnum.nextElement();
                    if (!entry.isDirectory()) {
                        // The extension is the text after the last dot, lowercased:
                        // "Vol.1/P01.JPG" gives "jpg". Names without a dot are skipped, and the
                        // first match in FileDataInfo.mImagesExt adds the entry once.
                        int ext_idx = entry.getName().lastIndexOf('.');
                        if (ext_idx != -1) {
							String ext = entry.getName().substring(ext_idx + 1);
							ext = ext.toLowerCase();
							for (String imgExt : FileDataInfo.mImagesExt) {
							    if (imgExt.equalsIgnoreCase(ext)) {
									zipEntryEx entryEx = new zipEntryEx(entry);
									mEntryList.add(entryEx);
									// The value is the entry's position before sorting.
									publishProgress(ZIP_STATE_GET_INFO, mEntryList.size()-1);
									break;
								}
							}
                        }
                    }
                }

                if (mEntryList.size() > 0) {
                    publishProgress(ZIP_STATE_SORT, 0);
            		Collections.sort(mEntryList, sCompressComparator);
                }
                
                result = ZIP_OK;
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
        
        @Override
        protected void onCancelled() {
            if (mCallbackListener != null) {
                mCallbackListener.onStateChanged(ZIP_STATE_DONE, ZIP_CANCEL);
            }
            mOpenZipTask = null;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            // Set whatever the result, so callers need the result value from ZIP_STATE_DONE to
            // tell success from failure.
            mIsOpened = true;
            if (mCallbackListener != null) mCallbackListener.onStateChanged(ZIP_STATE_DONE, result);
            mOpenZipTask = null;
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so a flag left by an earlier
            // cancelOpen cannot stop this run.
            mCancel = false;
            mIsOpened = false;
        	deleteExtractFolder();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each publishProgress call passes a stage and a value, which are forwarded as they
            // are.
            if (mCallbackListener != null) mCallbackListener.onStateChanged(values[0], values[1]); 
        }
    }
    
    /**
     * Same flow as the ZIP task, but over the native RAR reader; the rarEntry objects go straight
     * into mEntryList and keep their archive index for extraction.
     */
    private class openRarProc extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String filepath = params[0];
            publishProgress(ZIP_STATE_OPEN_READY, 0);
            if (filepath == null) {
                return ZIP_NOT_FOUND;
            }
            
            File file = new File(filepath);
            if (!file.exists()) {
                return ZIP_NOT_FOUND;
            }

            int result = ZIP_CANCEL;
            try {
                publishProgress(ZIP_STATE_OPEN, 0);
                
                mEntryList.clear();
                if (mRarFile != null) {
                    try {
                        mRarFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mRarFile = null;
                    }
                }
           		mRarFile = new jnirar(filepath);
           		// If the native open fails, the task returns ZIP_FAIL.
           		if (mRarFile.open() >= 0) {
                    publishProgress(ZIP_STATE_OPEN_DONE, 0);
                
	           		int count = mRarFile.getCount();
	           		// Unlike the ZIP loop, this loop does not check mCancel; only cancel(true) on
	           		// the task affects it.
	           		for(int i=0; i<count; i++) {
	           			rarEntry entry = mRarFile.getEntry(i);
	           			if (!entry.isFolder()) {
                            int ext_idx = entry.getName().lastIndexOf('.');
                            if (ext_idx != -1) {
								String ext = entry.getName().substring(ext_idx + 1);
								ext = ext.toLowerCase();
								for (String imgExt : FileDataInfo.mImagesExt) {
								    if (imgExt.equalsIgnoreCase(ext)) {
										mEntryList.add(entry);
										publishProgress(ZIP_STATE_GET_INFO, mEntryList.size()-1);
										break;
									}
								}
                            }
	           			}
	           		}
           		} else {
           			return ZIP_FAIL;
           		}

                if (mEntryList.size() > 0) {
                    publishProgress(ZIP_STATE_SORT, 0);
            		Collections.sort(mEntryList, sCompressComparator);
                }
                
                result = ZIP_OK;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
        
        @Override
        protected void onCancelled() {
            if (mCallbackListener != null) {
                mCallbackListener.onStateChanged(ZIP_STATE_DONE, ZIP_CANCEL);
            }
            mOpenRarTask = null;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            mIsOpened = true;
            if (mCallbackListener != null) mCallbackListener.onStateChanged(ZIP_STATE_DONE, result);
            mOpenRarTask = null;
        }
        
        @Override
        protected void onPreExecute() {
            mCancel = false;
            mIsOpened = false;
            deleteExtractFolder();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mCallbackListener != null) mCallbackListener.onStateChanged(values[0], values[1]); 
        }
    }
    
    /**
     * Builds the page list from image files in the same folder as the chosen file, sorted by full
     * path ignoring case, and records where the chosen file lands.
     */
    private class openImageProc extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            String filepath = params[0];
            publishProgress(ZIP_STATE_OPEN_READY, 0);
            if (filepath == null) {
                return ZIP_NOT_FOUND;
            }
            
            File file = new File(filepath);
            if (!file.exists()) {
                return ZIP_NOT_FOUND;
            }

            int result = ZIP_CANCEL;
            try {
                publishProgress(ZIP_STATE_OPEN, 0);

                mImageList.clear();
                // Everything before the last '/' is the folder. A path with no '/' throws here,
                // and a folder that cannot be listed leaves scanlist null; both are caught and the
                // task returns ZIP_CANCEL.
                String folder = filepath.substring(0, filepath.lastIndexOf("/")); 
                File scanfolder = new File(folder);
                String[] scanlist = scanfolder.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return (FileDataInfo.getType(filename) == FileDataInfo.TYPE_IMAGES);
                    }
                });
                for (int i=0; i<scanlist.length; i++) {
                    mImageList.add(folder + "/" + scanlist[i]);
                    // The value is the file's position in the unsorted listing.
                    publishProgress(ZIP_STATE_GET_INFO, i);
                }
                
                if (mImageList.size() > 0) {
                    publishProgress(ZIP_STATE_SORT, 0);
                    Collections.sort(mImageList, sImageComparator);
                }
                
                //find start index
                for (int j=0; j<mImageList.size(); j++) {
                    // Matches ignoring case, so "/sd/A.jpg" finds "/sd/a.jpg". With no match
                    // mImageIndex keeps the 0 set in onPreExecute.
                    if (mImageList.get(j).equalsIgnoreCase(filepath)) {
                        mImageIndex = j;
                        break;
                    }
                }
                    
                result = ZIP_OK;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
        
        @Override
        protected void onCancelled() {
            if (mCallbackListener != null) {
                mCallbackListener.onStateChanged(ZIP_STATE_DONE, ZIP_CANCEL);
            }
            mOpenImageTask = null;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            mIsOpened = true;
            if (mCallbackListener != null) mCallbackListener.onStateChanged(ZIP_STATE_DONE, result);
            mOpenImageTask = null;
        }
        
        @Override
        protected void onPreExecute() {
            mCancel = false;
            mIsOpened = false;
            // Reset here so a failed scan cannot leave the start index from a previous folder.
            mImageIndex = 0;
            deleteExtractFolder();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mCallbackListener != null) mCallbackListener.onStateChanged(values[0], values[1]); 
        }
    }
	
    public int getStartImageIndex() {
        return mImageIndex;
    }
    
    /**
     * Returns the same list the open task fills and sorts, so callers see its changes and should
     * read it only after ZIP_STATE_DONE.
     */
    public List<IEntryInfo> getEntryList() {
        return mEntryList;
    }
    
    /**
     * Likewise the live image list, filled on the worker thread during an image open.
     */
    public List<String> getImageList() {
        return mImageList;
    }
}
