/*
 * Backs a pinned-section list of users grouped by sort letters. addLetterInList inserts a marker
 * item before each run of users sharing the same sort letters, and getItemViewType reads that
 * marker to choose between a pinned letter header (type 0) and a contact row (type 1). getView
 * inflates the layout for that type, or reuses a recycled one through view holders that ViewUtils
 * fills, and then binds the item. The input list must already be ordered by sort letters, because
 * a header is added whenever the letters differ from the previous user's.
 */
package cn.solrafen.application.ui.sortlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.ui.PinnedSectionListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class SortAdapter extends BaseAdapter implements SectionIndexer,
		PinnedSectionListView.PinnedSectionListAdapter {
	private static final String TAG = "SortAdapter";
	/**
	 * Holds the list with header markers inserted, except after setOtherDataList4AppUser, which
	 * stores the caller's list as it is.
	 */
	private List<AppUser> appUsers = null;
	private Context mContext;

	/**
	 * Read only for state 1 rows: when false, the "已添加" label is made INVISIBLE, so it keeps its
	 * space. The two-argument constructor leaves it false.
	 */
	private boolean isShowPhoneContact;

	private TypefaceManager typefaceManager;

	public SortAdapter(Context mContext, List<AppUser> list) {
		this.mContext = mContext;
		appUsers = addLetterInList(list);
		initUIL();
		typefaceManager = TypefaceManager.getInstance(mContext);
	}

	public SortAdapter(Context mContext, List<AppUser> list,
			boolean isShowPhoneContact) {
		this.mContext = mContext;
		appUsers = addLetterInList(list);
		this.isShowPhoneContact = isShowPhoneContact;
		initUIL();
		typefaceManager = TypefaceManager.getInstance(mContext);
	}

	// 头像
	protected ImageLoader imageLoader;
	protected DisplayImageOptions optionsPortrait;

	/**
	 * The launcher icon serves as placeholder, empty-URI image and failure image. Loaded images
	 * are cached in memory and on disc, drawn with rounded corners of radius 10, and decoded as
	 * RGB_565, which uses 2 bytes per pixel instead of the 4 used by ARGB_8888.
	 */
	private void initUIL() {
		imageLoader = ImageLoader.getInstance();
		optionsPortrait = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(10))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	// 直接替换数据列表（不插入字母项）
	public void setOtherDataList4AppUser(List<AppUser> list) {
		// This method does not call notifyDataSetChanged, so the caller must call it for the list
		// to redraw.
		appUsers = list;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void updateListView(List<AppUser> list) {
		// The previous list object is emptied, then replaced by a new list built from list with
		// header markers inserted.
		appUsers.clear();
		appUsers = addLetterInList(list);
		Log.e(TAG, "newList >>> " + appUsers.size() + "......"
				+ appUsers.toString());
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.appUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return this.appUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		View view = null;

		ViewHolder holder = null;
		ViewHolderPinned holderPinned = null;

		// ListView only passes a convertView inflated for the same view type, because
		// getViewTypeCount reports two types, so the casts of getTag below match.
		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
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
				
				// The typeface is applied only when the row is first inflated; recycled rows keep
				// it.
				typefaceManager.setTextViewTypeface(holder.txtName);
				typefaceManager.setTextViewTypeface(holder.txtType);
				typefaceManager.setTextViewTypeface(holder.txtNickname);
				typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			break;

		}
		// 对象
		AppUser appUser = appUsers.get(position);

		switch (itemViewType) {
		case 0:
			holderPinned.txtLetter.setText(appUser.getSortLetters());
			break;
		case 1:
			// 是否已添加
			holder.txtAlreadyAdd.setVisibility(View.VISIBLE);
			// Every branch sets txtAdd's visibility, and txtAlreadyAdd is made VISIBLE first, so a
			// recycled row does not keep the previous user's state. State 2 shows a blue invite
			// label, state 1 a green "已添加" on a transparent background, and any other state an
			// empty label with txtAdd shown.
			if (appUser.getState() == 2) {
				holder.txtAlreadyAdd.setText("邀请");
				holder.txtAlreadyAdd.setTextColor(mContext.getResources().getColor(R.color.app_txt_blue_light));
				holder.txtAlreadyAdd.setBackgroundResource(R.drawable.corners_add_friend);
				holder.txtAdd.setVisibility(View.GONE);
			} else if (appUser.getState() == 1) {
				if (!isShowPhoneContact) {
					holder.txtAlreadyAdd.setVisibility(View.INVISIBLE);
				}
				holder.txtAlreadyAdd.setText("已添加");
				holder.txtAlreadyAdd.setTextColor(mContext.getResources().getColor(R.color.app_green));
				holder.txtAlreadyAdd.setBackgroundColor(Color.parseColor("#00000000"));
				holder.txtAdd.setVisibility(View.GONE);
			} else {
				holder.txtAlreadyAdd.setText("");
				holder.txtAdd.setVisibility(View.VISIBLE);
			}
			// 赋值
			if (appUser.getNickname().equals(appUser.getUsername())) {// 相等说明没有设置昵称或没有昵称
				holder.txtName.setText(appUser.getNickname());// 显示昵称
				holder.txtNickname.setVisibility(View.GONE);// 不显示非常装
			} else if (!TextUtils.isEmpty(appUser.getNickname())
					&& TextUtils.isEmpty(appUser.getUsername())) {// 可能是非好友，username为空，就仅仅显示nickname就可以了
				holder.txtName.setText(appUser.getNickname());// 显示昵称
				holder.txtNickname.setVisibility(View.GONE);// 不显示非常装
			} else if (!TextUtils.isEmpty(appUser.getUsername())
					&& TextUtils.isEmpty(appUser.getNickname())) {// 非好友，但在通讯录中，nickname为空，就仅仅显示username就可以了
				holder.txtName.setText(appUser.getUsername());// 显示用户名
				holder.txtNickname.setVisibility(View.GONE);// 不显示非常装
			} else if (!appUser.getUsername().equals(appUser.getNickname())) {
				holder.txtName.setText(appUser.getUsername());// 显示用户名
				holder.txtNickname.setText("非常装:" + appUser.getNickname());// 显示非常装
				holder.txtNickname.setVisibility(View.VISIBLE);
			}
			// 类型
			holder.txtType.setText(AppUser.getStringFromType2(appUser.getType()));

			// Loads asynchronously into the row's ImageView; an empty URI or a failed load shows
			// the launcher icon set in initUIL.
			imageLoader.displayImage(appUser.getAvatar(),holder.imgPortrait,optionsPortrait);
			

			break;
		}

		return view;

	}

	/**
	 * Sections are character codes: sort letters "A" give 65. Sort letters must be non-empty, or
	 * charAt(0) throws.
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Return the section for the item at the given position.
		return this.appUsers.get(position).getSortLetters().charAt(0);
	}

	/**
	 * Scans linearly and returns the first index whose upper-cased first sort letter equals
	 * section. With headers inserted, that index is the header row. Returns -1 when no item
	 * matches.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			AppUser appUser = this.appUsers.get(i);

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

	/**
	 * 在list中增加字母列代表的对象
	 * 
	 * @param sList
	 * 
	 * @return 加入了字母列的list
	 */
	private List<AppUser> addLetterInList(List<AppUser> sList) {
		// Example: users with letters A, A, B become [header A, user1, user2, header B, user3].
		// preSortLetter starts as "", so the first user gets a header unless its own letters are
		// "".
		List<AppUser> sourceDateList = sList;
		List<AppUser> newList = new ArrayList<AppUser>();
		String sortLetters = "";
		String preSortLetter = "";
		for (final AppUser sm : sourceDateList) {
			sortLetters = sm.getSortLetters();
			if (!sortLetters.equals(preSortLetter)) {
				// "a~b~c" is the marker that getItemViewType looks for in the nickname, and
				// sortLetters supplies the header text.
				newList.add(new AppUser("a~b~c", sortLetters));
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
		// Positions past the end default to a contact row. Any user whose nickname is exactly
		// "a~b~c" renders as a header.
		int viewType = 1;
		if (position < appUsers.size()) {
			AppUser appUser = appUsers.get(position);
			if (appUser.getNickname().equals("a~b~c")) {
				viewType = 0;
			}
		}
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only letter headers stay pinned at the top while scrolling.
		return viewType == 0;
	}

	/**
	 * Fields are bound by ViewUtils.inject through the resource ids in the annotations.
	 */
	class ViewHolder {
		@ViewInject(R.id.img_isc_portrait)
		public ImageView imgPortrait;
		@ViewInject(R.id.txt_isc_add)
		public TextView txtAdd;
		@ViewInject(R.id.txt_isc_alreadyAdd)
		public TextView txtAlreadyAdd;
		@ViewInject(R.id.txt_isc_name)
		public TextView txtName;
		@ViewInject(R.id.txt_isc_nickname)
		public TextView txtNickname;
		@ViewInject(R.id.txt_isc_type)
		public TextView txtType;
	}

	class ViewHolderPinned {
		@ViewInject(R.id.txt_isl_letter)
		public TextView txtLetter; // 字母
	}
}
