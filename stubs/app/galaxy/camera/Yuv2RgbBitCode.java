/*
 * Stand-in for the compiled bitcode of the "yuv2rgb" RenderScript kernel. Only the Android
 * build's RenderScript compiler makes it, and no package serves that here, so this holds none:
 * the RenderScript runtime refuses to load it, and PreviewRenderer converts only in a build that
 * puts the real bitcode here. FallbackPreviewRenderer converts without it.
 */
package app.galaxy.camera;

final class Yuv2RgbBitCode {
    static byte[] getBitCode32() {
        return new byte[0];
    }

    static byte[] getBitCode64() {
        return new byte[0];
    }
}
