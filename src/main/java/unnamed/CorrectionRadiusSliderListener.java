/*
 * Turns correction-radius slider moves into a value in tenths on the settings panel, updates its
 * label, and clears the star, halo and noise-map results held by the owner's reduction.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CorrectionRadiusSliderListener implements ChangeListener {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  CorrectionRadiusSliderListener(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void stateChanged(ChangeEvent ce) {
    JSlider s = (JSlider) ce.getSource();
    // Together the two operands are always true, so the body runs on every change event, including
    // those fired while the knob is still being dragged.
    if ((!s.getValueIsAdjusting()) | s.getValueIsAdjusting()) {
      // Slider units are tenths, so a value of 25 gives a radius of 2.5.
      settings.correctionRadius = s.getValue() / 10f;
      settings.correctionRadiusLabel.setText("correction radius: " + AstroPixelProcessor.decimalFormat.format(settings.correctionRadius));
      if (settings.owner.reduction != null) {
        if (settings.owner.reduction.stars != null)
          settings.owner.reduction.stars = null;
        if (settings.owner.reduction.halos != null)
          settings.owner.reduction.halos = null;
        if (settings.owner.reduction.noiseMap != null)
          settings.owner.reduction.noiseMap = null;
      }
    }
  }

}
