/*
 * Shows one tab of a decoration-progress checklist as a ListView. The rows come from a static
 * template table (UiLists, one list per tab index), and their upload state comes from the server's
 * detail list for that tab, matched to the template by row position. Construction stores the tab
 * index, the progress object and a derived request code in the arguments. onCreateView restores
 * them, builds the view once and works out the user's role markers; data then loads there or in
 * setUserVisibleHint when the tab becomes visible. Tapping a row opens a popup of upload, browse
 * and help-article buttons, or goes straight to an upload or list screen, gated by
 * verifyPermissions against the row's role arrays. Event-bus handlers for submit and delete adjust
 * the detailCount of matching child entries, and the adapter redraws each oval grey or green from
 * those counts.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.AddNewDecorateProgressAActivity;
import cn.solrafen.application.activity.AddNewDecorateProgressBActivity;
import cn.solrafen.application.activity.AddNewDecorateProgressCActivity;
import cn.solrafen.application.activity.AddNewDecorateProgressDActivity;
import cn.solrafen.application.activity.AddNewDecorateProgressEActivity;
import cn.solrafen.application.activity.AddNewDecorateProgressFActivity;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.activity.DecorateProgressDetailsListActivity;
import cn.solrafen.application.activity.GalleryListActivity;
import cn.solrafen.application.activity.NearbyListActivity;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.DecorateProgress;
import cn.solrafen.application.domain.DecorateProgressDetail;
import cn.solrafen.application.domain.Picture;
import cn.solrafen.application.domain.PictureInner;
import cn.solrafen.application.domain.UIDecorateProgressEntity;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

/**
 * 装修进度明细界面
 */
public class DecorateProgressDetailsFragment extends BaseFragment {
	private static final String TAG = "DecoProgDetailsFm";
	/**
	 * One template list per tab, indexed by fragmentIndex from 0 to 4. The order of each inner
	 * list fixes both the rows shown and the position used to index dataList, so the server's rows
	 * for a tab must arrive in the same order and in at least the same number. The field is
	 * static, so every instance shares it, and it is filled once when the class loads.
	 */
	private static List<List<UIDecorateProgressEntity>> UiLists;
	/**
	 * Maps each one-character role marker to the circle drawable drawn behind it in
	 * createCircleText. Every marker placed in any role array of UiLists needs a key here, because
	 * the looked-up Integer is unboxed straight into setBackgroundResource.
	 */
	private static Map<String, Integer> textColorMaps;
	
