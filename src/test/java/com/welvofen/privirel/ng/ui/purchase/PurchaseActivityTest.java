/*
 * Drives the purchase screen end to end against the server StubServers starts. Most tests log in
 * as a seeded user, or clear the account, and then call open. open has a WatchableDetailsModel
 * start the purchase from a bare host activity and builds PurchaseActivity from the intent that
 * host recorded. The view helpers search every attached window through WindowManagerGlobal, so the
 * dialogs the purchase shows are found along with its own layout. TestApp.until polls each
 * condition, and get waits on a Single the same way, turning its error into an assertion failure.
 */
package com.welvofen.privirel.ng.ui.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.ui.WebViewActivity;
import com.welvofen.privirel.ng.ui.tv.model.WatchableDetailsModel;
import com.welvofen.privirel.ng.ui.tv.player.TvPlayerActivity;
import com.welvofen.privirel.ng.ui.vod.TvodPurchaseHelper;
import com.welvofen.privirel.tv.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Notification;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.observers.TestObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import privirel.model.CredentialManager;
import privirel.ng.data.Coupon;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Watchable;
import privirel.ng.mediamorph.data.WatchableInformationBlock;
import stubhost.HostProviders;
import stubserver.StubServers;

/** The purchase flow, started from a film's details as the details page starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private PrivirelApplication app;
    /**
     * A bare activity that only serves as the starting context; its shadow records the intents the
     * details model starts, which open and the free-rental test read back.
     */
    private Activity details;
    /**
     * Null until open builds the purchase screen; close then has nothing to tear down.
     */
    private ActivityController<PurchaseActivity> purchase;

    @BeforeClass
    public static void startServer() {
        // Runs once for the class, before any setup talks to the server.
        StubServers.start();
    }

    @Before
    public void online() throws Exception {
        HostProviders.install();
        TestApp.online();
        app = PrivirelApplication.getInstance();
        // Built fresh for each test, so intents recorded in one test cannot be read in the next.
        details = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void close() {
        // Walks the purchase screen through the rest of its lifecycle in order, only when a test
        // opened it.
        if (purchase != null) purchase.pause().stop().destroy();
    }

    @Test
    public void theOptionsOfAFilmAreTheServersPurchasables() {
        TestApp.login("basic1", "pass2");
        open("f3");
        List<String> options = texts(R.id.options_list);
        // The whole list goes into the failure message, so a mismatch shows which options the
        // screen did list.
        assertTrue(options.toString(), options.contains("Vuokraa HD_4K 5,99 €") && options.contains("Vuokraa HD 4,99 €"));
    }

    @Test
    public void aPaidRentalEndsUnpaidAndTheFilmStaysUnowned() {
        toThePinStep();
        ((EditText) view(R.id.pin_code)).setText("1234");
        view(R.id.confirm).performClick();

        // The expected text is the resource the helper maps to the Unknown purchase error,
        // resolved in the app, so the check follows the string resources.
        String unpaid = app.getString(TvodPurchaseHelper.getErrorMessage(TvodPurchaseHelper.PurchaseError.Unknown));
        TestApp.until(() -> texts(android.R.id.content).contains(unpaid));
        // A null video on f1 after the failed payment means the rental was not granted.
        assertNull(get(app.getWatchableApi().getTitle("f1")).getVideo());
    }

    @Test
    public void aPaymentPagesErrorReturnEndsTheWaitingPurchaseWithTheCardMessage() {
        toThePinStep();

        // The payment page, opened in the web view over the purchase, redirects to its error return link.
        purchase.pause().stop();
        // The purchase is paused and stopped first, as when the web view activity opens over it.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", "https://pay.example.test/")).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // True from shouldOverrideUrlLoading means the client handled the app-scheme return link
        // itself instead of loading it; the page is then expected to finish.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TestApp.linkScheme() + "://payment-return/error"));
        assertTrue(page.isFinishing());
        // Bringing the purchase back to the front is where it is expected to show the card error
        // it waited for.
        purchase.restart().resume();
        String message = app.getString(R.string.purchase_error_credit_card_error);
        TestApp.until(() -> texts(android.R.id.content).contains(message));
    }

    @Test
    public void aFreeRentalPlaysItsDetailsOfferPlayAndTheNextPurchaseListsItsOptions() {
        TestApp.login("user1", "pass1");
        Watchable film = get(app.getWatchableApi().getTitle("f4"));
        // The details page's view link, read again after the rental so the cached details can be
        // compared before and after.
        String view = film.getViewDefinition().getLink().getHref();
        assertNull(detailsFilm(view).getVideo());
        // For this free offer the details model starts the player directly instead of a purchase
        // screen.
        new WatchableDetailsModel(film).startPurchase(details);

        TestApp.until(() -> shadowOf(details).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the player intent, so the open call below waits for a
        // new, purchase intent.
        assertEquals(TvPlayerActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // The same view read again now carries play links, so the rental refreshed the details
        // data.
        assertTrue(detailsFilm(view).getVideo().getPlayLinks().size() > 0);
        open("f1");
        assertTrue(texts(R.id.options_list).contains("Vuokraa HD 4,99 €"));
    }

    @Test
    public void aGeoBlockedOfferShowsTheGeoBlockDialog() {
        TestApp.login("basic1", "pass2");
        open("f5");
        click("Vuokraa HD 3,99 €");
        TestApp.until(() -> texts(android.R.id.content).contains(app.getString(R.string.error_popup_purchase_forbidden_geoblock)));
    }

    @Test
    public void withoutLoginChoosingAnOptionPromptsForLogin() {
        // Clearing the stored account data logs the user out before the purchase opens.
        CredentialManager.getInstance(app).clearAccountData();
        open("f1");
        click("Vuokraa HD 4,99 €");
        TestApp.until(() -> texts(android.R.id.content).contains(app.getString(R.string.login_prompt_title)));
    }

    @Test
    public void aRedeemedCodeGoesToTheCampaignEndpoint() {
        TestApp.login("user1", "pass1");
        open("f1");
        // The redeem entry is found by its resolved title text, like any option of the list.
        click(app.getString(R.string.redeem_code_title));
        // The add button belongs to the code dialog, which appears in its own window.
        TestApp.until(() -> view(R.id.add_button) != null);
        ((EditText) view(R.id.pin_code)).setText("kesa2024");
        view(R.id.add_button).performClick();

        // The add button disappearing means the code dialog closed after the server accepted the
        // code.
        TestApp.until(() -> view(R.id.add_button) == null);
        // firstOrError takes the coupon list the provider emits first and fails if it completes
        // with none.
        List<Coupon> coupons = get(app.getCouponProvider().getCoupons().firstOrError());
        assertTrue(coupons.stream().anyMatch(c -> c.getId() == 41));
    }

    /** As user1, chooses the rental of f1 and passes its terms: the purchase waits at the PIN step, with its cart. */
    private void toThePinStep() {
        TestApp.login("user1", "pass1");
        open("f1");
        click("Vuokraa HD 4,99 €");
        // The terms step is reached once its continue button appears.
        TestApp.until(() -> view(R.id.continue_button) != null);
        view(R.id.continue_button).performClick();
        TestApp.until(() -> view(R.id.pin_code) != null);
    }

    /** Opens the film's details model and lets it start the purchase, as the details page's purchase button does. */
    private void open(String film) {
        // The title is fetched synchronously through get before the model is built, so
        // startPurchase sees complete data.
        new WatchableDetailsModel(get(app.getWatchableApi().getTitle(film))).startPurchase(details);
        // peekNextStartedActivity only looks and leaves the intent in place; the call below
        // consumes it.
        TestApp.until(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent intent = shadowOf(details).getNextStartedActivity();
        // Fails at once if the model started anything other than the purchase screen.
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume on the purchase built from the recorded intent,
        // extras included.
        purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        // The options arrive from the server after the screen resumes, so the screen is ready only
        // once the list has text.
        TestApp.until(() -> !texts(R.id.options_list).isEmpty());
    }

    /** The film of a details page's view, as the details page reads it through the view definition manager. */
    private static Watchable detailsFilm(String view) {
        // getView yields a view whose blocks are themselves a Single, hence the nested get calls.
        List<Block> blocks = get(get(PrivirelApplication.getInstance().getViewDefinitionManager().getView(view)).getBlocks());
        // The first block is cast to WatchableInformationBlock, so a page that begins with any
        // other block fails here with a ClassCastException.
        return get(((WatchableInformationBlock) blocks.get(0)).getWatchable());
    }

    private void click(String text) {
        // Waits for the text, since options and dialogs appear asynchronously; the first match in
        // any window is then clicked.
        TestApp.until(() -> find(text) != null);
        find(text).performClick();
    }

    /** The view with the id in any window the purchase screen shows (its dialogs included), or null. */
    private static View view(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Roots that are not attached are skipped; the first attached window holding the id
            // wins.
            View view = root.isAttachedToWindow() ? root.findViewById(id) : null;
            if (view != null) return view;
        }
        return null;
    }

    private static View find(String text) {
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // findViewsWithText matches views whose text contains the string, ignoring case; the
            // cast passes the ArrayList it needs, which found is.
            if (root.isAttachedToWindow()) root.findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        // With several matches across windows, the first one found is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts shown under the view with the id, in every window that has one. */
    private static List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.isAttachedToWindow() ? root.findViewById(id) : null;
            if (view != null) collect(view, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view stops the walk, so nothing under it is collected.
        if (!view.isShown()) return;
        // Subclasses of TextView such as buttons and edit fields contribute their text as well.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static <T> T get(Single<T> single) {
        // materialize turns success or failure into a single Notification value, so the observer
        // receives exactly one value either way.
        TestObserver<Notification<T>> result = single.materialize().test();
        TestApp.until(() -> !result.values().isEmpty());
        // An error from the Single becomes an assertion failure carrying the original exception as
        // its cause.
        if (result.values().get(0).isOnError()) throw new AssertionError(result.values().get(0).getError());
        return result.values().get(0).getValue();
    }
}
