// Stand-in for the bottom bar library com.irfaan008.irbottomnavigation (not served); this is not
// the real library, only the members the app calls, written from its callers.
package com.irfaan008.irbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A bottom bar: a row of item buttons with a centre button between the first and second half of
 * the items. A tap on an item makes it the current one and tells the listener.
 */
public class SpaceNavigationView extends LinearLayout {
    private static final int ACTIVE_COLOR = Color.WHITE;
    private static final int INACTIVE_COLOR = Color.rgb(0xBD, 0xBD, 0xBD);

    private final ArrayList<SpaceItem> items = new ArrayList<>();
    private final ArrayList<TextView> itemViews = new ArrayList<>();
    private SpaceOnClickListener listener;
    private int currentItem = 0;

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
        }
    }

    /**
     * Starts the bar. The saved state holds nothing this bar reads (nobody saves one), so the
     * first item is the current one.
     */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        // The bundle is ignored here, while the real bar restores its current item from a bundle
        // its onSaveInstanceState filled.
        currentItem = 0;
        build();
    }

    /** Adds an item at the end. */
    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        build();
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }

    /** Makes the item at index the current one, as a tap on it does. */
    public void changeCurrentItem(int index) {
        select(index);
    }

    private void select(int index) {
        SpaceItem item = items.get(index);
        if (index == currentItem) {
            if (listener != null) {
                listener.onItemReselected(index, item.name);
            }
            return;
        }
        currentItem = index;
        updateColors();
        if (listener != null) {
            listener.onItemClick(index, item.name);
        }
    }

    /** Lays the row out again: the items, with the centre button after the first half. */
    private void build() {
        removeAllViews();
        itemViews.clear();
        int half = items.size() / 2;
        for (int index = 0; index < items.size(); index++) {
            if (index == half) {
                addView(createCentreButton());
            }
            TextView view = createItemView(items.get(index), index);
            itemViews.add(view);
            addView(view);
        }
        updateColors();
    }

    private TextView createItemView(SpaceItem item, final int index) {
        TextView view = new TextView(getContext());
        view.setText(item.name);
        view.setGravity(Gravity.CENTER);
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        view.setClickable(true);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index);
            }
        });
        view.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    private View createCentreButton() {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_media_play);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCentreButtonClick();
                }
            }
        });
        button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    private void updateColors() {
        for (int index = 0; index < itemViews.size(); index++) {
            TextView view = itemViews.get(index);
            view.setSelected(index == currentItem);
            view.setTextColor(index == currentItem ? ACTIVE_COLOR : INACTIVE_COLOR);
        }
    }
}
