/*
 * Keeps the in-memory lists a comic viewer shows: one folder's listing, title search results and
 * recently opened files, built from the file system and a content provider. scanFolder fills a
 * staging cache with a parent-folder entry, subfolders and comic or image files.
 * copyBrowseCacheList then publishes that cache into the browse list, so a scan can be prepared
 * with justCache and shown later. searchQuery and scanRecentData query the provider's resume table
 * and keep only rows whose file still exists, adding stored reading data and a thumbnail path to
 * each. Browse lookups work by position or path, and deleteFile removes a path from disk, from all
 * three lists and from stored thumbnail and bookmark data.
 */
package com.renvirix.comicviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.renvirix.comicviewer.adapter.FileDataInfo;
import com.renvirix.comicviewer.database.ComicsDB;
import com.renvirix.comicviewer.database.ComicsProvider;
import com.renvirix.comicviewer.subclass.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataInfoManager
{
    /**
     * Label of the parent-folder entry that scanFolder puts in front of a folder's contents when
     * the folder is at least two levels deep.
     */
    public static final String UP_FOLDER_LABEL = ". .";
    /**
     * Cap on mRecentList; scanRecentData stops reading the cursor once this many existing files
     * are collected.
     */
    private static final int MAX_RECENT_LIST = 20;
    
    /**
     * Used to reach the content resolver and passed to the ComicsDB helpers.
     */
    private Context           mContext;

    private String            mScanFolder = "";
    /**
     * True once a scan has been published into mBrowseList; scanFolder resets it and only
     * copyBrowseCacheList sets it.
     */
    private boolean           mDataLoaded = false;
    /**
     * True while mCacheList holds a finished scan that has not yet been copied to mBrowseList.
     */
    private boolean           mCacheLoaded = false;

    private List<FileDataInfo>  mBrowseList = new ArrayList<FileDataInfo>();
    private List<FileDataInfo>  mSearchList = new ArrayList<FileDataInfo>();
    private List<FileDataInfo>  mRecentList = new ArrayList<FileDataInfo>();
    /**
     * Staging area for scanFolder; its entries are moved into mBrowseList by copyBrowseCacheList.
     */
    private List<FileDataInfo>  mCacheList = new ArrayList<FileDataInfo>();

    /**
     * Orders by full path, ignoring case. A folder's parent path is a prefix of every child path,
     * so the up entry (e.g. /sdcard) sorts before /sdcard/comics/... and stays first among
     * directories.
     */
    private static final Comparator<FileDataInfo> sComparator = new Comparator<FileDataInfo>() {
        @Override
        public int compare(FileDataInfo s1, FileDataInfo s2) {
            return s1.getFilepath().compareToIgnoreCase(s2.getFilepath());
        }
    };

    public boolean isDataLoaded() {
        return mDataLoaded;
    }


    public DataInfoManager(Context context) {
        mContext = context;
    }

    
    /**
     * Fills mSearchList with existing files whose stored title contains the query. A null or empty
     * query returns false before the list is cleared, so earlier results stay. Any exception also
     * gives false. A non-null cursor gives true even when nothing matched.
     */
    public boolean searchQuery(String query)
    {
        Cursor cursor = null;
        
        Utils.doGarbageCollection();

        if (query == null || query.length() == 0)
        {
            //the data cannot load for search list
            return false;
        }

        boolean ret = false;
        mSearchList.clear();
        
        ContentResolver resolver = mContext.getContentResolver();
        try 
        {
            String where = String.format("%s LIKE ?", ComicsProvider.KEY_RESUME_TITLE);
            // The percent signs around the query are LIKE wildcards, so "bat" matches a title
            // containing "bat" anywhere; the query is bound as a selection argument rather than
            // pasted into the where text.
            cursor = resolver.query(ComicsProvider.RESUME_URI,
                                                  new String[]{ComicsProvider.KEY_RESUME_DATA}, 
                                                  where, 
                                                  new String[]{"%%" + query + "%%"}, 
                                                  "_title ASC");
                                                  
            if (cursor != null) 
            {
                while (cursor.moveToNext()) {

                    final String filepath = cursor.getString(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_DATA));

                    File file = new File(filepath);
                    // Rows whose file is gone from storage are skipped, not removed from the
                    // provider.
                    if (file.exists())
                    {
                        FileDataInfo info = new FileDataInfo();
                        info.setType(false, file.getName());
                        info.setLabel(file.getName(), true);
                        info.setFilepath(filepath);
                        info.setFileSize(file.length());
                        
                        // read position, total page, rating
                        int[] infos = new int[3];
                        // The cursor only carries the path, so each row costs further provider
                        // lookups for reading data and the bookmark count.
                        ComicsDB.getInfos(mContext.getContentResolver(), file.getPath(), infos);
                        info.setInfos(infos[0], infos[1], infos[2]);
                        
                        info.setLastshotFile(Utils.makeThumbnailFilepath(file.getPath()));
                        
                        info.setBookmarkCount(ComicsDB.getBookmarkCount(mContext.getContentResolver(), filepath));
                        
                        mSearchList.add(info);
                    }
                   
                }
                   
                ret = true; 
            }    
        } 
        catch (SQLException e) {
            ret = false;
            e.printStackTrace();
        }
        catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }
        finally {
            // Closed in finally so the cursor is released on success and on every caught
            // exception.
            if (cursor != null) {
			    cursor.close();
            }
        }
        
        return ret;
    }
    
    
    public int getSearchListCount()
    {
        return mSearchList.size();
    }
    
    public List<FileDataInfo> getSearchList()
    {
        return mSearchList;
    }
    /**
     * Returns null instead of throwing when pos is outside 0..size-1.
     */
    public Object getSearchFileDataInfo(int pos)
    {
        Object info = null;
        
        if (pos >= 0 && pos < mSearchList.size())
        {
            info = mSearchList.get(pos); 
        }

        return info;
    }

    /**
     * Linear, case-insensitive match on the full path that returns the first hit or null; a null
     * filepath never matches, since equalsIgnoreCase(null) is false.
     */
    public Object getSearchFileDataInfo(String filepath)
    {
        Object info = null;

        for (int i=0; i<mSearchList.size(); i++)
        {
            if (mSearchList.get(i).getFilepath().equalsIgnoreCase(filepath))
            {
                info = mSearchList.get(i); 
                break;    
            }
        }

        return info;
    }

    /*
      Begin scan the Folder and save the file list.
    */
    public boolean scanFolder(String folder, boolean justCache)
    {
        if (folder == null || folder.length() == 0)
        {
            return false;   
        }

        // From here on, every failure return leaves mCacheList empty and mDataLoaded false, while
        // mBrowseList keeps the previous listing until the final branch.
        if (mCacheList != null)
        {
            mCacheList.clear();
        }

        mDataLoaded = false;
        mScanFolder = folder;
        List<FileDataInfo> dirList = new ArrayList<FileDataInfo>();
        List<FileDataInfo> fileList = new ArrayList<FileDataInfo>();
        
        // A split length above 2 means at least two path levels: "/sdcard/comics" gives ["",
        // "sdcard", "comics"] and gets an up entry, while "/sdcard" gives ["", "sdcard"] and does
        // not.
        String[] folderSplit = mScanFolder.split("/");
        if (folderSplit != null && folderSplit.length > 2)
        {
            FileDataInfo infoData = new FileDataInfo();
            infoData.setUpFolder();
            infoData.setLabel(UP_FOLDER_LABEL, false);
            
            // The parent path is rebuilt from every component but the last: "/sdcard/comics"
            // becomes "sdcard/comics", then ["sdcard", "comics"], then "/sdcard".
            String[] depthList = folder.substring(1, folder.length()).split("/");
            int totalDepthCount = depthList.length;
            String filepath = "";
                        
            for (int i=0; i<totalDepthCount - 1; i++)
            {
                filepath += ("/" + depthList[i]); 
            }
            
            infoData.setFilepath(filepath);
            dirList.add(infoData);
        }
           
        File scanFolder = new File(mScanFolder);
        // The up entry is already in dirList, but a missing folder still returns false with
        // nothing cached.
        if (scanFolder == null || scanFolder.exists() == false)
        {
            return false;
        }
        
        // The filter keeps every directory, and keeps a file only if FileDataInfo classifies its
        // name as comics or images; hidden entries pass here and are dropped in the loop below.
        String[] fileArray = scanFolder.list(new FilenameFilter() {
            
            @Override
            public boolean accept(File currentFolder, String filename) {
                boolean accepted = true;

                File tmpFile = new File(currentFolder.getAbsolutePath() + "/" + filename);
                if (!tmpFile.isDirectory())
                {
                    // only comics and images are listed
                    int mimetype = FileDataInfo.getType(filename);
                    if (mimetype == FileDataInfo.TYPE_COMICS || mimetype == FileDataInfo.TYPE_IMAGES)
                    {
                        accepted = true;
                    }
                    else
                    {
                        accepted = false;
                    }
                }
                
                return accepted;
            }
        });
        
        // An empty non-root folder gets past this check because dirList holds the up entry, so it
        // ends with a one-entry listing and returns true.
        if (dirList.size() == 0 && (fileArray == null || fileArray.length <= 0))
        {            
            return false;
        }

        if (fileArray != null)
        {
            // Arrays.asList is backed by fileArray, so this sort reorders fileArray in place and
            // the loop walks names in case-insensitive order; the final order is still set by
            // sComparator below.
            final List<String> fileListString = Arrays.asList(fileArray); 
            Collections.sort(fileListString, String.CASE_INSENSITIVE_ORDER);
            for (int i=0; i<fileArray.length; i++)
            {
                File file = new File(mScanFolder + "/" + fileArray[i]);
                // Hidden files and folders are skipped here even though the filter accepted them.
                if (!file.isHidden())
                {
                    if (file.isDirectory())
                    {
                        FileDataInfo infoData = new FileDataInfo();
                        infoData.setType(true, "");
                        infoData.setLabel(file.getName(), false);
                        infoData.setFilepath(file.getPath());
                        dirList.add(infoData);
                    }
                    else
                    {
                        FileDataInfo infoData = new FileDataInfo();
                        infoData.setType(false, file.getName());
                        infoData.setLabel(file.getName(), true);
                        infoData.setFilepath(file.getPath());
                        infoData.setFileSize(file.length());
                        
                        // read position, total page, rating
                        int[] infos = new int[3];
                        ComicsDB.getInfos(mContext.getContentResolver(), file.getPath(), infos);
                        infoData.setInfos(infos[0], infos[1], infos[2]);
                        
                        infoData.setLastshotFile(Utils.makeThumbnailFilepath(file.getPath()));
                        
                        infoData.setBookmarkCount(ComicsDB.getBookmarkCount(mContext.getContentResolver(), file.getPath()));
                        
                        fileList.add(infoData);
                    }
                }
            }
        }
        
        fileArray = null;

        //Sorted dirList and fileList
        if (dirList.size() > 0)
        {
            // Directories and files are sorted separately and then concatenated, so every folder,
            // with the up entry first, comes before every file whatever their names.
            Collections.sort(dirList, sComparator);       
        }

        if (fileList.size() > 0)
        {
            Collections.sort(fileList, sComparator);
        }

        if (dirList.size() > 0 || fileList.size() > 0) 
        {
            //add the sorted dirList
            for (FileDataInfo infoData : dirList) 
            {
                mCacheList.add(infoData);
            }
            //add the sorted fileList
            for (FileDataInfo infoData : fileList) 
            {
                mCacheList.add(infoData);
            }

            // With justCache the result stays staged until copyBrowseCacheList publishes it;
            // another scanFolder before then clears it.
            mCacheLoaded = true;

            // If would just add to cache list. no copy cache to browse list
            if (!justCache)
            {
                copyBrowseCacheList();
            }
        }

        if ((dirList.size() > 0) || (fileList.size() > 0))
        {
            return true;
        }
        else
        {
            // Reached when every listed entry was hidden and there is no up entry; the browse list
            // is emptied as well so it no longer shows the old folder.
            mBrowseList.clear();
            mCacheList.clear();
            return false;
        }
        
    }

    /**
     * Moves the staged scan into mBrowseList and empties the cache. It does nothing when no scan
     * is staged, so a second call, or a call before any scan, leaves the browse list untouched.
     * addAll copies the entry references before the cache is cleared, so the browse list keeps
     * them.
     */
    public void copyBrowseCacheList()
    {
        // Cache data ready
        if (mCacheLoaded)
        {
            mBrowseList.clear();
            mBrowseList.addAll(mCacheList);

            if (mCacheList != null)
            {
                mCacheList.clear();
            }

            mDataLoaded = true;
            mCacheLoaded = false;
        }

    }

    public String getScanFolder()
    {
        return mScanFolder;
    }
    
    /**
     * Returns the live list: copyBrowseCacheList clears and refills it and deleteFile removes from
     * it, so callers see those changes.
     */
    public List<FileDataInfo> getBrowseList()
    {
        return mBrowseList;
    }

    public Object getBrowseFileDataInfo(int pos)
    {
        Object info = null;
        
        if (pos >= 0 && pos < mBrowseList.size())
        {
            info = mBrowseList.get(pos); 
        }

        return info;
    }

    public Object getBrowseFileDataInfo(String filepath)
    {
        Object info = null;

        if (filepath == null) return info;

        for (int i=0; i<mBrowseList.size(); i++)
        {
            if (mBrowseList.get(i).getFilepath().equalsIgnoreCase(filepath))
            {
                info = mBrowseList.get(i); 
                break;    
            }
        }

        return info;
    }
    
    /**
     * Finds the first case-insensitive path match and returns the entry before it, which may be a
     * directory or the up-folder item. Returns null when the path is absent or is the first entry.
     */
    public Object getPrevBrowseFileDataInfo(String filepath)
    {
        Object info = null;

        if (filepath == null) return info;

        for (int i=0; i<mBrowseList.size(); i++)
        {
            if (mBrowseList.get(i).getFilepath().equalsIgnoreCase(filepath))
            {
                int prev = i-1;

                if (prev < 0) break;

                info = mBrowseList.get(prev);
                break;    
            }
        }

        return info;
    }

    /**
     * Same search as the previous-entry lookup, returning the entry after the match, or null when
     * the path is absent or is the last entry.
     */
    public Object getNextBrowseFileDataInfo(String filepath)
    {
        Object info = null;

        if (filepath == null) return info;

        for (int i=0; i<mBrowseList.size(); i++)
        {
            if (mBrowseList.get(i).getFilepath().equalsIgnoreCase(filepath))
            {
                int next = i+1;

                if (next >= mBrowseList.size()) break;
                
                info = mBrowseList.get(next);
                break;    
            }
        }

        return info;
    }

    /**
     * Case-insensitive position of the first match; -1 for a null or absent path.
     */
    public int getBrowseFileDataInfoPos(String filepath)
    {
        if (filepath == null) return -1;

        for (int i=0; i<mBrowseList.size(); i++)
        {
            if (mBrowseList.get(i).getFilepath().equalsIgnoreCase(filepath))
            {
                return i;                
            }
        }

        return -1;
    }
    
    public int getBrowseListCount()
    {
        return mBrowseList.size();
    }

    
    /**
     * Removes the first exact, case-sensitive path match from each of the browse, search and
     * recent lists, deleting the file from disk when it exists. Returns true only if the file
     * existed; an entry whose file is already gone is dropped from the lists, yields false and
     * leaves thumbnail and bookmark data alone.
     */
    public boolean deleteFile(String filepath)
    {
        boolean ret = false;
        
        if (filepath == null)
        {
            return ret;
        }
        
        boolean deleted = false;
        for (int i=0; i<mBrowseList.size(); i++)
        {
            FileDataInfo fileInfo = mBrowseList.get(i);
            if (fileInfo != null)
            {
                if (filepath.equals(fileInfo.getFilepath()))
                {
                    if (fileInfo.getFilepath() != null)
                    {
                        File file = new File(fileInfo.getFilepath());
                        if (file != null && file.exists())
                        {
                            // Once one list has deleted the file, exists() is false in the later
                            // lists, so the disk delete is attempted at most once while each list
                            // still drops its entry.
                            file.delete();
                            deleted = true;
                        }
                    }
                
                    fileInfo.clear();
                    // Removing at index i does not disturb the loop because it breaks right after.
                    mBrowseList.remove(i);
                    break;
                }
            }
        }
        
        for (int i=0; i<mSearchList.size(); i++)
        {
            FileDataInfo fileInfo = mSearchList.get(i);
            if (fileInfo != null)
            {
                if (filepath.equals(fileInfo.getFilepath()))
                {
                    if (fileInfo.getFilepath() != null)
                    {
                        File file = new File(fileInfo.getFilepath());
                        if (file != null && file.exists())
                        {
                            file.delete();
                            deleted = true;
                        }
                    }
                
                    fileInfo.clear();
                    mSearchList.remove(i);
                    break;
                }
            }
        }
        
        for (int i=0; i<mRecentList.size(); i++)
        {
            FileDataInfo fileInfo = mRecentList.get(i);
            if (fileInfo != null)
            {
                if (filepath.equals(fileInfo.getFilepath()))
                {
                    if (fileInfo.getFilepath() != null)
                    {
                        File file = new File(fileInfo.getFilepath());
                        if (file != null && file.exists())
                        {
                            file.delete();
                            deleted = true;
                        }
                    }
                
                    fileInfo.clear();
                    mRecentList.remove(i);
                    break;
                }
            }
        }
        
        if (deleted)
        {
            // The thumbnail is located through ComicsDB and removed only if present; the path's
            // bookmarks are then deleted through ComicsDB.
            String thumbFilepath = ComicsDB.getThumbnailFilepath(mContext, filepath);
            if (thumbFilepath != null)
            {
                File thumbFile = new File(thumbFilepath);
                if (thumbFile != null && thumbFile.exists())
                {
                    thumbFile.delete();
                }
            }
            ComicsDB.deleteBookmark(mContext, filepath);          
            
            ret = true;
        }
        
        return ret;
    }


    /**
     * Rebuilds mRecentList from resume rows with a positive last-modify value, newest first,
     * keeping up to MAX_RECENT_LIST existing files. Every path returns false, success included, so
     * callers read the outcome from getRecentList or getRecentListCount.
     */
    public boolean scanRecentData()
    {
        Cursor cursor = null;

        mRecentList.clear();
        
        final ContentResolver resolver = mContext.getContentResolver();
        try 
        {
            String where = String.format("%s > 0", ComicsProvider.KEY_RESUME_LAST_MODIFY);
            String order = String.format("%s DESC", ComicsProvider.KEY_RESUME_LAST_MODIFY);
            cursor = resolver.query(ComicsProvider.RESUME_URI,
                                    new String[]{ComicsProvider.KEY_RESUME_DATA, ComicsProvider.KEY_RESUME_TITLE,
                                            ComicsProvider.KEY_RESUME_THUMBNAIL, ComicsProvider.KEY_RESUME_MIME_TYPE,
                                            ComicsProvider.KEY_RESUME_POSITION, ComicsProvider.KEY_RESUME_PAGE,
                                            ComicsProvider.KEY_RESUME_RATING}, 
                                    where, 
                                    null, 
                                    order);
            if (cursor != null && cursor.getCount() > 0)
            {
                while (cursor.moveToNext()) {

                    final String filepath = cursor.getString(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_DATA));

                    File file = new File(filepath);
                    // Missing files are skipped without counting toward the cap, so older rows can
                    // fill their places.
                    if (file.exists())
                    {
                        final String title = cursor.getString(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_TITLE));
                        final int position = cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_POSITION));
                        final int page = cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_PAGE));
                        final int rating = cursor.getInt(cursor.getColumnIndexOrThrow(ComicsProvider.KEY_RESUME_RATING));
                        
                        FileDataInfo info = new FileDataInfo();
                        // Recent entries take title, position, page and rating straight from the
                        // cursor. Unlike browse and search entries, they get no file size or
                        // bookmark count, and setType receives the full path instead of the file
                        // name.
                        info.setType(false, filepath);
                        info.setLabel(title, true);
                        info.setFilepath(filepath);
                        info.setInfos(position, page, rating);
                        info.setLastshotFile(Utils.makeThumbnailFilepath(filepath));
                        mRecentList.add(info);
    
                        // Checking after each add stops at exactly MAX_RECENT_LIST entries even
                        // when more rows remain.
                        if (mRecentList.size() == MAX_RECENT_LIST)
                        {
                            break;
                        }
                    }
                }
            }
        } 
        catch (SQLException e) {
            // Exceptions are printed and swallowed, leaving whatever entries were added before the
            // failure.
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return false;
    }

    
    /**
     * Returns the live list, which scanRecentData, deleteFile and the recent-deletion methods
     * change in place.
     */
    public List<FileDataInfo> getRecentList()
    {
        return mRecentList;
    }

    
    public int getRecentListCount()
    {
        return mRecentList.size();
    }
    

    /**
     * Calls clear() on every entry, then calls ComicsDB.deleteAllRecent only when the list held at
     * least one non-null entry, then empties the list. Always returns true, and files on disk are
     * untouched.
     */
    public boolean deleteAllRecent()
    {
        boolean deleted = false;
        
        for (int i=0; i<mRecentList.size(); i++)
        {
            FileDataInfo fileInfo = mRecentList.get(i);
            if (fileInfo != null)
            {
                deleted = true;
                fileInfo.clear();
            }
        }

        if (deleted)
        {
            ComicsDB.deleteAllRecent(mContext);            
        }

        mRecentList.clear();
        
        return true;
    }

    /**
     * Drops the first exact-match entry from mRecentList and, only if one was found, removes its
     * recent record through ComicsDB; the file itself stays. Returns false for null or for a path
     * not in the list, even if the database holds it.
     */
    public boolean deleteRecent(String filepath)
    {
        boolean ret = false;
        
        if (filepath == null)
        {
            return ret;
        }
        
        boolean deleted = false;
        for (int i=0; i<mRecentList.size(); i++)
        {
            FileDataInfo fileInfo = mRecentList.get(i);
            if (fileInfo != null)
            {
                if (filepath.equals(fileInfo.getFilepath()))
                {
                    deleted = true;
                    fileInfo.clear();
                    mRecentList.remove(i);
                    break;
                }
            }
        }

        if (deleted)
        {
            ComicsDB.deleteRecent(mContext, filepath);            
            
            ret = true;
        }

        return ret;
    }
		
}
