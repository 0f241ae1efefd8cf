/*
 * Footer view for a list that loads more items: it inflates layout_refresh_list_view_footer into
 * itself and keeps its content container, progress indicator and hint text. setState, normal and
 * loading choose which of progress and hint is visible. hide, show and the bottom-margin methods
 * change the content container's layout params. Both constructors call initView, which every other
 * method needs because it sets the view fields.
 */
package com.jieli.bluetooth.box.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.bluetooth.box.R;

public class JL_RefreshListViewFooter extends LinearLayout {

	/**
	 * Values for setState; any other value leaves both hint and progress invisible.
	 */
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;
	public static final int STATE_LOAD_FINISH = 3;
	public static final int STATE_DATA_FINISH = 4;

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;

	public JL_RefreshListViewFooter(Context context) {
		super(context);
		initView(context);
	}
	
	public JL_RefreshListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public void setState(int state) {
		// Both children start hidden, so each state turns on only what it needs. READY sets the
		// ready text but leaves it invisible, LOAD_FINISH shows nothing, and DATA_FINISH uses GONE
		// so neither child takes space.
		mHintView.setVisibility(View.INVISIBLE);
		mProgressBar.setVisibility(View.INVISIBLE);
		mHintView.setVisibility(View.INVISIBLE);
		if (state == STATE_READY) {
			mHintView.setVisibility(View.INVISIBLE);
			mHintView.setText(R.string.refresh_listview_footer_hint_ready);
		} else if (state == STATE_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (state == STATE_NORMAL) {
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.refresh_listview_footer_hint_normal);
		} else if (state == JL_RefreshListViewFooter.STATE_LOAD_FINISH) {
			mHintView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
		} else if (state == JL_RefreshListViewFooter.STATE_DATA_FINISH) {
			mHintView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public void setBottomMargin(int height) {
		// Negative values are ignored; 0 removes the margin.
		if (height < 0) return ;
		// The cast needs the content view's params to be LinearLayout.LayoutParams, which depends
		// on its parent in the layout file.
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}
	
	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		return lp.bottomMargin;
	}
	
	/**
	 * normal status
	 */
	public void normal() {
		mHintView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}
	
	
	/**
	 * loading status 
	 */
	public void loading() {
		mHintView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * hide footer
	 */
	public void hide() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		// A height of 0 collapses the footer while it stays attached; show() restores
		// WRAP_CONTENT.
		lp.height = 0;
		mContentView.setLayoutParams(lp);
	}
	
	/**
	 * show footer
	 */
	public void show() {
		LayoutParams lp = (LayoutParams)mContentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
	}
	
	private void initView(Context context) {
		// Inflating with a null root drops the layout's root params, so params are set explicitly
		// below.
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.layout_refresh_list_view_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		mContentView = moreView.findViewById(R.id.refresh_listview_footer_content);
		mProgressBar = moreView.findViewById(R.id.refresh_listview_footer_progressbar);
		mHintView = (TextView)moreView.findViewById(R.id.refresh_listview_footer_hint_textview);
	}
}
