/*
 * Shows one forum module's conversations as a paged list and hands a tapped conversation to the
 * host activity. ConversationLoadTask fetches page pageIndex + 1 through the forum service. On
 * success, onPostExecute advances pageIndex, creates or extends the ConversationAdapter and
 * decides whether the loading footer stays. Scrolling to the end starts the next page only after
 * the previous task has finished. A refresh, or a result of 1 for request code 8, clears the rows
 * and restarts from page 0. The adapter and task live in fields, so onActivityCreated reattaches
 * finished results to a new view instead of loading again.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hash.samastha.madrasa.online.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.base.api.result.ApiResult;
import app.core.util.AppTask;
import app.core.util.ViewUtils;
import app.base.data.forum.ForumConversation;
import app.base.data.forum.ForumConversationList;
import app.core.data.forum.ForumData;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

/**
 * The host activity must implement ConversationSelectListener; onAttach enforces this by casting.
 */
public class ForumConversationFragment extends Fragment{

	/**
	 * Set in onCreate from the application context; the forum service, forum state and theme
	 * manager are all reached through it.
	 */
	private ApplicationContext appContext;
	private long moduleId;
	/**
	 * Looked up from moduleId in onActivityCreated; used to decide whether starting a new
	 * conversation needs sign-in first.
	 */
	private ForumData forumModule;
	private ListView listView;
	private ConversationAdapter conversationAdapter;
	private View footerView;
	private TextView emptyView;
	/**
	 * Index of the last page loaded successfully; -1 means none yet, so the next request is page
	 * 0.
	 */
	private int pageIndex = -1;
	/**
	 * Rows asked for per page; a page shorter than this marks the end of the list.
	 */
	private int pageSize = 20;
	/**
	 * Cleared once a page comes back short; scroll loading and the loading footer both depend on
	 * it.
	 */
	private boolean hasMore = true;
	private boolean loading = false;
	/**
	 * Scroll loading starts a new task only when this one exists and is FINISHED; refresh also
	 * allows it when it is null.
	 */
	private ConversationLoadTask loadTask;

	/**
	 * The host activity, cast in onAttach; receives the module and conversation id of a tapped
	 * row.
	 */
	private ConversationSelectListener selectListener ;


