/*
 * Turns a chosen range of gallery images into an MP4 video. It preloads thumbnails, lets the user
 * move start and end markers and pick a rate, plays a timed preview, encodes the range and
 * registers the result in the media database. handleMessage performs the screen switches and the
 * setup itself, and routes every other code by the main mode: 1296 to handleMakingMessage, 1312 to
 * handleRateMessage, 1328 to handlePreviewMessage and 1344 to handleCompleteMessage. Decoded
 * frames return through onFrameDecoded, which turns each one into a message chosen by
 * dataSource.imageState (0 preloading, 1 still, 2 playing). All state is held in the controller's
 * dataSource and dataModel, and message 12033 must come first because it resets that state and
 * leads to the frame loader's creation through 9158.
 */
package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.ExifUtils;
import GeneralFunction.DialogHelper;
import GeneralFunction.Logger;
import GeneralFunction.video.VideoEncoder;
import GeneralFunction.file.FileNameUtil;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import app.mode.UiMessage;

import com.abilitycorp.Pocket360.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ui_Controller.CustomWidget.FrameLoader;
import ui_Controller.paths.RunTimePath;
import ui_Controller.ui_Liveview.UI_LiveViewController;
import ui_Controller.ui_Setting.UI_SettingMenuController;

public class VideoMakingHandler {
	/**
	 * The controller whose dataSource, dataModel and mainMode carry all screen state; apart from
	 * frameLoader this handler keeps none of its own.
	 */
	private UI_VideoMakingController activity = null;
	/**
	 * Created only on message 9158. loadFrame and leaveVideoMakingGroup both call into it, so they
	 * rely on that message having run.
	 */
	private FrameLoader frameLoader = null;

	private void log(String strMessage, int iDebugLevel) {
		Logger.log("UI_VideoMakingHandler", strMessage, iDebugLevel);
		return;
	}

	public VideoMakingHandler(UI_VideoMakingController activity) {
		this.activity = activity;
		return;
	}

	/**
	 * Runs the command 20480, queued with a delay when encoding starts (9163), by calling
	 * makeVideo, which encodes the whole range before returning; other codes are ignored.
	 */
	public void handleBaseMessage(Message msg) {
		switch(msg.what) {
			// Video making thread events.
			case 20480:
				makeVideo();
				break;
			default:
				break;
		}

		return;
	}

