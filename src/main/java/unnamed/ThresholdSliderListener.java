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
      // The threshold is K, an integer multiple of the noise level, as the label states.
      settings.threshold = s.getValue();
      settings.thresholdLabel.setText("threshold = K*noise K:" + AstroPixelProcessor.integerFormat.format(settings.threshold));
      // Unlike radius and halo changes, this drops the whole reduction, not just its cached stars,
      // halos and noise map.
      if (settings.reductionWindow.reduction != null) {
        if (settings.reductionWindow.reduction.stars != null)
          settings.reductionWindow.reduction.stars = null;
        if (settings.reductionWindow.reduction.halos != null)
          settings.reductionWindow.reduction.halos = null;
        if (settings.reductionWindow.reduction.noiseMap != null)
          settings.reductionWindow.reduction.noiseMap = null;
        // Cached parts are cleared first. The reduction is then disposed and set to null, so later
        // code sees no reduction.
        settings.reductionWindow.reduction.dispose();
        settings.reductionWindow.reduction = null;
      }
    }
  }

}
