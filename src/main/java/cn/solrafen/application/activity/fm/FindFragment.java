/*
 * Builds the discovery tab. Each time its view is created it inflates the layout, binds views and
 * click handlers through ViewUtils, sets the header and starts the location service. The click
 * handlers each open a list screen. Five nearby entries start NearbyListActivity with a
 * String_content code, and the other three start NearbyList2Activity with a String_types code;
 * each also sends a String_title for the screen heading. The remaining entries open the friend
 * circle and measure-house screens.
 */
package cn.solrafen.application.activity.fm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.DesignerMeasureHouseListActivity;
import cn.solrafen.application.activity.FriendCircleActivity;
import cn.solrafen.application.activity.NearbyList2Activity;
import cn.solrafen.application.activity.NearbyListActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.service.LocationService;
import cn.solrafen.application.ui.MineTitle;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FindFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fm_find, container, false);
        // Injection binds the @ViewInject field and wires each @OnClick method to its view;
        // without it no click handler here would fire.
        ViewUtils.inject(this, view);

        initHead(view);
        initView(view);

        // 启动异步定位
        getActivity().startService(new Intent(getActivity(), LocationService.class));
        return view;
    }

    /**
     * 抬头
     * @param view
     */
    private void initHead(View view) {
        // Hides the back arrow, sets the header title and blanks the right-hand text, so the
        // shared header shows only a title here.
        view.findViewById(R.id.img_head_back).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.txt_head_middle)).setText("发现");
        ((TextView) view.findViewById(R.id.txt_head_right)).setText("");
    }


    /**
     * Bound by ViewUtils.inject in onCreateView; taps on the same id go to goMeasureHouseClick.
     */
    @ViewInject(R.id.minetitle_measureHouse)
    private MineTitle mineTitleMeasureHouseManager;



    private void initView(View view) {
    }

    @OnClick(R.id.txt_decorationCircle)
    public void goDecorationCircleClick(View clickView) {//装修帖子
        // Opens the friend circle screen with no extras.
        Intent intent = new Intent(getActivity(), FriendCircleActivity.class);
        startActivity(intent);
    }
    @OnClick(R.id.minetitle_measureHouse)//跳转到测量家界面
    public void goMeasureHouseClick(View clickView) {
        // Opens the measure-house list with no extras.
        startActivity(new Intent(getContext(), DesignerMeasureHouseListActivity.class));
    }

    @OnClick(R.id.txt_nearby_people)//找人
    public void nearbyPeopleClick(View clickView) {
        Intent intent = new Intent(getActivity(), NearbyListActivity.class);
        // The NearbyListActivity entries differ only in their String_content code and
        // String_title; these handlers pass 0, 2, 1, 4 and 7.
        intent.putExtra("String_content", "0");
        intent.putExtra("String_title", "附近的装友");
        startActivity(intent);
    }
    @OnClick(R.id.txt_nearby_xiaoguotu)//找效果图
    public void nearbyXiaoguoTuClick(View clickView) {
        Intent intent = new Intent(getActivity(), NearbyListActivity.class);
        intent.putExtra("String_content", "2");
        intent.putExtra("String_title", "附近的效果图");
        startActivity(intent);
    }
    @OnClick(R.id.txt_nearby_service)//找装修服务
    public void nearbyServiceClick(View clickView) {
        Intent intent = new Intent(getActivity(), NearbyList2Activity.class);
        // The NearbyList2Activity entries pass their code under String_types instead, here 3, 2
        // and 1.
        intent.putExtra("String_types", "3");
        intent.putExtra("String_title", "附近的装修服务");
        startActivity(intent);
    }
    @OnClick(R.id.txt_nearby_safe)//找建材优惠券
    public void nearbySafeClick(View clickView) {
        Intent intent = new Intent(getActivity(), NearbyList2Activity.class);
        intent.putExtra("String_types", "2");
        intent.putExtra("String_title", "附近的建材优惠券");
        startActivity(intent);
    }
    @OnClick(R.id.txt_nearby_peitao)//找装修配套
    public void nearbyPeitaoClick(View clickView) {
        Intent intent = new Intent(getActivity(), NearbyList2Activity.class);
        intent.putExtra("String_types", "1");
        intent.putExtra("String_title", "附近的装修配套");
        startActivity(intent);
    }

    @OnClick(R.id.txt_nearby_designer)//找设计师
    public void nearbyDesignerClick(View clickView) {
        Intent intent = new Intent(getActivity(), NearbyListActivity.class);
        intent.putExtra("String_content", "1");
        intent.putExtra("String_title", "附近的设计师");
        startActivity(intent);
    }
    @OnClick(R.id.txt_nearby_foreman)
    public void nearbyForemanClick(View clickView) {//附近的工长
        Intent intent = new Intent(getActivity(), NearbyListActivity.class);
        intent.putExtra("String_content", "4");
        intent.putExtra("String_title", "附近的工长");
        startActivity(intent);
    }

    @OnClick(R.id.txt_nearby_company)
    public void nearbyCompanyClick(View clickView) {//附近的装修公司
        Intent intent = new Intent(getActivity(), NearbyListActivity.class);
        intent.putExtra("String_content", "7");
        intent.putExtra("String_title", "附近的装修公司");
        startActivity(intent);
    }

    //查找户型图
    public void SearchHouseTypeClick(View clickView) {

    }
}
