/*
 * When run, calls selectFifth(true) on the panel held by its listener.
 */
package unnamed;

class FifthButtonTask implements Runnable {
    final FifthButtonListener listener;

    FifthButtonTask(FifthButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.selectFifth( true );
    }
}
