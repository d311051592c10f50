/*
 * Binds recentchat entries to RecyclerView rows built from row_recent_chat, one row per list entry
 * in list order. onCreateViewHolder inflates a row and MyViewHolder looks up its views once.
 * onBindViewHolder then writes the entry's name, message, time, unread count, image and online
 * state into that holder. Because holders are reused, the time and count views are set to VISIBLE
 * or GONE on every bind, so a previous entry's values do not linger.
 */
package prirario.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.model.recentchat;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecentChatAdapter extends RecyclerView.Adapter<RecentChatAdapter.MyViewHolder> {

    Context context;
    private List<recentchat> chatlist;

    public RecentChatAdapter(Context context, List<recentchat> chatlist) {
        this.chatlist = chatlist;
        this.context = context;
    }


    @Override
    public RecentChatAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false lets the row take its layout params
        // from the RecyclerView, which adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_recent_chat, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecentChatAdapter.MyViewHolder holder, int position) {
        recentchat chat = chatlist.get(position);
        // An exception in any step, such as a null field, is printed. The views not yet reached
        // keep whatever this holder showed before.
        try {
            holder.tv_name.setText(chat.getFirst_name());
            holder.tv_message.setText(chat.getMessage());

            // An empty created_at hides the time view entirely rather than showing blank text.
            if (!chat.getCreated_at().equals("")) {
                holder.tv_time.setVisibility(View.VISIBLE);
                holder.tv_time.setText(chat.getCreated_at());
            } else {
                holder.tv_time.setVisibility(View.GONE);
            }

            // The count becomes text by string concatenation, so 3 is shown as "3". Zero hides the
            // count view.
            if (chat.getMessage_count() != 0) {
                holder.tv_count.setVisibility(View.VISIBLE);
                holder.tv_count.setText(chat.getMessage_count() + "");
            } else {
                holder.tv_count.setVisibility(View.GONE);
            }

            // The placeholder shows while the image loads, and the same drawable is shown through
            // error on failure.
            Picasso.with(context)
                    .load(chat.getUser_image())
                    .placeholder(R.drawable.ic_default_photo)
                    .error(R.drawable.ic_default_photo).into(holder.iv_image);

            // "1" maps to ic_online and "0" to ic_red_circle, as in NearbyAdapter and
            // RecyclerAdapter; here it sets the background rather than the image.
            if (chat.getOnline().equals("1")) {
                holder.iv_online.setBackgroundResource(R.mipmap.ic_online);
            } else if (chat.getOnline().equals("0")) {
                holder.iv_online.setBackgroundResource(R.mipmap.ic_red_circle);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return chatlist.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_name, tv_message, tv_time;
        public CircularImageView iv_image;
        public TextView tv_count;
        public LinearLayout ll_count;
        public ImageView iv_online;

        public MyViewHolder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_message = (TextView) view.findViewById(R.id.tv_message);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            iv_image = (CircularImageView) view.findViewById(R.id.iv_image);
            tv_count = (TextView) view.findViewById(R.id.tv_count);
            ll_count = (LinearLayout) view.findViewById(R.id.ll_count);
            iv_online = (ImageView) view.findViewById(R.id.iv_online);
        }
    }

}
