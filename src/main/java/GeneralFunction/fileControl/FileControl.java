/*
 * Runs camera gallery file jobs on a worker HandlerThread: downloads, quick views, deletes on the
 * camera or the phone, and remote database rebuilds. Request methods wrap each job in a UiMessage
 * for uiMng.sendToFileServer. enqueueMessage counts each job in state.batch before posting it, and
 * the worker's finally block counts it back down, which is how isIdle answers. While a job runs,
 * the worker sends remote requests through uiMng and waits on the bounded queue state.mUo, which
 * handleRemoteMessage fills with the matching replies. Other remote events update
 * state.cs.mediaGroups directly and reload remDb's view.
 */
package GeneralFunction.fileControl;

import GeneralFunction.ExifUtils;
import GeneralFunction.Logger;
import GeneralFunction.file.FileNameUtil;
import GeneralFunction.state.FileDatabase;
import GeneralFunction.state.FileDatabaseView;

import app.ble.cgi.ResultRecord;
import app.ble.cgi.ServiceConfig;

import app.mode.UiMessage;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import ui_Controller.paths.StoragePaths;
import ui_Controller.state.ActionItem;
import ui_Controller.state.CameraState;
import ui_Controller.ui_StartMode.UI_ModeMain;

public class FileControl {

	/**
	 * Worker thread whose Looper drives reqProcess_H, so jobs posted to that Handler run one after
	 * another on it and never interleave with each other.
	 */
	private HandlerThread ctrlThread = null;
	private Handler reqProcess_H = null;

	/**
	 * Holds the job counter batch, the reply queue mUo, the cancel flags, the running-job marker
	 * state and the storage path of the current download; batch is only changed under this
	 * object's monitor.
	 */
	private ControlState state = null;
	private UI_ModeMain uiMng = null;

	/**
	 * locDb is given type 1 views and remDb type 2 views further down; both come from the
	 * CameraState in init, so they are null until init has run.
	 */
	private FileDatabase locDb = null;
	private FileDatabase remDb = null;

	private void log(String logInfo, int level) {
		Logger.log("UI_FileControl", logInfo, level);
	}

	public FileControl(UI_ModeMain uiMng) {
		this.uiMng = uiMng;
	}

	/**
	 * Must run before any request or remote message is handled, because it creates the state, the
	 * reply queue and the worker Handler that every other method relies on.
	 */
	public void init(CameraState cs) {
		state = new ControlState();
		// batch starts at zero, so isIdle reports true until the first job is enqueued.
		state.batch = 0;
		// Capacity 20 bounds how many unread replies can pile up; handleRemoteMessage blocks in
		// put once the queue is full.
		state.mUo = new ArrayBlockingQueue<UiMessage>(20);
		state.cs = cs;

		ctrlThread = new HandlerThread("FileControlServer");
		ctrlThread.start();
		// getLooper waits until the started thread has its Looper, so the Handler is bound to
		// FileControlServer and handleMessage never runs on the caller's thread.
		reqProcess_H = createHandler(ctrlThread);
		locDb = cs.storeState.database;
		remDb = cs.galleryConfig.databaseSource;
	}

	/**
	 * Unwraps the UiMessage into its android Message and posts it with the same batch bookkeeping
	 * as enqueueMessage.
	 */
	public void sendDelayed(UiMessage req, long delayMillis) {
		enqueueMessage(req.getMessage(), delayMillis);
	}

	/**
	 * Counts the job before posting it, so isIdle turns false at once; the worker's finally block
	 * decrements the same counter when the job ends, so two posts and one finished job leave batch
	 * at 1.
	 */
	public void enqueueMessage(Message req, long delayMillis) {
		synchronized (this) {
			// Synchronized on this because the matching decrement happens on the worker thread
			// under the same monitor.
			state.batch++;
		}
		reqProcess_H.sendMessageDelayed(req, delayMillis);
	}

