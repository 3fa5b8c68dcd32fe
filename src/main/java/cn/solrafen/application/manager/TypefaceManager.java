/*
 * Lazy singleton that loads one font from the app assets in its constructor and applies it to
 * TextViews. Only the context from the first getInstance call is used; if it is null, the font
 * stays null and setTextViewTypeface does nothing for the life of the instance.
 */
package cn.solrafen.application.manager;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * 字体管理类
 */
public class TypefaceManager
{

	private Typeface textViewFont;
	private static TypefaceManager instance;

	private TypefaceManager(Context context)
	{
		if (context != null)
		{
			textViewFont = Typeface.createFromAsset(context.getAssets(), "fonts/simyou.ttf");
		}
	}

	/**
	 * 获取字体管理的唯一实例
	 * @return
	 */
	public static TypefaceManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new TypefaceManager(context);
		}
		return instance;
	}

	/**
	 * 设置TextView字体
	 * @param textView
	 */
	public void setTextViewTypeface(TextView textView)
	{
		if (textView != null && textViewFont != null)
		{
			textView.setTypeface(textViewFont);
		}
	}

}
