/*
 * Bridges NetClient JSON callbacks to a SmartRefreshLayout so that its refresh or load-more
 * indicator stops when a request ends. Subclasses supply processData, processFail and
 * isEmptyResult, and each outcome calls its hook together with stopRefreshState.
 */
package com.galdenix.bbwoo.presentation.ui.refreshlist;

import com.galdenix.bbwoo.net.NetClient;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.json.JSONObject;

public abstract class SmartResponseCallBack implements NetClient.OnJsonHttpResponseCallBack {
    private SmartRefreshLayout refreshLayout;
    /**
     * Set at construction: true finishes a pull-to-refresh, false finishes a load-more.
     */
    private boolean isRefresh;

    public SmartResponseCallBack(SmartRefreshLayout v, boolean isRefresh) {
        refreshLayout = v;
        this.isRefresh = isRefresh;
    }

    @Override
    public void onFail(JSONObject data) {
        stopRefreshState(false, false);
        processFail(data);
    }

    @Override
    public void onSuccess(final JSONObject data) {
        // Data is processed before the indicator stops, and an empty result flags that there is no
        // more data to load.
        processData(data);
        stopRefreshState(true, isEmptyResult(data));
    }

    @Override
    public void onCancel() {
        // A cancellation ends the indicator as successful, with more data still available.
        stopRefreshState(true, false);
    }

    public abstract boolean isEmptyResult(JSONObject data);

    public abstract void processData(JSONObject data);

    public abstract void processFail(JSONObject data);


    private void stopRefreshState(boolean success, boolean noMoreData) {
        if (refreshLayout == null) {
            return;
        }
        if(isRefresh){
            refreshLayout.finishRefresh(success);
        } else  {
            // Load-more finishes after a 100 ms delay; noMoreData applies only here, and the
            // refresh branch ignores it.
            refreshLayout.finishLoadMore(100, success, noMoreData);
        }
    }
}
