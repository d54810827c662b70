package com.quanomex.wqh.setting;

import static com.quanomex.wqh.AppSession.next;
import static com.quanomex.wqh.AppSession.postAs;
import static com.quanomex.wqh.AppSession.start;
import static com.quanomex.wqh.AppSession.started;
import static com.quanomex.wqh.AppSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.quanomex.wqh.AppSession;
import com.quanomex.wqh.BangApplication;
import com.quanomex.wqh.MyPreference;
import com.quanomex.wqh.R;
import com.quanomex.wqh.TestServer;
import com.quanomex.wqh.circle.CollectAndClassActivity;
import com.quanomex.wqh.index.MainScreenActivity;
import com.quanomex.wqh.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings jobs, each from the main screen's settings button, with the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    static {
        // Reached when the class loads, so the server exists before any test.
        TestServer.get();
    }

    static MyPreference pref() {
        return BangApplication.getApplication().myPreference;
    }

    /** A new user's main screen, once it has stored the profile it asks for (a new user's area is empty). */
    static MainScreenActivity mainScreen() {
        // The city is set to "-" so the wait below can tell when the fetched profile has been
        // stored: only then does it become empty.
        pref().setCity("-");
        MainScreenActivity main = AppSession.logIn(AppSession.newPhone()).get();
        assertTrue(TestServer.idleUntil(() -> pref().getCity().isEmpty(), 5000));
        return main;
    }

    /** The user logs in on another phone, which ends this app's session. */
    static void logInElsewhere() {
        // Posting as the stored phone number, not as this session, ends the session; later
        // requests from the app get "登录已失效".
        postAs(pref().getTelNumber(), "/user/edit", "type=job&content=经理");
    }

    /** Taps the main screen's settings button. */
    static SettingMainActivity openSettings(MainScreenActivity main) {
        main.findViewById(R.id.left_half).performClick();
        return next(main, SettingMainActivity.class);
    }

    /** Taps the view and starts the activity it started, as the app would have it. */
    static <T extends Activity> ActivityController<T> open(Activity from, int viewId, Class<T> cls) {
        from.findViewById(viewId).performClick();
        return start(from, cls);
    }

    /** Types the text into the editor and saves it from the title bar, as the server accepts it. */
    static void save(Activity editor, int editId, String value) {
        ((EditText) editor.findViewById(editId)).setText(value);
        editor.findViewById(R.id.right_half).performClick();
        assertTrue(TestServer.idleUntil(editor::isFinishing, 5000));
    }

    /** Waits for the list to fill, then taps the row showing the text. */
    static void tap(Activity screen, String text) {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // The adapter can be null until the first load, so both the adapter and a non-empty count
        // are awaited.
        assertTrue(TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows are either the shown text itself or a Pair whose first element is that text.
            if (text.equals(item instanceof Pair ? ((Pair<?, ?>) item).first : item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // The failure message names the text that no row showed.
        fail(text);
    }

    /** A picture as a camera or the gallery leaves one. */
    static File picture(String path, int width, int height) throws Exception {
        File file = new File(path);
        // The camera output path may be in a folder that does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is blank, but it is a real JPEG that can be decoded.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the photo slot, picks the picture from the album, and waits for its upload. */
    static void pickPhoto(Activity screen, int slotId, File picture) {
        pickPhoto(screen, slotId, picture, "上传成功");
    }

    /** The same, waiting for the server's answer with that text. */
    static void pickPhoto(Activity screen, int slotId, File picture, String answer) {
        screen.findViewById(slotId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_album).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The toasts are cleared so that an earlier upload's answer cannot end the wait for this
        // one.
        ShadowToast.reset();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // String.valueOf turns a missing toast into "null", so contains() can be called before any
        // toast shows.
        assertTrue(TestServer.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(answer), 10000));
    }

    @Test
    public void settingsMainShowsTheProfileOpensEachScreenAndLogsOut() {
        MainScreenActivity main = mainScreen();
        // The name and sex are set both on the server and in the stored preferences.
        postAs(null, "/user/edit", "type=name&content=张三");
        postAs(null, "/user/edit", "type=sex&content=1");
        pref().setUserName("张三");
        pref().setUserSex("1");
        SettingMainActivity s = openSettings(main);
        assertEquals("张三", text(s, R.id.name));
        assertEquals(R.drawable.setting_main_sex_male,
                shadowOf(((ImageView) s.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());
        assertEquals("微企汇号：" + pref().getTelNumber(), text(s, R.id.summary));

        int[] rows = {R.id.setting_item_0, R.id.setting_item_1, R.id.setting_item_2, R.id.setting_item_3,
                R.id.setting_item_4, R.id.setting_item_5, R.id.setting_item_6, R.id.setting_item_7};
        List<Class<?>> screens = Arrays.asList(SettingInfoActivity.class, SettingValidateStatusActivity.class,
                ShopActivity.class, CollectAndClassActivity.class, ShopActivity.class, SettingUnionActivity.class,
                BackupContactActivity.class, SettingAboutActivity.class);
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            Intent started = started(s, screens.get(i));
            if (i == 2 || i == 4) assertEquals(i / 2 - 1, started.getIntExtra("type", -1)); // lessons 0, donations 1
        }

        // Logging out clears the login flag and the chat user, then goes back through the main
        // screen to login.
        s.findViewById(R.id.cancellation).performClick();
        assertFalse(pref().getHasLogin());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        next(next(s, MainScreenActivity.class), LoginActivity.class);
        // The first session's requests are left to finish and the looper is drained, so none of
        // their replies lands in the second session.
        assertTrue(TestServer.idleUntilRequestsEnd(5000));
        shadowOf(getMainLooper()).idle();

        // The second user must see none of the first user's name or sex.
        SettingMainActivity second = openSettings(mainScreen());
        assertEquals("", text(second, R.id.name));
        assertNull(((ImageView) second.findViewById(R.id.sex)).getDrawable());
        SettingInfoActivity info = open(second, R.id.setting_item_0, SettingInfoActivity.class).get();
        assertEquals("未设置姓名", text(info.findViewById(R.id.setting_info_item1), R.id.text_right));
        assertEquals("未设置", text(info.findViewById(R.id.setting_info_item3), R.id.text_right));
    }

    @Test
    public void profileEditorsSaveThroughTheServerAndShowTheNewValue() {
        ActivityController<SettingInfoActivity> controller = open(openSettings(mainScreen()),
                R.id.setting_item_0, SettingInfoActivity.class);
        SettingInfoActivity info = controller.get();
        // The name is typed with a space; "李四" below shows that it is saved without one.
        save(open(info, R.id.setting_info_item1, SettingNameActivity.class).get(), R.id.name_text, "李 四");
        save(open(info, R.id.setting_info_item5, SettingTitleActivity.class).get(), R.id.name_text, "经理");
        save(open(info, R.id.setting_info_item6, SettingCompanyActivity.class).get(), R.id.name_text, "汇通贸易");
        SettingSexActivity sex = open(info, R.id.setting_info_item3, SettingSexActivity.class).get();
        sex.findViewById(R.id.item_female).performClick();
        assertTrue(TestServer.idleUntil(sex::isFinishing, 5000));
        SettingIndustryActivity industry = open(info, R.id.setting_info_item7, SettingIndustryActivity.class).get();
        tap(industry, "银行");
        assertTrue(TestServer.idleUntil(industry::isFinishing, 5000));
        SettingLocationActivity location = open(info, R.id.setting_info_item4, SettingLocationActivity.class).get();
        tap(location, "江苏省");
        tap(location, "南京市");
        assertTrue(TestServer.idleUntil(location::isFinishing, 5000));

        // Pausing and resuming makes the info screen show the saved values again.
        controller.pause().resume();
        int[] rows = {R.id.setting_info_item1, R.id.setting_info_item3, R.id.setting_info_item4,
                R.id.setting_info_item5, R.id.setting_info_item6, R.id.setting_info_item7};
        // The location is shown as province and city joined by a space.
        String[] shown = {"李四", "女", "江苏省 南京市", "经理", "汇通贸易", "银行"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(shown[i], text(info.findViewById(rows[i]), R.id.text_right));
        }
    }

    @Test
    public void avatarIsTakenCroppedUploadedAndShown() throws Exception {
        SettingInfoActivity info = open(openSettings(mainScreen()), R.id.setting_item_0, SettingInfoActivity.class).get();
        info.findViewById(R.id.setting_info_item0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_photo).performClick();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the photo to the camera's EXTRA_OUTPUT file, so the result below carries
        // no data.
        picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 480, 640);
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);

        SettingClipPictureActivity clip = next(info, SettingClipPictureActivity.class);
        // The clip screen's loading is run before its confirm button is tapped.
        shadowOf(getMainLooper()).idle();
        clip.findViewById(R.id.yes_btn).performClick();
        assertTrue(TestServer.idleUntil(clip::isFinishing, 10000));
        // After the upload, the stored path includes "/files/"; the failure message shows the
        // path.
        assertTrue(pref().getHeadImgPath(), pref().getHeadImgPath().contains("/files/"));
        SettingInfoActivity shown = next(clip, SettingInfoActivity.class);
        ImageView head = (ImageView) shown.findViewById(R.id.head_image);
        assertTrue(TestServer.idleUntil(() -> head.getDrawable() != null, 10000));
    }

    @Test
    public void personalVerificationUploadsBothPhotosThenApplies() throws Exception {
        ActivityController<SettingValidateStatusActivity> status = open(openSettings(mainScreen()),
                R.id.setting_item_1, SettingValidateStatusActivity.class);
        assertEquals("尚未认证", text(status.get(), R.id.text_right));
        SettingValidatePersionalActivity personal = open(status.get(), R.id.persional, SettingValidatePersionalActivity.class).get();
        File card = picture(personal.getCacheDir() + "/card.jpg", 640, 480);
        pickPhoto(personal, R.id.upload_photo, card);
        pickPhoto(personal, R.id.upload_photo_2, card);
        personal.findViewById(R.id.commit).performClick();
        assertTrue(TestServer.idleUntil(personal::isFinishing, 5000));

        // The status screen shows "认证审核中" for the stored status 2 once it resumes.
        status.pause().resume();
        assertEquals("认证审核中", text(status.get(), R.id.text_right));
        assertFalse(status.get().findViewById(R.id.persional).isEnabled());
        assertEquals(2, pref().getValidateStatus());
    }

    @Test
    public void enterpriseVerificationTakesTheCompanyFieldsAndPhotos() throws Exception {
        ActivityController<SettingValidateStatusActivity> status = open(openSettings(mainScreen()),
                R.id.setting_item_1, SettingValidateStatusActivity.class);
        ActivityController<SettingValidateEnterpriseActivity> controller = open(status.get(), R.id.enterprisel,
                SettingValidateEnterpriseActivity.class);
        SettingValidateEnterpriseActivity enterprise = controller.get();
        pref().setIndustry("银行");
        int[] rows = {R.id.setting_info_item2, R.id.setting_info_item3, R.id.setting_info_item4, R.id.setting_info_item5};
        String[] values = {"057188886666", "杭州市西湖区1号", "做外贸的公司", "汇通贸易"};
        for (int i = 0; i < rows.length; i++) {
            // All four company fields use the same editor and the same content field.
            save(open(enterprise, rows[i], SettingEnterpriseNormalActivity.class).get(), R.id.content, values[i]);
        }
        controller.pause().resume();
        assertEquals("057188886666", text(enterprise.findViewById(R.id.setting_info_item2), R.id.text_right));
        File license = picture(enterprise.getCacheDir() + "/license.jpg", 640, 480);
        for (int slot : new int[] {R.id.upload_photo_1, R.id.upload_photo_2, R.id.upload_photo_3}) {
            pickPhoto(enterprise, slot, license);
        }
        enterprise.findViewById(R.id.commit).performClick();
        assertTrue(TestServer.idleUntil(enterprise::isFinishing, 5000));

        assertEquals(2, pref().getCompanyValidateStatus());
        // Enterprise verification leaves the personal status at 0.
        assertEquals(0, pref().getValidateStatus());
        status.pause().resume();
        assertEquals("认证审核中", text(status.get(), R.id.text_right));
    }

    @Test
    public void aPhotoTheServerRefusesCountsAsMissing() throws Exception {
        SettingValidateStatusActivity status = open(openSettings(mainScreen()), R.id.setting_item_1,
                SettingValidateStatusActivity.class).get();
        SettingValidatePersionalActivity personal = open(status, R.id.persional, SettingValidatePersionalActivity.class).get();
        SettingValidateEnterpriseActivity enterprise = open(status, R.id.enterprisel, SettingValidateEnterpriseActivity.class).get();
        // The session ends after both screens are open, so both uploads are refused.
        logInElsewhere();
        File card = picture(personal.getCacheDir() + "/card.jpg", 640, 480);
        pickPhoto(personal, R.id.upload_photo, card, "登录已失效");
        pickPhoto(enterprise, R.id.upload_photo_1, card, "登录已失效");
        // A refused photo stays INVISIBLE, the same as a slot never filled.
        assertEquals(View.INVISIBLE, personal.findViewById(R.id.photo).getVisibility());
        assertEquals(View.INVISIBLE, enterprise.findViewById(R.id.photo_1).getVisibility());
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedFillsItsSide() throws Exception {
        ActivityController<SettingValidatePersionalActivity> controller = open(
                open(openSettings(mainScreen()), R.id.setting_item_1, SettingValidateStatusActivity.class).get(),
                R.id.persional, SettingValidatePersionalActivity.class);
        controller.get().findViewById(R.id.upload_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_photo).performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 640, 480);
        // The screen is recreated between the camera start and its result, so the tapped slot has
        // to survive recreation for the front side to be filled and not the back.
        SettingValidatePersionalActivity personal = controller.recreate().get();
        shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(TestServer.idleUntil(() -> "正面上传成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(View.VISIBLE, personal.findViewById(R.id.photo).getVisibility());
        assertEquals(View.INVISIBLE, personal.findViewById(R.id.photo_2).getVisibility());
    }

    @Test
    public void joiningAnAssociationMarksItInTheList() {
        SettingMainActivity s = openSettings(mainScreen());
        SettingUnionActivity union = open(s, R.id.setting_item_5, SettingUnionActivity.class).get();
        tap(union, "浙江商会");
        assertEquals(View.VISIBLE, union.findViewById(R.id.frame2).getVisibility());
        union.findViewById(R.id.join).performClick();
        assertTrue(TestServer.idleUntil(union::isFinishing, 5000));
        assertEquals("", pref().getIndustry());

        SettingUnionActivity again = open(s, R.id.setting_item_5, SettingUnionActivity.class).get();
        ListView list = (ListView) again.findViewById(R.id.listview);
        assertTrue(TestServer.idleUntil(() -> list.getAdapter().getCount() > 0, 5000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Only the joined association is selected; the failure message names the row's area.
            assertEquals(text(row, R.id.area), "浙江商会".equals(text(row, R.id.area)),
                    row.findViewById(R.id.selected).isSelected());
        }
    }

    /**
     * The phone's contacts, as far as the backup screen uses them: Robolectric has no contacts
     * provider. Contacts with their numbers; a restore's raw contacts and data rows become contacts.
     */
    public static class PhoneContacts extends ContentProvider {
        /**
         * The contact at index i has id i + 1, and numbers holds its phone numbers at the same
         * index.
         */
        final List<String> names = new ArrayList<>();
        final List<List<String>> numbers = new ArrayList<>();

        /**
         * The methods are synchronized because the test reads the lists under this lock while a
         * restore may be writing.
         */
        synchronized void add(String name, String... phones) {
            names.add(name);
            numbers.add(new ArrayList<>(Arrays.asList(phones)));
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPath().equals("/contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
                for (int i = 0; i < names.size(); i++) c.addRow(new Object[] {i + 1, names.get(i)});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"data1"});
            // The contact id is read from the selection as its only digits: "contact_id = 2" gives
            // index 1.
            for (String number : numbers.get(Integer.parseInt(selection.replaceAll("\\D", "")) - 1)) {
                c.addRow(new Object[] {number});
            }
            return c;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            if (uri.getPath().equals("/raw_contacts")) {
                // A new raw contact is an empty contact, and its id is the new size, counting from
                // 1.
                add(null);
                return ContentUris.withAppendedId(uri, names.size());
            }
            int i = values.getAsInteger("raw_contact_id") - 1;
            // A name row sets the contact's name from data2; any other row adds data1 as a number.
            if (values.getAsString("mimetype").equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                names.set(i, values.getAsString("data2"));
            } else {
                numbers.get(i).add(values.getAsString("data1"));
            }
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreBackedUpAndRestored() {
        // The provider is registered under the contacts authority, so the app's contacts queries
        // and inserts reach it.
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        phone.add("王五", "13800000001", "13800000002");
        phone.add("赵六", "13800000003");
        // The backup time is cleared, so the non-empty value checked below can only come from this
        // backup.
        pref().putBackupTime("");
        BackupContactActivity backup = open(openSettings(mainScreen()), R.id.setting_item_6, BackupContactActivity.class).get();
        TextView time = (TextView) backup.findViewById(R.id.textview_backup_time);
        backup.findViewById(R.id.linearlayout_backup).performClick();
        assertTrue(TestServer.idleUntil(() -> time.getText().toString().startsWith("上次备份时间："), 10000));
        assertFalse(pref().getBackupTime().isEmpty());

        // A second, empty provider under the same authority stands for a new phone to restore
        // into.
        PhoneContacts newPhone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        backup.findViewById(R.id.linearlayout_recover).performClick();
        assertTrue(TestServer.idleUntil(() -> "恢复成功！".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The wait also covers writes made after the success toast, until both names and the
        // second contact's one number are in.
        assertTrue(TestServer.idleUntil(() -> {
            synchronized (newPhone) {
                return newPhone.names.equals(Arrays.asList("王五", "赵六")) && newPhone.numbers.get(1).size() == 1;
            }
        }, 5000));
        assertEquals(Arrays.asList("13800000001", "13800000002"), newPhone.numbers.get(0));
    }

    @Test
    public void aboutOpensAndGoesBack() {
        SettingAboutActivity about = open(openSettings(mainScreen()), R.id.setting_item_7, SettingAboutActivity.class).get();
        assertEquals("关于我们", text(about.findViewById(R.id.titlebar), R.id.title));
        about.findViewById(R.id.left_half).performClick();
        // The title bar's left half closes the screen.
        assertTrue(about.isFinishing());
    }
}