	/**
	 * Reads batch under the same monitor as the increment and decrement, so the answer covers
	 * every job posted and not yet finished.
	 */
	public synchronized boolean isIdle() {
		if (state.batch == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Blocks on mUo with no timeout until a message whose what is in uiMessageType arrives and
	 * returns it; messages of any other type are taken off the queue and dropped for good.
	 */
	private UiMessage waitForAction(ArrayList<Integer> uiMessageType) {

		UiMessage dataUiMsg = null;
		int receiveMessageType;
		boolean correctMsg;
		while (true) {
			try {
				dataUiMsg = state.mUo.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			receiveMessageType = dataUiMsg.getWhat();
			correctMsg = false;
			// Linear search of the accepted types; comparing the Integer element with an int
			// unboxes it, so any value matches by number, not by object identity.
			for (int i = 0; i < uiMessageType.size(); i++) {
				if (uiMessageType.get(i) == receiveMessageType) {
					correctMsg = true;
					break;
				}
			}
			if (correctMsg == true) {
				return dataUiMsg;
			}
		}
	}

	/**
	 * Builds the what 12288 request whose worker case downloads or deletes on the camera per
	 * action; an empty list is only logged and nothing is sent.
	 */
	public void executeActions(ArrayList<ActionItem> actionArray) {
		if (actionArray.size() == 0) {
			log("UI_ExcuteAction no get data", 4);
		} else {
			UiMessage req = new UiMessage(12288);
			// The list travels in a FrameHolder under ActionList, which the worker reads back with
			// getHolder and casts to ArrayList<ActionItem>.
			req.put("ActionList", new UiMessage.FrameHolder(actionArray));
			uiMng.sendToFileServer(req);
		}
	}

	/**
	 * Sets both flags before sending 12291: mIsCancel makes the running loops stop at their next
	 * check and makes waitDownloadDone return 2, while isPendingCancel lets the 12293 case report
	 * completion later.
	 */
	public void cancel() {
		state.isPendingCancel = true;
		state.mIsCancel = true;
		uiMng.sendToFileServer(new UiMessage(12291));
	}

	/**
	 * Requests the worker's 12289 case, which fetches the quick view of the last file in the
	 * remote database.
	 */
	public void requestQuickView() {
		uiMng.sendToFileServer(new UiMessage(12289));
	}

	/**
	 * Sends the list under what 12290, the worker case that deletes the listed files from phone
	 * storage and from the local database; an empty list is only logged.
	 */
	public void deleteRemoteActions(ArrayList<ActionItem> actionArray) {
		if (actionArray.size() == 0) {
			log("UI_ExcuteAction no get data", 4);
		} else {
			UiMessage req = new UiMessage(12290);
			req.put("ActionList", new UiMessage.FrameHolder(actionArray));
			uiMng.sendToFileServer(req);
		}
	}

	/**
	 * Passes a whole ResultRecord to the worker's 12292 case, which imports it and reloads remDb;
	 * a null record is only logged.
	 */
	public void createRemoteDatabase(ResultRecord fileDataGrp) {
		if (fileDataGrp == null) {
			log("UI_CreateRemoteDatabase no get data", 4);
		} else {
			UiMessage req = new UiMessage(12292);
			req.put("RemoteDatabase", new UiMessage.FrameHolder(fileDataGrp));
			uiMng.sendToFileServer(req);
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when there is no '/'; with
	 * neither, lastIndexOf gives -1 and the whole string comes back, so a/b/c.jpg gives c.jpg and
	 * c.jpg stays c.jpg.
	 */
	public static String getFileName(String fullPath) {
		String fullName = "";
		if (fullPath.lastIndexOf("/") == -1) {
			fullName = fullPath.substring(fullPath.lastIndexOf("\\") + 1, fullPath.length());
		} else {
			fullName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length());
		}
		return fullName;
	}

	/**
	 * Keeps everything up to and including the last separator, picked the same way as in
	 * getFileName, so a/b/c.jpg gives a/b/ and a bare name gives an empty string.
	 */
	public static String getDirectory(String fullPath) {
		String directory = "";
		if (fullPath.lastIndexOf("/") == -1) {
			directory = fullPath.substring(0, fullPath.lastIndexOf("\\") + 1);
		} else {
			directory = fullPath.substring(0, fullPath.lastIndexOf("/") + 1);
		}
		return directory;
	}

	/**
	 * Cuts the path at its last separator, then takes what follows the separator before that, so
	 * a/b/c.jpg gives b and b/c.jpg also gives b. The path must contain a separator; with none,
	 * substring gets end index -1 and throws StringIndexOutOfBoundsException.
	 */
	public static String getParentFolderName(String full) {
		Logger.log("UI_FileControl", "szFullPath:" + full, 0);
		String filename = "";
		if (full.lastIndexOf("/") == -1) {
			String dirctory = full.substring(0, full.lastIndexOf("\\"));
			filename = full.substring(dirctory.lastIndexOf("\\") + 1, dirctory.length());

		} else {
			String dirctory = full.substring(0, full.lastIndexOf("/"));
			filename = full.substring(dirctory.lastIndexOf("/") + 1, dirctory.length());
		}
		return filename;
	}

	/**
	 * Joins the parent folder name and the file name, with the extension replaced by jpg, using an
	 * underscore, so a/b/c.mov turns into b_c with the jpg extension; same-named files in
	 * different folders stay apart, and null gives null.
	 */
	public static String getThumbnailName(String str) {
		if (str == null)
			return null;
		else
			return getParentFolderName(str) + "_" + "" + FileNameUtil.replaceExtension(getFileName(str), "jpg");
	}

	/**
	 * Every job runs inside this Handler on the worker thread; the try covers the whole switch so
	 * the batch decrement and the reset of state.state happen for every case.
	 */
	private Handler createHandler(HandlerThread ctrlThread) {
		return new Handler(ctrlThread.getLooper()) {
			@Override
			public void handleMessage(Message req) {
				super.handleMessage(req);
				// Wraps the android Message to reach its named holders; a_cAction starts empty and
				// is replaced by the list from the message in the cases that need it.
				UiMessage dataUiMsg = new UiMessage(req);
				UiMessage req_child;
				ArrayList<ActionItem> a_cAction = new ArrayList<ActionItem>();
				log("File Server HandleMessage: 0x" + Integer.toHexString(req.what), 3);
				try {
				switch (req.what) {
				case 12290: // delete phone files of the given actions
					// While mIsCancel is set the whole job is skipped, including the 12324
					// completion message.
					if (state.mIsCancel == false) {
						state.state = 5;
						a_cAction = (ArrayList<ActionItem>) dataUiMsg.getHolder("ActionList").getValue();
						/* test */
						for (int actionArray = 0; actionArray < a_cAction.size(); actionArray++) {
							log("======================", 4);
							log(a_cAction.get(actionArray).toLogString(), 4);
						}
						/* test end */
						for (int actionArray = 0; actionArray < a_cAction.size(); actionArray++) {
							if (state.mIsCancel == true) {
								log("Delete Cancel", 4);
								break;
							}
							ActionItem cAction = a_cAction.get(actionArray);
							ArrayList<Integer> childIndexes = cAction.childIndexList;
							int lChildIndex;
							int lGroupIndex;
							boolean bIsDeleteGroup = false;
							// An empty childIndexList means nothing is deleted for that action;
							// otherwise each listed child index is deleted in list order.
							if (childIndexes.size() == 0) {
								lChildIndex = 0;
							} else {
								lChildIndex = childIndexes.size();
								log("ulRunCount " + lChildIndex, 4);
							}
							for (int i = 0; i < lChildIndex; i++) {
								if (state.mIsCancel == true) {
									log("Delete Cancel", 4);
									break;
								}
								lGroupIndex = cAction.groupIndex;
								int lFileIndexInGroup = childIndexes.get(i);
								// Must run before deleteUpdate, because it looks the path and file
								// type up in locDb and the entry is gone afterwards.
								deletePhoneFile(lGroupIndex, lFileIndexInGroup);
								// The group's file count is read before deleteUpdate removes the
								// entry, so a count of 1 means this was the group's last file and
								// the UI is told to drop the group.
								int lStoreGroupIndex = locDb.getStoreGroupIndex(lGroupIndex);
								if (locDb.getFileCount(lStoreGroupIndex) <= 1) {
									bIsDeleteGroup = true;
								}
								deleteUpdate(lGroupIndex, lFileIndexInGroup);
								// Notify through Handler
								req_child = new UiMessage(12323);
								req_child.put("parent index", lGroupIndex);
								req_child.put("child index", lFileIndexInGroup);
								req_child.put("delete group", bIsDeleteGroup);
								uiMng.sendUiMessage(req_child);
							}
						}
						uiMng.sendUiMessage(new UiMessage(12324));
					}
					break;
				// Jobs on this Handler run one at a time, so this case runs only after the
				// cancelled job has returned; clearing mIsCancel here lets later jobs run again.
				case 12291: // cancel
					log("File server cancel complete", 4);
					state.mIsCancel = false;
					state.state = 0;
					break;
				case 12293: // cancel complete
					// Reports only while isPendingCancel is still set; the per-file cancel paths
					// in 12288 and waitDownloadDone clear it before their own 12327, so those
					// cancels are not reported twice.
					if (state.isPendingCancel == true) {
						sendCancelDone();
					}
					break;
				case 12289: // download quick view

					if (state.mIsCancel == false) {
						// Drops stale replies left from earlier requests so the wait below only
						// sees answers to this download.
						clearQueue();

						int cGrpIdx = remDb.getLastGroupIndex();
						int cChildIdx = remDb.getLastChildIndex(cGrpIdx);

						int i = 0;
						// Retries every 50 ms while the remote database has no last group or
						// child, giving up after 300 tries, about 15 seconds of sleeping.
						while (cGrpIdx == -1 || cChildIdx == -1) {

							cGrpIdx = remDb.getLastGroupIndex();
							cChildIdx = remDb.getLastChildIndex(cGrpIdx);
							i++;
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {

							}

							if (i == 300) {
								break;
							}

						}

						// The local name is the folder_file form from getThumbnailName and the
						// file lands in quickViewDir.
						String szThumbnailName = getThumbnailName(remDb.getFullPath(cGrpIdx, cChildIdx));
						String szFullPath = remDb.getFullPath(cGrpIdx, cChildIdx);
						int lOrientation = remDb.getOrientation(cGrpIdx, cChildIdx);
						log("DOWNLOAD_QUICKVIE " + cGrpIdx + " " + cChildIdx + " " + szThumbnailName, 2);
						log("DOWNLOAD_QUICKVIE " + szFullPath, 2);
						/* Download quick view */
						state.state = 2;
						UiMessage quickView = new UiMessage(16902);
						quickView.put("StorageFilePath", StoragePaths.quickViewDir);
						quickView.put("StorageFileName", szThumbnailName);
						quickView.put("FileFullPath", szFullPath);
						uiMng.sendRemoteMessage(quickView);
						/* Wait for download done */
						int result = waitDownloadDone(16902);
						// Only 0 from waitDownloadDone, meaning the 16902 reply with result 0 and
						// an 18185 both arrived, marks the quick view downloaded (flag type 5) and
						// writes its EXIF orientation; 1 or 2 go straight to the 12326 report.
						if (result == 0) {
							log("lOrientation " + lOrientation, 4);
							updateDownloadFlag(cGrpIdx, cChildIdx, 5, true);
							/* Update EXIF info */
							ExifUtils.setOrientation(StoragePaths.quickViewDir + szThumbnailName, lOrientation);
							/* Update gallery thumbnail on UI */
							uiMng.sendUiMessage(new UiMessage(12321));
						}

						/* Finish downloading quick view */
						UiMessage quickViewFinsh = new UiMessage(12326);
						// The finish message carries the raw wait result, so the UI can tell 0, 1
						// and 2 apart.
						quickViewFinsh.put("result", result);
						uiMng.sendUiMessage(quickViewFinsh);
					}
					break;
				case 12288: // MSG_FILE_EXCUTE_REMOTE_ACTION
					log("MSG_FILE_EXCUTE_REMOTE_ACTION", 4);
					// Holds the non-zero result that ends the job, which sendDownloadFail reports.
					int lDownloadState = 0;
					// A cancel that was set before this job started is answered at once with
					// 12327, and the job returns without 12325.
					if (state.mIsCancel == true) {
						log("MSG_FILE_EXCUTE_REMOTE_ACTION Cancel 1", 4);
						sendCancelDone();
						return;
					}
					// Drops replies left from earlier requests before the first download or delete
					// request of this job is sent.
					clearQueue();
					a_cAction = (ArrayList<ActionItem>) dataUiMsg.getHolder("ActionList").getValue();
					/* test */
					for (int actionArray = 0; actionArray < a_cAction.size(); actionArray++) {
						int lSize = a_cAction.get(actionArray).childIndexList.size();
						log("test lGroupIndex " + a_cAction.get(actionArray).groupIndex, 4);
						log("test lActionType " + a_cAction.get(actionArray).actionType, 4);
						log("test lImageType " + a_cAction.get(actionArray).imageType, 4);
						for (int j = 0; j < lSize; j++)
							log("test lFileIndexInGroup " + a_cAction.get(actionArray).childIndexList.get(j), 4);
					}
					/* test end */
					for (int actionArray = 0; actionArray < a_cAction.size(); actionArray++) {
						// Cancel is checked before each action, before each download and before
						// each delete; every cancel path ends the whole job with 12327 and no
						// 12325.
						if (state.mIsCancel == true) {
							log("MSG_FILE_EXCUTE_REMOTE_ACTION Cancel 2", 4);
							sendCancelDone();
							return;
						} else {
							ActionItem cAction = a_cAction.get(actionArray);
							ArrayList<Integer> childIndexes = cAction.childIndexList;

							int lImageType = cAction.imageType;
							boolean bDownload = true;
							boolean bDelete = true;
							// actionType picks the steps: 1 downloads, 4 deletes on the camera, 3
							// does both per file with the download first; any other type does
							// neither but still walks the child list.
							switch (cAction.actionType) {
							case 1: // download only
								bDownload = true;
								bDelete = false;
								state.state = 1;
								break;
							case 3: // download, then delete on the camera
								bDownload = true;
								bDelete = true;
								state.state = 3;
								break;
							case 4: // delete on the camera only
								bDownload = false;
								bDelete = true;
								state.state = 4;
								break;
							default:
								log("Action Type Error: " + a_cAction.get(actionArray).actionType, 4);
								bDownload = false;
								bDelete = false;
								break;
							}
							// One yyyyMMddHHmmssSSS stamp per action names its BurstGroup_ or
							// TimeLapseGroup_ folder, so every file of the action lands in the
							// same subfolder.
							String szBurstGrpTimeFolder = getFormattedDate();

							// Track the last remote group copied to the local database and the
							// local group it went into, so later files of that remote group join
							// the same local group.
							int lLastDscGroupIndex = -1;
							int lLastLocalGroupIndex = -1;

							// One wall-clock time shared by every file of this action, passed to
							// insertLocalFile next to the remote capture time.
							long captureTime = System.currentTimeMillis();
							log("test FormattedDate " + szBurstGrpTimeFolder, 4);

							int lChildIndex;
							if (childIndexes.size() == 0) {
								lChildIndex = 0;
								log("Error: childIndexList size is 0 " + lChildIndex, 4);
							} else {
								lChildIndex = childIndexes.size();
								log("ulRunCount " + lChildIndex, 4);
							}
							for (int i = 0; i < lChildIndex; i++) {
								int lGroupIndex = cAction.groupIndex;
								int lFileIndexInGroup = childIndexes.get(i);

								/* Download process */
								if (bDownload == true) {
									if (state.mIsCancel == true) {
										log("Download Cancel", 4);
										state.isPendingCancel = false;
										sendCancelDone();
										return;
									} else {
										int lResult = downloadFile(lGroupIndex, lFileIndexInGroup, lImageType,
												szBurstGrpTimeFolder);
										// 2 means waitDownloadDone saw the cancel flag; the
										// transfer is then stopped through waitDownloadResult,
										// whose 0 becomes a cancel report and whose 1 becomes a
										// failure report.
										if (lResult == 2) {
											log("DownloadCancel S", 3);
											lDownloadState = waitDownloadResult();
											log("DownloadCancel E", 3);
											if (lDownloadState == 0) {
												sendCancelDone();
												return;
											} else {
												sendDownloadFail(lDownloadState);
												return;
											}
										}
										// Result 1, from the path check or a failed reply, ends
										// the whole job with 12328; files handled before it stay
										// downloaded.
										if (lResult != 0) {
											lDownloadState = lResult;
											log("DownloadFile fail " + lGroupIndex + " " + lFileIndexInGroup + " "
													+ lImageType, 4);
											sendDownloadFail(lDownloadState);
											return;
										} else {
											log("DownloadFile success " + lGroupIndex + " " + lFileIndexInGroup + " "
													+ lImageType, 4);
											int lOrientation = -1;
											// Full images (type 1) of file types 1 and 5 get the
											// remote thumbnail copied beside them; every other
											// image type gets the remote orientation written into
											// the downloaded file's EXIF.
											if (lImageType == 1) {
												int lFileType = remDb.getFileType(lGroupIndex, lFileIndexInGroup);
												// Copy the video thumbnail next to the downloaded file
												if (lFileType == 1 || lFileType == 5) {
													if (remDb.hasThumbnail(lGroupIndex, lFileIndexInGroup)) {
														// The copy goes to the path downloadFile left in
														// szStorageFullPath with its extension changed to
														// thm; a failed copy is only logged and the download
														// still counts as a success.
														String mpo_thumb_saving_path = FileNameUtil.replaceExtension(
																state.szStorageFullPath, "thm");
														log("FS_API.FileCopy: "
																+ remDb.getThumbnailPath(lGroupIndex, lFileIndexInGroup) + "~"
																+ mpo_thumb_saving_path + " "
																+ remDb.hasThumbnail(lGroupIndex, lFileIndexInGroup), 4);

															try {
																FileNameUtil.copyFile(
																		remDb.getThumbnailPath(lGroupIndex, lFileIndexInGroup),
																		mpo_thumb_saving_path);
															} catch (IOException e) {
																log("copy video thumbnial file fail!", 3);
																e.printStackTrace();
															}
													} else {
														log("Video no thumbnail", 4);
													}
												}

											} else { /* Set Orientation */
												lOrientation = remDb.getOrientation(lGroupIndex,
														lFileIndexInGroup);
												log("Set orientation " + lOrientation, 4);
												ExifUtils.setOrientation(state.szStorageFullPath, lOrientation);

											}
											// The first file of a new remote group makes
											// updateLocalDatabase open a new local group and
											// remember its index; so children 0 and 1 of remote
											// group 5 both land in the local group created for
											// child 0.
											if (lLastDscGroupIndex != lGroupIndex) {
												log("No same group " + lGroupIndex + " " + lFileIndexInGroup + " "
														+ lImageType + " " + lLastLocalGroupIndex, 4);
												lLastLocalGroupIndex = updateLocalDatabase(lGroupIndex,
														lFileIndexInGroup, lImageType, -1, captureTime);
												lLastDscGroupIndex = lGroupIndex;
											} else {
												log("Have same group " + lGroupIndex + " " + lFileIndexInGroup + " "
														+ lImageType + " " + lLastLocalGroupIndex, 4);
												updateLocalDatabase(lGroupIndex, lFileIndexInGroup, lImageType,
														lLastLocalGroupIndex, captureTime);
											}
											log("lLastDscGroupIndex " + lLastDscGroupIndex + " lLastLocalGroupIndex "
													+ lLastLocalGroupIndex, 4);
											// Lets the UI refresh that one entry; the image type
											// tells it which picture changed.
											req_child = new UiMessage(12321);
											req_child.put("parent index", lGroupIndex);
											req_child.put("child index", lFileIndexInGroup);
											req_child.put("image type", lImageType);
											uiMng.sendUiMessage(req_child);
										}
									}
								}

								/* Delete after download done */
								if (bDelete == true) {
									if (state.mIsCancel == true) {
										log("Delete Cancel", 4);
										state.isPendingCancel = false;
										sendCancelDone();
										return;
									} else {
										/* Delete process */
										boolean bIsDeleteGroup = false;
										// Blocks until the camera answers 17029; a non-zero result
										// ends the job with 12328 and no later file is touched.
										int lResult = deleteDscFile(lGroupIndex, lFileIndexInGroup);
										if (lResult != 0) {
											lDownloadState = lResult;
											log("DeleteDscFile fail " + lGroupIndex + " " + lFileIndexInGroup, 4);
											sendDownloadFail(lDownloadState);
											return;
										} else {
											// The remote group size is read before
											// deleteDscFileUpdate removes the entry, so a count of
											// 1 means the group disappears with this file.
											int lStoreGroupIndex = remDb.getStoreGroupIndex(lGroupIndex);
											if (remDb.getFileCount(lStoreGroupIndex) <= 1) {
												bIsDeleteGroup = true;
											}
											log("objDeleteFile.lGroupIndex " + lGroupIndex + " lChildIndex "
													+ lFileIndexInGroup + " bIsDeleteGroup " + bIsDeleteGroup, 4);
											deleteDscFileUpdate(lGroupIndex, lFileIndexInGroup);
											// Notify through Handler
											req_child = new UiMessage(12322);
											req_child.put("parent index", lGroupIndex);
											req_child.put("child index", lFileIndexInGroup);
											req_child.put("delete group", bIsDeleteGroup);
											uiMng.sendUiMessage(req_child);
										}
									}
								}
							}
						}
					}
					// Sent only when every action ran to the end; each early return above skips
					// it.
					uiMng.sendUiMessage(new UiMessage(12325));
					break;
				case 12292: // create remote database
					// Imports the record into mediaGroups, then loads a type 2 view for the
					// current page into remDb before telling the UI with 12329.
					ResultRecord fileDataGrp = (ResultRecord) dataUiMsg.getHolder("RemoteDatabase").getValue();
					state.cs.mediaGroups.importRecords(fileDataGrp);
					FileDatabaseView appView = state.cs.mediaGroups.createView(2, state.cs.pageIndex, false);
					remDb.loadView(appView, 2);

					UiMessage uiReq = new UiMessage(12329);
					uiMng.sendUiMessage(uiReq);
					break;
				}
				} finally {
				// Runs however the job ends, the returns in case 12288 included.
				synchronized (FileControl.this) {
					state.batch--;
				}
				log("IsFileControllerIdle:" + isIdle(), 3);
				// Resets the job marker for every case, including those that never set it.
				state.state = 0;
				}
			}
		};
	}

	/**
	 * Works out the phone path for the file, leaves it in state.szStorageFullPath for the caller's
	 * EXIF, thumbnail and database steps, sends the matching download request and waits for it.
	 * Returns 0 on success, 1 on a failed reply or a path outside its base folder, and 2 when
	 * cancelled while waiting.
	 */
	private int downloadFile(int lGroupIndex, int lFileIndexInGroup, int lImageType, String szBurstGrpTimeFolder) {
		String szFullPath = remDb.getDirectoryPath(lGroupIndex, lFileIndexInGroup);
		String szName = "";
		String szThumbnailName = remDb.getFileName(lGroupIndex, lFileIndexInGroup);
		long lCaptureTime = remDb.getCaptureTime(lGroupIndex, lFileIndexInGroup);
		Date aCaptureTime = new Date(lCaptureTime);
		Calendar time = Calendar.getInstance();
		time.setTime(aCaptureTime);
		int year = time.get(Calendar.YEAR);
		int month = time.get(Calendar.MONTH);

		int day = time.get(Calendar.DATE);
		String szCaptureTimeFolder = Integer.toString(year) + "_" + String.format("%02d", month) + "_"
				+ String.format("%02d", day);

		// szName is the remote directory text between DCIM and its last separator, splitting on
		// '\' only when there is no '/'; /DCIM/100X/ gives 100X.
		if (szFullPath.lastIndexOf("/") == -1) {
			szName = szFullPath.substring(szFullPath.lastIndexOf("DCIM\\") + 5, szFullPath.lastIndexOf("\\"));
		} else {
			szName = szFullPath.substring(szFullPath.lastIndexOf("DCIM/") + 5, szFullPath.lastIndexOf("/"));
		}
		int lFileType = remDb.getFileType(lGroupIndex, lFileIndexInGroup);
		int msgType = 0;
		String baseFolder = null;
		// Full images go under the dated DCIM folder plus szName, with bursts and time lapses in a
		// per-action group subfolder; getAvailablePath returns the path used inside that folder.
		if (lImageType == 1) { // full image
			baseFolder = getStorageFolder(szCaptureTimeFolder);
			if (lFileType == 3) { // burst
				String fullFolder = concatName("BurstGroup_", szBurstGrpTimeFolder);
				state.szStorageFullPath = FileNameUtil.getAvailablePath(baseFolder
						+ szName + "/" + fullFolder + "/", szThumbnailName);
			} else if (lFileType == 2) { // time lapse
				String fullFolder = concatName("TimeLapseGroup_", szBurstGrpTimeFolder);
				state.szStorageFullPath = FileNameUtil.getAvailablePath(baseFolder
						+ szName + "/" + fullFolder + "/", szThumbnailName);
			} else {
				state.szStorageFullPath = FileNameUtil.getAvailablePath(baseFolder
						+ szName + "/", szThumbnailName);
			}
		} else if (lImageType == 4) { // thumbnail
			String folder;
			if (szFullPath.lastIndexOf("/") == -1) {
				folder = szFullPath.substring(szFullPath.lastIndexOf("DCIM\\") + 5, szFullPath.lastIndexOf("\\"));
			} else {
				folder = szFullPath.substring(szFullPath.lastIndexOf("DCIM/") + 5, szFullPath.lastIndexOf("/"));
			}
			baseFolder = StoragePaths.tnThumbnailDir;
			String filepath = StoragePaths.tnThumbnailDir + folder + "/";
			String filename;
			if (FileNameUtil.isVideoExtension(FileNameUtil.getExtension(szThumbnailName))) {
				filename = FileNameUtil.replaceExtension(szThumbnailName, "thm");
			} else {
				filename = szThumbnailName;
			}

			state.szStorageFullPath = filepath + filename;

		} else if (lImageType == 2) { // slideshow
			String folder;
			if (szFullPath.lastIndexOf("/") == -1) {
				folder = szFullPath.substring(szFullPath.lastIndexOf("DCIM\\") + 5, szFullPath.lastIndexOf("\\"));
			} else {
				folder = szFullPath.substring(szFullPath.lastIndexOf("DCIM/") + 5, szFullPath.lastIndexOf("/"));
			}
			baseFolder = StoragePaths.largeThumbnailDir;
			String filepath = StoragePaths.largeThumbnailDir + folder + "/";
			String filename = szThumbnailName;

			state.szStorageFullPath = filepath + filename;

		}

		// Maps the image type to the request code and to the reply waitDownloadDone expects;
		// thumbnails of file types 1 and 5 use 17026, the code of image type 2, instead of 17028.
		switch (lImageType) {
		case 0:
			log("Image Type Error", 4);
			break;
		case 1:
			msgType = 17025;
			break;
		case 2:
			msgType = 17026;
			break;
		case 3:
			msgType = 17027;
			break;
		case 4:
			if (lFileType != 1 && lFileType != 5) {
				msgType = 17028;
			} else {
				msgType = 17026;
			}
			break;
		}

		log("test szStorageFullPath " + state.szStorageFullPath, 4);
		// Compares canonical forms, so a remote name with .. segments that would leave the base
		// folder fails the job with 1 before any request is sent.
		if (baseFolder != null && !isInsideFolder(baseFolder, state.szStorageFullPath)) {
			log("Storage path outside of storage folder: " + state.szStorageFullPath, 4);
			return 1;
		}
		/* Start download file commend */

		UiMessage downloadFile = new UiMessage(msgType);

		// The remote side gets its directory with backslashes from toWindowsPath; the phone folder
		// and file name are split from szStorageFullPath at its last '/'.
		downloadFile.put("TargetFilePath", toWindowsPath(remDb.getDirectoryPath(lGroupIndex,
					lFileIndexInGroup)));
		downloadFile.put("TargetFileName", remDb.getFileName(lGroupIndex,
				lFileIndexInGroup));

		downloadFile.put("StorageFilePath",
					state.szStorageFullPath.substring(0, state.szStorageFullPath.lastIndexOf("/") + 1));
		downloadFile.put("StorageFileName", state.szStorageFullPath.substring(state.szStorageFullPath.lastIndexOf("/") + 1,
					state.szStorageFullPath.length()));
		uiMng.sendRemoteMessage(downloadFile);

		/* Wait for download file done */
		return waitDownloadDone(msgType);
	}

	/**
	 * Polls mUo every 50 ms until the cancel flag is set. Returns 0 once the replyWhat reply with
	 * result 0 and an 18185 have both arrived, in either order; returns 1 at once on a non-zero
	 * replyWhat result or on 18179; other types are logged and dropped.
	 */
	private int waitDownloadDone(int replyWhat) {
		boolean bDownloadDown = false;
		boolean bDownloadResult = false;
		UiMessage dataUiMsg = null;
		while (state.mIsCancel == false) {
			try {
				dataUiMsg = state.mUo.poll(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (dataUiMsg != null) {
				int receiveMessageType = dataUiMsg.getWhat();
				if (receiveMessageType == replyWhat) {
					if (dataUiMsg.getInt("result") == 0) {
						bDownloadDown = true;
					} else {
						return 1;
					}
				} else if (receiveMessageType == 18185) {
					bDownloadResult = true;
				} else if (receiveMessageType == 18179) {
					return 1;
				} else {
					log("WaitDownloadDone not handle "
							+ receiveMessageType, 4);
				}

				if (bDownloadDown == true && bDownloadResult == true) {
					return 0;
				}
			}
		}

		// Reached only through cancel; clearing isPendingCancel keeps the 12293 case from
		// reporting this cancel a second time.
		state.isPendingCancel = false;
		return 2;
	}

	/**
	 * For full images (type 1), copies the remote record's metadata into a local entry for the
	 * downloaded file, commits and reloads locDb's view, returning the local group used. Any other
	 * image type only sets the remote downloaded flag and returns -1.
	 */
	private int updateLocalDatabase(int lGroupIndex, int lFileIndexInGroup, int lImageType, int lLastLocalGroupIndex,
			long captureTime) {
		int lGroupIndexLocal = -1;
		String strFileName;
		String strDirectory;
		long fileSize;
		int fileType;
		int lOrientation;
		int lWidth;
		int lHeight;
		int widthForInsert;
		int heightForInsert;
		long captureTimeForInsert;
		int sequenceForInsert;
		boolean bOwnVideoThumbnail;
		boolean bProtected;
		boolean bIsAutoSave;
		String strFullPath;
		if (lImageType == 1) {
			strFileName = getFileName(state.szStorageFullPath);
			strDirectory = getDirectory(state.szStorageFullPath);
			fileSize = remDb.getFileSize(lGroupIndex,
					lFileIndexInGroup);
			fileType = remDb.getFileType(lGroupIndex, lFileIndexInGroup);
			lOrientation = remDb.getOrientation(lGroupIndex,
					lFileIndexInGroup);
			lWidth = remDb.getWidth(lGroupIndex, lFileIndexInGroup);
			lHeight = remDb.getHeight(lGroupIndex, lFileIndexInGroup);
			sequenceForInsert = remDb.getSequenceNumber(lGroupIndex,
					lFileIndexInGroup);
			captureTimeForInsert = remDb.getCaptureTime(lGroupIndex,
					lFileIndexInGroup);
			bOwnVideoThumbnail = remDb.hasOwnVideoThumbnail(lGroupIndex,
					lFileIndexInGroup);
			bProtected = remDb.isProtected(lGroupIndex, lFileIndexInGroup);
			bIsAutoSave = remDb.isAutoSave(lGroupIndex, lFileIndexInGroup);
			strFullPath = state.szStorageFullPath;
			// A width or height of -1 in the remote record is replaced by the value from the
			// downloaded file's EXIF, cast to short first, so 40000 becomes -25536.
			if (lWidth == -1) {
				lWidth = (short) ExifUtils.getImageWidth(strFullPath);
			}
			widthForInsert = lWidth;
			if (lHeight == -1) {
				lHeight = (short) ExifUtils.getImageLength(strFullPath);
			}
			heightForInsert = lHeight;

			// -1 opens a new local group one past the current last index and keeps the remote
			// child index, so last group 7 gives 8; otherwise the file joins the given group at
			// the index from resolveChildIndex.
			if (lLastLocalGroupIndex == -1) {
				lGroupIndexLocal = locDb.getLastGroupIndex() + 1;
				state.cs.mediaGroups.insertLocalFile(strFileName, strDirectory, fileSize, fileType, lOrientation, widthForInsert,
						heightForInsert, sequenceForInsert, captureTimeForInsert, captureTime,
						lGroupIndexLocal, lFileIndexInGroup, true, true, true, true, bOwnVideoThumbnail, bProtected,
						bIsAutoSave);

			} else {
				state.cs.mediaGroups.insertLocalFile(strFileName, strDirectory, fileSize, fileType, lOrientation, widthForInsert,
						heightForInsert, sequenceForInsert, captureTimeForInsert, captureTime,
						lLastLocalGroupIndex, resolveChildIndex(lLastLocalGroupIndex, lFileIndexInGroup), true, true,
						true, true, bOwnVideoThumbnail, bProtected, bIsAutoSave);
				lGroupIndexLocal = lLastLocalGroupIndex;
			}

			// Committed first, then a fresh type 1 view for the current page is set on locDb and
			// refreshed.
			state.cs.mediaGroups.commitLocal();
			log("Debug 1", 4);
			locDb.dump();
			locDb.setView(state.cs.mediaGroups.createView(1, state.cs.pageIndex, false));
			log("Debug 2", 4);
			locDb.dump();
			locDb.refresh();
		} else {

			log("Debug 3", 4);
			remDb.dump();

			updateDownloadFlag(lGroupIndex, lFileIndexInGroup, lImageType, true);
		}
		return lGroupIndexLocal;

	}

	/**
	 * Sets one remote downloaded flag chosen by image type, then commits and refreshes remDb;
	 * types other than 2, 4 and 5, including 1, change nothing.
	 */
	private void updateDownloadFlag(int lGroupIndex, int lFileIndexInGroup, int lImageType, boolean bDownloadFlag) {
		log("UpdateDownloadFlag lGroupIndex " + lGroupIndex + " lFileIndexInGroup " + lFileIndexInGroup + " lImageType "
				+ lImageType + " bDownload " + bDownloadFlag, 4);
		switch (lImageType) {
		case 2: // slideshow
			state.cs.mediaGroups.setSlideshowDownloaded(lGroupIndex, lFileIndexInGroup, bDownloadFlag);
			state.cs.mediaGroups.commitRemote();
			remDb.refresh();

			break;
		case 5: // quick view
			state.cs.mediaGroups.setQuickViewDownloaded(lGroupIndex, lFileIndexInGroup, bDownloadFlag);
			state.cs.mediaGroups.commitRemote();
			remDb.refresh();

			break;
		case 4: // thumbnail
			state.cs.mediaGroups.setThumbnailDownloaded(lGroupIndex, lFileIndexInGroup, bDownloadFlag);

			state.cs.mediaGroups.commitRemote();
			remDb.refresh();

			break;

		}
	}

	/**
	 * Sends the stop request 17030 and waits with no time limit: 18185 or 18186 return 0, while
	 * 18179 or a 17030 reply with non-zero result return 1; a 17030 reply with result 0 keeps it
	 * waiting. It ignores the cancel flag, which is still set when this runs.
	 */
	private int waitDownloadResult() {
		UiMessage downloadCancel = new UiMessage(17030);
		uiMng.sendRemoteMessage(downloadCancel);

		UiMessage dataUiMsg = null;
		while (true) {
			try {
				dataUiMsg = state.mUo.poll(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (dataUiMsg != null) {
				int receiveMessageType = dataUiMsg.getWhat();
				if (receiveMessageType == 17030) {
					if (dataUiMsg.getInt("result") == 0) {
						continue;
					} else {
						state.state = 0;
						return 1;
					}
				} else if (receiveMessageType == 18186) {
					state.state = 0;
					return 0;
				} else if (receiveMessageType == 18185) {
					state.state = 0;
					return 0;
				} else if (receiveMessageType == 18179) {
					state.state = 0;
					return 1;
				} else {
					log("WaitDownloadDone not hangle "
									+ receiveMessageType, 4);

				}
			}
		}
	}

	/**
	 * Sends 17029 with the remote path in backslash form and blocks in waitForAction for the
	 * reply, discarding any other queued replies meanwhile; returns 0 only when the reply's result
	 * is 0.
	 */
	private int deleteDscFile(int lGroupIndex, int lFileIndexInGroup) {
		log("DeleteDscFile " + lGroupIndex + " " + lFileIndexInGroup, 4);
		ArrayList<Integer> uiConfirmAction = new ArrayList<Integer>();
		String szFullPath = remDb.getFullPath(lGroupIndex, lFileIndexInGroup);
		UiMessage uiMsg = new UiMessage(17029);
		log("TargetFullPath " + toWindowsPath(szFullPath), 4);
		uiMsg.put("TargetFullPath", toWindowsPath(szFullPath));
		uiMng.sendRemoteMessage(uiMsg);
		uiConfirmAction.add(17029);
		UiMessage dataUiMsg = waitForAction(uiConfirmAction);
		int lRetVal = dataUiMsg.getInt("result");
		if (lRetVal != 0) {
			return 1;
		}

		return 0;
	}

	/**
	 * Sends 17248 and returns 0 without waiting; the reply comes back through the 17248 case of
	 * handleRemoteMessage, which inserts the reported files.
	 */
	private int getMediaInfo(String szFileIndex) {
		UiMessage getmediaInfo = new UiMessage(17248);
		log("GetMediaInfo FileIndex " + szFileIndex, 2);
		getmediaInfo.put("FileIndex", szFileIndex);
		uiMng.sendRemoteMessage(getmediaInfo);
		return 0;
	}

	/**
	 * Removes the entry from the remote side of mediaGroups and commits it before a type 2 view
	 * for the current page is rebuilt on remDb.
	 */
	private void deleteDscFileUpdate(int lGroupIndex, int lFileIndexInGroup) {

		/* Delete child file on remote database */
		state.cs.mediaGroups.deleteRemoteFile(lGroupIndex, lFileIndexInGroup);

		state.cs.mediaGroups.commitRemote();
		/* Update remote thumbnail */
		log("DeleteDscFileUpdate before", 4);

		remDb.dump();

		remDb.refresh();

		remDb.setView(state.cs.mediaGroups.createView(2, state.cs.pageIndex, false));
		log("DeleteDscFileUpdate after", 4);

		remDb.dump();
		remDb.refresh();
	}

	/**
	 * Local counterpart of deleteDscFileUpdate: removes the entry from the local side, commits,
	 * then sets a new type 1 view on locDb.
	 */
	private void deleteUpdate(int lGroupIndex, int lFileIndexInGroup) {
		locDb.dump();
		locDb.refresh();
		locDb.refresh();
		/* Delete child file on local database */
		state.cs.mediaGroups.deleteLocalFile(lGroupIndex, lFileIndexInGroup);

		state.cs.mediaGroups.commitLocal();
		locDb.setView(state.cs.mediaGroups.createView(1, state.cs.pageIndex, false));
		log("Delete Update", 4);
		/* Update local thumbnail */
		locDb.dump();
		locDb.refresh();
		locDb.refresh();

	}

	/**
	 * Deletes the file at the path stored in locDb and, for file types 1 and 5, the thm file
	 * beside it, the same pair a full download creates.
	 */
	private void deletePhoneFile(int lGroupIndex, int lFileIndexInGroup) {
		log("DeletePhoneFile " + lGroupIndex + " " + lFileIndexInGroup, 4);
		int fileType = locDb.getFileType(lGroupIndex, lFileIndexInGroup);
		String fullPath = locDb.getFullPath(lGroupIndex, lFileIndexInGroup);
		/* Delete file on phone storage */
		log("Delete File " + fullPath, 4);
		FileNameUtil.deleteFile(fullPath,uiMng);
		if (fileType == 1 || fileType == 5) {

			String mpoThumbPath = FileNameUtil.replaceExtension(fullPath, "thm");
			log("Delete File " + mpoThumbPath, 4);
			FileNameUtil.deleteFile(mpoThumbPath,uiMng);


		}

	}

	// The folder is named after the current date; the given capture date is not used.
	private String getStorageFolder(String szCaptureTimeFolder) {
		Calendar time = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		String dateFormat = sdf.format(time.getTime());

		return StoragePaths.dcimDir + "/"
				+ dateFormat + "/";

	}

	private String concatName(String strPre, String strPost) {
		return strPre + strPost;
	}

	/**
	 * English-locale stamp down to the millisecond, so two actions started in the same second
	 * still get different group folders.
	 */
	private String getFormattedDate() {
		Calendar time = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
		return sdf.format(time.getTime());
	}

	/**
	 * A result of -1 is logged as a connection error and the message is dropped whatever its type.
	 * Event types update the remote database directly, and reply types that a waiting job needs
	 * are copied into mUo.
	 */
	public void handleRemoteMessage(Message message) {
		UiMessage uiMsg = new UiMessage(message);
		boolean result = uiMsg.getInt("result") == -1;
		if (result == true) {
			log("CONNECTION ERROR!", 0);
		} else {
			switch (message.what) {
			/* Description: Return GetMediaInfo */
			case 17248:
				ArrayList<ServiceConfig> a_sConfig = (ArrayList<ServiceConfig>) uiMsg.getHolder("ReceiveFileInfo").getValue();
				log("MSG_REMOTE_STATE_MEDIA_INFO:" + a_sConfig.size(), 2);
				long lCaptureTime = -1;
				// The path is split at its last backslash only. lCaptureTime lives outside the
				// loop, so an entry with no date or an unparsable one keeps the previous entry's
				// time, -1 for the first.
				for (int i = 0; i < a_sConfig.size(); i++) {
					String szFullPath = a_sConfig.get(i).fileFullPath;
					String directory = szFullPath.substring(0, szFullPath.lastIndexOf("\\") + 1);
					String filename = szFullPath.substring(szFullPath.lastIndexOf("\\") + 1, szFullPath.length());
					// A non-numeric fileType throws NumberFormatException, which nothing here
					// catches.
					int iDataType = Integer.parseInt(a_sConfig.get(i).fileType);
					long lFileSize = a_sConfig.get(i).fileSize;
					int lGroupIndex = a_sConfig.get(i).groupIndex;
					int wFileCountInGroup = a_sConfig.get(i).groupTotalFile;
					int wFileIndexInGroup = a_sConfig.get(i).fileIndex;
					int lOrientation = a_sConfig.get(i).fileOrientation;
					boolean showThumb = true;
					// When preRecTime equals 17987, the file is stored with its thumbnail
					// hidden.
					if (a_sConfig.get(i).preRecTime == 17987) {
						showThumb = false;
					}
					try {
						if (a_sConfig.get(i).fileCreateDate != null) {
							if (a_sConfig.get(i).fileCreateTime != null) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
								lCaptureTime = sdf.parse(a_sConfig.get(i).fileCreateDate + a_sConfig.get(i).fileCreateTime).getTime();
							} else {
								SimpleDateFormat simpleTime = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
								lCaptureTime = simpleTime.parse(a_sConfig.get(i).fileCreateDate).getTime();
							}
						} else {
							log("lCaptureTime is null!!", 0);
						}
					} catch (ParseException e) {
						e.printStackTrace();

					}
					boolean bProtected = a_sConfig.get(i).attributeBit0;
					boolean bAutoSave = a_sConfig.get(i).attributeBit1;
					boolean bSecure = a_sConfig.get(i).attributeBit2;
					int sequenceNumber = a_sConfig.get(i).videoDuration;
					int lWidth = a_sConfig.get(i).width;
					int lHeight = a_sConfig.get(i).height;
					log(Logger.getCallerInfo() + "i=" + i + "lFileType " + iDataType + "lFileSize " + lFileSize
									+ "lGroupIndex " + lGroupIndex + "wFileCountInGroup " + wFileCountInGroup
									+ "wFileIndexInGroup " + wFileIndexInGroup + "lOrientation " + lOrientation
									+ "lCaptureTime " + lCaptureTime + "protected " + bProtected + "lWidth " + lWidth
									+ "lHeight " + lHeight + " showThumb?:" + showThumb,
							4);
					// Inserted with the three download flags false; the commit and view rebuild
					// happen once per file, not once per message.
					state.cs.mediaGroups.insertRemoteFile(filename, directory, lFileSize, iDataType,
							lOrientation, lWidth, lHeight, sequenceNumber, lCaptureTime, 0, lGroupIndex,
							wFileIndexInGroup, false, false, false, showThumb, bProtected, bAutoSave, bSecure, "");
					state.cs.mediaGroups.commitRemote();
					remDb.setView(state.cs.mediaGroups.createView(2, state.cs.pageIndex, false));
					/* test */
					log("Capture Done Test ", 4);
					remDb.dump();
					remDb.refresh();
				}
				break;
			/* Add newly captured files to the remote database */
			case 17924:
			case 17966:
			case 17967:
			case 17974:
				ArrayList<ServiceConfig> a_sConfig3 = (ArrayList<ServiceConfig>) uiMsg.getHolder("ReceiveFileInfo").getValue();
				log("CAPTURE_DONE2:" + a_sConfig3.size(), 3);
				long lCaptureTime3 = -1;
				for (int i = 0; i < a_sConfig3.size(); i++) {
					String szFullPath = a_sConfig3.get(i).fileFullPath;
					// Separators are turned into '/' before splitting, so paths in either style
					// split the same way.
					szFullPath = szFullPath.replace("\\", "/");
					String directory = szFullPath.substring(0, szFullPath.lastIndexOf("/") + 1);
					String filename = szFullPath.substring(szFullPath.lastIndexOf("/") + 1, szFullPath.length());
					int iDataType = Integer.parseInt(a_sConfig3.get(i).fileType);
					long lFileSize = a_sConfig3.get(i).fileSize;
					int lGroupIndex = a_sConfig3.get(i).groupIndex;
					int wFileCountInGroup = a_sConfig3.get(i).groupTotalFile;
					int wFileIndexInGroup = a_sConfig3.get(i).fileIndex;
					int lOrientation = a_sConfig3.get(i).fileOrientation;
					try {
						if (a_sConfig3.get(i).fileCreateDate != null) {
							if (a_sConfig3.get(i).fileCreateTime != null) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
								lCaptureTime3 = sdf.parse(a_sConfig3.get(i).fileCreateDate + a_sConfig3.get(i).fileCreateTime).getTime();
							} else {
								SimpleDateFormat simpleTime = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
								lCaptureTime3 = simpleTime.parse(a_sConfig3.get(i).fileCreateDate).getTime();
							}
						} else {
							log("lCaptureTime is null!!", 0);
						}
					} catch (ParseException e) {
						e.printStackTrace();

					}

					boolean bProtected = a_sConfig3.get(i).attributeBit0;
					boolean bAutoSave = a_sConfig3.get(i).attributeBit1;
					boolean bSecure = a_sConfig3.get(i).attributeBit2;
					int sequenceNumber = a_sConfig3.get(i).videoDuration;
					int lWidth = a_sConfig3.get(i).width;
					int lHeight = a_sConfig3.get(i).height;
					log("lFileType " + iDataType + "lFileSize " + lFileSize + "lGroupIndex " + lGroupIndex
									+ "wFileCountInGroup " + wFileCountInGroup + "wFileIndexInGroup " + wFileIndexInGroup
									+ "lOrientation " + lOrientation + "lCaptureTime " + lCaptureTime3 + "protected "
									+ bProtected + "lWidth " + lWidth + "lHeight " + lHeight,
							4);
					state.cs.mediaGroups.insertRemoteFile(filename, directory, lFileSize, iDataType,
							lOrientation, lWidth, lHeight, sequenceNumber, lCaptureTime3, 0, lGroupIndex, wFileIndexInGroup,
							false, false, false, true, bProtected, bAutoSave, bSecure, "");
					state.cs.mediaGroups.commitRemote();
					remDb.setView(state.cs.mediaGroups.createView(2, state.cs.pageIndex, false));
					/* test */
					log("Capture Done Test ", 4);
					remDb.dump();
					remDb.refresh();
				}
				break;
			// Clears every remote entry and reloads remDb from the resulting empty type 2 view.
			case 17933: // format done
				state.cs.mediaGroups.clearRemote();
				state.cs.mediaGroups.commitRemote();
				log("MSG_REMOTE_EVENT_FORMAT_DONE before", 4);
				remDb.dump();
				remDb.refresh();

				remDb.setView(state.cs.mediaGroups.createView(2, state.cs.pageIndex, false));
				log("MSG_REMOTE_EVENT_FORMAT_DONE after", 4);
				remDb.dump();
				remDb.refresh();
				break;
			// Applies each reported deletion with deleteDscFileUpdate, the same update used after
			// a delete this controller requested itself.
			case 17973: // files deleted on the camera
				ArrayList<ServiceConfig> a_sConfig2 = (ArrayList<ServiceConfig>) uiMsg.getHolder("ReceiveFileInfo").getValue();
				log("MSG_REMOTE_DSC_DELETE_FILE_DONE:" + a_sConfig2.size(), 3);
				for (int i = 0; i < a_sConfig2.size(); i++) {
					deleteDscFileUpdate(a_sConfig2.get(i).groupIndex, a_sConfig2.get(i).fileIndex);
				}
				break;
			// These events carry only a FileIndex; the file's details arrive later as a 17248
			// reply.
			case 17975:
			case 17976:
			case 17977:
			case 17987:
				/* Request the media info of the reported file */
				String strFileIndex = uiMsg.getString("FileIndex");
				getMediaInfo(strFileIndex);
				break;

			/* Results awaited by the download and delete loops */
			case 16902:
			case 17025:
			case 17026:
			case 17027:
			case 17028:
			case 17029:
			case 17030:
			case 18179:
			case 18185:
			case 18186:
				try {
					// put blocks while the 20-slot queue is full. This message type must be listed
					// here for the wait loops to ever see it. A copy is queued: the main Looper
					// recycles the original once it is dispatched.
					state.mUo.put(new UiMessage(Message.obtain(message)));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * Drops every unread reply; called before a job sends its first request.
	 */
	private void clearQueue() {
		state.mUo.clear();
	}

	/**
	 * 12328 carries the non-zero code that ended the job, 1 in every caller here.
	 */
	private void sendDownloadFail(int lDownloadState) {
		UiMessage downloadResult = new UiMessage(12328);
		downloadResult.put("result", lDownloadState);
		uiMng.sendUiMessage(downloadResult);
	}

	private void sendCancelDone() {
		UiMessage cancelResult = new UiMessage(12327);
		uiMng.sendUiMessage(cancelResult);
	}

	/**
	 * Turns every '/' into '\', so /DCIM/100X/a.jpg becomes \DCIM\100X\a.jpg.
	 */
	private String toWindowsPath(String szFullPath) {
		return szFullPath.replace("/", "\\");
	}

	/**
	 * Resolves both paths with getCanonicalPath, which drops . and .. segments, then accepts the
	 * base itself or anything under base plus a separator, so /data/dcim2 is not counted as inside
	 * /data/dcim; an IOException counts as outside.
	 */
	private static boolean isInsideFolder(String baseDir, String fullPath) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Keeps the requested child index unless locDb already has a child there, in which case it
	 * uses one past the group's last child; if group 3 holds children 0 and 1 and 1 is requested,
	 * 2 is used.
	 */
	private int resolveChildIndex(int lGroupIndexInser, int lChildIndexInsert) {
		if (locDb.containsChild(lGroupIndexInser, lChildIndexInsert)) {
			return locDb.getLastChildIndex(lGroupIndexInser) + 1;
		} else {
			return lChildIndexInsert;
		}
	}

}
