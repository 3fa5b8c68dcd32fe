// Stand-in for RongCloud IM's io.rong.imkit.widget.provider.InputProvider: an entry of a chat screen's input area.
// ExtendProvider is one button of the "+" panel (icon, title, click). The chat screen tells each provider which
// conversation it serves and runs its startActivityForResult/onActivityResult round trips.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public abstract class InputProvider {

	/** Stand-in plumbing: the chat screen that hosts a provider starts activities for it. */
	public interface Host {
		void startActivityForResult(InputProvider provider, Intent intent, int requestCode);
	}

	private final RongContext context;
	private Conversation currentConversation;
	private Host host;

	public InputProvider(RongContext context) {
		this.context = context;
	}

	public RongContext getContext() {
		return context;
	}

	public Conversation getCurrentConversation() {
		return currentConversation;
	}

	/** Called by the chat screen when it shows this provider. */
	public void onAttached(Conversation conversation, Host host) {
		this.currentConversation = conversation;
		this.host = host;
	}

	/** Starts an activity whose result comes back to onActivityResult (requestCode 0-255). */
	public void startActivityForResult(Intent intent, int requestCode) {
		if (host == null) {
			throw new IllegalStateException("provider is not shown in a chat screen");
		}
		host.startActivityForResult(this, intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Sends a content into the current conversation. */
	protected void sendMessage(MessageContent content) {
		Conversation c = currentConversation;
		if (c != null) {
			RongIM.getInstance().sendMessage(c.getConversationType(), c.getTargetId(), content);
		}
	}

	public abstract static class ExtendProvider extends InputProvider {
		public ExtendProvider(RongContext context) {
			super(context);
		}

		public abstract Drawable getPluginDrawable(Context context);

		public abstract CharSequence getPluginTitle(Context context);

		public abstract void onPluginClick(View view);
	}
}
