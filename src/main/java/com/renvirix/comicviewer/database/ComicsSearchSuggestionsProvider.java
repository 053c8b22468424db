/*
 * Keeps the user's recent search query texts in the platform's recent-suggestions store, under its
 * own authority and in query-only mode.
 */
package com.renvirix.comicviewer.database;

import android.content.SearchRecentSuggestionsProvider;

public class ComicsSearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.renvirix.comicviewer.provider.ComicsSearchSuggestionsProvider";

    public ComicsSearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
