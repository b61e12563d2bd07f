/*
 * Runs star color calibration as a background task: it measures star colors inside the user's area
 * select boxes, fits a calibration through CalibrationModes, applies it with ImageConverterWorker
 * and forwards the result to the image viewer. Stars are measured again only when the panel's
 * boxesChanged flag is set; otherwise the triplets kept in taskPanel.starList are reused. With 12
 * or fewer stars the correction is skipped: a dialog explains why, and the uncalibrated image is
 * forwarded together with the fit charts. Progress text reaches the result area through Runnables
 * posted to the event thread, and done() re-enables the buttons that the constructor disabled.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

class StarColorCalibrationTask 
extends SwingWorker<Object[], Void> {

	/**
	 * Input image array; slot 1 holds a BufferedImage and slot 30 the background profiles. It is
	 * nulled once the channel selection has been taken, and again in done().
	 */
	private Object[] data;
	/**
	 * The nine values from here through kappa are passed unchanged to each CalibrationModes run;
	 * nothing else in this class reads them.
	 */
	private double magentaGreen;
	private double blueRed;
	private double slope;
	private double constant;
	private double slope2;
	private double constant2;
	private double blueRedAgain;
	private String mode;
	private double kappa;

	final TaskPanel taskPanel;

	StarColorCalibrationTask(TaskPanel taskPanel,
			Object[] data,
			double magentaGreen, 
			double blueRed, 
			double slope, 
			double constant, 
			double slope2, 
			double constant2, 
			double blueRedAgain,
			String mode,
			double kappa) {

		this.taskPanel = taskPanel;

		this.data = data;
		this.magentaGreen = magentaGreen;
		this.blueRed = blueRed;
		this.slope = slope;
		this.constant = constant;
		this.slope2 = slope2;
		this.constant2 = constant2;
		this.blueRedAgain = blueRedAgain;
		this.mode = mode;
		this.kappa = kappa;

		// Clears the shared busy flag and makes sure the thread pools used below exist before any
		// worker is submitted.
		CalibrationState.setBusy(false);

		ThreadPools.ensureStarted();

		// Undo and OK stay disabled while the task runs; done() enables them again and sets the
		// undo text color back to black.
		taskPanel.undoButton.setEnabled(false);
		taskPanel.okButton.setEnabled(false);
		taskPanel.undoButton.setForeground(Color.LIGHT_GRAY);

	}

	/**
	 * Returns the channel data with the two charts in slots 34 and 35, or null when the task is
	 * cancelled or interrupted. It runs on the worker thread and blocks it while polling each
	 * sub-worker.
	 */
	protected Object[] calibrateStarColors() {

		Object[] result = null;
		Object[] selectedChannelData = null;

		// Created before any work so that the stage messages below and the cleanup in done() have
		// a dialog to address.
		TaskPanel.progressDialog = 
				new ProgressDialog("Please wait, calibrating star colors...", 
						AstroPixelProcessor.progressIcon);
		setProgress(Math.min(1, 100));

		// Fetched even when stored triplets are reused; only the measuring branch reads it.
		int[][] aoiCoordinates = taskPanel.getBoxCoordinates();
		/*
		 * get background profiles
		 */
		double[] backgroundProfiles = (double[]) data[30];

		double imageAverage = ImageStatistics.getAverage(data);
		// The average is scaled by the band count, e.g. an average of 0.1 over 3 bands gives 0.3.
		// The result is passed to each box analysis as its luminance level.
		double averageLuminance = imageAverage * ((BufferedImage) data[1]).getRaster().getNumBands();
		/********************************************************************************************************
		 * find intensity of stars in current selection and send out dialog to apply calibrated data
		 ********************************************************************************************************/
		if (isCancelled()) {

			// Cancellation before the channel selection returns null, and no image is forwarded.
			return null;
		}

		// Later work uses this selection. Slots 34 and 35 are cleared here and are filled later
		// with the two fit charts, on both the calibrated and the uncalibrated path.
		selectedChannelData = ChannelSelector.select(data, false);
		selectedChannelData[34] = null;
		selectedChannelData[35] = null;

		// From here on only selectedChannelData is used, so the task drops its own reference to
		// the input.
		data = null;

		setProgress(Math.min(5, 100));
		/*
		 * we can not reuse aoi's, so redetect stars image area
		 */
		boolean boxesChanged = false;
		// Set by whichever branch runs below; the count messages and the dialog read it.
		int numberOfStars=0;
		// Shared across boxes, but each box's identification stage assigns it again before it is
		// read.
		boolean starsFound = false;
		// Once any star in any box has a zero channel, this stays true for the rest of the run and
		// selects the no color wording of the dialog.
		boolean monochrome = false;
		/*******************************************************************************************
		 * redo the star identification and aperture photometry if boxes changed
		 *******************************************************************************************/
		if (taskPanel.boxesChanged) {

			// Stars are measured again only when the boxes changed since the last run; otherwise
			// the triplets stored in starList are reused.
			SwingUtilities.
			invokeLater(new LogStarIntensityStart(this));

			ColorTripletComparator colorTripleComparator = new ColorTripletComparator(this);
			// The comparator orders triplets by red, then green, then blue. A star whose three
			// values equal those of an earlier star is stored only once, so two stars that both
			// measure (0.2, 0.3, 0.4) count as one.
			TreeSet<double[]> uniqueTriplets = new TreeSet<>(colorTripleComparator);

			// Spreads the box loop over progress 5 to 50; with 3 boxes each box is worth 15. With
			// no boxes the factor is infinite, but the loop body never runs.
			double progressBarFactor = 45 / (double) aoiCoordinates.length;
			/*
			 * position the aoi set by user onto the image and do star identification and aperture photometry
			 */
			ImageAnalysisState imageState;

			// Every break in this loop, labeled or not, ends the analysis of all remaining boxes,
			// because the catch blocks sit directly in the for loop. Triplets gathered from
			// earlier boxes are still counted.
			boxLoop:
			for (int colorAOI = 0; colorAOI < aoiCoordinates.length; colorAOI++) {

				TaskPanel.progressDialog.setMessage("Please wait, analysing stars of area select box " + 
						(colorAOI + 1));

				// box coordinates: [0] x from, [1] x to, [2] y from, [3] y to
				int aoiWidth = aoiCoordinates[colorAOI][1] - aoiCoordinates[colorAOI][0] + 1;
				// Width and height are inclusive, so a box from 10 to 19 is 10 pixels wide.
				int aoiHeight = aoiCoordinates[colorAOI][3] - aoiCoordinates[colorAOI][2] + 1;
				boolean processStarRegions = true;

				// Computed in double so the area cannot overflow int before the size tests.
				double dataLength = (double) aoiWidth * aoiHeight;

				// Chosen from the box area; e.g. a 100 by 100 box has 10000 pixels, which lies
				// between 4096 and 16384 and gives 48.
				int starMarkArchiveSize;
				final int ONE_32TH = 4096;
				final int ONE_16TH = 16384;
				final int ONE_8TH  = 65536;
				final int ONE_4TH  = 262144;
				final int ONE_2TH  = 1048576;
				final int FULL     = 4194304;

				if (dataLength < ONE_32TH) {
					
					starMarkArchiveSize = 24;
				}
				else if (dataLength >= ONE_32TH && dataLength < ONE_16TH) {
					
					starMarkArchiveSize = 48;
				}
				else if (dataLength >= ONE_16TH && dataLength < ONE_8TH) {
					
					starMarkArchiveSize = 72;
				}
				else if (dataLength >= ONE_8TH && dataLength < ONE_4TH) {
					
					starMarkArchiveSize = 100;
				}
				else if (dataLength >= ONE_4TH && dataLength < ONE_2TH) {
					
					starMarkArchiveSize = 200;
				}
				else if (dataLength >= ONE_2TH && dataLength < FULL) {
					
					starMarkArchiveSize = 300;
				}
				else if (dataLength >= FULL) {
					
					starMarkArchiveSize = 400;
				}
				else {
					
					starMarkArchiveSize = 500;
				}

				// A fresh analysis state for each box; it is disposed when a stage fails and after
				// its colors are read.
				imageState = new ImageAnalysisState();
				imageState.init(selectedChannelData, 
						aoiCoordinates[colorAOI][0], 
						aoiCoordinates[colorAOI][1], 
						aoiCoordinates[colorAOI][2],
						aoiCoordinates[colorAOI][3], 
						1, 
						aoiWidth, 
						aoiHeight, 
						(float) averageLuminance, 
						taskPanel.title,
						processStarRegions,
						starMarkArchiveSize,
						true);
				/*
				 * create initial star map
				 */
				imageState.starMapWorker = imageState.new StarMapWorker(false, 3f);
				// Every stage follows the same pattern: submit to the shared executor, poll isDone
				// every millisecond, then call get() to pick up the result or the exception. An
				// interrupt while polling cancels the stage worker and leaves the box loop.
				ThreadPools.executor.submit(imageState.starMapWorker);

				while(!imageState.starMapWorker.isDone()) {

					try {

						Thread.sleep(1);
					} 
					catch (InterruptedException e) {

						imageState.starMapWorker.cancel(true);
						imageState.dispose(); 
						imageState = null;

						break boxLoop;          		  		
					}
				}  
				/*
				 * wait for the star map worker
				 */
				try {

					// get() rethrows a failure inside the worker as ExecutionException, which is
					// logged with the stage name before the analysis stops.
					imageState.starMapWorker.get();
				}
				catch (InterruptedException e) {

					imageState.starMapWorker = null;
					imageState.dispose(); 
					imageState = null;

					break;
				}
				catch (ExecutionException e) {

					ErrorLogger.log(e, "starAnalysis.createInitialStarMapWorker");
					imageState.starMapWorker = null;
					imageState.dispose(); 
					imageState = null;

					break;
				}
				catch (CancellationException e) {

					imageState.starMapWorker = null;
					imageState.dispose(); 
					imageState = null;

					break;
				}

				// Cleared once the stage finishes; each following stage has its own field.
				imageState.starMapWorker = null;
				/*
				 * identify the stars in the area select box
				 */
				imageState.starIdentifyWorker = new StarIdentifyWorker(imageState);
				ThreadPools.executor.submit(imageState.starIdentifyWorker);

				while(!imageState.starIdentifyWorker.isDone()) {

					try {

						Thread.sleep(1);
					} 
					catch (InterruptedException e) {

						imageState.starIdentifyWorker.cancel(true);
						imageState.dispose(); 
						imageState = null;

						break boxLoop;          		  		
					}
				}  
				/*
				 * get result: were likely stars found in the current image zone
				 */
				try {

					// True means likely stars were found. Each later stage runs only while this
					// stays true.
					starsFound = (boolean) imageState.starIdentifyWorker.get();
				}
				catch (InterruptedException e) {

					imageState.starIdentifyWorker = null;
					imageState.dispose(); 
					imageState = null;

					break;
				}
				catch (ExecutionException e) {

					ErrorLogger.log(e, "starAnalysis.identifyStarsWorker");
					imageState.starIdentifyWorker = null;
					imageState.dispose(); 
					imageState = null;

					break;
				}
				catch (CancellationException e) {

					imageState.starIdentifyWorker = null;
					imageState.dispose(); 
					imageState = null;

					break;
				}

				imageState.starIdentifyWorker = null;	
				/*
				 * when done, carry on 
				 */
				if (starsFound) {

					// The stages run in a fixed order: probe positions, measure luminosity against
					// the background profiles, compute details, then remove close stars. Each
					// stage is skipped once starsFound turns false.
					imageState.probeWorker = imageState.new ProbeStarPositionsWorker();
					ThreadPools.executor.submit(imageState.probeWorker);

					while(!imageState.probeWorker.isDone()) {

						try {

							Thread.sleep(1);
						} 
						catch (InterruptedException e) {

							imageState.probeWorker.cancel(true);
							imageState.dispose(); 
							imageState = null;

							break boxLoop;          		  		
						}
					}  
					/*
					 * wait for the worker
					 */
					try {

						imageState.probeWorker.get();

					}
					catch (InterruptedException e) {


						imageState.probeWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (ExecutionException e) {

						ErrorLogger.log(e, "starAnalysis.probingStarPositionsWorker");
						imageState.probeWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (CancellationException e) {


						imageState.probeWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}

					imageState.probeWorker = null;	

					// The same background profile array from slot 30 is passed to the image
					// converter later.
					imageState.luminosityWorker = imageState.new StarLuminosityWorker(backgroundProfiles);
					ThreadPools.executor.submit(imageState.luminosityWorker);

					while(!imageState.luminosityWorker.isDone()) {

						try {

							Thread.sleep(1);
						} 
						catch (InterruptedException e) {

							imageState.luminosityWorker.cancel(true);
							imageState.dispose(); 
							imageState = null;

							break boxLoop;          		  		
						}
					}  
					/*
					 * get result
					 */
					try {

						// A false result here skips the details and cleansing stages, and the box
						// is logged as no stars detected.
						starsFound = imageState.luminosityWorker.get();
					}
					catch (InterruptedException e) {


						imageState.luminosityWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (ExecutionException e) {

						ErrorLogger.log(e, "starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker");
						imageState.luminosityWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (CancellationException e) {


						imageState.luminosityWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}

					imageState.luminosityWorker = null;	
				}
				/*
				 * carry on
				 */
				if (starsFound) {

					imageState.detailsWorker = imageState.new StarDetailsWorker(true, false);
					ThreadPools.executor.submit(imageState.detailsWorker);

					while(!imageState.detailsWorker.isDone()) {

						try {

							Thread.sleep(1);
						} 
						catch (InterruptedException e) {

							imageState.detailsWorker.cancel(true);
							imageState.dispose(); 
							imageState = null;

							break boxLoop;          		  		
						}
					}  
					/*
					 * get result
					 */
					try {

						starsFound = imageState.detailsWorker.get();
					}
					catch (InterruptedException e) {

						imageState.detailsWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (ExecutionException e) {

						ErrorLogger.log(e, "starAnalysis.starDetailsWorker");
						imageState.detailsWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (CancellationException e) {

						imageState.detailsWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}

					imageState.detailsWorker = null;
				}
				/*
				 * do some cleansing:
				 */
				if (starsFound) {

					imageState.removeCloseWorker = imageState.new RemoveCloseStarsWorker();
					ThreadPools.executor.submit(imageState.removeCloseWorker);

					while(!imageState.removeCloseWorker.isDone()) {

						try {

							Thread.sleep(1);
						} 
						catch (InterruptedException e) {

							imageState.removeCloseWorker.cancel(true);
							imageState.dispose(); 
							imageState = null;

							break boxLoop;          		  		
						}
					}  
					/*
					 * wait for the worker
					 */
					try {

						imageState.removeCloseWorker.get();
					}
					catch (InterruptedException e) {

						imageState.removeCloseWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (ExecutionException e) {

						ErrorLogger.log(e, "starAnalysis.removeStarsThatAreTooCloseWorker");
						imageState.removeCloseWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}
					catch (CancellationException e) {

						imageState.removeCloseWorker = null;
						imageState.dispose(); 
						imageState = null;

						break;
					}

					imageState.removeCloseWorker = null;
					/*
					 * did we still have stars left?
					 */
					if (imageState.hasStars(false)) {
						/*
						 * get color
						 */
						float[][] rgbData = imageState.getRgbValues();
						// The state is disposed right after its RGB values are taken, before the
						// triplets are filtered.
						imageState.dispose();
						imageState = null;

						if (rgbData != null) {

							// rgbData holds one row per channel (red, green, blue) indexed by
							// star, so rgbData[0].length is the number of stars.
							for (int index = 0; index < rgbData[0].length; index++) {

								double[] starColor = new double[3];
								starColor[0] = rgbData[0][index];
								starColor[1] = rgbData[1][index];
								starColor[2] = rgbData[2][index];
								/*
								 * is it a monochrome? this calibration does not make sense w/o actual color data....
								 * it is still possible that NONE of the aoi have color data, but they will not add
								 * to the list of colors found, we then have to bail out
								 */
								if (starColor[0] != 0 &&
										starColor[1] != 0 &&
										starColor[2] != 0) {

									// Only stars with all three channels nonzero become triplets;
									// a star such as (0.5, 0, 0.5) is left out and marks the data
									// as monochrome.
									uniqueTriplets.add(starColor);
								}
								else {

									monochrome = true;
								}
								starColor = null;
							}
						}
						else {

							// Posted rather than appended directly, because Swing text components
							// are updated on the event thread.
							SwingUtilities.
							invokeLater(new LogColorFailure(this));
						}
						rgbData = null;
					}
					else {

						// Reached when hasStars returns false after close stars were removed.
						SwingUtilities.
						invokeLater(new LogNoStarsFound(this));
					}
				}
				else {

					// Reached when identification, luminosity or details returned false for this
					// box.
					SwingUtilities.
					invokeLater(new LogNoStarsDetected(this));
				}

				// With 3 boxes and a factor of 15, box index 1 gives 5 + (15 * 1 + 1) = 21.
				setProgress(Math.min((int)
						(5 + (progressBarFactor * colorAOI + 1)), 100));
			} // end of for

			// Runs once after the loop, whether the loop finished or broke off early.
			ImageAnalysisState.releaseResources();
			System.gc();

			setProgress(Math.min(50, 100));
			/*
			 * get number of numberOfStars found
			 */
			numberOfStars = uniqueTriplets.size();

			// pendingMessage is static and shared with the log Runnables. LogStarCountMessage
			// copies it in its field initializer on this thread, so a later assignment does not
			// change what it prints.
			TaskPanel.pendingMessage = 
					"Number of stars available " + System.lineSeparator() + 
					"for calibration: " + numberOfStars + System.lineSeparator();

			SwingUtilities.
			invokeLater(new LogStarCountMessage(this));
			/*
			 * did we find enough for calibration?
			 */
			if (numberOfStars > 12) {

				// More than 12, i.e. at least 13 unique stars, allows calibration. Clearing the
				// panel flag makes the next run reuse starList.
				boxesChanged = false;
				/*
				 * store star list
				 */
				taskPanel.starList = 
						new ArrayList<>(uniqueTriplets);

				taskPanel.boxesChanged = boxesChanged;
			}
			else {

				// Too few stars: starList is still stored, but the flag stays set so the next run
				// measures again. The local flag sends this run down the no calibration path.
				boxesChanged = true;

				taskPanel.starList = 
						new ArrayList<>(uniqueTriplets);

				taskPanel.boxesChanged = boxesChanged;
			}
		}
		else {
			/*
			 * we can use the previous available triplets
			 */
			numberOfStars = taskPanel.starList.size();

			// Same threshold as the measuring branch: 13 or more stored triplets allow calibration
			// without measuring again.
			if (numberOfStars > 12) {

				boxesChanged = false;

				TaskPanel.pendingMessage = 
						"no change in area select boxes, using previously found stars" + System.lineSeparator() + 
						"Number of stars available for calibration: " + taskPanel.starList.size() + System.lineSeparator();

				taskPanel.boxesChanged = boxesChanged;
			}
			else {

				// The flag stays set so the next run measures the boxes again.
				boxesChanged = true;

				// Only counts of 0 and of 1 to 5 set a new message here; LogStarCountReuse
				// captures pendingMessage as it stands when the Runnable is created.
				if (numberOfStars == 0) {

					TaskPanel.pendingMessage = 
							"no stars detected..." + System.lineSeparator() + 
							"please place more area select boxes" + System.lineSeparator();
				}
				else if (numberOfStars > 0 && numberOfStars < 6) {

					TaskPanel.pendingMessage = 
							"only " + numberOfStars + " stars detected..." + System.lineSeparator() + 
							"please place more area select boxes" + System.lineSeparator();
				}

				taskPanel.boxesChanged = boxesChanged;
			}

			SwingUtilities.
			invokeLater(new LogStarCountReuse(this));
		}
		/********************************************************************************************************
		 * perform calibration
		 ********************************************************************************************************/
		if (boxesChanged) {
			/*
			 * not enough stars, no calibration, but, popup a information panel for user to understand why not
			 */
			ReportDialog infoFrame = null;
			JTextArea infoLabel = null;

			// The dialog explains why no calibration is applied; the monochrome case takes
			// precedence over the star count.
			infoFrame = new ReportDialog();
			infoLabel = new JTextArea();
			infoLabel.append(System.lineSeparator());
			infoLabel.append("Star Color Calibration is not possible..." + 
					System.lineSeparator() + 
					System.lineSeparator());
			if (monochrome) {

				infoLabel.append("The data does not have Red, Green and Blue data to" + System.lineSeparator() + 
						"perform a meaningfull star color calibration." + System.lineSeparator() + 
						System.lineSeparator());
				infoLabel.append("Please check your data. Does it show Red, Green and Blue data?");
			}
			else {

				if (numberOfStars == 0) {

					infoLabel.append("There were no stars detected in the area select boxes" + 
							System.lineSeparator() + 
							System.lineSeparator());
				}
				else {

					infoLabel.append("There were only " + numberOfStars + 
							" stars detected in the area select boxes" + 
							System.lineSeparator() +
							System.lineSeparator());
				}

				infoLabel.append("Please, provide more and/or larger area select boxes" + 
						System.lineSeparator() + 
						System.lineSeparator());
			}
			infoFrame.show(infoLabel);

			infoFrame = null;
			infoLabel = null;
			/*
			 * our worker
			 */
			CalibrationModes worker = new CalibrationModes(taskPanel.starList,
					magentaGreen,
					blueRed,
					slope,
					constant,
					slope2,
					constant2,
					blueRedAgain,
					mode,
					kappa);

			// A fit still runs on the too few stars path, but only its two charts, fitResult[2]
			// and [3], are used; the matrix and black levels are ignored.
			worker.execute();

			// An interrupt here cancels the fit, and the CancellationException that get() then
			// throws cancels this task.
			while (!worker.isDone()) {

				try {

					Thread.sleep(1);
				} 
				catch (InterruptedException e) {

					worker.cancel(true);
				}
			}  

			Object[] fitResult = null;

			try {

				fitResult = worker.get();
			}
			catch (InterruptedException e) {

				cancel(true);
			}
			catch (ExecutionException e) {

				ErrorLogger.log(e, "StarColorCalibrationWorkerFinal");
				cancel(true);
			}
			catch (CancellationException e) {

				cancel(true);
			}
			worker = null;

			if (isCancelled()) {

				// Any failure of the fit cancels this task, so this returns null before fitResult
				// is indexed.
				return null;
			}

			ChartPanel firstChart = null;
			ChartPanel secondChart = null;

			firstChart = (ChartPanel) fitResult[2];
			secondChart = (ChartPanel) fitResult[3];
			/*
			 * get progress status
			 */
			setProgress(Math.min(60, 100));
			/*
			 * send info and charts to data array
			 */
			selectedChannelData[34] = firstChart;
			selectedChannelData[35] = secondChart;

			fitResult = null;
			firstChart = null;
			secondChart = null;
			/*
			 * no calibration is done, but we show the uncalibrated image anyway
			 */
			TaskPanel.progressDialog.setMessage("Please wait, forwarding UNcalibrated image to image viewer... ");

			// The viewer receives this selection, while selectedChannelData, which holds the
			// charts, is what the task returns.
			result = ChannelSelector.select(selectedChannelData, false);

			// Reset before showing, so the wait below ends only when the viewer signals for this
			// image.
			CalibrationState.finished = false;
			/*
			 * show the image
			 */
			ImageViewer.show(result);

			result = null;
			/*
			 * wait until the image viewer signals it is ready
			 */
			while (!CalibrationState.finished) {

				try {

					Thread.sleep(1);
				}
				catch (InterruptedException err) {

					// An interrupt while waiting returns null without waiting any longer for the
					// viewer.
					return null;
				}

				// Maps the calibration task's progress onto 80 to 99; at 50 percent this gives 80
				// + 0.5 * 19 = 89.5, which is truncated to 89.
				setProgress(Math.min((int) (80 + ((ThreadPools.calibrationTask.getProgress() / 100.0) * 19)), 100));
			}

			setProgress(Math.min(100, 100));

			return selectedChannelData;
		} // end of if

		TaskPanel.progressDialog.setMessage("Please wait, calculating calibration parameters... ");
		/*
		 * create color calibration matrix
		 */
		CalibrationModes worker = new CalibrationModes(taskPanel.starList,
				magentaGreen,
				blueRed,
				slope,
				constant,
				slope2,
				constant2,
				blueRedAgain,
				mode,
				kappa);

		// Same fit as on the other path, now with all four results used: [0] the 3x3 matrix, [1]
		// the red, green and blue black levels, [2] and [3] the charts.
		worker.execute();

		while (!worker.isDone()) {

			try {

				Thread.sleep(1);
			} 
			catch (InterruptedException e) {

				worker.cancel(true);
			}
		}  

		Object[] fitResult = null;

		try {

			fitResult = worker.get();
		}
		catch (InterruptedException e) {

			cancel(true);
		}
		catch (ExecutionException e) {

			ErrorLogger.log(e, "StarColorCalibrationWorkerFinal");
			cancel(true);
		}
		catch (CancellationException e) {

			cancel(true);
		}
		worker = null;

		if (isCancelled()) {

			return null;
		}

		double[][] colorMatrix = null;
		double[] blackLevels = null;
		ChartPanel firstChart = null;
		ChartPanel secondChart = null;

		colorMatrix = (double[][]) fitResult[0];
		blackLevels = (double[]) fitResult[1];
		firstChart = (ChartPanel) fitResult[2];
		secondChart = (ChartPanel) fitResult[3];
		/*
		 * get progress status
		 */
		setProgress(Math.min(60, 100));

		fitResult = null;

		// Built on this thread before the Runnable is created, because LogCalibrationParameters
		// copies the message when it is constructed.
		TaskPanel.pendingMessage = "applying calibration to original data with: " + System.lineSeparator() + 
				"multiplicative factors: 3x3 color calibration matrix:" + System.lineSeparator() + 
				"( " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[0][0]) + " " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[0][1]) + " " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[0][2]) + " )" + System.lineSeparator() + 
				"( " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[1][0]) + " " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[1][1]) + " " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[1][2]) + " )" + System.lineSeparator() + 
				"( " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[2][0]) + " " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[2][1]) + " " + 
				AstroPixelProcessor.decimalFormat.format(colorMatrix[2][2]) + " )" + System.lineSeparator() + 
				"additive factors: sky background correction:" + System.lineSeparator() + 		
				"Red   : " + AstroPixelProcessor.decimalFormat.format(blackLevels[0]) + 
				" Green : " + AstroPixelProcessor.decimalFormat.format(blackLevels[1]) + 
				" Blue  : " + AstroPixelProcessor.decimalFormat.format(blackLevels[2]) + 
				System.lineSeparator() + 
				System.lineSeparator();
		/*
		 * log status
		 */
		SwingUtilities.
		invokeLater(new LogCalibrationParameters(this));
		/********************************************************************************************************
		 * apply calibrated data
		 ********************************************************************************************************/
		TaskPanel.progressDialog.setMessage("Please wait, applying calibration parameters... ");
		// Checked once more after the parameters are logged and before the converter starts.
		setProgress(Math.min(70, 100));

		if (isCancelled()) {

			return null;
		}
		/*
		 * create worker and assign image data
		 */
		ImageConverterWorker imageWorker = new ImageConverterWorker(selectedChannelData,
				colorMatrix,
				blackLevels,
				backgroundProfiles,
				imageAverage);
		/*
		 * submit the producer
		 */
		ThreadPools.converterExecutor.submit(imageWorker);
		/*
		 * keep track of it
		 */
		while(!imageWorker.isDone()) {

			try {

				Thread.sleep(1);
			} 
			catch (InterruptedException e) {

			}

			// Cancellation is checked on every pass; it cancels the converter and returns null.
			if (isCancelled()) {

				imageWorker.cancel(true);
				imageWorker = null;

				return null;
			}

			// Converter progress maps onto 70 to 80, e.g. 50 gives 75.
			setProgress((int) (70 + 0.1 * imageWorker.getProgress()));
		}  

		try {

			// The converter's result replaces selectedChannelData, so the charts below go into the
			// converted array.
			selectedChannelData = imageWorker.get();
		}
		catch (InterruptedException e) {

			cancel(true);
		}
		catch (ExecutionException e) {

			ErrorLogger.log(e, "StarColorCalibrationImageConverter");
			cancel(true);
		}
		catch (CancellationException e) {

			cancel(true);
		}
		imageWorker = null;
		if (isCancelled()) {

			return null;
		}
		/*
		 * get progress status
		 */
		setProgress(Math.min(80, 100));

		selectedChannelData[34] = firstChart;
		selectedChannelData[35] = secondChart;

		firstChart = null;
		secondChart = null;

		TaskPanel.progressDialog.setMessage("Please wait, forwarding calibrated image to image viewer... ");

		// The viewer receives this selection, while the task returns selectedChannelData itself.
		Object[] shownCopy = ChannelSelector.select(selectedChannelData, false);

		CalibrationState.finished = false;
		/*
		 * show the image
		 */
		ImageViewer.show(shownCopy);

		shownCopy = null;
		/*
		 * wait until the image viewer signals it is ready
		 */
		while (!CalibrationState.finished) {

			try {

				Thread.sleep(1);
			}
			catch (InterruptedException err) {

				return null;
			}

			// Same 80 to 99 mapping as on the uncalibrated path.
			setProgress(Math.min((int) (80 + ((ThreadPools.calibrationTask.getProgress() / 100.0) * 19)), 100));
		}
		// Runs on the event thread after the viewer signals: it selects the second tab and, when
		// the split divider sits below location 100, resets it from TaskPanel.dividerRatio.
		SwingUtilities.invokeLater(() -> {
			/*
			 * switch to the second tab
			 */
			AstroPixelProcessor.tabbedPane.setSelectedIndex(1);
			/*
			 * check location of divider
			 */
			if (AstroPixelProcessor.splitPane.getDividerLocation() < 100) {

				AstroPixelProcessor.splitPane.setDividerLocation(TaskPanel.dividerRatio);
			}
		});
		/*
		 * get progress status
		 */
		setProgress(Math.min(100, 100));

		return selectedChannelData;

	}

	// required by swingworker framework
	@Override

	protected Object[] doInBackground() {

		// The whole pipeline runs here on the worker thread; done() reads its null or array result
		// back through get().
		return calibrateStarColors();
	}

	// standard override for worker thread
	@Override

	public void done() {

		// get() is called only to surface an exception from the background run, which is logged;
		// interruption and cancellation end without a log entry.
		try {
			// Retrieve the return value of doInBackground.
			get();
		} 
		catch (InterruptedException e) {

		} 
		catch (ExecutionException e) {
			// This is thrown if the thread's computation threw an exception
			ErrorLogger.log(e, "CalibrateStarColorsAndShowResultTask");
		} 
		catch (CancellationException e) {

		}

		// done() runs on the event thread, so the dialog is closed there whether the run
		// succeeded, failed or was cancelled.
		if (TaskPanel.progressDialog != null) {

			TaskPanel.progressDialog.close();
			TaskPanel.progressDialog = null;
		}
		/*
		 * and activate button
		 */
		taskPanel.undoButton.setEnabled(true);
		taskPanel.okButton.setEnabled(true);
		taskPanel.undoButton.setForeground(Color.BLACK);
		/*
		 * outta here
		 */
		data = null;
		/*
		 * restore textarea settings
		 */
		if (taskPanel.savedInfoText != null) {

			// Puts back the info text and color the panel saved, but only when a saved text
			// exists.
			taskPanel.infoArea.setText(taskPanel.savedInfoText);		
			taskPanel.infoArea.setForeground(taskPanel.savedForeground);
		}
		// in any case ensure we're at the bottom of panel
		TaskPanel.scrollResultToBottom();

		System.gc();
	}
}
