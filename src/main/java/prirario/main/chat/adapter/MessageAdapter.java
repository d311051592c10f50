/*
 * Lists Smack chat messages as two-line rows, with the body on the first line and a direction
 * label on the second. When no row is recycled, getView inflates the platform's simple_list_item_2
 * itself. The simple_list_item_1 given to the superclass therefore does not shape the rows.
 */
package prirario.main.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import prirario.main.chat.xmpp.XMPP;

import org.jivesoftware.smack.packet.Message;

public class MessageAdapter extends ArrayAdapter<Message> {

	public MessageAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			view= layoutInflater.inflate(android.R.layout.simple_list_item_2, null);
			
		}
		
		
		TextView textViewTitle =(TextView) view.findViewById(android.R.id.text1);
		textViewTitle.setText(getItem(position).getBody());
		
		TextView textViewSubtitle = (TextView) view.findViewById(android.R.id.text2);
		// A message from this member's own address is outgoing; any other is incoming.
		String subtitle = "Incoming";
		// The member's address is read from the shared XMPP connection for each row as it is
		// bound.
		if 
			(getItem(position).getFrom().equals(XMPP.getInstance().getConnection(getContext()).getUser()))
			{
			subtitle = "Outgoing";
			}
		textViewSubtitle.setText(subtitle);					  
		
		return view;
	}

}
