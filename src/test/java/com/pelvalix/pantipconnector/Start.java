/*
 * Prints as plain text what a screen shows when the app starts under Robolectric with the stub
 * forum running. start() picks the activity and extras from system properties, runs setup and
 * StubForum.idle, and prints the screen. It then selects every other tab of the first ViewPager in
 * turn and prints again. print() finds the toolbar and pager with a depth-first search, then walks
 * the content view. Each list row becomes one line, each other text its own line, and anything off
 * screen is left out.
 */
package com.pelvalix.pantipconnector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a user would, under Robolectric: the stub forum server on 127.0.0.1, the
 * manifest's launcher activity (or -Dactivity=ClassName with -Dextras=key=value,...), the start-up
 * tasks run to their end, then it prints what the screen shows.
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dactivity=TopicList -Dextras=url=/forum/cooking]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class Start {

    @Rule
    public StubForum forum = new StubForum();

    @Test
    public void start() throws Exception {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            String name = System.getProperty("activity", "");
            // A name without a dot is taken as a class in the app's package, so TopicList becomes
            // the full class name.
            Intent intent = name.isEmpty()
                    ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg)
                    : new Intent().setClassName(pkg, name.contains(".") ? name : pkg + "." + name);
            // Pairs split at their first '=', so a value may hold more '=' but no comma. When the
            // property is unset, the one empty entry has no '=' and is skipped. All extras are
            // strings.
            for (String pair : System.getProperty("extras", "").split(","))
                if (pair.contains("="))
                    intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            StubForum.idle();
            print(activity);
            // A screen with tabs: each of the other tabs in turn, as a user taps them.
            ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
            // first is read once before any tab change, so the opening tab is not printed twice; a
            // screen without a pager or adapter runs no rounds.
            for (int i = 0, first = pager == null ? 0 : pager.getCurrentItem(); pager != null && pager.getAdapter() != null && i < pager.getAdapter().getCount(); i++) {
                if (i == first)
                    continue;
                pager.setCurrentItem(i, false);
                StubForum.idle();
                print(activity);
            }
    }

    static void print(Activity activity) {
        View root = activity.getWindow().getDecorView();
        System.out.println("\nscreen: " + activity.getClass().getSimpleName());
        Toolbar toolbar = find(root, Toolbar.class);
        if (toolbar != null)
            System.out.println("title: " + String.join(" ", texts(toolbar)));
        ViewPager pager = find(root, ViewPager.class);
        if (pager != null && pager.getAdapter() != null) {
            List<String> tabs = new ArrayList<>();
            for (int i = 0; i < pager.getAdapter().getCount(); i++)
                tabs.add((i == pager.getCurrentItem() ? "[" : "") + pager.getAdapter().getPageTitle(i) + (i == pager.getCurrentItem() ? "]" : ""));
            System.out.println("tabs: " + String.join(" | ", tabs));
        }
        System.out.println("shows:");
        // Starting at the content view and skipping the toolbar keeps the title from printing
        // twice.
        rows(root.findViewById(android.R.id.content), toolbar);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
    }

    /** Each row of a list on one line, other text on its own line; only what is on the screen. */
    static void rows(View view, View skip) {
        // getGlobalVisibleRect is false when no part of the view lies inside the window, so rows
        // scrolled out of view are not printed.
        if (view == skip || !view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        // A direct child of a list is one row: its visible texts, depth first, joined with " | ".
        if (view.getParent() instanceof AdapterView || view.getParent() instanceof RecyclerView) {
            List<String> row = texts(view);
            if (!row.isEmpty())
                System.out.println("  " + String.join(" | ", row));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                rows(((ViewGroup) view).getChildAt(i), skip);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * Depth first, a view before its children; the first match is returned, null when there is
     * none.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
