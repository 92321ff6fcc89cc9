/*
 * A Runnable with a public title field and an empty run method.
 */
package unnamed;

public class PendingTask implements Runnable {
        public String title;

        public PendingTask() {
        }

        @Override
        public void run() {

    }

}
