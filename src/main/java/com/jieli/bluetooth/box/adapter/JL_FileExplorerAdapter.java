/*
 * Lists one folder's entries from the speaker for a ListView. addFiles appends without clearing,
 * so showing a new folder needs clear() first. getView reuses rows through a tagged ViewHolder,
 * gives files a music icon and folders a folder icon, and colours a file's name when its cluster
 * index equals the one set by setCurrentFile.
 */
package com.jieli.bluetooth.box.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a folder on the speaker: folders and files have their own icons, and the file
 * whose cluster is playing is highlighted.
 */
public class JL_FileExplorerAdapter extends BaseAdapter {
    private Context mContext;
    private List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> mFileList = new ArrayList<>();
    /**
     * Starts at -1, before any playing file has been set.
     */
    private int mCurrentCluster = -1;

    public JL_FileExplorerAdapter(Context context) {
        mContext = context;
    }

    public void clear() {
        mFileList.clear();
        notifyDataSetChanged();
    }

    public void addFiles(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> files) {
        // files must not be null; ArrayList.addAll throws on a null collection.
        mFileList.addAll(files);
        notifyDataSetChanged();
    }

    public List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> getFileList() {
        // Returns the live list, not a copy; changes made through it show only after
        // notifyDataSetChanged.
        return mFileList;
    }

    public void setCurrentFile(int cluster) {
        mCurrentCluster = cluster;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_file_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
            viewHolder.mName = (TextView) convertView.findViewById(R.id.tv_file_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item = mFileList.get(position);
        // The item is kept in the holder, so code that has the row view can reach its entry
        // through getTag().
        viewHolder.mFileInfoItem = item;
        viewHolder.mName.setText(item.getFileName());
        viewHolder.mIcon.setImageResource(item.isRegFile() ? R.drawable.ic_file_music : R.drawable.ic_file_folder);
        // Folders are never highlighted, even if their cluster index matches.
        boolean playing = item.isRegFile() && item.getClusterIndex() == mCurrentCluster;
        viewHolder.mName.setTextColor(mContext.getResources().getColor(playing ? R.color.item_highlight : R.color.text_black));
        return convertView;
    }

    public static class ViewHolder {
        public JL_BluetoothRcspDeviceMusic.JL_FileInfoItem mFileInfoItem;
        ImageView mIcon;
        TextView mName;
    }
}
