package example.host;

import android.app.Activity;
import android.os.Bundle;

import com.cysato.android.CysatoCoreService;
import com.cysato.android.CysatoHelpDeskSearchView;

/**
 * The host's help-desk screen: a CysatoHelpDeskSearchView for the host's app id, which searches
 * the articles as the user types and opens the one picked, and the offline copy of the articles.
 */
public class HelpDeskActivity extends Activity {

    private CysatoHelpDeskSearchView search;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the offline article copy for this app id before the search view is built. The
        // settings live in static state, so they outlive this activity; the tests clear them
        // before each test.
        CysatoCoreService.setupArticleCache(getApplicationContext(), ChatActivity.APP_ID, false);
        search = new CysatoHelpDeskSearchView(this);
        setContentView(search);
        search.setAppId(ChatActivity.APP_ID);
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed before the activity, while the activity is still intact.
        search.destroy();
        super.onDestroy();
    }
}
