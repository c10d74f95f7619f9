/*
 * Hosts the TV main screen, a menu fragment beside a content area whose current page fragment
 * carries the tag "fragment" and is swapped by changePage, while showDetails pushes details
 * screens onto the back stack. A BrowseFrameLayout focus listener remembers the last focused
 * content view in lastFocused, so moving right out of the menu returns there; page changes,
 * details and back-stack pops clear it. A lifecycle callback hides the menu whenever the back
 * stack has entries. dispatchKeyEvent swallows back key-down, offers non-down events to registered
 * KeyEventListeners, then resolves back by popping a child stack, then the activity stack, then
 * focusing the menu. Launch and later intents both go through handleIntent.
 */
package com.welvofen.privirel.ng.ui.tv;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.BrowseFrameLayout;

import com.welvofen.privirel.ng.model.ActivityUtil;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.deeplink.UriToIntentMapper;
import com.welvofen.privirel.ng.ui.tv.fragment.BulletinDialogFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.EvvPromoFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvBlockFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvEPGFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvMenuFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvPlayFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvRecordingsFragment;
import com.welvofen.privirel.ng.ui.tv.fragment.TvSettingsFragment;
import com.welvofen.privirel.ng.ui.tv.model.BulletinDetailsModel;
import com.welvofen.privirel.ng.ui.tv.recommend.RecommendationUtil;
import com.welvofen.privirel.ng.ui.tv.util.TvAppUtility;
import com.welvofen.privirel.tv.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.model.CredentialManager;
import privirel.model.Utility;

/**
 * Main activity for the TV UI. Contains main menu and fragment area.
 */
public class TvMainActivity extends FragmentActivity implements TvMenuFragment.Listener, TvActivityInterface {

    private static final String TAG = TvMainActivity.class.getSimpleName();
    /**
     * The content container; only focus changes inside it are recorded in lastFocused.
     */
    private View content;

    /**
     * Handler for key events
     */
    public interface KeyEventListener { boolean onKeyEvent(KeyEvent event); }
    /**
     * A set, so adding the same listener twice keeps one entry; iteration order is unspecified,
     * and the first listener returning true consumes the event.
     */
    private final Set<KeyEventListener> keyEventHandlers = new HashSet<>();

    /**
     * Last view inside the content area that gained focus, or null when nothing is remembered; the
     * focus search returns it when the user moves right out of the menu.
     */
    private View lastFocused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareBackgroundManager();

        setContentView(R.layout.tvmain);

        content = findViewById(R.id.content);

