/*
 * Binds wave entries to RecyclerView rows from row_webin. The title given to the constructor
 * chooses the row format for the whole list. Both "webin" and "webout" write the name, date and
 * wave text, and only "webout" adds the id in parentheses.
 */
package prirario.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import prirario.main.R;
import prirario.main.model.wave;

import java.util.List;

public class WavesAdapter extends RecyclerView.Adapter<WavesAdapter.MyViewHolder> {

    Context context;
    String title;
    private List<wave> waveslist;

    public WavesAdapter(Context context, List<wave> waveslist, String title) {
        this.waveslist = waveslist;
        this.context = context;
        this.title = title;
    }


    @Override
    public WavesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_webin, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WavesAdapter.MyViewHolder holder, int position) {
        wave item = waveslist.get(position);
        // Any title other than "webin" or "webout" writes nothing, so a reused holder keeps its
        // previous entry's text. A null title throws here.
        if (title.equals("webin")) {
            holder.tv_name.setText(item.getFirst_name());
            holder.tv_date.setText(item.getAdd_date());
            holder.tv_wawes_status.setText(item.getWave_text());
        } else if (title.equals("webout")) {
            // For first name A and id 7 this gives "A ( 7 )", with spaces inside the parentheses,
            // unlike the other adapters.
            holder.tv_name.setText(item.getFirst_name() + " ( " + item.getJio_id() + " )");
            holder.tv_date.setText(item.getAdd_date());
            holder.tv_wawes_status.setText(item.getWave_text());
        }
    }

    @Override
    public int getItemCount() {
        return waveslist.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name, tv_date, tv_status, tv_wawes_status;

        public MyViewHolder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_status = (TextView) view.findViewById(R.id.tv_status);
            tv_wawes_status = (TextView) view.findViewById(R.id.tv_wawes_status);
        }
    }

}
