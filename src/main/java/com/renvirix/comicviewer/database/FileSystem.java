/*
 * Holds a content provider authority and the base content URI built from it.
 */
package com.renvirix.comicviewer.database;

import android.net.Uri;

public class FileSystem {
	public static final String AUTHORITY = "com.renvirix.comicviewer.provider.filesystem";
	public static final Uri CONTENT_URI = Uri.parse(
			new StringBuilder().append("content://").append(AUTHORITY).toString()
			);
}
