/*
 * Supplies per-row context-menu info for a RecyclerView. When a child view asks for a context
 * menu, showContextMenuForChild records that row's adapter position and item id in an
 * ItemContextMenuInfo stored in menuInfo. getContextMenuInfo then hands it to the menu framework,
 * so menu handlers can cast the received info to ItemContextMenuInfo.
 */
package com.selneria.dev.sgbusright.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

public class ContextMenuRecyclerView extends RecyclerView
{

    public static class ItemContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public ItemContextMenuInfo(int position, long id) {
            this.position = position;
            this.itemId = id;
        }

        public int position;
        public long itemId;
    }

    /**
     * Stays null until the first long press on a laid-out row, and is overwritten on each later
     * one.
     */
    private ContextMenu.ContextMenuInfo menuInfo;

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    private ContextMenu.ContextMenuInfo createContextMenuInfo(int position, long id) {
        return new ItemContextMenuInfo(position, id);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return menuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildLayoutPosition(originalView);
        // getChildLayoutPosition returns NO_POSITION (-1) for a view without a layout position;
        // then no menu is shown and menuInfo keeps its previous value.
        if (longPressPosition >= 0) {
            // The default RecyclerView.Adapter returns NO_ID here unless the adapter overrides
            // getItemId.
            final long longPressId = getAdapter().getItemId(longPressPosition);
            menuInfo = createContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }
}
