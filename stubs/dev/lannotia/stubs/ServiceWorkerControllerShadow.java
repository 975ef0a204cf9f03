package dev.lannotia.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's WebView provider, part 1 of 2 (the other is DeviceHostSetup): Robolectric's
 * ServiceWorkerController.getInstance() throws, and Capacitor's Bridge hands its service worker
 * client to it on start. This shadow (named in robolectric.properties) returns a controller that
 * takes that client; no service worker runs here, so nothing asks for it again.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerShadow {

    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    private static final class Controller extends ServiceWorkerController {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("not part of this stand-in");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    }
}
