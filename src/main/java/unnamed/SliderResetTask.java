/*
 * When run, restores the estimator from shared CalibrationState values: its slider takes
 * sliderValue, then its brightness is set from brightnessValue.
 */
package unnamed;

class SliderResetTask implements Runnable {
    final CalibrationState state;

    SliderResetTask(CalibrationState state) {
        this.state = state;
    }

    @Override
    public void run() {
        CalibrationState.estimator.slider.setValue( CalibrationState.sliderValue );
        CalibrationState.estimator.setBrightness( CalibrationState.brightnessValue );
    }
}
