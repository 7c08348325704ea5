/*
 * Shows one camera feed inside a frame layout, choosing among streams described by the element's
 * states. The constructor reads a camera brand and an autohide flag from the element's properties.
 * It then parses each state into a stream record and files it in a local or remote list. showView
 * builds a child view for the first MJPEG, still-image or RTSP stream and keeps it in currentView.
 * hideView stops that view's playback or refresh, removes it and clears currentView, so only a
 * null currentView lets showView build a new one.
 */
package no.torsadex.gui.drawing;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.Utils;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiState;
import no.torsadex.media.StillImageCamView;
import no.torsadex.media.mjpeg.MjpegView;
import no.torsadex.services.ComService;

public class CameraView extends GuiBaseView {
	int cameraType; // 0 = axis, 1 = foscam, 3 = d-link, 4=panasonic
	final ArrayList<CameraStream> localStreams = new ArrayList<CameraStream>();
	final ArrayList<CameraStream> remoteStreams = new ArrayList<CameraStream>();
	boolean autoHide;
	View currentView;
	FrameLayout frameLayout;

	public CameraView(GuiElement guiBase) {
		this.guiBase = guiBase;
		frameLayout = new FrameLayout(Global.getContext());
		this.contentView = frameLayout;

		// With null or empty properties, cameraType stays 0 and autoHide stays false.
		if (!TextUtils.isEmpty(guiBase.properties)) {
			// Matching is by substring on the lowercased text, and the first brand tested wins;
			// e.g. "Foscam;AutoHide" gives cameraType 1 and autoHide true.
			String cam = guiBase.properties.toLowerCase();
			if (cam.contains("axis")) {
				cameraType = 0;
			} else if (cam.contains("foscam")) {
				cameraType = 1;
			} else if (cam.contains("d-link")) {
				cameraType = 3;
			} else if (cam.contains("panasonic")) {
				cameraType = 4;
			}

			if (cam.contains("autohide")) {
				autoHide = true;
			}
		}

		// Detect the streams from the states
		for (GuiState state : guiBase.stateList) {
			// Streams keep state order within each list, so state order decides which stream
			// showView tries first.
			parseStreamInfo(state);
		}
	}

	@Override public void showView() {
		// A view that is already shown is kept, so a second call adds no second child.
		if (this.currentView == null) {
			// Prefer local streams when connected locally
			ArrayList<CameraStream> streamsToConsider;
			// The local list is used only when the connection is local and that list is non-empty;
			// otherwise the remote list is used, even when it is empty.
			if (ComService.getInstance().isLocalConnection() && localStreams.size() > 0) {
				streamsToConsider = localStreams;
			} else {
				streamsToConsider = remoteStreams;
			}

			// An empty list is only logged; the loop then adds nothing and currentView stays null.
			if (streamsToConsider.size() == 0) {
				Debugger.e("camera", "No streams found for element " + guiBase.id);
			}

			// The MJPEG, still-image and RTSP branches return, so the first stream of these types
			// ends the loop. A stream with any other mediaType adds no view.
			for (final CameraStream stream : streamsToConsider) {
				// Start showing the stream!
				String streamUrl = Utils.replaceUrlTokens(stream.url);

				// Each stream view fills the frame and is centred.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

				if (stream.mediaType == 0) {
					MjpegView mjpegView = new MjpegView(guiBase.root.getGuiActivity());
					mjpegView.setDisplayMode(MjpegView.SIZE_BEST_FIT);
					mjpegView.setVideoURI(streamUrl);
					currentView = mjpegView;
					((ViewGroup) contentView).setBackgroundColor(Color.BLACK);
					((ViewGroup) contentView).addView(currentView, lp);
					return;
				} else if (stream.mediaType == 1) {
					// Static JPG
					StillImageCamView imageCamView = new StillImageCamView(streamUrl, stream.refreshInterval, autoHide);
					// The still-image view gets the stream's refresh interval (1 unless a refresh=
					// property set it) and the autoHide flag, and its refresh task starts only
					// after it is added.
					currentView = imageCamView;
					currentView.setBackgroundColor(guiBase.backgroundColor);
					((ViewGroup) contentView).addView(currentView, lp);
					imageCamView.startRefreshTask(guiBase.root);
					return;
				} else if (stream.mediaType == 2) {
					// RTSP stream
					VideoView videoView = new VideoView(guiBase.root.getGuiActivity());
					currentView = videoView;
					((ViewGroup) contentView).setBackgroundColor(Color.BLACK);
					((ViewGroup) contentView).addView(currentView, lp);
					videoView.setVideoURI(Uri.parse(streamUrl));

					// Playback starts only once the player reports it is prepared; a failure to
					// start is logged, not rethrown.
					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override public void onPrepared(MediaPlayer mp) {
							try {
								mp.start();
							} catch (Exception ex) {
								Debugger.e("camera", "Error starting stream " + stream.url + ": " + ex);
							}
						}
					});
					return;
				}
			}
		}
	}

	@Override public void hideView() {
		if (currentView instanceof MjpegView) {
			((MjpegView) currentView).stopPlayback();
		} else if (currentView instanceof StillImageCamView) {
			((StillImageCamView) currentView).stopRefreshTask();
		} else if (currentView instanceof VideoView) {
			VideoView videoView = (VideoView) currentView;
			// stopPlayback is called only while the video is playing.
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}
		}

		// The view is removed only while it is still a child of the frame.
		if (currentView != null && frameLayout.indexOfChild(currentView) >= 0) {
			frameLayout.removeView(currentView);
			frameLayout.postInvalidate();
		}
		currentView = null;
	}

	@Override public void updateGuiControl() {
		updateImages();
	}

	@Override public void updateImages() {
		// Only a still-image view is refreshed on update; MJPEG and RTSP views are left as they
		// are.
		if (currentView != null && currentView instanceof StillImageCamView) {
			((StillImageCamView) currentView).startRefreshTask(guiBase.root);
		}
	}

	public void parseStreamInfo(GuiState state) {
		if (state != null) {
			// A new stream defaults to MJPEG (mediaType 0), refresh 1 and remote until properties
			// say otherwise.
			CameraStream stream = new CameraStream(state.uri);

			if (!TextUtils.isEmpty(state.properties)) {
				// Properties are semicolon-separated exact tokens, and unknown ones are ignored; a
				// later media token overrides an earlier one, e.g. "local;jpg;rtsp" gives a local
				// RTSP stream.
				for (String prop : state.properties.split(";")) {
					if (prop.equals("local")) {
						stream.local = true;
					} else if (prop.equals("mjpeg")) {
						stream.mediaType = 0;
					} else if (prop.equals("jpg")) {
						stream.mediaType = 1;
					} else if (prop.equals("rtsp")) {
						stream.mediaType = 2;
					} else if (prop.startsWith("refresh=")) {
						try {
							// substring(8) drops the "refresh=" prefix, e.g. "refresh=5" gives 5;
							// a non-number is logged and the default is kept.
							stream.refreshInterval = Integer.parseInt(prop.substring(8));
						} catch (Exception ex) {
							Debugger.e("camera","Unable to parse refresh property  " + prop);
						}
					}
				}
			}

			if (stream.local) {
				localStreams.add(stream);
			} else {
				remoteStreams.add(stream);
			}
		}
	}

	static class CameraStream {
		CameraStream(String url) {
			this.url = url;
		}
		String url;
		int mediaType;
		int refreshInterval = 1;
		boolean local;
	}
}
