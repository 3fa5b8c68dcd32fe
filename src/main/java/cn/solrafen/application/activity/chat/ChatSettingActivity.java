/*
 * Drives the chat settings screen for either a one-to-one or a group conversation, chosen from the
 * cached "ConversationType" value and the "targetID" intent extra. initView picks the mode, hides
 * the other mode's panels and fills the header: private chats read the peer from RongCloudEvent
 * and the local database, then ask the server for the peer's top and quiet flags, while group
 * chats load the member list and group info from the server. bodymethod wires the two toggles,
 * with pinning done through the RongIM client and muting through a server POST. A group avatar
 * change runs camera or gallery, then a crop, then a multipart upload that notifies EventBus
 * subscribers, patches the local ChatGroup table and broadcasts a chat list refresh. Views are
 * injected by ViewUtils in setShowContentView, so every later hook relies on that having run
 * first.
 */
package cn.solrafen.application.activity.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.RongCloudEvent;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.ChatGroup;
import cn.solrafen.application.http.BaseAsyncTask;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.rongim.db.AppUserHelper;
import cn.solrafen.application.rongim.db.ChatGroupHelper;
import cn.solrafen.application.rongim.db.DBHelper;
import cn.solrafen.application.setting.Code;
import cn.solrafen.application.setting.Constant;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.CommSubmitFileUtils;
import cn.solrafen.application.utils.CommonImageUtils;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zcw.togglebutton.ToggleButton;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 聊天设置
 */

public class ChatSettingActivity extends BaseActivity {
	/**
	 * Member grid for group chats; hidden in private mode, where it never gets an adapter.
	 */
	@ViewInject(R.id.gv_acs_gridView) private GridView gridView;
	@ViewInject(R.id.txt_acs_userIdentity) private TextView txtUserIdentity;

