package unnamed;

import javax.swing.SwingWorker;

/**
 * Second pass over rows [from, to): every peak at least the star size adds its brightness in
 * noise units, in tenths, to the worker's brightness histogram.
 */
class StarCandidateStepTwoWorker extends SwingWorker<Object, Void> {

	final StarIdentifyWorker worker;
	final int from, to;

	StarCandidateStepTwoWorker(StarIdentifyWorker worker, int from, int to) {
		this.worker = worker;
		this.from = from;
		this.to = to;
	}

	@Override
	protected Object doInBackground() {
		ImageAnalysisState state = worker.state;
		for (int y = from; y < to && !isCancelled(); y++) {
			for (int x = state.border; x < state.width - state.border; x++) {
				if (state.isPeak(x, y, state.sigmaThreshold)
						&& state.fwhmSquared(x, y, state.undersampled) >= state.starSize) {
					float kappa = state.map[y * state.width + x] / state.luminosityScale;
					worker.incrementBrightness(Math.max(0, Math.min(29999, Math.round(10 * kappa))));
					worker.candidateCount.incrementAndGet();
				}
			}
		}
		return null;
	}
}
