/*
 * Lets the user pick a recent screenshot from the device's image store and hands its path and
 * rotation back to the caller. loadData starts a ScanThread that runs scanImages away from the UI
 * thread. scanImages fills picInfos with images that pass the folder, age, size, extension and
 * timestamp checks driven by AppConfig. The thread then posts message 1 or 0 to handler, and
 * handleMessage fills the grid or shows an empty view. selectPic records the chosen index and
 * finishes through closeScreen with a RESULT_OK intent carrying "path" and "rotate".
 */
package com.dorsalio.app.ui.task.jt;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.fc.tjlib.util.Logger;
import com.fc.tjlib.util.SharedPrefs;
import com.fc.tjlib.image.listener.ScrollListener;
import com.dorsalio.app.R;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.helper.TimeUtil;
import com.dorsalio.app.model.tagPicInfor;
import com.dorsalio.app.ui.adapter.PicFilterAdapter;
import com.dorsalio.app.ui.dialog.DialogCallback;
import com.dorsalio.app.ui.dialog.DialogHelper;
import com.dorsalio.app.ui.view.ViewTitle;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PicTaskFilterActivity extends BaseActivity implements Handler.Callback{

	/**
	 * Bound to the looper of the thread that runs isDataReady, so the messages ScanThread posts
	 * are handled by handleMessage on that thread.
	 */
	private Handler handler;
	/**
	 * Filled by scanImages on the scan thread and handed to the adapter in handleMessage;
	 * selectedIndex indexes into it.
	 */
	private List<tagPicInfor> picInfos;
	/**
	 * -1 means nothing was picked; closeScreen then returns an empty path and rotation 0.
	 */
	private int selectedIndex = -1;

	private RecyclerView recyclerView;
	private PicFilterAdapter picAdapter;

	/**
	 * Upper-case extensions accepted by scanImages. Names are upper-cased before the lookup, so
	 * "shot.jpg" matches JPG.
	 */
	private LinkedList<String> allowedSuffixes;

	@Override
	protected boolean isDataReady() {
		handler = new Handler(this);
		return true;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_picfilter);
		((ViewTitle) findViewById(R.id.viewTitle)).setup(this, "", "选择截图");
		
		recyclerView = findViewById(R.id.recyclerView);
		// Three-column vertical grid; handleMessage drops it to one column when it shows the empty
		// view.
		GridLayoutManager gridLayoutManager=new GridLayoutManager(this, 3,GridLayoutManager.VERTICAL,false);
		recyclerView.setLayoutManager(gridLayoutManager);
		picAdapter = new PicFilterAdapter(this);
		allowedSuffixes = new LinkedList<>();
		allowedSuffixes.add("JPEG");
		allowedSuffixes.add("JPG");
		allowedSuffixes.add("PNG");
		picInfos = new ArrayList<>();
		recyclerView.setAdapter(picAdapter);
		recyclerView.addOnScrollListener(new ScrollListener(true, true));
	}

	@Override
	protected void loadData() {
		startScan();
	}

	/**
	 * 手机中图片的扫描
	 */
	private void startScan() {
		startLoadingBar("", 2);
		// The scan runs on its own thread because it queries the content resolver and reads the
		// bounds of each candidate file; the tip dialog is shown meanwhile.
		new ScanThread().start();
		showScreenshotTip();
	}
	private class ScanThread extends Thread{
	    @Override
        public void run() {
	    	// Message 1 means at least one image sat in a screenshot folder, though later checks
	    	// may still have rejected all of them. Message 0 means no image was in such a folder.
	    	if (scanImages()) {
				handler.sendEmptyMessage(1);
			}else {
				handler.sendEmptyMessage(0);
			}
	    }
	}

	public void showScreenshotTip() {
		// The dialog is skipped once the flag is saved. The flag is saved only when the checkbox
		// is ticked, whichever way the dialog is closed.
		boolean shown = SharedPrefs.getInstance().getBoolean("galleryScreenshotTip", false);
		if (shown) {
			return;
		}

		final DialogHelper dialog = new DialogHelper(this);
		dialog.createDialog(8, new DialogCallback() {
			@Override
			public void onBackPressed() {
				if (dialog.isChecked()) { // 本次提示不在出现
					SharedPrefs.getInstance().putBoolean("galleryScreenshotTip", true);
				}
				dialog.dismiss();
			}

			@Override
			public void onButtonClick() {
				if (dialog.isChecked()) { // 本次提示不在出现
					SharedPrefs.getInstance().putBoolean("galleryScreenshotTip", true);
				}
				dialog.dismiss();
			}
		});
		dialog.showScreenshotWarning();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void onBack() {
		closeScreen();
	}

	@Override
	public void closeScreen() {
		// Always reports RESULT_OK, even on a back press with nothing picked; PicTaskGalleryAty
		// ignores the empty path.
		String path = "";
		int imgRotate = 0;
		if (selectedIndex != -1) {
			path = picInfos.get(selectedIndex).path;
			imgRotate = picInfos.get(selectedIndex).rotate;
		}
		Intent intent = new Intent();
		intent.putExtra("path", path);
		intent.putExtra("rotate", imgRotate);
		setResult(RESULT_OK, intent);
		ActivityNavigator.finish(this);
	}

	/**
	 * Walks the image store newest modification first. Returns whether any image lay in a folder
	 * named in AppConfig.screenshotDirs, even if later checks rejected it. Only images passing
	 * every check are appended to picInfos, with path and rotate set.
	 */
	public boolean scanImages() {
		boolean hasLoad = false;
		String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
				MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.DATE_MODIFIED };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			tagPicInfor info;
			while (cursor.moveToNext()) {
				int displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
				int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
				int dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
				info = new tagPicInfor();
				String displayName = cursor.getString(displayNameColumn);
				String path = cursor.getString(pathColumn);
				long dateAdded = cursor.getLong(dateAddedColumn);
				cursor.getLong(dateModifiedColumn);
				boolean inScreenshotDir = false;
				//首先筛选出指定文件夹下的图片
				try {
					// Only the immediate parent folder name is compared, lower-cased, so a file in
					// Pictures/Screenshots matches an entry "screenshots". A null path or a
					// missing parent throws here and is only logged.
					File f = new File(path).getParentFile();
					String dirName = f.getName().toLowerCase(Locale.getDefault());
					if (AppConfig.screenshotDirs != null && AppConfig.screenshotDirs.contains(dirName)) {
						info.path = path;
						inScreenshotDir = true;
						hasLoad = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// DATE_ADDED is in seconds, hence the current millis divided by 1000. With
				// timeLimit 3600, an image added 7200 seconds ago is skipped. A zero DATE_ADDED
				// bypasses the age check.
				if (dateAdded != 0) {
					long now = System.currentTimeMillis() / 1000;
					if ((now - dateAdded) > AppConfig.timeLimit) {
						Logger.info("tag", ">3600");
						continue;
					}
				}
				// Images outside screenshot folders are never added to picInfos.
				if (inScreenshotDir) {
					boolean sizeMatches = false;
					try {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						// inJustDecodeBounds fills only outWidth and outHeight without allocating
						// the pixels.
						BitmapFactory.decodeFile(path, opt);
						int targetWidth = opt.outWidth;
						int targetHeight = opt.outHeight;
						//有一些手机上的截图居然是横着的。需要特殊处理
						if (targetHeight == AppConfig.screenWidth) {
							if (targetWidth == AppConfig.screenHeight) {
								info.rotate = 90;
								sizeMatches = true;
							}
						}
						if (!sizeMatches && targetHeight == AppConfig.screenHeight) {
							if (targetWidth == AppConfig.screenWidth) {
								info.rotate = 0;
								sizeMatches = true;
							}
						}
						// With larger shots allowed, one side must still equal the screen width
						// and the other may be longer. On a 1080x1920 screen, a 1080x2340 file
						// passes with rotate 0 and a 2340x1080 file with rotate 90.
						if (!sizeMatches && AppConfig.allowLargerShot) {
							if (targetHeight == AppConfig.screenWidth) {
								if (targetWidth >= AppConfig.screenHeight) {
									info.rotate = 90;
									sizeMatches = true;
								}
							}
							if (!sizeMatches && targetHeight >= AppConfig.screenHeight) {
								if (targetWidth == AppConfig.screenWidth) {
									info.rotate = 0;
									sizeMatches = true;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (sizeMatches) {
						if (TextUtils.isEmpty(displayName)) {
						} else {
							if (!displayName.contains("."))
								continue;
							// The extension is the text after the last dot, so "a.b.png" yields
							// PNG.
							int dotIndex = displayName.lastIndexOf(".");
							String suffix = displayName.substring(dotIndex + 1, displayName.length());
							suffix = suffix.toUpperCase();
							if (allowedSuffixes.contains(suffix)) {
								Logger.debug("tag", "add====" + cursor.getLong(dateAddedColumn) + "--------modfi====="
										+ cursor.getLong(dateModifiedColumn));
								logFileTime(1, displayName, cursor.getLong(dateAddedColumn));
								logFileTime(2, displayName, cursor.getLong(dateModifiedColumn));
								// Files whose added and modified times differ by more than 5
								// seconds are left out. Added 100 and modified 103 gives 3 and is
								// kept; modified 110 gives 10 and is dropped.
								long scTime = Math.abs(cursor.getLong(dateAddedColumn)
										- cursor.getLong(dateModifiedColumn));
								Logger.debug("tag", "sc time==" + scTime);
								if (scTime <= 5) {
									picInfos.add(info);
								}
							}
						}
					} else {
						continue;
					}
				}
			}
			cursor.close();
		}
		return hasLoad;
	}

	/**
	 * type 1 logs the value as the added time, any other type as the modified time.
	 */
	private void logFileTime(int type, String fName, long time) {
		if (type == 1) {
			Logger.debug("tag", "fName==" + fName + " addtime=" + TimeUtil.formatTimestamp(time, "yyyy-MM-dd HH:mm:ss"));
		} else {
			Logger.debug("tag", "fName==" + fName + " modifiedTime="
					+ TimeUtil.formatTimestamp(time, "yyyy-MM-dd HH:mm:ss"));
		}
	}

	/**
	 * Finishes at once, so a single call both selects and returns the picture.
	 */
	public void selectPic(int index) {
		selectedIndex = index;
		onBack();
	}


	@Override
	public boolean handleMessage(Message msg) {
		stopLoadingBar();
		if (picInfos.size() > 0) {
			picAdapter.setData(picInfos);
		}else {
			//显示为空
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(1);
			View emptyView = View.inflate(getApplicationContext(), R.layout.view_empty_picfilter, null);
			picAdapter.setEmptyView(emptyView);
		}
		// Message 0 means no image lay in a screenshot folder at all, so a dialog saying so is
		// shown over the empty view.
		if (msg.what == 0) {
			showGuideTip();
		}
		return true;
	}

	private void showGuideTip() {
		final DialogHelper dialog = new DialogHelper(this);
		dialog.createDialog(1, new DialogCallback() {
			@Override
			public void onBackPressed() {
				dialog.dismiss();
			}

			@Override
			public void onButtonClick() {
				dialog.dismiss();
			}
		});
		dialog.showScreenshotNoDir();
		dialog.show();
	}
}
