package cn.com.galvevio.uc.ui.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionSampleProvider extends SearchRecentSuggestionsProvider{
    final static String AUTHORITY = 
        "cn.com.galvevio.uc.ui.search.SearchSuggestionSampleProvider";
    final static int MODE = 1;

    public SearchSuggestionSampleProvider()
    {
        setupSuggestions(AUTHORITY, MODE);
    }
}
