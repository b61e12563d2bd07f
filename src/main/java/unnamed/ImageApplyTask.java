/*
 * When run, passes the shared CalibrationState.baValue to the estimator's setBa.
 */
package unnamed;

class ImageApplyTask implements Runnable {
    final CalibrationState state;

    ImageApplyTask(CalibrationState state) {
        this.state = state;
    }

    @Override
    public void run() {
        CalibrationState.estimator.setBa( CalibrationState.baValue );
    }
}
