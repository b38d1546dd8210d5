/*
 * Keeps a persistent queue of pictures to upload in a private shared-preferences store named
 * "uploadQueue", and uploads them from a background intent service. Static methods let callers
 * enqueue tasks, count them, read the queued user and remove tasks or clear errors. onHandleIntent
 * runs a loop on a shared single-thread executor that takes the task with the smallest tag,
 * rescales and re-encodes its picture, POSTs it, and deletes the task on success. Queue reads and
 * writes go through one shared one-permit semaphore, and each upload step holds a second one. A
 * recorded error stops processing until removeTask clears it, while network failures are retried
 * after a growing delay.
 */
package ee.brivono.framework.mobile.android.images;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.net.Info;
import ee.brivono.framework.mobile.net.ProtocolException;
import ee.brivono.framework.mobile.net.TokenPair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

/**
 * Uploads queued pictures to the server.
 */
public class AndroidImagesUploadService extends IntentService {

  /**
   * Static, so every instance of the service guards creation of the same executor.
   */
  private static final Object executorLock = new Object();
  /**
   * One thread shared by all instances of the service, so uploads started by repeated intents run
   * one after another.
   */
  private static ExecutorService uploadExecutor;

  /**
   * Milliseconds to sleep before retrying after a wrapped network failure. It is reset to 10000
   * for each intent and after each successful upload, grows by 1.5 after each sleep, and is capped
   * at 300000 before sleeping.
   */
  private long retryDelay;
  /**
   * Id of the Android string resource that holds the upload endpoint, which the upload loop reads
   * with getString.
   */
  private int urlResourceId;

  /**
   * Returns the number of tasks in the upload queue. If auth is given and
   * there are queued tasks, it must belong to the queued user, otherwise an
   * exception is thrown; when accepted, auth is stored as the queue's
   * credentials. Throws if an upload error has been recorded.
   */
  public static int countTasks(Context context, TokenPair auth) throws Exception {
    int nb = 0;
    Semaphore semaphore = getQueueSemaphore();
    try {
      semaphore.acquire();
      try {
        SharedPreferences preferences = context.getSharedPreferences(
            "uploadQueue", Context.MODE_PRIVATE);
        // Without a stored user the value is "", which turns off the mismatch check below.
        String user = preferences.getString("user", "");
        // Each queued picture is one key made of the prefix "task" and its tag, so the keys with
        // that prefix are counted.
        for (String key : preferences.getAll().keySet()) {
          if (key.startsWith("task")) {
            nb++;
          }
        }
        // A different user is rejected only while tasks are pending. With an empty queue, any new
        // credentials replace the stored ones.
        if (nb > 0 && auth != null && user.length() > 0) {
          if (!user.equals(auth.getToken())) {
            throw new Exception("Another username already in queue: " + user
                + ", can't update credentials");
          }
        }
        // The credentials are stored before the error check, so they are saved even when a
        // recorded error is thrown below.
        if (auth != null) {
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString("user", auth.getToken());
          editor.putString("pass", auth.getSecret());
          editor.apply();
        }
        String message = preferences.getString("errorMessage", "");
        // The error was written by saveError. The queued tasks are kept, and the error stays until
        // removeTask clears it.
        if (message != null && message.length() > 0) {
          String fineID = preferences.getString("errorFineID", "");
          String fileID = preferences.getString("errorForFile", "");
          throw new ProtocolException(message, fineID, fileID);
        }
      } finally {
        semaphore.release();
      }
    } catch (InterruptedException e) {
      // acquire clears the interrupt status when it throws, so this retry waits for the permit
      // normally instead of failing again at once.
      return countTasks(context, auth);
    }
    return nb;
  }

