/*
 * Older grid-based photo picker for a new progress entry, showing up to nine thumbnails plus an
 * "add" cell. Paths of chosen images sit in paths, and MyAdapter.loading decodes each into the
 * bitmaps map, keyed by path, before the grid refreshes. The add cell offers the camera, whose
 * file is added in onActivityResult, or an album picker, whose choice arrives through the
 * imageSelectComplete event. Tapping a thumbnail opens PhotoActivity with every path and the
 * tapped index; deletions come back through imageDeleteComplete. cameraFilePath is saved and
 * restored with the instance state so the photo path survives the activity being recreated while
 * the camera is open.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.photo.activity.ImageFolderActivity;
import cn.solrafen.application.activity.photo.activity.PhotoActivity;
import cn.solrafen.application.activity.photo.utils.Bimp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.Subscriber;

/**
 * 功能(类的详细功能描述)：  新的日志详情
 */
@Deprecated
public class AddNewDecorateProgressActivity extends BaseActivity {
    /**
     * Request code matched in onActivityResult to recognise the camera result.
     */
    private static final int TAKE_PICTURE = 0;

    @ViewInject(R.id.gv_aandp_gridView)
    private GridView gridView;

    private MyAdapter adapter;
    /**
     * Ordered image paths; a path's grid position equals its index here.
     */
    private List<String> paths = new ArrayList<String>();
    /**
     * Decoded thumbnails keyed by path, rebuilt from scratch on each loading() call.
     */
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    /**
     * Target file of the latest camera launch, read back in onActivityResult.
     */
    private String cameraFilePath = "";

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_add_new_decorate_progress);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        ((TextView) findViewById(R.id.txt_head_middle)).setText("添加新进度");
        ((TextView) findViewById(R.id.txt_head_right)).setText("发布");
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cell at index paths.size() is the trailing add cell; it exists only while
                // fewer than 9 paths are held.
                if (position == paths.size()) {
                    final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
                    popupWindows.init(new String[]{"拍照", "从相册选取"},
                            new int[]{R.color.app_txt_blue_dark, R.color.app_txt_blue_dark},
                            new View.OnClickListener[]{new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    photo();
                                    popupWindows.dismiss();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mContext, ImageFolderActivity.class);
                                    // The picker is capped at 9 to match the grid limit, and
                                    // current paths are passed so it can show what is already
                                    // chosen.
                                    intent.putExtra("int_max_number", 9);

                                    // The joined form is "a;b;" with a trailing separator; it is
                                    // sent only when at least one path exists.
                                    if (paths.size() > 0) {
                                        StringBuffer buffer = new StringBuffer();
                                        int len = paths.size();
                                        for (int i = 0; i < len; i++) {
                                            buffer.append(paths.get(i)).append(";");
                                        }
                                        intent.putExtra("paths_string", buffer.toString());
                                    }

                                    startActivity(intent);
                                    popupWindows.dismiss();
                                }
                            }});
                    popupWindows.show(findViewById(R.id.img_head_back));
                } else {
                    Intent intent = new Intent(AddNewDecorateProgressActivity.this, PhotoActivity.class);
                    int len = paths.size();
                    ArrayList<Bitmap> b = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        Bitmap bitmap = bitmaps.get(paths.get(i));
                        b.add(bitmap);
                    }
                    // All paths are sent as one ';'-joined string with the tapped index, so the
                    // viewer can open at that image.
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < paths.size(); i++) {
                        buffer.append(paths.get(i)).append(";");
                    }
                    intent.putExtra("paths_string", buffer.toString());
                    Log.v(TAG, "传过去的图片String >> " + buffer.toString());
                    intent.putExtra("index", position);
                    startActivity(intent);
                }
                // Hides the keyboard after any cell tap.
                ADKSystemUtils.hideKeyboard(AddNewDecorateProgressActivity.this);
            }
        });
    }

    @Override
    protected void bodymethod() {
    }

    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images) {
        // The list is replaced, not appended. The isExist check then only drops repeats within the
        // new string. Example: "a;b;a" gives [a, b].
        paths.clear();
        String[] imageArr = images.split(";");
        Log.e(TAG, "imageSelectComplete  imageArr.length = " + imageArr.length);
        int len = imageArr.length;
        for (int i = 0; i < len; i++) {
            if (!isExist(imageArr[i])) {
                paths.add(imageArr[i]);
            }
        }
        adapter.loading();
    }

    /**
     * Index is the position in paths of the image removed in the viewer; the grid is then
     * redecoded.
     */
    @Subscriber(tag = "imageDeleteComplete")
    private void imageDeleteComplete(int index) {
        Log.v(TAG, "删除图片.....");
        paths.remove(index);
        adapter.loading();
    }

    /**
     * Linear equality scan used to reject duplicate paths.
     */
    private boolean isExist(String path) {
        String p;
        int len = paths.size();
        for (int i = 0; i < len; i++) {
            p = paths.get(i);
            if (p.equals(path)) return true;
        }
        return false;
    }

    /**
     * Saves into a "myimage" folder under external storage, using the current millisecond time as
     * the file name.
     */
    public void photo() {
        // 保存图片的文件夹
        String folderPath = Environment.getExternalStorageDirectory() + "/myimage/";
        File folderPathFile = new File(folderPath);
        if (!folderPathFile.exists()) {
            folderPathFile.mkdir();
        }
        // 隐性意图，调用相机
        Intent openCameraIntent = new Intent(
            MediaStore.ACTION_IMAGE_CAPTURE);
        // 文件
        File file = new File(folderPathFile,
            String.valueOf(System.currentTimeMillis()) + ".jpg");
        // Stored before launching because the camera writes to EXTRA_OUTPUT, and the path is
        // needed again when the result arrives.
        cameraFilePath = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);//拍照
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera path if the activity is destroyed while the camera app is in
        // front.
        outState.putString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the current value when the key is absent.
        cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE:
                Log.e(TAG, "onActivityResult, paths.size() = " + paths.size() + ",,,, resultCode = " + resultCode);
                // The photo is added only on success and while fewer than 9 paths exist, which
                // keeps the grid at no more than 9 cells.
                if (paths.size() < 9 && resultCode == RESULT_OK) {
                    Log.e(TAG, "拍照后，进入if");
                    paths.add(cameraFilePath);
                    adapter.loading();
                }
                break;
        }
    }

    private class MyAdapter extends BaseAdapter {
        /**
         * Side length in pixels of each square cell, computed once when the adapter is created.
         */
        private int imageViewSize;

        public MyAdapter() {
            initImageViewSize();
        }

        @Override
        public int getCount() {
            // One extra add cell while under the limit. Example: 3 paths give 4 cells, the last
            // being "add"; 9 paths give exactly 9 cells and no add cell.
            return paths.size() < 9 ? paths.size() + 1 : 9;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // New cells get the background, size and scale type once; recycled cells keep them and
            // only have their image swapped below.
            if (convertView == null) {
                imageView = new ImageView(AddNewDecorateProgressActivity.this);
                imageView.setBackgroundResource(R.drawable.icon_addpic_unfocused);
                imageView.setLayoutParams(new AbsListView.LayoutParams(imageViewSize, imageViewSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageView = (ImageView) convertView;
            }

            // Positions below paths.size() show the decoded thumbnail. A path whose decode failed
            // has no map entry, so the cell gets a null bitmap.
            if (position < paths.size()) {
                imageView.setImageBitmap(bitmaps.get(paths.get(position)));
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_addpic_unfocused));
            }

            return imageView;
        }

        /**
         * Every path is decoded synchronously on the calling thread, and the grid is told to
         * refresh after each image and once at the end.
         */
        public void loading() {
            bitmaps.clear();
            String filePath;
            Bitmap bm;
            int len = paths.size();
            for (int i = 0; i < len; i++) {
                filePath = paths.get(i);
                try {
                    // If decoding throws IOException, the path simply gets no bitmap; the loop
                    // carries on with the remaining paths.
                    bm = Bimp.revitionImageSize(filePath);
                    bitmaps.put(filePath, bm);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
            adapter.notifyDataSetChanged();
        }

        private void initImageViewSize() {
            DisplayMetrics metrics = ADKDisplayUtil.getDisplayMetrics(AddNewDecorateProgressActivity.this);
            int horizontalSpacingCount = ADKDisplayUtil.dip2px(AddNewDecorateProgressActivity.this, 45.0F);
            Log.e(TAG, " horizontalSpacingCount >>> " + horizontalSpacingCount);
            // Subtracts a 45 dp allowance from the screen width and splits the rest into four
            // columns, using integer division. Example: if the width is 1080 px and dip2px returns
            // 135, the size is (1080 - 135) / 4 = 236.
            imageViewSize = (metrics.widthPixels - horizontalSpacingCount) / 4;
        }
    }
}
