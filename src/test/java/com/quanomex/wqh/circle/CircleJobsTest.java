/*
 * Logs test accounts in through the app, then uses the server's HTTP API through postAs to make
 * posts and favourites. It then drives the circle tab's three lists, the send, detail and
 * favourites screens, and checks both what they show and what the server returns afterwards.
 * Helpers reach the lists by reflection and read CircleBean rows from the adapter inside
 * XListView's header wrapper. They wait with TestServer.idleUntil while loopj answers arrive on
 * the paused main looper. Titles carry SystemClock.uptimeMillis, so posts from other tests on the
 * shared server never match.
 */
package com.quanomex.wqh.circle;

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

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.bean.CircleBean;
import com.quanomex.wqh.chat.ui.ChatActivity;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.setting.SettingMainActivity;
import com.quanomex.wqh.shop.GoodsDetails;

import edu.hust.ui.base.XListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The circle tab: list, send and edit, detail, my favourites, on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {

    /**
     * Starts the server and sets its URL before any activity reaches InterFaceUrls.
     */
    @BeforeClass
    public static void server() {
        TestServer.get();
    }

    // ---- jobs ----

    @Test
    public void listShowsEachTabAndOpensPostsAndLessons() {
        // A null name clears any name an earlier test left in the stored preferences.
        MainScreenActivity main = logIn(AppSession.newPhone(), null);
        // Ten extra posts make more rows than one page holds, so the first load shows exactly ten
        // and the footer has more to load.
        for (int i = 0; i < 10; i++) postAs(null, "/business/post", "type=0&title=库存" + i + "&content=现货");
        String supply = "供应钢材" + SystemClock.uptimeMillis(), demand = "求购木材" + SystemClock.uptimeMillis();
        postAs(null, "/business/post", "type=0&title=" + supply + "&content=现货");
        postAs(null, "/business/post", "type=1&title=" + demand + "&content=长期");
        CircleMainActivity tab = circleTab(main);
        // listView1 to listView3 are all posts, type 0 only and type 1 only, as the assertions
        // below show.
        XListView all = list(tab, 1), supplies = list(tab, 2), demands = list(tab, 3);
        // row returns -1 for a missing title, so >= 0 means present.
        assertTrue(row(all, supply) >= 0 && row(all, demand) >= 0);
        assertTrue(row(supplies, supply) >= 0 && row(supplies, demand) < 0);
        assertTrue(row(demands, demand) >= 0 && row(demands, supply) < 0);

        // load more keeps the first 10 posts and shows the next ones after them
        int supplyRow = row(all, supply);
        assertEquals(10, rows(all));
        all.findViewById(R.id.xlistview_footer_content).performClick();
        assertTrue(TestServer.idleUntil(() -> rows(all) > 10, 5000));
        // The supply post keeps its index, so loaded rows were appended after the first ten rather
        // than inserted before them.
        assertEquals(supplyRow, row(all, supply));

        pullToRefresh(all);
        assertTrue(TestServer.idleUntil(() -> row(all, "商学院推荐：新媒体营销实战") >= 0, 5000));
        // This row opens GoodsDetails with param_id 6 instead of the post detail screen.
        click(all, row(all, "商学院推荐：新媒体营销实战"));
        Intent lesson = started(main, GoodsDetails.class);
        assertEquals(6, lesson.getIntExtra("param_id", -1));

        click(all, row(all, supply));
        started(main, CircleDetailActivity.class);
        // The detail screen's post is handed over through CircleMainActivity's static getData, not
        // the intent.
        assertEquals(supply, CircleMainActivity.getData().getTitle());
    }

    @Test
    public void sendThenEditOwnPost() {
        MainScreenActivity main = logIn(AppSession.newPhone(), "王五");
        CircleMainActivity tab = circleTab(main);
        // On the circle tab, the title bar's right icon opens the send screen.
        main.findViewById(R.id.right_half).performClick();
        CircleSendActivity send = next(main, CircleSendActivity.class);
        String title = "求购办公桌" + SystemClock.uptimeMillis();
        // This item chooses the type-1 post, which is checked on the bean at the end.
        send.findViewById(R.id.tab_widget_item2).performClick();
        fill(send, title, "二十张");
        sendAndClose(send);

        XListView demands = list(tab, 3);
        pullToRefresh(demands);
        // A newly sent post is row 0 of the refreshed list.
        assertTrue(TestServer.idleUntil(() -> row(demands, title) == 0, 5000));
        View own = rowView(demands, 0);
        // A row of the user's own post shows 我 in its title view.
        assertEquals("我", text(own, R.id.title));
        own.findViewById(R.id.edit).performClick();
        CircleSendActivity edit = next(main, CircleSendActivity.class);
        assertEquals(title, text(edit, R.id.ed_title));
        fill(edit, title, "三十张");
        sendAndClose(edit);

        pullToRefresh(demands);
        assertTrue(TestServer.idleUntil(() -> text(rowView(demands, 0), R.id.des).endsWith("三十张"), 5000));
        assertEquals(1, bean(demands, 0).getType());
    }

    @Test
    public void detailOfAnothersPostAndOfOwnPost() {
        // The author logs in through the app, so the postAs(null) calls below carry the author's
        // session until the second logIn replaces it.
        String author = AppSession.newPhone();
        AppSession.logIn(author);
        postAs(null, "/user/edit", "type=name&content=赵六");
        String theirs = "出租仓库" + SystemClock.uptimeMillis();
        postAs(null, "/business/post", "type=0&title=" + theirs + "&content=五百平米");
        MainScreenActivity main = logIn(AppSession.newPhone(), null);
        String mine = "转让设备" + SystemClock.uptimeMillis();
        postAs(null, "/business/post", "type=0&title=" + mine + "&content=九成新");
        XListView all = list(circleTab(main), 1);

        click(all, row(all, theirs));
        CircleDetailActivity detail = next(main, CircleDetailActivity.class);
        assertEquals("赵六", text(detail, R.id.name));
        assertEquals("五百平米", text(detail, R.id.content));
        // Delete is hidden on a post of another user.
        assertEquals(View.GONE, detail.findViewById(R.id.delet).getVisibility());
        detail.findViewById(R.id.collection_icon).performClick();
        // The toast shows that the favourite request was answered.
        assertTrue(TestServer.idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(postAs(null, "/business/collect", "limit=-1").contains(theirs));
        detail.findViewById(R.id.talk).performClick();
        Intent chat = started(detail, ChatActivity.class);
        // Chat opens with the author's phone as userId.
        assertEquals(author, chat.getStringExtra("userId"));

        click(all, row(all, mine));
        CircleDetailActivity own = next(main, CircleDetailActivity.class);
        assertEquals("我", text(own, R.id.name));
        own.findViewById(R.id.delet).performClick();
        // Deleting from the detail screen closes it once the server has answered.
        assertTrue(TestServer.idleUntil(own::isFinishing, 5000));
        assertFalse(postAs(null, "/business/list", "limit=0").contains(mine));
    }

    @Test
    public void favouritesLoadMoreUnfavouriteAndDelete() {
        MainScreenActivity main = logIn(AppSession.newPhone(), null);
        String first = "收藏一" + SystemClock.uptimeMillis(), second = "收藏二" + SystemClock.uptimeMillis();
        // Each post's id is taken from its answer and marked as a favourite through the API.
        collect(postAs(null, "/business/post", "type=0&title=" + first + "&content=甲"));
        collect(postAs(null, "/business/post", "type=1&title=" + second + "&content=乙"));
        // left_half opens settings, and its third item opens favourites.
        main.findViewById(R.id.left_half).performClick();
        SettingMainActivity settings = next(main, SettingMainActivity.class);
        settings.findViewById(R.id.setting_item_3).performClick();
        CollectAndClassActivity favourites = next(settings, CollectAndClassActivity.class);
        XListView list = (XListView) favourites.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> rows(list) == 2, 5000));
        // The favourite added last is listed first.
        assertEquals(0, row(list, second));

        list.findViewById(R.id.xlistview_footer_content).performClick();
        // The footer hint returning to its normal text marks the end of load more; the count stays
        // 2 because there was nothing further.
        assertTrue(TestServer.idleUntil(() -> text(list, R.id.xlistview_footer_hint_textview)
                .equals(favourites.getString(R.string.xlistview_footer_hint_normal)), 5000));
        assertEquals(2, rows(list));

        // Row 1 is the first post collected, since the list puts the newest first.
        click(list, 1);
        Intent detail = shadowOf(favourites).getNextStartedActivity();
        assertEquals(1, detail.getIntExtra("id", -1));
        assertEquals(first, CollectAndClassActivity.getData().getTitle());

        // Unchecking a favourite drops its row; delete on the next row removes that post.
        rowView(list, 0).findViewById(R.id.collection_icon).performClick();
        assertTrue(TestServer.idleUntil(() -> rows(list) == 1, 5000));
        rowView(list, 0).findViewById(R.id.delet).performClick();
        assertTrue(TestServer.idleUntil(() -> rows(list) == 0, 5000));
        String left = postAs(null, "/business/collect", "limit=-1");
        // The server keeps neither favourite, and the deleted post has also left the general list.
        assertFalse(left.contains(first) || left.contains(second));
        assertFalse(postAs(null, "/business/list", "limit=0").contains(first));
    }

    // ---- rules ----

    @Test
    public void ownPostOffersEditAndDeleteAnothersOffersChat() {
        String author = AppSession.newPhone();
        AppSession.logIn(author);
        String theirs = "招聘会计" + SystemClock.uptimeMillis();
        postAs(null, "/business/post", "type=1&title=" + theirs + "&content=三年经验");
        MainScreenActivity main = logIn(AppSession.newPhone(), null);
        String mine = "代理记账" + SystemClock.uptimeMillis();
        postAs(null, "/business/post", "type=1&title=" + mine + "&content=价格优惠");
        CircleMainActivity tab = circleTab(main);
        XListView all = list(tab, 1), demands = list(tab, 3);

        // On another user's post only chat is visible.
        View other = rowView(all, row(all, theirs));
        assertEquals(View.VISIBLE, other.findViewById(R.id.talk).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.delet).getVisibility());
        other.findViewById(R.id.talk).performClick();
        assertEquals(author, shadowOf(main).getNextStartedActivity().getStringExtra("userId"));

        View own = rowView(all, row(all, mine));
        assertEquals(View.GONE, own.findViewById(R.id.talk).getVisibility());
        own.findViewById(R.id.edit).performClick();
        // Edit passes the whole bean to the send screen as the EXTRA_MSG serializable extra.
        CircleBean edited = (CircleBean) shadowOf(main).getNextStartedActivity().getSerializableExtra(CircleSendActivity.EXTRA_MSG);
        assertEquals(mine, edited.getTitle());
        own.findViewById(R.id.delet).performClick();
        // Deleting from the all list also drops the post from the demand list.
        assertTrue(TestServer.idleUntil(() -> row(all, mine) < 0 && row(demands, mine) < 0, 5000));
        assertFalse(postAs(null, "/business/list", "limit=0").contains(mine));
    }

    @Test
    public void favouriteTogglesOnAndOff() {
        MainScreenActivity main = logIn(AppSession.newPhone(), null);
        String title = "合作开发" + SystemClock.uptimeMillis();
        postAs(null, "/business/post", "type=0&title=" + title + "&content=软件外包");
        XListView all = list(circleTab(main), 1);
        int at = row(all, title);
        // A new post starts unchecked for this user.
        CheckBox box = (CheckBox) rowView(all, at).findViewById(R.id.collection_icon);
        assertFalse(box.isChecked());

        box.performClick();
        assertTrue(TestServer.idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, bean(all, at).isCollect());
        assertTrue(postAs(null, "/business/collect", "limit=-1").contains(title));

        // The second wait must see a new toast, not the one left from the first tap.
        ShadowToast.reset();
        // rowView builds a fresh view from the bean's current state, so this box reflects the
        // first toggle.
        rowView(all, at).findViewById(R.id.collection_icon).performClick();
        assertTrue(TestServer.idleUntil(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, bean(all, at).isCollect());
        assertFalse(postAs(null, "/business/collect", "limit=-1").contains(title));
    }

    @Test
    public void sendRefusesEmptyFieldsAndAProfileWithoutName() {
        MainScreenActivity main = logIn(AppSession.newPhone(), null);
        circleTab(main);
        main.findViewById(R.id.right_half).performClick();
        CircleSendActivity send = next(main, CircleSendActivity.class);
        View post = send.findViewById(R.id.right_half);

        // The checks run in order: title, then content, then the profile name; each refusal shows
        // its own toast.
        fill(send, "", "内容");
        post.performClick();
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        fill(send, "标题", "");
        post.performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        fill(send, "标题", "内容");
        post.performClick();
        assertEquals("请先设置您的姓名", ShadowToast.getTextOfLatestToast());
        // Two seconds is longer than the delay before a successful send closes the screen, so
        // staying open proves nothing was sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(send.isFinishing());
    }

    // ---- helpers ----

    /**
     * Logs in; a name is set on the server (/user/edit) and read back by a new main screen
     * (/user/andinfo). Without one, the name an earlier test stored is cleared.
     */
    private static MainScreenActivity logIn(String phone, String name) {
        ActivityController<MainScreenActivity> main = AppSession.logIn(phone);
        // The preference outlives the test, so it is cleared here explicitly.
        if (name == null) {
            BangApplication.getApplication().myPreference.setUserName("");
            return main.get();
        }
        postAs(null, "/user/edit", "type=name&content=" + name);
        // A recreated main screen asks /user/andinfo again and stores the new name.
        main.recreate();
        assertTrue(TestServer.idleUntil(() -> name.equals(BangApplication.getApplication().myPreference.getUserName()), 5000));
        return main.get();
    }

    private static void collect(String postAnswer) {
        // Takes the digits after "result":{"id":, e.g. {"state":1,"result":{"id":42}} gives "42".
        // A non-matching answer would be returned whole.
        String id = postAnswer.replaceAll(".*\"result\":\\{\"id\":(\\d+).*", "$1");
        postAs(null, "/user/collect", "type=supply_demand&type_id=" + id);
    }

    /** Opens the fourth bottom tab and waits until its three lists have answered. */
    private static CircleMainActivity circleTab(MainScreenActivity main) {
        ((ViewGroup) main.findViewById(R.id.bottom_item_vector)).getChildAt(3).performClick();
        // Lets the tab switch commit its fragment before it is looked up.
        shadowOf(getMainLooper()).idle();
        CircleMainActivity tab = (CircleMainActivity) main.getSupportFragmentManager().findFragmentById(R.id.id_content);
        for (int i = 1; i <= 3; i++) {
            // Each list's parent has a loading view, which becomes GONE once that list's first
            // answer has come.
            View loading = ((View) list(tab, i).getParent()).findViewById(R.id.loading);
            assertTrue(TestServer.idleUntil(() -> loading.getVisibility() == View.GONE, 5000));
        }
        return tab;
    }

    private static XListView list(CircleMainActivity tab, int n) {
        try {
            // The tab keeps its lists in private fields listView1 to listView3.
            java.lang.reflect.Field f = CircleMainActivity.class.getDeclaredField("listView" + n);
            f.setAccessible(true);
            return (XListView) f.get(tab);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ListAdapter rowsOf(XListView list) {
        // XListView wraps the row adapter to add its header and footer; the wrapped adapter counts
        // only the rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static int rows(XListView list) {
        return rowsOf(list).getCount();
    }

    private static CircleBean bean(XListView list, int i) {
        return (CircleBean) rowsOf(list).getItem(i);
    }

    private static int row(XListView list, String title) {
        // The first row whose bean title matches wins; -1 when none does.
        for (int i = 0; i < rows(list); i++) if (title.equals(bean(list, i).getTitle())) return i;
        return -1;
    }

    private static View rowView(XListView list, int i) {
        // Builds a new view with no convertView, so it runs the adapter's binding and listeners
        // without being on screen.
        return rowsOf(list).getView(i, null, list);
    }

    private static void click(XListView list, int i) {
        // Position i + 1 accounts for the header at position 0; the id passed is the row index.
        list.performItemClick(rowView(list, i), i + 1, i);
    }

    private static void fill(CircleSendActivity send, String title, String content) {
        ((EditText) send.findViewById(R.id.ed_title)).setText(title);
        ((EditText) send.findViewById(R.id.content)).setText(content);
    }

    /** Taps the title bar's post button; the screen shows its notice for a second, then closes. */
    private static void sendAndClose(CircleSendActivity send) {
        send.findViewById(R.id.right_half).performClick();
        assertTrue(TestServer.idleUntil(() -> {
            // Each round moves the clock on 200 ms, so the delayed finish after the notice can
            // fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return send.isFinishing();
        }, 5000));
    }
}
