package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the remove stars checkbox: ticking disables the star size, peak intensity and threshold
 * sliders and their three labels; unticking re-enables the same six.
 */
class ControlsEnabledListener implements ActionListener
{
	final ReductionWindow outer;

	final ReductionSettingsPanel controls;

	ControlsEnabledListener(final ReductionSettingsPanel controls, final ReductionWindow outer)
	{
		super();

		this.controls = controls;

		this.outer = outer;
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{
		// removeStars is set in both branches, so it always matches the checkbox state at the
		// time of the click.
		if (controls.owner.removeStarsCheckBox.isSelected())
		{
			controls.removeStars = true;

			controls.starSizeLabel.setEnabled(false);
			controls.owner.starSizeSlider.setEnabled(false);

			controls.peakIntensityLabel.setEnabled(false);
			controls.owner.peakIntensitySlider.setEnabled(false);

			controls.thresholdLabel.setEnabled(false);
			controls.owner.thresholdSlider.setEnabled(false);
		}
		else
		{
			controls.removeStars = false;

			controls.starSizeLabel.setEnabled(true);
			controls.owner.starSizeSlider.setEnabled(true);

			controls.peakIntensityLabel.setEnabled(true);
			controls.owner.peakIntensitySlider.setEnabled(true);

			controls.thresholdLabel.setEnabled(true);
			controls.owner.thresholdSlider.setEnabled(true);
		}
	}
}
