/*
 * Serves a byte stream to local HTTP clients such as a media player. play binds a loopback server
 * socket on a free port and starts an accept loop that hands each connection to a StreamRunnable
 * on its own daemon thread, then returns the URI to open. destroy shuts down any earlier server,
 * so play can be called again.
 */
package torsalor.up.media;

import android.content.Context;
import android.net.Uri;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;

import torsalor.noza.Storage;

public class StreamPlayer {
	
	private final Context context;
	private final Storage.OnLog logListener;
	public StreamPlayer(final Context context, final Storage.OnLog logListener) {
		this.context = context;
		this.logListener = logListener;
	}
	
	private ServerSocket mServerSocket = null;
	private Thread mThread = null;
	
	public Uri play(final RandomAccessStream.StreamGetter streamGetter) {
		destroy();
		try {
			mServerSocket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
		} catch (final Exception e) {
			return null;
		}
		mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The loop ends only when accept throws, which happens once destroy closes the
					// server socket.
					while (true) {
						final Socket accept = mServerSocket.accept();
						final Thread t = new Thread(new StreamRunnable(context, accept, streamGetter, logListener));
						t.setName("StreamPlayer response");
						t.setDaemon(true);
						t.start();
					}
				} catch (final Exception e) {
					return;
				}
			}
		});
		mThread.setName("StreamPlayer");
		mThread.setDaemon(true);
		mThread.start();
		final int port = mServerSocket.getLocalPort();
		final String url = "http://localhost:" + port;
		return Uri.parse(url + '/' + URLEncoder.encode("StreamPlayer"));			
	}
	
	public void destroy(){
		try {
			if(mServerSocket != null) mServerSocket.close();
		} catch (final Exception e) {
			logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
		}
		try {
			if(mThread != null) mThread.join();
		} catch (final Exception e) {
			logListener.run(context, Storage.OnLog.LOG_TYPE_EXCEPTION, e.getLocalizedMessage());
		}
	}

}
