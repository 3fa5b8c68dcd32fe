/*
 * Service base that stores itself as mContext and loads the default shared preferences in onCreate
 * for subclasses.
 */
package cn.solrafen.application.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class BaseService extends Service {

	protected Context mContext;
	protected SharedPreferences mSetting;

	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Returning null rejects binding, so the service can only run as a started service.
		return null;
	}
	
	@Override
	public void onCreate() {
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		mContext = this;
		super.onCreate();
	}

}
