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
    // Both images must exist; otherwise nothing is displayed and the button only gets the neutral
    // "original/reduced" label.
    if (settings.reductionWindow.originalImage != null &
        settings.reductionWindow.reducedImage != null) {
      // Selected displays the original image; deselected displays the reduced one.
      if (iEvt.getStateChange() == ItemEvent.SELECTED) {
        settings.reductionWindow.toggleButton.setText("show original");
        ViewFlags.reducedView = false;
        ImageDisplayer.show(settings.reductionWindow.originalImage);
      } else {
        settings.reductionWindow.toggleButton.setText("show reduced");
        ViewFlags.reducedView = false;
        ImageDisplayer.show(settings.reductionWindow.reducedImage);
      }
    }
    else
      settings.reductionWindow.toggleButton.setText("show original/reduced");
  }

}
