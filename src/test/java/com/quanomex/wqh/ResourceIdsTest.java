/*
 * Walks every nested class of R by reflection. For each field whose name the packaged resources
 * know under that type, it asserts that R's value equals the id found at runtime.
 */
package com.quanomex.wqh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Each resource in the apk that aapt builds keeps the id that the given R.java names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

    @Test
    public void apkIdsAreThoseOfRJava() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            // Styleable fields hold attribute arrays and indexes, not resource ids, so
            // getIdentifier has nothing to match them against.
            if (type == R.styleable.class) continue;
            for (Field f : type.getFields()) {
                int apkId = res.getIdentifier(f.getName(), type.getSimpleName(), "com.quanomex.wqh");
                // 0 means no resource of that name and type is packaged, so there is no id to
                // compare.
                if (apkId == 0) continue;
                assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), apkId);
                checked++;
            }
        }
        // Without this, a run that matched no resource at all would pass with nothing checked.
        assertTrue(checked > 0);
    }
}
