/*
 * Robolectric tests for the web prize form screen and for the web advert screen that the prize
 * form shows before its confirm step. setUp starts the stub server, signs a user in and stores a
 * profile, and every test relies on that state. The form tests reach WebPrizeActivity through its
 * list screen and replay page loads through the WebViewClient, because the test WebView runs no
 * pages. The advert tests capture the advert intent from the form's confirm button, build the
 * advert activity from it, and hand its result back with receiveResult, since Robolectric does not
 * route activity results by itself.
 */
package jp.co.lorretix.umkapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** J26 web prize form (WebPrizeActivity) and J27 in-form web advert (WebKoukokuActivity). */
@RunWith(RobolectricTestRunner.class)
public class PrizeWebJobTest {

    /**
     * User id signed in before each test.
     */
    private static final String USER = "u-web";

    @Before
    public void setUp() {
        AppHost.startServer();
        FormHost.signIn(USER);
        // The name, kana, zip, tel and mail that formsPageGetsStoredProfileInjected asserts are
        // never set in that test, so they must come from the profile stored here.
        PrizeFormJobTest.storeProfile();
    }

    /**
     * Taps the url inside the list screen, where tap must report the link as handled, then
     * launches the intent the list started, so the form screen gets whatever extras the list put
     * on it.
     */
    static WebPrizeActivity openWebForm(String url) {
        WebPrizeListActivity list = AppHost.launch(new Intent(AppHost.app(), WebPrizeListActivity.class));
        // A false here means the list did not treat the link as one to open itself.
        assertTrue(PrizeCheckJobTest.tap(list, url));
        return AppHost.launch(AppHost.nextStarted(2000));
    }

    /** Plays the page load the WebView would do. */
    static void load(Activity a, String url) {
        WebView wv = WebJobs.webView(a);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // Started comes before finished, as in a real load, so code that tracks loading state sees
        // the same order.
        client.onPageStarted(wv, url, null);
        client.onPageFinished(wv, url);
    }

    // J26: a station forms page, once loaded, gets the stored profile through setUserDataJson, as one JavaScript
    // string literal even where a value holds an apostrophe.
    @Test
    public void formsPageGetsStoredProfileInjected() throws Exception {
        // The apostrophe in ROOM tests the escaping of the injected script; commit writes
        // synchronously, so the values are in place before the form opens.
        SpAppPref.getPref(AppHost.app()).edit().putString("PREF_NAME", "宮崎県").putString("CITY_NAME", "宮崎市")
                .putString("ROOM", "O'Hara Court 305").commit();
        String page = "https://www.station.example/forms/106/";
        WebPrizeActivity web = openWebForm(page);
        WebView wv = WebJobs.webView(web);
        // Before any load callback the WebView holds only the page itself; the injection comes
        // after onPageFinished.
        assertEquals(page, shadowOf(wv).getLastLoadedUrl());

        load(web, page);
        // After the replayed load the last url is the javascript: url that carries the profile.
        String js = shadowOf(wv).getLastLoadedUrl();
        String prefix = "javascript:if(typeof setUserDataJson == 'function') {setUserDataJson(";
        assertTrue(js, js.startsWith(prefix) && js.endsWith(");}"));
        // Cutting off the prefix and the three characters ");}" leaves the single argument.
        // JSONTokener reads it as a quoted string with backslash escapes, and the cast to String
        // fails if the argument is an object rather than a string literal.
        JSONTokener literal = new JSONTokener(js.substring(prefix.length(), js.length() - 3));
        JSONObject user = new JSONObject((String) literal.nextValue());
        // Nothing may follow the literal. An unescaped apostrophe would end the literal early and
        // leave the rest of the JSON behind, which this check catches.
        assertFalse(js, literal.more());
        assertEquals("O'Hara Court 305", user.getString("flatname"));
        assertEquals("宮崎 花子", user.getString("name"));
        assertEquals("ミヤザキ ハナコ", user.getString("kana"));
        assertEquals("8800001", user.getString("zip"));
        assertEquals("宮崎県", user.getString("prefname"));
        assertEquals("宮崎市", user.getString("cityname"));
        assertEquals("0985000000", user.getString("tel"));
        assertEquals("hanako@mail.example", user.getString("mailaddress"));
    }

