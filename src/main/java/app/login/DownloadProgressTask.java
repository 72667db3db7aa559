/*
 * Updates a download progress bar and its size label from one snapshot of bytes done and total
 * bytes.
 */
package app.login;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

public final class DownloadProgressTask implements Runnable {
    public final long total;
    public final ProgressBar progressBar;
    public final long done;
    public final TextView label;

    public DownloadProgressTask(long total, ProgressBar progressBar, long done, TextView label) {
        this.total = total;
        this.progressBar = progressBar;
        this.done = done;
        this.label = label;
    }

    @Override
    public final void run() {
        long total = this.total;
        long done = this.done;
        if (total > 0) {
            // Scales to parts per thousand, so 512 of 1024 bytes gives 500. The bar is skipped
            // when total is zero or negative, which also avoids dividing by zero.
            int progress = (int) ((done * 1000) / total);
            this.progressBar.setProgress(progress);
        }
        // The larger value is used as the label's total, so an unknown or too-small total prints
        // done / done.
        long shown = total < done ? done : total;
        // Converts bytes to MB by dividing by 1048576, so 1572864 bytes prints as 1.5.
        Object[] args = {Double.valueOf(done / 1048576.0d), Double.valueOf(shown / 1048576.0d)};
        String text = String.format("%.1f / %.1f MB", Arrays.copyOf(args, 2));
        this.label.setText(text);
    }
}
