/*
 * A base activity whose lifecycle methods call overridable hooks in a fixed order. onCreate calls
 * setContentView(), binds the toolbar, enables Up when a parent can be reached and schedules
 * onDelayedAdLoad(). onPostCreate resolves the toolbar colors and passes them to
 * onToolbarSwatchReady(), and onDestroy cancels the ad load. An Up press either finishes a detail
 * screen or restarts the first resolvable parent screen. Subclasses change behaviour only by
 * overriding the hook methods.
 */
package com.mivorio.dev455392.app938495;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view, sets up its toolbar (title, Up navigation,
 * colors from the theme's toolbar_theme) and asks the screen to load its ad a moment after it starts.
 */
public class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted once from onCreate on the main looper and removed in onDestroy, so the ad hook runs
     * at most once and only while the screen lives.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The layout set by setContentView() must contain R.id.toolbar; without it there is no
            // action bar, no Up arrow and no color callback.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow shows for detail screens, or when getParentIntent() finds an
                // installed parent; the same checks decide what onOptionsItemSelected does with
                // it.
                if (actionBar != null && (isDetailActivity() || getParentIntent() != null)) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    // The screen has built its views in onCreate (the control bar included): hand it the toolbar colors.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            int background = ThemeAttributes.resolveColor(this, R.attr.colorPrimary);
            // White is the foreground unless the theme names a toolbar theme; a resolved resource
            // of 0 means none was found.
            int foreground = Color.WHITE;
            int toolbarThemeRes = ThemeAttributes.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                foreground = ThemeAttributes.styleColor(ThemeAttributes.resolveThemeStyle(this, toolbarThemeRes));
            }
            // Window.setStatusBarColor exists only from API 21, hence the version check beside the
            // subclass's opt-in.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(background);
            }
            onToolbarSwatchReady(background, foreground);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending run keeps onDelayedAdLoad from firing after destruction when the
        // screen is closed within the first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's content view; called first thing in onCreate. A screen without one shows none. */
    protected void setContentView() {
    }

    /** The toolbar colors are known: background and foreground; Color.WHITE (-1) means no color. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Whether the screen may navigate Up to one of getParentClassNamesArray(). */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens Up may lead to; the first one that exists (and is not this screen) is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Whether the status bar takes the toolbar's color. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen goes Up by closing itself. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        CharSequence title = getTitle();
        return title != null ? title.toString() : "";
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Called once, a moment after the screen was created, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu). addCommonItems asks for menu items common to all
     * screens; this app has none, so the menu stays as the screen made it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Both the inflater and addCommonItems are ignored; the result is whatever
        // AppCompatActivity returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Intent parentIntent = getParentIntent();
            if (parentIntent != null) {
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance in the task forward
                // and drops the screens above it instead of stacking a new copy; this screen then
                // finishes itself.
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parentIntent);
                finish();
                return true;
            }
        }
        // Home presses that neither branch handles, and all other items, go to the framework.
        return super.onOptionsItemSelected(item);
    }

    private Intent getParentIntent() {
        // Returns null unless the subclass opts in, returns a non-null array and one of its names
        // resolves. For {null, this class, "x.Main"}, the first two are skipped and x.Main is used
        // if the package manager knows it.
        if (!isParentReachable()) {
            return null;
        }
        String[] classNames = getParentClassNamesArray();
        if (classNames == null) {
            return null;
        }
        for (String className : classNames) {
            if (className == null || className.equals(getClass().getName())) {
                continue;
            }
            Intent intent = new Intent().setClassName(this, className);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }

    /** Tells whether a family of themes is available on this device. */
    static class ThemeChecker {

        ThemeChecker() {
        }

        /** "material" needs Android 5.0 (API 21); other names are not known. */
        boolean isSupported(Context context, String themeName) {
            // Only the name "material" is recognized, and it is supported from API 21; any other
            // name, null included, gives false.
            if ("material".equals(themeName)) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            }
            return false;
        }
    }
}
