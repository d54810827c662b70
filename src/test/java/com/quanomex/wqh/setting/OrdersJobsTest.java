/*
 * Checks the "my orders" list screen (ShopActivity) for lesson and donation orders, and the row
 * adapters behind it. order() creates each order by posting to the server as the logged-in user,
 * and some orders are then marked paid on TestServer. The list is opened either through settings
 * (openOrders) or straight from an Intent with a type extra (ordersByIntent), and row() waits for
 * enough rows before building the view for one of them. Taps on a row's buttons start further
 * screens, whose Intents are read from the application's shadow and used to build those screens.
 * Two tests feed parsed JSON directly into LessonAdatper and CharitiesAdapter.
 */
package com.quanomex.wqh.setting;

import static android.os.Looper.getMainLooper;
import static com.quanomex.wqh.AppSession.next;
import static com.quanomex.wqh.AppSession.postAs;
import static com.quanomex.wqh.AppSession.pullToRefresh;
import static com.quanomex.wqh.AppSession.started;
import static com.quanomex.wqh.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.circle.RefundActivity;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.mall.CharitiesDetailActivity;
import com.quanomex.wqh.mall.MyCharitesActivity;
import com.quanomex.wqh.shop.GoodsDetails;
import com.quanomex.wqh.shop.GoodsOrder;

