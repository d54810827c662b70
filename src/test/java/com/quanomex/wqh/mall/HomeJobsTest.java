/*
 * Drives the home tab of MainScreenActivity, and the screens it opens, under Robolectric against
 * TestServer, checking what each screen loads and which screen or Intent each tap leads to. Most
 * tests start from home(), which logs in a new phone number and waits until the loading view is
 * gone. Each test then taps views and reads the next started Intent from the activity's shadow, or
 * through AppSession.next and started. Waits go through waitFor, which fails the test when
 * TestServer.idleUntil reports the condition unmet within 5000, while fixed delays advance the
 * main looper by a Duration. Some tests build a screen straight from an Intent to reach cases the
 * home tab cannot, such as a project the server lacks or a network that is off.
 */
package com.quanomex.wqh.mall;

import static com.quanomex.wqh.AppSession.next;
import static com.quanomex.wqh.AppSession.postAs;
import static com.quanomex.wqh.AppSession.started;
import static com.quanomex.wqh.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.shop.GoodsDetails;
import com.quanomex.wqh.ui.widget.WebActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** The home tab and the screens it opens, from the main screen as the app opens it after login. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * TestServer.get() is called once, before any test in the class, so the server exists before
     * the first login posts to it.
     */
    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    /**
     * Turns a polling wait into an assertion, so a test stops here instead of reading views that
     * never loaded.
     */
    private static void waitFor(BooleanSupplier condition) {
        assertTrue(TestServer.idleUntil(condition, 5000));
    }

    /** Rows an adapter view shows, without XListView's header and footer. */
    private static int rows(AbsListView list) {
        // Only a ListView reports header and footer counts, so any other AbsListView, such as the
        // CCTV grid, is counted as it is. Example: an XListView whose adapter reports 5 items,
        // with one header and one footer, gives 5 − 2 = 3 rows.
        int extra = list instanceof android.widget.ListView
                ? ((android.widget.ListView) list).getHeaderViewsCount() + ((android.widget.ListView) list).getFooterViewsCount() : 0;
        return list.getAdapter().getCount() - extra;
    }

    private static void tapRow(AbsListView list, int position) {
        // The position is passed unchanged, so it is an adapter position that counts any header
        // view; the clicked view is null and the id is 0.
        list.performItemClick(null, position, 0);
    }

    private static Intent nextIntent(Activity from) {
        // getNextStartedActivity removes the Intent from the shadow's queue. Each call therefore
        // returns the next Intent in start order, and a later call never sees the same one again.
        return shadowOf(from).getNextStartedActivity();
    }

    private static MainScreenActivity home() {
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        // The tab counts as loaded once feedback_loading is GONE. Lists that fill later are still
        // waited for on their own in each test.
        waitFor(() -> main.findViewById(R.id.feedback_loading).getVisibility() == View.GONE);
        return main;
    }

    @Test
    public void homeTabShowsBannersLessonsAndCompanyNews() {
        MainScreenActivity main = home();
        // After a normal load the network error view stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.net_error_view).getVisibility());
        ViewPager banners = (ViewPager) main.findViewById(R.id.viewpager_banner);
        // The pager reports 15000 pages for five banners, so a position p shows banner p mod 5;
        // the next test relies on this with 5000 + i.
        assertEquals(5 * 3000, banners.getAdapter().getCount());
        // the banners turn one page every 3 s
        int shown = banners.getCurrentItem();
        // Advancing the main looper's clock by exactly one 3000 ms period lets the automatic turn
        // run once, which moves the current item by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(shown + 1, banners.getCurrentItem());
        LinearLayout lessons = (LinearLayout) main.findViewById(R.id.linearlayout_lesson1);
        AbsListView news = (AbsListView) main.findViewById(R.id.listview_news);
        // Lessons and news are waited for on their own after the loading view goes: at least one
        // lesson view and exactly three news rows.
        waitFor(() -> lessons.getChildCount() > 0 && rows(news) == 3);
        assertEquals("企业财务管理实战营", text(lessons.getChildAt(0), R.id.tv_lesson_name));

        lessons.getChildAt(0).performClick();
        // The first lesson opens with id 1 in param_id.
        assertEquals(1, nextIntent(main).getIntExtra("param_id", 0));
        tapRow(news, 0);
        // The first news row opens a web page whose URL ends with star id 1.
        assertTrue(nextIntent(main).getStringExtra("INTENT_URL").endsWith("/site/star?id=1"));
        main.findViewById(R.id.btn_company_more).performClick();
        // The "more" button under company news opens CompanyNewsActivity.
        started(main, CompanyNewsActivity.class);
    }

    @Test
    public void bannerTapOpensWebPageLessonOrCharityByType() {
        MainScreenActivity main = home();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager_banner);
        // The data's banners in order: types 1 (news), 2 (lesson 1), 4 (market), 3 (charity 1), 5 (star 2).
        String[] expected = {"/site/news?id=1", GoodsDetails.class.getName() + "#1", "/site/market?id=1",
                CharitiesDetailActivity.class.getName() + "#1", "/site/star?id=2"};
        // Each pass pops exactly one Intent. A banner that started nothing would make nextIntent
        // return null, so the expected entries must match the banner order one to one.
        for (int i = 0; i < expected.length; i++) {
            // Positions wrap around the banners: 5000 + i shows banner i.
            ((View) pager.getAdapter().instantiateItem(pager, 5000 + i)).performClick();
            Intent intent = nextIntent(main);
            // Web pages are compared by URL, and other screens by class name plus an id read from
            // param_id, then from id, with 0 when both are missing. Example: the lesson banner
            // gives GoodsDetails' class name + "#1".
            String got = intent.getComponent().getClassName().equals(WebActivity.class.getName())
                    ? intent.getStringExtra("INTENT_URL")
                    : intent.getComponent().getClassName() + "#" + intent.getIntExtra("param_id", intent.getIntExtra("id", 0));
            assertTrue(got, got.endsWith(expected[i]));
        }
    }

    @Test
    public void withoutNetworkHomeTabShowsNoNetworkView() {
        // The login runs with the network up, but the main screen is not taken from it. The screen
        // is built only after the network is removed, so its first load sees no network.
        AppSession.logIn(AppSession.newPhone());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be put back later in the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With the active network info set to null, getActiveNetworkInfo returns null, which the
        // screen shows as the error view with no spinner.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        View error = main.findViewById(R.id.net_error_view), loading = main.findViewById(R.id.feedback_loading);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        // Tapping the error view starts a retry and shows the spinner at once. The retry's outcome
        // comes only after the 3 s delay that follows.
        error.performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        // the retry after 3 s: still no network, so the spinner goes and the error view stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        // with the network back the retry loads the tab
        shadowOf(cm).setActiveNetworkInfo(network);
        error.performClick();
        // The same 3 s retry, now with a network, hides the error view. The content then arrives
        // by request, hence the wait that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, error.getVisibility());
        LinearLayout lessons = (LinearLayout) main.findViewById(R.id.linearlayout_lesson1);
        AbsListView news = (AbsListView) main.findViewById(R.id.listview_news);
        waitFor(() -> loading.getVisibility() == View.GONE && lessons.getChildCount() > 0 && rows(news) == 3);
        // network_setting opens the system wireless settings action.
        main.findViewById(R.id.network_setting).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextIntent(main).getAction());
    }

    @Test
    public void operatorsInfoShowsNewsAndChamberTabs() {
        MainScreenActivity main = home();
        main.findViewById(R.id.btn_shanghuixinxi).performClick();
        OperatorsInfoActivity info = next(main, OperatorsInfoActivity.class);
        AbsListView list = (AbsListView) info.findViewById(R.id.listview_info);
        // The first tab shows five rows, and switching to the rbtn_xintiao tab reloads the same
        // list view with four.
        waitFor(() -> rows(list) == 5);
        info.findViewById(R.id.rbtn_xintiao).performClick();
        waitFor(() -> rows(list) == 4);
        // This is a load-more on a list that already has everything. The count stays four and the
        // footer hint returns to its normal text, showing that the request ended rather than still
        // loading.
        info.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> rows(list) == 4 && text(info, R.id.xlistview_footer_hint_textview).equals(
                info.getString(R.string.xlistview_footer_hint_normal)));
        // Adapter position 1 opens a WebActivity. Its title and loaded URL are read from its own
        // views, the URL through the WebView's shadow.
        tapRow(list, 1);
        WebActivity web = next(info, WebActivity.class);
        assertEquals("看商会", text(web, R.id.title));
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl()
                .endsWith("/site/news?id=6"));
    }

    @Test
    public void charityListDetailShareAndUnpaidDonation() {
        MainScreenActivity main = home();
        main.findViewById(R.id.btn_cishangongyi).performClick();
        CharitiesActivity list = next(main, CharitiesActivity.class);
        AbsListView projects = (AbsListView) list.findViewById(R.id.listview_info);
        // The charity list holds seven projects; row 1 opens the detail of the first one.
        waitFor(() -> rows(projects) == 7);
        tapRow(projects, 1);
        CharitiesDetailActivity detail = next(list, CharitiesDetailActivity.class);
        assertEquals("山区小学图书角", text(detail, R.id.textview_about));
        assertEquals("50000", text(detail, R.id.textview_target));
        // The still-needed amount is taken from the screen itself. Example: with a target of 50000
        // and 12000 shown as current, needed is 38000, and the donation screen must show 38000 as
        // the difference.
        int needed = 50000 - Integer.parseInt(text(detail, R.id.textview_current));

        // right_half opens the share dialog, and its third option sends an SMS Intent whose body
        // ends with the project's mobile link.
        detail.findViewById(R.id.right_half).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_layout_3).performClick();
        Intent sms = nextIntent(detail);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").endsWith("/mobile/charity/detail?id=1"));

        // Donating finishes the detail screen as it opens the donation screen.
        detail.findViewById(R.id.btn_juanzeng).performClick();
        assertTrue(detail.isFinishing());
        MyCharitesActivity donate = next(detail, MyCharitesActivity.class);
        assertEquals(String.valueOf(needed), text(donate, R.id.textview_diffrence));
        ((EditText) donate.findViewById(R.id.edittext_money)).setText("100");
        // img_pay2 picks the payment type before buying 100.
        donate.findViewById(R.id.img_pay2).performClick();
        donate.findViewById(R.id.btn_btn_buyNow).performClick();
        // Alipay answers through the PayTask stand-in: not paid, so the order stays pending (2).
        waitFor(() -> postAs(null, "/order/list", "type=donation").contains("\"price\":100"));
        assertTrue(postAs(null, "/order/list", "type=donation").contains("\"status\":2"));
        // The looper runs for the full 300 with a condition that is never true, only to let any
        // late callback land; the return value is ignored. Afterwards the screen must still be
        // open and no success toast shown.
        TestServer.idleUntil(() -> false, 300);
        assertFalse(donate.isFinishing());
        assertFalse("支付成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void donationAmountIsCheckedAgainstWhatIsStillNeeded() {
        // A charity banner (or a paid donation order) opens the detail by its id.
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), CharitiesDetailActivity.class).putExtra("id", 1);
        // The detail is built straight from the id extra, with no list in between, and counts as
        // loaded once its about text is non-empty.
        CharitiesDetailActivity detail = Robolectric.buildActivity(CharitiesDetailActivity.class, byId).setup().get();
        waitFor(() -> text(detail, R.id.textview_about).length() > 0);
        detail.findViewById(R.id.btn_juanzeng).performClick();
        MyCharitesActivity donate = next(detail, MyCharitesActivity.class);
        waitFor(() -> text(donate, R.id.project_name).equals("山区小学图书角"));
        // The limit is read from the donation screen, so the test holds whatever total the server
        // has at that moment.
        int needed = Integer.parseInt(text(donate, R.id.textview_diffrence));
        EditText money = (EditText) donate.findViewById(R.id.edittext_money);
        View buy = donate.findViewById(R.id.btn_btn_buyNow);
        // An amount of 0 is refused as no amount. needed + 1 is one over the limit and is refused
        // with the difference message; for example, with 38000 needed, 38001 is refused.
        money.setText("0");
        buy.performClick();
        assertEquals("请输入金额！", ShadowToast.getTextOfLatestToast());
        money.setText(String.valueOf(needed + 1));
        buy.performClick();
        assertEquals("输入金额不能大于，差额！", ShadowToast.getTextOfLatestToast());

        // A project that has reached its goal can take no more.
        Intent full = new Intent(RuntimeEnvironment.getApplication(), MyCharitesActivity.class)
                .putExtra("id", 7);
        // Project 7 is opened directly on the donation screen. Its difference reads 0, and buying
        // cannot be clicked.
        MyCharitesActivity done = Robolectric.buildActivity(MyCharitesActivity.class, full).setup().get();
        waitFor(() -> text(done, R.id.textview_diffrence).equals("0"));
        assertFalse(done.findViewById(R.id.btn_btn_buyNow).isClickable());
    }

    @Test
    public void charityDetailSharesOnceLoadedAndSkipsAnAvatarThatIsNoPicture() throws Exception {
        // a project the server no longer has: no detail, so no share board
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), CharitiesDetailActivity.class).putExtra("id", 99);
        CharitiesDetailActivity gone = Robolectric.buildActivity(CharitiesDetailActivity.class, byId).setup().get();
        gone.findViewById(R.id.right_half).performClick();
        // instanceof is false for null as well, so this holds both when no dialog was shown and
        // when some other dialog is the latest one.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CharitiesDetailActivity.ShareDialog);

        // a donor whose avatar file is no picture, which decodes to null as on a phone
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AppSession.logIn(AppSession.newPhone());
        // Invalid image data is not allowed just above, so BitmapFactory decodes these text bytes
        // to null instead of a placeholder bitmap.
        postAs(null, "/user/upload", "type=avatar&pic=" + Base64.getEncoder().encodeToString("not a picture".getBytes()));
        // Buying 1 for project 5 and marking that order paid puts this user among the project's
        // donors, so the detail has this avatar to load.
        String order = new JSONObject(postAs(null, "/donation/buy", "id=5&price=1&type=alipay"))
                .getJSONObject("result").getJSONObject("order").getString("order_id");
        assertTrue(TestServer.get().markPaid(order));
        // byId still holds id 99, and putExtra replaces it with 5.
        CharitiesDetailActivity detail = Robolectric.buildActivity(CharitiesDetailActivity.class, byId.putExtra("id", 5)).setup().get();
        LinearLayout donors = (LinearLayout) detail.findViewById(R.id.linearlayout_person);
        waitFor(() -> donors.getChildCount() > 0);
        // The looper idles the full 1000 so that the donor avatars are loaded and decoded; the
        // screen must not have finished afterwards.
        TestServer.idleUntil(() -> false, 1000);
        assertFalse(detail.isFinishing());
    }

    @Test
    public void operatorsCardsOpenTheirDetail() {
        MainScreenActivity main = home();
        main.findViewById(R.id.btn_qiyemingpian).performClick();
        OperatorsCardActivity cards = next(main, OperatorsCardActivity.class);
        AbsListView list = (AbsListView) cards.findViewById(R.id.listview_card);
        // Four company cards appear, and row 1 opens CardDetailActivity with that company's name
        // and phone.
        waitFor(() -> rows(list) == 4);
        tapRow(list, 1);
        CardDetailActivity card = next(cards, CardDetailActivity.class);
        assertEquals("远航物流股份有限公司", text(card, R.id.comoany_name));
        assertEquals("021-58886666", text(card, R.id.textview_phone));
    }

    @Test
    public void ipoMarketTabsAndSignUp() {
        MainScreenActivity main = home();
        main.findViewById(R.id.btn_ipo).performClick();
        IPOActivity ipo = next(main, IPOActivity.class);
        ViewPager pager = (ViewPager) ipo.findViewById(R.id.common_viewpager);
        // The IPO screen has four tabs.
        assertEquals(4, pager.getAdapter().getCount());
        // The first page's view is child 0 of the pager, and its list is looked up within that
        // page rather than in the whole activity.
        AbsListView roadshows = (AbsListView) ((View) pager.getChildAt(0)).findViewById(R.id.listview_info);
        waitFor(() -> rows(roadshows) == 3);
        roadshows.findViewById(R.id.xlistview_footer_content).performClick();
        // Load-more on the roadshow list adds nothing, so three rows remain.
        waitFor(() -> rows(roadshows) == 3);
        tapRow(roadshows, 1);
        Intent web = nextIntent(ipo);
        // The Intent carries the tab's title resource id and the page URL.
        assertEquals(R.string.ipo_tab_luyan, web.getIntExtra("INTENT_TITLE_ID", 0));
        assertTrue(web.getStringExtra("INTENT_URL").endsWith("/site/market?id=1"));

        // right_text on the IPO screen opens the sign-up form, and the same id on the form submits
        // it.
        ipo.findViewById(R.id.right_text).performClick();
        SignUpActivity signUp = next(ipo, SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.edittext_name)).setText("张三");
        ((EditText) signUp.findViewById(R.id.edittext_content)).setText("申请新三板路演");
        signUp.findViewById(R.id.right_text).performClick();
        waitFor(() -> signUp.findViewById(R.id.txv_msg).getVisibility() == View.VISIBLE);
        // After a successful submit the message view shows and the form's content layout is no
        // longer in the view hierarchy.
        assertTrue(signUp.findViewById(R.id.linearlayout_content) == null);
    }

    @Test
    public void signUpNeedsNameAndContentAndKeepsTheFormWhenRefused() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) signUp.findViewById(R.id.edittext_name)).setText("张三");
        // A name without content is refused locally with a toast.
        signUp.findViewById(R.id.right_text).performClick();
        assertEquals("请输入信息后再提交！", ShadowToast.getTextOfLatestToast());
        // Posted work runs before the check, so the message view is confirmed to stay GONE after
        // the refusal as well.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, signUp.findViewById(R.id.txv_msg).getVisibility());

        // a session the server no longer knows: it refuses, that shows, and the form stays
        BangApplication.getApplication().myPreference.setToken("");
        ((EditText) signUp.findViewById(R.id.edittext_content)).setText("申请新三板路演");
        signUp.findViewById(R.id.right_text).performClick();
        // The server's refusal arrives as a toast, so the test waits for that text.
        waitFor(() -> "信息提交失败请重试!".equals(ShadowToast.getTextOfLatestToast()));
        // The screen gets 500 to finish. The return is ignored, and the next line requires that it
        // did not finish.
        TestServer.idleUntil(signUp::isFinishing, 500);
        assertFalse(signUp.isFinishing());
    }

    @Test
    public void companyNewsListsLoadsMoreAndOpensPage() {
        MainScreenActivity main = home();
        main.findViewById(R.id.btn_company_more).performClick();
        CompanyNewsActivity news = next(main, CompanyNewsActivity.class);
        AbsListView list = (AbsListView) news.findViewById(R.id.listview_info);
        // Company news shows five rows. A load-more keeps five and resets the footer hint to its
        // normal text.
        waitFor(() -> rows(list) == 5);
        news.findViewById(R.id.xlistview_footer_content).performClick();
        waitFor(() -> rows(list) == 5 && text(news, R.id.xlistview_footer_hint_textview).equals(
                news.getString(R.string.xlistview_footer_hint_normal)));
        tapRow(list, 2);
        // Row 2 opens the page for star 2.
        assertTrue(nextIntent(news).getStringExtra("INTENT_URL").endsWith("/site/star?id=2"));
    }

    @Test
    public void screensStartedByTheirIntent() {
        CCTVActivity cctv = Robolectric.buildActivity(CCTVActivity.class).setup().get();
        AbsListView grid = (AbsListView) cctv.findViewById(R.id.gridview_info);
        // The CCTV screen uses a grid, so rows counts the adapter as it is.
        waitFor(() -> rows(grid) == 3);
        tapRow(grid, 0);
        CCTVDetailActivity link = next(cctv, CCTVDetailActivity.class);
        android.webkit.WebView page = (android.webkit.WebView) link.findViewById(R.id.webview);
        // The detail loads its page after a request, so the wait lasts until the WebView has a
        // URL.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/site/news?id=3"));
        // right_text on the CCTV detail opens the sign-up form.
        link.findViewById(R.id.right_text).performClick();
        started(link, SignUpActivity.class);

        Intent article = new Intent(RuntimeEnvironment.getApplication(), NewDetailActivity.class).putExtra("id", 2);
        NewDetailActivity detail = Robolectric.buildActivity(NewDetailActivity.class, article).setup().get();
        // The article counts as loaded once its source reads 财经日报.
        waitFor(() -> text(detail, R.id.textview_from).equals("财经日报"));
        assertEquals("小微企业减税降费政策解读", text(detail, R.id.textview_title));
        // setClass retargets the same Intent, and putExtra replaces id 2 with 6, so the HTML
        // detail gets article 6.
        article.setClass(RuntimeEnvironment.getApplication(), NewDetailHtmlActivity.class).putExtra("id", 6);
        NewDetailHtmlActivity html = Robolectric.buildActivity(NewDetailHtmlActivity.class, article).setup().get();
        waitFor(() -> text(html, R.id.textview_title).equals("浙江商会年会在杭州召开"));
    }
}
