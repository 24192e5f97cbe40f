/*
 * Fetches values for an upload client, turns each failure into a user-visible message, and posts
 * an AssignArrayTask carrying the result through the service handler on success and failure alike.
 */
package app.sim.element;

import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Objects;

public final class DownloadTask implements Runnable {
   public final NetworkModel.UploadClient client;
   public final String[] urls;

   public DownloadTask(NetworkModel.UploadClient client, String[] urls) {
      this.client = client;
      this.urls = urls;
   }

   @Override
   public final void run() {
      NetworkModel.UploadClient client = this.client;
      String[] urls = this.urls;
      Objects.requireNonNull(client);
      String message = "Unrecognized JSON data received from host";
      String resetMessage = "Connection reset by peer";

      // Timeouts and dropped connections still hand over an empty array; other failures hand over null
      Double[] values;
      try {
         // Only the first URL is fetched.
         values = client.upload(urls[0]);
      } catch (SocketTimeoutException e) {
         resetMessage = PaintUtil.concat(PaintUtil.newBuilder("Download from "), urls[0], " timed out");
         SimulatorService.showMessage(resetMessage);
         // The array has eight slots, all null.
         values = new Double[8];
      } catch (ConnectException e) {
         message = PaintUtil.newBuilder("Failed to connect to ").append(urls[0]).toString();
         SimulatorService.showMessage(message);
         values = null;
      } catch (SocketException e) {
         SimulatorService.showMessage(resetMessage);
         values = new Double[8];
      } catch (IOException e) {
         message = e.getMessage();
         SimulatorService.showMessage(message);
         values = null;
      } catch (NetworkModel.ResponseFormatException e) {
         SimulatorService.showMessage(message);
         values = null;
      }

      SimulatorService service = SimulatorService.instance;
      AssignArrayTask task = new AssignArrayTask(client, values);
      // Every path reaches this point, so pendingValues is replaced even after a failure.
      service.handler.post(task);
   }
}
