/*
 * Inflates the chart toolbar's menu into a Toolbar, optionally showing every item as an action
 * rather than in the overflow.
 */
package com.taldarel.support;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.taldarel.R;

public class EnhancedMenuInflater {

    public static void inflate(Toolbar toolbar, boolean showAllAsActions) {
        toolbar.inflateMenu(R.menu.chart_toolbar);
        if (showAllAsActions) {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }
}
