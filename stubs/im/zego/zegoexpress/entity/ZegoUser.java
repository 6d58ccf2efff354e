// Plain stand-in written for this app (the voice engine is not rebuilt): a room member, passed
// to loginRoom; the stand-in keeps nothing of it.
package im.zego.zegoexpress.entity;

public class ZegoUser {

    public ZegoUser(String userID) {
    }
}
