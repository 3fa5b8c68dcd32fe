/*
 * Adds to BaseActivity a duplicate check for path lists, while the four hooks stay abstract for
 * subclasses.
 */
package cn.solrafen.application.base;

import android.os.Bundle;

import java.util.List;

public abstract class BaseAddNewDecorateProgress extends BaseActivity {
	/**
	 * 如果集合内已存在path，则返回true
	 */
	protected boolean isExist(List<String> l, String path){
		// Scans the list with equals and stops at the first match. An empty list gives false, and
		// ["a","b"] checked against "b" gives true.
		boolean isExit = false; // 默认不存在
		int len = l.size();
		for(int i=0; i<len; i++){
			String pathTemp = l.get(i);
			if(pathTemp.equals(path)){
				isExit = true; // 存在
				break;
			}
		}
		
		return isExit;
	}


	@Override
	protected abstract void setShowContentView(Bundle savedInstanceState);

	@Override
	protected abstract void initHeadView();

	@Override
	protected abstract void initView();

	@Override
	protected abstract void bodymethod();
}
