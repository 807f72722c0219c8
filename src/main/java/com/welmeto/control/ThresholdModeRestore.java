/*
 * Runs a timed state machine on a Handler that, after a STOP, waits for the STOP acknowledgement
 * and then for the host to report the session released. It then waits briefly to settle and
 * compares the host's current mode with the captured audio, hearing and hearing-on values. Callers
 * begin with start and then feed events through stopFinished, observed and stateRead, while a
 * single reposted timeout Runnable advances the stage when an event does not arrive. A run ends
 * through finish, which reports host.finished, or through cancel, which reports nothing, and
 * either one releases the link taken at start. The mode is only compared and logged, never written
 * back.
 */
package com.welmeto.control;

import android.os.Handler;

/**
 * Waits for the threshold session to be released after a STOP, then checks
 * that the captured hearing mode is back without rewriting it.
 */
final class ThresholdModeRestore {
	interface Host {
		boolean available();

		void readState();

		boolean matches(int audio, int hearing, boolean hearingOn);

		String actual();

		void release();

		void linkReleased();

		boolean released();

		void finished(boolean restored);

		void log(String message);

		void warn(String message);
	}

	/**
	 * If every wait expires and the release is retried once, a run lasts 10000 + 3000 + 3000 + 500
	 * + 2000 = 18500 ms before it finishes unrestored.
	 */
	static final long STOP_WAIT_MS = 10_000L;
	static final long RELEASE_WAIT_MS = 3_000L;
	static final long SETTLE_MS = 500L;
	static final long READ_WAIT_MS = 2_000L;

	/**
	 * The numeric order matters because observed tests stage <= RELEASING and stage >= SETTLING,
	 * so a release seen while still STOPPING also moves on to settling; 0 means idle.
	 */
	private static final int STOPPING = 1;
	private static final int RELEASING = 2;
	private static final int SETTLING = 3;
	private static final int READING = 4;

	private final Handler handler;
	private final Host host;
	private final Runnable timeout = this::expire;
	private boolean pending;
	private boolean linkHeld;
	private boolean releaseRetried;
	private int stage;
	private int audio;
	private int hearing;
	private boolean hearingOn;

	ThresholdModeRestore(Handler handler, Host host) {
		this.handler = handler;
		this.host = host;
	}

	boolean pending() {
		return pending;
	}

	/**
	 * A restart abandons the earlier run without calling finished and keeps the link held; release
	 * is sent even when the host is unavailable, and in that case nothing stays pending.
	 */
	void start(int targetAudio, int targetHearing, boolean targetHearingOn) {
		if (pending) {
			host.log("Threshold exit restarted");
		}
		pending = false;
		stage = 0;
		handler.removeCallbacks(timeout);
		host.release();
		if (!host.available()) {
			releaseLink();
			return;
		}
		audio = targetAudio;
		hearing = targetHearing;
		hearingOn = targetHearingOn;
		pending = true;
		linkHeld = true;
		releaseRetried = false;
		enter(STOPPING, STOP_WAIT_MS);
	}

	void stopFinished(boolean acknowledged) {
		if (!pending || stage != STOPPING) {
			return;
		}
		host.log("Threshold exit STOP ack=" + acknowledged + "; waiting for the release");
		enter(RELEASING, RELEASE_WAIT_MS);
		// Checks at once in case the release was reported before the acknowledgement arrived.
		observed();
	}

	void observed() {
		if (!pending) {
			return;
		}
		if (!host.available()) {
			cancel();
			return;
		}
		if (stage <= RELEASING && host.released()) {
			host.log("Threshold exit session release confirmed");
			settle();
		} else if (stage >= SETTLING && host.matches(audio, hearing, hearingOn)) {
			host.log("Threshold exit mode check matched " + expected());
			finish(true);
		}
	}

	/**
	 * A readback that matches finishes through observed; only a mismatch during READING fails, and
	 * a mismatch arriving during SETTLING is ignored until the timeout.
	 */
	void stateRead() {
		observed();
		if (pending && stage == READING) {
			host.warn("Threshold exit mode check differs; not rewriting expected "
					+ expected() + " actual " + host.actual());
			finish(false);
		}
	}

	void cancel() {
		boolean hadPending = pending;
		pending = false;
		stage = 0;
		handler.removeCallbacks(timeout);
		if (hadPending) {
			host.log("Threshold exit cancelled");
		}
		releaseLink();
	}

	private String expected() {
		return "audio=" + audio + " hearingMode=" + hearing + " hearingOn=" + hearingOn;
	}

	private void settle() {
		// A negative audio value means no mode was captured, so the release alone counts as
		// restored.
		if (audio < 0) {
			host.log("Threshold exit released without a captured mode");
			finish(true);
			return;
		}
		enter(SETTLING, SETTLE_MS);
	}

	private void expire() {
		if (!pending) {
			return;
		}
		if (!host.available()) {
			cancel();
			return;
		}
		if (stage == STOPPING) {
			host.log("Threshold exit STOP ACK wait timed out; waiting for the release");
			enter(RELEASING, RELEASE_WAIT_MS);
		} else if (stage == RELEASING) {
			if (!releaseRetried) {
				releaseRetried = true;
				host.log("Threshold exit release not confirmed; sending it once more");
				host.release();
				enter(RELEASING, RELEASE_WAIT_MS);
			} else {
				host.warn("Threshold exit release still not confirmed; checking the mode actual "
						+ host.actual());
				settle();
			}
		} else if (stage == SETTLING) {
			if (host.matches(audio, hearing, hearingOn)) {
				host.log("Threshold exit mode check matched " + expected());
				finish(true);
				return;
			}
			host.readState();
			enter(READING, READ_WAIT_MS);
		} else {
			host.warn("Threshold exit mode readback timed out; not rewriting expected "
					+ expected() + " actual " + host.actual());
			finish(false);
		}
	}

	/**
	 * Removing before posting keeps at most one timeout queued.
	 */
	private void enter(int nextStage, long deadline) {
		stage = nextStage;
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, deadline);
	}

	/**
	 * State is cleared before host.finished so the callback may call start again.
	 */
	private void finish(boolean restored) {
		pending = false;
		stage = 0;
		handler.removeCallbacks(timeout);
		releaseLink();
		host.finished(restored);
	}

	private void releaseLink() {
		if (!linkHeld) {
			return;
		}
		linkHeld = false;
		host.linkReleased();
	}
}
