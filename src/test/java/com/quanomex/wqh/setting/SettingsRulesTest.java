/*
 * Checks single rules of the settings screens, mostly on screens built directly with
 * Robolectric.buildActivity after values are stored through pref(). Helpers from SettingsJobsTest
 * supply the stored preferences, the login steps, taps on list entries and a test picture. Most
 * tests assert only local effects: a toast, what is marked or enabled, and whether the screen
 * finishes. The location and restore tests call mainScreen() first and wait on the server with
 * TestServer.idleUntil. touch() builds the multi-pointer MotionEvents for the pinch test on the
 * clip screen.
 */
package com.quanomex.wqh.setting;

import static com.quanomex.wqh.AppSession.text;
import static com.quanomex.wqh.setting.SettingsJobsTest.logInElsewhere;
import static com.quanomex.wqh.setting.SettingsJobsTest.mainScreen;
import static com.quanomex.wqh.setting.SettingsJobsTest.picture;
import static com.quanomex.wqh.setting.SettingsJobsTest.pref;
import static com.quanomex.wqh.setting.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The rules the settings jobs rest on: what each screen refuses, marks, or does on its own. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    static {
        // A static initializer instead of @BeforeClass: TestServer.get() runs when the class is
        // loaded, before any test.
        TestServer.get();
    }

    @Test
    public void nameEditorDropsSpacesAndRefusesAnEmptyName() {
        SettingNameActivity name = Robolectric.buildActivity(SettingNameActivity.class).setup().get();
        EditText edit = (EditText) name.findViewById(R.id.name_text);
        edit.setText("王 五");
        // The space inside the name is removed as the text is set, so the field reads without it.
        assertEquals("王五", edit.getText().toString());
        assertEquals(View.VISIBLE, name.findViewById(R.id.xha).getVisibility());
        // xha shows while the field has text, and tapping it clears the field and hides xha.
        name.findViewById(R.id.xha).performClick();
        assertEquals(View.INVISIBLE, name.findViewById(R.id.xha).getVisibility());
        edit.setText("   ");
        // Saving a name made only of spaces is refused with a toast, and the screen stays open.
        name.findViewById(R.id.right_half).performClick();
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());
    }

    @Test
    public void sexEditorMarksTheStoredChoiceAndClosesOnItWithoutARequest() {
        pref().setUserSex("1");
        SettingSexActivity sex = Robolectric.buildActivity(SettingSexActivity.class).setup().get();
        // A stored sex of "1" marks the male row with the setting_right background.
        assertEquals(R.drawable.setting_right,
                shadowOf(sex.findViewById(R.id.image_male).getBackground()).getCreatedFromResId());
        // Tapping the stored choice closes the screen within the click itself, with no idling in
        // between.
        sex.findViewById(R.id.item_male).performClick();
        assertTrue(sex.isFinishing());
    }

    @Test
    public void industryGroupTitlesAreNoChoiceAndTheStoredIndustryIsMarked() {
        pref().setIndustry("保险");
        SettingIndustryActivity industry = Robolectric.buildActivity(SettingIndustryActivity.class).setup().get();
        // Tapping a group title selects nothing, so the screen stays open.
        tap(industry, "金融");
        assertFalse(industry.isFinishing());
        ListView list = (ListView) industry.findViewById(R.id.listview);
        // Adapter position 5 is the 金融 title, whose item part is GONE. Position 7 is the stored 保险
        // and is marked selected; position 6 is not.
        View title = list.getAdapter().getView(5, null, list);
        assertEquals("金融", text(title, R.id.area_title));
        assertEquals(View.GONE, title.findViewById(R.id.list_item).getVisibility());
        assertTrue(list.getAdapter().getView(7, null, list).findViewById(R.id.selected).isSelected());
        assertFalse(list.getAdapter().getView(6, null, list).findViewById(R.id.selected).isSelected());
    }

    @Test
    public void aMunicipalityGoesStraightToItsZonesAndAZoneRefusedCanBeTappedAgain() {
        mainScreen();
        SettingLocationActivity location = Robolectric.buildActivity(SettingLocationActivity.class).setup().get();
        // 北京市 opens its zones directly, so 朝阳区 can be tapped next on the same screen.
        tap(location, "北京市");
        // logInElsewhere ends this session, so the zone choice is refused and the toast reports
        // that the login has expired.
        logInElsewhere();
        tap(location, "朝阳区");
        assertTrue(TestServer.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("登录已失效"), 5000));
        // "-" is a marker. Logging in again with the same phone must overwrite the stored city,
        // and the wait ends once the city is empty, so the login's reply is applied before the
        // retry.
        pref().setCity("-");
        AppSession.logIn(pref().getTelNumber());
        assertTrue(TestServer.idleUntil(() -> pref().getCity().isEmpty(), 5000));
        // The same zone that was refused before is accepted now; the screen finishes, and the
        // stored city joins the municipality and the zone with one space.
        tap(location, "朝阳区");
        assertTrue(TestServer.idleUntil(location::isFinishing, 5000));
        assertEquals("北京市 朝阳区", pref().getCity());
    }

    @Test
    public void verificationStatusFollowsEitherFlag() {
        // When either flag is 1, the matching row is disabled and the other stays enabled; the
        // screen is rebuilt after the flags are swapped.
        pref().setValidateStatus(1);
        pref().setCompanyValidateStatus(0);
        SettingValidateStatusActivity status = Robolectric.buildActivity(SettingValidateStatusActivity.class).setup().get();
        assertEquals("已通过认证", text(status, R.id.text_right));
        assertFalse(status.findViewById(R.id.persional).isEnabled());
        assertTrue(status.findViewById(R.id.enterprisel).isEnabled());
        pref().setValidateStatus(0);
        pref().setCompanyValidateStatus(1);
        status = Robolectric.buildActivity(SettingValidateStatusActivity.class).setup().get();
        assertTrue(status.findViewById(R.id.persional).isEnabled());
        assertFalse(status.findViewById(R.id.enterprisel).isEnabled());
    }

    @Test
    public void verificationsAreNotSubmittedBeforeThePhotos() {
        SettingValidatePersionalActivity personal = Robolectric.buildActivity(SettingValidatePersionalActivity.class).setup().get();
        // Committing without photos is refused with a different message on each screen, and
        // neither screen finishes.
        personal.findViewById(R.id.commit).performClick();
        assertEquals("请先上传照片", ShadowToast.getTextOfLatestToast());
        SettingValidateEnterpriseActivity enterprise = Robolectric.buildActivity(SettingValidateEnterpriseActivity.class).setup().get();
        enterprise.findViewById(R.id.commit).performClick();
        assertEquals("请先选择上传照片", ShadowToast.getTextOfLatestToast());
        assertFalse(personal.isFinishing() || enterprise.isFinishing());
    }

    @Test
    public void inAnAssociationTheSettingsRowShowsTheVerificationInstead() {
        // Inside an association with status 2, the row shows the review text and tapping it starts
        // nothing. With status 1, the row shows the association's name.
        pref().setClub("浙江商会");
        pref().setValidateStatus(2);
        SettingMainActivity s = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
        assertEquals("认证审核中", text(s.findViewById(R.id.setting_item_5), R.id.right_text));
        s.findViewById(R.id.setting_item_5).performClick();
        assertNull(shadowOf(s).getNextStartedActivity());
        pref().setValidateStatus(1);
        s = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
        assertEquals("浙江商会", text(s.findViewById(R.id.setting_item_5), R.id.right_text));
    }

    @Test
    public void associationBackArrowStepsBackFromTheConfirmation() {
        SettingUnionActivity union = Robolectric.buildActivity(SettingUnionActivity.class).setup().get();
        // Tapping 总商会 moves to the confirmation step titled 申请加入. The first back press returns to
        // frame1 and keeps the screen open; the second closes it.
        tap(union, "总商会");
        assertEquals("申请加入", text(union.findViewById(R.id.titlebar), R.id.title));
        union.findViewById(R.id.left_half).performClick();
        assertEquals(View.VISIBLE, union.findViewById(R.id.frame1).getVisibility());
        assertEquals(View.GONE, union.findViewById(R.id.frame2).getVisibility());
        assertFalse(union.isFinishing());
        union.findViewById(R.id.left_half).performClick();
        assertTrue(union.isFinishing());
    }

    @Test
    public void restoringWithoutABackupShowsTheServersWord() {
        mainScreen();
        BackupContactActivity backup = Robolectric.buildActivity(BackupContactActivity.class).setup().get();
        // Restoring for a user with no backup shows the server's message, and the backup row is
        // still clickable afterwards.
        backup.findViewById(R.id.linearlayout_recover).performClick();
        assertTrue(TestServer.idleUntil(() -> "您还没有备份过通讯录".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(backup.findViewById(R.id.linearlayout_backup).isClickable());
    }

    @Test
    public void lastBackupTimeShowsOnA24HourClock() {
        Calendar afternoon = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds in place, and dividing by 1000 drops them,
        // because the stored backup time is in seconds.
        afternoon.set(2025, Calendar.MARCH, 8, 15, 30, 5);
        pref().putBackupTime(String.valueOf(afternoon.getTimeInMillis() / 1000));
        BackupContactActivity backup = Robolectric.buildActivity(BackupContactActivity.class).setup().get();
        // Hour 15 would read 03 on a 12-hour clock; the date and time parts are joined with
        // dashes.
        assertEquals("上次备份时间：25-03-08 15-30-05", text(backup, R.id.textview_backup_time));
    }

    /**
     * xy holds one x,y pair per pointer, with pointer ids 0 to n − 1. Example: touch(ACTION_MOVE,
     * 50, 100, 250, 100) gives two pointers, at (50,100) and (250,100); an odd trailing value is
     * ignored.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all 0, and both
        // precisions are 1.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void clipScreenZoomsWithTwoFingers() throws Exception {
        // The helper writes a 300×200 picture into the cache directory, and the clip screen gets
        // that file through the path extra.
        String path = picture(RuntimeEnvironment.getApplication().getCacheDir() + "/p.jpg", 300, 200).getPath();
        Intent intent = new Intent().putExtra("path", path);
        SettingClipPictureActivity clip = Robolectric.buildActivity(SettingClipPictureActivity.class, intent).setup().get();
        ImageView pic = (ImageView) clip.findViewById(R.id.src_pic);
        pic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // POINTER_DOWN carries pointer index 1 shifted into the action, so the second finger lands
        // 100 px to the right of the first.
        pic.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // The fingers move from 100 apart to 200 apart about the same midpoint, x = 150, so the
        // scale doubles. The translation 150 − 2 × 150 = −150 matches scaling by 2 about x = 150
        // from a matrix with no translation.
        pic.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        float[] m = new float[9];
        pic.getImageMatrix().getValues(m);
        assertEquals(2f, m[Matrix.MSCALE_X], 0.001f);
        assertEquals(-150f, m[Matrix.MTRANS_X], 0.001f);
    }
}
