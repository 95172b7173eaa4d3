/*
 * Runs a flashcard study session for one deck, swapping a study fragment and a deck-info fragment
 * in the same container. onCreate builds three message handlers, and startStudy hands them to the
 * study fragment. One handler records progress in the activity result, one ends the session, and
 * one routes taps in a shown record to media, image, web, mail, phone or record screens. The deck
 * is loaded from the launch extras, and without extras no view is set up. The finished flag is
 * shared by the handlers, the menu and the reset callback, and decides whether reset restarts the
 * study and whether the info button shows.
 */
package com.quanetix.android;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.flashcards.GraspStudyFrag;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.ApplicationSelectorReceiver;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.GraspStudyDeckInfoFrag;
import com.quanetix.android.view.MediaView;
import com.quanetix.android.view.RecPopupViews;
import com.quanetix.android.view.RecordView;

public class GraspStudyActivity extends UBActivity implements
		GraspStudyDeckInfoFrag.IStudyGraspDeckInfo {

	private static final String TAG = "UB_GRASP";
	
	/**
	 * Key of the boolean extra set true in the RESULT_OK intent once every card is done.
	 */
	public static final String EXTRA_FINISHED = "STUDY_FINISHED";
	/**
	 * Passed to the share receiver as the origin of a share started from this screen.
	 */
	public static final String EXTRA_STUDY_SHARE_ORIGIN = "study";

	/**
	 * Kept across recreation through onSaveInstanceState; startStudy creates it only while it is
	 * still null.
	 */
	private GraspStudyFrag graspStudyFrag;

	private GraspStudyDeckInfoFrag studyDeckInfoFrag;

	private Handler finishedHandler = null;// triggered to let activity know
										   // that all study cards are done
	private Handler navigationHandler = null;// triggered when a record view
											 // needs to launch a new activity
	private Handler progChangedHandler = null;// triggered when the user's progress
											  // changes during the study
	private Deck deck;

	/**
	 * True from the finished handler until the next startStudy; it hides the info menu item and
	 * lets a reset restart the study.
	 */
	private boolean finished = false;

	/**
	 * Null until onCreateOptionsMenu runs, so toggleDeckInfoButton can be called earlier without
	 * effect.
	 */
	private Menu menu;

	private GraspCategory graspCat;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // Stores the fragment reference so onCreate can bind to the same instance rather than have
        // startStudy build a second one.
        fm.putFragment(outState, "graspStudyFrag", graspStudyFrag);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null) {
	        FragmentManager fm = getSupportFragmentManager();
	        // The restored instance is reused by startStudy because it only creates a fragment
	        // when this field is null.
	        graspStudyFrag = (GraspStudyFrag)fm.getFragment(savedInstanceState, "graspStudyFrag");
		}
		if (!UBActivity.getTabMode()){
			// Phones are held in portrait; in tab mode the screen may rotate.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Ends the study: shows the deck info, finished, where Reset deck restarts it, and reports
		// RESULT_OK with the deck id and EXTRA_FINISHED set, which replaces any result set earlier
		// by progChangedHandler. Back from that info, the study has nothing left: the screen closes.
		finishedHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// A second message after the session has ended closes the activity.
				if (finished) {
					finish();
					return true;
				}
				studyDeckInfoFrag.setFinished(true);
				finished = true;
				Intent intent = new Intent();
				intent.putExtra(IntentExtraField.deck_id.name(), deck.getId());
				intent.putExtra(EXTRA_FINISHED, true);
				setResult(RESULT_OK, intent);
				// The info panel is about to be shown and the study is over, so the menu button is
				// hidden.
				toggleDeckInfoButton(false);
				showDeckInfoDialog();
				return true;
			}
		});

		/**
		 * After each card is answered, report the deck whose progress changed
		 * in the result intent for this activity
		 */
		progChangedHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Intent intent = new Intent();
				// arg1 carries the deck id; RESULT_FIRST_USER marks a progress-only change, unlike
				// the RESULT_OK set on finish.
				intent.putExtra(IntentExtraField.deck_id.name(), msg.arg1);
				setResult(RESULT_FIRST_USER, intent);
				return false;
			}
		});

		/**
		 * When something is clicked in the record view.
		 */
		navigationHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				final GraspStudyActivity activity = GraspStudyActivity.this;
				Bundle data = msg.getData();

				// The default branch runs a chain of checks in order: image link, web link,
				// mailto, phone, and only if none match, opening the record in msg.obj.
				switch (RecPopupViews.getPopupViewType(data)) {
				case audio_media_player:
					String url = data
							.getString(RecordView.BundleKey.AUDIO_MEDIA_URL
									.name());
					showMediaDialog(url);

					break;

				case video_media_player:
					Intent intent = new Intent();
					intent.setClass(activity, VideoActivity.class);
					intent.putExtra(IntentExtraField.url.name(),
							data.getString(RecordView.BundleKey.VIDEO_MEDIA_URL
									.name()));
					// Passes the answer record currently shown in the study view along with the
					// video URL.
					intent.putExtra(IntentExtraField.record.name(),
							graspStudyFrag.getGraspStudyView().getAnswerRec());
					activity.startActivity(intent);
					break;

				default:
					String[] imageLinkInfo = data
							.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO
									.name());
					if (imageLinkInfo != null) {
						intent = new Intent();
						intent.setClass(activity, ImageActivity.class);
						intent.putExtra(
								IntentExtraField.image_link_info.name(),
								imageLinkInfo);
						intent.putExtra(IntentExtraField.record.name(),
								graspStudyFrag.getGraspStudyView()
										.getAnswerRec());
						GraspStudyActivity.this.startActivity(intent);
						return false;
					}

					String webLink = data
							.getString(RecordView.BundleKey.WEB_LINK.name());
					String internalWebLink = data
							.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());

					// a weblink
					if (webLink != null || internalWebLink != null) {
						// The external link wins when both keys are set; for example, WEB_LINK
						// null and INTERNAL_WEB_LINK set opens the internal browser.
						boolean external = webLink != null;
						webLink = external ? webLink : internalWebLink;

						// no connection
						if (UBActivity.getConnectionType(activity) == -1) {
							// A connection type of -1 means no network, so a dialog is shown
							// instead of a browser.
							showDialog(UBActivity.DialogType.no_connection.ordinal());
						}
						// weblink
						else {
							if (external) {
								UBUrl.launchInDeviceBrowser(activity, webLink);
							} else {
								UBUrl.launchInInternalBrowser(activity,
										webLink, null);
							}
						}
						return false;
					} else {
						String mailTo = data.getString(RecordView.BundleKey.MAILTO
								.name());
						if (mailTo != null) {
							emailLaunch(mailTo, activity);
							return false;
						}
						
						String phone = data.getString(RecordView.BundleKey.PHONE
								.name());
						if (phone != null) {
							phoneLaunch(phone, activity);
							return false;
						}
					}

					// Reached only when no link key matched; msg.obj may be null, and the log
					// records which case applies.
					Record r = (Record) msg.obj;

					Log.i(
							TAG,
							"GraspStudyActivity nav handler, r: "
									+ (r == null ? "r is null" : r.id));
					intent = new Intent();
					intent.setClass(activity, RecordActivity.class);
					intent.putExtra(IntentExtraField.record.name(), r);
					// Request code 0; the result comes back to onActivityResult, which backs out
					// of the deck when sync_check is set.
					GraspStudyActivity.this.startActivityForResult(intent, 0);
					break;
				}
				return false;
			}
		});

		/* get extras */
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt yields 0 when the extra is absent.
			int deckId = extras.getInt(IntentExtraField.deck_id.name());
			graspCat = (GraspCategory)extras.get(IntentExtraField.category.name()); 
			
			GraspDatabaseHelper helper = GraspDatabaseHelper.getInstance(this);
			deck = helper.getDeck(deckId);
			
			studyDeckInfoFrag = GraspStudyDeckInfoFrag.newInstance(deck);
			studyDeckInfoFrag.setResetDeckHandler(new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					final FragmentManager fm = getSupportFragmentManager();
					// Popping the whole back stack removes the deck info panel and brings back the
					// study fragment that sits below it.
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					if(finished) {
						// Only a finished session is restarted; while studying, the pop alone
						// returns to the current card.
						startStudy();
						graspStudyFrag.showNewCard();
					}
					return false;
				}
			}));
			
			init();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the child returns no intent, so bun stays null and the parent handles
		// the result.
		Bundle bun = null;
		if (data != null) {
			bun = data.getExtras();
		}

		// If sync was successful, back out of this deck
		if (bun != null
				&& bun.getBoolean(IntentExtraField.sync_check.name())) {
			Intent intent = new Intent();
			intent.putExtra(IntentExtraField.sync_check.name(), true);
			// The sync_check flag is passed on to this activity's caller under RESULT_FIRST_USER.
			setResult(RESULT_FIRST_USER, intent);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reuses any existing study fragment, reattaches the handlers created in this onCreate, clears
	 * finished, and puts the fragment in the container with no back stack entry.
	 */
	private void startStudy() {
		if (graspStudyFrag == null) {
			graspStudyFrag = GraspStudyFrag.newInstance(graspCat, deck);
		}

		graspStudyFrag.setHandlers(navigationHandler, progChangedHandler,
				finishedHandler, this);

		finished = false;
		studyDeckInfoFrag.setFinished(false);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		toggleDeckInfoButton(true);
		fragmentTransaction.replace(R.id.deck_info_holder, graspStudyFrag)
				.commit();

	}

	/**
	 * Called from onCreate only when extras exist, so deck has been loaded before its name is
	 * read.
	 */
	@Override
	protected void init() {
		// setup view
		View view = getLayoutInflater().inflate(
				R.layout.grasp_new_study_view, null);
		setContentView(view);
		EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(
				this, view, true, false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(deck.getName());

		startStudy();
	}

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu then applies the current state.
	 */
	private void toggleDeckInfoButton(boolean visible) {
		if (menu != null) {
			menu.findItem(R.id.action_info).setVisible(visible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_info:
			showDeckInfoDialog();
			return true;
		case android.R.id.home:
			// Home acts as Back, so an open info panel on the back stack is popped before the
			// screen closes.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
		getMenuInflater().inflate(R.menu.medl_menu, menu);
		// Keeps the info button hidden when the menu is rebuilt after the session has finished.
		toggleDeckInfoButton(!finished);
		return true;
	}

	private void showDeckInfoDialog() {

		// Works as a toggle: a hidden panel is pushed above the study on the back stack, and a
		// visible one is removed by popping every entry.
		if (!studyDeckInfoFrag.isVisible()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();

			fragmentTransaction.replace(R.id.deck_info_holder,
					studyDeckInfoFrag).addToBackStack(null).commit();
		} else {
			getSupportFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

	}

	private void showMediaDialog(final String url) {
		// The current answer record's category code, version and id are handed to MediaView.
		int answerRecCatCode = graspStudyFrag.getGraspStudyView().getAnswerRecCatCode();
		int answerRecCatVer = graspStudyFrag.getGraspStudyView().getAnswerRecCatVer();
		int answerRecId = graspStudyFrag.getGraspStudyView().getAnswerRecId();
		
		final MediaView mv = new MediaView(this, url, answerRecCatCode, answerRecCatVer, answerRecId);
		Dialog dialog = new Dialog(this,
				R.style.no_heading_dialog_style);
		FrameLayout fl = new FrameLayout(this);
		fl.addView(mv.getMediaPlayerRL());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(fl);

		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams wif = dialog.getWindow().getAttributes();
		wif.dimAmount = 0.5f;
		// Replaces the window's existing flags with only these two, so the dialog can extend past
		// screen limits and dims what lies behind it.
		wif.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialog.getWindow().setAttributes(wif);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialogInterface) {
				// Stops playback however the dialog closes, including a touch outside it.
				mv.stop();
			}
		});
		dialog.show();
	}

	@Override
	public void onShareClick(Deck deck) {
		// Only public decks are shared; otherwise the message depends on whether the user created
		// or subscribed to the deck.
		if(deck.isPublicDeck()) {
			// The link is the category's share base followed by the deck's share path.
			String url = this.graspCat.getNewGraspUrlBase()
					+ deck.getShareURL();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			
			intent.putExtra(
					Intent.EXTRA_TITLE,
					getString(R.string.grasp_share_title,
							new Object[] { deck.getName() }));
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					getString(R.string.grasp_share_title,
							new Object[] { deck.getName() }));
			intent.putExtra(
					Intent.EXTRA_TEXT,
					getString(R.string.grasp_share_body, new Object[] {
							deck.getName(),
							getString(R.string.full_name_of_app), url }));
			intent.setType("text/plain");
	
			// we need to register to this intent
			Intent i = new Intent(this, ApplicationSelectorReceiver.class);
			i.putExtra("SHARE", "GRASP");
			i.putExtra("EXTRA_GRASP_SHARE_ORIGIN",
					EXTRA_STUDY_SHARE_ORIGIN);
			// The chooser notifies ApplicationSelectorReceiver through this broadcast when the
			// user picks a target, tagged with the SHARE and origin extras above.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i,
					getFlagForNotif());
			startActivity(Intent.createChooser(intent, "Share Grasp Deck",
					pi.getIntentSender()));
		}
		else if(deck.isCreatedByMe()) {
			showMessageDialog(this, getString(R.string.grasp_share_require_public_message_created_deck), null, null);
		} else {
			showMessageDialog(this, getString(R.string.grasp_share_require_public_message_subscribed_deck), null, null);
		}
	}
}
