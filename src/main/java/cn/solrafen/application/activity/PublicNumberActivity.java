/*
 * Shows the signed-in user's subscribed public accounts as an alphabetised list with pinned letter
 * headers, a side letter bar and a search box. getDataFromServer posts the user id, and on success
 * each parsed account is tagged with the uppercase first letter of its pinyin spelling (or "#"),
 * sorted, and handed to MySortAdapter, which inserts a header row before each new letter. The side
 * bar jumps to the first row of a touched letter, and typing in the filter box builds a new
 * adapter from a filtered, sorted selection of dataList. Tapping an account row opens
 * PublicNumberNewsActivity with that account's uid. dataList and mAdapter are shared by the
 * network callback and all of these listeners.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import cn.solrafen.application.domain.PublicNumber;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.ui.sortlist.CharacterParser;
import cn.solrafen.application.ui.sortlist.ClearEditText;
import cn.solrafen.application.ui.sortlist.PinyinComparator4PublicNumber;
import cn.solrafen.application.ui.sortlist.SideBar;
import cn.solrafen.application.ui.sortlist.SortModel;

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

/**
 * 这是公众号列表员界面
 * PublicNumberActivity
 */
public class PublicNumberActivity extends BaseActivity{

	/**
	 * Stays empty until a fetch succeeds, then holds the letter-tagged, sorted accounts; the side
	 * bar and the filter both read it.
	 */
	private List<PublicNumber> dataList = new ArrayList<PublicNumber>();
	
