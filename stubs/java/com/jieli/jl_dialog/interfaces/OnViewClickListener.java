package com.jieli.jl_dialog.interfaces;

import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Stand-in for the maker's dialog library (com.jieli.jl_dialog), which can't be had here: the
 * listener of a Jl_Dialog button, written from the app's callers.
 */
public interface OnViewClickListener {
    void onClick(View view, DialogFragment fragment);
}
