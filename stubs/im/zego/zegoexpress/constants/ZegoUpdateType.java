// Plain stand-in written for this app (the voice engine is not rebuilt): whether streams were
// added to or deleted from a room.
package im.zego.zegoexpress.constants;

public enum ZegoUpdateType {
    ADD, DELETE
}
