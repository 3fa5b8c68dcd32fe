/*
 * Wraps an xUtils DbUtils for AppUser rows keyed by uid. insertItem refuses a uid that is already
 * stored, and onSaveAppuserError recovers by reading every row, swapping in the new user, dropping
 * the table and writing the list back. Inserts report success by comparing getCount before and
 * after the save.
 */
package cn.solrafen.application.rongim.db;

import cn.solrafen.application.domain.AppUser;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 
 * 类名: AppUserHelper 
 * 功能 : 用户数据库帮助 (每个 uid 只保存一条)
 */
public class AppUserHelper {
	//数据库
	private DbUtils db;

	public AppUserHelper(DbUtils db) {
		this.db = db;
		this.db.configAllowTransaction(true);
	}

	/**
	 * 插入数据. 该 uid 已存在时抛出 DbException, 调用者用 onSaveAppuserError 替换旧数据
	 */
	public boolean insertItem(AppUser item) throws DbException {
		if (findEntityById(item.getUid()) != null) {
			throw new DbException("AppUser uid=" + item.getUid() + " 已存在");
		}
		int oldCount = getCount();
		db.save(item);
		int newCount = getCount();
		// True only when the row count grew, for example 3 rows before and 4 after; each getCount
		// loads the whole table.
		return newCount > oldCount;
	}

	/**
	 * 插入数据
	 */
	public boolean insertAll(List<AppUser> items) throws DbException {
		int oldCount = getCount();
		db.saveBindingIdAll(items);
		int newCount = getCount();
		return newCount > oldCount;
	}

	/**
	 * 通过uid查询
	 */
	public AppUser findEntityById(long uid) throws DbException {
		List<AppUser> list = db.findAll(Selector.from(AppUser.class).where("uid", "=", uid));
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * 查询所有item (表不存在时为空集合)
	 */
	public List<AppUser> findAll() throws DbException {
		List<AppUser> findAll = db.findAll(Selector.from(AppUser.class));
		return findAll == null ? new java.util.ArrayList<AppUser>() : findAll;
	}

	/**
	 * 得到有多少条数据
	 */
	public int getCount() throws DbException {
		List<AppUser> findAll = db.findAll(Selector.from(AppUser.class));
		return findAll == null ? 0 : findAll.size();
	}

	/**
	 * 删除表 class
	 */
	@SuppressWarnings("rawtypes")
	public void dropTab(Class clazz) throws DbException {
		db.dropTable(clazz);
	}

	/**
	 * 单条保存失败时的补偿: 读出全部用户, 用新数据替换同 uid 的旧数据(放到最前), 清空表后全部写回
	 */
	public void onSaveAppuserError(AppUser appUser) {
		try {
			List<AppUser> list = findAll();
			int index = -1;
			for (int i = 0; i < list.size(); i++) {
				// The loop does not stop at the first match, so when several rows share the uid
				// the last one found wins.
				if (list.get(i).getUid() == appUser.getUid()) {
					index = i;
				}
			}
			if (index != -1) {
				list.remove(index);
				list.add(0, appUser);
			}
			// Dropping the table removes every row; insertAll then writes the reordered list back,
			// with the new user first.
			dropTab(AppUser.class);
			insertAll(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
