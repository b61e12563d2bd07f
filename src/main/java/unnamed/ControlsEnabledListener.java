package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the lock checkbox: locking disables run, reset, export and the three labels; unlocking
 * re-enables the same six.
 */
class ControlsEnabledListener implements ActionListener
{
	final OuterPanel outer;

	final ControlPanel2 controls;

	ControlsEnabledListener(final ControlPanel2 controls, final OuterPanel outer)
	{
		super();

		this.controls = controls;

		this.outer = outer;
	}

	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{
		// controlsLocked is set in both branches, so it always matches the checkbox state at the
		// time of the click.
		if (controls.outerPanel.lockCheckBox.isSelected())
		{
			controls.controlsLocked = true;

			controls.starSizeLabel.setEnabled(false);
			controls.outerPanel.runButton.setEnabled(false);

			controls.peakIntensityLabel.setEnabled(false);
			controls.outerPanel.resetButton.setEnabled(false);

			controls.thresholdLabel.setEnabled(false);
			controls.outerPanel.exportButton.setEnabled(false);
		}
		else
		{
			controls.controlsLocked = false;

			controls.starSizeLabel.setEnabled(true);
			controls.outerPanel.runButton.setEnabled(true);

			controls.peakIntensityLabel.setEnabled(true);
			controls.outerPanel.resetButton.setEnabled(true);

			controls.thresholdLabel.setEnabled(true);
			controls.outerPanel.exportButton.setEnabled(true);
		}
	}
}
