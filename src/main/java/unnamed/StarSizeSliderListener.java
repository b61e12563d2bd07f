/*
 * Stores the star-size slider value on the settings panel as a whole percentage and writes it into
 * the label, without touching any reduction data.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StarSizeSliderListener implements ChangeListener {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  StarSizeSliderListener(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void stateChanged(ChangeEvent ce) {
    JSlider s = (JSlider) ce.getSource();
    // The condition is always true, so the label follows the knob live while it is dragged.
    if ((!s.getValueIsAdjusting()) | s.getValueIsAdjusting()) {
      settings.starSizePercent = s.getValue();
      settings.starSizeLabel.setText("star size %: " + AstroPixelProcessor.wholeNumberFormat.format(settings.starSizePercent));
    }
  }
}
