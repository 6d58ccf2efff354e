// Plain stand-in written for this app (the voice engine is not rebuilt): room connection
// states; the stand-in reports only CONNECTED.
package im.zego.zegoexpress.constants;

public enum ZegoRoomState {
    CONNECTED
}
