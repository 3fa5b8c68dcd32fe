/*
 * Wraps a DbUtils handle with create, read, update and delete calls for ChatSystemMessage rows,
 * with lookups and deletes by id going through the targetId column. Callers build one around a
 * DbUtils instance. Each method passes straight to that instance and lets DbException propagate.
 * The insert methods count the table's rows before and after the write and report whether the
 * count grew.
 */
package cn.solrafen.application.activity.chat.manager;

import cn.solrafen.application.domain.ChatSystemMessage;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * 
 * 类名: SystemMessageDbHelper 
 * 功能 : 系统消息数据库帮助
 */
public class SystemMessageDbHelper {
	//数据库
	private DbUtils db;
	/**
	 * 添加一个数据库
	 */
	public SystemMessageDbHelper(DbUtils db ) {
		this.db = db;
		// Transactions are switched on for the passed-in instance itself, so the setting also
		// applies to any other code sharing that DbUtils.
		this.db.configAllowTransaction(true);
	}

	/**
	 * 插入数据
	 * 
	 */
	public  boolean insertItem(ChatSystemMessage item) throws DbException {
		// The result is true only when the table has more rows afterwards. For example, 3 rows
		// before and 4 after gives true, while a save that adds no row gives false.
		int oldCount = getCount();
		db.save(item);
		int newCount = getCount();
		return newCount > oldCount;
		
	}
	/**
	 * 插入数据
	 * 
	 */
	public  boolean insertAll(List<ChatSystemMessage> item) throws DbException {
		int oldCount = getCount();
		db.saveBindingIdAll(item);
		int newCount = getCount();
		return newCount > oldCount;
		
	}

	/**
	 * 通过id值查询
	 */
	public  ChatSystemMessage findEntityById(String id)throws DbException {
		// Matches on targetId. When several rows share it, the first one in the returned list
		// wins, and no match gives null.
		List<ChatSystemMessage> list= db.findAll(Selector.from(ChatSystemMessage.class).where("targetId","=",id));
		if( list !=null && list.size() > 0){
			return list.get(0);
		}
		return null;
	}


	/**
	 * 查询所有item
	 */
	public  List<ChatSystemMessage> findAll()throws DbException {
		List<ChatSystemMessage> findAll =  db.findAll(Selector.from(ChatSystemMessage.class));
		return findAll;
	}

	/**
	 * 更新数据
	 */
	public  void updateEntity(ChatSystemMessage item)throws DbException {
		db.update(item);
	}

	/**
	 * 更新数据
	 */
	public  void updateAllEntity(List<ChatSystemMessage> items,String... updateColumnNames) throws DbException {
		db.updateAll(items, updateColumnNames);
	}


	/**
	 * 通过id值删数据
	 * 
	 */
	public  void deteleEntityById(String id)throws DbException {
		db.delete(ChatSystemMessage.class, WhereBuilder.b("targetId", "=", id));
	}
	/**
	 * 删除数据
	 */
	public void deteleEntity(ChatSystemMessage item) throws DbException{
		db.delete(item);
	}
	/**
	 * 删除数据
	 */
	public  void deteleAll()throws DbException{
		db.deleteAll(ChatSystemMessage.class);
	}
	/**
	 * 得到有多少条数据
	 * @throws DbException
	 */
	public int getCount() throws DbException {
		// Counts by loading every row and taking the list size; a null result counts as 0.
		db.configAllowTransaction(true);//开启事务
		List<Object> findAll = (List<Object>) db.findAll(Selector.from(ChatSystemMessage.class));
		int count = 0;
		if (findAll != null) {
			count = findAll.size();
		}
		return count;
	}
	
	
	
	/**
	 * 删除表 class
	 */
	@SuppressWarnings("rawtypes")
	public void dropTab(Class clazz) throws DbException {
		db.dropTable(clazz);
	}


}
