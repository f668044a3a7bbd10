/*
 * Wraps a RenderScript kernel named "yuv2rgb", built from 32- and 64-bit bitcode, that writes RGBA
 * bytes into an output allocation. setInputAllocation stores the input in script variable 0, and
 * runConvert launches kernel 1 with a null input allocation, so the input must be set before
 * converting.
 */
package app.galaxy.camera;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class YuvToRgbScript extends ScriptC {
    private Element pixelElement;

    public YuvToRgbScript(RenderScript renderScript) {
        super(renderScript, "yuv2rgb", Yuv2RgbBitCode.getBitCode32(),
                Yuv2RgbBitCode.getBitCode64());
        Element.ALLOCATION(renderScript);
        this.pixelElement = Element.U8_4(renderScript);
    }

    public void runConvert(Allocation aout) {
        runConvertWithOptions(aout, null);
    }

    public void runConvertWithOptions(Allocation aout, Script.LaunchOptions sc) {
        // The output must hold four unsigned bytes per cell; any other element type throws before
        // the kernel runs.
        if (!aout.getType().getElement().isCompatible(this.pixelElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            this.forEach(1, (Allocation) null, aout, null, sc);
        }
    }

    public synchronized void setInputAllocation(Allocation ain) {
        this.setVar(0, ain);
    }
}
