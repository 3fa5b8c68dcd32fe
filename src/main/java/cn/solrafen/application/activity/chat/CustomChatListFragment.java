package cn.solrafen.application.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.RongCloudEvent;
import cn.solrafen.application.activity.AtMeActivity;
import cn.solrafen.application.activity.ContactsMultiselectActivity;
import cn.solrafen.application.activity.DingyueMsgListActivity;
import cn.solrafen.application.activity.MailNewFriendActivity;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.ChatGroup;
import cn.solrafen.application.domain.ChatSystemMessage;
import cn.solrafen.application.http.BaseAsyncTask;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.rongim.database.DBManager;
import cn.solrafen.application.rongim.database.UserInfos;
import cn.solrafen.application.rongim.database.UserInfosDao;
import cn.solrafen.application.rongim.db.AppUserHelper;
import cn.solrafen.application.rongim.db.ChatGroupHelper;
import cn.solrafen.application.rongim.db.DBHelper;
import cn.solrafen.application.utils.TimeUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import io.rong.imkit.RongIM;
import io.rong.imkit.RongIMClientWrapper;
import io.rong.imkit.util.AndroidEmoji;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectCallback;
import io.rong.imlib.RongIMClient.ConnectionStatusListener;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 自定义消息列表
 *
 */
public class CustomChatListFragment extends BaseFragment {
	private static final String TAG = "CustomChatListFragment";
	public static final String Receiver_Action = "CustomChatListFragmentReceiver";

	@ViewInject(R.id.lv_fccl_listView)
	private ListView listView;
	private MyAdapter adapter;
	private MyPopupWindows popupWindows;

	private List<Conversation> datalist = new ArrayList<>();
	private List chatInfos = new ArrayList<>();

	private UserInfosDao mUserInfosDao;
	private AppUserHelper appUserHelper;

