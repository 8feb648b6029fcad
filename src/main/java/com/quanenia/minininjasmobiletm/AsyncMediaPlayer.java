/*
 * Plays sound assets on a dedicated background thread. The public play, stop, pause, resume and
 * setVolume calls only queue a Job and wake the worker, and run takes the jobs in order and
 * applies each one to a single MediaPlayer. init must be called to start the worker; jobs queued
 * before that simply wait. The job handlers and the two MediaPlayer callbacks are all synchronized
 * on this object, so a completion or error callback never runs in the middle of a job that is
 * replacing or releasing the player. Repeats are done by restarting the same player from the
 * completion callback.
 */
package com.quanenia.minininjasmobiletm;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

class AsyncMediaPlayer implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
public enum JobType { JOB_PLAY, JOB_STOP, JOB_RESUME, JOB_PAUSE, JOB_SET_VOLUME };
    
    /**
     * Unused argument slots stay null. run casts each slot to the type that the matching public
     * method stored, so a new job type must keep its constructor call and its case in run in step.
     */
    private class Job
    {
        public JobType  job_type;
        public Object   job_arg;
        public Object   job_second_arg;
        public Object   job_third_arg;
        
        public Job(JobType type)
        {
            job_type = type;
            job_arg = null;
            job_second_arg = null;
        }

        public Job(JobType type, Object arg)
        {
            job_type = type;
            job_arg = arg;
            job_second_arg = null;
        }
        
        public Job(JobType type, Object arg, Object second_arg)
        {
            job_type = type;
            job_arg = arg;
            job_second_arg = second_arg;
        }
        
        public Job(JobType type, Object arg, Object second_arg, Object third_arg)
        {
            job_type = type;
            job_arg = arg;
            job_second_arg = second_arg;
            job_third_arg = third_arg;
        }
    }
    
    private KandMP3         origin;
    private Thread          thread;
    private ConcurrentLinkedQueue<Job>  job_list;
    private MediaPlayer     player;
    /**
     * These are the last applied left and right volumes. init_player copies them into each new
     * player, and play overwrites both with its single volume value.
     */
    private float           l_volume;
    private float           r_volume;
    /**
     * Holds the remaining restarts for the current track: 0 ends after the current pass, -1 loops
     * forever, and N gives N+1 passes in all (see onCompletion).
     */
    private int             repeat;
    private AssetFileDescriptor afd;
    /**
     * This object serves only as the lock for the wait/notify handshake between the queuing
     * methods and the worker.
     */
    private Object          messenger;
    
    public AsyncMediaPlayer(KandMP3 p_origin)
    {
        origin      = p_origin;
        thread      = new Thread(this, "AsyncMediaPlayer");
        // Priority 2 lies between Thread.MIN_PRIORITY (1) and NORM_PRIORITY (5), so the worker
        // yields to normal-priority threads.
        thread.setPriority(2);
        job_list    = new ConcurrentLinkedQueue<Job>();
        player      = null;
        l_volume    = 0.5f;
        r_volume    = 0.5f;
        messenger   = new Object();
    }
    
    public void init()
    {
        thread.start();
    }
    
    public void play(String filename, int nb_repeat, float volume)
    {
        // The arguments are boxed to fit the Object slots, and run unboxes them in the same order:
        // file name, repeat count, volume.
        job_list.add(new Job(JobType.JOB_PLAY, filename, Integer.valueOf(nb_repeat), Float.valueOf(volume)));
        synchronized(messenger)
        {
            messenger.notify();
        }
    }
    
    public void stop()
    {
        job_list.add(new Job(JobType.JOB_STOP));
        synchronized(messenger)
        {
            messenger.notify();
        }        
    }
    public void pause()
    {
        job_list.add(new Job(JobType.JOB_PAUSE));
        synchronized(messenger)
        {
            messenger.notify();
        }
    }
    
    public void resume()
    {
        job_list.add(new Job(JobType.JOB_RESUME));
        synchronized(messenger)
        {
            messenger.notify();
        }
    }
    
    public void setVolume(float left_volume, float right_volume)
    {
        job_list.add(new Job(JobType.JOB_SET_VOLUME, Float.valueOf(left_volume), Float.valueOf(right_volume)));
        synchronized(messenger)
        {
            messenger.notify();
        }        
    }
    
    /**
     * Closes the asset descriptor opened by job_play and releases the player. player becomes null
     * only if both succeed. After that, resume, pause and setVolume throw inside their try and are
     * just logged until the next play.
     */
    private void shutdown_player()
    {
        if(player != null)
        {
           try
           { 
                afd.close();
                player.release();
                player = null;
            }
            catch (Exception e)
            {
                Log.e("KERNEL", "AsyncMediaPlayer Exception: "+e.getMessage());
            }
        }
    }
    
    private void init_player()
    {
        // A fresh player starts with the stored volumes and routes completion and error events to
        // this object, so repeats and failures reach onCompletion and onError.
        player = new MediaPlayer();
        player.setVolume(l_volume, r_volume);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);        
    }
    
    private void reset_player()
    {
        shutdown_player();
        init_player();
    }
    
    /**
     * Each play discards the previous player, so only one track sounds at a time. The data source
     * must be set and prepare must return before start. The requested volume goes to both channels
     * just after start, replacing whatever setVolume stored. A failure such as a missing asset is
     * logged and leaves the new, unstarted player in place.
     */
    private synchronized void job_play(String mp3_name, int nb_repeat, float volume)
    {
        try
        {
            reset_player();
            
            afd = KandMP3.asset.openFd(mp3_name);
            player.setDataSource(
                  afd.getFileDescriptor(),
                  afd.getStartOffset(),
                  afd.getLength()
            );

            player.prepare();
            repeat = nb_repeat;
            player.start();
            
            l_volume = volume;
            r_volume = volume;
            player.setVolume(l_volume, r_volume);
        }
        catch (Exception e)
        {
           Log.e("KERNEL", "AsyncMediaPlayer Exception: "+e.getMessage());
        }
    }
    
    private synchronized void job_stop()
    {
        shutdown_player();
    }
    
    /**
     * start on a paused player continues from the paused position. With no player the call throws
     * and is only logged.
     */
    private synchronized void job_resume()
    {
        try
        {
            player.start();
        }
        catch(Exception e)
        {
            Log.e("KERNEL", "AsyncMediaPlayer Exception: "+e.getMessage());
        }
    }
    
    private synchronized void job_pause()
    {
        try
        {
            player.pause();
        }
        catch(Exception e)
        {
            Log.e("KERNEL", "AsyncMediaPlayer Exception: "+e.getMessage());
        }
    }
    
    /**
     * The volumes are stored before the player call, so they are kept even when no player exists
     * and init_player reuses them. job_play then replaces both with its own volume.
     */
    private synchronized void job_setVolume(float p_lvolume, float p_rvolume)
    {
        try
        {
            l_volume = p_lvolume;
            r_volume = p_rvolume;

            player.setVolume(l_volume, r_volume);
        }
        catch (Exception e)
        {            
            Log.e("KERNEL", "AsyncMediaPlayer Exception: "+e.getMessage());
        }
    }
    
    /**
     * Loops forever. Each pass handles one job while the queue is non-empty; otherwise it blocks
     * on messenger until a queuing method notifies. Jobs run in the order they were queued, for
     * example play, then pause, then resume.
     */
    public void run()
    {
        while(true)
        {
            if(job_list.isEmpty() == false)
            {
                // Only this thread removes from the queue, so the queue cannot become empty
                // between isEmpty and remove.
                Job todo = job_list.remove();
                
                switch(todo.job_type)
                {
                    case JOB_PLAY:
                    {
                        job_play((String)todo.job_arg, ((Integer)todo.job_second_arg).intValue(), ((Float)todo.job_third_arg).floatValue());
                    }
                    break;
                    case JOB_STOP:
                    {
                        job_stop();
                    }
                    break;
                    case JOB_RESUME:
                    {
                        job_resume();
                    }
                    break;
                    case JOB_PAUSE:
                    {
                        job_pause();
                    }
                    break;
                    case JOB_SET_VOLUME:
                    {
                        job_setVolume(((Float)todo.job_arg).floatValue(), ((Float)todo.job_second_arg).floatValue());
                    }
                    break;
                }
            }
            else
            {
                try
                {
                    // Wait until a new job is queued
                    synchronized (messenger)
                    {
                        // An InterruptedException is caught below, and the loop then goes on.
                        // The queue is checked again under the lock: a job queued since the
                        // check above has already sent its notify, and would wait for the next.
                        if(job_list.isEmpty()) messenger.wait();
                    }
                    synchronized (job_list)
                    {
                        if(job_list.isEmpty() == false)
                        {
                        }
                    }
                }
                catch(Exception e)
                {
                    Log.e("KERNEL", "AsyncMediaPlayer Exception: "+e.getMessage());
                }
            }
        }
    }
    
    // Manage errors thrown by Media Player
    public synchronized boolean onError(MediaPlayer mp, int what, int extra)
    {
        // If there is an error, regardless of its type, shutdown the
        // media player.
        Log.w("KERNEL", "AsyncMediaPlayer shutting down on error: ("+what+" ; "+extra+")");
        shutdown_player();
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called for this failure.
        return true;
    }

    // Restart playback while repeats remain (-1 repeats forever)
    public synchronized void onCompletion(MediaPlayer mp)
    {
        // The mp == player test ignores callbacks from a player that has since been replaced.
        // Example with repeat 2: the first end restarts and sets 1, the second restarts and sets
        // 0, and the third does nothing, which gives three passes.
        if(repeat != 0 && mp == player)
        {
            player.start();
            if(repeat != -1)
            {
                repeat--;
            }
        }
    }
}
