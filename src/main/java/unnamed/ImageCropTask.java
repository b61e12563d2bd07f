/*
 * When run, passes the shared CalibrationState.cropValue to the estimator's setCrop.
 */
package unnamed;

class ImageCropTask implements Runnable {
    final CalibrationState state;

    ImageCropTask(CalibrationState state) {
        this.state = state;
    }

    @Override
    public void run() {
        CalibrationState.estimator.setCrop( CalibrationState.cropValue );
    }
}
