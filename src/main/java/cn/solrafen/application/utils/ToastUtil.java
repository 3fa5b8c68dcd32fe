/*
 * Static helpers that create a toast with the given text and show it immediately, for a short or
 * long duration.
 */
package cn.solrafen.application.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil{
	
	public static void showShort(Context context,String tips){
		Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLong(Context context,String tips){
		Toast.makeText(context, tips, Toast.LENGTH_LONG).show();
	}
}
