/*
 * Registers itself as the file transfer service, tracks the backend Connection and the EventAdmin
 * service, and runs each upload or download as a FileTransferTask kept in FileTransferStorage
 * under a FileTransferID (transfer type 1 for upload, 2 for download). A public upload or download
 * stores the task, then sends a request message; the public callback methods process the backend's
 * replies, stream the bytes, remove the finished task and post a finished event. Synchronous calls
 * poll the storage until their task disappears or the timeout passes. Stored tasks are run again
 * when a Connection is registered or the framework reports STARTED.
 */
package com.zalnoren.mprm.gateway.filetransfer.impl;

import com.zalnoren.mprm.data.filetransfer.FileDescriptor;
import com.zalnoren.mprm.data.filetransfer.FileTransferID;
import com.zalnoren.mprm.data.filetransfer.FileTransferOptions;
import com.zalnoren.mprm.data.filetransfer.FileTransferTask;
import com.zalnoren.mprm.gateway.filetransfer.FileTransferManager;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.ref.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * An implementation of the File Transfer Manager.
 */
public class FileTransferManagerImpl implements BundleActivator, ServiceListener, FileTransferManager,
                                                FrameworkListener {
  /**
   * Timeout in milliseconds for synchronous transfers, read from a system property; the default 10
   * * 60 * 1000 = 600000 ms is ten minutes, and a missing or non-integer value falls back to it.
   */
  private static final long FILE_SYNC_TIMEOUT = Integer.getInteger("prm.filetransfer.sync.timeout", 10 * 60 * 1000).intValue();

  protected Log log;

  private BundleContext bc;
  /**
   * Set in start or when a Connection registers, cleared on unregistration and in stop; the public
   * transfer and listing methods refuse to run while it is null.
   */
  private Connection connection;
  /**
   * Holds the tasks; a task's presence here is also how synchronous waits detect that a transfer
   * has ended.
   */
  private FileTransferStorage storage;
  private FileTransferMessageHandler handler;
  private ServiceRegistration serviceReg;
  private ServiceTracker eventAdminTracker;

  /**
   * The framework listener is added first so a later STARTED event can run pending tasks; the
   * service is registered before the message handler is created.
   */
  public void start(BundleContext bc) {
    this.bc = bc;
    bc.addFrameworkListener(this);
    log = new Log(bc);

    storage = new FileTransferStorage(bc);

    eventAdminTracker = new ServiceTracker(bc, EventAdmin.class.getName(), null);
    eventAdminTracker.open();

    // Picks up a Connection that is already registered, since the service listener added below
    // only reports later events.
    ServiceReference connectionRef = bc.getServiceReference(Connection.class.getName());
    if (connectionRef != null) {
      connection = (Connection) bc.getService(connectionRef);
      log.info("Connection: " + connection);
    } else {
      log.info("Connection is null");
    }
    try {
      // The filter limits callbacks to Connection services; a syntax error is only logged, leaving
      // the Connection untracked after start.
      bc.addServiceListener(this, "(objectClass=" + Connection.class.getName() + ")");
      log.info("ServiceListener to track the Connection is added");
    } catch (InvalidSyntaxException isex) {
      log.error(isex.getMessage(), isex);
    }

    serviceReg = bc.registerService(FileTransferManager.class.getName(), this, null);

    // message dispatcher
    handler = new FileTransferMessageHandler(this);
  }

  /**
   * Drops the Connection and releases the handler, service registration and EventAdmin tracker;
   * log and storage stay assigned.
   */
  public void stop(BundleContext bc) {
    bc.removeFrameworkListener(this);
    bc.removeServiceListener(this);
    connection = null;

    if (handler != null) {
      handler.destroy();
      handler = null;
    }

    if (serviceReg != null) {
      serviceReg.unregister();
      serviceReg = null;
    }

    if (eventAdminTracker != null) {
      eventAdminTracker.close();
      eventAdminTracker = null;
    }

    if (storage != null) {
      storage.close();
    }
  }

  /**
   * The service is fetched for every event of the listener filter; only Connection instances
   * change the stored reference.
   */
  public void serviceChanged(ServiceEvent event) {
    Object service = bc.getService(event.getServiceReference());
    switch (event.getType()) {
      case ServiceEvent.REGISTERED:
        if (service instanceof Connection) {
          log.info("Connection is registered");
          connection = (Connection) service;
          // Passing false retries every stored task, persistent or not, as soon as a backend
          // connection is available.
          startPendingTasks(false);
        }
        break;

      case ServiceEvent.UNREGISTERING:
        if (service instanceof Connection) {
          log.info("Connection is unregistered");
          connection = null;
        }
        break;
    }
  }

  /**
   * Runs pending file transfer tasks.
   * Gets all {@link FileTransferTask} objects from persistent storage
   * and starts upload or download operation.
   *
   * @param checkPersistency indicates if the run is initiated upon framework start up.
   */
  private void startPendingTasks(boolean checkPersistency) {
    // Check if the framework is active
    if (bc.getBundle(Constants.SYSTEM_BUNDLE_ID).getState() != Bundle.ACTIVE) {
      // Before the framework is ACTIVE nothing runs, and the STARTED framework event calls
      // this again later.
      return;
    }
    try {
      List<FileTransferTask> pendingTasks = storage.list();
      log.info(pendingTasks.size() + " pending task(s) ...");
      for (FileTransferTask task : pendingTasks) {
        log.info("Pending task: " + task);
        // Only on framework start are non-persistent tasks dropped; they are removed from storage
        // rather than retried.
        if (checkPersistency && !task.fileDescriptor.isPersistent()) {
          // Only persistent tasks will be processed. Other tasks will be
          // discarded upon framework start up.
          log.info("Task " + task + " is not persistent. Discard it.");
          storage.removeTask(task);
          continue;
        }
        try {
          boolean expired = isExpired(task);
          // Expired tasks are logged and skipped but stay in storage.
          if (expired) {
            log.error("File transfer task has expired: " + task , null);
            continue;
          }
          if (task.transferType == FileTransferID.UPLOAD) {
            // Throws IOException when there is no connection; the catch below logs it and the loop
            // moves on to the next task.
            uploadFile(task);
          } else {
            downloadFile(task);
          }
        } catch (IOException ioex) {
          log.error("Error running file transfer task " + task, ioex);
        }
      }
    } catch (IOException ex) {
      log.error("Cannot get pending file transfer tasks", ex);
    }
  }

  /**
   * Checks if the pending task has expired.
   * The task expires when the time for resuming the transfer operation
   * or the time for retrying it's dispatching expires.
   *
   * @param pendingTask the task whose expiration is checked.
   * @return true if the task has expired, otherwise - false.
   */
  private boolean isExpired(FileTransferTask pendingTask) {
    // A task without options never expires. Example: with retry expireTime 1000 and current time
    // 2000 the task has expired; an expireTime of -1 is never compared.
    if ((pendingTask != null) && (pendingTask.options != null)) {
      long currentTime = System.currentTimeMillis();
      // an expire time of -1 means the task never expires
      if (((pendingTask.options.retryOptions != null)
          && (pendingTask.options.retryOptions.expireTime != -1L)
          && (pendingTask.options.retryOptions.expireTime < currentTime))
          || ((pendingTask.options.resumeOptions != null)
          && (pendingTask.options.resumeOptions.expireTime != -1L)
          && (pendingTask.options.resumeOptions.expireTime < currentTime))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Lists the files stored on the backend for the given file type.
   *
   * @param fileType the type of the files to list
   * @return array with the IDs of the files stored on the server in that file type
   * @throws IOException if there is no connection or an IO error occurs
   */
  public String[] listRemoteFiles(String fileType) throws IOException {
    if (connection == null) {
      throw new IOException("No connection to backend.");
    }

    // A request that waits for a reply: send() below returns the response whose input carries the
    // ID array.
    Message message = connection.createMessage("mprm.filetransfer.list.files", true);
    DataOutputStream msgOut = message.getOutput();
    DataInputStream msgIn = null;
    try {
      // Every outgoing request written by this class begins with this same single byte before its
      // payload.
      msgOut.write(3);
      msgOut.writeUTF(fileType);
      
      Message responseMessage = message.send(); 
      msgIn = responseMessage.getInput();
      return readStringArray(msgIn);
    } finally {
      // Both streams are closed whether the request succeeds or throws.
      FileTransferUtils.close(msgIn, msgOut);
    }
  }

  /**
   * Reads an int count followed by that many strings. Example: count 2 yields a two-element array,
   * -1 yields null, and any other negative count is rejected with IOException.
   */
  public static String[] readStringArray(DataInputStream in) throws IOException {
    int len = in.readInt();
    // a length of -1 marks a missing array
    if (len == -1) {
      return null;
    }

    if (len < 0) {
      throw new IOException("Invalid array length: " + len);
    }

    List<String> values = new ArrayList<String>();
    for (int i = 0; i < len; i++) {
      values.add(StringStreamer.readString(in));
    }
    return values.toArray(new String[values.size()]);
  }


  // Callback functions ......................................................

  /**
   * Sends a request to get the file from the backend.
   *
   * @param task the task which is processed.
   * @throws IOException if there is a connection error.
   */
  private void asyncDownloadFile(FileTransferTask task) throws IOException {
    // The start position is the current length of the local target, so a download rerun from
    // storage resumes after the bytes already written; a missing file has length 0.
    Message message = connection.createMessage("mprm.filetransfer.download.req", false);
    DataOutputStream msgOut = message.getOutput();
    msgOut.write(3);
    task.fileDescriptor.writeObject(msgOut);
    long startPosition = new File(task.fileDescriptor.getTarget()).length();
    log.info("File startPosition: " + startPosition);
    msgOut.writeLong(startPosition);
    message.send();
  }

  /**
   * Uploads a file to the backend.
   *
   * @param task the task which is processed.
   * @throws IOException if there is a connection error.
   */
  private void asyncUpload(FileTransferTask task) throws IOException {
    // Sends only the request with descriptor and last-modified time; the bytes follow once the
    // backend answers with a start position in uploadResponseReceived.
    String target = task.fileDescriptor.getTarget();
    if (target == null) {
      throw new IllegalArgumentException("Target file is null");
    }

    File targetFile = new File(target);
    if (!targetFile.exists()) {
      // No message is sent for a missing file: the task is removed and a failure event is posted
      // instead.
      log.warning("File " + target + " does not exist! Skip upload task.", null);
      // Remove the task and inform listeners that the upload of this
      // file is not successful.
      storage.removeTask(task);
      sendEvent(EVENT_TOPIC_FINISHED_UPLOAD, task.fileDescriptor, "File " + target + " does not exist!");
    } else {
      Message message = connection.createMessage("mprm.filetransfer.upload.req", false);
    
      DataOutputStream msgOut = message.getOutput();
      msgOut.write(3);
      task.fileDescriptor.writeObject(msgOut);
      msgOut.writeLong(targetFile.lastModified());    
      message.send();
    }
  }

  /**
   * Processes the response from the backend for file upload operation.
   *
   * @param msg the response message which is processed.
   * @throws IOException if there is an IO error.
   */
  public void uploadResponseReceived(Message msg) throws IOException {
    log.debug("Upload response received.", null);

    DataInputStream input = msg.getInput();

    // Read file meta information
    FileDescriptor fileDescriptor = new FileDescriptor();
    // The reply repeats the descriptor and gives the offset from which the backend wants the
    // file's bytes.
    fileDescriptor.readObject(input);
    long startPosition = input.readLong();
    sendAsyncUploadPayload(connection, fileDescriptor, startPosition);
  }

  /**
   * Processes the status of the file upload operation after it is being
   * received by the backend.
   *
   * @param msg the status message of the file upload which is processed.
   * @throws IOException if there is an IO error.
   */
  public void uploadConfirmationReceived(Message msg) throws IOException {
    DataInputStream msgIn = msg.getInput();

    // Fields are read in message order: file type, then file ID, keyed as an upload task.
    FileTransferID taskID = new FileTransferID(FileTransferID.UPLOAD, msgIn.readUTF(), msgIn.readUTF());

    if (storage.taskExists(taskID)) {
      FileTransferTask task = storage.getTask(taskID);
      if (task == null) {
        // The task is not more topical.
        log.debug("Task " + taskID + " is no more topical! Discard it.", null);
        return;
      }
      // Only success removes the task; on failure it stays stored, so a synchronous caller keeps
      // waiting until the timeout and the task can be run again later.
      boolean successful = msgIn.readBoolean();
      if (successful) {
        storage.removeTask(task);
        sendEvent(EVENT_TOPIC_FINISHED_UPLOAD, task.fileDescriptor, null);
      } else {
        String error = msgIn.readUTF();
        log.error(error, null);
        sendEvent(EVENT_TOPIC_FINISHED_UPLOAD, task.fileDescriptor, error);
      }

    } else {
      log.warning("Task " + taskID + " does not exist!", null);
    }
  }

  /**
   * The local file comes from the stored task, not from the received descriptor; getFile throws if
   * the task is gone and returns null if it has no target.
   */
  private void sendAsyncUploadPayload(Connection connection, FileDescriptor fileDescriptor, long startPosition) throws IOException {

    FileTransferID taskID = new FileTransferID(FileTransferID.UPLOAD, fileDescriptor.getFileType(),
        fileDescriptor.getFileID());
    log.info("Send file: " + taskID);
    File file = getFile(taskID);

    if (file == null) {
      throw new IOException("Invallid File");
    }

    Message message = connection.createMessage("mprm.filetransfer.upload.bytes", false);
    DataOutputStream dataOutStream = message.getOutput();
    dataOutStream.write(3);
    fileDescriptor.writeObject(dataOutStream);
    dataOutStream.writeLong(file.lastModified());

    // A negative start position ends here after writing the header, without sending the message or
    // any bytes.
    if (startPosition < 0) {
      return;
    }

    // Example: a 1000-byte file with start position 400 gives a payload of 600 bytes, read from an
    // input stream opened at offset 400.
    long payloadSize = file.length() - startPosition;
    dataOutStream.writeLong(payloadSize);
    dataOutStream.flush();

    log.debug("File size (remaining) : " + payloadSize, null);
    FileInputStream fileInputStream = null;
    try {
      fileInputStream = FileTransferUtils.getFileInputStream(file, startPosition);

      message.send(fileInputStream);
    } catch (Exception e) {
      // make sure the stream is closed and don't wait for response
      message.cancel();
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (Exception ioEx) {}
      }
      log.debug(e.getMessage(), e);
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Processes the error message for the failure of the download operation by the backend.
   *
   * @param msg the error message.
   * @throws IOException if there is an IO error.
   */
  public void fileDownloadErrorReceived(Message msg) throws IOException {
    // Reads file type, file ID and the backend's error text, posts a failure event, and removes
    // the task in the finally block in every case.
    FileTransferTask task = null;
    try {
      DataInputStream dataInputStream = msg.getInput();
      String fileType = dataInputStream.readUTF();
      String fileID = dataInputStream.readUTF();
      FileTransferID taskID = new FileTransferID(FileTransferID.DOWNLOAD, fileType, fileID);
      task = storage.getTask(taskID);
      if (task == null) {
        // The task is not more topical.
        log.debug("Task " + taskID + " is no more topical! Discard it.", null);
        return;
      }

      String errMsg = dataInputStream.readUTF();
      log.error("File " + taskID.fileID + " error received! Details: " + errMsg, null);
      sendEvent(EVENT_TOPIC_FINISHED_DOWNLOAD, task.fileDescriptor, errMsg);

    } catch (Exception ex) {
      // Exception is thrown before the file is downloaded.
      Message fdMessage = connection.createMessage("mprm.filetransfer.download.ok", false);
      fdMessage.getOutput().writeBoolean(false);
      fdMessage.getOutput().writeUTF(ex.getMessage());
      fdMessage.send();

      if (task != null) {
        sendEvent(EVENT_TOPIC_FINISHED_DOWNLOAD, task.fileDescriptor, ex.getMessage());
      }
      throw ex instanceof IOException ? (IOException) ex : new IOException(ex.getMessage());
    } finally {
      storage.removeTask(task);
    }
  }

  /**
   * Download the file from the backend and send and confirmation on that operation.
   *
   * @param msg the message which contains the data to download the file.
   * @throws IOException if there is an IO error.
   */
  public void asyncDownloadPayloadReceived(Message msg) throws IOException {
    // Expects file type, file ID, an existence flag, the source timestamp, the payload length and
    // then the payload bytes, in that order; the finally block removes the task whenever it was
    // found, also on the early returns.
    FileTransferTask task = null;

    try {
      DataInputStream dataInputStream = msg.getInput();

      // Read file meta information
      FileTransferID taskID = new FileTransferID(FileTransferID.DOWNLOAD, dataInputStream.readUTF(), dataInputStream.readUTF());

      log.info("### File " + taskID + " payload received!");

      task = storage.getTask(taskID);
      if (task == null) {
        // The task is not more topical.
        log.debug("Task " + taskID + " is no more topical! Discard it.", null);
        return;
      }

      boolean fileExists = dataInputStream.readBoolean();

      if (!fileExists) {
        // file on server is already deleted.
        log.debug("File " + taskID.fileID + " do not exists anymore on the backend!", null);
        // Returning here still removes the task through the finally block, but posts no event and
        // sends no confirmation.
        return;
      }

      long lastModified = dataInputStream.readLong();

      File targetFile = getFile(taskID);

      // Same default location rule as in downloadFile: the configured download directory, or the
      // working directory, joined with the file ID.
      if (targetFile == null) {
        // fileDescriptor/target is not set during creation. Set it to default
        // location
        targetFile = new File(System.getProperty("prm.filetransfer.download.dir", "."), taskID.fileID);
        task.fileDescriptor.setTarget(targetFile.getAbsolutePath());
      }
      log.debug("Target file: " + targetFile.getAbsolutePath(), null);
      log.debug("targetFile.exists: " + targetFile.exists(), null);
      log.debug("targetFile.canWrite: " + targetFile.canWrite(), null);
      log.debug("targetFile.canRead: " + targetFile.canRead(), null);

      File parentFile = targetFile.getParentFile();
      // Creates missing parent directories so the output stream can be opened.
      parentFile.mkdirs();
      log.debug("parentFile.exists: " + parentFile.exists(), null);
      log.debug("parentFile.canWrite: " + parentFile.canWrite(), null);
      log.debug("parentFile.canRead: " + parentFile.canRead(), null);

      // Opened in append mode to match the resume offset sent in asyncDownloadFile. Example: with
      // 400 bytes already local, the request asked from offset 400 and the payload is appended
      // after them.
      OutputStream outStream = new FileOutputStream(targetFile, true);

      long fileLength = dataInputStream.readLong(); // file payload size

      try {
        // A zero or negative length copies nothing, so the stream is not read further, but the
        // timestamp is still applied.
        if (fileLength > 0) {
          FileTransferUtils.copy(dataInputStream, outStream, fileLength, log);
        } else {
          log.debug("File " + targetFile.getName() + " is empty - do not wait for file content!", null);
        }
        // try to set the real timestamp of the source file
        targetFile.setLastModified(lastModified);
      } finally {
        log.debug("File stream closed!", null);
        outStream.close();
      }
          
      log.info("File downloaded successfully.");
      sendEvent(EVENT_TOPIC_FINISHED_DOWNLOAD, task.fileDescriptor, null);

      // The backend gets a positive confirmation only after the file is closed and the event
      // posted.
      Message fdMessage = connection.createMessage("mprm.filetransfer.download.ok", false);
      fdMessage.getOutput().writeBoolean(true);
      fdMessage.send();

    } catch (Exception ex) {
      log.error(null, ex);
      // Send CONFIRMATION about the error to the backend
      Message fdMessage = connection.createMessage("mprm.filetransfer.download.ok", false);
      fdMessage.getOutput().writeBoolean(false);
      fdMessage.getOutput().writeUTF(ex.toString());
      fdMessage.send();
      if (task != null) {
        sendEvent(EVENT_TOPIC_FINISHED_DOWNLOAD, task.fileDescriptor, ex.getMessage());
      }
      throw ex instanceof IOException ? (IOException) ex : new IOException(ex.getMessage());
    } finally {
      if (task != null) {
        storage.removeTask(task);
      }
    }
  }

  // Public functions .........................................................

  /**
   * Gets the BundleContext object of the bundle.
   *
   * @return the BundleContext object of the bundle.
   */
  public BundleContext getBundleContext() {
    return this.bc;
  }

  /**
   * Gets the log object of the bundle.
   *
   * @return the log object of the bundle.
   */
  public Log getLog() {
    return log;
  }

  // Private functions ........................................................

  private File getFile(FileTransferID id) throws IOException {
    // Find file for this ID
    FileTransferTask target = storage.getTask(id);
    // A missing task is an error, while a task without a target yields null so callers can choose
    // a default.
    if (target == null) {
      throw new IOException("Target file not found for " + id);
    }
    String targetPath = target.fileDescriptor.getTarget();
    return targetPath == null ? null : new File(targetPath);
  }


  // FileTransferManager implementation..........................................

  public void uploadFile(String fileType, String fileID, File targetFile, boolean sync) throws IOException {
    // Builds a descriptor and options carrying only the sync flag, then follows the
    // descriptor-based path; targetFile must be non-null because its absolute path is read.
    FileDescriptor fileDesc = new FileDescriptor();
    fileDesc.setFileType(fileType);
    fileDesc.setFileID(fileID);
    fileDesc.setTarget(targetFile.getAbsolutePath());

    FileTransferOptions fileTransferCfg = new FileTransferOptions();
    fileTransferCfg.sync = sync;
    uploadFile(fileDesc, fileTransferCfg);
  }

  public void downloadFile(String fileType, String fileID, File targetFile, boolean sync) throws IOException {
    FileDescriptor fileDesc = new FileDescriptor();
    fileDesc.setFileType(fileType);
    fileDesc.setFileID(fileID);
    fileDesc.setTarget(targetFile.getAbsolutePath());

    FileTransferOptions fileTransferCfg = new FileTransferOptions();
    fileTransferCfg.sync = sync;
    downloadFile(fileDesc, fileTransferCfg);
  }


  /**
   * Uploads a file to the backend. The task is stored and pending tasks are started again
   * when a connection is registered or the framework is started.
   *
   * @param fileDescriptor - information about the file, which will be uploaded. Shouldn't be {@code null}.
   * @param fileTransferCfg - information about the upload file transfer task. If is {@code null} default behaviour will be used.
   * @throws IOException if the file is not found or if there is a connection error.
   */
  public void uploadFile(FileDescriptor fileDescriptor, FileTransferOptions fileTransferCfg) throws IOException {
    log.info("Process upload of " + fileDescriptor);

    FileTransferTask task = new FileTransferTask(FileTransferID.UPLOAD, fileDescriptor, fileTransferCfg);
    // The task is stored before the connection check, so a call without connection still leaves it
    // to be run when a Connection registers.
    storage.addTask(task);

    uploadFile(task);
  }

  private void uploadFile(FileTransferTask task) throws IOException {
    log.info("uploadFile: " + task);

    if (connection == null) {
      throw new IOException("No connection to backend. FileTransferTask will be processed later");
    }
    asyncUpload(task);
    if ((task.options != null) && task.options.sync) {
      log.info("Sync upload " + task.fileID);
      long waitTime = System.currentTimeMillis();
      // Polls every 100 ms until a confirmation removes the task or the timeout passes; the
      // default allows 6000 polls, interrupts are ignored, and a timeout returns normally without
      // error.
      while (storage.taskExists(task) && (System.currentTimeMillis() - waitTime < FILE_SYNC_TIMEOUT)) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException sEx) {
        }
      }
      log.info("Sync upload finished.");
    }
  }

  /**
   * Download a file from the backend and store it locally. The task is stored and pending tasks are
   * started again when a connection is registered or the framework is started.
   *
   * @param fd - information about the file, which will be downloaded. Shouldn't be {@code null}.
   * @param cfg - information about the download file transfer task. If is {@code null} default behaviour will be used.
   * @throws IOException if there is a connection error.
   */
  public void downloadFile(FileDescriptor fd, FileTransferOptions cfg) throws IOException {
    log.info("Process download of " + fd);

    log.info("FileTransferConfig: " + cfg);

    // A download task, keyed as DOWNLOAD like the callbacks that look it up.
    FileTransferTask task = new FileTransferTask(FileTransferID.DOWNLOAD, fd, cfg);

    String targetPath = task.fileDescriptor.getTarget();
    if (targetPath == null) {
      // set default target file path
      String defaultDownloadDir = System.getProperty("prm.filetransfer.download.dir", ".");
      log.info("Target File Path is not set");
      // Example: a directory of "/data" becomes "/data/" and the target "/data/" plus the file ID;
      // a directory already ending with the separator is used as is.
      targetPath = defaultDownloadDir.endsWith(File.separator) ? defaultDownloadDir : defaultDownloadDir + File.separator;
      targetPath += task.fileDescriptor.getFileID();
      log.info("Set Target File Path: " + targetPath);
      task.fileDescriptor.setTarget(targetPath);
    }
    File file = new File(targetPath);

    // Deleting the old file makes the start position zero and keeps appended bytes from mixing
    // with old content; a failed delete is only logged, so the download then resumes from the
    // existing length.
    if (file.exists()) {
      log.info("File " + targetPath + " already exists. Delete it and download it again.");
      boolean deleted = file.delete();
      if (!deleted) {
        log.info("Cannot delete " + targetPath);
      }
    }

    // Stored before the connection check, as in uploadFile, so the task survives a missing
    // connection.
    storage.addTask(task);
    downloadFile(task);
  }
  
  private void downloadFile(FileTransferTask task) throws IOException {
    log.info("downloadFile: " + task);
    if (connection == null) {
      throw new IOException("No connection to backend.");
    }

    asyncDownloadFile(task);

    if ((task.options != null) && task.options.sync) {
      long waitTime = System.currentTimeMillis();
      // Same polling wait as for uploads; here removal comes from the download callbacks, which
      // remove the task on success and on failure.
      while (storage.taskExists(task) && (System.currentTimeMillis() - waitTime < FILE_SYNC_TIMEOUT)) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
      }
    }
  }

  /**
   * Processes the values from the <code>FrameworkEvent</code> object.
   * Currently only the <code>FrameworkEvent.STARTED</code> status is processed in which the pending
   * tasks are started.
   */
  public void frameworkEvent(FrameworkEvent event) {
    // Framework start runs pending tasks with the persistency check, dropping non-persistent
    // tasks.
    if (FrameworkEvent.STARTED == event.getType()) {
      log.info("FrameworkEvent.STARTED received");
      startPendingTasks(true);
    }
  }

  private void sendEvent(String topic, FileDescriptor fileDescriptor, String errorMessage) {
    // Takes the EventAdmin currently tracked; without one the event is dropped after a warning.
    EventAdmin eventAdmin = (EventAdmin) eventAdminTracker.getService();
    if (eventAdmin == null) {
      log.warning("EventAdmin is not available.", null);
      return;
    }

    Dictionary<String, Object> props = new Hashtable<String, Object>();
    props.put(PROPERTY_FILE_DESCRIPTOR, fileDescriptor);
    // The error property is present only for failures, so its absence marks a successful transfer.
    if (errorMessage != null) {
      props.put(PROPERTY_ERROR_MESSAGE, errorMessage);
    }

    log.info("sendEvent: " + topic + " " + props);
    // postEvent delivers asynchronously, so listeners may receive the event after this method and
    // the callback have returned.
    eventAdmin.postEvent(new Event(topic, props));
  }
}
