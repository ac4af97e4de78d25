/*
 * Registers a content provider under the MediaStore authority that returns null from every insert
 * and null or zero from every other call. With external storage marked mounted,
 * ScreenUtils2.saveBitmap must then report false for a small bitmap rather than success.
 */
package com.huawei.astp.macle.util;

import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenUtils2Test {
    /** A media store that refuses every insert. */
    public static class RefusingMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Null from insert means no new row URI, which is the failure the test depends on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void failedMediaStoreInsertIsReportedAsFailure() {
        // Storage is marked mounted so the failure comes from the refused insert, not from storage
        // being unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(RefusingMediaStore.class).create(MediaStore.AUTHORITY);
        // A 4×4 bitmap is enough; its pixels play no part in the result.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        assertFalse(ScreenUtils2.INSTANCE.saveBitmap(RuntimeEnvironment.getApplication(), bitmap));
    }
}
