/*
 * Stores, reads, deletes and lists file transfer tasks in a DB service found through a
 * ServiceTracker. Each task lives under a three-part key path: a root, the file type, and the file
 * id. The root is "Uploads" when transferType is 1 and "Downloads" for any other value. getTask,
 * addTask, removeTask and taskExists build that same path. list walks both roots two levels deep.
 * Every database access goes through getDB, which fails with IllegalStateException while no DB
 * service is tracked. The tracker is opened in the constructor and released by close.
 */
package com.zalnoren.mprm.gateway.filetransfer.impl;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mprm.data.filetransfer.FileTransferID;
import com.zalnoren.mprm.data.filetransfer.FileTransferTask;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Class responsible for file transfers and respectively FileTransferTask(s) storage and restoring <br>
 * It is not thread-safe and synchronization is responsibility of the user <br>
 * It uses {@link com.zalnoren.util.ref.Log}
 */
public class FileTransferStorage {
	/**
	 * key used in a {@link com.zalnoren.mbs.services.db.DB} storage where all uploads are stored
	 */
	private static final String	UPLOADS = "Uploads";
	/**
	 * key used in a {@link com.zalnoren.mbs.services.db.DB} storage where all downloads are stored
	 */
	private static final String	DOWNLOADS = "Downloads";

	/**
	 * database storage tracker
	 */
	private ServiceTracker dbTracker;

    /**
     * the log object
     */
    private Log log;
	
    /**
     * Creates new <code>FileTransferStorage</code>.
     * 
     * @param bc <code>BundleContext</code>, which will be used to retrieve a 
     *          reference to the database service
     */
	FileTransferStorage(BundleContext bc) {
		// A null customizer gives default tracking of any registered DB service.
		this.dbTracker = new ServiceTracker(bc, DB.class.getName(), null);
		// The tracker must be opened before getService can return a service.
		this.dbTracker.open();
        log = new Log(bc);
        log.info("File transfer storage is initialized" );        
	}

	/**
	 * closes the database tracker
	 */
	void close() {
		if (this.dbTracker != null)	{
			this.dbTracker.close();
			// Nulling the tracker makes a second close call do nothing.
			this.dbTracker = null;
		}
	}
	
	/**
	 * obtains the task with id <code>id</code> from the storage
	 * @param id FileTransferID the task id 
	 * @return FileTransferTask, the task filled with the stored values
	 * @throws IOException if the file transfer storage cannot be accessed
	 */
	public FileTransferTask getTask(FileTransferID id) throws IOException {
        log.info("Get fileTransferId=" + id + " from database");
		// The task starts empty and getValue fills it with the stored values. An id with
		// transferType UPLOAD reads from Uploads; any other value reads from Downloads.
		FileTransferTask task = new FileTransferTask();
		getDB().getValue(new String[] {(id.transferType == FileTransferID.UPLOAD) ? UPLOADS : DOWNLOADS, id.fileType, id.fileID}, task);
		return task;
	}
	
	/**
	 * stores a file transfer task in the DB. If a task with the same id exists, 
	 * the new task will overwrite the old one
	 * @param task FileTransferTask the task to add
	 * @throws IOException if the file transfer storage cannot be accessed
	 */
	public void addTask(FileTransferTask task) throws IOException {
        log.info("Add task " + task + " in database");
		DB db = getDB();
		// The key path mirrors getTask. For example, an upload with fileType "fw" and fileID "7"
		// is written at {"Uploads", "fw", "7"}, replacing any task already stored there.
		db.setValue(new String[] {(task.transferType == FileTransferID.UPLOAD) ? UPLOADS : DOWNLOADS, task.fileType, task.fileID}, task, (byte) 20);
	}

	/**
	 * removes a task from the NG file transfer service storage
	 * @param id FileTransferID the id of the task to remove
	 * @throws IOException if the file transfer storage cannot be accessed
	 */
	public void removeTask(FileTransferID id) throws IOException {
        log.info("Remove task with fileTransferId=" + id + " from database");
		// A null id only logs "null" and deletes nothing.
		if (id != null)
			getDB().delete(new String[] {(id.transferType == FileTransferID.UPLOAD) ? UPLOADS : DOWNLOADS, id.fileType, id.fileID});
	}
	
	/**
	 * lists all file transfer tasks 
	 * @return List a list ({@link com.zalnoren.mprm.data.filetransfer.FileTransferTask}s) of file transfer tasks, 
	 * which is empty if there are no file transfer tasks 
	 * @throws IOException if the file transfer storage cannot be accessed
	 */
	public List<FileTransferTask> list() throws IOException {
		log.info("listTasks");
		DB db = getDB();	
		ArrayList<FileTransferTask> tasks = new ArrayList<FileTransferTask>();
		// Uploads are collected before downloads, so in the returned list every upload comes ahead
		// of every download.
		list(db, UPLOADS, tasks);
		list(db, DOWNLOADS, tasks);
		return tasks;
	}

	/**
	 * Collects all tasks stored in the database
	 * @param db database to get the tasks from
	 * @param root root where the tasks are stored in the database. It can be
	 * UPLOADS or DOWNLOADS
	 * @param tasks the list of tasks to collect all tasks into
	 * @throws IOException if the underlying methods throw IOException
	 */
	private void list(DB db, String root, ArrayList<FileTransferTask> tasks) throws IOException {
		// The first level under the root holds the file types. The loop below then lists the ids
		// under each type, giving the same root/type/id paths that addTask writes.
		String[] types = db.list(new String[] {root}, (byte) 0);
		for (int i = 0; i < types.length; i++) {
			String[] ids = db.list(new String[] {root, types[i]}, (byte) 1);
			for (int j = 0; j < ids.length; j++) {
                // A fresh task is created for each entry because getValue fills the object it is
                // given, and each list element must be a separate object.
                FileTransferTask task = new FileTransferTask();
                db.getValue(new String[] {root, types[i], ids[j]}, task);
                tasks.add(task);
			}
		}
	}

	/**
	 * checks if a task with id <code>id</code> exists in NG file transfer storage
	 * @param id FileTransferID the id of the task to check for
	 * @return <code>true</code>, if the task already exists; <code>false</code> otherwise
	 * @throws IOException if the file transfer storage cannot be accessed
	 */
	public boolean taskExists(FileTransferID id) throws IOException {
		// This uses the same key path as getTask but does not log. The id must not be null, since
		// its fields are read directly.
		return getDB().isPresent(new String[] {(id.transferType == FileTransferID.UPLOAD) ? UPLOADS : DOWNLOADS, id.fileType, id.fileID});
	}
	
    /**
     * Returns the file transfer <code>DB</code> service.
     * @return DB
     */
    final private DB getDB() {
        // The tracker returns null while no DB service is registered. That case becomes an
        // unchecked IllegalStateException, which is why the public methods declare only
        // IOException.
        DB db = (DB) dbTracker.getService();
        if(db == null)
            throw new IllegalStateException("DB Service is not available");
        return db;
    }
}
