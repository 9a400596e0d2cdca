/*
 * Static helpers that track one alert and one progress dialog in static fields shared by all
 * callers. Each show method first dismisses both tracked dialogs, but only when the passed context
 * equals the recorded owner. Then, if show is true, it builds a new dialog and records the context
 * as owner by casting it to BaseDialogActivity. Button and cancel presses call that activity's
 * dispatchCommand with zero delay. The update methods act only on the tracked progress dialog, so
 * showProgressDialog must run first. Every method returns at once while suppressed is set.
 */
package GeneralFunction;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class DialogHelper {
	/**
	 * Set by the alert helpers to the dialog returned by AlertDialog.Builder.show, so it can be
	 * dismissed later.
	 */
	private static Dialog currentDialog=null;						//Generic dialog pointer
	/**
	 * The only dialog the update methods touch; it is null until showProgressDialog runs with show
	 * true.
	 */
	private static ProgressDialog progressDialog=null;
	/**
	 * Compared with equals before any dismissal, so dialogs shown for another context are left on
	 * screen and only their fields may be overwritten.
	 */
	private static BaseDialogActivity dialogOwner=null;			//Ptr to Dialogs owner :)
	/**
	 * Checked as the first step of every helper.
	 */
	private static boolean suppressed=false;	//When set, the dialog helpers do nothing
	
	/////		helper funcitons for Dialogs	/////
	public static void dismissDialogs(Context mContext){
		if(suppressed==true) return;
		// The fields are nulled after dismissal so updateProgress logs instead of touching a
		// closed dialog; dialogOwner itself is kept.
		if(mContext.equals(dialogOwner) ){
			if( progressDialog!=null ){
				progressDialog.dismiss();
			}
			progressDialog=null;
			if (currentDialog != null) {
				currentDialog.dismiss();
			}
			currentDialog=null;
		}
	}

	public static void showAlert(final Context mContext, boolean show, boolean bCanCancel, String title, String message){
		if(suppressed==true) return;
		if(mContext.equals(dialogOwner) ){
			if( progressDialog!=null ){
				progressDialog.dismiss();
			}
			progressDialog=null;	
			if (currentDialog != null) {
				currentDialog.dismiss();
			}				
			currentDialog=null;
		}
		// With show false the call only performs the owner-guarded dismissal above.
		if(show){
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);
			if(null != title) alertDlg.setTitle(title);
			alertDlg.setCancelable(bCanCancel);
			alertDlg.setMessage(message);
			currentDialog=alertDlg.show();			
			// A context that is not a BaseDialogActivity makes this cast throw ClassCastException
			// after the dialog is already displayed.
			dialogOwner=(BaseDialogActivity)mContext;
		}
	}	
	
	public static void showAlertWithButton(final Context mContext, boolean show, boolean bCanCancel, String title, String message, String btnName, final int cmd){
		if(suppressed==true) return;
		if(mContext.equals(dialogOwner) ){
			if( progressDialog!=null ){	
				progressDialog.dismiss();
			}
			progressDialog=null;	
			if (currentDialog != null) {
				currentDialog.dismiss();
			}				
			currentDialog=null;
		}
		if(show){
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);
			if(null != title) alertDlg.setTitle(title);
			alertDlg.setCancelable(bCanCancel);
			alertDlg.setMessage(message);
			// The listener casts mContext at click time and sends cmd with zero delay.
			alertDlg.setPositiveButton(btnName, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((BaseDialogActivity) mContext).dispatchCommand(cmd, 0L);
				}
			});
			currentDialog=alertDlg.show();
			dialogOwner=(BaseDialogActivity)mContext;	
		}
	}
		
	public static void showAlertWithButtons(final Context mContext, boolean show, boolean bCanCancel, String title, String message, 
			final String[] btnName, final int[] cmd){
		if(suppressed==true) return;
		if(mContext.equals(dialogOwner) ){
			if( progressDialog!=null ){	
				progressDialog.dismiss();
			}
			progressDialog=null;	
			if (currentDialog != null) {
				currentDialog.dismiss();
			}				
			currentDialog=null;
		}
		if(show){
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(mContext);
			if (null != title)
				alertDlg.setTitle(title);
			alertDlg.setCancelable(bCanCancel);
			alertDlg.setMessage(message);
			// btnName and cmd each need at least two entries: index 0 drives the positive button
			// and index 1 the negative one.
			alertDlg.setPositiveButton(btnName[0],
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((BaseDialogActivity) mContext)
									.dispatchCommand(cmd[0], 0L);

						}

					});
			alertDlg.setNegativeButton(btnName[1],
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							((BaseDialogActivity) mContext)
									.dispatchCommand(cmd[1], 0L);

						}
					});
			// Cancelling, which is possible only when bCanCancel is true, sends cmd[0], the same
			// command as the positive button.
			alertDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					((BaseDialogActivity) mContext).dispatchCommand(cmd[0], 0L);

				}
			});

			currentDialog = alertDlg.show();
			dialogOwner = (BaseDialogActivity) mContext;
		}
	}
	/**
	 * progressText becomes the message, not a title, and format sets the number format shown beside the
	 * bar.
	 */
	public static void showProgressDialog(final Context mContext, boolean show, boolean bCanCancel, int maxValue, String progressText, 
			String btnName, final int cmd, String format){
		if(suppressed==true) return;
		if(mContext.equals(dialogOwner) ){
			if( progressDialog!=null ){
				progressDialog.dismiss();
			}
			progressDialog=null;	
			if (currentDialog != null) {
				currentDialog.dismiss();
			}				
			currentDialog=null;
		}
		if(show){
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(progressText);
			progressDialog.setCancelable(bCanCancel);
			progressDialog.setMax(maxValue);
			progressDialog.setProgressNumberFormat(format);
			if( btnName!=null ){
				// A null btnName leaves the dialog without a neutral button.
				progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, btnName, new DialogInterface.OnClickListener() {								
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BaseDialogActivity)mContext).dispatchCommand(cmd, 0L);

					}
				});
			}			
			progressDialog.show();
			dialogOwner=(BaseDialogActivity)mContext;
		}
	}
	
	//	Only updates the progress bar message, and values.
	public static void updateProgress(String messagePt, int currentPt, int total) {
		if (suppressed == true)
			return;
		// Logs rather than throws when no progress dialog has been shown or it was dismissed.
		if (progressDialog != null) {
			progressDialog.setMessage(messagePt);
			progressDialog.setProgress(currentPt);
			progressDialog.setMax(total);
		} else {
			 Log.d("EXILIM_UiDialog","PlusProgressHorizontalUpdateMsg pointer null!");
		} 
	}
	
	public static void updateProgressWithButton(final Context mContext ,String messagePt,
			int currentPt, int total, String format, String btnName,
			final int cmd) {
		if (suppressed == true)
			return;

		if (progressDialog != null) {
			updateProgress(messagePt, currentPt, total);
			progressDialog.setProgressNumberFormat(format);
			if (btnName != null) {
				// Reuses the neutral button added by showProgressDialog and relabels it. The
				// visibility is toggled around invalidate so the new label is drawn.
				Button btn = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				btn.setText(btnName);
				btn.setVisibility(View.INVISIBLE);
				btn.invalidate();
				btn.setVisibility(View.VISIBLE);
				// Replaces the click handler so a press sends the new cmd to the mContext passed
				// here, which may differ from dialogOwner.
				progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, btnName, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((BaseDialogActivity) mContext).dispatchCommand(cmd, 0L);
					}
				});
			}
		} else {
			 Log.d("EXILIM_UiDialog","PlusProgressHorizontalUpdateMsg pointer null!");
		}

	}
}
