/*
 * A Runnable whose whole job is calling showPanel on the reduction settings panel it was given.
 */
package unnamed;

class ProcessTask implements Runnable {

  final ReductionWindow window;
  final ReductionSettingsPanel settings;

  ProcessTask(ReductionSettingsPanel settings, ReductionWindow window) {
    this.settings = settings;
    this.window = window;
  }

  @Override
  public void run() {
    settings.showPanel();
  }
}