	/**
	 * Reads the theme's actionBarSize attribute as whole pixels; getDimensionPixelSize falls back
	 * to -1 if the attribute cannot be resolved.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		int[] attribute = new int[] { androidx.appcompat.R.attr.actionBarSize };
		TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
		actionBarHeight = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return actionBarHeight;
	}

	/**
	 * Plays the fast fade-out on the progress bar and lets ProgressHideListener hide it when the
	 * animation ends. The null check covers a load finishing after the view is gone; any other
	 * failure is only logged.
	 */
	private void fadeOutProgressBar() {
		try {
			if (getView() == null)
				return;

			ProgressBar progressBar = getView().findViewById(R.id.progress);
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
			anim.setAnimationListener(new ProgressHideListener(progressBar));
			progressBar.startAnimation(anim);
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Called from the list click listener with a ListView position, so tapping the first
	 * conversation gives position 1 and adapter item 0. The choice is stored in the forum state's
	 * selectedConversation before the host gets the module and conversation ids.
	 */
	private void openConversation(int position) {
		// position 0 is the list header
		ForumConversation conversation = conversationAdapter.getItem(position - 1);
		appContext.forumState.selectedConversation = conversation;
		selectListener.onConversationSelected(moduleId, conversation.id);
	}

	/**
	 * Makes the bar visible again after an earlier fade-out hid it; if the view is gone, the
	 * resulting exception is only logged.
	 */
	private void showProgressBar() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// get arguments
			Bundle bundle = this.getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			forumModule = appContext.forumService.getForum(moduleId);
			
			emptyView = view.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			
			listView = view.findViewById(R.id.list);
			// Stays hidden until a load result decides between the list and the empty view.
			listView.setVisibility(View.GONE);

			// Spacer so the first item is not hidden under the action bar and the tab strip
			View headerView = new View(getActivity());
			// The spacer's height is the action bar height plus 52 dp; with a 168 px action bar
			// and 52 dp converting to 156 px, it is 324 px tall.
			headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			((AbsListView.LayoutParams) headerView.getLayoutParams()).height = getActionBarHeight() + DisplayUtils.dpToPx(appContext, 52.0F);
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);
			// Added with isSelectable false, so it is not treated as a clickable item, but it
			// still shifts every adapter position by one.
			listView.addHeaderView(headerView, null, false);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0) {
						if (firstVisibleItem + visibleItemCount == totalItemCount) {
							// Requiring an existing, FINISHED task keeps a second page request
							// from starting while one is still running.
							if (!isLoading() && loadTask != null && loadTask.getStatus() == AppTask.Status.FINISHED) {
								setLoadTask(new ConversationLoadTask());
								getLoadTask().execute();
							}
						}
					}
				}
			}); // Add a footer
			// The footer is inflated only while more pages may follow; onPostExecute removes it
			// once a short page arrives.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}
			// A retained fragment keeps loadTask and conversationAdapter across view recreation. A
			// finished task only needs its rows attached to the new ListView, while a task still
			// running attaches them itself in onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == AppTask.Status.FINISHED) {
					if (conversationAdapter != null) {
						if (conversationAdapter.getCount() > 0) {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(conversationAdapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(conversationAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation has no task yet, so page 0 is requested.
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8 && resultCode == 1) {
			if (conversationAdapter != null) {
				conversationAdapter.clear();
				conversationAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			hasMore = true;
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			selectListener = (ConversationSelectListener) activity;
		} catch (ClassCastException e) {

			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		
		try {
			MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem itemNewConversation = menu.findItem(R.id.menu_new_conversation);
			
			// A white contrast colour gets white icons and anything else gets grey.
			if(ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE){
				itemRefresh.setIcon(R.drawable.refresh);
				ViewUtils.tintMenuItem(appContext, itemRefresh, R.color.white);
				itemNewConversation.setIcon(R.drawable.pencil_outline);
				ViewUtils.tintMenuItem(appContext, itemNewConversation, R.color.white);
			}else{
				itemRefresh.setIcon(R.drawable.refresh);
				ViewUtils.tintMenuItem(appContext, itemRefresh, R.color.grey600);
				itemNewConversation.setIcon(R.drawable.pencil_outline);
				ViewUtils.tintMenuItem(appContext, itemNewConversation, R.color.grey600);
			}
		}catch(Exception ex){
			ErrorLogger.log(ex);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means layout parameters on the layout's root are not
		// applied against the container.
		View view = inflater.inflate(R.layout.forum_conversation_box, null);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the up arrow turned on in onActivityCreated goes with this list
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new_conversation:
				// Without a login, the sign-in screen is started from the application context and
				// no result comes back. With one, the new-conversation screen is started for
				// result with request code 8.
				if (!forumModule.isLoggedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					getActivity().startActivityForResult(intent, 8);
				}
				break;
			case android.R.id.home:
				// the up arrow turned on in onActivityCreated goes back
				getActivity().onBackPressed();
				break;
			case R.id.menu_refresh:
				// Refresh is ignored while a load is still running, so rows from two tasks are not
				// mixed.
				if (loadTask == null || loadTask.getStatus() == AppTask.Status.FINISHED) {
					if (conversationAdapter != null) {
						conversationAdapter.clear();
						conversationAdapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					pageIndex = -1;
					hasMore = true;
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		
		super.onResume();
		this.setMenuVisibility(true);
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
	 * Checked by the scroll listener before it starts a page load; changed only through
	 * setLoading.
	 */
	private boolean isLoading() {
		return loading;
	}

	private ConversationLoadTask getLoadTask() {
		return loadTask;
	}

	private void setLoadTask(ConversationLoadTask loadTask) {
		this.loadTask = loadTask;
	}

	private int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Post-increment returns the index before the increase: -1 on the first successful page, after
	 * which pageIndex is 0. onPostExecute ignores the returned value.
	 */
	private int incrementPageIndex() {
		return pageIndex++;
	}

	private long getModuleId() {
		return moduleId;
	}

	private int getPageSize() {
		return pageSize;
	}

	private ConversationAdapter getConversationAdapter() {
		return conversationAdapter;
	}

	private void setConversationAdapter(ConversationAdapter conversationAdapter) {
		this.conversationAdapter = conversationAdapter;
	}

	private ListView getListView() {
		return listView;
	}

	private boolean hasMore() {
		return hasMore;
	}

	private View getFooterView() {
		return footerView;
	}

	private void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	private TextView getEmptyView() {
		return emptyView;
	}

	/**
	 * Paired with startLoading around each load: the bar is shown in onPreExecute and faded out in
	 * onPostExecute.
	 */
	private void finishLoading() {
		fadeOutProgressBar();
	}

	private void startLoading() {
		showProgressBar();
	}

	private void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Hides the bar when the fade-out ends; a plain animation restores the view afterwards, so
	 * without this the bar would reappear fully opaque.
	 */
	private class ProgressHideListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	/**
	 * Builds one card per conversation from itemLayout, the dark or light card layout chosen in
	 * onPostExecute.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {

		private ApplicationContext appContext;
		private LayoutInflater inflater;
		private List<ForumConversation> conversations;
		private int itemLayout;

		public ConversationAdapter(Context context, int resource, List<ForumConversation> conversations, int itemLayout) {
			super(context, resource, conversations);
			appContext = (ApplicationContext) context.getApplicationContext();
			// ArrayAdapter keeps the list it is given, so addAll and clear on the adapter change
			// this same list, and getView sees the new rows.
			this.conversations = conversations;
			this.itemLayout = itemLayout;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses a recycled row and its ConversationViewHolder when one is passed in, then rebinds
		 * avatar, author, time and title from the conversation at that position. Any failure is
		 * logged and convertView is returned as it stands.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ConversationViewHolder viewHolder = null;
				if (convertView == null) {			
					convertView = inflater.inflate(itemLayout, null, false);
					viewHolder = new ConversationViewHolder();
					viewHolder.authorView = convertView.findViewById(R.id.conversationauthor);
					viewHolder.timeView = convertView.findViewById(R.id.conversationtime);
					viewHolder.titleView = convertView.findViewById(R.id.conversationtitle);
					viewHolder.contentView = convertView.findViewById(R.id.shortcontent);
					viewHolder.avatarView = convertView.findViewById(R.id.usericon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ConversationViewHolder) convertView.getTag();
				}

				ForumConversation conversation = conversations.get(position);        
                String icon_url = null;
                String name = null;
                
                // participants is looked up by authorId, and each entry is a map that may hold
                // icon_url and username.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.authorId))
                    {
                        HashMap userMap = (HashMap) conversation.participants.get(conversation.authorId);
                        if (userMap.containsKey("icon_url")) {
                            icon_url = (String) userMap.get("icon_url");
                        }

                        if (userMap.containsKey("username")) {
                            // The username arrives as bytes and is decoded with the platform
                            // default charset.
                            name = new String((byte[])userMap.get("username"));
                        }
                    }
                }

    				// A non-empty icon URL loads through Fresco; passing the old controller lets a
    				// recycled view reuse it rather than building a new one.
    				if (icon_url != null && icon_url.length() > 0) {
    					Uri uri = Uri.parse(icon_url);
    					AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
    					builder.setAutoPlayAnimations(true);
    					builder.setOldController(viewHolder.avatarView.getController());
    					AbstractDraweeController controller = builder.build();
    					viewHolder.avatarView.setController(controller);
    				} else {
    					// Without an icon, the row gets the default avatar for the current theme,
    					// which also replaces any image left over from a recycled row.
    					if (appContext.themeManager.isDarkTheme()) {
    						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
    					} else {
    						viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
    					}
    				}
                
				// Falls back to the raw author id when no username was found.
				String author = name != null ? name : conversation.authorId;	
						
				viewHolder.authorView.setText(author);
				
				Date modifiedDate = conversation.timestamp;
				if (modifiedDate != null) {
					viewHolder.timeView.setVisibility(View.VISIBLE);
					// Conversations from today show only their time and older ones only their
					// date, both in the device's default time zone.
					if (DateFormatter.isSameDay(modifiedDate, new Date())) {
						viewHolder.timeView.setText(DateFormatter.formatTime(appContext, modifiedDate,
								TimeZone.getDefault()));
					} else {
						viewHolder.timeView.setText(DateFormatter.formatDate(appContext, modifiedDate,
								TimeZone.getDefault()));
					}
				} else {
					// A missing timestamp blanks the text, so a recycled row does not keep another
					// conversation's time.
					viewHolder.timeView.setVisibility(View.VISIBLE);
					viewHolder.timeView.setText("");
				}
				

				if (appContext.themeManager.isDarkTheme()) {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// An empty or missing title hides the title view instead of leaving a blank line.
				if (conversation.title != null && conversation.title.length() > 0) {
					viewHolder.titleView.setVisibility(View.VISIBLE);
					viewHolder.titleView.setText(conversation.title);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			return convertView;
		}
	}

	/**
	 * Loads one page through the forum service and applies it to the list in onPostExecute.
	 */
	private class ConversationLoadTask extends AppTask<Void, Void, ApiResult<ForumConversationList>> {

		@Override
		public void onPreExecute() {
			getEmptyView().setVisibility(View.GONE);
			startLoading();
		}

		@Override
		public ApiResult<ForumConversationList> doInBackground(Void... params) {
			try {
				// pageIndex -1 gives page 0 on the first load; each success moves the next request
				// on by one page.
				int page = getPageIndex() + 1;
				return appContext.forumService.getConversations(getModuleId(),
								page, getPageSize());
			} catch (Exception ex) {
				// Returning null sends onPostExecute down its failure branch with the standard
				// error message.
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(ApiResult<ForumConversationList> result)
		{
			// Skips all view updates once the fragment is no longer attached, since the views,
			// getString and the toast's activity depend on it.
			if (!ForumConversationFragment.this.isAdded())
				return;

			// Update list
			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				// Increase load index
				incrementPageIndex();

				// Update view
				if (getConversationAdapter() == null) {
					// The first successful page creates the adapter around that page's own list,
					// picking the dark or light card layout at that moment.
					if (appContext.themeManager.isDarkTheme()) {
						setConversationAdapter(new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark));
					} else {
						setConversationAdapter(new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light));
					}
					getListView().setAdapter(getConversationAdapter());
				} else {
					// Later pages are appended; the adapter is set again if this ListView was
					// created after the adapter.
					getConversationAdapter().addAll(result.data.conversations);
					if (getListView().getAdapter() == null) {
						getListView().setAdapter(getConversationAdapter());
					}
				}

				// Check has more
				if (result.data.conversations.size() < getPageSize()) {
					// A page with fewer rows than pageSize ends paging: 13 rows against 20 stops,
					// while exactly 20 keeps going and the next page may come back empty.
					setHasMore(false);
				}

				// Remove footer if not any more
				if (!hasMore()) {
					// With no more pages, the loading footer would otherwise spin at the end of
					// the list.
					getListView().removeFooterView(getFooterView());
				}

				// Shows either the list or the empty view, depending on whether any rows exist
				// after this page.
				if (getConversationAdapter() == null || getConversationAdapter().getCount() == 0) {
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
				} else {
					getListView().setVisibility(View.VISIBLE);
					getEmptyView().setVisibility(View.GONE);
				}

				if (getPageIndex() == 0) {
					// After the first page, the list is scrolled to the first row below the
					// spacer.
					getListView().setSelectionAfterHeaderView();
				}
				setLoading(false);
				finishLoading();
			} else {
				// A failed later page keeps the rows already shown.
				if (getConversationAdapter() == null || getConversationAdapter().getCount() == 0) {
					getListView().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
				}
				String error;
				// A non-empty server message is shown as it is; otherwise, including a null
				// result, the standard error text is used.
				if (result != null && result.message != null && result.message.length() > 0) {
					error = result.message;
				} else {
					error = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}
			finishLoading();
		}

		@Override
		public void onProgressUpdate(Void... params) {

		}
	}

	/**
	 * Caches a row's child views in its tag so that recycled rows skip the findViewById lookups.
	 */
	private class ConversationViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	/**
	 * Implemented by the host activity; conversationId is the id of the tapped conversation.
	 */
	public interface ConversationSelectListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}
}
