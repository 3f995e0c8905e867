/*
 * Hosts the app's single-activity shell: it picks a phone or tablet layout, applies an optional
 * forced Arabic locale with right-to-left layout, fills a side drawer with eight entries, and
 * swaps one content fragment under the tag "content" into the header container. Launch extras can
 * jump straight to the reader, player or prayer times screen. Back presses go first to an open
 * drawer, then to the current fragment, then to the fragment back stack, and finally to a
 * press-twice-to-exit rule. A rating dialog is offered at most once every three days until the
 * user rates or declines.
 */
package com.elteza.muslim;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceScreen;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elteza.muslim.fragment.compass.CompassFragment;
import com.elteza.muslim.fragment.home.HomeFragment;
import com.elteza.muslim.fragment.menu.MenuAdapter;
import com.elteza.muslim.fragment.player.PlayerFragment;
import com.elteza.muslim.fragment.prayertimes.PrayerTimesFragment;
import com.elteza.muslim.fragment.pref.PreferenceListFragment;
import com.elteza.muslim.fragment.pref.PrefsFragment;
import com.elteza.muslim.fragment.reader.ReaderFragment;
import com.elteza.muslim.fragment.webview.HtmlListFragment;
import com.elteza.muslim.model.Book;
import com.elteza.muslim.others.AnalyticsExceptionParser;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.SurasManager;
import com.elteza.muslim.others.ToolbarManager;
import com.elteza.muslim.others.Utils;
import com.elteza.muslim.service.MainService;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

/**
 * Activity owning the drawer menu and the content fragment. It also receives preference-screen
 * attach callbacks from PreferenceListFragment.
 */
