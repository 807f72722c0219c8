/*
 * Keeps one status message with its timestamp; fallback replaces it only when the stored one
 * predates previousTime, and ageSeconds gives whole seconds or -1 when empty, e.g. 2500 ms ago
 * gives 2.
 */
package com.welmeto.control;

/** Holds the latest playback status message and when it occurred. */
final class ThresholdPlaybackNotice {
	private String message = "";
	private long occurredAt = -1L;

	void clear() {
		message = "";
		occurredAt = -1L;
	}

	void record(String current, long now) {
		message = current;
		occurredAt = now;
	}

	void fallback(String current, long previousTime, long now) {
		if (occurredAt < previousTime) {
			record(current, now);
		}
	}

	String message() {
		return message;
	}

	long ageSeconds(long now) {
		return occurredAt < 0L ? -1L : Math.max(0L, now - occurredAt) / 1000L;
	}
}
