package cn.sylevan.player.media.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Feeds PCM pulled from the player into an AudioTrack on a separate thread. The thread is created
 * on the first play(), again on a play() after stop(), and dropped by release().
 */
public class AudioTrackManager  {
	IPlayer mPlayer;
	VieoAudioTrack audioTrack = null;
	private static String Tag = "AudioTrackManager";
	
	public AudioTrackManager(IPlayer player) {
		mPlayer = player;
	}
	
	public void pause() {
		if(audioTrack != null) {
			audioTrack.pause();
		}
	}
	
	public void play() {
		// A stopped feeder thread has ended and can't start again, so it is released for a new one.
		if(audioTrack != null && !audioTrack.m_keep_running) {
			release();
		}
		if(audioTrack == null)
		{
			// Only the first play(), or one after stop(), builds, initialises and starts the feeder
			// thread. Later calls just clear the pause flag and resume the track.
			audioTrack = new VieoAudioTrack();
			audioTrack.setPriority(6);
			audioTrack.init();
			audioTrack.start();
		}
		
		if(audioTrack != null) {
			audioTrack.play();	
		}
	}
	
	public void stop() {
		if(audioTrack != null) {
			audioTrack.stopPlay();	
		}
	}
	
	public void release(){
		if(audioTrack != null){
			Log.i(Tag, "********* release start ");
			Log.i(Tag, "release audioTrack.release() called ");
			audioTrack.release();
			audioTrack = null;
			Log.i(Tag, "********** release end ");
		}			
	}
	
	public void flush(){
		if(audioTrack != null){
			audioTrack.flush();
		}
	}
	
	private int getAudioData( byte[] data, int arrayLen  ) {
		return mPlayer.getAudioData(data,arrayLen);
	}
	
	private int getSamplingRate() {
		return mPlayer.getSamplingRate();
	}
	
	private int getChannelCount() {
		// This is fixed at 2, so init() always chooses stereo whatever the player decodes.
		return 2;
	}
	
	private int getBytePerSample() {
		return mPlayer.getBytePerSample();
	}	
	
	class VieoAudioTrack extends Thread {
		protected AudioTrack m_out_trk = null;
		protected int m_out_buf_size = 0;
		protected byte [] m_out_bytes = null;
		protected volatile boolean m_keep_running;
		protected volatile boolean m_pause_status = false;
		
		public void init() {
			try {
				this.m_keep_running = true;
				int sampleRate = getSamplingRate();
				int channels = getChannelCount();
				int bytePerSample = getBytePerSample();
			    int channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			    if (channels == 2) {
			        channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			    }else {
			        channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			    }
			    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			    // Only exactly 1 byte per sample selects 8-bit. Any other value, including 0,
			    // falls back to 16-bit.
			    if (bytePerSample == 1) {
			        audioFormat = AudioFormat.ENCODING_PCM_8BIT;
			    }			
				
				//get the min play buffer size
			    m_out_buf_size = AudioTrack.getMinBufferSize(sampleRate, channel, audioFormat);
			    //new a audio track instance
			    m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 
			    		sampleRate, channel, 
			    		 audioFormat,
			    		m_out_buf_size, 
			    		AudioTrack.MODE_STREAM);
			    
			    //alloc byte array for writing to play
				m_out_bytes = new byte[m_out_buf_size];
				
			    
			}catch (Exception e) {
				e.printStackTrace();
				Log.e(Tag, "init() " + e.getMessage());
				if(mPlayer != null)
				{
					// Init failure is reported to the player as event 13 with both arguments -1,
					// and the track stays null.
					mPlayer.postEventFromNative(13, -1, -1);
				}
			}
	    	
		}
		
		AudioTrack.OnPlaybackPositionUpdateListener listener = new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack track) {
				Log.e("---------", "onMarkerReached called!");
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
				Log.e("*********", "onPeriodicNotification called!");
			}
		};

		@Override
		public void run() {
			// A null track means init() failed, so the thread ends without playing.
			if(m_out_trk == null){
				return;
			}
			
			m_out_trk.play();
			int audio_len = -1;
			while(m_keep_running)
			{
				// While paused, the loop polls every 30 ms instead of pulling data.
				if(m_pause_status)
				{
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else 
				{
					try{
						audio_len = getAudioData(m_out_bytes, m_out_bytes.length);
						// -1 means no data this round. Any other value is written as a byte count
						// into the track.
						if(audio_len != -1)
						{
							//write to audiotrack buffer for play
							m_out_trk.write(m_out_bytes, 0, audio_len);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		
		public void stopPlay() {
			// This ends the feed loop and stops the track, but the track is not released.
			m_keep_running = false;
			if(m_out_trk != null){
				m_out_trk.stop();
			}
		}
		
		public void play() {
			if(m_out_trk  != null) {
				m_pause_status = false;
				m_out_trk.play();
			}
		}
		
		public void pause() {
			if(m_out_trk != null){
				m_pause_status = true;
				m_out_trk.pause();
			}
		}
		
		public void release(){
			if(m_out_trk != null){
				// Clear the run flag first so the loop exits, and stop the track so a write blocked
				// on a paused, full track returns. Then wait up to 5 s for this thread before
				// releasing the track it writes to.
				m_keep_running = false;
				m_out_trk.stop();
				try {
					if(audioTrack != null){
						audioTrack.join(5000); // set max join time to 5s
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				Log.i(Tag, "audio m_out_trk.release() begine called !");
				m_out_trk.release();
				Log.i(Tag, "audio m_out_trk.release() called !");				
			}			
		}
		
		public void flush(){
			if(m_out_trk != null){
				m_out_trk.flush();			
			}
		}		
		
	}
	
}
