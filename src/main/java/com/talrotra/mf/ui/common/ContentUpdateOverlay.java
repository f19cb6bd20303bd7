/*
 * Runs an overlay dialog on the host activity that shows content update progress, errors, a retry
 * prompt and a success screen, as the ContentUpdateView implementation. The constructor looks up
 * every view from the host layout once; later calls only toggle visibility, texts, listeners and
 * ShiftImageView animations. showInDefaultState resets to a preparing screen and starts the wait
 * animation either at once or after a one-second post. The first setUpdateProgress call cancels
 * that pending post and switches to the loading animation, whose horizontal shift follows the
 * percentage done. showUpdateRetryUI sets a flag that makes progress updates ignored until
 * showInDefaultState clears it, and showSuccessAnimation plays a finish animation with a cart
 * beside it and calls back after two full cycles.
 */
package com.talrotra.mf.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrotra.lib.game.cache.async.html.facade.ContentUpdateView;
import com.talrotra.lib.game.cache.async.html.impl.CachingIssue;
import com.talrotra.lib.preferences.PreferencesController;
import com.talrotra.lib.ui.elements.ShiftImageView;
import com.talrotra.lib.utils.ApkUpdateInvariants;
import com.talrotra.lib.utils.delegate.Code0;
import com.talrotra.mf.R;

import java.util.Set;

public final class ContentUpdateOverlay implements ContentUpdateView {

	/**
	 * Milliseconds that showInDefaultState waits in DELAYED mode before starting the wait
	 * animation.
	 */
	private static final int VERY_MAGIC_DELAY = 1000;

	/**
	 * Minimum milliseconds between two random progress title changes.
	 */
	private static final int PROGRESS_TITLE_CHANGE_TIME = 2000;

	/**
	 * Posts the end-of-success-animation callback; the delayed wait animation uses the separate
	 * scheduler field instead.
	 */
	private final Handler tasksScheduler;
	/**
	 * While true, setUpdateProgress does nothing; set by showUpdateRetryUI and cleared by
	 * showInDefaultState.
	 */
	private boolean updateRetryUIVisible;

	/**
	 * Selects whether showInDefaultState starts the wait animation immediately or after
	 * VERY_MAGIC_DELAY.
	 */
	public enum AnimationDelay {IMMEDIATE, DELAYED}

	private final View overlayRoot;
	private final View dialogBase;
	private final View cancelButton;
	private final View settingsButton;
	private final Button retryButton;
	private final TextView explanationText;
	private final TextView errorMessage;
	private final TextView progressMessage;
	private final ProgressBar progressBar;
	private final ProgressBar infiniteProgressBar;
	private final View errorMessagePanel;
	private final View progressMessagePanel;
	private final TextView progressTitle;
	private final TextView preparingTitle;
	private final String progressMessageTemplate;
	private final View translucentOverlay;
	private final Activity host;
	private final View launchGameButton;

	private final ShiftImageView animation;
	private final ShiftImageView stuffCartAnimation;
	private final String[] progressTitles;
	/**
	 * Time of the last title change; it starts at construction, so the first change comes at least
	 * two seconds after that.
	 */
	private long progressTileLastChangeTime;

	/**
	 * The success callback fires after this many passes through the finish animation's summed
	 * frame durations.
	 */
	private static final int FINISH_ANIMATION_CYCLES_COUNT = 2;

