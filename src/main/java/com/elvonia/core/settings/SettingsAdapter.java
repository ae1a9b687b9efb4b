/*
 * Binds SettingItem entries to rows holding an icon and a title, inflated from setting_item_view.
 * Taps are reported as the row position through an optional OnItemClickListener, which
 * SettingsFragment sets after building the adapter. The adapter keeps the caller's list reference,
 * so the rows shown and the fragment's index-based click handling read the same list.
 */
package com.elvonia.core.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvonia.core.ResourceIds;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private ArrayList<SettingsFragment.SettingItem> items;

    private SettingsFragment.OnItemClickListener clickListener;
    private Context context;

    public SettingsAdapter(Context context, ArrayList<SettingsFragment.SettingItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final SettingsAdapter.ViewHolder holder, final int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView label;

        public ViewHolder(View view) {
            super(view);
            // Both child views are found once per holder, so binding does not search the layout
            // again.
            icon = (ImageView) view.findViewById(ResourceIds.IdRes.setting_icon);
            label = (TextView) view.findViewById(ResourceIds.IdRes.setting_name);
        }
    }

    public void setClickListener(SettingsFragment.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }
    public void bindItem(ViewHolder viewHolder, final int position) {
        viewHolder.icon.setImageResource(items.get(position).getIconRes());
        viewHolder.label.setText(items.get(position).getTitle());

        // The handler captures the position given at bind time and reads clickListener only when
        // tapped. A listener set after binding still works, and a null one makes taps do nothing.
        viewHolder.label.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
    }

    /**
     * viewType is ignored, so every row uses the same layout. attachToRoot is false because
     * RecyclerView adds the row itself.
     */
    public ViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(ResourceIds.LayoutRes.setting_item_view, viewGroup, false);
        return new ViewHolder(v);
    }
}