	static {
		UiLists = new ArrayList<List<UIDecorateProgressEntity>>();
		textColorMaps = new HashMap<String, Integer>();
		textColorMaps.put("监", R.drawable.circle_decorate_zi);
		textColorMaps.put("设", R.drawable.circle_decorate_red);
		textColorMaps.put("业", R.drawable.circle_decorate_blue);
		textColorMaps.put("材", R.drawable.circle_decorate_green);
		textColorMaps.put("工", R.drawable.circle_decorate_yellow);
		
		/*====== fragmentIndex = 0 ==========================================================*/
		List<UIDecorateProgressEntity> list1 = new ArrayList<UIDecorateProgressEntity>();
		// In these rows, the strings holding "#" followed by digits are help-article entries. The
		// click code splits them on "\r\n" into entries, and the popups split each entry on "#"
		// into a button label and an integer article id.
		list1.add(new UIDecorateProgressEntity(
				"验房", "(拍照帮助)", "验房照片", 
				"各房间裸照，想看就看", "验房注意事项#1100", 
				new String[]{"业","设"}, false));
		list1.add(new UIDecorateProgressEntity(
				"看装饰公司", "(栏目帮助)", "装饰公司", 
				"收藏的装饰公司联系方式、优惠活动", "如何选择装饰公司#1101", 
				new String[]{"业"}, true));
		list1.add(new UIDecorateProgressEntity(
				"看设计师", "(栏目帮助)", "设计师", 
				"收藏的设计师作品、联系方式", "如何选择设计师#1102", 
				new String[]{"业"}, true));
		list1.add(new UIDecorateProgressEntity(
				"看工长", "(栏目帮助)", "工长", 
				"收藏的工长联系方式", "如何选择工长#1103", 
				new String[]{"业"}, true));
		// This help text holds three "\r\n"-separated entries, so the popup for this row shows one
		// inner button plus three article buttons. The list row itself shows only the text before
		// the first "#".
		list1.add(new UIDecorateProgressEntity(
				"看美图", "(栏目帮助)", "美图", 
				"收藏的参考图片", "如何确定装修风格#1104\r\n参考图上是什么最让你心动#1105\r\n如何用好参考图#1106", 
				new String[]{"业"}, true));
		// Added first, so this list is UiLists.get(0); the add order in this block fixes each
		// tab's index.
		UiLists.add(list1);
		
		/*====== fragmentIndex = 1 ========================================================= */
		List<UIDecorateProgressEntity> list2 = new ArrayList<UIDecorateProgressEntity>();
		// Tab 1 rows carry two role arrays, one for each child entry. createAndFill2 draws them as
		// two circle rows, and showPopupWindow2 checks the first for child 0 and the second for
		// child 1.
		list2.add(new UIDecorateProgressEntity(
				"定家具", "家具照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定家电", "家电照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定采暖", "采暖照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定水路材料", "材料照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定电路材料", "材料照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定洁具", "洁具照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定瓷砖地砖", "材料照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定过门石、窗台石", "材料照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定厨框", "厨框照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定门", "门照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定木工材料", "材料照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定衣柜", "衣柜照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定厨卫吊顶", "材料照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定木地板", "地板照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定油漆乳胶漆", "材料照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定灯", "灯照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定窗帘", "窗帘照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定壁纸", "壁纸照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定五金", "五金照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		list2.add(new UIDecorateProgressEntity(
				"定其他", "其他照片", "到场照片", "", 
				new String[]{"业"}, new String[]{"监","业","工"}));
		// Becomes UiLists.get(1), the list the adapter and showPopupWindow2 use for fragmentIndex
		// 1.
		UiLists.add(list2);
		
		/*====== fragmentIndex = 2 ========================================================= */
		List<UIDecorateProgressEntity> list3 = new ArrayList<UIDecorateProgressEntity>();
		// Tab 2 rows have the same shape as tab 0. Both are drawn by createAndFill with the same
		// row layout, but their inner popup buttons open different upload screens.
		list3.add(new UIDecorateProgressEntity(
				"平面布置图", "(栏目帮助)", "上传CAD", 
				"平面存置是设计中的灵魂", "一篇文章教会你看CAD图#1107", 
				new String[]{"设","业"}, false));
		list3.add(new UIDecorateProgressEntity(
				"效果图", "(栏目帮助)", "上传3D效果图", 
				"3D软件做的效果图细节最好", "什么是好效果图#1108", 
				new String[]{"设"}, false));
		list3.add(new UIDecorateProgressEntity(
				"施工图", "(栏目帮助)", "上传施工图", 
				"施工图能反映出施工细节", "教你看施工图#1109\r\n一套完整的施工图包含哪些#1110", 
				new String[]{"设"}, false));
		list3.add(new UIDecorateProgressEntity(
				"橱柜图", "(栏目帮助)", "上传橱柜图", 
				"橱柜图决定了厨房的电路", "橱柜小常识#1111", 
				new String[]{"材","设"}, false));
		list3.add(new UIDecorateProgressEntity(
				"定制家具图", "(栏目帮助)", "上传定制图", 
				"定制的衣柜等，尺寸量身定做", "定制衣柜的一些参数#1112", 
				new String[]{"材","设"}, false));
		list3.add(new UIDecorateProgressEntity(
				"预算", "(栏目帮助)", "上传预算", 
				"谁不想钱少花，效果还要好呢", "教你看预算#1113", 
				new String[]{"设"}, false));
		list3.add(new UIDecorateProgressEntity(
				"合同", "(栏目帮助)", "上传合同", 
				"怕纠纷就要多看看下面关于合同的文章", "教你几招合同补充条款#1114", 
				new String[]{"设"}, false));
		UiLists.add(list3);
		
		/*====== fragmentIndex = 3 ========================================================= */
		List<UIDecorateProgressEntity> list4 = new ArrayList<UIDecorateProgressEntity>();
		// Tab 3 rows carry a single role array and no help text. A tap on them opens an upload or
		// list screen directly, with no popup.
		list4.add(new UIDecorateProgressEntity(
				"原状交接", "原状照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"结构拆改", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"砌墙", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"与橱柜商量水电定位", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"水路施工", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"电路施工", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"防水施工", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"铺砖、泥瓦", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"定橱柜尺寸", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"木工施工", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"油漆施工", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"安装施工", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"保洁", "施工照片", "", new String[]{"监","设","工"}));
		list4.add(new UIDecorateProgressEntity(
				"空气检测", "施工照片", "", new String[]{"监","设","工"}));
		UiLists.add(list4);
		
		/*====== fragmentIndex = 4 ========================================================= */
		List<UIDecorateProgressEntity> list5 = new ArrayList<UIDecorateProgressEntity>();
		// Tab 4 rows differ in shape, with some empty labels and null role arrays. createAndFill5
		// hides any oval whose text is empty and skips null role arrays, and showPopupWindow4 has
		// a separate branch for each row position.
		list5.add(new UIDecorateProgressEntity(
				"软装", "现场照片", "软装设计", "", 
				"", "", 
				new String[]{"监","设","业"}, new String[]{"监","设"}, null));
		list5.add(new UIDecorateProgressEntity(
				"施工决算", "施工减项", "施工增项", "上传决算", 
				"", "", 
				new String[]{"监","设","工","业"}, new String[]{"监","设","工","业"}, new String[]{"监","设","工","业"}));
		list5.add(new UIDecorateProgressEntity(
				"保修凭证", "上传保单", "预约维修", "", 
				"", "", 
				new String[]{"监"}, new String[]{"业"}, null));
		// Null role arrays are skipped when the row is drawn. This row offers only help entries,
		// which showPopupWindow4's position 3 branch turns into article buttons.
		list5.add(new UIDecorateProgressEntity(
				"定期更换", "", "", "", 
				"有哪些要定期更换的产品#1115\r\n怎么防范类似隐患#1116", "", 
				null, null, null));
		// Last add, so tab 4 is UiLists.get(4); an index above 4 would have no template list.
		UiLists.add(list5);
	}

	/*====== private field ==================================================== */
	private View root;
	/**
	 * Tab index, 0 to 4. It selects the template list in UiLists, the request code, the row layout
	 * in MyAdapter and the click behavior in initView.
	 */
	private int fragmentIndex;
	private ListView listView;
	/**
	 * Created only after the first successful load, in the same callback that fills dataList. A
	 * non-empty dataList therefore implies a non-null adapter, which setUserVisibleHint relies on.
	 */
	private MyAdapter adapter;
	
	/** 装修进度接口中传递的参数(codeParam) */
	private String codeParam;
	
	/** 构造时传入的装修进度Domain */
	private DecorateProgress intentDomain;
	
	/** 我的权限  */
	private List<String> myPermissions;
	
	/** 记录数据 */
	private List<DecorateProgressDetail> dataList = new ArrayList<DecorateProgressDetail>();
	
	/** 记录点击的position和childposition */
	private int pressPosition, pressChildPostiton;
	
	
	/**
	 * The framework re-creates fragments through the no-argument constructor; the arguments set
	 * here bring the fields back to that instance in onCreateView.
	 */
	@SuppressLint("ValidFragment")
	public DecorateProgressDetailsFragment(int fragmentIndex, DecorateProgress intentDomain) {
		this.fragmentIndex = fragmentIndex;
		this.intentDomain = intentDomain;
		
		// Maps the tab index to the server's code: 0 gives "1", 1 gives "3", 2 gives "2", 3 gives
		// "4" and 4 gives "5", so tabs 1 and 2 are swapped relative to the numbers. Any other
		// index leaves codeParam null, and it goes into the request as null.
		switch (fragmentIndex) {
		case 0:	codeParam = "1";	break;
		case 1:	codeParam = "3";	break;
		case 2:	codeParam = "2";	break;
		case 3:	codeParam = "4";	break;
		case 4:	codeParam = "5";	break;
		}
		Bundle args = new Bundle();
		args.putInt("fragmentIndex", fragmentIndex);
		args.putString("codeParam", codeParam);
		args.putSerializable("intentDomain", intentDomain);
		setArguments(args);
	}
	
	/**
	 * The framework's constructor: fragmentIndex, intentDomain and codeParam are read from the
	 * arguments in onCreateView.
	 */
	public DecorateProgressDetailsFragment() {
	}

	/**
	 * Builds the signed-in user's role markers. The user gets "业" when their id equals the
	 * progress owner's id, plus at most one marker from the user type (1, 4, 5 or 6). Someone who
	 * is neither the owner nor one of those types gets an empty list, so every verifyPermissions
	 * check fails for them. This dereferences intentDomain, so it must run after the arguments are
	 * read.
	 */
	private void initMyPermissions() {
		myPermissions = new ArrayList<String>();
		
		long owerUid = intentDomain.getOwerUid();
		long userID = UserManager.getUserID(mSetting);
		
		//1.如果是业主
		if(owerUid == userID) {
			// Owner status and type are independent checks. An owner whose type is 1 ends up with
			// ["业", "设"].
			myPermissions.add("业");
		}
		
		//2.通过type来判断他的身份
		int type = UserManager.getUser(mSetting).getType();
		
		//1:设计师，4:工长，5:监理，6:材料
		if(type == 1) myPermissions.add("设");
		if(type == 4) myPermissions.add("工");
		if(type == 5) myPermissions.add("监");
		if(type == 6) myPermissions.add("材");
	}
		
	/** 传入权限数组，判断我的权限中是否包含其中任意一个 */
	private boolean verifyPermissions(String[] permissions) {
		// Returns true on the first marker that permissions and myPermissions share. Example:
		// myPermissions ["工"] against {"监","业","工"} matches at the third element, while against
		// {"业"} it returns false. permissions must be non-null and initMyPermissions must have
		// run, otherwise the loops throw.
		String permission = null;
		
		for (int i = 0; i < permissions.length; i++) {
			permission = permissions[i];
			
			for (int j = 0; j < myPermissions.size(); j++) {
				String myPermission = myPermissions.get(j);
				
				if(myPermission.equals(permission)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Builds the view only on the first call; later calls hand back the same root. Because
	 * onDestroyView detaches it instead of dropping it, the list, adapter and dataList survive the
	 * view being torn down, and no second load happens. The arguments are read here because an
	 * instance re-created by the framework reaches this point with only its Bundle.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView 执行.. fragmentIndex = " + fragmentIndex);
		
		if(root == null) {
			fragmentIndex = getArguments().getInt("fragmentIndex");
			codeParam = getArguments().getString("codeParam");
			intentDomain = (DecorateProgress) getArguments().getSerializable("intentDomain");
			// Inflated without a parent, so it can be returned to the framework and attached again
			// after onDestroyView has removed it.
			root = View.inflate(getActivity(), R.layout.fm_decorate_progress_details, null);
			
			listView = (ListView) root.findViewById(R.id.lv_fdpd_listView);
			// initView only wires the click listener, so its place in the sequence is free.
			// initMyPermissions must come after the argument reads above.
			initView();
			initMyPermissions();
			// The pager marks its first page visible before attaching it; that page loads here.
			if(getUserVisibleHint()) getDataFromServer();
		}
		
		return root;
	}
	
	/**
	 * Detaches the cached root from its old container. A View can have only one parent, so
	 * returning an attached root from the next onCreateView would make the framework's addView
	 * throw.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.v(TAG, "onDestroyView 执行.. fragmentIndex = " + fragmentIndex);
		if(root != null) {
			((ViewGroup) root.getParent()).removeView(root);
		}
	}
	
	/**
	 * Lazy loading for pager tabs. When this tab becomes visible and its view already exists, it
	 * fetches once if nothing is loaded; otherwise it redraws, so counts changed by the event
	 * handlers while the tab was hidden show up. Before onCreateView, root is null and nothing
	 * happens here; onCreateView then performs the first load itself.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if(getUserVisibleHint() && root != null) {
			//防止滑动的时候多次加载数据
			if(dataList.size() == 0) {
				getDataFromServer();
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/** 初始化View */
	private void initView() {
		// Each tap records pressPosition, which onSubmitSuccessOnB later uses to find the row
		// whose counts changed. The position indexes both dataList and the tab's template list, so
		// a tap needs the data to have loaded first.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * 
			 * @param position item的position
			 * @param view item的View
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				pressPosition = position;
				
				switch (fragmentIndex) {
				case 0:
					// Tab 0: the popup's single inner button is the title of the row's first child
					// entry. The template help text supplies one article button per "\r\n" line.
					String ftitle2 = dataList.get(position).getList().get(0).getFtitle();
					UIDecorateProgressEntity uiItem = UiLists.get(0).get(position);
					String[] splits = uiItem.content2.split("\r\n");
					
					showPopupWindow1(new String[]{ftitle2}, splits, position);
					break;
					
				// Tab 1: one popup button per child entry, labelled with the child titles in
				// order. The parent title is passed along so the second button can build its
				// screen title from it.
				case 1:
					DecorateProgressDetail decorateProgressDetail = dataList.get(position);
					List<DecorateProgressDetail> list = decorateProgressDetail.getList();
					String[] arr = new String[list.size()];
					
					for (int i = 0; i < list.size(); i++) {
						String ftitle = list.get(i).getFtitle();
						arr[i] = ftitle;
					}
					
					showPopupWindow2(arr, decorateProgressDetail.getFtitle(), position);
					break;
					
				case 2:
					// Tab 2 builds the same inner and outer arrays as tab 0, but showPopupWindow3
					// decides which upload screen each inner button opens.
					String ftitle3 = dataList.get(position).getList().get(0).getFtitle();
					uiItem = UiLists.get(2).get(position);
					splits = uiItem.content2.split("\r\n");
					
					showPopupWindow3(new String[]{ftitle3}, splits, position);
					break;
					
				// Tab 3 has no popup. With no uploaded details (detailCount 0), the user reaches
				// the upload screen if one of the row's roles matches, or sees a toast otherwise.
				// Once any detail exists, the tap opens the detail list instead, whatever the
				// user's roles.
				case 3:
					DecorateProgressDetail dpd = dataList.get(position).getList().get(0);
					int detailCount = dpd.getDetailCount();
					
					if(detailCount == 0) {
						//入口不一样，权限数组也不一样.
						boolean verifyPermissions = verifyPermissions(UiLists.get(3).get(position).arrs1);
						
						if(verifyPermissions) {
							Intent intent = new Intent(getActivity(), AddNewDecorateProgressDActivity.class);
							intent.putExtra("String_title", dpd.getFtitle());
							intent.putExtra("String_picDes", "不同的工序需要上传的关键点照片,\n是不一样的，请看下面的帮助");
							intent.putExtra("DecorateProgressDetail", dpd);
							
							startActivity(intent);
						} else {
							ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
						}
					} else {
						Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
						intent.putExtra("String_title", dpd.getFtitle());
						intent.putExtra("DecorateProgressDetail", dpd);
						intent.putExtra("int_fragment_index", fragmentIndex);
						
						startActivity(intent);
					}
					break;
					
				// Tab 4: inner buttons come from the child titles, with none when the row has no
				// child list. Outer buttons come from the template help text.
				case 4:
					DecorateProgressDetail detail = dataList.get(position);
					List<DecorateProgressDetail> list4 = detail.getList();
					String[] arrInner;
					
					if(list4 == null) {
						arrInner = new String[0];
					} else {
						arrInner = new String[list4.size()];
						
						for (int i = 0; i < list4.size(); i++) {
							String ftitle = list4.get(i).getFtitle();
							arrInner[i] = ftitle;
						}
					}
					
					uiItem = UiLists.get(4).get(position);
					String content2 = uiItem.content2;
					
					// Splitting an empty string would yield one empty entry, and that entry would
					// become a blank popup button. An empty array is passed instead.
					if(!TextUtils.isEmpty(content2)) {
						String[] outer = content2.split("\r\n");
						showPopupWindow4(arrInner, outer, position);
					} else {
						showPopupWindow4(arrInner, new String[0], position);
					}
					break;
				}
			}
		});
	}
		
	/** 请求装饰帮助的数据 */	
	private void getDecorateDataFromServer() {
		// Fetches the picture help data with a GET and no parameters. The progress dialog was
		// opened by the caller in showPopupWindow1 and is closed here on both success and error.
		// On success the JSON goes through parserAndShowData, which also stores it so the next tap
		// can skip the request.
		NetworkEngine engine = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyGet("http://api.decorapp.example/pictures", null, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				CustomDialog.closeProgressDialog();
				parserAndShowData(true, jsonStr);
			}
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}
	
	/** 解析数据，并显示 */
	private void parserAndShowData(boolean isSaveCache, String jsonStr) {
		// Expects an object with errorCode and data, where data is an array of Picture. Each
		// Picture's typelist and list fields are themselves JSON array strings, parsed in a second
		// pass into PictureInner lists. Only the first Picture is used. A missing key throws
		// JSONException, which is only printed, so nothing opens.
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int errorCode = jsonObject.getInt("errorCode");
			
			if(errorCode == 0) {
				String data = jsonObject.getString("data");
				List<Picture> pictures = JSON.parseArray(data, Picture.class);
				
				// A null or empty array skips both the gallery and the save below, so an unusable
				// response is not stored by this method and the next tap goes through the same
				// path again.
				if(pictures != null && pictures.size() > 0) {
					Picture picture = pictures.get(0);
					
					String typelist = picture.getTypelist();
					List<PictureInner> typeInners = JSON.parseArray(typelist, PictureInner.class);
					picture.setTypeLists(typeInners);
				
					String list = picture.getList();
					List<PictureInner> picInners = JSON.parseArray(list, PictureInner.class);
					picture.setPicLists(picInners);
					
					Intent intent = new Intent(getActivity(), GalleryListActivity.class);
					// The cast selects the Serializable overload of putExtra. It succeeds only if
					// the list object returned by getTypeLists implements Serializable; otherwise
					// it throws ClassCastException before the gallery starts.
					intent.putExtra("List_domain", (Serializable) picture.getTypeLists());
					intent.putExtra("String_title", "看美图");
					startActivity(intent);
					
					// Saved after the gallery has been launched, so the next tap on the same
					// button reads it back through SpManager.getDecorateHelpJson and skips the
					// request.
					SpManager.saveDecorateHelpJson(mSetting, jsonStr);
				}
			} else {
				Log.e(TAG, "errorCode != 0");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 对应fragmentIndex = 0的菜单 */
	private void showPopupWindow1(String[] circleInnerStrs, String[] circleOuterStrs, final int position) {
		// Builds parallel arrays of labels, colors and listeners for PhotoPopupWindows: inner
		// entries first in red, then one dark-blue help-article button per outer string. Example:
		// the 看美图 row, with one inner title and its three help entries, gives 1 + 3 = 4 buttons.
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(getActivity(), getActivity());
		
		String[] strArr = new String[circleInnerStrs.length + circleOuterStrs.length];
		int[] colors = new int[circleInnerStrs.length + circleOuterStrs.length];
		View.OnClickListener[] listeners = new View.OnClickListener[circleInnerStrs.length + circleOuterStrs.length];
		
		//1.参数设置
		for (int i = 0; i < circleInnerStrs.length; i++) {
			// Row 0 shows the child title as it is; every other row prefixes it with "看".
			if(position == 0) {
				strArr[i] = circleInnerStrs[i];	
			} else {
				strArr[i] = "看" + circleInnerStrs[i];
			}
				
			colors[i] = R.color.app_decorate_red;
			
			listeners[i] = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Within this handler, row 0 is the only row with an upload-or-list flow. Rows
					// 1 to 4 are browse shortcuts chosen by position below.
					if(position == 0) {
						DecorateProgressDetail dpd = dataList.get(position).getList().get(0);
						int detailCount = dpd.getDetailCount();
						
						// A zero count means nothing uploaded yet, so the upload screen is
						// offered. Otherwise the existing entries are listed, whatever the user's
						// roles.
						if(detailCount == 0) {
							boolean verifyPermissions = verifyPermissions(UiLists.get(0).get(position).arrs1);
							
							if(verifyPermissions) {
								Intent intent = new Intent(getActivity(), AddNewDecorateProgressAActivity.class);
								intent.putExtra("String_title", dpd.getFtitle());
								intent.putExtra("DecorateProgressDetail", dpd);
								startActivity(intent);
							} else {
								ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
							}
						} else {
							//已有条目，跳转到List列表
							Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
							intent.putExtra("String_title", dpd.getFtitle());
							intent.putExtra("DecorateProgressDetail", dpd);
							intent.putExtra("int_fragment_index", fragmentIndex);
							startActivity(intent);
						}
					} else {
						// Positions 1 to 3 open NearbyListActivity with a content code per list:
						// "7", "1" and "4" respectively. Position 4 opens the picture gallery.
						switch (position) {
						case 1:
							Intent intent = new Intent(getActivity(), NearbyListActivity.class);
							intent.putExtra("String_content", "7");
							intent.putExtra("String_title", "看装修公司");
							startActivity(intent);
							break;
							
						case 2:
							Intent intent2 = new Intent(getActivity(), NearbyListActivity.class);
							intent2.putExtra("String_content", "1");
							intent2.putExtra("String_title", "看设计师");
							startActivity(intent2);
							break;
							
						case 3: 
							Intent intent3 = new Intent(getActivity(), NearbyListActivity.class);
							intent3.putExtra("String_content", "4");
							intent3.putExtra("String_title", "看工长");
							startActivity(intent3);
							break;
							
						case 4:
							// Uses the stored help JSON when there is one. Otherwise it shows a
							// progress dialog, which getDecorateDataFromServer closes when its
							// request ends.
							String decorateHelpJson = SpManager.getDecorateHelpJson(mSetting);
							
							if(TextUtils.isEmpty(decorateHelpJson)) {
								CustomDialog.showProgressDialog(getActivity());
								getDecorateDataFromServer();
							} else {
								parserAndShowData(false, decorateHelpJson);
							}
							break;
						}
					}
					// Runs after every branch, including the permission toast, so the popup always
					// closes on a tap.
					popupWindows.dismiss();
				}
			};
		}
		
		for (int i = 0; i < circleOuterStrs.length; i++) {
			// Each outer entry is "label#id". The label becomes the button text and the part after
			// the first "#" is parsed as the article id. Example: "如何选择工长#1103" gives the label
			// 如何选择工长 and the id 1103. An entry without "#", or with a non-numeric id, throws while
			// the popup is being built.
			strArr[circleInnerStrs.length + i] = circleOuterStrs[i].split("#")[0];
			colors[circleInnerStrs.length + i] = R.color.app_txt_blue_dark;
		
			// Parsed once while the popup is built and captured as a final local, so each button
			// opens its own article id.
			final int id = Integer.parseInt(circleOuterStrs[i].split("#")[1]);
			listeners[circleInnerStrs.length + i] = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DecorateNewsDetailActivity.class);
					intent.putExtra("int_id", id);
					startActivity(intent);
					popupWindows.dismiss();
				}
			};
		}
		
