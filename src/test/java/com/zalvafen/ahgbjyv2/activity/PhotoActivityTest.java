/*
 * Exercises PhotoActivity's two picture sources, gallery pick and camera capture, by replaying the
 * activity results the host would return. It then checks that the picture reaches PlatformServer's
 * upload endpoint. A session and MainActivity are set up first, because the returned URL carries
 * user u1001. Results are fed with receiveResult against the very Intent the activity started. The
 * outcome is read from the activity's finishing state, result code and url extra.
 */
package com.zalvafen.ahgbjyv2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zalvafen.ahgbjyv2.AppTest;
import com.zalvafen.ahgbjyv2.network.AppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest extends AppTest {

    /** The host's part: the media scanner a device runs when a camera Intent hands out a file (targetSdk 28). */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every call by wrapping the file path passed as arg in a file Uri under
         * EXTRA_STREAM; the remaining ContentProvider methods do nothing.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A 40x20 picture written to this file. */
    static Uri picture(File f) throws Exception {
        // try-with-resources closes the stream, so the PNG is fully written before the Uri is
        // handed on.
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A non-square 40 by 20 image, so the square result in the gallery test shows that a
            // crop took place.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** PhotoActivity started with takephoto = method after the user's session is loaded; the picker it asked for. */
    PhotoActivity start(int method) {
        // storeSession plus a MainActivity setup load the user's session, which the upload URL
        // prefix /userimg/u1001- depends on.
        storeSession();
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(PhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("takephoto", method)).setup().get();
    }

    /**
     * Waits for the page to finish and returns its url extra; result code 1 and the URL prefix are
     * asserted here so every caller checks them.
     */
    static String uploaded(PhotoActivity photo) throws Exception {
        await(photo::isFinishing);
        assertEquals(1, shadowOf(photo).getResultCode());
        String url = shadowOf(photo).getResultIntent().getStringExtra("url");
        assertTrue(url, url.startsWith("/userimg/u1001-"));
        return url;
    }

    @Test
    public void galleryPictureIsCroppedSquareAndUploaded() throws Exception {
        PhotoActivity photo = start(1);
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png"))));
        Bitmap image;
        // The stored file is fetched back from AppClient.HOST under /resources plus the returned
        // path; the 40 by 20 source must come back with equal width and height.
        try (InputStream in = new URL(AppClient.HOST + "/resources" + uploaded(photo)).openStream()) {
            image = BitmapFactory.decodeStream(in);
        }
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void cameraPictureIsUploaded() throws Exception {
        // Installs MediaScanner under the media authority before the page starts, so it is
        // registered when the capture result arrives.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        PhotoActivity photo = start(0);
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the picture to the file the activity named in EXTRA_OUTPUT, as a camera app
        // would, then returns RESULT_OK with no data Intent, since the file path is the only
        // carrier.
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
        uploaded(photo);
    }

    @Test
    public void failedUploadClosesThePageWithNoPicture() throws Exception {
        PhotoActivity photo = start(1);
        Intent pick = shadowOf(photo).getNextStartedActivityForResult().intent;
        // Only the upload request fails. The page still finishes with result code 1, but its
        // result Intent has no url extra.
        PlatformServer.failNext("/api/uploadImages.do", 500);
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png"))));
        await(photo::isFinishing);
        assertEquals(1, shadowOf(photo).getResultCode());
        assertNull(shadowOf(photo).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void cancelledPickClosesThePage() throws Exception {
        PhotoActivity photo = start(1);
        // A cancelled picker finishes the page at once, with no await needed.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(photo.isFinishing());
    }
}
