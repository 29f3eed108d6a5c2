/*
 * Shows a paged list of feed items for one module, a search, a preview link, the download list or
 * all items, and lets the user star, mark read, mark played, delete, download and search them.
 * RefreshTask loads modules, feeds and the first page off the main thread, pads the list with
 * placeholder nulls and a header null at index 0, then either hands the list to the attached
 * adapter or has configureLayout build the adapter and a GridLayoutManager for the module's layout
 * name. Scrolling near the end starts LoadPageTask, which appends 50-item pages from an offset
 * built from pageIndex and pageSize. onResume starts a one-second poll of the visible rows,
 * registers a refresh receiver and a bottom-sheet callback, and onPause removes all three. Item
 * actions run as small tasks that bracket their work with startRefreshing and resetRefreshing and
 * rebind or reload the list when they finish.
 */
package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.hash.samastha.madrasa.online.R;

import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.feed.core.type.FeedDisplayType;
import app.feed.core.type.ScreenName;
import app.feed.theme.ActivityUtil;
import app.feed.entity.FeedGroupData;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.ListCallbacks;
import app.feed.sync.parser.AtomParser;
import app.feed.sync.parser.ParseResult;
import app.feed.sync.parser.RdfParser;
import app.feed.sync.parser.RssParser;
import app.home.list.FeedItemAdapter;
import app.core.util.AppTask;
import app.core.util.TitleUtils;
import app.core.util.ViewUtils;
import app.feed.widget.BottomSheetMenu;
import app.feed.widget.ItemEventListener;

import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is itself the listener for search, swipe refresh, scrolling, item events and the
 * dialog callback, so every listener registration in this class passes this.
 */