	/**
	 * Every view must exist in the host layout; a missing retry button, settings button, cart view
	 * or root view makes the constructor throw a NullPointerException.
	 */
	public ContentUpdateOverlay(final Activity host, final OnClickListener onRetryButtonClick) {

		this.tasksScheduler = new Handler();
		this.updateRetryUIVisible = false;

		if (host == null) {
			throw new IllegalArgumentException("'host' must be non-null reference");
		}
		this.host = host;

		this.overlayRoot = host.findViewById(R.html_content_update_overlay.root);
		this.dialogBase = host.findViewById(R.html_content_update_overlay.dialog_base);
		this.progressBar = (ProgressBar) host.findViewById(R.html_content_update_overlay.progress_bar);
		this.infiniteProgressBar = (ProgressBar) host.findViewById(R.html_content_update_overlay.infinite_progress);
		this.retryButton = (Button) host.findViewById(R.html_content_update_overlay.retry);
		// The cancel button is looked up inside overlayRoot, not across the whole host layout.
		this.cancelButton = overlayRoot.findViewById(R.html_content_update_overlay.button_cancel);
		this.settingsButton = host.findViewById(R.html_content_update_overlay.button_settings);
		this.errorMessage = (TextView) host.findViewById(R.html_content_update_overlay.error_description);
		this.errorMessagePanel = host.findViewById(R.html_content_update_overlay.error_message);
		this.progressMessage = (TextView) host.findViewById(R.html_content_update_overlay.files_progress);
		this.progressMessagePanel = host.findViewById(R.html_content_update_overlay.text_panel);
        this.progressTitle = (TextView) host.findViewById(R.html_content_update_overlay.progress_title);
        this.preparingTitle = (TextView) host.findViewById(R.html_content_update_overlay.preparing_title);
		this.explanationText =(TextView) host.findViewById(R.html_content_update_overlay.explanation);
		this.translucentOverlay = host.findViewById(R.translucent_black_overlay.root);
		this.animation = (ShiftImageView) host.findViewById(R.html_content_update_overlay.animation);
		this.stuffCartAnimation = (ShiftImageView) host.findViewById(R.html_content_update_overlay.animation_cart);

		// The cart image is set once here and stays hidden until showSuccessAnimation shows it.
		this.stuffCartAnimation.setImageResource(R.drawable.animation_html_content_loading_finished_cart);
		this.progressMessageTemplate = host.getString(R.string.html_content_update_files_progress);




		this.retryButton.setOnClickListener(onRetryButtonClick);
		this.retryButton.setText(R.string.retry_html_content_update);
		// The settings button stays disabled until enableFeatureSettingsButton supplies a
		// listener.
		this.settingsButton.setEnabled(false);
		this.progressTitles = host.getResources().getStringArray(R.array.html_content_update_progress_titles);
        this.progressTileLastChangeTime = System.currentTimeMillis();
		this.launchGameButton = host.findViewById(R.html_content_update_overlay.button_start);
	}

	/**
	 * Resets the overlay to the preparing screen and clears the retry flag, so progress updates
	 * take effect again.
	 */
	public void showInDefaultState(final AnimationDelay animationDelay) {

		updateRetryUIVisible = false;
		overlayRoot.setVisibility(View.VISIBLE);
		translucentOverlay.setVisibility(View.VISIBLE);
		stuffCartAnimation.setVisibility(ShiftImageView.GONE);
		resetProgress();
		progressBar.setVisibility(View.VISIBLE);
		infiniteProgressBar.setVisibility(View.VISIBLE);
		progressMessagePanel.setVisibility(View.VISIBLE);
		preparingTitle.setVisibility(View.VISIBLE);
		progressMessage.setVisibility(View.GONE);
		progressTitle.setVisibility(View.GONE);
		errorMessagePanel.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);
		// The standard-size background is restored here because reportError may have switched to
		// the big one.
		dialogBase.setBackgroundResource(R.drawable.html_cache_update_dialog_base);

