/*
 * When run, hands CalibrationState.baValue to the estimator's setBa, as ImageApplyTask does.
 */
package unnamed;

class ImageRefreshTask implements Runnable {
    final CalibrationState state;

    ImageRefreshTask(CalibrationState state) {
        this.state = state;
    }

    @Override
    public void run() {
        CalibrationState.estimator.setBa( CalibrationState.baValue );
    }
}
