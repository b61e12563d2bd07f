package unnamed;

import javax.swing.SwingWorker;

/**
 * Last pass over rows [from, to): peaks at least the star size and as bright as the target
 * luminosity are marked in ImageAnalysisState.candidateMarks and counted.
 */
class StarCandidateStepThreeWorker extends SwingWorker<Object, Void> {

	final StarIdentifyWorker worker;
	final int from, to;
	final float targetLuminosity;

	StarCandidateStepThreeWorker(StarIdentifyWorker worker, int from, int to, float targetLuminosity) {
		this.worker = worker;
		this.from = from;
		this.to = to;
		this.targetLuminosity = targetLuminosity;
	}

	@Override
	protected Object doInBackground() {
		ImageAnalysisState state = worker.state;
		for (int y = from; y < to && !isCancelled(); y++) {
			for (int x = state.border; x < state.width - state.border; x++) {
				int i = y * state.width + x;
				if (state.isPeak(x, y, state.sigmaThreshold) && state.map[i] >= targetLuminosity
						&& state.fwhmSquared(x, y, state.undersampled) >= state.starSize) {
					ImageAnalysisState.candidateMarks[i] = 1;
					worker.candidateCount.incrementAndGet();
				}
			}
		}
		return null;
	}
}
