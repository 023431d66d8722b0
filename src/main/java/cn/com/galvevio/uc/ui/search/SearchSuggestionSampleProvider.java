/*
 * Content provider that keeps recent search queries; AUTHORITY and MODE must equal what
 * SearchFriendsResult passes to SearchRecentSuggestions.
 */
package cn.com.galvevio.uc.ui.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider{
    final static String AUTHORITY = 
        "cn.com.galvevio.uc.ui.search.SearchSuggestionSampleProvider";
    final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionSampleProvider()
    {
        setupSuggestions(AUTHORITY, MODE);
    }
}
