/*
 * Shows a forum's statistics in a themed card. When the activity is created, the fragment reads
 * the module id from its arguments, looks up the forum info and starts LoadStatisticsTask. The
 * task fetches the statistics off the main thread and turns each non-null count into a labelled
 * StatisticItem; it then either hands them to a StatisticsCard or shows the empty view. The card
 * builds one StatisticsRow per item and fills each row view. The refresh menu item and an activity
 * result with request code 111 both start a new load, while the shared appContext supplies the
 * theme setting and the forum manager.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticItem;
import com.wellaren.data.forum.ForumInfo;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.service.forum.ResultWrapper;
import com.wellaren.task.BaseAsyncTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.learn.astrology.krschannel.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	/**
	 * Looked up once in onActivityCreated; fetchStatistics checks its statistics field to decide
	 * whether the forum must be initialised before asking for statistics.
	 */
	private ForumInfo forumInfo;
	private CardViewNative statisticsCard;
	private TextView emptyView;
	/**
	 * Holds the most recent load; the refresh handler reads its status so the menu does not start
	 * a second load while one is still running.
	 */
	private LoadStatisticsTask loadTask;
	protected ApplicationContext appContext;
	protected long moduleId;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Kept for the fragment's lifetime and read by the views, the card and the rows, so
		// onCreateView relies on this having run first.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view;
		// The theme is chosen by an exact match on "DARK"; any other value, including a different
		// case, gets the light layout.
		if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
			view = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		return view;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle bundle = this.getArguments();
		// The fragment must be created with an arguments bundle; if ARG_MODULE_ID is absent,
		// getLong yields 0.
		moduleId = bundle.getLong("ARG_MODULE_ID");

		// Get data
		forumInfo = appContext.forumManager.getForumInfo(moduleId);

		statisticsCard = getActivity().findViewById(R.id.card_statistics_stats);
		// The card and the empty view both start hidden, so only the progress bar shows until
		// onPostExecute decides which one to reveal.
		statisticsCard.setVisibility(View.GONE);

		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new LoadStatisticsTask();
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		try {
			MenuItem menuItemRefresh = menu.findItem(R.id.menu_refresh);
			// The icon is picked to contrast with the action bar colour; if parseColor rejects the
			// configured string, the catch logs it and the menu keeps its default icon.
			int color = Color.parseColor(appContext.configManager.config.ActionBarBgColor);
			if (ColorUtils.getContrastColor(color) == Color.WHITE) {
				menuItemRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				menuItemRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh: {
				// Only start a new load once the previous one has finished
				if (loadTask != null && loadTask.status != BaseAsyncTask.Status.FINISHED) {
					break;
				}
				loadTask = new LoadStatisticsTask();
				loadTask.execute();
			}
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This reload runs without checking resultCode or whether a load is already in progress.
		if (requestCode == 111) {
			loadTask = new LoadStatisticsTask();
			loadTask.execute();
		}
	}

	private final class LoadStatisticsTask extends BaseAsyncTask {
		@Override
		protected final void onPreExecute() {
			try {
				// If the view or progress bar is missing, the exception is logged and the load
				// still proceeds.
				ProgressBar pb = ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
				pb.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground() {
			// Runs off the main thread; its result, which may be null, reaches onPostExecute.
			return fetchStatistics();
		}

		@Override
		protected final void onPostExecute(final Object o) {
			@SuppressWarnings("unchecked")
			final ResultWrapper<ForumStatistics> result = (ResultWrapper<ForumStatistics>) o;

			// Results that arrive after the fragment is detached are dropped, because getString
			// and the views need an attached fragment.
			if (!isAdded()) {
				return;
			}

			if (result != null && result.success && result.data != null) {
				// One default-locale DecimalFormat formats every count with grouping, so 12345
				// becomes "12,345" under an English locale.
				final DecimalFormat decimalFormat = new DecimalFormat();
				final List<StatisticItem> stats = new ArrayList<StatisticItem>();
				// Each statistic is optional and only non-null fields become items, in this fixed
				// order; a result with only totalPosts and totalOnline yields two rows.
				if (result.data.totalThreads != null) {
					final StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this.getString(R.string.total_threads);
					item.value = decimalFormat.format(result.data.totalThreads);
					stats.add(item);
				}
				if (result.data.totalPosts != null) {
					final StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this.getString(R.string.total_posts);
					item.value = decimalFormat.format(result.data.totalPosts);
					stats.add(item);
				}
				if (result.data.totalMembers != null) {
					final StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this.getString(R.string.total_members);
					item.value = decimalFormat.format(result.data.totalMembers);
					stats.add(item);
				}
				if (result.data.activeMembers != null) {
					final StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this.getString(R.string.active_members);
					item.value = decimalFormat.format(result.data.activeMembers);
					stats.add(item);
				}
				if (result.data.totalOnline != null) {
					final StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this.getString(R.string.total_online);
					item.value = decimalFormat.format(result.data.totalOnline);
					stats.add(item);
				}
				if (result.data.guestOnline != null) {
					final StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this.getString(R.string.guest_online);
					item.value = decimalFormat.format(result.data.guestOnline);
					stats.add(item);
				}

				// A successful fetch with no counts is treated like a failure and shows the empty
				// view, but without a toast.
				if (stats.size() > 0) {
					// Init a normal card
					final StatisticsCard card = new StatisticsCard(appContext);
					card.stats = stats;
					card.w();
					// The first successful load sets the card on the view; later loads pass the
					// new card to the view's a method instead.
					if (statisticsCard.getCard() == null) {
						statisticsCard.setCard(card);
					} else {
						statisticsCard.a(card);
					}
					statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statisticsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				// A toast appears only for a failed result carrying a non-empty message, so a null
				// result from a caught exception shows just the empty view.
				if (result != null && result.message != null && result.message.length() > 0) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// The bar is set to GONE only when the fade ends, through HideProgressListener, so
				// it stays visible while fading out.
				if (ForumStatisticsFragment.this.getView() != null) {
					final ProgressBar pb = ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
					final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					anim.setAnimationListener(new HideProgressListener(pb));
					pb.startAnimation(anim);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		final class HideProgressListener implements Animation.AnimationListener {
			private ProgressBar progressBar;

			public HideProgressListener(final ProgressBar progressBar) {
				this.progressBar = progressBar;
			}

			public final void onAnimationStart(final Animation animation) {

			}

			public final void onAnimationRepeat(final Animation animation) {

			}

			public final void onAnimationEnd(final Animation animation) {
				progressBar.setVisibility(View.GONE);
			}
		}

		/**
		 * Fetch data from the server
		 *
		 * @return the statistics result, or null if fetching data failed.
		 */
		private ResultWrapper<ForumStatistics> fetchStatistics() {
			try {
				// The forum is initialised on demand when its cached info has no statistics yet.
				// Any exception, including one from initForum, is logged and returned as null,
				// which onPostExecute shows as the empty view.
				if (forumInfo.statistics == null) {
					appContext.forumManager.initForum(moduleId);
				}
				return appContext.forumManager.getStatistics(moduleId);
			} catch (Exception e) {
				ErrorLogger.log(e);
				return null;
			}
		}
	}

	/**
	 * stats must be assigned before c() runs, because c() iterates it directly to build the rows.
	 */
	public final class StatisticsCard extends it.gmariotti.cardslib.library.prototypes.a_2 {
		List<StatisticItem> stats;
		private List<c_2> rows;

		public StatisticsCard(Context context) {
			super(context);
		}

		/**
		 * Setup cards with attributes
		 */
		@Override
		protected final void b() {
			a(false);
		}

		/**
		 * This method create an Header
		 */
		@Override
		protected final it.gmariotti.cardslib.library.a.i a() {
			// Builds the header from the inherited v and stores the localised title in A, which
			// the header's a(View) later writes into its title view.
			StatisticsHeaderCard mCardHeader = new StatisticsHeaderCard(v);
			mCardHeader.A = getString(R.string.statistics);
			return mCardHeader;
		}

		@Override
		protected final List<c_2> c() {
			// Create the rows of the card
			rows = new ArrayList<c_2>();
			// Rows copy label and value from stats in order, and every row gets the same grey list
			// icon.
			for (StatisticItem stat : stats) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = stat.label;
				row.value = stat.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				rows.add(row);
			}

			return rows;
		}


		@Override
		public final int d() {
			// Picks the row layout with the same "DARK" test that onCreateView uses.
			if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			}
			return R.layout.forum_statistics_cardwithlist_item_light;
		}

		/**
		 * This class provides a simple representation of internal data.
		 */
		public class StatisticsRow extends a_3 {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(it.gmariotti.cardslib.library.a.b_2 parentCard) {
				super(parentCard);

				// The listener casts the row it receives back to StatisticsRow and shows its full
				// value in a long toast, even when the row view shows a shortened value.
				this.a(new d_2() {
					@Override
					public void a(final c_2 card) {
						final StatisticsRow row = (StatisticsRow) card;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}

		}

		/**
		 * Card header with an optional icon and a themed title.
		 */
		public class StatisticsHeaderCard extends it.gmariotti.cardslib.library.a.i {
			public String iconUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void a(final View view) {
				if (view != null) {
					SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);
					if (iconView != null) {
						// A null or empty iconUrl hides the icon view; otherwise Fresco loads the
						// parsed URI into it.
						if (TextUtils.isEmpty(iconUrl)) {
							iconView.setVisibility(View.GONE);
						} else {
							try {
								// Passing the old controller lets Fresco reuse it, and animated
								// images are not played automatically.
								iconView.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false)
										.setOldController(iconView.getController()).build());
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}

					TextView titleView = view.findViewById(R.id.card_header_title);
					if (titleView != null) {
						titleView.setText(A);

						// The title colour follows the same "DARK" check as the layouts.
						if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}


		/**
		 * This method builds a row.
		 */
		@Override
		public final View a(final c_2 cardRow, final View convertView) {
			TextView labelView;
			TextView valueView;
			ImageView iconView;

			// convertView must come from the layout returned by d() and contain these three ids,
			// or the calls below fail.
			labelView = convertView.findViewById(R.id.row_label);
			valueView = convertView.findViewById(R.id.row_value);
			iconView = convertView.findViewById(R.id.icon);

			final StatisticsRow row = (StatisticsRow) cardRow;
			labelView.setText(row.label);

			// Values longer than 20 characters are cut: a 25-character value shows its first 19
			// characters plus "...", while a value of exactly 20 is shown whole.
			if (row.value.length() > 20) {
				valueView.setText(row.value.substring(0, 19) + "...");
			} else {
				valueView.setText(row.value);
			}

			iconView.setImageResource(row.iconRes);
			// Every row icon is tinted with the same fixed, partly transparent colour, whatever
			// the theme.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			return convertView;
		}
	}
}
