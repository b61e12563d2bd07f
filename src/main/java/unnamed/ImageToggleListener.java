/*
 * Switches the viewer between the original and reduced preview images from a toggle, keeping the
 * toggle text and a shared flag for the shown image in step.
 */
package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ImageToggleListener implements ItemListener {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  ImageToggleListener(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void itemStateChanged(ItemEvent iEvt) {
    // Both images must exist; otherwise nothing is shown, the flag keeps its old value, and the
    // toggle only gets the neutral label.
    if (settings.owner.preview.originalImage != null &
        settings.owner.preview.reducedImage != null) {
      if (iEvt.getStateChange() == ItemEvent.SELECTED) {
        settings.owner.showOriginalToggle.setText("show original");
        CalibrationState.reducedImageShown = false;
        ImageViewer.show(settings.owner.preview.originalImage);
      } else {
        settings.owner.showOriginalToggle.setText("show reduced");
        CalibrationState.reducedImageShown = true;
        ImageViewer.show(settings.owner.preview.reducedImage);
      }
    }
    else
      settings.owner.showOriginalToggle.setText("show original/reduced");
  }

}