        BrowseFrameLayout browseFrameLayout = findViewById(R.id.tvMainRoot);
        browseFrameLayout.setOnChildFocusListener(new BrowseFrameLayout.OnChildFocusListener() {
            @Override
            public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
                // Returning false leaves focus requests into descendants to the default behaviour.
                return false;
            }

            @Override
            public void onRequestChildFocus(View child, View focused) {
                // findFocus on content returns the focused view only if it lies inside the content
                // hierarchy, so focusing the menu never overwrites the remembered view.
                if (content.findFocus() == focused) {
                    lastFocused = focused;
                }
            }
        });

        browseFrameLayout.setOnFocusSearchListener((focused, direction) -> {
            Fragment current = getSupportFragmentManager().findFragmentByTag("fragment");
            TvMenuFragment menu = (TvMenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu);
            // While the menu has focus, right jumps back to the remembered content view and any
            // other direction returns the current view, keeping focus where it is; if lastFocused
            // is null the default search runs.
            if (menu != null && menu.hasFocus()) {
                return (direction == View.FOCUS_RIGHT) ? lastFocused : focused;
            }
            // try asking the current focused fragment to handle the focus
            View found = null;
            // A page fragment may do its own focus search; a page that does not implement it
            // leaves found null, so the default search is used.
            if (current instanceof BrowseFrameLayout.OnFocusSearchListener) {
                found = ((BrowseFrameLayout.OnFocusSearchListener) current).onFocusSearch(focused, direction);
                // When the page finds nothing while moving left and the menu is visible, the
                // menu's root view takes focus.
                if (found == null && menu != null && direction == View.FOCUS_LEFT && !menu.isHidden()) {
                    return menu.getView();
                }
            }
            return found;
        });

        // The false argument limits this to fragments of this manager, not their children.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment f) {
                TvMenuFragment menuFragment = (TvMenuFragment) fm.findFragmentById(R.id.menu);
                if (menuFragment == null) return;
                FragmentTransaction tx = fm.beginTransaction();
                // Each started fragment re-evaluates the menu: hidden while details sit on the
                // back stack, shown but unfocusable at the root; dispatchKeyEvent re-enables focus
                // on the next key event when the stack is empty.
                if (fm.getBackStackEntryCount() > 0) {
                    tx.hide(menuFragment);
                } else {
                    tx.show(menuFragment);
                    menuFragment.setAllowFocus(false);
                }
                tx.commit();
            }
        }, false);

        // Only a change_page intent with a positive page returns true; every other intent still
        // gets the default front page, which setupFragmentAdapter adds only if no page fragment
        // exists yet.
        if (!handleIntent(getIntent())) {
            setupFragmentAdapter();
        }

        // Update recommendations and enable them.
        RecommendationUtil.installRecommendationsService(this);
        // Success is ignored and a failure is only logged, so recommendations never block startup.
        RecommendationUtil.updateRecommendations(getApplicationContext()).subscribe(
                (done) -> {},
                (error) -> Utility.Log.e(TAG, "Failed to update recommendations", error)
        );

        // A missing AUTOMATION_TEST extra counts as false.
        AppUtility.startAppCenter(this.getApplication(), getIntent().getBooleanExtra("AUTOMATION_TEST", false));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Handles the "mainIntent"
     *
     * @param mainIntent the intent to handle
     * @return true if the main intent was handled and we should skip setting up the fragment adapter
     */
    public boolean handleIntent(Intent mainIntent) {
        if ("change_page".equals(mainIntent.getAction())) {
            // A missing extra yields -1, which fails the page > 0 check, so the intent falls
            // through to return false.
            int page = mainIntent.getIntExtra("page", -1);
            if (page > 0) {
                changePage(page);
                return true;
            }
        } else if ("open_news".equals(mainIntent.getAction())) {
            // The news dialog opens over the home page; this branch still returns false.
            changePage(R.string.tab_home);
            BulletinDetailsModel newsModel = mainIntent.getParcelableExtra("news_model");
            if (newsModel != null) {
                BulletinDialogFragment.newInstance(newsModel).show(getSupportFragmentManager(), null);
            }
        } else if (Intent.ACTION_VIEW.equals(mainIntent.getAction()) && mainIntent.getData() != null) {
            // A link of the app's own scheme from outside the app (a picked search suggestion); the front page
            // stays under the screen it opens.
            new UriToIntentMapper(this, true).checkUriType(mainIntent.getData());
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tag lookup keeps a second promo from being shown when the activity resumes with one
        // already open.
        if (EvvPromoFragment.shouldShow(this) && getSupportFragmentManager().findFragmentByTag("info_fragment") == null) {
            new EvvPromoFragment().show(getSupportFragmentManager(), "info_fragment");
        }
    }

    @Override
    public void onMenuActionChangePage(int page) {
        // Set when the user leaves the current page or the page is replaced, which decides whether
        // lastFocused is cleared below.
        boolean pageChanged = false;
        if (page == R.string.menu_login) {
            ActivityUtil.startLoginActivity(this, false);
            pageChanged = true;
        } else if (page == R.string.activity_search) {
            startActivity(new Intent(this, TvSearchActivity.class));
            pageChanged = true;
        } else {
            // createFragment returns null when the chosen page is already showing or the id is
            // unknown; focus then goes back to the remembered content view, or, with none
            // remembered, the selection counts as a change.
            Fragment fragment = createFragment(page);
            if (fragment != null) {
                changePage(page, fragment);
                pageChanged = true;
            } else if (lastFocused != null) {
                lastFocused.requestFocus();
            } else {
                pageChanged = true;
            }
        }

        if (pageChanged) {
            // when menu page is changed the lastFocused is reset
            lastFocused = null;
        }
    }

    /**
     * A null from createFragment, meaning the page is already current, makes the two-argument form
     * do nothing.
     */
    public void changePage(int page) {
        changePage(page, createFragment(page));
    }

    /**
     * Changes the page to the given one.
     *
     * @param page     resource id of the page to change to
     * @param fragment the fragment to show, or null to keep the current page
     */
    public void changePage(int page, Fragment fragment) {
        if (fragment != null) {
            FragmentManager manager = getSupportFragmentManager();
            TvMenuFragment menu = (TvMenuFragment) manager.findFragmentById(R.id.menu);

            FragmentTransaction transaction = manager.beginTransaction();
            // Replaced under the "fragment" tag so createFragment and the focus search can find
            // the current page; it is not added to the back stack, so back never returns to the
            // previous menu page.
            transaction.replace(R.id.content, fragment, "fragment");
            transaction.commit();
            menu.setCurrentPage(page);
        }
    }

    private Fragment createFragment(int page) {
        Fragment current = getSupportFragmentManager().findFragmentByTag("fragment");

        if (page == R.string.tab_home) {
            return (!isFragmentMediamorphPage(current, "static://frontpage")) ? createMediamorphPage("static://frontpage") : null;
        } else if (page == R.string.tab_recordings) {
            if (!(current instanceof TvRecordingsFragment)) {
                return CredentialManager.getInstance(this).isBasicUser() ? createMediamorphPage("static://sovellusmarketing") : new TvRecordingsFragment();
            }
        } else if (page == R.string.tab_guide) {
            return (!(current instanceof TvEPGFragment)) ? new TvEPGFragment() : null;
        } else if (page == R.string.title_settings) {
            return (!(current instanceof TvSettingsFragment)) ? new TvSettingsFragment() : null;
        } else if (page == R.string.program_library_play) {
            return (!(current instanceof TvPlayFragment)) ? new TvPlayFragment() : null;
        } else if (page == R.string.tab_vods) {
            return (!isFragmentMediamorphPage(current, "static://rentalpage")) ? createMediamorphPage("static://rentalpage") : null;
        } else if (page == R.string.program_library_sport) {
            return (!isFragmentMediamorphPage(current, "static://sport")) ? createMediamorphPage("static://sport") : null;
        } else if (page == R.string.tab_hbo) {
            return (!isFragmentMediamorphPage(current, "static://hbo")) ? createMediamorphPage("static://hbo") : null;
        } else if (page == R.string.tab_evv) {
            return (!isFragmentMediamorphPage(current, "static://evv")) ? createMediamorphPage("static://evv") : null;
        } else if (page == R.string.tab_test_page) {
            return (!isFragmentMediamorphPage(current, "static://contentfultestpage")) ? createMediamorphPage("static://contentfultestpage") : null;
        }
        return null;
    }

    /**
     * Builds a block fragment whose "view" argument names the page; the bundle is attached before
     * filling, which still works because the fragment holds the same Bundle object.
     */
    private Fragment createMediamorphPage(String view) {
        TvBlockFragment fragment = new TvBlockFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString("view", view);
        return fragment;
    }

    /**
     * A null fragment fails the instanceof check and yields false; otherwise the "view" argument
     * must equal the given string exactly.
     */
    private boolean isFragmentMediamorphPage(Fragment fragment, String view) {
        if (!(fragment instanceof TvBlockFragment)) return false;
        Bundle args = fragment.getArguments();
        return (args != null) && view.equals(args.getString("view"));
    }

    @Override
    public void showDetails(Parcelable item) {
        // Details replace the content without the "fragment" tag and go on the back stack, so back
        // restores the page and the lifecycle callback hides the menu meanwhile.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, TvAppUtility.getDetailsFragment(item))
                .addToBackStack(null)
                .commit();
        // when details are shown the focus is sent to the details fragment
        lastFocused = null;
    }

    private void prepareBackgroundManager() {
        BackgroundManager backgroundManager = BackgroundManager.getInstance(this);
        backgroundManager.attach(getWindow());
        backgroundManager.setColor(ContextCompat.getColor(this, R.color.tv_bg_blue));
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        Utility.Log.d(TAG, "got intent " + intent);
    }

    /**
     * Adds the front page only when no page fragment exists, e.g. on first launch; after
     * recreation the restored page is kept.
     */
    private void setupFragmentAdapter() {
        FragmentManager manager = getSupportFragmentManager();
        // we use the fragment tag "fragment" to locate the current fragment to show
        Fragment current = manager.findFragmentByTag("fragment");
        if (current == null) {
            manager.beginTransaction()
                    .replace(R.id.content, createMediamorphPage("static://frontpage"), "fragment")
                    .commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentManager manager = getSupportFragmentManager();

        TvMenuFragment menu = (TvMenuFragment) manager.findFragmentById(R.id.menu);
        // Any key event with an empty back stack makes the menu focusable again, undoing the
        // setAllowFocus(false) done when a fragment starts at the root.
        if (manager.getBackStackEntryCount() == 0 && menu != null) {
            menu.setAllowFocus(true);
        }

        // Back key-down is consumed so back is acted on only at key-up below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Other key-downs take the normal path; listeners and back handling see only events whose
        // action is not ACTION_DOWN.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        for (KeyEventListener listener : keyEventHandlers) {
            if (listener.onKeyEvent(event)) {
                return true;
            }
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // first try passing the back action to the children fragments
            List<Fragment> fragments = manager.getFragments();
            if (!Utility.isEmpty(fragments)) {
                FragmentManager childManager = null;
                // The last visible fragment in the manager's list wins, and its child stack is
                // tried first.
                for (Fragment fragment : fragments) {
                    if (fragment.isVisible()) {
                        childManager = fragment.getChildFragmentManager();
                    }
                }

                if (childManager != null && childManager.getBackStackEntryCount() > 0) {
                    childManager.popBackStack();
                    return true;
                }
            }

            // With no child stack to pop, the activity's stack is popped and the remembered focus
            // cleared, since the shown content changes.
            if (manager.getBackStackEntryCount() > 0) {
                manager.popBackStack();
                lastFocused = null;
            } else {
                // First back at the root moves focus to the menu; a second back, with the menu
                // focused, reaches onBackPressed.
                if (menu != null && !menu.hasFocus()) {
                    menu.requestFocus();
                    return true;
                }
                // if menu already is in focus we'll let the system do the back action
                // which by default should exit the app
                onBackPressed();
            }
            // Back key-up is always consumed here, whichever branch ran.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Listeners stay registered until removed; removing one that was never added has no effect.
     */
    public void addKeyEventHandler(KeyEventListener listener) {
        this.keyEventHandlers.add(listener);
    }

    public void removeKeyEventHandler(KeyEventListener listener) {
        this.keyEventHandlers.remove(listener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's current locale so resources resolve in that
        // language.
        super.attachBaseContext(AppUtility.wrapContextWithLocale(base, AppUtility.getCurrentLocale()));
    }

    @Override
    public void applyOverrideConfiguration(android.content.res.Configuration overrideConfiguration) {
        // Apply the base context's configuration on top of the given override configuration
        super.applyOverrideConfiguration(AppUtility.applyOverrideConfigurationFromBaseContext(getBaseContext(), overrideConfiguration));
    }
}
