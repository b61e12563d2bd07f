package unnamed;

class FinishTask implements Runnable {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  FinishTask(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void run() {
    settings.onFinished();
    // Completion handling runs first, and only then is the queued work run.
    TaskRunner.runQueued();
  }
}
