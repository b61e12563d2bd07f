package unnamed;

/**
 * Runnable wrapper so startProcessing can be handed to another thread.
 */
class ProcessingTask implements Runnable
{
	final OuterPanel outer;

	final ControlPanel2 controls;

	ProcessingTask(final ControlPanel2 controls, final OuterPanel outer)
	{
		super();

		this.controls = controls;

		this.outer = outer;
	}

	@Override
	public void run()
	{
		controls.startProcessing();
	}
}
