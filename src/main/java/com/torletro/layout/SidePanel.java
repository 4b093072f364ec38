/*
 * Runs the side panel page: it wires the location, cloud, transfer-row and about buttons to a
 * PlayerCallback listener, and mirrors download and upload progress into four rows. activate
 * rebinds the rows, looks up the buttons, installs click handlers and registers this page as an
 * observer of the DownloadManager and UploadManager instances; release unregisters it and drops
 * the button references. Each update copies the progress fields into final locals and posts a
 * Runnable through runOnUiThread, which writes into an ItemInfo and rebinds its row through
 * bindItem. Error dialogs go through the web dialog bridge and appear at most once per ErrorType
 * until some transfer reports finished and clears blockedErrors.
 */
package com.torletro.layout;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torletro.async.CallbackAdapter;
import com.torletro.core.MediaLocation;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.mediacloud.CloudClient;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.download.DownloadProgress;
import com.torletro.spark.download.DownloadTask;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.upload.UploadMode;
import com.torletro.spark.upload.UploadProgress;
import com.torletro.widget.SingleLineTextView;
import com.torletro.widget.WebDialogBridge;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class SidePanel extends BasePage implements Observer
{
	private final static String TAG = SidePanel.class.getSimpleName();

	/**
	 * Gates the local device, cloud and home media clicks; the transfer, refresh and about buttons
	 * ignore it.
	 */
	boolean isInSidePanel = false;
	/**
	 * May be null at any time; every handler checks it before calling.
	 */
	PlayerCallback sidePanelListener = null;
	/**
	 * Set in the constructor; release calls its release and then sets it to null.
	 */
	CloudClient cloudManager = null;
	private View localDeviceButton;
	private View clCloudButton;
	private View homeMediaButton;
	private View refreshLocalDeviceButton;
	private View refreshCLCloudButton;
	private View refreshHomeMediaButton;
	/**
	 * The location that updateHighlight marks as selected; it starts as Local.
	 */
	private MediaLocation highlightMediaLocation = MediaLocation.Local;
	/**
	 * Used as a set of ErrorType keys whose dialog has already been shown; the values are always
	 * Boolean.TRUE.
	 */
	ConcurrentHashMap blockedErrors = new ConcurrentHashMap();
	/**
	 * Per-row display state that outlives the views: visibility, the row text (message) and the
	 * bar value (progress).
	 */
	ItemInfo autoDownloadItem = new ItemInfo();
	ItemInfo downloadingItem = new ItemInfo();
	ItemInfo autoUploadItem = new ItemInfo();
	ItemInfo uploadingItem = new ItemInfo();

	/**
	 * Obtains the cloud client for this host once, and keeps it until release.
	 */
	public SidePanel(HufHost hufHost) {
		super(hufHost, PageId.SidePanel);

		cloudManager = CloudClient.getInstance(hufHost);
	}

	/**
	 * Observers are removed before the page is released so the managers stop calling update on it;
	 * the nulled buttons make updateHighlight skip every branch afterwards.
	 */
	public void release() {
		Log.v(TAG, "release");
		DownloadManager.getInstance().deleteObserver(this);
		UploadManager.getInstance(mHufHost).deleteObserver(this);
		super.release();

		cloudManager.release();
		cloudManager = null;
		homeMediaButton = null;
		clCloudButton = null;
		localDeviceButton = null;
		refreshHomeMediaButton = null;
		refreshCLCloudButton = null;
		refreshLocalDeviceButton = null;
	}

	public int getBGDrawable() {
		return R.drawable.medialocation_bg;
	}

	/**
	 * The rows are rebound from their ItemInfo state first, so progress recorded while no root
	 * view existed reappears; button setup needs a root view, host and core, but observer
	 * registration below runs regardless.
	 */
	public void activate() {
		this.refreshAutoDownload();
		this.refreshDownloading();
		this.refreshAutoUpload();
		this.refreshUploading();
		View rootView = getRootView();
		if (rootView != null) {
			HufHost hufHost = mHufHost;
			if (hufHost != null) {
				HufPalCore core = hufHost.getHufPalCore();

				if (core != null) {
					localDeviceButton = rootView.findViewById(R.id.BtnLocalDevice);
					clCloudButton = rootView.findViewById(R.id.BtnCLCloud);
					homeMediaButton = rootView.findViewById(R.id.BtnHomeMedia);
					refreshLocalDeviceButton = rootView.findViewById(R.id.BtnRefreshLocalDevice);
					refreshCLCloudButton = rootView.findViewById(R.id.BtnRefreshCLCloud);
					refreshHomeMediaButton = rootView.findViewById(R.id.BtnRefreshHomeMedia);

					// Called only after all six lookups, because it touches both the location
					// buttons and their refresh buttons.
					updateHighlight();

					// Forwards onPlaybackStart only while the page is in the side panel and a
					// listener is set.
					localDeviceButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if ((!isInSidePanel) || (sidePanelListener == null))
								return;
							sidePanelListener.onPlaybackStart();
						}
					});
					// When the core disables the cloud, the button is hidden and gets no click
					// handler.
					if (core.isEnableCLCloud()) {
						clCloudButton.setVisibility(View.VISIBLE);
						clCloudButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {

								if (isInSidePanel == true) {
									// On failure, NotifyListenerTask is posted to the UI thread so
									// the listener receives onPlaybackStop. On success, the result
									// is treated as a CloudException: a null result or any other
									// error goes on to connect, while API_UNSUPPORTED shows a
									// blocking warning instead.
									final CallbackAdapter listener = new CallbackAdapter() {
										@Override
										public void onFailure(Object obj) {
											if (mHufHost != null) {
												mHufHost.runOnUiThread(new NotifyListenerTask(SidePanel.this));
											}
										}

										@Override
										public void onSuccess(Object obj) {
											CloudException ce = (CloudException)obj;
											if (ce != null && ce.error == CloudError.API_UNSUPPORTED) {
												if (mHufHost != null) {
													WebDialogBridge bridge = (WebDialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
													if (bridge != null) {
														bridge.showBlockDialog(R.string.Warning_cloud_api_deprecated);
													}
												}
											} else {
												LayoutManager layoutManager = getLayoutManager();
												if (layoutManager != null) {
													// The worker is registered before connect is called;
													// when run, it posts NotifyListenerTask to the UI
													// thread.
													layoutManager.setPostSignInWorker(new Runnable() {
														public void run() {
															if (mHufHost != null) {
																mHufHost.runOnUiThread(new NotifyListenerTask(SidePanel.this));
															}
														}
													});
												}
												cloudManager.connect(mHufHost);
											}
										}
									};

									cloudManager.signIn(true, listener);
								}
							}
						});
					} else {
						clCloudButton.setVisibility(View.GONE);
					}
					// Home media follows the same visibility rule using the DMC switch, and its
					// click forwards onPlaybackPause under the same gate as the local device
					// button.
					if (core.isEnabledDMC()) {
						homeMediaButton.setVisibility(View.VISIBLE);
						homeMediaButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								if ((!isInSidePanel) || (sidePanelListener == null))
									return;
								sidePanelListener.onPlaybackPause();
							}
						});
					} else {
						homeMediaButton.setVisibility(View.GONE);
					}
					// Reads the count and fraction of the MANUAL upload task and forwards them
					// scaled to percent, for example 0.42 becomes 42.0; nothing is sent while
					// current is 0.
					rootView.findViewById(R.id.BtnUploading).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								UploadManager u_mgr = UploadManager.getInstance(mHufHost);
								int current = 0;
								int total = 0;
								float progress = 0.0f;

								if (u_mgr.taskQueue != null) {
									current = u_mgr.taskQueue.getTask(UploadMode.MANUAL).currentCount();
								}
								if (u_mgr.taskQueue != null) {
									total = u_mgr.taskQueue.getTask(UploadMode.MANUAL).totalCount();
								}
								if (u_mgr.taskQueue != null) {
									progress = u_mgr.taskQueue.getTask(UploadMode.MANUAL).progress();
								}
								if (current != 0) {
									sidePanelListener.updateProgress(current, total, progress * 100.0);
								}
							}
						}
					});
					// INVISIBLE hides the cancel buttons of both auto rows while keeping their
					// space in the layout.
					rootView.findViewById(R.id.BtnAutoUpload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
					rootView.findViewById(R.id.BtnAutoDownload).findViewById(R.id.btnCancelSidepanel).setVisibility(View.INVISIBLE);
					// Cancels only MANUAL uploads, and only when a listener is set.
					rootView.findViewById(R.id.BtnUploading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								UploadManager u_mgr = UploadManager.getInstance(mHufHost);
								if (u_mgr != null) {
									u_mgr.cancel(UploadMode.MANUAL);
								}
							}
						}
					});
					// Same as the uploading row, but each task lookup is null-checked, the manager
					// is refreshed before forwarding, and the values go to updateBuffer.
					rootView.findViewById(R.id.BtnDownloading).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								DownloadManager d_mgr = DownloadManager.getInstance();
								int current = 0;
								int total = 0;
								float progress = 0.0f;

								DownloadTask d_task;
								if (d_mgr.taskQueue != null) {
									d_task = d_mgr.taskQueue.getTask(DownloadMode.MANUAL);
									if (d_task != null) {
										current = d_task.currentCount();
									}
								}
								if (d_mgr.taskQueue != null) {
									d_task = d_mgr.taskQueue.getTask(DownloadMode.MANUAL);
									if (d_task != null) {
										total = d_task.totalCount();
									}
								}
								if (d_mgr.taskQueue != null) {
									d_task = d_mgr.taskQueue.getTask(DownloadMode.MANUAL);
									if (d_task != null) {
										progress = d_task.progress();
									}
								}
								d_mgr.refresh();
								if (current != 0) {
									sidePanelListener.updateBuffer(current, total, progress * 100.0);
								}
							}
						}
					});
					// Refresh follows the cancel, so the manager is asked to refresh after the
					// MANUAL downloads are cancelled.
					rootView.findViewById(R.id.BtnDownloading).findViewById(R.id.btnCancelSidepanel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								DownloadManager d_mgr = DownloadManager.getInstance();
								if (d_mgr != null) {
									d_mgr.cancel(DownloadMode.MANUAL);
									d_mgr.refresh();
								}
							}
						}
					});
					// All three refresh buttons forward onPlaybackResume whenever a listener is
					// set, whatever location is highlighted.
					rootView.findViewById(R.id.BtnRefreshLocalDevice).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								sidePanelListener.onPlaybackResume();
							}
						}
					});
					rootView.findViewById(R.id.BtnRefreshCLCloud).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								sidePanelListener.onPlaybackResume();
							}
						}
					});
					rootView.findViewById(R.id.BtnRefreshHomeMedia).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								sidePanelListener.onPlaybackResume();
							}
						}
					});
					// The about button forwards onPlaybackEnd.
					rootView.findViewById(R.id.ImageButtonAbout).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (sidePanelListener != null) {
								sidePanelListener.onPlaybackEnd();
							}
						}
					});
				}
			}
		}

		// refresh is called after addObserver, so any notification it causes already reaches this
		// page.
		DownloadManager d_mgr = DownloadManager.getInstance();
		d_mgr.addObserver(this);
		d_mgr.refresh();
		UploadManager.getInstance(mHufHost).addObserver(this);
	}

	public void deactivate() {

	}

	/**
	 * Each button that has been looked up is selected only if it matches highlightMediaLocation;
	 * the match shows its refresh button and bolds its label, and the others get GONE and normal
	 * type. For example, DLNA_DMS selects home media and hides the local and cloud refresh
	 * buttons. Each refresh button must be set whenever its main button is, which activate
	 * guarantees by looking them up together.
	 */
	private void updateHighlight() {
		if (localDeviceButton != null) {
			boolean selected = highlightMediaLocation == MediaLocation.Local;
			localDeviceButton.setSelected(selected);
			if (selected == true) {
				refreshLocalDeviceButton.setVisibility(View.VISIBLE);
			} else {
				refreshLocalDeviceButton.setVisibility(View.GONE);
			}
			((SingleLineTextView) localDeviceButton.findViewById(R.id.BtnLocalDeviceTextView)).setTypeface(null, (selected) ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (homeMediaButton != null) {
			boolean selected = highlightMediaLocation == MediaLocation.DLNA_DMS;
			homeMediaButton.setSelected(selected);
			if (selected == true) {
				refreshHomeMediaButton.setVisibility(View.VISIBLE);
			} else {
				refreshHomeMediaButton.setVisibility(View.GONE);
			}
			((SingleLineTextView) homeMediaButton.findViewById(R.id.BtnHomeMediaTextView)).setTypeface(null, (selected) ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (clCloudButton != null) {
			boolean selected = highlightMediaLocation == MediaLocation.CL_Cloud;
			clCloudButton.setSelected(selected);
			if (selected == true) {
				refreshCLCloudButton.setVisibility(View.VISIBLE);
			} else {
				refreshCLCloudButton.setVisibility(View.GONE);
			}
			((SingleLineTextView) clCloudButton.findViewById(R.id.BtnCLCloudTextView)).setTypeface(null, (selected) ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	public void postConfigChanged() {
	}

	public void preConfigChanged() {
	}

	/**
	 * Before activate has looked up the buttons, the value is only stored, and activate applies it
	 * through updateHighlight.
	 */
	public void setHighlightMediaLocation(MediaLocation highlightMediaLocation) {
		this.highlightMediaLocation = highlightMediaLocation;
		updateHighlight();
	}

	public void setIsInSidePanel(boolean isInSidePanel) {
		this.isInSidePanel = isInSidePanel;
	}

	public void setSidePanelListener(PlayerCallback sidePanelListener) {
		this.sidePanelListener = sidePanelListener;
	}

	/**
	 * Maps CloudException codes to a message and an ErrorType; other exceptions and unmapped codes
	 * are only logged, and no dialog is shown because errorType stays null. Without a bridge,
	 * nothing happens at all, not even logging.
	 */
	private void showError(final Exception e) {
		int messageId = -1;
		ErrorType errorType = null;
		WebDialogBridge bridge = (WebDialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
		if (bridge != null) {
			if (e instanceof CloudException) {
				// only license expiry and unmapped errors are logged
				switch (((CloudException)e).error) {
					case INVALID_ACCESS_TOKEN:
						messageId = R.string.Operation_failed_Need_sign_in;
						errorType = ErrorType.ACESS_TOKEN;
						break;
					case STORAGE_EXCEEDED:
					case UPLOAD_FAIL_STORAGE:
						messageId = R.string.Upload_failed_run_out_of_space;
						errorType = ErrorType.CLOUD_STORAGE;
						break;
					case UPLOAD_FAIL_LICENSE_EXPIRED:
						messageId = R.string.Upload_failed_license_expired;
						errorType = ErrorType.LICENSE_EXPIRED;
						Log.d(TAG, "ErrorType: " + (((CloudException)e)).error);
						break;
					case UNKNOWN_HOST:
					case CONNECTION_TIME_OUT:
					case SOCKET_TIME_OUT:
					case SERVICE_TEMPORARILY_UNAVAILABLE:
						messageId = R.string.Cannot_connect_to_CL_Drive;
						errorType = ErrorType.NETWORK_ISSUE;
						break;
					default:
						Log.d(TAG, "ErrorType: " + (((CloudException)e)).error);
						break;
				}
			} else {
				Log.d(TAG, "ErrorException", e);
			}
			// Holding the lock across the check and the put means that concurrent calls with the
			// same error type show a single dialog.
			synchronized (blockedErrors) {
				// messageId starts at -1, so this test passes only for the mapped cases.
				if (errorType != null && messageId > 0 && blockedErrors.containsKey(errorType) != true) {
					blockedErrors.put(errorType, Boolean.TRUE);
					bridge.showBlockDialog(messageId);
				}
			}
		}
	}

	/**
	 * visibility goes straight to setVisibility, so it must hold View.VISIBLE, INVISIBLE or GONE.
	 * progress is the bar's progress value.
	 */
	private static void bindItem(View view, ItemInfo info) {
		view.setVisibility(info.visibility);
		// The text and the bar are looked up by ids shared by all four rows; the null checks let a
		// row without them still get its visibility.
		SingleLineTextView text = (SingleLineTextView)view.findViewById(R.id.TextViewDescriptionSidepanel);
		if (text != null) {
			text.setText(info.message);
		}
		ProgressBar bar = (ProgressBar)view.findViewById(R.id.progressBarSidepanel);
		if (bar != null) {
			bar.setProgress(info.progress);
		}
	}

	/**
	 * This does nothing when there is no root view or no row; the ItemInfo keeps the state so that
	 * activate can apply it later. The three methods below work the same way.
	 */
	final void refreshAutoDownload() {
		View v = getRootView();
		if (v != null) {
			View _v = v.findViewById(R.id.BtnAutoDownload);
			if (_v != null) {
				bindItem(_v, autoDownloadItem);
			}
		}
	}

	final void refreshDownloading() {
		View v = getRootView();
		if (v != null) {
			View _v = v.findViewById(R.id.BtnDownloading);
			if (_v != null) {
				bindItem(_v, downloadingItem);
			}
		}
	}

	final void refreshAutoUpload() {
		View v = getRootView();
		if (v != null) {
			View _v = v.findViewById(R.id.BtnAutoUpload);
			if (_v != null) {
				bindItem(_v, autoUploadItem);
			}
		}
	}

	final void refreshUploading() {
		View v = getRootView();
		if (v != null) {
			View _v = v.findViewById(R.id.BtnUploading);
			if (_v != null) {
				bindItem(_v, uploadingItem);
			}
		}
	}

	/**
	 * This returns early once the host or the root view is gone, and it drops reports with a
	 * negative count. The fields are copied into final locals so that the posted Runnable can
	 * capture them.
	 */
	public void update(Observable observable, Object object)
	{
		final HufHost hufHost = mHufHost;
		if (hufHost == null) {
			return;
		}
		View v = getRootView();
		if (v == null) {
			return;
		}
		if (observable instanceof DownloadManager) {
			DownloadProgress progress = (DownloadProgress)object;
			final DownloadMode mode = progress.mode;
			final boolean finished = progress.finished;
			final int current = progress.current;
			final int total = progress.total;
			final int resultCode = progress.resultCode;
			final float progressValue = progress.progress;
			final Exception error = progress.error;
			if (current < 0 || total < 0) {
				return;
			}
			// The error is shown on the calling thread before the row update is posted.
			if (error != null) {
				Log.i(TAG, "Observer.update with error", error);
				showError(error);
			}
			// While running, the auto row is hidden and the downloading row shows, for example,
			// current 3, total 10 and 0.25 as "(3/10)" with a bar of 25. On finish, the row hides
			// and a toast picks between cancelled (resultCode 0 with an InterruptedException),
			// completed (resultCode 0 otherwise) and with error (any nonzero code). The listener
			// is called in both cases, with the finished flag.
			if (DownloadMode.MANUAL == mode) {
				hufHost.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finished == false) {
							autoDownloadItem.visibility = View.GONE;
							refreshAutoDownload();
							downloadingItem.visibility = View.VISIBLE;
							downloadingItem.message = hufHost.getString(R.string.Downloading) + " (" + current + "/" + total + ")";
							downloadingItem.progress = (int)(progressValue * 100.0);
							refreshDownloading();
						} else {
							blockedErrors.clear();
							downloadingItem.visibility = View.GONE;
							refreshDownloading();
							if (resultCode == 0) {
								if (error != null && error instanceof InterruptedException) {
									Toast.makeText(hufHost, hufHost.getString(R.string.Download_cancelled), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(hufHost, hufHost.getString(R.string.Downloading_Completed_), Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(hufHost, hufHost.getString(R.string.Download_complete_with_error), Toast.LENGTH_SHORT).show();
							}
						}
						if (sidePanelListener != null) {
							sidePanelListener.updateBufferForced(current, total, progressValue * 100.0, finished);
						}
					}
				});
			} else if (DownloadMode.AUTO == mode && v.findViewById(R.id.BtnDownloading).getVisibility() != View.VISIBLE) {
				hufHost.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finished == false) {
							autoDownloadItem.visibility = View.VISIBLE;
							autoDownloadItem.message = hufHost.getString(R.string.Playlist_Syncing) + " (" + current + "/" + total + ")";
							autoDownloadItem.progress = (int)(100.0 * progressValue);
							refreshAutoDownload();
						} else {
							blockedErrors.clear();
							autoDownloadItem.visibility = View.GONE;
							refreshAutoDownload();
						}
					}
				});
			}
		} else if (observable instanceof UploadManager) {
			UploadProgress progress = (UploadProgress)object;
			final UploadMode mode = progress.mode;
			final boolean finished = progress.finished;
			final int current = progress.current;
			final int total = progress.total;
			final int resultCode = progress.resultCode;
			final float progressValue = progress.progress;
			final Exception error = progress.error;
			if (current < 0|| total < 0) {
				return;
			}
			if (error != null) {
				Log.i(TAG, "Observer.update with error", error);
				showError(error);
			}
			// This mirrors the download branch, using upload strings and updateProgressForced.
			if (UploadMode.MANUAL == mode) {
				hufHost.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (finished == false) {
							autoUploadItem.visibility = View.GONE;
							refreshAutoUpload();
							uploadingItem.visibility = View.VISIBLE;
							uploadingItem.message = hufHost.getString(R.string.Uploading) + " (" + current + "/" + total + ")";
							uploadingItem.progress = (int)(progressValue * 100.0);
							refreshUploading();
						} else {
							blockedErrors.clear();
							uploadingItem.visibility = View.GONE;
							refreshUploading();
							if (resultCode == 0) {
								if (error != null && error instanceof InterruptedException) {
									Toast.makeText(hufHost, hufHost.getString(R.string.Upload_cancelled), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(hufHost, hufHost.getString(R.string.Upload_complete), Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(hufHost, hufHost.getString(R.string.Upload_complete_with_error), Toast.LENGTH_SHORT).show();
							}
						}
						if (sidePanelListener != null) {
							sidePanelListener.updateProgressForced(current, total, progressValue * 100.0, finished);
						}
					}
				});
			} else {
				// Unlike downloads, every non-MANUAL upload mode reaches the auto row, again only
				// while the manual row is not visible.
				if (v.findViewById(R.id.BtnUploading).getVisibility() != View.VISIBLE) {
					hufHost.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (finished == false) {
								autoUploadItem.visibility = View.VISIBLE;
								autoUploadItem.message = hufHost.getString(R.string.Camera_Uploading) + " (" + current + "/" + total + ")";
								autoUploadItem.progress = (int)(100.0 * progressValue);
								refreshAutoUpload();
							} else {
								// Finishing an auto upload also clears blockedErrors, so that
								// errors of every type can raise their dialog again.
								blockedErrors.clear();
								autoUploadItem.visibility = View.GONE;
								refreshAutoUpload();
							}
						}
					});
				}
			}
		}
	}
}
