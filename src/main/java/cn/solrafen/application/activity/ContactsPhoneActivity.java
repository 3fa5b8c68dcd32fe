/*
 * Shows the device's phone contacts, split into people already registered with the server and
 * people who are not, in a list grouped by letter with pinned headers. A background thread reads
 * local contacts and joins their numbers, then the UI thread posts them to the server. Matches are
 * merged with local names, split by uid, given sort letters, sorted and concatenated into
 * appUsers. MySortAdapter inserts a header row before each letter group and renders add or invite
 * buttons. A side bar jumps to a letter's first row, and the search box rebuilds the adapter from
 * appUsers on every edit.
 */
package cn.solrafen.application.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.PhoneContact;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.ui.sortlist.CharacterParser;
import cn.solrafen.application.ui.sortlist.ClearEditText;
import cn.solrafen.application.ui.sortlist.PinyinComparator4AppUser;
import cn.solrafen.application.ui.sortlist.SideBar;
import cn.solrafen.application.ui.sortlist.SortModel;
import cn.solrafen.application.utils.ContactUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsPhoneActivity extends BaseActivity{
	/**
	 * Bound by ViewUtils.inject in setShowContentView, so that call must run before initView
	 * passes it to initSortViews.
	 */
	@ViewInject(R.id.country_lvcountry)
	private ListView listView;
	
	protected CharacterParser characterParser;
	protected MySortAdapter mAdapter;
	protected PinyinComparator4AppUser pinyinComparator;
	
	protected SideBar sideBar;
	protected TextView dialog;
	protected ClearEditText mClearEditText;
	
	protected List<SortModel> SourceDateList;
	/**
	 * Registered users followed by unregistered users, each part sorted, with no header rows;
	 * filterData reads from it and the adapter adds headers to its own copy.
	 */
	protected List<AppUser> appUsers = new ArrayList<AppUser>();
	private List<PhoneContact> phoneContacts;
	/**
	 * Both split lists are filled by filterRegist and then replaced with new lists of
	 * sort-lettered users by the success callback.
	 */
	private List<AppUser> appUsersRegister = new ArrayList<AppUser>();
	private List<AppUser> appUsersNotRegister = new ArrayList<AppUser>();
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_contacts_phone);
		ViewUtils.inject(this);//xUtils注入
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView)findViewById(R.id.txt_head_middle)).setText("手机通讯录");
		findViewById(R.id.img_head_right).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void initView(){
		initSortViews(listView);
		typefaceManager.setTextViewTypeface(mClearEditText);
	}
	@Override
	protected void bodymethod() {
		// Contacts are read off the UI thread; phoneContacts is assigned here before the request
		// starts, and mergedData later depends on it being set.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				phoneContacts = ContactUtils.getPhoneContacts(mContext);
				final String phones = appendPhone(phoneContacts);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// An empty string means no usable numbers (no contacts, or only the user's
						// own number), so no request is sent; this also keeps getDataFromServer
						// from trimming an empty string.
						if(!TextUtils.isEmpty(phones)){
							//调用接口,获取已经注册的好友的信息
							getDataFromServer(phones);
						}else{
							ToastUtil.showShort(mContext, "获取手机联系人失败!");
						}
					}
				});
			}
		}).start();
		
	}
	
	/**
	 * Wires the side bar, row clicks and the search box; the adapter itself is created later, by
	 * the server callback or by filterData.
	 */
	protected void initSortViews(ListView lv){
		listView = lv;
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator4AppUser();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if(ContactsPhoneActivity.this.appUsers.size() == 0) return;
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppUser item = (AppUser) mAdapter.getItem(position);
				String name = item.getNickname();
				// Rows whose nickname is the header marker are section headers built by
				// addLetterInList, so clicks on them show nothing.
				if (!name.equals("a~b~c")){
					ToastUtil.showShort(mContext, name);
				}
			}
		});
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		//根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.e(TAG, " ------>   onTextChanged().... ");
				filterData(s.toString());
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
	}
	/**
	 * With empty input, appUsers is shown as is, already in its sorted order, and the adapter flag
	 * is true. Otherwise a user matches when the nickname contains the text or its getSelling form
	 * starts with it. The matches are then re-sorted and the flag is false, which hides the 已添加
	 * label for state-1 rows.
	 */
	protected void filterData(String filterStr){
		List<AppUser> filterDateList = new ArrayList<AppUser>();
		if(TextUtils.isEmpty(filterStr)){
			filterDateList = appUsers;
		}else{
			filterDateList.clear();
			for(AppUser appUser : appUsers){
				if(appUser.getNickname().equals("a~b~c")) continue;
				String name = appUser.getNickname();
				if(name.indexOf(filterStr.toString()) != -1	|| characterParser.getSelling(name).startsWith(filterStr.toString())){
					filterDateList.add(appUser);
				}
			}
		}
		if(!TextUtils.isEmpty(filterStr)){
			Collections.sort(filterDateList, pinyinComparator);
		}
		Log.e(TAG, "filterDateList >>> "+ filterDateList.size() + "...." + filterDateList.toString());
		mAdapter = new MySortAdapter(mContext, filterDateList, TextUtils.isEmpty(filterStr));
		listView.setAdapter(mAdapter);
	}

	/**
	 * Builds a comma-joined number list with a trailing comma, skipping the user's own account.
	 * The skip compares the raw number, before spaces and "+86" are removed. Example: contacts
	 * "123 4567" and "+867654321" give "1234567,7654321,".
	 */
	private String appendPhone(List<PhoneContact> list) {
		String mimeAccount = UserManager.getAccount(mSetting);
		StringBuffer buffer = new StringBuffer();
		
		for (PhoneContact phoneContact : list) {
			if(phoneContact.getPhone().equals(mimeAccount)) continue;
			String phone = phoneContact.getPhone().replaceAll(" ", "").replaceAll("\\+86", ""); 
			buffer.append(phone).append(",");
		}
		return buffer.toString();
	}
	private void getDataFromServer(final String phones) {
		CustomDialog.showProgressDialog(mContext, "正在加载");
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", UserManager.getUserID(mSetting) + "");
		// Drops the trailing comma left by appendPhone, so "1234567,7654321," is sent as
		// "1234567,7654321".
		params.put("mobiles", phones.substring(0, phones.length() - 1));
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("https://appserver.example/?method=getRegister", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int parserJsonCode = getReturnCode(jsonStr);
				switch (parserJsonCode) {
				// Only return code 1 builds the list; every other code and onError just close the
				// progress dialog.
				case 1:
					//解析jsonStr
					List<AppUser> parserList = parserList(jsonStr,AppUser.class,"dataList");
					//合并数据根据本地和网络
					List<AppUser> mergedData = mergedData(parserList);
					//过滤数据(分注册的和未注册的)
					filterRegist(mergedData);
					//设置排序字母
					appUsersRegister = upperCaseLetter4star(appUsersRegister);
					appUsersNotRegister = upperCaseLetter(appUsersNotRegister);
					//把2部分数据,进行排序
					Collections.sort(appUsersRegister, pinyinComparator);
					Collections.sort(appUsersNotRegister, pinyinComparator);
					//把2部分的数据进合并
					appUsers.addAll(appUsersRegister);
					appUsers.addAll(appUsersNotRegister);
					//创建自定义适配器
					mAdapter = new MySortAdapter(mContext, appUsers,true);
					//更新数据,让其重画UI布局
					mAdapter.updateListView(appUsers);
					//把适配器交给展示布局
					listView.setAdapter(mAdapter);
					CustomDialog.closeProgressDialog();
					break;

				default:
					CustomDialog.closeProgressDialog();
					break;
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
	 * A nonzero uid marks a registered account. Users are appended to the activity's lists, not to
	 * new ones.
	 */
	private void filterRegist(List<AppUser> parserList) {
		
		for (int i = 0, len = parserList.size(); i < len; i++) {
			AppUser appUser = parserList.get(i);
			if(appUser.getUid() != 0){
				appUsersRegister.add(appUser);
			}else{
				appUsersNotRegister.add(appUser);
			}
		}
	}

	/**
	 * 通过查找,输出allUsers数据,和本地数据,合并后的数据
	 * @param parserList
	 * @return
	 */
	private List<AppUser> mergedData(List<AppUser> parserList) {
		// For each server user, the first local contact whose number matches after the same space
		// and "+86" stripping as appendPhone supplies the display name. Server users with no
		// matching contact are left out, and output order follows the server list.
		List<AppUser> list = new ArrayList<AppUser>();
		for (AppUser parserUser : parserList) {
			for (PhoneContact sourceUser : phoneContacts) {
				String phone = sourceUser.getPhone().replaceAll(" ", "").replaceAll("\\+86", ""); 
				if(parserUser.getMobile().equals(phone)){
					parserUser.setUsername(sourceUser.getName());
					list.add(parserUser);
					break;
				}
			}
		}
		return list;
	}
	
	/**
	 * Sort letter is the uppercased first character of the username's getSelling result. A result
	 * starting with 'z' gives "Z", while an empty result or one starting with a digit or symbol
	 * gives "#".
	 */
	protected List<AppUser> upperCaseLetter(List<AppUser> list) {
		List<AppUser> sortList = new ArrayList<AppUser>();
		
		for(int i=0; i<list.size(); i++){
			AppUser appUser = list.get(i);
			String pinyin = characterParser.getSelling(appUser.getUsername());
			String sortString = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();
			
			if(sortString.matches("[A-Z]")){
				appUser.setSortLetters(sortString.toUpperCase());
			}else{
				appUser.setSortLetters("#");
			}
			
			sortList.add(appUser);
		}
		return sortList;
	}
	/**
	 * Every registered user gets the same star letter, so they form one group with one header.
	 */
	protected List<AppUser> upperCaseLetter4star(List<AppUser> list) {
		List<AppUser> sortList = new ArrayList<AppUser>();
		
		for(int i=0; i<list.size(); i++){
			AppUser appUser = list.get(i);
			appUser.setSortLetters("☆");
			sortList.add(appUser);
		}
		return sortList;
	}
	/**
	 * Adapter over a copy of the given list with a header row inserted before each sort-letter
	 * group. View type 0 is a header and is pinned; type 1 is a contact row.
	 */
	private class MySortAdapter extends BaseAdapter implements SectionIndexer,PinnedSectionListView.PinnedSectionListAdapter {
		private List<AppUser> appUsers = null;
		private Context mContext;
		private TypefaceManager typefaceManager;
		/**
		 * When false, as with a non-empty search, the 已添加 label of state-1 rows is made invisible.
		 */
		private boolean isShowPhoneContact;
		
		public MySortAdapter(Context mContext, List<AppUser> list) {
			this.mContext = mContext;
			this.appUsers = addLetterInList(list);
			initUIL();
			typefaceManager = TypefaceManager.getInstance(mContext);
		}
		public MySortAdapter(Context mContext, List<AppUser> list,boolean isShowPhoneContact) {
			this.mContext = mContext;
			this.appUsers = addLetterInList(list);
			this.isShowPhoneContact = isShowPhoneContact;
			//初始化UIL
			initUIL();
			typefaceManager = TypefaceManager.getInstance(mContext);
		}

		protected ImageLoader imageLoader;
		/**
		 * Shared display options: the launcher icon stands in while loading, for empty URIs and on
		 * failure. Images are cached in memory and on disc, drawn with rounded corners of radius
		 * 10 and decoded as RGB_565.
		 */
		private void initUIL() {
			//网络图片显示
			imageLoader = ImageLoader.getInstance();
			//显示图片的配置
			optionsPortrait = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.ic_launcher)
					.showImageForEmptyUri(R.drawable.ic_launcher)
					.showImageOnFail(R.drawable.ic_launcher)
					.cacheInMemory()
					.cacheOnDisc()
					.displayer(new RoundedBitmapDisplayer(10))
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();// 构建完成
		}

		protected DisplayImageOptions optionsPortrait;  //用户头像配置
		/**
		 * 当ListView数据发生变化时,调用此方法来更新ListView
		 * @param list
		 */
		public void updateListView(List<AppUser> list){
			// Clears the current row list before replacing it with a fresh list built from the
			// argument, headers included.
			this.appUsers.clear();
			this.appUsers = addLetterInList(list);
			Log.e("SortAdapter", "newList >>> " + appUsers.size() + "......"+ appUsers.toString());
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.appUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return appUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			ViewHolderPinned holderPinned = null;
			// The view type decides which layout and holder are used. A recycled convertView is
			// assumed to match that type, which holds because getViewTypeCount reports two types.
			final int itemViewType = getItemViewType(position);
			switch (itemViewType) {
			case 0://分组item
				if (convertView == null) {
					view = View.inflate(mContext, R.layout.item_sortlist_pinned_letter, null);
					holderPinned = new ViewHolderPinned();
					ViewUtils.inject(holderPinned, view);
					view.setTag(holderPinned);
					typefaceManager.setTextViewTypeface(holderPinned.txtLetter);
				} else {
					view = convertView;
					holderPinned = (ViewHolderPinned) view.getTag();
				}
				break;
			case 1://常规item
				if (convertView == null) {
					view = View.inflate(mContext, R.layout.item_sortlist_phone_contact, null);
					holder = new ViewHolder();
					ViewUtils.inject(holder, view);
					view.setTag(holder);
					typefaceManager.setTextViewTypeface(holder.txtName);
					typefaceManager.setTextViewTypeface(holder.txtMenu);
					typefaceManager.setTextViewTypeface(holder.txtNickname);
					typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
				}else {
					view = convertView;
					holder = (ViewHolder) view.getTag();
				}
				break;
			default:
				break;
			}
			
			final AppUser appUser = appUsers.get(position);
			switch (itemViewType) {
			case 0://分组item
				// A header whose own uid is nonzero shows the star; otherwise it shows the group
				// letter it was built with.
				if(appUser.getUid() != 0){
					holderPinned.txtLetter.setText("☆");
				}else{
					holderPinned.txtLetter.setText(appUser.getSortLetters());
				}
				break;
			case 1://常规item
				
				// State 2 shows the invite button, state 1 the "already added" label with the
				// button hidden, and any other state shows the add button.
				if(appUser.getState() == 2){
					holder.txtAlreadyAdd.setText("");
					holder.txtMenu.setText("邀请");
					holder.txtMenu.setTextColor(mContext.getResources().getColor(R.color.app_txt_blue_light));
					holder.txtMenu.setBackgroundResource(R.drawable.corners_add_friend);
					holder.txtMenu.setVisibility(View.VISIBLE);
				}else if(appUser.getState() == 1){
					if(!isShowPhoneContact){
						holder.txtAlreadyAdd.setVisibility(View.INVISIBLE);
					}
					holder.txtAlreadyAdd.setText("已添加");
					holder.txtAlreadyAdd.setTextColor(mContext.getResources().getColor(R.color.app_green));
					holder.txtAlreadyAdd.setBackgroundColor(Color.parseColor("#00000000"));
					holder.txtMenu.setVisibility(View.GONE);
				}else{
					holder.txtAlreadyAdd.setText("");
					holder.txtMenu.setVisibility(View.VISIBLE);
					holder.txtMenu.setText("添加");
					holder.txtMenu.setTextColor(Color.parseColor("#FFFFFF"));
					holder.txtMenu.setBackgroundResource(R.drawable.corners_igreen_ogreen_sgreen);
				}
				if(appUser.getUid() != 0){
					holder.txtName.setText(appUser.getUsername());
					holder.txtNickname.setText("安居:"+appUser.getNickname());
					holder.txtNickname.setVisibility(View.VISIBLE);
				}else{
					holder.txtName.setText(appUser.getUsername());
					holder.txtNickname.setVisibility(View.GONE);
				}
				
				imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait,optionsPortrait);
				// The action is chosen from the button's current text, so the labels set above
				// double as the action keys.
				holder.txtMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView txt = (TextView)v;
						String content = txt.getText().toString().trim();
						if(content.equals("添加")){//添加按钮
							addFriend(appUser.getUid()+"");
						}else if(content.equals("邀请")){//邀请按钮
							doSendSMSTo(appUser.getMobile());
							invite(appUser.getMobile());
						}
					}
				});
				break;
			
			default:
				break;
			}
			return view;
		}

		//添加好友
		private void addFriend(String targetID) {
			CustomDialog.showProgressDialog(mContext, "正在发送验证消息，请稍等...");
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", UserManager.getUserID(mSetting) + "");
			params.put("friendId", targetID);
			NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
			instance.getData4VolleyPost("http://appserver.example/?method=addFriend", params, new INetMethod.ICallback() {
				@Override
				public void onSuccess(String jsonStr) {
					int returnCode = getReturnCode(jsonStr);
					switch (returnCode) {
					case 1://请求成功
						ToastUtil.showShort(mContext, "好友申请已发送，请等待对方同意");
						break;
					default://请求异常
						Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
						break;
					}
					CustomDialog.closeProgressDialog();
				}
				
				@Override
				public void onError(Exception e) {
					e.printStackTrace();
					CustomDialog.closeProgressDialog();
				}
			});
		}
		private void invite(String mobile) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", UserManager.getUserID(mSetting) + "");
			params.put("mobile", mobile);
			NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
			instance.getData4VolleyPost("http://appserver.example/?method=invite", params, new INetMethod.ICallback() {
				@Override
				public void onSuccess(String jsonStr) {
					int parserJsonCode = getReturnCode(jsonStr);
					switch (parserJsonCode) {
					default:
						break;
					}
				}

				@Override
				public void onError(Exception e) {
					e.printStackTrace();
				}
			});
		}
		private void doSendSMSTo(String phoneNumber) {
			// The %s placeholder is filled with the current user's nickname before the text is put
			// in the sms_body extra.
			String content = "%s邀请您使用工地管理APP，装修前补充知识！主材控教你买放心的建材！设计中完善装修方案！施工中监督装修质量！装修后保驾护航！让您的装修之旅不再孤独无助！(http://www.example/special/appdown/)";
			content = String.format(content, UserManager.getUser(mSetting).getNickname());
	        Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:" + phoneNumber));
	        intent.putExtra("sms_body", content);
			startActivity(intent);
	        if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) {
	            return;
	        }
		}
		private static final String TAG = "SortAdapter";

		class ViewHolder {
			@ViewInject(R.id.img_isc_portrait)
			ImageView imgPortrait;
			@ViewInject(R.id.txt_isc_type)
			TextView txtType;
			@ViewInject(R.id.txt_isc_name)
			TextView txtName;
			@ViewInject(R.id.txt_isc_nickname)
			TextView txtNickname;
			@ViewInject(R.id.txt_isc_alreadyAdd)
			TextView txtAlreadyAdd;
			@ViewInject(R.id.txt_isc_menu)
			TextView txtMenu;
		}
		class ViewHolderPinned {
			@ViewInject(R.id.txt_isl_letter)
			TextView txtLetter;
		}

		//根据ListView的当前位置获取分类的首字母的Char ASCII值
		public int getSectionForPosition(int position) {
			// Returns the char code of the row's sort letter; header rows carry the same letter as
			// their group.
			return appUsers.get(position).getSortLetters().charAt(0);
		}
		//根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
		public int getPositionForSection(int section) {
			for (int i = 0; i < getCount(); i++) {
				AppUser appUser = appUsers.get(i);
				String sortStr = appUser.getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}
		
		@Override
		public Object[] getSections() {
			return null;
		}
		
		//在每组首字母变化处插入分组标题项
		private List<AppUser> addLetterInList(List<AppUser> sourceDateList){
			List<AppUser> newList = new ArrayList<AppUser>();
			String preSortLetter = "";
			
			for(AppUser sm : sourceDateList){
				String sortLetters = sm.getSortLetters();
				if(!sortLetters.equals(preSortLetter)){
					newList.add(new AppUser("a~b~c",sortLetters));
					newList.add(sm);
					preSortLetter = sortLetters;
				}else{
					newList.add(sm);
				}
			}
			return newList;
		}

		@Override
		public int getItemViewType(int position){
			// A position past the end is treated as a contact row rather than read.
			if(position < appUsers.size()){
				AppUser appUser= appUsers.get(position);
				if(appUser.getNickname().equals("a~b~c")){
					return 0;
				}
			}
			return 1;
		}
		@Override
		public int getViewTypeCount(){
			return 2;
		}
		
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == 0;
		}
	}
}
