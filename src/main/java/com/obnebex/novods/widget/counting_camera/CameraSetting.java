/*
 * One camera's configuration and link state; CameraClient and CameraClient2 set isConnected and
 * lostConnectionTime on the entry whose URL host matches theirs.
 */
package com.obnebex.novods.widget.counting_camera;

public class CameraSetting {
    public boolean isConnected;

    public String url ="";
    public String account= "";
    public String password ="";
    public String ruleName ="";
    public long lostConnectionTime;
    public String calculateMethod ="default_value";
    public boolean inUse;
    public CameraClient2 cameraClient2;
}
