/*
 * When run, calls selectThird(true) on the panel held by its listener.
 */
package unnamed;

class ThirdButtonTask implements Runnable {
    final ThirdButtonListener listener;

    ThirdButtonTask(ThirdButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.selectThird( true );
    }
}
