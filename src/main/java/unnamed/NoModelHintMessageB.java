/*
 * Appends a hint to click calculate to create a model to the shared result area and scrolls down.
 */
package unnamed;

class NoModelHintMessageB implements Runnable{

    final TaskPanel panel;

    NoModelHintMessageB(TaskPanel tp){
        this.panel = tp;
    }

    public void run(){

        TaskPanel.resultArea.append("please click on calculate to create a model" + System.lineSeparator());
        TaskPanel.scrollResultToBottom();
    }
}
