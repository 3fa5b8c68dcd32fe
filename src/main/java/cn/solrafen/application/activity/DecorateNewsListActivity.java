package cn.solrafen.application.activity;

import android.support.v4.app.Fragment;

import cn.solrafen.application.activity.fm.DecorateNewsListFragment;
import cn.solrafen.application.domain.ArticleCategory;
import cn.solrafen.application.domain.ChannelItem;

import java.util.ArrayList;

/**
 * 装修学堂某阶段的文章列表: 每个 ArticleCategory ("List_domain") 一个标签和一页 DecorateNewsListFragment,
 * 标题为 "String_title". 标签栏 + ViewPager 与图库列表页相同.
 */
public class DecorateNewsListActivity extends GalleryListActivity {

	@Override
	protected void initColumnData() {

		userChannelList = new ArrayList<ChannelItem>();
		@SuppressWarnings("unchecked")
		ArrayList<ArticleCategory> articleCategories = (ArrayList<ArticleCategory>) getIntent()
				.getSerializableExtra("List_domain");
		for (int i = 0; i < articleCategories.size(); i++) {
			ArticleCategory item = articleCategories.get(i);
			// The tab id is the category id, and the order value is 1-based (i + 1).
			userChannelList.add(new ChannelItem(item.getId(), item.getName(), i + 1, 1));
		}
	}

	@Override
	protected Fragment newFragment() {
		return new DecorateNewsListFragment();
	}
}
