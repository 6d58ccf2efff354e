// Plain stand-in written for this app (the voice engine is not rebuilt): a stream published in
// a room, with the user publishing it.
package im.zego.zegoexpress.entity;

public class ZegoStream {
    public ZegoUser user;
    public String streamID;
    public String extraInfo = "";

    public ZegoStream() {
    }

    public ZegoStream(ZegoUser user, String streamID) {
        this.user = user;
        this.streamID = streamID;
    }

    @Override
    public String toString() {
        return "ZegoStream{" + streamID + " by " + user + "}";
    }
}
