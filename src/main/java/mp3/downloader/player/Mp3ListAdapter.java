/*
 * Turns a list of tracks into RecyclerView rows, with one extra header row at position 0 that
 * shows the current search text and opens a browser search for it. Every later row at position p
 * shows the track at index p - 1. Rows are held by TrackView, which sends row taps and menu-button
 * taps to an optional OnItemClick listener. The owner sets that listener and searchText, and may
 * later swap the tracks list and call notifyDataSetChanged.
 */
package mp3.downloader.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.hugomatilla.audioplayerview.AudioPlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import mp3.downloader.model.Track;

public class Mp3ListAdapter extends RecyclerView.Adapter<Mp3ListAdapter.TrackView> {

    Context mContext;
    List<Track> tracks;
    /**
     * May be null; taps on rows and menu buttons are then ignored.
     */
    OnItemClick onItemClickListener;
    /**
     * Set by the owner after each search; it stays null until then, and the header shows whatever
     * value it has at bind time.
     */
    String searchText;



    public Mp3ListAdapter(Context mContext, List<Track> tracks) {
        this.mContext = mContext;
        this.tracks = tracks;
    }

    @Override
    public Mp3ListAdapter.TrackView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackView(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Mp3ListAdapter.TrackView holder, int position) {
        // Position 0 is a header row linking to a ringtone search for the current query
        if (position == 0 ) {
            holder.itemmenu.setVisibility(View.GONE);
            holder.playerView.setVisibility(View.GONE);
            holder.fileName.setText(searchText);
            holder.description.setText(searchText);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The query is escaped with Uri.encode, so spaces and symbols survive in the
                    // URL, and the same text is sent as both the artist and the song parameter.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://app.toneshub.com/?cid=YOUR_CID&artist="+Uri.encode(searchText)+"&song="+Uri.encode(searchText)));
                    mContext.startActivity(browserIntent);
                }
            });
            holder.songThumbnailImage.setImageResource(R.drawable.toneshub_icon);
        }else {
            // Rows are recycled, so a row that last showed the header must trade its browser click
            // for its own and get its menu and player back.
            holder.itemView.setOnClickListener(holder);
            holder.itemmenu.setVisibility(View.VISIBLE);
            holder.playerView.setVisibility(View.VISIBLE);
            // Shifts past the header. For example, position 3 binds the track at index 2.
            Track track = tracks.get(position - 1);
            // Stores the adapter position, not the track index, so the listener receives
            // header-shifted positions.
            holder.position = position;
            holder.fileName.setText(track.getName());
            holder.description.setText(track.getAlbum_name() + " | " + track.getArtist_name());
            ImageLoader.getInstance().displayImage(track.getAlbum_image(),holder.songThumbnailImage);

            // The player streams from the track's audio URL, which is separate from the download
            // URL the fragment uses.
            holder.playerView.withUrl(track.getAudio());
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        // One more than the track count for the header, so an empty result still shows one row.
        return tracks.size() + 1;
    }

    /**
     * Positions passed to both methods include the header offset, so receivers must subtract one
     * to index tracks.
     */
    interface OnItemClick {
        void OnItemClick(int position);
        void onMenuClick(View view, int position);
    }

    public class TrackView extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView fileName, description;
        public ImageButton itemmenu;
        /**
         * Written only when a track row is bound; header rows replace the click listener, so it is
         * not read for them.
         */
        int position;
        public ImageView songThumbnailImage;
        public AudioPlayerView playerView;

        public TrackView(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.filename);
            description = itemView.findViewById(R.id.description);
            songThumbnailImage = itemView.findViewById(R.id.songThumbnail);
            itemView.setOnClickListener(this);

            itemmenu = itemView.findViewById(R.id.item_menu);
            playerView = itemView.findViewById(R.id.play);
            // Loaded from the app assets through the adapter's context each time a holder is
            // created.
            Typeface iconFont = Typeface.createFromAsset(mContext.getAssets(), "audio-player-view-font-custom.ttf");
            playerView.setTypeface(iconFont);
            if (null != itemmenu) {
                itemmenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onItemClickListener != null) {
                            // Sends the holder's current adapter position, which counts the
                            // header, so the receiver subtracts one.
                            onItemClickListener.onMenuClick(view, (getAdapterPosition()));
                        }
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                onItemClickListener.OnItemClick(position);
            }
        }
    }

}
