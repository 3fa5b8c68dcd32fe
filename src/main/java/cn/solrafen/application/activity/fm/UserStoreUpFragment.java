/*
 * A deprecated placeholder screen: a two-column grid of 25 identical square images, built in code
 * with no layout file. The inner adapter reads the screen width once when it is built and makes
 * each cell half that width minus 2dp. It backs the cells with no data, only a fixed drawable.
 */
package cn.solrafen.application.activity.fm;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.ui.MyGridView;

@Deprecated
public class UserStoreUpFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MyGridView gridView = new MyGridView(getContext());
        // The grid takes focus before its children, so the image cells never receive it.
        gridView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        gridView.setNumColumns(2);//设置每行列数
        // The spacing is in raw pixels, while the cell size is reduced by 2dp.
        gridView.setHorizontalSpacing(3);//设置水平间距
        gridView.setVerticalSpacing(3);//设置垂直间距
        MyAdapter adapter = new MyAdapter();
        gridView.setAdapter(adapter);
        return gridView;
    }

    private class MyAdapter extends BaseAdapter {

        /**
         * The full display width in pixels, read once in the constructor.
         */
        private int screenWidth;

        public MyAdapter() {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display=wm.getDefaultDisplay();

            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            //得到屏宽
            screenWidth = dm.widthPixels;
        }

        @Override
        public int getCount() {
            // A fixed count; the grid has no data source.
            return 25;
        }

        @Override
        public Object getItem(int position) {
            // There is no backing data, so no item or id exists for any position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // A recycled view already has its size and image, so only new views are configured.
            if (convertView == null) {
                imageView = new ImageView(getActivity());
                // Example: a 1080px-wide screen at density 3 gives dip2px(2) = 6, so each cell is
                // 540 - 6 = 534px square.
                int width = screenWidth / 2 - dip2px(getActivity(), 2);
                LinearLayout.LayoutParams layoutParamsPic = new LinearLayout.LayoutParams(width, width);
                imageView.setLayoutParams(layoutParamsPic);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.test_study_a);
            } else {
                imageView = (ImageView) convertView;
            }
            return imageView;
        }

        private int dip2px(Context context, float dipValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For
            // 2dp at density 1.5, 3.0 + 0.5 gives 3; at density 2.75, 5.5 + 0.5 gives 6.
            return (int) (dipValue * scale + 0.5f);
        }
    }
}