import edu.hust.ui.base.XListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {

    @BeforeClass
    public static void server() {
        // TestServer.get() is called once, before any test in the class.
        TestServer.get();
    }

    /** A new pending order: lessons by quantity (amount), donations by sum (price). */
    private static String order(String path, int id, String quantityKey, int quantity) {
        // The form is id, the quantity key and its value, plus a fixed payment type and source.
        // Example: ("/lesson/buy", 4, "amount", 2) posts id=4&amount=2&type=alipay&from=android
        // and returns result.order.order_id.
        try {
            return new JSONObject(postAs(null, path, "id=" + id + "&" + quantityKey + "=" + quantity + "&type=alipay&from=android"))
                    .getJSONObject("result").getJSONObject("order").getString("order_id");
        } catch (Exception e) {
            // A parse failure or a missing key becomes an AssertionError that carries the cause,
            // so the test fails where the order could not be made.
            throw new AssertionError(e);
        }
    }

    /** My orders from the main screen: settings, then the item (setting_item_2 lessons, _4 donations). */
    private static ShopActivity openOrders(MainScreenActivity main, int item) {
        // left_half on the main screen opens settings, and the given item id picks which order
        // list opens.
        main.findViewById(R.id.left_half).performClick();
        SettingMainActivity settings = next(main, SettingMainActivity.class);
        settings.findViewById(item).performClick();
        return next(settings, ShopActivity.class);
    }

    /**
     * The type extra picks the list; the tests here use 0 for lessons and 1 for donations.
     */
    private static ShopActivity ordersByIntent(int type) {
        return Robolectric.buildActivity(ShopActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShopActivity.class).putExtra("type", type)).setup().get();
    }

    /** Row n (from 0) of a screen's list once at least `rows` rows are in. */
    private static View row(Activity screen, int rows, int n) {
        XListView list = (XListView) screen.findViewById(R.id.listview);
        // getCount() − 2 leaves out the header and footer. For rows = 10, the wait lasts until the
        // adapter holds at least 12 items, or fails after 10000.
        assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() - 2 >= rows, 10000));
        // n + 1 skips the header. With no convertView, the adapter builds a fresh view bound to
        // row n rather than returning the one on screen.
        return list.getAdapter().getView(n + 1, null, list);
    }

    private static void fillRefund(RefundActivity refund) {
        ((EditText) refund.findViewById(R.id.edittext_number)).setText("6222020200001234");
        ((EditText) refund.findViewById(R.id.edittext_bank)).setText("工商银行");
        ((EditText) refund.findViewById(R.id.edittext_name)).setText("张三");
        // The three fields are filled before apply, which the empty-form check in
        // staleOrderRowsAreRefused requires.
        refund.findViewById(R.id.button_apply).performClick();
    }

    @Test
    public void myLessonOrdersLoadMorePayAgainAndRefund() {
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        // Eleven orders are made in all: nine fillers, then a pending order for lesson 4 with
        // amount 2 and a paid one for lesson 5, made last so that they sort first.
        for (int i = 0; i < 9; i++) order("/lesson/buy", 7, "amount", 1);
        String pending = order("/lesson/buy", 4, "amount", 2);
        String paid = order("/lesson/buy", 5, "amount", 1);
        assertTrue(TestServer.get().markPaid(paid));

        ShopActivity orders = openOrders(main, R.id.setting_item_2);
        XListView list = (XListView) orders.findViewById(R.id.listview);
        row(orders, 10, 0);
        // Exactly 12 means ten rows plus the header and footer, so the first page stops at ten of
        // the eleven orders.
        assertEquals(12, list.getAdapter().getCount());
        list.findViewById(R.id.xlistview_footer_content).performClick();
        // Load-more adds the eleventh order; row waits for it and builds the last row, at index
        // 10.
        row(orders, 11, 10);

        // newest first: the paid order, then the pending one
        View paidRow = row(orders, 2, 0);
        // Rows 0 and 1 are already in, so these calls return at once; paidRow, just above, is the
        // newest order.
        View pendingRow = row(orders, 2, 1);
        assertEquals(paid, text(paidRow, R.id.order_number));
        assertEquals("待付款", text(pendingRow, R.id.pay_state));
        // Paying again goes through a request first. The looper is idled, then the wait lasts
        // until an activity has been started, and peek leaves that Intent in the queue for the
        // next line.
        pendingRow.findViewById(R.id.textview_pay).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(TestServer.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        Intent payAgain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(pending, payAgain.getStringExtra("order_id"));
        // The order screen built from that Intent shows the pending order's quantity 2 and its
        // total.
        GoodsOrder order = Robolectric.buildActivity(GoodsOrder.class, payAgain).setup().get();
        assertEquals("2", text(order, R.id.tv_goodsNum));
        assertEquals("3160.0", text(order, R.id.tv_money));

        assertEquals("申请退款", text(paidRow, R.id.textview_tuikuan_lesson));
        // The paid row offers a refund, and tapping it starts RefundActivity, which is built from
        // the next queued Intent.
        paidRow.findViewById(R.id.textview_tuikuan_lesson).performClick();
        RefundActivity refund = Robolectric.buildActivity(RefundActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        fillRefund(refund);
        // A valid refund closes the screen, and the success toast follows.
        assertTrue(TestServer.idleUntil(refund::isFinishing, 10000));
        assertEquals("提交退款信息成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myDonationOrdersOpenTheDonationOrItsDetail() {
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        String pending = order("/donation/buy", 1, "price", 50);
        String paid = order("/donation/buy", 2, "price", 20);
        assertTrue(TestServer.get().markPaid(paid));

        ShopActivity orders = openOrders(main, R.id.setting_item_4);
        View paidRow = row(orders, 2, 0);
        // The paid donation row reads 完成, and its button opens the project's detail with id 2.
        assertEquals("完成", text(paidRow, R.id.pay_state));
        paidRow.findViewById(R.id.textview_pay).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CharitiesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("id", 0));

        View pendingRow = row(orders, 2, 1);
        assertEquals("待付款", text(pendingRow, R.id.pay_state));
        // The pending row's button reopens donation for project 1, with the order_id and price 50,
        // so that the same order can be paid.
        pendingRow.findViewById(R.id.textview_pay).performClick();
        Intent donate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyCharitesActivity.class.getName(), donate.getComponent().getClassName());
        assertEquals(1, donate.getIntExtra("id", 0));
        assertEquals(pending, donate.getStringExtra("order_id"));
        assertEquals(50, donate.getIntExtra("price", 0));
    }

    @Test
    public void anOrderMadeAfterTheEmptyListShowsOnRefresh() {
        AppSession.logIn(AppSession.newPhone());
        ShopActivity orders = ordersByIntent(1);
        View empty = orders.findViewById(R.id.list_empty_view);
        // A new user's donation list (type 1) first shows the empty view.
        assertTrue(TestServer.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
        order("/donation/buy", 1, "price", 50);
        // The order is made after the list has loaded, so it appears only after the list is pulled
        // to refresh; the empty view then goes.
        pullToRefresh((XListView) orders.findViewById(R.id.listview));
        row(orders, 1, 0);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void lessonOrderRowsFollowTheirStatus() {
        // A bare Activity serves as the context, so the adapter is exercised with no server or
        // list screen.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        LessonAdatper adapter = new LessonAdatper(screen);
        // This shared tail closes the item object and then the order object with "}}", so each
        // entry below is one order whose item has a refund deadline and an old price.
        String item = ",\"item\":{\"title\":\"课\",\"refund_end_at\":\"1800000000\",\"old_price\":2}}";
        // Four orders for lesson type_id 4, with statuses 2, 1, −2 and −1 in that order.
        ShopBean bean = new Gson().fromJson("{\"state\":1,\"result\":["
                + "{\"status\":2,\"type_id\":4,\"order_id\":\"a\",\"created_at\":\"1790000000\"" + item + ","
                + "{\"status\":1,\"type_id\":4,\"order_id\":\"b\",\"created_at\":\"1790000000\"" + item + ","
                + "{\"status\":-2,\"type_id\":4,\"order_id\":\"c\",\"created_at\":\"1790000000\"" + item + ","
                + "{\"status\":-1,\"type_id\":4,\"order_id\":\"d\",\"created_at\":\"1790000000\"" + item + "]}",
                ShopBean.class);
        adapter.setData(bean.result);
        // Each row of expected holds the state text, the pay button text and the refund button
        // text. The first has no refund text because its refund button is hidden.
        String[][] expected = {
                {"待付款", "付款"}, {"完成", "浏览课程", "申请退款"}, {"", "浏览课程", "退款中"}, {"完成", "浏览课程", "退款完成"}};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals(expected[i][0], text(row, R.id.pay_state));
            assertEquals(expected[i][1], text(row, R.id.textview_pay));
            View refund = row.findViewById(R.id.textview_tuikuan_lesson);
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, refund.getVisibility());
            if (i > 0) assertEquals(expected[i][2], text(row, R.id.textview_tuikuan_lesson));
            // Only rows 2 and 3, statuses −2 and −1, must have a refund button that cannot be
            // clicked; row 1's clickability is not checked.
            if (i > 1) assertFalse(refund.isClickable());
        }
        // a refunded lesson can still be browsed
        adapter.getView(3, null, null).findViewById(R.id.textview_pay).performClick();
        // The lesson's type_id 4 reaches GoodsDetails as param_id.
        Intent browse = started(screen, GoodsDetails.class);
        assertEquals(4, browse.getIntExtra("param_id", 0));
    }

    @Test
    public void aDonationOrderOfAnotherStatusKeepsNothingOfARecycledRow() {
        CharitiesAdapter adapter = new CharitiesAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        String order = ",\"order_id\":\"a\",\"created_at\":\"1790000000\",\"item\":{\"title\":\"捐\"}}";
        // There are two orders, status 2 and then status 0, with the other fields the same.
        adapter.setData(new Gson().fromJson("{\"result\":[{\"status\":2" + order + ",{\"status\":0" + order + "]}",
                ShopBean.class).result);
        // Row 0's view is passed back as the convertView for row 1, as a ListView does when it
        // recycles rows. The status 0 row must blank the state text and hide the pay button that
        // the status 2 row had set.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("", text(row, R.id.pay_state));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.textview_pay).getVisibility());
    }

    @Test
    public void staleOrderRowsAreRefused() {
        AppSession.logIn(AppSession.newPhone());
        String toPay = order("/lesson/buy", 8, "amount", 1);
        // toRefund is made second, so it is newer and becomes row 0.
        String toRefund = order("/lesson/buy", 9, "amount", 1);
        assertTrue(TestServer.get().markPaid(toRefund));
        ShopActivity orders = ordersByIntent(0);
        View refundRow = row(orders, 2, 0);
        // Both rows are built before the server state changes below, so their buttons still
        // reflect the earlier statuses.
        View payRow = row(orders, 2, 1);
        // meanwhile the one is paid and the other's refund asked for elsewhere
        assertTrue(TestServer.get().markPaid(toPay));
        // The refund request is posted directly, outside the screen.
        postAs(null, "/lesson/refund", "order_id=" + toRefund + "&type=工商银行&sign=工商银行&name=张三&account=1");

        // The stale pending row still offers payment. The order screen it opens submits the
        // payment, and the server's refusal comes back as a toast.
        payRow.findViewById(R.id.textview_pay).performClick();
        assertTrue(TestServer.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        GoodsOrder order = Robolectric.buildActivity(GoodsOrder.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        order.findViewById(R.id.img_pay2).performClick();
        order.findViewById(R.id.btn_buyNow).performClick();
        assertTrue(TestServer.idleUntil(() -> "订单不能进行支付！".equals(ShadowToast.getTextOfLatestToast()), 10000));

        refundRow.findViewById(R.id.textview_tuikuan_lesson).performClick();
        RefundActivity refund = Robolectric.buildActivity(RefundActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // An empty refund form is refused locally with a toast.
        refund.findViewById(R.id.button_apply).performClick();
        assertEquals("请完整填写退款信息！", ShadowToast.getTextOfLatestToast());
        fillRefund(refund);
        // A filled form reaches the server, which refuses it because a refund was already asked
        // for; the refund screen stays open.
        assertTrue(TestServer.idleUntil(() -> "只有已支付的课程订单可以退款".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(refund.isFinishing());
    }
}
