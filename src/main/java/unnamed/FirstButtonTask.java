/*
 * When run, calls selectFirst(true) on the panel held by its listener.
 */
package unnamed;

class FirstButtonTask implements Runnable {
    final FirstButtonListener listener;

    FirstButtonTask(FirstButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.selectFirst( true );
    }
}
