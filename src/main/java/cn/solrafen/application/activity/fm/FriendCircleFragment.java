/*
 * Shows a paged feed of posts, each with author, text, relative time, images, praise names and
 * comments, and lets the user refresh, load more, praise, comment, reply, delete their own
 * comments, share and collect. The single list dataList feeds MyAdapter; every network callback
 * edits dataList in place and then calls adapter.notifyDataSetChanged instead of reloading the
 * page. The comment target travels from showInputView to sendCommentClick through tags on
 * editInput. Posts published from the camera icon's screen are inserted at the top by the
 * onSendFriendCircleSuccess EventBus subscriber, and keyboard events toggle the input bar.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.FriendCircleIssuedActivity;
import cn.solrafen.application.activity.ViewPagerGalleryActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.FriendCircle;
import cn.solrafen.application.domain.FriendCircleComment;
import cn.solrafen.application.domain.FriendCirclePraise;
import cn.solrafen.application.helper.umengshare.CustomShareBoard;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.TimeUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import hx.helper.SmileUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.simple.eventbus.Subscriber;

/**
 * 装修圈 页面
 */
@SuppressLint("ResourceAsColor")
public class FriendCircleFragment extends BaseFragment {
	
	/**
	 * Log tag shared by every log call in this fragment and its adapter.
	 */
	private static final String TAG = "DecorationCircle";
	
	@ViewInject(R.id.lv_fdc_listView)
	private ListView listView;
	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout mSwipeLayout;
	@ViewInject(R.id.rl_fdc_inputView)
	private RelativeLayout relativeInputView;
	@ViewInject(R.id.edit_pi_input)
	private EditText editInput;
	
	private MyAdapter adapter;
	private View root;
	/**
	 * Zero-based page number sent as the "Page" parameter; reset to 0 on refresh, raised by one
	 * before each load-more, and lowered again if that load fails.
	 */
	private int page = 0;
	/**
	 * Backing data for MyAdapter; positions in this list are the list view positions used by the
	 * long-click menu and by listViewClickIndex.
	 */
	private List<FriendCircle> dataList = new ArrayList<>();
	/**
	 * Position of the post last chosen for a comment or reply, set from the comment button and
	 * from tapping another user's comment.
	 */
	private int listViewClickIndex;
	
	// =========== 重写的方法 ===============
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment host attaches the returned root.
		root = inflater.inflate(R.layout.fm_decoration_circle, null);
		// Fills every @ViewInject field and binds the @OnClick send handler, so it must run before
		// initHead and initView, which use those fields.
		ViewUtils.inject(this,root);
		
		// initView must come before the first request because the request's callback calls
		// adapter.notifyDataSetChanged on the adapter created there.
		initHead();
		initView();
		
		//开始加载数据
		mSwipeLayout.setRefreshing(true);
         getDataFromServer(true);
		