public class MainActivity extends ActionBarActivity implements
        PreferenceListFragment.OnPreferenceAttachedListener {
    /**
     * Set in onCreate and read elsewhere as the current activity, for example by the menu adapter
     * and the rating dialog. It holds the most recently created instance.
     */
    public static MainActivity instance;

    /**
     * Stays null when the inflated layout has no drawer_layout view, so every use checks for null
     * first.
     */
    private DrawerLayout drawerMainLayout;
    public ToolbarManager toolbar;
    /**
     * Every content fragment is added under this tag, so findFragmentByTag with it always returns
     * whichever screen is showing.
     */
    private static final String TagContentFrag = "content";
    private static final String TagMenuFrag = "menu";
    /**
     * Values of the int "msg" launch extra that onCreate maps to a starting screen; 0 or a missing
     * extra means no jump.
     */
    public static final int EXTRA_CODE_READER = 1;
    public static final int EXTRA_CODE_PLAYER = 2;
    public static final int EXTRA_CODE_PRAYER_TIME = 3;
    /**
     * True only when the device is both landscape and xlarge. In that mode the drawer is not
     * toggled after navigation or on back.
     */
    public static boolean TabletMode;//for tablet
    public static boolean xlargeScreen = false;
    public static boolean landscape = false;



    /**
     * Last height measured for the sign text view; -1 makes the first layout pass always count as
     * a change.
     */
    private int signheight = -1;


    /**
     * Negative sentinels stored in the rating preference in place of a timestamp, so they can
     * never equal a real System.currentTimeMillis value.
     */
    public static final long RTA_RATED                      = -3;
    public static final long RTA_NEVER                      = -4;

    /**
     * Static, so the two-second exit window is shared across activity instances. onKeyUp finishes
     * the activity while it is true.
     */
    public static boolean doubleBackToExitPressedOnce = false;

    private boolean arabic;
    private ListView drawerMenu;
    private FrameLayout drawerMenuLayout;

    /**
     * The order matters: locale and RTL are applied before setContentView so the layout inflates
     * with them, and the drawer is filled after the layout exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        LOG.e("MainActivity", "onCreate");
        Utils.init(this);
        SurasManager.init(this);
        // A device already in Arabic needs only RTL. Otherwise the stored preference can force the
        // Arabic locale, and RTL follows.
        arabic = Locale.getDefault().getLanguage().equals("ar");
        if (!arabic) {
            arabic = Utils.getPrefs().getBoolean(getString(R.string.pref_app_ar_lang_id), false);
            if (arabic) forceLangArabic();
        }
        if (arabic) forceRTLIfSupported();

        landscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        // Masks the size bits out of screenLayout and compares them with XLARGE; large or smaller
        // screens give false.
        xlargeScreen = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE;

        //if the orientation is landscape and the device is tablet
        if (landscape && xlargeScreen) {//for tablet
            // Tablet layout: the toolbar navigation icon is disabled because the drawer is not
            // toggled from it in this mode.
            setContentView(R.layout.activity_main2);
            toolbar = new ToolbarManager((Toolbar) findViewById(R.id.toolbar));
            toolbar.setMainBackgroundColor(getResources().getColor(R.color.actionbardark));
            toolbar.disableMainNavigationIcon();
            toolbar.setSelectionBackgroundColor(getResources().getColor(R.color.alezan));
            TabletMode = true;
        } else {
            setContentView(R.layout.activity_main);

            toolbar = new ToolbarManager((Toolbar) findViewById(R.id.toolbar));
            toolbar.setMainBackgroundColor(getResources().getColor(R.color.actionbardark));
            toolbar.setSelectionBackgroundColor(getResources().getColor(R.color.alezan));
            TabletMode = false;
        }


        Utils.setStatusBarColor(this, getResources().getColor(R.color.actionbardark));

        // Fills the drawer list; it must run after setContentView because it looks up the drawer
        // views.
        setMenuContent();

        setTitle(R.string.app_name);
        setMenuBackground();



        //start the main service
        Intent svc = new Intent(this, MainService.class);
        // Starts MainService on every creation of the activity, including after a rotation.
        startService(svc);


        try {
            // When the intent has no extras, getExtras() returns null and the resulting exception
            // lands in the catch below. When the extras lack "msg", getInt returns 0, and case 0
            // throws on purpose to reach the same catch.
            int msg = getIntent().getExtras().getInt("msg");
            LOG.e("code", "" + msg);
            switch (msg) {
                case 0:
                    throw new Exception();
                case EXTRA_CODE_READER:
                    switchToReaderFragment();
                    break;
                case EXTRA_CODE_PLAYER:
                    switchToPlayerFragment();
                    break;
                case EXTRA_CODE_PRAYER_TIME:
                    switchToPrayerTimesFragment();
                    break;
            }
        } catch (Exception e) {
            //no extras is found
            Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
            if (f == null) {
                addHomeFragment();
            } else {
                if (!(f instanceof ReaderFragment ||
                        f instanceof HtmlListFragment ||
                        f instanceof PlayerFragment)) {
                    if (f instanceof PrayerTimesFragment) {
                    }
                }
            }
        }


        // The preference holds the time of the last prompt, or one of the RTA sentinels. With the
        // default 0 on a first launch, 0 + 259200000 (3 days in ms) is already past, so the dialog
        // shows at once. After it is cancelled at time T, it shows again from T + 259200000.
        long rated = Utils.getPrefs().getLong(getString(R.string.pref_app_rated), 0L);
        LOG.e("rate app", "" + rated);
        if (rated != RTA_RATED && rated != RTA_NEVER) {
            if (rated + 259200000L <= System.currentTimeMillis())//3 days
                popupRanking();
        }


        EasyTracker.getInstance(this);


        // Set the exception parser to catch exceptions in Fragments and Activities.
        Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
        if (ueh instanceof ExceptionReporter) {
            ExceptionReporter reporter = (ExceptionReporter) ueh;
            reporter.setExceptionParser(new AnalyticsExceptionParser());
        }

    }

    /**
     * Builds the eight drawer titles. Their order must match the positions in the click switch
     * below: 0 home through 7 exit.
     */
    private void setMenuContent() {
        if (findViewById(R.id.drawer_layout) != null)
            drawerMainLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerMenu = (ListView) findViewById(R.id.menu_drawer);
        drawerMenuLayout = (FrameLayout) findViewById(R.id.left_drawer);


        // The index counts up to 8, which fits a byte and exactly fills the array.
        byte i = 0;
        String[] titles = new String[8];

        titles[i++] = getResources().getString(R.string.home);

        titles[i++] = getResources().getString(R.string.quran);
        titles[i++] = getResources().getString(R.string.player);
        titles[i++] = getResources().getString(R.string.prayerTimes);
        titles[i++] = getResources().getString(R.string.compass);
        titles[i++] = getResources().getString(R.string.adhkar);
        titles[i++] = getResources().getString(R.string.settings);
        titles[i++] = getResources().getString(R.string.exit);

        MenuAdapter adapter = new MenuAdapter(MainActivity.instance, titles);
        drawerMenu.setAdapter(adapter);

        drawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // Position 6 opens settings without the back stack, so that selection also closes
                // the drawer on phones. Position 7 finishes the activity.
                switch (pos) {
                    case 0:
                        switchToHomeFragment();
                        break;
                    case 1:
                        switchToReaderFragment();
                        break;
                    case 2:
                        switchToPlayerFragment();
                        break;
                    case 3:
                        switchToPrayerTimesFragment();
                        break;
                    case 4:
                        switchToCompassFragment();
                        break;
                    case 5://HisnAlMuslim
                        switchToHtmlListFragment();
                        break;
                    case 6:
                        switchToPrefFragment(false);
                        break;
                    case 7:
                        finish();
                        break;
                }

            }
        });
    }

    /**
     * Pads the "sign" text view, drawn in the Utils.tf typeface, with a run of 100 copies of one
     * character on each layout pass where its height changes. It stops listening once a pass sees
     * the same height as the one before. Below Honeycomb the view is simply hidden.
     */
    private void setMenuBackground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            findViewById(R.id.sign).setVisibility(View.GONE);
            return;
        }
        final TextView tv = ((TextView) findViewById(R.id.sign));
        tv.setTypeface(Utils.tf);
        final StringBuilder sb = new StringBuilder();
        for (int j = 0; j < 100; j++)
            sb.append("¡");

        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {


                // Each append can change the height and trigger another layout pass, so the
                // listener keeps appending until two passes in a row report equal heights.
                if (signheight != tv.getHeight()) {
                    signheight = tv.getHeight();
                    tv.append(sb.toString());

                    return;
                }


                ViewTreeObserver obs = tv.getViewTreeObserver();


                // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases only have
                // the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sees each visible session of this
        // activity.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Back is handled in this order: close an open drawer, let an ActivityListener fragment
     * consume it, pop the fragment back stack, and only when nothing was popped arm the two-second
     * exit window.
     */
    @Override
    public void onBackPressed() {
        LOG.e("MainActivity", "onBackPressed");
        if (drawerMainLayout != null && drawerMainLayout.isDrawerOpen(drawerMenuLayout)) {
            drawerMainLayout.closeDrawers();
        } else {
            Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
            if (f != null && f instanceof ActivityListener) {
                if (((ActivityListener) f).onBack()) return;
            }
            // popBackStackImmediate returns false when the stack is empty, which is the case after
            // any switchTo method except the settings screen opened with tobackstack true.
            if (!getFragmentManager().popBackStackImmediate()) {
                if (!doubleBackToExitPressedOnce) {
                    Utils.showMsg(R.string.exitmsg, Utils.info);
                    doubleBackToExitPressedOnce = true;
                    // Clears the flag after 2000 ms, so a second back press later than that shows
                    // the message again instead of exiting.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }

                // On phones, a back press with an empty stack also toggles the drawer.
                if (!TabletMode)
                    toggle();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While the exit window is armed, the back key's release finishes the activity directly.
        // Otherwise the event goes to super.onKeyUp, where the platform dispatches back to
        // onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && doubleBackToExitPressedOnce) {
            doubleBackToExitPressedOnce = false;
            finish();
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.e("MainActivity", "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button opens or closes the drawer on phones; on tablets it does
            // nothing here.
            case android.R.id.home:
                if (!TabletMode)
                    toggle();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips the drawer between open and closed, so a selection made from the open drawer closes
     * it. Nothing happens in layouts without a DrawerLayout.
     */
    public void toggle() {
        if (drawerMainLayout != null)
            if (drawerMainLayout.isDrawerOpen(drawerMenuLayout))
                drawerMainLayout.closeDrawers();
            else
                drawerMainLayout.openDrawer(drawerMenuLayout);
    }

    /**
     * Same as switchToHomeFragment but leaves the drawer alone; onCreate uses it for the default
     * screen.
     */
    public void addHomeFragment() {
        LOG.e("MainActivity", "switchToHomeFragment");
        // Every switch first clears the whole back stack, so only one content fragment is ever
        // reachable from back.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        // The fragment is replaced only when the current one is of a different type, so picking
        // the current screen keeps its state.
        if (f == null || !(f instanceof HomeFragment)) {
            f = HomeFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            transaction.commit();
        }
    }

    public void switchToHomeFragment() {
        LOG.e("MainActivity", "switchToHomeFragment");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        if (f == null || !(f instanceof HomeFragment)) {
            f = HomeFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            transaction.commit();
        }
        if (!TabletMode)
            toggle();
    }

    /**
     * Looks up the current fragment before clearing the back stack, unlike the other switch
     * methods, and replaces it only when it is not already a ReaderFragment.
     */
    public void switchToReaderFragment() {
        LOG.e("MainActivity", "switchToReaderFragment");
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (f == null || !(f instanceof ReaderFragment)) {
            f = ReaderFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            transaction.commit();
        }

        if (!TabletMode)
            toggle();
    }

    public void switchToPrayerTimesFragment() {
        LOG.e("MainActivity", "switchToPrayerTimesFragment");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        if (f == null || !(f instanceof PrayerTimesFragment)) {
            f = PrayerTimesFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            transaction.commit();
        }

        if (!TabletMode)
            toggle();
    }

    public void switchToCompassFragment() {
        LOG.e("MainActivity", "switchToCompassFragment");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        if (f == null || !(f instanceof CompassFragment)) {
            f = CompassFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            transaction.commit();
        }

        if (!TabletMode)
            toggle();
    }

    /**
     * Implemented by content fragments that want back presses first. Returning true stops the
     * activity's own back handling.
     */
    public static interface ActivityListener {
        boolean onBack();//return if the fragment handled it
    }

    public void switchToHtmlListFragment() {
        LOG.e("MainActivity", "switchToHtmlListFragment");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        if (f == null || !(f instanceof HtmlListFragment)) {
            // Opens the HTML list for the book named "HisnAlMuslim", which backs drawer position
            // 5.
            f = HtmlListFragment.newInstance(new Book("HisnAlMuslim"));
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            transaction.commit();
        }
        if (!TabletMode)
            toggle();
    }

    /**
     * With tobackstack true, the settings transaction goes on the back stack so back returns to
     * the screen below, and the drawer is not toggled. With false, it behaves like the other
     * switch methods.
     */
    public void switchToPrefFragment(boolean tobackstack) {
        LOG.e("MainActivity", "switchToPrefsFragment");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        if (f == null || !(f instanceof PrefsFragment)) {
            f = PrefsFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            if (tobackstack) transaction.addToBackStack(null);
            transaction.commit();
        }
        if (!tobackstack)
            if (!TabletMode)
                toggle();
    }

    public void switchToPlayerFragment() {
        LOG.e("MainActivity", "switchToPlayerFragment");
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment f = getFragmentManager().findFragmentByTag(TagContentFrag);
        if (f == null || !(f instanceof PlayerFragment)) {
            f = PlayerFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.header, f, TagContentFrag);
            transaction.commit();
        }

        if (!TabletMode)
            toggle();
    }

    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
    }

    /**
     * Sets right-to-left on the window's decor view; below API 17 the call is skipped and the
     * layout keeps its default direction.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * Overwrites the locale in the activity's resource configuration, so strings and layouts
     * resolved afterwards use Arabic resources.
     */
    private void forceLangArabic() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = new Locale("ar");
        res.updateConfiguration(conf, dm);

    }


    /**
     * Rechecks the sentinels and then stores the current time before showing the dialog.
     * Dismissing with cancel therefore postpones the next prompt by three days, while ok and no
     * replace the timestamp with RTA_RATED or RTA_NEVER.
     */
    private void popupRanking() {
        long rated = Utils.getPrefs().getLong(getString(R.string.pref_app_rated), 0L);
        if (rated == RTA_NEVER) return;
        if (rated == RTA_RATED) return;
        Utils.getPrefs().edit()
                .putLong(getString(R.string.pref_app_rated), System.currentTimeMillis())
                .commit();

        // Inflated with a null parent because the MaterialDialog supplies its own container via
        // setContentView.
        View layout = instance.getLayoutInflater().inflate(R.layout.dialog_rank, null);
        final MaterialDialog dialog = new MaterialDialog(instance)
                .setContentView(layout)
                .setBackgroundResource(R.drawable.dialog_background);
        ((TextView) layout.findViewById(R.id.header_title)).setText(getString(R.string.rta_dialog_title));
        ((TextView) layout.findViewById(R.id.text)).setText(getString(R.string.rta_dialog_message));
        ((TextView) layout.findViewById(R.id.footer_title1)).setText(getString(R.string.rta_dialog_ok));
        ((TextView) layout.findViewById(R.id.footer_title2)).setText(getString(R.string.rta_dialog_cancel));
        ((TextView) layout.findViewById(R.id.footer_title3)).setText(getString(R.string.rta_dialog_no));
        layout.findViewById(R.id.header_icon).setVisibility(View.GONE);

        layout.findViewById(R.id.footer_title1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ok
                final String appPackage = instance.getPackageName();
                // Opens the Play Store details page for this app's own package name through an
                // ACTION_VIEW intent.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));

                instance.startActivity(i);

                // Storing RTA_RATED stops all future prompts, since onCreate and popupRanking both
                // skip the sentinel values.
                Utils.getPrefs().edit()
                        .putLong(getString(R.string.pref_app_rated), RTA_RATED)
                        .commit();

                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.footer_title2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //cancel
                dialog.dismiss();
            }
        });
        // "No" stores RTA_NEVER, which likewise stops the dialog for good.
        layout.findViewById(R.id.footer_title3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //no
                Utils.getPrefs().edit()
                        .putLong(getString(R.string.pref_app_rated), RTA_NEVER)
                        .commit();

                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
