/*
 * Shows the detail of one work. The layout's views are injected, then a POST request sends the
 * work id taken from the launching Intent. A reply whose two codes are both 1 is parsed into a
 * Works object, stored in the field and rendered by fillData. fillData fills the text views and
 * adds one tappable ImageView per comma-separated image URL, each opening a gallery at its own
 * index. A progress dialog is shown for the request and closed on both the success and error
 * callbacks.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.Works;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.utils.ADKDisplayUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class WorksManagerDetailActivity extends BaseActivity {
    /**
     * Set only by a successful parse in getDataFromServer; fillData and the image click handlers
     * read it afterwards.
     */
    private Works works;

    @ViewInject(R.id.img_awmd_portrait)     private ImageView imgPortrait;
    @ViewInject(R.id.txt_awmd_nickname)     private TextView txtNickname;
    @ViewInject(R.id.txt_awmd_typename)     private TextView txtTypename;
    @ViewInject(R.id.txt_awmd_title)        private TextView txtTitle;
    @ViewInject(R.id.txt_awmd_content)      private TextView txtContent;
    @ViewInject(R.id.txt_awmd_time)         private TextView txtTime;
    @ViewInject(R.id.ll_awmd_picContainer)  private LinearLayout llPicContainer;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_works_manager_detail);
        // Injection must follow setContentView so the annotated fields resolve against this
        // layout; otherwise they stay null and initView and fillData would throw.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("我的作品");
        ((TextView) findViewById(R.id.txt_head_right)).setText("新建");
        // The right header text opens WorksManagerIssuedActivity to create a new work.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(mContext, WorksManagerIssuedActivity.class));
            }
        });
    }

    @Override
    protected void initView() {
        // Applies the shared typeface to each text view that fillData later fills.
        typefaceManager.setTextViewTypeface(txtContent);
        typefaceManager.setTextViewTypeface(txtNickname);
        typefaceManager.setTextViewTypeface(txtTime);
        typefaceManager.setTextViewTypeface(txtTitle);
        typefaceManager.setTextViewTypeface(txtTypename);
    }

    @Override
    protected void bodymethod() {
        getDataFromServer();
    }

    private void getDataFromServer(){

        CustomDialog.showProgressDialog(mContext);

        Map<String,String> params = new HashMap<String,String>();
        // The id comes from the "String_id" extra; the caller must supply it under that key.
        params.put("workId",getIntent().getStringExtra("String_id"));

        NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        engine.getData4VolleyPost("http://api.example/?method=getWorks", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int httpCode = getReturnCode(jsonStr);
                // Only return code 1 reaches the JSON parsing; any other code is logged and the
                // screen stays empty.
                switch (httpCode) {
                    case 1:
                        try {
                            int jsonCode = parserJsonCode(jsonStr);
                            switch (jsonCode) {
                                case 1:
                                    // The "works" member is parsed on its own into Works; a null
                                    // result leaves the field and views untouched.
                                    String json1 = getJson4Key(jsonStr, "works");
                                    Works _obj = JSON.parseObject(json1, Works.class);
                                    if (_obj != null){
                                        WorksManagerDetailActivity.this.works = _obj;
                                        fillData();
                                    }
                                    break;
                                default:
                                    Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // Reached after both switches, so the dialog closes on every handled code and
                // after a caught JSONException.
                CustomDialog.closeProgressDialog();
            }
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }

    private void fillData(){
        txtNickname.setText(works.getNickname());
        txtTypename.setText(AppUser.getStringFromType2(works.getType()));
        txtTitle.setText(works.getTitle());
        txtContent.setText(works.getContent());
        SimpleDateFormat sdf = new SimpleDateFormat("M月dd日  HH:mm");
        // createTime is in seconds and Date needs milliseconds: 1,700,000,000 becomes
        // 1,700,000,000,000. The long literal keeps the product from overflowing int.
        String time = sdf.format(new Date(works.getCreateTime()*1000L));
        txtTime.setText(time);
        imageLoader.displayImage(works.getAvatar(), imgPortrait, optionsPortrait);
        String imgs = works.getImage();
        String[] img;
        // A value without a comma becomes a one-element array, so a single URL still yields one
        // view. An empty string also yields one view. String.split drops trailing empty pieces, so
        // "a,b," gives two.
        if(imgs.contains(",")){
            img = imgs.split(",");
        }else{
            img = new String[]{imgs};
        }
        for (int i=0;i<img.length;i++){
            final ImageView imgView = createImageView();
            // The tag stores this view's position so the shared click handler knows which image
            // was tapped.
            imgView.setTag(Integer.valueOf(i));
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer _index = (Integer) v.getTag();
                    Intent intent = new Intent(mContext, ViewPagerGalleryActivity.class);
                    intent.putExtra("int_index",_index);
                    // The gallery receives the whole comma-separated string, not the split array,
                    // plus the start index.
                    intent.putExtra("String_images",works.getImage());
                    startActivity(intent);
                }
            });
            imageLoader.displayImage(img[i], imgView, new ImageLoadingListener() {
                @Override public void onLoadingStarted(String s, View view) { }
                @Override public void onLoadingCancelled(String s, View view) { }
                @Override public void onLoadingFailed(String s, View view, FailReason failReason) { }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    ImageView imgTmp = (ImageView) view;
                    // Before layout the view's width is 0, so the container width is used instead.
                    int width = imgTmp.getWidth() > 0 ? imgTmp.getWidth() : llPicContainer.getWidth();
                    // Height is 5/9 of the image width, or of the container width before layout,
                    // divided before multiplying, so a 1080px width gives 1080/9*5 = 600px.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,width/9*5);
                    // Each image gets a 15dp top margin converted to pixels for the current screen
                    // density.
                    int margin = ADKDisplayUtil.dip2px(mContext,15f);
                    layoutParams.setMargins(0,margin,0,0);
                    imgTmp.setLayoutParams(layoutParams);
                    imgTmp.setImageBitmap(bitmap);
                }
            });
            // Views are appended in URL order, matching the indexes set in the tags.
            llPicContainer.addView(imgView);
        }
    }

    private ImageView createImageView(){
        ImageView view = new ImageView(mContext);
        // CENTER_CROP fills the fixed-height box and crops whatever overflows it.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return view;
    }

}
