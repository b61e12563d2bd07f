package unnamed;

import javax.swing.SwingWorker;

/**
 * First identification pass over rows [from, to): every peak above the current sigma threshold
 * adds its squared FWHM to the worker's histogram and counts as a candidate.
 */
class StarCandidateStepOneWorker extends SwingWorker<Object, Void> {

	final StarIdentifyWorker worker;
	final int from, to;
	final boolean undersampled;

	StarCandidateStepOneWorker(StarIdentifyWorker worker, int from, int to, boolean undersampled) {
		this.worker = worker;
		this.from = from;
		this.to = to;
		this.undersampled = undersampled;
	}

	@Override
	protected Object doInBackground() {
		ImageAnalysisState state = worker.state;
		for (int y = from; y < to && !isCancelled(); y++) {
			for (int x = state.border; x < state.width - state.border; x++) {
				if (state.isPeak(x, y, state.sigmaThreshold)) {
					int bin = Math.round(state.fwhmSquared(x, y, undersampled));
					worker.incrementHistogram(Math.max(0, Math.min(2000, bin)));
					worker.candidateCount.incrementAndGet();
				}
			}
		}
		return null;
	}
}
