/*
 * Splits the rows of the left array into contiguous blocks, one RowBlockTask per block on the
 * shared row pool, with at most threadCount tasks. It polls every task until all report done and
 * then returns the shared result array, sized left rows by right columns.
 */
package unnamed;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import javax.swing.SwingWorker;

public class ParallelMatrixWorker extends SwingWorker {

    double[][] left, right, result;
    int leftColumns, rightColumns;
    final ImageStack owner;

    public ParallelMatrixWorker(ImageStack owner, double[][] left, double[][] right)  {
        super();
        this.owner = owner;
        this.left = left;
        this.right = right;
    }

    protected double[][] computeInParallel() {
        int numThreads = AstroPixelProcessor.threadCount;

        int leftRows = this.left.length;
        // Kept as fields along with result because each RowBlockTask receives this worker rather
        // than the arrays.
        leftColumns = this.left[0].length;
        int rightRows = this.right.length;
        rightColumns = this.right[0].length;
        result = new double[leftRows][rightColumns];

        int startDivision;
        int endDivision;
        // Blocks get the quotient, and the first remainder blocks get one extra row: 10 rows on 4
        // threads gives 0–3, 3–6, 6–8, 8–10.
        int divisionsPerThread = leftRows / numThreads;
        int remainder = leftRows % numThreads;

        int[][] threadDivision = new int[numThreads][2];
        int total = 1;
        for (int k = 0; k < numThreads; k++) {
            if (k == 0) {
                threadDivision[k][0] = 0;
            } else {
                threadDivision[k][0] = threadDivision[k-1][1];
            }

            if (remainder > 0) {
                threadDivision[k][1] = threadDivision[k][0] + divisionsPerThread + 1;
                remainder--;
            } else {
                threadDivision[k][1] = threadDivision[k][0] + divisionsPerThread;
            }

            // Stops once the rows run out, so 2 rows on 4 threads makes only two tasks of one row
            // each.
            if (threadDivision[k][1] == leftRows) {
                total = k + 1;
                break;
            }
        }

        RowBlockTask[] task = new RowBlockTask[total];

        for (int n = 0; n < total; n++) {
            startDivision = threadDivision[n][0];
            endDivision = threadDivision[n][1];
            task[n] = new RowBlockTask(this, startDivision, endDivision);
            AstroPixelProcessor.rowPool.submit(task[n]);
        }

        for (int w = 0; w < total; w++) {
            while(!task[w].isDone()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {return null;}
            }
        }

        // Cleared only after every task is done, since the tasks read the arrays through this
        // worker.
        left = null;
        right = null;

        return result;
    }

    @Override
    protected Object doInBackground() {
        return computeInParallel();
    }

}