	@ViewInject(R.id.img_acs_portrait) private ImageView imgPortrait;
	@ViewInject(R.id.txt_acs_username) private TextView txtUsername;
	@ViewInject(R.id.btn_acs_exitAndDelete) private Button btnExitAndDelete;
	@ViewInject(R.id.toggleBtn_acs_topChatBtn) private ToggleButton btnTopChat;
	@ViewInject(R.id.toggleBtn_acs_msgQuiet) private ToggleButton btnMsgQuiet;
	/**
	 * Set once in initView and read by fillUI, both toggles and clearMessageContentClick to choose
	 * between private and group behaviour.
	 */
	private Conversation.ConversationType conversationType;
	private Conversation currentConversation;
	/**
	 * Friend ID in private mode and group ID in group mode; fillUI parses it as a long for the
	 * local user lookup.
	 */
	private String targetID;
	// 私聊
	@ViewInject(R.id.ll_acs_privateSetting) private LinearLayout linearPrivateSetting;
	/**
	 * Local database record of the private peer; stays null when the ID is not numeric, the lookup
	 * throws or no row exists, and the info row tap then does nothing.
	 */
	private AppUser appUser;
	// 群聊
	@ViewInject(R.id.ll_acs_groupSetting) private LinearLayout linearGroupSetting;
	@ViewInject(R.id.txt_acs_groupName) private TextView txtGroupName;
	@ViewInject(R.id.img_acs_groupPic)private ImageView imgGroupPortrait;
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_chat_setting);
		// Injection must come after setContentView because it binds the @ViewInject fields to
		// views in the inflated layout.
		ViewUtils.inject(this);

	}

	@Override
	protected void initHeadView() {
		initTAG("ChatSettingActivity");
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("聊天设置");
		// Shared by the private portrait, the group portrait and every grid cell; the launcher
		// icon covers stub, empty URI and failure. The builder keeps a single displayer, so the
		// later RoundedBitmapDisplayer with radius 10 is the one applied.
		optionsPortrait = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)//
				.showImageForEmptyUri(R.drawable.ic_launcher)//
				.showImageOnFail(R.drawable.ic_launcher)//
				.cacheInMemory()//
				.cacheOnDisc()//
				.displayer(new FadeInBitmapDisplayer(100))//
				.displayer(new RoundedBitmapDisplayer(10))//
				.bitmapConfig(Bitmap.Config.RGB_565)//
				.build();
	}

	@Override
	protected void initView() {
		targetID = this.getIntent().getStringExtra("targetID");
		Log.v(TAG, "ChatSettingActivity >>> targetID " + targetID);
		// A cached value of 1 selects private mode; any other value falls to the group branch.
		Integer type = (Integer) MyApp.getInstance().getCache().get("ConversationType");
		if (type == 1) {
			conversationType = Conversation.ConversationType.PRIVATE;
			gridView.setVisibility(View.GONE);
			linearGroupSetting.setVisibility(View.GONE);
			btnExitAndDelete.setVisibility(View.GONE);
			
			// Opens the profile screen class that UserManager picks for the peer's user type,
			// passing the friend ID as "String_id".
			findViewById(R.id.rl_acs_infos).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (appUser == null) {
						return;
					}
					Class<?> jumpUserInfoClass = UserManager.jumpUserInfo(appUser.getType());
					Intent intent = new Intent(mContext, jumpUserInfoClass);
					intent.putExtra("String_id", targetID);
					startActivity(intent);
				}
			});
		}
		else {
			conversationType = Conversation.ConversationType.GROUP;
			findViewById(R.id.rl_acs_infos).setVisibility(View.GONE);
		}
		// Runs after the mode is fixed because fillUI branches on conversationType.
		initTextViewTypeFace();
		fillUI();
		currentConversation = RongIM.getInstance().getRongIMClient().getConversation(conversationType, targetID);
		
		// Items are the AppUser objects held by MyAdapter; uid and nickname are appended to "" so
		// a null nickname reaches the profile screen as the text "null".
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListAdapter adapter = gridView.getAdapter();
				AppUser item = (AppUser) adapter.getItem(position);
				
				Class<?> jumpUserInfo = UserManager.jumpUserInfo(item.getType());
				Intent intent = new Intent(mContext, jumpUserInfo);
				intent.putExtra("String_id", item.getUid() + "");
				intent.putExtra("String_title", item.getNickname() + "");
				startActivity(intent);
			}
		});
		// Only private chats have per-friend flags to fetch; group mode fills its views through
		// getGroupUserList instead.
		if (conversationType == Conversation.ConversationType.PRIVATE) {
			getUserInfoFromServer();
		}
	}

	/**
	 * Posts the current user ID and the friend ID; a return code of 1 yields a "user" object whose
	 * type sets the identity label and whose isTop and isQuiet values (1 means on) set the two
	 * toggles. Any other code is only logged, and a JSONException leaves the views as fillUI set
	 * them.
	 */
	private void getUserInfoFromServer() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", UserManager.getUserID(mSetting) + "");
		params.put("friendId", targetID);
		NetworkEngine netEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		netEngine.getData4VolleyPost("http://appserver.example/?method=getFriendInfo", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					try {
						String userStr = new JSONObject(jsonStr).getString("user");
						AppUser au = JSON.parseObject(userStr, AppUser.class);
						txtUserIdentity.setText(AppUser.getStringFromType2(au.getType()));
						
						if(au.getIsTop()==1){
							btnTopChat.toggleOn();
						}else{
							btnTopChat.toggleOff();
						}
						if(au.getIsQuiet()==1){
							btnMsgQuiet.toggleOn();
						}else{
							btnMsgQuiet.toggleOff();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
					break;
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "请求接口onError..Constant.NetURL.get_userinfo");
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

	/**
	 * Applies the app typeface to the labels of both the private and the group layouts, since
	 * either may be visible.
	 */
	private void initTextViewTypeFace() {
		typefaceManager.setTextViewTypeface(txtUsername);
		typefaceManager.setTextViewTypeface(txtUserIdentity);
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_acs01));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_acs02));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_acs03));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_acs04));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_acs05));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_acs_groupName));
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_acs_exitAndDelete));
	}

	@Override
	protected void bodymethod() {
		 btnTopChat.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			 @Override
			public void onToggle(final boolean on) {
				 // Sends the new pin state to RongIM for this conversation; onError restores the
				 // toggle to its previous state, so a failed attempt to pin leaves it shown as
				 // off.
				 RongIM.getInstance().getRongIMClient().setConversationToTop(conversationType, targetID, on,
									new RongIMClient.ResultCallback<Boolean>() {
										@Override
										public void onError(RongIMClient.ErrorCode e) {
											Log.e(TAG, "置顶设置失败");
											if (on) {
												btnTopChat.setToggleOff();
											} else {
												btnTopChat.setToggleOn();
											}
										}
										@Override
										public void onSuccess(Boolean result) {
											if(result){
												// A successful pin asks the chat list to refresh so
												// the conversation's position reflects the new
												// setting.
												Intent intent = new Intent("CustomChatListFragmentReceiver");
												sendBroadcast(intent);
											}
										}
									});
			}
		});
		 
		// Muting is stored on the server rather than in RongIM: groups post to userGroupSet with
		// groupId, private chats to userMessageSet with friendId, and isQuiet carries "1" or "0".
		btnMsgQuiet.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			@Override
			public void onToggle(final boolean on) {
				Log.e(TAG, " onToggle 当前按钮状态 >> "+on);
				Map<String, String> params = new HashMap<String, String>();
				String url;
				if(conversationType == Conversation.ConversationType.GROUP){
					url= "http://appserver.example/?method=userGroupSet";
					params.put("uid", UserManager.getUserID(mSetting)+"");
					params.put("groupId", targetID);
				}else{
					url= "http://appserver.example/?method=userMessageSet";
					params.put("uid", UserManager.getUserID(mSetting)+"");
					params.put("friendId", targetID);
				}
				if(on){
					params.put("isQuiet", "1");
				}else{
					params.put("isQuiet", "0");
				}
				NetworkEngine netEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
				netEngine.getData4VolleyPost(url, params, new INetMethod.ICallback() {
					@Override
					public void onSuccess(String jsonStr) {
						Log.e(TAG, "jsonStr >>> "+jsonStr);
						int returnCode = getReturnCode(jsonStr);
						switch (returnCode) {
						case 1:
							Log.e(TAG, "设置成功");
							break;
						default:
							Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
							break;
						}
						CustomDialog.closeProgressDialog();
					}
					@Override
					public void onError(Exception e) {
						e.printStackTrace();
						// Only a network error reverts the toggle; a reply with a code other than
						// 1 is logged and the toggle keeps its new state.
						if (on) {
							btnMsgQuiet.setToggleOff();
						} else {
							btnMsgQuiet.setToggleOn();
						}
					}
				});
			}
		});
	}

	/**
	 * Holds the two views of one grid cell after ViewUtils binds them; stored as the cell's tag so
	 * recycled cells skip the lookup.
	 */
	class ViewHolder {
		@ViewInject(R.id.img_icsg_portrait) ImageView imgPortrait;
		@ViewInject(R.id.txt_icsg_name) TextView txtName;
	}

	/**
	 * Adapts the group member list to the grid; every portrait is a square of one sixth of the
	 * screen width, so a 1080 px wide screen gives 180 px cells.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<AppUser> parserList;
		private int baseImgViewWidth;

		public MyAdapter(List<AppUser> parserList) {
			this.parserList = parserList;
			DisplayMetrics dm = ADKSystemUtils.getScreenSize(thisActivity);
			int screenWidth = dm.widthPixels;
			baseImgViewWidth = screenWidth / 6;
		}

		@Override
		public int getCount() {
			return parserList.size();
		}

		@Override
		public Object getItem(int position) {
			return parserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as IDs because the list has no stable keys of its own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means a fresh cell: inflate it, bind and tag the holder, and set
			// the typeface once; recycled cells reuse the tagged holder.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_chat_setting_gridview, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				typefaceManager.setTextViewTypeface(holder.txtName);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppUser appUser = parserList.get(position);
			// Resized on every bind so the portrait stays square at baseImgViewWidth whatever size
			// the cell layout declares.
			ViewGroup.LayoutParams layoutParams = holder.imgPortrait.getLayoutParams();
			layoutParams.width = baseImgViewWidth;
			layoutParams.height = baseImgViewWidth;
			holder.imgPortrait.setLayoutParams(layoutParams);
			imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait, optionsPortrait);
			holder.txtName.setText(appUser.getNickname());
			return convertView;
		}
	}

	/**
	 * Private mode fills name and portrait from RongCloudEvent, then the identity label from the
	 * local user table; getUserInfoFromServer later overwrites the label with the server value
	 * when that request succeeds. Group mode defers everything to the network request.
	 */
	private void fillUI() {
		if (conversationType == Conversation.ConversationType.PRIVATE) {
			
			UserInfo userInfo = RongCloudEvent.getInstance().getUserInfo(targetID);
			txtUsername.setText(userInfo.getName());
			imageLoader.displayImage(userInfo.getPortraitUri().toString(), imgPortrait, optionsPortrait);
			
			AppUserHelper helper = DBHelper.getInstance(mContext).getUserHelper();
			try {
				// Long.parseLong throws NumberFormatException for a non-numeric targetID; both
				// exceptions are swallowed and leave appUser null.
				appUser = helper.findEntityById(Long.parseLong(targetID));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (DbException e) {
				e.printStackTrace();
			}
			if (appUser != null) {
				Log.e(TAG, "数据库中获取到的appuser >>> nickname="+appUser.getNickname() +",type="+appUser.getType());
				txtUserIdentity.setText(AppUser.getStringFromType2(appUser.getType()));
			}
		}
		else {
			getGroupUserList();
		}
	}
	
	/**
	 * Sends the group ID and current user ID; on code 1 the "dataList" array becomes the grid's
	 * adapter and the "group" object supplies name and avatar. Other codes leave the group views
	 * unfilled.
	 */
	private void getGroupUserList(){
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("groupId", targetID);
		requestParams.put("uid", UserManager.getUserID(mSetting) + "");
		
		BaseAsyncTask baseAsyncTask = new BaseAsyncTask(mContext, requestParams, "", true) {
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				int returnCode = getReturnCode(result);
				switch (returnCode) {
				case 1:
					List<AppUser> parserList = parserList(result, AppUser.class, "dataList");
					gridView.setAdapter(new MyAdapter(parserList));
					String group = getJson4Key(result, "group");
					ChatGroup parseObject = JSON.parseObject(group, ChatGroup.class);
					txtGroupName.setText(parseObject.getName());
					imageLoader.displayImage(parseObject.getAvatar(), imgGroupPortrait, optionsPortrait);
					break;
				}
			}
		};
		String url = "http://appserver.example/?method=getGroupUserList";
		baseAsyncTask.execute(url);
	}

	/**
	 * 清除聊天记录
	 * @param v
	 */
	@OnClick(R.id.ll_acs_clearMessageContent)
	public void clearMessageContentClick(View v) {
		// The progress dialog is closed in both callbacks; a success callback carrying false still
		// shows the failure toast, yet broadcasts a chat list refresh like a real success.
		CustomDialog.showProgressDialog(mContext, "正在清除");
		RongIM.getInstance().getRongIMClient().clearMessages(conversationType, targetID, new RongIMClient.ResultCallback<Boolean>() {
			@Override
			public void onError(RongIMClient.ErrorCode e) {
				ToastUtil.showShort(mContext, "清除失败");
				CustomDialog.closeProgressDialog();
			}

			@Override
			public void onSuccess(Boolean result) {
				if(result){
					ToastUtil.showShort(mContext, "清除成功");
				}else{
					ToastUtil.showShort(mContext, "清除失败");
				}
				
				Intent intent = new Intent("CustomChatListFragmentReceiver");
				sendBroadcast(intent);
				CustomDialog.closeProgressDialog();
			}
		});
	}

	@OnClick(R.id.ll_acs_editGroupName)
	public void goEditGroupNameClick(View v){
		// The edit screen receives the current name trimmed and the group ID; the new name returns
		// through the "onChangeGroupNameSuccess" EventBus tag handled at the end of this class.
		Intent intent = new Intent(mContext, EditGroupNameActivity.class);
		intent.putExtra("String_content", txtGroupName.getText().toString().trim());
		intent.putExtra("String_id", targetID);
		startActivity(intent);
	}
	
	@OnClick(R.id.ll_acs_groupPic)
	public void editGroupPicClick(View v) {
		// Two-item popup anchored to the header's right view; each choice launches its picker and
		// then dismisses the popup.
		final PhotoPopupWindows portraitPopupWindows = new PhotoPopupWindows(thisActivity, mContext);
		String[] items = new String[] { "拍照", "从相册选取" };
		int[] textColors = new int[] { R.color.app_txt_blue_dark, R.color.app_txt_blue_dark };
		View.OnClickListener[] listeners = new View.OnClickListener[] {
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startCamera();
						portraitPopupWindows.dismiss();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startPhotoAlbum();
						portraitPopupWindows.dismiss();
					}
				} };
		portraitPopupWindows.init(items, textColors, listeners);
		portraitPopupWindows.show(findViewById(R.id.txt_head_right));
	}

	private void startCamera() {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file name is a millisecond timestamp plus Constant.portraitFileFormat, kept in the
		// static Constant.portraitFileName so onActivityResult and the crop save can find the same
		// file after the camera returns.
		Constant.portraitFileName = System.currentTimeMillis() + Constant.portraitFileFormat;
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mContext.getExternalFilesDir(null), "/" + Constant.portraitFileName)));
		// Request 602 marks a camera capture; its result is handled in the first case of
		// onActivityResult's switch.
		startActivityForResult(intentFromCapture, 602);
	}

	private void startPhotoAlbum() {
		Intent intentFromGallery = new Intent();
		intentFromGallery.setType("image/*"); // 设置文件类型
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		// Request 604 marks a gallery pick; the chosen URI goes to the crop step.
		startActivityForResult(intentFromGallery, 604);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 601 carries a "changePortrait" ordinal that restarts the camera or the
		// album; this check runs before, and independently of, the requestCode switch below.
		if (resultCode == 601) {
			if (data != null) {
				int changePortrait = data.getIntExtra("changePortrait", -1);
				if (changePortrait == Code.SelectPortraitMode.camera.ordinal())
					startCamera();
				else if (changePortrait == Code.SelectPortraitMode.localFile.ordinal())
					startPhotoAlbum();
			}
		}
		// Flow of the request codes: 602 (camera) and 604 (gallery) both lead into a crop under
		// 603, and 603 delivers the cropped bitmap that is saved, previewed and uploaded.
		switch (requestCode) {
		// 如果是直接从相机获取
		case 602:
			// Rebuilds the same path startCamera wrote to; if the capture was cancelled the file
			// is absent and no crop starts.
			File file = new File(mContext.getExternalFilesDir(null) + "/" + Constant.portraitFileName);
			if (file.exists()) {
				// 调用系统的裁剪图片功能
				CommonImageUtils.startPhotoZoom(this, Uri.fromFile(file), 603);
			}

			break;
		// 从裁剪图片结果中获取
		case 603:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
					// With external storage mounted the bitmap is saved under the app's external
					// files directory, otherwise under the internal cache directory; the same name
					// is reused, so a camera capture file is overwritten by its crop.
					boolean sdExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
					if (sdExist) {
						CommonImageUtils.saveBitmap2local(bitmap, mContext.getExternalFilesDir(null).getAbsolutePath(), Constant.portraitFileName);
						// The preview shows the cropped bitmap before the upload ends; onFailure
						// replaces it with the default portrait.
						imgGroupPortrait.setImageBitmap(bitmap);
						Log.e(TAG, "存在SD卡 >> " + mContext.getExternalFilesDir(null).getAbsolutePath());
						String filePath = mContext.getExternalFilesDir(null).getAbsolutePath() + File.separator + Constant.portraitFileName;
						uploadGroupChatPic(targetID, filePath);
					} else {
						CommonImageUtils.saveBitmap2local(bitmap, mContext.getCacheDir().getAbsolutePath(), Constant.portraitFileName);
						imgGroupPortrait.setImageBitmap(bitmap);
						Log.e(TAG, "存在手机内存卡 >> " + mContext.getCacheDir().getAbsolutePath());
						String filePath = mContext.getCacheDir().getAbsolutePath() + File.separator + Constant.portraitFileName;
						uploadGroupChatPic(targetID, filePath);
					}
				}
			}
			break;
		// 从系统相册获取
		case 604:
			if (data != null) {
				Uri uri = data.getData();
				// 调用系统的裁剪图片功能
				CommonImageUtils.startPhotoZoom(this, uri, 603);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uploads the picture as a multipart form with the group ID and a single file field
	 * "avatar[0]", showing a progress dialog that the finally block and onFailure both close.
	 */
	private void uploadGroupChatPic(final String groupID, final String picPath) {
		Map<String, String> requestMap = new HashMap<String, String>();
		Map<String, String> fileMap = new HashMap<String, String>();
		CustomDialog.showProgressDialog(mContext, "正在提交");

		requestMap.put("groupId", groupID);

		fileMap.put("avatar[0]", picPath);

		CommSubmitFileUtils.submitFile(mContext, "http://appserver.example/?method=updateGroup", requestMap, fileMap, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonStr = responseInfo.result;
				try{
					int returnCode = getReturnCode(jsonStr);
					switch (returnCode) {
					case 1:
						ToastUtil.showShort(mContext, "修改成功");
						
						/** 更新会话列表 */
						String newAvatar = getJson4Key(jsonStr, "avatar");
						// Subscribers of "onChangeGroupPicSuccess" receive a two-element array:
						// the group ID at index 0 and the new avatar URL at index 1.
						EventBus.getDefault().post(new String[]{groupID,newAvatar}, "onChangeGroupPicSuccess");
						/** 更新本地数据库 */
						ChatGroupHelper chatGroupHelper = new ChatGroupHelper(DbUtils.create(mContext));
						ChatGroup cg = null;
						try {
							// Updates the cached group row in place; when no row exists nothing is
							// written.
							cg = chatGroupHelper.findEntityById(groupID);
							if(cg!=null){
								cg.setAvatar(newAvatar);
								chatGroupHelper.updateEntity(cg);
							}
							
						} catch (DbException e) {
							e.printStackTrace();
							try {
								// Fallback after a database error: load every row, patch the one
								// whose ID matches the parsed group ID, then drop the table and
								// insert all rows again.
								List<ChatGroup> findAll = chatGroupHelper.findAll();
								for (ChatGroup chatGroup : findAll) {
									if(chatGroup.getId()==Long.parseLong(groupID)){
										chatGroup.setAvatar(newAvatar);  
									}
								}
								chatGroupHelper.dropTab(ChatGroup.class);
								chatGroupHelper.insertAll(findAll);
							} catch (DbException e1) {
								e1.printStackTrace();
								System.err.println("数据库出错");
							}
						}
						
						/** 请求会话列表刷新 */
						mContext.sendBroadcast(new Intent("CustomChatListFragmentReceiver"));
						/** 退出自身页面 */
						finish();
						break;
					default:
						ToastUtil.showShort(mContext, "修改失败");
						break;
					}
				}finally{
					CustomDialog.closeProgressDialog();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				imgGroupPortrait.setImageResource(R.drawable.rc_default_portrait);
				CustomDialog.closeProgressDialog();
			}
		});
	}
	
	/**
	 * Receives the new name posted under this tag, so the label updates without reloading the
	 * group from the server.
	 */
	@Subscriber(tag="onChangeGroupNameSuccess")
	private void onChangeGroupNameSuccess(String newGroupName){
		txtGroupName.setText(newGroupName);
	}
	
}