		switch (animationDelay) {
			case DELAYED:
				// The posted starter is removed when the first progress update or the success
				// animation arrives, so it cannot replace those animations within that second.
				scheduler.postDelayed(defaultStateAnimationStarter, VERY_MAGIC_DELAY);
				break;
			case IMMEDIATE:
				defaultStateAnimationStarter.run();
				break;
			default:
				throw new IllegalArgumentException("invalid delay kind: " + animationDelay);
		}
	}


	public void enableFeatureSettingsButton(final View.OnClickListener onClick){


		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setEnabled(true);
		settingsButton.setOnClickListener(onClick);
	}

	/**
	 * Hides only the root and the backdrop; inner panels keep their state, and visible() then
	 * returns false.
	 */
	@Override
	public void hide() {

		overlayRoot.setVisibility(View.GONE);
		translucentOverlay.setVisibility(View.GONE);
	}


	/**
	 * Picks a message by the first matching issue in a fixed priority order; a set holding both
	 * NO_NETWORK and NO_SD_CARD shows the no-network text. An empty set or ISSUE_UNKNOWN shows the
	 * client-side bug text, while a non-empty set with none of the listed issues leaves the
	 * previous text.
	 */
	@Override
	public void reportError(final Set<CachingIssue> issues) {

		if (issues == null) {
			throw new IllegalArgumentException("'issues' must be non-null reference");
		}


		// Errors use the big background by default; a user cancellation switches back to the
		// standard size below.
		dialogBase.setBackgroundResource(R.drawable.html_cache_update_dialog_base_big);

		if(issues.contains(CachingIssue.ISSUE_CONNECTED_BUT_NO_INTERNET)) {
			this.errorMessage.setText(R.string.html_cache_update_error_connected_but_no_internet);
		}
		else if(issues.contains(CachingIssue.ISSUE_SERVER_IS_UNAVAILABLE)) {
			this.errorMessage.setText(R.string.html_cache_update_error_server_is_unavailable);
		}
		else if(issues.contains(CachingIssue.ISSUE_CANCELLED)) {
			this.errorMessage.setText(R.string.html_cache_update_error_cancelled_by_user);
			dialogBase.setBackgroundResource(R.drawable.html_cache_update_dialog_base);

		}
		else if (issues.contains(CachingIssue.ISSUE_NO_NETWORK)) {
			this.errorMessage.setText(R.string.html_cache_update_error_no_network);
		}
		else if (issues.contains(CachingIssue.ISSUE_NO_SD_CARD)) {
			this.errorMessage.setText(R.string.html_cache_update_error_no_sd_card);
		}
		else if (issues.contains(CachingIssue.ISSUE_NOT_ENOUGH_SPACE_ON_SD_CARD)) {
			this.errorMessage.setText(R.string.html_cache_update_error_no_space_on_sd_card);
		}
		else if (issues.contains(CachingIssue.ISSUE_NOT_ENOUGH_INTERNAL_SPACE)) {
			this.errorMessage.setText(R.string.html_cache_update_error_no_space_on_phone);
		}
		else if (issues.contains(CachingIssue.ISSUE_SERVER_SIDE_OR_TRANSPORT_FAILURE)) {
			this.errorMessage.setText(R.string.html_cache_update_error_server_or_transport_failure);
		}
		else if(issues.contains(CachingIssue.ISSUE_WIFI_NETWORK_REQUIRES_SIGN_ON)){
			this.errorMessage.setText(R.string.html_cache_update_error_wifi_network_requires_sign_on);
		}
		else if(issues.contains(CachingIssue.ISSUE_SERVER_API_VERSION_LESS_THAN_CLIENT)){
			this.errorMessage.setText(R.string.html_cache_update_error_server_api_version_less_than_client);
		}
		else if(issues.contains(CachingIssue.ISSUE_SERVER_API_VERSION_GREATER_THAN_CLIENT)){
			// When the server API is newer than the client, the retry button becomes a download
			// button that opens the APK URL. showInDefaultState restores neither this text nor
			// this listener.
			this.errorMessage.setText(R.string.html_cache_update_error_server_api_version_greater_than_client);
			retryButton.setText(R.string.download_html_content_update);
			retryButton.setOnClickListener(new View.OnClickListener(){

				private final ApkUpdateInvariants invariants = new ApkUpdateInvariants(host);
				@Override
				public void onClick(View v) {

					// The vibration preference is read again on each click, so a change applies
					// without rebuilding the overlay.
					PreferencesController controller = new PreferencesController(host);
					if (controller.isVibrationEnabled()) {
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}

					String apkDownloadUrl = this.invariants.getStringInvariant(R.string.apk_download_url, "apk_download_url");

					//noinspection ConstantConditions
					host.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(apkDownloadUrl)));
				}
			});
		}
		else if (issues.contains(CachingIssue.ISSUE_UNKNOWN) || issues.isEmpty())
        {
        	this.errorMessage.setText(R.string.html_cache_update_error_client_side_bug);
        }

		// The determinate progress bar is left as it was; only the text panel and the spinner are
		// hidden.
		this.progressMessagePanel.setVisibility(View.GONE);
		this.errorMessagePanel.setVisibility(View.VISIBLE);
		this.infiniteProgressBar.setVisibility(View.GONE);
	}

	/**
	 * True while the error panel is visible; showInDefaultState hides the panel again.
	 */
	public boolean reportingError(){
		return errorMessagePanel.getVisibility() == View.VISIBLE;
	}

	/**
	 * The first call after showInDefaultState, detected by the hidden progress title, swaps the
	 * preparing view and wait animation for the percentage view and loading animation.
	 */
	@Override
	public void setUpdateProgress(final int totalFiles, final int filesUpdated) {

		if(!updateRetryUIVisible){
			if (progressTitle.getVisibility() != View.VISIBLE) {
				progressMessage.setVisibility(View.VISIBLE);
				progressTitle.setVisibility(View.VISIBLE);
				preparingTitle.setVisibility(View.GONE);
				infiniteProgressBar.setVisibility(View.GONE);
				scheduler.removeCallbacks(defaultStateAnimationStarter);
				animation.setImageResource(R.drawable.animation_html_content_loading);
				animation.startDrawableAnimation();
			}
			String progressMessageText;

			// A zero total skips the division and shows 0 percent with the progress bar reset.
			if (totalFiles != 0) {
				this.progressBar.setMax(totalFiles);
				this.progressBar.setProgress(filesUpdated);
				// Integer percentage with the multiplication first: 10 of 40 files gives 1000 / 40
				// = 25, which both shifts the animation and fills the message.
				animation.setHorizontalShiftPercent(100 * filesUpdated / totalFiles);
				changeProgressTile();
				progressMessageText = String.format(this.progressMessageTemplate, 100 * filesUpdated / totalFiles);
			} else {
				resetProgress();
				progressMessageText = String.format(this.progressMessageTemplate, 0);
			}
			this.progressMessage.setText(progressMessageText);
		}
	}

	/**
	 * Keeps errorMessagePanel as it is, so a reported error stays visible above the retry button.
	 */
	@Override
	public void showUpdateRetryUI() {

		this.updateRetryUIVisible = true;
		resetProgress();
		progressMessagePanel.setVisibility(View.GONE);
		explanationText.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		retryButton.setVisibility(View.VISIBLE);
	}

	private void resetProgress(){
		this.progressBar.setProgress(0);
		animation.setHorizontalShiftPercent(0);
	}

	public boolean visible() {
		return overlayRoot.getVisibility() == ShiftImageView.VISIBLE;
	}

	/**
	 * The cycle length is the sum of the finish animation's frame durations; 10 frames of 100 ms
	 * make 1000 ms, so the callback runs after 2000 ms. A null callback is allowed, and the
	 * drawable must be an AnimationDrawable or the cast throws.
	 */
	@Override
	public void showSuccessAnimation(final Code0 onAnimationEnd) {

		scheduler.removeCallbacks(defaultStateAnimationStarter);
		animation.setImageResource(R.drawable.animation_html_content_loading_finished);
		AnimationDrawable pandaHappyAnimation= (AnimationDrawable) animation.getDrawable();
		long duration = 0;
		int limit = pandaHappyAnimation.getNumberOfFrames();
		for(int i = 0; i < limit; i++)
		{
			duration += pandaHappyAnimation.getDuration(i);
		}

		tasksScheduler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(onAnimationEnd != null) {
					onAnimationEnd.invoke();
				}
			}
		},duration * FINISH_ANIMATION_CYCLES_COUNT);

		// The pixel offset reached by the progress shift is captured before the percentage shift
		// is zeroed, then reapplied as a pixel shift, so the finish animation starts where
		// progress left it.
		int wholeAnimationLeft = animation.getHorizontalShiftPercentPixels();
		animation.setHorizontalShiftPercent(0);
		animation.setXPixelsShift(wholeAnimationLeft);
		animation.startDrawableAnimation();

		// The cart is placed just right of the finish animation, using the width of its first
		// frame.
		int pandaAnimationWidth = pandaHappyAnimation.getFrame(0).getIntrinsicWidth();
		stuffCartAnimation.setHorizontalShiftPercent(0);
		stuffCartAnimation.setXPixelsShift(wholeAnimationLeft + pandaAnimationWidth);
		stuffCartAnimation.setVisibility(ShiftImageView.VISIBLE);
		stuffCartAnimation.startDrawableAnimation();
	}

	/**
	 * On click the delegate runs first, then the progress title switches to the
	 * cancellation-in-progress text.
	 */
	public void showCancelButton(final OnClickListener cancelButtonDelegate){
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				cancelButtonDelegate.onClick(v);
				preparingTitle.setVisibility(View.GONE);
				progressTitle.setVisibility(View.VISIBLE);
				progressTitle.setText(R.string.html_cache_update_cancellation_is_in_progress);
			}
		});
	}

	public void showExplanation(final int messageResourceId)
	{
		explanationText.setText(messageResourceId);
		explanationText.setVisibility(View.VISIBLE);
	}


	public void setOnRetryButtonListener(final OnClickListener onRetryButtonClick)
	{
		retryButton.setOnClickListener(onRetryButtonClick);
	}


	/**
	 * With a null delegate the launch button keeps whatever listener it had before.
	 */
	@Override
	public void showSuccessUI(final Code0 delegate) {


		launchGameButton.setVisibility(View.VISIBLE);
		progressTitle.setVisibility(View.VISIBLE);
		progressTitle.setText(R.string.html_content_update_success);
		explanationText.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		infiniteProgressBar.setVisibility(ShiftImageView.GONE);
		progressMessage.setVisibility(View.GONE);
		preparingTitle.setVisibility(View.GONE);

		if(delegate != null){
			launchGameButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					PreferencesController controller = new PreferencesController(host);
					if (controller.isVibrationEnabled()) {
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					}
					delegate.invoke();
				}
			});
		}
	}

	/**
	 * Math.random() times the length lies in [0, length) and rounding can reach length, so the
	 * index is clamped. With 5 titles, 0.95 gives 4.75, which rounds to 5 and is clamped to 4.
	 */
	private void changeProgressTile(){

		final long now = System.currentTimeMillis();
		if (PROGRESS_TITLE_CHANGE_TIME <= now - progressTileLastChangeTime) {
			progressTileLastChangeTime = now;
			final int idx = (int) Math.round(Math.random() * progressTitles.length);
			progressTitle.setText(progressTitles[progressTitles.length <= idx ? progressTitles.length - 1 : idx]);
		}
	}

	/**
	 * Shows the waiting animation; run directly or posted by showInDefaultState and cancelled by
	 * the first progress update or the success animation.
	 */
	private final Runnable defaultStateAnimationStarter = new Runnable()
	{
		@Override
		public void run()
		{
			animation.setImageResource(R.drawable.animation_html_content_loading_wait);
			animation.startDrawableAnimation();
		}
	};
	/**
	 * Posts and cancels defaultStateAnimationStarter; created on the thread that builds the
	 * overlay, like tasksScheduler.
	 */
	private final Handler scheduler = new Handler();
}