	public void handleMessage(Message msg) {
		switch(msg.what) {
			case 8448: // enter live view
				// Each screen switch first saves or restores the browse index through
				// leaveVideoMakingGroup, then changes the main mode and clears the registered
				// activity.
				leaveVideoMakingGroup();
				Intent intent = new Intent(activity, UI_LiveViewController.class);
				activity.mainMode.changeMode(256, activity, intent);
				activity.mainMode.registerActivity(0, null);
				return;
			case 8452: // enter phone gallery
				log("MSG_UI_MODE_ENTER_PHONE_GALLERY LeaveVideoMakingGroup", 2);
				leaveVideoMakingGroup();
				intent = new Intent(activity, UI_PhoneGalleryController.class);
				intent.putExtra("mode", 1056);
				activity.mainMode.changeMode(1024, activity, intent);
				activity.mainMode.registerActivity(0, null);
				return;
			case 8460: // enter settings
				leaveVideoMakingGroup();
				intent = new Intent(activity, UI_SettingMenuController.class);
				activity.mainMode.changeMode(512, activity, intent);
				activity.mainMode.registerActivity(0, null);
				return;
			case 12033:
				log("ulBrowseIndex " + activity.dataSource.currentIndex, 3);
				log("ulBrowseSingleIndex " + activity.dataSource.groupIndex, 3);
				log("objActivity.sLocalGallery.psDisplayList.size " + activity.dataSource.displayList.getGroupCount(), 3);
				// Transitions stay disabled until the frame with the last index arrives in 9159,
				// which re-enables them.
				activity.mainMode.disableTransitions(0x0FFFFFFFL);
				log("objActivity.sLocalGallery.psDisplayList.size " + activity.dataSource.displayList.getGroupCount(), 3);
				// Resets the selection to the whole list at rate 3 (30 fps in getFramesPerSecond).
				// For example, with 12 images startIndex is 0 and endIndex is 11. imageState 0
				// makes onFrameDecoded report each frame as a preload message.
				activity.dataSource.imageState = 0;
				activity.dataSource.selectPointer = 1;
				activity.dataSource.startIndex = 0;
				activity.dataSource.endIndex = activity.dataSource.displayList.getGroupCount() - 1;
				activity.dataSource.frameRate = 3;
				activity.dataSource.videoCreated = false;

				activity.initViews();
				activity.applyState(activity.dataSource.imageState);
				// Shows the busy indicator and starts the preload by sending 9158, which
				// handleMakingMessage handles.
				setBusy(true);
				activity.dispatchCommand(9158, 0L);
				return;
			case 12038:
				// Back in landscape the layout was set again: its views are found again and show the
				// current state, rate and frame.
				if(!activity.isRunning()) {
					return;
				}
				activity.initViews();
				activity.applyState(activity.dataSource.imageState);
				activity.setFrameRateText(activity.dataSource.frameRate);
				// Only the still state reloads the selected frame at full size.
				if(activity.dataSource.imageState == 1) {
					loadFrame(activity.dataSource.displayList.getFilePath(activity.dataSource.getSelectedIndex()), activity.dataSource.getSelectedIndex(), false);
				}
				return;
			default:
				// Codes for a main mode outside these four are dropped.
				int iMainMode = activity.mainMode.getMode();

				switch(iMainMode) {
					case 1296:
						handleMakingMessage(msg);
						break;
					case 1312:
						handleRateMessage(msg);
						break;
					case 1328:
						handlePreviewMessage(msg);
						break;
					case 1344:
						handleCompleteMessage(msg);
						break;
				}

				break;
		}

		return;
	}

	/**
	 * Handles the main editing mode: preload results, marker moves, lifecycle events and the
	 * commands that start the preview, the rate menu or encoding.
	 */
	public void handleMakingMessage(Message msg) {
		this.log("UI_MakingVideoMain handleMessage: 0x" + Integer.toHexString(msg.what), 3);

		UiMessage action = new UiMessage(msg);

		switch(msg.what) {
			case 9158: {
				createFrameLoader();
				preloadAllFrames(activity.dataSource.displayList);
				break;
			}
			case 9159: {
				// Frame 0 is displayed as soon as its thumbnail arrives, before the rest of the
				// preload finishes.
				if(action.getInt("FrameIndex") == 0) {
					activity.setFrameBitmap((Bitmap)(action.getHolder("Frame").getValue()));
				}

				// The preload counts as done when the frame with the highest index arrives, not
				// after a count of arrivals; the state then becomes 1 (still) and the busy
				// indicator hides.
				if(action.getInt("FrameIndex") == activity.dataSource.displayList.getGroupCount() - 1) {
					activity.mainMode.enableTransitions(0x0FFFFFFFL);
					log("Preload complete!", 3);
					activity.dataSource.imageState = 1;
					setBusy(false);
					activity.applyState(activity.dataSource.imageState);
				}

				break;
			}
			case 9160: {
				activity.setFrameBitmap((Bitmap)(action.getHolder("Frame").getValue()));
				break;
			}
			case 9161: {
				// Start the preview playback.
				activity.mainMode.setMode(1328);
				activity.dataSource.imageState = 2;
				activity.applyState(activity.dataSource.imageState);
				resetPlayback();
				break;
			}
			case 9163: {
				// Start making the video and show the progress dialog.
				activity.mainMode.setMode(1344);
				// 20480 reaches handleBaseMessage, which runs makeVideo; the dialog is sized by
				// the range and advances on each 9165.
				activity.dispatchDelayedCommand(20480);
				showMakeVideoDialog();
				break;
			}
			case 9152:
			case 9153: {
				// Opens the rate menu; while the mode is 1312, messages go to handleRateMessage.
				activity.mainMode.setMode(1312);
				activity.setMenuVisible(true);
				break;
			}
			case 9156:
			case 9157: {
				// The selected index is compared before and after the change, so a full-size frame
				// is reloaded only when the change moves it.
				int iPreIndex = activity.dataSource.getSelectedIndex();
				activity.dataSource.selectPointer = action.getInt("SelectPointer");

				// SelectPointer 1 moves the start marker and 2 moves the end marker; any other
				// value changes only the pointer.
				switch(activity.dataSource.selectPointer) {
					case 1:
						activity.dataSource.startIndex = action.getInt("Index");
						break;
					case 2:
						activity.dataSource.endIndex = action.getInt("Index");
						break;
				}

				if(iPreIndex != activity.dataSource.getSelectedIndex()) {
					loadFrame(activity.dataSource.displayList.getFilePath(activity.dataSource.getSelectedIndex()), activity.dataSource.getSelectedIndex(), false);
				}

				break;
			}
			case 12034:
				log("ACTIVITY_RESUME", 4);
				// The screen is kept on only while the activity is resumed.
				activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 12035:
				log("ACTIVITY_PAUSE", 4);
				activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case 12036:
				log("ACTIVITY_STOP", 4);
				break;
			case 12037:
				log("ACTIVITY_DESTROY", 4);
				break;
			case 12039: {
				activity.mainMode.appState.statusInfo.statusCode = 0;
				break;
			}
			case 32768: {
				// Forwards to 8452, which handleMessage treats as entering the phone gallery after
				// leaveVideoMakingGroup.
				activity.dispatchCommand(8452, 0L);
				break;
			}
		}

		return;
	}

