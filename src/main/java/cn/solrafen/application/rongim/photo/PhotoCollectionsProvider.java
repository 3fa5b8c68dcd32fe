/*
 * Adds a gallery entry to the RongIM conversation plus panel. A click subscribes this provider to
 * EventBus and opens the app's image picker with a cap of nine images. The picker's result event
 * then unsubscribes it and sends each chosen file to the current conversation as an image message.
 */
package cn.solrafen.application.rongim.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import cn.solrafen.application.activity.photo.activity.ImageFolderActivity;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.io.File;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.message.ImageMessage;

/**
 * 会话 "+" 面板: 从相册中选择图片. 打开 App 的相册(ImageFolderActivity),
 * 选择完成后(EventBus "imageSelectComplete", 路径以 ';' 分隔)逐张作为图片消息发送到当前会话.
 */
public class PhotoCollectionsProvider extends InputProvider.ExtendProvider {

    /** 一次最多选择的图片数 */
    private static final int MAX_PIC_NUMBER = 9;

    public PhotoCollectionsProvider(RongContext context) {
        super(context);
    }

    @Override
    public Drawable getPluginDrawable(Context context) {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_gallery, null);
    }

    @Override
    public CharSequence getPluginTitle(Context context) {
        return "相册";
    }

    @Override
    public void onPluginClick(View view) {
        // 等待本次选择的结果
        EventBus.getDefault().register(this);
        Intent intent = new Intent(view.getContext(), ImageFolderActivity.class);
        intent.putExtra("int_max_number", MAX_PIC_NUMBER);
        view.getContext().startActivity(intent);
    }

    /**
     * 相册选择完成, images 形如 "a.jpg;b.jpg;"
     */
    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {
        // Unsubscribing first means a later picker result reaches this provider only after another
        // click has registered it again.
        EventBus.getDefault().unregister(this);
        // String.split drops trailing empty strings, so "a.jpg;b.jpg;" yields two paths; the empty
        // check still catches empty entries from leading or doubled separators such as ";a.jpg".
        for (String path : images.split(";")) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            Uri uri = Uri.fromFile(new File(path));
            // The same file URI is passed as both the thumbnail and the local image.
            sendMessage(ImageMessage.obtain(uri, uri));
        }
    }
}
