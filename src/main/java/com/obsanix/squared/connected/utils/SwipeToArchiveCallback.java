/*
 * Lets an ItemTouchHelper swipe rows sideways while painting a grey strip with the archive icon
 * behind each moving row. What a finished swipe does is left to the subclass's onSwiped; dragging
 * is switched off.
 */
package com.obsanix.squared.connected.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obsanix.squared.connected.R;

/**
 * Swipe left or right on a row to archive it; rows cannot be dragged. The subclass decides what a
 * swipe does in onSwiped. While a row moves, the archive icon shows on the uncovered side.
 */
public abstract class SwipeToArchiveCallback extends ItemTouchHelper.SimpleCallback {

    private final Drawable archiveIcon;
    private final ColorDrawable background = new ColorDrawable(Color.parseColor("#757575"));

    public SwipeToArchiveCallback(Context context) {
        // Zero drag directions and both swipe directions.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        archiveIcon = ContextCompat.getDrawable(context, R.drawable.archive_icon);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View row = viewHolder.itemView;
        int size = archiveIcon.getIntrinsicHeight();
        // The icon is a square of its intrinsic height, centred vertically in the row.
        int top = row.getTop() + (row.getHeight() - size) / 2;
        // A positive dX means the row moved right, uncovering the strip from the row's left edge
        // to dX; the icon is inset by half its size, so with size 48 it spans left+24 to left+72.
        if (dX > 0) {
            background.setBounds(row.getLeft(), row.getTop(), row.getLeft() + (int) dX, row.getBottom());
            archiveIcon.setBounds(row.getLeft() + size / 2, top, row.getLeft() + size / 2 + size, top + size);
        } else {
            // Here dX is negative or zero: the strip runs from right+dX to the right edge, and the
            // icon mirrors the inset on that side.
            background.setBounds(row.getRight() + (int) dX, row.getTop(), row.getRight(), row.getBottom());
            archiveIcon.setBounds(row.getRight() - size / 2 - size, top, row.getRight() - size / 2, top + size);
        }
        background.draw(c);
        // At dX 0 the strip has no width and the icon is skipped, so a resting row shows nothing
        // behind it.
        if (dX != 0) archiveIcon.draw(c);
        // The superclass then moves the row itself by dX, drawn after the strip so that the row
        // covers it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