  /**
   * Removes the task from the queue, if one is given, and clears any
   * recorded error message.
   */
  public static void removeTask(Context context, String tag) {
    Semaphore semaphore = getQueueSemaphore();
    try {
      semaphore.acquire();
      try {
        // Mode 0 is Context.MODE_PRIVATE, so this is the same store the other methods use.
        SharedPreferences preferences = context.getSharedPreferences("uploadQueue", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // With a null tag the call only clears the error, which is what lets nextTask hand out
        // tasks again.
        if (tag != null) {
          editor.remove("task" + tag);
        }
        editor.remove("errorMessage");
        editor.apply();
      } finally {
        semaphore.release();
      }
    } catch (InterruptedException e) {
    }
  }

  /**
   * Enqueue upload tasks. Check that the user credentials match the
   * previous ones, if any.
   */
  public static void enqueueTasks(Context context, Info info) throws Exception {
    Semaphore semaphore = getQueueSemaphore();
    try {
      semaphore.acquire();
      try {
        SharedPreferences preferences = context.getSharedPreferences("uploadQueue", Context.MODE_PRIVATE);
        String user = preferences.getString("user", "");
        boolean hasTasks = false;
        for (String key : preferences.getAll().keySet()) {
          if (key.startsWith("task")) {
            hasTasks = true;
            break;
          }
        }
        TokenPair auth = info.getPair();
        // The same user may keep adding tasks, and the saved password is then overwritten with the
        // new secret.
        if (hasTasks && user.length() > 0 && !user.equals(auth.getToken())) {
          throw new Exception("Another username already in queue: " + user
            + ", can't add task");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", auth.getToken());
        editor.putString("pass", auth.getSecret());
        // A tag that is already queued has its entry overwritten, so duplicate tags collapse into
        // one task whose value is the latest title.
        for (String tag: info.getTags()) {
          editor.putString("task" + tag, info.getTitle());
        }
        editor.apply();
      } finally {
        semaphore.release();
      }
    } catch (InterruptedException e) {
    }
  }

  private static Semaphore queueSemaphore;

  /**
   * Synchronized, so two first callers cannot each create a semaphore. Because there is one
   * permit, only one holder at a time can read or change the queue.
   */
  public synchronized static Semaphore getQueueSemaphore() {
    if (queueSemaphore == null) {
      queueSemaphore = new Semaphore(1);
      System.out.println("CREATE NEW QUEUE SEMAPHORE");
    } else {
      System.out.println("USE EXISTING QUEUE SEMAPHORE");
    }
    return queueSemaphore;
  }

  private static Semaphore processSemaphore;

  /**
   * Same lazy one-permit pattern as the queue semaphore, used to make upload steps run one at a
   * time.
   */
  private synchronized static Semaphore getProcessSemaphore() {
    if (processSemaphore == null) {
      processSemaphore = new Semaphore(1);
    }
    return processSemaphore;
  }

  protected AndroidImagesUploadService() {
    // Passes null as the worker thread name to IntentService.
    super(null);
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    synchronized (executorLock) {
      if (uploadExecutor == null) {
        // A fixed pool of one minimum-priority thread, so only one upload loop runs at a time. A
        // second intent's loop waits in the pool's queue.
        uploadExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
          @Override
          public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
          }
        });
      }
    }
    this.retryDelay = 10000;
    Future<?> upload = uploadExecutor.submit(new Runnable() {
      @Override
      public void run() {
        // The "?Op=put" request is extended for each task with the Data and Login parameters.
        String url = getString(urlResourceId) + "?Op=put";
        boolean another = true;
        // The loop ends only when nextTask returns null. That happens when the queue is empty, no
        // credentials are stored, or an error is recorded.
        while (another) {
          boolean hadErrorWantingRetry = false;
          try {
            Semaphore pSemaphore = getProcessSemaphore();
            System.out.println("process upload queue");
            // Held for the whole task, from picking it to deleting it, and released in finally
            // even when the upload fails.
            pSemaphore.acquire();
            try {
              UploadTask task = nextTask();
              if (task == null) {
                another = false;
              } else {
                boolean ok = false;
                try {
                  String folder = task.getFineId();
                  String fileName = new File(task.getFilePath()).getName();
                  // Data is the fine id, an underscore and the file's base name. For example, fine
                  // id F1 and path /x/a.jpg give Data=F1_a.jpg. Login is user/password.
                  uploadPicture(url + "&Data=" + folder + "_" + fileName
                  + "&Login=" + task.getUser()
                  + "/" + task.getPassword(), task);
                  ok = true;
                  retryDelay = 10000;
                } catch(ImageException e) {
                  saveError(e, task);
                } catch(ImageWrappedException e) {
                  System.out.println("upload error: " + e);
                  hadErrorWantingRetry = true;
                } catch (Exception e) {
                  saveError(e, task);
                }
                System.out.println("uplaod ok: " + ok);
                if (ok) {
                  // The file path is used as the tag, so the removed key is "task" followed by the
                  // path.
                  deleteTask(task.getFilePath());
                }
              }
            } finally {
              pSemaphore.release();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          System.out.println("hadErrorWantingRetr: " + hadErrorWantingRetry);
          if (hadErrorWantingRetry) {
            try {
              // wait retry timeout period
              if (retryDelay > 300000) {
                retryDelay = 300000;
              }
              Thread.sleep(retryDelay);
              retryDelay = (long) (1.5 * retryDelay);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        System.out.println("upload queue processed");
      }
    });
    try {
      // Blocks the IntentService worker until the loop finishes, so onHandleIntent does not return
      // while uploads are still running.
      upload.get();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the message, fine id and file path that countTasks later throws as a ProtocolException.
   * While this message is set, nextTask returns null.
   */
  private void saveError(Exception e, UploadTask task) {
    Semaphore qSemaphore = getQueueSemaphore();
    try {
      qSemaphore.acquire();
      try {
        SharedPreferences preferences = this.getSharedPreferences("uploadQueue", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("errorMessage", e.getMessage());
        editor.putString("errorFineID", task.getFineId());
        editor.putString("errorForFile", task.getFilePath());
        editor.apply();
      } finally {
        qSemaphore.release();
      }
    } catch (InterruptedException ee) {
    }
  }

  /**
   * The permit is released before the call to nextTask, which takes the same one-permit semaphore
   * and would otherwise block forever.
   */
  private void deleteTask(String tag) {
    Semaphore qSemaphore = getQueueSemaphore();
    try {
      qSemaphore.acquire();
      try {
        SharedPreferences preferences = this.getSharedPreferences("uploadQueue", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("task" + tag);
        editor.apply();
      } finally {
        qSemaphore.release();
      }
    } catch (InterruptedException e) {
    }
    UploadTask next = nextTask();
    System.out.println("deleted, next:  " + next);
  }

  /**
   * If there are tasks for uploading on the queue, return the user id.
   * Otherwise return null
   */
  public static String getQueuedUser(Context context) {
    // Reads the store without taking the queue semaphore.
    SharedPreferences preferences = context.getSharedPreferences(
        "uploadQueue", Context.MODE_PRIVATE);
    String user = preferences.getString("user", "");
    preferences.getString("pass", "");
    if (user != null && user.length() > 0) {
      for (String key : preferences.getAll().keySet()) {
        if (key.startsWith("task")) {
          return user;
        }
      }
    }
    return null;
  }

  /**
   * Returns null when the user or password is empty, when an error is recorded, when there is no
   * task key, or when waiting for the permit is interrupted.
   */
  private UploadTask nextTask() {
    Semaphore semaphore = getQueueSemaphore();
    try {
      semaphore.acquire();
      try {
        SharedPreferences preferences = this.getSharedPreferences(
            "uploadQueue", Context.MODE_PRIVATE);
        String user = preferences.getString("user", "");
        String pass = preferences.getString("pass", "");
        if (user != null && user.length() > 0 && pass != null && pass.length() > 0) {
          String errorMessage = preferences.getString("errorMessage", "");
          if (errorMessage != null && errorMessage.length() != 0) {
            // do nothing, wait for reset
            return null;
          }
          String nextTag = null;
          String nextValue = null;
          Map<String, ?> allPrefs = preferences.getAll();
          for (String k : allPrefs.keySet()) {
            if (k.startsWith("task")) {
              String tag = k.substring("task".length());
              // the task with the smallest tag goes first
              if (nextTag == null || tag.compareTo(nextTag) < 0) {
                nextValue = (String) allPrefs.get(k);
                nextTag = tag;
              }
            }
          }
          if (nextTag == null) {
            return null;
          }
          return new UploadTask(user, pass, nextTag, nextValue);
        }
      } finally {
        semaphore.release();
      }
    } catch (InterruptedException e) {
    }
    return null;
  }

  private void uploadPicture(String address, UploadTask task)
    throws ImageException, ImageWrappedException {
    // A missing file is an ImageException, so it is recorded as an error and is not retried.
    File sourceFile = ImageActionHandler.toLocalFile(this, task.getFilePath());
    if (!sourceFile.exists()) {
      throw new ImageException("Picture file " + sourceFile.getAbsolutePath()
                               + " is missing.");
    }
    Uri uri = Uri.fromFile(sourceFile);
    
    System.out.println("original size: " + sourceFile.length());
    try {
      int constraint = 800;
      Bitmap bitmap = ImageActionHandler.loadScaledBitmap(this, uri, constraint, false);
        
      // The re-encoded JPEG at quality 95 goes to a temp file whose name ends with the original
      // file name. The finally block below deletes it whether the upload succeeds or fails.
      File scaled = File.createTempFile("scaled", sourceFile.getName());
      FileOutputStream out = new FileOutputStream(scaled);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
      out.close();
      bitmap.recycle();
        
      System.out.println("rotated size: " + scaled.length());
      try {
        FileInputStream source = new FileInputStream(scaled);
        HttpURLConnection urlConnection;
        try {
          OutputStream output;
  
          // log the address with the credentials masked
          {
            int pos = address.lastIndexOf("/");
            String stars = pos > 0 ?
                address.substring(0, pos + 1) +
                StringUtil.repeatChar('*', address.length() - pos - 1) : address;
            System.out.println("Upload to " + stars);
          }
          URL url = new URL(address);
          try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "text/html");
            output = urlConnection.getOutputStream();
          } catch (IOException ex) {
            // Failures while connecting are wrapped as ImageWrappedException, so the loop retries
            // instead of recording an error.
            throw new ImageWrappedException(ex);
          }
  
          // For a FileInputStream, available gives the bytes left, so later sizes never exceed the
          // buffer made here. When no bytes are left, read returns 0 and the loop ends, and an
          // empty file sends an empty body.
          int bufferSize   = Math.min(source.available(), 1024*1024);
          byte[] buffer    = new byte[bufferSize];
          int bytesRead    = source.read(buffer, 0, bufferSize);
              
          while (bytesRead > 0) {
            try {
              output.write(buffer, 0, bytesRead);
            } catch (IOException ex) {
              throw new ImageWrappedException(ex);
            }
            bufferSize = Math.min(source.available(), 1024*1024);
            bytesRead  = source.read(buffer, 0, bufferSize);
          }
  
          int responseCode;
          String responseMessage;
          try {
            output.flush();
            output.close();
  
            responseCode = urlConnection.getResponseCode();
            responseMessage = urlConnection.getResponseMessage();
          } catch (IOException ex) {
            throw new ImageWrappedException(ex);
          }
              
          // A non-200 status is a plain IOException. The outer catch turns it into an
          // ImageException, so it is recorded as an error, not retried.
          if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Response error: " + responseCode + " "
                                  + responseMessage);
          }
        } finally {
          source.close();
        }
  
        // parse response
        StringBuffer responseBody = new StringBuffer();
        {
          try {
            InputStream response = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(response));
            String line = reader.readLine();
            while (line != null) {
              if (responseBody.length() > 0) {
                responseBody.append("\n");
              }
              responseBody.append(line);
              line = reader.readLine();
            }
            reader.close();
          } catch (IOException e) {
            throw new ImageWrappedException(e);
          }
        }
  
        String response = responseBody.toString();
        System.out.println("upload result: " + response);
  
        // A body starting "1:" means success. "0:" followed by text carries the server's error
        // message, and anything else is a bad response.
        if (response.startsWith("1:")) {
          scaled.delete();
        } else if (response.startsWith("0:") && response.length() > 2) {
          throw new ImageException(response.substring(2));
        } else {
          throw new ImageException("Bad server response: " + response);
        }
  
      } finally {
        scaled.delete();
      }
    } catch (IOException e) {
      // Failures while scaling, creating the temp file or reading the source become
      // ImageException, so the task's error is recorded.
      throw new ImageException(e);
    }
  }
}
