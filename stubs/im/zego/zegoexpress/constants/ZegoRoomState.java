// Plain stand-in written for this app (the voice engine is not rebuilt): room connection states.
package im.zego.zegoexpress.constants;

public enum ZegoRoomState {
    DISCONNECTED, CONNECTING, CONNECTED
}
