/*
 * Fills the navigation drawer, where each item is a string resource id for the entry title. The
 * subtitle and icon come from two fixed five-entry arrays looked up by the same position, so the
 * adapter's items must follow that order and stay at five or fewer.
 */
package com.calravel.wakemeup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.fonts.Fonts;

public class NavigationAdapter extends ArrayAdapter<Integer> {
        /**
         * Icon per drawer position; index must match the title at the same position.
         */
        Integer navigationIcon[] = new Integer[]{
                R.drawable.icon_alarm, R.drawable.icon_radio, R.drawable.icon_historique, R.drawable.menu_add_user, R.drawable.icon_followers
        };

        Integer subDescription[] = new Integer[]{
                R.string.tab_description_alarm, R.string.tab_description_radios, R.string.tab_description_history, R.string.tab_description_suggestions, R.string.tab_description_followers
        };

        public NavigationAdapter(Context context, int resourceId) {
            super(context, resourceId);
        }

        /**
         * getItem returns a string resource id, so setText resolves it from resources rather than
         * showing the number; a new view is inflated on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //Items entries
            View vi = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, null);
            ((TextView) vi.findViewById(R.id.textView_navigationTitle)).setText(getItem(position));
            ((TextView) vi.findViewById(R.id.textView_subDescription)).setText(subDescription[position]);
            ((ImageView) vi.findViewById(R.id.imageView_itemIcon)).setImageResource(navigationIcon[position]);

            Fonts.set("fonts/Aleo-Bold.otf", getContext(), ((TextView) vi.findViewById(R.id.textView_navigationTitle)));
            Fonts.set("fonts/Aleo-LightItalic.otf", getContext(), ((TextView) vi.findViewById(R.id.textView_subDescription)));
            return vi;
        }

    }
