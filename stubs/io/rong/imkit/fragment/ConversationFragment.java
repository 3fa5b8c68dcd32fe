// Stand-in for RongCloud IM's io.rong.imkit.fragment.ConversationFragment: the chat screen's body. Shows the
// messages of the conversation named by its URI (setUri, or the hosting activity's intent data), a "+" panel row
// with the ExtendProviders registered for the conversation type (and "位置" when a LocationProvider is set), and a
// text box with a send button that sends a TextMessage through the in-process RongIM stand-in. Views are built in
// code; message / sender taps go to the app's ConversationBehaviorListener.
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.location.message.RealTimeLocationStartMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class ConversationFragment extends Fragment implements RongIMClient.MessageObserver, InputProvider.Host {

	private Uri uri;
	private ConversationType conversationType;
	private String targetId;
	private final List<Message> items = new ArrayList<>();
	private final List<InputProvider.ExtendProvider> providers = new ArrayList<>();
	private MessageAdapter adapter;
	private ListView listView;
	private LinearLayout pluginRow;
	private EditText input;
	private boolean resumed;

	public ConversationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context ctx = inflater.getContext();
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);

		listView = new ListView(ctx);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onMessageClick(view, items.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
				return l != null && l.onMessageLongClick(getActivity(), view, items.get(position));
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		HorizontalScrollView pluginScroll = new HorizontalScrollView(ctx);
		pluginRow = new LinearLayout(ctx);
		pluginRow.setOrientation(LinearLayout.HORIZONTAL);
		pluginScroll.addView(pluginRow);
		root.addView(pluginScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout bar = new LinearLayout(ctx);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		input = new EditText(ctx);
		input.setHint("输入消息");
		bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button send = new Button(ctx);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		bar.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		if (uri == null && getActivity() != null && getActivity().getIntent() != null) {
			Uri data = getActivity().getIntent().getData();
			if (data != null && data.getQueryParameter("targetId") != null) {
				uri = data;
			}
		}
		bind();
		return root;
	}

	/** Shows the conversation rong://<package>/conversation/<type>?targetId=<id>. */
	public void setUri(Uri uri) {
		if (resumed && conversationType != null) {
			RongIMClient.getInstance().setConversationOpen(conversationType, targetId, false);
		}
		this.uri = uri;
		bind();
	}

	public Uri getUri() {
		return uri;
	}

	private void bind() {
		if (uri == null || listView == null) {
			return;
		}
		conversationType = ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
		targetId = uri.getQueryParameter("targetId");
		if (resumed) {
			RongIMClient.getInstance().setConversationOpen(conversationType, targetId, true);
		}
		showPlugins();
		reload();
	}

	private void showPlugins() {
		pluginRow.removeAllViews();
		providers.clear();
		Context ctx = pluginRow.getContext();
		Conversation current = new Conversation(conversationType, targetId);
		for (final InputProvider.ExtendProvider p : RongIM.getInputExtensionProviders(conversationType)) {
			if (p == null) {
				continue;
			}
			providers.add(p);
			p.onAttached(current, this);
			Button b = new Button(ctx);
			b.setText(p.getPluginTitle(ctx));
			b.setCompoundDrawablesWithIntrinsicBounds(null, p.getPluginDrawable(ctx), null, null);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					p.onPluginClick(v);
				}
			});
			pluginRow.addView(b);
		}
		final RongIM.LocationProvider location = RongIM.getLocationProvider();
		if (location != null) {
			final ConversationType type = conversationType;
			final String target = targetId;
			Button b = new Button(ctx);
			b.setText("位置");
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					location.onStartLocation(v.getContext(), new RongIM.LocationProvider.LocationCallback() {
						@Override
						public void onSuccess(LocationMessage message) {
							RongIM.getInstance().sendMessage(type, target, message);
						}

						@Override
						public void onFailure(String msg) {
						}
					});
				}
			});
			pluginRow.addView(b);
		}
	}

	private void reload() {
		items.clear();
		if (conversationType != null) {
			items.addAll(RongIMClient.getInstance().getLatestMessages(conversationType, targetId));
		}
		adapter.notifyDataSetChanged();
		if (!items.isEmpty()) {
			listView.setSelection(items.size() - 1);
		}
	}

	private void sendText() {
		String text = input.getText().toString();
		if (conversationType == null || TextUtils.isEmpty(text.trim())) {
			return;
		}
		RongIM.getInstance().sendMessage(conversationType, targetId, TextMessage.obtain(text));
		input.setText("");
		reload();
	}

	private void onMessageClick(View view, Message message) {
		RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
		if (l != null && l.onMessageClick(getActivity(), view, message)) {
			return;
		}
		if (message.getContent() instanceof TextMessage) {
			String text = ((TextMessage) message.getContent()).getContent();
			Matcher m = Patterns.WEB_URL.matcher(text == null ? "" : text);
			if (m.find()) {
				String link = m.group();
				if (l == null || !l.onMessageLinkClick(getActivity(), link)) {
					Uri u = Uri.parse(link.contains("://") ? link : "http://" + link);
					startActivity(new Intent(Intent.ACTION_VIEW, u));
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		RongIMClient.getInstance().addMessageObserver(this);
		if (conversationType != null) {
			RongIMClient.getInstance().setConversationOpen(conversationType, targetId, true);
			reload();
		}
	}

	@Override
	public void onPause() {
		resumed = false;
		RongIMClient.getInstance().removeMessageObserver(this);
		if (conversationType != null) {
			RongIMClient.getInstance().setConversationOpen(conversationType, targetId, false);
		}
		super.onPause();
	}

	@Override
	public void onMessage(Message message) {
		if (listView != null && message.getConversationType() == conversationType
				&& TextUtils.equals(message.getTargetId(), targetId)) {
			RongIMClient.getInstance().clearMessagesUnreadStatus(conversationType, targetId);
			reload();
		}
	}

	@Override
	public void startActivityForResult(InputProvider provider, Intent intent, int requestCode) {
		int index = providers.indexOf(provider);
		startActivityForResult(intent, ((index + 1) << 8) | (requestCode & 0xff));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int index = (requestCode >> 8) - 1;
		if (index >= 0 && index < providers.size()) {
			providers.get(index).onActivityResult(requestCode & 0xff, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	static String summary(MessageContent content) {
		if (content instanceof TextMessage) {
			return ((TextMessage) content).getContent();
		} else if (content instanceof ImageMessage) {
			return "[图片]";
		} else if (content instanceof VoiceMessage) {
			return "[语音]";
		} else if (content instanceof RichContentMessage) {
			return "[图文] " + ((RichContentMessage) content).getTitle();
		} else if (content instanceof LocationMessage) {
			return "[位置] " + ((LocationMessage) content).getPoi();
		} else if (content instanceof InformationNotificationMessage) {
			return ((InformationNotificationMessage) content).getMessage();
		} else if (content instanceof RealTimeLocationStartMessage) {
			return "[位置共享]";
		}
		return content == null ? "" : "[" + content.getObjectName() + "]";
	}

	private class MessageAdapter extends BaseAdapter {
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return items.get(position).getMessageId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context ctx = parent.getContext();
			final Message m = items.get(position);
			boolean mine = m.getMessageDirection() == Message.MessageDirection.SEND;
			LinearLayout row = new LinearLayout(ctx);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(16, 8, 16, 8);
			row.setGravity(mine ? Gravity.END : Gravity.START);

			final UserInfo user = RongIM.getInstance().getUserInfo(m.getSenderUserId());
			TextView name = new TextView(ctx);
			name.setText((user != null && user.getName() != null ? user.getName() : m.getSenderUserId()) + "  "
					+ timeFormat.format(new Date(m.getSentTime())));
			name.setTextColor(Color.GRAY);
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
					if (l != null && user != null) {
						l.onUserPortraitClick(v.getContext(), m.getConversationType(), user);
					}
				}
			});
			name.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
					return l != null && user != null
							&& l.onUserPortraitLongClick(v.getContext(), m.getConversationType(), user);
				}
			});
			row.addView(name);

			TextView body = new TextView(ctx);
			String text = summary(m.getContent());
			if (m.getSentStatus() == Message.SentStatus.FAILED) {
				text = "(!) " + text;
			}
			body.setText(text);
			row.addView(body);
			return row;
		}
	}
}
