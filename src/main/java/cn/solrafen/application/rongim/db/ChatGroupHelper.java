/*
 * Wraps an xUtils DbUtils for ChatGroup rows keyed by the server group id string. Its insert,
 * lookup, update, count and table-drop operations each go straight to the database, and the insert
 * methods report success by comparing row counts taken before and after the save.
 */
package cn.solrafen.application.rongim.db;

import cn.solrafen.application.domain.ChatGroup;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 
 * 类名: ChatGroupHelper 
 * 功能 : 群组数据库帮助 (主键为服务器群组id)
 */
public class ChatGroupHelper {
	//数据库
	private DbUtils db;

	public ChatGroupHelper(DbUtils db) {
		this.db = db;
		this.db.configAllowTransaction(true);
	}

	/**
	 * 插入数据 (同id已存在时 DbException)
	 */
	public boolean insertItem(ChatGroup item) throws DbException {
		int oldCount = getCount();
		db.save(item);
		int newCount = getCount();
		return newCount > oldCount;
	}

	/**
	 * 插入数据
	 */
	public boolean insertAll(List<ChatGroup> items) throws DbException {
		int oldCount = getCount();
		db.saveBindingIdAll(items);
		int newCount = getCount();
		return newCount > oldCount;
	}

	/**
	 * 通过群组id查询
	 */
	public ChatGroup findEntityById(String id) throws DbException {
		// Returns the first matching row, or null when nothing matches or the query gives back
		// null.
		List<ChatGroup> list = db.findAll(Selector.from(ChatGroup.class).where("id", "=", id));
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * 查询所有item (表不存在时为空集合)
	 */
	public List<ChatGroup> findAll() throws DbException {
		List<ChatGroup> findAll = db.findAll(Selector.from(ChatGroup.class));
		return findAll == null ? new java.util.ArrayList<ChatGroup>() : findAll;
	}

	/**
	 * 更新数据
	 */
	public void updateEntity(ChatGroup item) throws DbException {
		db.update(item);
	}

	/**
	 * 得到有多少条数据
	 */
	public int getCount() throws DbException {
		List<ChatGroup> findAll = db.findAll(Selector.from(ChatGroup.class));
		// A null result from findAll is read as an empty table, so the count is 0 rather than an
		// exception.
		return findAll == null ? 0 : findAll.size();
	}

	/**
	 * 删除表 class
	 */
	@SuppressWarnings("rawtypes")
	public void dropTab(Class clazz) throws DbException {
		db.dropTable(clazz);
	}
}
