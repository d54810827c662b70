/*
 * Robolectric tests that drive the shop screens (lesson list, lesson detail, outline, order and
 * payment, order list) against the in-process TestServer. Each test builds its own activities and
 * waits for network answers with TestServer.idleUntil, which polls a condition for up to 10000 ms.
 * The static GoodsListing.mDataList, the latest toast and the latest dialog are shared across
 * activities and are read to see results. Payment goes through PayTask: each payment answers
 * status 6001 unless setNextResultForTest gives the next one another status.
 */
package com.quanomex.wqh.shop;

import static android.os.Looper.getMainLooper;
import static com.quanomex.wqh.AppSession.next;
import static com.quanomex.wqh.AppSession.start;
import static com.quanomex.wqh.AppSession.started;
import static com.quanomex.wqh.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.bean.CurriculumBean;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.setting.ShopActivity;

import edu.hust.ui.base.XListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonsJobsTest {

    @BeforeClass
    public static void server() {
        // Runs once before any test, so every request the screens make below has a server to
        // answer it.
        TestServer.get();
    }

    /** The lessons tab, the main screen's second bottom item, once its first page is in. */
    private static XListView openLessonsTab(MainScreenActivity main) {
        ((ViewGroup) main.findViewById(R.id.bottom_item_vector)).getChildAt(1).performClick();
        // Runs the work the tab click posted to the main looper, so the first page request is sent
        // before the wait begins.
        shadowOf(getMainLooper()).idle();
        // mDataList is static, so it can be read without the fragment; a non-empty list means the
        // first page has arrived.
        assertTrue(TestServer.idleUntil(() -> GoodsListing.mDataList.size() > 0, 10000));
        return (XListView) main.findViewById(R.id.lv_shopListing);
    }

    /** A lesson's detail page, opened from its row in the lessons tab (row 1 = the first lesson). */
    private static GoodsDetails openLesson(int row) {
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        // The row index is passed as the list position, with id 0; no view is needed for the
        // click.
        openLessonsTab(main).performItemClick(null, row, 0);
        // Robolectric records the intent but does not start the activity, so the detail page is
        // built from the recorded intent.
        GoodsDetails details = Robolectric.buildActivity(GoodsDetails.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A non-empty title shows that the detail response has been bound to the views.
        assertTrue(TestServer.idleUntil(() -> text(details, R.id.tv_goodsTitle).length() > 0, 10000));
        return details;
    }

    private static void pullDown(View list) {
        // Makes a down, move and up gesture at the same x, 0, 50 and 100 ms after t, which drags
        // 390 px downward from y=10 to y=400.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
    }

    @Test
    public void lessonListLoadsMoreToItsEndByCategoryAndRefreshes() {
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        XListView list = openLessonsTab(main);
        // The first page holds 10 lessons.
        assertEquals(10, GoodsListing.mDataList.size());
        View footer = list.findViewById(R.id.xlistview_footer_content);

        // Going from 10 to 14 rows shows that the next page added 4 rows and did not replace the
        // first 10.
        footer.performClick();
        assertTrue(TestServer.idleUntil(() -> GoodsListing.mDataList.size() == 14, 10000));
        // past the end the server answers state 0: its msg shows and load-more is off
        footer.performClick();
        // A third request past the end leaves the list at 14, and the server's message appears as
        // a toast.
        assertTrue(TestServer.idleUntil(() -> "没有更多课程了".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(14, GoodsListing.mDataList.size());

        // the title bar's category menu: 金融 (1) replaces the rows with that category's
        main.findViewById(R.id.right_text).performClick();
        // The category menu opens as a popup window, so it is found through the application's
        // shadow and not through the activity's views.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_1).performClick();
        // After the category is chosen, 3 rows remain; each id is 3 or less.
        assertTrue(TestServer.idleUntil(() -> GoodsListing.mDataList.size() == 3, 10000));
        for (CurriculumBean lesson : GoodsListing.mDataList) {
            assertTrue(lesson.getId() <= 3);
        }

        // pull to refresh fetches the category again and replaces the rows
        View loading = main.findViewById(R.id.loading);
        pullDown(list);
        // The loading view shows as soon as the gesture ends, before the refresh has any answer.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // It hides again when the refresh finishes, and the list still holds the same 3 rows.
        assertTrue(TestServer.idleUntil(() -> loading.getVisibility() == View.GONE, 10000));
        assertEquals(3, GoodsListing.mDataList.size());
    }

    @Test
    public void lessonDetailShowsPriceGroupAndTimesSharesAndOpensTheOutline() {
        GoodsDetails details = openLesson(1);
        assertEquals("1980", text(details, R.id.tv_goodsMoney));
        assertEquals("2980", text(details, R.id.tv_oldPrice));
        assertEquals("金融类课程", text(details, R.id.tv_lessonClassify));
        // The start and end times are formatted as yyyy-MM-dd.
        assertTrue(text(details, R.id.tv_startTime).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(text(details, R.id.tv_endTime2).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("最低开团：10人", text(details, R.id.tv_peopleLeastNum));
        assertEquals("最高：50人", text(details, R.id.tv_people_max));
        // the bar fills by the share sold of the group's maximum
        int sold = Integer.parseInt(text(details, R.id.tv_peopleMostNum).replaceAll("\\D", ""));
        int bar = details.findViewById(R.id.ll_peopleNum).getMeasuredWidth();
        assertTrue(bar > 0);
        // Expected width is the bar width times sold/50 in float, cast down. For example, a 500 px
        // bar with 20 sold gives (int)(500 × 0.4) = 200.
        assertEquals((int) (bar * (sold / 50f)), details.findViewById(R.id.tv_peopleNum2).getLayoutParams().width);

        // share to a WeChat friend: the board closes (WeChat is not installed here)
        details.findViewById(R.id.right_half).performClick();
        // The share board is the most recent dialog shown.
        Dialog board = ShadowDialog.getLatestDialog();
        assertTrue(board.isShowing());
        board.findViewById(R.id.share_layout_2).performClick();
        assertFalse(board.isShowing());

        details.findViewById(R.id.btn_dagang).performClick();
        // start gives a controller for the outline activity that the detail page launched.
        ActivityController<DagangActivity> outline = start(details, DagangActivity.class);
        WebView page = (WebView) outline.get().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/site/down_content?id=1"));
        // left for a moment and back: the outline shows again
        outline.pause().resume();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/site/down_content?id=1"));
    }

    @Test
    public void aLessonNotLoadedIsNeitherBoughtNorSharedButItsOutlineOpens() {
        // Opens lesson 99 directly with a param_id extra; its load ends in the error toast awaited
        // below.
        GoodsDetails details = Robolectric.buildActivity(GoodsDetails.class, new Intent(
                RuntimeEnvironment.getApplication(), GoodsDetails.class).putExtra("param_id", 99)).setup().get();
        assertTrue(TestServer.idleUntil(() -> details.getString(R.string._request_).equals(ShadowToast.getTextOfLatestToast()), 10000));
        details.findViewById(R.id.btn_buyNow).performClick();
        // Buying does nothing for a lesson that failed to load.
        assertNull(shadowOf(details).getNextStartedActivity());
        details.findViewById(R.id.right_half).performClick();
        // The latest dialog may be null or an earlier dialog, but it must not be a share board.
        assertFalse(ShadowDialog.getLatestDialog() instanceof GoodsDetails.ShareDialog);
        details.findViewById(R.id.btn_dagang).performClick();
        // The outline still opens and carries the requested id, 99, in its "id" extra.
        assertEquals(99, started(details, DagangActivity.class).getIntExtra("id", 0));
    }

    @Test
    public void orderTotalsTheQuantityAndWeChatLeavesItPending() {
        GoodsDetails details = openLesson(2);
        details.findViewById(R.id.btn_buyNow).performClick();
        GoodsOrder order = next(details, GoodsOrder.class);
        // Lesson 2 costs 1280; one place shows as "1280.0".
        assertEquals("1280.0", text(order, R.id.tv_money));
        order.findViewById(R.id.ll_goodsAdd).performClick();
        order.findViewById(R.id.ll_goodsAdd).performClick();
        assertEquals("3", text(order, R.id.tv_goodsNum));
        // Two adds take the quantity from 1 to 3, so the total is 3 × 1280 = 3840.0.
        assertEquals("3840.0", text(order, R.id.tv_money));

        order.findViewById(R.id.textview_user_deal).performClick();
        UserDealActivity deal = next(order, UserDealActivity.class);
        assertEquals("用户协议", text(deal, R.id.title));

        order.findViewById(R.id.img_pay4).performClick();
        order.findViewById(R.id.btn_buyNow).performClick();
        // Waits for the question asking whether the payment went through; the toast below says the
        // payment app was called.
        assertTrue(TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "支付是否成功？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
        assertEquals("正常调起支付", ShadowToast.getTextOfLatestToast());
        // The negative answer leads to the order list, where the new order is shown as awaiting
        // payment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShopActivity orders = next(order, ShopActivity.class);
        XListView rows = (XListView) orders.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> rows.getAdapter().getCount() > 2, 10000));
        // Position 1 is built directly from the adapter, with no layout pass.
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("待付款", text(row, R.id.pay_state));
        assertEquals("3", text(row, R.id.textview_amount));
        // The order list shows the total with no decimal part, unlike the order page.
        assertEquals("3840", text(row, R.id.textview_real_price));
    }

    @Test
    public void goodsPersionalActivityListsLessonPosts() {
        GoodsPersionalActivity posts = Robolectric.buildActivity(GoodsPersionalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoodsPersionalActivity.class)).setup().get();
        XListView list = (XListView) posts.findViewById(R.id.lv_shopListing);
        assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() > 2, 10000));
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(text(row, R.id.title).startsWith("商学院推荐"));
    }

    /** The order page for lesson 3 (980 a place), with the extras the detail page gives it. */
    private static GoodsOrder orderPage() {
        // The times and the price are passed as strings, as the order page reads them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsOrder.class)
                .putExtra("lessonID", 3).putExtra("lessonName", "税务筹划与风险防范")
                .putExtra("lessonTeacher", "陈静 税务师").putExtra("lessonTime", "1800000000")
                .putExtra("lessonAddress", "深圳").putExtra("lessonEndTime", "1799000000")
                .putExtra("lessonMoney", "980");
        return Robolectric.buildActivity(GoodsOrder.class, intent).setup().get();
    }

    @Test
    public void quantityStaysWithin1To99AndAPaymentMustBeChosen() {
        GoodsOrder order = orderPage();
        // At quantity 1, reducing is refused with a toast, and the quantity stays 1.
        order.findViewById(R.id.ll_goodsReduce).performClick();
        assertEquals("已达最下限", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(order, R.id.tv_goodsNum));
        // 98 adds take the quantity from 1 to 99, so the total is 99 × 980 = 97020.0.
        for (int i = 0; i < 98; i++) order.findViewById(R.id.ll_goodsAdd).performClick();
        assertEquals("99", text(order, R.id.tv_goodsNum));
        assertEquals("97020.0", text(order, R.id.tv_money));
        // A 100th place is refused, so the quantity stays within 1 to 99.
        order.findViewById(R.id.ll_goodsAdd).performClick();
        assertEquals("已达最上限", ShadowToast.getTextOfLatestToast());
        assertEquals("99", text(order, R.id.tv_goodsNum));

        // choosing Alipay twice chooses nothing
        order.findViewById(R.id.img_pay2).performClick();
        order.findViewById(R.id.img_pay2).performClick();
        order.findViewById(R.id.btn_buyNow).performClick();
        assertEquals("请选择支付方式！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayAnswersUnpaidUnlessATestPays() {
        // Signs in first; the order page needs a session before it can place an order.
        AppSession.logIn(AppSession.newPhone());
        GoodsOrder order = orderPage();
        order.findViewById(R.id.img_pay2).performClick();
        order.findViewById(R.id.btn_buyNow).performClick();
        // With no result set, PayTask answers 6001, which the page reports as a failed payment.
        assertTrue(TestServer.idleUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After the failed payment, the order list is started.
        started(order, ShopActivity.class);

        // The status applies only to the next pay call; payments after it answer 6001 again.
        PayTask.setNextResultForTest("9000");
        order.findViewById(R.id.btn_buyNow).performClick();
        assertTrue(TestServer.idleUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }
}
