// Plain stand-in written for this app (the voice engine is not rebuilt): a stream published in
// a room.
package im.zego.zegoexpress.entity;

public class ZegoStream {
    public final String streamID;

    public ZegoStream(String streamID) {
        this.streamID = streamID;
    }
}