public class FeedItemListFragment extends Fragment
		implements ListCallbacks,
		SearchView.OnQueryTextListener, SearchView.OnCloseListener, SearchView.OnSuggestionListener,
		SwipeRefreshLayout.OnRefreshListener,
		ObservableScrollViewCallbacks,
		ItemEventListener,
		PlaybackSpeedDialog.Callback	{

	public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

	/**
	 * Main-thread handler used only to end the pull-to-refresh spinner a second after onRefresh;
	 * unlike delayHandler it is not cleared in onPause.
	 */
	public final Handler handler = new Handler();

	// models
	public com.appyet.data.Module module;
	public FeedDisplayType displayType;
	/**
	 * Set from the arguments whenever DisplayType is present and left null otherwise; a null id
	 * makes RefreshTask leave module null and keeps the layout menu entry hidden.
	 */
	public Long moduleId = null;
	public String searchTerm;
	public String previewLink;
	public String previewTitle;
	/**
	 * Only the first entry is used, as the image link of the synthetic preview feed built in
	 * RefreshTask.
	 */
	public List<String> previewImages;

	/**
	 * Item id to bring into view on the next scrollToSavedItem call, which clears it whether or
	 * not the item is found.
	 */
	public Long scrollToItemId;


	/**
	 * Saved layout-manager state waiting to be applied; configureLayout restores it into the next
	 * GridLayoutManager it builds and then clears it, so each saved state is applied at most once.
	 */
	public Parcelable listState;

	// views
	public ObservableRecyclerView recyclerView;
	public AppBarLayout appBarLayout;
	public TextView appBarSearchText;
	public TextView emptyView;
	public TabLayout tabLayout;
	public RelativeLayout homeTabFrame;
	public MultiSwipeRefreshLayout swipeRefresh;

	public SearchView searchView;

	// view events
	public MenuItem searchMenuItem = null;

	// misc
	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	/**
	 * -1 until onActivityCreated reads the current orientation; onResume and
	 * onConfigurationChanged compare against it to decide when the grid must be rebuilt for new
	 * column counts.
	 */
	public int orientation = -1;
	public ApplicationContext appContext;
	public MainActivity mainActivity;

	// adapters
	public FeedItemAdapter feedAdapter;
	/**
	 * Replaced with a new instance on each setupScrollListener call, and reset by RefreshTask
	 * before a reload so its page counting starts over.
	 */
	public EndlessScrollListener loadMoreListener;

	// feeds and modules
	public Hashtable<Long, Feed> feedsById;
	public Hashtable<Long, com.appyet.data.Module> modulesById;

	/**
	 * Number of startRefreshing calls since the last resetRefreshing; the delayed spinner only
	 * appears while this is above zero.
	 */
	public int refreshCount = 0;

	/**
	 * Together with itemSyncTask and loadTask, lets refreshItems, syncItemStates and the load-more
	 * listener skip starting a second copy of a task that is still running.
	 */
	public RefreshTask refreshTask;
	public SyncStateTask itemSyncTask;
	public LoadPageTask loadTask = null;

	public boolean hideTabStrip = true;

	// Listeners
	public ItemOpenListener itemOpenListener;

	// Paging
	public int pageIndex = 0;
	public int loadedCount;
	/**
	 * Offset where load-more pages begin and the size of a full reload: 50, or the adapter's row
	 * count when a refresh or layout rebuild starts with more. Example: with pageSize 50 the
	 * second load-more page reads 50 items from offset 100.
	 */
	public long pageSize;
	/**
	 * Starts true, is cleared in onCreate and by each RefreshTask, and is set once a load-more
	 * page comes back empty or short; while it is true LoadPageTask fetches nothing.
	 */
	public boolean endReached = true;

	/**
	 * Added twice to each column-width threshold in configureLayout and insertPlaceholders;
	 * onCreate sets it from 0 dp.
	 */
	public int baseDimen;

	/**
	 * Set in onPause and consumed in onResume, where it starts one SyncStateTask so the rows pick
	 * up changes made while the list was not showing.
	 */
	public boolean wasPaused = false;
	/**
	 * Created anew in every onResume and unregistered in every onPause, so the two calls must stay
	 * paired.
	 */
	public DownloadReceiver downloadReceiver;
	/**
	 * Carries only the visible-row poll; onPause removes every message on it, which is what stops
	 * the poll.
	 */
	public Handler delayHandler = new Handler();

	/**
	 * Must follow a registerDownloadReceiver call; the platform throws IllegalArgumentException
	 * when asked to unregister a receiver that is not registered.
	 */
	public final void unregisterDownloadReceiver() {
		getActivity().unregisterReceiver(downloadReceiver);
	}

	/**
	 * Posted to delayHandler; each run reposts itself from the end of updateVisibleItemStates.
	 */
	public final Runnable visibleItemUpdate = new Runnable() {
		public void run() {
			updateVisibleItemStates();
		}
	};

	/**
	 * Used by onRefresh for modules of type Feed, so only this module is synced; other lists sync
	 * everything instead.
	 */
	public final void syncModule() {
		appContext.syncManager.syncModule(moduleId, true);
	}

	/**
	 * Only the confirm button starts UnsubscribeTask; the cancel button and outside taps just
	 * close the dialog. A failure while building the dialog is logged and no dialog appears.
	 */
	public final void confirmUnsubscribe() {
		try {
			SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
			sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			sweetAlertDialog.setCancelable(true);
			sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					new UnsubscribeTask().execute();
					sweetAlertDialog.dismiss();
				}
			});
			sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismiss();
				}
			});
			sweetAlertDialog.show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Polls the visible rows: each run reposts itself one second later while the view exists, until
	 * onPause removes it. A row is notified only when its download state, download percent
	 * or playing state actually differs, so rows are not rebound every second.
	 */
	public final void updateVisibleItemStates() {
		try {

			// The tracker may be null, in which case the download checks below are skipped while
			// the playing-state checks still run.
			DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			// Returning here also skips the repost at the end of the method, so the poll stops
			// until the next onResume posts it again.
			if (layoutManager == null) return;

			// Only the on-screen range is checked, so each tick costs at most the number of
			// visible rows.
			int first = layoutManager.findFirstVisibleItemPosition();
			int last = layoutManager.findLastVisibleItemPosition();
			for (int i = first; i <= last; i++) {
				FeedItem item = feedAdapter.getItem(i);
				// Placeholder nulls, rows without an id and rows with negative ids are skipped.
				if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
					if (item.getEnclosureLink() != null && exoDownloadTracker != null) {
						Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
						if (download != null) {
							// Downloads are looked up by media URL, and the row is rebound with
							// the item as payload only when state or percent moved. Example: a row
							// stored at 40% whose download reports 41% is rebound once; the next
							// tick, still at 41%, leaves it alone.
							if(item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
								item.DownloadState = download.state;
								item.PercentDownloaded = download.getPercentDownloaded();
								feedAdapter.notifyItemChanged(i, item);
								ErrorLogger.debug("feedAdapter: " + i);
							}
						} else {
							// -1 marks an item that has no download
							if (item.DownloadState != -2 && item.DownloadState != -1) {
								// Any other stored state, including tracker states copied above,
								// is reset to -1 once the tracker no longer knows the download; a
								// row already at -2 is left untouched.
								item.DownloadState = -1;
								feedAdapter.notifyItemChanged(i, item);
								ErrorLogger.debug("feedAdapter: " + i);
							}
						}
					}

					// Rebinds a row whose isPlaying flag disagrees with appContext.playingItemId
					// in either direction, which covers both the row that started playing and the
					// row that stopped. This method does not change isPlaying itself.
					if ((!item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId)) || (item.isPlaying && !item.getFeedItemId().equals(appContext.playingItemId))) {
						feedAdapter.notifyItemChanged(i, item);
						ErrorLogger.debug("feedAdapter: " + i);
					}

					// The playing row is also rebound when its stored play state differs from
					// appContext.currentPlayState.
					if (item.isPlaying && item.getFeedItemId().equals(appContext.playingItemId) && item.playState != appContext.currentPlayState) {
						feedAdapter.notifyItemChanged(i, item);
						ErrorLogger.debug("feedAdapter: " + i);
					}
				}
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		// Reposting only while the view exists keeps the poll from running on after the view is
		// gone.
		if (getView() != null) {
			delayHandler.postDelayed(visibleItemUpdate, 1000);
		}
	}

	/**
	 * Installs a new load-more listener on the current GridLayoutManager and makes it the list's
	 * only scroll listener. The first call just creates it; later calls also reset pageIndex and
	 * recompute pageSize so the next page starts after the rows already loaded.
	 */
	public final void setupScrollListener() {
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			if (loadMoreListener == null) {
				loadMoreListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
					@Override
					public void onLoadMore(int page) {


						// A load-more request that arrives while a page is still loading is
						// dropped rather than queued.
						if (loadTask == null || loadTask.getStatus() == AppTask.Status.PENDING || loadTask.getStatus() == AppTask.Status.FINISHED) {
							loadTask = new LoadPageTask();
							loadTask.execute();
						}

					}
				};

			}else {
				loadMoreListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
					@Override
					public void onLoadMore(int page) {
						if (loadTask == null || loadTask.getStatus() == AppTask.Status.PENDING || loadTask.getStatus() == AppTask.Status.FINISHED) {
							loadTask = new LoadPageTask();
							loadTask.execute();

						}
					}
				};

				// Paging restarts after the items already shown: pageSize counts them without the
				// header and placeholder nulls among the rows. Example: 50 items in 55 rows give
				// pageSize 50, so the next page reads from offset 50.
				pageIndex = 0;
				if(feedAdapter != null)
					pageSize = feedAdapter.getItemCount() - Collections.frequency(feedAdapter.getItems(), null);
				else
					pageSize = 50;
			}




		}
		// Clearing first keeps an older listener from firing alongside the new one.
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(loadMoreListener);

	}

	/**
	 * Always removes index 0, since the remaining decorations shift down after each removal.
	 */
	public final void removeItemDecorations() {
		// Clear existing decorations
		while (recyclerView.getItemDecorationCount() > 0) {
			recyclerView.removeItemDecorationAt(0);
		}

	}

	/**
	 * Chooses row layouts and cell count from module.getLayout() and the screen width, optionally
	 * builds a new adapter from items, and builds a GridLayoutManager only when none is attached
	 * or force is set. Each named layout returns from its own branch; no module or an unmatched
	 * name falls through to the default card list at the end. Calling with updateAdapter false and
	 * items null keeps the current adapter and only restyles.
	 */
	public final void configureLayout(boolean updateAdapter, List<FeedItem> items,
								 boolean scrollTo, boolean force) {



		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		// Width in dp. Example: 1080 px at density 3 is 360 dp.
		float dpWidth = outMetrics.widthPixels / density;

		int columnCount = 1;

		if (getActivity() != null) {
			// Two columns need at least 2 * baseDimen + 660 dp, otherwise one. Example with
			// baseDimen 0: a 360 dp phone gets 1 column, an 800 dp tablet gets 2.
			columnCount = dpWidth >= (baseDimen * 2 + 640 + 20) ? 2 : 1;
			if (dpWidth >= (baseDimen * 2 + 960 + 20)){
				columnCount = 2;
			}
		} // end if


		if(module != null) {
			// An empty layout name is replaced with the app's default layout and written back into
			// the module, so later calls and insertPlaceholders see the same name.
			if(TextUtils.isEmpty(module.getLayout()))
				module.setLayout(appContext.settings.getDefaultLayout());

			if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {

				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}

				// Grids use three cells per base column and tiles two. Example: a two-column
				// screen shows 6 grid cells or 4 tiles per row.
				int finalColumnCount = 3 * columnCount;
				int layoutId = R.layout.feeditem_grid_item_classic_simple;
				if (module.getLayout().equals("GRID_COMPACT")) {
					layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
				} else if (module.getLayout().equals("TILE")) {
					layoutId = R.layout.feeditem_tile_item_classic_simple;
					finalColumnCount = 2 * columnCount;
				}
				// The last adapter argument is the cell count plus one, for example 4 for a
				// one-column grid.
				if (updateAdapter) {
					feedAdapter = new FeedItemAdapter(this.appContext, items, module, feedsById, modulesById
							, layoutId, -1
							, DisplayUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdapterOptions(), finalColumnCount + 1);
					feedAdapter.setHasStableIds(false);
				}

				// An attached layout manager is kept unless force is set, so calls without force
				// leave spans, scroll listener and click handlers as they are.
				if (recyclerView.getLayoutManager() == null || force)
				{
					GridLayoutManager layoutManager = new GridLayoutManager(appContext, finalColumnCount);

					final int tempCol = finalColumnCount;
					// View types -2, -1 and 0 take a whole row and every other type one cell; in a
					// 3-cell grid a full-width row has span 3. While no adapter exists every
					// position gets span 1.
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if(feedAdapter == null)
								return 1;

							int itemType = feedAdapter.getItemViewType(position);

							// special view types span all columns
							switch(itemType) {
								case -2:
								case -1:
								case 0:
									return tempCol;
								default:
									return 1;
							}
						}
					});

					// restore list state if any
					if (listState != null) {
						// restore state
						layoutManager.onRestoreInstanceState(listState);
						// Cleared so the saved state goes into this layout manager only and a
						// later rebuild does not jump back to it.
						listState = null;
					}

					recyclerView.setLayoutManager(layoutManager);

					// Runs after setLayoutManager because the new load-more listener is built
					// around the layout manager just attached.
					setupScrollListener();
					removeItemDecorations();

					// Click handlers are attached again on every layout-manager rebuild.
					setupItemClickListeners();

					// The grid passes its cell count as the offset. Example: a saved item at
					// position 10 in a 3-cell grid makes the list scroll to position 7.
					if (scrollTo)
						scrollToSavedItem(finalColumnCount);
				}
				return;
			} else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.card_background_light);
				}
				// List layouts use the base column count with no multiplier and scroll to the
				// saved item with offset 0.
				int finalColumnCount = columnCount;
				if (updateAdapter) {
					// LIST_RICH and LIST differ only in the single-image row layout; both use the
					// same three-thumbnail layout.
					feedAdapter = new FeedItemAdapter(this.appContext, items, module, feedsById, modulesById
							, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb
							, DisplayUtils.dpToPx(appContext, 4)
							, false, true, module.getLayout(), mainActivity.getAdapterOptions(), finalColumnCount + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || force)
				{
					GridLayoutManager layoutManager = new GridLayoutManager(appContext, finalColumnCount);

					final int tempCol = finalColumnCount;
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if(feedAdapter == null)
								return 1;

							int itemType = feedAdapter.getItemViewType(position);

							// special view types span all columns
							switch(itemType) {
								case -2:
								case -1:
								case 0:
									return tempCol;
								default:
									return 1;
							}
						}
					});

					// restore list state if any
					if (listState != null) {
						// restore state
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}

					recyclerView.setLayoutManager(layoutManager);

					setupScrollListener();
					removeItemDecorations();

					setupItemClickListeners();

					if (scrollTo)
						scrollToSavedItem(0);
				}
				return;
			} else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}
				int layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
				int multiImageLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
				int finalColumnCount = columnCount;
				// FLAT variants use flat card rows, X2 and X3 multiply the base column count by 2
				// and 3, and the plain magazine keeps one column per base column.
				if (module.getLayout().contains("FLAT")) {
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						multiImageLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						finalColumnCount = 2 * columnCount;
					} else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
						layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						multiImageLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						finalColumnCount = 3 * columnCount;
					} else {
						layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						multiImageLayoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					}
				} else {
					if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
						layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
						multiImageLayoutId = R.layout.feeditem_list_item_classic_mg_card_light;
						finalColumnCount = 2 * columnCount;
					} else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
						layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						multiImageLayoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						finalColumnCount = 3 * columnCount;
					}
				}
				if (updateAdapter) {
					feedAdapter = new FeedItemAdapter(this.appContext, items, module, feedsById, modulesById
							, layoutId, multiImageLayoutId
							, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdapterOptions(), finalColumnCount + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || force)
				{
					GridLayoutManager layoutManager = new GridLayoutManager(appContext, finalColumnCount);

					final int tempCol = finalColumnCount;
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if(feedAdapter == null)
								return 1;

							int itemType = feedAdapter.getItemViewType(position);
							// special view types span all columns
							switch(itemType) {
								case -2:
								case -1:
								case 0:
									return tempCol;
								default:
									return 1;
							}
						}
					});

					// restore list state if any
					if (listState != null) {
						// restore state
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}

					recyclerView.setLayoutManager(layoutManager);

					setupScrollListener();
					removeItemDecorations();

					setupItemClickListeners();

					if (scrollTo)
						scrollToSavedItem(1);
				}
				return;
			} else if (module.getLayout().equals("CARD_FLAT")) {

				// CARD_FLAT uses stroked flat cards at the base column count, with one layout for
				// single images and one for three thumbnails.
				if (appContext.themeManager.isDarkTheme()) {
					getView().setBackgroundResource(R.color.main_background_dark);
				} else {
					getView().setBackgroundResource(R.color.main_background_light);
				}
				int finalColumnCount = columnCount;
				if (updateAdapter) {
					feedAdapter = new FeedItemAdapter(this.appContext, items, module, feedsById, modulesById
							, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb
							, DisplayUtils.dpToPx(appContext, 4)
							, false, false, module.getLayout(), mainActivity.getAdapterOptions(), finalColumnCount + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || force)
				{
					GridLayoutManager layoutManager = new GridLayoutManager(appContext, finalColumnCount);

					final int tempCol = finalColumnCount;
					layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if(feedAdapter == null)
								return 1;

							int itemType = feedAdapter.getItemViewType(position);

							// special view types span all columns
							switch(itemType) {
								case -2:
								case -1:
								case 0:
									return tempCol;
								default:
									return 1;
							}
						}
					});

					// restore list state if any
					if (listState != null) {
						// restore state
						layoutManager.onRestoreInstanceState(listState);
						listState = null;
					}

					recyclerView.setLayoutManager(layoutManager);

					setupScrollListener();
					removeItemDecorations();

					setupItemClickListeners();

					if (scrollTo)
						scrollToSavedItem(1);
				}
				return;
			}
		}

		// Reached with no module or with a layout name none of the branches above matches; the
		// adapter is then told LIST when module is null.
		if (appContext.themeManager.isDarkTheme()) {
			getView().setBackgroundResource(R.color.main_background_dark);
		} else {
			getView().setBackgroundResource(R.color.main_background_light);
		}
		if (updateAdapter) {
			feedAdapter = new FeedItemAdapter(this.appContext, items, module, feedsById, modulesById
					, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb
					, DisplayUtils.dpToPx(appContext, 4)
					, false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdapterOptions(), columnCount + 1);
			feedAdapter.setHasStableIds(false);
		}

		if (recyclerView.getLayoutManager() == null || force)
		{
			GridLayoutManager layoutManager = new GridLayoutManager(appContext, columnCount);

			final int tempCol = columnCount;
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if(feedAdapter == null)
						return 1;

					int itemType = feedAdapter.getItemViewType(position);

					// special view types span all columns
					switch(itemType) {
						case -2:
						case -1:
						case 0:
							return tempCol;
						default:
							return 1;
					}
				}
			});

			// restore list state if any
			if (listState != null) {
				// restore state
				layoutManager.onRestoreInstanceState(listState);
				listState = null;
			}

			recyclerView.setLayoutManager(layoutManager);

			setupScrollListener();
			removeItemDecorations();

			setupItemClickListeners();

			if (scrollTo)
				scrollToSavedItem(1);
		}
	}

   /**
    * Callers must handle null, since the adapter's list holds null entries for the header and the
    * placeholders.
    */
   public final FeedItem getFeedItem(int position) {
      return feedAdapter.getItem(position);
   }

	/**
	 * Returns the position unchanged; both context-menu handlers pass their positions through it
	 * before use.
	 */
	public final int normalizePosition(int position) {
		return position;
	}

   /**
    * Turns each tracked download's request id back into a Long; downloadItem uses the feed item id
    * as request id, so these are item ids. The Download list passes them to the store to pick its
    * items. A non-numeric request id makes Long.valueOf throw NumberFormatException.
    */
   public final List<Long> collectDownloadIds() {
      ArrayList<Long> ids = new ArrayList<>();
      for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
         Download download = entry.getValue();
         if (download != null) {
            DownloadRequest request = download.request;
            if (request != null) {
               ids.add(Long.valueOf(request.id));
            }
         }
      }
      return ids;
   }

   /**
    * Searches the whole adapter for scrollToItemId and scrolls to its position minus offset; if
    * the id appears more than once the last match wins. The finally block clears the id even when
    * nothing matched or an exception was logged.
    */
   public final void scrollToSavedItem(int offset) {
      try {
         if (scrollToItemId != null && feedAdapter != null) {
            for (int i = 0; i < feedAdapter.getItemCount(); i++) {
               FeedItem item = feedAdapter.getItem(i);
               if (item != null && item.getFeedItemId().equals(scrollToItemId)) {
                  recyclerView.getLayoutManager().scrollToPosition(i - offset);
               }
            }
         }
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      } finally {
         scrollToItemId = null;
      }
   }

   /**
    * The work happens in ToggleStarTask, which reads the item at this position on the main thread
    * before it touches the store.
    */
   public final void toggleStar(int position) {
      try {
         new ToggleStarTask(position).execute();
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      }
   }

	/**
	 * The item is flagged deleted in memory first, so a second delete request for the same row is
	 * ignored while DeleteItemTask runs; whether the store changes depends on the feed's metadata.
	 */
	public void deleteItem(int position) {
		FeedItem item = getFeedItem(position);
		if (item == null)
			return;

      if (!item.getIsDeleted()) {
         item.setIsDeleted(true);
         new DeleteItemTask(item, true).execute();
      }
   }

	/**
	 * Starts a download only for items the tracker does not know yet; a known download in any
	 * state is left to the resume, pause and delete entries. The feed item id as a string becomes
	 * the request id, which collectDownloadIds later parses back.
	 */
	public void downloadItem(int position) {
		FeedItem item = getFeedItem(position);
		if (item == null)
			return;


      if(ExoDownLoadManger.getSingle() == null) return;
		DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
		if (download == null) {

			exoDownloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(),item.getTitle(), item.getMediaUrl(),
					"mp4", new DefaultRenderersFactory(getContext()));

			 Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
			 appContext.themeManager.styleSnackbar(snackbar);
			 snackbar.show();
			 mainActivity.onUserAction();
		}
	}

   public final void togglePlayed(int position) {
      try {
         new TogglePlayedTask(position).execute();
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      }
   }

	/**
	 * Resolves the module that owns the item's feed in the background and opens it; nothing
	 * happens when the item, its feed or the module cannot be found.
	 */
	public final void openModuleAt(int position) {
		OpenModuleTask task = new OpenModuleTask(position);
		task.execute();
	}

	public final void toggleRead(int position) {
		try {
			(new ToggleReadTask(position)).execute();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Zeroes the counter instead of decrementing it, so the first finishing task ends the spinner
	 * for every task, and hides the spinner after 500 ms.
	 */
	public final void resetRefreshing() {
      refreshCount = 0;
      swipeRefresh.postDelayed(() -> {
         if(swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
         }
      }, 500);

	}

	/**
	 * The spinner appears only if the counter is still above zero 500 ms later. Example: a task
	 * that calls resetRefreshing at 300 ms has zeroed the counter before this check runs at 500
	 * ms, so no spinner is shown.
	 */
	public final void startRefreshing() {
		refreshCount++;
      swipeRefresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (refreshCount > 0)
					swipeRefresh.setRefreshing(true);
			}
		}, 500);
	}

	/**
	 * Inserts null placeholder entries into items in place, spaced by layout: the first goes at
	 * the column count, then one after every 10 items. Grid, tile and multi-column magazine
	 * layouts start after one row of cells and space five rows apart. With removeNull, existing
	 * nulls, header included, are stripped first so the list can be spaced again for a new layout.
	 */
	public final void insertPlaceholders(List<FeedItem> items, boolean removeNull, boolean addToEnd) {
		if (removeNull) {
			Iterator<FeedItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				FeedItem item = iterator.next();
				if (item == null) {
					iterator.remove();
				}
			}
		}
		int placeHolderInterval = 10;
		int placeHolderOffset = 1;
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;

		int columnCount = 1;

		if (getActivity() != null) {
			columnCount = dpWidth >= (baseDimen * 2 + 640 + 20) ? 2 : 1;
			if (dpWidth >= (baseDimen * 2 + 960 + 20)){
				columnCount = 2;
			}
			placeHolderOffset = columnCount;


		} // end if

		if(module != null) {
			if (TextUtils.isEmpty(module.getLayout()))
				module.setLayout(appContext.settings.getDefaultLayout());

			if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {


				// Example for a one-column grid: offset 3 and interval 15 put nulls at 3, 19 and
				// 35, because each step is the interval plus one for the inserted null itself.
				placeHolderOffset = 3 * columnCount;
				placeHolderInterval = 5 * placeHolderOffset;
				if (module.getLayout().equals("TILE")) {
					placeHolderOffset = 2 * columnCount;
					placeHolderInterval = 5 * placeHolderOffset;
				}
			} else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

				if (module.getLayout().contains("FLAT")) {
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {

						placeHolderOffset = 2 * columnCount;
						placeHolderInterval = 5 * placeHolderOffset;
					} else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

						placeHolderOffset = 3 * columnCount;
						placeHolderInterval = 5 * placeHolderOffset;
					}
				} else {
					if (module.getLayout().equals("CARD_MAGAZINE_X2")) {

						placeHolderOffset = 2 * columnCount;
						placeHolderInterval = 5 * placeHolderOffset;
					} else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {

						placeHolderOffset = 3 * columnCount;
						placeHolderInterval = 5 * placeHolderOffset;
					}
				}
			}
		}

		// Appending a page: the first null is placed so the spacing continues from the rows
		// already in the adapter. Example for a one-column list, offset 1 and interval 10, after a
		// refresh left nulls at 2 and 13 beside the header at 0: 24 rows give (24 - 1 - 2) % 11 =
		// 10, so tempCount is 0 and the page starts with a null that lands at position 24.
		if (addToEnd && !removeNull) {
			int tempCount = feedAdapter.getItems().size();

			tempCount -= placeHolderOffset;
			tempCount -= 2;

			tempCount = tempCount % (placeHolderInterval + 1);
			tempCount = placeHolderInterval - tempCount;
			if (items != null) {
				// The bound is read again after each insert, so a null can also be appended right
				// at the end of the page.
				for (int i = tempCount; i <= items.size(); i = i + placeHolderInterval + 1) {
					items.add(i, null);
				}
			}
		} else {
			if (items != null) {
				// Example for a one-column list: nulls at 1, 12, 23 and so on while the list is
				// long enough to reach them.
				for (int i = placeHolderOffset; i <= items.size(); i = i + placeHolderInterval + 1) {
					items.add(i, null);
				}
			}
		}
	}

   /**
    * Reads the first text column of the suggestion cursor row at this position.
    */
   public final String getSuggestionText(int position) {
      final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
      return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
   }

	/**
	 * Title priority is search term, then preview title, then the formatted module name. Nothing
	 * changes when all three are missing or when onResume has not found the app bar search view.
	 */
	public void updateTitle() {
		try {
			if (appBarSearchText != null) {
				if (!TextUtils.isEmpty(searchTerm)) {
					mainActivity.setToolbarTitle(searchTerm);
				} else if (!TextUtils.isEmpty(previewTitle)) {
					mainActivity.setToolbarTitle(previewTitle);
				} else if (module != null) {
					String title = TitleUtils.format(appContext, module.getName());
					mainActivity.setToolbarTitle(title);
				}
			}
		} catch (Exception ex) {
			// Exceptions without a message are dropped without being logged.
			if(ex.getMessage() != null)
				ErrorLogger.log(ex);
		}
	}

    /**
     * Height above the list in px: 56 dp in portrait and 48 dp in landscape, plus 46 dp more when
     * this list sits inside a parent fragment. onResume uses it to push the refresh spinner below
     * that area.
     */
    public int getListTopOffset() {
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(getParentFragment() != null)
                return DisplayUtils.dpToPx(appContext, 94);
            else
                return DisplayUtils.dpToPx(appContext, 48);
        }
        else {
            if(getParentFragment() != null)
                return DisplayUtils.dpToPx(appContext, 102);
            else
                return DisplayUtils.dpToPx(appContext, 56);
        }
	}

	/**
	 * Binds the search view to the activity's searchable configuration when the search service is
	 * available, and routes query, close and suggestion events to this fragment.
	 */
	public final void setupSearchView() {

		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

		searchView.setIconifiedByDefault(true);

		searchView.setQueryHint(getString(R.string.search));

		SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());

			searchView.setSearchableInfo(info);
		}

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);

	}

	/**
	 * The receiver is given this fragment and listens for appContext.refreshAction broadcasts;
	 * onReceive below handles them.
	 */
	public final void registerDownloadReceiver() {
		downloadReceiver = new DownloadReceiver(this);
		final IntentFilter filter = new IntentFilter(appContext.refreshAction);
		getActivity().registerReceiver(downloadReceiver, filter);
	}

	// OVERRIDES

	public final void setupItemClickListeners() {
		// A tap opens the item detail through itemOpenListener; a long press opens the
		// bottom-sheet menu and returns true to consume the event.
		RecyclerClickSupport.addTo(recyclerView)
				.setOnItemClickListener((recyclerView, position, v) -> {
					openItemDetail(position);
				});

		RecyclerClickSupport.addTo(recyclerView)
				.setOnItemLongClickListener((recyclerView, position, v) -> {
					showItemMenu(position);
					return true;
				});

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onItemEvent() {
		mainActivity.handleItemEvent();
	}


	/**
	 * Passes the adapter's whole list, nulls included, with the current paging state; the position
	 * is the raw adapter index, so it refers to that same list.
	 */
	public final void openItemDetail(int position) {
		itemOpenListener.openItems(feedAdapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
	}

	/**
	 * Finds the views, turns the arguments into a display type, then either starts the first
	 * refresh or, for a surviving adapter, only rebuilds layout and visibility.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {

			View view = getView();

			appBarLayout = getActivity().findViewById(R.id.appBarLayout);

			tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
			homeTabFrame = getActivity().findViewById(R.id.home_tab_frame);
			emptyView = view.findViewById(R.id.empty);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
			}

			recyclerView = view.findViewById(R.id.feeditem_recycler);

			recyclerView.setHasFixedSize(true);

			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);

			// Uses the app-wide recycled view pool, so rows can be recycled across lists that
			// share it.
			recyclerView.setRecycledViewPool(appContext.recycledViewPool);

			// Configure the refreshing colors
			swipeRefresh = view.findViewById(R.id.swipe_container);
			swipeRefresh.setOnRefreshListener(this);
			swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
					android.R.color.holo_orange_light, android.R.color.holo_green_light);

			// Pull-to-refresh can start from the list, its empty container or the empty text.
			swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

			Bundle args = getArguments();

			// Without a DisplayType argument the list shows all items. Feed is treated the same as
			// Module, and an unknown type leaves displayType null.
			if (args != null && args.containsKey("DisplayType")) {
				String type = args.getString("DisplayType");

				// Bundle.getLong returns 0 when the key is absent, so any DisplayType argument
				// makes moduleId non-null.
				moduleId = args.getLong("ModuleId");

				if (type.equals("Module"))
					displayType = FeedDisplayType.Module;
				else if (type.equals("Search")) {
					displayType = FeedDisplayType.Search;
					searchTerm = args.getString("SearchTerm");
				} else if (type.equals("FeedQuery")) {
					displayType = FeedDisplayType.FeedQuery;
				} else if (type.equals("Feed"))
					displayType = FeedDisplayType.Module;
				else if (type.equals("FeedGroup"))
					displayType = FeedDisplayType.FeedGroup;
				else if (type.equals("Preview")) {
					displayType = FeedDisplayType.Preview;
					previewLink = args.getString("PreviewLink");
					previewTitle = args.getString("PreviewTitle");
					previewImages = args.getStringArrayList("PreviewImages");
				}  else if (type.equals("Download")) {
					displayType = FeedDisplayType.Download;
				} else if (type.equals("Media")) {
					displayType = FeedDisplayType.Media;
				}
			} else {
				displayType = FeedDisplayType.All;
			}

			// The tab strip is hidden unless the arguments set HideTabStrip to false.
			if (args != null && args.containsKey("HideTabStrip")) {
				hideTabStrip = args.getBoolean("HideTabStrip");
			} else
				hideTabStrip = true;

			if (hideTabStrip) {
				mainActivity.setTabStripVisibility(View.GONE);
			}

			// Only lists that are not inside HomeTabsFragment reset the activity's tab strip.
			if (!(getParentFragment() instanceof HomeTabsFragment)) {
				mainActivity.resetTabStrip();
			}



			// restore scrolling settings
			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL")) {
				// Missing keys keep the field defaults: false for pause on scroll, true for pause
				// on fling.
				pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
			}
			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING")) {
				pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
			}

			// event tracking
			appContext.tracker.trackPage("FeedArticleList");

			orientation = getActivity().getResources().getConfiguration().orientation;
			// An adapter already present means this instance outlived its view. Its items are
			// reused, and only the layout and visibility are rebuilt.
			// A reused adapter keeps wasPaused from onPause, so onResume rereads its item states.
			if (feedAdapter == null) {
				wasPaused = false;
				refreshItems();
			} else {


				configureLayout(false, null, false, false);

				// A reused adapter with no entries at all shows the empty view; the refresh paths
				// instead treat a count of 1, the lone header null, as empty.
				if (feedAdapter.getItemCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
						recyclerView.setAdapter(feedAdapter);
					recyclerView.setVisibility(View.VISIBLE);
				}

			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Fails at attach time when the host activity does not implement ItemOpenListener, because
	 * openItemDetail calls it without a check.
	 */
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			itemOpenListener = (ItemOpenListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}

	}

	/**
	 * Records the first fully visible item as scrollToItemId. On a real orientation change it
	 * saves the scroll state, detaches the layout manager and spaces placeholders again for the
	 * new column count; the detached manager makes configureLayout below build a new one with the
	 * new spans.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			ActivityUtil.updateConfiguration(getActivity());


			if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
				FeedItem item = feedAdapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
				if(item != null)
					scrollToItemId = item.getFeedItemId();
			}

			if (newConfig.orientation != orientation) {
				orientation = newConfig.orientation;

				if (recyclerView != null && recyclerView.getLayoutManager() != null)
					listState = recyclerView.getLayoutManager().onSaveInstanceState();

				recyclerView.setLayoutManager(null);

				if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.placeholdersDisabled) {
					insertPlaceholders(feedAdapter.getItems(), true, false);
					// insertPlaceholders with removeNull also strips the header null, so it is put
					// back at index 0.
					feedAdapter.getItems().add(0, null);
				}

			}


			configureLayout(false, null, false, false);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}


	}

	/**
	 * Handles the classic context menu with the same star, read, played and delete actions the
	 * bottom sheet offers; unknown ids and failures fall back to the default handling.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		try {
			int position = normalizePosition(info.position);

			if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
				toggleStar(position);
				return true;
			} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
				toggleRead(position);
				return true;
			} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
				togglePlayed(position);
				return true;
			} else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
				deleteItem(position);
				return true;
			}

			return super.onContextItemSelected(menuItem);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Resets paging so the first RefreshTask starts from page 0 with endReached false.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();
		pageIndex = 0;
		endReached = false;
      scrollToItemId = null;

		this.setHasOptionsMenu(true);

		appContext.settings.loadSettings();

		// baseDimen counts twice in each column threshold: two columns need at least 2 * baseDimen
		// + 660 dp.
		baseDimen = DisplayUtils.dpToPx(appContext, 0);
	}

	/**
	 * Returns without a menu for placeholder rows. The delete entry is shown unless the feed's
	 * metadata forbids deleting; items whose feed has no metadata can be deleted.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final int position = normalizePosition(info.position);
			FeedItem item = getFeedItem(position);

			if (item == null)
				return;

			if (item.getTitle() != null)
				menu.setHeaderTitle(item.getTitle());

			MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.feeditem_context_menu, menu);

			MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);
			if (metadataModuleFeed != null)
				deleteMenuItem.setVisible(metadataModuleFeed.IsAllowDelete);
			else
				deleteMenuItem.setVisible(true);


		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Search mode 1 shows the search icon in the toolbar; the icon is tinted white or grey,
	 * whichever contrasts with the action bar color.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.feeditem_option_menu, menu);
		try {

			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.preferences.getSearchMode() == 1)
				searchMenuItem.setVisible(true);
			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();

			if(ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				searchMenuItem.setIcon(R.drawable.magnify);
				ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.white);
			}
			else {
				searchMenuItem.setIcon(R.drawable.magnify);
				ViewUtils.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);

		}

	}

	/**
	 * Inflated with a null parent, so the root view's layout parameters are not resolved against a
	 * container here.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.feeditem, null);

		return rootView;
	}

	public void onDestroy() {
		super.onDestroy();
		try {
			if (recyclerView != null)
				recyclerView.setAdapter(null);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Saves the query to recent suggestions under the package name plus .suggestion.provider, then
	 * replaces the main content with a new Search list on the back stack, passing the module id
	 * when there is one.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
				getActivity().getPackageName()+".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		suggestions.saveRecentQuery(query, null);

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment newFragment = new FeedItemListFragment();

		Bundle args = new Bundle();
		args.putString("DisplayType", "Search");
		if (moduleId != null)
			args.putLong("ModuleId", moduleId);
		args.putString("SearchTerm", query);
		args.putBoolean("HideTabStrip", true);

		newFragment.setArguments(args);

		// setRetainInstance keeps the new fragment object, and with it its adapter, across
		// activity recreation, which is when onActivityCreated takes its reuse branch.
		newFragment.setRetainInstance(true);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.main_content_frame, newFragment, "ContentFrameFragment");
		ft.addToBackStack(null);
		ft.commit();

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		return true;
	}

	/**
	 * setQuery with submit true runs onQueryTextSubmit, so picking a suggestion opens a search
	 * list exactly like typing the query.
	 */
	@Override
	public boolean onSuggestionClick(int position) {
		String suggestionStr = getSuggestionText(position);
		searchView.setQuery(suggestionStr, true);
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * Clears the app-wide caches before passing the callback on.
	 */
	@Override
	public void onLowMemory() {
		appContext.clearCaches();
		super.onLowMemory();
	}

	/**
	 * Each case starts its action and then still reaches the default handling, whose result is
	 * returned. Show read and hide read change the setting and reload the list.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_mark_all_read:
			confirmMarkAllRead();
			break;
		case R.id.menu_delete_all:
			confirmDeleteAll(false);
			break;
		case R.id.menu_deleteallread:
			confirmDeleteAll(true);
			break;
		case R.id.menu_search:
			getActivity().onSearchRequested();
			break;
		case R.id.menu_show_read:
			appContext.settings.setHideRead(false);
			refreshItems();
			break;
		case R.id.menu_hide_read:
			appContext.settings.setHideRead(true);
			refreshItems();
			break;
		case R.id.menu_sortby:
			showSortDialog();
			break;

			// The layout entry opens the dialog built in showPlaybackSpeedDialog.
			case R.id.menu_layout:
				showPlaybackSpeedDialog();
				break;
		case R.id.menu_unsubscribe:
			confirmUnsubscribe();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes what onResume set up, the receiver, the one-second poll and the bottom-sheet
	 * callback, and stores the scroll state and wasPaused for the next onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (feedAdapter != null)
			feedAdapter.setActive(false);

		unregisterDownloadReceiver();

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
		}



		wasPaused = true;

		delayHandler.removeCallbacksAndMessages(null);

		BottomSheetBehaviorEx behavior = BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
		behavior.removeBottomSheetCallback(bottomSheetCallback);
	}

	/**
	 * Preview lists hide every entry except the layout entry, which keeps its state from the menu
	 * resource. Otherwise exactly one of show read and hide read is visible, the one that flips
	 * the current setting, unless metadata disallows hiding read.
	 */
	public void onPrepareOptionsMenu(Menu menu) {

		MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
		MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);

		MenuItem sortbyItem = menu.findItem(R.id.menu_sortby);

		MenuItem unsubscribeItem = menu.findItem(R.id.menu_unsubscribe);

		MenuItem searchItem = menu.findItem(R.id.menu_search);

		MenuItem markAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
		MenuItem deleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
		MenuItem deleteAllReadMenuItem = menu.findItem(R.id.menu_deleteallread);

		MenuItem layoutItem = menu.findItem(R.id.menu_layout);

		if (displayType == FeedDisplayType.Preview) {
			showReadMenuItem.setVisible(false);
			hideReadMenuItem.setVisible(false);
			searchItem.setVisible(false);
			markAllReadMenuItem.setVisible(false);
			deleteAllMenuItem.setVisible(false);
			deleteAllReadMenuItem.setVisible(false);
			sortbyItem.setVisible(false);
			unsubscribeItem.setVisible(false);

		} else {
			showReadMenuItem.setEnabled(true);
			hideReadMenuItem.setEnabled(true);

			if (appContext.settings.isHideRead()) {
				showReadMenuItem.setVisible(true);
				hideReadMenuItem.setVisible(false);
			} else {
				showReadMenuItem.setVisible(false);
				hideReadMenuItem.setVisible(true);

			}

			if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
				showReadMenuItem.setVisible(false);
				hideReadMenuItem.setVisible(false);
			}


			if(!appContext.metadata.MetadataSetting.IsAllowDelete) {
				deleteAllMenuItem.setVisible(false);
				deleteAllReadMenuItem.setVisible(false);
			}

			// Unsubscribe only appears for Module and Media lists; the layout entry needs a module
			// id and the metadata switch.
			unsubscribeItem.setVisible(displayType == FeedDisplayType.Module || displayType == FeedDisplayType.Media);
			layoutItem.setVisible(moduleId != null);
			if(!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
				layoutItem.setVisible(false);
			}

		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reattaches what onPause removed, rebuilds the layout with force when the orientation differs
	 * from the recorded one, and resyncs item states when returning from a pause.
	 */
	public void onResume() {
		super.onResume();
      mainActivity.setCurrentFragment(this);
		if (feedAdapter != null)
			feedAdapter.setActive(true);

		if (appContext.settings.isHideRead()) {
			Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();

		}

		setMenuVisibility(true);

		appBarLayout.setExpanded(true);
		if (mainActivity.isSheetExpanded()) {
			mainActivity.collapseSheet(null, false);
		}

		appBarSearchText = getActivity().findViewById(R.id.app_bar_search);
		// The app bar search field is used only by lists outside FeedContainerFragment that are
		// not previews, and is visible only in search mode 2; tapping it expands the toolbar
		// search view.
		if (!(getParentFragment() instanceof FeedContainerFragment) && displayType != FeedDisplayType.Preview) {
			if (appBarSearchText != null) {
				appBarSearchText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						searchMenuItem.expandActionView();
					}
				});

				if (appContext.preferences.getSearchMode() == 2)
					appBarSearchText.setVisibility(View.VISIBLE);
				else
					appBarSearchText.setVisibility(View.GONE);
			}
		} else {
			appBarSearchText.setVisibility(View.GONE);
		}

		registerDownloadReceiver();

		appContext.tracker.setCurrentScreen(ScreenName.FeedArticleView);

		// If the orientation differs from the recorded one, the scroll state is saved, the layout
		// is rebuilt with force and then the new orientation is recorded.
		if (orientation != getActivity().getResources().getConfiguration().orientation) {

			if (recyclerView != null && recyclerView.getLayoutManager() != null)
				listState = recyclerView.getLayoutManager().onSaveInstanceState();

			configureLayout(false, null, false, true);
			orientation = getActivity().getResources().getConfiguration().orientation;

		}

		updateTitle();


		if (wasPaused) {
			syncItemStates();
			wasPaused = false;
		}

        BottomSheetBehaviorEx behavior = BottomSheetBehaviorEx.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);

		// Starts the visible-row poll one second from now; onPause removes it.
		delayHandler.postDelayed(visibleItemUpdate, 1000);

		int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int topMargin = getListTopOffset();
		// Places the refresh spinner below the app bar area measured by getListTopOffset.
		swipeRefresh.setProgressViewOffset(false, swipeStart + topMargin, topMargin + swipeEnd);

		if (!appContext.placeholdersDisabled) {
			mainActivity.onUserAction();
		}
	}

	/**
	 * Stores the scroll flags read back in onActivityCreated and the layout-manager state read
	 * back in onViewStateRestored.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("LIST_STATE_KEY", listState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * The restored state waits in listState until configureLayout next builds a layout manager.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
		}
	}

	/**
	 * Hides the pull spinner after one second regardless of the tasks, reloads the list and starts
	 * a sync: only this module for Feed modules, everything for other lists. Preview lists only
	 * reload.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);
		refreshItems();

		if (displayType != FeedDisplayType.Preview) {
			if (module != null && module.getType().equals("Feed"))
				syncModule();
			else {
				// Both branches show the same toast; only the first starts syncAll, so a running
				// sync is not started twice.
				if (appContext.getRunningSyncCount() == 0) {
					Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
					appContext.syncManager.syncAll(true);
				} else
					Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	/**
	 * Scrolling up hides the bottom bar and mini player and scrolling down shows them; each change
	 * is made only when the bar is in the opposite state.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {

	if (scrollState == ScrollState.UP) {
		if ( mainActivity.isBottomBarShown()) {
			mainActivity.hideBottomBar(null);
         appContext.mediaManager.hideMiniPlayer();
		}
	} else if (scrollState == ScrollState.DOWN) {
		if ( !mainActivity.isBottomBarShown()) {
			mainActivity.showBottomBar(null);
         appContext.mediaManager.showMiniPlayer();
		}
	}
	}

	// UTILS

	public void confirmMarkAllRead() {
		// Asks for confirmation only when the confirm setting is on, otherwise MarkAllReadTask
		// runs at once; the negative button does nothing.
		try {
			android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						MarkAllReadTask task = new MarkAllReadTask();
						task.execute();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			if (appContext.settings.isConfirmMarkAllRead()) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
				builder.setMessage(R.string.confirm_message)
						.setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener).show();

			} else {
				MarkAllReadTask task = new MarkAllReadTask();
				task.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	/**
	 * The flag becomes DeleteBatchTask's keepUnread: the delete-all-read entry passes true so
	 * unread items survive, and delete all passes false.
	 */
	public void confirmDeleteAll(boolean deleteRead) {
		try {
			SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			sweetAlertDialog.setContentText(getResources().getString(R.string.confirm_message));
			sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			sweetAlertDialog.setCancelable(true);
			sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					new DeleteBatchTask(null,true, deleteRead).execute();
					sweetAlertDialog.dismiss();
				}
			});
			sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismiss();
				}
			});
			sweetAlertDialog.show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	// TASKS

	public class MarkAllReadTask extends AppTask<Void, Void, Void> {
		/**
		 * The spinner starts before the background work; onPostExecute reloads the list and unread
		 * counts, and does nothing if the fragment was detached meanwhile.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {

				// Outside a Search list, Feed, Media and FeedGroup modules are marked by module id,
				// and a FeedQuery module marks its first matching query and stops. A Search list,
				// and any other type, marks the items the adapter currently holds.
				if (displayType != FeedDisplayType.Search && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
					appContext.dataStore.markModuleRead(moduleId);
				} else if (displayType != FeedDisplayType.Search && module.getType().equals("FeedQuery")) {
					for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
						for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
							// Modules are matched through the query's module id to find the
							// metadata module, then by Guid against this module.
							if (metadataModule.Id != metadataModuleFeedSql.ModuleId)
								continue;
							if (metadataModule.Guid.equals(module.getGuid())) {
								appContext.dataStore.markQueryRead(metadataModuleFeedSql.Query);
								return null;
							}
						}
					}
				} else {
					List<FeedItem> items = feedAdapter.getItems();
					appContext.dataStore.markItemsRead(items);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!isAdded())
				return;

			refreshItems();
			resetRefreshing();
			mainActivity.updateUnreadCounts();
		}
	}

	/**
	 * Deletes a batch of items: constructed with null it collects candidates from the current view
	 * itself, otherwise it works on the given list. showUndo decides whether a snackbar with an
	 * undo action follows.
	 */
	public class DeleteBatchTask extends AppTask<Void, Void, Void> {
		/**
		 * Count returned by setItemsDeleted and shown in the snackbar.
		 */
		public int affectedCount = 0;
		public List<FeedItem> targets;
		public List<FeedItem> allItems;
		public final boolean showUndo;
		public boolean keepUnread;
		/**
		 * False when constructed with null, which makes doInBackground collect candidates before
		 * deleting.
		 */
		public boolean hasTargets;

		public DeleteBatchTask(List<FeedItem> feedItems, boolean showUndo, boolean keepUnread) {
			this.showUndo = showUndo;
			if (feedItems == null) {
				targets = new ArrayList<FeedItem>();
				this.keepUnread = keepUnread;
				hasTargets = false;
			} else {

				targets = feedItems;
				this.keepUnread = keepUnread;
				hasTargets = true;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				startRefreshing();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

      @Override
      public Void doInBackground(Void... params) {
         try {
            if(!hasTargets) {
               switch (displayType) {
                  case Module:
                  case Media:
                     // Candidates come from the same queries the list uses, up to 50000 items from
                     // offset 0, not just the rows loaded so far.
                     allItems = appContext.dataStore.getModuleItems(moduleId, 50000, 0);
                     break;
                  case Search:
                     allItems = appContext.dataStore.searchItems(searchTerm, 50000, 0);
                     break;
                  case FeedGroup:
                     FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                     if (data != null && data.feeds != null && data.feeds.size() > 0) {
                        allItems = appContext.dataStore.getFeedGroupItems(data, 50000, 0);
                     }
                     break;
                  case All:
                     allItems = appContext.dataStore.getAllItems(50000, 0);
                     break;
                  case FeedQuery:
                     allItems = appContext.feedCache.getQueryItems(module, 50000, 0);
                     break;
                  case Download:
                     allItems = appContext.dataStore.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000, 0);
                     break;
               }

               // Besides the two filters below, items whose feed metadata forbids deletion are
               // skipped, so a batch never contains them.
               for (FeedItem item : allItems) {
                  // filter keep unread
                  if (keepUnread && !item.getIsRead()) continue;
                  // filter isStar
                  if (item.getIsStar()) continue;

                  MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
                  if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) continue;

                  targets.add(item);

               }
            }

            if (targets != null) {
               affectedCount = appContext.dataStore.setItemsDeleted(targets, showUndo);
            }
         } catch (Exception ex) {
            ErrorLogger.log(ex);
         }
         return null;
      }

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded())
					return;
				if (showUndo) {

					refreshItems();
					resetRefreshing();
					mainActivity.updateUnreadCounts();

					Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
							affectedCount + " " + getResources().getString(R.string.deleted), 6000);
					appContext.themeManager.styleSnackbar(snackbar);

					snackbar.setAction(R.string.undo, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Undo runs a new task on the same targets with showUndo false, which
							// setItemsDeleted receives as its second argument; that run then only
							// refreshes the list.
							DeleteBatchTask task = new DeleteBatchTask(targets, false, keepUnread);
							task.execute();
						}
					});
					snackbar.show();
					mainActivity.onUserAction();
				} else {
					refreshItems();
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Deletes one item in the store when its feed allows it. The first run removes the row at once
	 * and offers undo; the undo run reloads the list after 500 ms instead.
	 */
	public class DeleteItemTask extends AppTask<Void, Void, Void> {
		public FeedItem item;
		public final boolean showUndo;

		public DeleteItemTask(FeedItem item, boolean showUndo) {
			this.item = item;
			this.showUndo = showUndo;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());
				if (metadataModuleFeed == null || metadataModuleFeed.IsAllowDelete) {
					appContext.dataStore.setDeleted(item, showUndo);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!isAdded())
				return;

			if (showUndo) {
				feedAdapter.removeItem(item);
				List<FeedItem> items = feedAdapter.getItems();
				if (appContext.feedCache != null && items != null)
					items.remove(item);
				Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
						"1 " + getResources().getString(R.string.deleted), 6000);
				appContext.themeManager.styleSnackbar(snackbar);
				snackbar.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The undo run calls setDeleted with false for the same item.
						DeleteItemTask task = new DeleteItemTask(item, false);
						task.execute();
					}
				});
				snackbar.show();
				mainActivity.onUserAction();
			} else {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshItems();
					}
				}, 500);
			}
			resetRefreshing();
			mainActivity.updateUnreadCounts();
		}
	}

	/**
	 * The item is looked up on the main thread in onPreExecute, so the position refers to the list
	 * as it was when the task started. Starring with mark-unread-on-star enabled also marks the
	 * item unread.
	 */
	public class ToggleStarTask extends AppTask<Void, Void, Void> {
		public FeedItem item;
		public int position;

		public ToggleStarTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
			try {
				item = getFeedItem(position);
				if (item == null)
					return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (item == null)
					return null;

				if (item.getIsStar()) {
					item.setIsStar(false);
					appContext.dataStore.setStar(item.getFeedItemId(), false);
				} else {
					item.setIsStar(true);
					appContext.dataStore.setStar(item.getFeedItemId(), true);

					if (appContext.settings.isMarkUnreadOnStar()) {
						item.setIsRead(false);
						appContext.dataStore.setRead(item, false);
					}

				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!isAdded())
				return;

			resetRefreshing();
			// Rebinds only this item's row instead of reloading the whole list.
			feedAdapter.refreshItem(item);
		}
	}

	/**
	 * Flips the read flag on the item object and in the store, then rebinds the row and refreshes
	 * the unread counts.
	 */
	public class ToggleReadTask extends AppTask<Void, Void, Void> {
		public FeedItem item;
		public int position;

		public ToggleReadTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
			try {
				item = getFeedItem(position);
				if (item == null)
					return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (item.getIsRead()) {
					item.setIsRead(false);
					appContext.dataStore.setRead(item, false);
				} else {
					item.setIsRead(true);
					appContext.dataStore.setRead(item, true);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded())
				return;

			resetRefreshing();
			feedAdapter.refreshItem(item);
			mainActivity.updateUnreadCounts();
		}
	}

	/**
	 * Switches an item between played and unplayed by moving its enclosure position. Finished,
	 * meaning position equals a positive duration, goes back to 0 and unread; with a known nonzero
	 * duration the position jumps to the end and the item is read; without one, a position above 0
	 * goes to 0 and unread, otherwise to 1 and read.
	 */
	public class TogglePlayedTask extends AppTask<Void, Void, Void> {
		public FeedItem item;
		public int position;

		public TogglePlayedTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
			try {
				item = getFeedItem(position);
				if (item == null)
					return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0
						&& item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
					if (item.getIsRead()) {
						item.setIsRead(false);
						appContext.dataStore.setRead(item, false);
					}
					item.setEnclosureCurrentPosition(0);
					appContext.dataStore.setEnclosurePosition(item.getFeedItemId(), 0);
				} else {
					if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
						item.setEnclosureCurrentPosition(item.getEnclosureDuration());

						if (!item.getIsRead()) {
							item.setIsRead(true);
							appContext.dataStore.setRead(item, true);
						}

					} else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
						item.setEnclosureCurrentPosition(0);
						if (item.getIsRead()) {
							item.setIsRead(false);
							appContext.dataStore.setRead(item, false);
						}
					} else {
						item.setEnclosureCurrentPosition(1);
						if (!item.getIsRead()) {
							item.setIsRead(true);
							appContext.dataStore.setRead(item, true);
						}
					}

					// Example: duration 300 at position 120 becomes 300 and read, and toggling
					// again takes the first branch back to 0 and unread. With no duration,
					// position 0 becomes 1 and then 0 again.
					appContext.dataStore.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isAdded())
				return;

			resetRefreshing();
			feedAdapter.refreshItem(item);
			mainActivity.updateUnreadCounts();
		}
	}

	public class OpenModuleTask extends AppTask<Void, Void, Void> {
		public final int position;

		/**
		 * Hides the fragment's module field; it holds the item's owning module, looked up through
		 * the feed's module id.
		 */
		public com.appyet.data.Module module;

		public OpenModuleTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			try {
				startRefreshing();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			try {

				// get feedItem
				FeedItem feedItem = feedAdapter.getItem(position);
				if (feedItem == null || feedItem.getFeed() == null)
					return null;

				// get feed
				Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
				if (feed == null)
					return null;

				// get module
				module = appContext.dataStore.getModule(feed.getModuleId());

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded())
					return;

				if (module != null) {
					mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

	}

	/**
	 * Fetches the next 50-item page for the display type. Preview lists and lists that already
	 * reached the end fetch nothing, which leaves pageItems null and marks the end.
	 */
	public class LoadPageTask extends AppTask<Void, Void, Void> {
		public List<FeedItem> pageItems;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// Incremented on the worker thread before the offset is built: pageIndex 1 reads
				// from pageSize, pageIndex 2 from pageSize + 50.
				pageIndex++;

				// skip the items that are already loaded
				if (feedAdapter != null && !endReached) {
					switch (displayType) {
					case Module:
					case Media:
                  pageItems = appContext.dataStore.getModuleItems(moduleId, 50, pageSize + (pageIndex-1)*50);
						break;
					case Search:
                  pageItems = appContext.dataStore.searchItems(searchTerm, 50, pageSize + (pageIndex-1)*50);
						break;
					case Preview:
						break;
					case FeedGroup:
						FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
						if (data != null && data.feeds != null && data.feeds.size() > 0) {
                     pageItems = appContext.dataStore.getFeedGroupItems(data, 50, pageSize + (pageIndex-1)*50);
						}
						break;
					case All:
                  pageItems = appContext.dataStore.getAllItems(50, pageSize + (pageIndex-1)*50);
						break;
					case FeedQuery:
                  pageItems = appContext.feedCache.getQueryItems(module, 50, pageSize + (pageIndex-1)*50);
						break;
					case Download:
                  pageItems = appContext.dataStore.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50, pageSize + (pageIndex-1)*50);
						break;
					}
				}

				// Placeholders continue the spacing already in the adapter; see
				// insertPlaceholders.
				if (!appContext.placeholdersDisabled) {
					insertPlaceholders(pageItems, false, true);

				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (!isAdded())
					return;

				if (pageItems == null || pageItems.size() == 0) {
					endReached = true;

				} else {
					feedAdapter.addItems(pageItems);
					// Holds the adapter count after the append, placeholders and header included.
					loadedCount = feedAdapter.getItemCount();

					// A page list shorter than 50, placeholders included, marks the end.
					if (pageItems.size() < 50)
						endReached = true;
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

		}
	}

	/**
	 * Reloads modules, feeds and the current display's items from offset 0 and replaces the list
	 * contents. Paging restarts, but the reload asks for as many items as the adapter held, so a
	 * refresh does not shorten a list the user has paged through.
	 */
	public class RefreshTask extends AppTask<Void, Void, Void> {
		public List<FeedItem> items;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			startRefreshing();
			pageIndex = 0;
			endReached = false;
			if(loadMoreListener != null)
				loadMoreListener.reset();

			// Example: an adapter with 120 rows reloads 120 items; one with 30 rows reloads 50.
			if(feedAdapter != null && feedAdapter.getItemCount() > 50)
				pageSize = feedAdapter.getItemCount();
			else
				pageSize = 50;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {

				// Load all modules
				List<com.appyet.data.Module> modules = appContext.dataStore.getModules();
				// Entries are added or overwritten; the table is cleared only when the store
				// returns null.
				if (modulesById == null)
					modulesById = new Hashtable<Long, com.appyet.data.Module>();
				if (modules != null) {
					for (com.appyet.data.Module module : modules) {
						modulesById.put(module.getModuleId(), module);
					}
				} else {
					modulesById.clear();
				}

				if (moduleId != null)
					module = modulesById.get(moduleId);
				else
					module = null;

				// Load all feeds
				List<Feed> feeds = appContext.dataStore.getFeeds();
            appContext.feedCache.feeds = feeds;
				if (feedsById == null)
					feedsById = new Hashtable<Long, Feed>();
				// The metadata table is rebuilt on every refresh, and each feed is linked to the
				// first metadata entry with the same Guid.
				if(appContext.feedCache.metadataFeedsById == null)
					appContext.feedCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
				else
					appContext.feedCache.metadataFeedsById.clear();

				if (feeds != null) {
					for (Feed feed : feeds) {
						feedsById.put(feed.getFeedId(), feed);

						for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
							if (!metadataModuleFeed.Guid.equals(feed.getGuid()))
								continue;
							appContext.feedCache.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
							break;
						}
					}
				} else {
					feedsById.clear();
				}




				// Publishing this table to the shared cache means the preview feed put into the
				// cache below also lands in feedsById.
				appContext.feedCache.feedsById = feedsById;

				switch (displayType) {
				case Module:
				case Media:
                  items = appContext.dataStore.getModuleItems(moduleId, pageSize * (pageIndex + 1), 0);
					break;
				case Search:
                  items = appContext.dataStore.searchItems(searchTerm, pageSize * (pageIndex + 1), 0);
					break;
				// Fetches and parses previewLink as RSS, then Atom, then RDF, each tried only if
				// the previous one failed; the parser that succeeds sets the feed type.
				case Preview:
					Feed feed = new Feed();
					feed.setLink(previewLink);

					try {
						RssParser rssParser = new RssParser(appContext);
						ParseResult result = rssParser.parse(feed);

						if (result != null && result.getStatus() == ParseResult.Status.Success) {
							result.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
						}

						if (result == null || result.getStatus() == ParseResult.Status.Failed) {
							AtomParser atomParser = new AtomParser(appContext);
							result = atomParser.parse(feed);
							if (result != null && result.getStatus() == ParseResult.Status.Success) {
								result.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
							}
						}

						if (result == null || result.getStatus() == ParseResult.Status.Failed) {
							RdfParser rdfParser = new RdfParser(appContext);
							result = rdfParser.parse(feed);
							if (result != null && result.getStatus() == ParseResult.Status.Success) {
								result.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
							}
						}



						if (result != null && result.getStatus() != ParseResult.Status.Failed && result.getFeed() != null && result.getFeed().getFeedItems() != null) {
							// NoChange returns before items is set, so no header or placeholders
							// are added.
							if (result.getStatus() == ParseResult.Status.NoChange)
								return null;

							items = result.getFeed().getFeedItems();

							// The parsed items get a synthetic feed with id -1 and item ids 0, 1,
							// 2 and so on in order, which the poll and SyncStateTask accept since
							// they skip only negative ids.
							module = new com.appyet.data.Module();
							feed = new Feed();
							feed.setFeedId((long) -1);
							feed.setLink(previewLink);
							feed.setTitle(previewTitle);

							if (previewImages != null && previewImages.size() > 0) {
								feed.setImageLink(previewImages.get(0));
							}

							appContext.feedCache.feedsById.put(feed.getFeedId(), feed);

							long id = 0;
							for (FeedItem item : items) {
								item.setFeed(feed);
								item.setFeedItemId(id++);
								appContext.syncManager.prepareItem(feed, item);
							}

							appContext.syncManager.processItems(items, false);
						} else {
							return null;
						}
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}

					break;
				case FeedGroup:
					FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
					if (data != null && data.feeds != null && data.feeds.size() > 0) {
                  items = appContext.dataStore.getFeedGroupItems(data, pageSize * (pageIndex + 1), 0);
					}
					break;
				case All:
                  items = appContext.dataStore.getAllItems(pageSize * (pageIndex + 1), 0);
					break;
				case FeedQuery:
                  items = appContext.feedCache.getQueryItems(module, pageSize * (pageIndex + 1), 0);
					break;
				case Download:
                  items = appContext.dataStore.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), pageSize * (pageIndex + 1), 0);
					break;
				}

				// A null result becomes an empty list, which after the header insert holds one
				// entry, the count onPostExecute shows as empty.
				if(items == null)
					items = new ArrayList<>();
				loadedCount = items.size();
				if (items != null) {
					for(int i = 0; i < items.size(); i++) {
						FeedItem item = items.get(i);
						// Every item's flag is reset to None on each reload.
						item.setFlag(FeedItem.FlagEnum.None);
					}
				}

				if (!appContext.placeholdersDisabled) {
					insertPlaceholders(items, false, false);

				}
				// Here index 0 gets the header null; the empty checks and the placeholder offsets
				// count it.
				items.add(0, null);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (!isAdded())
					return;
				resetRefreshing();

				if (!(getParentFragment() instanceof HomeTabsFragment)) {
					updateTitle();
				}

				// An attached adapter just takes the new list; otherwise configureLayout builds
				// the adapter and layout manager, the path taken after showSortDialog clears them.
				if (!(feedAdapter == null || recyclerView.getAdapter() == null )) {
                    feedAdapter.setItems(items);
				} else {
				    configureLayout(true, items, false, false);
                }


				if (feedAdapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
						recyclerView.setAdapter(feedAdapter);
					recyclerView.setVisibility(View.VISIBLE);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// Cleared last so refreshItems can start a new task once this one has finished.
			refreshTask = null;
		}
	}

   /**
    * Unsubscribes the module and cleans up the store off the main thread, then leaves this list by
    * popping the back stack if still attached.
    */
   public class UnsubscribeTask extends AppTask<Void, Void, Void> {
      @Override
      public void onPreExecute() {

      }

      @Override
      public Void doInBackground(Void... params) {
			appContext.dataStore.setSubscribed(moduleId, false);

			appContext.dataStore.cleanUp();

         return null;
      }

      @Override
      public void onProgressUpdate(Void... values) {

      }

      @Override
      public void onPostExecute(Void result) {
         if(!isAdded())
            return;
         getActivity().getSupportFragmentManager().popBackStack();
      }
   }

	/**
	 * Refreshes item state in place: reloads the adapter's items from the store and copies changes
	 * into each adapter item whose stored copy compares different. The list is redrawn only when
	 * something changed.
	 */
	public class SyncStateTask extends AppTask<Void, Void, Void> {
		public List<FeedItem> dbItems;
		public Hashtable<Long, FeedItem> dbItemsById;
		public boolean changed;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			startRefreshing();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {

				dbItems = appContext.dataStore.reloadItems(feedAdapter.getItems());

				dbItemsById = new Hashtable<Long, FeedItem>();

				for (FeedItem item : dbItems) {
					dbItemsById.put(item.getFeedItemId(), item);
				}

				for(int i = 0; i < feedAdapter.getItemCount(); i++) {
					FeedItem item = feedAdapter.getItem(i);
					// Nulls, items without an id and negative ids are left alone.
					if(item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
						continue;

					FeedItem dbItem = dbItemsById.get(item.getFeedItemId());

					if(dbItem != null && !dbItem.compare(item, appContext)) {
						item.applyChange(dbItem);
						changed = true;
					}

				}


			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (!isAdded())
					return;
				resetRefreshing();

				if (!(getParentFragment() instanceof HomeTabsFragment)) {
					updateTitle();
				}

				if (!(feedAdapter == null || recyclerView.getAdapter() == null) && changed) {
					feedAdapter.notifyDataSetChanged();
				}


				if (feedAdapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
						recyclerView.setAdapter(feedAdapter);
					recyclerView.setVisibility(View.VISIBLE);
				}

				// Without force this keeps the attached layout manager and only reapplies the
				// background, building a manager only when none is attached.
				configureLayout(false, null, false, false);


			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			itemSyncTask = null;
		}
	}

	/**
	 * Implemented by the host activity and checked in onAttach.
	 */
	public interface ItemOpenListener {
		public void openItems(List<FeedItem> itemList, com.appyet.data.Module module, FeedDisplayType displayType, String searchTerm,
				int pageIndex, boolean endReached, int index, Long moduleId);
	}

	/**
	 * Starts a RefreshTask unless one exists that has not finished; a call made meanwhile is
	 * dropped, not queued.
	 */
	public void refreshItems() {
		try {
			if (refreshTask == null || refreshTask.getStatus() == AppTask.Status.FINISHED) {
				refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	/**
	 * Same guard as refreshItems, through itemSyncTask.
	 */
	public void syncItemStates() {
		try {
			if (itemSyncTask == null || itemSyncTask.getStatus() == AppTask.Status.FINISHED) {
				itemSyncTask = new SyncStateTask();
				itemSyncTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

	}

	/**
	 * Saving the new order and dropping the adapter makes the following RefreshTask build a fresh
	 * adapter and layout through configureLayout.
	 */
	public final void showSortDialog() {

		try {
			CharSequence[] entries = getResources().getTextArray(R.array.sortarticleby_entries);

			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
			builder.setSingleChoiceItems(entries, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					appContext.settings.setSortOrder(which);

               feedAdapter = null;
               recyclerView.setAdapter(null);


					refreshItems();

					dialog.dismiss();
				}
			}).show();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Applies a new layout name to the module, spaces placeholders again for it, and rebuilds
	 * adapter and layout manager from the items already loaded without going to the store.
	 */
	@Override
	public void changeLayout(String layout) {
		module.setLayout(layout);





		List<FeedItem> items = feedAdapter.getItems();
		if (!appContext.placeholdersDisabled) {
			insertPlaceholders(items, true,false);
			items.add(0, null);
		}

      // Both are detached so configureLayout, called with updateAdapter and force, builds a new
      // adapter and GridLayoutManager; the adapter is attached below.
      recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		configureLayout(true, items, false, true);

		// 1, not 0: the header null is the only entry left in an empty list.
		if (feedAdapter.getItemCount() == 1) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(feedAdapter);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands the dialog this module and its id and makes this fragment its callback; the dismiss
	 * listener does nothing.
	 */
	public final void showPlaybackSpeedDialog() {
		PlaybackSpeedDialog playbackSpeedDialog = PlaybackSpeedDialog.newInstance();

		playbackSpeedDialog.moduleId = moduleId;
		playbackSpeedDialog.module = module;
		playbackSpeedDialog.callback = this;
		playbackSpeedDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

		playbackSpeedDialog.setDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	/**
	 * Broadcasts from the download receiver reload the list only while the fragment is visible.
	 */
	@Override
	public void onReceive(Intent intent) {
		try {
			if (!isVisible())
				return;

			refreshItems();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

   /**
    * Builds a bottom-sheet menu from the context menu resource, hiding entries that do not apply
    * to the item, its feed, its download state and the app settings. Nothing is shown without a
    * module, in preview lists, for placeholder rows, or when the download manager singleton is
    * missing for an item with an enclosure.
    */
   public final void showItemMenu(int position) {
      if (module == null) {
         return;
      }

      if (displayType == FeedDisplayType.Preview)
         return;

      FeedItem item = getFeedItem(position);
      if (item == null)
         return;

		MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeedsById.get(item.getFeed().getFeedId());

      int theme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
		BottomSheetMenu bottomSheet = new BottomSheetMenu(getActivity(), theme);

      MenuSheetView sheet = new MenuSheetView(
            getActivity(),
            MenuSheetView.MenuType.LIST,
            null,
            new MenuSheetView.OnMenuItemClickListener() {
               @Override public boolean onMenuItemClick(MenuItem menuItem) {
                  // The sheet is dismissed before the action runs; toggle played and pause fall
                  // through to the final return true like the other entries.
                  if (bottomSheet.isShowing()) {
                     bottomSheet.dismiss();
                  }

						if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
							toggleStar(position);
							return true;
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
							toggleRead(position);
							return true;
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
							openModuleAt(position);
							return true;
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
							togglePlayed(position);
						} else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
							deleteItem(position);
							return true;
						} else if (menuItem.getItemId() == R.id.menu_media_download) {
							downloadItem(position);
							return true;
						} else if (menuItem.getItemId() == R.id.menu_delete) {
							// Download actions rebind only this row; the one-second poll picks up
							// later progress.
							appContext.mediaManager.deleteDownload(item);
							feedAdapter.refreshItem(item);
							return true;
						} else if (menuItem.getItemId() == R.id.menu_resume) {
							appContext.mediaManager.resumeDownload(item);
							feedAdapter.refreshItem(item);
							return true;
						} else if (menuItem.getItemId() == R.id.menu_pause) {
							appContext.mediaManager.pauseDownload(item);
							feedAdapter.refreshItem(item);
						}

                  return true;
               }
            },
						appContext.themeManager.isDarkTheme());


      // ids of the menu items to leave out
      List<Integer> hiddenItemIds = new ArrayList<>();





		// Delete is hidden only when the feed has metadata and either that metadata or the global
		// setting forbids deleting.
		if (metadataModuleFeed != null) {
			if(!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)
				hiddenItemIds.add(R.id.feeditem_context_menu_delete);
		}

		// The go-to-channel entry stays only in FeedQuery and FeedGroup modules.
		if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup"))
         hiddenItemIds.add(R.id.feeditem_context_menu_goto_channel);


		// Download entries follow the tracker: an unknown download offers only download,
		// downloading hides resume, failed, stopped or queued hide pause, completed keeps only
		// delete. Items without an enclosure lose every download entry and toggle played.
		if (item.getEnclosureLink() != null) {
         if(ExoDownLoadManger.getSingle() == null) return;
			DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
			if (download == null) {
				hiddenItemIds.add(R.id.menu_resume);
				hiddenItemIds.add(R.id.menu_pause);
				hiddenItemIds.add(R.id.menu_delete);
			} else {
				hiddenItemIds.add(R.id.menu_media_download);

				if (download.state == Download.STATE_DOWNLOADING) {
					hiddenItemIds.add(R.id.menu_resume);
				}

				if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
					hiddenItemIds.add(R.id.menu_pause);
				}

				if (download.state == Download.STATE_COMPLETED) {
					hiddenItemIds.add(R.id.menu_resume);
					hiddenItemIds.add(R.id.menu_pause);
				}

			}
		} else {
			hiddenItemIds.add(R.id.menu_resume);
			hiddenItemIds.add(R.id.menu_pause);
			hiddenItemIds.add(R.id.menu_delete);
			hiddenItemIds.add(R.id.menu_media_download);

			hiddenItemIds.add(R.id.feeditem_context_menu_toggle_played);
		}

		// menu_download is a separate entry, kept only for enclosures the tracker does not know.
		if (item.getEnclosureLink() != null) {
         if(ExoDownLoadManger.getSingle() == null) return;
			DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
			if (download != null) {
				hiddenItemIds.add(R.id.menu_download);
			}
		} else {
			hiddenItemIds.add(R.id.menu_download);
		}

		// The global podcast-download switch hides all download entries whatever the checks above
		// decided.
		if(!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
			hiddenItemIds.add(R.id.menu_resume);
			hiddenItemIds.add(R.id.menu_pause);
			hiddenItemIds.add(R.id.menu_delete);
			hiddenItemIds.add(R.id.menu_media_download);
		}

      sheet.inflateMenu(R.menu.feeditem_context_menu, hiddenItemIds);


      if (appContext.themeManager.isDarkTheme()) {
         sheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
      } else {
         sheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
      }

      // Opens the sheet fully expanded and skips the collapsed state, so a swipe down hides it in
      // one step.
      bottomSheet.setOnShowListener(dialogInterface -> {
         BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
         FrameLayout sheetFrame = dialog.findViewById(R.id.design_bottom_sheet);
          BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetFrame);
          behavior.setSkipCollapsed(true);
         behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      });
      bottomSheet.setContentView(sheet);

      bottomSheet.setCanceledOnTouchOutside(true);
      bottomSheet.setCancelable(true);
      bottomSheet.show();

	}

    /**
     * Attached to the activity's bottom sheet in onResume and removed in onPause; reloads the list
     * whenever that sheet is hidden or collapsed.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                    refreshItems();
                else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    refreshItems();

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onSlide(@NonNull View view, float slideOffset) {

        }
    };

}
