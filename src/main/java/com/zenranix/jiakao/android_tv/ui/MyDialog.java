/*
 * Shows a confirm/cancel dialog for D-pad use, built from the my_dialog layout with
 * caller-supplied message and button texts. The dialog itself listens to both buttons: a focus
 * change swaps a button's text color and background, and Enter or D-pad center on a button is
 * forwarded to the DialogOnKeyListener given to setListener. The size setters can be called after
 * construction to replace the default full-screen content size.
 */
package com.zenranix.jiakao.android_tv.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenranix.jiakao.android_tv.R;

/**
 * 自定义样式屏幕对话框
 */

public class MyDialog extends Dialog implements View.OnKeyListener, View.OnFocusChangeListener {

    /**
     * Kept so setDialogParams can set the same inflated view again with new layout params.
     */
    private View contentView;

    private TextView contentTextView;
    private Button btnOk;
    private Button btnCancel;

    /**
     * Optional; while it is null, Enter and center presses are still consumed but nothing else
     * happens.
     */
    private DialogOnKeyListener listener;

    public MyDialog(Context context, String contentText, String okButtonText, String cancelButtonText) {
        super(context, R.style.dialog);
        initUI(contentText, okButtonText, cancelButtonText);
    }

    private void initUI(String content, String okButtonText, String cancelButtonText) {
        contentView = View.inflate(getContext(), R.layout.my_dialog, null);
        contentTextView = (TextView) contentView.findViewById(R.id.dialog_content);
        btnOk = (Button) contentView.findViewById(R.id.dialog_ok_btn);
        btnCancel = (Button) contentView.findViewById(R.id.dialog_cancel_btn);

        contentTextView.setText(content);

        btnOk.setText(okButtonText);
        btnCancel.setText(cancelButtonText);

        btnOk.setOnFocusChangeListener(this);
        btnCancel.setOnFocusChangeListener(this);

        btnOk.setOnKeyListener(this);
        btnCancel.setOnKeyListener(this);

        setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the already-inflated content view again with the given width and height, in pixels or
     * as a LayoutParams constant such as MATCH_PARENT.
     */
    public void setDialogParams(int width, int height) {
        setContentView(contentView, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * Edits the button's existing layout params in place and applies them again so the layout is
     * redone; only width and height change, and any parent-specific fields are kept.
     */
    public void setOkButtonParams(int width, int height) {
        ViewGroup.LayoutParams okButtonParams = btnOk.getLayoutParams();
        okButtonParams.width = width;
        okButtonParams.height = height;
        btnOk.setLayoutParams(okButtonParams);
    }

    public void setCancelButtonParams(int width, int height) {
        ViewGroup.LayoutParams cancelButtonParams = btnCancel.getLayoutParams();
        cancelButtonParams.width = width;
        cancelButtonParams.height = height;
        btnCancel.setLayoutParams(cancelButtonParams);
    }

    public void setListener(DialogOnKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter and center are consumed on both key-down and key-up, but only key-down fires a
        // callback, so one press fires once. Any view other than btnOk counts as cancel; this
        // listener is set only on the two buttons, so that means btnCancel.
        boolean handle = true;
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (v == btnOk && listener != null) {
                    listener.onKeyConfirm(this);
                } else if (listener != null) {
                    listener.onKeyCancel(this);
                }
            }
        } else {
            handle = false;
        }
        return handle;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cast holds because this listener is registered only on the two buttons.
        Button focusButton = (Button) v;
        if (hasFocus) {
            // Focused gives white text on the focus background; unfocused gives opaque grey text
            // (ARGB 0xFF636668) on the no-focus background.
            focusButton.setTextColor(0xFFFFFFFF);
            focusButton.setBackgroundResource(R.drawable.dialog_btn_focus);
        } else {
            focusButton.setTextColor(0xFF636668);
            focusButton.setBackgroundResource(R.drawable.dialog_btn_no_focus);
        }
    }

    /**
     * Both callbacks receive the dialog so the handler can dismiss it; the dialog does not dismiss
     * itself.
     */
    public interface DialogOnKeyListener {
        void onKeyCancel(Dialog dialog);

        void onKeyConfirm(Dialog dialog);
    }
}
