package com.zalnoren.mprm.gateway.filetransfer;

import com.zalnoren.mprm.data.filetransfer.FileDescriptor;
import com.zalnoren.mprm.data.filetransfer.FileTransferOptions;

import java.io.File;
import java.io.IOException;

/**
 * Defines methods to handle the file transfer operations.
 * <br><br>
 * There are two different ways to specify the file which will be transmitted:
 * <ul>
 *   <li>specifying file type, file identifier and target file.
 *   <li>specifying <code>FileDescriptor</code> object.
 * </ul>
 * <br>
 * The target file is a required property when using the first way. The file is identified
 * through its type and identifier. The file is uploaded using <code>uploadFile</code> method and is downloaded
 * using <code>downloadFile</code> method with identical fileType and fileId. <br>
 * <br>
 * Upon completion of file upload and download operations, events with the
 * {@link #EVENT_TOPIC_FINISHED_UPLOAD} and {@link #EVENT_TOPIC_FINISHED_DOWNLOAD}
 * topics are posted through <code>EventAdmin</code>.
 *
 * @see FileDescriptor#getFileType()
 * @see FileDescriptor#getFileID()
 * @see FileDescriptor#getTarget()
 */
public interface FileTransferManager {

  /**
   * Topic for event which is released when a file upload to the backend is finished.
   * The upload result has one of the following states:
   * <ul>
   *   <li> success.
   *   <li> failure.
   * </ul>
   * The event properties contain the {@link FileDescriptor} of the file and the
   * error message in case that the upload fails.
   */
  public static final String EVENT_TOPIC_FINISHED_UPLOAD = "mprm/file/upload/finished";

  /**
   * Topic for event which is released when a file download from the backend is finished.
   * The download result has one of the following states:
   * <ul>
   *   <li> success.
   *   <li> failure.
   * </ul>
   * The event properties contain the {@link FileDescriptor} of the file and the
   * error message in case that the download fails.
   */
  public static final String EVENT_TOPIC_FINISHED_DOWNLOAD = "mprm/file/download/finished";

  /**
   * The <code>FileDescriptor</code> of the file which was downloaded or uploaded.
   */
  public static final String PROPERTY_FILE_DESCRIPTOR = "file.descriptor";

  /**
   * The error message received when the upload or download operation fails.
   */
  public static final String PROPERTY_ERROR_MESSAGE = "error.message";

  /**
   * Uploads a file to the backend specifying file type and identifier.
   *
   * @param fileType the type of the file that is to be uploaded.
   * @param fileID the unique identifier (fileID) of the file that is to be uploaded.
   * @param targetFile the file that is to be uploaded. Should be non-null.
   * @param sync flag indicating synchronous or asynchronous upload.
   * @throws IOException if there is an IO error.
   */
  public void uploadFile(String fileType, String fileID, File targetFile, boolean sync) throws IOException;

  /**
   * Downloads a file from the backend specifying file type and identifier.
   *
   * @param fileType the type of the file that is to be downloaded.
   * @param fileID the unique identifier (fileID) of the file that is to be downloaded.
   * @param targetFile the file where the download is to be stored. Should be non-null.
   * @param sync flag indicating synchronous or asynchronous download.
   * @throws IOException if there is an IO error.
   */
  public void downloadFile(String fileType, String fileID, File targetFile, boolean sync) throws IOException;

  /**
   * List the files stored on the backend for the specified file type.
   *
   * @param fileType the type of the files that are to be listed.
   * @return array with the IDs of all stored files
   * @throws IOException if there is an IO error.
   */
  public String[] listRemoteFiles(String fileType) throws IOException;

  /**
   * Uploads a file to the backend according the specified <code>FileDescriptor</code> instance.
   *
   * @param fileDescriptor - information about the file, which will be uploaded. Shouldn't be {@code null}.
   * @param fileTransferCfg - information about the upload file transfer task. If is {@code null} then default behaviour
   * will be used.
   * @throws IOException if there is an IO error.
   */
  public void uploadFile(FileDescriptor fileDescriptor, FileTransferOptions fileTransferCfg) throws IOException;

  /**
   * Downloads a file from the backend according the specified <code>FileDescriptor</code> instance.
   *
   * @param fileDescriptor - information about the file, which will be downloaded. Shouldn't be {@code null}.
   * @param fileTransferCfg - information about the download file transfer task. If is {@code null} then default behaviour
   * will be used.
   * @throws IOException if there is an IO error.
   */
  public void downloadFile(FileDescriptor fileDescriptor, FileTransferOptions fileTransferCfg) throws IOException;

}
