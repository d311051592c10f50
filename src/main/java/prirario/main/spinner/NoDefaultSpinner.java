/*
 * Wraps its adapter in PromptAdapter, so the closed spinner shows the prompt text in place of an
 * item. It also wraps the caller's listener, so onItemSelected reaches the caller only after
 * setSelection has run once. Spinner makes its own first selection when an adapter is set, and the
 * wrapper hides it because picked is still false then. setSelection also covers the user choosing
 * the item that was already selected, which Spinner itself doesn't report. Both picked and
 * listener are shared by the wrapper, setSelection and PromptAdapter.
 */
package prirario.main.spinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * A Spinner that shows its prompt and reports no selection until the user picks an item.
 */
public class NoDefaultSpinner extends Spinner {
    /**
     * picked is false until the first setSelection call and never returns to false. It controls
     * both the listener guard and the text PromptAdapter shows.
     */
    private boolean picked = false;
    /**
     * The caller's own listener, kept so the wrapper and setSelection can forward to it.
     */
    private OnItemSelectedListener listener;

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Every adapter set on this spinner is wrapped here, so the prompt behaviour applies
        // whichever adapter is given.
        super.setAdapter(new PromptAdapter(adapter));
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
        // Spinner only ever sees this wrapper, never the caller's listener, so selections made
        // before a pick are dropped.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (picked && listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // onNothingSelected is passed through whether or not the user has picked.
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    /**
     * The dropdown calls this when the user picks; picking the item already under the prompt is
     * reported too, although the position does not change.
     */
    @Override
    public void setSelection(int position) {
        // This is computed before picked changes. It is true only on the first pick, and only when
        // that pick is the position already selected: the spinner starts at 0, and a first
        // setSelection(0) gives true. A later pick of the same item gives false and goes
        // unreported.
        boolean unchanged = !picked && position == getSelectedItemPosition();
        // picked is set before the super call so that the selection change it causes is forwarded
        // rather than filtered out.
        picked = true;
        super.setSelection(position);
        if (unchanged && listener != null) {
            // The manual report passes this spinner as the parent, just as Spinner's own callback
            // would.
            listener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }

    /**
     * The given adapter, but the closed spinner shows the prompt until the user picks.
     */
    private class PromptAdapter implements SpinnerAdapter {
        private final SpinnerAdapter adapter;

        PromptAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getView builds the view shown while the spinner is closed.
            View view = adapter.getView(position, convertView, parent);
            // Only a TextView gets the prompt. Any other view shows the item even before a pick,
            // and after a pick every view shows its item.
            if (!picked && view instanceof TextView) {
                ((TextView) view).setText(getPrompt());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown list is not wrapped, so its rows always show the real items.
            return adapter.getDropDownView(position, convertView, parent);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on the inner adapter, so data changes there still refresh
            // the spinner.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
