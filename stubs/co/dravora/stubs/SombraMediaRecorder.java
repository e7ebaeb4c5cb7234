/*
 * Stand-in for the microphone under Robolectric: Robolectric's MediaRecorder writes nothing, so on
 * stop this shadow writes the recorded bytes a test supplies to the recorder's output file.
 */
package co.dravora.stubs;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class SombraMediaRecorder extends ShadowMediaRecorder {
    /** What the microphone "hears" until stop. */
    public static volatile byte[] grabado = new byte[0];

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream o = new FileOutputStream(getOutputPath())) {
            o.write(grabado);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
