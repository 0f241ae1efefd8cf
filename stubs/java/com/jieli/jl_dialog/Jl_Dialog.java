/*
 * Builds a DialogFragment from a Builder's settings, which build() stores in mBuilder for
 * onCreateView and onStart to read. onCreateView stacks the parts in a vertical column: a given
 * content view takes precedence over the layout resource and fills the spare height when a height
 * fraction is set, and the buttons share one row equally. onStart then sizes the window from the
 * width and height fractions. isShow becomes true in show and false on dismiss or onDismiss.
 */
package com.jieli.jl_dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jieli.jl_dialog.interfaces.OnViewClickListener;

/**
 * Stand-in for the maker's dialog library (com.jieli.jl_dialog), which can't be had here; written
 * from the app's callers. A dialog made by builder(): a title, a content text and/or a content
 * view (or layout), and left and right buttons whose listeners get the view and this dialog; width
 * and height are fractions of the screen (0: wrap the content).
 */
public class Jl_Dialog extends DialogFragment {
    private Builder mBuilder;
    private boolean mShow;

    public static Builder builder() {
        return new Builder();
    }

    public boolean isShow() {
        return mShow;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        mShow = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        mShow = false;
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mShow = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mBuilder.title != null) {
            TextView title = new TextView(getContext());
            title.setText(mBuilder.title);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            layout.addView(title, fill);
        }
        if (mBuilder.content != null) {
            TextView content = new TextView(getContext());
            content.setText(mBuilder.content);
            content.setPadding(0, padding, 0, padding);
            layout.addView(content, fill);
        }
        View contentView = mBuilder.contentLayoutView;
        if (contentView == null && mBuilder.contentLayoutRes != 0) {
            contentView = inflater.inflate(mBuilder.contentLayoutRes, layout, false);
        }
        if (contentView != null) {
            // A dialog shown again reuses its content view, which still sits in the old layout.
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            boolean sized = mBuilder.height > 0;
            layout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    sized ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, sized ? 1 : 0));
        }
        LinearLayout buttons = new LinearLayout(getContext());
        addButton(buttons, mBuilder.left, mBuilder.leftClickListener);
        addButton(buttons, mBuilder.right, mBuilder.rightClickListener);
        layout.addView(buttons, fill);
        return layout;
    }

    private void addButton(LinearLayout buttons, String text, final OnViewClickListener listener) {
        if (text == null) {
            return;
        }
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v, Jl_Dialog.this);
                }
            }
        });
        buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = mBuilder.width > 0 ? (int) (metrics.widthPixels * mBuilder.width) : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = mBuilder.height > 0 ? (int) (metrics.heightPixels * mBuilder.height) : ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setLayout(width, height);
    }

    public static class Builder {
        private String title;
        private String content;
        private View contentLayoutView;
        private int contentLayoutRes;
        private String left;
        private String right;
        private OnViewClickListener leftClickListener;
        private OnViewClickListener rightClickListener;
        private float width;
        private float height;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder contentLayoutView(View contentLayoutView) {
            this.contentLayoutView = contentLayoutView;
            return this;
        }

        public Builder contentLayoutRes(int contentLayoutRes) {
            this.contentLayoutRes = contentLayoutRes;
            return this;
        }

        public Builder left(String left) {
            this.left = left;
            return this;
        }

        public Builder right(String right) {
            this.right = right;
            return this;
        }

        public Builder leftClickListener(OnViewClickListener leftClickListener) {
            this.leftClickListener = leftClickListener;
            return this;
        }

        public Builder rightClickListener(OnViewClickListener rightClickListener) {
            this.rightClickListener = rightClickListener;
            return this;
        }

        public Builder width(float width) {
            this.width = width;
            return this;
        }

        public Builder height(float height) {
            this.height = height;
            return this;
        }

        public Jl_Dialog build() {
            Jl_Dialog dialog = new Jl_Dialog();
            dialog.mBuilder = this;
            return dialog;
        }
    }
}
