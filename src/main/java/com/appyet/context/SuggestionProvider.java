/*
 * Registers the provider's authority with DATABASE_MODE_QUERIES, so each saved suggestion holds
 * only the query text, with no second line.
 */
package com.appyet.context;

import android.content.SearchRecentSuggestionsProvider;

/** Recent search queries, offered as suggestions in the search views. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.hash.samastha.madrasa.online.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
