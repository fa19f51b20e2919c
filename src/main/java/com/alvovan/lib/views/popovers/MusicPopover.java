/*
 * Shows the track list in a popover whose rows are drawn straight from the caller's MusicFile
 * list. A row tap flips that track's selection after clearing every other track, then asks the
 * adapter to redraw, so each row's play icon follows the new state. The list is changed in place,
 * so the caller reads the choice from its own objects once the popover closes.
 */
package com.alvovan.lib.views.popovers;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.model.BackgroundMusic.MusicFile;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * Popover listing the background tracks. A tap selects that track alone; a tap on the selected
 * track leaves the game without a chosen track. The selection is kept in the MusicFile objects.
 */
public class MusicPopover {

    /**
     * The adapter uses the given list itself, so selection changes made here are visible to the
     * caller.
     */
    public static PopoverView showPopover(final BaseActivity activity, ViewGroup fullScreenView, View view, final List<MusicFile> music) {

        final PopoverView popoverView = new PopoverView(activity, R.layout.choose_music_popover_layout);

        // Content of 250 by 300 dp, converted to pixels.
        popoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(250, activity), (int) Utils.convertDpToPixel(300, activity)));

        popoverView.showPopoverFromRectInViewGroup(fullScreenView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);

        final ArrayAdapter<MusicFile> adapter = new ArrayAdapter<MusicFile>(activity, R.layout.music_list_view_cell, music) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // A recycled row is reused; a new one is inflated only when none is offered.
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_list_view_cell, parent, false);
                }
                MusicFile file = getItem(position);
                // The title is the file name without its extension.
                String name = new File(file.getPath()).getName();
                // Requiring an index above 0 keeps a name that starts with its only dot whole;
                // "song.mp3" becomes "song" and "a.b.ogg" becomes "a.b".
                if (name.lastIndexOf('.') > 0) {
                    name = name.substring(0, name.lastIndexOf('.'));
                }
                ((TextView) convertView.findViewById(R.id.music_title_text_view)).setText(name);
                ((ImageView) convertView.findViewById(R.id.music_play_image)).setVisibility(file.isSelected() ? View.VISIBLE : View.INVISIBLE);
                return convertView;
            }
        };

        ListView listView = (ListView) popoverView.findViewById(R.id.music_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Read before clearing, since clearing would lose it; tapping the selected track
                // yields false, so no track stays selected.
                boolean select = !music.get(position).isSelected();
                for (MusicFile file : music) {
                    file.setSelected(false);
                }
                music.get(position).setSelected(select);
                // Redraws the rows so the play icons match the new selection.
                adapter.notifyDataSetChanged();
            }
        });

        return popoverView;
    }
}
