/*
 * ListView that turns a downward drag begun at the top of the list into a refresh request through
 * a text header. It also requests the next page when scrolling reaches a text footer. The header
 * moves through idle, pulling, release-to-refresh and refreshing states, each with its own text,
 * and callers report completion with onRefreshComplete and onLoadMoreComplete. setActivity must
 * run before setFooterCanRefresh or any drag, because those use the views it creates.
 */
package com.kk.formula.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.formula.R;

/** 列表头下拉刷新、滑到列表尾加载更多的ListView */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnActionListener {
        void onRefresh(PullRefreshListView pullRefreshListView);

        void onLoadMore(PullRefreshListView pullRefreshListView);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;
    /**
     * Indexed by the state constants, so those must keep the values 0 to 3 in this order; idle and
     * pulling share the same text.
     */
    private static final int[] HEADER_TEXTS = {R.string.list_pull_to_refresh, R.string.list_pull_to_refresh,
            R.string.list_release_to_refresh, R.string.list_refreshing};

    /** 下拉超过该高度(dp)后松开即刷新 */
    private static final int REFRESH_HEIGHT_DP = 60;

    private final int refreshHeight;
    private OnActionListener onActionListener;
    private TextView headerView;
    private TextView footerView;
    private int headerState = STATE_IDLE;
    private float downY = -1;
    private boolean footerCanRefresh = true;
    /**
     * Set when a load-more request is sent and cleared by onLoadMoreComplete; while it is set,
     * further scroll callbacks send no second request.
     */
    private boolean loadingMore;

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts the dp threshold to pixels, for example 60 dp at density 2.0 gives 120 px.
        refreshHeight = (int) (REFRESH_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setOnScrollListener(this);
    }

    /** 用界面创建列表头和列表尾 */
    public void setActivity(Activity activity) {
        headerView = newBarView(activity);
        setHeaderState(STATE_IDLE, 0);
        addHeaderView(headerView, null, false);
        footerView = newBarView(activity);
        footerView.setHeight(refreshHeight);
        addFooterView(footerView, null, false);
        setFooterCanRefresh(footerCanRefresh);
    }

    private TextView newBarView(Activity activity) {
        TextView textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public void setFooterCanRefresh(boolean canRefresh) {
        footerCanRefresh = canRefresh;
        footerView.setText(canRefresh ? R.string.trade_loading : R.string.list_no_more);
    }

    public void onRefreshComplete() {
        setHeaderState(STATE_IDLE, 0);
    }

    public void onLoadMoreComplete() {
        loadingMore = false;
    }

    private void setHeaderState(int state, int height) {
        headerState = state;
        headerView.setHeight(height);
        headerView.setText(HEADER_TEXTS[state]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag counts as a pull only if it starts while position 0, the header, is
                // visible; otherwise downY is -1 and the list just scrolls.
                downY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && headerState != STATE_REFRESHING) {
                    // Half of the finger's travel becomes the header height, floored at 0: moving
                    // from y=10 to y=400 gives 195 px, which passes a 120 px threshold, so
                    // releasing would refresh.
                    int pulled = Math.max((int) (event.getY() - downY) / 2, 0);
                    setHeaderState(pulled >= refreshHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULLING, pulled);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (headerState == STATE_RELEASE_TO_REFRESH) {
                    // While refreshing, the header stays at threshold height and ignores drags
                    // until onRefreshComplete sets it back to idle.
                    setHeaderState(STATE_REFRESHING, refreshHeight);
                    if (onActionListener != null) {
                        onActionListener.onRefresh(this);
                    }
                } else if (headerState == STATE_PULLING) {
                    setHeaderState(STATE_IDLE, 0);
                }
                break;
            default:
                break;
        }
        // Every event is still passed to ListView, so scrolling and item clicks keep working
        // during a pull.
        return super.onTouchEvent(event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 列表尾进入视野且有数据项时加载下一页
        if (footerCanRefresh && !loadingMore && headerState != STATE_REFRESHING && onActionListener != null
                && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            // Blocked during a refresh, while an earlier load is pending, or after
            // setFooterCanRefresh(false). With 10 rows plus header and footer, totalItemCount is
            // 12, and items 9 to 11 being visible gives 9+3 = 12, which starts a load.
            loadingMore = true;
            onActionListener.onLoadMore(this);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
