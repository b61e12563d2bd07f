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
    settings.hidePanel();
    // The panel leaves first; then the queued relayout puts the task panel or charts back.
    ChartLayoutListener.scheduleRelayout();
  }
}
