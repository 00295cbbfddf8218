package com.dallalix.kdvrmc;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Decodes H.264 on its own thread. The state goes idle, created (start), running (as the decoder
 * thread starts), stop (stop), then back to idle when the thread has released the codec.
 */
public class VideoDecoder {
	
	private static final String TAG = "kdvrmc:JVDecoder";
	private ConcurrentLinkedQueue<H264Frame> m_queue=new  ConcurrentLinkedQueue<H264Frame>();
	private static final long TIMEOUT_TIME = 1000L; 
	private static final String KEY_STRIDE="stride";
	private static final String KEY_SLICE_HEIGHT="slice-height";
	private static final int k_state_error=-1;
	private static final int k_state_idle=0;
	private static final int k_state_created=1;
	private static final int k_state_running=2;
	private static final int k_state_stop=3;
	
	
	private VideoDecoderListener m_listener;
	
	private long _native_impl;
	private MediaCodec m_codec;
	private int m_state;
	private long m_input_count;
	private long m_output_count;
	private MediaFormat m_format;
	private int m_width;
	private int m_height;
	private Thread m_thread;
	private int m_format_color;
	private boolean m_format_color_valid;
	private int m_format_stride;
	private int m_format_slice_height; 
	private VideoFrame[] m_frame_cache;
	private int m_frame_cidx;
	
	public interface VideoDecoderListener{
		public void onVideoDecodeFrame(VideoFrame buffer,long frame_id,boolean req_idr);
	}
	
	private static class H264Frame{
		byte[] data;
		boolean is_key;
		long time_ms;
		int width;
		int height;
	}
	
	public VideoDecoder(int initWidth, int initHeight) {
		m_state=k_state_idle;
		
		// Zero or negative sizes fall back to 1280x720, and odd sizes round up to even, so 1279
		// becomes 1280.
		m_width=(initWidth>0)?((initWidth%2==0)?initWidth:initWidth+1):1280;
		m_height=(initHeight>0)?((initHeight%2==0)?initHeight:initHeight+1):720;
		
		if(m_width>7680) {//fixed width too large
			m_width=7680;
		}
		
		if(m_height>4320) {//fixed height too large
			m_height=4320;
		}
		
		m_frame_cidx=0;
		// The two cached frames are used in turn, so a frame handed out is overwritten two decoded
		// frames later. Listeners must finish with it before then.
		m_frame_cache=new VideoFrame[2];
		m_frame_cache[0]=new VideoFrame("JVDecoder");
		m_frame_cache[1]=new VideoFrame("JVDecoder");
		
	}
	
	/**
	 * Flexible wins if it is listed anywhere. Otherwise the first of the four YUV420 layouts is
	 * taken, so [SemiPlanar, Planar] gives SemiPlanar. If none is listed, Flexible is returned.
	 */
	private int chooseColor(int[] colorFormats) {
		int pick=0;
		StringBuilder sb=new StringBuilder();
		for(int cf:colorFormats){
			sb.append(ColorFormat.getFormatName(cf)+' ');
			switch(cf){
			case CodecCapabilities.COLOR_FormatYUV420Planar:
			case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
				if(pick==0){//take the first yuv420 format unless flexible is supported
					pick=cf;
				}
				break;
			case CodecCapabilities.COLOR_FormatYUV420Flexible:
				pick=cf;
				break;
			default:
				break;
			}
		}
		if(pick==0){
			pick=CodecCapabilities.COLOR_FormatYUV420Flexible;
		}
		Log.i(TAG,"Supported color formats: "+sb.toString()+" and Choose result:"+ColorFormat.getFormatName(pick));
		return pick;
	}
	
 
	
