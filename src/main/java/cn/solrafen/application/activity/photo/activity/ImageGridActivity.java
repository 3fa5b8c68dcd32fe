/*
 * Shows the images of one folder in a grid, lets the user toggle a selection up to a limit, then
 * broadcasts the chosen paths. initView reads the earlier selection string, the limit and the
 * folder's ImageItem list from the intent and wires the done button. bodymethod builds the
 * adapter, whose constructor marks already chosen items and fills selectList, and installs the tap
 * handler. The tap handler and changeTips keep selectList, each item's isSelected flag and the
 * done button's count label in step. The done button posts the joined paths on the event bus and
 * finishes.
 */
package cn.solrafen.application.activity.photo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.photo.domain.ImageItem;
import cn.solrafen.application.activity.photo.utils.AlbumHelper;
import cn.solrafen.application.activity.photo.utils.BitmapCache;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class ImageGridActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_LIST = "imagelist";
    public static final String TAG = "ImageGridActivity";

    private List<ImageItem> dataList;
    private GridView gridView;
    private MyAdapter adapter;
    private AlbumHelper helper;
    /**
     * Upper bound on the size of selectList; taps that would go past it are refused with a toast.
     */
    private int maxPicNumber;

    // 完成按钮
    private Button btnOK;
    /**
     * 已经选择的图片路径
     */
    private List<String> selectList = new ArrayList<>();
    /**
     * 已经选择的图片路径,格式：path;path;path
     */
    private String selectPath;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_grid);
        ViewUtils.inject(this);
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
        maxPicNumber = i.getIntExtra("int_max_number", 9);// 最大张数没有隐式传来时候默认值给它
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        // Unchecked cast of the list that ImageFolderActivity put under EXTRA_IMAGE_LIST; getCount
        // returns 0 when the extra is absent.
        dataList = (List<ImageItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);

        btnOK = (Button) findViewById(R.id.bt_ok);
        typefaceManager.setTextViewTypeface(btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * 所有图片选择完成后走这里
                 * 返回用户选择的路径
                 */
                Log.v("ImageGridActivity", "。。。。。。。。。。。。调用完成方法（）");

                // Joins every selected path with a ';' after each one, e.g. ["/a.jpg", "/b.jpg"]
                // becomes "/a.jpg;/b.jpg;".
                StringBuffer stringBuffer = new StringBuffer();
                for (String string :
                        selectList) {
                    stringBuffer.append(string).append(";");
                }
                // Subscribers to the "imageSelectComplete" tag receive the joined string;
                // split(";"), as used in this file and in PhotoActivity, drops the trailing empty
                // piece, so the format reads back cleanly.
                EventBus.getDefault().post(stringBuffer.toString(), "imageSelectComplete");

                selectList.clear();

                finish();
            }
        });

    }

    @Override
    protected void bodymethod() {
        gridView = (GridView) findViewById(R.id.gridview);
        // A transparent selector hides the default press highlight, leaving the check icon and
        // text background set in getView as the only selection cue.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new MyAdapter();
        // The adapter constructor has just copied the incoming selection into selectList, so the
        // label is refreshed only when something was preselected; otherwise it is left as is.
        if (!selectList.isEmpty()) changeTips();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem image = dataList.get(position);//这是将要查看的图片

                // Refuses a new selection once selectList holds maxPicNumber entries: with a limit
                // of 9 and 9 chosen, tapping an unselected tenth image shows a toast and changes
                // nothing. Deselecting is still allowed.
                if (!image.isSelected && selectList.size() == maxPicNumber) {
                    ToastUtil.showShort(mContext, "最多选择" + maxPicNumber + "张图片");
                    return;
                }
                image.isSelected = !image.isSelected;//反转已经是选中状态的图片状态

                // isExist keeps a path from being added twice; in the other case the path is
                // removed, and List.remove does nothing when the path is absent.
                if (image.isSelected && !isExist(image.imagePath)) {
                    selectList.add(image.imagePath);
                } else {
                    Log.v(TAG, "多余的，移除前 .... selectList.size() =  " + selectList.size());
                    selectList.remove(image.imagePath);
                    Log.v(TAG, "多余的，移除后 .... selectList.size() =  " + selectList.size());
                }

                // Refreshes the count label and redraws the grid so the tapped cell shows its new
                // isSelected state.
                changeTips();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Linear scan of selectList by string equality that stops at the first match.
     */
    private boolean isExist(String path) {
        boolean flag = false;
        for (int i = 0, len = selectList.size(); i < len; i++) {
            String p = selectList.get(i);
            if (p.equals(path)) {
                flag = true;
                break;
            }
        }
        return flag;
    }


    private void changeTips() {
        // The label carries the current selection count, e.g. 完成(3) for three chosen paths.
        btnOK.setText(String.format("完成(%d)", selectList.size()));
    }


    /**
     * GridView 适配器
     */
    private class MyAdapter extends BaseAdapter {

        class Holder {
            private ImageView imageView;
            private ImageView selected;
            private TextView text;
        }

        /**
         * A load may finish after its cell has been reused for another item, so the bitmap is
         * applied only when the first extra parameter equals the path getView stored as the view's
         * tag. Mismatches and null arguments are only logged.
         */
        BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
            @Override
            public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
                if (imageView != null && bitmap != null) {
                    String url = (String) params[0];
                    if (url != null && url.equals((String) imageView.getTag())) {
                        ((ImageView) imageView).setImageBitmap(bitmap);
                    } else {
                        Log.e(TAG, "callback, bmp not match");
                    }
                } else {
                    Log.e(TAG, "callback, bmp null");
                }
            }
        };

        public MyAdapter() {
            initDataList();
        }

        /**
         * Splits selectPath on ';' and, for each piece, marks every item with an equal imagePath
         * as selected and appends that path to selectList; "/a.jpg;/b.jpg;" yields two pieces.
         * Paths not in this folder are ignored.
         */
        private void initDataList() {
            if (selectPath != null) {
                String[] paths = selectPath.split(";");
                int len=paths.length;
                for (int i = 0; i <len; i++) {
                    String p = paths[i];
                    for (int j = 0; j < dataList.size(); j++) {
                        ImageItem it = dataList.get(j);
                        if (it.imagePath.equals(p)) {
                            it.isSelected = true;
                            selectList.add(p);
                        }
                    }
                }
            }
        }


        @Override
        public int getCount() {
            // A missing image list counts as an empty grid.
            return dataList == null ? 0 : dataList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * One cache per adapter, shared by all cells for thumbnail loading.
         */
        BitmapCache cache = new BitmapCache();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Holder holder;
            // Holder reuse: new cells are inflated and tagged with a Holder, and recycled cells
            // read their Holder back from the tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = View.inflate(mContext,R.layout.item_image_grid,null);

                holder.imageView = (ImageView) convertView.findViewById(R.id.img_iig_imageView);
                holder.selected = (ImageView) convertView.findViewById(R.id.img_iig_selected);
                holder.text = (TextView) convertView.findViewById(R.id.item_image_grid_text);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ImageItem item = dataList.get(position);
            // The tag must be set before displayBmp so that the callback can tell whether this
            // view still shows the same item.
            holder.imageView.setTag(item.imagePath);
            cache.displayBmp(holder.imageView, item.thumbnailPath, item.imagePath, callback);

            if (item.isSelected) {
                holder.selected.setImageResource(R.drawable.icon_data_select);
                holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
            } else {
                // A recycled cell may still carry the selected look of an earlier item, so the
                // icon and the background are both cleared explicitly.
                holder.selected.setImageBitmap(null);
                holder.text.setBackgroundColor(0x00000000);
            }

            return convertView;
        }

    }
}
