/*
 * Binds each Song in a shared list to a row showing its name and thumbnail. Rows that are still
 * running, paused or pending show a progress bar, a percentage and "done/total" sizes; other rows
 * show a final status text. Each row's holder remembers its bound position, and a click passes
 * that position to the OnItemClick listener, which the fragment sets after building the adapter.
 */
package mp3.downloader.player;

import android.app.DownloadManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

import mp3.downloader.model.Song;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.DownloadView>{


    public static final int KB_2_BYTE = 1024;
    public static final int MB_2_BYTE = KB_2_BYTE * 1024;
    static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");
    /**
     * May be null; clicks are dropped until a listener is assigned.
     */
    OnItemClick onItemClickListener;


    Context mContext;
    /**
     * Stores the reference it is given, so in-place edits by the fragment's handler appear after
     * notifyItemChanged.
     */
    List<Song> downloads;

    public DownloadListAdapter(Context context, List<Song> downloads) {
        mContext = context;
        this.downloads = downloads;
    }

    @Override
    public DownloadView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DownloadView(LayoutInflater.from(parent.getContext()).inflate(R.layout.download_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(DownloadView holder, int position) {
        Song download = downloads.get(position);
        // Saved so the holder's click handler can report which row was tapped.
        holder.position = position;
        holder.fileName.setText(download.getFileName());
        ImageLoader.getInstance().displayImage(download.getThumbnail(), holder.songThumbnailImage);
        if (isDownloading(download.getStatus())){
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setMax(0);
            holder.progressBar.setProgress(0);
            holder.status.setVisibility(View.VISIBLE);
            holder.percentage.setVisibility(View.VISIBLE);

            // A negative total means the size is not known yet, so the bar is indeterminate and
            // placeholder texts are shown.
            if (download.getFile_size() < 0){
                holder.progressBar.setIndeterminate(true);
                holder.percentage.setText("0%");
                holder.status.setText("0M/0M");
            }else{
                holder.progressBar.setIndeterminate(false);
                // Byte counts are cut to int for the bar; percentage and sizes use long. Example:
                // 524288 of 1048576 shows "50%" and "512K/1M".
                holder.progressBar.setMax(download.getFile_size().intValue());
                holder.progressBar.setProgress(download.getDownloaded_size().intValue());
                holder.percentage.setText(getNotiPercent(download.getDownloaded_size().longValue(),download.getFile_size().longValue()));
                holder.status.setText(getAppSize(download.getDownloaded_size().longValue()) + "/" +getAppSize(download.getFile_size().longValue()));
            }
        }else {
            // Finished and failed rows hide the bar and percentage and keep only the status text.
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.setMax(0);
            holder.progressBar.setProgress(0);
            holder.percentage.setVisibility(View.GONE);
            if (download.getStatus() == DownloadManager.STATUS_FAILED) {
                holder.status.setText("Download Fail");
            } else if (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                holder.status.setText("Completed");
            } else {
                // Any status that is neither failed nor successful lands here.
                holder.status.setText("Pauseds");
            }
        }


    }

    public static boolean isDownloading(int status){
        return status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_PAUSED
                || status == DownloadManager.STATUS_PENDING;
    }

    /**
     * Same formatting as DLManagerFragment.getAppSize: 1572864 becomes "1.5M", 2048 "2K", 500
     * "500B", and 0 or less "0M".
     */
    public static CharSequence getAppSize(long size) {
        if (size <= 0) {
            return "0M";
        }
        if (size >= MB_2_BYTE) {
            return new StringBuilder(16).append(
                    DOUBLE_DECIMAL_FORMAT.format((double) size / MB_2_BYTE))
                    .append("M");
        } else if (size >= KB_2_BYTE) {
            return new StringBuilder(16).append(
                    DOUBLE_DECIMAL_FORMAT.format((double) size / KB_2_BYTE))
                    .append("K");
        } else {
            return String.valueOf(size).concat("B");
        }
    }

    /**
     * Truncated integer percent, capped at 100 when the bytes so far exceed the total, and 0 when
     * either value is 0 or less.
     */
    public static String getNotiPercent(long soFarBytes, long totalBytes) {
        int percent = 0;
        if (soFarBytes > 0 && totalBytes > 0) {
            if (soFarBytes > totalBytes) {
                percent = 100;
            } else {
                percent = (int) (((double) soFarBytes / (double) totalBytes) * 100);
            }
        }
        return new StringBuilder(16).append(percent).append("%")
                .toString();
    }

    @Override
    public long getItemId(int position){
        // Returns the Song's database id for the row at this position.
        return downloads.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }



    /**
     * Callback the fragment implements to handle a tap on a row by its adapter position.
     */
    interface OnItemClick {
        public void OnItemClick(int p);
    }

    /**
     * Looks up its child views once, in the constructor, and acts as the click listener for the
     * whole row.
     */
    public class DownloadView extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ProgressBar progressBar;
        public TextView fileName, percentage;
        public ImageView songThumbnailImage;
        public TextView status;

        public DownloadView(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.filename);
            percentage = itemView.findViewById(R.id.percentage_text);
            progressBar = itemView.findViewById(R.id.progressBar);
            status = itemView.findViewById(R.id.status);
            songThumbnailImage = itemView.findViewById(R.id.songThumbnail);
            itemView.setOnClickListener(this);
        }

        int position;
        @Override
        public void onClick(View v) {
            if(onItemClickListener!=null){
                onItemClickListener.OnItemClick(position);
            }
        }
    }
}