    // J26: a present page gets no injection; station pages stay in the form screen, other sites and pdf go to
    // the browser.
    @Test
    public void presentPageAndLinkRules() {
        String page = "https://www.station.example/present/12/";
        WebPrizeActivity web = openWebForm(page);
        load(web, page);
        // The last url is still the page, so no javascript: url was loaded after the present page
        // finished.
        assertEquals(page, shadowOf(WebJobs.webView(web)).getLastLoadedUrl());

        String[][] rows = {
            {"https://www.station.example/forms/12/", null},
            {"https://www.station.example/present/terms.pdf", "https://www.station.example/present/terms.pdf"},
            {"https://shop.example/item/3", "https://shop.example/item/3"},
            {"intent://open/#Intent;scheme=shopapp;package=com.example.shop;"
                    + "S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fapp%2F;end", "https://shop.example/app/"},
        };
        for (String[] row : rows) {
            boolean handled = PrizeCheckJobTest.tap(web, row[0]);
            // Taking the next started intent after every tap empties that slot, so each row sees
            // only what its own tap started.
            Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
            // The link counts as handled exactly when a browser intent is expected, so a station
            // forms page returns false and loads inside the WebView.
            assertEquals(row[0], row[1] != null, handled);
            assertEquals(row[0], row[1], next == null ? null : next.getDataString());
        }
        web.findViewById(R.id.ic_close).performClick();
        assertTrue(web.isFinishing());
    }

    /** Opens prize 102 with its web advert placed before the confirm step and fills what it requires. */
    static PrizeFormActivity advertForm() {
        // The field is set before openForm so the form reads it when it opens prize 102.
        PrizeFormJobTest.setPrizeField("102", "koukoku_timing", "0");
        PrizeFormActivity form = PrizeFormJobTest.openForm("102");
        assertTrue(FormHost.shown(form, R.id.prize_koukoku));
        // The keyword is filled because the form requires it, and the send tests later find it in
        // the entry data.
        FormHost.type(form, R.id.prize_keyword_edit, "みやざき");
        return form;
    }

