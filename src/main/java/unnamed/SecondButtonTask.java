/*
 * When run, calls selectSecond(true) on the panel held by its listener.
 */
package unnamed;

class SecondButtonTask implements Runnable {
    final SecondButtonListener listener;

    SecondButtonTask(SecondButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.panel.selectSecond( true );
    }
}
