package aws157.instancecontroller.util;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
	
	private final static Logger log = LoggerFactory.getLogger(FileUtils.class);

  /** Default initial retry delay is 1 second */
  private static final Duration DEFAULT_INITIAL_DELAY = Duration.standardSeconds(1);

  /** Default maximum retry delay is 15 seconds */
  private static final Duration DEFAULT_MAX_DELAY = Duration.standardSeconds(15);
  
  public static byte[] getMd5OfFile(File file) {
    try {
      HashCode hashCode = Files.hash(file, Hashing.md5());
      return hashCode.asBytes();
    } catch (Exception e) {
      throw new RuntimeException("Error calculating file MD5", e);
    }
  }

  public static String md5BytesToString(byte[] md5) {
    return new String(Base64.encodeBase64(md5));
  }

  public static String md5BytesToHex(byte[] md5) {
    return new String(Hex.encodeHex(md5));
  }
  
  public static void copyFileAndReplace(File input, File output, String target, String replacement)
      throws IOException {

    BufferedReader reader = null;
    BufferedWriter writer = null;

    try {
      reader = Files.newReader(input, Charsets.UTF_8);
      writer = Files.newWriter(output, Charsets.UTF_8);

      for (String line = reader.readLine(); line != null;) {
        writer.write(line.replace(target, replacement));
        writer.newLine();
        line = reader.readLine();
      }
    } catch (IOException e) {
      throw new IOException("Error copying file with replacements", e);
    } finally {
      closeTwoCloseables(reader, writer);
    }
  }

  public static void closeTwoCloseables(Closeable closeable1, Closeable closeable2) {
    try {
      if (closeable1 != null) {
        try {
          closeable1.close();
        } catch (Exception e) {
          throw new RuntimeException("Error closing Closeable", e);
        }
      }
    } finally {
      if (closeable2 != null) {
        try {
          closeable2.close();
        } catch (Exception e) {
          throw new RuntimeException("Error closing Closeable", e);
        }
      }
    }
  }
  
  public static void symlink(File target, File link, boolean recursive, boolean force) {
    symlink(target, link, recursive, Integer.MAX_VALUE, force);
  }
  
  public static void symlink(File target, File link, boolean recursive, int maxDescent, boolean force) {
    if (target.isDirectory() && recursive && maxDescent > 0) {
      link.mkdirs();
      File dirContents[] = target.listFiles();
      for (File file : dirContents) {
        symlink(file, new File(link, file.getName()), recursive, maxDescent-1, force);
      }
    } else {
      symlink(target, link, force);
    }
  }

  /**
   * Create symlink via the local shell
   * @param target path as a {@link File} to symlink to
   * @param link path as a {@link File} to symlink from
   */
  public static void symlink(File target, File link, boolean force) {
    symlink(target.getAbsolutePath(), link.getAbsolutePath(), force);
  }
  
  /**
   * Create symlink via the local shell
   * @param target path to symlink to
   * @param link path to symlink from
   */
  public static void symlink(String target, String link, boolean force) {
    if (force) run("rm", "-rf", link);
    run("ln", "-s", target, link);
  }

  public static void run(String... cmd) {
    String cmdString = Joiner.on(" ").join(cmd);
    log.info("Creating symlink with command: " + cmdString);
    try {
      Process process = Runtime.getRuntime().exec(cmd);
      int ret = process.waitFor();
      if (ret != 0) {
        throw new RuntimeException("Command failed: " + cmdString);
      }
    } catch (IOException e) {
      throw new RuntimeException("IOError error running command " + cmdString, e);
    } catch (InterruptedException e) {
      throw new RuntimeException("Interupted while running command " + cmdString, e);
    }
  }
  
  /**
   * Test for existence of given filepath
   * @param target path as a {@link String} 
   */
  public static boolean exists(String target) {
    return exists(new File(target));
  }

  /**
   * Test for existence of give filepath
   * @param target path as a {@link File}
   */
  public static boolean exists(File target) {
    return target.exists();
  }

  /**
   * Ensure there's a writable directory called {@code dir}. Create it if necessary.
   * Throw {@link RuntimeException} if a writable filesystem entry cannot be ensured
   * @param dir {@link File} to ensure
   * @throws {@link RuntimeException} if a writable filesystem entry cannot be ensured
   */
  public static void ensureWritable(File dir) {
    if (dirExists(dir)) {
      if (dir.canWrite()) return;
    }
    boolean mkdirs = dir.mkdirs();
    if (!mkdirs) throw new RuntimeException(dir.getAbsolutePath() + " not writable");
  }
  
  /**
   * Copy from input to output file, limiting amount of data by sizeLimit
   */
  public static void copyFileWithLimit(File srcFile, File dstFile, long sizeLimit)
      throws IOException {
    // make sure the destination file exists
    if (!dstFile.exists()) {
      dstFile.createNewFile();
    }
    FileChannel source = null;
    FileChannel destination = null;
    try {
      source = new FileInputStream(srcFile).getChannel();
      destination = new FileOutputStream(dstFile).getChannel();
      long count = 0;
      while (count < sizeLimit) {
        long transferred = destination.transferFrom(source, count, (sizeLimit - count));
        // stop at the end of the source
        if (transferred <= 0) {
          break;
        }
        count += transferred;
      }
    } finally {
      if (source != null) {
        source.close();
      }
      if (destination != null) {
        destination.close();
      }
    }
  }
  
  public static void compressFile(File inputFile, File outputFile) throws IOException {
    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile));
        BufferedOutputStream out =
            new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(outputFile)))) {
      int c;
      while ((c = in.read()) != -1) {
        out.write(c);
      }
    }
  }
  
  /**
   * Returns the latest modified N files in a directory.
   */
  public static List<File> getLatestModifiedFiles(String basePath, final int count,
      String fileNameRegex) {
    List<File> latestModifiedFiles = Lists.newArrayList();
    if (Strings.isNullOrEmpty(basePath)) {
      return latestModifiedFiles;
    }

    File file = new File(basePath);
    if (!file.exists()) {
      return latestModifiedFiles;
    }
    if (Strings.isNullOrEmpty(fileNameRegex)) {
      fileNameRegex = ".*";
    }
    if (file.isFile()) {
      latestModifiedFiles.add(file);
    } else {
      final Pattern fileNamePattern = Pattern.compile(fileNameRegex);
      // get all the files from a directory and filter using the provided pattern
      File[] allFiles = file.listFiles(new FileFilter() {
        @Override
        public boolean accept(File f) {
          Matcher matcher = fileNamePattern.matcher(f.getName());
          return f.isFile() && matcher.matches();
        }
      });
      // sort according to descending order of their last modified time
      Arrays.sort(allFiles, new Comparator<File>() {
        @Override
        public int compare(File file1, File file2) {
          int comparisonResult = Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
          return -1 * comparisonResult;
        }
      });
      int numFiles = allFiles.length >= count ? count : allFiles.length;
      latestModifiedFiles = Lists.newArrayList(Arrays.copyOf(allFiles, numFiles));
    }
    return latestModifiedFiles;

  }
  
  /**
   * Returns the file names of latest modified N files in a directory.
   */
  public static List<String> getLatestModifiedFileNames(String basePath, int count,
      String fileNameRegex) {
    List<File> files = getLatestModifiedFiles(basePath, count, fileNameRegex);
    List<String> fileNames = Lists.newArrayList();
    for (File f : files) {
      fileNames.add(f.getName());
    }
    return fileNames;
  }
  
  /**
   * Downloads an input stream from a list of URLS to a local file. If one url fails, retries with a
   * randomly picked url. Each attempt picks its url at random to distribute traffic over all the urls
   * @param presignedUrlsWithMirroredFile list of urls to read the file from
   * @param localFile local file where file should be saved
   * @param maxRetries total number of retries that should be attempted
   */
  public static void saveS3File(List<String> presignedUrlsWithMirroredFile, final File localFile, int maxRetries) {
    Preconditions.checkNotNull(presignedUrlsWithMirroredFile, "urlsWithMirroredFile cannot be null");
    Preconditions.checkState(presignedUrlsWithMirroredFile.size() > 0, "urlsWithMirroredFile must contain at least one url");
    Preconditions.checkNotNull(localFile, "localFile object cannot be null");
    final List<URL> urls = filterOutMalFormedUrls(presignedUrlsWithMirroredFile);
    Preconditions.checkState(urls.size() > 0, "All urls '" + StringUtils.getLoggablePreSignedUrlString(presignedUrlsWithMirroredFile) +"' are malformed");
    final Random random = new Random();
    /**
     * Callable for reading a file from a given mirror file URL and store in a local file. Note that
     * in this code retries are expected to take care of multiple url handling. If one URL fails, the
     * next try picks a url at random again.
     *
     */
    Callable<Boolean> readFileFromS3 = new Callable<Boolean>() {
      @Override
      public Boolean call() throws IOException {
        InputStream inputStream = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        // use any url randomly to distributed traffic to all urls equally.
        URL urlToTry = urls.get(random.nextInt(urls.size()));
        try {
          inputStream = urlToTry.openStream();
          // this will throw an exception if it is not able to create a valid file
          fos = new FileOutputStream(FileUtilities.createNewFile(localFile));
          bos = new BufferedOutputStream(fos);
          IOUtils.copy(inputStream, bos);
          return true;
        } catch (IOException e) {
          log.warn("Error in saving file at '" + StringUtils.getLoggablePreSignedUrlString(urlToTry.toString()) + "' to "
              + localFile.getAbsolutePath() + " ErrorMessage :" + StringUtils.getLoggablePreSignedUrlString(e.getMessage()));
          // throw the exception so that the retryer runs this call again.
          throw e;
        } finally {
          if (inputStream != null) {
            inputStream.close();
          }
          Closeables.close(bos, false);
        }
      }
    };
    // this exception handler retrys for all exceptions. There are only IOExceptions though.
    Retryer.ExceptionHandler allExceptionHandler = new Retryer.ExceptionHandler() {
      @Override
      public Exception handleException(Exception e, int failCount) {
        return null;
      }
    };
    Retryer retryer = new Retryer(DEFAULT_INITIAL_DELAY, maxRetries, DEFAULT_MAX_DELAY);
    try {
      retryer.runWithRetry(readFileFromS3, allExceptionHandler);
    } catch (Exception e) {
      String errorMessage = "Cannot save file from any of urls : '" + StringUtils.getLoggablePreSignedUrlString(presignedUrlsWithMirroredFile) + "'";
      log.error(errorMessage);
      // delete the partial file if it exists
      FileUtilities.deleteIfExists(localFile);
      throw new RuntimeException(errorMessage);
    }
  }
  
  // filters out bad urls from the input url list.
  private static List<URL> filterOutMalFormedUrls(List<String> urlStrings) {
    List<URL> urls = Lists.newArrayList();
    for (String s : urlStrings) {
      try {
        urls.add(new URL(s));
      } catch (MalformedURLException e) {
        log.warn("URL '" + StringUtils.getLoggablePreSignedUrlString(s) + "' is malFormed. ErrorMessage : "
            + StringUtils.getLoggablePreSignedUrlString(e.getMessage()));
      }
    }
    return urls;
  }
  
  public static List<String> readLinesFromFile(String filename) {
	  return readLinesFromFile(filename, 0);
  }

  public static List<String> readLinesFromFile(String filename, int N) {
    BufferedReader in = null;
    try {
      List<String> output = new ArrayList<String>();
      in = new BufferedReader(new FileReader(filename));
      String str;
      while ((str = in.readLine()) != null) {
        if (str.isEmpty()) continue;
        output.add(str);
        if (N > 0 && output.size() > N) output.remove(0); // Keep last N entries
      }
      in.close();
      return output;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {}
      }
    }
  }
  
  public static String readFileAsString(String filePath)
  {
      return readFile(new File(filePath));
  }
    
  public static String readFile(File file) {
	    try {
	    	byte[] buffer = new byte[(int) file.length()];
	        BufferedInputStream f = null;
	        try {
	            f = new BufferedInputStream(new FileInputStream(file));
	            f.read(buffer);
	        } finally {
	            if (f != null) try { f.close(); } catch (IOException ignored) { }
	        }
	        return new String(buffer);
	    } catch (Exception ex) {
	      throw new RuntimeException(ex);
	    }
	  }
  
  public static void writeStringToFile(File file, String content) {
	    try {
			org.apache.commons.io.FileUtils.writeStringToFile(file, content);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
  }
  
  public static void writeStringToFile(String data, String filePath) {
	  writeStringToFile(new File(filePath), data);
  }
  
  public static boolean fileExists(String filename) {
	  try {
		  File file = new File(filename);
		  return file.exists() && file.isFile();
	  } catch (Exception ex) {
	      throw new RuntimeException(ex);
	  }
  }
  
  public static boolean dirExists(String dirname) {
	  return dirExists(new File(dirname));
  }
  
  public static boolean dirExists(File file) {
	  try {
		  return file.exists() && file.isDirectory();
	  } catch (Exception ex) {
	     throw new RuntimeException(ex);
	  }
  }
  
  public static void writeStringToFileSwap(String content, String filePath) {
	  String filePathNew = filePath + ".tmp";
	  File newFile = new File(filePathNew);
	  File currentFile = new File(filePath);
	  writeStringToFile(newFile, content);
	  
	  if (currentFile.exists()) {
	    currentFile.delete();
	  }
	  newFile.renameTo(currentFile);
  }
  
  public static InstanceControllerProtos.ConfigFileRecord getConfigFileRecordOrNull(String filePath) {
	  try {
		  File file = new File(filePath);
		  if (!file.exists()) return null;
		  
		  byte[] data = java.nio.file.Files.readAllBytes(Paths.get(filePath));
		  InstanceControllerProtos.ConfigFileRecord.Builder rb = InstanceControllerProtos.ConfigFileRecord.newBuilder();
		  rb.setFilePath(filePath);
		  String encoded = new String(Base64.encodeBase64(data));
		  rb.setEncodedContent(encoded);
		  
		  return rb.build();
	  } catch (Exception e) {
		  log.info("getConfigFileRecord {} error ", filePath, e);
		  return null;
	  }
  }
  
  /**
   * Updates the config files on disk. If more files are added or removed in the later a proper mechanism would need to be put
   * in place here to handle the case. Otherwise the config files will not be correct
   * @param configFiles config files to update
   */
  public static boolean updateConfigFiles(List<InstanceControllerProtos.ConfigFileRecord> configFiles) {
    if (configFiles ==null) return true;

    boolean allSuccess = true;
    for (InstanceControllerProtos.ConfigFileRecord r : configFiles) {
      String filepath= "";
      try {
        filepath = r.getFilePath();
        byte[] decoded = Base64.decodeBase64(r.getEncodedContent());
        if (fileExists(filepath)) {
          byte[] current = java.nio.file.Files.readAllBytes(Paths.get(filepath));
          if (Arrays.equals(decoded, current)) continue;
          log.info("Update {}", filepath);
        } else {
          log.info("Create {}", filepath);
        }
        java.nio.file.Files.write(Paths.get(filepath), decoded);
      } catch (Exception e) {
        log.error("Failed to update {}" , filepath);
        allSuccess = false;
      }
    }

    return allSuccess;
  }
  
  /**
   * Ensures that directory exists at the provided path.
   * If specified path exists, but is not a directory, an IOException is thrown.
   */
  public static void ensureDir(String path) throws IOException {
    File file = new File(path);
    if (!file.mkdirs() && !file.isDirectory()) {
      throw new IOException("Unable to create directory " + path);
    } 
  }
  
  /**
   * @return True if input file has GZIP compression, else false
   */
  public static boolean isCompressed(File inputFile) {
    return inputFile.getName().endsWith(".gz");
  }
  
  public static boolean canDelete(File file) {
    // We can't set the w bit on a file, but the containing directory must have it set
    return file.getParentFile().canWrite();
  }
  
  /**
   * Sanitize the give file, and compress it, then return the sanitized+compressed version
   * @param file to sanitize
   * @param secretKey text to replace with "XXXXXXXXXXX" (if given)
   * @param tmpDir location to store the temporary files. If null, defaults to system temp dir.
   * @return the compressed temporary file
   * @throws IOException if sanitizing or compressing fails
   */
  public static File sanitizeAndCompress(File file, String secretKey, File tmpDir) throws IOException {
    File sanitizedFile = null;
    File tmpCompressedFile = null;
    
    try {
      if (!StringUtils.isNullOrEmpty(secretKey)) {
        sanitizedFile = File.createTempFile("logUpload", ".log", tmpDir);
        copyFileAndReplace(// We create a temp file to store the sanitized log with keys masked
            file,
            sanitizedFile,
            secretKey, "XXXXXXXXXXX");
      } 
      tmpCompressedFile = File.createTempFile("logUpload", ".log.gz", tmpDir); // compressed copy of the log
      compressFile(sanitizedFile == null ? file : sanitizedFile, tmpCompressedFile);
      return tmpCompressedFile;
    } finally {
      // delete sanitized file
      if (sanitizedFile != null && sanitizedFile.exists()) {
        org.apache.commons.io.FileUtils.deleteQuietly(sanitizedFile);
      }
    } 
  }
  
  public static String combinePath(String... paths) {
    File file = new File(paths[0]);
    for (int i = 1; i < paths.length; i++) {
        file = new File(file, paths[i]);
    }
    return file.getPath();
  }
  
  /**
   * Deletes the given file, with a fallback to privileged deletion via Linux command.
   * @param file File to be deleted
   * @param escalatePrivileges Should we try deleting via Linux command if normal deletion doesn't work?
   * @return True if file was successfully deleted, false otherwise
   */
  public static boolean delete(File file, boolean escalatePrivileges) {
    boolean deleted = false;
    try {
      deleted = file.delete();
      if (!deleted && escalatePrivileges) {
        // A delete that file permissions refuse returns false; it throws only under a security
        // manager.
        throw new SecurityException("Unable to delete " + file.getPath());
      }
    } catch (SecurityException se) {
      if (escalatePrivileges) {
        try {
          ProcessRunner.CommandResult result = ProcessRunner.execCommand(
              new String[]{"sudo", "rm", file.getPath()});
          deleted = result.code == 0;
        } catch (Exception e) {
          log.error("Failed to privileged delete file " + file.getName() + " due to exception ", e);
        }
      } else {
        log.info("Unable to delete file {} due to insufficient permissions", file.getName());
      }
    } catch (Exception e) {
      log.error("Failed to delete file " + file.getName() + " due to exception ", e);
    }
    return deleted;
  }

  /**
   * Deletes the given directory together with the entries directly inside it.
   * Similar to {@link File#delete()} but can delete non-empty directories.
   * Supports privileged deletion via insecure Linux commands as a fallback.
   * @param dir Directory to be deleted
   * @return True if all files were successfully deleted, false otherwise
   */
  public static boolean recursiveDelete(File dir, boolean escalatePrivileges) {
    boolean deleted = true;
    if (dir.isDirectory()) {
      File[] files = dir.listFiles();
      if (files != null) {
        for (File f : files) {
          deleted &= delete(f, escalatePrivileges);
        }
      }
    }
    return deleted & delete(dir, escalatePrivileges);
   }
  
  public static boolean isEmptyDir(String path) throws IOException {
    try (DirectoryStream<Path> directoryStream = java.nio.file.Files.newDirectoryStream(Paths.get(path))) {
        return !directoryStream.iterator().hasNext();
    }
  }
  
  /**
   * Given a directory checks whether any file exists that has been modified since the last cut-off period.
   * NOTE: this does not recurse subdirectories.
   *
   * @param directory directory to check
   * @param cutOffPeriod period in milliseconds before now that counts as recent
   * @return true if any entry was modified within the cut-off period
   */
  public static boolean isRecentlyUpdatedDir(File directory, long cutOffPeriod) throws IOException {
    String path = directory.getAbsolutePath();
    if(!directory.isDirectory()) {
      throw new IllegalArgumentException(directory + " is not a directory");
    }
    long cutOffTs = System.currentTimeMillis() - cutOffPeriod;
    try (DirectoryStream<Path> directoryStream = java.nio.file.Files.newDirectoryStream(Paths.get(path))) {
      for (Path p : directoryStream) {
        File thisFile =  p.toFile();
        if(thisFile.lastModified() >= cutOffTs) {
          return true;
        }
      }
      return false;
    }
  }

}
