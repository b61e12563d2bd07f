/*
 * Turns star-halo slider moves into a value in tenths stored on the settings panel, refreshes the
 * label, and clears the stars, halos and noise map held by the owner's reduction.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StarHaloSliderListener implements ChangeListener {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  StarHaloSliderListener(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void stateChanged(ChangeEvent ce) {
    JSlider s = (JSlider) ce.getSource();
    if ((!s.getValueIsAdjusting()) | s.getValueIsAdjusting()) {
      // A slider value of 15 becomes a halo correction of 1.5.
      settings.starHaloCorrection = s.getValue() / 10f;
      settings.starHaloLabel.setText("correct star halo: " + AstroPixelProcessor.decimalFormat.format(settings.starHaloCorrection));
      // Without a reduction there is nothing to clear, and the inner null checks only skip fields
      // that are already empty.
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
