/*
 * Switches the preview between the original and reduced images whenever the toggle changes state,
 * records which one is shown in CalibrationState.reducedImageShown, and relabels the toggle to
 * match.
 */
package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ViewToggleListener implements ItemListener
{
	final ReductionWindow outer;

	final ReductionSettingsPanel controls;

	ViewToggleListener(final ReductionSettingsPanel controls, final ReductionWindow outer)
	{
		super();

		this.controls = controls;

		this.outer = outer;
	}

	@Override
	public void itemStateChanged(final ItemEvent itemEvent)
	{
		// Until both images exist, nothing is shown and the toggle only gets a neutral label.
		if (controls.owner.preview.originalImage != null & controls.owner.preview.reducedImage != null)
		{
			// Selected means the original is displayed, and the label then names the image now on
			// screen.
			if (itemEvent.getStateChange() == ItemEvent.SELECTED)
			{
				controls.owner.showOriginalToggle.setText("show original");

				CalibrationState.reducedImageShown = false;

				ImageViewer.show(controls.owner.preview.originalImage);
			}
			else
			{
				controls.owner.showOriginalToggle.setText("show reduced");

				CalibrationState.reducedImageShown = true;

				ImageViewer.show(controls.owner.preview.reducedImage);
			}
		}
		else
		{
			controls.owner.showOriginalToggle.setText("show original/reduced");
		}
	}
}
