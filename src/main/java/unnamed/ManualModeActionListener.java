/*
 * Reacts to the remove-stars checkbox by recording its state on the settings panel and enabling or
 * disabling the star size, peak intensity and threshold controls to match.
 */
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
    // A ticked box disables all three labels and their sliders, and an unticked box enables the
    // same six again. The labels live on the settings panel, while the sliders live on its owner.
    if (settings.owner.removeStarsCheckBox.isSelected()) {
      settings.removeStars = true;
      settings.starSizeLabel.setEnabled(false);
      settings.owner.starSizeSlider.setEnabled(false);
      settings.peakIntensityLabel.setEnabled(false);
      settings.owner.peakIntensitySlider.setEnabled(false);
      settings.thresholdLabel.setEnabled(false);
      settings.owner.thresholdSlider.setEnabled(false);
    } else {
      settings.removeStars = false;
      settings.starSizeLabel.setEnabled(true);
      settings.owner.starSizeSlider.setEnabled(true);
      settings.peakIntensityLabel.setEnabled(true);
      settings.owner.peakIntensitySlider.setEnabled(true);
      settings.thresholdLabel.setEnabled(true);
      settings.owner.thresholdSlider.setEnabled(true);
    }
  }
}
