/*
 * When run, calls selectFourth(true) on the panel held by its listener.
 */
package unnamed;

class FourthButtonTask implements Runnable {
    final FourthButtonListener listener;

    FourthButtonTask(FourthButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.selectFourth( true );
    }
}
