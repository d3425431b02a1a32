/*
 * Shows one labelled text field described by a tagPicExtraInfor and checks what the user typed
 * into it. setData must run before isValid, because isValid reads the stored info for both its
 * failure message (Alter) and its optional regular expression (Rule).
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalio.app.R;
import com.dorsalio.app.model.tagPicExtraInfor;
import com.dorsalio.app.ui.toast.ToastHelper;

import java.util.regex.Pattern;

public class ViewChoiceInforItem extends LinearLayout {

    private TextView labelView;
    private EditText editText;
    private tagPicExtraInfor info;


    public ViewChoiceInforItem(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_infolist_item, this);
        initViews();
    }

    private void initViews() {
        labelView = findViewById(R.id.label);
        editText = findViewById(R.id.edit);
    }

    public void setData(tagPicExtraInfor info) {
        this.info = info;
        labelView.setText(info.Name);
        editText.setHint(info.Tips);
        // A CharLimit of zero or below leaves the field's filters unchanged. A positive value caps
        // typed input; for example, 11 stops input at 11 characters.
        if (info.CharLimit > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(info.CharLimit)});
        }
    }

    public String getText() {
        return editText.getEditableText().toString().trim();
    }

    /**
     * Empty input after trimming fails first. Otherwise an empty Rule accepts anything, and a
     * non-empty Rule must match.
     */
    public boolean isValid() {
        String content = editText.getEditableText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastHelper.getInstance().showText(info.Alter, Toast.LENGTH_SHORT);
            return false;
        }
        if (TextUtils.isEmpty(info.Rule)) {
            return true;
        }
        // The pattern is compiled on every call, and matches() needs the whole trimmed text to
        // fit. For example, rule \d+ accepts "123" but rejects "12a".
        Pattern pattern = Pattern.compile(info.Rule);
        if (pattern.matcher(content).matches()) {
            return true;
        } else {
            ToastHelper.getInstance().showText(info.Alter, Toast.LENGTH_SHORT);
            return false;
        }
    }


}
