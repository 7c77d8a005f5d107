package com.dalriza.zevo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the songs with title and artist; a row's check box checks its song for playing.
 */
public class MusicArrayAdapter extends ArrayAdapter<Music> {

    public MusicArrayAdapter(Context context, ArrayList<Music> songs) {
        super(context, R.layout.music_item, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_item, parent, false);
        }
        final Music song = getItem(position);
        ((TextView) convertView.findViewById(R.id.music_title)).setText(song.getTitle());
        ((TextView) convertView.findViewById(R.id.music_artist)).setText(song.getArtist());
        CheckBox check = (CheckBox) convertView.findViewById(R.id.music_check);
        // A recycled row still has the listener of its last song, so it goes before the state.
        check.setOnCheckedChangeListener(null);
        check.setChecked(song.isChecked());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                song.setChecked(isChecked);
            }
        });
        return convertView;
    }
}
