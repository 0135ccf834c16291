/*
 * Adds a right-side navigation drawer to any screen whose layout contains the drawer view. Both
 * setContentView overrides call setupDrawer after the content is inflated, so findViewById can
 * find the DrawerLayout; when it is found, an ActionBarDrawerToggle is created in the same step.
 * The configuration, menu and post-create overrides forward to that toggle only while drawerLayout
 * is non-null. Screens without the drawer view still get the custom action bar layout, with the
 * home button turned off.
 */
package com.bravolix.hub.activities.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravolix.hub.R;

public class BaseActivity extends ServiceActivity {

    /**
     * Stays null until setupDrawer finds the drawer view. drawerToggle is assigned in that same
     * branch, so the null check here also guards every use of drawerToggle.
     */
    protected DrawerLayout drawerLayout = null;
    protected android.support.v7.app.ActionBarDrawerToggle drawerToggle = null;

    /**
     * Toggles the right-hand drawer. Returns true if the drawer was closed and is now opening.
     */
    protected boolean closeDrawer() {
        // With no drawer in the layout, nothing happens and false is returned.
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)){
                drawerLayout.closeDrawer(Gravity.RIGHT);
                return false;
            }else {
                drawerLayout.openDrawer(Gravity.RIGHT);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerLayout != null) {
            // Lets the toggle refresh its drawer indicator for the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerLayout != null) {
            // The toggle consumes only its own drawer item; any other item falls through to the
            // superclass.
            if (drawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerLayout != null) {
            // Runs after onCreate and state restore, so the toggle's indicator matches whether the
            // drawer came back open or closed.
            drawerToggle.syncState();
        }
    }

    @Override
    public void setContentView(int resId) {
        // Drawer setup must follow inflation, because it looks up views in the new content.
        super.setContentView(resId);
        setupDrawer();
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        super.setContentView(v, params);
        setupDrawer();
    }

    protected void setupDrawer() {
        // The custom action bar view replaces the title whether or not the layout has a drawer.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.action_bar);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.lyDrawerMain);

        if (drawerLayout != null) {
            drawerLayout.setScrimColor(getResources().getColor(R.color.br_nav_drawer_scrim_color));
            // Setup toggling of the drawer
            drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, R.string.OpenDrawer, R.string.CloseDrawer);
            // Registering the toggle as the drawer listener lets it track opening and closing.
            drawerLayout.setDrawerListener(drawerToggle);
            if (actionBar != null) {
                // The drawer is on the right, where the footer's menu button opens it; the
                // toggle's home button would open a left one, so it stays off.
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                // Setup the clickable logo
                ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
                if (ivLogo != null) {
                    ivLogo.setClickable(true);
                    ivLogo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logo clicks are consumed without further action.
                        }
                    });
                }
            }
        } else {
            // Without a drawer, the home button is disabled in the same way, so the action bar
            // offers no up or drawer button.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
        }
    }
}
