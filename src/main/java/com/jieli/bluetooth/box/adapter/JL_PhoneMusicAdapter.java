/*
 * Backs a ListView of phone music tracks, showing for each row its 1-based number, shortened title
 * and artist, duration, and a highlight on the row at mClickPosition. Callers replace or trim the
 * track list through setMusicList, clear and remove, and move the highlight with setClickPosition;
 * each of these triggers a redraw. Taps on a row's right-hand area are passed, with the row
 * position, to the OnItemRightClickListener.
 */
package com.jieli.bluetooth.box.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.box.R;
import com.jieli.bluetooth.box.framework.JL_FormatHelper;

import java.util.ArrayList;
import java.util.List;

public class JL_PhoneMusicAdapter extends BaseAdapter {
    private Context mContext;
    private List<JL_MediaPlayer.Music> mMusicList = new ArrayList<>();
    /**
     * Highlighted row; it starts at 0, so the first row is highlighted until set otherwise.
     */
    private int mClickPosition;
    private OnItemRightClickListener mRightClickListener;
    public void setMusicList(List<JL_MediaPlayer.Music> list) {
        // Keeps the caller's list itself, so later changes to that list show after the next
        // redraw.
        mMusicList = list;
        notifyDataSetChanged();

    }
    public JL_PhoneMusicAdapter(Context context) {
        mContext = context;
    }

    public void refreshMusicList(){
        notifyDataSetChanged();
    }
    public void clear(){
        // Replaces the list instead of emptying it, so a list passed to setMusicList or returned
        // by getMusicList keeps its tracks.
        mMusicList = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Returns false, changing nothing, for an index outside 0..size-1. A row removed above the
     * highlighted one moves the highlight up with its track.
     */
    public boolean remove(int index){
        if(index < 0 || mMusicList.size()<=index){
            return false;
        }else{
            mMusicList.remove(index);
            // Removing the highlighted row itself leaves mClickPosition unchanged, so the
            // highlight falls on the track that moved into that row.
            if (index < mClickPosition) {
                mClickPosition--;
            }
            notifyDataSetChanged();
            return true;
        }
    }
    public void setClickPosition(int clickPosition) {
        this.mClickPosition = clickPosition;
        notifyDataSetChanged();

    }
    public void setRightClickListener(OnItemRightClickListener listener){
        mRightClickListener = listener;
    }
    public int getClickPosition() {
        return mClickPosition;
    }

    public List<JL_MediaPlayer.Music> getMusicList(){
        return mMusicList;
    }
    @Override
    public int getCount() {
        return mMusicList.size();
    }

    @Override
    public Object getItem(int i) {
        return mMusicList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change when rows are removed.
        return i;
    }

    @Override
    public View getView(final int thisPosition, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A recycled view carries its holder as its tag, so the view lookups run only when a row
        // view is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_phone_music_item, null);
            viewHolder = new ViewHolder();
            viewHolder.mSelected = (ImageView) convertView.findViewById(R.id.selected);
            viewHolder.mTitleId = (TextView) convertView.findViewById(R.id.title_id);
            viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
            viewHolder.mDuration = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.mArtist = (TextView) convertView.findViewById(R.id.artist);
            viewHolder.mItemLeft = convertView.findViewById(R.id.item_left);
            viewHolder.mItemRight = convertView.findViewById(R.id.item_right);
            viewHolder.mItemRightImg = (ImageView) convertView.findViewById(R.id.item_right_img);



            convertView.setTag(viewHolder);//将ViewHolder存储在View中，（即将标签放到View中）
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mTitleId.setText(thisPosition + 1 + ".");

        // Names of 15 or more characters are cut to their first 10 plus an ellipsis: a
        // 20-character title shows 10 characters then "...", while a 14-character one shows in
        // full.
        String title = mMusicList.get(thisPosition).getMusicTitle().length() >= 15
                ? mMusicList.get(thisPosition).getMusicTitle().substring(0, 10) + "..."
                : mMusicList.get(thisPosition).getMusicTitle();
        viewHolder.mTitle.setText(title);
        viewHolder.mDuration.setText(JL_FormatHelper.formatDuration(mMusicList.get(thisPosition).getMusicDuration()));
        String artist;

        artist = mMusicList.get(thisPosition).getMusicArtist().length() >= 15
                ? mMusicList.get(thisPosition).getMusicArtist().substring(0, 10) + "..."
                : mMusicList.get(thisPosition).getMusicArtist();
        viewHolder.mArtist.setText(artist + "-");

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewHolder.mItemLeft.setLayoutParams(lp);

        // The right area is fixed at 170 pixels wide, since LayoutParams sizes are in pixels.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(170, ViewGroup.LayoutParams.MATCH_PARENT);
        viewHolder.mItemRight.setLayoutParams(lp2);

        // A new listener is set on each bind, so the captured position matches the row's current
        // content.
        viewHolder.mItemRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mRightClickListener != null){
                    mRightClickListener.onClick(view,thisPosition);
                }
            }
        });

        // Both branches set the image and the background, which recycled views need so a row never
        // keeps an earlier highlight.
        if(thisPosition == mClickPosition){
            viewHolder.mSelected.setImageResource(R.drawable.listview_item_selected);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.text_gray));
        }else{
            viewHolder.mSelected.setImageResource(R.color.transparent);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }

        return convertView;
    }

    static class ViewHolder {
        public ImageView mSelected;

        public TextView mTitleId;
        public TextView mTitle;
        public TextView mDuration;
        public TextView mArtist;

        public View mItemLeft;
        public View mItemRight;
        public ImageView mItemRightImg;
    }

    public interface OnItemRightClickListener{
        void onClick(View v, int position);
    }
}