	@ViewInject(R.id.country_lvcountry)
	private ListView				listView;
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_public_number);
		// Injection has to follow setContentView because the annotated ids are looked up in the
		// inflated layout; until then listView is null.
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("装修号");
		((ImageView) findViewById(R.id.img_head_right)).setImageResource(R.drawable.icon_add_c);
		findViewById(R.id.img_head_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, SearchZimeitiActivity.class));
			}
		});
	}

	@Override
	protected void initView() {
		// initSortViews assigns mClearEditText, so the typeface call has to come after it; it also
		// needs listView already injected.
		initSortViews(listView);
		typefaceManager.setTextViewTypeface(mClearEditText);
	}

	@Override
	protected void bodymethod() {
		getDataFromServer();
	}

	private void getDataFromServer() {
		// Both callbacks close this dialog, so it is hidden whether the request succeeds, returns
		// another code or fails.
		CustomDialog.showProgressDialog(mContext);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", UserManager.getUserID(mSetting)+"");
		NetworkEngine networkEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		networkEngine.getData4VolleyPost("http://appserver.example/?method=getSubscribeList", params, new INetMethod.ICallback() {

			@Override
			public void onSuccess(String jsonStr) {
				Log.e(TAG, "jsonStr >>> " + jsonStr);
				// Only return code 1 counts as success; any other code just logs and leaves the
				// list and adapter unchanged.
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					List<PublicNumber> parserList = parserList(jsonStr, PublicNumber.class, "dataList");
					// A null or empty parse sets no adapter, so mAdapter can still be null here.
					if (parserList != null && parserList.size() > 0) {
						dataList.addAll(parserList);
						dataList = upperCaseLetter(parserList);// 设置名字首字母
						// Sorting has to come before building the adapter, because addLetterInList
						// starts a new header whenever the letter differs from the previous item;
						// unsorted letters B, A, B would give three headers.
						Collections.sort(dataList, pinyinComparator);// 根据a-z进行排序源数据
						mAdapter = new MySortAdapter(dataList);
						listView.setAdapter(mAdapter);
					}
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
					break;
				}
				CustomDialog.closeProgressDialog();
			}

			@Override
			public void onError(Exception error) {
				error.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

	protected CharacterParser characterParser;
	protected List<SortModel> SourceDateList;
	protected ClearEditText mClearEditText;
	protected PinyinComparator4PublicNumber pinyinComparator; // 根据拼音来排列ListView里面的数据类
	protected MySortAdapter mAdapter;
	protected SideBar sideBar;
	protected TextView dialog;

	/**
	 * 初始化 词语拼音类， 数据源，排序规则,控制右边导航 初始化输入框控件
	 */
	protected void initSortViews(ListView sortListView) {
		this.listView = sortListView;
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator4PublicNumber();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// With no data the adapter may not exist yet. Touching "C" looks up the char 'C'
				// and scrolls to the first row tagged C, its header; a letter with no accounts
				// returns -1 and is ignored.
				if (dataList.size() != 0) {
					int position = mAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						listView.setSelection(position);
					}
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position counts the adapter's header rows too, so header rows are picked out by
				// their marker nickname and do nothing when tapped.
				PublicNumber pn = (PublicNumber) mAdapter.getItem(position);
				if (!pn.getNickname().equals("a~b~c")) {
					Intent intent = new Intent(mContext, PublicNumberNewsActivity.class);
					// The uid is turned into a String by concatenation, so the extra under
					// "String_id" is a String.
					intent.putExtra("String_id",pn.getUid()+"");
					startActivity(intent);
				}
			}
		});

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.e(TAG, " ------>   onTextChanged().... ");
				// Each change of text rebuilds the adapter from scratch.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	protected void filterData(String filterStr) {
		List<PublicNumber> filterDateList = new ArrayList<PublicNumber>();

		if (TextUtils.isEmpty(filterStr)) {
			// Empty text reuses dataList itself rather than a copy, so the sort below reorders
			// dataList in place; it is already in that order.
			filterDateList = dataList;
		} else {
			filterDateList.clear();
			for (PublicNumber pn : dataList) {
				if (!pn.getNickname().equals("a~b~c")) {// 除开自定义的字母
					String name = pn.getNickname();
					// An account matches if the text occurs anywhere in its nickname or starts its
					// pinyin spelling; e.g. "zh" matches a nickname whose spelling begins "zh".
					// Both String checks are case-sensitive.
					if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
						filterDateList.add(pn);
					}
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		Log.e(TAG, "filterDateList >>> " + filterDateList.size() + "...." + filterDateList.toString());
		// A new adapter is built so the header rows are worked out again for the filtered items.
		mAdapter = new MySortAdapter(filterDateList);
		listView.setAdapter(mAdapter);
	}

	/**
	 * 获取汉字首拼音的大写
	 * 
	 * @param list
	 * @return list
	 */
	protected List<PublicNumber> upperCaseLetter(List<PublicNumber> list) {
		List<PublicNumber> sortList = new ArrayList<PublicNumber>();
		for (int i = 0; i < list.size(); i++) {
			PublicNumber pn = list.get(i);
			//汉字转换成拼音
			String selling = TextUtils.isEmpty(pn.getNickname()) ? "" : characterParser.getSelling(pn.getNickname());
			// An empty nickname or an empty spelling gives "#"; a spelling "beijing" gives "B".
			String sortString = TextUtils.isEmpty(selling) ? "#" : selling.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				pn.setSortLetters(sortString.toUpperCase());
			} else {
				pn.setSortLetters("#");
			}
			// The same objects are tagged in place with setSortLetters and added, so the input
			// list's items change too.
			sortList.add(pn);
		}
		return sortList;
	}

	/**
	 * Adapter over the accounts plus inserted header rows; view type 0 is a letter header that
	 * PinnedSectionListView keeps pinned, type 1 is an account row.
	 */
	private class MySortAdapter extends BaseAdapter implements SectionIndexer, PinnedSectionListView.PinnedSectionListAdapter {
		private static final String TAG = "MySortAdapter";
		private List<PublicNumber> list = null;
		protected ImageLoader imageLoader;
		protected DisplayImageOptions optionsPortrait;

		public MySortAdapter(List<PublicNumber> list) {
			// The stored list includes the header rows, so getCount counts them: items tagged A,
			// A, B give five rows.
			this.list = this.addLetterInList(list);
			initUIL();
		}

		private void initUIL() {
			imageLoader = ImageLoader.getInstance();
			// Uses the launcher icon while loading, for an empty URI and on failure, caches in
			// memory and on disk, rounds corners with radius 10 and decodes as RGB_565.
			optionsPortrait = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_launcher).showImageForEmptyUri(R.drawable.ic_launcher)
					.showImageOnFail(R.drawable.ic_launcher).cacheInMemory().cacheOnDisc().displayer(new RoundedBitmapDisplayer(10))
					.bitmapConfig(Bitmap.Config.RGB_565).build(); // 设置图片以如何的编码方式显示
		}
		
		public void setOtherDataList4AppUser(List<PublicNumber> list) {
			this.list = list;
		}

		/**
		 * 当ListView数据发生变化时,调用此方法来更新ListView
		 * 
		 * @param list
		 */
		public void updateListView(List<PublicNumber> list) {
			// The previous row list is cleared before the rebuilt list replaces it.
			this.list.clear();
			this.list = this.addLetterInList(list);
			Log.e(TAG, "newList >>> " + list.size() + "......" + list.toString());
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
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
			// The type decides both the layout and the holder class; because getViewTypeCount
			// returns 2, a recycled convertView comes from the same type, so the getTag cast
			// matches.
			int Type = getItemViewType(position);
			switch (Type) {
				case 0:
					if (convertView == null) {
						view = View.inflate(mContext, R.layout.item_sortlist_pinned_letter, null);
						holderPinned = new ViewHolderPinned();
						ViewUtils.inject(holderPinned, view);
						view.setTag(holderPinned);
					} else {
						view = convertView;
						holderPinned = (ViewHolderPinned) view.getTag();
					}
					break;
				case 1:
					if (convertView == null) {
						view = View.inflate(mContext, R.layout.item_sortlist_contact, null);
						holder = new ViewHolder();
						ViewUtils.inject(holder, view);
						view.setTag(holder);
					} else {
						view = convertView;
						holder = (ViewHolder) view.getTag();
					}
					break;
				default:
					break;
			}
			// For a header this is the marker row, and its sort letters give the displayed letter.
			PublicNumber pn = list.get(position);
			switch (Type) {
				case 0:
					holderPinned.txtLetter.setText(pn.getSortLetters());
					break;
				case 1:
					TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
					typefaceManager.setTextViewTypeface(holder.txtName);
					typefaceManager.setTextViewTypeface(holder.txtNickname);
					typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
					// Account rows hide the add button and the second nickname line, showing only
					// the name and the avatar.
					holder.txtAdd.setVisibility(View.GONE);
					holder.txtName.setText(pn.getNickname());
					holder.txtNickname.setVisibility(View.GONE);
					imageLoader.displayImage(pn.getAvatar(), holder.imgPortrait, optionsPortrait);
					break;
				default:
					break;
			}

			return view;

		}

		@Override
		public int getSectionForPosition(int position) {
			// Returns the letter's char code, e.g. 'A' gives 65, the same kind of value
			// getPositionForSection compares against.
			return list.get(position).getSortLetters().charAt(0);
		}

		@Override
		public int getPositionForSection(int section) {
			// A linear scan returns the first row with that letter, which after addLetterInList is
			// its header row, or -1 if no row has it.
			for (int i = 0; i < getCount(); i++) {
				PublicNumber pn = list.get(i);
				String sortStr = pn.getSortLetters();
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

		/**
		 * @param sourceDateList
		 *            在字母前插入有“a~b~c”的字符串
		 */
		private List<PublicNumber> addLetterInList(List<PublicNumber> sourceDateList) {
			List<PublicNumber> newList = new ArrayList<PublicNumber>();
			// Starting empty means the first item always gets a header, since upperCaseLetter only
			// ever sets a letter or "#".
			String preSortLetter = "";// 记录前一个list的SortLetters
			for (PublicNumber sm : sourceDateList) {
				String sortLetters = sm.getSortLetters();
				if (!sortLetters.equals(preSortLetter)) {
					// The marker row is built from "a~b~c" and the letter; getItemViewType and the
					// click and filter checks recognise it by that nickname.
					newList.add(new PublicNumber("a~b~c", sortLetters));// 自定义一个特殊的字符串用来区分是首字母
					newList.add(sm);
					preSortLetter = sortLetters;
				} else {
					newList.add(sm);
				}
			}
			return newList;
		}

		@Override
		public int getItemViewType(int position) {
			// Positions past the end are reported as account rows instead of failing.
			if (position < list.size()) {
				PublicNumber pn = list.get(position);
				if ("a~b~c".equals(pn.getNickname())) {
					return 0;
				}
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only header rows are pinned while scrolling.
			return viewType == 0;
		}

		class ViewHolder {
			@ViewInject(R.id.txt_isc_name)					TextView txtName;
			@ViewInject(R.id.txt_isc_nickname)				TextView txtNickname;
			@ViewInject(R.id.img_isc_portrait)				ImageView imgPortrait;
			@ViewInject(R.id.txt_isc_add)					TextView txtAdd;
			@ViewInject(R.id.txt_isc_alreadyAdd)			TextView txtAlreadyAdd;
		}

		class ViewHolderPinned {
			@ViewInject(R.id.txt_isl_letter)				TextView txtLetter;
		}

	}
}