	/**
	 * Handles the rate menu: closing it returns to mode 1296 and hides the menu.
	 */
	public void handleRateMessage(Message msg) {
		UiMessage action = new UiMessage(msg);

		switch(msg.what) {
			case 9152:
			case 9154:
			case 32768: {
				activity.mainMode.setMode(1296);
				activity.setMenuVisible(false);
				break;
			}
			case 9155: {
				// Stores the chosen rate index (0 to 3, see getFramesPerSecond) and closes the
				// menu by sending 9154, which returns here while the mode is still 1312.
				activity.dataSource.frameRate = action.getInt("FrameRate");
				activity.setFrameRateText(activity.dataSource.frameRate);
				activity.dispatchCommand(9154, 0L);
				break;
			}
		}

		return;
	}

	/**
	 * Handles timed preview playback. Each shown frame requests the next one until endIndex, and
	 * then control returns to mode 1296.
	 */
	public void handlePreviewMessage(Message msg) {
		int iFrameIndex;
		UiMessage action = new UiMessage(msg);

		switch(msg.what) {
			case 9160: {
				// The index of the frame just shown. For example, with startIndex 2 and
				// previewOffset 3 it is 5.
				iFrameIndex = activity.dataSource.startIndex + activity.dataSource.previewOffset;
				activity.setFrameBitmap((Bitmap)(action.getHolder("Frame").getValue()));

				// imageState 1 here means a 9161 paused playback, so the frame is shown and the
				// preview ends through 9162.
				if(activity.dataSource.imageState == 1) {
					activity.dispatchCommand(9162, 0L);
				} else {
					// With startIndex 2 and endIndex 5, frames 2, 3, 4 and 5 play, and then the
					// start frame is loaded again.
					if(iFrameIndex == activity.dataSource.endIndex) {
						activity.dataSource.imageState = 1;
						activity.dispatchCommand(9162, 0L);
						iFrameIndex = activity.dataSource.startIndex;
						loadFrame(activity.dataSource.displayList.getFilePath(iFrameIndex), iFrameIndex, false);
					} else {
						// Stamped when a frame is shown, so onFrameDecoded times the next frame
						// from this moment.
						activity.dataSource.lastFrameTime = System.currentTimeMillis();
						activity.dataSource.previewOffset++;
						iFrameIndex = activity.dataSource.startIndex + activity.dataSource.previewOffset;
						loadFrame(activity.dataSource.displayList.getFilePath(iFrameIndex), iFrameIndex, false);
					}
				}

				break;
			}
			case 9161: {
				// A second 9161 during playback moves the state to 1. The wait loop in
				// onFrameDecoded then exits early, and the next 9160 ends the preview.
				activity.dataSource.imageState = 1;
				break;
			}
			case 9162: {
				// Returns to mode 1296 and shows the frame at the selected marker again.
				activity.mainMode.setMode(1296);
				activity.applyState(activity.dataSource.imageState);
				iFrameIndex = activity.dataSource.getSelectedIndex();
				loadFrame(activity.dataSource.displayList.getFilePath(iFrameIndex), iFrameIndex, false);
				break;
			}
		}

		return;
	}

