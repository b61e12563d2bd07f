package unnamed;

/**
 * Runnable wrapper so showPanel can be handed to another thread.
 */
class ProcessingTask implements Runnable
{
	final ReductionWindow outer;

	final ReductionSettingsPanel controls;

	ProcessingTask(final ReductionSettingsPanel controls, final ReductionWindow outer)
	{
		super();

		this.controls = controls;

		this.outer = outer;
	}

	@Override
	public void run()
	{
		controls.showPanel();
	}
}
