/*
 * Builds the rows of a chooser list of CropOption entries. Each row is inflated from the
 * croping_selector layout and shows the option's icon and label, and Android's recycled row views
 * are reused.
 */
package com.elvonia.core.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvonia.core.ResourceIds;

import java.util.ArrayList;

public class CropingOptionAdapter extends ArrayAdapter {
	private ArrayList<CropOption> items;
	private LayoutInflater inflater;

	public CropingOptionAdapter(Context context, ArrayList items) {
		super(context, ResourceIds.LayoutRes.croping_selector, items);
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is. A new row is inflated without a parent.
		if (convertView == null)
			convertView = inflater.inflate(
					ResourceIds.LayoutRes.croping_selector, null);

		CropOption item = this.items.get(position);

		// A null entry in the list produces a null row view.
		if (item != null) {
			ImageView image = ((ImageView) convertView
					.findViewById(ResourceIds.IdRes.img_icon));
			image.setImageDrawable(item.icon);
			((TextView) convertView
					.findViewById(ResourceIds.IdRes.txt_name))
					.setText(item.label);

			return convertView;
		}

		return null;
	}
}
