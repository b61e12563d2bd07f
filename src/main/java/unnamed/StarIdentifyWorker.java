/*
 * Finds star candidates in the image held by the shared ImageAnalysisState, on a SwingWorker
 * background thread, using several passes that each split the rows between the border margins
 * across a thread pool. Before a pass, identifyStars resets the static candidateMarks array and
 * candidateCount, and usually the FWHM histogram too; it then submits step workers that receive
 * this object and feed incrementHistogram or incrementBrightness, and polls them until they
 * finish. The step-one passes yield a FWHM estimate through buildFwhmArray, estimateFwhm and
 * tuneHistogramRange, and the chosen histogramStart becomes the star size. Step two fills the
 * brightness histogram that sets the kappa level, and step three counts the final candidates into
 * state. identifyStars returns true, false when too few candidates remain, or null on
 * cancellation.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingWorker;

public class StarIdentifyWorker extends SwingWorker {
    /**
     * Reset to zero before each pass and read only after all workers of that pass have finished,
     * so it holds that pass's candidate total.
     */
    AtomicInteger candidateCount;
    /**
     * First histogram bin that buildFwhmArray and the tuning loops count from; its final value
     * becomes state.starSize.
     */
    private int histogramStart;
    /**
     * Filled by buildFwhmArray and read by estimateFwhm; the values are non-decreasing because
     * bins are visited in ascending order and the adjustment is monotonic.
     */
    private double[] candidateFwhms;
    /**
     * Bin i stands for a FWHM of sqrt(i) pixels, so the top bin 2000 is about 44.7 pixels; it is
     * replaced with a fresh array before each step-one pass.
     */
    private int[] histogram = new int[2001];
	/**
	 * Lower quartile and median of candidateFwhms from the last estimateFwhm call; identifyStars
	 * also tests them to decide whether to retry the first pass.
	 */
	private float lowFwhm, medianFwhm;
	private double lowSpread, highSpread;
	/**
	 * Bin i stands for kappa i/10; it is never reset, so it holds only what the workers add before
	 * the kappa scan nulls it.
	 */
	int[] brightnessHistogram = new int[30000];
	
	/**
	 * Shared input and output: image size, border, thresholds, and the FWHM, star size and count
	 * results written here.
	 */
	final ImageAnalysisState state;
	public StarIdentifyWorker(ImageAnalysisState state) {
        super();
        this.state = state;
    }
	/**
	 * Counts the candidates from histogramStart upward, allocates exactly that many slots, then
	 * writes one value per candidate; a start of 2001 or more gives an empty array. Example: bin
	 * 16 gives sqrt 4, lowered by (8-4)/4 to 3; bin 4 gives 2 - 1.5 = 0.5, clamped to 2; bin 1000
	 * gives about 31.6, clamped to 30.
	 */
	private void buildFwhmArray() {
		int i, j, k = 0;
		for ( i = histogramStart; i < histogram.length; ++i) {
			k += histogram[i];
		}
		candidateFwhms = new double[k];
		k = 0;
		for ( i = histogramStart; i < histogram.length; ++i) {
			for ( j = 0; j < histogram[i]; ++j) {
				candidateFwhms[k] = Math.sqrt( i);
				if ( candidateFwhms[k] < 8) {
					// lower small FWHM values further
					candidateFwhms[k] -= (8 - candidateFwhms[k]) / 4;
					if ( candidateFwhms[k] < 2) {
						// minimum value of 2 pixels in FWHM for candidate stars
						candidateFwhms[k] = 2;
					}
				} else if ( candidateFwhms[k] > 30) {
					// maximum value of 30 pixels in FWHM for candidate stars
					candidateFwhms[k] = 30;
				}
			++k;
			}
		}
	}
	
	/**
	 * Chooses one of three formulas from the lower quartile, the median and the two one-sided
	 * deviations around the median. Example: quartile 3, median 4, low 0.4, high 1.0 takes the
	 * first branch: 4 - 0.6 = 3.4, raised to the midpoint 3.5, with spread (0.8 + 1.0) / 3 = 0.6,
	 * which stays under the cap of 0.875.
	 */
	private void estimateFwhm() {
		lowFwhm = (float)ImageStatistics.lowerQuartile( candidateFwhms);
		medianFwhm = (float)ImageStatistics.median( candidateFwhms);
		lowSpread = ImageStatistics.sideDeviation( candidateFwhms, medianFwhm, true);
		highSpread = ImageStatistics.upperSideDeviation( candidateFwhms, medianFwhm, true);
		// A tight lower side with a quartile well below it points to a skewed distribution, so the
		// estimate is anchored 1.5 low deviations below the median.
		if (( lowSpread < 0.5 * highSpread) && (lowFwhm < medianFwhm - 1.5 * lowSpread)) {
			state.fwhmEstimate = (float)( medianFwhm - 1.5 * lowSpread);
			// the estimate is at least the midpoint between the median and the lower quartile
			if ((medianFwhm + lowFwhm) / 2 > state.fwhmEstimate) {
				state.fwhmEstimate = (medianFwhm + lowFwhm) / 2;
			}
			state.fwhmSpread = (float)((2 * lowSpread + highSpread) / 3);
		} else if ( lowSpread >= highSpread) {
			state.fwhmEstimate = (float)( lowFwhm + (lowSpread - highSpread) / 2);
			// the estimate is at least the midpoint between the median and the lower quartile
			if ((medianFwhm + lowFwhm) / 2 > state.fwhmEstimate) {
				state.fwhmEstimate = (medianFwhm + lowFwhm) / 2;
			}
			state.fwhmSpread = 0.25f * state.fwhmEstimate;
		} else {
			// estimate central between the median and the lower quartile
			state.fwhmEstimate = (medianFwhm + lowFwhm) / 2;
			state.fwhmSpread = (float)((lowSpread + highSpread) / 2);
		}
		// spread is at most a quarter of the estimate
		if ( state.fwhmSpread > (0.25f * state.fwhmEstimate)) {
			state.fwhmSpread = 0.25f * state.fwhmEstimate;
		}
	}
	
	/**
	 * Picks histogramStart from the current estimate, then lowers it in two stages so that enough
	 * candidates lie at or above it; the floor of 10 for high-resolution images and 4 otherwise
	 * holds throughout.
	 */
	private void tuneHistogramRange() {
		int i;
		boolean crop = false;
		float low, factor;
		
		// starting bin depends on the current FWHM estimate
		if ( state.fwhmEstimate >= 5) {
			low = 0.75f;
			factor = 5f / state.fwhmEstimate;
			crop = false;
		} else {
			low = 0.75f;
			factor = state.fwhmEstimate / 5f;
			crop = true;
		}
		// For estimates of 5 or more this works out to 5 * estimate, for example 6 gives 30; below
		// 5 it is estimate cubed / 5, for example 3 gives 5.4, floored to 5.
		this.histogramStart = (int)Math.floor( factor * Math.pow( state.fwhmEstimate, 2));
		// lower bound for the histogram start
		if ( state.highResolution) {
			if ( this.histogramStart < 10) {
				this.histogramStart = 10;
			}
		} else {
			if ( this.histogramStart < 4) {
				this.histogramStart = 4;
			}
		}
		int firstHistogramStart = this.histogramStart;
		// The low factor limits how far the first loop may go: below 0.75 of the start for small
		// starts or crop mode, below 0.25 above 200, and in between linearly, for example a start
		// of 100 gives 0.5.
		if (( firstHistogramStart <= 50) || ( crop == true)) {
			low = 0.75f;
		} else if ( firstHistogramStart > 200) {
			low = 0.25f;
		} else {
			low = 0.75f - ( (float)(firstHistogramStart) / 400);
		}
		// lower the start until enough candidates are covered
		boolean continueFw = true;
		int firstTarget = 0;
		// Each step re-sums the bins from the current start and moves down one bin until
		// targetCount is reached, the floor is hit, or the start drops below low times its first
		// value. For example, a first start of 30 stops at 22 at the latest.
		while ( continueFw) {
			firstTarget = 0;
			for ( i = this.histogramStart; i < histogram.length; ++i) {
				firstTarget += histogram[i];
			}
			if ( firstTarget < state.targetCount) {
				--this.histogramStart;
				if ( state.highResolution) {
					if ( this.histogramStart < 10) {
						this.histogramStart = 10;
						continueFw = false;
					}
				} else {
					if ( this.histogramStart < 4) {
						this.histogramStart = 4;
						continueFw = false;
					}
				}
				if ( this.histogramStart < Math.floor( low * firstHistogramStart)) {
					continueFw = false;
				}
			} else {
				continueFw = false;
			}
		}
		// cover at least 64 candidates where possible
		firstTarget = this.histogramStart;
		continueFw = true;
		while ( continueFw) {
			int secondTarget = 0;
			for ( i = this.histogramStart; i < histogram.length; ++i) {
				secondTarget += histogram[i];
			}
			if ( secondTarget < 64) {
				--this.histogramStart;
				if ( state.highResolution) {
					if ( this.histogramStart < 10) {
						this.histogramStart = 10;
						continueFw = false;
					}
				} else {
					if ( this.histogramStart < 4) {
						this.histogramStart = 4;
						continueFw = false;
					}
				}
				// The loop stops only when both hold, so a start at 25 or above may keep dropping
				// below half while fewer than 64 candidates are covered.
				if (( this.histogramStart < 0.5 * firstTarget) && ( this.histogramStart < 25)){
					continueFw = false;
				}
			} else {
				continueFw = false;
			}
		}
	}
	