    // J27: confirming opens the advert; its in-app://movie_end ends it with OK, the form stays on confirm
    // (without showing the advert again) and sends.
    @Test
    public void advertEndReturnsOkAndFormGoesOnToSend() {
        PrizeFormActivity form = advertForm();
        form.findViewById(R.id.prize_confirm_btn).performClick();
        // With the advert placed before confirm, the confirm button starts the advert for a result
        // instead of showing the confirm screen at once.
        ShadowActivity.IntentForResult forResult = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(WebKoukokuActivity.class.getName(), forResult.intent.getComponent().getClassName());
        // The captured intent is built into a real activity by hand, because Robolectric only
        // records the start.
        WebKoukokuActivity advert = Robolectric.buildActivity(WebKoukokuActivity.class, forResult.intent).setup().get();
        WebView wv = WebJobs.webView(advert);
        // The advert page is requested with the prize id 102 from the form.
        assertEquals("https://api.example/api/prize_koukoku.php?id=102", shadowOf(wv).getLastLoadedUrl());
        // Other sites leave the advert for the browser, also when an intent link falls back to one.
        String[] others = {"https://www.lorretix.co.jp.example.net/", "intent://open/#Intent;scheme=shopapp;"
                + "package=com.example.shop;S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fapp%2F;end"};
        for (String link : others) {
            // The handler returns true, and the unchanged last url shows that neither link was
            // loaded inside the advert.
            assertTrue(link, shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
            assertEquals(link, "https://api.example/api/prize_koukoku.php?id=102", shadowOf(wv).getLastLoadedUrl());
        }

        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "in-app://movie_end");
        assertTrue(advert.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(advert).getResultCode());
        // The advert's code and data are handed to the form by hand, as the system would on
        // return.
        shadowOf(form).receiveResult(forResult.intent, shadowOf(advert).getResultCode(), shadowOf(advert).getResultIntent());
        assertTrue(FormHost.shown(form, R.id.prize_confirm_layout));

        // Drains every start still queued from the first confirm, so the assertNull below sees
        // only what the second confirm starts.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // what the first confirm started
        }
        form.findViewById(R.id.prize_modify_btn).performClick();
        form.findViewById(R.id.prize_confirm_btn).performClick();
        // After modify and a second confirm nothing starts, so the advert is shown only once for
        // this entry.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        form.findViewById(R.id.prize_fix_btn).performClick();
        // Fix sends the entry, and the wait ends when the result screen's exit button shows.
        assertTrue(AppHost.until(() -> FormHost.shown(form, R.id.prize_result_btn_exit), 8000));
        // The keyword typed before the advert reaches the single sent entry unchanged.
        assertEquals("みやざき", PrizeFormJobTest.onlyEntryData().get("keyword"));
    }

    // J27: back in the advert first stops a loading page, then leaves it; the form returns to input.
    @Test
    public void backFromAdvertReturnsToInput() {
        PrizeFormActivity form = advertForm();
        form.findViewById(R.id.prize_confirm_btn).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(form).getNextStartedActivityForResult();
        WebKoukokuActivity advert = Robolectric.buildActivity(WebKoukokuActivity.class, forResult.intent).setup().get();
        WebView wv = WebJobs.webView(advert);
        // Marking a page as started puts the advert into its loading state, so the first back
        // stops the load instead of closing.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, forResult.intent.getStringExtra("INTENT_ACTION_EXTRA_URL"), null);
        pressBack(advert);
        assertFalse(advert.isFinishing());
        pressBack(advert);
        assertTrue(advert.isFinishing());
        // Leaving by back yields RESULT_CANCELED, which the form reads as a return to input.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(advert).getResultCode());

        shadowOf(form).receiveResult(forResult.intent, shadowOf(advert).getResultCode(), shadowOf(advert).getResultIntent());
        assertTrue(FormHost.shown(form, R.id.prize_input_layout));
        assertFalse(FormHost.shown(form, R.id.prize_confirm_layout));
        // No send request reached the stub server, so a cancelled advert never submits the entry.
        assertFalse(StubServer.requests().toString().contains("send_prize_entry"));
    }

    // J27: when the system recreates the form while the advert covers it, the OK rebuilds the confirm screen
    // from the saved input.
    @Test
    public void advertEndAfterRecreationRebuildsConfirm() {
        PrizeFormJobTest.setPrizeField("102", "koukoku_timing", "0");
        // The activity is built through a controller so that recreate() can destroy it and rebuild
        // it with saved state, as the system does.
        org.robolectric.android.controller.ActivityController<PrizeFormActivity> c = Robolectric.buildActivity(
                PrizeFormActivity.class, new Intent(AppHost.app(), PrizeFormActivity.class)
                        .putExtra(PrizeFormActivity.INTENT_ACTION_EXTRA_ID, "102")).setup();
        // Waits for the form's buttons before typing, because the form fills its layout only after
        // loading.
        assertTrue(AppHost.until(() -> FormHost.shown(c.get(), R.id.prize_btn_layout), 8000));
        FormHost.type(c.get(), R.id.prize_keyword_edit, "みやざき");
        c.get().findViewById(R.id.prize_confirm_btn).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(c.get()).getNextStartedActivityForResult();

        // Recreation happens while the advert intent is outstanding, so the OK arrives at a new
        // form instance that has only the saved state.
        c.recreate();
        PrizeFormActivity form = c.get();
        assertTrue(FormHost.shown(form, R.id.prize_input_layout));
        // An empty result intent is passed, so the rebuilt confirm must come from the form's saved
        // input and not from advert data.
        shadowOf(form).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent());
        assertTrue(FormHost.shown(form, R.id.prize_confirm_layout));
        assertTrue(AppHost.visibleTexts(form).contains("みやざき"));
        form.findViewById(R.id.prize_fix_btn).performClick();
        assertTrue(AppHost.until(() -> FormHost.shown(form, R.id.prize_result_btn_exit), 8000));
        assertEquals("みやざき", PrizeFormJobTest.onlyEntryData().get("keyword"));
    }

    /**
     * Both the key-down and the key-up are sent because Activity acts on back in its key-up
     * handling after tracking the key-down. The settle then lets posted work run before the caller
     * asserts.
     */
    static void pressBack(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle(50);
    }
}
