/*
 * Shows a paged list of apps of one type, chosen by the type extra, fetched as JSON from LIST_URL
 * ten items at a time. loadPage starts a RequestTask. Its background step performs the GET, and
 * its progress step parses the reply on the UI thread, replaces or appends appItems, and posts a
 * message to TradeHandler. The handler switches between the waiting, error and content layouts and
 * ends the list's refresh or load-more state. startIndex, refreshing and loadingMore are shared by
 * these steps, and the volatile loading flag makes loadPage skip calls while a request is running.
 */
package com.kk.formula.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.formula.R;
import com.kk.formula.analytics.ErrorLogger;
import com.kk.formula.image.VolleyImageManager;
import com.kk.formula.common.AppLog;
import com.kk.formula.common.AppUtils;
import com.kk.formula.util.HttpUtils;
import com.kk.formula.common.NetworkUtils;
import com.kk.formula.common.ResponseHolder;
import com.kk.formula.view.PullRefreshListView;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class TradeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullRefreshListView.OnActionListener {


	/** 该值定义页面显示何类数据 */
	public final static String EXTRA_TYPE = "type";

	/**
	 * Values for EXTRA_TYPE. The chosen value is sent as the type parameter and picks the title;
	 * TYPE_SYSTEM is the default when the extra is absent.
	 */
	public final static int TYPE_SYSTEM = 1;

	public final static int TYPE_HANYU = 2;

	public final static int TYPE_SHICI = 3;

	/**
	 * Codes TradeHandler acts on. MSG_NO_MORE is sent for load-more failures and empty pages,
	 * MSG_LOAD_FAILED for failures of the first page or a refresh.
	 */
	private final static int MSG_LOAD_FAILED = 0;
	private final static int MSG_LOAD_SUCCESS = 1;
	private final static int MSG_NO_MORE = 3;

	/** 最多展示加载到200项 */
	private final static int MAX_ITEMS = 200;
	private final static String LIST_URL = "http://api.example/appRecommend/list.do?";
	private final static String PARAM_START_INDEX = "startIndex";
	private final static String PARAM_LIMIT = "limit";
	private final static String PARAM_TYPE = "type";
	private final static String JSON_STATUS = "status";
	private final static String JSON_DATA = "data";
	private final static String JSON_APP_NAME = "appName";
	private final static String JSON_ICON_URL = "iconUrl";
	private final static String JSON_SLOGAN = "slogan";
	private final static String JSON_URL = "url";
	private final static int PAGE_SIZE = 10;


	private TradeHandler handler;
	private Button titleButton;
	private LinearLayout contentLayout;
	private PullRefreshListView listView;
	private LinearLayout waitingLayout;
	private LinearLayout errorLayout;
	private Button retryButton;
	private AppAdapter adapter;


	/**
	 * refreshing and loadingMore record which gesture started the pending request, so the response
	 * can replace or append items and end the right list indicator.
	 */
	private boolean refreshing;

	private boolean loadingMore;

	//不能为final，因为是分页的一部分
	private int startIndex;

	private int requestType;

	private final String logTag = "kkdict_trade";

	/**
	 * Set on the worker thread and cleared on the UI thread, hence volatile; while it is true,
	 * loadPage starts no task.
	 */
	private volatile boolean loading;

	/**
	 * Backs the adapter; a list row's position minus one for the header indexes this list.
	 */
	private List<AppItem> appItems = new LinkedList<AppItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trade);
		requestType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_SYSTEM);

		handler = new TradeHandler(this);

		titleButton = findViewById(R.id.button_title);
		contentLayout = findViewById(R.id.linear_container);
		listView = findViewById(R.id.list_app);
		waitingLayout = findViewById(R.id.linear_waiting);
		errorLayout = findViewById(R.id.linear_error);
		retryButton = findViewById(R.id.button_retry);
		TextView title = findViewById(R.id.trade_title_text);
		if (requestType == TYPE_SYSTEM) {
			title.setText(R.string.trade_system);
		} else if (requestType == TYPE_HANYU) {
			title.setText(R.string.hanyu_cishu);
		} else if (requestType == TYPE_SHICI) {
			title.setText(R.string.shici_guji);
		} else {
			AppLog.error(" mRequestType is error");
		}
		//---------------- 设置相关事件 ---------------- //
		titleButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);

		adapter = new AppAdapter(this);
		listView.setAdapter(adapter);
		listView.setActivity(this);
		listView.setOnActionListener(this);
		listView.setOnItemClickListener(this);
		//加载视图
		loadPage(startIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		listView.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		//按钮事件
		if (view.equals(titleButton)) {
			this.finish();
		} else if (view.equals(retryButton)) {
			// Retry restarts from the first page with the waiting view shown.
			waitingLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
			startIndex = 0;
			loadPage(startIndex);
		}
	}

	@Override
	public void onRefresh(PullRefreshListView pullRefreshListView) {
		if (pullRefreshListView.equals(listView)) {
			if (NetworkUtils.isConnected(this)) {
				refreshing = true;
				// Refresh re-enables the load-more footer, which an earlier short or capped page
				// may have turned off, and starts again at index 0.
				listView.setFooterCanRefresh(true);
				startIndex = 0;
				loadPage(startIndex);
			} else {
				Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
				listView.onRefreshComplete();
			}
		}
	}

	@Override
	public void onLoadMore(PullRefreshListView pullRefreshListView) {
		if (pullRefreshListView.equals(listView)) {
			if (NetworkUtils.isConnected(this)) {
				loadingMore = true;
				// Advances by one page, for example from 10 to 20. Several failure paths in
				// RequestTask subtract PAGE_SIZE again, so the next attempt asks for the same
				// page.
				startIndex += PAGE_SIZE;
				loadPage(startIndex);
			} else {
				Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
				listView.onLoadMoreComplete();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表头占据第一个位置，数据项从1开始
		position = position - 1;
		// A tap on the header gives -1 and is ignored.
		if (position >= 0) {
			if (NetworkUtils.isConnected(this)) {
				AppUtils.openUrl(this, appItems.get(position).url);
			} else {
				Toast.makeText(this, R.string.trade_download_without_network, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@SuppressLint("NewApi")
	private void loadPage(int startIndex) {
		// Builds, for example, startIndex=20&limit=10&type=2&r= followed by a random int; the
		// random value makes each request URL differ.
		if (!loading) {
			Random random = new Random(System.currentTimeMillis());
			String url = LIST_URL + PARAM_START_INDEX + "="+ startIndex + "&" + PARAM_LIMIT + "=" + PAGE_SIZE +
					"&" + PARAM_TYPE + "=" + requestType + "&r=" + random.nextInt();
			RequestTask requestTask = new RequestTask(this);
			// Above Gingerbread MR1 the task runs on the thread-pool executor; older releases use
			// plain execute.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				requestTask.execute(url);
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	private class RequestTask extends AsyncTask<Object, Object, Object> {

		private Context context;

		RequestTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... urls) {
			// Performs only the GET; the code and body are handed to onProgressUpdate, so parsing
			// and list changes happen on the UI thread.
			loading = true;
			String url = (String)urls[0];
			long id = Thread.currentThread().getId();
			Log.i(logTag, "Thread: " + id + "  GET Url: " + url);
			ResponseHolder<String> responseHolder = new ResponseHolder<String>(null);
			int retCode = HttpUtils.get(url, responseHolder);
			Log.i(logTag, "Thread: " + id + "  RetCode: " + retCode + "  Response: " + responseHolder.value);
			publishProgress(retCode, responseHolder.value);
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			int retCode = (Integer) values[0];
			String responseBody = (String) values[1];
			// A non-OK code or an empty body ends the request. During load-more, startIndex is
			// stepped back and MSG_NO_MORE is sent; otherwise MSG_LOAD_FAILED shows the error
			// layout.
			if (retCode != HttpURLConnection.HTTP_OK || TextUtils.isEmpty(responseBody)) {
				if (loadingMore) {
					startIndex -= PAGE_SIZE;
					handler.sendEmptyMessage(MSG_NO_MORE);
				} else {
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
				loading = false;
				return;
			}
			try {
				JSONObject jsonResponse = new JSONObject(responseBody);
				if (jsonResponse.getInt(JSON_STATUS) != 200) {
					if (loadingMore) { // 最后一页
						handler.sendEmptyMessage(MSG_NO_MORE);
					} else {
						handler.sendEmptyMessage(MSG_LOAD_FAILED);
					}
					loading = false;
					return;
				}
				JSONArray jsonArray = jsonResponse.getJSONArray(JSON_DATA);
				int arrLength = jsonArray.length();
				// An empty data array counts as the last page during load-more, and as a failure
				// for the first page or a refresh.
				if (loadingMore) {
					if (arrLength == 0) { // 最后一页
						handler.sendEmptyMessage(MSG_NO_MORE);
						loading = false;
						return;
					}
				} else {
					if (arrLength == 0) {
						handler.sendEmptyMessage(MSG_LOAD_FAILED);
						loading = false;
						return;
					}
				}
				List<AppItem> pageItems = new LinkedList<AppItem>();
				// Every item must carry all four keys; getString throws otherwise, and the catch
				// below treats the whole page as failed.
				for (int i = 0; i < arrLength; i++) {
					AppItem appItem = new AppItem();
					JSONObject item = (JSONObject) jsonArray.get(i);
					appItem.name = item.getString(JSON_APP_NAME);
					appItem.iconUrl = item.getString(JSON_ICON_URL);
					appItem.slogan = item.getString(JSON_SLOGAN);
					appItem.url = item.getString(JSON_URL);
					pageItems.add(appItem);
				}
				// Only a successful first load or refresh clears the old items, so a failed
				// refresh leaves the current list in place.
				if (!loadingMore) {
					appItems.clear();
				}
				appItems.addAll(pageItems);
				adapter.notifyDataSetChanged();
			} catch (Exception je) {
				// Frame 0 of a new Throwable gives the file:line tag for the error report.
				StackTraceElement traceElement = new Throwable().getStackTrace()[0];
				ErrorLogger.reportError(traceElement.getFileName() + ":" + traceElement.getLineNumber(), je.toString());
				if (loadingMore) {
					startIndex -= PAGE_SIZE;
					handler.sendEmptyMessage(MSG_NO_MORE);
				} else {
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
				loading = false;
				return;
			}
			handler.sendEmptyMessage(MSG_LOAD_SUCCESS);
			loading = false;
		}
	}

	/**
	 * 适配器，用于展示数据
	 */
	private class AppAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public AppAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return appItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than an AppItem; getView reads appItems directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when its root id is linear_row_item; anything else is
			// inflated anew.
			if (convertView == null || convertView.getId() != R.id.linear_row_item) {
				convertView = inflater.inflate(R.layout.row_listview_item, null);
			}
			TextView appName = convertView.findViewById(R.id.text_app_name);
			NetworkImageView appIcon = convertView.findViewById(R.id.image_app_icon);
			TextView appExplanation = convertView.findViewById(R.id.text_app_explanation);
			ImageView splitLine = convertView.findViewById(R.id.image_split_line);

			final AppItem appItem = appItems.get(position);
			appName.setText(appItem.name);
			appExplanation.setText(appItem.slogan);
			// The divider is hidden under the last row only.
			if (position == appItems.size() - 1) {
				splitLine.setVisibility(View.GONE);
			} else {
				splitLine.setVisibility(View.VISIBLE);
			}
			// Fetches the icon through VolleyImageManager, passing app_default as the default
			// image.
			VolleyImageManager.getInstance(context).loadNetworkImage(appItem.iconUrl, appIcon, R.drawable.app_default);
			return convertView;
		}
	}

	private class TradeHandler extends Handler {

		private Context context;

		TradeHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_LOAD_FAILED:
					refreshing = false;
					loadingMore = false;
					contentLayout.setVisibility(View.GONE);
					waitingLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.VISIBLE);
					listView.onRefreshComplete();
					listView.onLoadMoreComplete();
					break;
				case MSG_LOAD_SUCCESS:
					contentLayout.setVisibility(View.VISIBLE);
					waitingLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.GONE);
					int size = appItems.size();
					// Load-more is turned off when the page came back short or the cap is reached.
					// With startIndex 10 and 17 items, 17 < 20 disables it; with startIndex 190
					// and 200 items, the cap of 200 does.
					if (size < startIndex + PAGE_SIZE || size >= MAX_ITEMS) {
						listView.setFooterCanRefresh(false);
					}
					adapter.notifyDataSetChanged();
					if (refreshing) {
						refreshing = false;
						listView.onRefreshComplete();
						Toast.makeText(context, R.string.refresh_succ, Toast.LENGTH_SHORT).show();
					}
					if (loadingMore) {
						loadingMore = false;
						listView.onLoadMoreComplete();
					}
					break;
				case MSG_NO_MORE:
					contentLayout.setVisibility(View.VISIBLE);
					waitingLayout.setVisibility(View.GONE);
					errorLayout.setVisibility(View.GONE);
					if (refreshing) {
						refreshing = false;
						listView.onRefreshComplete();
						Toast.makeText(context, R.string.refresh_succ, Toast.LENGTH_SHORT).show();
					}
					if (loadingMore) {
						loadingMore = false;
						listView.onLoadMoreComplete();
					}
					// Same footer rule as after a success, checked against startIndex as the
					// failure path left it.
					if (appItems.size() < startIndex + PAGE_SIZE || appItems.size() >= MAX_ITEMS) {
						listView.setFooterCanRefresh(false);
					}
					break;
				default:
					AppLog.trace();
					break;
			}
		}
	}


	/**
	 * Holder filled from the appName, iconUrl, slogan and url fields of one JSON item.
	 */
	public static class AppItem {
		public String name;
		public String iconUrl;
		public String slogan;
		public String url;
	}

}
