/*
 * Lists a designer's works in a single-column MyGridView built in code, with no header, and is
 * marked deprecated. Data loads only while the fragment is visible to the user. Each request sends
 * the page field, each page of results is appended to dataList, and MyAdapter renders it. Every
 * request outcome closes the progress dialog and posts true under the
 * "onChildFragmentLoadingFinish" EventBus tag for its subscribers.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.WorksManagerDetailActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.Works;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.MyGridView;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.simple.eventbus.EventBus;

@Deprecated
public class WorksInUserinfoFragment extends BaseFragment{
	private static final String TAG = "WorksInUserinfoFragment";
    
    /**
     * Created in onCreateView; there is no layout file or view injection here.
     */
    private MyGridView gridView;
    
    /**
     * Set to 0 by refresh, advanced by load-more and stepped back when a load-more fails.
     */
    private int page;
    private List<Works> dataList = new ArrayList<Works>();
    private MyAdapter adapter;

    private String userID;

    /**
     * With this constructor, userID stays null.
     */
    public WorksInUserinfoFragment(){}
    @SuppressLint("ValidFragment")
	public WorksInUserinfoFragment(String userID) {
        this.userID=userID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	gridView = new MyGridView(getContext());
    	// Keeps row children from taking focus, so row taps reach the grid's OnItemClickListener.
    	gridView.setDescendantFocusability(GridView.FOCUS_BLOCK_DESCENDANTS);
    	gridView.setNumColumns(1);
    	gridView.setHorizontalSpacing(3);
    	// Spacing values are in pixels.
    	gridView.setVerticalSpacing(3);
        // Must run before getDataFromServer, because a refresh calls adapter.notifyDataSetChanged
        // and would fail on a null adapter.
        initView();
        // 如果改Fragment不是用户可见，不可加载数据
		if (getUserVisibleHint()) {
			CustomDialog.showProgressDialog(getActivity());
			getDataFromServer(true);
		}
        return gridView;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.e(TAG, "onResume ....");
    }

    private void initView() {

        //1.初始化头布局
        initHeadView();

        // No header is added, so grid positions match dataList indexes.
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);

        //3.监听item点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Position indexes dataList directly; the work id is passed as a string extra
            	// named "String_id".
            	int workId = dataList.get(position).getWorkId();
                Intent intent = new Intent(getActivity(), WorksManagerDetailActivity.class);
                intent.putExtra("String_id", workId + "");
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化头布局
     */
    private void initHeadView() {
    	View.inflate(getActivity(), R.layout.part_user_info_head, null);
    }

    
    public void getDataFromServer(final boolean isRefresh) {
    	// A refresh restarts at page 0 and empties the list before the request. A load-more moves
    	// to the next page, and goes back to the previous one if that request fails.
    	if (isRefresh) {
    		// Pages go 0, 1, 2 and so on; if the request for page 3 fails, page returns to 2 and
    		// the next load-more asks for 3 again.
    		page = 0;
    		dataList.clear();
    		// Empties the grid right away, before the response arrives.
    		adapter.notifyDataSetChanged();
		}else{
			page++;
		}
        Map<String,String> params = new HashMap<String, String>();
        params.put("designerUid", "10000257");
        params.put("Page", page+"");
        NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://api.sample.example/?method=getWorksList",params,new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				// Data is used only when both the outer return code and the parsed JSON code equal
				// 1.
				int returnCode = getReturnCode(jsonStr);
	            switch (returnCode) {
				case 1:
					try {
						int code = parserJsonCode(jsonStr);
						switch (code) {
						case 1:
							List<Works> parserList = parserList(jsonStr, Works.class, "dataList");
		                    if (parserList != null && parserList.size() > 0) {
		                        dataList.addAll(parserList);
		                        adapter.notifyDataSetChanged();
		                    } else {
		                        // An empty refresh just leaves the cleared list empty; an empty
		                        // load-more only shows a toast, and pull-up loading is not
		                        // disabled here.
		                        if(!isRefresh){
		                        	ToastUtil.showShort(getActivity(), "已无更多内容");
		                        }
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
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_Works_List");
					break;
				}
				// Reached after every success path, including bad codes and a JSONException, so
				// the dialog always closes.
				CustomDialog.closeProgressDialog();
				// Posted on success and on error alike, so subscribers learn that the request
				// ended, not that it succeeded.
				EventBus.getDefault().post(true, "onChildFragmentLoadingFinish");
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				Log.e(TAG, "请求接口，返回异常..Constant.NetURL.get_Works_List");
				if (!isRefresh) page--;
				CustomDialog.closeProgressDialog();
				EventBus.getDefault().post(true, "onChildFragmentLoadingFinish");
			}
		});

    }
    

    /**
     * 适配器
     */
    private class MyAdapter extends BaseAdapter{

        private int screenWidth;

        public MyAdapter(){
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            DisplayMetrics dm = new DisplayMetrics();
            // 获取屏幕信息
            display.getMetrics(dm);

            // Taken once from the default display and used for every cell's image size.
            screenWidth = dm.widthPixels;
        }

        @Override
        public int getCount() {
            return dataList.size();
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
            ViewHolder holder = null;

            // Only new rows get a size, scale type and typeface; recycled rows keep theirs.
            if(convertView == null){
                convertView = View.inflate(getActivity(), R.layout.item_works_in_userinfo, null);

                holder = new ViewHolder();

                ViewUtils.inject(holder,convertView);

                convertView.setTag(holder);

                //计算图片的宽高
                int width = screenWidth /2 - ADKDisplayUtil.dip2px(getActivity(),2);

                //设置图片的宽高
                RelativeLayout.LayoutParams layoutParamsPic = new RelativeLayout.LayoutParams(width, width);
                // The image is square: with a 1080-pixel screen and dip2px returning 6, each side
                // is 540 - 6 = 534.
                holder.imgPic.setLayoutParams(layoutParamsPic);
                
                //设置imageview 图片展示样式
                holder.imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);

                //设置文字
                typefaceManager.setTextViewTypeface(holder.txtTitle);
            }else{
                holder = (ViewHolder) convertView.getTag();

                // A recycled row's old bitmap is cleared only when its drawing cache is non-null.
                holder.imgPic.setDrawingCacheEnabled(true);
                if(holder.imgPic.getDrawingCache() != null){
                    holder.imgPic.setImageBitmap(null);
                }
                holder.imgPic.setDrawingCacheEnabled(false);
            }

            //2.设置数据
            Works works = dataList.get(position);
            String image = works.getImage();
            String[] images;
            // Only the first of a comma-separated list of URLs is displayed.
            if(image.contains(",")){
                images = image.split(",");
            }else{
                images = new String[]{image};
            }
            // The URL tag lets onLoadingComplete drop results meant for an earlier use of this
            // row.
            holder.imgPic.setTag(images[0]);

            holder.txtTitle.setText(works.getTitle());

            imageLoader.displayImage(images[0], holder.imgPic, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {

                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                    ImageView img = (ImageView) arg1;
                    // Failed loads show a light grey background instead.
                    img.setBackgroundColor(Color.parseColor("#EEEEEE"));
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    ImageView img = (ImageView) arg1;
                    String tagUrl = (String) img.getTag();
                    // Applies the bitmap only when the view's tag still equals the URL that was
                    // loaded.
                    if(arg0.equals(tagUrl)){
                        img.setImageBitmap(arg2);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder{
            @ViewInject(R.id.img_iwiu_pic)
            ImageView imgPic;

            @ViewInject(R.id.txt_iwiu_title)
            TextView txtTitle;
        }
    }
}
