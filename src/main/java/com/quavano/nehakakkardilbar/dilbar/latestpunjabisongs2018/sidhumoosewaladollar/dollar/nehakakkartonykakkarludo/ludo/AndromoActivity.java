package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: onCreate sets the subclass's layout, makes its Toolbar the action bar
 * and shows Up when a parent screen is reachable. Analytics and ads are not part of this app, so
 * their hooks have plain defaults.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    /**
     * True makes the layout's R.id.toolbar the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True shows Up in the action bar; Up closes the screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names of the screen's parents, from its resources.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
        else
            setTitle(titleId);
    }

    /**
     * Finishes the subclass's menu. addBaseItems asks for the base's own entries; it has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the status bar color and text color of a toolbar swatch; no swatch is computed
     * here, so nothing calls it.
     */
    protected void onToolbarSwatchReady(int statusBarColor, int swatchTextColor)
    {
    }

    /**
     * Ads are not part of this app: nothing to load.
     */
    public void onDelayedAdLoad()
    {
    }

    public static class ParentActivityHelper
    {
        /**
         * True when the screen's parent classes name an activity other than the screen itself.
         * style names the Up arrow's look; the Toolbar's own arrow serves every style.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            for (String className : activity.getParentClassNamesArray())
            {
                if (className.length() > 0 && !className.equals(activity.getClass().getName()))
                    return true;
            }

            return false;
        }
    }
}
