/*
 * Collects one decoration-progress entry (remark, price, spec, optional phone and address, plus at
 * least one photo) and submits it to the server. Photos come from the camera through
 * onActivityResult or from the album picker through the imageSelectComplete event. Each photo is
 * appended to paths and shown as a thumbnail whose tag holds the same path string, so paths and
 * the thumbnails stay in step. Tapping a thumbnail, or receiving imageDeleteComplete, removes both
 * the view and the path. The head-right button checks the fields and passes paths with one type
 * code per image to QiniuManager.startSubmit; its success callback calls submitNewProgressDetail,
 * which posts indexed form fields and, on success, sends EventBus events and finishes.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.photo.activity.ImageFolderActivity;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseAddNewDecorateProgress;
import cn.solrafen.application.domain.DecorateProgressDetail;
import cn.solrafen.application.domain.DecorateProgressDetailsItem;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.QiniuManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.service.QiniuTokenService;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class AddNewDecorateProgressBActivity extends BaseAddNewDecorateProgress {
    private static final String TAG = "AddNewDecorateProgressAActivity";

    @ViewInject(R.id.edit_aandp_content) private EditText editContent;
    @ViewInject(R.id.edit_aandp_address) private EditText editAddress;
    @ViewInject(R.id.edit_aandp_phone) private EditText editPhone;
    @ViewInject(R.id.edit_aandp_price) private EditText editPrice;
    @ViewInject(R.id.edit_aandp_guige) private EditText editGuige;
    @ViewInject(R.id.txt_aandp_addImgDes) private TextView txtAddImgDes;
    @ViewInject(R.id.txt_asu_leftFragment) private TextView txtLeftFragment;
    @ViewInject(R.id.txt_asu_rightFragment) private TextView txtRightFragment;

    @ViewInject(R.id.ll_aandp_picContainer) private LinearLayout linearPicContainer;//图片容器

    /**
     * Pixel width and height of every thumbnail, set by initImageViewSize from initView;
     * createImageView reads it, so thumbnails built before that call would get size 0.
     */
    private int imageViewSize;//小图片的宽高
    private static final int TAKE_PICTURE = 0;//拍照时的requestCode
    /**
     * Paths are kept in the order they were added, and each thumbnail carries the same string
     * under R.id.tag_first. Deletes match a path to its view through that string.
     */
    private List<String> paths = new ArrayList<>();//对应imageViews的uri
    private Map<String , Bitmap> bitmaps = new HashMap<>();
    private PhotoPopupWindows popupWindows;
    private int uploadMode = 1;// 1-拍照    2-相册
    /**
     * Target file of the latest camera intent, kept across instance state so onActivityResult
     * still knows which file the camera wrote after the activity is recreated.
     */
    private String cameraFilePath = "";

    private DecorateProgressDetail intentDpd;
    private String imgTypeParam;//上传图片的类型：到场照片为51，其余为50

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_add_new_decorate_progress_b);
        // Injection runs after setContentView so the @ViewInject fields can find their views in
        // the inflated layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        Intent intent = getIntent();
        intent.getStringExtra("String_title");//进度名称
        String picDes = intent.getStringExtra("String_picDes");//图片描述
        // For example, picDes "到场照片" gives the hint "添加到场照片(家具名片也拍一张)".
        txtAddImgDes.setText(String.format("添加%s(家具名片也拍一张)" , picDes));
        // The exact description picks the type code for every image in this submission: "到场照片"
        // gives "51", any other text gives "50".
        if(picDes.equals("到场照片")){
            imgTypeParam = "51";
        }else{
            imgTypeParam = "50";
        }

        ((TextView)findViewById(R.id.txt_head_right)).setText("上传");

        findViewById(R.id.img_head_back).setOnClickListener(headBackDialogListener);
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These values are only checked here; submitNewProgressDetail reads the same
                // fields again instead of receiving them.
                String content = editContent.getText().toString().trim();//内容
                String price = editPrice.getText().toString().trim();//价格
                String guige = editGuige.getText().toString().trim();//规格
                // A fully empty form gets one general hint. Otherwise the required items are
                // checked in order (remark, price, spec, image) and only the first missing one is
                // reported. For example, a remark with no price shows only the price message.
                if(TextUtils.isEmpty(content) && paths.size() == 0
                        && TextUtils.isEmpty(price)
                        && TextUtils.isEmpty(guige)){
                    ToastUtil.showShort(mContext , "说点什么，或者上传个图片吧");
                    return;
                }
                if(TextUtils.isEmpty(content)){
                    ToastUtil.showShort(mContext, "请填写备注信息");
                    return;
                }
                if(TextUtils.isEmpty(price)){
                    ToastUtil.showShort(mContext, "请填写价格信息");
                    return;
                }
                if(TextUtils.isEmpty(guige)){
                    ToastUtil.showShort(mContext, "请填写规格信息");
                    return;
                }
                if(paths.size() == 0){
                    ToastUtil.showShort(mContext, "请上传图片");
                    return;
                }

                // typeList runs parallel to paths with one entry per path. Three arrival photos
                // give ["51","51","51"].
                List<String> typeList = new ArrayList<>();
                for(int i = 0 ; i < paths.size() ; i++){
                    typeList.add(imgTypeParam);
                }

                // The callback delivers qiniuPaths and qiniuPathsType. submitNewProgressDetail
                // loops over the size of qiniuPaths and reads the type at the same index.
                QiniuManager.getInstance().startSubmit(appContext , paths , typeList , new QiniuManager.OnUpdateQiniuSuccessListener() {
                    @Override
                    public void onUpdateSuccess(List<String> qiniuPaths , List<String> qiniuPathsType) {
                        //提交到服务器
                        submitNewProgressDetail(qiniuPaths , qiniuPathsType);
                    }
                } , getSupportFragmentManager());
            }
        });
    }

    @Override
    protected void initView() {
        // Runs first so imageViewSize is set before any thumbnail is created.
        initImageViewSize();

        typefaceManager.setTextViewTypeface(editAddress);
        typefaceManager.setTextViewTypeface(editContent);
        typefaceManager.setTextViewTypeface(editGuige);
        typefaceManager.setTextViewTypeface(editPhone);
        typefaceManager.setTextViewTypeface(editPrice);
        typefaceManager.setTextViewTypeface(txtAddImgDes);
    }

    @Override
    protected void bodymethod() {
        // intentDpd is used only at submit time, for the request's code field and the
        // onSubmitSuccess event.
        intentDpd = (DecorateProgressDetail) getIntent().getSerializableExtra("DecorateProgressDetail");
    }

    @OnClick(R.id.txt_asu_leftFragment)
    public void leftFragmentClick(View v){
        // Returns early when the camera tab is already selected, so repeated taps do not restyle.
        // Mode 1 gives the left tab green text on its selected background and the right tab white
        // text.
        if(uploadMode == 1){
            return;
        }
        uploadMode = 1;

        txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_select);
        txtRightFragment.setBackgroundResource(R.drawable.store_title_right_normal);
        txtLeftFragment.setTextColor(getResources().getColor(R.color.app_green));
        txtRightFragment.setTextColor(Color.parseColor("#FFFFFF"));
    }

    @OnClick(R.id.txt_asu_rightFragment)
    public void rightFragmentClick(View v){
        // Mirror of leftFragmentClick: mode 2 selects the album tab and styles the right tab
        // green, the left white.
        if(uploadMode == 2){
            return;
        }
        uploadMode = 2;

        txtLeftFragment.setBackgroundResource(R.drawable.store_title_left_normal);
        txtRightFragment.setBackgroundResource(R.drawable.store_title_right_select);
        txtLeftFragment.setTextColor(Color.parseColor("#FFFFFF"));
        txtRightFragment.setTextColor(getResources().getColor(R.color.app_green));
    }

    /**
     * Chooses camera or album from the current tab; it is called when the add-image text is
     * tapped.
     */
    private void entryModePage(){
        if(uploadMode == 1){
            photo();
        }else{
            album();
        }
    }

    /**
     * 将新的进展【新项目详情】提交到服务器上
     * @param qiniuPaths
     * @param qiniuPathsType
     */
    protected void submitNewProgressDetail(List<String> qiniuPaths , List<String> qiniuPathsType) {
        String content = editContent.getText().toString().trim();//内容
        String price = editPrice.getText().toString().trim();//价格
        String guige = editGuige.getText().toString().trim();//规格

        Map<String , String> requestMap = new HashMap<>();
        // Each image becomes three indexed keys. With two images the map gets images[0],
        // images[1], imgType[0], imgType[1], describe[0] and describe[1], each describe holding a
        // single space.
        int size = qiniuPaths.size();
        for(int i = 0 ; i < size ; i++){
            requestMap.put("images[" + i + "]" , qiniuPaths.get(i));
            requestMap.put("imgType[" + i + "]" , qiniuPathsType.get(i));
            requestMap.put("describe[" + i + "]" , " ");
        }
        // Concatenating with "" turns the user id into the string value the map needs.
        requestMap.put("uid" , "" + UserManager.getUserID(mSetting));
        // The progress id comes from the app-wide cache under "progressID" and is sent as its
        // toString() form.
        requestMap.put("progressId" , MyApp.getInstance().getCache4Key("progressID").toString());
        requestMap.put("code" , intentDpd.getCode());//这里需要添加项目的code值
        requestMap.put("content" , content);
        requestMap.put("price" , price);
        requestMap.put("size" , guige);

        // Optional fields are added only when non-empty, so blank phone or address keys are not
        // sent.
        String phone = editPhone.getText().toString().trim();//电话，不是必填
        if(!TextUtils.isEmpty(phone)){
            requestMap.put("phone" , phone);
        }
        String address = editAddress.getText().toString().trim();//地址，不是必填
        if(!TextUtils.isEmpty(address)){
            requestMap.put("address" , address);
        }

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://api.decor-app.example/?method=saveProgressDetail", requestMap, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG , "json >>> "+ jsonStr);
                // Code 0 logs the failure, starts QiniuTokenService and keeps the screen open.
                // Code 1 handles success. Any other code only closes the dialog below.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode){
                    case 0:
                        Log.e(TAG , "服务器返回失败！！！");
                        startService(new Intent(mContext , QiniuTokenService.class));
                        break;
                    case 1:
                        // The detail object's images field holds a JSON array string. It is parsed
                        // into KeyAndValue items and set on the item before the item is posted
                        // under "onSubmitProgressSuccessList".
                        String detail = getJson4Key(jsonStr , "detail");
                        if(!TextUtils.isEmpty(detail)){
                            DecorateProgressDetailsItem item = JSON.parseObject(detail , DecorateProgressDetailsItem.class);
                            if(item != null){
                                String images = item.getImages();
                                List<KeyAndValue> parseArray = JSON.parseArray(images, KeyAndValue.class);
                                item.setImagesList(parseArray);

                                EventBus.getDefault().post(item , "onSubmitProgressSuccessList");
                            }else{
                                Log.e(TAG , "解析返回的数据 null == item");
                            }
                        }
                        // The code event, toast and finish run on every code-1 reply, even when
                        // detail is empty or parses to null.
                        EventBus.getDefault().post(intentDpd.getCode() , "onSubmitSuccess");
                        ToastUtil.showShort(mContext , "上传成功");
                        finish();
                        break;
                }
                // Closes the progress dialog after every reply code, not only on success.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception e) {//异常时会回调
                // On error only a toast is shown, and the form and paths stay as they are, so the
                // user can press upload again.
                e.printStackTrace();
                ToastUtil.showShort(mContext , "上传失败，请稍后重试");
                CustomDialog.closeProgressDialog();
            }
        });
    }

    @OnClick(R.id.txt_aandp_addImgDes)
    public void addPicClick(View v){
        entryModePage();
    }

    /**
     * The popup is built once on first use and reused. Each of its two entries starts the camera
     * or the album and then dismisses the popup.
     */
    private void showPopup(){
        if(popupWindows == null){
            popupWindows = new PhotoPopupWindows(thisActivity , mContext);
            popupWindows.init(new String[]
                            {
                                    "拍照" , "从相册选取"
                            } ,
                    new int[]{
                            R.color.app_txt_blue_dark ,
                            R.color.app_txt_blue_dark
                    } ,
                    new View.OnClickListener[]{
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    photo();
                                    popupWindows.dismiss();
                                }
                            } ,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    album();
                                    popupWindows.dismiss();
                                }
                            }
                    }
            );
        }
        popupWindows.show(findViewById(R.id.img_head_back));
    }

    /**
     * 选中图片之后的回调
     * @param images
     */
    @Subscriber(tag = "imageSelectComplete")
    private void imageSelectComplete(String images){
        // The input is ";"-separated, the same format album() sends as paths_string. String.split
        // drops trailing empty strings, so "a;b;" yields ["a","b"].
        String[] imageArr = images.split(";");
        Log.e(TAG , "imageSelectComplete  imageArr.length = "+ imageArr.length);
        for(int i = 0 , len = imageArr.length; i < len ; i++){
            //如果是原来就选中的那几个图片，就不再处理
            if(isExist(paths , imageArr[i])){
                continue;
            }
            paths.add(imageArr[i]);//将图片路径添加到集合中去

            ImageView imageView = createImageView();
            imageView.setTag(R.id.tag_first , imageArr[i]);
            imageLoader.displayImage("file://" + imageArr[i] , imageView);
            // Inserting at childCount-1 keeps the container's last child in place, with the
            // thumbnails before it in the order added. With one existing child the first thumbnail
            // goes to index 0 and the next to index 1.
            linearPicContainer.addView(imageView , linearPicContainer.getChildCount() - 1);
        }
        //改变 添加图片 文字的显示与隐藏
        changeImgAddDes();
    }

    /**
     * 某张图被删除之后的回调
     * @param index
     */
    @Subscriber(tag = "imageDeleteComplete")
    private void imageDeleteComplete(int index){
        Log.v(TAG , "删除图片.....");
        // The index is a position that must follow the order of paths. The path at that position
        // and its matching thumbnail in linearPicContainer are both removed.
        removeLinearContainerPic4Uri(paths.get(index));
        //改变 添加图片 文字的显示与隐藏
        changeImgAddDes();
    }

    /**
     * The hint text is hidden once at least one image is held and shown again when paths becomes
     * empty; it is called after each add and remove.
     */
    private void changeImgAddDes(){
        if(paths.size() > 0){
            txtAddImgDes.setVisibility(View.GONE);
        }else{
            txtAddImgDes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 拍照上传
     */
    private void photo() {
        // 选择要上传图片的文件目录
        String flodername = Environment.getExternalStorageDirectory() + "/myimage/";
        File folder = new File(flodername);
        boolean folderExist = folder.exists();
        if (!folderExist) {
            // mkdir creates only this one directory level under external storage.
            folder.mkdir();
        }
        Intent openCameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定上传文件的路径和名字
        File file = new File(folder, String.valueOf(System.currentTimeMillis()) + ".jpg");
        cameraFilePath = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    /**
     * 跳转到相册
     */
    private void album(){
        Intent intent = new Intent(mContext , ImageFolderActivity.class);
        intent.putExtra("int_max_number", 999);

        //将已选中的图片地址传过去  以;为分割
        if(paths.size() > 0){
            // Builds "p1;p2;" with a trailing separator. The key is sent only when at least one
            // path exists, so the picker gets no paths_string on an empty list.
            StringBuffer sb = new StringBuffer();
            int index = 0 , len = paths.size();
            for(; index < len ; index++){
                sb.append(paths.get(index)).append(";");
            }
            intent.putExtra("paths_string" , sb.toString());
        }
        // Started without a result code; the picked images come back through the
        // imageSelectComplete event.
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a camera capture can still be matched after the activity is recreated while the
        // camera is open.
        outState.putString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the current value when the key is absent from the bundle.
        cameraFilePath = savedInstanceState.getString("cameraFilePath", cameraFilePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only TAKE_PICTURE is handled; any other request code goes straight to changeImgAddDes.
        switch (requestCode){
                case TAKE_PICTURE://拍照之后的回调
                Log.e(TAG , "onActivityResult, paths.size() = "+ paths.size() +",,,, resultCode = "+ resultCode);
                // The photo is added only when the camera reports success and fewer than 99 paths
                // are held, so a cancelled capture leaves paths and the container unchanged.
                if(paths.size() < 99 && resultCode == RESULT_OK){
                    Log.e(TAG , "拍照后，进入if");

                    paths.add(cameraFilePath);//将图片路径添加到集合中去

                    ImageView imageView = createImageView();
                    imageView.setTag(R.id.tag_first , cameraFilePath);
                    imageLoader.displayImage("file://" + cameraFilePath , imageView);
                    linearPicContainer.addView(imageView , linearPicContainer.getChildCount() - 1);
                }
                break;
        }
        changeImgAddDes();
    }


    private void initImageViewSize(){
        // Thumbnails are 60dp square, converted to pixels once here.
        int size = ADKDisplayUtil.dip2px(this , 60.0f);
        imageViewSize = size;

        Log.e(TAG , " imageViewSize >>> "+ imageViewSize);
    }


    private ImageView createImageView(){
        ImageView imageView = new ImageView(mContext);
        imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
        // Thumbnails are square at imageViewSize pixels with 6px side margins, and CENTER_CROP
        // fills the square.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewSize ,imageViewSize);
        params.setMargins(6 , 0 , 6 , 0);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A tap reads the path back from the tag and builds a fresh one-entry delete popup each
        // time.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = (String) v.getTag(R.id.tag_first);
                showDeletePopup(uri);
            }
            private void showDeletePopup(final String uri){
                final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity , mContext);
                popupWindows.init(new String[]
                                {
                                        "确定删除"
                                } ,
                        new int[]{
                                R.color.app_txt_blue_dark
                        } ,
                        new View.OnClickListener[]{
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Confirming uses the same removal routine as the
                                        // imageDeleteComplete event, so view and path go together.
                                        removeLinearContainerPic4Uri(uri);
                                        popupWindows.dismiss();
                                    }
                                }
                        }
                );
                popupWindows.show(findViewById(R.id.img_head_back));
            }
        });
        return imageView;
    }

    private void removeLinearContainerPic4Uri(String uri){
        ImageView child;
        String tagUri;
        int index = -1;
        // Every child is scanned without stopping early, so if several views carry the same path
        // the last one is removed.
        for(int i = 0 , len = linearPicContainer.getChildCount() ; i < len ; i++){
            child = (ImageView) linearPicContainer.getChildAt(i);
            tagUri = (String) child.getTag(R.id.tag_first);
            // equals is called on uri, so a child with no tag gives false instead of throwing.
            if(uri.equals(tagUri)){//根据uri来判断哪张图片要被移除
                index = i;
            }
        }
        // The path is removed only when a view matched, which keeps paths and the thumbnails
        // aligned. The hint is updated in either case.
        if(index != -1){
            linearPicContainer.removeViewAt(index);
            removePathUri4Uri(paths, uri);
        }
        changeImgAddDes();
    }

    /**
     * Removes only the first path equal to uri; with no match the list is left unchanged.
     */
    private void removePathUri4Uri(List<String> list , String uri){
        String path;
        int index = -1;
        for(int i = 0 , len = list.size() ; i < len ; i++){
            path = list.get(i);
            if(path.equals(uri)){//根据uri来判断哪个路径要被移除
                index = i;
                break;
            }
        }
        if(index != -1){
            list.remove(index);
        }
    }

}
