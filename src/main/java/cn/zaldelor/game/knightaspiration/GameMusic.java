/*
 * Plays looping background music through one MediaPlayer and short effects through a SoundPool,
 * with volume handled as a percentage of the music stream. soundOn gates playback; it is set only
 * by play and cleared only by stop. state tracks pausing, so resume restarts only what pause
 * stopped. loadSound with a file name swaps the background track and keeps it playing if it was,
 * while loadSound with a Lua table loads the effect list that play(id) indexes.
 */
package cn.zaldelor.game.knightaspiration;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import cn.zaldelor.lua.BaseLib;
import cn.zaldelor.lua.LuaTable;
import cn.zaldelor.lua.ResourceManager;

public class GameMusic
{
    public static final int STATE_PAUSED = 0;
    public static final int STATE_PLAYING = 1;

    private boolean soundOn;
    private MediaPlayer bgSound;
    private int state;
    private int[] sounds;
    private SoundPool sp;
	private String bgFileName;

	public boolean isOn()
    {
        return this.soundOn;
    }

    /**
     * Turns sound on and starts the loaded track, if any; it also marks the state as playing, so a
     * later resume does nothing until pause has run.
     */
    public void play()
    {
        this.soundOn = true;
        this.state = STATE_PLAYING;
        if(this.bgSound != null && !bgSound.isPlaying())
        {
            this.bgSound.start();
        }
        return;
    }

    /**
     * Releases the player after stopping and forgets its track, so play cannot restart music until
     * a track is loaded again.
     */
    public void stop()
    {
        if(this.soundOn)
        {
            this.soundOn = false;
            if(this.bgSound != null)
            {  
                if(this.bgSound.isPlaying())
                {
                    this.bgSound.stop();
                }
                bgSound.release();
                bgSound = null;
                bgFileName = null;
            }
        }
    }

    public void pause()
    {
        if(this.soundOn && this.state == GameMusic.STATE_PLAYING)
        {
            this.state = GameMusic.STATE_PAUSED;
            if(bgSound != null && bgSound.isPlaying())
            {
                bgSound.pause();
            }
        }
    }

    public void resume()
    {
        if(this.soundOn && this.state == GameMusic.STATE_PAUSED)
        {
            this.state = GameMusic.STATE_PLAYING;
            if(bgSound != null)
            {
                this.bgSound.start();
            }
        }
    }

    /**
     * Empty names and the track already loaded are ignored. If music is playing, it is paused
     * first and resumed once the new track is prepared, and the new track loops.
     */
    public void loadSound(String fileName)
    {
    	if(fileName == null || fileName.equals(""))
        {
            return;
        }
    	if(fileName.equals(bgFileName))
    	{
    		return;
    	}
    	boolean bResume = false;
    	if(this.soundOn && this.state == GameMusic.STATE_PLAYING)
        {
            this.pause();
            bResume = true;
        }
    	bgFileName = fileName;
        if(bgSound != null)
        {
        	bgSound.release();
            bgSound = null;
        }
        try
        {
            bgSound = new MediaPlayer();
            AssetFileDescriptor fd = ResourceManager.getInstance().getFd(fileName);
            bgSound.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            bgSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
            bgSound.prepare();
            bgSound.setLooping(true);
            if(bResume)
            {
            	this.resume();
            }
        }
        catch (Exception t)
        {
            // A track that fails to open or prepare leaves no player and no name, so loading it
            // again tries again.
            if(bgSound != null)
            {
                bgSound.release();
                bgSound = null;
            }
            bgFileName = null;
        }
    }
    
    /**
     * The pool is created once, with room for ten streams. Each non-empty table replaces the
     * effect ids, with Lua entry i stored at sounds[i-1].
     */
    public void loadSound(LuaTable lt)
    {
        if (sp == null)
        {
            sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        }    	
        if(lt != null && lt.len() > 0)
        {
            sounds = new int[lt.len()];
            ResourceManager rm = ResourceManager.getInstance();
            for(int i = 1 ; i <= lt.len(); i++)
            {
                sounds[i-1] = sp.load(rm.getFd(BaseLib.rawTostring(lt.rawget(i))), 0);
            }            
        }
    }
    
    /**
     * Plays only when sound is on, effects are loaded and id is below their count, using the
     * current music-stream volume on both channels.
     */
    public void play(int id)
    {
        if(this.soundOn && sp != null && this.sounds != null && id < this.sounds.length)
        {
        	GameView gv = GameMainLogic.getInstance().getGameView();
            AudioManager mAudioManager = (AudioManager) gv.getContext().getSystemService(Context.AUDIO_SERVICE);
            int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        	sp.play(this.sounds[id], vol, vol, 0, 0, 1.0f);
        }
    }
    
    /**
     * Returns the music-stream volume as a whole percent of its maximum, or 0 when sound is off; 7
     * of 15 gives 46.
     */
    public int getVolumeLevel()
    {
    	if(!soundOn)
    	{
    		return 0;
    	}
    	else
    	{
    		GameView gv = GameMainLogic.getInstance().getGameView();
	        AudioManager mAudioManager = (AudioManager) gv.getContext().getSystemService(Context.AUDIO_SERVICE);
	        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        return current * 100 / max;
    	}
    }
    
    /**
     * Maps a percent onto the stream's steps, rounding down, and returns the level read back: 50
     * on a 15-step stream sets 7 and returns 46.
     */
    public int setVolumeLevel(int volume)
    {
    	GameView gv = GameMainLogic.getInstance().getGameView();
        AudioManager mAudioManager = (AudioManager) gv.getContext().getSystemService(Context.AUDIO_SERVICE);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * max / 100, 0);
    	return getVolumeLevel();
    }
}