		popupWindows.init(strArr, colors, listeners);
		// The popup is anchored to the list view and reflects dataList as of each click, because
		// every handler looks its row up again when tapped.
		popupWindows.show(root.findViewById(R.id.lv_fdpd_listView));
	}
	 
	/** 对应fragmentIndex = 1的菜单 */
	private void showPopupWindow2(String[] strArr, final String ftitle, final int position) {
		// One red button per child title. Button 0 acts on child 0 and checks the template's first
		// role array; every later button acts on child 1 and checks the second. The row needs at
		// least two children whenever a second button exists.
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(getActivity(), getActivity());
		
		final int len = strArr.length;
		int[] colors = new int[len];
		View.OnClickListener[] listeners = new View.OnClickListener[len];
		
		for (int i = 0; i < len; i++) {
			colors[i] = R.color.app_decorate_red;
			// Captured per iteration, so each handler uses its own button's label as the screen
			// title or picture description.
			final String title = strArr[i];
			
			if(i == 0) {
				listeners[0] = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DecorateProgressDetail dpd = dataList.get(position);
						// Read at click time, so an upload or delete reported by the event
						// handlers while the popup was open is taken into account.
						int detailCount = dpd.getList().get(0).getDetailCount();
						
						if(detailCount == 0) {
							boolean verifyPermissions = verifyPermissions(UiLists.get(1).get(position).arrs1);
							
							if(verifyPermissions) {
								Intent intent = new Intent(getActivity(), AddNewDecorateProgressBActivity.class);
								intent.putExtra("String_title", title);
								intent.putExtra("String_picDes", title);
								intent.putExtra("DecorateProgressDetail", (Serializable)dpd.getList().get(0));
								startActivity(intent);
								
								// Stored together with the upload launch. pressPosition already
								// equals position from onItemClick, and the child index records
								// which of the two entries was opened.
								pressPosition = position;
								pressChildPostiton = 0;
							} else {
								ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
							}
						} else {
							Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
							intent.putExtra("String_title", title);
							intent.putExtra("DecorateProgressDetail", (Serializable)dpd.getList().get(0));
							intent.putExtra("int_fragment_index", fragmentIndex);
							startActivity(intent);
						}
						
						popupWindows.dismiss();
					}
				};
			} else {
				listeners[i] = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DecorateProgressDetail dpd = dataList.get(position);
						int detailCount = dpd.getList().get(1).getDetailCount();
						
						if(detailCount == 0) {
							boolean verifyPermissions = verifyPermissions(UiLists.get(1).get(position).arrs2);
							
							if(verifyPermissions) {
								Intent intent = new Intent(getActivity(), AddNewDecorateProgressBActivity.class);
								// The screen title drops the first character of the parent title
								// and appends the button text; a parent title "定家具" would give
								// "家具" followed by the button label. The parent title must be
								// non-empty, or substring(1) throws.
								intent.putExtra("String_title", ftitle.substring(1, ftitle.length()) + title);
								intent.putExtra("String_picDes", title);
								intent.putExtra("DecorateProgressDetail", (Serializable)dpd.getList().get(1));
								startActivity(intent);	
								
								pressPosition = position;
								pressChildPostiton = 1;
							} else {
								ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
							}
						} else {
							Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
							intent.putExtra("String_title", ftitle.substring(1, ftitle.length()) + title);
							intent.putExtra("DecorateProgressDetail", (Serializable)dpd.getList().get(1));
							intent.putExtra("int_fragment_index", fragmentIndex);
							startActivity(intent);
						}
						
						popupWindows.dismiss();
					}
				};
			}
		}
		
		popupWindows.init(strArr, colors, listeners);
		popupWindows.show(root.findViewById(R.id.lv_fdpd_listView));
	} 

	/** 对应fragmentIndex = 2的菜单 */
	private void showPopupWindow3(String[] circleInnerStrs, String[] circleOuterStrs, final int position) {
		// Same layout as showPopupWindow1 without the "看" prefix. Row 0's inner button opens
		// AddNewDecorateProgressCActivity, and every other row's opens
		// AddNewDecorateProgressDActivity with the child title as the picture description. Both
		// fall back to the detail list once details exist.
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(getActivity(), getActivity());
		
		String[] strArr = new String[circleInnerStrs.length + circleOuterStrs.length];
		int[] colors = new int[circleInnerStrs.length + circleOuterStrs.length];
		View.OnClickListener[] listeners = new View.OnClickListener[circleInnerStrs.length + circleOuterStrs.length];
		
		//1.参数设置
		for (int i = 0; i < circleInnerStrs.length; i++) {
			strArr[i] = circleInnerStrs[i];	
			colors[i] = R.color.app_decorate_red;
			
			listeners[i] = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The two branches differ only in the upload screen launched and the extra
					// String_picDes; the detailCount test, the permission check and the list
					// fallback are the same.
					if(position == 0) {
						DecorateProgressDetail dpd = dataList.get(position).getList().get(0);
						int detailCount = dpd.getDetailCount();
						
						if(detailCount == 0) {
							boolean verifyPermissions = verifyPermissions(UiLists.get(2).get(position).arrs1);
							
							if(verifyPermissions) {
								Intent intent = new Intent(getActivity(), AddNewDecorateProgressCActivity.class);
								intent.putExtra("String_title", dpd.getFtitle());
								intent.putExtra("DecorateProgressDetail", dpd);
								startActivity(intent);
							} else {
								ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
							}
						} else {
							Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
							intent.putExtra("String_title", dpd.getFtitle());
							intent.putExtra("DecorateProgressDetail", dpd);
							intent.putExtra("int_fragment_index", fragmentIndex);
							startActivity(intent);
						}
					} else {
						DecorateProgressDetail dpd = dataList.get(position).getList().get(0);
						int detailCount = dpd.getDetailCount();
						
						if(detailCount == 0) {
							boolean verifyPermissions = verifyPermissions(UiLists.get(2).get(position).arrs1);
							
							if(verifyPermissions) {
								Intent intent = new Intent(getActivity(), AddNewDecorateProgressDActivity.class);
								intent.putExtra("String_title", dpd.getFtitle());
								intent.putExtra("String_picDes", dpd.getFtitle());
								intent.putExtra("DecorateProgressDetail", dpd);
								startActivity(intent);
							} else {
								ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
							}
						} else {
							Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
							intent.putExtra("String_title", dpd.getFtitle());
							intent.putExtra("DecorateProgressDetail", dpd);
							intent.putExtra("int_fragment_index", fragmentIndex);
							startActivity(intent);
						}
					}
					popupWindows.dismiss();
				}
			};
		}
		
		for (int i = 0; i < circleOuterStrs.length; i++) {
			// Outer entries are parsed exactly as in showPopupWindow1: the text before the first
			// "#" becomes the label and the text after it the article id.
			strArr[circleInnerStrs.length + i] = circleOuterStrs[i].split("#")[0];
			colors[circleInnerStrs.length + i] = R.color.app_txt_blue_dark;
		
			final int id = Integer.parseInt(circleOuterStrs[i].split("#")[1]);
			listeners[circleInnerStrs.length + i] = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DecorateNewsDetailActivity.class);
					intent.putExtra("int_id", id);
					startActivity(intent);
					popupWindows.dismiss();
				}
			};
		}
		
		popupWindows.init(strArr, colors, listeners);
		popupWindows.show(root.findViewById(R.id.lv_fdpd_listView));
	}

	/** 对应fragmentIndex = 4的菜单 */
	private void showPopupWindow4(String[] circleInnerStrs, String[] circleOuterStrs, final int position) {
		// Labels are laid out inner first, then outer, as in the other popups, but the behavior is
		// chosen by row position. Rows 0 to 2 wire upload-or-list handlers per child index, row 3
		// wires article buttons only, and any other row just toasts the tapped button's text.
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(getActivity(), getActivity());
		
		final int len = circleInnerStrs.length + circleOuterStrs.length; 
		int[] colors = new int[len];
		String[] itemArr = new String[len];
		View.OnClickListener[] listeners = new View.OnClickListener[len];
		
		//1.参数配置
		for (int i = 0; i < circleInnerStrs.length; i++) {
			itemArr[i] = circleInnerStrs[i];
		}
		
		for (int i = 0; i < circleOuterStrs.length; i++) {
			itemArr[circleInnerStrs.length + i] = circleOuterStrs[i].split("#")[0];
		}
		
		//2.处理布局行为
		if(position == 0) {
			// The loop runs to len but reads circleInnerStrs[i], so rows 0 to 2 need an empty
			// outer array, meaning empty template help text. One inner title per child is
			// expected.
			for (int i = 0; i < len; i++) {
				colors[i] = R.color.app_decorate_red;
				final String title = circleInnerStrs[i];
				
				if(i == 0) {
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Child 0 of row 0 is checked against the first role array and
							// uploaded through AddNewDecorateProgressDActivity, with the button
							// label as both title and description.
							final DecorateProgressDetail dpd = dataList.get(position).getList().get(0);
							int detailCount = dpd.getDetailCount();
							
							if(detailCount == 0) {
								boolean verifyPermissions = verifyPermissions(UiLists.get(4).get(position).arrs1);
								
								if(verifyPermissions) {
									Intent intent = new Intent(getActivity(), AddNewDecorateProgressDActivity.class);
									intent.putExtra("String_title", title);
									intent.putExtra("String_picDes", title);
									intent.putExtra("DecorateProgressDetail", dpd);
									startActivity(intent);
									
									pressPosition = position;
									pressChildPostiton = 0;
								} else { 
									ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
								}
							} else {
								Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
								intent.putExtra("String_title", title);
								intent.putExtra("DecorateProgressDetail", dpd);
								intent.putExtra("int_fragment_index", fragmentIndex);
								startActivity(intent);
							}
							
							popupWindows.dismiss();
						}
					};
				} else {
					// Every button after the first handles child 1 and the second role array. The
					// screen title comes from the child entry, while the picture description is
					// the button text.
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final DecorateProgressDetail dpd = dataList.get(position).getList().get(1);
							int detailCount = dpd.getDetailCount();
							
							if(detailCount == 0) {
								boolean verifyPermissions = verifyPermissions(UiLists.get(4).get(position).arrs2);
								
								if(verifyPermissions) {
									Intent intent = new Intent(getActivity(), AddNewDecorateProgressDActivity.class);
									intent.putExtra("String_title", dpd.getFtitle());
									intent.putExtra("String_picDes", title);
									intent.putExtra("DecorateProgressDetail", dpd);
									startActivity(intent);
									
									pressPosition = position;
									pressChildPostiton = 1;
								} else {
									ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
								}
							} else {
								Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
								intent.putExtra("String_title", dpd.getFtitle());
								intent.putExtra("DecorateProgressDetail", dpd);
								intent.putExtra("int_fragment_index", fragmentIndex);
								startActivity(intent);
							}
							
							popupWindows.dismiss();
						}
					};
				}
			}
		} else if(position == 1) {
			for (int i = 0; i < len; i++) {
				colors[i] = R.color.app_decorate_red;
				final String title = circleInnerStrs[i];
				
				if(i == 0) {
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final DecorateProgressDetail dpd = dataList.get(position).getList().get(0);
							int detailCount = dpd.getDetailCount();
							
							if(detailCount == 0) {
								boolean verifyPermissions = verifyPermissions(UiLists.get(4).get(position).arrs1);
								
								if(verifyPermissions) {
									// Row 1's first two children use
									// AddNewDecorateProgressEActivity and pass the button text
									// minus its first two characters as String_content. Example: a
									// five-character label passes its last three characters. A
									// label shorter than two characters would make substring
									// throw.
									Intent intent = new Intent(getActivity(), AddNewDecorateProgressEActivity.class);
									intent.putExtra("String_title", title);
									intent.putExtra("String_picDes", title);
									intent.putExtra("String_content", title.substring(2, title.length()));
									intent.putExtra("DecorateProgressDetail", dpd);
									startActivity(intent);
									
									pressPosition = position;
									pressChildPostiton = 0;
								} else {
									ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
								}
							} else {
								Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
								intent.putExtra("String_title", title);
								intent.putExtra("DecorateProgressDetail", dpd);
								intent.putExtra("int_fragment_index", fragmentIndex);
								startActivity(intent);
							}
							
							popupWindows.dismiss();
						}
					};	
				} else if(i == 1) {
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final DecorateProgressDetail dpd = dataList.get(position).getList().get(1);
							int detailCount = dpd.getDetailCount();
							
							if(detailCount == 0) {
								boolean verifyPermissions = verifyPermissions(UiLists.get(4).get(position).arrs2);
								
								if(verifyPermissions) {
									Intent intent = new Intent(getActivity(), AddNewDecorateProgressEActivity.class);
									intent.putExtra("String_title", dpd.getFtitle());
									intent.putExtra("String_picDes", title);
									intent.putExtra("String_content", title.substring(2, title.length()));
									intent.putExtra("DecorateProgressDetail", dpd);
									startActivity(intent);
									
									pressPosition = position;
									pressChildPostiton = 1;
								} else {
									ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
								}
							} else {
								Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
								intent.putExtra("String_title", dpd.getFtitle());
								intent.putExtra("DecorateProgressDetail", dpd);
								intent.putExtra("int_fragment_index", fragmentIndex);
								startActivity(intent);
							}
							
							popupWindows.dismiss();
						}
					};	
				} else {
					// Buttons from index 2 on handle child 2 with the third role array and open
					// the D upload screen, recording child index 2.
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final DecorateProgressDetail dpd = dataList.get(position).getList().get(2);
							int detailCount = dpd.getDetailCount();
							
							if(detailCount == 0) {
								boolean verifyPermissions = verifyPermissions(UiLists.get(4).get(position).arrs3);
								
								if(verifyPermissions) {
									Intent intent = new Intent(getActivity(), AddNewDecorateProgressDActivity.class);
									intent.putExtra("String_title", dpd.getFtitle());
									intent.putExtra("String_picDes", title);
									intent.putExtra("DecorateProgressDetail", dpd);
									startActivity(intent);
									
									pressPosition = position;
									pressChildPostiton = 2;
								} else {
									ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
								}
							} else {
								Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
								intent.putExtra("String_title", dpd.getFtitle());
								intent.putExtra("DecorateProgressDetail", dpd);
								intent.putExtra("int_fragment_index", fragmentIndex);
								startActivity(intent);
							}
							
							popupWindows.dismiss();
						}
					};	
				}
			}
		} else if(position == 2) {
			for (int i = 0; i < len; i++) {
				colors[i] = R.color.app_decorate_red;
				final String title = circleInnerStrs[i];
				
				if(i == 0) {
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final DecorateProgressDetail dpd = dataList.get(position).getList().get(0);
							int detailCount = dpd.getDetailCount();
							
							if(detailCount == 0) {
								boolean verifyPermissions = verifyPermissions(UiLists.get(4).get(position).arrs1);
								
								if(verifyPermissions) {
									// Row 2's first child is the only one here that opens
									// AddNewDecorateProgressFActivity; its second child uses the D
									// screen.
									Intent intent = new Intent(getActivity(), AddNewDecorateProgressFActivity.class);
									intent.putExtra("String_title", title);
									intent.putExtra("String_picDes", title);
									intent.putExtra("DecorateProgressDetail", dpd);
									startActivity(intent);
									
									pressPosition = position;
									pressChildPostiton = 0;
								} else {
									ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
								}
							} else {
								Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
								intent.putExtra("String_title", title);
								intent.putExtra("DecorateProgressDetail", dpd);
								intent.putExtra("int_fragment_index", fragmentIndex);
								startActivity(intent);
							}
							
							popupWindows.dismiss();
						}
					};	
				} else {
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final DecorateProgressDetail dpd = dataList.get(position).getList().get(1);
							int detailCount = dpd.getDetailCount();
							
							if(detailCount == 0) {
								boolean verifyPermissions = verifyPermissions(UiLists.get(4).get(position).arrs2);
								
								if(verifyPermissions) {
									Intent intent = new Intent(getActivity(), AddNewDecorateProgressDActivity.class);
									intent.putExtra("String_title", dpd.getFtitle());
									// A fixed picture description replaces the button label for
									// this child.
									intent.putExtra("String_picDes", "上传问题相片");
									intent.putExtra("DecorateProgressDetail", dpd);
									startActivity(intent);
									
									pressPosition = position;
									pressChildPostiton = 1;
								} else {
									ToastUtil.showShort(getActivity().getApplicationContext(), "暂无上传相关图片");
								}
							} else {
								Intent intent = new Intent(getActivity(), DecorateProgressDetailsListActivity.class);
								intent.putExtra("String_title", dpd.getFtitle());
								intent.putExtra("int_fragment_index", fragmentIndex);
								intent.putExtra("DecorateProgressDetail", dpd);
								startActivity(intent);
							}
							
							popupWindows.dismiss();
						}
					};	
				}
			}
		} else if(position == 3) {
			// Indexing circleOuterStrs by i assumes no inner buttons, meaning no child list for
			// this row. Each button opens the article whose id follows "#".
			for (int i = 0; i < len; i++) {
				colors[i] = R.color.app_txt_blue_dark;
				final int id = Integer.parseInt(circleOuterStrs[i].split("#")[1]);
				
				listeners[i] = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), DecorateNewsDetailActivity.class);
						intent.putExtra("int_id", id);
						startActivity(intent);
						popupWindows.dismiss();
					}
				};
			}
		} else {
			// Any other position only toasts the pressed button's trimmed label; the first button
			// is red and the rest dark blue. The cast to Button relies on PhotoPopupWindows
			// passing its Button to the listener.
			for (int i = 0; i < len; i++) {
				if(i == 0) {
					colors[i] = R.color.app_decorate_red;
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Button btn = (Button) v;
							ToastUtil.showShort(getActivity().getApplicationContext(), btn.getText().toString().trim());
							popupWindows.dismiss();
						}
					};
				} else {
					colors[i] = R.color.app_txt_blue_dark;
					listeners[i] = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Button btn = (Button) v;
							ToastUtil.showShort(getActivity().getApplicationContext(), btn.getText().toString().trim());
							popupWindows.dismiss();
						}
					};
				}
			}
		}
		
		//3.调用方法去显示
		popupWindows.init(itemArr, colors, listeners);
		// Shown over the list view like the other popups; init must run first so the labels,
		// colors and listeners are in place.
		popupWindows.show(root.findViewById(R.id.lv_fdpd_listView));
	}
	
	
	/** 从服务器请求数据 */
	private void getDataFromServer() {
		// Opens the progress dialog, which both callbacks below close, so a failed request does
		// not leave it showing.
		CustomDialog.showProgressDialog(getActivity());
		
		Map<String, String> params = new HashMap<String, String>();
		// The app-wide cache must hold "progressID" before this runs, because toString is called
		// on the value directly. codeParam selects which tab's rows the server returns.
		params.put("progressId", MyApp.getInstance().getCache4Key("progressID").toString());
		params.put("code", codeParam);
		
		NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.decorapp.example/?method=progressCodeList", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				// Only return code 1 counts as success. Any other code is logged and leaves
				// dataList and the list view unchanged, so a later visible-hint call will request
				// again.
				int returnCode = getReturnCode(jsonStr);
				
				switch (returnCode) {
				case 1:
					List<DecorateProgressDetail> parserList = parserList(jsonStr, DecorateProgressDetail.class, "dataList");

					if(parserList != null && parserList.size() > 0) {
						for (int i = 0; i < parserList.size(); i++) {
							//1.设置List
							DecorateProgressDetail dpd = parserList.get(i);
							String child = dpd.getChild();
							
							// Each row's child field is a JSON array string, parsed here into the
							// row's child list. Rows whose child is "[]" are skipped and get no
							// list from this loop. child must be non-null for equals to work.
							if(child.equals("[]")) {
								Log.e(TAG, "........ child.equals('[]') ........");
								continue;
							}
							
							List<DecorateProgressDetail> parseArray = JSON.parseArray(child, DecorateProgressDetail.class);
							dpd.setList(parseArray);
						}
						
						// Appended rather than replaced, so a second successful load would double
						// the rows. That is why setUserVisibleHint loads only while dataList is
						// empty.
						dataList.addAll(parserList);
						
						//2.显示数据
						List<UIDecorateProgressEntity> list = UiLists.get(fragmentIndex);
						adapter = new MyAdapter(list, fragmentIndex);
						listView.setAdapter(adapter);
					}
					break;
					
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
					break;
				}
				
				// Closed after both the success and the logged-failure branches, once parsing is
				// over.
				CustomDialog.closeProgressDialog();
			}
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
        });
	}
	
	/**
	 * Event-bus handler for the tag "onSubmitSuccess". It increments detailCount on each child of
	 * the pressPosition row whose code equals the posted code, then redraws. Example: after an
	 * upload into a child with count 0, its count becomes 1 and its oval turns green. It assumes
	 * the upload came from the last row tapped in this fragment.
	 */
	@Subscriber(tag = "onSubmitSuccess")
	private void onSubmitSuccessOnB(String code) {
		// Before the first load there is no row to update, and dataList.get(pressPosition) would
		// throw.
		if(dataList.size() == 0) return;
		
        //1.更新detailCount的数量
    	DecorateProgressDetail decorateProgressDetail = dataList.get(pressPosition);
    	// A row without a child list (the last one of tab 4) has nothing to count.
    	List<DecorateProgressDetail> list = decorateProgressDetail.getList();
    	if(list == null) return;
    	
    	//2.code匹配的条目数量加1
    	for (int i = 0; i < list.size(); i++) {
    		DecorateProgressDetail d = list.get(i);
			String code2 = d.getCode();
			
			// The posted code must be non-null. Each matching child in the row is counted, so two
			// children sharing a code both increase.
			if(code.equals(code2)) {
				d.setDetailCount(d.getDetailCount() + 1);
			}
		}
    	
		//3.更新数据
    	if(adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
	}
	
	/**
	 * Event-bus handler for the tag "onDeleteSuccess". Unlike the submit handler, it scans every
	 * row rather than only pressPosition, decrementing each child whose code matches, then
	 * redraws.
	 */
	@Subscriber(tag = "onDeleteSuccess")
	private void onDeleteSuccess(String code) {
		/*
		 * 更新:
		 * 1.更新dataList中某个item的图片数量detailCount--
		 * 2.通知adapter, notifyDataChange
		 */
		
		for (int i = 0; i < dataList.size(); i++) {
        	List<DecorateProgressDetail> list = dataList.get(i).getList();
        	if(list == null) continue;
        	
        	for (DecorateProgressDetail dpd : list) {
				String code2 = dpd.getCode();
				
				if(code.equals(code2)) {
					int detailCount = dpd.getDetailCount();
					// Floors the count at zero: 2 becomes 1 and 1 becomes 0, while 0 stays 0, so a
					// delete reported twice cannot drive a count negative.
					if(detailCount != 0) {
						detailCount--;
					}
					
					dpd.setDetailCount(detailCount);
				}
			}
		}
    	
		//更新数据
    	if(adapter != null){
    		adapter.notifyDataSetChanged();
    	}
	}
	
	/**
	 * Builds the row views for one tab. The count and labels come from the template list, the oval
	 * colors from dataList at the same position, and index picks one of four row layouts, with
	 * tabs 0 and 2 sharing one.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<UIDecorateProgressEntity> list;
		private int index;
		
		public MyAdapter(List<UIDecorateProgressEntity> list, int index) {
			this.list = list;
			this.index = index;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects are exposed; the click code reads dataList and UiLists by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			
			switch (index) {
			case 0: 
				view = createAndFill(position, convertView, parent, list);
				break;
				
			case 1:
				view = createAndFill2(position, convertView, parent, list);
				break;
				
			case 2:
				view = createAndFill(position, convertView, parent, list);
				break;
				
			case 3:
				view = createAndFill4(position, convertView, parent, list);
				break;
				
			case 4:
				view = createAndFill5(position, convertView, parent, list);
				break;
			}
			
			return view;
		}

		/**
		 * One field set shared by all four row layouts. ViewUtils.inject looks up each annotated
		 * id in the row view it is given, so one holder class serves every layout.
		 */
		final class ViewHolder {
			@ViewInject(R.id.txt_ifdp_indexTip) private TextView txtIndexTips;
			@ViewInject(R.id.txt_ifdp_title) private TextView txtTitle;
			@ViewInject(R.id.txt_ifdp_bracketContent) private TextView txtBracketContent;	
			@ViewInject(R.id.txt_ifdp_ovalText1) private TextView txtOvalText1;	
			@ViewInject(R.id.txt_ifdp_content1) private TextView txtContent1;		
			
			@ViewInject(R.id.view_baseline) private View viewBaseLine;
			@ViewInject(R.id.ll_ifdp_circleTextContainer1) private LinearLayout linearCircleTextContainer1;
			
			//item_fm_decorate_progress_item_b 有用
			@ViewInject(R.id.txt_ifdp_ovalText2) private TextView txtOvalText2;
			@ViewInject(R.id.ll_ifdp_circleTextContainer2) private LinearLayout linearCircleTextContainer2;
			@ViewInject(R.id.view_line1) private View line1;
			@ViewInject(R.id.view_line2) private View line2;
			
			//item_fm_decorate_progress_item_e 有用
			@ViewInject(R.id.txt_ifdp_ovalText3) private TextView txtOvalText3;
			@ViewInject(R.id.ll_ifdp_circleTextContainer3) private LinearLayout linearCircleTextContainer3;
			@ViewInject(R.id.view_line3) private View line3;
			@ViewInject(R.id.ll_ifdp_linear1) private LinearLayout linear1;
			@ViewInject(R.id.ll_ifdp_linear2) private LinearLayout linear2;
			@ViewInject(R.id.ll_ifdp_linear3) private LinearLayout linear3;
			
			@ViewInject(R.id.txt_ifdp_content2) private TextView txtContent2;
		}
		
		//0 2
		private View createAndFill(int position, View convertView, ViewGroup parent, List<UIDecorateProgressEntity> list) {
			ViewHolder holder;
			
			// The holder is created once per inflated row and kept in the view's tag, so recycled
			// rows skip inflation, injection and typeface setup.
			if(convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_fm_decorate_progress_item_a, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				
				typefaceManager.setTextViewTypeface(holder.txtBracketContent);
				typefaceManager.setTextViewTypeface(holder.txtContent1);
				typefaceManager.setTextViewTypeface(holder.txtContent2);
				typefaceManager.setTextViewTypeface(holder.txtIndexTips);
				typefaceManager.setTextViewTypeface(holder.txtOvalText1);
				typefaceManager.setTextViewTypeface(holder.txtOvalText2);
				typefaceManager.setTextViewTypeface(holder.txtOvalText3);
				typefaceManager.setTextViewTypeface(holder.txtTitle);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//1.基本信息的显示
			UIDecorateProgressEntity uiDecorateProgressEntity = list.get(position);
			// Numbers are shown 1-based: position 0 displays "1".
			holder.txtIndexTips.setText(position + 1 + "");
			holder.txtTitle.setText(uiDecorateProgressEntity.title);
			holder.txtBracketContent.setText(uiDecorateProgressEntity.bracketContent);
			holder.txtOvalText1.setText(uiDecorateProgressEntity.ovalText1);
			holder.txtContent1.setText(uiDecorateProgressEntity.content1);
			
			// Only the first "#" matters for display. For "如何确定装修风格#1104\r\n参考图上是什么最让你心动#1105…",
			// the text shown is 如何确定装修风格, and the tag gets everything between the first and second
			// "#". Help text without "#" would make index 1 throw.
			String[] content2Split = uiDecorateProgressEntity.content2.split("#");
			holder.txtContent2.setText(content2Split[0]);
			holder.txtContent2.setTag(content2Split[1]);
			
			//2. 记录当前权限的显示 *****
			String[] arrs1 = uiDecorateProgressEntity.arrs1;
			// Rebuilt on every bind; createCircleText clears the container first, so a recycled
			// row does not keep the previous row's circles.
			if(arrs1 != null) createCircleText(holder.linearCircleTextContainer1, arrs1);
			
			//3.1 文字的颜色：灰色和绿色 *****
			if(dataList.size() > 0) {
				DecorateProgressDetail decorateProgressDetail = dataList.get(position);
					DecorateProgressDetail dpd = decorateProgressDetail.getList().get(0);
 				int detailCount = dpd.getDetailCount();
 				
 				if(detailCount == 0) {
 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress);
 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_txt_gary_light));
 				} else {
 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_decorate_green_dark));
 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress_green);
 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_decorate_green_dark));
 				}
			}
			
			return convertView;
		}
		
		//1
		private View createAndFill2(int position, View convertView, ViewGroup parent, List<UIDecorateProgressEntity> list) {
			ViewHolder holder;
			
			if(convertView == null) {
				// Layout b holds two ovals, two role-circle rows and two lines, filled from the
				// template's two labels and two role arrays.
				convertView = View.inflate(getActivity(), R.layout.item_fm_decorate_progress_item_b, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				
				typefaceManager.setTextViewTypeface(holder.txtBracketContent);
				typefaceManager.setTextViewTypeface(holder.txtContent1);
				typefaceManager.setTextViewTypeface(holder.txtContent2);
				typefaceManager.setTextViewTypeface(holder.txtIndexTips);
				typefaceManager.setTextViewTypeface(holder.txtOvalText1);
				typefaceManager.setTextViewTypeface(holder.txtOvalText2);
				typefaceManager.setTextViewTypeface(holder.txtOvalText3);
				typefaceManager.setTextViewTypeface(holder.txtTitle);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//1.基本信息的显示
			UIDecorateProgressEntity uiDecorateProgressEntity = list.get(position);
			holder.txtIndexTips.setText(position + 1 + "");
			holder.txtTitle.setText(uiDecorateProgressEntity.title);
			holder.txtOvalText1.setText(uiDecorateProgressEntity.ovalText1);
			holder.txtOvalText2.setText(uiDecorateProgressEntity.ovalText2);
			
			//2. 记录当前权限的显示 *****
			String[] arrs1 = uiDecorateProgressEntity.arrs1;
			if(arrs1 != null) createCircleText(holder.linearCircleTextContainer1, arrs1);
			
			String[] arrs2 = uiDecorateProgressEntity.arrs2;
			if(arrs2 != null) createCircleText(holder.linearCircleTextContainer2, arrs2);
			
			//3.1 文字的颜色：灰色和绿色 *****
			if(dataList.size() > 0) {
				DecorateProgressDetail decorateProgressDetail = dataList.get(position);
				List<DecorateProgressDetail> list2 = decorateProgressDetail.getList();
				
 				// The two ovals are colored independently from children 0 and 1, so each tab 1 row
 				// needs at least two children in dataList.
 				if(list2.get(0).getDetailCount() == 0) {
 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress);
 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_txt_gary_light));
 				} else {
 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_decorate_green_dark));
 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress_green);
 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_decorate_green_dark));
 				}
 				
 				if(list2.get(1).getDetailCount() == 0) {
 					holder.txtOvalText2.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
 					holder.txtOvalText2.setBackgroundResource(R.drawable.corners_lv_decorate_progress);
 					holder.line2.setBackgroundColor(getResources().getColor(R.color.app_txt_gary_light));
 				} else {
 					holder.txtOvalText2.setTextColor(getResources().getColor(R.color.app_decorate_green_dark));
 					holder.txtOvalText2.setBackgroundResource(R.drawable.corners_lv_decorate_progress_green);
 					holder.line2.setBackgroundColor(getResources().getColor(R.color.app_decorate_green_dark));
 				}
			}
			
			return convertView;
		}
		
		//3
		private View createAndFill4(int position, View convertView, ViewGroup parent, List<UIDecorateProgressEntity> list) {
			ViewHolder holder;
			
			if(convertView == null) {
				// Layout d has a single oval and one role-circle row, matching tab 3's one-child
				// rows.
				convertView = View.inflate(getActivity(), R.layout.item_fm_decorate_progress_item_d, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				
				typefaceManager.setTextViewTypeface(holder.txtBracketContent);
				typefaceManager.setTextViewTypeface(holder.txtContent1);
				typefaceManager.setTextViewTypeface(holder.txtContent2);
				typefaceManager.setTextViewTypeface(holder.txtIndexTips);
				typefaceManager.setTextViewTypeface(holder.txtOvalText1);
				typefaceManager.setTextViewTypeface(holder.txtOvalText2);
				typefaceManager.setTextViewTypeface(holder.txtOvalText3);
				typefaceManager.setTextViewTypeface(holder.txtTitle);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//1.基本信息的显示
			UIDecorateProgressEntity uiDecorateProgressEntity = list.get(position);
			holder.txtIndexTips.setText(position + 1 + "");
			holder.txtTitle.setText(uiDecorateProgressEntity.title);
			holder.txtOvalText1.setText(uiDecorateProgressEntity.ovalText1);
			
			//2. 记录当前权限的显示 *****
			String[] arrs1 = uiDecorateProgressEntity.arrs1;
			if(arrs1 != null) createCircleText(holder.linearCircleTextContainer1, arrs1);
			
			//3.1 文字的颜色：灰色和绿色 *****
			if(dataList.size() > 0) {
				DecorateProgressDetail decorateProgressDetail = dataList.get(position);
				DecorateProgressDetail dpd = decorateProgressDetail.getList().get(0);
 				int detailCount = dpd.getDetailCount();
 				
 				if(detailCount == 0) {
 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress);
 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_txt_gary_light));
 				} else {
 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_decorate_green_dark));
 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress_green);
 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_decorate_green_dark));
 				}
			}
			
			return convertView;
		}
		
		//4
		private View createAndFill5(int position, View convertView, ViewGroup parent, List<UIDecorateProgressEntity> list) {
			ViewHolder holder;
			
			if(convertView == null) {
				// Layout e has three oval blocks, each with its own role-circle row and line; tab
				// 4 rows show any subset of them.
				convertView = View.inflate(getActivity(), R.layout.item_fm_decorate_progress_item_e, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				
				typefaceManager.setTextViewTypeface(holder.txtBracketContent);
				typefaceManager.setTextViewTypeface(holder.txtContent1);
				typefaceManager.setTextViewTypeface(holder.txtContent2);
				typefaceManager.setTextViewTypeface(holder.txtIndexTips);
				typefaceManager.setTextViewTypeface(holder.txtOvalText1);
				typefaceManager.setTextViewTypeface(holder.txtOvalText2);
				typefaceManager.setTextViewTypeface(holder.txtOvalText3);
				typefaceManager.setTextViewTypeface(holder.txtTitle);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//1.基本信息的显示
			UIDecorateProgressEntity uiDecorateProgressEntity = list.get(position);
			holder.txtIndexTips.setText(position + 1 + "");
			holder.txtTitle.setText(uiDecorateProgressEntity.title);
			
			// Each oval block is shown only when its label is non-empty. The else branches reset
			// visibility because the row view may be recycled from a row that showed the block.
			if(!TextUtils.isEmpty(uiDecorateProgressEntity.ovalText1)) {
				holder.txtOvalText1.setText(uiDecorateProgressEntity.ovalText1);
				holder.linear1.setVisibility(View.VISIBLE);
			} else {
				holder.linear1.setVisibility(View.GONE);
			}
			
			if(!TextUtils.isEmpty(uiDecorateProgressEntity.ovalText2)) {
				holder.txtOvalText2.setText(uiDecorateProgressEntity.ovalText2);
				holder.linear2.setVisibility(View.VISIBLE);
			} else {
				holder.linear2.setVisibility(View.GONE);
			}
			
			if(!TextUtils.isEmpty(uiDecorateProgressEntity.ovalText3)) {
				holder.txtOvalText3.setText(uiDecorateProgressEntity.ovalText3);
				holder.linear3.setVisibility(View.VISIBLE);
			} else {
				holder.linear3.setVisibility(View.GONE);
			}
			
			//2. 记录当前权限的显示 *****
			String[] arrs1 = uiDecorateProgressEntity.arrs1;
			if(arrs1 != null) createCircleText(holder.linearCircleTextContainer1, arrs1);
			
			String[] arrs2 = uiDecorateProgressEntity.arrs2;
			if(arrs2 != null) createCircleText(holder.linearCircleTextContainer2, arrs2);
			
			String[] arrs3 = uiDecorateProgressEntity.arrs3;
			if(arrs3 != null) createCircleText(holder.linearCircleTextContainer3, arrs3);
			
			//3.2 content2的显示
			String content2 = uiDecorateProgressEntity.content2;
			
			// Non-empty help text must have at least two "\r\n" lines; only the labels of the
			// first two are shown, joined by a line break. Example:
			// "有哪些要定期更换的产品#1115\r\n怎么防范类似隐患#1116" shows those two labels on two lines, without the
			// ids.
			if(TextUtils.isEmpty(content2)) {
				holder.txtContent2.setVisibility(View.GONE);
			} else {
				String[] split = content2.split("\r\n");
				
				String str1 = split[0].split("#")[0];
				String str2 = split[1].split("#")[0];
				holder.txtContent2.setText(str1 + "\r\n" + str2);
				
				holder.txtContent2.setVisibility(View.VISIBLE);
			}
			
			//3.3 文字的颜色：灰色和绿色 *****
			if(dataList.size() > 0) {
				DecorateProgressDetail decorateProgressDetail = dataList.get(position);
				List<DecorateProgressDetail> list2 = decorateProgressDetail.getList();
				
				// These guards allow tab 4 rows with no child list or with fewer than three
				// children. A missing child leaves its oval's colors untouched.
				if(list2 != null && list2.get(0) != null) {
 					if(list2.get(0).getDetailCount() == 0) {
 	 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
 	 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress);
 	 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_txt_gary_light));
 	 				} else {
 	 					holder.txtOvalText1.setTextColor(getResources().getColor(R.color.app_decorate_green_dark));
 	 					holder.txtOvalText1.setBackgroundResource(R.drawable.corners_lv_decorate_progress_green);
 	 					holder.line1.setBackgroundColor(getResources().getColor(R.color.app_decorate_green_dark));
 	 				}
				}
				
				if(list2 != null && list2.size() > 1) {
 					if(list2.get(1).getDetailCount() == 0) {
 	 					holder.txtOvalText2.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
 	 					holder.txtOvalText2.setBackgroundResource(R.drawable.corners_lv_decorate_progress);
 	 					holder.line2.setBackgroundColor(getResources().getColor(R.color.app_txt_gary_light));
 	 				} else {
 	 					holder.txtOvalText2.setTextColor(getResources().getColor(R.color.app_decorate_green_dark));
 	 					holder.txtOvalText2.setBackgroundResource(R.drawable.corners_lv_decorate_progress_green);
 	 					holder.line2.setBackgroundColor(getResources().getColor(R.color.app_decorate_green_dark));
 	 				}
				}
				
				if(list2 != null && list2.size() > 2) {
					if(list2.get(2).getDetailCount() == 0) {
	 					holder.txtOvalText3.setTextColor(getResources().getColor(R.color.app_txt_gary_light));
	 					holder.txtOvalText3.setBackgroundResource(R.drawable.corners_lv_decorate_progress);
	 					holder.line3.setBackgroundColor(getResources().getColor(R.color.app_txt_gary_light));
	 				} else {
	 					holder.txtOvalText3.setTextColor(getResources().getColor(R.color.app_decorate_green_dark));
	 					holder.txtOvalText3.setBackgroundResource(R.drawable.corners_lv_decorate_progress_green);
	 					holder.line3.setBackgroundColor(getResources().getColor(R.color.app_decorate_green_dark));
	 				}
				}
			}
			
			return convertView;
		}
		
		/** 动态添加圆圈里的text */
		private void createCircleText(LinearLayout container, String[] arrs) {
			// Clears first because the container belongs to a row view that may be recycled;
			// without this, circles from earlier binds would pile up.
			container.removeAllViews();
			
			int len = arrs.length;
			for (int i = 0; i < len; i++) {
				TextView textView = new TextView(getActivity());
				
				//大小
				int dip2px = ADKDisplayUtil.dip2px(getActivity(), 18.0f);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip2px, dip2px);
				params.setMargins(0, 0, 10, 0);
				textView.setLayoutParams(params);
				
				//内容
				textView.setText(arrs[i]);
				textView.setGravity(Gravity.CENTER);
				
				//颜色
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
				// The drawable is looked up by the marker text itself, so a marker without a key
				// in textColorMaps fails when the null Integer is unboxed.
				textView.setBackgroundResource(textColorMaps.get(arrs[i]));
				
				typefaceManager.setTextViewTypeface(textView);
				
				container.addView(textView);
			}
		}
    
    }
	
}
