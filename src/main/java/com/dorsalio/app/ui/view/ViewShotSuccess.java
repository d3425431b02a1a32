/*
 * Presents a modal panel that previews a captured screenshot next to an optional example image and
 * uploads the screenshot for a task. The constructor inflates the layout into this view, attaches
 * it over the activity's content, and fills in the text and the example. show then supplies the
 * bitmap, file path and task identifiers that submit needs. submit sends the file to one of two
 * endpoints chosen by taskType. Success dismisses the panel and, for some task types, posts an
 * event and closes the screen; failure re-enables the buttons and logs the error through the
 * activity.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fc.tjlib.image.listener.ImageLoadListener;
import com.fc.tjlib.image.ImageLoader;
import com.fc.tjlib.event.EventManager;
import com.fc.tjlib.common.DisplayUtils;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.config.ApiConfig;
import com.dorsalio.app.config.AppConfig;
import com.dorsalio.app.helper.ActivityNavigator;
import com.dorsalio.app.model.tagPic;
import com.dorsalio.app.picture.ResultCallback;
import com.dorsalio.app.picture.UploadExecutor;
import com.dorsalio.app.ui.WebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ViewShotSuccess extends RelativeLayout {
	private BaseActivity activity;
	private tagPic pic;
	private String content;
	private boolean initialized;
	private int taskType;
	private String picPath;

	private ImageView exampleImage;
	private ImageView shotImage;
	private Button confirmButton;
	private Button submitButton;
	private String taskId;
	private String jtId;
	private int extraFlag;
	/**
	 * Seconds since the epoch, fixed on the first submit and reused for every later retry from
	 * this panel.
	 */
	private long tokenTime;

	public ViewShotSuccess(BaseActivity activity, String content, tagPic pic) {
		super(activity);
		this.activity = activity;
		this.pic = pic;
		this.content = content;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_notitle_onebtn_shotsuccess, this);
		if (!initialized) {
			initialized = true;
			activity.addContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		final RelativeLayout rootLayout = view.findViewById(R.id.rl);
		// Consuming every touch on the root keeps taps from reaching the activity beneath while
		// the panel is shown.
		rootLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		initViews();
	}

	public ViewShotSuccess(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		TextView contentText = findViewById(R.id.dialog_content);
		RelativeLayout exampleLayout = findViewById(R.id.exampleRL);
		exampleImage = findViewById(R.id.exampleImage);
		shotImage = findViewById(R.id.shotPic);
		confirmButton = findViewById(R.id.dialog_btn);
		submitButton = findViewById(R.id.submit);

		if(TextUtils.isEmpty(content)) {
			contentText.setVisibility(View.GONE);
		} else {
			contentText.setText(Html.fromHtml(content));
		}
		
		// Both preview boxes share this width budget: each is half of it wide and five sixths of
		// it tall. For example, a 1080 px screen at density 3 loses 225 px, leaving 855, so each
		// box is 427 by 712.
		int space = AppConfig.screenWidth - DisplayUtils.dpToPx(75.0F);
		
		// The example image is shown only when the model has a source and positive dimensions;
		// otherwise its box is removed from the layout.
		if (pic != null && !TextUtils.isEmpty(pic.Src) && pic.High>0 && pic.Width>0) {
			ViewGroup.LayoutParams params = exampleLayout.getLayoutParams();
			params.width  = space/2;
			params.height = 5 * space/6;
			exampleLayout.setLayoutParams(params);
			ImageLoader.display(pic.Src, null, new ImageLoadListener() {
				@Override
				public void onLoadFailed(String url, View view, String failReason) {
				}

				@Override
				public void onLoadComplete(String url, View view, Bitmap loadedImage) {
					exampleImage.setImageBitmap(loadedImage);
				}
			});
		} else {
			exampleLayout.setVisibility(View.GONE);
		}

		ViewGroup.LayoutParams params = shotImage.getLayoutParams();
		params.width = space/2;
		params.height = 5 * space/6;
		shotImage.setLayoutParams(params);
		
		confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {				
				dismiss();
			}
		});
		
		submitButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Both buttons stop taking clicks while the upload runs, so it cannot be sent
				// twice or the panel closed mid-upload; onFailure restores them.
				confirmButton.setClickable(false);
				submitButton.setClickable(false);
				submitButton.setBackgroundResource(R.drawable.bg_shape_clickunable_gray);
				submitButton.setText("提交截图中，请稍后");
				submit();
			}
		});
	}

	public void dismiss() {
		try {
			// If show was never called, picPath is null and the File constructor throws
			// NullPointerException; the catch lets the closing animation still run.
			File file = new File(picPath);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.activity_zoom_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding only after the zoom-out ends lets the animation play; isShowing keeps
				// reporting true until then.
				setVisibility(View.GONE);
			}
		});
		startAnimation(anim);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
	
	public void show(int taskType, Bitmap bmp, String path, String taskId, String jtId, int extraFlag) {
		this.taskType = taskType;
		this.picPath = path;
		this.taskId = taskId;
		this.jtId = jtId;
		this.extraFlag = extraFlag;
		shotImage.setImageBitmap(bmp);
		setVisibility(View.VISIBLE);
	}

	public void submit() {
		if(tokenTime == 0) {
			tokenTime = System.currentTimeMillis() / 1000;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("IDTask", taskId);
		params.put("tokenTime", "" + tokenTime);
		List<String> pics = new ArrayList<String>();
		pics.add(picPath);
		String api;
		// Task types above 4 use the Ge endpoint without IDJT; all other types use the Jt endpoint
		// and also send jtId.
		if(taskType > 4) {
			api = ApiConfig.baseUrl + "appTaskGeUpload";
		} else {
			params.put("IDJT", jtId);
			api = ApiConfig.baseUrl + "appTaskJtUpload";
		}
		UploadExecutor.getInstance().upload(params, pics, api, 0, 2, new ResultCallback() {
			@Override
			public void onResult(int tag, int index, int status) {
			}

			@Override
			public void onFailure(int tag, int index, int errorCode, String message) {
				// Restores the clickable state and style that the submit click took away, so the
				// user can try again.
				confirmButton.setClickable(true);
				submitButton.setClickable(true);
				submitButton.setBackgroundResource(R.drawable.selector_shape_red);
				submitButton.setText("提交失败，重新提交");
				onUploadFailed(message, errorCode);
			}

			@Override
			public void onData(int tag, int index, Object data) {
				JSONObject resp = (JSONObject) data;
				onUploadSuccess(resp);
			}
		});
	}

	/**
	 * Rebuilds the same endpoint choice as submit, so the logged URL matches the request that
	 * failed.
	 */
	private void onUploadFailed(final String message, int errorCode) {
		String api;
		if(taskType > 4) {
			api =  ApiConfig.baseUrl + "appTaskGeUpload";
		} else {
			api =  ApiConfig.baseUrl + "appTaskJtUpload";
		}
		activity.logHttpError(api, message, errorCode);
	}

	/**
	 * Deletes the screenshot and animates out first. Types 2 and 3 post an event carrying taskId,
	 * jtId and the response Content joined by "@%"; types 5 and 6 open the audit progress page
	 * before posting and closing. Any other type only dismisses.
	 */
	public void onUploadSuccess(JSONObject resp) {
		dismiss();
		if (taskType == 2 || taskType == 3) {
			activity.closeScreen();
			String responseContent = resp.optString("Content", "");
			EventManager.getInstance().post(8, taskType, 0, taskId + "@%" + jtId + "@%" + responseContent);
		} else if (taskType == 5||taskType==6) {
			openAuditProgress();
			EventManager.getInstance().post(11, 4, 0, taskId);
			activity.closeScreen();
		}
	}

	private void openAuditProgress() {
		Bundle bundle = new Bundle();
		bundle.putInt("doNext", 1);
		bundle.putString("url", AppConfig.verifyProUrl);
		bundle.putString("title", "审核进度");
		ActivityNavigator.open(activity, WebActivity.class, bundle);
	}
}
