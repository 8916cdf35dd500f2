package com.melvatro;

/**
 * Receives the progress of a conversion, see MELVATRO.monitorProgressWith().
 */
public interface ProgressListener {

	/**
	 * @param step
	 *            stage code (0 = begin ... 50 = done)
	 * @param percent
	 *            overall progress in percent
	 * @param message
	 *            description of the stage
	 * @param millis
	 *            time elapsed since the start
	 */
	void progressUpdate(int step, int percent, String message, long millis);
}
