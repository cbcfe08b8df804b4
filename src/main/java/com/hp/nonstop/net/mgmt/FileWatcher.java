/*
 * Watches the directory that holds the configuration file. On each create, modify or delete event
 * for that file name, it rereads the file and passes the resulting properties to a Subject.
 * Callers construct it, call init to open the watch service and register the directory, then run
 * it on its own thread. stop only sets a flag that the loop checks between events.
 */
package com.hp.nonstop.net.mgmt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class FileWatcher implements Runnable 
{
	/**
	 * Created by init; if init was never called, run hits a NullPointerException, logs it and
	 * ends.
	 */
	private WatchService watchService;
	private File file = null;
	private Subject subject = null;
	/**
	 * This is volatile so that a stop() from the shutdown-hook thread is seen by the loop. The
	 * loop checks it only after take() returns, so a waiting loop ends on the next event.
	 */
	private volatile boolean stop = false;
	
	public FileWatcher(Subject subject, File propertyFile) {
		this.file = propertyFile;
		this.subject = subject;
		this.stop = false;
	}
	
	public void init() throws IOException, UnsupportedOperationException {
		if ( file == null )
			throw new UnsupportedOperationException("Directory for file not found");
		// getAbsoluteFile comes first, so a bare name such as "ji.properties" still yields the
		// current directory as its parent rather than null.
		Path directory = file.getAbsoluteFile().toPath().getParent();
		if ( directory == null )
			throw new UnsupportedOperationException("Directory "+file.getParent()+" not found");
		watchService = directory.getFileSystem().newWatchService();
		directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, 
									StandardWatchEventKinds.ENTRY_MODIFY,
									StandardWatchEventKinds.ENTRY_DELETE);
	}
	public void stop()
	{
		this.stop = true;
	}
	
	@Override
    public void run() {
        // Any other exception, including an interrupt in take(), leaves the loop and ends watching.
        try {
            while ( !stop ) {
                WatchKey key = watchService.take();
                for (WatchEvent<?> watchEvent : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = watchEvent.kind();
                    Object context = watchEvent.context();
                    // only events for the watched file are of interest, not the rest of the directory
                    if ( context.toString().trim().equals(file.getName()) ) {
                        try {
                            MgmtUtil.getInstance().readProperties(file);
                        } catch (IOException e) {
                            // A deleted file, or one an editor is replacing, keeps its last reading.
                            MgmtUtil.log(e);
                        }
                        
						OrderedProperties p = MgmtUtil.getInstance().getProperties(file);
						if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)) { 
							MgmtUtil.log("New JI config file created : " + context + "\n");
							subject.subjectChanged(p);
                        } else if (kind.equals(StandardWatchEventKinds.ENTRY_DELETE)) {
						    MgmtUtil.log("JI config file deleted : " + context + "\n");
						    subject.subjectChanged(p);
                        } else if (kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)) {
                            MgmtUtil.log("JI config file modified : " + context + "\n");
							subject.subjectChanged(p);
                        }
                    }
                }
                // reset re-arms the key; without it, no further events for the directory are
                // delivered.
                key.reset();
            }
        } catch (Exception e) {
			MgmtUtil.log(e);
        } 
        MgmtUtil.log("FileWatcher thread is about to be stopped");
    }
}
