package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Switches the displayed image between the original and reduced versions held by the outer panel.
 */
class ViewToggleListener implements ItemListener
{
	final OuterPanel outer;

	final ControlPanel2 controls;

	ViewToggleListener(final ControlPanel2 controls, final OuterPanel outer)
	{
		super();

		this.controls = controls;

		this.outer = outer;
	}

	@Override
	public void itemStateChanged(final ItemEvent itemEvent)
	{
		// Both images must exist before toggling; otherwise the button only gets a neutral label
		// and nothing is displayed.
		if (controls.outerPanel.originalImage != null & controls.outerPanel.reducedImage != null)
		{
			if (itemEvent.getStateChange() == ItemEvent.SELECTED)
			{
				controls.outerPanel.toggleButton.setText("show original");

				CalibrationState.h = false;

				ImageViewer.show(controls.outerPanel.originalImage);
			}
			else
			{
				controls.outerPanel.toggleButton.setText("show reduced");

				CalibrationState.h = false;

				ImageViewer.show(controls.outerPanel.reducedImage);
			}
		}
		else
		{
			controls.outerPanel.toggleButton.setText("show original/reduced");
		}
	}
}
