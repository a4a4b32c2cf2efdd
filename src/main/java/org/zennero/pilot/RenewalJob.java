/*
 * Asks identity.online.refresh(false) to run and returns its result as whether work is still
 * running; the callback finishes without rescheduling.
 */
package org.zennero.pilot;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class RenewalJob extends JobService {
	@Override
	public boolean onStartJob(JobParameters parameters) {
		return PeerHub.get(this).identity.online.refresh(false,
				() -> jobFinished(parameters, false));
	}

	@Override
	public boolean onStopJob(JobParameters parameters) {
		return true;
	}
}
