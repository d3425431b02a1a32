package com.dorsalio.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fc.tjlib.util.JsonParser;
import com.dorsalio.app.R;
import com.dorsalio.app.base.BaseActivity;
import com.dorsalio.app.model.tagJsJump;
import com.dorsalio.app.ui.view.ViewTitle;
import com.dorsalio.app.ui.view.ViewWeb;

/**
 * A web page under the title bar. Opened with "data" (a tagJsJump's JSON, from the web page's
 * jump 5: its data.url; the title is the page's own) or with "url" and "title". The title bar's
 * colour is AppConfig.titleBgColor, which the jump sets.
 */
public class WebActivity extends BaseActivity {
    private ViewTitle viewTitle;
    private ViewWeb viewWeb;
    private String url;
    private String title;

    @Override
    protected boolean isDataReady() {
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        if (!TextUtils.isEmpty(data)) {
            tagJsJump jump = JsonParser.fromJson(data, tagJsJump.class);
            if (jump != null && jump.data != null) {
                url = jump.data.url;
            }
        } else {
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
        }
        return !TextUtils.isEmpty(url);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web);
        viewTitle = findViewById(R.id.title);
        viewTitle.setup(this, "", title);
        viewWeb = findViewById(R.id.viewWeb);
    }

    @Override
    protected void loadData() {
        viewWeb.load(this, url, 2);
    }

    /** Without a given title, the page's title is shown. */
    @Override
    public void onTitleChanged(String pageTitle) {
        if (TextUtils.isEmpty(title)) {
            viewTitle.setTitle(pageTitle);
        }
    }

    /** Back goes back in the page's history first. */
    @Override
    public void onBack() {
        if (!viewWeb.goBack()) {
            closeScreen();
        }
    }

    /** The page's file chooser gets its picture from here. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        viewWeb.onPickerResult(requestCode, resultCode, data);
    }
}