		return root;
	
	}
	
	// =========== 方法分割线 ===============
	
	private void initHead() {
		// headBackListener is not declared in this class.
		root.findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) root.findViewById(R.id.txt_head_middle)).setText("装修圈");
		((ImageView) root.findViewById(R.id.img_head_right)).setImageResource(R.drawable.barbuttonicon_camera_cx);
		root.findViewById(R.id.img_head_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New posts from this screen reach the list only through the
				// onSendFriendCircleSuccess subscriber, which inserts them without a reload.
				startActivity(new Intent(getActivity(), FriendCircleIssuedActivity.class));
			}
		});
	}
	private void initView() {
		
		// BOTH enables pull-down refresh and pull-up load-more; load-more is switched off later
		// when a page comes back empty.
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
	     mSwipeLayout.setLoadNoFull(false);
	     mSwipeLayout.setColor(
	             android.R.color.holo_blue_bright,
	             android.R.color.holo_green_light,
	             android.R.color.holo_orange_light,
	             android.R.color.holo_red_light);
	     mSwipeLayout.setOnRefreshListener(
	             new SwipeRefreshLayout.OnRefreshListener() {
	                 @Override
	                 public void onRefresh() {
	                	 // Refresh starts again from page 0 with an empty list so the reply is
	                	 // appended to nothing; the mode is restored to BOTH because an earlier
	                	 // empty page may have left it at PULL_FROM_START.
	                	 page = 0;
	                	 dataList.clear();
	                	 adapter.notifyDataSetChanged();
	                	 mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
	                     getDataFromServer(true);
	                 }
	             });
	     mSwipeLayout.setOnLoadListener(
	             new SwipeRefreshLayout.OnLoadListener() {
	                 @Override
	                 public void onLoad() {
	                	 // The page is raised before the request; getDataFromServer's onError
	                	 // lowers it again so the same page is retried next time.
	                	 page++;
	                     getDataFromServer(false);
	                 }
	             });
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(listViewScrollListener);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
				final PhotoPopupWindows popupWindows=new PhotoPopupWindows(getActivity(), getContext());
				// Titles, colours and listeners are matched by index, so the three arrays must
				// stay the same length and order.
				String[] arrTitle = {"分享","收藏"};
				int[] arrColor = {R.color.app_txt_blue_dark,R.color.app_txt_blue_dark};
				
				View.OnClickListener listener02 = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindows.dismiss();
						FriendCircle fc = dataList.get(arg2);
						CustomShareBoard shareBoard = new CustomShareBoard(getActivity());
						// Shares the first thumbnail URL; for an empty imgSmall, split returns a
						// single empty string, so "" is passed as the image.
						shareBoard.setShareInfo("好装修", fc.getContent(), fc.getShareUrl(), fc.getImgSmall().split(";")[0]);
						shareBoard.show();
					}
				};
				View.OnClickListener listener03 = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						storeDynamic(arg2);
						popupWindows.dismiss();
					}
				};
				View.OnClickListener[] arrListener = {listener02,listener03};
				popupWindows.init(arrTitle, arrColor,arrListener);
				// The popup is anchored to the camera icon in the header, not to the pressed row.
				popupWindows.show(root.findViewById(R.id.img_head_right));
				return true;
			}
		});
		
		typefaceManager.setTextViewTypeface(editInput);
		typefaceManager.setTextViewTypeface((Button)root.findViewById(R.id.btn_pi_send));
		
		
	}
	
	//收藏装修动态
	private void storeDynamic(int position) {
		
		// The progress dialog is closed in both the success finally block and onError, so every
		// outcome dismisses it.
		CustomDialog.showProgressDialog(getContext(),"正在收藏中...");
		
		FriendCircle fc = dataList.get(position);
		Map<String,String> params = new HashMap<>();
		params.put("uid", ""+UserManager.getUserID(mSetting));
		params.put("dynamicId", ""+fc.getId());
		NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=collectDynamic", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				try{
					// Result code 1 means collected; any other code shows the failure toast.
					int resultCode = parserJsonCode(jsonStr);
					switch (resultCode) {
						case 1:
							parserJsonField(jsonStr,"collectId");
							ToastUtil.showShort(getContext(),"收藏成功");
							break;
						default:
							ToastUtil.showShort(getContext(),"收藏失败");
							break;
					}
				}
				catch (JSONException ex){
					// A JSON parse error shows no toast; the finally block still closes the
					// dialog.
					ex.printStackTrace();
				}
				finally {
					CustomDialog.closeProgressDialog();
				}
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
		
	}
	
	//获取数据
	private void getDataFromServer(boolean isRefresh) {
		// Sends the current page; page must already be updated by the refresh or load listener
		// before this call.
		Map<String,String> params = new HashMap<>();
		params.put("uid", ""+UserManager.getUserID(mSetting));
		params.put("Page", ""+page);
		NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=getDynamicList", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				try {
					int resultCode = parserJsonCode(jsonStr);
					switch (resultCode) {
						case 1:
							//初始化评论和点赞数据
							List<FriendCircle> list = parserList(jsonStr, FriendCircle.class);
							if(list != null && list.size()>0){
								for(FriendCircle fc : list){
									String strComments = fc.getCommentList();
									// An empty "[]" string is skipped, so that post's list is left
									// unset; getView treats a null list and an empty one alike.
									if(!strComments.equals("[]")){
										List<FriendCircleComment> listComments = JSON.parseArray(strComments,FriendCircleComment.class);
										fc.setListComment(listComments);
									}
									
									String strPraises = fc.getPraiseList();
									if(!strPraises.equals("[]")){
										List<FriendCirclePraise> listPraise = JSON.parseArray(strPraises,FriendCirclePraise.class);
										fc.setListPraise(listPraise);
									}
								}
								// Posts are appended in server order after any already shown; for
								// a refresh the list was cleared beforehand.
								for (FriendCircle fc : list) {
									dataList.add(fc);
									adapter.notifyDataSetChanged();
								}
							}
							else{
								// An empty page on load-more means the end was reached, so pull-up
								// is disabled until the next refresh; an empty page on refresh
								// just leaves the list empty with no toast.
								if(!isRefresh){
									ToastUtil.showShort(getActivity(), "已无更多内容");
									mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);//不允许上拉更多
								}
							}
							// Result codes other than 1 change nothing; the finally block below
							// still stops the indicators.
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finally {
					// Runs on every success path, including a JSON parse error, so neither the
					// refresh nor the load indicator can stay spinning.
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setLoading(false);
				}
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				// Rolls back the load-more increment: a failed request for page 2 leaves page at
				// 1, so the next pull-up asks for page 2 again.
				if(!isRefresh) page--;
				CustomDialog.closeProgressDialog();
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
			}
		});
	}
	
	//listView滑动监听
	private AbsListView.OnScrollListener listViewScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a finger-driven scroll has an effect; idle and fling states are just logged.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				Log.e(TAG, "scrollState >>> SCROLL_STATE_IDLE >> " + scrollState);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				// Starting to drag the list closes any open comment input and its keyboard,
				// abandoning the draft target.
				Log.e(TAG, "scrollState >>> SCROLL_STATE_TOUCH_SCROLL >> " + scrollState);
				//滚动时一律隐藏编辑框
				relativeInputView.setVisibility(View.GONE);
				//隐藏软键盘
				ADKSystemUtils.hideKeyboard(getActivity());
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				Log.e(TAG, "scrollState >>> SCROLL_STATE_FLING >>" + scrollState);
				break;
			}
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			
		}
	};
	
	/**
	 * listView适配器
	 */
	private class MyAdapter extends BaseAdapter{
		
		/**
		 * Screen width read once when the adapter is built; all image sizes in
		 * createPicInLinearLayout are fractions of it.
		 */
		int widthPixels;//设备的横向分辨率
		
		public MyAdapter(){
			DisplayMetrics dm = ADKDisplayUtil.getDisplayMetrics(getActivity().getApplicationContext());
			widthPixels = dm.widthPixels;
		}


		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are not used for lookup; the long-click handler and getView
			// index dataList by position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View view;
			final ViewHolder holder;
			// Rows are recycled: a new row is inflated and its holder filled only when convertView
			// is null, and typefaces are set once per inflated row since a reused row keeps them.
			if(convertView==null){
				view = View.inflate(getActivity(), R.layout.item_friend_circle, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				
				typefaceManager.setTextViewTypeface(holder.txtContent);
				typefaceManager.setTextViewTypeface(holder.txtTime);
				typefaceManager.setTextViewTypeface(holder.txtUsername);
				typefaceManager.setTextViewTypeface(holder.txt01);
				typefaceManager.setTextViewTypeface(holder.txt02);
			}
			else{
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			//初始化数据
			final FriendCircle friendCircle = dataList.get(position);
			holder.txtUsername.setText(friendCircle.getNickname());
			imageLoader.displayImage(friendCircle.getAvatar(), holder.imgPortrait, optionsPortrait);
			// The click reads the post captured for this binding, so a recycled row always opens
			// the profile of the post it currently shows.
			holder.imgPortrait.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Class<?> jumpUserInfoClass = UserManager.jumpUserInfo(friendCircle.getUser_type());
					Intent intent = new Intent(getActivity(), jumpUserInfoClass);
					intent.putExtra("String_id", "" + friendCircle.getUid());
					intent.putExtra("String_title", friendCircle.getNickname());
					startActivity(intent);
				}
			});
			holder.txtContent.setText(friendCircle.getContent());
			try {
				long effectTime = friendCircle.getEffectTime();
				// effectTime is in seconds and is converted to milliseconds for TimeUtil, e.g.
				// 1500000000 becomes 1500000000000.
				long showTime = effectTime * 1000;
				String friendlyTime = TimeUtil.friendlyTime(showTime);
				holder.txtTime.setText(friendlyTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			//点赞的人
			List<FriendCirclePraise> listPraise = friendCircle.getListPraise();
			// A non-empty praise list rebuilds the praise row; the else branch hides it and resets
			// the praise button.
			if(listPraise != null && listPraise.size()>0){
				// Clears names left over from the post this recycled row showed before.
				holder.linearPraiseContainer.removeAllViews();
				
				//先放一个图片
				ImageView imageView = new ImageView(getActivity());
				int dip2px = ADKSystemUtils.dip2px(getActivity(), 12);
				LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dip2px,dip2px);
				imgParams.rightMargin = 5;
				imageView.setLayoutParams(imgParams);
				imageView.setBackgroundResource(R.drawable.fc_nice_select);
				holder.linearPraiseContainer.addView(imageView);
				
				// myIsNice becomes true if any praiser's uid equals the current user's id, which
				// selects the green text and selected icon below.
				long myUserID = UserManager.getUserID(mSetting);
				boolean myIsNice = false;
				
				//再放置点赞的昵称
				for (FriendCirclePraise praise : listPraise) {
					
					TextView textView = new TextView(getActivity());
					typefaceManager.setTextViewTypeface(textView);
					
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(4, 0, 4, 0);
					textView.setLayoutParams(params);
					
					textView.setText(praise.getNickname());
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					holder.linearPraiseContainer.addView(textView);
					//判断是否是我赞的
					if(myUserID == praise.getUid()){
						myIsNice = true;
					}
				}
				
				//根据是否点过赞显示不同的图标   && 设置赞文字的颜色
				if(myIsNice){
					holder.txt01.setTextColor(getResources().getColor(R.color.app_green));
					holder.imgNice.setBackgroundResource(R.drawable.fc_nice_select);
					Log.e(TAG, "myIsNice == true");
				}
				else{
					holder.txt01.setTextColor(getResources().getColor(R.color.app_txt_black_dark));
					holder.imgNice.setBackgroundResource(R.drawable.fc_nice_nor);
					Log.e(TAG, "myIsNice == false");
				}
				holder.linearPraiseContainer.setVisibility(View.VISIBLE);
			}
			else {
				holder.linearPraiseContainer.setVisibility(View.GONE);
				
				//如果是空数据，就要恢复去赞按钮的样式，否则显示混乱
				holder.txt01.setTextColor(ContextCompat.getColor(getContext(),R.color.app_txt_black_dark));
				holder.imgNice.setBackgroundResource(R.drawable.fc_nice_nor);
			}
			
			//评论列表
			List<FriendCircleComment> listComment = friendCircle.getListComment();
			if(listComment != null){
				Log.v(TAG, "getView() >>>  " + listComment.size());
			}
			// Always called, even for a null list, because it clears the container first.
			createCommentInLayout(listComment,holder.linearTalksContainer,friendCircle.getId());
			
			holder.rlTalk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Target uid 0 marks a comment on the post itself rather than a reply to a
					// person.
					listViewClickIndex = position;
					editInput.setHint("评论");
					showInputView(0,friendCircle.getId(),null);
				}
			});
			
			//去赞和评论的显示
			if((listPraise == null || listPraise.size() == 0) && (listComment == null || listComment.size() == 0)){
				holder.llZanAndTalkView.setVisibility(View.GONE);
			}
			else {
				holder.llZanAndTalkView.setVisibility(View.VISIBLE);
				
				if(listPraise != null && listPraise.size() > 0 && (listComment == null || listComment.size() == 0)){
					holder.viewZanAndTalkDivider.setVisibility(View.GONE);
					holder.linearPraiseContainer.setVisibility(View.VISIBLE);
					holder.linearTalksContainer.setVisibility(View.GONE);
				}
				else if(listComment != null && listComment.size() > 0 && (listPraise == null || listPraise.size() == 0)){
					holder.viewZanAndTalkDivider.setVisibility(View.GONE);
					holder.linearPraiseContainer.setVisibility(View.GONE);
					holder.linearTalksContainer.setVisibility(View.VISIBLE);
				}
				else {
					holder.viewZanAndTalkDivider.setVisibility(View.VISIBLE);
					holder.linearPraiseContainer.setVisibility(View.VISIBLE);
					holder.linearTalksContainer.setVisibility(View.VISIBLE);
				}
			}
			
			//创建图片
			String imgSmall = friendCircle.getImgSmall();
			String imgBig = friendCircle.getImgBig();
			String[] pics;
			// No images clears the container; otherwise small URLs are shown and the big URLs,
			// matched by position, go to the gallery.
			if(imgSmall.equals("")){
				holder.picContainer.removeAllViews();
			}
			else{
				pics = imgSmall.split(";");
				String[] bigPics = imgBig.split(";");
				createPicInLinearLayout(holder.picContainer,pics,bigPics);
			}
			
			// Whether to praise or cancel is decided at click time from the post's current list,
			// because nice2Server's callback edits that list after a successful request.
			holder.rlNice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean currentIsNice = false;//检测该装修动态，自己当前是否已经点过赞
					List<FriendCirclePraise> listPraise = friendCircle.getListPraise();
					if(listPraise != null && listPraise.size() > 0){
						long userID = UserManager.getUserID(mSetting);
						for (FriendCirclePraise fcp : listPraise) {
							if(fcp.getUid() == userID){
								currentIsNice = true;
								break;
							}
						}
					}
					
					if(currentIsNice){
						Log.v(TAG, "取消赞");
						nice2Server("http://appserver.example/?method=cancelPraise", friendCircle.getId(), false);
					}
					else{
						Log.v(TAG, "点赞");
						nice2Server("http://appserver.example/?method=praise", friendCircle.getId(), true);
					}
					
				}
			});
			
			return view;
		}
		
		/**
		 * 显示出评论输入框
		 * @param uidSend 被评论的用户uid // 0 表示装修动态本身
		 * @param dynamicID 装修动态id
		 * @param targetUserNickname 目标人的昵称
		 */
		private void showInputView(long uidSend ,long dynamicID , String targetUserNickname){
			// The window and screen coordinates are only written to the log.
			int[] location = new int[2];
			relativeInputView.getLocationInWindow(location);//获取在当前窗口内的绝对坐标，
			Log.e(TAG, "输入框  >>> getLocationInWindow >> " + location[0] + ", " + location[1]);
			relativeInputView.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标，注意这个值是要从屏幕顶端算起的，也就是包括了通知栏的高度。
			Log.e(TAG, "输入框  >>> getLocationOnScreen >> " + location[0] + ", " + location[1]);
			
			//显示出评论框
			relativeInputView.setVisibility(View.VISIBLE);
			editInput.requestFocus();//拿到焦点
			// These three tags carry the target uid, post id and nickname to sendCommentClick,
			// which casts them back to Long, Long and String, so the types set here must stay long
			// and String.
			editInput.setTag(uidSend);//设置标记，存入评论的对象 id
			editInput.setTag(R.id.tag_second,dynamicID);//设置标记，装修动态id
			editInput.setTag(R.id.tag_third,targetUserNickname);
			Log.v(TAG,"editInput.setTag(uidSend);取出 >> " + editInput.getTag());
			
			//开始监听listView的滚动
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.setOnScrollListener(listViewScrollListener);
				}
			}, 1000);//延迟1秒才监听listView的滚动
			
			//弹出键盘
			ADKSystemUtils.showKeyboard(getContext());
		}
		
		/**
		 * 创建一个评论区，向父控件中添加每条评论的子View
		 * @param listComment 评论集合
		 * @param parent 父控件
		 * @param dynamicID 装修动态id
		 */
		private void createCommentInLayout(List<FriendCircleComment> listComment,LinearLayout parent,final long dynamicID){
			// Clears old comment views first so a recycled row never shows another post's
			// comments.
			parent.removeAllViews();
			if(listComment != null && listComment.size() != 0){//如果评论集合不为空
				for (final FriendCircleComment comment : listComment) {//遍历集合
					//每一条评论
					LinearLayout linearLayout = new LinearLayout(getActivity());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					linearLayout.setLayoutParams(layoutParams);
					//评论内容TextView
					final TextView txtComment = new TextView(getActivity());
					typefaceManager.setTextViewTypeface(txtComment);
					txtComment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					// The comment object is stored on the view so the click handler reads it back
					// from the tapped view.
					txtComment.setTag(comment);
					
					comment.getNicknameTarget();
					// The displayed text, including any emoticon spans, is built by SmileUtils
					// from the whole comment object.
					Spannable span = SmileUtils.getSmiledText(getActivity(), comment);
					txtComment.setText(span);
					txtComment.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							FriendCircleComment c = (FriendCircleComment) v.getTag();
							long uidSend = c.getUidSend();
							// Tapping your own comment offers deletion; tapping anyone else's
							// opens a reply addressed to that comment's sender.
							if(UserManager.getUserID(mSetting) == uidSend){
								//删除自己的留言
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteComment(comment.getCommentId(), dynamicID);
										dialog.dismiss();
									}
								});
								
								AlertDialog alertDialog = builder.create();
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.show();
							}
							else {
								//显示输入框
								for (int i = 0; i < dataList.size(); i++) {
									if (dataList.get(i).getId() == dynamicID) listViewClickIndex = i;//回复也记下所在动态
								}
								// The hint is "回复" plus the sender's nickname; sendComment2Server
								// later strips the first two characters of the hint to recover
								// that nickname, so the two-character prefix must stay.
								editInput.setHint(String.format("回复%s", c.getNicknameSend()));
								Log.v(TAG,"textview中存的评论对象id : " + c.getUidSend());
								// The replied-to comment's sender becomes the target uid sent with
								// the reply.
								showInputView(c.getUidSend(),dynamicID,c.getNicknameTarget());
							}
						}
					});
					parent.addView(txtComment);
				}
			}
		}
		
		//根据图片网址集合动态的向线性布局中添加图片
		private void createPicInLinearLayout(LinearLayout picContainer,String[] pics,String[] bigPics){
			picContainer.removeAllViews();
			
			// Each grid cell is a fifth of the screen width, e.g. 1080 px gives 216 px square
			// cells.
			int baseImgViewWidth = widthPixels/5;
			LinearLayout linearLayout = null;
			LinearLayout.LayoutParams imgParams = null;
			
			// A single image is sized from its own proportions once loaded; two or more are laid
			// out in rows of three.
			if(pics.length == 1){
				//特殊处理，单张图片显示成中等大小
				linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				final ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
				
				//标记图片所在集合下标
				imageView.setTag(0);
				
				linearLayout.addView(imageView);
				picContainer.addView(linearLayout);
				
				imageLoader.displayImage(pics[0], imageView, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						int bitmapWidth = arg2.getWidth();
						int bitmapHeight = arg2.getHeight();
						
						float w = baseImgViewWidth * 2;
						float h = (bitmapHeight * w)/bitmapWidth;
						// Landscape images get half by a third of the screen width, others (square
						// included) a third by half; with 1080 px that is 540x360 or 360x540.
						if(bitmapWidth > bitmapHeight){
							//宽放大
							w = widthPixels/2;
							h = widthPixels/3;
						}
						else {
							//高放大
							w = widthPixels/3;
							h = widthPixels/2;
						}
						ImageView imageView = (ImageView)arg1;
						LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams((int)w, (int)h);
						imageView.setLayoutParams(imgParams);
						
						imageView.setImageBitmap(arg2);
						
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
					}
				});
				//为ImageView设置点击监听
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The big URLs are joined with a trailing comma, e.g. "a,b,", and sent
						// with the tapped index for the gallery.
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < bigPics.length; i++) {
							sb.append(bigPics[i]).append(",");
						}
						
						Integer tag = (Integer)imageView.getTag();
						Intent intent = new Intent(getActivity(), ViewPagerGalleryActivity.class);
						intent.putExtra("String_images", sb.toString());
						intent.putExtra("int_index", tag);
						startActivity(intent);
					}
				});
			}
			else {
				//线性布局的创建数量
				int picNumber = pics.length;
				// Rows are the ceiling of the count over three: 7 images give 7/3 = 2 plus 1 for
				// the remainder, so 3 rows.
				int row = picNumber/3 + (picNumber%3>0 ? 1 : 0);
				int column;
				
				//图片在集合中的顺序编号，通过View.setTag存入图片
				int index;
				
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < bigPics.length; i++) {
							sb.append(bigPics[i]).append(",");
						}
						
						Integer tag = (Integer)v.getTag();
						Intent intent = new Intent(getActivity(), ViewPagerGalleryActivity.class);
						intent.putExtra("String_images", sb.toString());
						intent.putExtra("int_index", tag);
						startActivity(intent);
					}
				};
				
				for (int i = 0; i < row; i++) {
					
					linearLayout = new LinearLayout(getActivity());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					//最后一行可能不足3列
					if((pics.length - (i*3)) > 3){
						//等于3
						column = 3;
					}else {
						//小于3
						column = pics.length - (i*3);
					}
					
					for (int j = 0; j < column; j++) {
						final ImageView imageView = new ImageView(getActivity());
						
						imgParams = new LinearLayout.LayoutParams(baseImgViewWidth, baseImgViewWidth);
						imgParams.setMargins(3, 6, 3, 0);
						imageView.setLayoutParams(imgParams);
						imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));//设置预加载背景色
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);//设置图片的裁剪方式
						
						//为了每一个ImageView获得准确的图片id标记，必须要保证这个index唯一性，才能点击图片进入浏览器，正确的显示在浏览器所在位置
						index = (i*3) + j;
						imageView.setTag(index);
						imageView.setOnClickListener(clickListener);
						imageLoader.displayImage(pics[index], imageView);
						linearLayout.addView(imageView);
					}
					picContainer.addView(linearLayout);
				}
			}
			
		}
		
		class ViewHolder{
			@ViewInject(R.id.img_ifc_portrait)
			ImageView imgPortrait;//头像
			@ViewInject(R.id.txt_ifc_username)
			TextView txtUsername;//用户名
			@ViewInject(R.id.txt_ifc_content)
			TextView txtContent;//发布内容
			@ViewInject(R.id.txt_ifc_time)
			TextView txtTime;//时间
			@ViewInject(R.id.ll_ifc_gridView)
			LinearLayout picContainer;//图片
			@ViewInject(R.id.linear_ifc_zanAndTalkView)
			LinearLayout llZanAndTalkView;//赞和评论的容器View
			@ViewInject(R.id.ll_ifc_praiseContainer)
			LinearLayout linearPraiseContainer;//赞
			@ViewInject(R.id.view_ifc_zanAndTalkDivider)
			View viewZanAndTalkDivider;//赞和评论的分割线
			@ViewInject(R.id.ll_ifc_talksContainer)
			LinearLayout linearTalksContainer;//评论
			
			@ViewInject(R.id.rl_ifc_nice)
			RelativeLayout rlNice;//点赞的按钮
			
			@ViewInject(R.id.rl_ifc_talk)
			RelativeLayout rlTalk;//评论的按钮
			
			@ViewInject(R.id.txt_ifc_02)
			TextView txt02;
			
			/** 去赞 */
			@ViewInject(R.id.txt_ifc_01)
			TextView txt01;
			
			/** 去赞的小图标 */
			@ViewInject(R.id.img_ifc_nice)
			ImageView imgNice;
		}
	}
	// =========== EventBus方法 ===============
	
	@Subscriber(tag = "onSendFriendCircleSuccess")
	private void onSendFriendCircleSuccess(FriendCircle fc) {
		// The new post goes to position 0, shifting every other post down by one.
		dataList.add(0, fc);
		adapter.notifyDataSetChanged();
	}
	
	//键盘隐藏的通知
	@Subscriber(tag = "keyBoardHide")
	private void keyBoardHide(int keyboardHeight){
		Log.e(TAG, "接收到了通知，隐藏键盘keyBoardHide");
		// Hides the comment bar whenever the keyboard closes, so the bar only appears while
		// typing.
		relativeInputView.setVisibility(View.GONE);
	}
	
	//键盘显示的通知
	@Subscriber(tag = "keyBoardShow")
	private void keyBoardShow(final int keyboardHeight){
		Log.e(TAG, "接收到了通知，键盘显示了，移动布局");
		
		moveInputView(keyboardHeight);
	}
	
	/**
	 * 移动输入框的布局
	 * @param keyboardHeight 键盘高度
	 */
	private void moveInputView(int keyboardHeight){
		
		// Shows the input bar and refocuses the field; the distance is keyboard height minus two
		// tab heights, e.g. 800 - 2 * 100 = 600, and is written to the log.
		relativeInputView.setVisibility(View.VISIBLE); 
		float dimension = getResources().getDimension(R.dimen.app_home_tab_height);
		float move = keyboardHeight - (2 * dimension);
		
		Log.e(TAG,  "键盘高度 keyboardHeight >> " + keyboardHeight);
		Log.e(TAG,  "底部高度 dimension >> " + dimension);
		Log.e(TAG,  "移动的距离 move >> " + move);
		Log.e(TAG,  "评论目标id >> " + editInput.getTag());
		editInput.requestFocus();//拿到焦点
	}
	
	// =========== 点击事件的响应 ===============
	
	/** 发送评论 */
	@OnClick(R.id.btn_pi_send)
	public void sendCommentClick(View v){
		
		// Whitespace-only text counts as empty, so nothing is sent and the input stays open.
		String content = editInput.getText().toString().trim();
		
		if(TextUtils.isEmpty(content)){
			return;
		}
		
		// These casts read the tags set by showInputView; the uid and post id were stored as longs
		// and come back as Long.
		long targetId = (long) editInput.getTag();
		long dynamicID = (long) editInput.getTag(R.id.tag_second);
		String targetUserNickname = (String) editInput.getTag(R.id.tag_third);
		
		Log.v(TAG," 获得的targetId = " + targetId);
		
		if(targetId == 0){
			targetId = 0;
		}
		
		Log.v(TAG, " 传入的参数targetId = " + targetId);
		
		//发送评论
		sendComment2Server(content,targetId,dynamicID,targetUserNickname);
		
	}

	
	// =========== 网络请求方法 ===============
	
	/** 发送评论网络请求
	 * @param content 评论的内容
	 * @param targetUserId 给谁评论的
	 * @param dynamicID 评论的装修圈id
	 * @param targetUserNickname 回复谁的
	 * */
	private void sendComment2Server(final String content, final long targetUserId, final long dynamicID,String targetUserNickname) {
		
		//先隐藏软键盘
		ADKSystemUtils.hideKeyboard(getActivity());
		CustomDialog.showProgressDialog(getContext(), "评论发送中..");
		
		Map<String,String> params = new HashMap<>();
		params.put("uid", "" + UserManager.getUserID(mSetting));
		params.put("dynamicId", ""+dynamicID);
		// targetId is 0 for a comment on the post and the replied-to user's uid for a reply.
		params.put("targetId", ""+targetUserId);
		params.put("content", content);
		
		NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=comment", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				try{
					int resultCode = parserJsonCode(jsonStr);
					switch (resultCode) {
						// Code 0 shows a failure toast; codes other than 0 and 1 only close the
						// dialog.
						case 0:
							ToastUtil.showShort(getActivity() ,"评论失败");
							break;
						case 1:
							//评论id
							long commentId = parserJsonID(jsonStr,"commentId");
							FriendCircleComment comment = new FriendCircleComment();
							comment.setCommentId(commentId);//评论id
							comment.setContent(content);//评论内容
							comment.setUidSend(UserManager.getUserID(mSetting));//新评论的发送者
							comment.setNicknameSend(UserManager.getUserNickname(mSetting));//发送者的昵称
							comment.setUidTarget(targetUserId);//给谁评论的
							String strToHint = editInput.getHint().toString();
							// Drops the two-character prefix of the hint: "回复Tom" gives "Tom",
							// while the plain two-character comment hint gives an empty name.
							String tarName = strToHint.substring(2, strToHint.length());
							comment.setNicknameTarget(tarName);//给谁评论的昵称
							FriendCircle friendCircle = null;
							// Finds the post by id rather than by position, since the list may
							// have changed while the request was pending.
							for (FriendCircle fc : dataList) {
								if (fc.getId() == dynamicID) { friendCircle = fc; break; }
							}
							if(friendCircle != null){
								List<FriendCircleComment> listComment = friendCircle.getListComment();
								if(listComment == null){
									listComment = new ArrayList<>();
								}
								listComment.add(comment);
								friendCircle.setListComment(listComment);
							}
							
							adapter.notifyDataSetChanged();//刷新显示
							
							// Clears the draft and restores the comment hint for the next input.
							editInput.setText("");
							editInput.setHint("评论");
							ToastUtil.showShort(getActivity() ,"评论成功");
							break;
					}
				}
				catch (JSONException e){
					e.printStackTrace();
				}
				finally {
					CustomDialog.closeProgressDialog();
				}
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
		
		
		
	}

	/**
	 * 删除评论
	 * @param commentId 评论id
	 * @param dynamicID 动态id
	 */
	private void deleteComment(final long commentId, final long dynamicID) {
		
		// Deletes on the server first; the local list is changed only after a result code of 1.
		CustomDialog.showProgressDialog(getContext(), "正在删除");
		Map<String,String> params = new HashMap<>();
		params.put("uid", ""+UserManager.getUserID(mSetting));
		params.put("commentId", ""+commentId);
		NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=deleteComment", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				try{
					int resultCode = parserJsonCode(jsonStr);
					switch (resultCode) {
						case 1:
							int deleteCircleIndex = -1;//评论所在动态的位置
							int deleteCommentIndex = -1;//评论被删除的位置
							//遍历集合，找到被删除的对象
							int len = dataList.size();
							// The labelled break leaves both loops at the first comment whose id
							// matches inside the matching post.
							outer:for (int i = 0; i < len; i++) {
								FriendCircle fc = dataList.get(i);
								long id = fc.getId();
								if(id == dynamicID){
									List<FriendCircleComment> listComment = fc.getListComment();
									if(listComment != null){
										int len2 = listComment.size();
										for (int j = 0; j < len2; j++) {
											FriendCircleComment fcc = listComment.get(j);
											if(fcc.getCommentId() ==  commentId){
												deleteCircleIndex = i;
												deleteCommentIndex = j;
												break outer;
											}
										}
									}
								}
							}
							
							// If the comment is no longer in the list (for example after a
							// refresh), nothing is removed.
							if(deleteCommentIndex != -1){
								dataList.get(deleteCircleIndex).getListComment().remove(deleteCommentIndex);
								adapter.notifyDataSetChanged();
							}
							
							break;
					}
				}
				catch (JSONException e){
					e.printStackTrace();
				}
				finally {
					CustomDialog.closeProgressDialog();
				}
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
		
		
	}

	/**
	 * 点赞的网络请求方法
	 * @param url 点赞URL
	 * @param dynamicID 赞的ID
	 * @param isNice 点赞还是取消赞
	 */
	private void nice2Server(String url, final long dynamicID, final boolean isNice) {
		
		//点赞不显示进度框，成功后直接修改数据并刷新适配器
		Map<String,String> params = new HashMap<>();
		params.put("uid", "" + UserManager.getUserID(mSetting));
		params.put("dynamicId", "" + dynamicID);
		
		NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost(url, params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				try {
					int resultCode = parserJsonCode(jsonStr);
					switch (resultCode){
						case 1:
							//如果是点赞，那么要手动的添加一条数据，如果是取消赞，还需要去掉那条数据。
							
							if(isNice){
								FriendCirclePraise praise = new FriendCirclePraise();
								praise.setNickname(UserManager.getUserNickname(mSetting));
								praise.setUid(UserManager.getUserID(mSetting));
								
								for (FriendCircle fc : dataList) {
									//对比出要增加赞的对象
									long id = fc.getId();
									if(id == dynamicID){
										List<FriendCirclePraise> listPraise = fc.getListPraise();
										if(listPraise == null){
											//之前没有点赞用户，创建集合
											listPraise = new ArrayList<>();
										}
										listPraise.add(praise);
										fc.setListPraise(listPraise);
										
										//找到了结束循环
										break;
									}
								}
							}
							else {
								//取消赞，去掉某一条数据
								
								int len = dataList.size();
								for (int i = 0; i < len; i++) {
									FriendCircle fc = dataList.get(i);
									long id = fc.getId();
									if(id == dynamicID){
										int deleteIndex = -1;//-1 表示没有找到自己的赞
										List<FriendCirclePraise> listPraise = fc.getListPraise();
										// The cancel request is only sent when rlNice found the
										// user's praise in this list, so the list was non-empty at
										// click time.
										int len2 = listPraise.size();
										long userID = UserManager.getUserID(mSetting);
											for (int j = 0; j < len2; j++) {
											FriendCirclePraise fcp = listPraise.get(j);
											if(userID == fcp.getUid()){
												//找到自己的赞
												deleteIndex = j;
												break;
											}
										}
										
										// If the user's praise is no longer present, the list is
										// left unchanged.
										if(deleteIndex != -1){
											listPraise.remove(deleteIndex);
										}
										
										//找到了结束循环
										break;
									}
								}
								
							}
							
							
							// Redraws the rows so the praise names and the button's colour and
							// icon reflect the change.
							adapter.notifyDataSetChanged();
							break;
					}
				}
				catch (JSONException e){
					e.printStackTrace();
				}
				
			}
			@Override
			public void onError(Exception e) {
				// A failed request leaves the list and the praise button as they were.
				e.printStackTrace();
			}
		});
	}
}
