/*
 * Shows RongIM-related notices as short toasts by passing the context and text to
 * ToastUtil.showShort.
 */
package cn.solrafen.application.rongim.ui;

import android.content.Context;

import cn.solrafen.application.utils.ToastUtil;

/**
 * 融云相关提示, 交给 ToastUtil 显示短提示
 */
public class WinToast {

    public static void toast(Context context, String msg) {
        ToastUtil.showShort(context, msg);
    }
}
