/*
 * Lists songs as small rows with name, artist and a cover fetched by Picasso. Rows alternate
 * between two grey backgrounds by position, and the chosen color is also written back into each
 * Song, so the item keeps the color it was last drawn with.
 */
package com.calravel.wakemeup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.wakemeup.R;
import com.calravel.wakemeup.fonts.Fonts;
import com.calravel.wakemeup.structure.Song;
import com.squareup.picasso.Picasso;

public class SongAdapter extends ArrayAdapter<Song> {

    private LayoutInflater _inflater;
    private Context _context;

    public SongAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        _context = context;
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

        View returnedView = _inflater.inflate(R.layout.new_item_small, null);

        TextView textView_songName = (TextView) returnedView.findViewById(R.id.textView_songName);
        textView_songName.setText(getItem(pPosition).getName());

        TextView textView_artistName = (TextView) returnedView.findViewById(R.id.textView_artistName);
        textView_artistName.setText(getItem(pPosition).getArtistName());

        // Picasso fetches the cover asynchronously and places it in the cover view when ready.
        Picasso.with(_context)
                .load(getItem(pPosition).getCover())
                .into( (ImageView) returnedView.findViewById(R.id.imageView_songCover));


        Fonts.set("fonts/Aleo-Light.otf", _context, textView_songName);
        Fonts.set("fonts/Aleo-Light.otf", _context, textView_artistName);

        int color;
        // Position 1 gives 1 % 2 = 1, the grey white; position 0 or 2 gives the grey brown.
        if ((pPosition % 2) == 1) {
            color = R.color.calravel_grey_white;
        } else {
            color = R.color.calravel_grey_brown;
        }
        LinearLayout layout =(LinearLayout) returnedView.findViewById(R.id.new_item_small);
        // The color resource id is saved on the Song itself, so code holding the Song can read the
        // background it was drawn with; it changes whenever the song's position parity changes.
        getItem(pPosition).setBackgroundID(color);
        layout.setBackgroundResource(color);

        return returnedView;
    }
}
