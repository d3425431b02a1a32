/*
 * Picks an image from the gallery, optionally sends it to ImgCutActivity for cropping, and saves
 * the result as a compressed JPEG in the image cache dir. setConfig must run before startPick,
 * because launchPicker and onActivityResult both read the shared ImageOption. The host activity
 * forwards its results here, and each one is routed by config.step: 2 after the gallery, 3 after
 * the cropper, and 1 for an image already written to tempPath. Every branch that yields a bitmap
 * or a decode failure ends in deliverResult or deliverResultWithUri, which call the CropCallback
 * and then delete the temp file.
 */
package com.dorsalio.app.ui.crop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.util.BitmapUtils;
import com.fc.tjlib.util.Logger;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.helper.TimeUtil;
import com.dorsalio.app.ui.toast.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PicSelectHelper {

    private BaseActivity activity;
    /**
     * Path of this helper's temp JPEG in the cache dir. The cropper writes its output here, and
     * each deliver method deletes it after the callback.
     */
    private String tempPath;
    /**
     * Shared ImageOption whose step and uri change as the flow moves from picker to cropper to
     * result.
     */
    private ImageOption config;
    private CropCallback callback;

    public PicSelectHelper(BaseActivity activity) {
        this.activity = activity;
        // The name comes from server time to the second, so two helpers built within the same
        // second get the same tempPath.
        tempPath = ImageLoader.getCacheDir() + "/" + "temp_" + generateTempName();
    }

    public static String generateTempName() {
        Date date = new Date(TimeUtil.getServerTime());
        // The quoted TMPIMG is literal text, followed by the date and time down to seconds, with
        // .jpg appended below.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'TMPIMG'_yyyyMMdd_HHmmss");
        String imgName = dateFormat.format(date);
        return imgName + ".jpg";
    }

    public void setConfig(ImageOption imgConfig, CropCallback callback) {
        config = imgConfig;
        this.callback = callback;
    }

    public void startPick() {
        launchPicker(config);
    }

    private void cropImage(Uri uri) {
        launchCropper(uri, config, tempPath);
	}
	
    private void launchPicker(ImageOption config) {
        try {
            // step records which step is pending (2 = gallery pick, 3 = crop), so
            // onActivityResult can tell which result arrived under the same request code.
            config.step = 2;
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), config.getRequestCode());
        } catch (ActivityNotFoundException e) {
            ToastHelper.getInstance().showText("很抱歉，无法打开相册", Toast.LENGTH_SHORT);
        }
    }

	private void launchCropper(Uri uri, ImageOption config, String tempPath) {
        File picTemp = new File(tempPath);
		Uri tempUri = Uri.fromFile(picTemp);
		// Setting step 3 and config.uri before launching lets the extras branch of
		// onActivityResult decode the crop from this temp file.
		config.step = 3;
		config.uri = tempUri;
		Intent intent = new Intent();
		intent.setClass(activity, ImgCutActivity.class);
		// The cropper gets a fixed 120 by 120 output, the source Uri under resdata and the temp
		// file Uri under output.
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		intent.putExtra("resdata", uri);
		intent.putExtra("output", tempUri);
        activity.startActivityForResult(intent, config.getRequestCode());
    }


    /**
     * Results are ignored until setConfig has run, and whenever requestCode differs from
     * config.getRequestCode().
     */
    public void onActivityResult(int requestCode, Object resultData) {
        Intent data = (Intent) resultData;
        if (config == null) {
            return;
        }
        if (requestCode == config.getRequestCode()) {
            // Step 1 uses an image already at tempPath. If that file is missing, nothing is
            // delivered and the callback is never called.
            if (config.step == 1) {
                File file = new File(tempPath);
                if (file.exists() && file.isFile()) {
                    Uri uri = Uri.fromFile(file);
                    if (config.crop) {
                        cropImage(uri);
                    } else {
                        Bitmap bitmap = BitmapUtils.decodeUri(uri, config.maxSize);
                        if (bitmap != null) {
                            int degrees = readExifRotation(file.getAbsolutePath());
                            Logger.debug("PicSelecteUtil", "rorate degree====" + degrees);
                            // readExifRotation returns 0 for normal, mirrored or unreadable
                            // orientation, so only the three pure rotations are corrected.
                            if (degrees == 90 || degrees == 180 || degrees == 270) {
                                bitmap = rotateBitmap(degrees, bitmap);
                            }
                        }
                        deliverResult(bitmap);
                    }
                }
            } else if (data != null && data.getData() instanceof Uri && (config.step == 2 || config.step == 3)) {
                Uri uri = data.getData();
                // A gallery pick with crop on goes to the cropper, and its result comes back here
                // as step 3.
                if (config.crop && config.step == 2) {
                    cropImage(uri);
                } else {
                    Bitmap bitmap = BitmapUtils.decodeUri(uri, config.maxSize);
                    // The size check runs only on a direct gallery pick, and rotate works as an
                    // accepted flag. For a standard of W by H: exactly W by H is kept, and H by W
                    // is rotated 90 degrees and kept. With rotateEnabled, W wide and at least H
                    // tall is kept, and at least H wide by W tall is rotated and kept. Any other
                    // size is recycled and returns with no callback.
                    if (config.step == 2 && config.checkSize) {
                        int[] imgSize = BitmapUtils.getImageSize(uri);
                        // A width of 0 from getImageSize is treated as unreadable and reported as
                        // a failure through deliverResult(null).
                        if (imgSize[0] == 0) {
                            deliverResult(null);
                            return;
                        }
                        boolean rotate = false;
                        if (imgSize[0] == AppConfig.standardWidth && imgSize[1] == AppConfig.standardHeight) {
                            rotate = true;
                        }
                        if (imgSize[0] == AppConfig.standardHeight && imgSize[1] == AppConfig.standardWidth) {
                            bitmap = rotateBitmap(90, bitmap);
                            rotate = true;
                        }
                        if (!rotate) {
                            if (AppConfig.rotateEnabled) {
                                if (imgSize[0] == AppConfig.standardWidth && imgSize[1] >= AppConfig.standardHeight) {
                                    rotate = true;
                                }
                                if (!rotate) {
                                    if (imgSize[0] >= AppConfig.standardHeight && imgSize[1] == AppConfig.standardWidth) {
                                        bitmap = rotateBitmap(90, bitmap);
                                        rotate = true;
                                    }
                                }
                            }
                        }
                        if (!rotate) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                    }
                    deliverResultWithUri(bitmap, uri.toString());
                }
            } else if (data != null && config.step == 3 && data.getAction() != null && (data.getAction().indexOf("content") != -1 || data.getAction().indexOf("file") != -1)) {
                Uri uri = Uri.parse(data.getAction());
                Bitmap bitmap = BitmapUtils.decodeUri(uri, config.maxSize);
                deliverResult(bitmap);
            } else if (data != null && data.getExtras() != null) {
                // The temp file set in launchCropper is preferred. Otherwise the bitmap under the
                // data extra is used, and if that is null a failure is reported.
                if (config.step == 3 && config.uri != null) {
                    Bitmap bitmap = BitmapUtils.decodeUri(config.uri, config.maxSize);
                    deliverResult(bitmap);
                } else {
                    Bundle extras = data.getExtras();
                    Bitmap bitmap = (Bitmap) extras.get("data");
                    deliverResult(bitmap);
                }
            }
        }

    }

    /**
     * result.saved is used as a success flag: 1 means saved, 0 means failed. result.requestCode
     * carries config.requestCode. The temp file is deleted only after the callback returns, so the
     * callback must not rely on tempPath.
     */
    private void deliverResult(Bitmap bitmap) {
        CropResult result = new CropResult();
        result.requestCode = config.requestCode;
        if (bitmap != null) {
            // compressToLimit bounds the pixel size first, and then saveBitmap enforces maxKb on
            // the encoded bytes.
            Bitmap source = BitmapUtils.compressToLimit(bitmap, config.maxSize);
            String path = saveBitmap(config.fileName, source, config.maxKb);
            if (path != null) {
                result.saved = 1;
                result.path = path;
                result.bitmap = source;
            } else {
                result.saved = 0;
            }
        } else {
            result.saved = 0;
        }
        // The callback runs on success and on failure alike, and on failure result.path and
        // result.bitmap stay unset.
        callback.onResult(result);
        // 删除临时文件
        File file = new File(tempPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Same as deliverResult, but it also passes the source Uri string in result.sourceUri.
     */
    private void deliverResultWithUri(Bitmap bitmap, String uri) {
        CropResult result = new CropResult();
        result.requestCode = config.requestCode;
        // Unlike deliverResult, sourceUri is filled in even when decoding or saving fails.
        result.sourceUri = uri;
        if (bitmap != null) {
            Bitmap source = BitmapUtils.compressToLimit(bitmap, config.maxSize);
            String path = saveBitmap(config.fileName, source, config.maxKb);
            if (path != null) {
                result.saved = 1;
                result.path = path;
                result.bitmap = source;
            } else {
                result.saved = 0;
            }
        } else {
            result.saved = 0;
        }
        callback.onResult(result);
        // 删除临时文件
        File file = new File(tempPath);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

	
	/**
	 * Writes to the cache dir under fileName, overwriting any file already there. Returns null
	 * on any exception.
	 */
	public static String saveBitmap(String fileName, Bitmap bitmap, int maxKb) {
		String path = ImageLoader.getCacheDir() + "/" + fileName;
		FileOutputStream out = null;
		try {
			// The stream opens before encoding, so any existing file at path is truncated even
			// when a later exception makes the method return null.
			out = new FileOutputStream(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int quality = 100;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			// maxKb is a limit in KB, not a JPEG quality. Quality steps down by 5 from 100 until
			// the output fits, e.g. 100, 95, 90. Once quality drops below 0, compress throws,
			// which surfaces as a null return.
			while (baos.toByteArray().length / 1024 > maxKb) {
				baos.reset();
				quality -= 5;
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			}
			out.write(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			path = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return path;
	}

	public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// For 90 or 270 degrees the result has width and height swapped. The input bitmap is not
		// recycled, so callers hold both.
		matrix.postRotate(degrees);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	public static int readExifRotation(String path) {
		int result = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// The Orientation tag defaults to normal when absent, and any value other than the
			// three rotations leaves result at 0.
			switch (exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				result = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				result = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				result = 270;
				break;
			}
		} catch (IOException e) {
			// A failed EXIF read is only logged and yields 0, so the image is used unrotated.
			e.printStackTrace();
		}

		return result;
	}
}
