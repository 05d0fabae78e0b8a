package com.cysato.android;

import android.app.ActionBar;
import android.app.Activity;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * The action bar calls of CysatoCore, for an activity whose theme has an action bar.
 */
class ActionBarCompat {

    /**
     * Shows the home button as "up"; CysatoCore finishes when it is pressed (see isHome).
     */
    static void activateHome(Activity activity) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) bar.setDisplayHomeAsUpEnabled(true);
    }

    static void setTitle(Activity activity, CharSequence title) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) bar.setTitle(title);
    }

    /**
     * Shows the item in the action bar; pressing it opens a menu of the options. Option i gets
     * the item id 4 + i, which CysatoCore.onOptionsItemSelected turns back into option i.
     */
    static void addToActionBar(Activity activity, MenuItem item, final ArrayAdapter<String> options) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setActionProvider(new ActionProvider(activity) {
            @Override
            public View onCreateActionView() {
                return null;
            }

            @Override
            public boolean hasSubMenu() {
                return true;
            }

            @Override
            public void onPrepareSubMenu(SubMenu menu) {
                menu.clear();
                for (int i = 0; i < options.getCount(); i++)
                    menu.add(Menu.NONE, 4 + i, i, options.getItem(i));
            }
        });
    }

    static boolean isHome(int itemId) {
        return itemId == android.R.id.home;
    }
}
