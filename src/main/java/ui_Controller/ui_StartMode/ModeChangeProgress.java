/*
 * Shows a mode-change overlay inside a caller-supplied layout: the constructor clears that layout,
 * inflates style_change_mode_progress into it and hides both the overlay and its progress area.
 * The theme flag picks a transparent or 70% black background and a blue or white static icon.
 * setIndicatorState shows or hides the overlay, and setBusy swaps in an animated icon and starts
 * or stops it while toggling the progress area.
 */
package ui_Controller.ui_StartMode;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.abilitycorp.Pocket360.R;

public class ModeChangeProgress {

	// ------------------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------------------
	private LinearLayout parentLayout = null;
	private View rootView;
	private LayoutInflater layoutInflater = null;

	private LinearLayout modeLayout = null;
	private LinearLayout progressLayout = null;
	private ImageView iconView = null;

	private boolean blueTheme = false;

	public ModeChangeProgress(Context context, LinearLayout layout, int indicatorState, boolean blueTheme) {
		// get parent layout
		parentLayout = layout;

		this.blueTheme = blueTheme;

		// clear parent
		parentLayout.removeAllViews();

		// create layout
		layoutInflater = LayoutInflater.from(context);
		// Passing parentLayout as root attaches the inflated views to it and returns the parent,
		// so the findViewById calls below search inside it.
		rootView = layoutInflater.inflate(R.layout.style_change_mode_progress, parentLayout);
		modeLayout = (LinearLayout) rootView.findViewById(R.id.LL_changing_mode);
		modeLayout.setVisibility(View.INVISIBLE);
		if (blueTheme) {
			modeLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		} else {
			modeLayout.setAlpha(0.7f);
			modeLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
		}
		progressLayout = (LinearLayout) rootView.findViewById(R.id.LL_ui_Changing_ProgressLayout);
		progressLayout.setVisibility(View.INVISIBLE);
		iconView = (ImageView) rootView.findViewById(R.id.IV_ui_Changing_Icon);

		if (blueTheme) {
			iconView.setImageResource(R.drawable.system_busyblue_01);
		} else {
			iconView.setImageResource(R.drawable.system_busywhite_01);
		}

		// Applies the initial visibility only after every view field is set.
		setIndicatorState(indicatorState);
	}

	// set indicator state
	public void setIndicatorState(int indicatorState) {

		// Only 1 shows the overlay; 0 and every other value hide it.
		if (1 == indicatorState) {
			modeLayout.setVisibility(View.VISIBLE);
		} else if (0 == indicatorState) {
			modeLayout.setVisibility(View.INVISIBLE);
		} else {
			modeLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void hide() {
		modeLayout.setVisibility(View.INVISIBLE);
	}

	public void reset() {

	}

	/**
	 * The blueTheme argument is used as given and does not read or update the field set in the
	 * constructor.
	 */
	public void setBusy(boolean busy, boolean blueTheme) {
		if (blueTheme) {
			iconView.setImageResource(R.drawable.anim_busy_blue_background);
		} else {
			iconView.setImageResource(R.drawable.anim_busy_white_background);
		}

		if (busy) {
			progressLayout.setVisibility(View.VISIBLE);
			// start busy animation
			AnimationDrawable frameAnim = (AnimationDrawable) iconView.getDrawable();
			frameAnim.start();
		} else {
			progressLayout.setVisibility(View.INVISIBLE);
			// stop busy animation
			AnimationDrawable frameAnim = (AnimationDrawable) iconView.getDrawable();
			frameAnim.stop();
		}
	}

}
