/*
 * Lists feedback options from a JSONArray as rows of a checkbox and text, remembering each row's
 * checked state by adapter position so that recycled rows show their own value. A registered
 * OnFeedBackCheckedListener receives every check change with the row's position and text. While
 * one is set, the text colour switches between two colours along with the box. Entries are read
 * straight from the array given to the constructor, and no method here replaces that array.
 */
package com.veltazo.secure.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veltazo.secure.R;
import com.veltazo.secure.adapter.base.BaseRecyclerAdapter;
import com.veltazo.secure.adapter.base.BaseRecyclerHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackAdapter extends BaseRecyclerAdapter<FeedBackAdapter.FbHolder>
{
    private Context context;
    private JSONArray feedbacks;
    private LayoutInflater inflater;
    private OnFeedBackCheckedListener checkedListener;
    /**
     * Keyed by adapter position; a position never touched reads as false, so every row starts
     * unchecked.
     */
    private final SparseBooleanArray checked = new SparseBooleanArray();

    /**
     * Keeps the given array itself rather than a copy, so getDataCount and getItem see any later
     * change the caller makes to it.
     */
    public FeedBackAdapter(@NonNull Context context, @Nullable RecyclerItemListener listener, JSONArray feedbacks){
        super(context, listener);
        this.context = context;
        this.feedbacks = feedbacks;
        inflater = LayoutInflater.from(context);
    }

    public void setOnCheckedChangeListener(OnFeedBackCheckedListener listener){
        checkedListener = listener;
    }

    @Override
    public FbHolder createHolder(ViewGroup parent, int viewType) {
        return new FbHolder(inflater.inflate(R.layout.view_fb_item, parent, false));
    }

    /**
     * Each entry must be a JSONObject. optString returns "" when "fb" is missing. The listener is
     * replaced on every bind, so a recycled holder reports the position and text it is bound to
     * now, and shows that position's own checked state and colour.
     */
    @Override
    public void bindHolder(final FbHolder holder, final int position) {
        final String text = ((JSONObject) getItem(position)).optString("fb");
        holder.descView.setText(text);
        // Cleared first because setChecked fires any attached listener. The old listener is still
        // tied to the holder's previous position, so it would otherwise record this row's state
        // under that position and call checkedListener with stale text.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checked.get(position));
        // The main content colour is used only for a checked row while a listener is registered;
        // every other case gets the checkbox-text colour.
        holder.descView.setTextColor(ContextCompat.getColor(context,
                checkedListener != null && checked.get(position)
                        ? R.color.color_main_content_text : R.color.color_feedback_checkbox_text));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked.put(position, isChecked);
                // The text colour follows the checkbox only while a listener is registered.
                // Without one, a check only keeps the row's state for later binds.
                if (checkedListener != null){
                    checkedListener.onFeedBackChecked(isChecked, position, text);
                    if (isChecked) {
                        holder.descView.setTextColor(ContextCompat.getColor(context, R.color.color_main_content_text));
                    } else {
                        holder.descView.setTextColor(ContextCompat.getColor(context, R.color.color_feedback_checkbox_text));
                    }
                }
            }
        });
    }

    @Override
    public int getDataCount() {
        // A null array yields no rows.
        return feedbacks == null ? 0 : feedbacks.length();
    }

    /**
     * JSONArray.get throws JSONException for an index outside the array; that case is logged and
     * returns null.
     */
    public Object getItem(int position) {
        try {
            return feedbacks.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface OnFeedBackCheckedListener
    {
        public void onFeedBackChecked(boolean isChecked, int position, String desc);
    }

    /**
     * Keeps the checkbox and text view of one inflated row.
     */
    public class FbHolder extends BaseRecyclerHolder
    {
        private CheckBox checkBox;
        private TextView descView;

        public FbHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.fb_check_sel);
            descView = itemView.findViewById(R.id.fb_desc);
        }
    }
}
