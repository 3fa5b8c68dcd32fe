/*
 * Builds a circle comment's display text as a Spannable, with the sender and reply-target
 * nicknames colored.
 */
package hx.helper;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import cn.solrafen.application.R;
import cn.solrafen.application.domain.FriendCircleComment;

/**
 * 装修圈评论的显示文字
 */
public class SmileUtils {

	/**
	 * 一条评论: "发送者: 内容", 回复别人时为 "发送者 回复 对方: 内容"; 昵称用蓝色显示
	 */
	public static Spannable getSmiledText(Context context, FriendCircleComment comment) {
		int nameColor = ContextCompat.getColor(context, R.color.app_txt_blue_dark);
		SpannableStringBuilder builder = new SpannableStringBuilder();

		// A null sender becomes an empty colored span, so the text then starts with ": ".
		appendColored(builder, comment.getNicknameSend() == null ? "" : comment.getNicknameSend(), nameColor);
		// Only a non-empty target adds the reply part; A replying to B with "hi" gives "A 回复 B:
		// hi".
		if (!TextUtils.isEmpty(comment.getNicknameTarget())) {
			builder.append(" 回复 ");
			appendColored(builder, comment.getNicknameTarget(), nameColor);
		}
		builder.append(": ");
		if (comment.getContent() != null) {
			builder.append(comment.getContent());
		}
		return builder;
	}

	private static void appendColored(SpannableStringBuilder builder, String text, int color) {
		// The span covers exactly the text just appended; EXCLUSIVE_EXCLUSIVE keeps later appends
		// from taking on the color.
		int start = builder.length();
		builder.append(text);
		builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
