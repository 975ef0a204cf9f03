package dev.lannotia.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Update installer plugin. MainActivity registers it so the bridge knows it on start; no call in
 * the native layer reaches a method of it.
 */
@CapacitorPlugin(name = "UpdateInstaller")
public class UpdateInstallerPlugin extends Plugin {
}
