/* Stand-in for TakePhoto's TakePhoto (org.devio.takephoto), written for this project: picks an image with the system camera or gallery, crops it to the ratio asked and compresses it. */
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.devio.takephoto.compress.CompressConfig;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.model.TakePhotoOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhoto {
    static final int REQUEST_CAPTURE = 1001;
    static final int REQUEST_GALLERY = 1002;
    private final TakePhotoActivity activity;
    private TakePhotoOptions takePhotoOptions;
    private CompressConfig compressConfig;
    private Uri outUri;
    private CropOptions cropOptions;

    TakePhoto(TakePhotoActivity activity) {
        this.activity = activity;
    }

    public void setTakePhotoOptions(TakePhotoOptions options) {
        takePhotoOptions = options;
    }

    /**
     * The flag is ignored in this stub, which shows no progress dialog; the library shows one
     * while compressing when it is true.
     */
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        compressConfig = config;
    }

    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        cropOptions = options;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_GALLERY) return;
        if (resultCode != Activity.RESULT_OK) {
            activity.takeCancel();
            return;
        }
        Uri source = requestCode == REQUEST_CAPTURE ? outUri : data.getData();
        try {
            Bitmap bitmap;
            InputStream in = activity.getContentResolver().openInputStream(source);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) throw new IOException("not an image: " + source);
            // The crop is taken from the centre of the image with no screen for the user to choose
            // the area, unlike the library, which opens a crop screen for that.
            if (cropOptions != null) bitmap = crop(bitmap, cropOptions.getAspectX(), cropOptions.getAspectY());
            File original = new File(outUri.getPath());
            save(bitmap, original);
            File result = original;
            if (compressConfig != null) {
                int max = compressConfig.getMaxPixel();
                float scale = Math.min(1f, (float) max / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                result = new File(activity.getCacheDir(), "compress_" + original.getName());
                save(Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true), result);
                if (!compressConfig.isEnableReserveRaw()) original.delete();
            }
            activity.takeSuccess(new TResult(new TImage(result.getPath())));
        } catch (IOException e) {
            activity.takeFail(new TResult(null), e.getMessage());
        }
    }

    private static Bitmap crop(Bitmap bitmap, int aspectX, int aspectY) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if ((long) w * aspectY > (long) h * aspectX) {
            int cw = h * aspectX / aspectY;
            return Bitmap.createBitmap(bitmap, (w - cw) / 2, 0, cw, h);
        }
        int ch = w * aspectY / aspectX;
        return Bitmap.createBitmap(bitmap, 0, (h - ch) / 2, w, ch);
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // This stub always writes JPEG at quality 85, unlike the library, which lowers quality
            // until the file fits the configured size in bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
    }
}
