/*
 * Feeds a ListView with one row per my_matches entry, inflating row_nearby and keeping its views
 * in a Holder stored as the row's tag, so a recycled row skips the findViewById lookups. getView
 * fills each row from the entry at that position: an image through Picasso, a name line, a city
 * and country line, an online icon and a badge that follows getIsMember. The list given to the
 * constructor is shared with the ArrayAdapter superclass and read directly by getCount and
 * getView.
 */
package prirario.main.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.model.my_matches;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NearbyAdapter extends ArrayAdapter<my_matches> {
    Context context;
    ArrayList<my_matches> matcheslist;
    private LayoutInflater mInflater;

    public NearbyAdapter(Context context, int resourceId, ArrayList<my_matches> matcheslist) {
        super(context, resourceId, matcheslist);
        this.context = context;
        this.matcheslist = matcheslist;
        // The inflater is fetched once here and reused by every getView call.
        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Reads the size of the list held by this adapter rather than asking the superclass.
        return matcheslist.size();
    }


    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        Holder holder;
        // A null view means no row is available for reuse, so a new one is inflated and its Holder
        // built. Otherwise the Holder stored in the tag is taken back.
        if (view == null) {
            view = mInflater.inflate(R.layout.row_nearby, parent, false);
            holder = new Holder();
            holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.iv_online = (ImageView) view.findViewById(R.id.iv_online);
            holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
            holder.iv_primium = (ImageView) view.findViewById(R.id.iv_primium);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        try {
            // An empty image string is passed as null rather than as an empty path. The
            // placeholder drawable then fills the view, and the same drawable is shown through
            // error if a load fails.
            Picasso.with(context)
                    .load(matcheslist.get(position).getUser_image().isEmpty() ? null : matcheslist.get(position).getUser_image())
                    .placeholder(R.drawable.ic_default_photo)
                    .error(R.drawable.ic_default_photo).into(holder.iv_image);
            // For first name A and id 42 this gives "A (42) ", trailing space included.
            holder.tv_name.setText(matcheslist.get(position).getFirst_name() + " (" + matcheslist.get(position).getJio_id() + ") ");
            holder.tv_address.setText(matcheslist.get(position).getCity() + " , " + matcheslist.get(position).getCountry());

            // Only "1" and "0" change the icon; any other value, or none, leaves the icon from the
            // recycled row.
            if ("1".equals(matcheslist.get(position).getOnline())) {
                holder.iv_online.setImageResource(R.mipmap.ic_online);
            } else if ("0".equals(matcheslist.get(position).getOnline())) {
                holder.iv_online.setImageResource(R.mipmap.ic_red_circle);
            }
            // Only "1" shows the badge; any other value, or none, hides it.
            if ("1".equals(matcheslist.get(position).getIsMember())) {
                holder.iv_primium.setVisibility(View.VISIBLE);
            } else {
                holder.iv_primium.setVisibility(View.GONE);
            }

        } catch (Exception e) {
        }

        return view;
    }

    private class Holder {
        ImageView iv_image, iv_primium;
        ImageView iv_online;
        TextView tv_name, tv_address;
    }
}
