/*
 * Lists the device's image folders in a grid and hands the chosen folder on to ImageGridActivity.
 * initView reads the current selection string and the picture limit from the launching intent,
 * sets up the shared AlbumHelper, builds the folder list through initData and binds it to the
 * grid. A tap forwards that folder's image list with the same selection and limit, then finishes
 * this screen.
 */
package cn.solrafen.application.activity.photo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.photo.adapter.ImageBucketAdapter;
import cn.solrafen.application.activity.photo.domain.ImageBucket;
import cn.solrafen.application.activity.photo.utils.AlbumHelper;
import cn.solrafen.application.base.BaseActivity;

import java.io.Serializable;
import java.util.List;

public class ImageFolderActivity extends BaseActivity {
    // 显示手机里的所有图片的列表控件
    GridView gridView;
    // 图片展示适配器
    ImageBucketAdapter adapter;
    AlbumHelper helper;
    List<ImageBucket> dataList;

    /**
     * Decoded from a drawable each time initData runs and held in a static field, so it outlives
     * this activity instance.
     */
    public static Bitmap unfocusedBitmap;
    public static final String EXTRA_IMAGE_LIST = "imagelist";

    /**
     * 已经选择的图片路径,格式：path;path;path
     */
    private String selectPath;

    private int maxPicNumber;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_image_bucket);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("相册");
    }

    @Override
    protected void initView() {
        Intent i = getIntent();
        if (i.hasExtra("paths_string")) {
            selectPath = i.getStringExtra("paths_string");
        }
        // Falls back to 9 when the caller passes no limit; the value is forwarded unchanged to the
        // next screen.
        maxPicNumber = i.getIntExtra("int_max_number", 9);

        helper = AlbumHelper.getHelper();
        // Runs before initData so the helper is set up with the application context when the
        // folder list is queried.
        helper.init(getApplicationContext());
        initData();
        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new ImageBucketAdapter(this, dataList);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ImageFolderActivity.this, ImageGridActivity.class);
                // The cast is needed because putExtra takes a Serializable; position indexes
                // dataList, the same list the adapter shows.
                intent.putExtra(EXTRA_IMAGE_LIST, (Serializable) dataList.get(position).imageList);
                if (selectPath != null) {
                    intent.putExtra("paths_string", selectPath);
                }
                intent.putExtra("int_max_number", maxPicNumber);
                startActivity(intent);
                ImageFolderActivity.this.finish();
            }
        });
    }

    private void initData() {
        dataList = helper.getImagesBucketList(false);
        unfocusedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused);
        // del stays -1 unless a folder named "formats" is found; the loop stops at the first
        // match, so at most one such folder is removed.
        int del = -1;
        for (int i = 0, le = dataList.size(); i < le; i++) {
            ImageBucket imageBucket = dataList.get(i);
            if (imageBucket.bucketName.equals("formats")) {
                del = i;//选择删掉异常形式图片文件夹 formats
                break;
            }
        }
        if (del != -1) {
            dataList.remove(del);
        }

        /**
         * 测试输出
         */
        for (ImageBucket imageBucket : dataList) {
            // Logs the path of the first image in every remaining folder, for debugging output
            // only.
            Log.v(TAG, "文件夹地址: " + imageBucket.imageList.get(0).imagePath);
        }
    }

    @Override
    protected void bodymethod() {

    }

}
