/* Stand-in for com.baoyz.swipemenulistview (not served by any registry): a ListView whose rows can be swiped
 * sideways to reveal a menu built by a SwipeMenuCreator. Only what the app uses; written for Robolectric tests. */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    /** Finger moves to the left; the menu sits on the right. */
    public static final int DIRECTION_LEFT = 1;
    /** Finger moves to the right; the menu sits on the left. */
    public static final int DIRECTION_RIGHT = -1;

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private int mDirection = DIRECTION_LEFT;
    private SwipeMenuCreator mMenuCreator;
    private OnSwipeListener mOnSwipeListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mTouchPosition = INVALID_POSITION;
    private boolean mSwiping;
    private SwipeRow mTouchRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        mOnSwipeListener = onSwipeListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /*
     * Touch handling sits in dispatchTouchEvent so that each event is seen exactly once, whether or not a
     * row took the ACTION_DOWN. Until a swipe starts the list behaves normally; once it starts the list and
     * its rows get an ACTION_CANCEL and every further event of the gesture is taken here (no scrolling).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetRow();
                mSwiping = false;
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                mTouchRow = rowAt(mTouchPosition);
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Distance moved in the swipe direction (negative when moving the other way).
                float along = -dx * mDirection;
                if (!mSwiping && along > mTouchSlop && along > Math.abs(dy)) {
                    startSwipe(ev);
                }
                if (mSwiping) {
                    if (mTouchRow != null) {
                        mTouchRow.slide(along);
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger always closes the row here, whereas the library leaves the
                // menu open when the row was flung or dragged past half the menu's width.
                if (mSwiping) {
                    mSwiping = false;
                    resetRow();
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeEnd(mTouchPosition);
                    }
                    return true;
                }
                break;
            default:
                if (mSwiping) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startSwipe(MotionEvent ev) {
        mSwiping = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (mTouchRow != null) {
            mTouchRow.open(mDirection);
        }
        if (mOnSwipeListener != null) {
            mOnSwipeListener.onSwipeStart(mTouchPosition);
        }
    }

    private void resetRow() {
        if (mTouchRow != null) {
            mTouchRow.close();
        }
    }

    private SwipeRow rowAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof SwipeRow ? (SwipeRow) child : null;
    }

    /** One list row: the menu underneath (hidden until a swipe), the adapter's view on top. */
    private static class SwipeRow extends FrameLayout {

        private final LinearLayout mMenuView;
        private final int mMenuWidth;
        private View mContent;
        private int mDirectionSign = DIRECTION_LEFT;

        SwipeRow(Context context, SwipeMenu menu, View content, int direction) {
            super(context);
            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            int menuWidth = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                // Each item is a bare View showing only its width and background, with no click
                // handling; the library's items also carry a title and icon, and taps on them
                // reach the listener set with setOnMenuItemClickListener, which this class lacks.
                View itemView = new View(context);
                itemView.setBackground(item.getBackground());
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(
                        item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
                menuWidth += Math.max(0, item.getWidth());
            }
            mMenuWidth = menuWidth;
            mMenuView.setVisibility(View.INVISIBLE);
            addView(mMenuView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setDirection(direction);
            setContent(content);
        }

        View getContent() {
            return mContent;
        }

        void setContent(View content) {
            if (content == mContent) {
                return;
            }
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            if (content != null) {
                if (content.getParent() instanceof ViewGroup) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                addView(content);
            }
        }

        void setDirection(int direction) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMenuView.getLayoutParams();
            lp.gravity = (direction == DIRECTION_RIGHT ? Gravity.LEFT : Gravity.RIGHT)
                    | Gravity.CENTER_VERTICAL;
            mMenuView.setLayoutParams(lp);
        }

        void open(int direction) {
            setDirection(direction);
            mMenuView.setVisibility(View.VISIBLE);
            mDirectionSign = direction;
        }

        /** Moves the content by {@code along} pixels in the swipe direction, at most the menu width. */
        void slide(float along) {
            if (mContent != null) {
                float distance = Math.max(0f, Math.min(along, mMenuWidth));
                mContent.setTranslationX(-mDirectionSign * distance);
            }
        }

        /**
         * Hides the menu and moves the content back at once, just as slide moves it straight to
         * the finger; the library animates opening and closing with a scroller instead.
         */
        void close() {
            mMenuView.setVisibility(View.INVISIBLE);
            if (mContent != null) {
                mContent.setTranslationX(0f);
            }
        }
    }

    /** Wraps the app's adapter so that each row becomes a SwipeRow. */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView instanceof SwipeRow) {
                SwipeRow row = (SwipeRow) convertView;
                row.close();
                row.setContent(mAdapter.getView(position, row.getContent(), parent));
                row.setDirection(mDirection);
                return row;
            }
            SwipeMenu menu = new SwipeMenu(getContext());
            if (mMenuCreator != null) {
                mMenuCreator.create(menu);
            }
            View content = mAdapter.getView(position, null, parent);
            return new SwipeRow(getContext(), menu, content, mDirection);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
