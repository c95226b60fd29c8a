/*
 * STAND-IN for the phone's sound mixer (test code only): a Robolectric shadow of SoundPool that
 * numbers the sounds loaded from files 1, 2, ... in load order (Robolectric's own gives them all
 * 0) and records which ones play, so the start command can log them.
 */
package cn.zaldelor.device;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

@Implements(SoundPool.class)
public class SoundPoolShadow extends ShadowSoundPool
{
    private static final List<Integer> played = new ArrayList<Integer>();
    private int loaded;

    @Resetter
    public static void reset()
    {
        takePlayed();
    }

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority)
    {
        return ++loaded;
    }

    @Implementation
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId)
    {
        synchronized (played)
        {
            played.add(soundID);
        }
        return soundID;
    }

    /** The sound ids played since the last call. */
    public static List<Integer> takePlayed()
    {
        synchronized (played)
        {
            List<Integer> ret = new ArrayList<Integer>(played);
            played.clear();
            return ret;
        }
    }
}
