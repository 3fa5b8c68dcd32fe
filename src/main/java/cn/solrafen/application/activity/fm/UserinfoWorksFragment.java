/*
 * Shows a user's works in a pull-to-refresh grid below a profile header, for the user ID given to
 * the constructor. onCreateView injects views and sets up the header, swipe listeners and adapter.
 * Only while the fragment is visible to the user does it show a progress dialog and start both the
 * works request and the profile request. Works requests send the user ID and the page field, and
 * results are merged into dataList, which MyAdapter reads directly, so each change to the list is
 * followed by notifyDataSetChanged. Both works callbacks close the dialog and stop the swipe
 * layout's refresh and load indicators.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.WorksManagerDetailActivity;
import cn.solrafen.application.base.UserInfoBaseFragment;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.Works;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.HeaderGridView;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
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

@SuppressLint("ResourceAsColor")
public class UserinfoWorksFragment extends UserInfoBaseFragment{
	private static final String TAG = "UserinfoWorksFragment";
    private View root;
    
    @ViewInject(R.id.gv_fwiu_gridView)
    private HeaderGridView gridView;
    
    /**
     * Page number sent with each works request; it is 0 on the first request, a pull-down refresh
     * sets it to 1, and each pull-up load adds 1.
     */
    private int page;
    /**
     * Works in grid order; refreshes prepend unseen items and loads append whole pages.
     */
    private List<Works> dataList = new ArrayList<Works>();
    private MyAdapter adapter;

    private View headView;
    /**
     * Sent as designerUid for the works list and passed to the profile request.
     */
    private String userID;
	/**
	 * Passed to the inherited hideLeftRightView when the header is built.
	 */
	private int headViewType;
    @SuppressWarnings("unused")
	private AppUser appUser;
    
    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mSwipeLayout;

    
    /**
     * With this constructor, userID stays null and headViewType stays 0.
     */
    public UserinfoWorksFragment(){}
    @SuppressLint("ValidFragment")
	public UserinfoWorksFragment(String userID,int headViewType) {
        this.userID = userID;
        this.headViewType=headViewType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	root = inflater.inflate(R.layout.fm_works_in_userinfo, null);
        // Fills the @ViewInject fields from root; initView needs gridView and mSwipeLayout set, so
        // injection must come first.
        ViewUtils.inject(this, root);
        initView();
        
     // 如果改Fragment不是用户可见，不可加载数据
		if (getUserVisibleHint()) {
			CustomDialog.showProgressDialog(getActivity());
			getDataFromServer(true);
			// On success, fills the header with the profile and posts the AppUser under the
			// "getUserinfoSuccessInUserInfo" tag for EventBus subscribers.
			this.getUserInfoFromServer(getActivity(), userID, new OnGetUserInfoSuccessListener() {
				@Override
				public void OnGetUserInfoSuccess(AppUser appUser) {
					fillHeadData(appUser, headView);
					EventBus.getDefault().post(appUser, "getUserinfoSuccessInUserInfo");
				}

				@Override
				public void OnGetUserInfoError(Exception arg0) {
					// A failed profile request is only printed; the header keeps its inflated
					// defaults.
					arg0.printStackTrace();
					
				}
			});
		}

        return root;
    }

    private void initView() {
    	// BOTH allows pull-down refresh and pull-up load; an empty load-more page later narrows
    	// this to PULL_FROM_START.
    	mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
		mSwipeLayout.setLoadNoFull(false);
		mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
	    mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			 @Override
			 public void onRefresh() {
				 page = 1;
				 // Restores pull-up loading in case an earlier empty page turned it off.
				 mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
				 getDataFromServer(true);
			 }
		});
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				// Advanced before the request so the next page number is the one sent.
				page++;
				getDataFromServer(false);
			}
		});
        //1.初始化头布局
        initHeadView();

        // The header was added in initHeadView before the adapter is set.
        adapter = new MyAdapter();
        gridView.setAdapter(adapter);

        //3.监听item点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The header takes grid position 0, so data index is position minus one; tapping
            	// the first work gives position 1 and dataList index 0.
            	int workId = dataList.get(position-1).getWorkId();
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
    	headView = View.inflate(getActivity(), R.layout.part_user_info_head, null);
    	// headViewType decides, in the inherited helper, how the header's side views are shown.
    	hideLeftRightView(headView,headViewType);
		View friendCircle1 = headView.findViewById(R.id.btn_auh_friendcircle1);
		friendCircle1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the "showRightFragment" tag matters to subscribers; the string is just the
				// payload.
				EventBus.getDefault().post("aaa","showRightFragment");
			}
		});
    	gridView.addHeaderView(headView);
    }

    
    public void getDataFromServer(final boolean isRefresh) {
        Map<String,String> params = new HashMap<String, String>();
        params.put("designerUid", userID);
        params.put("Page", page+"");
        NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://api.sample.example/?method=getWorksList",params,new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				// Data is used only when both the outer return code and the parsed JSON code equal
				// 1; other values are logged.
				int returnCode = getReturnCode(jsonStr);
	            switch (returnCode) {
				case 1:
					try {
						int code = parserJsonCode(jsonStr);
						switch (code) {
						case 1:
							// Reads the "dataList" array of the response into Works objects.
							List<Works> parserList = parserList(jsonStr, Works.class, "dataList");
		                    if (parserList != null && parserList.size() > 0) {
		                    	if(isRefresh){
		                    		// Refresh merges rather than replaces: existing ids 5,4,3 and
		                    		// a response of 6,5,4 give newData 6, so the list becomes
		                    		// 6,5,4,3.
		                    		List<Works> newData = getNewData(parserList);
		                    		dataList.addAll(0,newData);
		                    	}else{
		                    		dataList.addAll(parserList);
		                    	}
		                        adapter.notifyDataSetChanged();
		                    } else {
		                        // An empty refresh leaves the list as is; an empty load-more shows
		                        // a toast and stops further pull-up loads until the next refresh.
		                        if(!isRefresh){
		                        	ToastUtil.showShort(getActivity(), "已无更多内容");
		                        	mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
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
	            // Runs after both switches, so the dialog and indicators also stop after a bad
	            // code or a JSONException.
	            CustomDialog.closeProgressDialog();
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				Log.e(TAG, "请求接口，返回异常..Constant.NetURL.get_Works_List");
				CustomDialog.closeProgressDialog();
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
			}

			// Keeps response items whose workId matches no item already in dataList, in response
			// order; each new item is compared with every old one.
			private List<Works> getNewData(List<Works> parserList) {
				List<Works> newList = new ArrayList<Works>();
				for (int i = 0; i < parserList.size(); i++) {
					boolean isNew = true;
					Works newItem = parserList.get(i);
					for (int j = 0; j < dataList.size(); j++) {
						Works oldItem = dataList.get(j);
						if (newItem.getWorkId() == oldItem.getWorkId()){
							isNew = false;
							break;
						}
					}
					if(isNew){
						newList.add(newItem);
					}
				}
				return newList;
			}
		});

    }
    

    /**
     * 适配器
     */
    private class MyAdapter extends BaseAdapter{

        /**
         * Read once in the constructor and used to size every row's image.
         */
        private int screenWidth;

        public MyAdapter(){
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            DisplayMetrics dm = new DisplayMetrics();
            // 获取屏幕信息
            display.getMetrics(dm);

            screenWidth = dm.widthPixels;
        }

        @Override
        public int getCount() {
            // The grid has one cell per work; the header is added separately.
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

            // Only freshly inflated rows get their layout params and typeface; recycled rows keep
            // them.
            if(convertView == null){
                convertView = View.inflate(getActivity(), R.layout.item_works_in_userinfo, null);

                holder = new ViewHolder();

                ViewUtils.inject(holder,convertView);

                convertView.setTag(holder);

                //计算图片的宽高
                int width = screenWidth - ADKDisplayUtil.dip2px(getActivity(),28);

                //设置图片的宽高
                RelativeLayout.LayoutParams layoutParamsRelativeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Row width fills the parent and height wraps its content.
                holder.relativeLayout.setLayoutParams(layoutParamsRelativeLayout);
                
                // Image height is half of screen width minus dip2px(28): with a 1080-pixel screen
                // and dip2px returning 84, width is 996 and height 498.
                RelativeLayout.LayoutParams layoutParamsPic = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, width/2);
                int margin = ADKDisplayUtil.dip2px(getActivity(), 10);
                layoutParamsPic.setMargins(margin, 0, margin, 0);
                holder.imgPic.setLayoutParams(layoutParamsPic);
                //设置文字
                typefaceManager.setTextViewTypeface(holder.txtTitle);
            }else{
                // A recycled row's bitmap is cleared only when its drawing cache is non-null, then
                // caching is switched off again.
                holder = (ViewHolder) convertView.getTag();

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
            // The image field may list several URLs separated by commas; only the first is shown,
            // so "a.jpg,b.jpg" shows "a.jpg".
            if(image.contains(",")){
                images = image.split(",");
            }else{
                images = new String[]{image};
            }
            // Tags the view with the URL it should show, so a late load for a recycled row can be
            // recognised.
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
                    // A failed load leaves a light grey background in place of the picture.
                    img.setBackgroundColor(Color.parseColor("#EEEEEE"));
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    ImageView img = (ImageView) arg1;
                    String tagUrl = (String) img.getTag();
                    // Sets the bitmap only if the view still carries this URL; if the row was
                    // reused for another work, the result is dropped.
                    if(arg0.equals(tagUrl)){
                        img.setImageBitmap(arg2);
                    }
                }
            });

            return convertView;
        }

        /**
         * Fields are filled by ViewUtils.inject from the row layout ids.
         */
        class ViewHolder{
            @ViewInject(R.id.img_iwiu_pic)
            ImageView imgPic;

            @ViewInject(R.id.txt_iwiu_title)
            TextView txtTitle;
            
            @ViewInject(R.id.rl_iwiu)
            RelativeLayout relativeLayout;
        }
    }
}