	private int unreadMessageCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fm_custom_chat_list, null);
		ViewUtils.inject(this, root);
		initHead(root);
		initView(root);
		//注册BroadcastReceiver
		getActivity().registerReceiver(receiver, new IntentFilter(Receiver_Action));
		appUserHelper = DBHelper.getInstance(getActivity()).getUserHelper();
		//链接融云
		connRong();
		return root;
	}
	/**
	 * 链接融云服务器
	 */
	private void connRong(){
		RongIM rongIM = RongIM.getInstance();
		RongIMClientWrapper rongIMClient = rongIM.getRongIMClient();
		if (rongIMClient != null){
			//当前的连接状态。
			ConnectionStatus currentConnectionStatus = rongIMClient.getCurrentConnectionStatus();
			if (currentConnectionStatus == ConnectionStatusListener.ConnectionStatus.CONNECTED){
				getChatList();//融云服务器已连接
			}else{
				Log.e(TAG, "Rong服务器状态,没有连接");
				conn();//融云服务器没有连接
			}
		}
	}
	/**
	 * 链接融云服务器
	 */
	private void conn() {
		RongIM.connect(UserManager.getRongToken(mSetting), new ConnectCallback() {

			@Override
			public void onTokenIncorrect() {
				Log.e(TAG, "RongIM Token 错误");
			}

			@Override
			public void onSuccess(String userId) {
				Log.e(TAG, "RongIM连接成功");
				RongCloudEvent.getInstance().setOtherListener();
				getChatList();
			}

			@Override
			public void onError(ErrorCode e) {
				Log.e(TAG, "RongIM连接失败");
			}
		});
	}
	/**
	 * 初始头
	 */
	private void initHead(View root) {
		popupWindows = new MyPopupWindows(getActivity());
		popupWindows.init();
		//自定义的字体管理对象
		TypefaceManager tm = TypefaceManager.getInstance(getActivity());
		tm.setTextViewTypeface((TextView) root.findViewById(R.id.txt_fccl_headTitle));
		((TextView) root.findViewById(R.id.txt_fccl_headTitle)).setText("消息");
		//右
		final View right = root.findViewById(R.id.img_fcml_headRight);
		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindows.show(right);
			}
		});
	}

	/**
	 * 初始化View
	 */
	private void initView(View root) {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		//为ListView设置Item点击监听
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				long uid = UserManager.getUser(mSetting).getUid();
				Conversation c = datalist.get(position);
				ConversationType conversationType = c.getConversationType();
				
				int unreadCount = c.getUnreadMessageCount();
				unreadMessageCount = unreadMessageCount - unreadCount;
				EventBus.getDefault().post(unreadMessageCount, "unreadMessageCount");
				
				switch (conversationType) {
				case PRIVATE:
					String senderUserId = c.getSenderUserId();
					String targetId = c.getTargetId();
					MyApp.getInstance().setCache("ConversationType", 1);
					if (String.valueOf(uid).equals(senderUserId)) {
						RongIM.getInstance().startPrivateChat(getActivity(), targetId, "聊天详情");
					}else{
						RongIM.getInstance().startPrivateChat(getActivity(), senderUserId, "聊天详情");
					}
					//用户点击之后,显示是0
					datalist.get(position).setUnreadMessageCount(0);
					adapter.notifyDataSetChanged();
					break;
				case GROUP:
					MyApp.getInstance().setCache("ConversationType", 2);
					String groupID = c.getTargetId();
					RongIM.getInstance().startGroupChat(getActivity(), groupID, c.getConversationTitle()); //Group title
					//用户点击之后,显示是0
					datalist.get(position).setUnreadMessageCount(0);
					adapter.notifyDataSetChanged();
					break;
				case SYSTEM:
					RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, datalist.get(position).getTargetId());
					datalist.get(position).setUnreadMessageCount(0);
					Intent intent = new Intent(getActivity(), DingyueMsgListActivity.class);
					startActivity(intent);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		});

		
		/***
		 * 长按删除
		 */
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String[] items = new String[]{"删除"};
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							//通过RongIMClient删除某一个会话
							Conversation c = datalist.get(position);
							RongIM.getInstance().getRongIMClient().removeConversation(c.getConversationType(), c.getTargetId(), new RongIMClient.ResultCallback<Boolean>() {
								@Override
								public void onError(RongIMClient.ErrorCode arg0) {}
								
								@Override
								public void onSuccess(Boolean sBoolean) {
									//data更新
									datalist.remove(position);
									//chatInfos集合更新
									chatInfos.remove(position);
									//adapter通知界面刷新
									adapter.notifyDataSetChanged();
								}
							});
							dialog.dismiss();
							break;
						}
					}
				});
				builder.create();
				builder.show();

				return true;
			}
		});
	}
	
	/**
	 * 获得会话列表,排序后按会话类型分别处理,并统计未读消息数
	 */
	private void getChatList() {
		Log.e(TAG, "开始请求会话列表..");
		//获得所有对话会话列表
		datalist.clear();
		chatInfos.clear();
		unreadMessageCount = 0;
		//得到所有的会话
		List<Conversation> chatList = RongIM.getInstance().getRongIMClient().getConversationList();
	
		if (chatList == null) {
			Log.v(TAG, "RongIM.getInstance().getRongIMClient().getConversationList() == null");
		} else {
			//会话列表排序
			Collections.sort(chatList, new Comparator<Conversation>() {
				@Override
				public int compare(Conversation lhs, Conversation rhs) {
					if (lhs.isTop() == rhs.isTop()) {
						if (lhs.getSentTime() > rhs.getSentTime()) {
							return -1;
						} else if (lhs.getSentTime() < rhs.getSentTime()) {
							return 1;
						}
					} else {
						return lhs.isTop() ? -1 : 1;
					}
					return 0;
				}
			});
			
			//遍历所有的会话,取出会话类型的对象
			int len = chatList.size();
			for (int i = 0; i < len; i++) {
				Conversation c = chatList.get(i);
				ConversationType conversationType = c.getConversationType();
				switch (conversationType) {
				case PRIVATE://个人消息节点--(自己的未读消息和别人发给自己的未读消息)
					//自己的未读消息: 自己发给别人的未读消息                     
					//别人发给自己的未读消息: 别人发给自己的未读消息 
					//情况:①如果是自己的未读消息 一般是属于自己发给别人的消息 targetId = 别人 senderUserId = 自己
					//	   ②别人发给自己的未读消息 一般是属于别人发给自己的消息 targetId = 自己 senderUserId = 别人
					privateChat(c);
					break;
				case SYSTEM://系统消息的消息节点--(系统消息未读消息)
					SystemChat(c);
					break;
				case GROUP://群组消息的消息节点--(群组未读消息)
					groupChat(c);
					break;
				}
				unreadMessageCount += c.getUnreadMessageCount();
				EventBus.getDefault().post(unreadMessageCount, "unreadMessageCount");
			}
		}
	}

	private void SystemChat(Conversation c) {
		Log.e(TAG, "SYSTEM - 这条是系统消息!!!...SystemChat");

		String targetId = c.getTargetId();
		String senderUserId = c.getSenderUserId();
		MessageContent messageContent = c.getLatestMessage();
		//判断最后一条消息是否是文本消息
		boolean isTextMessage = messageContent instanceof TextMessage;
		if (isTextMessage) {
			TextMessage textMessage = (TextMessage) messageContent;
			String content = textMessage.getContent();
			String extra = textMessage.getExtra();

			Log.v(TAG, "SystemChat() >>> targetId = " + targetId + ", senderUserId = " + senderUserId);
			Log.v(TAG, "SystemChat() >>> content = " + content);
			Log.v(TAG, "SystemChat() >>> extra = " + extra);

			 ChatSystemMessage item =  JSON.parseObject(extra, ChatSystemMessage.class);
			 if (item != null && item.getMsgType().equals("addFriend")) {
				c.setUnreadMessageCount(0);
			 }else{
				datalist.add(c);
				chatInfos.add(item);
			 }
		} else {
			Log.e(TAG, "SYSTEM - 这条是系统消息，但不是TextMessage类型。!!!");
		}
	}


	/**
	 * 个人消息,包含自己的未读消息和别人发给自己的未读消息
	 * @param c 会话类型的对象,包含自己的未读消息和别人发给自己的未读消息
	 */
	private void privateChat(Conversation c) {
		//自己
		long userID = UserManager.getUserID(mSetting);
		//自己的未读消息: 自己发给别人的未读消息                  -- targetId = 别人 senderUserId = 自己
		//别人发给自己的未读消息: 别人发给自己的未读消息 -- targetId = 自己 senderUserId = 别人
		
		String usedId = "";//如果是自己的未读消息,最终取的是targetId(别人的id),如果是别人发给自己的未读消息,最终取的是是senderUserId(别人的id)
		String mime = "";
		if (c.getTargetId().equals(String.valueOf(userID))) {//别人发给自己的未读消息: 别人发给自己的未读消息 用senderUserId
			usedId = c.getSenderUserId();
			mime = c.getTargetId();
		}else{//自己的未读消息: 自己发给别人的未读消息 用targetId
			usedId = c.getTargetId();//自己的未读消息: 自己发给别人的未读消息 用targetId
			mime = c.getSenderUserId();
		}
		//判断自己的数据库是否有对应id的数据信息
		if (!TextUtils.isEmpty(mime)) {
			AppUserHelper userHelper = DBHelper.getInstance(getActivity()).getUserHelper();
			try {
				AppUser appuser = userHelper.findEntityById(Long.parseLong(mime));
				if (appuser == null) {
					Log.e(TAG, "TextUtils.isEmpty(mimeID) , 请求网络");
					RongCloudEvent.getInstance().getUserInfosFromServer(mime); 
				}
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (DbException e1) {
				e1.printStackTrace();
			}
		}
		
		mUserInfosDao = DBManager.getInstance(getActivity().getApplicationContext()).getDaoSession().getUserInfosDao();
		UserInfos ui = mUserInfosDao.queryBuilder().where(UserInfosDao.Properties.Userid.eq(usedId)).unique();
		//查找数据库
		try {
			appUserHelper.findEntityById(Long.parseLong(usedId));
		} catch (DbException e) {
			e.printStackTrace();
		}

		//数据库没有对应id的数据信息
		if (ui == null){
			//请求个人信息
			Map<String,String> param = new HashMap<>();
			param.put("uid", usedId);
			BaseAsyncTask baseAsyncTask = new BaseAsyncTask(getActivity(), param, "", true){
				@Override
				protected void onPostExecute(String content) {
					super.onPostExecute(content);
					
					try {
						JSONObject jsonObject = new JSONObject(content);
						
						int returnCode = jsonObject.getInt("ReturnCode");
						switch (returnCode) {
							case 1://状态码为1 获取数据成功
								String strJSON = jsonObject.getString("user");
								
								if (!strJSON.startsWith("[")) {
									AppUser appUser = JSON.parseObject(strJSON , AppUser.class);
									List<AppUser> parseArray = new ArrayList<AppUser>();
									parseArray.add(appUser);
									UserInfos ui = AppUser.AppUser2RongIMUserInfos(appUser);
									mUserInfosDao.insertOrReplace(ui);
									getChatList(); // 已缓存,重新按顺序加载整个列表,不追加重复的Item
								}
								break;
	
							default:
								break;
							}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			baseAsyncTask.execute(new String[]{"http://appserver.example/?method=getUserInfo"});
		}else{
			AppUser appUser = new AppUser();
			appUser.setUid(Long.parseLong(ui.getUserid()));
			appUser.setNickname(ui.getUsername());
			appUser.setAvatar(ui.getPortrait());
			datalist.add(c);
			chatInfos.add(appUser);
			adapter.notifyDataSetChanged();
		}
	
	}

	private void groupChat(Conversation c) {
		//获得群组id
		String groupID = c.getTargetId();
		//判断数据库是否有群组信息(没有: 请求网络并添加到数据库和ListView中,有: 直接添加到ListView中)
		ChatGroupHelper chatGroupHelper = new ChatGroupHelper(DbUtils.create(getActivity()));
		//查找数据库
		ChatGroup chatGroup = null;
		try {
			chatGroup = chatGroupHelper.findEntityById(groupID);
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		//数据库没有群组信息 请求网络
		if (chatGroup == null){
			Map<String, String> param = new HashMap<>();
			param.put("groupId", groupID);
			BaseAsyncTask baseAsyncTask = new BaseAsyncTask(getActivity(), param, "", true) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					int returnCode = CustomChatListFragment.this.getReturnCode(result);
					switch (returnCode) {
					case 1:// code 为 1
						String strJson = CustomChatListFragment.this.parserJsonField(result, "group");
						if (!strJson.startsWith("[")) {
							//将JSON转Bean
							ChatGroup item = JSON.parseObject(strJson, ChatGroup.class);
							try {
								//添加到数据库
								chatGroupHelper.insertItem(item);
							} catch (DbException e) {
								e.printStackTrace();
							}
							getChatList(); // 已缓存,重新按顺序加载整个列表,不追加重复的Item
						}
						break;
					default:
						Log.v(TAG, "获取群信息时，返回的code不为1");
						break;
					}
				}
			};
			baseAsyncTask.execute(new String[] { "http://appserver.example/?method=getGroup"});
		}else{//数据库有群组信息 数据直接展示
			Log.v(TAG, "本地获取到了"+groupID+"群组信息");
			synchronized (getActivity()) {
				datalist.add(c);
				chatInfos.add(chatGroup);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 接收刷新会话列表的广播
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "收到了广播,刷新adapter");
			//每次动态刷新,都会生成新的对象,在老对象已经已经添加的数据上,再次添加新的数据,就会出现数据重复
			//解决方法: 每次动态刷新前,先把数据清除
			chatInfos.clear();
			datalist.clear();
			//从新获得会话列表
			getChatList();
		}
	};

	/**
	 * 自定义的PopupWindow
	 * @see PopupWindow
	 */
	private class MyPopupWindows extends PopupWindow {

		private View popupRoot;

		public MyPopupWindows(Context mContext) {
			popupRoot = View.inflate(mContext, R.layout.popup_chat_list_plus,
					null);

			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			setTouchable(true);
			setFocusable(true);
			setOutsideTouchable(true);
			setTouchInterceptor(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						dismiss();
						result = true;
					}
					return result;
				}
			});

			setContentView(popupRoot);

			popupRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isShowing())
						dismiss();
				}
			});
			//设置取消监听
			setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {

				}
			});
		}

		/**
		 * 初始化,包含字体初始化
		 */
		public void init() {
			//创建群聊
			TextView txtCreateGroupChat = (TextView) popupRoot.findViewById(R.id.txt_pop_createGroupChat);
			typefaceManager.setTextViewTypeface(txtCreateGroupChat);
			txtCreateGroupChat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), ContactsMultiselectActivity.class));
					dismiss();
				}
			});
			//添加好友
			TextView txtGoAddNewFriend = (TextView) popupRoot.findViewById(R.id.txt_pop_goAddNewFriend);
			typefaceManager.setTextViewTypeface(txtGoAddNewFriend);
			txtGoAddNewFriend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), MailNewFriendActivity.class));
					dismiss();
				}
			});
			//@我的
			TextView txtAtMe = (TextView) popupRoot.findViewById(R.id.txt_pop_atMe);
			typefaceManager.setTextViewTypeface(txtAtMe);
			txtAtMe.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), AtMeActivity.class));
					dismiss();
				}
			});
		}

		/**
		 * 在锚点下方显示popupWindow
		 * @param view popupWindow的锚
		 */
		public void show(View view){
			//相对于anchor的位置
			showAsDropDown(view, 0, 0);
			update();
		}
	}

	/**
	 * ListView的适配器
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chatInfos.size();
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
			View view;
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = View.inflate(getActivity(), R.layout.item_custom_chat_list, null);
				view.setTag(viewHolder);
				ViewUtils.inject(viewHolder, view);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			//设置各文本的字体
			TypefaceManager tm = TypefaceManager.getInstance(getActivity());
			tm.setTextViewTypeface(viewHolder.txtContent);//内容
			tm.setTextViewTypeface(viewHolder.txtName);//姓名
			tm.setTextViewTypeface(viewHolder.txtTime);//时间
			tm.setTextViewTypeface(viewHolder.txtIdentity);//身份

			Conversation c = datalist.get(position);
			ConversationType conversationType = c.getConversationType();

			switch (conversationType) {
				case PRIVATE:
					AppUser appUser = (AppUser) chatInfos.get(position);
					viewHolder.txtName.setText(appUser.getNickname());
					viewHolder.txtIdentity.setVisibility(View.VISIBLE);
					imageLoader.displayImage(appUser.getAvatar(), viewHolder.imgPortrait, optionsPortrait);
					setLastMessageContent(viewHolder, c);
					break;
				case GROUP:
					ChatGroup chatGroup = (ChatGroup) chatInfos.get(position);
					viewHolder.txtName.setText(chatGroup.getName());
					viewHolder.txtIdentity.setVisibility(View.GONE);
					imageLoader.displayImage(chatGroup.getAvatar(), viewHolder.imgPortrait, optionsPortrait);
					setLastMessageContent(viewHolder, c);
					break;
				case SYSTEM:
					ChatSystemMessage chatSysMsg = (ChatSystemMessage) chatInfos.get(position);
					viewHolder.txtName.setText("装修号");
					viewHolder.txtIdentity.setVisibility(View.GONE);
					viewHolder.txtContent.setText(chatSysMsg.getNickname() + ":" + chatSysMsg.getTitle());
					imageLoader.displayImage("drawable://2130837762", viewHolder.imgPortrait);
					break;
			}
			
			int unreadMessageCount = c.getUnreadMessageCount();
			viewHolder.txtUnreadMessage.setText(unreadMessageCount+"");
			if (unreadMessageCount == 0)
				viewHolder.txtUnreadMessage.setVisibility(View.INVISIBLE);
			else
				viewHolder.txtUnreadMessage.setVisibility(View.VISIBLE);
			try {
				//0: 今天, -1: 昨天, 其它: 更早
				int yeaterday = TimeUtil.isYeaterday(new Date(c.getReceivedTime()), new Date(System.currentTimeMillis()));
				if(yeaterday == 0){//今天
					viewHolder.txtTime.setText(new SimpleDateFormat("HH:mm").format(new Date(c.getReceivedTime())));
				}else if (yeaterday == -1) {//-1:昨天
					viewHolder.txtTime.setText("昨天\t" + (new SimpleDateFormat("HH:mm").format(new Date(c.getReceivedTime()))));
				}else{//更早
					viewHolder.txtTime.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(c.getReceivedTime())));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return view;
		}

		/**
		 * 对消息类型进行判断
		 * @param holder 具体的ListView,根据Conversation会话对象的类型
		 * 修改显示内容数据
		 * @param c 当前会话的Conversation
		 */
		private void setLastMessageContent(ViewHolder holder, Conversation c) {
			//因为群组标题是固定显示的
			//取得消息体
			MessageContent messageContent = c.getLatestMessage();
			if (messageContent instanceof TextMessage) {//文本消息
				TextMessage textMessage = (TextMessage) messageContent;
				holder.txtContent.setText(getContentSummary(textMessage));
			}else if (messageContent instanceof ImageMessage) {//图片消息
				holder.txtContent.setText("[图片]");
			}else if (messageContent instanceof VoiceMessage) {//语音消息
				holder.txtContent.setText("[语音]");
			}else if (messageContent instanceof RichContentMessage) {//图文消息
				holder.txtContent.setText("[图文]");
			}else if (messageContent instanceof LocationMessage) {//位置消息
				holder.txtContent.setText("[位置]");
			}
			else {//其它消息
				Log.e(TAG, "onSent-其他消息，自己来判断处理");
			}
		}

		/**
		 * 获取文本消息的摘要,处理表情
		 */
		private Spannable getContentSummary(TextMessage data) {
			if (data == null || data.getContent() == null) {
				return null;
			}
			return new SpannableString(AndroidEmoji.ensure(data.getContent()));
		}

		/**
		 * ListView的Item具体内容
		 */
		class ViewHolder {
			@ViewInject(R.id.img_iccl_portrait)//头像
			ImageView imgPortrait;
			@ViewInject(R.id.txt_iccl_unreadMessage)//未读消息数量
			TextView txtUnreadMessage;
			@ViewInject(R.id.txt_iccl_name)//姓名
			TextView txtName;
			@ViewInject(R.id.txt_iccl_identity)//身份
			TextView txtIdentity;
			@ViewInject(R.id.txt_iccl_content)//最后一条消息内容
			TextView txtContent;
			@ViewInject(R.id.txt_iccl_time)//时间
			TextView txtTime;
		}
	}

	/**
	 * 销毁广播接收器
	 */
	@Override
	public void onDestroyView() {
		getContext().unregisterReceiver(receiver);
		super.onDestroyView();
	}
}
