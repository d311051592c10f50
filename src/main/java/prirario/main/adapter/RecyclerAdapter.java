/*
 * Binds like_tools entries to RecyclerView rows from row_recycler_view, with MyViewHolder caching
 * each row's views. Each bind loads the entry's image through Picasso, writes a "city , country"
 * line and a "name (id) " line, picks the online icon and shows or hides the badge by membership.
 * There is no try/catch around the binding, so an exception thrown here leaves onBindViewHolder.
 */
package prirario.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.model.like_tools;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MyViewHolder> {

    Context context;
    ArrayList<like_tools> likelist;
    /**
     * onCreateViewHolder inflates from the parent's context instead.
     */
    private LayoutInflater inflater = null;

    public RecyclerAdapter(Context context, ArrayList<like_tools> likelist) {
        this.context = context;
        this.likelist = likelist;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public RecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_recycler_view, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // An empty image string becomes null, so Picasso shows the placeholder. A failed load
        // shows the same drawable through error.
        Picasso.with(context)
                .load(likelist.get(position).getUser_image().isEmpty() ? null : likelist.get(position).getUser_image())
                .placeholder(R.drawable.ic_default_photo)
                .error(R.drawable.ic_default_photo).into(holder.iv_like_image);

        holder.tv_address.setText(likelist.get(position).getCity() + " , " + likelist.get(position).getCountry());

        holder.tv_name.setText(likelist.get(position).getFirst_name() + " (" + likelist.get(position).getJio_id() + ") ");


        // Values other than "1" and "0" leave whatever icon this holder showed for its last entry.
        // A null getOnline or getIsMember throws here, because equals is called on the value
        // itself.
        if (likelist.get(position).getOnline().equals("1")) {
            holder.iv_online.setImageResource(R.mipmap.ic_online);
        } else if (likelist.get(position).getOnline().equals("0")) {
            holder.iv_online.setImageResource(R.mipmap.ic_red_circle);
        }

        // The badge is shown only for "1" and hidden for any other value.
        if (likelist.get(position).getIsMember().equals("1")) {
            holder.iv_primium.setVisibility(View.VISIBLE);
        } else {
            holder.iv_primium.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return likelist.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name, tv_address;
            ImageView iv_online;
        ImageView iv_like_image, iv_primium;

        public MyViewHolder(View view) {
            super(view);
            tv_address = (TextView) view.findViewById(R.id.tv_address);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            iv_online = (ImageView) view.findViewById(R.id.iv_online);
            iv_like_image = (ImageView) view.findViewById(R.id.iv_like_image);
            iv_primium = (ImageView) view.findViewById(R.id.iv_primium);
        }
    }

}
