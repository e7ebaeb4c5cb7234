/*
 * Stand-in for the speaker under Robolectric: its AudioTrack takes 16-bit PCM written as short[]
 * and drops it, so this shadow hands those samples on, as little-endian bytes, to the byte path
 * that reports written audio to ShadowAudioTrack's listeners.
 */
package co.dravora.stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class SombraAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] datos, int desde, int cuantos, int formato, boolean bloquea) {
        ByteBuffer b = ByteBuffer.allocate(cuantos * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = desde; i < desde + cuantos; i++) b.putShort(datos[i]);
        int escritos = native_write_byte(b.array(), 0, cuantos * 2, formato, bloquea);
        return escritos < 0 ? escritos : escritos / 2;
    }
}
