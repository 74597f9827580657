/*
 * Runnable whose run does nothing; taskTakeTime subtracts two fields that are never assigned here,
 * so it returns 0.
 */
package imix.internal.plugin.monitor.common;

public class TaskRunner implements Runnable {

    private long taskStartTime;

    private long taskEndTime;

    public TaskRunner() {

    }

    public void run() {

    }

    public long taskTakeTime() {
        return this.taskEndTime - this.taskStartTime;
    }

}