	public void start() {
		
		if(m_state!=k_state_idle){
			return;
		}
		
		try {
			
			m_codec=MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaCodecInfo codecInfo=m_codec.getCodecInfo();
			MediaCodecInfo.CodecCapabilities caps=codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
			m_state=k_state_created;
			m_format=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,m_width,m_height);
			m_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,0);
			m_format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP,1);
			int color=chooseColor(caps.colorFormats);
			m_format.setInteger(MediaFormat.KEY_COLOR_FORMAT,color);
			
			m_format_color_valid=true;
			// Zero means no output color is known yet; drainOutput sets it at the first output
			// format change.
			m_format_color=0;
			m_format_stride=0;
			m_format_slice_height=0;
			
			Log.i(TAG,String.format("init codec: %s",m_format));
			
			m_codec.configure(m_format,null,null,0);
			m_codec.start();
			
			// Set before the thread starts, so a stop right after start waits for it.
			m_state=k_state_running;
			m_thread=new Thread(()->task_entry(),"JVDecoder"); 
			m_thread.start();
		
		} catch (Throwable t) {
			if(m_codec!=null) {
				m_codec.release();
			}
			m_codec=null;
			m_state=k_state_error;
		}
		
	}
	
	
	public void stop() {
		
		
		if(m_state==k_state_running) {
			m_state=k_state_stop;
			try {
				if(m_thread!=null) {
					// Waiting here means the codec has been released and the state is idle again
					// before stop returns.
					m_thread.join();
				}
			}catch(Throwable t) {
				
			}
			m_thread=null;
			
		}else if(m_state==k_state_error) {
			m_state=k_state_idle;
			if(m_codec!=null) {
				try {
					m_codec.stop();
					m_codec.release();
				}catch(Throwable t) {
					t.printStackTrace();
				}
				m_codec=null;
			}
		}else {
			m_state=k_state_idle;
		}
		
		m_queue.clear();
		m_frame_cache[0].clear();
		m_frame_cache[1].clear();
	}
	
	 
	/**
	 * The array is queued by reference without a copy, so the caller must not reuse it until it is
	 * decoded. Frames are accepted only in the created and running states.
	 */
	public void put(byte[] buf,int width,int height,boolean is_key,long time_ms) {
		
		if(m_state<=k_state_idle){
			return;
		}
		
		if(m_state==k_state_stop){
			return;
		}
		
		H264Frame frame=new H264Frame();
		frame.data=buf;
		frame.is_key=is_key;
		frame.time_ms=time_ms;
		frame.width=width;
		frame.height=height;
		m_queue.add(frame);
	}
	

	private void task_entry() {
		
		Log.i(TAG,"decoder started");
		m_input_count=0;
		m_output_count=0;
		
		// Each pass feeds at most one queued frame, then drains whatever output is ready.
		while(m_state==k_state_running) {
			
			fillInput();
			
			if(m_state==k_state_stop) {
				try {
					m_codec.signalEndOfInputStream();
				}catch(Throwable t) {
					//only surface-input codecs support this; the codec is still released below
					t.printStackTrace();
				}
				break;
			}
			
			drainOutput();
		}
		
		
		//release codec
		m_codec.flush();
		m_codec.stop();
		m_codec.release();
		m_codec=null;
		
		m_state=k_state_idle;
	}
	
	/**
	 * add input frame data.
	 * 	namely, get one frame from the frame queue,then put it to decoder input buffers.
	 */
	private void fillInput() {
		
		try{
			// try to get one available decoder input
			if(m_state!=k_state_running) return;
			
			//get one frame from the waiting queue; it leaves the queue once it has a slot
			H264Frame frame=m_queue.peek();
			if(frame==null){
				return;
			}
			

			//wait and get one free input slot; without one, output is drained before trying again
			int idx=m_codec.dequeueInputBuffer(TIMEOUT_TIME);
			ByteBuffer[] ary=m_codec.getInputBuffers();
			if(idx>=0) {
				m_queue.poll();
				
				// Milliseconds to microseconds, so 40 ms becomes 40000 us.
				long pts=frame.time_ms*1000;
				ByteBuffer ibuf=ary[idx];
				if(ibuf!=null) {
					ibuf.clear();
					if(frame.data.length>ibuf.remaining()) {
						// Too large for the codec's input: dropped, and the slot goes back empty.
						Log.w(TAG,String.format("frame of %d bytes dropped, input holds %d",frame.data.length,ibuf.remaining()));
						m_codec.queueInputBuffer(idx,0,0,pts,0);
						return;
					}
					ibuf.put(frame.data);
				}
				
				m_codec.queueInputBuffer(idx,0,frame.data.length,pts,0);
				m_input_count++;
			}
			
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * drain decoded frames from the decoder and handle output format changes.
	 */
	private void drainOutput() {
		
		try {
		
			if(m_state!=k_state_running) return;
			int idx;
			
			MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
			// This timeout is in microseconds, so the wait is about 1 ms.
			idx=m_codec.dequeueOutputBuffer(info,TIMEOUT_TIME);
			while(idx>=0){
				
				if((info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0  ) {
					//config frame, ignore it
					info.size=0;
				}
				
				
				if(info.size>0) {
					
					boolean is_valid;
					VideoFrame frame=m_frame_cache[m_frame_cidx];
					m_frame_cidx=(m_frame_cidx+1)%2;
					Image img=null;
					
					ByteBuffer[] ary=m_codec.getOutputBuffers();
					// Single-pass block, so each break skips the remaining read paths.
					do{
						
						is_valid=false;
						
						if(m_format_color!=CodecCapabilities.COLOR_FormatYUV420Flexible) {//not flexible color format, read it directly
							//read by data
							ByteBuffer bb=ary[idx];
							bb.position(info.offset);
							bb.limit(info.offset+info.size);
							
							try {
								
								frame.readBuffer(m_format_color,m_width,m_height,m_format_stride,m_format_slice_height,bb);
								is_valid=true;
								
							}catch(Throwable t) {
								Log.w(TAG, String.format("read frame failed: index:%d size:%d flags:%x color:%s", idx,info.size,info.flags,ColorFormat.getFormatName(m_format_color)));
								t.printStackTrace();
							}
							
							
							break;
						}
						
						// Below API 21 a flexible format cannot be read, so is_valid stays false
						// and the frame is dropped.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
							//read buffer as image
							
							img=m_codec.getOutputImage(idx);
							
							if(img!=null) {
								try {
									frame.readImage(img);
									is_valid=true;
								}catch(Throwable t) {
									Log.w(TAG, String.format("read frame failed: index:%d size:%d flags:%x color:%s", idx,info.size,info.flags,ColorFormat.getFormatName(m_format_color)));
									t.printStackTrace();
								}finally {
									// The image must be closed before its buffer is released back
									// to the codec.
									img.close();
									img=null;
								}
							}
							
							break;
						}
						
					}while(false);
					
					
					
					if(is_valid){//if frame dropped, then do not output this frame
						
						//output one frame
						frame.setRotation(getRotation());
						// Microseconds back to milliseconds, matching the time_ms given to put.
						frame.setTimestampMs(info.presentationTimeUs/1000);
						
						
						m_output_count++;
						onOutputFrame(frame,m_output_count,false);
					}
					
				}//end of if(info.size>0)
				
				//decode done
				m_codec.releaseOutputBuffer(idx,false);
				if((info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0){//end of stream,stop decoding
					break;
				}
				if(m_state!=k_state_running) return;
				
				//get decode result;
				idx=m_codec.dequeueOutputBuffer(info,TIMEOUT_TIME);
				
			}
			
			if(m_state!=k_state_running) return;
			
			if(idx==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				m_format=m_codec.getOutputFormat();
				int color_format=m_format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
				m_width=m_format.getInteger(MediaFormat.KEY_WIDTH);
				m_height=m_format.getInteger(MediaFormat.KEY_HEIGHT);
				// A format without the layout keys has rows of the width and planes of the height.
				m_format_stride=m_format.containsKey(KEY_STRIDE)?m_format.getInteger(KEY_STRIDE):m_width;
				m_format_slice_height=m_format.containsKey(KEY_SLICE_HEIGHT)?m_format.getInteger(KEY_SLICE_HEIGHT):m_height;
				
				if(ColorFormat.isValidFormat(color_format)) {// is a supported color format.
					
					// Only the first reported color is kept; later changes update size, stride and
					// slice height but not the color.
					if(m_format_color==0) {//init format
						m_format_color=color_format;
					}
					
					m_format_color_valid=true;
					
					Log.i(TAG,"format changed: "+m_format+", color:"+ColorFormat.getFormatName(color_format));
				}else {
					
					m_format_color_valid=false;
					if(m_format_color==0) {//init format
						m_format_color=CodecCapabilities.COLOR_FormatYUV420Flexible;
					}else {
						//still use the old color format;
					}
					
					Log.w(TAG,"format changed to a invalid format: "+m_format+", color:"+ColorFormat.getFormatName(color_format)+" try using color:"+ColorFormat.getFormatName(m_format_color));
				}
				
				
			}
			
		}catch(Throwable t) {
			
			t.printStackTrace();
		}
	}
	
	/**
	 * This runs on the decoder thread. The native side sees the frame before the listener does.
	 */
	private void onOutputFrame(VideoFrame frame,long frame_id,boolean req_idr) {
		
		_onDecFrame(frame,frame_id,req_idr);
		
		if(m_listener!=null) {
			m_listener.onVideoDecodeFrame(frame,frame_id,req_idr);
		}
	}
	
	
	public void setListener(VideoDecoderListener lst) {
		m_listener=lst;
	}
	
	private native int getRotation();
	private native void _onDecFrame(VideoFrame frame, long frame_id,boolean req_idr);
	
}