	/**
	 * Handles the encoding phase: cancel requests, progress updates, failure alerts and
	 * registration of the finished video.
	 */
	public void handleCompleteMessage(Message msg) {
		UiMessage action = new UiMessage(msg);

		switch(msg.what) {
			case 9164: {
				// Only sets a flag. makeVideo checks it before each frame, so the frame in
				// progress still finishes.
				activity.dataSource.cancelRequested = true;
				break;
			}
			case 9165: {
				showMakeVideoProgress();
				break;
			}
			case 9166: {
				// 9166 (cancelled) and 9169 (failed) show the same alert and both return to mode
				// 1296.
				setBusy(false);
				DialogHelper.showAlertWithButton(activity, true, false, null,
					activity.getResources().getString(R.string.make_video_fail),
					activity.getResources().getString(R.string.ok), 0
				);
				activity.mainMode.setMode(1296);
				break;
			}
			case 9169: {
				setBusy(false);
				DialogHelper.showAlertWithButton(activity, true, false, null,
					activity.getResources().getString(R.string.make_video_fail),
					activity.getResources().getString(R.string.ok), 0
				);
				activity.mainMode.setMode(1296);
				break;
			}
			case 9167: {
				log("MSG_UI_GALLERY_VIDEO_MAKING_VIDEO_MAKING_COMPLETE " + action.getString("storage path"), 4);
				String strStoragePath = action.getString("storage path");
				// Splits at the last slash, keeping it with the directory. For example,
				// "/a/b/X.mp4" gives directory "/a/b/" and filename "X.mp4".
				String directory = strStoragePath.substring(0, strStoragePath.lastIndexOf("/") + 1);
				String filename = strStoragePath.substring(strStoragePath.lastIndexOf("/") + 1, strStoragePath.length());
				// Formatting today as yyyyMMdd and parsing it back gives midnight of the current
				// day in the default time zone; time stays 0 if the parse fails.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String date = sdf.format(new Date(System.currentTimeMillis()));

				long time = 0;

				try {
					time = sdf.parse(date).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Duration in whole seconds, counted as frames times milliseconds per frame,
				// divided by 1000 and truncated. For 90 frames: rate 0 gives 90, rate 1 gives 18,
				// rate 2 gives 6030/1000 = 6, and rate 3 gives 2970/1000 = 2.
				int duration = activity.dataSource.endIndex - activity.dataSource.startIndex + 1;

				switch(activity.dataSource.frameRate) {
					case 0:
						activity.dataSource.frameInterval = 1000;
						break;
					case 1:
						activity.dataSource.frameInterval = 200;
						duration = duration * 200 / 1000;
						break;
					case 2:
						activity.dataSource.frameInterval = 67;
						duration = duration * 67 / 1000;
						break;
					case 3:
						activity.dataSource.frameInterval = 33;
						duration = duration * 33 / 1000;
						break;
					default:
						// An unknown rate records a duration of 0 and leaves frameInterval
						// unchanged.
						duration = 0;
						break;
				}

				// The new entry takes the group index one past the current last one.
				int iLastIndex = activity.dataModel.storeState.database.getLastGroupIndex();
				activity.dataModel.mediaGroups.insertLocalFile(filename, directory, -1L, 1, 1, ExifUtils.getImageWidth(strStoragePath), ExifUtils.getImageLength(strStoragePath), duration, time, time, iLastIndex + 1, 0, true, true, true, true, false, true, true);
				activity.dataModel.mediaGroups.commitLocal();
				// Rebuilds the display view so that it includes the inserted video.
				FileDatabaseView listDisplayList = activity.dataModel.mediaGroups.createView(1, activity.dataModel.pageIndex, false);
				activity.dataModel.storeState.database.setView(listDisplayList);

				activity.mainMode.setMode(1296);
				activity.dataSource.videoCreated = true;
				// Passes 8452, the code that handleMessage treats as entering the phone gallery.
				DialogHelper.showAlertWithButton(activity, true, false,
						activity.getResources().getString(R.string.make_video),
						activity.getResources().getString(R.string.make_video_complete),
						activity.getResources().getString(R.string.ok), 8452
				);
				break;
			}
			case 9168: {
				activity.dispatchCommand(8452, 0L);
				break;
			}
		}

		return;
	}

	/**
	 * Called before each screen switch. After a video is made, it points the browse index at the
	 * last group's stored index; otherwise it saves the browse index once and resets it to 0.
	 */
	private void leaveVideoMakingGroup() {
		frameLoader.clear();

		if(activity.dataSource.videoCreated) {
			int iImgUid = activity.dataModel.storeState.database.getLastGroupIndex();
			int ulBrowseIndex = activity.dataModel.storeState.database.getStoreGroupIndex(iImgUid);
			log("LeaveVideoMakingGroup " + iImgUid + " " + ulBrowseIndex, 4);

			activity.dataSource.currentIndex = ulBrowseIndex;
			activity.dataSource.browseIndexSaved = false;
		} else if(!activity.dataSource.browseIndexSaved) {
			activity.dataSource.groupIndex = activity.dataSource.currentIndex;
			activity.dataSource.currentIndex = 0;
			activity.dataSource.browseIndexSaved = true;
		}

		return;
	}

	private void setBusy(boolean bBusy) {
		activity.setProgressVisible(bBusy);
		return;
	}

	private void createFrameLoader() {
		// Disk and memory caches are placed under the runtime path; aspect ratio is not kept.
		FrameLoader.LoadOptions options = new FrameLoader.LoadOptions();
		options.cachePath = RunTimePath.runTimePath;
		options.maxImagePixels = 1382400;
		options.thumbnailPixels = 76800;
		options.queueDelay = 100;
		options.useMemoryCache = true;
		options.useDiskCache = true;
		options.keepAspectRatio = false;
		frameLoader = new FrameLoader(options);
		return;
	}

	/**
	 * Queues a thumbnail load for every item in the list, whatever the markers are. Each result
	 * goes through onFrameDecoded and becomes a 9159 while imageState is 0.
	 */
	private void preloadAllFrames(final FileDatabase dataSource) {
		int iIndex = 0;

		while(iIndex < dataSource.getGroupCount()) {
			log("PreloadAllImageFrame:" + iIndex, 4);
			final int iCurrent = iIndex;
			loadFrame(dataSource.getFilePath(iCurrent), iCurrent, true);
			iIndex++;
		}

		return;
	}

	private void resetPlayback() {
		activity.dataSource.previewOffset = 0;
		// With lastFrameTime at 0, the first frame passes the wait in onFrameDecoded at once.
		activity.dataSource.lastFrameTime = 0;

		// Intervals are milliseconds per frame, rounded from 1000 / fps: 1000/15 is about 67 and
		// 1000/30 is about 33. A rate outside 0 to 3 keeps the previous interval.
		switch(activity.dataSource.frameRate) {
			case 0:
				activity.dataSource.frameInterval = 1000;
				break;
			case 1:
				activity.dataSource.frameInterval = 200;
				break;
			case 2:
				activity.dataSource.frameInterval = 67;
				break;
			case 3:
				activity.dataSource.frameInterval = 33;
				break;
		}

		loadFrame(activity.dataSource.displayList.getFilePath(activity.dataSource.startIndex), activity.dataSource.startIndex, false);
		return;
	}

	/**
	 * Thumbnail loads pass 0 as the third argument, where full loads pass frameIndex. Both deliver
	 * through onFrameDecoded with the index that the loader reports.
	 */
	private void loadFrame(final String framePath, final int frameIndex, final boolean thumbnail) {
		if(thumbnail) {
			this.frameLoader.load(
				framePath, frameIndex, 0, -1, -1,
				new FrameLoader.FrameCallback() {
					@Override
					public void onFrameLoaded(Bitmap frame, int loadedIndex) {
						onFrameDecoded(frame, loadedIndex);
						return;
					}
				}
			);
		} else {
			this.frameLoader.load(
				framePath, frameIndex, frameIndex, -1, -1,
				new FrameLoader.FrameCallback() {
					@Override
					public void onFrameLoaded(Bitmap frame, int loadedIndex) {
						onFrameDecoded(frame, loadedIndex);
						return;
					}
				}
			);
		}

		return;
	}

	private void onFrameDecoded(final Bitmap frame, final int iFrameIndex) {
		// A null or recycled frame produces no message.
		if(frame == null || frame.isRecycled()) {
			return;
		}

		switch(activity.dataSource.imageState) {
			case 0: {
				UiMessage preloadAll = new UiMessage(9159);
				preloadAll.put("FrameIndex", iFrameIndex);
				preloadAll.put("Frame", new UiMessage.FrameHolder(frame));
				activity.dispatchAction(preloadAll, 0L);
				break;
			}
			case 1: {
				UiMessage previewMsg = new UiMessage(9160);
				previewMsg.put("FrameIndex", iFrameIndex);
				previewMsg.put("Frame", new UiMessage.FrameHolder(frame));
				activity.dispatchAction(previewMsg, 0L);
				break;
			}
			case 2: {
				// Wait until the frame interval has passed while playback is running.
				while(System.currentTimeMillis() - activity.dataSource.lastFrameTime < activity.dataSource.frameInterval
					  && activity.dataSource.imageState == 2) {
					try {
						Thread.sleep(3);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				UiMessage pauseMsg = new UiMessage(9160);
				pauseMsg.put("FrameIndex", iFrameIndex);
				pauseMsg.put("Frame", new UiMessage.FrameHolder(frame));
				activity.dispatchAction(pauseMsg, 0L);
				break;
			}
		}

		return;
	}

	private void showMakeVideoDialog() {
		String strMakingVideoMessage = activity.getResources().getString(R.string.make_video);
		final int iAmountToProcess = activity.dataSource.endIndex - activity.dataSource.startIndex + 1;
		DialogHelper.showProgressDialog(activity, true, false, iAmountToProcess,
			strMakingVideoMessage,
			activity.getResources().getString(R.string.cancel),
			9164, " "
		);

		return;
	}

	private void showMakeVideoProgress() {
		DialogHelper.updateProgress(activity.getResources().getString(R.string.make_video),
				activity.dataSource.processedCount,
				activity.dataSource.endIndex - activity.dataSource.startIndex + 1
		);

		return;
	}

	/**
	 * Encodes frames startIndex to endIndex into an MP4 next to the first decoded frame, with a
	 * JPEG ".thm" thumbnail. It reports progress with 9165 and ends with 9167 (done), 9166
	 * (cancelled) or 9169 (failed).
	 */
	private void makeVideo() {
		boolean bFirstFrame = true;

		VideoEncoder videoEncoder = new VideoEncoder();
		activity.dataSource.processedCount = 0;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = 1;
		option.inJustDecodeBounds = true;
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Bounds and orientation are read from list item 0, not startIndex, and used for every
		// frame.
		String strFirstFramePath = activity.dataSource.displayList.getFilePath(0);
		BitmapFactory.decodeFile(strFirstFramePath, option);
		int orientation = ExifUtils.getOrientation(activity.dataSource.displayList.getFilePath(0));
		OutputSize output = computeOutputSize(option.outWidth, option.outHeight, true);
		int iWidth = output.width;
		int iHeight = output.height;

		// inSampleSize becomes the largest power of two not above outHeight / iHeight. For
		// example, 3840 / 1920 = 2 gives 2, while 1000 / 960 = 1 keeps 1.
		int iSampleSize = option.outHeight / iHeight;

		while(option.inSampleSize < iSampleSize && option.inSampleSize * 2 <= iSampleSize) {
			option.inSampleSize *= 2;
		}

		log("MakeVideo", 3);
		log("inSampleSize:" + option.inSampleSize, 3);
		log("Width:" + option.outWidth, 3);
		log("Height:" + option.outHeight, 3);
		log("ulOutputWidth:" + (iWidth), 3);
		log("ulOutputHeight:" + (iHeight), 3);

		// Later decodes return pixels with the sample size found above.
		option.inJustDecodeBounds = false;

		final int iAmountToProcess = activity.dataSource.endIndex - activity.dataSource.startIndex + 1;
		final int iProgressUnit = 1;
		String strPathName = null;
		int iCone;

		// iCone is kept after the loop, so that a loop cut short by cancellation can be told apart
		// from a finished one.
		for(iCone = 0; iCone < iAmountToProcess
				&& !activity.dataSource.cancelRequested; iCone++) {
			long start = System.currentTimeMillis();
			// The path is chosen by processedCount, which advances once a frame is encoded or skipped,
			// not by the loop counter iCone.
			String strFramePath = activity.dataSource.displayList.getFilePath(activity.dataSource.startIndex + activity.dataSource.processedCount);

			Bitmap bFrame = BitmapFactory.decodeFile(strFramePath, option);

			log("decode time:" + (System.currentTimeMillis() - start), 3);

			// A frame that does not decode is skipped: processedCount moves on to the next path.
			if(bFrame == null) {
				log("decode frame fail:" + iCone, 3);
				activity.dataSource.processedCount += iProgressUnit;
				continue;
			}

			int iIndex = 0;

			if(bFirstFrame) {
				String strExtractPathName = null;

				// Tries up to 9998 unique names for the ".mp4" output and keeps the first that
				// does not exist yet.
				for(iIndex = 1; iIndex < 9999; iIndex++) {
					strExtractPathName = FileNameUtil.replaceExtension(strFramePath, "mp4");
					strPathName = FileNameUtil.makeUniqueName(strExtractPathName);
					File file = new File(strPathName);

					if(!file.exists()) {
						break;
					}
				}

				log("output name:" + strPathName, 3);
				// The first decoded frame is saved as a JPEG thumbnail at quality 80, with the
				// orientation of item 0.
				File thumbnailFile = new File(FileNameUtil.replaceExtension(strPathName, "thm"));
				OutputStream out = null;

				try {
					out = new FileOutputStream(thumbnailFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				if(out != null) {
					bFrame.compress(Bitmap.CompressFormat.JPEG, 80, out);
					ExifUtils.setOrientation(FileNameUtil.replaceExtension(strPathName, "thm"), orientation);

					try {
						out.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}

				int iFramesPerSecond = getFramesPerSecond();

				iIndex = videoEncoder.prepare(activity, strPathName, iWidth, iHeight, iFramesPerSecond, 1, 6291456);

				// A result of -2 from prepare triggers a second attempt at a smaller size.
				if(iIndex == -2) {
					// Fall back to the smaller output size.
					output = computeOutputSize(option.outWidth, option.outHeight, false);
					iWidth = output.width;
					iHeight = output.height;

					iSampleSize = option.outHeight / iHeight;

					while(option.inSampleSize < iSampleSize && option.inSampleSize * 2 <= iSampleSize) {
						option.inSampleSize *= 2;
					}

					bFrame = BitmapFactory.decodeFile(strFramePath, option);

					log("decode time:" + (System.currentTimeMillis() - start), 3);

					if(bFrame == null) {
						log("decode frame fail:" + iCone, 3);
						activity.dataSource.processedCount += iProgressUnit;
						continue;
					}

					videoEncoder.prepare(activity, strPathName, iWidth, iHeight, iFramesPerSecond, 1, 6291456);
				}

				// Later frames skip the naming, the thumbnail and prepare.
				bFirstFrame = false;
			}

			// Encode the decoded frame.
			int iFrameBufferIoCtrl = videoEncoder.encodeFrame(bFrame);

			if(iFrameBufferIoCtrl == -1) {
				// Encoding failed: release the encoder and remove the partial output.
				videoEncoder.stop();
				videoEncoder.release();
				new File(FileNameUtil.replaceExtension(strPathName, "thm")).delete();
				new File(strPathName).delete();
				// The flag is cleared so that the next run does not start out cancelled.
				activity.dataSource.cancelRequested = false;
				activity.dispatchCommand(9169, 0L);
				bFrame.recycle();
				return;
			}

			bFrame.recycle();
			activity.dataSource.processedCount += iProgressUnit;
			activity.dispatchCommand(9165, 0L);
		}

		if(!bFirstFrame) {
			// Stop and release the video encoder after work.
			videoEncoder.stop();
			videoEncoder.release();

			// Stopping before the last frame with the flag set means the user cancelled, so the
			// partial files are removed.
			if(iCone < iAmountToProcess
				&& activity.dataSource.cancelRequested) {
				new File(FileNameUtil.replaceExtension(strPathName, "thm")).delete();
				new File(strPathName).delete();
				activity.dataSource.cancelRequested = false;
				activity.dispatchCommand(9166, 0L);
				return;
			}

			// Success hands the output path to handleCompleteMessage, which registers it in the
			// database.
			UiMessage uiEncodeComplete = new UiMessage(9167);
			uiEncodeComplete.put("storage path", strPathName);
			activity.dispatchAction(uiEncodeComplete, 0L);
		} else {
			// No frame decoded (or the cancel came first): nothing was written, and the dialog ends
			// as a cancel or a failure.
			activity.dispatchCommand(activity.dataSource.cancelRequested ? 9166 : 9169, 0L);
			activity.dataSource.cancelRequested = false;
			return;
		}

		// Asks the system media scanner to index the new file.
		FileNameUtil.scanMedia(strPathName, activity);
		activity.dataSource.cancelRequested = false;

		return;
	}

	/**
	 * Picks a fixed output size by aspect ratio class and source height. For example, 1920x1080
	 * (ratio 1.78) gives 1920x1080, and 4000x3000 gives 1440x1080. bCheckDouble allows the largest
	 * sizes 3840x1920 and 4608x3456.
	 */
	private OutputSize computeOutputSize(int iInWidth, int iInHeight, boolean bCheckDouble) {
		float ulRatio = (float)iInWidth / (float)iInHeight;
		OutputSize output = new OutputSize();

		if(ulRatio > 1.8f) { // 2:1
			if(iInHeight >= 1920 && bCheckDouble) {
				output.width = 3840;
				output.height = 1920;
			} else if(iInHeight >= 960) {
				output.width = 1920;
				output.height = 960;
			} else {
				output.width = 1280;
				output.height = 640;
			}
		} else if(ulRatio > 1.5f) { // 16:9
			if(iInHeight >= 1080) {
				output.width = 1920;
				output.height = 1080;
			} else {
				output.width = 1280;
				output.height = 720;
			}
		} else { // 4:3
			if(iInHeight >= 3456 && bCheckDouble) {
				output.width = 4608;
				output.height = 3456;
			} else if(iInHeight >= 1080) {
				output.width = 1440;
				output.height = 1080;
			} else if(iInHeight >= 720) {
				output.width = 960;
				output.height = 720;
			} else {
				output.width = 640;
				output.height = 480;
			}
		}

		return output;
	}

	/**
	 * Maps rate index 0, 1, 2 and 3 to 1, 5, 15 and 30 fps; any other index gives 0.
	 */
	private int getFramesPerSecond() {
		int iFramesPerSecond = 0;

		switch(activity.dataSource.frameRate) {
			case 0:
				iFramesPerSecond = 1;
				break;
			case 1:
				iFramesPerSecond = 5;
				break;
			case 2:
				iFramesPerSecond = 15;
				break;
			case 3:
				iFramesPerSecond = 30;
				break;
		}

		return iFramesPerSecond;
	}

	/**
	 * Width and height in pixels, as chosen by computeOutputSize.
	 */
	public static class OutputSize {
		public int width = 0;
		public int height = 0;
	}
}
