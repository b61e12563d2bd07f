package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ManualModeActionListener implements ActionListener {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  ManualModeActionListener(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    // Manual mode disables the labels and sliders for star size, peak intensity and threshold, and
    // leaving it re-enables them. The radius and halo controls stay active in both modes.
    if (settings.reductionWindow.manualModeBox.isSelected()) {
      settings.manualMode = true;
      settings.starSizeLabel.setEnabled(false);
      settings.reductionWindow.starSizeSlider.setEnabled(false);
      settings.peakIntensityLabel.setEnabled(false);
      settings.reductionWindow.peakIntensitySlider.setEnabled(false);
      settings.thresholdLabel.setEnabled(false);
      settings.reductionWindow.thresholdSlider.setEnabled(false);
    } else {
      settings.manualMode = false;
      settings.starSizeLabel.setEnabled(true);
      settings.reductionWindow.starSizeSlider.setEnabled(true);
      settings.peakIntensityLabel.setEnabled(true);
      settings.reductionWindow.peakIntensitySlider.setEnabled(true);
      settings.thresholdLabel.setEnabled(true);
      settings.reductionWindow.thresholdSlider.setEnabled(true);
    }
  }
}
