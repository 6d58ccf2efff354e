// Plain stand-in written for this app (the voice engine is not rebuilt): engine scenarios; the
// stand-in ignores the one passed.
package im.zego.zegoexpress.constants;

public enum ZegoScenario {
    GENERAL
}
