/*
 * Sets the noise multiplier K from the threshold slider and updates its label. It then throws away
 * the owner's whole reduction, not just its cached stars, halos and noise map.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ThresholdSliderListener implements ChangeListener {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  ThresholdSliderListener(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void stateChanged(ChangeEvent ce) {
    JSlider s = (JSlider) ce.getSource();
    if ((!s.getValueIsAdjusting()) | s.getValueIsAdjusting()) {
      // The value is taken unscaled, so a slider value of 5 gives K = 5, a threshold of five times
      // the noise.
      settings.thresholdK = s.getValue();
      settings.thresholdLabel.setText("threshold = K*noise K:" + AstroPixelProcessor.wholeNumberFormat.format(settings.thresholdK));
      if (settings.owner.reduction != null) {
        if (settings.owner.reduction.stars != null)
          settings.owner.reduction.stars = null;
        if (settings.owner.reduction.halos != null)
          settings.owner.reduction.halos = null;
        if (settings.owner.reduction.noiseMap != null)
          settings.owner.reduction.noiseMap = null;
        // After its fields are cleared, the reduction is disposed and the reference is dropped, so
        // the owner holds no reduction until a new one is assigned.
        settings.owner.reduction.dispose();
        settings.owner.reduction = null;
      }
    }
  }

}
