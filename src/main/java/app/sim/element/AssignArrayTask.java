/*
 * Runnable that, when run, places the captured array, which may be null, into pendingValues of the
 * uploader's outer object.
 */
package app.sim.element;

public final class AssignArrayTask implements Runnable {
   public final NetworkModel.UploadClient uploader;
   public final Double[] values;

   public AssignArrayTask(NetworkModel.UploadClient uploader, Double[] values) {
      this.uploader = uploader;
      this.values = values;
   }

   @Override
   public final void run() {
      NetworkModel.UploadClient client = this.uploader;
      Double[] values = this.values;
      client.outer.pendingValues = values;
   }
}
