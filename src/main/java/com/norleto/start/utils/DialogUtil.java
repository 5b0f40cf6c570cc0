/*
 * Builds CustomDialog instances through one shared instance: each method constructs a dialog with
 * the given text, attaches the caller's listener and returns the dialog to the caller.
 */
package com.norleto.start.utils;

import android.content.Context;

import com.norleto.start.widget.CustomDialog;

public class DialogUtil {

    /**
     * Button identifiers are kept as the strings "true" and "false" rather than as booleans.
     */
    public static final String BT_OK = "true";
    public static final String BT_CANCEL = "false";

    private DialogUtil() {
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static DialogUtil instance = new DialogUtil();

    public static DialogUtil getInstance() {
        return instance;
    }

    /**
     * 提示/确定的弹窗
     *
     * @param title            标题
     * @param msg              消息
     * @param isOnlyOneBtn     是否只显示一个按钮
     * @param customerListener 回调监听
     */
    public CustomDialog showDialog(Context context, String title, String msg, boolean isOnlyOneBtn,
            CustomDialogListener customerListener) {
        CustomDialog dialog = new CustomDialog(context, title, msg, isOnlyOneBtn);
        dialog.setListener(customerListener);
        return dialog;

    }

    /**
     * 自定义对话框
     */
    public CustomDialog showDialog(Context context, String title, CustomDialogListener customerListener) {
        CustomDialog dialog = new CustomDialog(context, title);
        dialog.setListener(customerListener);
        return dialog;

    }
}
