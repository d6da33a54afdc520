/*
 * Removes one job from the task list model; it is passed to EventQueue.invokeAndWait so the
 * removal runs on the Swing event thread.
 */
import javax.swing.DefaultListModel;

// - safe variant to work with swing -
class SafeTaskListModelRemove extends Thread {
    DefaultListModel taskListModel;
    Job job;

    SafeTaskListModelRemove(DefaultListModel taskListModel, Job job) {
        this.taskListModel = taskListModel;
        this.job = job;
    }

    public void run() {
        taskListModel.removeElement(job);
    }
}
