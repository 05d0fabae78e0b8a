/*
 * Plain holder of a connection, media player, recorder and recording state, with recording
 * starting at -1.
 */
package com.cysato.android;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

class Retain {
	CysatoRemoteConnection connection = null;
	MediaPlayer player = null;
	MediaRecorder recorder = null;
	Long id = null;
	String path = null;
	long recording = -1;
}
