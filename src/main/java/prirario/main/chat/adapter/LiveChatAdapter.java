/*
 * Shows a chat conversation as list rows, one per MessageItem, styled by direction. Outgoing items
 * get the right-hand bubble and right alignment; incoming ones get the left. New messages go
 * through add, which posts the list change and the refresh to the main thread together, so the
 * list is changed on the UI thread. getView prints an item's time of day when its date is today,
 * and a converted date otherwise.
 */
package prirario.main.chat.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.chat.dao.ChatItem;
import prirario.main.chat.dao.MessageItem;
import prirario.main.chat.util.EmojiUtil;
import prirario.main.network.CommanClass;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class LiveChatAdapter extends BaseAdapter
{
	private Activity context;
	private List<MessageItem> items;
	CommanClass cc;
	ChatItem chatItem;
	String DateToStr;
	/**
	 * The list passed in is kept by reference and changed in place by add. displayName and
	 * groupChat are not stored.
	 */
	public LiveChatAdapter(Activity activity, ChatItem chatItem, List<MessageItem> messages, String displayName, boolean groupChat) {
		items = messages;
		context = activity;
		this.chatItem = chatItem;

	}

	/**
	 * Lets a caller that changed the list on another thread ask for the refresh on the UI thread.
	 */
	public void notifyDataSetChangedOnUI() {

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void add(final MessageItem item) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
			items.add(item);
			notifyDataSetChanged();
			}
		});	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MessageItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if ( convertView == null )
		{
			// Today's yyyy-MM-dd text and the CommanClass instance are set only when a new row is
			// inflated. Recycled rows rely on the values from the most recent inflation.
			convertView = LayoutInflater.from(context).inflate( R.layout.item_livechat, null);
			try {
				cc=new CommanClass(context);
				Date curDate = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				DateToStr = format.format(curDate);
			}catch (Exception e){e.printStackTrace();}
		}

		View background = convertView.findViewById(R.id.layoutMessage);
		((View)background.getParent())//view container
        .setBackgroundResource(getItem(position).outMessage ? R.drawable.chat_right : R.drawable.chat_left);
		//text
		TextView textMessage = (TextView) convertView.findViewById(R.id.text1);
		TextView textTime = (TextView) convertView.findViewById(R.id.textTime);
		textMessage.setText(getItem(position).file != null ? "" : EmojiUtil.getInstance(context).processEmoji(getItem(position).message, textMessage.getTextSize()));
		Log.e("out message",""+ getItem(position).outMessage);
		//Align the row by message direction
		((LinearLayout) convertView.findViewById(R.id.layoutTop)).setGravity(getItem(position).outMessage ? Gravity.RIGHT : Gravity.LEFT);
		// The date string is split on whitespace into a date token and a time token. The time
		// branch is taken only when the date token equals today's yyyy-MM-dd text.
		StringTokenizer tk=new StringTokenizer(getItem(position).date);
		try {
			String date=tk.nextToken();
			String time=tk.nextToken();
			if (DateToStr.equals(date)){
				textTime.setText(cc.timeFormate(time));
			}else {
				textTime.setText(cc.dateConvert(date));
			}
		}catch (ParseException e){
			e.printStackTrace();}
		return convertView;
	}
}