/**
 * Runs the passes in a fixed order, because each pass depends on the thresholds, star size or
 * luminosity found by the one before.
 */
protected Boolean identifyStars() {
		ConsolePanel.writeLine("3) ANALYSE STARS: " + state.imageName + ": identifying star candidates...");
		Boolean rc;
        int i, j;
		int threadCount = AstroPixelProcessor.numberOfCpuThreads;
		int[][] ranges = new int[threadCount][2];
		// Rows are split evenly and the remainder goes one row each to the first ranges. For
		// example, 980 rows over 8 threads gives four ranges of 123 rows and four of 122, each
		// starting where the previous one ends.
		int chunkSize = (state.height - state.border - state.border) / threadCount;
        int remainder = (state.height - state.border - state.border) % threadCount;
        int threadRuns = 1;
		for(i=0; i<threadCount; i++){
			if( i==0){
				ranges[i][0] = state.border;
			} else {
				ranges[i][0] = ranges[i-1][1];
			}
			if( remainder>0){
				ranges[i][1] = ranges[i][0] + chunkSize + 1;
				remainder -= 1;
			} else {
				ranges[i][1] = ranges[i][0] + chunkSize;
			}
			// Stops once the last row is assigned, so with 3 rows and 8 threads only 3 one-row
			// ranges get workers; threadRuns is the number of workers actually started.
			if(ranges[i][1] == (state.height - state.border)){
				threadRuns = i+1;
				break;
			}
		}
		candidateCount = new AtomicInteger(0);
		int firstCandidates = -1;
			StarCandidateStepOneWorker[] stepOne = null;
			boolean loop = true;
			// Retries the first pass with a lower threshold while the FWHM statistics come out
			// degenerate.
			while ( loop) {
			histogram = new int[2001];
			for(j=0; j<state.pixelCount; j++){
				ImageAnalysisState.candidateMarks[j] = 0;
			}
				candidateCount.set(0);
				stepOne = new StarCandidateStepOneWorker[threadCount];
				for ( i = 0; i < threadRuns; ++i) {
					stepOne[i] = new StarCandidateStepOneWorker(this, ranges[i][0], ranges[i][1], false);
					ThreadPools.executor.submit(stepOne[i]);
				}
				for ( i = 0; i < threadRuns; ++i) {
					// Polls with a 1 ms sleep so a cancel of this worker is seen quickly; it then
					// cancels every unfinished step worker and returns null. The same pattern is
					// used for every pass below.
					while (!stepOne[i].isDone()) {
						try {
							Thread.sleep(1);
						} catch ( InterruptedException ignore) {}
						if ( isCancelled()) {
							if(stepOne != null){
								for(j=0; j<stepOne.length; j++){
									if(stepOne[j]!=null){
										if(!stepOne[j].isDone()){
											stepOne[j].cancel(true);
										}
										stepOne[j] = null;
									}
								}
								stepOne = null;
							}
							return null;
						}
					}
					// get() surfaces a failure inside the step worker; any failure cancels this
					// worker, so the isCancelled check that follows abandons the run.
					try {
						stepOne[i].get();
						stepOne[i] = null;
					} catch ( InterruptedException e) {
						cancel( true);
					} catch ( ExecutionException e) {
						ErrorLogger.log( e, "IdentifyStarsWorkerStepOneWorker");
						cancel( true);
					} catch ( CancellationException e) {
						cancel( true);
					}
					if ( isCancelled()) {
						if(stepOne != null){
							for(j=0; j<stepOne.length; j++){
								if(stepOne[j]!=null){
									if(!stepOne[j].isDone()){
										stepOne[j].cancel(true);
									}
									stepOne[j] = null;
								}
							}
							stepOne = null;
						}
						return null;
					}
				}
				stepOne = null;
				firstCandidates = candidateCount.get();
				
				// The first estimate always counts from bin 10, independent of the tuning logic.
				this.histogramStart = 10;
				buildFwhmArray();
				estimateFwhm();
				// retry with a lower threshold while the estimate is unusable
				if(	( lowFwhm <= 2) || 
					( medianFwhm <= 2) || 
					( lowSpread == 0) ||
					(highSpread == 0)) {
					// Each retry lowers the threshold by 2 and gives up below 4. For example,
					// starting at 9 it tries 9, 7 and 5, and then keeps the estimate from 5.
					state.sigmaThreshold -= 2;if(state.sigmaThreshold < 4){loop = false;}
				} else {
					loop = false;
				}
			}
			ConsolePanel.writeLine(	"3) ANALYSE STARS: " + state.imageName + ": identifying star candidates: initial FWHM estimate: " 
									+ AstroPixelProcessor.fwhmFormat.format(state.fwhmEstimate) 
									+ " +- " + AstroPixelProcessor.fwhmFormat.format(state.fwhmSpread) + " pixels");
			
			histogram = new int[2001];
			for(j=0; j<state.pixelCount; j++){
				ImageAnalysisState.candidateMarks[j] = 0;
			}
			candidateCount.set(0);
			
			// Sets the second-pass threshold from the first-pass count: 1600 candidates gives 1 +
			// 16^0.75 = 9, capped to 6; 100 gives 2; none gives 1.
			state.sigmaThreshold = 1 + (float)Math.pow((double)firstCandidates / 100, 0.75);
			if(state.sigmaThreshold > 6) {
				state.sigmaThreshold = 6;
			}
			stepOne = new StarCandidateStepOneWorker[threadCount];
			for ( i = 0; i < threadRuns; ++i) {
				stepOne[i] = new StarCandidateStepOneWorker(this, ranges[i][0], ranges[i][1], false);
				ThreadPools.executor.submit(stepOne[i]);
			}
			for ( i = 0; i < threadRuns; ++i) {
				while ( !stepOne[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch ( InterruptedException ignore) {}
					if ( isCancelled()) {
						if(stepOne != null){
							for(j=0; j<stepOne.length; j++){
								if(stepOne[j]!=null){
									if(!stepOne[j].isDone()){
										stepOne[j].cancel(true);
									}
									stepOne[j] = null;
								}
							}
							stepOne = null;
						}
						return null;
					}
				}
				try {
					stepOne[i].get();
					stepOne[i] = null;
				} catch ( InterruptedException e) {
					cancel( true);
				} catch ( ExecutionException e) {
					ErrorLogger.log( e, "IdentifyStarsWorkerStepOneWorker");
					cancel( true);
				} catch ( CancellationException e) {
					cancel( true);
				}
				if ( isCancelled()) {
					if(stepOne != null){
						for(j=0; j<stepOne.length; j++){
							if(stepOne[j]!=null){
								if(!stepOne[j].isDone()){
									stepOne[j].cancel(true);
								}
								stepOne[j] = null;
							}
						}
						stepOne = null;
					}
					return null;
				}
			}
			stepOne = null;
			// Tunes with the first-pass estimate over the new histogram, rebuilds and
			// re-estimates, then tunes again so that the final start matches the refined estimate.
			tuneHistogramRange();
			firstCandidates = candidateCount.get();
			buildFwhmArray();
			// Five or fewer candidates cannot give usable statistics, so the run reports failure
			// without the later passes.
			if(candidateFwhms.length <= 5){
				return false;
			}
			estimateFwhm();
			tuneHistogramRange();
	
			// Small or very low-lying stars on a standard-resolution image trigger a repeat of
			// step one with the undersampled flag, using a threshold derived from the second-pass
			// count.
			if ((!state.highResolution) && ( (state.fwhmEstimate < 3.5) || (histogramStart < 8))) {
				// small stars: run the candidate identification once more in undersampled mode
				ConsolePanel.writeLine("3) ANALYSE STARS: " + state.imageName + ": identifying star candidates: possibly "
										+ "undersampled stars detected...");
				histogram = new int[2001];
				for(j=0; j<state.pixelCount; j++){
					ImageAnalysisState.candidateMarks[j] = 0;
				}
				candidateCount.set(0);
				state.sigmaThreshold = 1 + (float)Math.pow((double)firstCandidates / 100, 0.75);
				if(state.sigmaThreshold > 6) {
					state.sigmaThreshold = 6;
				}
				stepOne = new StarCandidateStepOneWorker[threadCount];
				for ( i = 0; i < threadRuns; ++i) {
					stepOne[i] = new StarCandidateStepOneWorker(this, ranges[i][0], ranges[i][1], true);
					ThreadPools.executor.submit(stepOne[i]);
				}
				for ( i = 0; i < threadRuns; ++i) {
					while ( !stepOne[i].isDone()) {
						try {
							Thread.sleep(1);
						} catch ( InterruptedException ignore) {}
						if ( isCancelled()) {
							if(stepOne != null){
								for(j=0; j<stepOne.length; j++){
									if(stepOne[j]!=null){
										if(!stepOne[j].isDone()){
											stepOne[j].cancel(true);
										}
										stepOne[j] = null;
									}
								}
								stepOne = null;
							}
							return null;
						}
					}
					try {
						stepOne[i].get();
						stepOne[i] = null;
					} catch ( InterruptedException e) {
						cancel( true);
					} catch ( ExecutionException e) {
						ErrorLogger.log( e, "IdentifyStarsWorkerStepOneWorker");
						cancel( true);
					} catch ( CancellationException e) {
						cancel( true);
					}
					if ( isCancelled()) {
						if(stepOne != null){
							for(j=0; j<stepOne.length; j++){
								if(stepOne[j]!=null){
									if(!stepOne[j].isDone()){
										stepOne[j].cancel(true);
									}
									stepOne[j] = null;
								}
							}
							stepOne = null;
						}
						return null;
					}
				}
				stepOne = null;
				firstCandidates = candidateCount.get();
				// The undersampled estimate counts from bin 3, which also becomes the star size
				// before the floors below.
				this.histogramStart = 3;
				buildFwhmArray();
				if(candidateFwhms.length <= 5){
					return false;
				}
				estimateFwhm();
				state.undersampled = true;
			}
			
			// Both arrays are null from here on, so incrementHistogram must not be called after
			// this point.
			candidateFwhms = null;
			histogram = null;
            // now calculate final star size
			state.starSize = this.histogramStart;
			
			// The floors are 9 or 10 for high resolution and 3 or 4 otherwise; in practice they
			// matter mostly in the undersampled case, since tuning already keeps the start at 10
			// or 4.
			if( state.highResolution){
				if( state.undersampled){
					if(state.starSize < 9){
						state.starSize = 9;
					}
				} else{
					if(state.starSize < 10){
						state.starSize = 10;
					}
				}
			} else{
				if( state.undersampled){
					if(state.starSize < 3){
						state.starSize = 3;
					}
				} else{
					if(state.starSize < 4){
						state.starSize = 4;
					}
				}
			}
			
			// Step two receives fresh marks and a zero count but no histogram; its results arrive
			// through incrementBrightness.
			for(j=0; j<state.pixelCount; j++){
				ImageAnalysisState.candidateMarks[j] = 0;
			}
			candidateCount.set(0);
			StarCandidateStepTwoWorker[] stepTwo = new StarCandidateStepTwoWorker[threadCount];
			for ( i = 0; i < threadRuns; ++i) {
				stepTwo[i] = new StarCandidateStepTwoWorker(this, ranges[i][0], ranges[i][1]);
				ThreadPools.executor.submit(stepTwo[i]);
			}
			for ( i = 0; i < threadRuns; ++i) {
				while ( !stepTwo[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch ( InterruptedException ignore) {}
					if ( isCancelled()) {
						if(stepTwo != null){
							for(j=0; j<stepTwo.length; j++){
								if(stepTwo[j]!=null){
									if(!stepTwo[j].isDone()){
										stepTwo[j].cancel(true);
									}
									stepTwo[j] = null;
								}
							}
							stepTwo = null;
						}
						return null;
					}
				}
				try {
					stepTwo[i].get();
					stepTwo[i] = null;
				} catch ( InterruptedException e) {
					cancel( true);
				} catch ( ExecutionException e) {
					ErrorLogger.log( e, "IdentifyStarsWorkerStepTwoWorker");
					cancel( true);
				} catch ( CancellationException e) {
					cancel( true);
				}
				if ( isCancelled()) {
					if(stepTwo != null){
						for(j=0; j<stepTwo.length; j++){
							if(stepTwo[j]!=null){
								if(!stepTwo[j].isDone()){
									stepTwo[j].cancel(true);
								}
								stepTwo[j] = null;
							}
						}
						stepTwo = null;
					}
					return null;
				}
			}
			stepTwo = null;
			int target = 0;
            float kappa = 1;
            // find the kappa at which the brightest bins reach the target count
            for(i=brightnessHistogram.length-1; i>=(10 * kappa); i--){
                target += brightnessHistogram[i];
                if(target > state.targetCount){
                    kappa = i / 10f;
                    break;
                }
            }
			brightnessHistogram = null;
            // Converts the kappa level into the luminosity threshold handed to every step-three
            // worker.
            float targetLuminosity = kappa * state.luminosityScale;
            ConsolePanel.writeLine("3) ANALYSE STARS: " + state.imageName + 
                                    ": identifying star candidates: target noise level is at kappa " + 
                                    AstroPixelProcessor.kappaFormat.format(kappa) + System.lineSeparator() +
                                    "3) ANALYSE STARS: " + state.imageName + 
                                    ": identifying star candidates: target luminosity of stars is " + 
                                    ValueFormatter.format(targetLuminosity, 10));
			for(j=0; j<state.pixelCount; j++){
				ImageAnalysisState.candidateMarks[j] = 0;
			}
			candidateCount.set(0);
			StarCandidateStepThreeWorker[] stepThree = new StarCandidateStepThreeWorker[threadCount];
			for ( i = 0; i < threadRuns; ++i) {
				stepThree[i] = new StarCandidateStepThreeWorker(this, ranges[i][0], ranges[i][1], targetLuminosity);
				ThreadPools.executor.submit(stepThree[i]);
			}
			for ( i = 0; i < threadRuns; ++i) {
				while ( !stepThree[i].isDone()) {
					try {
						Thread.sleep(1);
					} catch ( InterruptedException ignore) {}
					if ( isCancelled()) {
						if(stepThree != null){
							for(j=0; j<stepThree.length; j++){
								if(stepThree[j]!=null){
									if(!stepThree[j].isDone()){
										stepThree[j].cancel(true);
									}
									stepThree[j] = null;
								}
							}
							stepThree = null;
						}
						return null;
					}
				}
				try {
					stepThree[i].get();
					stepThree[i] = null;
				} catch ( InterruptedException e) {
					cancel( true);
				} catch ( ExecutionException e) {
					ErrorLogger.log( e, "IdentifyStarsWorkerStepThreeWorker");
					cancel( true);
				} catch ( CancellationException e) {
					cancel( true);
				}
				if ( isCancelled()) {
					if(stepThree != null){
						for(j=0; j<stepThree.length; j++){
							if(stepThree[j]!=null){
								if(!stepThree[j].isDone()){
									stepThree[j].cancel(true);
								}
								stepThree[j] = null;
							}
						}
						stepThree = null;
					}
					return null;
				}
			}
			stepThree = null;
			// The step-three count becomes the identified total; minSize copies the star size but
			// never falls below 2.
			state.identifiedCount = candidateCount.get();
            state.minSize = state.starSize;
			if(state.minSize < 2){
				state.minSize = 2;
			}
			state.lastIdentified = state.identifiedCount;
			ConsolePanel.writeLine("3) ANALYSE STARS: " + state.imageName +
									": identifying star candidates: initially identified " + 
									state.identifiedCount + " of possible star candidates");
			rc = true;
			// Fewer than 6 candidates is reported as failure, though the counts stay stored in
			// state.
			if(state.identifiedCount < 6){
				rc = false;
			}
		return rc;
	}
	
	@Override
    public void done() {
        try {
            get();
			ConsolePanel.writeLine(	"3) ANALYSE STARS: " + state.imageName +
									": identified star candidates successfully");
        } catch ( InterruptedException e) {
            ConsolePanel.writeLine(	"3) ANALYSE STARS: " + state.imageName +
									": identifying star candidates was interrupted");
        } catch ( ExecutionException e) {
			ConsolePanel.writeLine(	"3) ANALYSE STARS: " + state.imageName +
									": identifying star candidates encountered an execution exception");
			ErrorLogger.log( e, "IdentifyStarsWorker");
		} catch ( CancellationException e) {
			ConsolePanel.writeLine(	"3) ANALYSE STARS: " + state.imageName +
									": identifying star candidates was cancelled");
		}
    }
	
	/**
	 * Synchronized on this worker so that concurrent step workers do not lose increments; the
	 * index must lie in 0..2000.
	 */
	final synchronized void incrementHistogram( final int index){
		histogram[index] += 1;
	}
	/**
	 * Same locking as incrementHistogram; the index must lie in 0..29999, and the array is null
	 * once the kappa scan has run.
	 */
	final synchronized void incrementBrightness( final int index){
		brightnessHistogram[index] += 1;
	}
	
	@Override
    protected Object doInBackground() {
        return this.identifyStars();
    }
	
}
