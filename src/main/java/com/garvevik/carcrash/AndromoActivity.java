/*
 * Base for the app's screens: onCreate installs the subclass's content, then, when the subclass
 * enables a toolbar, makes R.id.toolbar the action bar with an up arrow only if isParentReachable
 * allows it. The other hooks are empty defaults a subclass may override.
 */
package com.garvevik.carcrash;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Content is set first because findViewById below searches the layout this installs.
        setContentView();
        if(isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        // There may be no action bar when no toolbar was installed and the theme gives none; the
        // title is then dropped.
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle(resId);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        return super.onCreateOptionsMenu(menu);
    }

    public static class ParentRules {
        // The app has one screen, so no screen has a parent to go up to.
        public boolean isAvailable(Context ctx, String theme) {
            return false;
        }
    }
}
