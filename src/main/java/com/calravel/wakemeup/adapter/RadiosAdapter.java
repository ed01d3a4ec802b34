/*
 * Shows a list of radios as picture tiles, loading each radio's author picture and marking the
 * default radio with a square border background.
 */
package com.calravel.wakemeup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.bitmapmanage.URIBitmapWorkerTask;
import com.calravel.wakemeup.structure.Radio;

public class RadiosAdapter extends ArrayAdapter<Radio> {

    private final LayoutInflater mLayoutInflater;

    public RadiosAdapter(final Context context, final int textViewResourceId) {
        super(context, textViewResourceId);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new view is inflated each time, so the background is always set in both branches
        // before the image load.
        final View returnedView = mLayoutInflater.inflate(R.layout.item_radio, null);

        final ImageView imgViewRadioCover = (ImageView) returnedView.findViewById(R.id.imageView_radio);

        // Only the default radio gets the border drawable; every other tile's background is
        // cleared to none.
        if (getItem(position).isDefault()) {
            returnedView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.border_square));
        } else {
            returnedView.setBackgroundDrawable(null);
        }
        URIBitmapWorkerTask.loadBitmap(getContext(), getItem(position).getAuthorPicture(), imgViewRadioCover, false);

        return returnedView;
    }
}
