/*
 * Runnable that calls WepsMantis.setStatus with one saved string, so a status update can be queued
 * onto the Swing event thread.
 */
package usda.weru.util.mantis;

class StatusUpdateTask implements Runnable {
    final String status;
    final WepsMantis mantis;
    StatusUpdateTask(WepsMantis m, String status) {
        this.mantis = m;
        this.status = status;
    }
    @Override
    public void run() {
        mantis.setStatus(status);
    }

}
