/*
 * Runs a wheel as a ListView of fixed height, wheelSize rows of 40 dp. Its adapter wraps the wheel
 * adapter in wheelSize / 2 blank rows at each end, so data item i sits at list position i plus
 * that padding, and setSelection(i) brings it to the middle slot. The scroll listener keeps
 * mSelection on the item that fills most of that slot and snaps to it when scrolling stops.
 * getView then colours and zooms that row. Data reaches the adapter whether setWheelData comes
 * before or after setWheelAdapter.
 */
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.List;

/**
 * Stand-in for the WheelView library (com.wx.wheelview), which no registry here serves; written
 * from the app's callers. A vertical wheel on a ListView: it shows wheelSize rows, the middle one
 * being the selection, snaps to a row when a scroll ends, draws the selected row in the style's
 * selected colour and zoom, and the Holo skin draws lines above and below it.
 */
public class WheelView extends ListView {

    public enum Skin {
        Holo
    }

    public static class WheelViewStyle {
        public int textColor;
        public int selectedTextColor;
        public int textSize;
        public float selectedTextZoom;
        public int holoBorderColor;
    }

    private WheelViewStyle mStyle = new WheelViewStyle();
    private Skin mSkin;
    private int mWheelSize = 3;
    private List<?> mWheelData;
    private ArrayWheelAdapter mWheelAdapter;
    private int mSelection;
    private final int mItemHeight;
    private final Paint mLinePaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        mStyle.textColor = 0xff808080;
        mStyle.selectedTextColor = 0xff000000;
        mStyle.textSize = 16;
        mStyle.selectedTextZoom = 1;
        setDivider(null);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && getChildCount() > 0) {
                    // Snap to the row that is mostly in the middle slot.
                    int position = getFirstVisiblePosition();
                    if (-getChildAt(0).getTop() > mItemHeight / 2) {
                        position++;
                    }
                    setSelection(position);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (getChildCount() > 0) {
                    int position = firstVisibleItem + (-getChildAt(0).getTop() > mItemHeight / 2 ? 1 : 0);
                    if (position != mSelection && mWheelAdapter != null && position < mWheelAdapter.getCount()) {
                        mSelection = position;
                        invalidateViews();
                    }
                }
            }
        });
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        invalidateViews();
    }

    public void setSkin(Skin skin) {
        mSkin = skin;
        invalidate();
    }

    public void setWheelSize(int wheelSize) {
        mWheelSize = wheelSize;
        requestLayout();
    }

    public void setWheelData(List<?> data) {
        mWheelData = data;
        if (mWheelAdapter != null) {
            mWheelAdapter.setData(data);
        }
    }

    public void setWheelAdapter(ArrayWheelAdapter adapter) {
        mWheelAdapter = adapter;
        adapter.setData(mWheelData);
        setAdapter(new PaddedAdapter());
    }

    /**
     * Puts data item position in the middle row: with wheelSize / 2 blank rows before the data, that
     * is the list's first visible row.
     */
    @Override
    public void setSelection(int position) {
        mSelection = position;
        super.setSelection(position);
        invalidateViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mItemHeight * mWheelSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSkin == Skin.Holo) {
            mLinePaint.setColor(mStyle.holoBorderColor);
            mLinePaint.setStrokeWidth(2);
            int top = mItemHeight * (mWheelSize / 2);
            canvas.drawLine(0, top, getWidth(), top, mLinePaint);
            canvas.drawLine(0, top + mItemHeight, getWidth(), top + mItemHeight, mLinePaint);
        }
    }

    /**
     * The wheel adapter's rows with blank rows around them, so that the first and last items can
     * reach the middle.
     */
    private class PaddedAdapter extends BaseAdapter {
        private int padding() {
            return mWheelSize / 2;
        }

        @Override
        public int getCount() {
            return mWheelAdapter.getCount() + 2 * padding();
        }

        @Override
        public Object getItem(int position) {
            int index = position - padding();
            return index >= 0 && index < mWheelAdapter.getCount() ? mWheelAdapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = position - padding();
            TextView textView;
            if (index >= 0 && index < mWheelAdapter.getCount()) {
                textView = (TextView) mWheelAdapter.getView(index, convertView, parent);
            } else {
                textView = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                textView.setText("");
            }
            boolean selected = index == mSelection;
            textView.setTextColor(selected ? mStyle.selectedTextColor : mStyle.textColor);
            textView.setTextSize(selected ? mStyle.textSize * mStyle.selectedTextZoom : mStyle.textSize);
            textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight));
            return textView;
        }
    }
}
